/*
 * Starts, pauses and resumes APK downloads for a Recoapp. choiceDownloadSrc stores the app and
 * either downloads its only DL source at once or shows a list dialog. Picking an item goes through
 * onChooseListener to download(DL), which refuses apps already in history, saves a DOWNING record
 * and posts a download message to the DownLoadManager handler. The app field carries state from
 * choice to download and is cleared after each start, so a download call must follow
 * choiceDownloadSrc.
 */
package org.fenrivex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.adapter.ChooseDownLoadUrlAdapter;
import org.fenrivex.eyeicon.download.DownLoadManageHandler;
import org.fenrivex.eyeicon.download.DownLoadManager;
import org.fenrivex.eyeicon.model.DL;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.model.Recoapp;

public class DownLoadUtil implements ChooseDownLoadUrlAdapter.ChooseListener {

	private static DownLoadUtil instance = null;

	private AlertDialog dialog;
	private Recoapp app = null;
	private Context mContext;
	private ButtonOnClick buttonOnClick = new ButtonOnClick(0);
	DownLoadChoiceListener listener;

	/**
	 * Builds a new instance whenever a different context is passed; this drops the stored app,
	 * dialog and listener of the previous one.
	 */
	public static DownLoadUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DownLoadUtil(context);
		} else {
			if (instance.mContext != context) {
				instance = new DownLoadUtil(context);
			}
		}
		return instance;
	}
	public void setListener(DownLoadChoiceListener l){
		this.listener = l;
	}
	private DownLoadUtil(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * One label per source, as source name plus version, in dl order; a null app gives null.
	 */
	public String[] getDownLoadSrc(Recoapp app) {
		if (app == null) {
			return null;
		}
		String[] downloadSrc = new String[app.dl.size()];
		for (int i = 0; i < app.dl.size(); i++) {
			downloadSrc[i] = app.dl.get(i).src_name + "  version:"
					+ app.dl.get(i).version;
		}
		return downloadSrc;
	}

	/**
	 * A single source skips the dialog; any other count, including zero, shows the list.
	 */
	public void choiceDownloadSrc(Recoapp app) {
		this.app = app;
		if (app.dl.size() == 1) {
			onChooseListener(this.app.dl.get(0));
		} else {
			getDownLoadSrc(app);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			View contentView = LayoutInflater.from(mContext).inflate(R.layout.download_src_alert, null);
			ListView lv = (ListView) contentView.findViewById(R.id.src_list);
			lv.setAdapter(new ChooseDownLoadUrlAdapter(mContext,app.dl,this));
			Button cancel = (Button) contentView.findViewById(R.id.cancle);
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(dialog!=null){
						dialog.dismiss();
					}
				}
			});
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {

					// pos indexes app.dl, the same list the adapter was given.
					onChooseListener(DownLoadUtil.this.app.dl.get(pos));
					
				}
			});
			builder.setView(contentView);
			// Kept in a field so both the cancel button and onChooseListener can dismiss it.
			dialog = builder.show();
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Strips spaces and the characters \ / : * ? " < > | from the name. For example, My App:2
	 * becomes MyApp2.apk. The file is created under DIR_PATH on the SD card when it is ready,
	 * otherwise in app storage. Returns null if creation throws.
	 */
	public String getDownLoadFileName(String apkname) {
		String pathname = null;
		String filename = apkname.replaceAll("[ \\\\/:\\*\\?\\\"<>\\|]", "");
		if (FileUtils.isSDCardReady()) {
			try {
				pathname = FileUtils.createSDFile(ConstData.DIR_PATH + "/"+ filename + ".apk")
						.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				pathname = FileUtils.createContextFile(mContext, filename + ".apk")
						.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pathname;
	}

	/**
	 * Records a new download in DOWNING state, stamped with the current epoch milliseconds as a
	 * string, and stores it through the application object.
	 */
	public HistoryAppModel save2DB(Recoapp app, String downLoadUrl,
			String filePath) {
		HistoryAppModel downingModel = new HistoryAppModel();
		downingModel.apkName = app.name;
		downingModel.fileName = filePath;
		downingModel.downstate = ApkUtil.APPSTATE_DOWNING;
		downingModel.icon = app.icon;
		downingModel.url = downLoadUrl;
		downingModel.appID = app.id;
		downingModel.downloadTime = System.currentTimeMillis() + "";
		AppIconApplication ac = (AppIconApplication) mContext
				.getApplicationContext();
		ac.saveHistory(downingModel);
		return downingModel;
	}

	/**
	 * Index-based start used by ButtonOnClick. It posts the download message before saving
	 * history, and returns the saved record, or null after a toast when no file could be created.
	 */
	public HistoryAppModel download(int which) {
		String pathname = getDownLoadFileName(app.name);
		Debug.v("lgy", "DownLoadUtil ### download ### pathname = " + pathname);
		if (pathname != null) {
			sendDownLoadMessage(app.id, app.dl.get(which).link, pathname);
			if(listener!=null){
				listener.startDownLoad(app);
			}
			HistoryAppModel model = save2DB(app, app.dl.get(which).link, pathname);
			app = null;
			return model;
		} else {
			Toast.makeText(mContext, "can't downlaod no file",
					Toast.LENGTH_SHORT).show();
			return null;
		}
	}
	/**
	 * Duplicate guard: only the first history record for this app is examined. If that record is
	 * DOWNED and its file still exists, or it is in any other state, the listener gets inDownLoad
	 * and nothing starts. A DOWNED record whose file is gone falls through and downloads again.
	 */
	public HistoryAppModel download(DL dl) {
		String pathname = getDownLoadFileName(app.name);
		Debug.v("lgy", "DownLoadUtil ### download ### pathname = " + pathname);
		if (pathname != null) {
			List<HistoryAppModel> history = AppIconApplication.getHistoryByApp(app);
			if(history!=null && history.size()>0){
				HistoryAppModel happ = history.get(0);
				if(happ.downstate==ApkUtil.APPSTATE_DOWNED){
					File f = new File(happ.fileName);
					if(f!=null && f.exists()){
						if(listener!=null){
							listener.inDownLoad(app);
						}
						return null;
					}
				}else{
					if(listener!=null){
						listener.inDownLoad(app);
					}
					return null;
				}
			}
			// This variant saves the history record before posting the download message.
			HistoryAppModel model = save2DB(app, dl.link, pathname);
			sendDownLoadMessage(app.id, dl.link, pathname);
			if(listener!=null){
				listener.startDownLoad(app);
			}
			// Cleared after the start, so another download call needs a fresh choiceDownloadSrc
			// first.
			app = null;
			return model;
		} else {
			Toast.makeText(mContext, "can't downlaod no file",
					Toast.LENGTH_SHORT).show();
			return null;
		}
	}

	/**
	 * Wraps id, url and path in a DownLoader and posts it as R.id.download to the handler owned by
	 * DownLoadManager.
	 */
	public void sendDownLoadMessage(String downid, String url, String pathname) {
		DownLoadManageHandler handler = (DownLoadManageHandler) DownLoadManager
				.getInstance(mContext.getApplicationContext()).getHandler();
		Message msg = new Message();
		msg.what = R.id.download;
		msg.obj = new DownLoadManageHandler.DownLoader(downid, url, pathname);
		handler.sendMessage(msg);
		
	}

	/**
	 * The pause message carries only the download id.
	 */
	public void pauseDownload(String downloadid) {
		Message msg = new Message();
		msg.what = R.id.pause;
		msg.obj = downloadid;
		DownLoadManageHandler handler = (DownLoadManageHandler) DownLoadManager
				.getInstance(mContext.getApplicationContext()).getHandler();
		handler.sendMessage(msg);

	}

	/**
	 * The continue message carries the stored history record for that id, not the id itself.
	 */
	public void continueDownload(String downloadid) {
		Message msg = new Message();
		msg.what = R.id.download_continue;
		msg.obj = AppIconApplication.getHistory(downloadid);
		DownLoadManageHandler handler = (DownLoadManageHandler) DownLoadManager
				.getInstance(mContext.getApplicationContext()).getHandler();
		handler.sendMessage(msg);

	}

	/**
	 * Closes the selection dialog first; a null dl only closes it.
	 */
	@Override
	public void onChooseListener(DL dl) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (dl != null) {
			download(dl);
		} 
		
	}
	
	/**
	 * Listener for a single-choice dialog. A non-negative which stores the selected index, the
	 * positive button downloads the stored index (0 if none was picked) and the negative button
	 * dismisses.
	 */
	private class ButtonOnClick implements DialogInterface.OnClickListener{
		private int index; 
		public ButtonOnClick(int index){
			this.index = index;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which >= 0) {
				this.index = which;
			} else {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					download(index);
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
				} 
			}
			
		}
	}
	/**
	 * startDownLoad fires when a new download has been queued; inDownLoad fires when history shows
	 * the app is already downloading or downloaded.
	 */
	public interface DownLoadChoiceListener{
		public void startDownLoad(Recoapp app);
		public void inDownLoad(Recoapp app);
	}
}
