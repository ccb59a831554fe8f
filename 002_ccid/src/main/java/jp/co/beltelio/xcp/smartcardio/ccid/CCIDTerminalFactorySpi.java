/*
 * Terminal factory SPI that keeps a single CardTerminals instance, fixed at construction and
 * returned by engineTerminals.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;
import jp.co.beltelio.xcp.smartcardio.TerminalFactorySpi;

public class CCIDTerminalFactorySpi extends TerminalFactorySpi 
{
	private final Object parameter;
	private final CardTerminals terminals;
	
	public CCIDTerminalFactorySpi(Object parameter) 
	{
		Utility.trace();
		
		this.parameter = parameter;
		// A CardTerminals parameter is used as is, and a USBDeviceInfo is passed to
		// CCIDCardTerminals. Anything else, null included since instanceof is false for null, gets
		// the no-argument CCIDCardTerminals.
		this.terminals = (parameter instanceof CardTerminals)
			? (CardTerminals)parameter
			: (parameter instanceof USBDeviceInfo) 
				? new CCIDCardTerminals((USBDeviceInfo)parameter)
				: new CCIDCardTerminals();
	}

	protected CardTerminals engineTerminals() 
	{
		Utility.trace();
		return terminals;
	}
	
	public String toString() 
	{
		return new StringBuffer()
			.append(Utility.tosHeader(this))
			.append("terminals: ").append(terminals)
			.toString();
	}
}
