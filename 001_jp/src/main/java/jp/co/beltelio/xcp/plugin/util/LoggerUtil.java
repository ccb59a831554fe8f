/*
 * Sends severe, warning and info messages to one java.util.logging Logger, named by a system
 * property or, when that is unset, by this class's name.
 */
package jp.co.beltelio.xcp.plugin.util;

import java.util.logging.Logger;

/**
 * Logger utility
 *
 */
public final class LoggerUtil {
    private static String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", LoggerUtil.class.getName());
    private static Logger logger = Logger.getLogger(loggerName);

    public static void severe(String msg) {
        logger.severe(msg);
    }

    public static void warning(String msg) {
        logger.warning(msg);
    }

    public static void info(String msg) {
        logger.info(msg);
    }

}
