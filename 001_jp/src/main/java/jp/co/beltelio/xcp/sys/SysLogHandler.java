/*
 * Forwards java.util.logging records to one of two Logmgr sinks: records from the logger named
 * XCP_FRAMEWORK go to the framework sink and every other record goes to the plugin sink. publish
 * applies the handler's own level filter, maps the level, and writes "class#method:message" under
 * the tag "XCP". The static block builds the shared instance and both sinks when the class loads.
 */
package jp.co.beltelio.xcp.sys;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class SysLogHandler extends Handler {

    private static SysLogHandler instance;
    private static Logmgr syslogmgr;
    private static Logmgr pluginlogmgr;
    private static final String FRAMEWORK_LOGGER_NAME = "XCP_FRAMEWORK";
    
    
	static {
		System.out.println("SysLogHandler is loaded");
		instance = new SysLogHandler();
        syslogmgr = new Logmgr("xcp.framework", 18);
        pluginlogmgr = new Logmgr("xcp.plugin", 39);
        
	}
    /**
     * Every record goes to the single SYSLOG output with an empty prefix list.
     */
    private static Out[] outs = new Out[]{Out.SYSLOG};
    private static Prefix[] prefix = new Prefix[0];
	public SysLogHandler() {
		super();
	}

	public void close() {

	}

	public void flush() {

	}

	public void publish(LogRecord record) {

		// equals is called on the constant, so a record with a null logger name goes to the plugin
		// sink.
		Logmgr logmgr = FRAMEWORK_LOGGER_NAME.equals(record.getLoggerName()) ? syslogmgr : pluginlogmgr;
        if (isLoggable(record)) {
        	logmgr.put(toSysLogLevel(record.getLevel()),
                    outs, prefix, "XCP",
                    toMessage(record));

        }
    }

    private static String toMessage(LogRecord record) {

        StringBuilder sb = new StringBuilder();
        sb.append(record.getSourceClassName() + "#");
        sb.append(record.getSourceMethodName() + ":");
        sb.append(record.getMessage());
        return sb.toString();
    }

    /**
     * FINE, FINER and FINEST all map to DEBUG1; any other level, such as CONFIG, ALL or a custom
     * level, falls through to DEBUG2.
     */
    private static Level toSysLogLevel(java.util.logging.Level level) {

        if (level.equals(java.util.logging.Level.FINE) || level.equals(java.util.logging.Level.FINER)) {
            return Level.DEBUG1;
        }
        if (level.equals(java.util.logging.Level.FINEST)) {
            return Level.DEBUG1;
        }
        if (level.equals(java.util.logging.Level.INFO)) {
            return Level.INFO;
        }
        if (level.equals(java.util.logging.Level.WARNING)) {
            return Level.WARNING;
        }
        if (level.equals(java.util.logging.Level.SEVERE)) {
            return Level.ERROR;
        }
        return Level.DEBUG2;
    }

}
