/*
 * Models a supervisory block that carries an IFS value. createIFSBlock builds a request with one
 * INF byte, and the byte-array constructor parses a received block. The checks compare the PCB
 * with the IFS request or response code and require exactly one INF byte.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * SupervisoryBlock
 */
public class SupervisoryBlock extends CCIDDataBlock {

    public static final byte IFS_REQ = (byte)0xC1;
    public static final byte IFS_RES = (byte)0xE1;

    public static final int IFS_INF_SIZE = 0x01;

    public static SupervisoryBlock createIFSBlock(byte ifs) {
        return new SupervisoryBlock(IFS_REQ, new byte [] { ifs });
    }

    private SupervisoryBlock(byte pcb, byte[] inf) {
        super((byte) 0, IFS_REQ, inf);
    }

    public SupervisoryBlock(byte[] bytes) throws CCIDDataBlockParityError {
        super(bytes);
    }

    /**
     * Because both checks demand an INF length of IFS_INF_SIZE, inf[0] in getIFSINF is only read
     * when that byte exists.
     */
    public boolean isIFSRequest() {
        return pcb == IFS_REQ && inf.length == IFS_INF_SIZE;
    }

    public boolean isIFSResponse() {
        return pcb == IFS_RES && inf.length == IFS_INF_SIZE;
    }

    /**
     * Returns the single IFS byte. Any other block goes to Utility.notImplementedThrowException,
     * and the 0 is returned only if that call returns.
     */
    public byte getIFSINF() {

        if (isIFSRequest() || isIFSResponse()) {
            return inf[0];
        }
        Utility.notImplementedThrowException();
        return 0;
    }

}
