/*
 * Contract for an error-detection code: its bytes, their length and name.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public interface EDCAlgorithm {
    public byte[] calculate(byte[] data);
    public int getEDCSize();
    public String getAlgorithmName();
}
