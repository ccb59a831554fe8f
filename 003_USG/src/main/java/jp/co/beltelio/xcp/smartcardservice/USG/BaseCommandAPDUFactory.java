/*
 * Builds command APDUs for selecting an application and for verifying a PIN. The Pin-based verify
 * pads the PIN to eight bytes and asks the subclass for the key reference byte that matches the
 * PIN type. It then passes both to the byte-level builder.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.tools.jscac.util.BinaryUtil;

public abstract class BaseCommandAPDUFactory
{
    public CommandAPDU createSelectAidCommand(byte[] applicationIdentifier)
    {
        // P1 0x04 selects by application identifier, and the final 256 asks for the full response.
        return new CommandAPDU(0x00, 0xa4, 0x04, 0x00,
                applicationIdentifier, 256);
    }

    protected CommandAPDU createVerifyCommand(byte keyReferenceValue,
            byte[] pin)
    {
        return new CommandAPDU(0x00, 0x20, 0x00, keyReferenceValue, pin);
    }

    public CommandAPDU createVerifyCommand(Pin pin) throws SmartCardException
    {
        byte[] pinbyte = adjustPinSize(pin.getData());
        byte keyReferenceValue = getKeyReferenceValue(pin.getType());
        return createVerifyCommand(keyReferenceValue, pinbyte);
    }

    protected byte[] adjustPinSize(byte[] pinbyte) throws SmartCardException
    {
        // 0xFF is rejected because it is the padding byte, and a PIN containing it could not be
        // told apart from the padding once filled.
        if (findByte(pinbyte, (byte) 0xff))
            throw new SmartCardException(
                    "pin has 0xFF. pin = " + BinaryUtil.btos(pinbyte));

        if (pinbyte.length > 8) // PINは8バイト以内
            throw new SmartCardException("length over.");

        // 残りを0xFFで埋めて8バイトにする
        byte[] bytes = new byte[8];

        // For example, PIN bytes 31 32 33 34 become 31 32 33 34 FF FF FF FF.
        Arrays.fill(bytes, (byte) 0xff);

        for (int i = 0; i < pinbyte.length; i++)
            bytes[i] = pinbyte[i];

        return bytes;
    }

    private boolean findByte(byte[] pinbyte, byte key)
    {
        for (int i = 0; i < pinbyte.length; i++)
        {
            if (pinbyte[i] == (byte) 0xff) return true;
        }
        return false;
    }

    /**
     * Maps a PIN type to the key reference that the verify command places in P2.
     */
    protected abstract byte getKeyReferenceValue(Pin.Type type)
            throws SmartCardException;
}
