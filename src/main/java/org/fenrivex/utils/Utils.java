/*
 * Static helpers for screens and requests: a connectivity check, toasts, the install id, writing
 * an upload JPEG to the cache, an API-level test, and formatting of sizes and dates.
 */
package org.fenrivex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenrivex.net.OauthRequestTask;

public class Utils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a connected network counts, of any type; one that is still connecting gives false.
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(String msg, Context context) {
		// A null or empty message shows nothing.
		if (!TextUtils.isEmpty(msg))
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The id the OAuth request identifies this install by (its udid, kept in the preferences).
	 */
	public static String getToken(Context context) {
		return OauthRequestTask.getUDID(context);
	}

	/**
	 * Writes the bitmap as a JPEG into the cache directory; null when that fails.
	 */
	public static File write2Cache(Context context, Bitmap bitmap, int quality) {
		// Always the same name, so each call overwrites the previous upload file.
		File file = new File(context.getCacheDir(), "post.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// quality runs from 0 to 100; if compression fails, null is returned before the flush.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
				return null;
			out.flush();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Bytes as megabytes with two decimals and no unit: 1290000 gives "1.23".
	 */
	public static String formatSizeMB(long size) {
		// 1048576 is 1024 times 1024; for example, 1290000 / 1048576 is 1.2302, which prints as
		// 1.23.
		return new DecimalFormat("0.00").format(size / 1048576.0);
	}

	/**
	 * Milliseconds since 1970, as text, to "yyyy-MM-dd"; "" when it is no number.
	 */
	public static String formatDate(String millis) {
		try {
			// Formats in the device's time zone, so the same millis can fall on different days on
			// different devices; a null string also throws NumberFormatException and gives "".
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(millis)));
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
