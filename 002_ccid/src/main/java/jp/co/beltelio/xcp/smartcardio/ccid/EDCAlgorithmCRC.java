/*
 * Computes a two-byte check value by adding every data byte, as a signed value, into a 16-bit
 * short that wraps on overflow, returned high byte first; for example, {0x01, 0xFF} adds 1 and -1
 * and gives {0x00, 0x00}.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class EDCAlgorithmCRC implements EDCAlgorithm {

    public static final int EDC_SIZE = 2;

    public static final String ALGORITHM_NAME = "CRC";

    public byte[] calculate(byte[] data) {
        short crc = 0;

        //calculate CRC
        for (int i = 0; i < data.length; i++) {
            crc += data[i];
        }

        return new byte[] { (byte) ((crc & 0xFF00) >> 8),
                (byte) (crc & 0x00FF) };
    }

    public int getEDCSize() {
        return EDC_SIZE;
    }

    public String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

}
