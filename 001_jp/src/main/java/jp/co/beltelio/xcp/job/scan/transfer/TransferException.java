package jp.co.beltelio.xcp.job.scan.transfer;

/** 
 *  File Transfer用のExceptionです。
 */

public class TransferException extends Exception {

    /**
     * Plug-in Connection Fail: {@value}
     */
    public final static int CONNECTION_ERROR = -100;

    /**
     * Plug-in Authentication Fail: {@value}
     */
    public final static int AUTHENTICATION_ERROR = -101;

    /**
     * Plug-in Access Fail: {@value}
     */
    public final static int ACCESS_ERROR = -102;

    /**
     * Plug-in Disk Full Fail: {@value}
     */
    public final static int DISK_FULL_ERROR = -103;

    /**
     * Plug-in Disk Error: {@value}
     */
    public final static int DISK_ERROR = -104;

    /**
     * Plug-in Connection Timeout Fail: {@value}
     */
    public final static int CONNECTION_TIMEOUT_ERROR = -105;

    /**
     * Plug-in Invalid Device Property Fail: {@value}
     */
    public final static int INVALID_DEVICE_PROPERTY_ERROR = -106;

    /**
     * Plug-in XML Fail: {@value}
     */
    public final static int XML_ERROR = -107;

    /**
     * Plug-in Internal Fail: {@value}
     */
    public final static int PLUGIN_INTERNAL_ERROR = -108;

    /**
     * その他のPlug-in Fail: {@value}
     */
    public final static int PLUGIN_OTHER_ERROR = -109;



    /**
     * Canceled: {@value}
     */
    public final static int CANCELED = -200;

    /**
     * Codes come from the constants above: -100 to -109, or -200 for a cancel.
     */
    private int code;
    private String msg;

    /**
     * msg is not passed to Exception, so getMessage() returns null. Read the text with getMsg().
     */
    public TransferException(int code, String msg) {
        this.msg = msg;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

}
