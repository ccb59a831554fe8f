package jp.co.beltelio.xcp.jniusb;

/**
 * Stand-in for the device's USB library: an entry of the list of devices it searches for
 * (0xffff means any). The simulated bus reports every device, so the entry holds nothing.
 */
public class USBSearchDevice {

    public USBSearchDevice(int klass, int subclass, int protocol, int idVendor, int idProduct,
            int notify) {
    }
}
