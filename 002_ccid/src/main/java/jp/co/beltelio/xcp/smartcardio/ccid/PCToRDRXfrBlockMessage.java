/*
 * Builds the transfer-block request that carries data to the card in one slot. Its three header
 * bytes are BWI followed by the level parameter in little-endian order. The stored abData forms
 * the data part, and a data-block reply is expected.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.beltelio.xcp.java.util.Arrays;

public class PCToRDRXfrBlockMessage extends BulkOutMessage {

    private static final int BWI_SIZE = 1;

    private static final int LEVEL_PARAMETER_SIZE = 2;

    private byte bwi;

    /**
     * Level Parameter of the XfrBlock message.
     */
    private short levelParameter;

    /**
     * abData of the XfrBlock message.
     */
    private byte[] abData;

    
    /**
     * The three package-level constructors send raw bytes, or a block's bytes, with BWI 0 and
     * level parameter 0.
     */
    PCToRDRXfrBlockMessage(byte slot, CCIDDataBlock block) {
        this(slot, (byte) 0x00, (short) 0x0000, block.getBytes());
    }
    
    PCToRDRXfrBlockMessage(byte slot, CCIDDataCharacter block) {
        this(slot, (byte) 0x00, (short) 0x0000, block.getBytes());
    }
    
    PCToRDRXfrBlockMessage(byte slot, byte[] abData) {
        this(slot, (byte) 0x00, (short) 0x0000, abData);
    }

    public PCToRDRXfrBlockMessage(byte slot, byte bwi, short levelParameter,
            byte[] abData) {
        super(PC_TO_RDR_XFRBLOCK, slot);
        this.bwi = bwi;
        this.levelParameter = levelParameter;
        // abData must be non-null, since its length is read here.
        this.abData = Arrays.copyOf(abData,abData.length);
    }

    public byte getBwi() {
        return bwi;
    }

    public short getLevelParameter() {
        return levelParameter;
    }

    /**
     * Returns the stored array itself, the same one written as message data.
     */
    public byte[] getAbData() {
        return abData;
    }

    /**
     * {@inheritDoc}
     */
    protected int getDataSize() {
        return abData.length;
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] getMessageUniqueHeaderBytes() {
        // For bwi 0x05 and levelParameter 0x1234 this yields {0x05, 0x34, 0x12}; the size is
        // BWI_SIZE plus LEVEL_PARAMETER_SIZE, which is 3.
        return ByteBuffer.allocate(BWI_SIZE + LEVEL_PARAMETER_SIZE)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put(bwi)
        .putShort(levelParameter)
        .array();
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] getMessageDataBytes() {
        return getAbData();
    }

    public int getResponseMessageType() {
        return BulkInMessage.RDR_TO_PC_DATABLOCK;
    }
}
