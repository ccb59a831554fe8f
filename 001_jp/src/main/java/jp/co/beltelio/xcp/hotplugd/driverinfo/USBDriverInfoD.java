/*
 * Driver row matched on the device-level class triple and on vendor and product IDs.
 */
package jp.co.beltelio.xcp.hotplugd.driverinfo;

import java.util.Properties;

import jp.co.beltelio.xcp.hotplugd.usbdata.UsbDeviceDescriptor;

/**
 * A driver row by device class (DeviceClass / DeviceSubClass / DeviceProtocol, with optional
 * VendorID / ProductID).
 */
public class USBDriverInfoD extends USBDriverInfo {

    public USBDriverInfoD(Properties p, String service, int index)
            throws USBDriverInfoException {
        super(p, service, index, "DeviceClass", "DeviceSubClass", "DeviceProtocol");
    }

    public boolean regist(USBDriverRegistry registry) throws USBRegistrationException {
        return registry.bind(this);
    }

    /**
     * Each field must equal the device's value or be ANY. For example, class 0x0b with every other
     * key absent matches any device whose device class is 0x0b.
     */
    public boolean match(UsbDeviceDescriptor desc) {
        return matches(klass, desc.getDeviceClass()) && matches(subclass, desc.getDeviceSubClass())
                && matches(protocol, desc.getDeviceProtocol()) && matchesIds(desc);
    }
}
