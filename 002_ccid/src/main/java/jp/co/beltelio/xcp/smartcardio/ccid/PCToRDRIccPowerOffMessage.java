/*
 * Builds the request that powers off the card in one slot; it carries no data, takes its header
 * bytes from generateRFU, and expects a slot-status reply.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * The message to set off ICC power.
 * 
 */
public class PCToRDRIccPowerOffMessage extends BulkOutMessage {

    public PCToRDRIccPowerOffMessage(byte slot) {
        super(PC_TO_RDR_ICCPOWEROFF, slot);
    }

    /**
     * Zero, matching the empty data array below.
     */
    protected int getDataSize() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] getMessageDataBytes() {
        return new byte[0];
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] getMessageUniqueHeaderBytes() {
        return generateRFU(3);
    }

    /**
     * {@inheritDoc}
     */
    public int getResponseMessageType() {
        return BulkInMessage.RDR_TO_PC_SLOTSTATUS;
    }
}
