/*
 * Wraps android.util.Log calls behind the static enabled flag. Because that flag is false here,
 * every method does nothing; i() also prefixes its message with a colon.
 */
package org.fenrivex.utils;

import android.util.Log;

public class Debug {
	private static boolean enabled = false;
	public static final String DTAG = "ipiove";

	public static final void e(String TAG, String MSG) {
		if (enabled) {
			Log.e(TAG, MSG);
		}
	};

	public static final void v(String TAG, String MSG) {
		if (enabled) {
			Log.v(TAG, MSG);
		}
	};

	public static final void w(String TAG, String MSG) {
		if (enabled) {
			Log.w(TAG, MSG);
		}
	};

	public static final void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, ":" + msg);
		}
	};
}
