package jp.co.beltelio.xcp.hotplugd.usbdata;

/**
 * What the driver rows (USBDriverInfo.match) read of an attached USB device: its IDs, its device
 * class triple and the class triple of each of its interfaces.
 */
public interface UsbDeviceDescriptor {

    int getIdVendor();

    int getIdProduct();

    int getDeviceClass();

    int getDeviceSubClass();

    int getDeviceProtocol();

    int getNumInterfaces();

    int getInterfaceClass(int index);

    int getInterfaceSubClass(int index);

    int getInterfaceProtocol(int index);
}
