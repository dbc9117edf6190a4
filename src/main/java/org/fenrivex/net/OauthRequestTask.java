/*
 * Background task that sends an OAuth-signed GET describing the device and app to the auth
 * endpoint, then parses the reply with EyeconJsonParser.parserOauthData into the caller's type.
 * The constructor runs setDeviceInfo, which fills shared static fields: model, OS release, a
 * persistent device UUID, app version and label, channel metadata and language. Every instance and
 * the static getUDID therefore see the same values, and startAuthWithAppKey reads all of them into
 * the query string. A null result from any caught failure goes to doExecuteError with an empty
 * message; otherwise it goes to doPostExecute. Subclasses supply both callbacks.
 */
package org.fenrivex.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.model.EyeconJsonParser;
import org.fenrivex.framework.net.HttpTask;
import org.fenrivex.utils.Debug;

public abstract class OauthRequestTask<T> extends HttpTask {

	private final String AUTH_URL = "https://open.auth-service.example/auth/oauth.2.0.appicon";
	private final String version = "0.1.0";
	private final String client = "appicon";
	/**
	 * Static, and overwritten by setDeviceInfo with the package versionName, or with an empty
	 * string when that lookup fails.
	 */
	private static String clientVersion = "1.0";
	private final String os = "android";
	private final int osVersion = Build.VERSION.SDK_INT;
	private static String device = null;
	private static String deviceVersion = null;
	
	protected static final String PREFS_DEVICE_ID = "gank_device_id";
	protected static final String PREFS_FILE = "gank_device_id.xml";
	/**
	 * Cached device identifier shared by all instances; once it is non-null, getUDID returns it
	 * without reading preferences again.
	 */
	protected static String uuid;
	private static String appName;  
	private static String appVersionName;
	private static int appVersionCode;
	private static String umengKey;
	private static String umengChannel;
	private static String lang;  
	
	/**
	 * Assigned from getUDID each time setDeviceInfo runs; it stays empty until the first run.
	 */
	public static String udid = "";
	public String appKey = "YOUR_APP_KEY";
	public String appSecret = "YOUR_APP_SECRET";

	public OauthRequestTask(Context ctx) {
		super(ctx);
		setDeviceInfo(ctx);
	}

