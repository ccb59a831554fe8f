/*
 * Adapts the USB library's device descriptor to the view that driver rows match against. The IDs
 * and the device class triple are read from the wrapped descriptor on each call. The interface
 * list is built once, in the constructor: it finds the matching device on the bus and flattens the
 * alternate settings of every configuration and interface into one list, so later bus changes do
 * not alter it.
 */
package jp.co.beltelio.xcp.hotplugd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.beltelio.xcp.hotplugd.usbdata.UsbDeviceDescriptor;
import jp.co.beltelio.xcp.jniusb.USBBusInfo;
import jp.co.beltelio.xcp.jniusb.USBConfigDescriptor;
import jp.co.beltelio.xcp.jniusb.USBCore;
import jp.co.beltelio.xcp.jniusb.USBDeviceDescriptor;
import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.jniusb.USBInterfaceDescriptor;
import jp.co.beltelio.xcp.jniusb.USBInterfaceInfo;

/**
 * The USB library's device descriptor as the driver rows read it. The interface classes are
 * those of the device on the bus with this descriptor's IDs and device class (the library's
 * device descriptor does not hold them): every alternate setting of every configuration.
 */
public class JNIUsbDeviceDescriptor implements UsbDeviceDescriptor {

    private final USBDeviceDescriptor desc;

    /** USBInterfaceDescriptor of the device's interfaces. */
    private final List interfaces = new ArrayList();

    public JNIUsbDeviceDescriptor(USBDeviceDescriptor desc) {
        this.desc = desc;
        // When no bus device matches, the list stays empty, so getNumInterfaces returns 0 and no
        // interface-class row can match this device.
        USBDeviceInfo info = findDevice(desc);
        if (info != null) {
            for (Iterator c = info.getConfigurations().iterator(); c.hasNext();) {
                USBConfigDescriptor config = (USBConfigDescriptor) c.next();
                for (Iterator i = config.getInterfaces().iterator(); i.hasNext();) {
                    // Every alternate setting is added, so one interface with two settings takes
                    // two index slots.
                    interfaces.addAll(((USBInterfaceInfo) i.next()).getAltsettings());
                }
            }
        }
    }

    private static USBDeviceInfo findDevice(USBDeviceDescriptor desc) {
        for (Iterator b = USBCore.getBusses().iterator(); b.hasNext();) {
            for (Iterator d = ((USBBusInfo) b.next()).getDevices().iterator(); d.hasNext();) {
                USBDeviceInfo info = (USBDeviceInfo) d.next();
                USBDeviceDescriptor other = info.getDescriptor();
                // The same descriptor object matches at once. Otherwise all five ID and class
                // fields must agree, and the first such device found across the buses is used.
                if (other == desc || other.getIdVendor() == desc.getIdVendor()
                        && other.getIdProduct() == desc.getIdProduct()
                        && other.getBDeviceClass() == desc.getBDeviceClass()
                        && other.getBDeviceSubClass() == desc.getBDeviceSubClass()
                        && other.getBDeviceProtocol() == desc.getBDeviceProtocol()) {
                    return info;
                }
            }
        }
        return null;
    }

    public int getIdVendor() {
        return desc.getIdVendor();
    }

    public int getIdProduct() {
        return desc.getIdProduct();
    }

    public int getDeviceClass() {
        return desc.getBDeviceClass();
    }

    public int getDeviceSubClass() {
        return desc.getBDeviceSubClass();
    }

    public int getDeviceProtocol() {
        return desc.getBDeviceProtocol();
    }

    public int getNumInterfaces() {
        return interfaces.size();
    }

    /**
     * index must lie in 0..getNumInterfaces()-1; any other value makes the list throw
     * IndexOutOfBoundsException.
     */
    public int getInterfaceClass(int index) {
        return ((USBInterfaceDescriptor) interfaces.get(index)).getBInterfaceClass();
    }

    public int getInterfaceSubClass(int index) {
        return ((USBInterfaceDescriptor) interfaces.get(index)).getBInterfaceSubClass();
    }

    public int getInterfaceProtocol(int index) {
        return ((USBInterfaceDescriptor) interfaces.get(index)).getBInterfaceProtocol();
    }
}
