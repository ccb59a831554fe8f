/*
 * Reads the fixed 10-byte header shared by reader-to-host bulk replies and writes it back out as
 * bytes. The constructor takes the type from byte 0 (through CCIDMessage), the 4-byte
 * little-endian length, then slot, sequence, status and error. Byte 9 and the payload belong to
 * subclasses, which supply them through the abstract methods that getBytes appends.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.beltelio.xcp.java.util.Arrays;

/**
 * Message that is sent from a Bulk-In Endpoint through a Bulk Transport Pipe.
 */
public abstract class BulkInMessage extends CCIDMessage {
    public static final byte RDR_TO_PC_DATABLOCK = (byte)0x80;
    public static final byte RDR_TO_PC_SLOTSTATUS = (byte)0x81;
    public static final byte RDR_TO_PC_PARAMETERS = (byte)0x82;
    protected static final int MESSAGE_HEADER_SIZE = 10;

    protected byte[] dwLength;
    protected byte slot;
    protected byte seq;
    protected byte status;
    protected byte error;

    public BulkInMessage(byte[] msg) {
        super(msg[0]);
        // Input shorter than the header goes to Utility.notImplementedThrowException before any
        // field is read.
        if (msg.length < MESSAGE_HEADER_SIZE) {
            Utility.notImplementedThrowException();
        }
        dwLength = Arrays.copyOfRange(msg, 
            1, 5);
        slot = msg[5];
        seq = msg[6];
        status = msg[7];
        error = msg[8];
    }

    public boolean hasSucceeded() {
        return getStatus().getCommandStatus() == BulkInMessageStatus.CMD_STATUS_SUCCEEDED;
    }

    /**
     * Decodes the four length bytes little-endian: 0A 00 00 00 gives 10, and 00 01 00 00 gives
     * 256. Each byte is masked to unsigned first, so 0xFF adds 255 rather than -1.
     */
    public int getDwLength() {
        int ret = 0;
        for (int i = 0; i < dwLength.length; i++) {
            ret += (dwLength[i] & 0xff) << (i * 8);
        }
        return ret;
    }

    public byte getSlot() {
        return slot;
    }

    public byte getSeq() {
        return seq;
    }

    /**
     * Wraps the raw status byte in a new object on each call. hasSucceeded reads only its
     * command-status bits.
     */
    public BulkInMessageStatus getStatus() {
        return new BulkInMessageStatus(status);
    }

    public byte getError() {
        return error;
    }

    public final int getMessageSize() {
        return MESSAGE_HEADER_SIZE + getDataSize();
    }

    protected abstract int getDataSize();

    /**
     * Writes the stored dwLength bytes back as received rather than recomputing them. The unique
     * header and data bytes together must total 1 + getDataSize, because a longer total overflows
     * the buffer and a shorter one leaves trailing zeros.
     */
    public final byte[] getBytes() {
        return ByteBuffer.allocate(getMessageSize())
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(type)
                .put(dwLength)
                .put(slot)
                .put(seq)
                .put(status)
                .put(error)
                .put(getMessageUniqueHeaderBytes())
                .put(getMessageDataBytes())
                .array();
    }

    protected abstract byte[] getMessageUniqueHeaderBytes();

    protected abstract byte[] getMessageDataBytes();

    public String toString() {
        return "Type: " + Utility.toHexString(getType()) + ", " +
            "Slot: " + Utility.toHexString(getSlot()) + ", " +
            "Seq: " + Utility.toHexString(getSeq()) + ", " +
            "Message: " + Utility.btos(getBytes());
    }

}
