/*
 * Process-wide application object holding shared static state: the open activities, the current
 * OAuth model, the device capture blacklist parsed from assets, the network type and a FinalDb for
 * history and favorite records. onCreate must run first, because it creates the db that every
 * record method locks on or reads, and it loads the blacklist that getCaptureW searches. Writes
 * and single-record lookups lock on db, while the list queries for history and download states
 * read it directly. The handler starts KeepLiveService on either OAuth result.
 */
package org.fenrivex.eyeicon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.fenrivex.eyeicon.download.DownLoadManager;
import org.fenrivex.eyeicon.model.BlackListModel;
import org.fenrivex.eyeicon.model.EyeconJsonParser;
import org.fenrivex.eyeicon.model.FavoriteAppModel;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.model.OauthModel;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.eyeicon.model.RecogateData;
import org.fenrivex.utils.ApkUtil;
import org.fenrivex.utils.ConstData;
import org.fenrivex.utils.Debug;
import org.fenrivex.utils.FileUtils;
import org.fenrivex.utils.NetworkUtils;

public class AppIconApplication extends Application {
	/**
	 * Tracks open activities so popAll can finish them all; pushActivity skips an activity already
	 * present, so each appears once.
	 */
	public static List<Activity> activitys = new LinkedList<Activity>();
	public static OauthModel oauthModel = null;
	/**
	 * Null until onCreate parses frame.json, and stays null if that parsing fails.
	 */
	public static  List<BlackListModel> blackListModels;
	public static String netType ;

	public static void pushActivity(Activity a) {
		if (!activitys.contains(a)) {
			activitys.add(a);
			Log.i("tt", " pushActivity  a" + a + ", size = "
					+ activitys.size());
		}
	}

	public static void popActivity(Activity a) {
		activitys.remove(a);
	}

	public static void popAll() {
		// Finishes every tracked activity, then empties the list so later pushes start fresh.
		for (Activity a : activitys) {
			a.finish();
		}
		activitys.clear();
	}

	public static List<BlackListModel> parserBlackListModel(AssetManager am,
			String filename) {
		List<BlackListModel> ret = null;
		ObjectMapper mapper = new ObjectMapper();
		// Ignoring unknown properties lets frame.json carry fields that BlackListModel does not
		// declare.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		try {
			InputStream is = am.open(filename);
			 ret = mapper.readValue(is, new TypeReference<List<BlackListModel>>() {
			});

		
		} catch (Exception e) {
			// Any open or parse error is only printed, so the method returns null instead of
			// throwing.
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns capture_frame_w of the first entry whose model matches case-insensitively, so "ABC"
	 * matches "abc"; returns -1 when the list is null or empty or nothing matches.
	 */
	public static int getCaptureW(String buildmodel) {
		if (blackListModels != null && blackListModels.size() > 0) {
			for (BlackListModel bmodel : blackListModels) {
				if (bmodel.model.equalsIgnoreCase(buildmodel)) {
					return bmodel.capture_frame_w;
				}
			}

		}
		return -1;
	}
	/**
	 * OAUTH_SUCCESS and OAUTH_FAIL both start KeepLiveService, so the keep-alive loop begins
	 * whatever the OAuth result; other codes are ignored.
	 */
	public Handler mhandler = new Handler() {
		public synchronized void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case OauthUtil.OAUTH_SUCCESS:
				Debug.v("eservice", "OAUTH_SUCCESS startService");
				startService(new Intent(AppIconApplication.this, KeepLiveService.class));
				break;
			case OauthUtil.OAUTH_FAIL:
				Debug.v("eservice", "OAUTH_FAIL startService");
				startService(new Intent(AppIconApplication.this, KeepLiveService.class));
				break;
			}
		};
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The db is static and created only once; every record method below depends on it being
		// non-null.
		if (db == null) {
			db = FinalDb.create(AppIconApplication.this);
		}

