package jp.co.beltelio.xcp.jniusb;

import java.util.ArrayList;

/**
 * Stand-in for the device's USB library: a configuration descriptor and its interfaces.
 */
public class USBConfigDescriptor {

    private final USBDeviceInfo device;
    final ArrayList interfaces = new ArrayList();

    public USBConfigDescriptor(USBDeviceInfo device) {
        this.device = device;
    }

    /** ArrayList of USBInterfaceInfo. */
    public ArrayList getInterfaces() {
        return interfaces;
    }

    public USBDeviceInfo getDevice() {
        return device;
    }
}
