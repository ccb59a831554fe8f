package jp.co.beltelio.xcp.smartcardio.ccid;

public final class InformationBlock extends CCIDDataBlock {

    /**
     * Block chain bit is b6 in PCB.
     */
    private static final byte BLOCK_CHAIN_BIT_MASK = 0x20;

    /**
     * Sequence bit is b7 in PCB. Toggle at each block.
     */
    private static final byte SEQUENCE_BIT_MASK = 0x40;

    /**
     * The mask for block type (RFU or I-block or R-block or S-block)
     */
    public static final int PCB_MAJOR_TYPE_MASK = 0x80;

    /**
     * The top two bits 11 mark an S-block; 10 marks an R-block.
     */
    public static final int PCB_MINOR_TYPE_MASK = 0xC0;

    public static final int TYPE_I = 0x00;

    public static final int TYPE_R = 0x80;

    public static final int TYPE_S = 0xC0;

    /**
     * A single counter shared by every InformationBlock, separate from InformationCharacter's. It
     * starts at 0x40, so the first create() after load or reset() yields sequence bit 0.
     */
    private static byte seq = SEQUENCE_BIT_MASK;

    /**
     * Creates Information Block instance.
     * This takes toggled sequence bit automatically.
     * 
     * @param cmdAPDU
     *            INF field as an input
     * @return new InformationBlock instance.
     */
    public static InformationBlock create(byte[] cmdAPDU) {
        // NAD is always 0. The PCB holds only the sequence bit, so the chain bit is never set
        // here.
        return new InformationBlock((byte) 0, getSeq(), cmdAPDU);
    }

    /**
     * Synchronized so that concurrent create() calls each see one toggle. Values alternate 0x00,
     * 0x40, 0x00...
     */
    private static synchronized byte getSeq() {
        seq = (byte) (seq ^ SEQUENCE_BIT_MASK);
        return seq;
    }

    /**
     * Returns 0x40, the value before the next toggle, not the bit the next block will carry.
     */
    public static synchronized byte reset() {
        seq = SEQUENCE_BIT_MASK;
        return seq;
    }

    public InformationBlock(byte[] bytes) throws CCIDDataBlockParityError {
        super(bytes);
    }

    public InformationBlock(byte nad, byte pcb, byte[] bytes) {
        super(nad, pcb, bytes);
    }

    public boolean containsBlockChainBit() {
        return getBlockChainBit() != 0;
    }

    /**
     * Gets block chain bit.
     * 
     * @return Block chain bit (0 or 0x20)
     */
    public byte getBlockChainBit() {
        return (byte) (getPCB() & BLOCK_CHAIN_BIT_MASK);
    }

    /**
     * Gets sequence bit.
     * 
     * @return Sequence bit (0 or 0x40)
     */
    public byte getSequenceBit() {
        return (byte) (getPCB() & SEQUENCE_BIT_MASK);
    }

    /**
     * b8 clear means an I-block. Otherwise b7 separates S (11) from R (10). The sign extension of
     * b does not disturb either mask.
     */
    protected int getType() {
        byte b = getPCB();
        if ((b & PCB_MAJOR_TYPE_MASK) == TYPE_I) {// I
            return TYPE_I;
        } else if ((b & PCB_MINOR_TYPE_MASK) == TYPE_S) {// S
            return TYPE_S;
        } else {// R
            return TYPE_R;
        }
    }
}
