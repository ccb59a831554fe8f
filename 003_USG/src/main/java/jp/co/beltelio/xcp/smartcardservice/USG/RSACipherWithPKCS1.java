package jp.co.beltelio.xcp.smartcardservice.USG;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import jp.co.beltelio.xcp.java.util.Arrays;

/**
 * PKCS#1を処理するクラス。
 *
 */
public class RSACipherWithPKCS1 {
	private static final int PADDING_MIN_LENGTH = 8;
	private static final int BLOCK_MIN_LENGTH = 12;
	
	/**
	 * 指定の鍵長に格納できるブロックを作成する。
	 * 
	 * @param keyLength 鍵の長さ。bit指定。
	 * @param data データ
	 * @param offset データの開始位置
	 * @param len データの長さ
	 * @return ブロックデータ
	 * @throws IllegalBlockSizeException データの長さ不適切
	 */
	public byte[] createPKCS1Block(int keyLength, byte[] data, int offset, int len) throws IllegalBlockSizeException {
		byte[] newData = Arrays.copyOfRange(data, offset, offset+len);
		return createPKCS1Block(keyLength, newData);
	}
	/**
	 * 指定の鍵長に格納できるブロックを作成する。
	 * 
	 * @param keyLength 鍵の長さ。bit指定。
	 * @param data データ
	 * @return ブロックデータ
	 * @throws IllegalBlockSizeException データの長さ不適切
	 */
	public byte[] createPKCS1Block(int keyLength, byte[] data) throws IllegalBlockSizeException {
		//パディングの長さは８バイト以上
		//データ長 = 鍵長 - 11バイト
		final int MAX_DATA_LEN = keyLength / 8 - 11;

		if (data.length > MAX_DATA_LEN) {
			throw new IllegalBlockSizeException("データは " + MAX_DATA_LEN + "octet以下を指定してください。今の長さは："
					+ data.length);
		}

		return createBlockData(keyLength / 8, data);
	}

	private byte[] createBlockData(final int keyLenByte, final byte[] data) {
		byte[] block = new byte[keyLenByte];
		//パディング長さ
		final int padLen = keyLenByte - (3 + data.length);
		//00
		final int separatorIndex = keyLenByte - (1 + data.length);

		//00
		block[0] = 0x00;
		//ブロックタイプ１
		block[1] = 0x01;
		//パディング
		Arrays.fill(block, 2, 2 + padLen, (byte) 0xff);
		//00
		block[separatorIndex] = 0x00;
		//データ
		System.arraycopy(data, 0, block, separatorIndex + 1, data.length);
		return block;
	}

	public byte[] parsePKCS1Block(int keySize, byte[] data) throws IllegalBlockSizeException, BadPaddingException {
		// The length must lie between 12 and keySize/8 bytes, and the first byte must be 00.
		if (data.length > keySize / 8 || data.length < BLOCK_MIN_LENGTH) {
			throw new IllegalBlockSizeException("ブロックデータは 12octet以上 " + keySize / 8
					+ "octet以下を指定してください。今の長さは：" + data.length);
		}
		
		if (data[0] != 0x00) {
			throw new BadPaddingException("leading character must be 00");
		}

		checkBlockType(data);
		final byte[] padding = getPadding(data);
		
		// The data starts right after the 00 separator, so an empty result is possible.
		final int startIndex = padding.length + 3;	//00 + blockType + 00
		final int newLen = data.length - startIndex;
		byte[] newData = new byte[newLen];
		System.arraycopy(data, startIndex, newData, 0, newLen);
		
		return newData;
	}

	private void checkBlockType(byte[] data) throws BadPaddingException {
		final byte type = data[1];
		// Only block type 2 is accepted here, while createBlockData always builds type 1, so this
		// parser rejects blocks made by this class.
		if (type == 0x02) {
			return;
		}
		else if (type == 0x00) {
			throw new BadPaddingException("unsupported blockType = 0");
		}
		else if (type == 0x01) {
			throw new BadPaddingException("unsupported blockType = 1");
		}
		throw new BadPaddingException("unknown blockType :" + type);
	}

	private byte[] getPadding(byte[] data) throws BadPaddingException {
		final int padEndIndex = getPaddingEndIndex(data);

		//パディング長さの8バイト以上を保証する
		final int padLen = padEndIndex - 2;
		// The search stops at the first 00 after the block type, so the padding holds only nonzero
		// bytes. For example, 00 02 followed by 5 bytes and 00 gives padLen 5 and is rejected.
		if (padLen < PADDING_MIN_LENGTH) {
			throw new BadPaddingException("padding needed greater than " + PADDING_MIN_LENGTH + "octet. length : " + padLen);
		}

		//新規配列を作成して必要な部分をコピーする。
		return Arrays.copyOfRange(data, 2, padEndIndex);
	}

	private int getPaddingEndIndex(final byte[] data) throws BadPaddingException {
		//ブロックタイプの次から最初の00を探す
		for (int i = 2; i < data.length; i++) {
			if (data[i] == 0x00) {
				return i;
			}
		}
		throw new BadPaddingException("delimiter 00 not found");
	}

}
