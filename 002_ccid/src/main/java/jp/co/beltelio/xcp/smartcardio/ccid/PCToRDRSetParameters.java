package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * This is the message of Set Parameters.
 * 
 */
public class PCToRDRSetParameters extends BulkOutMessage {

    /**
     * The value of Protocol Num.
     */
    private byte protocolNum;
    
    /**
     * the Instance of Abstract Protocol Data.
     */
    private byte[] abProtocolData;

    /**
     * Message type 97 (0x61); the reply type is -126 (0x82). abProtocolData is stored as passed,
     * not copied, and must not be null.
     */
    public PCToRDRSetParameters(byte slot, byte protocolNum, byte[] abProtocolData) {
        super(PC_TO_RDR_SET_PARAMETERS, slot);
        this.protocolNum = protocolNum;
        this.abProtocolData = abProtocolData;
    }

    protected int getDataSize() {
        return abProtocolData.length;
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] getMessageDataBytes() {
        return abProtocolData;
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] getMessageUniqueHeaderBytes() {
        // protocolNum is the first header byte, followed by two zero bytes.
        return new byte[] { protocolNum, (byte) 0, (byte) 0 };
    }

    /**
     * {@inheritDoc}
     */
    public int getResponseMessageType() {
        return BulkInMessage.RDR_TO_PC_PARAMETERS;
    }
}
