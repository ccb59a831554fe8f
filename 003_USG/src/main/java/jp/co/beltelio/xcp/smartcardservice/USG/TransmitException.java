/*
 * Carries the command and response APDUs of a failed card exchange, together with a message or a
 * cause and a flag handed to SmartCardException. The constructors without a flag pass false.
 * getMessage appends a formatted dump of both APDUs to the base message and prints " no data" for
 * either one that is null.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.tools.jscac.util.BinaryUtil;

/**
 * <p>カードコマンド転送に関する例外クラス
 * <p /><p />
 *
 */
public class TransmitException extends SmartCardException {

	private static final long serialVersionUID = -8059239826099751577L;
	/**
	 * Either APDU may be null; getMessageOfCommand and getMessageOfResponse check for that before
	 * reading fields.
	 */
	private final CommandAPDU command;
	private final ResponseAPDU response;

	/**
	 * コンストラクタ
	 * @param command	送信コマンド
	 * @param response	応答データ
	 * @param message	例外に関するメッセージ
	 */
	public TransmitException(final CommandAPDU command,
						  	 final ResponseAPDU response,
						     final String message) {
		this(command, response, message, false);
	}

	/**
	 * コンストラクタ
	 * @param command	送信コマンド
	 * @param response	応答データ
	 * @param message	例外に関するメッセージ
	 * @param flag		例外の発生原因がカードユーザーのセキュリティに関わる場合true
	 */
	public TransmitException(final CommandAPDU command,
						  	 final ResponseAPDU response,
						  	 final String message,
						  	 final boolean flag) {
		super(message, flag);
		this.command = command;
		this.response = response;
	}

	/**
	 * コンストラクタ
	 * @param command	送信コマンド
	 * @param response	応答データ
	 * @param original	例外の元になったThrowableオブジェクト
	 */
	public TransmitException(final CommandAPDU command,
						  	 final ResponseAPDU response,
						     final Throwable original) {
		this(command, response, original, false);
	}

	/**
	 * コンストラクタ
	 * @param command	送信コマンド
	 * @param response	応答データ
	 * @param original	例外の元になったThrowableオブジェクト
	 * @param flag		例外の発生原因がカードユーザーのセキュリティに関わる場合true
	 */
	public TransmitException(final CommandAPDU command,
						  	 final ResponseAPDU response,
						     final Throwable original,
						     boolean flag) {
		super(original, flag);
		this.command = command;
		this.response = response;
	}

	/**
	 * @return 送受信に失敗したカードコマンド
	 */
	public CommandAPDU getCommand() {
		return command;
	}

	/**
	 * @return 送受信に失敗したカード応答データ
	 */
	public ResponseAPDU getResponse() {
		return response;
	}
	/**
	 * @return 例外メッセージ
	 */
	public String getMessage() {
		String newLine = "\n";
		return super.getMessage()
				+ newLine + "*** commandAPDU ***"
				+ newLine + getMessageOfCommand()
				+ newLine + "*** responseAPDU ***"
				+ newLine + getMessageOfResponse();
	}

	private String getMessageOfCommand() {
		if (command == null) {
			return " no data";
		}
		// Header bytes print as lowercase hex without leading zeros, while Nc and Ne are decimal
		// byte counts; for example, INS 0xA4 shows as a4 and CLA 0x00 shows as 0.
		return " CLA = " + Integer.toHexString(command.getCLA())
			+ " , INS = " + Integer.toHexString(command.getINS())
				+ " , NC = " + command.getNc() + "byte"
				+ " , NE = " + command.getNe() + "byte"
				+ " , P1 = " + Integer.toHexString(command.getP1())
				+ " , P2 = " + Integer.toHexString(command.getP2())
				+ " , DATA = " + adjustDataField(command.getData());
	}
	private String getMessageOfResponse() {
		if (response == null) {
			return " no data";
		}
		// SW1 and SW2 print separately in hex, so status 6A 82 appears as SW1 = 6a , SW2 = 82.
		return " SW1 = " + Integer.toHexString(response.getSW1()) +
				" , SW2 = " + Integer.toHexString(response.getSW2()) +
				" , Nr = " + response.getNr() + "byte" +
				" , DATA = " + adjustDataField(response.getData());
	}

	private String adjustDataField(byte[] data) {
		// Data over 256 bytes is cut to its first 256 for display, followed by a count of the
		// rest; for example, 300 bytes print 256 bytes and then " ... 44 more".
		if (data.length > 256) {
			return BinaryUtil.btos(Arrays.copyOf(data, 256)) +
					" ... " +
					(data.length - 256) + " more";
		}
		return BinaryUtil.btos(data);
	}
}
