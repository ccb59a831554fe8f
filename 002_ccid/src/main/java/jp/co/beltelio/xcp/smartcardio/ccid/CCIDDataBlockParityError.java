/*
 * Checked error for a received data block whose error-detection code differs from the recomputed
 * one; the message shows both codes and the block.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class CCIDDataBlockParityError extends CCIDException 
{
	private static final long serialVersionUID = -3458028405280434173L;
	
	private final byte[] invalidBytes;
	
	public CCIDDataBlockParityError(byte[] invalidBytes, byte[] edc, byte[] expectedEDC) {
		super(new StringBuffer()
			.append("Recived DataBlock EDC expected '")
			.append(Utility.btos(expectedEDC))
			.append("' ")
			.append("but was '")
			.append(Utility.btos(edc))
			.append("'. ")
			.append("Received DataBlock: ")
			.append(Utility.btos(invalidBytes))
			.toString());
		// Stores the caller's array itself, not a copy, so getInvalidBytes returns that same
		// array.
		this.invalidBytes = invalidBytes;
	}
	
	public byte[] getInvalidBytes() {
		return invalidBytes;
	}
}
