/*
 * Parses a CCID RDR_to_PC_SlotStatus reply, which has no data part: header byte 9 is kept as the
 * clock status, and the overrides report zero data bytes.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class RDRToPCSlotStatusMessage extends BulkInMessage {

    private byte clockStatus;

    public RDRToPCSlotStatusMessage(byte[] msg) {
        super(msg);

        if (type != RDR_TO_PC_SLOTSTATUS) {
            Utility.notImplementedThrowException();
        }

        clockStatus = msg[9];
    }

    public byte getClockStatus() {
        return clockStatus;
    }

    @Override
    protected
    int getDataSize() {
        return 0;
    }

    @Override
    protected
    byte[] getMessageDataBytes() {
        return new byte[0];
    }

    @Override
    protected byte[] getMessageUniqueHeaderBytes() {
        return new byte[]{clockStatus};
    }
}
