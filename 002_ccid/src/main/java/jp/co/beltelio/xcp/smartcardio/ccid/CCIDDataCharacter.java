/*
 * Holds one block-format data frame made of NAD, PCB, LEN, INF and an error-detection code. One
 * constructor builds a frame and computes the code over the header and INF. The other parses
 * received bytes, picks the code's algorithm from how many bytes follow INF, and checks the code.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;

import jp.co.beltelio.xcp.java.util.Arrays;

public abstract class CCIDDataCharacter 
{
	private static final int NAD_SIZE = 1;
	private static final int PCB_SIZE = 1;
	private static final int LEN_SIZE = 1;
	/**
	 * Three one-byte fields, NAD, PCB and LEN, come before INF, so INF starts at offset 3.
	 */
	public static final int HEADER_SIZE = NAD_SIZE + PCB_SIZE + LEN_SIZE;
	public static final int MAX_EDC_SIZE = 2;
	
	private static final int INF_LENGTH_OFFSET = NAD_SIZE + PCB_SIZE;

	protected final byte nad;
	protected final byte pcb;
	protected final byte len;
	protected final byte[] inf;
	protected final byte[] edc;
	
	protected CCIDDataCharacter(byte nad, byte pcb, byte[] inf) {
		this(nad, pcb, inf, new EDCAlgorithmLRC());
	}
	
	protected CCIDDataCharacter(byte nad, byte pcb, byte[] inf, EDCAlgorithm algorithm) {
		this.nad = nad;
		this.pcb = pcb;
		this.len = inf == null ? 0x00 : (byte)inf.length;
		this.inf = inf == null ? new byte[0] : Arrays.copyOfRange(inf, 0, inf.length);
		byte[] edcSource = ByteBuffer.allocate(HEADER_SIZE + this.inf.length)
			.put(this.nad).put(this.pcb).put(this.len).put(this.inf).array();
		this.edc = algorithm.calculate(edcSource);
	}

	protected CCIDDataCharacter(byte[] bytes) throws CCIDDataBlockParityError {
		if (bytes == null) {
			Utility.notImplementedThrowException();
		}
		if (bytes.length < HEADER_SIZE) {
			Utility.notImplementedThrowException();
		}
		int offset = 0;
		this.nad = bytes[offset++];
		this.pcb = bytes[offset++];
		this.len = bytes[offset++];
		// Masking reads LEN as 0 to 255, so 0x90 gives 144, not -112.
		int dataLen = len & 0xFF;
		if (bytes.length < HEADER_SIZE + dataLen) {
			Utility.notImplementedThrowException();
		}
		this.inf = dataLen > 0 ? Arrays.copyOfRange(bytes, offset, offset + dataLen) : new byte[0];
		offset += dataLen;
		// The algorithm is chosen from how many bytes remain after INF, so the input must end
		// exactly where the code ends.
		EDCAlgorithm algorithm = getAlgorithm(bytes);
		if (algorithm == null) {
			Utility.notImplementedThrowException();
		}
		this.edc = Arrays.copyOfRange(bytes, offset, offset + algorithm.getEDCSize());
		
		// The code is recomputed over everything before it, bytes 0 up to offset.
		byte[] calcEDC = algorithm.calculate(Arrays.copyOfRange(bytes, 0, offset));
		if (!Arrays.equals(this.edc, calcEDC)) {
			// getBytes gives only INF, so the error carries INF rather than the whole frame.
			throw new CCIDDataBlockParityError(getBytes(), edc, calcEDC);
		}
	}
	
	public byte getNAD() {
		return nad;
	}

	public byte getPCB() {
		return pcb;
	}

	public byte getLEN() {
		return len;
	}

	public byte[] getINF() {
		return inf;
	}

	public byte[] getEDC() {
		return edc;
	}
	
	/**
	 * Returns a new buffer holding INF only, without header or code.
	 */
	public byte[] getBytes() {
		return ByteBuffer.allocate(inf.length).put(inf).array();
	}
	
	private EDCAlgorithm getAlgorithm(byte[] bytes) {
		final int edcSize = 
			bytes.length - CCIDDataCharacter.HEADER_SIZE - (bytes[INF_LENGTH_OFFSET] & 0xFF);
		switch (edcSize) {
			case EDCAlgorithmLRC.EDC_SIZE : {
				return new EDCAlgorithmLRC();
			} 
			case EDCAlgorithmCRC.EDC_SIZE :{
				return new EDCAlgorithmCRC();
			}
			default: {
				return null;
			}
		}
	}
}
