/*
 * An Error subclass, so catch blocks for Exception do not stop it; it carries only an optional
 * message.
 */
package jp.co.beltelio.xcp.java.util;

public class ServiceConfigurationError extends Error {
    
    private static final long serialVersionUID = 5606115816706884514L;
    
    public ServiceConfigurationError() {
        super();
    }
    
    public ServiceConfigurationError(String message) {
        super(message);
    }
    
}
