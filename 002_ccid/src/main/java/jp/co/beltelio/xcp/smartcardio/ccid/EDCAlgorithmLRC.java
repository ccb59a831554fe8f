/*
 * Computes a one-byte check value by XOR-ing every data byte together; an empty array gives 0, and
 * {0x12, 0x34} gives 0x26.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class EDCAlgorithmLRC implements EDCAlgorithm {

    public static final int EDC_SIZE = 1;
    
    public static final String ALGORITHM_NAME = "LRC";
    
    public byte[] calculate(byte[] data) {
        byte lrc = 0;

        //calculate LRC
        for (int i = 0; i < data.length; i++) {
            lrc ^= data[i];
        }
        
        return new byte[] { lrc };
    }
    
    public int getEDCSize() {
        return EDC_SIZE;
    }
    
    public String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

}
