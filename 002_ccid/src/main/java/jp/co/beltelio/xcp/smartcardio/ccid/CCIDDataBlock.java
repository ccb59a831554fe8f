/*
 * Models a block made of NAD, PCB, LEN, INF and an error detection code (EDC). A block is either
 * built from parts, with the EDC computed over the header and INF, or parsed from received bytes,
 * with the EDC checked. When parsing, the number of bytes left after LEN and INF selects LRC or
 * CRC, and a mismatch raises a parity error that carries the block and both codes.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;

import jp.co.beltelio.xcp.java.util.Arrays;

public abstract class CCIDDataBlock {

    private static final int NAD_SIZE = 1;
    private static final int PCB_SIZE = 1;
    private static final int LEN_SIZE = 1;
    public static final int HEADER_SIZE = NAD_SIZE + PCB_SIZE + LEN_SIZE;
    public static final int MAX_EDC_SIZE = 2;
    /**
     * Index of LEN within the block, after NAD and PCB.
     */
    private static final int INF_LENGTH_OFFSET = NAD_SIZE + PCB_SIZE;
    
    protected final byte nad;
    protected final byte pcb;
    protected final byte len;
    protected final byte[] inf;
    protected final byte[] edc;
    
    protected CCIDDataBlock(final byte nad, final byte pcb, final byte[] inf){
        // Blocks built without an explicit algorithm get an LRC code.
        this(nad, pcb, inf, new EDCAlgorithmLRC());
    }

    protected CCIDDataBlock(final byte nad, final byte pcb, final byte[] inf, final EDCAlgorithm edc){
        this.nad = nad;
        this.pcb = pcb;
        // LEN keeps only the low 8 bits of the INF length, so a 300-byte INF gives LEN 44; a null
        // INF counts as empty.
        this.len = (inf == null)? (byte)0: (byte)inf.length;
        this.inf = (inf == null)? new byte[0]: Arrays.copyOfRange(inf, 0, inf.length);
        byte[] ary = ByteBuffer.allocate(HEADER_SIZE + this.inf.length)
                .put(this.nad)
                .put(this.pcb)
                .put(this.len)
                .put(this.inf)
                .array();
        this.edc = edc.calculate(ary);
    }

    protected CCIDDataBlock(final byte[] bytes) throws CCIDDataBlockParityError{
        
        if(bytes == null)
            Utility.notImplementedThrowException();
        if(bytes.length < HEADER_SIZE)
            Utility.notImplementedThrowException();
        
        int offset = 0;
        
        this.nad = bytes[offset++];
        this.pcb = bytes[offset++];
        this.len = bytes[offset++];

        // LEN is read unsigned, so 0xFF means 255 INF bytes, not -1.
        final int dataLen = this.len & 0x0FF;
        
        if(bytes.length < HEADER_SIZE + dataLen)
            Utility.notImplementedThrowException();
        
        this.inf = (dataLen > 0)? Arrays.copyOfRange(bytes, offset, offset + dataLen): new byte[0];
        offset += dataLen;

        EDCAlgorithm algorithm = getAlgorithm(bytes);
        if(algorithm == null)
            Utility.notImplementedThrowException();

        // The EDC read here is compared with one computed over the header and INF; any difference
        // throws CCIDDataBlockParityError.
        this.edc = Arrays.copyOfRange(bytes, offset, offset + algorithm.getEDCSize());
        final byte[] calcEDC = algorithm.calculate(Arrays.copyOfRange(bytes, 0, offset));
        if(!Arrays.equals(this.edc, calcEDC))
            throw new CCIDDataBlockParityError(getBytes(), this.edc, calcEDC);
    }
    
    public byte getNAD(){
        return this.nad;
    }
    
    public byte getPCB(){
        return this.pcb;
    }
    
    public byte getLEN(){
        return this.len;
    }
    
    public byte[] getINF(){
        return this.inf;
    }
    
    public byte[] getEDC(){
        return this.edc;
    }
    
    /**
     * Writes the stored fields in block order, so a parsed block reproduces its input bytes.
     */
    public byte[] getBytes(){
        return ByteBuffer.allocate(HEADER_SIZE + this.inf.length + this.edc.length)
            .put(this.nad)
            .put(this.pcb)
            .put(this.len)
            .put(this.inf)
            .put(this.edc)
            .array();
    }
    
    // the EDC length left after header and INF selects LRC (1 byte) or CRC (2 bytes)
    private EDCAlgorithm getAlgorithm(final byte[] bytes){
        // For example, 7 bytes with LEN 2 leave 7 - 3 - 2 = 2 EDC bytes, selecting CRC; any other
        // remainder gives null.
        final int edcSize = (bytes.length - HEADER_SIZE - (bytes[INF_LENGTH_OFFSET] & 0x0FF)); 
        if(edcSize == EDCAlgorithmLRC.EDC_SIZE){
            return new EDCAlgorithmLRC();
        }
        if(edcSize == EDCAlgorithmCRC.EDC_SIZE){
            return new EDCAlgorithmCRC();
        }
        return null;
    }
}
