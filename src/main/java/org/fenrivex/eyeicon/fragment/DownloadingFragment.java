/*
 * Shows the apps that are downloading or paused in one list and keeps their rows in step with the
 * download manager. While resumed, the fragment is bound as the observer of the shared
 * DownLoadManageHandler, and its callbacks edit the HistoryAppModel entries in downloadingdatas
 * and then post to updatehandler, which redraws the adapter. The DowningStateViewListener
 * callbacks pass the app id to DownLoadUtil to pause or continue. A long press opens a delete
 * dialog whose success reloads the list. onAttach must run before onResume, because it fetches the
 * handler that onResume binds.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.adapter.DowningAdapter;
import org.fenrivex.eyeicon.download.DownLoadManageHandler;
import org.fenrivex.eyeicon.download.DownLoadManager;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.eyeicon.ui.DownLoadingStateView;
import org.fenrivex.utils.ApkUtil;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.Debug;
import org.fenrivex.utils.DeleteDownLoadUtil;
import org.fenrivex.utils.DownLoadUtil;
import org.fenrivex.utils.UmengEvent;
import org.fenrivex.utils.Utils;
import org.fenrivex.utils.image.HttpImageFetcher;
import org.fenrivex.utils.image.ImageHelper;

public class DownloadingFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, DownLoadManageHandler.DownLoaderObserver,
		DownLoadingStateView.DowningStateViewListener,
		AdapterView.OnItemLongClickListener, DeleteDownLoadUtil.DelListener {

	Activity mActivity = null;

	DownLoadManageHandler handler;
	AppStateChecker checker;

	/**
	 * Active downloads come first, then paused ones; resetData replaces this reference, and the
	 * observer callbacks lock on it while they edit entries.
	 */
	List<HistoryAppModel> downloadingdatas;

	protected HttpImageFetcher mImageFetcher;

	ListView listview;

	DowningAdapter downingAdapter;

	ImageView icon;

	TextView name;

	ProgressBar pb;

	TextView size;

	ImageView state;

	TextView state_name;

	DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * Observer callbacks post here, so the adapter is redrawn on this Handler's looper rather than
	 * on the thread that reported progress; what 1 only redraws, while what 2 also warns when the
	 * network is down.
	 */
	public Handler updatehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			downingAdapter.notifyDataSetChanged();
			if (msg.what == 2) {
				if (!Utils.isNetworkAvailable(mActivity))
					Utils.showToast(mActivity, R.string.http_exception);
			}
		}
	};

	public DownloadingFragment() {
	}

	/**
	 * The checker is needed by updateAppData, which resets it after a download finishes or an item
	 * is deleted.
	 */
	public DownloadingFragment(AppStateChecker checker) {
		this.checker = checker;
	}

	@Override
	public void onAttach(Activity activity) {
		this.mActivity = activity;
		if (mImageFetcher == null)
			mImageFetcher = ImageHelper.createImageFetcher(mActivity);
		// The handler comes from the DownLoadManager singleton on the application context, so
		// every observer of downloads shares it.
		handler = (DownLoadManageHandler) DownLoadManager.getInstance(
				mActivity.getApplicationContext()).getHandler();
		super.onAttach(activity);
	}

	public void onDestory() {
		Debug.i("xsj", "onDestory");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Debug.i("xsj", "DownloadingFragment onPause");
		// Unbinding while paused stops callbacks from editing rows that are not on screen;
		// onResume reloads the lists to catch up.
		handler.unbindObserver();
		super.onPause();
	}

	@Override
	public void onResume() {
		Debug.i("xsj", "DownloadingFragment  onResume");
		// The data is reloaded before binding, so the first callback after resuming finds the
		// current entries.
		resetData();
		handler.bindObserver(this);
		super.onResume();
	}

	public void resetData() {
		downloadingdatas = AppIconApplication.getDownloading();
		// Paused downloads are appended after the active ones, giving one list for both states.
		downloadingdatas.addAll(AppIconApplication.getDownloadingPause());
		// The adapter exists only after onCreateView built it; before that, only the list is
		// reloaded.
		if (downingAdapter != null){
		downingAdapter.setData(downloadingdatas);
		updatehandler.sendEmptyMessage(1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		// With no container there is nothing to inflate into, so no view and no adapter are made.
		if (container == null) {
			v = null;
		} else {
			v = inflater.inflate(R.layout.download_layout, container, false);

			// The fragment itself is passed to the adapter as its listener.
			downingAdapter = new DowningAdapter(mActivity, mImageFetcher, this);
			listview = (ListView) v.findViewById(R.id.list);
			listview.setAdapter(downingAdapter);
			listview.setOnItemLongClickListener(this);
		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg3) {
		Debug.i("xsj", "position = " + position);
	}

	@Override
	public void onLoading(String downid, long count, long current) {
		Debug.i("xsj", "downid = " + downid + " , count = " + count
				+ ", current = " + current);
		// Entries are matched by appID; both numbers are stored as strings, so count 2048 and
		// current 512 become length "2048" and current "512".
		synchronized (downloadingdatas) {
			for (int i = 0; i < downloadingdatas.size(); i++) {
				if (downloadingdatas.get(i).appID.equals(downid)) {
					downloadingdatas.get(i).current = current + "";
					downloadingdatas.get(i).length = count + "";
				}
			}
			
			updatehandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onSuccess(String downid, File file) {
		// An empty list holds nothing that could be waiting on this download, so the reload is
		// skipped.
		if (downingAdapter != null && downingAdapter.getCount() > 0) {
			updateAppData();
		}
	}

	public void updateAppData() {
		// The checker is reset before the reload so rows are drawn against fresh app state.
		checker.resetChecker();
		resetData();
		updatehandler.sendEmptyMessage(1);
	}

	@Override
	public void onPause(String downid, long count, long current) {
	}

	@Override
	public void onFailure(String downid, Throwable throwable, String strMsg) {
		synchronized (downloadingdatas) {
			for (int i = 0; i < downloadingdatas.size(); i++) {
				if (downloadingdatas.get(i).appID.equals(downid)) {
					// A failed download is shown as paused, and message 2 makes the handler check
					// the network and warn when it is down.
					downloadingdatas.get(i).downstate = ApkUtil.APPSTATE_DOWNING_PAUSE;
				}
			}
			updatehandler.sendEmptyMessage(2);
		}

	}

	@Override
	public void onPauseDowning(HistoryAppModel app) {
		UmengEvent.sendEvent(mActivity, "manager-pause");
		DownLoadUtil.getInstance(mActivity).pauseDownload(app.appID);
	}

	@Override
	public void onContinueDowning(HistoryAppModel app) {
		UmengEvent.sendEvent(mActivity, "manager-continue");
		DownLoadUtil.getInstance(mActivity).continueDownload(app.appID);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,
			int position, long arg3) {
		DeleteDownLoadUtil del = new DeleteDownLoadUtil(this.getActivity(), this);
		del.showOprateDialog((HistoryAppModel)downingAdapter.getItem(position),true);

		UmengEvent.sendEvent(mActivity, "manager-delete");
		// Returning false reports the long press as not consumed.
		return false;
	}

	@Override
	public void onDeleteItemSuccess() {
		updateAppData();
	}

}
