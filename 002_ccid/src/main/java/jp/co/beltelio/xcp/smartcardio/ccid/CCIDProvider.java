/*
 * JCA provider that registers CCIDTerminalFactorySpi under TerminalFactory.CCID and publishes a
 * table of known readers as indexed properties. Each entry N has FriendlyName.N, Type.N,
 * VendorID.N and ProductID.N. Most entries also have either InterfaceClass.N or the trio
 * DeviceClass.N, DeviceSubClass.N and DeviceProtocol.N; entry 1 has neither. getProperty logs each
 * lookup.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.security.Provider;

public class CCIDProvider extends Provider 
{
	private static final long serialVersionUID = -6558862789385703803L;
		
	private static final String NAME = "CCID Terminal Provider";
	private static final double VERSION = 1.0D;
	private static final String INFO = "Card Reader Plugin for CCID";

	public static final String TYPE = "CCID";
	
	/**
	 * The full key is TerminalFactory.CCID; the indexed entries below add .Attribute.N to it.
	 */
	private static final String KEY = "TerminalFactory." + TYPE;
	/**
	 * Stored as a class-name string, since Provider entries map a service to the name of its
	 * implementation class.
	 */
	private static final String VALUE = CCIDTerminalFactorySpi.class.getName();

	
	public CCIDProvider() 
	{
		super(NAME, VERSION, INFO);

		// Maps the TerminalFactory type to the SPI class; the remaining puts only add descriptive
		// data about readers.
		put(KEY, VALUE);
		// TerminalFactory.CCID.FriendlyName.0 = Panasonic ZU-9PS
		put(KEY+".FriendlyName.0", "Panasonic ZU-9PS");
		// All values are strings holding hex, so whoever reads these properties must parse them;
		// 0x0b here equals the 0x000b that entries 4 to 7 write.
		put(KEY+".InterfaceClass.0", "0x0b");
		put(KEY+".Type.0", "Contact");
		put(KEY+".VendorID.0", "0x04da");
		put(KEY+".ProductID.0", "0x117a");
		
		// TerminalFactory.CCID.FriendlyName.1 = NTT-Com
		put(KEY+".FriendlyName.1", "NTT-Com");
		// Entry 1 has neither InterfaceClass nor DeviceClass keys.
		put(KEY+".Type.1", "Contact");
		put(KEY+".VendorID.1", "0x04e6");
		put(KEY+".ProductID.1", "0x511a");
		
		// TerminalFactory.CCID.FriendlyName.2 = GemPC
		put(KEY+".FriendlyName.2", "GemPC");
		put(KEY+".InterfaceClass.2", "0x0b");
		put(KEY+".Type.2", "Contact");
		put(KEY+".VendorID.2", "0x08e6");
		put(KEY+".ProductID.2", "0x3437");
		
		// TerminalFactory.CCID.FriendlyName.3 = OMNIKEY 3x21(0x3021)
		put(KEY+".FriendlyName.3", "OMNIKEY 3x21(0x3021)");
		put(KEY+".InterfaceClass.3", "0x0b");
		put(KEY+".Type.3", "Contact");
		put(KEY+".VendorID.3", "0x076b");
		put(KEY+".ProductID.3", "0x3021");
		
		// TerminalFactory.CCID.FriendlyName.4 = SCM Micro Systems SCR3310 ver 2.0
		put(KEY+".FriendlyName.4", "SCM Micro Systems SCR3310 ver 2.0");
		put(KEY+".Type.4", "Contact");
		// Entries 4 to 7 describe the class with device-level keys in four hex digits instead of
		// InterfaceClass.
		put(KEY+".DeviceClass.4", "0x000b");
		put(KEY+".DeviceSubClass.4", "0x0000");
		put(KEY+".DeviceProtocol.4", "0x0000");
		
		// Vendor 0x04e6 is shared by entries 1, 4, 5 and 7; only ProductID tells them apart.
		put(KEY+".VendorID.4", "0x04e6");
		put(KEY+".ProductID.4", "0x5116");
		
		// TerminalFactory.CCID.FriendlyName.5 = SCM Micro Systems SCR331
		put(KEY+".FriendlyName.5", "SCM Micro Systems SCR331");
		put(KEY+".Type.5", "Contact");
		put(KEY+".DeviceClass.5", "0x000b");
		put(KEY+".DeviceSubClass.5", "0x0000");
		put(KEY+".DeviceProtocol.5", "0x0000");
		
		put(KEY+".VendorID.5", "0x04e6");
		put(KEY+".ProductID.5", "0xe001");
		
		// TerminalFactory.CCID.FriendlyName.6 = ACS ACR38
		put(KEY+".FriendlyName.6", "ACS ACR38");
		put(KEY+".Type.6", "Contact");
		put(KEY+".DeviceClass.6", "0x000b");
		put(KEY+".DeviceSubClass.6", "0x0000");
		put(KEY+".DeviceProtocol.6", "0x0000");
		
		put(KEY+".VendorID.6", "0x072f");
		put(KEY+".ProductID.6", "0x90cc");
		
		// TerminalFactory.CCID.FriendlyName.7 = SCM Micro Systems CLOUD 2700 R
		put(KEY+".FriendlyName.7", "SCM Micro Systems CLOUD 2700 R");
		put(KEY+".Type.7", "Contact");
		put(KEY+".DeviceClass.7", "0x000b");
		put(KEY+".DeviceSubClass.7", "0x0000");
		put(KEY+".DeviceProtocol.7", "0x0000");
		
		put(KEY+".VendorID.7", "0x04e6");
		put(KEY+".ProductID.7", "0x5810");
		
		// TerminalFactory.CCID.FriendlyName.8 = OMNIKEY 3x21(0x3022)
		put(KEY+".FriendlyName.8", "OMNIKEY 3x21(0x3022)");
		put(KEY+".InterfaceClass.8", "0x0b");
		put(KEY+".Type.8", "Contact");
		put(KEY+".VendorID.8", "0x076b");
		put(KEY+".ProductID.8", "0x3022");
		
		// TerminalFactory.CCID.FriendlyName.9 = OMNIKEY 3x21(0x3031)
		put(KEY+".FriendlyName.9", "OMNIKEY 3x21(0x3031)");
		put(KEY+".InterfaceClass.9", "0x0b");
		put(KEY+".Type.9", "Contact");
		put(KEY+".VendorID.9", "0x076b");
		put(KEY+".ProductID.9", "0x3031");
		
		// TerminalFactory.CCID.FriendlyName.10 = CCID Card Reader
		put(KEY+".FriendlyName.10", "CCID Card Reader");
		put(KEY+".InterfaceClass.10", "0x0b");
		put(KEY+".Type.10", "Contact");
		put(KEY+".VendorID.10", "0xffff");
		// Indices run from 0 to 10 with no gaps.
		put(KEY+".ProductID.10", "0x0b");

		Utility.trace();
	}
	
	
	public String getProperty(String key) 
	{
		Utility.trace();
		// Properties.getProperty gives null for a missing key, and that null is logged and
		// returned as is.
		String result = super.getProperty(key);
		Utility.debug(key + " = " + result);
		return result;
	}
	
	public String toString()
	{
		// Shows only the constants, not the table of readers.
		return new StringBuffer()
			.append(Utility.tosHeader(this))
			.append("NAME: ").append(NAME)
			.append(", ")
			.append("KEY: ").append(KEY)
			.append(", ")
			.append("VALUE: ").append(VALUE)
			.toString();
	}
}
