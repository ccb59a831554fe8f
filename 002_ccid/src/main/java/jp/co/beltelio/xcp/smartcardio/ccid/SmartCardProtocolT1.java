/*
 * Runs ISO 7816-3 T=1 exchanges over a CCID reader. transmit wraps a command either as plain
 * characters, for the two APDU-level CCID classes, or as a T=1 information block, sends it through
 * the given CCIDMessageSender, and loops until a complete answer arrives or TIMEOUT passes. In
 * block mode each received block decides the next request. I-blocks are gathered in receivedBlocks
 * and acknowledged with R-blocks until one arrives without the chain bit. An R-block makes the
 * previous request go out again, and an S-block is answered through respondForSBlockRequest.
 * getProtocolData supplies the seven T=1 parameter bytes, and init resets InformationBlock before
 * use.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public final class SmartCardProtocolT1 extends SmartCardProtocol {

    //ISO7816-3 Protocol: T=1
    public static final long TIMEOUT = 10000; //[msec]: 10[sec]
    public static final byte TYPE = 0x01;
    public static final String NAME = "T=1";

    //TCCKS Checksum Character
    private static final byte TCCKS_CHECKSUM_LRC = 0x10; //Bit 4

    //Guard Time Bits(0-7)
    private static final byte GUARD_TIME = 0x00;

    //Waiting Integer BWI + Waiting Integer CWI
    private static final byte WAITING_INTEGER_BWI = 0x40; //Bit 6-4(0-7)
    /**
     * Combined with BWI by OR in getProtocolData: 0x40 | 0x05 gives the single byte 0x45.
     */
    private static final byte WAITING_INTEGER_CWI = 0x05; //Bit 3-0(0-15)

    //Clock stop Not allowed
    private static final byte CLOCK_STOP_NOT_ALLOWED = 0x00;

    //IFS size
    private static final byte IFSC_SIZE = (byte)0xFE;

    //NAD T=1 Specific for all block types
    private static final byte NAD_VALUE = 0x00;
    /**
     * Both masks are used in respondForSBlockRequest to swap the source and destination halves of
     * a received NAD.
     */
    private static final byte NAD_MASK_OF_SOURCE = 0x07;
    private static final byte NAD_MASK_OF_DEST = 0x70;

    //B-Block request types
    private static final int B_BLOCK_REQUEST_TYPE_RESYNCHRONISATION_REQUEST = 0;
    private static final int B_BLOCK_REQUEST_TYPE_INFORMATION_FIELD_SIZE_REQUEST = 1;
    private static final int B_BLOCK_REQUEST_TYPE_ABORT_REQUEST = 2;
    private static final int B_BLOCK_REQUEST_TYPE_EXTENSION_OF_BWI_REQUEST = 3;
    private static final int B_BLOCK_REQUEST_TYPE_VPP_ERROR = 4;

    //S-Block Masks
    private static final int BIT_OF_S_BLOCK_REQUEST = 0x20;

    /**
     * Keeps the low five bits of the PCB, which are compared against the B_BLOCK_REQUEST_TYPE
     * values to pick the S-block kind.
     */
    private static final int S_BLOCK_TYPE_MASK = 0x1F;

    protected SmartCardProtocolT1() {
        super(TYPE, NAME);
    }

    /**
     * reset is called on the class, not on an instance, so whatever InformationBlock keeps is
     * shared by every exchange that follows.
     */
    public void init() {
        InformationBlock.reset();
    }

    /**
     * Returns a new seven-byte array in this fixed order; only the first byte varies, coming from
     * getTransmissionRate in the parent class.
     */
    public byte[] getProtocolData() {
        return new byte[] {
            getTransmissionRate(),
            TCCKS_CHECKSUM_LRC,
            GUARD_TIME,
            (byte) (WAITING_INTEGER_BWI | WAITING_INTEGER_CWI),
            CLOCK_STOP_NOT_ALLOWED,
            IFSC_SIZE,
            NAD_VALUE
        };
    }

    public byte[] transmit(byte[] cmd, byte slot, CCIDMessageSender sender)
            throws CCIDException {

        Utility.trace();

        // 受信したブロックの入れ替え用コレクション
        InformationBlockList receivedBlocks = new InformationBlockList();

        // 再送リトライが永久に終わらないようにするためのカウンタ
        int retryCount = 0;

        // 最初の命令を作成する
        PCToRDRXfrBlockMessage req = null;

        // 0x20000: APDUレベルでの交換, 0x40000: 拡張APDUも含むAPDUレベルでの交換
        if (getCcidClass() == 0x20000 || getCcidClass() == 0x40000) {

            // For these two classes no T=1 block is built here, and the data of the first
            // successful reply is returned directly inside the loop.
            req = new PCToRDRXfrBlockMessage(slot, InformationCharacter.create(cmd));

        } else {
            req = new PCToRDRXfrBlockMessage(slot, InformationBlock.create(cmd));
        }

        // The clock starts once, so every resend, chained block and parity retry shares the single
        // 10-second TIMEOUT; parity retries have no count of their own.
        long startTime = Utility.now();

        // リクエストを送信しレスポンスが返るまでのループ
        while ((Utility.now() - startTime) < TIMEOUT) {

            // リクエストを送信しレスポンスを受け取る
            BulkInMessage res = sender.send(req);

            // A failed bulk-in reply ends the exchange at once with both request and reply
            // attached, without any retry.
            if (!res.hasSucceeded()) {

                // コマンドの送信に失敗
                throw new CCIDException(req, res);
            }

            // レシーブレスポンスを命令ごとにデコードする
            if (getCcidClass() == 0x20000 || getCcidClass() == 0x40000) {

                return ((RDRToPCDataBlockMessage) res).getAbData();

            } else {

                try {

                    // InformationBlockにデコード
                    InformationBlock iblock =
                            new InformationBlock(((RDRToPCDataBlockMessage) res).getAbData());

                    switch (iblock.getType()) {

                    // Iブロック IFDからICCへのコマンド or ICCからIFDへのレスポンス
                    case InformationBlock.TYPE_I:
                        // A good I-block clears the R-block counter, so only R-blocks received in
                        // a row count toward the limit.
                        retryCount = 0;

                        //ブロック入れ替え用コレクションに追加する
                        receivedBlocks.add(iblock);

                        if (!iblock.containsBlockChainBit()) {

                            // A single unchained block, or the last block of a chain, ends the
                            // exchange with the INF data of every block collected so far.
                            return receivedBlocks.getINFBytes();
                        }

                        // A chained block leaves the switch here and reaches the R-block
                        // acknowledgement built after the try, carrying the sequence bit of the
                        // newest block.
                        break;

                        // Rブロック
                    case InformationBlock.TYPE_R:
                        retryCount++;

                        // Each R-block in a row raises the count, so with the limit of 10 the
                        // eleventh consecutive R-block throws instead of resending.
                        if (retryCount > 10) {
                            throw new CCIDException("Retry count exceeded");
                        }

                        Utility.debug("Receive R-Block, Retransmit a prev block.");
                        continue; //直前の req をそのまま再送する

                        // Sブロック IFDからのICC応答or要求
                    case InformationBlock.TYPE_S:
                        retryCount = 0;

                        Utility.debug("Receive S-Block, check and responding.");
                        // The S-block reply replaces req, so the next pass of the loop sends it
                        // instead of the earlier request.
                        req = respondForSBlockRequest(sender, slot, iblock);

                        continue;

                    default:
                        throw new CCIDException("Unknown information block recieved");

                    }

                } catch (CCIDDataBlockParityError e) {

                    // 受信したデータのパリティエラー
                    // 読み直し
                    req =
                            new PCToRDRXfrBlockMessage(slot,
                                    ReceiveReadyBlock.createParityErrorBlock(e
                                            .getInvalidBytes()));

                    // After this warning the loop pauses 100 ms and then sends the parity R-block;
                    // retryCount is left unchanged.
                    Utility.warning("Recieved DataBlock was include ParityError. Retry to send DataBlock.");

                    // 少しwaitする
                    Utility.sleep(100);

                    continue;

                }

                // Rブロック(SWE+ACK)を送信して続きを受け取る
                req =
                        new PCToRDRXfrBlockMessage(slot,
                                ReceiveReadyBlock.create(receivedBlocks
                                        .tail().getSequenceBit()));

            }
        }

        // タイムアウトエラー
        throw new TransmitTimeoutException("Protocol", receivedBlocks
                .getINFBytes());
    }

    /**
     * Builds the reply to an S-block from the card: the NAD halves are swapped, the PCB gets the
     * 0x20 bit set, and the first INF byte is copied back. Example: a received NAD of 0x12 gives
     * src 0x01 and dst 0x20, so the reply NAD is 0x21.
     */
    private PCToRDRXfrBlockMessage respondForSBlockRequest(
            CCIDMessageSender sender, byte slot, InformationBlock block)
    throws CCIDException {

        byte dst = (byte) ((block.getNAD() & NAD_MASK_OF_SOURCE) << 4); //逆
        byte src = (byte) ((block.getNAD() & NAD_MASK_OF_DEST) >> 4); //逆
        byte nad = (byte) (src | dst); //応答NAD

        // A clear 0x20 bit is handled as a request from the card; a set bit is refused in the else
        // branch.
        if ((block.getPCB() & BIT_OF_S_BLOCK_REQUEST) == 0) {

            //パラメータS-response
            switch (block.getPCB() & S_BLOCK_TYPE_MASK) {
            case B_BLOCK_REQUEST_TYPE_ABORT_REQUEST:
                // An abort from the card ends the whole transmit call through this exception.
                throw new CCIDException("The card request aborting");

            case B_BLOCK_REQUEST_TYPE_INFORMATION_FIELD_SIZE_REQUEST:
            case B_BLOCK_REQUEST_TYPE_EXTENSION_OF_BWI_REQUEST:
                //Sブロックレスポンスを送信する PCB, 要求と同じINF
                byte pcb = (byte) (block.getPCB() | BIT_OF_S_BLOCK_REQUEST);
                // Index 3 follows the three-byte prologue (NAD, PCB, LEN), so the reply echoes the
                // card's first INF byte (the new IFSC or the BWI multiplier).
                byte[] sblock = new byte[] { block.getBytes()[CCIDDataBlock.HEADER_SIZE] };

                // Only the two kinds above get a reply; any other kind throws just below.
                return new PCToRDRXfrBlockMessage(slot, new InformationBlock(nad, pcb, sblock));

            default:
                throw new CCIDException("Unknown S-Block request type");
            }

        } else {

            //レスポンスは処理しない
            throw new CCIDException("S-Block response recieved");
        }
    }

}
