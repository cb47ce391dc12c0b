package com.weldedor.common.logging;

import java.util.IllegalFormatException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK logging: formats the message, writes it to logcat and hands it to every registered handler
 * that accepts its level. A Throwable among the arguments, first or last, is taken as the error.
 */
public final class Log {
	private static final CopyOnWriteArrayList<ILogHandler> handlers = new CopyOnWriteArrayList<ILogHandler>();

	private Log() {
	}

	public static void addLogHandler(ILogHandler handler) {
		handlers.add(handler);
	}

	public static boolean isLoggable(String tag, LogLevel level) {
		if (android.util.Log.isLoggable(tag, level.code)) {
			return true;
		}
		for (ILogHandler handler : handlers) {
			if (handler.isLoggable(tag, level)) {
				return true;
			}
		}
		return false;
	}

	public static void verbose(String tag, String format, Object... args) {
		format(LogLevel.VERBOSE, tag, format, args);
	}

	public static void debug(String tag, String format, Object... args) {
		format(LogLevel.DEBUG, tag, format, args);
	}

	public static void info(String tag, String format, Object... args) {
		format(LogLevel.INFO, tag, format, args);
	}

	public static void warning(String tag, String format, Object... args) {
		format(LogLevel.WARN, tag, format, args);
	}

	public static void error(String tag, String format, Object... args) {
		format(LogLevel.ERROR, tag, format, args);
	}

	private static void format(LogLevel level, String tag, String format, Object[] args) {
		Throwable error = null;
		Object[] rest = args;
		if (args != null && args.length > 0) {
			if (args[0] instanceof Throwable) {
				error = (Throwable) args[0];
				rest = new Object[args.length - 1];
				System.arraycopy(args, 1, rest, 0, rest.length);
			} else if (args[args.length - 1] instanceof Throwable) {
				error = (Throwable) args[args.length - 1];
			}
		}
		String message = String.valueOf(format);
		if (rest != null && rest.length > 0) {
			try {
				message = String.format(message, rest);
			} catch (IllegalFormatException e) {
				// messages with a raw '%' (URIs) are logged as given
			}
		}
		log(level, tag, message, error);
	}

	public static void log(LogLevel level, String tag, String message, Throwable error) {
		String text = error == null ? message : message + '\n' + getStackTraceString(error);
		android.util.Log.println(level.code, tag, text);
		for (ILogHandler handler : handlers) {
			if (handler.isLoggable(tag, level)) {
				handler.log(level, tag, message, error);
			}
		}
	}

	public static String getStackTraceString(Throwable error) {
		return android.util.Log.getStackTraceString(error);
	}
}
