package jp.co.beltelio.xcp.plugin.repository;

/**
 * process exception for the plug-ins
 */
public class PluginEngineException extends Exception {

    /**
     * 0 reserved codes or less status codes are error
     */
    public static final int INTERNAL_ERROR = -1;
    
    /**
     * memory limit error
     */
    public static final int OUT_OF_MEMORY = -4;
    
    /*
     * Error uses the negative value
     */
    
    /**
     * Installation of plug-ins: metadata obtained from the plug-in file, user input is different
     */
    public static final int ID_MISMATCH = -100;
    
    /** same plug-in is already installed */
    public static final int PLUGIN_ALREADY_INSTALLED = -101;
    
    /** before another plug-in installed and operated upon, on the way */
    public static final int PLUGIN_PROCESSING = -102;
    
    /** settings of the plugin is invalid */
    public static final int INVALID_PLUGIN_PROPERTY = -103;
    
    /** the provider has already been installed */
    public static final int PROVIDER_ALREADY_INSTALLED = -104;
    
    /** operation of the plugin failed */
    public static final int PLUGIN_OPERATION_FAILED = -105;
    
    /** the plugin is not supported successfully */
    public static final int PLUGIN_UNSUPPORTED = -106;
    
    /** plugin signing etc. is invalid */
    public static final int INVALID_SIGNATURE = -107;
    
    /** the format (zip archive, etc.) of the plugin is invalid */
    public static final int INVALID_PLUGIN_FORMAT = -108;
    
    /** there is not enough space in the target */
    public static final int NO_SPACE = -109;
    
    /** a security exception occurs during plugin execution */
    public static final int PLUGIN_SECURITY_EXCEPTION = -110;
    
    /** miscellaneous errors occurred plug-in execution */
    public static final int ERROR_PLUGIN_MISC_ERROR = -111;
    
    /** USB memory without sufficient space */
    public static final int USB_DEVICE_NO_SPACE = -112;
    
    /** HDD無空き容量不足 */
    public static final int HDD_FULL = -113;
    
    /** invalid webapp format plugin */
    public static final int INVALID_WEPAPP_PLUGIN_FORMAT = -114;
    
    /**
     * Stays 0 when a constructor without a status argument is used. All defined codes are
     * negative.
     */
    private int status;

    /**
     * Kept fixed so that serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = -8910289626644208453L;

    /**
     * Construct a new exception with an error message
     * @param msg message of the exception to be held
     */
    public PluginEngineException(String msg) {
        super(msg);
    }
    
    /**
     * Generate a new exception that wraps a throwable
     * @param thr Throwable of the exception to be held
     */
    public PluginEngineException(Throwable thr) {
        super(thr);
    }
    
    /**
     * Generate an exception that has a status code and throwable
     * @param status status code of the exception to be held
     * @param thr Throwable of exception held
     */
    public PluginEngineException(int status, Throwable thr) {
        // The message is null here, so getMessage returns null even though a cause is held.
        this(status, null, thr);
    }
    /**
     * Generate an exception that has a status code and message
     * @param status status code of the exception to be held
     * @param msg error message of exception to be held
     */
    public PluginEngineException(int status, String msg) {
        this(status, msg, null);
    }
    /**
     * Generate an exception that has a status code
     * @param status status code of the exception to be held
     */
    public PluginEngineException(int status) {
        this(status, null, null);
    }
    /**
     * Constructor to throw a new exception having a status code, message, and the original exception
     * @param status status code of the exception to be held
     * @param msg error message of exception to be held
     * @param thr Throwable of exception held
     */
    public PluginEngineException(int status, String msg, Throwable thr) {
        super(msg, thr);
        this.status = status;
    }

    /**
     * Returns 0 for exceptions built without a status code.
     */
    public int getStatusCode() {
        return status;
    }

}
