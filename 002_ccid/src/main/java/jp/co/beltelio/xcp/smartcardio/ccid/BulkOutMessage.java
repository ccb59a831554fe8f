/*
 * Base class for host-to-reader bulk commands. It builds the 10-byte header, stamps each message
 * with a sequence number from a class-wide counter, and checks that a reply belongs to the
 * command. Subclasses supply the payload size, the three type-specific header bytes, and the
 * payload that getBytes appends after type, length, slot and sequence.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Message that is sent from a Bulk-Out Endpoint through a Bulk Transport Pipe.
 */
public abstract class BulkOutMessage extends CCIDMessage {
    public static final byte PC_TO_RDR_ICCPOWERON = (byte)0x62;
    public static final byte PC_TO_RDR_ICCPOWEROFF = (byte)0x63;
    public static final byte PC_TO_RDR_GETSLOTSTATUS = (byte)0x65;
    public static final byte PC_TO_RDR_XFRBLOCK = (byte)0x6f;
    public static final byte PC_TO_RDR_SET_PARAMETERS = (byte)0x61;
    protected static final int MESSAGE_HEADER_SIZE = 10;

    /**
     * Shared by every instance. Byte arithmetic wraps from 127 to -128 and on up to 0x00 again, so
     * sequence numbers repeat after 256 messages.
     */
    private static byte counter = 0x00;
    protected byte slot;
    protected byte seq;

    public BulkOutMessage(byte type, byte slot) {
        super(type);
        this.slot = slot;
        this.seq = getSequenceNumber();
    }

    /**
     * Synchronized on the class, so concurrent constructors never receive the same counter value
     * at once.
     */
    private static synchronized byte getSequenceNumber() {
        return counter++;
    }

    public byte getSlot() {
        return slot;
    }

    public byte getSeq() {
        return seq;
    }

    public final int getMessageSize() {
        return MESSAGE_HEADER_SIZE + getDataSize();
    }

    protected abstract int getDataSize();

    public final byte[] getBytes() {
        // putInt in little-endian order writes dwLength, so a 5-byte payload becomes 05 00 00 00.
        return ByteBuffer.allocate(getMessageSize())
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(type)
                .putInt(getDataSize())
                .put(slot)
                .put(seq)
                .put(getMessageUniqueHeaderBytes())
                .put(getMessageDataBytes())
                .array();
    }

    /**
     * A reply is matched to this command only when its slot, its sequence and its expected reply
     * type all agree.
     */
    public boolean isValidMessage(BulkInMessage res) {
        return 
            getSlot() == res.getSlot() &&
            getSeq() == res.getSeq() &&
            getResponseMessageType() == res.getType();
    }

    protected abstract byte[] getMessageUniqueHeaderBytes();

    protected abstract byte[] getMessageDataBytes();

    public abstract int getResponseMessageType();

    public String toString() {
        return "Type: " + Utility.toHexString(getType()) + ", " +
            "Slot: " + Utility.toHexString(getSlot()) + ", " +
            "Seq: " + Utility.toHexString(getSeq()) + ", " +
            "Message: " + Utility.btos(getBytes());
    }
}
