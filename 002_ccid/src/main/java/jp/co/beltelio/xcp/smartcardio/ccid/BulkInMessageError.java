/*
 * Maps a CCID slot error byte to a symbolic name. The codes are kept as unsigned values from 0 to
 * 255 in a static map filled once when the class loads. toString(byte) masks the byte before the
 * lookup and returns UNKNOWN for codes that are not in the map.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.util.HashMap;

/**
 * The error field provides 8 bits of error detail for the slot and message.
 */
public final class BulkInMessageError {
    // Slot error codes
    public static final int ERR_CMD_ABORTED = 255;
    public static final int ERR_ICC_MUTE = 254;
    public static final int ERR_XFR_PARITY_ERROR = 253;
    public static final int ERR_XFR_OVERRUN = 252;
    public static final int ERR_HW_ERROR = 251;
    public static final int ERR_BAD_ATR_TS = 248;
    public static final int ERR_BAD_ATR_TCK = 247;
    public static final int ERR_ICC_PROTOCOL_NOT_SUPPORTED = 246;
    public static final int ERR_ICC_CLASS_NOT_SUPPORTED = 245;
    public static final int ERR_PROCEDURE_BYTE_CONFLICT = 244;
    public static final int ERR_DEACTIVATED_PROTOCOL = 243;
    public static final int ERR_BUSY_WITH_AUTO_SEQUENCE = 242;
    public static final int ERR_PIN_TIMEOUT = 240;
    public static final int ERR_PIN_CANCELED = 239;
    public static final int ERR_CMD_SLOT_BUSY = 224;

    /**
     * Zero is stored alongside the error codes so that a cleared error byte is reported as
     * SUCCESS.
     */
    public static final int ERR_SUCCESS = 0;

    private final byte error;
    /**
     * Raw map from an Integer code to its name, written only by the static initialiser below.
     */
    private static final HashMap ERRORS = new HashMap();

    static {
        ERRORS.put(new Integer(ERR_CMD_ABORTED), "CMD_ABORTED");
        ERRORS.put(new Integer(ERR_ICC_MUTE), "ICC_MUTE");
        ERRORS.put(new Integer(ERR_XFR_PARITY_ERROR), "XFR_PARITY_ERROR");
        ERRORS.put(new Integer(ERR_XFR_OVERRUN), "XFR_OVERRUN");
        ERRORS.put(new Integer(ERR_HW_ERROR), "HW_ERROR");
        ERRORS.put(new Integer(ERR_BAD_ATR_TS), "BAD_ATR_TS");
        ERRORS.put(new Integer(ERR_BAD_ATR_TCK), "BAD_ATR_TCK");
        ERRORS.put(new Integer(ERR_ICC_PROTOCOL_NOT_SUPPORTED),
                "ICC_PROTOCOL_NOT_SUPPORTED");
        ERRORS.put(new Integer(ERR_ICC_CLASS_NOT_SUPPORTED),
                "ICC_CLASS_NOT_SUPPORTED");
        ERRORS.put(new Integer(ERR_PROCEDURE_BYTE_CONFLICT),
                "PROCEDURE_BYTE_CONFLICT");
        ERRORS.put(new Integer(ERR_DEACTIVATED_PROTOCOL),
                "DEACTIVATED_PROTOCOL");
        ERRORS.put(new Integer(ERR_BUSY_WITH_AUTO_SEQUENCE), 
                "BUSY_WITH_AUTO_SEQUENCE");
        ERRORS.put(new Integer(ERR_PIN_TIMEOUT), "PIN_TIMEOUT");
        ERRORS.put(new Integer(ERR_PIN_CANCELED), "PIN_CANCELED");
        ERRORS.put(new Integer(ERR_CMD_SLOT_BUSY), "CMD_SLOT_BUSY");
        ERRORS.put(new Integer(ERR_SUCCESS), "SUCCESS");
    }

    public BulkInMessageError(byte error) {
        this.error = error;
    }

    /**
     * Returns the signed value, so an error byte of 0xFF (CMD_ABORTED) comes back as -1, not 255.
     * Comparing it with the ERR_ constants therefore needs & 0xFF first.
     */
    public int getError() {
        return error;
    }

    public static String toString(byte error) {
        // Masking turns the signed byte into 0 to 255 so it matches the constants. For example,
        // (byte)0xFE becomes 254, which is ICC_MUTE.
        Integer key = new Integer(error & 0xFF);
        return ERRORS.containsKey(key) ? 
            (String)ERRORS.get(key) : "UNKNOWN";
    }
}
