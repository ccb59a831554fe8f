package jp.co.beltelio.xcp.hotplugd.driverinfo;

/**
 * A driver row cannot be bound in the USB driver registry.
 */
public class USBRegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public USBRegistrationException(String msg) {
        super(msg);
    }

    public USBRegistrationException(Throwable cause) {
        super(cause);
    }
}
