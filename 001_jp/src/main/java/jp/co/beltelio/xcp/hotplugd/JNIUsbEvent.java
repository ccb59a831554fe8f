package jp.co.beltelio.xcp.hotplugd;

import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;

/**
 * An attach (type 1) or detach (type 0) of a device, as the USB library reported it.
 */
public class JNIUsbEvent implements UsbEvent {

    private final byte type;
    private final USBDeviceInfo info;

    public JNIUsbEvent(byte type, USBDeviceInfo info) {
        this.type = type;
        this.info = info;
    }

    public String toString() {
        return (type == 1 ? "attach " : type == 0 ? "detach " : "event " + type + " ") + info;
    }
}
