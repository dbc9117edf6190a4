/*
 * Installs, launches and classifies downloaded APKs through the PackageManager, checking them
 * against a cached list of installed packages. One shared instance is created by
 * getInstance(Context), which captures the PackageManager and fills paklist. updateAppList and
 * resetPackageList refresh that list. getState turns a download record into an APPSTATE code by
 * reading the package name from the archive file and looking it up in the cached list. A package
 * installed after the last refresh therefore still reads as downloaded until the list is
 * refreshed.
 */
package org.fenrivex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.model.Recoapp;

public class ApkUtil {
	public static final int TOTAL_APPSTATE = 5;
	public static final int APPSTATE_NEW = 0;
	public static final int APPSTATE_DOWNING = 1;
	public static final int APPSTATE_DOWNED = 2;
	public static final int APPSTATE_INSTALL = 3;
	public static final int APPSTATE_UNINSTALL = 4;
	public static final int APPSTATE_DOWNING_PAUSE = 4;

	private static ApkUtil instance = null;
	private PackageManager pm;
	/**
	 * Installed packages as of construction or the last refresh; installs and removals made since
	 * then are not reflected.
	 */
	private List<PackageInfo> paklist;
	private Context context;

	private ApkUtil(Context context) {
		pm = context.getPackageManager();
		paklist = pm.getInstalledPackages(0);
	}

	/**
	 * Returns null until getInstance(Context) has created the instance.
	 */
	public static ApkUtil getInstance() {
		return instance;
	}

	/**
	 * Creates the instance lazily; later calls ignore their context, so the PackageManager taken
	 * from the first caller's context is kept.
	 */
	public static ApkUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ApkUtil(context);

		}
		return instance;
	}

	public void updateAppList() {
		paklist = null;
		paklist = pm.getInstalledPackages(0);
	}

	/**
	 * Hands the archive to the system installer as an ACTION_VIEW of the APK MIME type;
	 * FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity.
	 */
	public void installApk(Context context, String filename) {
		File file = new File(filename);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		context.startActivity(intent);
	}

	/**
	 * Takes the package name from the archive itself, not from paklist, then launches it; an
	 * archive that cannot be parsed only shows a toast.
	 */
	public void runAppByFileName(Context context, String filename) {

		PackageInfo info = null;
		String packageName = null;
		info = pm.getPackageArchiveInfo(filename, 0);
		if (info != null) {
			packageName = info.packageName;
			runApp(context, packageName);

		} else {
			Toast.makeText(context, "file error", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Starts the first launcher activity of an installed package; an unknown package name is
	 * logged and the method returns without starting anything.
	 */
	public void runApp(Context context, String packageName) {
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(pi.packageName);

		List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
		// packages without a launcher activity have nothing to start
		ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
		if (ri != null) {
			String mPackageName = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;

			// An explicit component makes the start target exactly the resolved activity.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			ComponentName cn = new ComponentName(mPackageName, className);
			intent.setComponent(cn);
			Debug.v("lgy", "startActivity start");
			context.startActivity(intent);
			Debug.v("lgy", "startActivity end");
		}
	}

	/**
	 * Linear search by package name; returns the first match or null.
	 */
	public PackageInfo checkPackageName(List<PackageInfo> paklist,
			String packagename) {
		PackageInfo pak;
		for (int i = 0; i < paklist.size(); i++) {
			pak = paklist.get(i);
			if (pak.packageName.equals(packagename)) {
				return pak;
			}
		}
		return null;
	}

	/**
	 * Returns the installed PackageInfo whose package matches the archive's package. Returns null
	 * when the archive can't be parsed or its package is not in the given list: an archive for
	 * package a.b that is missing from paklist gives null.
	 */
	public PackageInfo getAppInfoByFileName(PackageManager pm,
			List<PackageInfo> paklist, String filename) {
		PackageInfo info = pm.getPackageArchiveInfo(filename, 0);

		if (info != null) {
			return checkPackageName(paklist, info.packageName);

		}

		return info;
	}

	public void resetPackageList() {
		paklist = pm.getInstalledPackages(0);
	}

	/**
	 * No record gives NEW. A record in DOWNED state gives INSTALL if its archive's package is in
	 * paklist, otherwise DOWNED. A downstate equal to APPSTATE_DOWNING_PAUSE keeps that code, and
	 * any other downstate gives DOWNING. For example, downstate 2 with the package found returns
	 * 3.
	 */
	public int getState(Context context, HistoryAppModel downingModel,
			Recoapp recoapp) {
		int state = APPSTATE_NEW;
		if (downingModel != null) {
			// Writes into the caller's recoapp as a side effect; packagename is filled only in the
			// INSTALL case.
			recoapp.filename = downingModel.fileName;
			if (downingModel.downstate == APPSTATE_DOWNED) {
				PackageInfo pinfo = this
						.getAppInfoByFileName(pm, paklist,
								downingModel.fileName);
				if (pinfo == null) {
					state = APPSTATE_DOWNED;
				} else {
					state = APPSTATE_INSTALL;
					recoapp.packagename = pinfo.packageName;
				}
			} else {
				if (downingModel.downstate == APPSTATE_DOWNING_PAUSE) {
					state = APPSTATE_DOWNING_PAUSE;
				} else {
					state = APPSTATE_DOWNING;
				}

			}
		}
		return state;
	}

	/**
	 * Same mapping, but it leaves any Recoapp untouched and has no pause branch, so every
	 * downstate other than DOWNED reports DOWNING.
	 */
	public int getState(Context context, HistoryAppModel downingModel) {
		int state = APPSTATE_NEW;
		if (downingModel != null) {

			if (downingModel.downstate == APPSTATE_DOWNED) {
				PackageInfo pinfo = this
						.getAppInfoByFileName(pm, paklist,
								downingModel.fileName);
				if (pinfo == null) {
					state = APPSTATE_DOWNED;
				} else {
					state = APPSTATE_INSTALL;
				}
			} else {
				state = APPSTATE_DOWNING;
			}
		}
		return state;
	}
}
