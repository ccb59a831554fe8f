/*
 * Handles T=0 exchanges. It supplies the five protocol data bytes the reader needs, and it sends a
 * command as a transfer-block message and returns the response data. init resets InformationBlock
 * state each time the factory hands out this instance.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * ISO7816-3/T=0に従ったプロトコルの処理をするためのクラス。
 */
public final class SmartCardProtocolT0 extends SmartCardProtocol {
    public static final byte TYPE = 0;
    public static final String NAME = "T=" + TYPE;

    public static final long TIMEOUT = 10000L;

    private static final byte TCCKS_CHECKSUM_LRC = 0;
    private static final byte GUARD_TIME = 0;
    private static final byte WAITING_INTEGER = 0x0A;
    private static final byte CLOCK_STOP_NOT_ALLOWED = 0;

    protected SmartCardProtocolT0() {
        super(TYPE, NAME);
    }
    
    @Override
    public void init() {
        InformationBlock.reset();
    }
    
    /**
     * The array order is fixed: rate byte, checksum type, guard time, waiting integer, then clock
     * stop. The rate stays 0xF0 until setTransmissionRate changes it; for example, clock 9 and bit
     * 6 give 0x96.
     */
    public byte[] getProtocolData() {
        return new byte[] {
                getTransmissionRate(), // Findex / Dindex
                TCCKS_CHECKSUM_LRC, // protocol specific data for the TCCKS checksum
                GUARD_TIME, // GT
                WAITING_INTEGER, // WI
                CLOCK_STOP_NOT_ALLOWED // clock stop possibility
        };
    }

    public byte[] transmit(byte[] cmd, byte slot, CCIDMessageSender sender)
        throws CCIDException {
        Utility.trace();

        final InformationBlockList receivedBlocks = new InformationBlockList();
        final PCToRDRXfrBlockMessage req = new PCToRDRXfrBlockMessage(slot,
                                                                      InformationCharacter
                                                                          .create(cmd));

        // The elapsed time is measured with Utility.now against TIMEOUT. Within the loop, the
        // first send either returns the response data or throws.
        final long startTime = Utility.now();
        while (Utility.now() - startTime < TIMEOUT) {
            // メッセージを送信して結果を確認する
            BulkInMessage res = sender.send(req);
            // A failed response becomes a CCIDException carrying both request and response. A
            // successful one is cast to RDRToPCDataBlockMessage to read its data.
            if (!res.hasSucceeded()) { throw new CCIDException(req, res); }
            return ((RDRToPCDataBlockMessage) res).getAbData();
        }

        throw new TransmitTimeoutException("Protocol", receivedBlocks.getINFBytes());
    }
}
