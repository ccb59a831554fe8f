package jp.co.beltelio.xcp.hotplugd.driverinfo;

/**
 * A provider's USB driver row cannot be read (for example a value that is not a number).
 */
public class USBDriverInfoException extends Exception {

    private static final long serialVersionUID = 1L;

    public USBDriverInfoException(String msg) {
        super(msg);
    }
}
