/*
 * Adapts the CAC service to older cards, where each object identifier has its own applet. The
 * applet AID is looked up from the object ID, and every operation selects that applet before
 * touching the EF. Certificates are read with repeated GET CERTIFICATE commands guided by the
 * status words instead of the V buffer. Key operations send the whole input in one APDU that
 * carries Le.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.cac;

import java.io.ByteArrayOutputStream;

import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.USG.BasePrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.USG.Logger;
import jp.co.beltelio.xcp.smartcardservice.USG.TransmitException;

/**
 * 旧CACカードに対応した{@link jp.co.beltelio.xcp.smartcardservice.SmartCardService}デフォルト実装です。<br/>
 * 代表的なDoDカードの一つであるCACカードに対応した共通ロジックを実装します。
 */
public class OldCacSmartcardService extends CacSmartcardService
{
	/** オブジェクト識別子0x0100に対応するAID */
	static final byte[] AID_OF_0100 = new byte[] {(byte)0xa0, 0x00, 0x00, 0x00, 0x79, 0x01, 0x00};

	/** オブジェクト識別子0x0101に対応するAID */
	static final byte[] AID_OF_0101 = new byte[] {(byte)0xa0, 0x00, 0x00, 0x00, 0x79, 0x01, 0x01};

	/** オブジェクト識別子0x0102に対応するAID */
	static final byte[] AID_OF_0102 = new byte[] {(byte)0xa0, 0x00, 0x00, 0x00, 0x79, 0x01, 0x02};