	public static final void setDeviceInfo(Context ctx) {
		// Spaces in the model name become hyphens, e.g. "Nexus 5" becomes "Nexus-5", before it is
		// URL-encoded as deviceType.
		device = Build.MODEL.replaceAll(" ", "-");
		deviceVersion = Build.VERSION.RELEASE;
		udid = getUDID  (ctx);
		clientVersion = getVersion(ctx);
		ApplicationInfo info;
		// Everything in this try shares one catch. A failure part-way, such as an absent metaData
		// bundle, leaves the remaining static fields at their previous values, which are null on
		// the first run.
		try {
			info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			umengChannel = (String) info.metaData.get("UMENG_CHANNEL");
			umengKey = (String) info.metaData.get("UMENG_APPKEY");
			appName = ctx.getResources().getString(info.labelRes);
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
			appVersionCode = packageInfo.versionCode;
			lang = Locale.getDefault().getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Double-checked lazy initialisation that locks on the passed Context, so concurrent callers
	 * serialize only when they pass the same Context object. Order of preference: a stored ID,
	 * then a UUID derived from ANDROID_ID, then one derived from the telephony device ID, then a
	 * random UUID. Whichever is chosen is stored, so later launches reuse it.
	 */
	public static String getUDID(final Context ctx) {
		if (uuid == null) {
			synchronized (ctx) {
				if (uuid == null) {
					final SharedPreferences prefs = ctx.getSharedPreferences(
							PREFS_FILE, 0);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);

					if (id != null) {
						// Use the ids previously computed and stored in the
						// prefs file
						uuid = id;
					} else {
						final String androidId = Settings.Secure.getString(
								ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
						// Use the Android ID unless it's broken, in which case
						// fallback on deviceId,
						// unless it's not available, then fallback on a random
						// number which we store
						// to a prefs file
						try {
							// 部分设备的androidid相同(9774d56d682e549c)，不能用于识别
							if (androidId != null
									&& !"9774d56d682e549c".equals(androidId)) {
								// nameUUIDFromBytes produces a name-based (version 3) UUID, so the
								// same ID always maps to the same UUID string.
								uuid = UUID
										.nameUUIDFromBytes(androidId
												.getBytes("utf8")).toString();
							} else {
								// A SecurityException from getDeviceId is not handled by the catch
								// below and propagates to the caller.
								final String deviceId = ((TelephonyManager) ctx
										.getSystemService(Context.TELEPHONY_SERVICE))
										.getDeviceId();
								uuid = deviceId != null ? UUID
										.nameUUIDFromBytes(deviceId
												.getBytes("utf8")).toString()
										: UUID.randomUUID().toString();
							}
						} catch (UnsupportedEncodingException e) {
							// The JVM always supports UTF-8, so this wrap exists only to satisfy
							// the checked exception.
							throw new RuntimeException(e);
						}

						// Write the value out to the prefs file
						prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
					}
				}
			}
		}
		return uuid;
	}
	
	/**
	 * Returns versionName, or an empty string on any failure; setDeviceInfo uses it to refresh
	 * clientVersion.
	 */
	static String getVersion(Context context) {
	    try {
	        PackageManager manager = context.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(
	                context.getPackageName(), 0);
	        return info.versionName;
	    } catch (Exception e) {
	        e.printStackTrace();
	      return "";
	    }
	}

	@Override
	protected T doInBackground(Object... params) {
		// Passes the instance appKey and appSecret fields, so they must be assigned before
		// execute() is called.
		return startAuthWithAppKey(appKey, appSecret);
	}

	private String urlEncode(String str) {
		return URLEncoder.encode(str);
	}

	@SuppressWarnings("unchecked")
	public T startAuthWithAppKey(String appKey, String appSecret) {
		// Example: osVersion is appended as a raw int (e.g. "&osVersion=19"), while every other
		// value passes through urlEncode, with appVersionCode first turned into a String. Every
		// static field read here must already have been filled by setDeviceInfo.
		String urlStr = AUTH_URL + "?version=" + urlEncode(version) + "&channel=" + urlEncode(umengChannel)
				+ "&umengKey=" + urlEncode(umengKey) + "&lang=" + urlEncode(lang) + "&appName=" + urlEncode(appName) 
				+ "&appVersionCode=" + urlEncode(appVersionCode + "") + "&appVersion=" + urlEncode(appVersionName)
				+ "&client=" + urlEncode(client) + "&clientVersion=" + urlEncode(clientVersion) + "&udid=" + urlEncode(udid)
				+ "&os=" + urlEncode(os) + "&osVersion=" + osVersion 
				+ "&deviceType=" + urlEncode(device) + "&deviceVersion=" + urlEncode(deviceVersion) + "&netType=" + urlEncode(AppIconApplication.netType);

		Log.i("appicon", "startAuthWithAppKey urlstr = " + urlStr);
		try {
			URL url = new URL(urlStr);
			HttpURLConnection request = (HttpURLConnection) url
					.openConnection();

			request.setRequestProperty("Accept", "*/*");

			// The consumer is built on each call from the arguments, not from the fields, so a
			// direct caller can sign with other credentials.
			OAuthConsumer consumer = new DefaultOAuthConsumer(appKey, appSecret);
			consumer.sign(request);

			request.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					request.getInputStream()));
			Debug.i("oauth", "=============================");
			Debug.i("oauth", "Contents of get request");

			String lines;
			StringBuilder sb = new StringBuilder();
			while ((lines = in.readLine()) != null) {
				sb.append(lines);
			}
			Debug.i("oauth", sb.toString());
			Debug.i("oauth", "=============================");
			
			// Unchecked cast: whatever parserOauthData returns is treated as T, and a type
			// mismatch surfaces only where the subclass uses the result.
			T model = (T) EyeconJsonParser.parserOauthData(sb
					.toString());

			in.close();
			request.disconnect();
			return model;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught failures; onPostExecute turns this null into
		// doExecuteError("").
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(final Object resultData) {
		T om = (T) resultData;
		if (om != null) {
			doPostExecute(om);
		} else {
			doExecuteError("");
		}
	}

	// call on UI thread
	@Override
	protected abstract void doPostExecute(final Object resultData);

	// call on UI thread
	@Override
	protected abstract void doExecuteError(String error);

}
