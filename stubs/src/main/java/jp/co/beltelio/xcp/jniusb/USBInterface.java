package jp.co.beltelio.xcp.jniusb;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for the device's USB library: an interface of an open device, with its endpoints.
 */
public class USBInterface {

    private final USBDevice device;
    private final USBInterfaceDescriptor descriptor;
    private final ArrayList endpoints = new ArrayList();

    USBInterface(USBDevice device, USBInterfaceDescriptor descriptor) {
        this.device = device;
        this.descriptor = descriptor;
        for (Iterator i = descriptor.endpoints.iterator(); i.hasNext();) {
            endpoints.add(new USBEndpoint(device, (USBEndpointDescriptor) i.next()));
        }
    }

    /** ArrayList of USBEndpoint. */
    public ArrayList getEndpoints() {
        return endpoints;
    }

    public USBInterfaceDescriptor getDescriptor() {
        return descriptor;
    }

    /** Fails with -16 (busy) while another handle holds the interface. */
    public void claimInterface() throws JNIUSBException {
        device.checkOpen();
        device.device().claim(descriptor.getBInterfaceNumber(), device);
    }

    public void releaseInterface() throws JNIUSBException {
        device.checkOpen();
        device.device().release(descriptor.getBInterfaceNumber(), device);
    }
}
