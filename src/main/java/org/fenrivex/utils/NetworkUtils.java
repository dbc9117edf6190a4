/*
 * Classifies the active connection into a short lower-case label, using ConnectivityManager and,
 * for mobile networks, the TelephonyManager subtype.
 */
package org.fenrivex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	/**
	 * The connection type sent with every request: "wifi", "2g", "3g", "4g", another type's
	 * name in lower case, or "none" when there is no connection.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "none";
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return "wifi";
		// Any other type, such as ETHERNET or BLUETOOTH, gives its type name in lower case.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return info.getTypeName().toLowerCase();
		// Only the listed older subtypes count as 2g and only LTE as 4g; any other mobile subtype,
		// such as UMTS, HSPA or one not known here, is 3g.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2g";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4g";
		default:
			return "3g";
		}
	}
}
