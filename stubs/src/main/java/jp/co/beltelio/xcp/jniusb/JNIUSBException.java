package jp.co.beltelio.xcp.jniusb;

/**
 * Stand-in for the device's USB library: its exception, with the library's error number
 * (-110 for a time-out, 0 when none is given).
 */
public class JNIUSBException extends Exception {

    private final int errNo;

    public JNIUSBException(String msg) {
        this(msg, 0);
    }

    public JNIUSBException(String msg, int errNo) {
        super(msg);
        this.errNo = errNo;
    }

    public int getErrNo() {
        return errNo;
    }
}
