package jp.co.beltelio.xcp.jniusb;

import java.util.List;

/**
 * Stand-in for the device's USB library: an open handle on a device.
 */
public class USBDevice {

    private final USBDeviceInfo info;
    private boolean opened;

    public USBDevice(USBDeviceInfo info) {
        this.info = info;
    }

    public void open() throws JNIUSBException {
        device().checkPlugged();
        opened = true;
    }

    /** Releases the interfaces this handle claimed; transfers through it fail from now on. */
    public void close() throws JNIUSBException {
        opened = false;
        device().releaseAll(this);
    }

    public void reset() throws JNIUSBException {
        checkOpen();
    }

    /** List of USBConfigDescriptor. */
    public List getConfigurations() {
        return info.getConfigurations();
    }

    public void setConfiguration(USBConfigDescriptor config) throws JNIUSBException {
        checkOpen();
    }

    public USBInterface getInterface(USBInterfaceDescriptor altsetting) {
        return new USBInterface(this, altsetting);
    }

    public USBDeviceInfo getInfo() {
        return info;
    }

    SimulatedDevice device() {
        return info.getSimulatedDevice();
    }

    void checkOpen() throws JNIUSBException {
        device().checkPlugged();
        if (!opened) {
            throw new JNIUSBException("device is not open: " + info, -9);
        }
    }
}
