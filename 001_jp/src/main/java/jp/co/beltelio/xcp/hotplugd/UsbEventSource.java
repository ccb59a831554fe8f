package jp.co.beltelio.xcp.hotplugd;

import jp.co.beltelio.xcp.jniusb.JNIUSBException;

/**
 * A source of USB hot-plug events, polled by Initializer's thread.
 */
public interface UsbEventSource {

    /**
     * Waits at most timeout ms for the next event and handles it.
     * @return the handled event
     * @throws JNIUSBException when no event came within the timeout, or the event failed
     */
    UsbEvent poll(long timeout) throws JNIUSBException;
}
