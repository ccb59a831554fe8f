/*
 * Driver row matched on vendor and product IDs only.
 */
package jp.co.beltelio.xcp.hotplugd.driverinfo;

import java.util.Properties;

import jp.co.beltelio.xcp.hotplugd.usbdata.UsbDeviceDescriptor;

/**
 * A driver row by vendor and product (VendorID / ProductID).
 */
public class USBDriverInfoV extends USBDriverInfo {

    public USBDriverInfoV(Properties p, String service, int index)
            throws USBDriverInfoException {
        // Null key names make the superclass set all three class fields to ANY.
        super(p, service, index, null, null, null);
    }

    public boolean regist(USBDriverRegistry registry) throws USBRegistrationException {
        return registry.bind(this);
    }

    /**
     * With neither ID given, the row matches every device.
     */
    public boolean match(UsbDeviceDescriptor desc) {
        return matchesIds(desc);
    }
}
