/*
 * Sends messages to android.util.Log under one fixed tag, with the caller's tag in brackets before
 * the text. verbose, trace, notice, config, fatal and traceWithThrowable drop everything. Debug,
 * info and the debug and warn throwable forms print only when debugEnabled is set, while warn,
 * error and errorWithThrowable always print.
 */
package cn.jiguang.verifysdk.http;

import android.util.Log;

/**
 * log util to unify the log management
 */
public class Logger {
	private static boolean isLevelEnabled(int level) {
		// DEBUG, INFO, WARN and ERROR rise in that order, so every level passed in this class
		// clears the check; debugEnabled is what actually gates output.
		return level >= Log.DEBUG;
	}

	/**
	 * Defaults to false, so by default only warn, error and errorWithThrowable reach logcat.
	 */
	public static boolean debugEnabled = false;

	public static void verbose(String tag, String msg) {

	}

	public static void trace(String tag, String msg) {
		
	}

	public static void debug(String tag, String msg) {
		if (debugEnabled && isLevelEnabled(Log.DEBUG)) {
			Log.d("JIGUANG-VERIFICATION", "[" + tag + "] " + msg);
		}
	}

	public static void notice(String tag, String msg) {

	}

	public static void info(String tag, String msg) {
		if (debugEnabled && isLevelEnabled(Log.INFO)) {
			Log.i("JIGUANG-VERIFICATION", "[" + tag + "] " + msg);
		}
	}

	public static void config(String tag, String msg) {
		
	}

	public static void warn(String tag, String msg) {
		if (isLevelEnabled(Log.WARN)) {
			Log.w("JIGUANG-VERIFICATION", "[" + tag + "] " + msg);
		}
	}

	public static void fatal(String tag, String msg) {
		
	}

	public static void error(String tag, String msg) {
		if (isLevelEnabled(Log.ERROR)) {
			Log.e("JIGUANG-VERIFICATION", "[" + tag + "] " + msg);
		}
	}

	public static void debugWithThrowable(String tag, String msg, Throwable tr) {
		if (debugEnabled && isLevelEnabled(Log.DEBUG)) {
			Log.d("JIGUANG-VERIFICATION", "[" + tag + "] " + msg, tr);
		}
	}

	public static void warnWithThrowable(String tag, String msg, Throwable tr) {
		if (debugEnabled && isLevelEnabled(Log.WARN)) {
			Log.w("JIGUANG-VERIFICATION", "[" + tag + "] " + msg, tr);
		}
	}

	public static void traceWithThrowable(String tag, String msg, Throwable tr) {

	}

	public static void errorWithThrowable(String tag, String msg, Throwable tr) {
		if (isLevelEnabled(Log.ERROR)) {
			Log.e("JIGUANG-VERIFICATION", "[" + tag + "] " + msg, tr);
		}
	}

}