	protected OldCacSmartcardService(CardChannel channel)
	{
		super(channel);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * データオブジェクトのAIDとEFを選択し、GET CERTIFICATEで証明書が取得可能か確認します。
	 * @param dataObjectId データオブジェクトの識別子
	 * @param optionalDataObjectId 使用しません
	 */
	@Override
	protected boolean hasOptionalDataObject(int dataObjectId, int optionalDataObjectId) throws TransmitException
	{
		// Unknown IDs and SmartCardException from the applet select are reported as absent rather
		// than thrown.
		byte[] aid = null;
		ResponseAPDU response = null;

		try {
			aid = getAidByOid(dataObjectId);
			response = transmit(factory.createSelectAidCommand(aid));
		} catch (SmartCardException sce) {
			return false;
		}

		if (response.getSW() != 0x9000) {
			logger.log(Logger.LOG_DEBUG, "AID(" + toHexString(aid) + ") dose NOT exist on this card");
			return false;
		}

		response = transmit(factory.createSelectEfCommand(dataObjectId));
		if (response.getSW() != 0x9000) {
			logger.log(Logger.LOG_DEBUG, "EF(" + Integer.toHexString(dataObjectId) + ") dose NOT exist on this card");
			return false;
		}

		// 証明書取得を試みる。
		response = transmit(factory.createGetCertificateCommand(1));
		if (response.getSW1() == 0x69) {
			// 指定ファイルのセキュリティ状態が満たされない
			// ＝＞　OIDは見つかるが、使用できないのでNG
			logger.log(Logger.LOG_DEBUG, "EF(" + Integer.toHexString(dataObjectId) + ") not found, status = " + Integer.toHexString(response.getSW()));
			return false;
		} else {
			logger.log(Logger.LOG_DEBUG, "EF(" + Integer.toHexString(dataObjectId) + ") is found, status = " + Integer.toHexString(response.getSW()));
			return true;
		}
	}

	@Override
	protected void selectEF(int efId, int optionalDataObjectId) throws TransmitException, SmartCardException
	{
        // The applet must be selected before the EF, because the EF identifier is only looked up
        // inside the selected applet; an ID without a mapped AID throws before anything is sent.
        byte[] aid = getAidByOid(efId);
        logger.log(Logger.LOG_DEBUG, "Select AID(" + toHexString(aid) + ")");
        ResponseAPDU response = transmit(factory.createSelectAidCommand(aid));
		if (response.getSW() != 0x9000) {
			throw new SmartCardException("AID(" + toHexString(aid) + ") dose not exist on this card");
		}

		// 個々の証明書があるかないかのチェックも入れておく
        logger.log(Logger.LOG_DEBUG, "Select OID(" + Integer.toHexString(efId) + ")");
        response = transmit(factory.createSelectEfCommand(efId));
		if (response.getSW() != 0x9000) {
			throw new SmartCardException("OID(" + Integer.toHexString(efId) + ") dose not exist on this card");
		}
	}

	/**
	 * EFが選択されている状態で、その中身をすべて読み出します。<br/>
	 * GET CERTIFICATEを繰り返して読み出します。
	 */
	@Override
	protected byte[] readBuffer() throws SmartCardException
	{
		// The first request asks for 0x80 bytes. Data from every response, including the final
		// 9000 one, is appended. For example, 128 bytes with SW 6320 and then 32 bytes with 9000
		// give 160 bytes.
		int fetchedByteLength = 0x80;
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ResponseAPDU response;
		try {
			for (;;) {
				response = transmit(factory.createGetCertificateCommand(fetchedByteLength));
				byteOutputStream.write(response.getData());
				
				// 9000 読み出し完了
				// 63xx, 6Cxx 未読み出しデータあり、SW2を次の読み出しサイズとして繰り返す
				// それ以外はエラー

				if (response.getSW() == 0x9000) {
					// 9000 到着。カードに未読み出し、未転送データがない
                    logger.log(Logger.LOG_DEBUG, "Get SW1=0x9000");
					break;
				} else {
					if (response.getSW1() == 0x63) {
						// 63の次のbyteを次の読み出しサイズとして使う
                        logger.log(Logger.LOG_DEBUG, "Get SW1=0x63, SW2()=" + response.getSW2());
						// Both 63xx and 6Cxx take SW2 as the length of the next request, and the
						// loop runs until the card answers 9000.
						fetchedByteLength = response.getSW2();
					} else {
						if (response.getSW1() == 0x6C) {
                            logger.log(Logger.LOG_DEBUG, "Get SW1=0x6C, SW2()=" + response.getSW2());
							fetchedByteLength = response.getSW2();
						} else {
                            logger.log(Logger.LOG_DEBUG, "Unknown status SW=0x" + Integer.toHexString(response.getSW()));
							throw new SmartCardException("Unexpected error/warning, SW = " + Integer.toHexString(response.getSW()));
						}
					}
				}
			}
		} catch (Exception iae) {
			// The catch also wraps the SmartCardException thrown for an unknown status, so callers
			// get it nested inside another SmartCardException.
			throw new SmartCardException(iae);
		}

		return byteOutputStream.toByteArray();
	}
	
	private byte[] getAidByOid(int oid) throws SmartCardException
	{
		// Exactly three IDs are mapped, each to an AID that differs only in its last byte, and
		// AID_OF_0100 has the same bytes as AID_OF_CAC.
		switch (oid) {
		case 0x0100 :
			return AID_OF_0100;
		case 0x0101 :
			return AID_OF_0101;
		case 0x0102 :
			return AID_OF_0102;
		default :
			throw new SmartCardException("Unknown AID requested for ID(" + Integer.toHexString(oid) + ")");
		}
	}
	
	/**
	 * Unlike the parent, this selects only the applet and no EF, then sends the whole input in a
	 * single APDU whose Le is the input length masked to 8 bits: a 128-byte input gives Le 0x80
	 * and a 256-byte input gives 0.
	 */
	@Override
	protected ResponseAPDU executeSecurityOperation(BasePrivateKeyHandle keyHandle, byte[] cipher) throws SmartCardException
	{
		CommandAPDU command;
		ResponseAPDU response;

		// AIDを選択
		int oid = keyHandle.getId();
		byte[] aid = getAidByOid(oid);
		
		command = factory.createSelectAidCommand(aid);
		response = transmit(command);
		
		if (response.getSW() != 0x9000) {
			throw new SmartCardException("Can not select AID: " + toHexString(aid));
		}
		
		command = factory.createOldSecurityOperation(cipher);
		response = transmit(command);
		if (response.getSW() != 0x9000) {
			throw new SmartCardException("Security Operation fail");
		}
		
		return response;
	}
}
