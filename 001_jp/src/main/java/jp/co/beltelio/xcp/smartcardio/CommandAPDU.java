/*
 * Parses or builds a short-length command APDU and keeps its bytes with nc, the data length, and
 * ne, the expected response length. The byte-array constructor chooses case 1 to 4 from the total
 * length and Lc. The field constructors write the header, then Lc and data only when there is
 * data, then Le when asked. Getters return unsigned values and copies of the arrays.
 */
package jp.co.beltelio.xcp.smartcardio;

/**
 * A command APDU in short-length encoding (ISO 7816-4): CLA INS P1 P2 [Lc data] [Le].
 * The constructors that take ne always write Le, as ne &amp; 0xFF: both 0 and 256 give Le 00,
 * which asks for up to 256 bytes.
 */
public final class CommandAPDU {

    private final byte[] apdu;
    private final int nc;
    private final int ne;
    private final int dataOffset;

    public CommandAPDU(byte[] apdu) {
        this.apdu = (byte[]) apdu.clone();
        if (apdu.length < 4) {
            throw new IllegalArgumentException("apdu must be at least 4 bytes long");
        }
        if (apdu.length == 4) {
            // case 1
            nc = 0;
            ne = 0;
        } else if (apdu.length == 5) {
            // case 2: Le only
            nc = 0;
            ne = toNe(apdu[4]);
        } else {
            // Lc is read unsigned, so byte 0x80 gives 128, not -128.
            int lc = apdu[4] & 0xFF;
            if (lc == 0) {
                throw new IllegalArgumentException("Lc 00 (extended length) is not supported");
            }
            nc = lc;
            // Example: 00 A4 04 00 02 3F 00 is 7 bytes with Lc 2, so 5+2 matches case 3; one byte
            // more would be Le, giving case 4.
            if (apdu.length == 5 + lc) {
                // case 3
                ne = 0;
            } else if (apdu.length == 6 + lc) {
                // case 4
                ne = toNe(apdu[5 + lc]);
            } else {
                throw new IllegalArgumentException("Invalid APDU: length=" + apdu.length
                        + ", Lc=" + lc);
            }
        }
        // Data, when present, always starts right after Lc, at index 5.
        dataOffset = nc == 0 ? 0 : 5;
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        this(cla, ins, p1, p2, data, false, 0);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, int ne) {
        this(cla, ins, p1, p2, null, true, ne);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        this(cla, ins, p1, p2, data, true, ne);
    }

    private CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, boolean withLe,
            int ne) {
        int n = data == null ? 0 : data.length;
        if (n > 255) {
            throw new IllegalArgumentException("data is longer than 255 bytes: " + n);
        }
        // Length is 4 header bytes, plus Lc and data only for non-empty data, plus one Le byte; 3
        // data bytes with Le give 4+4+1=9. Empty data counts as none, so no Lc 00 is written.
        apdu = new byte[4 + (n > 0 ? 1 + n : 0) + (withLe ? 1 : 0)];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        if (n > 0) {
            apdu[4] = (byte) n;
            System.arraycopy(data, 0, apdu, 5, n);
        }
        if (withLe) {
            // Only the low byte of ne is kept. 256 gives 00, which reads back as 256, but 300
            // gives 0x2C, so ne reads back as 44, and -1 gives 0xFF, so 255.
            apdu[apdu.length - 1] = (byte) (ne & 0xFF);
            this.ne = toNe(apdu[apdu.length - 1]);
        } else {
            this.ne = 0;
        }
        nc = n;
        dataOffset = n == 0 ? 0 : 5;
    }

    private static int toNe(byte le) {
        // Le 00 means 256; other bytes are taken unsigned, so 0xFF gives 255.
        return le == 0 ? 256 : le & 0xFF;
    }

    public int getCLA() {
        return apdu[0] & 0xFF;
    }

    public int getINS() {
        return apdu[1] & 0xFF;
    }

    public int getP1() {
        return apdu[2] & 0xFF;
    }

    public int getP2() {
        return apdu[3] & 0xFF;
    }

    public int getNc() {
        return nc;
    }

    public byte[] getData() {
        // For cases 1 and 2, nc is 0, which yields an empty array copied from offset 0.
        byte[] data = new byte[nc];
        System.arraycopy(apdu, dataOffset, data, 0, nc);
        return data;
    }

    /** The most response data bytes asked for: 1 to 256, or 0 when there is no Le. */
    public int getNe() {
        return ne;
    }

    public byte[] getBytes() {
        return (byte[]) apdu.clone();
    }

    public String toString() {
        return "CommandAPDU: " + apdu.length + " bytes, nc=" + nc + ", ne=" + ne;
    }
}
