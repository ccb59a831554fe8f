package jp.co.beltelio.xcp.hotplugd;

import jp.co.beltelio.xcp.jniusb.JNIUSBException;

/**
 * Start tasks of USB hot-plug (Main's tasks 1 and 100): launch sets up the event source,
 * startPolling starts the daemon thread that polls it, so that attached readers are connected
 * through the JSCA entrance and detached ones disconnected.
 */
public class Initializer implements Runnable {

    /** How long one poll waits for an event (ms). */
    private static final long POLL_TIMEOUT = 1000;

    private static UsbEventSource source;

    private static Thread thread;

    /**
     * Sets up the event source.
     */
    public static synchronized void launch() {
        source = new TentativeJNIUsbEventSource();
    }

    /**
     * Starts the polling thread (once) and returns at once.
     */
    public static synchronized void startPolling() {
        if (thread == null) {
            thread = new Thread(new Initializer(), "hotplugd");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Stops the polling thread and waits for it to end.
     */
    static void stopPolling() throws InterruptedException {
        Thread t;
        synchronized (Initializer.class) {
            t = thread;
            thread = null;
        }
        if (t != null) {
            t.join();
        }
    }

    private static synchronized boolean polling() {
        return thread == Thread.currentThread();
    }

    public void run() {
        System.out.println("[HotPlug]:polling started");
        while (polling()) {
            try {
                UsbEvent event = source.poll(POLL_TIMEOUT);
                System.out.println("[HotPlug]:" + event);
            } catch (JNIUSBException e) {
                // A timeout, or an event that was not handled (an unknown device or a failed
                // connection, already reported by the source): poll again.
                if (!"timeout".equals(e.getMessage())) {
                    System.out.println("[HotPlug]:event not handled: " + e.getMessage());
                }
            }
        }
    }
}
