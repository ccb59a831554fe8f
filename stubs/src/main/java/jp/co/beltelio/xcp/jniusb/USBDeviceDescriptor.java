package jp.co.beltelio.xcp.jniusb;

/**
 * Stand-in for the device's USB library: a device descriptor.
 */
public class USBDeviceDescriptor {

    private final int bDeviceClass;
    private final int bDeviceSubClass;
    private final int bDeviceProtocol;
    private final int idVendor;
    private final int idProduct;

    public USBDeviceDescriptor(int bDeviceClass, int bDeviceSubClass, int bDeviceProtocol,
            int idVendor, int idProduct) {
        this.bDeviceClass = bDeviceClass;
        this.bDeviceSubClass = bDeviceSubClass;
        this.bDeviceProtocol = bDeviceProtocol;
        this.idVendor = idVendor;
        this.idProduct = idProduct;
    }

    public int getBDeviceClass() {
        return bDeviceClass;
    }

    public int getBDeviceSubClass() {
        return bDeviceSubClass;
    }

    public int getBDeviceProtocol() {
        return bDeviceProtocol;
    }

    public int getIdVendor() {
        return idVendor;
    }

    public int getIdProduct() {
        return idProduct;
    }
}
