package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * The status field combines information about both slot and command status.
 */
public final class BulkInMessageStatus {
    /*------------------------------------------------------------------
     * When a command has processed or is currently being processed the 
     * various error conditions and the present/absent status of Smart 
     * Cards are reported. An ICC status of '10' indicates that no Smart 
     * Card is present and a '01' value indicates a Smart Card is present
     * but it has not yet been activated.
     *
     * A zero (00b) command status indicates the command was processed 
     * without error.
     * A 01b command status indicates the command failed and the Error 
     * register contains a non-zero value
     *------------------------------------------------------------------*/
    public static final int ICC_STATUS_MASK = 0x03;
    public final static int ICC_STATUS_PRESENT_AND_ACTIVE = 0;
    public final static int ICC_STATUS_PRESENT_AND_INACTIVE = 1;
    public final static int ICC_STATUS_NOT_PRESENT = 2;

    public static final int CMD_STATUS_MASK = 0xC0;
    public final static int CMD_STATUS_SUCCEEDED = 0;
    public final static int CMD_STATUS_FAILED = 1;
    public final static int CMD_STATUS_TIMEOUT = 2;

    private final byte status;

    public BulkInMessageStatus(byte status) {
        this.status = status;
    }

    public int getIccStatus() {
        // Bits 1..0 of the status byte. The value 3 has no named constant.
        return status & ICC_STATUS_MASK;
    }

    public int getCommandStatus() {
        // Bits 7..6 shifted down: 0x40 gives 1 (failed) and 0x80 gives 2 (timeout). The result is
        // always 0..3 even for a negative byte.
        return (status & CMD_STATUS_MASK) >> 6;
    }

    public boolean isPresent() {
        // True for status values 0, 1 and also the unnamed 3.
        return getIccStatus() != ICC_STATUS_NOT_PRESENT;
    }

    public boolean timeoutRequested() {
        return getCommandStatus() == CMD_STATUS_TIMEOUT;
    }
}
