/*
 * Broadcast receiver that installs a finished download: on the DOWNLOAD_COMPLETE action it reads
 * the file path from the filename extra and opens that file with the package installer.
 */
package org.fenrivex.eyeicon;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.utils.Debug;

/**
 * 内容区域接收器，用于下载完毕后安装
 */
public class CompleteReceiver extends BroadcastReceiver {

	/**
	 * 下载器
	 * */
	private DownloadManager downloadManager;

	Context mContext = null;

	/**
	 * 安装apk文件
	 */
	public void installApk(String fileName) {
		// 通过Intent安装APK文件
		File file = new File(fileName);
		Intent i = new Intent();
		// NEW_TASK is required because the context comes from a broadcast, not from an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(android.content.Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	public void save(String fileName) {
		HistoryAppModel data = new HistoryAppModel();
		data.apkName = fileName;
		// Records only the apk name, through the application's db-locked saveHistory.
		AppIconApplication app = (AppIconApplication) mContext.getApplicationContext();
		app.saveHistory(data);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in a field because installApk and save use it after onReceive has been entered.
		mContext = context;
		String action = intent.getAction();
		Debug.v("xsj", "onReceive  action = " + action);
		if (action.equals("org.fenrivex.eyeicon.DOWNLOAD_COMPLETE")) {
			// 下载完成的广播
			String filename = intent.getCharSequenceExtra("filename").toString();
			installApk(filename);
		}
	}
}
