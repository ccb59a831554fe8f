package jp.co.beltelio.xcp.jniusb;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for a USB device on the simulated bus (no such device is on these machines): its
 * descriptors, claimed interfaces and transfers. Subclasses (the device models) are named in the
 * bus file, see SimulatedBus.
 */
public abstract class SimulatedDevice {

    private final Map claims = new HashMap();
    private final Map configurations = new HashMap();
    private boolean plugged = true;

    public abstract USBDeviceDescriptor getDeviceDescriptor();

    /** Adds the device's configurations (with interfaces and endpoints) to the list. */
    protected abstract void buildConfigurations(USBDeviceInfo info, List configs);

    /**
     * Takes the settings of the device's line in the bus file, at plugging and at each change.
     * @param dir the bus file's folder, for relative file names
     */
    protected abstract void update(Properties settings, File dir);

    /** Handles data written to an OUT endpoint. */
    protected abstract void write(int endpoint, byte[] data) throws JNIUSBException;

    /** The next answer on an IN endpoint, or null. */
    protected abstract byte[] read(int endpoint);

    /** The next message on an interrupt-IN endpoint, or null (called under the lock). */
    protected abstract byte[] readInterrupt(int endpoint);

    synchronized List getConfigurations(USBDeviceInfo info) {
        List configs = (List) configurations.get(info);
        if (configs == null) {
            configs = new ArrayList();
            buildConfigurations(info, configs);
            configurations.put(info, configs);
        }
        return configs;
    }

    synchronized void unplug() {
        plugged = false;
        notifyAll();
    }

    synchronized void checkPlugged() throws JNIUSBException {
        if (!plugged) {
            throw new JNIUSBException("no such device", -19);
        }
    }

    synchronized void claim(int number, USBDevice handle) throws JNIUSBException {
        Object owner = claims.get(new Integer(number));
        if (owner != null && owner != handle) {
            throw new JNIUSBException("interface " + number + " is busy", -16);
        }
        claims.put(new Integer(number), handle);
    }

    synchronized void release(int number, USBDevice handle) {
        if (claims.get(new Integer(number)) == handle) {
            claims.remove(new Integer(number));
        }
    }

    synchronized void releaseAll(USBDevice handle) {
        claims.values().remove(handle);
        notifyAll();
    }

    void receive(int endpoint, byte[] data) throws JNIUSBException {
        SimulatedBus.refresh();
        synchronized (this) {
            checkPlugged();
            write(endpoint, data);
        }
    }

    synchronized byte[] send(int endpoint) throws JNIUSBException {
        checkPlugged();
        return read(endpoint);
    }

    /** Waits for an interrupt message, re-reading the bus file every 100 ms. */
    byte[] waitInterrupt(int endpoint, int timeout, USBDevice handle) throws JNIUSBException {
        long end = System.currentTimeMillis() + timeout;
        for (;;) {
            SimulatedBus.refresh();
            synchronized (this) {
                handle.checkOpen();
                byte[] data = readInterrupt(endpoint);
                if (data != null) {
                    return data;
                }
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    return null;
                }
                try {
                    wait(timeout > 0 ? Math.min(left, 100) : 100);
                } catch (InterruptedException e) {
                    throw new JNIUSBException("interrupted", -4);
                }
            }
        }
    }
}
