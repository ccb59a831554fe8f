package jp.co.beltelio.xcp.jniusb;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the device's USB library: its entry point. The bus is simulated: see
 * SimulatedBus, fed by the file named by the system property xcp.usb.bus.
 */
public class USBCore {

    /** List of USBBusInfo. */
    public static List getBusses() {
        return SimulatedBus.getBusses();
    }

    /** The first device on any bus with these IDs, or null. */
    public static USBDeviceInfo findDevice(int idVendor, int idProduct) throws JNIUSBException {
        for (Iterator b = getBusses().iterator(); b.hasNext();) {
            USBBusInfo bus = (USBBusInfo) b.next();
            for (Iterator d = bus.getDevices().iterator(); d.hasNext();) {
                USBDeviceInfo info = (USBDeviceInfo) d.next();
                if (info.getDescriptor().getIdVendor() == idVendor
                        && info.getDescriptor().getIdProduct() == idProduct) {
                    return info;
                }
            }
        }
        return null;
    }
}
