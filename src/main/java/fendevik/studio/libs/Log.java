/*
 * Sends debug and error lines to the Android log under one fixed tag. The Throwable form also logs
 * the stack trace, with a null message printed as "null".
 */
package fendevik.studio.libs;

/**
 * Debug and error logging of the classic screens, under one tag.
 */
public class Log {
	private static final String TAG = "TicTacToe";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void e(Throwable e) {
		android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
