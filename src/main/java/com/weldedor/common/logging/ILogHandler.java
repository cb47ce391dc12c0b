package com.weldedor.common.logging;

/**
 * Receives the logs that pass its own level check, besides logcat.
 */
public interface ILogHandler {
	boolean isLoggable(String tag, LogLevel level);

	void log(LogLevel level, String tag, String message, Throwable error);
}
