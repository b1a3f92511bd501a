package com.aviary.android.feather.library.log;

import android.text.TextUtils;
import android.util.Log;

/**
 * Stand-in for the Aviary library's LoggerFactory: named loggers that write to the console log.
 */
public class LoggerFactory {

	public enum LoggerType { ConsoleLoggerType }

	public static Logger getLogger(String tag, LoggerType type) {
		return new Logger(tag);
	}

	public static class Logger {
		private final String tag;

		Logger(String tag) {
			this.tag = tag;
		}

		public void info(Object... args) {
			Log.i(tag, TextUtils.join(" ", args));
		}
	}
}
