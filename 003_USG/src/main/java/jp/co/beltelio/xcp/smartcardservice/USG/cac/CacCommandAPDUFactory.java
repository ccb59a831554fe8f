package jp.co.beltelio.xcp.smartcardservice.USG.cac;

import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.USG.BaseCommandAPDUFactory;
import jp.co.beltelio.xcp.smartcardservice.USG.Logger;

/** 
 * CACアプレットに対応した{@link jp.co.beltelio.xcp.smartcardio.CommandAPDU}生成ファクトリです。
 */
public class CacCommandAPDUFactory extends BaseCommandAPDUFactory
{
	/**
	 * Stays null until setLogger is called; createSelectEfCommand(byte[]) logs through it, so set
	 * it before building any SELECT command.
	 */
	private Logger logger;

	public CacCommandAPDUFactory()
	{
		// Do nothing
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * Only the user PIN is mapped, to key reference 0x00; any other type fails with
	 * SmartCardException.
	 */
	@Override
	protected byte getKeyReferenceValue(Pin.Type type) throws SmartCardException
	{
		if (type.equals(Pin.TYPE_USER_PIN)) {
			return 0x00;
		} else {
			throw new SmartCardException("unsupported pin type. type = " + type);
		}
	}

	/**
	 * Packs the low 16 bits big-endian, e.g. 0x0201 becomes {0x02, 0x01}; higher bits are dropped.
	 */
	public CommandAPDU createSelectEfCommand(int efId)
	{
		byte[] fid = {
			(byte) ((efId >> 8) & 0xFF),
			(byte) ((efId >> 0) & 0xFF)};

		return createSelectEfCommand(fid);
	}
	
	/**
	 * SELECT FILE APDUコマンドデータを生成します。
	 * @param efId EF識別子
	 * @return SELECT FILE APDUコマンドデータ
	 */
	protected CommandAPDU createSelectEfCommand(byte[] efId)
	{
		logger.log(Logger.LOG_DEBUG, "Select EF " + bytesToHexString(efId));
		return new CommandAPDU(0x00, 0xA4, 0x02, 0x00, efId);
	}
	
	/**
	 * Masks each nibble so negative bytes do not sign-extend; {0x0A, (byte) 0xF3} gives "0af3".
	 */
	private String bytesToHexString(byte[] data)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i < data.length; i++) {
			buffer.append(Integer.toHexString((data[i] >> 4) & 0x0F));
			buffer.append(Integer.toHexString((data[i] >> 0) & 0x0F));
		}
		return buffer.toString();
	}
	
	/**
	 * GET BUFFER SIZE APDUコマンドデータを生成します。<br/>
	 * V，Cバッファ何れもこのAPDUで統一されているようですが、区別のために引数bufferTypeを定義します。
	 * @param bufferType V, Cバッファの識別子
	 * @return GET BUFFER SIZE APDUコマンドデータ
	 */
	public CommandAPDU createGetBufferSizeCommand(int bufferType)
	{
		return new CommandAPDU(0x80, 0x52, 0x00, 0x00, new byte[] {(byte) (bufferType & 0xFF), 0x02});
	}
	
	/**
	 * READ VBUFFER APDUコマンドデータを生成します。<br/>
	 * @param bufferType Vバッファの識別子
	 * @param offset Vバッファの読み出しオフセット
	 * @param ioSize Vバッファの読み出しサイズ
	 * @return READ VBUFFER APDUコマンドデータ
	 */
	public CommandAPDU createReadVBufferCommand(int bufferType, int offset, int ioSize)
	{
		// Offset goes high byte in P1, low byte in P2, e.g. 0x0102 gives P1 0x01, P2 0x02; ioSize
		// is cast to a byte, so callers keep it at 255 or less.
		return new CommandAPDU(0x80, 0x52, (offset >> 8) & 0xFF, (offset >> 0) & 0xFF, new byte[] {(byte) bufferType, (byte) ioSize});
	}
	
	/**
	 * P1 0x80 is used for every chunk except the last, which goes through createSecurityOperation
	 * with P1 0x00.
	 */
	public CommandAPDU createFragmentedSecurityOperation(byte[] data)
	{
		return new CommandAPDU(0x80, 0x42, 0x80, 0x00, data);
	}
	
	/**
	 * SECURITY OPERATION APDUコマンドデータを生成します。<br/>
	 * @param data コマンドデータ
	 * @return SECURITY OPERATION APDUコマンドデータ
	 */
	public CommandAPDU createSecurityOperation(byte[] data)
	{
		return new CommandAPDU(0x80, 0x42, 0x00, 0x00, data);
	}
	
	/** 
	 * 古いCACアプレット向けに、Le符号フィールドを付加したSECURITY OPERATION APDUコマンドデータを生成します。<br/>
	 * @param data コマンドデータ
	 * @return SECURITY OPERATION APDUコマンドデータ
	 */
	public CommandAPDU createOldSecurityOperation(byte[] data)
	{
		// Le is the data length modulo 256, so 256 bytes of data give Le 0x00.
		return new CommandAPDU(0x80, 0x42, 0x00, 0x00, data, data.length & 0xFF);
	}
	
	/** 
	 * GET CERTIFICATE APDUコマンドデータを生成します。<br/>
	 * @param le レスポンスデータ長期待値（Le符号フィールド）
	 * @return GET CERTIFICATE APDUコマンドデータ
	 */
	public CommandAPDU createGetCertificateCommand(int le)
	{
		// Carries only Le and no command data.
		return new CommandAPDU(0x80, 0x36, 0x00, 0x00, le);
	}
}
