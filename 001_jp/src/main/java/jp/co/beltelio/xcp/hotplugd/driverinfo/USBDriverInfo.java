package jp.co.beltelio.xcp.hotplugd.driverinfo;

import java.util.Properties;

import jp.co.beltelio.xcp.hotplugd.usbdata.UsbDeviceDescriptor;

/**
 * One USB driver row of a provider: the rows "TerminalFactory.&lt;service&gt;.&lt;key&gt;.&lt;n&gt;" of
 * one index n. Values are numbers ("0x0b", "0x04e6"); an absent value is ANY and matches any
 * device. Two rows are equal when kind and values are, whatever their service.
 */
public abstract class USBDriverInfo {

    /** Value of an absent key: matches anything (as in USBSearchDevice). */
    public static final int ANY = 0xffff;

    private final String service;

    private final int index;

    protected final int klass;

    protected final int subclass;

    protected final int protocol;

    protected final int idVendor;

    protected final int idProduct;

    /**
     * Reads the row of the given index; classKey etc. are the key names of the class triple,
     * null for none.
     */
    USBDriverInfo(Properties p, String service, int index, String classKey,
            String subclassKey, String protocolKey) throws USBDriverInfoException {
        this.service = service;
        this.index = index;
        String base = "TerminalFactory." + service + ".";
        klass = read(p, base, classKey, index);
        subclass = read(p, base, subclassKey, index);
        protocol = read(p, base, protocolKey, index);
        idVendor = read(p, base, "VendorID", index);
        idProduct = read(p, base, "ProductID", index);
    }

    private static int read(Properties p, String base, String key, int index)
            throws USBDriverInfoException {
        if (key == null) {
            return ANY;
        }
        String value = p.getProperty(base + key + "." + index);
        if (value == null) {
            return ANY;
        }
        try {
            return Integer.decode(value.trim()).intValue();
        } catch (NumberFormatException e) {
            throw new USBDriverInfoException("invalid value " + base + key + "." + index
                    + "=" + value);
        }
    }

    /**
     * Binds this row in the registry.
     */
    public abstract boolean regist(USBDriverRegistry registry) throws USBRegistrationException;

    /**
     * @return true if the device is one this row drives
     */
    public abstract boolean match(UsbDeviceDescriptor desc);

    /**
     * @return the TerminalFactory type that drives the device, e.g. "CCID"
     */
    public String getService() {
        return service;
    }

    public int getKlass() {
        return klass;
    }

    public int getSubclass() {
        return subclass;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getIdVendor() {
        return idVendor;
    }

    public int getIdProduct() {
        return idProduct;
    }

    static boolean matches(int expected, int actual) {
        return expected == ANY || expected == actual;
    }

    boolean matchesIds(UsbDeviceDescriptor desc) {
        return matches(idVendor, desc.getIdVendor()) && matches(idProduct, desc.getIdProduct());
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        USBDriverInfo d = (USBDriverInfo) o;
        return klass == d.klass && subclass == d.subclass
                && protocol == d.protocol && idVendor == d.idVendor && idProduct == d.idProduct;
    }

    public int hashCode() {
        return (idVendor << 16) ^ idProduct ^ (klass << 8);
    }

    public String toString() {
        return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + "["
                + service + "." + index + " class=0x" + Integer.toHexString(klass)
                + "/0x" + Integer.toHexString(subclass) + "/0x" + Integer.toHexString(protocol)
                + " vid=0x" + Integer.toHexString(idVendor) + " pid=0x"
                + Integer.toHexString(idProduct) + "]";
    }
}
