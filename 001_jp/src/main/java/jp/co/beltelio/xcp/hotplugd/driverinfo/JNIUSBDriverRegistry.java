/*
 * Binds driver match criteria into the native USB search-device list. Each bind overload builds a
 * USBSearchDevice and adds it through USBSearchDeviceList, turning a JNIUSBException into a
 * USBRegistrationException. Sizes are read directly from that native list, so they count every
 * entry it holds, not only those added here.
 */
package jp.co.beltelio.xcp.hotplugd.driverinfo;

import jp.co.beltelio.xcp.jniusb.JNIUSBException;
import jp.co.beltelio.xcp.jniusb.USBSearchDevice;
import jp.co.beltelio.xcp.jniusb.USBSearchDeviceList;

public class JNIUSBDriverRegistry implements USBDriverRegistry {
    /**
     * 0xffff is passed as the last constructor argument of every search entry, and as the protocol
     * for vendor-specific entries.
     */
    private static int NOTIFY_ALL = 0xffff;
    private static int UNSPECIFIED = 0x00;
    private static int VENDOR_SPECIFIC = 0xff;

    /*
    (non-Javadoc)
    @see jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverRegistry#bind(jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoD)
     */
    public boolean bind(USBDriverInfoD driver) throws USBRegistrationException {
       // The device-specific and interface-specific overloads build identical entries; they differ
       // only in which info type supplies class, subclass, protocol, vendor and product.
       USBSearchDevice device = new USBSearchDevice(driver.getKlass(),
                                      driver.getSubclass(),
                                      driver.getProtocol(),
                                      driver.getIdVendor(),
                                      driver.getIdProduct(),
                                      NOTIFY_ALL);
        try {
            USBSearchDeviceList.addDevice(device);
            // Success returns true, and failure throws rather than returning false.
            return true;
        } catch (JNIUSBException e) {
            throw new USBRegistrationException(e);
        }
    }

    /*
     (non-Javadoc)
     @see jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverRegistry#bind(jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoI)
     */
    public boolean bind(USBDriverInfoI driver) throws USBRegistrationException {
        USBSearchDevice device = new USBSearchDevice(driver.getKlass(),
                                      driver.getSubclass(),
                                      driver.getProtocol(),
                                      driver.getIdVendor(),
                                      driver.getIdProduct(),
                                      NOTIFY_ALL);
        try {
            USBSearchDeviceList.addDevice(device);
            return true;
        } catch (JNIUSBException e) {
            throw new USBRegistrationException(e);
        }
    }

    /* 
     (non-Javadoc)
     @see jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverRegistry#bind(jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoV)
     */
    public boolean bind(USBDriverInfoV driver) throws USBRegistrationException {
        // A vendor-specific entry takes only vendor and product from the driver; class is fixed at
        // 0xff, subclass at 0x00 and protocol at 0xffff.
        USBSearchDevice device = new USBSearchDevice(VENDOR_SPECIFIC,
        		                                     UNSPECIFIED,
        		                                     NOTIFY_ALL,
        		                                  driver.getIdVendor(),
        		                                  driver.getIdProduct(),
                                                     NOTIFY_ALL);
        try {
            USBSearchDeviceList.addDevice(device);
            return true;
        } catch (JNIUSBException e) {
            throw new USBRegistrationException(e);
        }
    }

    /*
     (non-Javadoc)
     @see jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverRegistry#getCurrentSize()
     */
    public int getCurrentSize() {
        // The count comes from the native list, so it includes entries added by any other caller.
        return USBSearchDeviceList.getDeviceNum();
    }

    /* 
     (non-Javadoc)
     @see jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverRegistry#getMaxSize()
     */
    public int getMaxSize() {
        // The native list's capacity is reported as is.
        return USBSearchDeviceList.getDeviceMaxNum();
    }
}
