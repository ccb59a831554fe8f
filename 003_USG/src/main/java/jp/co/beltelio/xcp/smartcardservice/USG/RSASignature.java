/*
 * Encodes a dotted object identifier string into the content bytes of a DER OID, with no tag or
 * length added. The first two arcs become one number (40 times the first plus the second), and
 * each arc is written in base 128, with the high bit set on every byte but the last. next parses
 * each token, convertIntegerTo7bitEncode encodes it, and the bytes are gathered in a list and then
 * copied into an array.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

/**
 * RSA署名に関するユーティリティクラス。
 *
 */
public class RSASignature {

	/**
	 * ドット区切りのオブジェクト識別子をエンコードする。
	 * 先頭の２要素は (1番目 * 40 + 2番目) の１値にまとめる。
	 * @param oid オブジェクト識別子
	 * @return エンコードOID
	 * @throws SmartCardException oidstringの不正
	 */
	public byte[] getObjectIdentifier(String oid) throws SmartCardException {
		final StringTokenizer st = new StringTokenizer(oid, ".");
		final List<Byte> list = new ArrayList<Byte>();

		// For 1.2.840: 1*40+2 = 42 encodes as 2A, and 840 = 6*128+72 encodes as 86 48.
		final int num = next(st) * 40 + next(st);
		addList(list, convertIntegerTo7bitEncode(num));

		while (st.hasMoreTokens()) {
			addList(list, convertIntegerTo7bitEncode(next(st)));
		}
		return toBytes(list);
	}
	private byte[] toBytes(List<Byte> list) {
		final byte[] ary = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ary[i] = list.get(i);
		}
		return ary;
	}
	private void addList(List<Byte> list, byte[] ary) {
		for (int i = 0; i < ary.length; i++) {
			list.add(new Byte(ary[i]));
		}
	}
	/**
	 * Fewer than two arcs, or a token that is not a decimal int, raises SmartCardException.
	 */
	private int next(StringTokenizer st) throws SmartCardException {
		if (!st.hasMoreTokens()) {
			throw new SmartCardException("few tokens");
		}
		try {
			return Integer.parseInt(st.nextToken());
		} catch (NumberFormatException e) {
			throw new SmartCardException("invalid string");
		}
	}

	//最上位ビットを除いた7ビットのみを使う。
	//後続バイトがあるバイトは、左端（最上位ビット）を1にする。
	//先頭の7ビットはすべて0ではない。
	byte[] convertIntegerTo7bitEncode(int value) {
		// Picks the shortest form by testing which 7-bit groups are nonzero, starting from the
		// top; zero gives the single byte 00. The top group covers bits 28 to 31, so any negative
		// int takes five bytes.
		if ((value & 0xf0000000) != 0) {
			return new byte[] {
					(byte) ((value >>> 28 & 0x7f) + 0x80),
					(byte) ((value >>> 21 & 0x7f) + 0x80),
					(byte) ((value >>> 14 & 0x7f) + 0x80),
					(byte) ((value >>>  7 & 0x7f) + 0x80),
					(byte) ((value >>>  0 & 0x7f) + 0x00)};
		} else if ((value & 0xfe00000) != 0) {
			return new byte[] {
					(byte) ((value >>> 21 & 0x7f) + 0x80),
					(byte) ((value >>> 14 & 0x7f) + 0x80),
					(byte) ((value >>>  7 & 0x7f) + 0x80),
					(byte) ((value >>>  0 & 0x7f) + 0x00)};
		} else if ((value & 0x1fc000) != 0) {
			return new byte[] {
					(byte) ((value >>> 14 & 0x7f) + 0x80),
					(byte) ((value >>>  7 & 0x7f) + 0x80),
					(byte) ((value >>>  0 & 0x7f) + 0x00)};
		} else if ((value & 0x3f80) != 0) {
			return new byte[] {
					(byte) ((value >>>  7 & 0x7f) + 0x80),
					(byte) ((value >>>  0 & 0x7f) + 0x00)};
		} else {
			return new byte[] {
					(byte) ((value >>>  0 & 0x7f) + 0x00)};
		}
	}
}
