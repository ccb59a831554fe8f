/*
 * Decodes a TA1 byte into the Fi and Di indexes and the bit rate in bits per second that they
 * give. The constructor splits the byte into nibbles and computes the rate once from the two
 * nested lookup tables. Reserved table entries hold -1, and any reserved lookup makes the rate -1.
 * toByte rebuilds the TA1 byte from the two indexes.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class BaudRate {
    /**
     * Marks reserved table entries and is also the rate returned when any looked-up value is
     * reserved. In the double table it is stored as -1.0, which compares equal to this int.
     */
    private static final int RFU = -1;
    private final static byte MASK =  (byte)0x0f;

    private final byte findex;
    private final byte dindex;
    private final int rate;

    public static class ClockRateTable {

        /*------------------------------------------------------------------*
         *        ClockRate   Fi    Max Freq
         * TA1            0000 372     4.0MHz
         *                0001 372     5.0MHz
         *                0010 558     6.0MHz
         *                0011 744     8.0MHz
         *                0100 1116   12.0MHz
         *                0101 1488   16.0MHz
         *                0110 1860   20.0MHz
         *                0111      RFU
         *                1000      RFU
         *                1001 512     5.0MHz
         *                1010 768     7.5MHz
         *                1011 1024   10.0MHz
         *                1100 1536   15.0MHz
         *                1101 2048   20.0MHz
         *                1110      RFU
         *                1111      RFU
         *------------------------------------------------------------------*/
        private static final int[] CLOCK_RATE_TABLE = {
            372,     372,   558,     744,
            1116,    1488,  1860,    RFU,
            RFU,     512,   768,     1024,
            1536,    2048,  RFU,     RFU};

        /**
         * Holds the maximum clock frequency in MHz, indexed like CLOCK_RATE_TABLE.
         * calculateBaudRate scales it by 1,000,000 to get Hz.
         */
        private static final double[] FREQUENCY_TABLE = {
            4.0,     5.0,   6.0,     8.0,
            12.0,    16.0,  20.0,    RFU,
            RFU,     5.0,   7.5,     10.0,
            15.0,    20.0,  RFU,     RFU};

        /**
         * The index must be 0 to 15. The constructor ensures this by masking with 0x0f, so a
         * negative byte never reaches the array.
         */
        public static int get(byte fi) {
            return CLOCK_RATE_TABLE[fi];
        }

        public static double getFrequency(byte fi) {
            return FREQUENCY_TABLE[fi];
        }
    }

    public static class BitRateTable {
        /*------------------------------------------------------------------*
         * Bit Rate
         * TA1            0000     RFU
         *                0001 1
         *                0010 2
         *                0011 4
         *                0100 8
         *                0101 16
         *                0110 32
         *                0111     RFU
         *                1000 12
         *                1001 20
         *                1010     RFU
         *                1011     RFU
         *                1100     RFU
         *                1101     RFU
         *                1110     RFU
         *                1111     RFU
         *------------------------------------------------------------------*/
        private static final int[] BIT_RATE_TABLE = {
            RFU,     1,     2,     4,
            8,       16,    32,    RFU,
            12,      20,    RFU,   RFU, 
            RFU,     RFU,   RFU,   RFU};

        /**
         * Same 0 to 15 index rule as ClockRateTable.get, ensured by the mask in the constructor.
         */
        public static int get(byte di) {
            return BIT_RATE_TABLE[di];
        }

    }

    public BaudRate(ConnectionBytes.TA ta1) {
        // Uses an unsigned shift after int promotion, then the mask. TA1 0x96 promotes to -106,
        // but (>>> 4) & 0x0f still gives 9.
        findex  = (byte)((ta1.toByte() >>> 4) & MASK);
        dindex = (byte)(ta1.toByte() & MASK);
        // The rate is computed once here, and every field is final afterwards.
        rate = calculateBaudRate();
    }

    // f * Di / Fi
    private int calculateBaudRate() {
        int fi = ClockRateTable.get(findex);
        double f = ClockRateTable.getFrequency(findex) * 1000 * 1000;
        int di = BitRateTable.get(dindex);
        // Example: TA1 0x96 gives f = 5,000,000 Hz, Di = 32 and Fi = 512, so 5e6 * 32 / 512 =
        // 312500 bps. TA1 0x11 gives 5e6 * 1 / 372, truncated to 13440.
        if (fi != RFU && f != RFU && di != RFU) {
            return (int)(f * di / fi);
        }
        return RFU;
    }

    public int getRate() {
        return rate;
    }

    public byte toByte() {
        // Rebuilds TA1 from the two masked nibbles, so 9 and 6 give 0x96.
        return (byte)((findex << 4) | dindex);
    }

    /**
     * Looks up the tables directly, so reserved indexes print as -1.
     */
    public String toString() {
        return rate + " bps" 
            + " Fi: " + ClockRateTable.get(findex) + "(" + findex + ")"
            + " Di: " + BitRateTable.get(dindex) + "(" + dindex + ")" 
            + " frequency: " + ClockRateTable.getFrequency(findex) + " MHz"
            + " [" + Utility.toHexString(toByte()) + "]";
    }
}
