/*
 * Registers a Java security provider whose TerminalFactory.CCIDContactless service is implemented
 * by CCIDTerminalFactorySpi. Besides that mapping it stores property entries for three readers,
 * each keyed by the service name, an attribute and a numeric index. The entries give friendly
 * name, type, USB vendor and product ids and, for two of the readers, the interface class.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.security.Provider;

public class CCIDContactlessProvider extends Provider {

    private static final long serialVersionUID = -6558862789385703803L;
    private static final String NAME = "jp.co.beltelio.jsca.Provider";
    private static final double VERSION = 1.0D;
    private static final String INFO = "Smart Card Exsample";
    /**
     * Service type name; KEY is this name with the TerminalFactory. prefix.
     */
    public static final String TYPE = "CCIDContactless";
    private static final String KEY = "TerminalFactory.CCIDContactless";
    private static final String VALUE = CCIDTerminalFactorySpi.class.getName();

    public CCIDContactlessProvider(){
        super(NAME, VERSION, INFO);
        put(KEY, VALUE);
        
        // The trailing numbers give each attribute's position within a reader entry; entry 1 skips
        // position 1, so it has no InterfaceClass property.
        put("TerminalFactory.CCIDContactless.FriendlyName.0", "Panasonic ZU-9PS");  //  0
        put("TerminalFactory.CCIDContactless.InterfaceClass.0", "0x0b");            //  1
        put("TerminalFactory.CCIDContactless.Type.0", "Contactless");               //  2
        put("TerminalFactory.CCIDContactless.VendorID.0", "0x04da");                //  3
        put("TerminalFactory.CCIDContactless.ProductID.0", "0x117a");               //  4
        
        put("TerminalFactory.CCIDContactless.FriendlyName.1", "NTT-Com");            //  0
        put("TerminalFactory.CCIDContactless.Type.1", "Contactless");               //  2
        put("TerminalFactory.CCIDContactless.VendorID.1", "0x04e6");                //  3
        put("TerminalFactory.CCIDContactless.ProductID.1", "0x511a");               //  4

        put("TerminalFactory.CCIDContactless.FriendlyName.2", "GemPC");             //  0
        put("TerminalFactory.CCIDContactless.InterfaceClass.2", "0x0b");            //  1
        put("TerminalFactory.CCIDContactless.Type.2", "Contactless");               //  2
        put("TerminalFactory.CCIDContactless.VendorID.2", "0x08e6");                //  3
        put("TerminalFactory.CCIDContactless.ProductID.2", "0x3437");               //  4
        
        Utility.trace();
    }

    public String getProperty(String key) {
        Utility.trace();
        // Lookups go through Provider.getProperty, so a missing key yields null.
        return super.getProperty(key);
    }
    
    public String toString() {
        return Utility.tosHeader(this) + "NAME: " + NAME + ", " + "KEY: " + KEY + ", " + "VALUE: " + VALUE;
    }

}
