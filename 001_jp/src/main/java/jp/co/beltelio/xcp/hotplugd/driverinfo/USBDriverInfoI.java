/*
 * Driver row that matches when the IDs agree and at least one interface setting has the row's
 * class triple.
 */
package jp.co.beltelio.xcp.hotplugd.driverinfo;

import java.util.Properties;

import jp.co.beltelio.xcp.hotplugd.usbdata.UsbDeviceDescriptor;

/**
 * A driver row by interface class (InterfaceClass / InterfaceSubClass / InterfaceProtocol, with
 * optional VendorID / ProductID): matches a device with one such interface.
 */
public class USBDriverInfoI extends USBDriverInfo {

    public USBDriverInfoI(Properties p, String service, int index)
            throws USBDriverInfoException {
        super(p, service, index, "InterfaceClass", "InterfaceSubClass", "InterfaceProtocol");
    }

    public boolean regist(USBDriverRegistry registry) throws USBRegistrationException {
        return registry.bind(this);
    }

    public boolean match(UsbDeviceDescriptor desc) {
        // IDs are checked first, so a vendor or product mismatch skips the interface scan.
        if (!matchesIds(desc)) {
            return false;
        }
        // A device with no interfaces never matches. With row class 0x0b and interfaces of class
        // 0x03 and 0x0b, the second interface succeeds.
        for (int i = 0; i < desc.getNumInterfaces(); i++) {
            if (matches(klass, desc.getInterfaceClass(i))
                    && matches(subclass, desc.getInterfaceSubClass(i))
                    && matches(protocol, desc.getInterfaceProtocol(i))) {
                return true;
            }
        }
        return false;
    }
}
