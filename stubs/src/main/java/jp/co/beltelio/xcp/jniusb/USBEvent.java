package jp.co.beltelio.xcp.jniusb;

/**
 * Stand-in for the device's USB library: a hot-plug event, attach (type 1) or detach (type 0) of
 * a device on the simulated bus. See USBEventMgr.
 */
public class USBEvent {

    private final byte type;
    private final USBDeviceInfo info;

    USBEvent(byte type, USBDeviceInfo info) {
        this.type = type;
        this.info = info;
    }

    /** 1 attach, 0 detach. */
    public byte getType() {
        return type;
    }

    public USBDeviceInfo getUSBDeviceInfo() {
        return info;
    }
}
