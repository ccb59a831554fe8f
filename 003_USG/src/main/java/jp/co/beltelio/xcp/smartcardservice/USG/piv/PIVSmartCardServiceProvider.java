/*
 * Registers the PIV service factory and decides which cards it serves. The default constructor
 * maps the key SmartCardServiceFactory.PIVCard to the factory SPI's class name. getService offers
 * a service only to a card whose ATR exactly matches one of the two listed ATRs.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceProvider;

public class PIVSmartCardServiceProvider extends SmartCardServiceProvider {
	private static final long serialVersionUID = -273900135450469721L;

	public static final String TYPE = "PIVCard";
	public static final String KEY = "SmartCardServiceFactory." + TYPE;

	public static final String NAME = "PIV Smartcard Service";
	public static final double VERSION = 1.0D;
	public static final String INFO = "PIVCard provider for smartcardservice";
	public static final byte[][] ATRs = {
		{
				(byte)0x3B, (byte)0xDB, (byte)0x96, 0x00,
				(byte)0x81, (byte)0xB1, (byte)0xFE,
				0x45, 0x1F, 0x03, (byte)0x80,
				(byte)0xF9, (byte)0xA0, 0x00, 0x00,
				0x03, 0x08, 0x00, 0x00,
				0x10, 0x00, (byte)0x18
		},
		{
				(byte)0x3B, (byte)0xDF, (byte)0x96, 0x00,
				(byte)0x81, (byte)0xB1, (byte)0xFE,
				0x45, 0x1F, (byte)0x83, (byte)0x80,
				0x73, (byte)0xCC, (byte)0x91,(byte) 0xCB,
				(byte)0xF9, (byte)0xA0, 0x00, 0x00,
				0x03, 0x08, 0x00, 0x00,
				0x10, 0x00, (byte)0x79
		}
		};


	public PIVSmartCardServiceProvider() {
		super(NAME, VERSION, INFO);
		put(KEY, PIVSmartCardServiceFactorySpi.class.getName());
	}

	/**
	 * Lets a caller register another key and factory class under its own name, version and info.
	 */
	public PIVSmartCardServiceProvider(String name, double version, String info, String key, String factoryClass) {
		super(name, version, info);
		put(key, factoryClass);
	}

	/**
	 * Compares whole arrays, so a card ATR that differs from both entries in any byte or in length
	 * is refused.
	 */
	public boolean isAccept(Card card) {
		System.out.println("[PIVSmartCardServiceProvider.isAccept]");
		byte[] cardATR = card.getATR().getBytes();
		for(int i=0; i < ATRs.length; i++) {
			byte[] knownATR = ATRs[i];
			if(Arrays.equals(knownATR, cardATR) )
				return true;
		}
		return false;
	}

	public jp.co.beltelio.xcp.java.security.Provider.Service getService(Card card) {
		if(isAccept(card)) {
			return jp.co.beltelio.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory", TYPE);
		}
		// Null signals that this provider does not handle the card.
		return null;
	}
}
