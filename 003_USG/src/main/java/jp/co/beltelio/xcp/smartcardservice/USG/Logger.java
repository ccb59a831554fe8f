/*
 * Prints messages at or above a threshold level to standard output with a timestamp and thread
 * name, and forwards each printed message to a java.util.logging logger at the matching severity.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import java.util.Date;

/**
 * 処理ロッガークラス。
 */
public class Logger {

	/** エラーログ */
	final static public int LOG_ERROR = 3;
	/** 警告ログ */
	final static public int LOG_WARN = 2;
	/** 情報ログ */
	final static public int LOG_INFO = 1;
	/** デバッグログ */
	final static public int LOG_DEBUG = 0;

	private int currentLevel = LOG_ERROR;

	private static java.util.logging.Logger logger =
		java.util.logging.Logger.getLogger(Logger.class.getName());

	public Logger(final int level) {
		currentLevel = level;
	}

	public void log(final int level, final String value) {
		// Lower numbers are more verbose: a threshold of LOG_INFO (1) passes INFO, WARN and ERROR.
		// LOG_DEBUG and any other value go to fine.
		if (currentLevel <= level) {
			final String threadName = Thread.currentThread().getName();
			final Date date = new Date();
			System.out.println(date + " " + threadName + ": " + value);

			if (level == LOG_ERROR) {
				logger.severe(value);
			} else if (level == LOG_WARN) {
				logger.warning(value);
			} else if (level == LOG_INFO) {
				logger.info(value);
			} else {
				logger.fine(value);
			}
		}
	}
}
