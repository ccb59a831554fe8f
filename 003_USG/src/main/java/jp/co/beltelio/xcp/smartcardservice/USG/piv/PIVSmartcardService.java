/*
 * Gives access to a PIV card through the base smart card service. Card data objects are read with
 * GET DATA commands built by a PIVCommandAPDUFactory, and their status words are checked before
 * the data is used. Certificates are unwrapped from nested TLVs: a 0x53 container holds a 0x71
 * info byte and a 0x70 certificate field, and the info byte decides how the certificate is
 * decompressed. Private key operations use GENERAL AUTHENTICATE, and data longer than 136 bytes is
 * chained over several commands. Most add and check methods simply delegate to the superclass.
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
import jp.co.beltelio.xcp.smartcardservice.USG.TransmitException;

public class PIVSmartcardService extends BaseSmartcardService{


	/**
	 * Status word returned when the requested tag is absent; hasOptionalDataObject turns it into
	 * false instead of an exception.
	 */
	private static final int DATAOBJECT_NOT_FOUND = 0x6a82;
	/**
	 * Set once in the constructor to the same factory instance that was handed to the base class,
	 * so base and subclass build commands with one factory.
	 */
	private PIVCommandAPDUFactory factory = null;
	/**
	 * The low two bits of the certInfo byte select the compression type; bit 0x80 is tested before
	 * this mask is applied.
	 */
	private static final byte COMPRESSION_MASK = 0x03;
	/**
	 * Largest payload sent in one GENERAL AUTHENTICATE command; executeSecurityOperation splits
	 * longer data into pieces of this size.
	 */
	static final int SIZE_OF_CHUNK = 136;

	protected void addObjectHandle(List result, int entryId, int tag,
			String name) throws SmartCardException {
		super.addObjectHandle(result, entryId, tag, name);
	}

	protected void addOptionalObjectHandle(List result, int entryId, int tag,
			String name) throws SmartCardException {
		super.addOptionalObjectHandle(result, entryId, tag, name);
	}

	protected void addCertificateHandle(List result, int entryId, int tag,
			String name) throws SmartCardException {
		super.addCertificateHandle(result, entryId, tag, name);
	}

	protected void addOptionalCertificateHandle(List result, int entryId,
			int tag, String name) throws SmartCardException {
		super.addOptionalCertificateHandle(result, entryId, tag, name);
	}

	protected void addPrivateKeyHandle(List result, int entryId,
			int certificateTag, int privateKeyTag, String certificateName,
			String algorithmName, int keyLength) throws SmartCardException {
		super.addPrivateKeyHandle(result, entryId, certificateTag, privateKeyTag, certificateName,
				algorithmName, keyLength);
	}

	protected void addOptionalKeyPairEntry(List result, int entryId,
			int certificateTag, String certificateName, int privateKeyTag,
			String privateKeyName, String algorithmName, int keyLength)
			throws SmartCardException {
		super.addOptionalKeyPairEntry(result, entryId, certificateTag, certificateName, privateKeyTag,
				privateKeyName, algorithmName, keyLength);
	}



	protected X509Certificate getCertificate(BaseCertificateHandle handle) throws SmartCardException {
		System.out.println("[PIVSmartcardService.getCertificate]");
		return super.getCertificate(handle);
	}

	/**
	 * The application property template argument is neither stored nor read here; only the channel
	 * and a new factory reach the base class.
	 */
	public PIVSmartcardService (CardChannel channel, ApplicationPropertyTemplate applicationPropertyTemplate)
			throws SmartCardException {
      super(channel, new PIVCommandAPDUFactory());
      // The cast recovers the concrete factory type so that PIV-specific builders such as the
      // fragmented GENERAL AUTHENTICATE command can be called later.
      factory = (PIVCommandAPDUFactory) getCommandAPDUFactory();
	}

	public String getName() {
		return "PIV-II card";
	}

	public CardServiceAttributes getAttributes() throws SmartCardException {
		return new CardServiceAttributes();
	}


	public String getUniqueId() throws SmartCardException {
		try {
			// The unique id is the GUID parsed from the object at tag 0x5FC102; a parse failure is
			// rethrown wrapped in SmartCardException.
			return getCardHolderUniqueIdentifier().getGUID();
		} catch (BERTLVException ex) {
			throw new SmartCardException(ex);
		}
	}

	public PIVCardHolderUniqueIdentifier getCardHolderUniqueIdentifier() throws TransmitException,
	BERTLVException, SmartCardException{
		return new PIVCardHolderUniqueIdentifier(getCardObject(0, 0x5FC102));
	}


	public PIVPrintedInfomation getPrintedInfomation() throws SmartCardException, TransmitException, BERTLVException{
		return new PIVPrintedInfomation(getCardObject(0, 0x5FC109));

	}


	/**
	 * Reports every optional object as present, whatever the entry or tag.
	 */
	protected boolean hasOptionalDataObject(int entryId, int tag)
			throws SmartCardException, TransmitException {
		return true;
	}

	/**
	 * Decides presence from a response already received: 0x6A82 means absent. Any other status
	 * must pass checkGetDataResponse, which throws unless the status is 0x9000.
	 */
	boolean hasOptionalDataObject(CommandAPDU command, ResponseAPDU response) throws SmartCardException {
		if (response.getSW() == DATAOBJECT_NOT_FOUND) {
			return false;
		} else  {
			checkGetDataResponse(command, response);
			return true;
		}
	}

	/**
	 * Only 0x9000 is accepted. SW1 0x61 (more data pending) is rejected rather than fetched, so a
	 * GET DATA reply must fit in one response. 0x6982 is the only failure passed with the extra
	 * true flag.
	 */
	void checkGetDataResponse(CommandAPDU command, ResponseAPDU response) throws TransmitException {
		if (response.getSW() == 0x9000) {
		    return;
        } else if (response.getSW1() == 0x61) {
            throw new TransmitException(command, response, "Response data still available.");
        } else if (response.getSW() == 0x6982) {
        	throw new TransmitException(command, response, "Security status not satisfied.", true);
        } else if (response.getSW() == DATAOBJECT_NOT_FOUND) {
            throw new TransmitException(command, response, "Data object not found.");
        } else {
        	throw new TransmitException(command, response, "unrecognized SW received.");
        }
	}

	@Override
	public ObjectHandle[] getEntries() throws SmartCardException {
		// Entries are collected in a fixed order: private keys first, then certificates, then
		// other objects.
		final List result = new ArrayList();
		result.addAll(Arrays.asList(getPrivateKeyEntries()));
		result.addAll(Arrays.asList(getCertificateEntries()));
		result.addAll(Arrays.asList(getOtherEntries()));
		return (ObjectHandle[]) result.toArray(new ObjectHandle[result.size()]);
	}

	@Override
	public ObjectHandle[] getOtherEntries() throws SmartCardException {
		final List result = new ArrayList();
		// The first four objects go through the mandatory helper and the last two through the
		// optional one; entry ids and tags are handed to the base class helpers.
		addObjectHandle(result, 0xdb00, 0x5FC107, "Card Capability Container");
		addObjectHandle(result, 0x3000, 0x5FC102, "Card Holder Unique Identifier");
		addObjectHandle(result, 0x9000, 0x5FC106, "Security Object");
		addObjectHandle(result, 0x6010, 0x5FC103, "Card Holder Fingerprints");
		addOptionalObjectHandle(result, 0x3001, 0x5FC109, "Printed Infomation");
		addOptionalObjectHandle(result, 0x6030, 0x5FC108, "Card Holder Facial Image");
		return (ObjectHandle[]) result.toArray(new ObjectHandle[result.size()]);
	}



	/**
	 * The entryId argument is ignored and the tag alone selects the object. The raw response data
	 * is returned without TLV unwrapping, so callers must parse it.
	 */
	protected byte[] getCardObject(int entryId, int tag)
			throws SmartCardException {
		CommandAPDU command = factory.createGetDataCommand(tag);
		ResponseAPDU response = transmit(command);
		checkGetDataResponse(command, response);
		return response.getData();
	}


	/**
	 * Unwraps in three steps: read the object, take the value of its 0x53 container, then decode
	 * the inner info and certificate fields. Parse errors and decompression I/O errors both
	 * surface as SmartCardException.
	 */
	protected byte[] getDERCertificate(BaseCertificateHandle handle) throws SmartCardException {
		try {
			final byte[] retrievedData = getCardObject(0, handle.getTag());
			final byte[] strippedData = stripTag0x53(retrievedData);
			return getDERCertificateData(strippedData);
		} catch (BERTLVException ex) {
			throw new SmartCardException(ex);
		} catch (IOException ex){
			throw new SmartCardException(ex);
		}

	}

	private byte[] stripTag0x53(byte[] retrievedData) throws BERTLVException {
		return BERTLV.findTLVByTag(retrievedData, 0x53).getValue();
	}

	/**
	 * Example: certInfo 0x81 takes the first branch because bit 0x80 is checked before the mask;
	 * 0x01 means gzip, 0x00 means uncompressed, and 0x02 or 0x03 reach the exception.
	 */
	private byte[] getDERCertificateData(byte[] strippedData) throws IOException, SmartCardException, BERTLVException{
		final byte certInfo = getCertInfo(strippedData);
		final byte[] certificateData = getCertificateField(strippedData);
		if ((certInfo & (0x80)) == 0x80) {
			return CompressDataUtil.uncompressOldGZIP(certificateData);
		} else if ((certInfo & COMPRESSION_MASK) == 0x01) {
			return CompressDataUtil.uncompressGZIP(certificateData);
		} else if ((certInfo & COMPRESSION_MASK) == 0x00){
			return certificateData;
		} else {
			throw new SmartCardException("Unsupported compresstion type " + Integer.toHexString(certInfo));
		}
	}

	/**
	 * The info element must be exactly one byte long; any other length is rejected before its bits
	 * are read.
	 */
	private byte getCertInfo(byte[] strippedData) throws BERTLVException, SmartCardException{
		BERTLV tlv = BERTLV.findTLVByTag(strippedData, 0x71);
		if (tlv.getLength() == 1) {
			return tlv.getValue()[0];
		} else {
			throw new SmartCardException("invalid certInfo length : " + tlv.getLength());
		}
	}

	private byte[] getCertificateField(byte[] strippedData) throws BERTLVException {
		return BERTLV.findTLVByTag(strippedData, 0x70).getValue();
	}




	/**
	 * Sends the data to the card with GENERAL AUTHENTICATE. Data longer than
	 * SIZE_OF_CHUNK bytes is sent in chained chunks, the last chunk with the
	 * final command.
	 *
	 * @param key Private key handle
	 * @param data Data to be processed
	 * @return response of the final command
	 * @throws SmartCardException
	 */
	protected ResponseAPDU executeSecurityOperation(BasePrivateKeyHandle key, byte[] data)
			throws SmartCardException {
		// The key reference sent to the card is the handle's tag, obtained only after
		// getKeyReferenceValue has checked the handle.
		final int keyId = getKeyReferenceValue(key);
		final int keySize = key.getPrivateKeyLength();
		if (data.length <= SIZE_OF_CHUNK) {
			return transmit(factory.createGeneralAuthenticateCommand(
				keyId, keySize, data, 0, data.length));
		} else {
			// Example: 300 bytes gives 2 chained chunks of 136, then 28 bytes in the final
			// command. For 272 bytes the exact multiple lowers the count to 1, so the final
			// command carries a full 136 bytes and is never empty.
			int chunks = data.length / SIZE_OF_CHUNK;
			int offset = 0;
			int remainingDataSize = data.length;
			if (data.length % SIZE_OF_CHUNK == 0) {
				chunks--;
			}
			for (int i = 0; i < chunks; i++) {
				final CommandAPDU fragmentedCommand = factory.createFragmentedGeneralAuthenticateCommand(
				        keyId, keySize, data, offset, SIZE_OF_CHUNK);
				final ResponseAPDU response = transmit(fragmentedCommand);
				System.out.println("[executeSecurityOperation]response.getSW(): " + Integer.toHexString(response.getSW()));
				// Each chained chunk must return 0x9000 before the next one is sent. 0x6982 is
				// thrown with the extra true flag, and any other word is thrown without it.
				if (response.getSW() == 0x9000){
					offset += SIZE_OF_CHUNK;
					remainingDataSize -= SIZE_OF_CHUNK;
				} else if (response.getSW() == 0x6982){
					throw new SmartCardException("Unexpected error: " + Integer.toHexString(response.getSW()), true);
				} else {
					throw new SmartCardException("Unexpected error: " + Integer.toHexString(response.getSW()));
				}
			}
			// The final command carries whatever remains after the chained chunks; its status is
			// not checked here.
			final CommandAPDU command = factory.createGeneralAuthenticateCommand(keyId, keySize, data, offset, remainingDataSize);
			return transmit(command);
		}
	}

	/**
	 * Builds a 0x7C template holding an empty 0x82 element followed by a 0x81 element with
	 * inputSize bytes copied from offset, in that order.
	 */
	protected byte[] createSecurityOperationData(byte[] data, int offset, int inputSize){
		final byte[] zero = createTLV(0x82, new byte[0]);
		final byte[] buffer = new byte[inputSize];
		System.arraycopy(data, offset, buffer, 0, inputSize);
		final byte[] challenge = createTLV(0x81, buffer);

		final byte[] result = new byte[zero.length + challenge.length];
		System.arraycopy(zero, 0, result, 0, zero.length);
		System.arraycopy(challenge, 0, result, zero.length, challenge.length);

		return createTLV(0x7C, result);
	}

	byte[] createTLV(int tag, byte[] value) {
		return new BERTLV(tag, value).toBytes();
	}

	/**
	 * The result is the value of the 0x82 element nested in the response's 0x7C template; if
	 * either tag is missing, a BERTLVException is raised.
	 */
	private byte[] getRSAProcessedData(ResponseAPDU response) throws BERTLVException {
		final byte[] dynamicAuthenticationTemplate= BERTLV.findTLVByTag(response.getData(), 0x7C).getValue();
		return BERTLV.findTLVByTag(dynamicAuthenticationTemplate, 0x82).getValue();
	}

	protected byte[] getRawDataFromSecurityOperationResult(CommandAPDU command,
			ResponseAPDU response) throws TransmitException {
		try {
			return getRSAProcessedData(response);
		} catch (BERTLVException ex) {
			// Parse failures are rethrown together with the command and response that produced
			// them.
			throw new TransmitException(command, response, ex);
		}
	}

    /**
     * The handle must be a BasePrivateKeyHandle for which isHolder(this) is true; separate
     * messages distinguish a wrong type from a wrong holder.
     */
    protected int getKeyReferenceValue(KeyHandle keyHandle) throws SmartCardException
    {
        if(!(keyHandle instanceof BasePrivateKeyHandle))
            throw new SmartCardException("invalid keyHandle");
        BasePrivateKeyHandle castedHandle = (BasePrivateKeyHandle) keyHandle;
        if(!castedHandle.isHolder(this))
            throw new SmartCardException("illegal keyHandle");
        else
            return castedHandle.getTag();
    }

	/**
	 * Same handling as checkGetDataResponse, except that 0x6A80 and 0x6A86 get their own messages
	 * and 0x6A82 falls into the generic case.
	 */
	protected void checkSecurityOperationResponse(CommandAPDU command, ResponseAPDU response) throws TransmitException {
		System.out.println("[checkSecurityOperationResponse]response.getSW(): " + Integer.toHexString(response.getSW()));
		if (response.getSW() == 0x9000) {
		    return;
        } else if (response.getSW1() == 0x61) {
            throw new TransmitException(command, response, "Response data still available.");
        } else if (response.getSW() == 0x6982) {
        	throw new TransmitException(command, response, "Security status not satisfied.", true);
        } else if (response.getSW() == 0x6A80) {
        	throw new TransmitException(command, response, "Incorrect parameter in command data field");
        } else if (response.getSW() == 0x6A86) {
        	throw new TransmitException(command, response, "Incorrect parameter in P1 or P2");
        } else {
        	throw new TransmitException(command, response, "unrecognized SW received.");
        }
	}

	protected boolean checkVerifyResponse(CommandAPDU command, ResponseAPDU response)
	throws SmartCardException{
		return super.checkVerifyResponse(command, response);
	}


}
