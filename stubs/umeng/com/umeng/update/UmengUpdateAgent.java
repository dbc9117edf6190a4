// Stand-in for the Umeng update SDK: asks the update back end whether a newer version than the
// app's versionCode exists and reports the answer to the listener on the UI thread.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;

import org.json.JSONObject;

import com.umeng.common.BackEnd;

public class UmengUpdateAgent {
	private static final String UPDATE_URL = "http://umeng.example/update";
	private static boolean sUpdateOnlyWifi = true;
	private static boolean sUpdateAutoPopup = true;
	private static UmengUpdateListener sListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sUpdateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/**
	 * The check starts from the UI thread's queue, so settings made right after this call apply.
	 */
	public static void update(final Context context) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (sUpdateOnlyWifi && !isWifi(context)) {
					report(context, 2, null);
					return;
				}
				new Thread() {
					public void run() {
						int status;
						UpdateResponse response = null;
						try {
							JSONObject json = new JSONObject(requestUpdateInfo(context));
							if (json.optBoolean("update")) {
								status = 0;
								response = new UpdateResponse(json.optString("version"), json.optString("log"));
							} else {
								status = 1;
							}
						} catch (Exception e) {
							status = 3;
						}
						final int s = status;
						final UpdateResponse r = response;
						handler.post(new Runnable() {
							public void run() {
								report(context, s, r);
							}
						});
					}
				}.start();
			}
		});
	}

	/**
	 * In this stub, the dialog shows only the version and log with an OK button that just closes
	 * it. The Umeng SDK's update dialog offers to download the new version.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + response.version)
				.setMessage(response.updateLog)
				.setPositiveButton("确定", null)
				.show();
	}

	private static void report(Context context, int status, UpdateResponse response) {
		if (sListener != null)
			sListener.onUpdateReturned(status, response);
		if (status == 0 && sUpdateAutoPopup)
			showUpdateDialog(context, response);
	}

	private static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static String requestUpdateInfo(Context context) throws Exception {
		PackageManager pm = context.getPackageManager();
		String appKey = (String) pm.getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.get("UMENG_APPKEY");
		int versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
		String url = UPDATE_URL + "?appkey=" + URLEncoder.encode(appKey, "UTF-8") + "&versionCode=" + versionCode;
		return BackEnd.request(url, null);
	}
}
