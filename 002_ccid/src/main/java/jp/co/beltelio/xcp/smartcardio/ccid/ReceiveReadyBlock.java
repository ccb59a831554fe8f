/*
 * Builds receive-ready blocks from a sequence value by computing the protocol control byte and
 * passing it to the CCIDDataBlock constructor.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * <pre>
 * Receive ready block (R-block).
 * </pre>
 */
public final class ReceiveReadyBlock extends CCIDDataBlock {
    private static final byte RBLOCK_SEQ_BIT = (byte) 0x10;
    private static final int RBLOCK_SEQ_OFFSET = 2;
    private static final byte RBLOCK_BASE_PCB = (byte) 0x80;

    /**
     * The byte is derived by shifting seq right by two, flipping bit 0x10 and setting bit 0x80.
     * For example, seq 0x40 gives 0x80 | (0x10 ^ 0x10) = 0x80, and seq 0x00 gives 0x90.
     */
    public static ReceiveReadyBlock create(byte seq) {
        final byte pcb = (byte) (RBLOCK_BASE_PCB | (RBLOCK_SEQ_BIT ^ (seq >> RBLOCK_SEQ_OFFSET)));
        return new ReceiveReadyBlock(pcb);
    }
    
    public static ReceiveReadyBlock createParityErrorBlock(byte[] invalidBytes) {
        Utility.notImplementedThrowException();
        return null;
    }

    public static ReceiveReadyBlock createOtherErrorBlock(byte[] invalidBytes) {
        Utility.notImplementedThrowException();
        return null;
    }
    
    /**
     * The constructor is private, so blocks come only from the static factory methods.
     */
    private ReceiveReadyBlock(byte pcb) {
        super((byte) 0, pcb, null);
    }

}
