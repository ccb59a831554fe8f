/*
 * Base for CCID messages, holding the one-byte message type; subclasses give the wire bytes and
 * the size.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public abstract class CCIDMessage 
{
	protected static final byte RFU = 0x00;
	
	/**
	 * Returns a zero-filled array for reserved fields.
	 */
	protected static byte[] generateRFU(int length) {
		return new byte[length];
	}
	
	protected byte type;
	
	public CCIDMessage(byte type) {
		this.type = type;
	}
	
	public byte getType() {
		return type;
	}

	public abstract byte[] getBytes();
	public abstract int getMessageSize();
}
