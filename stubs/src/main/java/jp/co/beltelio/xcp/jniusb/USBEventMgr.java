package jp.co.beltelio.xcp.jniusb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the device's USB library: its hot-plug event queue. It compares the devices on
 * the simulated bus (see SimulatedBus, fed by the file named by xcp.usb.bus) with those it has
 * reported: the first calls report an attach for each device already on the bus, later ones a
 * detach for each device whose line left the bus file and an attach for each new line.
 */
public class USBEventMgr {

    /** USBDeviceInfo reported as attached and not yet as detached. */
    private static final List attached = new ArrayList();

    /**
     * Waits at most timeout ms (checking the bus every 100 ms) for the next event.
     * @return the event, or null if none came within the timeout
     */
    public static USBEvent getEvent(int timeout) throws JNIUSBException {
        long end = System.currentTimeMillis() + timeout;
        for (;;) {
            USBEvent event = nextEvent();
            long left = end - System.currentTimeMillis();
            if (event != null || left <= 0) {
                return event;
            }
            try {
                Thread.sleep(Math.min(left, 100));
            } catch (InterruptedException e) {
                throw new JNIUSBException("interrupted", -4);
            }
        }
    }

    private static synchronized USBEvent nextEvent() {
        List present = new ArrayList();
        for (Iterator b = USBCore.getBusses().iterator(); b.hasNext();) {
            present.addAll(((USBBusInfo) b.next()).getDevices());
        }
        for (Iterator i = attached.iterator(); i.hasNext();) {
            USBDeviceInfo info = (USBDeviceInfo) i.next();
            if (!present.contains(info)) {
                i.remove();
                return new USBEvent((byte) 0, info);
            }
        }
        for (Iterator i = present.iterator(); i.hasNext();) {
            USBDeviceInfo info = (USBDeviceInfo) i.next();
            if (!attached.contains(info)) {
                attached.add(info);
                return new USBEvent((byte) 1, info);
            }
        }
        return null;
    }
}
