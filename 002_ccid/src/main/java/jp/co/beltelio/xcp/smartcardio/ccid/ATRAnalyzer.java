/*
 * Splits an ATR into TS, T0, the chain of interface-byte groups, the historical bytes and the
 * final check byte, and derives reader settings from them. The constructor takes the bytes from
 * the ATR, builds the group list by following TD bytes from index 1, then slices the historical
 * bytes from the end using the low nibble of T0. The last byte is always taken as TCK. TA1 and TB1
 * are read from the first group, getDefaultProtocol scans every group, and createPPS checks TA1's
 * rate against a SmartCardDescriptor to decide whether the PPS request carries TA1 or is disabled.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.smartcardio.ATR;

public class ATRAnalyzer {
    private byte startCharacter;
    private byte structCharacter;
    /**
     * ConnectionBytes groups in ATR order, kept in a raw ArrayList and cast back on each read.
     */
    private ArrayList connectionCharacters;
    private byte[] controlCharacters;
    private byte parityCharacter;
    private byte[] atr;

    // TA1 high nibble: clock rate conversion (Fi)
    private final static int CLOCK_RATE_MASK  = 0xf0;
    // TB1 bits: maximum electric current / maximum voltage
    private final static int MAX_ELECTRIC_MASK  = 0x60;
    private final static int MAX_VOLTAGE_MASK = 0x1f;
    // TA1 low nibble: bit rate adjustment (Di)
    private final static int BIT_RATE_MASK    = 0x0f;

    public ATRAnalyzer(ATR atr) {
        this.atr = atr.getBytes();
        startCharacter = this.atr[0];
        structCharacter = this.atr[1];
        initConnectionCharacters();
        initControlCharacters();
        parityCharacter = this.atr[this.atr.length - 1];
    }

    /**
     * Each group is parsed from a start index, beginning with T0 at index 1, and the next start
     * moves on by the group's byte count. The loop stops at the first group without TD, and that
     * group is still added, so the list always has at least one element and get(0) in getTA1 and
     * getTB1 is defined.
     */
    private void initConnectionCharacters() {
        connectionCharacters = new ArrayList();
        int structByteIndex = 1;
        ConnectionBytes cb = new ConnectionBytes(atr, structByteIndex);
        while (cb.containsTD()) {
          connectionCharacters.add(cb);
          structByteIndex = structByteIndex + cb.getBytes().length;
          cb = new ConnectionBytes(atr, structByteIndex);
        }
        connectionCharacters.add(cb);
    }

    /**
     * The historical bytes sit just before the last byte. For T0 = 0x35 (five historical bytes)
     * and a 20-byte ATR, the range is [14, 19).
     */
    private void initControlCharacters() {
        controlCharacters = Arrays.copyOfRange(atr, atr.length -
                getControlCharactersSize() - 1, atr.length - 1);
    }

    public byte getTS() {
        return atr[0];
    }

    public byte getT0() {
        return atr[1];
    }

    public ArrayList getConnectionCharacters() {
        return connectionCharacters;
    }

    /**
     * The low nibble of T0 is the historical byte count, from 0 to 15.
     */
    public int getControlCharactersSize() {
        return getT0() & 0x0f;
    }

    /**
     * Recomputes the same range that initControlCharacters stored in controlCharacters.
     */
    public byte[] getControlCharacters() {
        return Arrays.copyOfRange(atr, atr.length - 1 - 
            getControlCharactersSize(), atr.length - 1);
    }

    public byte getTCK() {
        return atr[atr.length - 1];
    }

    /**
     * Takes the high nibble of TA1, or of the default TA when TA1 is absent, shifted down. TA1 =
     * 0x96 gives 9 despite the sign extension, because the mask drops the upper bits.
     */
    public byte getClockRate() {
        return (byte)((getTA1().toByte() & CLOCK_RATE_MASK) >> 4);
    }

    /**
     * Takes the low nibble, so TA1 = 0x96 gives 6.
     */
    public byte getBitRate() {
        return (byte)(getTA1().toByte() & BIT_RATE_MASK);
    }

    /**
     * Falls back to ConnectionBytes.TA.getDefault() when the first group has no TA, so the
     * clock-rate and bit-rate getters and createPPS always have a byte to decode.
     */
    private ConnectionBytes.TA getTA1() {
        ConnectionBytes.TA ta1 = 
            ((ConnectionBytes)connectionCharacters.get(0)).getTA();
        if (ta1 == null) {
            ta1 = ConnectionBytes.TA.getDefault();
        }
        return ta1;
    }

    /**
     * Bits 5 and 6 stay in place without a shift, so the result is one of 0x00, 0x20, 0x40 or
     * 0x60.
     */
    public int getMaxElectric() {
        return (getTB1().toByte() & MAX_ELECTRIC_MASK);
    }

    /**
     * Keeps the low five bits of TB1, range 0 to 31.
     */
    public int getMaxVoltage() {
        return (getTB1().toByte() & MAX_VOLTAGE_MASK);
    }

    private ConnectionBytes.TB getTB1() {
        ConnectionBytes.TB tb1 = 
            ((ConnectionBytes)connectionCharacters.get(0)).getTB();
        // Unlike TA1, TB1 has no default. An absent TB1 goes to
        // Utility.notImplementedThrowException.
        if (tb1 == null) {
            Utility.notImplementedThrowException();
        }
        return tb1;
    }

    /**
     * Returns the highest protocol number among the groups that carry a TD, or 0 when no group has
     * a TD. For example, a TD1 announcing T=1 gives 1.
     */
    public int getDefaultProtocol() {
        Utility.trace();
        int protocol = 0;
        for (Iterator it = connectionCharacters.iterator(); it.hasNext();) {
            ConnectionBytes cb = (ConnectionBytes)it.next();
            if (cb.containsTD() && protocol < cb.getProtocol()) {
                protocol = cb.getProtocol();
            }
        }
        return protocol;
    }

    /**
     * TA1's rate is proposed only when it is above the reader's default rate and no higher than
     * its maximum. For example, TA1 0x96 gives 312500 bps, which passes with a default of 9600 and
     * a maximum of 400000. A reserved TA1 yields -1, which fails the first test, so the PPS is
     * disabled.
     */
    public PPS createPPS(SmartCardDescriptor scd) {
        PPS pps = new PPS(getDefaultProtocol());
        ConnectionBytes.TA ta1 = getTA1();
        int cardRate = new BaudRate(ta1).getRate();
        Utility.puts("CardRate: " + cardRate + " bps - TA1: " + ta1);
        if (scd.getDwDataRate() < cardRate &&
                cardRate <= scd.getDwMaxDataRate()) {
            pps.setPPS1(ta1);
        } else {
            pps.disable();
        }
        return pps;
    }

    public String toString() {
        return "ATR: " + Utility.btos(atr) + Utility.EOL +
            "TS: " + Utility.toHexString(startCharacter) + Utility.EOL +
            "T0: " + Utility.toHexString(structCharacter) + Utility.EOL +
            "TA1 TB1 TC1 TD1 ...: " + connectionCharacters.toString() +
                Utility.EOL + 
            "T1 ... TK: " + Utility.btos(controlCharacters) +
                Utility.EOL +
            "TCK: " + Utility.toHexString(parityCharacter);
    }

}
