package jp.co.beltelio.xcp.jniusb;

/**
 * Stand-in for the device's USB library: an endpoint of an open device. Transfers go to the
 * simulated device behind it.
 */
public class USBEndpoint {

    private final USBDevice device;
    private final USBEndpointDescriptor descriptor;

    USBEndpoint(USBDevice device, USBEndpointDescriptor descriptor) {
        this.device = device;
        this.descriptor = descriptor;
    }

    public USBEndpointDescriptor getDescriptor() {
        return descriptor;
    }

    /** Hands the data to the device; returns the number of bytes written. */
    public int bulkWrite(byte[] data, int timeout) throws JNIUSBException {
        device.checkOpen();
        device.device().receive(descriptor.getBEndpointAddress(), data);
        return data.length;
    }

    /** Copies the device's next answer into buf; -110 when it has none. */
    public int bulkRead(byte[] buf, int timeout) throws JNIUSBException {
        device.checkOpen();
        return copy(device.device().send(descriptor.getBEndpointAddress()), buf);
    }

    /** Waits as long as it takes for the device's next interrupt message. */
    public int interruptRead(byte[] buf) throws JNIUSBException {
        return interruptRead(buf, 0);
    }

    /** Waits at most timeout ms (0: no limit) for the next interrupt message; -110 after. */
    public int interruptRead(byte[] buf, int timeout) throws JNIUSBException {
        return copy(device.device().waitInterrupt(descriptor.getBEndpointAddress(), timeout,
                device), buf);
    }

    private static int copy(byte[] data, byte[] buf) throws JNIUSBException {
        if (data == null) {
            throw new JNIUSBException("timeout", -110);
        }
        int n = Math.min(data.length, buf.length);
        System.arraycopy(data, 0, buf, 0, n);
        return n;
    }
}
