/*
 * Implements a PIV-style card service on top of BaseSmartcardService by overriding its hooks. Data
 * objects are read with GET DATA commands from the PIVCommandAPDUFactory held in the factory
 * field, and their status words are checked. Certificates are unwrapped from a 0x53 container into
 * a 0x70 certificate field and a 0x71 info byte, which decides whether the field is decompressed.
 * Private-key operations are sent as GENERAL AUTHENTICATE commands, split into 0x88-byte fragments
 * when the input is longer than that.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardservice.CardServiceAttributes;
import jp.co.beltelio.xcp.smartcardservice.KeyHandle;
import jp.co.beltelio.xcp.smartcardservice.ObjectHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLV;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLVException;
import jp.co.beltelio.xcp.smartcardservice.USG.BaseCertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.USG.BasePrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.USG.BaseSmartcardService;
import jp.co.beltelio.xcp.smartcardservice.USG.Logger;
import jp.co.beltelio.xcp.smartcardservice.USG.TransmitException;

public class PIVTransSmartcardService extends BaseSmartcardService {

	/**
	 * Status word for a missing data object: the CommandAPDU overload of hasOptionalDataObject
	 * answers false for it, while checkGetDataResponse throws on it.
	 */
	private static final int DATAOBJECT_NOT_FOUND = 0x6A82;
	
	/**
	 * Set in the constructor by casting the base class's factory, and every command built here
	 * goes through it.
	 */
	private PIVCommandAPDUFactory factory = null;

	@Override
	protected boolean checkVerifyResponse(CommandAPDU command, ResponseAPDU response) throws SmartCardException {
		return super.checkVerifyResponse(command, response);
	}

	@Override
	protected void addObjectHandle(List result, int id, int tag, String name) throws SmartCardException {
		super.addObjectHandle(result, id, tag, name);
	}

	@Override
	protected void addOptionalObjectHandle(List result, int id, int tag, String name) throws SmartCardException {
		super.addOptionalObjectHandle(result, id, tag, name);
	}

	@Override
	protected void addCertificateHandle(List result, int id, int tag, String name) throws SmartCardException {
		super.addCertificateHandle(result, id, tag, name);
	}

	@Override
	protected void addOptionalCertificateHandle(List result, int id, int tag, String name) throws SmartCardException {
		super.addOptionalCertificateHandle(result, id, tag, name);
	}

	@Override
	protected void addPrivateKeyHandle(List result, int id, int certificateTag, int privateKeyTag, String name, String algorithm, int keyLength) throws SmartCardException {
		super.addPrivateKeyHandle(result, id, certificateTag, privateKeyTag, name, algorithm, keyLength);
	}

	@Override
	protected void addOptionalKeyPairEntry(List result, int id, int certificateTag, String certificateName, int privateKeyTag, String privateKeyName, String algorithmName, int keyLength) throws SmartCardException {
		super.addOptionalKeyPairEntry(result, id, certificateTag, certificateName, privateKeyTag, privateKeyName, algorithmName, keyLength);
	}

	/**
	 * While the parent reads the certificate, a handle whose id is 0x0101 carries id 0xA001
	 * instead; the finally block puts 0x0101 back even if the read throws, so the caller's handle
	 * keeps its id afterwards.
	 */
	@Override
	protected X509Certificate getCertificate(BaseCertificateHandle handle) throws SmartCardException {
		boolean ifChanged = false;

		if (handle.getId() == 0x0101) {
			logger.log(Logger.LOG_INFO, "PIVTrans.getCertificate:change id[0101->A001]");
			handle.setId(0xA001);
			ifChanged = true;
		}
		StringBuilder sb = new StringBuilder();
		// %02X is a minimum width, so an id such as 0xA001 is logged as four hex digits.
		sb.append(String.format("id[%02X]", handle.getId()));
		sb.append(String.format("tag[%02X]", handle.getTag()));
		sb.append("oid[" + handle.getObjectId().toUpperCase() + "]");
		
		logger.log(Logger.LOG_INFO, "PIVTrans.getCertificate:" + sb.toString());

		X509Certificate cert;
		try {
			cert = super.getCertificate(handle);
		} finally {
			if (ifChanged) {
				handle.setId(0x0101);
				ifChanged = false;
			}
		}

		return cert;
	}

	public PIVTransSmartcardService(CardChannel cardChannel, ApplicationPropertyTemplate applicationPropertyTemplate) throws SmartCardException {
		super(cardChannel, new PIVCommandAPDUFactory());
		factory = (PIVCommandAPDUFactory)getCommandAPDUFactory();
	}
	
	public String getName() {
		return "PIV-II card";
	}

	public CardServiceAttributes getAttributes() throws SmartCardException {
		return new CardServiceAttributes();
	}

	/**
	 * The GUID comes from the object read under tag 0x5FC102; a BERTLV parse failure is rethrown
	 * wrapped in a SmartCardException.
	 */
	public String getUniqueId() throws SmartCardException {
		try {
			return getCardHolderUniqueIdentifier().getGUID();
		} catch (BERTLVException e) {
			throw new SmartCardException(e);
		}	
	}
	
	public PIVCardHolderUniqueIdentifier getCardHolderUniqueIdentifier() throws TransmitException, BERTLVException, SmartCardException {
		return new PIVCardHolderUniqueIdentifier(getCardObject(0, 0x005FC102));
	}

	public PIVPrintedInfomation getPrintedInfomation() throws SmartCardException, TransmitException, BERTLVException {
		return new PIVPrintedInfomation(getCardObject(0, 0x005FC109));
	}
	
	/**
	 * Answers true for every id and tag without sending anything to the card.
	 */
	@Override
	protected boolean hasOptionalDataObject(int id, int tag) throws SmartCardException, TransmitException {
		return true;
	}
	
	/**
	 * A 0x6A82 status gives false; any other status goes through checkGetDataResponse, so only
	 * 0x9000 returns true and the rest throw.
	 */
	boolean hasOptionalDataObject(CommandAPDU commandAPDU, ResponseAPDU responseAPDU) throws SmartCardException {
		if (responseAPDU.getSW() == DATAOBJECT_NOT_FOUND) {
			return false;
		}

		checkGetDataResponse(commandAPDU, responseAPDU);
		
		return true;
	}
	
	/**
	 * SW1 0x61 means the card still holds response bytes, which this method does not fetch, so it
	 * is treated as an error; only 0x6982 builds the exception with the extra true argument.
	 */
	void checkGetDataResponse(CommandAPDU commandAPDU, ResponseAPDU responseAPDU) throws TransmitException {
		if (responseAPDU.getSW() == 0x9000) {
			return;
		}
		
		if (responseAPDU.getSW1() == 0x61) {
			throw new TransmitException(commandAPDU, responseAPDU, "Response data still available.");
		}
		
		if (responseAPDU.getSW() == 0x6982) {
			throw new TransmitException(commandAPDU, responseAPDU, "Security status not satisfied.", true);
		}
		
		if (responseAPDU.getSW() == DATAOBJECT_NOT_FOUND) {
			throw new TransmitException(commandAPDU, responseAPDU, "Data object not found.");
		}
		
		throw new TransmitException(commandAPDU, responseAPDU, "unrecognized SW received."); 
	}

	@Override
	public ObjectHandle[] getEntries() throws SmartCardException {
		// The result holds private-key entries first, then certificates, then the other data
		// objects.
		List result = new ArrayList();

		result.addAll(Arrays.asList(getPrivateKeyEntries()));
		result.addAll(Arrays.asList(getCertificateEntries()));
		result.addAll(Arrays.asList(getOtherEntries()));
		
		return (ObjectHandle[]) result.toArray(new ObjectHandle[result.size()]);
	}
	
	/**
	 * Static, so all instances log through one logger at the LOG_INFO level.
	 */
	protected static Logger logger = new Logger(Logger.LOG_INFO);

	@Override
	public ObjectHandle[] getOtherEntries() throws SmartCardException {
		// The first four objects go through addObjectHandle and the last two through
		// addOptionalObjectHandle; each call pairs a handle id with the GET DATA tag that is read.
		List result = new ArrayList();
		
		addObjectHandle(result, 0xDAE0, 0x005FC107, "Card Capability Container");
		addObjectHandle(result, 0x3000, 0x005FC102, "Card Holder Unique Identifier");
		addObjectHandle(result, 0x9000, 0x005FC106, "Security Object");
		addObjectHandle(result, 0x6010, 0x005FC103, "Card Holder Fingerprints");
		
		addOptionalObjectHandle(result, 0x3001, 0x005FC109, "Printed Infomation");
		addOptionalObjectHandle(result, 0x6030, 0x005FC108, "Card Holder Facial Image");
		
		return (ObjectHandle[]) result.toArray(new ObjectHandle[result.size()]);
	}

	@Override
	protected byte[] getCardObject(int id, int tag) throws SmartCardException {
		CommandAPDU commandAPDU = factory.createGetDataCommand(tag);
		ResponseAPDU responseAPDU = transmit(commandAPDU);
		
		checkGetDataResponse(commandAPDU, responseAPDU);
		
		return responseAPDU.getData();
	}
	
	@Override
	protected byte[] getDERCertificate(BaseCertificateHandle handle) throws SmartCardException {
		// Parse and decompression failures are both rethrown wrapped in a SmartCardException, so
		// callers see one exception type.
		try {
			byte[] retrievedData = getCardObject(0, handle.getTag());
			byte[] strippedData = stripTag0x53(retrievedData);
			return getDERCertificateData(strippedData);
		} catch (BERTLVException e) {
			throw new SmartCardException(e);
		} catch (IOException e) {
			throw new SmartCardException(e);
		}
	}
	
	/** 
	 * getCardObjectで取得したデータの最初にある53タグを削る。
	 */
	private byte[] stripTag0x53(byte[] retrievedData) throws BERTLVException {
		return BERTLV.findTLVByTag(retrievedData,0x53).getValue();
	}
	
	/**
	 * Bit 0x80 selects the old GZIP format whatever the low bits hold; otherwise the low two bits
	 * decide. For example, 0x81 takes the old GZIP path, 0x01 plain GZIP, and 0x00 returns the
	 * field unchanged, while 0x02 or 0x03 throws.
	 */
	private byte[] getDERCertificateData(byte[] strippedData) throws IOException, SmartCardException, BERTLVException {
		byte certInfo = getCertInfo(strippedData);
		byte[] certificateData = getCertificateField(strippedData);
		if ((certInfo & 0x80) == 0x80) {
			return CompressDataUtil.uncompressOldGZIP(certificateData);
		} else if((certInfo & 0x03) == 0x01){
			return CompressDataUtil.uncompressGZIP(certificateData);
		} else if((certInfo & 0x03) == 0x00){
			return certificateData;
		} else {
			throw new SmartCardException("Unsupported compresstion type " + Integer.toHexString(certInfo));
		}
	}
	
	/**
	 * The 0x71 value must be exactly one byte long; any other length throws instead of guessing
	 * which byte holds the flags.
	 */
	private byte getCertInfo(byte[] strippedData) throws BERTLVException, SmartCardException {
		BERTLV certInfo = BERTLV.findTLVByTag(strippedData, 0x71);
		if (certInfo.getLength() == 1) {
			return certInfo.getValue()[0];
		} else {
			throw new SmartCardException("invalid certInfo length : " + certInfo.getLength());
		}
	}
	
	private byte[] getCertificateField(byte[] strippedData) throws BERTLVException {
		return BERTLV.findTLVByTag(strippedData,0x70).getValue();
	}

	@Override
	protected ResponseAPDU executeSecurityOperation(BasePrivateKeyHandle key, byte[] bytes) throws SmartCardException {
		int keyReferenceValue = getKeyReferenceValue(key);
		int keySize = key.getPrivateKeyLength();
		
		if (bytes.length <= SIZE_OF_CHUNK) {
			return transmit(factory.createGeneralAuthenticateCommand(keyReferenceValue, keySize, bytes, 0, bytes.length));
		}

		int blocks = bytes.length / SIZE_OF_CHUNK;
		int offset = 0;
		int length = bytes.length;
		
		if (bytes.length % SIZE_OF_CHUNK == 0) {
			blocks--;
		}
		for (int i = 0; i < blocks; i++) {
			CommandAPDU commandAPDU = factory.createFragmentedGeneralAuthenticateCommand(keyReferenceValue, keySize, bytes, offset, SIZE_OF_CHUNK);
			ResponseAPDU response = transmit(commandAPDU);
			logger.log(Logger.LOG_INFO, "PIVTrans.executeSecurityOperation:response.getSW(): " + Integer.toHexString(response.getSW()));
			
			// A fragment that does not get 0x9000 stops the sequence; 0x6982 is the one status
			// whose exception is built with the true flag.
			if (response.getSW() != 0x9000){
				if(response.getSW() == 0x6982){
					throw new SmartCardException("Unexpected error: " + Integer.toHexString(response.getSW()), true);
				}else{
					throw new SmartCardException("Unexpected error: " + Integer.toHexString(response.getSW()));
				}
			}
			offset += SIZE_OF_CHUNK;
			length -= SIZE_OF_CHUNK;
		}
		CommandAPDU commandAPDU = factory.createGeneralAuthenticateCommand(keyReferenceValue, keySize, bytes, offset, length);

		return transmit(commandAPDU);
	}

	@Override
	protected byte[] createSecurityOperationData(byte[] bytes, int offset, int length) {
	    byte[] response = createTLV(0x82, new byte[0]);
		byte[] newBytes = new byte[length];
		System.arraycopy(bytes, offset, newBytes, 0, length);
		byte[] challenge = createTLV(0x81, newBytes);

		byte[] result = new byte[response.length + challenge.length];
		System.arraycopy(response, 0, result, 0, response.length);
		System.arraycopy(challenge, 0, result, response.length, challenge.length);

		return createTLV(0x7C, result);
	}
	
	byte[] createTLV(int tag, byte[] data) {
		return new BERTLV(tag, data).toBytes();
	}

	/**
	 * Unwraps the 0x7C template in the response and returns the value of its inner 0x82 element,
	 * which holds the card's result.
	 */
	private byte[] getRSAProcessedData(ResponseAPDU responseAPDU) throws BERTLVException {
		byte[] dynamicAuthenticationTemplate = BERTLV.findTLVByTag(responseAPDU.getData(),0x7C).getValue();
		return BERTLV.findTLVByTag(dynamicAuthenticationTemplate,0x82).getValue();
	}

	@Override
	protected byte[] getRawDataFromSecurityOperationResult(CommandAPDU commandAPDU, ResponseAPDU responseAPDU) throws TransmitException {
		try {
			return getRSAProcessedData(responseAPDU);
		} catch (BERTLVException e) {
			throw new TransmitException(commandAPDU, responseAPDU, e);
		}
	}
	
	/**
	 * The handle must be a BasePrivateKeyHandle that this service holds; its tag is then used as
	 * the key reference passed to the factory.
	 */
	protected int getKeyReferenceValue(KeyHandle key) throws SmartCardException  {
		if(!(key instanceof BasePrivateKeyHandle)){
			throw new SmartCardException("invalid keyHandle");
		}
		BasePrivateKeyHandle keyHandle = (BasePrivateKeyHandle) key;
		if(!keyHandle.isHolder(this)){
			throw new SmartCardException("illegal keyHandle");
		}
		return keyHandle.getTag();
	}
	
	/**
	 * 136 bytes per GENERAL AUTHENTICATE fragment; input of this length or less goes in one
	 * command.
	 */
	static final int SIZE_OF_CHUNK = 0x88;
	
	@Override
	protected void checkSecurityOperationResponse(CommandAPDU commandAPDU, ResponseAPDU responseAPDU) throws TransmitException {
		logger.log(Logger.LOG_INFO, "PIVTrans.checkSecurityOperationResponse:" + 
				"response.getSW(): " + Integer.toHexString(responseAPDU.getSW()));
		if (responseAPDU.getSW() == 0x9000) {
			return;
		}
		
		if (responseAPDU.getSW1() == 0x61) {
			throw new TransmitException(commandAPDU, responseAPDU, "Response data still available.");
		}
		
		if (responseAPDU.getSW() == 0x6982) {
			throw new TransmitException(commandAPDU, responseAPDU, "Security status not satisfied.", true);
		}
		
		if (responseAPDU.getSW() == 0x6A80) {
			throw new TransmitException(commandAPDU, responseAPDU, "Incorrect parameter in command data field");
		}
		
		if (responseAPDU.getSW() == 0x6A86) {
			throw new TransmitException(commandAPDU, responseAPDU, "Incorrect parameter in P1 or P2");
		}
		
		throw new TransmitException(commandAPDU, responseAPDU, "unrecognized SW received."); 		
	}

}
