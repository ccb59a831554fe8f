package jp.co.beltelio.xcp.jniusb;

import java.util.List;

/**
 * Stand-in for the device's USB library: a device found on a bus, with its descriptors. The
 * simulated device behind it answers the transfers.
 */
public class USBDeviceInfo {

    private final USBBusInfo bus;
    private final String filename;
    private final SimulatedDevice device;

    USBDeviceInfo(USBBusInfo bus, String filename, SimulatedDevice device) {
        this.bus = bus;
        this.filename = filename;
        this.device = device;
    }

    public String getFilename() {
        return filename;
    }

    public USBBusInfo getBusInfo() {
        return bus;
    }

    public USBDeviceDescriptor getDescriptor() {
        return device.getDeviceDescriptor();
    }

    /** List of USBConfigDescriptor. */
    public List getConfigurations() {
        return device.getConfigurations(this);
    }

    /** The simulated device behind this entry. */
    public SimulatedDevice getSimulatedDevice() {
        return device;
    }

    public String toString() {
        return bus.getDirname() + "/" + filename;
    }
}
