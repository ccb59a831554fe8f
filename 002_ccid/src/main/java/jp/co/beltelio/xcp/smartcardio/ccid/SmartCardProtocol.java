package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * スマートカードのプロトコル(T=0/T=1/Direct)を処理するためのクラス。
 *
 * それぞれのプロトコルやタイプ、その処理に関しては、ISO 7816-3/GSM 11.11/CCID Specification/などの規格に依存している。
 *
 */
public abstract class SmartCardProtocol {
    private static final byte DEFAULT_FINDEX = (byte) 0x90; // clock rate
    private static final byte DEFAULT_DINDEX = (byte) 0x60; // bit rate

    private final byte type;
    private final String name;
    private byte transmissionRate;
    private SmartCardDescriptor scd;

    /**
     * The factory calls this every time it hands out an instance.
     */
    abstract public void init();

    /**
     * @return CCIDのICC通信プロトコルによって必要とされる５バイトのプロトコルデータを取得する。
     */
    abstract public byte[] getProtocolData();

    abstract public byte[] transmit(byte[] cmd, byte slot, CCIDMessageSender sender)
        throws CCIDException;

    protected SmartCardProtocol(byte type, String name) {
        this.type = type;
        this.name = name;
        // 0xF0 is used until setTransmissionRate is called.
        this.transmissionRate = (byte) 0xF0;
    }

    public byte getType() {
        return this.type;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Dictates the transmission rate used by the PCSC Class driver when sending data to the ICC at the beginning of the communication.
     */
    public void setTransmissionRate(byte clockRate, byte bitRate) {
        // clockRate fills the high nibble and bitRate the low nibble, e.g. (9, 6) gives 0x96. Both
        // must be 0–15, or their bits overlap.
        transmissionRate = (byte) (clockRate << 4 | bitRate);
    }
    
    public byte getTransmissionRate() {
        return transmissionRate;
    }
    

    public String toString() {
        return "Type: " + type + " " + "Protocol: " + name;
    }

    protected void setSmartCardDescriptor(SmartCardDescriptor scd) {
        this.scd = scd;
    }

    protected SmartCardDescriptor getSmartCardDescriptor() {
        return scd;
    }

    /**
     * @return CCID のクラス種別
     */
    public int getCcidClass() {
        // Keeps bits 16–18 of dwFeatures, e.g. 0x00040000 gives 0x40000. Requires a descriptor to
        // have been set.
        return scd.getDwFeatures() & 0x70000;
    }
}
