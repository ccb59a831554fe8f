package jp.co.beltelio.xcp.jniusb;

/**
 * Stand-in for the device's USB library: the list of devices it searches for, of a fixed size.
 * Only the number of entries is kept (see USBSearchDevice).
 */
public class USBSearchDeviceList {

    private static final int MAX = 32;

    private static int count;

    public static synchronized void addDevice(USBSearchDevice device) throws JNIUSBException {
        if (count >= MAX) {
            throw new JNIUSBException("search list full");
        }
        count++;
    }

    public static synchronized int getDeviceNum() {
        return count;
    }

    public static int getDeviceMaxNum() {
        return MAX;
    }
}
