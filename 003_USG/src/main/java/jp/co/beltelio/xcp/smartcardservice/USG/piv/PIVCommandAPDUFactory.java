/*
 * Builds PIV command APDUs: GET DATA for a data-object tag, and GENERAL AUTHENTICATE either whole
 * or as a chained fragment. PIN verification is inherited from the base factory, and only the key
 * reference is chosen here. The P1 algorithm byte for authentication is derived from the key
 * reference and the key size.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv;

import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLV;
import jp.co.beltelio.xcp.smartcardservice.USG.BaseCommandAPDUFactory;
import jp.co.beltelio.xcp.tools.jscac.util.BinaryUtil;

public class PIVCommandAPDUFactory extends BaseCommandAPDUFactory {

	private static final byte ALGORITHM_RSA_1024 = 0x06;
	private static final byte ALGORITHM_RSA_2048 = 0x07;

	@Override
	protected CommandAPDU createVerifyCommand(byte keyReferenceValue, final byte[] pin) {
		return super.createVerifyCommand(keyReferenceValue, pin);
	}

	@Override
	protected byte[] adjustPinSize(byte[] pinbyte) throws SmartCardException {
		return super.adjustPinSize(pinbyte);
	}

	@Override
	protected byte getKeyReferenceValue(Pin.Type type) throws SmartCardException {
		// Only the user PIN is supported, with key reference 0x80; any other type throws.
		if (type.equals(Pin.TYPE_USER_PIN)) {
			return (byte)0x80;
		}
		throw new SmartCardException("unsupported pin type. type = " + type);
	}

	public CommandAPDU createGetDataCommand(int tag) throws SmartCardException {
		return new CommandAPDU(
				0x00,
				0xCB,
				0x3F,
				0xFF,
				createGETDATACommandTag(tag));
	}

	/**
	 * Wraps the tag bytes in a 0x5C TLV, which becomes the data field of the 0xCB command with
	 * P1-P2 0x3FFF.
	 */
	private byte[] createGETDATACommandTag(int tag) {
		return new BERTLV(0x5C, BERTLV.tagToByteArray(tag)).toBytes();
	}

	private CommandAPDU createGeneralAuthenticateCommand(byte cla, byte algorithmReference, byte keyReference, final byte[] dynamicAuthenticationTemplate) {
		return new CommandAPDU(cla, 0x87, algorithmReference, keyReference, dynamicAuthenticationTemplate);
	}

	/**
	 * Copies data[offset, offset+length) into a fresh array, so System.arraycopy throws
	 * IndexOutOfBoundsException when that range passes the array end. The int key reference is cut
	 * to its low byte. For example, 0x9A with keySize 2048 gives CLA 0x00, P1 0x07 and P2 0x9A.
	 */
	public CommandAPDU createGeneralAuthenticateCommand(int keyReferenceValue, int keySize, byte[] data, int offset, int length) throws SmartCardException {
		byte[] tempData = new byte[length];
		System.arraycopy(data, offset, tempData, 0, length);
		return createGeneralAuthenticateCommand((byte)(0x00), getAlgorithmReference((byte)(keyReferenceValue), keySize), (byte)(keyReferenceValue), tempData);
	}
	/**
	 * Same as above but with CLA 0x10, the ISO 7816-4 command-chaining bit, which marks this APDU
	 * as a non-final part of a longer command.
	 */
	public CommandAPDU createFragmentedGeneralAuthenticateCommand(int keyReferenceValue, int keySize, byte[] data, int offset, int length) throws SmartCardException {
		byte[] tempData = new byte[length];
		System.arraycopy(data, offset, tempData, 0, length);
		return createGeneralAuthenticateCommand((byte)(0x10), getAlgorithmReference((byte)(keyReferenceValue), keySize), (byte)(keyReferenceValue), tempData);
	}

	private byte getAlgorithmReference(byte keyReferenceValue, int keySize) throws SmartCardException {
		if (keyReferenceValue == (byte)0x9B) {
			return 0x00;
		}
		if (keyReferenceValue == (byte)0x9A ||
				keyReferenceValue == (byte)0x9C ||
				keyReferenceValue == (byte)0x9D) {
			switch (keySize) {
			case 1024:
				return ALGORITHM_RSA_1024;
			case 2048:
				return ALGORITHM_RSA_2048;
			default:
				throw new SmartCardException("unknown KeyReference. keyReferenceValue = " + BinaryUtil.btos(keyReferenceValue));
			}
		}
		throw new SmartCardException("unknown KeyReference. keyReferenceValue = " + BinaryUtil.btos(keyReferenceValue));
	}

}
