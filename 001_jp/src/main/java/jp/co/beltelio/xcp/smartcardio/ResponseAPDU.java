/*
 * Holds a response APDU as a private copy of its bytes. The last two bytes are SW1 and SW2 and
 * everything before them is data. Arrays are cloned both in and out, so callers never share the
 * stored array.
 */
package jp.co.beltelio.xcp.smartcardio;

/**
 * A response APDU: data followed by the status words SW1 SW2.
 */
public final class ResponseAPDU {

    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        // A two-byte response is valid, with Nr 0 and empty data. Anything shorter would lack the
        // status words.
        if (apdu.length < 2) {
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");
        }
        this.apdu = (byte[]) apdu.clone();
    }

    public int getNr() {
        return apdu.length - 2;
    }

    public byte[] getData() {
        byte[] data = new byte[apdu.length - 2];
        System.arraycopy(apdu, 0, data, 0, data.length);
        return data;
    }

    public int getSW1() {
        return apdu[apdu.length - 2] & 0xFF;
    }

    public int getSW2() {
        return apdu[apdu.length - 1] & 0xFF;
    }

    public int getSW() {
        // Example: SW1 0x90 and SW2 0x00 combine to 0x9000. The & 0xFF masks keep bytes above 0x7F
        // from sign-extending.
        return (getSW1() << 8) | getSW2();
    }

    public byte[] getBytes() {
        return (byte[]) apdu.clone();
    }

    public String toString() {
        return "ResponseAPDU: " + apdu.length + " bytes, SW=" + Integer.toHexString(getSW());
    }
}
