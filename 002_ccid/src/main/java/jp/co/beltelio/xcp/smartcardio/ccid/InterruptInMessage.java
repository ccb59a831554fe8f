package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The abstract class of Interrupt IN Message
 * 
 */
public abstract class InterruptInMessage extends CCIDMessage {
    /**
     * The header is just this one type byte, hence MESSAGE_HEADER_SIZE = 1.
     */
    public static final byte RDR_TO_PC_NOTIFYSLOTCHANGE = 0x50;

    public static final byte RDR_TO_PC_HARDWAREERROR = 0x51;

    public static final int MESSAGE_HEADER_SIZE = 1;

    public InterruptInMessage(byte type) {
        super(type);
    }

    /**
     * Only msg[0] is read. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public InterruptInMessage(byte[] msg) {
        super(msg[0]);
    }

    /**
     * Gets the bytes of Interrupt IN Message.
     * @return Array of Byte of Interrupt IN Message
     */
    public final byte[] getBytes() {
        // getMessageSize() must be at least 1 plus the unique byte count, or put() throws
        // BufferOverflowException. The byte order does not affect single-byte puts.
        return ByteBuffer.allocate(getMessageSize())
        .order(ByteOrder.LITTLE_ENDIAN)
        .put(type)
        .put(getMessageUniqueBytes())
        .array();
    }

    /**
     * Gets the message unique part of  bytes.
     * @return the array of byte of message unique data.
     */    
    protected abstract byte[] getMessageUniqueBytes();
    
    /**
     * Emulates this as the response of <code>messageSender</code>.
     * It shows that if messageSender emulates this message, this message will be the response.
     * @param messageSender
     * @return response message for this
     * @throws CCIDException throws when any protocol problem is detected.
     */
    public abstract InterruptInMessage emulate(CCIDMessageSender messageSender) throws CCIDException;

}
