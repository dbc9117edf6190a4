/*
 * Log wrappers gated by one static flag that starts true and that setDebugModel can change; i logs
 * under the fixed DTAG with the caller's tag as a prefix, so tag net and message ok log as net:ok.
 */
package org.soltazo.util;

import android.util.Log;

public class Debug {
	public static final String DTAG = "ipiove";
	private static boolean enabled = true;

	public static void setDebugModel(boolean flag) {
		enabled = flag;
	}
	public static final void e(String TAG, String MSG) {
		if (enabled) {
			Log.e(TAG, MSG);
		}
	}

	public static final void v(String TAG, String MSG) {
		if (enabled) {
			Log.v(TAG, MSG);
		}

	}

	public static final void w(String TAG, String MSG) {
		if (enabled) {
			Log.w(TAG, MSG);
		}
	}

	public static final void i(String TAG, String MSG) {
		if (enabled) {
			Log.i(DTAG, TAG+":"+MSG);
		}
	}
	
}
