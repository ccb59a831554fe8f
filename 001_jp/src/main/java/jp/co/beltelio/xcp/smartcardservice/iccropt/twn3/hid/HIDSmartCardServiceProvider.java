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

    /**
     * Shared by all provider instances once the first constructor has resolved it.
     */
    static Class factorySpiClass; // Class object for SmartCardService factory
    // SPI

    public HIDSmartCardServiceProvider() {
        super(NAME, VERSION, INFO);
        // The factory class is looked up by name once and then reused. If it is absent, an Error
        // is thrown rather than a checked exception.
        Class clazz = factorySpiClass;
        if (clazz == null) {
            try {
                clazz = Class
                        .forName("jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid.HIDSmartCardServiceFactorySpi");
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
            factorySpiClass = clazz;
        }
        // KEY is "SmartCardServiceFactory." plus TYPE, which matches the service type and name
        // that getService requests.
        put(KEY, clazz.getName());
    }

    public boolean isAccept(Card card) {
        return card instanceof HIDCard;
    }

    /**
     * Returns null for any card that is not an HIDCard, including null.
     */
    public jp.co.beltelio.xcp.java.security.Provider.Service getService(Card card) {
        if (isAccept(card)) {
            return jp.co.beltelio.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory", TYPE);
        }
        return null;
    }
}
