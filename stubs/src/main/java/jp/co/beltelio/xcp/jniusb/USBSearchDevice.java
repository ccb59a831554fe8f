package jp.co.beltelio.xcp.jniusb;

/**
 * Stand-in for the device's USB library: an entry of the list of devices the library reports
 * (0xffff means any).
 */
public class USBSearchDevice {

    final int klass;
    final int subclass;
    final int protocol;
    final int idVendor;
    final int idProduct;
    final int notify;

    public USBSearchDevice(int klass, int subclass, int protocol, int idVendor, int idProduct,
            int notify) {
        this.klass = klass;
        this.subclass = subclass;
        this.protocol = protocol;
        this.idVendor = idVendor;
        this.idProduct = idProduct;
        this.notify = notify;
    }
}
