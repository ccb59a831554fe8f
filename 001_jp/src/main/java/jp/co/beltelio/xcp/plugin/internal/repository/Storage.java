package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * Represents information of plugin storage.
 *
 */
public class Storage {
	/**
	 * Default max file size for plugin installation
	 */
	private static final long DEFAULT_UPPER_LIMIT = 150 * 1024 * 1024;

	/**
	 * Current size
	 */
	private long currentSize = 0;

	/**
	 * Max space for plugins
	 */
	private long upperLimit;

	/**
	 * Create a <code>Storage</code> object.
	 * @param limit max space
	 */
	public Storage(long limit) {
		// The limit is in the same unit as the sizes passed to addSize, which are file lengths in
		// bytes.
		this.upperLimit = limit;
	}

	/**
	 * Creates a <code>Storage</code> object with default max space.
	 */
	public Storage() {
		// The default is 150 * 1024 * 1024 = 157,286,400 bytes. This still fits in int arithmetic
		// before widening to long.
		this(DEFAULT_UPPER_LIMIT);
	}

	/**
	 * Overwrite current plugin size.
	 * @param l new current size
	 */
	void setCurrentSize(long l) {
		this.currentSize = l;
	}

	/**
	 * Return current plugin size
	 * @return current plugin size
	 */
	public long getCurrentSize() {
		return currentSize;
	}

	/**
	 * Add increase.
	 * @param size increase size
	 * @return currentSize
	 */
	public synchronized long addSize(long size) {
		// The limit is not enforced here: the size is added even when it does not fit, and only a
		// log line is written. Callers check isSpaceAvailable first.
		if (!isSpaceAvailable(size)) {
			LoggerUtil.severe("NoSpace Available. current free size = " + currentSize);
		}
		currentSize = currentSize + size;
		LoggerUtil.info("[ADD-STORAGE]" + currentSize);
		return this.currentSize;
	}

	/**
	 * Remove decrease.
	 * @param size delete size
	 * @return storage size
	 */
	public synchronized long removeSize(long size) {
		// The total may go below zero; this is only logged.
		if ((currentSize - size) < 0) {
			LoggerUtil.severe("Invalid size");
		}
		currentSize = currentSize - size;
		LoggerUtil.info("[RM-STORAGE]" + currentSize);
		return currentSize;
	}

	/**
	 * Determine whether the specified size still fits below the upper limit.
	 * @param l size to be added
	 * @return <code>true</code> if there is enough space
	 */
	public synchronized boolean isSpaceAvailable(long l) {
		// The comparison is strict. With a limit of 100 and a current size of 60, adding 39 fits
		// and adding 40 does not.
		return l + currentSize < upperLimit;
	}

	/**
	 * Replace the upper limit.
	 * @param l new upper limit
	 * @return previous upper limit
	 */
	long supersedeUpperLimit(long l) {
		// The old value is returned so a caller can restore it.
		long ret = upperLimit;
		upperLimit = l;
		return ret;
	}
}
