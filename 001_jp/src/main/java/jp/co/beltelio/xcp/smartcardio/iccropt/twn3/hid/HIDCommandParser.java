/*
 * Rebuilds commands from a stream of keyboard key codes. Key code 0x28 empties the buffer and
 * clears any error; digits 0–9, A–F and the letters U and V are appended as characters, and any
 * other nonzero code puts the parser into error until the next 0x28. After each append the frame
 * is checked by its first letter and length: a 'U' card frame or 'V' version frame becomes fixed
 * when it reaches 41 characters and its checksum matches. getType, getData and getCardDataLength
 * then read the fixed frame.
 */
package jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid;

import jp.co.beltelio.xcp.util.iccropt.twn3.hid.HIDUtility;

/**
 *  4ビットHEX+カードデータ読み込みコマンドのパースクラス<br>
 */
public class HIDCommandParser {
	public static final int TYPE_PENDING = 0;
	public static final int TYPE_CARD_IN = 1;
	public static final int TYPE_CARD_OUT = 2;
	public static final int TYPE_VERSION = 3;
	public static final int TYPE_INVALID_DATA = 4;

	private static final int STATUS_RESET = 0;//リセット
	private static final int STATUS_ERROR = 1;//エラー
	private static final int STATUS_FIXED = 2;//正常

	private static final char COMMAND_GARBAGE = '?';//通信異常
	private static final char COMMAND_CARD_DATA = 'U';//カードデータ(アルファベットの大文字のU)
	private static final char COMMAND_VERSION = 'V';//バージョン

	/**
	 * Frame layout: letter at 0, two hex digits of bit length at 1–2, data from 3, and a two-digit
	 * checksum in the last two places; 36 + 3 + 2 = 41, the same as VERSION_SIZE.
	 */
	private static final int CARD_DATA_SIZE = 36 + 3 + 2;//コマンドサイズ
	private static final int VERSION_SIZE = 40 + 1;//コマンドサイズ
	private static final int MAX_BUFFER_SIZE = Math.max( CARD_DATA_SIZE, VERSION_SIZE );//最大バッファサイズ

	private StringBuilder buffer = new StringBuilder( MAX_BUFFER_SIZE );
	private int status = STATUS_RESET;

	/**
	 * constructor<br>
	 */
	public HIDCommandParser() {
		// Seeding with '?' makes any input before the first 0x28 an error, since verify accepts
		// only 'U' or 'V' at position 0.
		buffer.append( COMMAND_GARBAGE );
	}

	/**
	 * バッファにコードを追加する<br>
	 * @param code コード文字
	 */
	private void appendChar(char code) {
		// A buffer already full means an over-long frame, so the character is dropped and the
		// parser goes into error.
		if( buffer.length() >= MAX_BUFFER_SIZE ) {
			status = STATUS_ERROR;
		} else {
			buffer.append(code);
		}
	}

	/**
	 * 定数分だけバッファーからHEXを文字列からintに変換する<br>
	 * @param startPos バッファー開始位置
	 * @return int値
	 */
	private int parseHexByteStringToInt( int startPos ) {
		int value = 0;
		// Reads the two hex characters at startPos; characters outside 0–9 and A–F add nothing.
		// "1A" gives 1*16 + 10 = 26.
		for( int cc = 0; cc < 2; cc++ ) {// 2文字分なので2回ループ
			value *= 16;
			byte bb = (byte)buffer.charAt( startPos + cc );
			if( '9' >= bb && bb >= '0' ) {
				value += bb - '0';
			} else if( 'F' >= bb && bb >= 'A' ) {
				value += bb - 'A' + 10;
			}
		}
		return value;
	}

	/**
	 * サムをチェックする<br>
	 * @return true:サム正常 false:サム異常
	 */
	private boolean verifyChecksum() {
		int end = buffer.length() - 2;//チェック対象外のデータ長の計算
		// The sum starts from the letter's character code, adds each hex pair from position 1 up
		// to the checksum, and compares the low 8 bits with the last pair; for 41 characters that
		// is 19 pairs at 1, 3, ..., 37.
		int sum = buffer.charAt(0);
		for( int ii = 1; ii < end; ii += 2 ) {
			sum += parseHexByteStringToInt(ii);
		}
		if( (sum & 0xff ) == parseHexByteStringToInt(end) ) {
			return true;
		} else {//ログ
			HIDUtility.writeLog( new StringBuffer( "checksum error " ).append( Integer.toHexString( sum & 0xff ) )
					.append( " " ).append( buffer.substring( buffer.length() - 2, buffer.length() ) ).toString() );
		}
		return false;
	}

