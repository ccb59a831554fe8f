package jp.co.beltelio.xcp.smartcardio.ccid;

public final class InformationCharacter extends CCIDDataCharacter {

    /**
     * Block chain bit is b6 in PCB.
     */
    private static final byte BLOCK_CHAIN_BIT_MASK = 0x20;

    /**
     * Sequence bit is b7 in PCB. Toggle at each block.
     */
    private static final byte SEQUENCE_BIT_MASK = 0x40;

    /**
     * Has its own counter, independent of InformationBlock's, so toggling one does not advance the
     * other. It starts at 0x40, so the first create() yields bit 0.
     */
    private static byte seq = SEQUENCE_BIT_MASK;

    /**
     * Creates Information Character instance.
     * This takes toggled sequence bit automatically.
     * 
     * @param cmdAPDU
     *            INF field as an input
     * @return new InformationCharacter instance.
     */
    public static InformationCharacter create(byte[] cmdAPDU) {
        // NAD is 0 and the PCB carries only the toggled sequence bit.
        return new InformationCharacter((byte) 0, getSeq(), cmdAPDU);
    }

    /**
     * Synchronized so that concurrent create() calls never reuse a sequence value.
     */
    private static synchronized byte getSeq() {
        seq = (byte) (seq ^ SEQUENCE_BIT_MASK);
        return seq;
    }

    /**
     * Returns 0x40, the stored value; the next create() uses 0x00.
     */
    public static synchronized byte reset() {
        seq = SEQUENCE_BIT_MASK;
        return seq;
    }

    public InformationCharacter(byte[] bytes) throws CCIDDataBlockParityError {
        super(bytes);
    }

    public InformationCharacter(byte nad, byte pcb, byte[] bytes) {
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

}