		if (!FileUtils.isDirExist(ConstData.DIR_PATH)) {
			FileUtils.createSDDir(ConstData.DIR_PATH);
		}
		blackListModels = parserBlackListModel(getAssets(), "frame.json");
		browserIsInstall = checkBrowser(this);
		netType = NetworkUtils.getNetworkType(getApplicationContext());
		DownLoadManager dm = DownLoadManager.getInstance(getApplicationContext());
		// dm.getState() returns a Thread.State, and start is called only in state NEW because
		// Thread.start on an already started thread throws IllegalThreadStateException.
		if (dm.getState() == Thread.State.NEW)
			dm.start();
	}

	/**
	 * 检测浏览器是否安装
	 * 
	 * @param context
	 * @return true 安装，false 未安装
	 */
	public static boolean checkBrowser(Context context) {
		// Scans all installed packages for the exact name com.android.browser; a null package list
		// yields false.
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> mPackageInfo = packageManager
				.getInstalledPackages(0);
		if (mPackageInfo != null) {
			for (int i = 0; i < mPackageInfo.size(); i++) {
				String tempName = mPackageInfo.get(i).packageName;
				if (tempName != null) {
					if (tempName.equals("com.android.browser")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Defaults to true until onCreate replaces it with the result of checkBrowser.
	 */
	public static boolean browserIsInstall = true;

	public void test() {
		AssetManager am = AppIconApplication.this.getAssets();
		try {
			InputStream is = am.open("tt.json");
			ObjectMapper mapper = new ObjectMapper();
			RecogateData data = mapper.readValue(is, RecogateData.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Escapes a value for use inside a single-quoted SQL literal. */
	private static String quote(Object value) {
		// Doubles single quotes so the value cannot end the literal, e.g. O'Neil becomes O''Neil;
		// a null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

	public void saveHistory(final HistoryAppModel data) {
		// Writes lock on the same db object as the lookups, so only one of these guarded calls
		// runs at a time.
		synchronized (db) {
			db.save(data);
		}
	}

	
	public void updateHistory(final HistoryAppModel data) {
		synchronized (db) {
			db.update(data);
		}
	}

	
	public static void deleteHistory(final HistoryAppModel data) {
		synchronized (db) {
			db.delete(data);
		}
	}

	public static  HistoryAppModel getHistory(String appid) {
		HistoryAppModel d = null;
		synchronized (db) {
			// Only the first matching record is returned; the result is null when none exists.
			List<HistoryAppModel> ls = db.findAllByWhere(HistoryAppModel.class, "appID = '"
					+ quote(appid) + "'");
			if (ls.size() > 0)
				d = ls.get(0);
		}
		return d;
	}
	

	public void saveFavorite(final FavoriteAppModel data) {
		synchronized (db) {

			db.save(data);
		}
	}
	
	
	public static  void deleteFavorite(final FavoriteAppModel data) {
		synchronized (db) {

			db.delete(data);
		}
	}

	public void updateFavorite(final FavoriteAppModel data) {
		synchronized (db) {

			db.update(data);
		}
	}

	public static FavoriteAppModel getFavorite(String appid) {
		FavoriteAppModel d = null;
		synchronized (db) {
			List<FavoriteAppModel> ls = db.findAllByWhere(FavoriteAppModel.class, "appID = '"
					+ quote(appid) + "'");
			if (ls.size() > 0)
				d = ls.get(0);
		}
		return d;
	}

	public static List<FavoriteAppModel> getFavorites() {
		List<FavoriteAppModel> d = null;
		synchronized (db) {
			d = db.findAll(FavoriteAppModel.class);
		}
		return d;
	}
	private static FinalDb db = null;
	
	public static FinalDb getDb() {
		synchronized (db) {
			return db;
		}
	}
	
	public static List<HistoryAppModel> getHistory() {
		return db.findAllByWhere(HistoryAppModel.class, null);
	}
	
	public static List<HistoryAppModel> getDownloading() {
		// Filters on the downstate column with ApkUtil state codes: downloading here, then paused
		// and finished below.
		return db.findAllByWhere(HistoryAppModel.class, "downstate = " + ApkUtil.APPSTATE_DOWNING);
	}
	public static List<HistoryAppModel> getDownloadingPause() {
		return db.findAllByWhere(
				HistoryAppModel.class, "downstate = " + ApkUtil.APPSTATE_DOWNING_PAUSE);
	}
	public static List<HistoryAppModel> getDownloaded() {
		return db.findAllByWhere(HistoryAppModel.class, "downstate = " + ApkUtil.APPSTATE_DOWNED);
	}

	public static List<HistoryAppModel> getHistoryByApp(Recoapp app) {
		return db.findAllByWhere(HistoryAppModel.class, "appID = '"
				+ quote(app.id) + "'");
	}

	public static OauthModel getOauthModel() {
		return oauthModel;
	}

	public static void setOauthModel(OauthModel o) {
		oauthModel = o;
	}

	public static void setOauthModel(String content) {
		oauthModel = EyeconJsonParser
				.parserOauthData(content);
	}
}
