package jp.co.beltelio.xcp.jniusb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the device's USB library: a bus and the devices now on it.
 */
public class USBBusInfo {

    private final String dirname;
    final List devices = new ArrayList();

    USBBusInfo(String dirname) {
        this.dirname = dirname;
    }

    public String getDirname() {
        return dirname;
    }

    /** Collection of USBDeviceInfo (a copy). */
    public Collection getDevices() {
        SimulatedBus.refresh();
        synchronized (SimulatedBus.class) {
            return new ArrayList(devices);
        }
    }
}
