/*
 * Carries CCID messages over a reader's USB interface. The constructor finds the bulk-out, bulk-in
 * and optional interrupt-in endpoints, and it sizes read buffers from the interface descriptor.
 * send writes a request, then reads responses until one whose status does not ask for more time
 * arrives, and checks that response against the request. receiveInterruptMessage reads a notice,
 * or emulates one when there is no interrupt endpoint. JNI errors become CCIDException, except
 * errno -110 on interrupt reads, which becomes RequestTimeoutException.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.beltelio.xcp.jniusb.JNIUSBException;
import jp.co.beltelio.xcp.jniusb.USBEndpoint;
import jp.co.beltelio.xcp.jniusb.USBEndpointDescriptor;
import jp.co.beltelio.xcp.jniusb.USBInterface;

public class CCIDMessageSender 
{
	/**
	 * Milliseconds, used for bulk writes and reads; interrupt reads pass no timeout here.
	 */
	private static final int TIMEOUT = 30000; // 30sec
	private static final int ATTRIBUTE_BULK = 2;
	private static final int ATTRIBUTE_INTERRUPT = 3;
	private static final int DIRECTION_MASK = 0x80;
	private static final int DIRECTION_OUT = 0x00;
	private static final int DIRECTION_IN = 0x80;
	
	private final ArrayList endpoints;
	private final USBEndpoint epBulkOut;
	private final USBEndpoint epBulkIn;
	/**
	 * Not final because the catch below may set it to null; null selects emulation.
	 */
	private USBEndpoint epInterruptIn;
	/**
	 * Length of every read buffer, taken from dwMaxCCIDMsgLength in the descriptor.
	 */
	private final int maxPacketSize;

	public CCIDMessageSender(USBInterface usbif) throws CCIDException 
	{
		// Must be set first, since getEndpoint searches this list.
		this.endpoints = usbif.getEndpoints();
		// A missing bulk endpoint is not caught, so construction fails.
		this.epBulkOut = getEndpoint(ATTRIBUTE_BULK, DIRECTION_OUT);
		this.epBulkIn = getEndpoint(ATTRIBUTE_BULK, DIRECTION_IN);
		 
		try {
			this.epInterruptIn = getEndpoint(ATTRIBUTE_INTERRUPT, DIRECTION_IN);
		}
		catch (EndpointNotFoundException e) {
			Utility.warning("Interrupt-IN Endpoint is not found. InterruptRead will be run by emulate mode.");
			this.epInterruptIn = null;
		}
		this.maxPacketSize = new SmartCardDescriptor(usbif.getDescriptor()).getDwMaxCCIDMsgLength();
		Utility.notice("CCIDMessage MaxPacketSize: " + maxPacketSize);
	}
	
	private USBEndpoint getEndpoint(final int attribute, final int direction)
	throws EndpointNotFoundException
	{
		for (Iterator it=endpoints.iterator(); it.hasNext(); ) {
			USBEndpoint ep = (USBEndpoint)it.next();
			USBEndpointDescriptor epDescriptor = ep.getDescriptor();
			// The first match wins. bmAttributes is compared whole, and bit 7 of the address gives
			// the direction, so 0x81 is IN and 0x02 is OUT.
			if (epDescriptor.getBmAttributes() == attribute &&
				(epDescriptor.getBEndpointAddress() & DIRECTION_MASK) == direction)
			{
				return ep;
			}
		}
		throw new EndpointNotFoundException(attribute, direction);
	}

	/**
	 * synchronized so that one write and its reads finish before another request starts on the
	 * shared bulk endpoints.
	 */
	public synchronized BulkInMessage send(BulkOutMessage req)
		throws CCIDException
	{
		Utility.trace();		
		try 
		{
			bulkWrite(req);
			// There is no retry limit: reads repeat for as long as the status asks for more time.
			for (;;) {
				BulkInMessage res = bulkRead(req);
				BulkInMessageStatus status = res.getStatus();
				if (!status.timeoutRequested()) {
					if (req.isValidMessage(res)) {
						return res;
					}
					else {
						throw new CCIDException(
							new StringBuffer()
							.append("BulkInMessage SanityCheck is failed.\n")
							.append("Request:").append(req.toString()).append("\n")
							.append("Response:").append(res.toString()).toString());
					}
				}
			}
		}
		catch (JNIUSBException e) 
		{
			try
			{
				// An errno of -110 here triggers one extra read into a scratch buffer whose
				// contents are dropped; the original error is still thrown.
				if(e.getErrNo() == -110) 
				{
					//bulkRead again
					Utility.warning("## bulkRead again");
					byte[] res = new byte[maxPacketSize];
					epBulkIn.bulkRead(res, 0);
				}
			}
			catch(JNIUSBException e1)
			{
				// A failure of that extra read is only printed.
				e1.printStackTrace();
			}
			Utility.warning("## CCIDMessageSender::send -->JNIUSBException --> CCIDException");
			throw new CCIDException(
				new StringBuffer()
				.append("Bulk I/O is failed. ")
				.append(e)
				.toString());
		}
	}
	
	private void bulkWrite(BulkOutMessage req) throws JNIUSBException 
	{
		Utility.trace();
		Utility.debug(Utility.btos(req.getBytes()));
		epBulkOut.bulkWrite(req.getBytes(), TIMEOUT);
	}

	private BulkInMessage bulkRead(BulkOutMessage req) throws JNIUSBException 
	{
		Utility.trace();
		byte[] res = new byte[maxPacketSize];
		// The whole buffer is parsed, whatever the read filled; bytes the read did not reach stay
		// zero.
		epBulkIn.bulkRead(res, TIMEOUT);
		Utility.debug(Utility.btos(res));
		return CCIDMessageFactory.createBulkInMessage(res);
	}
	
	public InterruptInMessage receiveInterruptMessage(int numberOfSlot) throws CCIDException, RequestTimeoutException 
	{
		Utility.trace();
		try {
			return (epInterruptIn == null)?
				emulateInterruptRead(numberOfSlot):
				interruptRead();
		}
		catch (JNIUSBException e) {
			// This also covers the -110 that CCIDMessageFactory raises for a zero type byte.
			if (e.getErrNo() == -110) {
				Utility.warning("## CCIDMessageSender::receiveInterruptMessage --> JNIUSBException.TIMEOUT");
				throw new RequestTimeoutException();
			}
			Utility.warning("## CCIDMessageSender::receiveInterruptMessage --> CCIDException");
			throw new CCIDException(new StringBuffer()
				.append("Interrupt I/O is failed. ")
				.append(e).toString());
		}
	}
	
	private InterruptInMessage interruptRead() throws JNIUSBException, CCIDException
	{
		Utility.trace();
		byte[] res = new byte[maxPacketSize];
		try 
		{
			epInterruptIn.interruptRead(res);
		}
		catch (JNIUSBException e) 
		{
			//interruptRead err
			Utility.warning("## CCIDMessageSender::interruptRead --> JNIUSBException");
			// A timeout (-110) goes on to receiveInterruptMessage, which waits again.
			if (e.getErrNo() == -110) {
				throw e;
			}
			Utility.notImplementedThrowException();
		}
		return CCIDMessageFactory.createInterruptInMessage(res);
	}
	
	private InterruptInMessage emulateInterruptRead(final int numberOfSlot) 
		throws CCIDException
	{
		Utility.trace();
		// Emulation hands this sender to an RDRToPCNotifySlotChange built for the given slot
		// count.
		return new RDRToPCNotifySlotChange(numberOfSlot).emulate(this);
	}
}