	/**
	 * コマンドの検証を行う<br>
	 */
	private void verify() {
		int validLength = 0;
		if( buffer.charAt(0) == COMMAND_CARD_DATA ) {
			validLength = CARD_DATA_SIZE;
		} else if( buffer.charAt(0) == COMMAND_VERSION ) {
			validLength = VERSION_SIZE;
		} else {
			status = STATUS_ERROR;
			return;
		}
		int bufferLength = buffer.length();
		// Shorter than its frame size stays pending; exactly full is checksummed; longer is an
		// error.
		if( validLength > bufferLength ) {// なにもしない
		} else if( validLength == bufferLength ) {// チェックサム判定
			status = (verifyChecksum())?STATUS_FIXED:STATUS_ERROR;
		} else {// サイズ不正
			status = STATUS_ERROR;
		}
	}

	/**
	 * 文字解析・状態遷移<br>
	 * @param data キーコード
	 */
	public void input(byte data) {
		// 0x28 is handled before the error check, so it is the only way out of STATUS_ERROR.
		if( data == 0x28 ) {
			status = STATUS_RESET;
			buffer.setLength(0);
			return;
		}
		if( data == 0 || status == STATUS_ERROR ) {
			return;
		}

		// '1' - '9'
		// '0'
		// 'A' - 'F'
		if( 0x1E <= data && data <= 0x26 ) {
			appendChar( (char)( '1' + data - 0x1E ) );
		} else if( data == 0x27 ) {
			appendChar( '0' );
		} else if( 0x04 <= data && data <= 0x09 ) {
			appendChar( (char)( 'A' + data - 0x04 ) );
		} else if ( data == 0x18) {//カードデータの識別文字(アルファベットの u/U)
			appendChar( COMMAND_CARD_DATA );
		} else if( data == 0x19 ) {//バージョンコマンドの識別文字(アルファベットの v/V)
			appendChar(COMMAND_VERSION);
		} else {
			status = STATUS_ERROR;
		}
		if(status != STATUS_ERROR) {
			verify();
		}
	}

	/**
	 * 受信完了したコマンドの種別を取得する<br>
	 * @return　TYPE_PENDING:未受信 TYPE_CARD_IN:カードIN TYPE_CARD_OUT:カードOUT TYPE_VERSION:バージョン TYPE_INVALID_DATA:読み込み異常
	 */
	public int getType() {
		if( status == STATUS_ERROR ) {
			return TYPE_INVALID_DATA ;
		} else if( status == STATUS_FIXED ) {
			if( buffer.charAt(0) == COMMAND_CARD_DATA ) {
				// A card frame whose bit length digits are "00" is reported as TYPE_CARD_OUT; any
				// other length is TYPE_CARD_IN.
				return ( buffer.charAt(1) == '0' && buffer.charAt(2) == '0' )?TYPE_CARD_OUT:TYPE_CARD_IN;
			} else if( buffer.charAt(0) == COMMAND_VERSION ) {
				return TYPE_VERSION;
			}
			return TYPE_INVALID_DATA;
		} else {
			return TYPE_PENDING;
		}
	}
	/**
	 * 受信完了したカードID/バージョンを取得する<br>
	 * 受信完了していない場合は何もしない<br>
	 * @param str　カードID戻し用StringBuilder
	 */
	public void getData( StringBuilder str ) {
		if( status != STATUS_FIXED ) {
			return;
		}
		if( buffer.charAt(0) == COMMAND_CARD_DATA ) {
			str.setLength(0);
			// Copies the 32 characters at positions 3 to 34.
			for( int ii = 3; ii < 35; ii++ ) {
				str.append( buffer.charAt( ii ) );
			}
		} else if( buffer.charAt(0) == COMMAND_VERSION ) {
			// Version text is the hex pairs from position 3 decoded to characters; their count
			// comes from the length digits read as bits, so "28" is 40 bits, 40/8*2 = 10 hex
			// digits, giving 5 characters, capped at 36 digits.
			int copyLength = Math.min( getCardDataLength() / 8 * 2, 36 );
			str.setLength(0);
			for( int ii = 3; ii < 3 + copyLength; ii += 2 ) {
				str.append( (char) parseHexByteStringToInt(ii) );
			}
		}
}
	/**
	 * カードデータのデータ長を取得する<br>
	 * @return カードデータのデータ長(bit) データを受信していない場合は0
	 */
	public int getCardDataLength() {
		// Frames not yet fixed, or in error, report 0.
		if( status != STATUS_FIXED ) {
			return 0;
		}
		return parseHexByteStringToInt(1);
	}

}
