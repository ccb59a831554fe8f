/*
 * Checked error for a received data block shorter than a required length; the message gives the
 * required and actual byte counts and the bytes themselves.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class CCIDDataBlockSizeException extends CCIDException 
{
	private static final long serialVersionUID = -6328867566332807141L;

	public CCIDDataBlockSizeException(int expectedLength, byte[] receivedBytes) {
		// receivedBytes must be non-null, since its length is read while building the message.
		super(new StringBuffer()
			.append("Received DataBlock Size is too short. ")
			.append("must be at least ")
			.append(expectedLength)
			.append(" bytes. ")
			.append("but was ")
			.append(receivedBytes.length)
			.append(" bytes. ")
			.append("Received DataBlock: ")
			.append(Utility.btos(receivedBytes))
			.toString());
	}
}
