/*
 * Builds the command APDUs used here: SELECT by AID, VERIFY with a padded user PIN, GET DATA and
 * GET RESPONSE. All use CLA 0 except GET RESPONSE, which takes the caller's class byte.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

public class CommandAPDUFactory 
{
	private static final int INS_SELECT = 0xA4;
	private static final int INS_VERIFY = 0x20;
	private static final int INS_GET_DATA = 0xCB;
	private static final int INS_GET_RESPONSE = 0xC0;
	private static final int CLA = 0; 
	
	public static CommandAPDU createSelectCommand(byte[] aid)
	{
		Utility.trace();
		// P1 0x04 selects by name; 256 asks for up to 256 response bytes.
		return new CommandAPDU(CLA, INS_SELECT, 0x04, 0, aid, 256);
	}

	public static CommandAPDU createVerifyCommand(Pin pin) throws SmartCardException
	{
		// Padding runs before the type check, so a bad PIN is reported even when the type is
		// unsupported.
		byte[] pinbyte = adjustPinSize(pin.getData());
		byte keyReferenceValue = getKeyReferenceValue(pin.getType());
		
		return createVerifyCommand(keyReferenceValue, pinbyte);
	}
	
	private static byte[] adjustPinSize(byte[] pinbyte) throws SmartCardException
	{
		// 0xFF is refused because it is the padding byte, so a PIN containing it could not be told
		// apart from padding.
		if (findByte(pinbyte, (byte) 0xFF)) {
			throw new SmartCardException("pin has 0xFF. pin = " + Utility.btos(pinbyte));
		}

		if (pinbyte.length > 8) {
			throw new SmartCardException("length over.");
		}

		// Pads to eight bytes: PIN 31 32 33 34 becomes 31 32 33 34 FF FF FF FF, and an empty PIN
		// becomes eight FF bytes.
		byte[] bytes = new byte[8];
		Arrays.fill(bytes, (byte) 0xFF);
		for (int i = 0; i < pinbyte.length; i++) {
			bytes[i] = pinbyte[i];
		}
		
		return bytes;
	}
	
	private static boolean findByte(byte[] pinbyte, byte key)
	{
		for (int i = 0; i < pinbyte.length; i++) {
			if (pinbyte[i] == (byte) 0xFF) {
				return true;
			}
		}
		return false;
	}
	
	private static byte getKeyReferenceValue(Pin.Type type) throws SmartCardException
	{
		if (type.equals(Pin.TYPE_USER_PIN)) {
			// Only the user PIN is supported, sent as key reference 0x80 in P2.
			return (byte) 0x80;
		}
		else {
			throw new SmartCardException("unsupported pin type. type = " + type);
		}
	}
	
	public static CommandAPDU createVerifyCommand(byte keyReferenceValue, byte[] pin)
	{
		return new CommandAPDU(CLA, INS_VERIFY, 0, keyReferenceValue, pin);
	}
	
	public static CommandAPDU createGetDataCommand(byte[] data)
	{
		return new CommandAPDU(CLA, INS_GET_DATA, 0x3F, 0xFF, data);
	}

	public static CommandAPDU createGetResponseCommand(byte cla, byte expected) {
		// Masking maps the byte to 0..255, so 0x80 asks for 128 bytes rather than -128.
		return new CommandAPDU(cla, INS_GET_RESPONSE, 0x00, 0x00, expected & 0xFF);
	}
}
