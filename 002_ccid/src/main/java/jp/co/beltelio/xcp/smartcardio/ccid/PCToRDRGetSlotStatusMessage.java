/*
 * Builds the slot-status request for one slot: it carries no data and three zero header bytes, and
 * it expects an RDR_TO_PC_SLOTSTATUS reply.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * The message to get slot status from PC to RDR.
 * 
 */
public class PCToRDRGetSlotStatusMessage extends BulkOutMessage {

    public PCToRDRGetSlotStatusMessage(byte slot) {
        super(PC_TO_RDR_GETSLOTSTATUS, slot);
    }

    /**
     * Zero, matching the empty array from getMessageDataBytes; keep the two in step.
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
        return new byte[] { 0, 0, 0 };
    }

    @Override
    public int getResponseMessageType() {
        return BulkInMessage.RDR_TO_PC_SLOTSTATUS;
    }

}
