/*
 * Thin wrappers over android.util.Log at debug, info and error levels. d and e are short aliases
 * that forward to debug and error.
 */
package common;

import android.util.Log;

/** The app's log. */
public class AppLog {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void e(String tag, String msg) {
		error(tag, msg);
	}
}
