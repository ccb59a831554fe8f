package jp.co.beltelio.xcp.hotplugd;

/**
 * A handled USB hot-plug event (toString describes it).
 */
public interface UsbEvent {
}
