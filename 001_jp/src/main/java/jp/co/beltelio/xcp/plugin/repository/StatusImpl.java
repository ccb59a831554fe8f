package jp.co.beltelio.xcp.plugin.repository;

/**
 * Default implementation of the status.
 *
 */
public class StatusImpl implements Status {

    /**
     * Set only by the constructors, and no setters exist.
     */
    private String id;
    private int statusCode;
    private String message;
    private Throwable exception;
    
    /**
     * Generate a new status instance
     * @param pluginId ID of the plug-in to be held
     * @param statusCode status code of the status to be held
     * @param message message of status to be held
     * @param ex throwable of status to be held
     */
    public StatusImpl(String pluginId,int statusCode,String message,Throwable ex) {
        this.id = pluginId;
        this.statusCode = statusCode;
        this.message = message;
        this.exception = ex;
    }
    
    /**
     * Generate a new status instance
     * @param pluginId ID of the plug-in to be held
     * @param statusCode status code of the status to be held
     * @param message message of status to be held
     */
    public StatusImpl(String pluginId,int statusCode,String message) {
        // The throwable is null for statuses built this way.
        this(pluginId,statusCode,message,null);
    }
    
    public String getMessage() {
        return this.message;
    }

    public String getPluginId() {
        return this.id;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public Throwable getThrowable() {
        return this.exception;
    }

}
