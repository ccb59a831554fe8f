/*
 * Unchecked error built from a hardware-error interrupt message, split into its type, slot,
 * sequence and error-code bytes.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

public class CCIDHardwareError extends RuntimeException {
	private static final long serialVersionUID = 7228364936878920736L;
		
	private byte type;
	private byte slot;
	private byte seq;
	private byte hardwareErrCode;
	
	/**
	 * msg needs at least four bytes; bytes 0 to 3 are read in order and any further bytes are
	 * ignored.
	 */
	public CCIDHardwareError(byte[] msg) {
		int offset = 0;
		this.type = msg[offset++];
		this.slot = msg[offset++];
		this.seq = msg[offset++];
		this.hardwareErrCode = msg[offset++];
	}

	public byte getType() {
		return type;
	}

	public byte getSlot() {
		return slot;
	}

	public byte getSeq() {
		return seq;
	}

	public byte getHardwareError() {
		return hardwareErrCode;
	}

	public String toString() {
		// The error code byte is widened to int when appended, so 0xFB prints as -5.
		return new StringBuffer().append(super.toString()).append("\n")
			.append("Hardware Error was notified with Intterupt-IN Message. ErrorCode: ").append(getHardwareError())
			.toString();
	}
}
