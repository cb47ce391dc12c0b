package com.weldedor.common.logging;

/**
 * Log severities; code rises with severity and maps onto android.util.Log priorities.
 */
public enum LogLevel {
	VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6);

	public final int code;

	LogLevel(int code) {
		this.code = code;
	}
}
