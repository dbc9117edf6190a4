/*
 * Shows a one-item dialog for a download record. Choosing the item optionally pauses the download,
 * deletes the APK file, removes the history entry and then notifies the listener.
 */
package org.fenrivex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.HistoryAppModel;

public class DeleteDownLoadUtil {
	private Context mContext;
	private String[] oprate ={"删除"};
	private DelListener listener;
	public DeleteDownLoadUtil(Context context,DelListener l){
		this.listener = l;
		this.mContext = context;
	}
	public void showOprateDialog(final HistoryAppModel appModel,final boolean needPause){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.oprate);
		builder.setItems(oprate, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteItem(appModel,needPause);
			}
		});
		builder.setCancelable(true);
		builder.create().show();
	}
	
	/**
	 * When needpause is set, the pause request is sent before the file is deleted. The listener
	 * runs only after the history entry is removed.
	 */
	public void deleteItem(HistoryAppModel appModel, boolean needpause) {
		if(needpause){
			DownLoadUtil.getInstance(mContext).pauseDownload(appModel.appID);
		}

		delFile(appModel.fileName);
		AppIconApplication.deleteHistory(appModel);
		if(listener!=null){
			listener.onDeleteItemSuccess();
		}
		
	}
	/**
	 * A missing file is skipped; the boolean result of delete() is not checked.
	 */
	private void delFile(String fileName) {
		Debug.v("lgy", "fileName = " + fileName);
		File f = new File(fileName);
		if (f.exists()) {
			f.delete();
			Debug.v("lgy", "delete    " + fileName);
		}

	}

	public interface DelListener{
		public void onDeleteItemSuccess();
	}
}
