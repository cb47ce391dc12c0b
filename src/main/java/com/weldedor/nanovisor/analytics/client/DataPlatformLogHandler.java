/*
 * Turns log calls into analytics events sent through an IDataPlatformClient, and keeps per-tag
 * minimum levels with a default of ERROR. The map and the default share one read-write lock, so
 * levels can be set and read from different threads. isLoggable compares level codes against
 * getLogLevel, while log reports INFO, WARN and ERROR calls and applies no threshold itself.
 * Errors whose traces contain the calling frame are dropped, and the rest become a tag metric and
 * a composed Error metric.
 */
package com.weldedor.nanovisor.analytics.client;

import android.util.Log;

import com.weldedor.common.logging.ILogHandler;
import com.weldedor.common.logging.LogLevel;
import com.weldedor.common.util.Convert;
import com.weldedor.nanovisor.analytics.EventType;
import com.weldedor.nanovisor.analytics.IDataPlatformClient;
import com.weldedor.nanovisor.analytics.metrics.Debug;
import com.weldedor.nanovisor.analytics.metrics.Metric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataPlatformLogHandler implements ILogHandler {
	/**
	 * Guards both defaultLevel and logLevelMap, since HashMap alone is not thread-safe.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final IDataPlatformClient client;
	private LogLevel defaultLevel = LogLevel.ERROR;
	private final HashMap<String, LogLevel> logLevelMap = new HashMap<String, LogLevel>();
	
	public DataPlatformLogHandler(IDataPlatformClient client) {
		this.client = client;
	}

	public LogLevel getDefaultLevel() {
		lock.readLock().lock();
		try {
			return defaultLevel;
		} finally {
			lock.readLock().unlock();
		}
	}

	public void setDefaultLevel(LogLevel defaultLevel) {
		lock.writeLock().lock();
		try {
			this.defaultLevel = defaultLevel;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Trimming makes " net " and "net" share one entry; a tag that trims to nothing throws
	 * IllegalArgumentException.
	 */
	private static String getKey(String tag) {
		String key = Convert.toString(tag).trim();
		if (key.length() == 0) {
			throw new IllegalArgumentException("Tag [" + tag + "] is not valid");
		}

		return key;
	}

	public void setLogLevel(String tag, LogLevel level) {
		final String key = getKey(tag);
		lock.writeLock().lock();
		try {
			// A null level removes the tag's entry, so the tag falls back to the default again.
			if (level == null) {
				logLevelMap.remove(key);
			} else {
				logLevelMap.put(key, level);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Retrieves configured log level for specified source: the log level set
	 * for the source if there is one, otherwise the default log level.
	 *
	 * @param tag Log source
	 *
	 * @return Log level for specified source
	 */
	public LogLevel getLogLevel(String tag) {
		LogLevel level;
		lock.readLock().lock();
		try {
			// getKey runs inside the try, so an invalid tag throws after locking and finally still
			// unlocks.
			level = logLevelMap.get(getKey(tag));
		} finally {
			lock.readLock().unlock();
		}

		if (level == null) {
			level = getDefaultLevel();
		}

		return level;
	}

	/**
	 * Checks if a log at specified level is loggable
	 *
	 * @param tag Tag of the log
	 * @param logLevel Log level for which to check
	 *
	 * @return True if log at specified level is loggable
	 *
	 * @see getLogLevel
	 */
	public boolean isLoggable(String tag, LogLevel logLevel) {
		LogLevel allowedLevel = getLogLevel(tag);
		// Passes when the requested code is at least the allowed code, so a tag with no entry
		// needs a code of at least ERROR's.
		return logLevel.code >= allowedLevel.code;
	}

	public void log(LogLevel level, String tag, String message, Throwable error) {
		EventType type;
		switch (level) {
		case INFO:
			type = EventType.INFORMATION_LOG;
			break;
		case WARN:
			type = EventType.WARNING_LOG;
			break;
		case ERROR:
			type = EventType.ERROR_LOG;
			break;
		default:
			// Any other level is dropped without reporting.
			return;
		}

		boolean recursion = false;

		if (error != null) {
			try {
				// Frame 2 of this thread's stack is matched by method and class name against every
				// frame of the error and of its direct cause; a match skips reporting, and deeper
				// causes are not checked.
				StackTraceElement e = Thread.currentThread().getStackTrace()[2];

				String methodName = e.getMethodName();
				String className = e.getClassName();

				for (final StackTraceElement stEl : error.getStackTrace()) {
					if (stEl.getMethodName().equals(methodName) &&
						stEl.getClassName().equals(className)) {
						recursion = true;
						break;
					}
				}

				Throwable cause = error.getCause();

				if ((!recursion) && (cause != null)) {
					for (final StackTraceElement stEl : cause.getStackTrace()) {
						if (stEl.getMethodName().equals(methodName) &&
							stEl.getClassName().equals(className)) {
							recursion = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				// A failure here leaves recursion false, so the event is still reported.
				e.printStackTrace();
			}

		}

		if (!recursion) {
			ArrayList<Metric> metricList = new ArrayList<Metric>();

			metricList.add(new Debug("tag", tag));

			String fullMessage = message;

			if (error != null) {
				Throwable cause = error.getCause();
				String backtrace = "";

				// Only a non-empty stack trace gives the error's own backtrace.
				if ((error.getStackTrace() != null) && (error.getStackTrace().length > 0)) {
					backtrace = Log.getStackTraceString(error);
				}

				if (cause != null) {
					String causeBacktrace = Log.getStackTraceString(cause);
					if (!causeBacktrace.isEmpty()) {
						if (!backtrace.isEmpty()) {
							backtrace += "\n\n";
						}

						backtrace += "Caused by:\n" + causeBacktrace;
					}
				}

				// Example: message "Upload failed", error message "timeout", no cause and an empty
				// trace give "Upload failed\ntimeout".
				fullMessage += "\n" + error.getMessage();

				if (cause != null) {
					fullMessage += " Caused by: " + cause.getMessage();
				}

				if (!backtrace.isEmpty()) {
					fullMessage += "\n\nBacktrace:\n" + backtrace;
				}
			}

			metricList.add(new com.weldedor.nanovisor.analytics.metrics.Error(fullMessage));

			// The event title is the plain message; the composed text goes only in the Error
			// metric.
			client.reportEvent(type, message, metricList);
		}
	}
}
