package jp.co.beltelio.xcp.jniusb;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's USB library: the list of devices it searches for, of a fixed size.
 */
public class USBSearchDeviceList {

    private static final int MAX = 32;

    private static final List devices = new ArrayList();

    public static synchronized void addDevice(USBSearchDevice device) throws JNIUSBException {
        if (devices.size() >= MAX) {
            throw new JNIUSBException("search list full");
        }
        devices.add(device);
    }

    public static synchronized int getDeviceNum() {
        return devices.size();
    }

    public static int getDeviceMaxNum() {
        return MAX;
    }
}
