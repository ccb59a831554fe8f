/*
 * Registers the HID service factory's class name under a fixed key and serves HID cards only:
 * isAccept tests the card's type, and getService builds a "SmartCardServiceFactory" service of
 * type "HID" for an accepted card and returns null for any other card.
 */
package jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDCard;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceProvider;

public class HIDSmartCardServiceProvider extends SmartCardServiceProvider {
    private static final long serialVersionUID = 6011488570847942913L;

    public static final String TYPE = "HID";
    public static final String KEY = "SmartCardServiceFactory.HID";
    public static final String NAME = "HIDSmartCardService";
    public static final double VERSION = 1.0;
    public static final String INFO = "HID provider for SmartCardService";

    public HIDSmartCardServiceProvider() {
        super(NAME, VERSION, INFO);
        // KEY is mapped to the factory's class name as a string, not to a factory instance.
        put(KEY, HIDSmartCardServiceFactorySpi.class.getName());
    }

    public boolean isAccept(Card card) {
        return card instanceof HIDCard;
    }

    public jp.co.beltelio.xcp.java.security.Provider.Service getService(Card card) {
        if (isAccept(card)) {
            return jp.co.beltelio.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory", TYPE);
        }
        return null;
    }
}
