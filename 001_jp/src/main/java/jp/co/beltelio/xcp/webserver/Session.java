/*
 * Declares role code constants and two native calls, getRole and authenticateBasic, which are
 * backed by the native library webserver, loaded once when the class is initialized.
 */
package jp.co.beltelio.xcp.webserver;

import java.util.logging.Logger;

/**
 * ロールの情報を取得する
 */

public class Session {
    public static final int ROLE_KO = 0;
    public static final int ROLE_SA = 1;
    public static final int ROLE_AA = 2;
    public static final int ROLE_CO = 3;
    public static final int ROLE_NONE = -1;
        
    /**
     * These are native methods; calling one when the library did not load throws
     * UnsatisfiedLinkError.
     */
    public static native int getRole(String userId);
    public static native int authenticateBasic(String client);
    
    private static String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", Session.class.getName());
    private static Logger logger = Logger.getLogger(loggerName);
    
    static {
        try {
            System.loadLibrary("webserver");
        } catch (Exception e) {
            logger.severe(e.getMessage());
        }
    }
}
