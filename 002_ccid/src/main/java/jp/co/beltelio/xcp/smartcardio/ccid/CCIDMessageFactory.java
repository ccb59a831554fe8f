/*
 * Turns raw bytes read from the reader into message objects, choosing the class by the first byte,
 * which is the message type.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import jp.co.beltelio.xcp.jniusb.JNIUSBException;

public class CCIDMessageFactory 
{
	private CCIDMessageFactory() {
		//not use
	}
	
	public static BulkInMessage createBulkInMessage(byte[] msg) {
		// msg must hold at least one byte; bulk-in types other than data block, slot status and
		// parameters are not handled.
		switch (msg[0]) {
			case BulkInMessage.RDR_TO_PC_DATABLOCK : {
				return new RDRToPCDataBlockMessage(msg);
			}
			case BulkInMessage.RDR_TO_PC_SLOTSTATUS : {
				return new RDRToPCSlotStatusMessage(msg);
			}
			case BulkInMessage.RDR_TO_PC_PARAMETERS : {
				return new RDRToPCParameters(msg);
			}
			default : {
				Utility.notImplementedThrowException();
				// null is returned only if the call above returns normally.
				return null;
			}
		}
	}
	
	/**
	 * Type 0x00 is raised as USB error -110, and 0x51 as an unchecked CCIDHardwareError. Any other
	 * unknown type goes to notImplementedThrowException.
	 */
	public static InterruptInMessage createInterruptInMessage(byte[] msg) throws JNIUSBException {
		switch (msg[0]) {
			case InterruptInMessage.RDR_TO_PC_NOTIFYSLOTCHANGE	: {
				return new RDRToPCNotifySlotChange(msg);
			}	
			case (byte) 0x00:
				// receiveInterruptMessage in CCIDMessageSender turns errno -110 into
				// RequestTimeoutException, so a zero type byte is reported as a timeout.
				throw new JNIUSBException("createInterruptInMessage -> UNKNOWN..msg:" + msg[0], -110);
			case InterruptInMessage.RDR_TO_PC_HARDWAREERROR:
				Utility.warning("createInterruptInMessage -> RDR_TO_PC_HARDWAREERROR");
				throw new CCIDHardwareError(msg);
			default : {
				Utility.warning("createInterruptInMessage -> DEFAULT..msg:" + msg[0]);
				Utility.notImplementedThrowException();
				return null;
			}
		}
	}
}
