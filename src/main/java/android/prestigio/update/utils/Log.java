package android.prestigio.update.utils;

/**
 * The application's log: passes to android.util.Log while DebugUtils.IS_DEBUG is on.
 */
public class Log {

	public static void d(String tag, String msg) {
		if (DebugUtils.IS_DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DebugUtils.IS_DEBUG) {
			android.util.Log.e(tag, msg);
		}
	}
}
