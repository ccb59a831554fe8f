package jp.co.beltelio.xcp.jniusb;

import java.util.ArrayList;

/**
 * Stand-in for the device's USB library: an interface descriptor (one alternate setting), its
 * class-specific extra bytes and its endpoints.
 */
public class USBInterfaceDescriptor {

    private final USBInterfaceInfo usbInterface;
    private final int bInterfaceNumber;
    private final int bInterfaceClass;
    private final int bInterfaceSubClass;
    private final int bInterfaceProtocol;
    private final byte[] extra;
    final ArrayList endpoints = new ArrayList();

    public USBInterfaceDescriptor(USBInterfaceInfo usbInterface, int bInterfaceNumber,
            int bInterfaceClass, int bInterfaceSubClass, int bInterfaceProtocol, byte[] extra) {
        this.usbInterface = usbInterface;
        this.bInterfaceNumber = bInterfaceNumber;
        this.bInterfaceClass = bInterfaceClass;
        this.bInterfaceSubClass = bInterfaceSubClass;
        this.bInterfaceProtocol = bInterfaceProtocol;
        this.extra = extra;
        usbInterface.altsettings.add(this);
    }

    /** Adds an endpoint descriptor to this setting. */
    public void addEndpoint(int bEndpointAddress, int bmAttributes) {
        endpoints.add(new USBEndpointDescriptor(bEndpointAddress, bmAttributes));
    }

    public USBInterfaceInfo getUsbInterface() {
        return usbInterface;
    }

    public int getBInterfaceNumber() {
        return bInterfaceNumber;
    }

    public int getBInterfaceClass() {
        return bInterfaceClass;
    }

    public int getBInterfaceSubClass() {
        return bInterfaceSubClass;
    }

    public int getBInterfaceProtocol() {
        return bInterfaceProtocol;
    }

    /** The extra bytes as the library hands them (null when there are none). */
    public Object getExtra() {
        return extra;
    }

    public int getExtralen() {
        return extra == null ? 0 : extra.length;
    }

    public byte[] getExtraEntity() {
        return extra == null ? null : (byte[]) extra.clone();
    }
}
