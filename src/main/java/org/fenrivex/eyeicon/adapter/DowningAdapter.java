/*
 * Shows downloads in progress, one row per HistoryAppModel with its icon, its name, a
 * current/total size line in MB and a percentage progress bar. The list comes through setData and
 * is null before that, which getCount reports as zero rows. Each row's DownLoadingStateView is
 * bound to its model together with the listener given at construction.
 */
package org.fenrivex.eyeicon.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.ui.DownLoadingStateView;
import org.fenrivex.utils.Utils;
import org.fenrivex.utils.image.HttpImageFetcher;

public class DowningAdapter extends BaseAdapter {
	Context context;
	HttpImageFetcher imageFetcher;
	List<HistoryAppModel> downloadingdatas;
	/**
	 * Passed unchanged to every row's state view.
	 */
	DownLoadingStateView.DowningStateViewListener listener;
	public DowningAdapter(Context context, HttpImageFetcher imageFetcher,
			DownLoadingStateView.DowningStateViewListener listener) {
		this.context = context;
		this.imageFetcher = imageFetcher;
		this.listener = listener;
	}
	public void setData(List<HistoryAppModel> items){
		downloadingdatas = null;
		// Stores the caller's list without copying it; rows change only when the list view asks
		// for views again.
		downloadingdatas = items;
	}

	
	@Override
	public int getCount() {
		return downloadingdatas == null ? 0 : downloadingdatas.size();
	}

	@Override
	public Object getItem(int position) {
		return downloadingdatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HotHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.downing_item, parent, false);
			holder = new HotHolder();
			holder.appIcon = (ImageView) convertView
					.findViewById(R.id.history_app_icon);
			holder.appName = (TextView) convertView
					.findViewById(R.id.history_app_name);
			holder.appSize = (TextView) convertView
					.findViewById(R.id.history_app_size);
			holder.appState = (DownLoadingStateView) convertView
					.findViewById(R.id.app_state_layout);
			holder.pb = (ProgressBar)convertView.findViewById(R.id.pb);
			convertView.setTag(holder);
		} else {
			holder = (HotHolder) convertView.getTag();
		}
		// 数据更新操作
		HistoryAppModel app = (HistoryAppModel) getItem(position);
		// An empty or null icon URL skips loading and clears the icon a recycled row showed.
		if (!TextUtils.isEmpty(app.icon)) {
			imageFetcher.loadImage(app.icon, holder.appIcon);
		} else {
			holder.appIcon.setImageDrawable(null);
		}
		holder.appName.setText(app.apkName);
		holder.appState.bindHistoryModel(app, listener);
		long current =app.getLongCurrent();
		long length =app.getLongLength();
		holder.appSize.setText(Utils.formatSizeMB(current) +"/"+ Utils.formatSizeMB(length));
		// A zero total length would divide by zero below, so the bar is set to 0 instead.
		if(length == 0){
			holder.pb.setProgress(0);
		}else{
			// Multiplies before dividing, in long arithmetic, so small ratios do not truncate to
			// 0: current 3,000,000 of length 12,000,000 gives 300,000,000 / 12,000,000 = 25.
			int c = (int) (current*100/length);
			holder.pb.setProgress(c);
			// Logs once for every row bound with a nonzero length.
			Log.i("xsj", "handler app progress c = " + c);
		}
		return convertView;
	}

	private static class HotHolder {
		/** app的icon */
		ImageView appIcon = null;
		/** app的名字 */
		TextView appName = null;
		/** app的size */
		TextView appSize = null;
		/** app的下载状态*/
		DownLoadingStateView appState = null;
		/** app的进度条*/
		ProgressBar pb = null;
	}

}
