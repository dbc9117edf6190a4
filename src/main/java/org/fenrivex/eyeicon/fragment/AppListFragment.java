/*
 * Lists Recoapp items with a per-row download state view and live progress. The constructor
 * supplies the list and an AppStateChecker, and the host activity must implement
 * OnAppItemSelectListener. Between onResume and onPause the fragment is bound as the download
 * handler's observer. Progress, success, pause and failure callbacks find matching rows and post
 * to updatehandler, which resets the checker and redraws the list. Row taps go to the host, and
 * pause or continue requests go to DownLoadUtil.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.adapter.AppListAdapter;
import org.fenrivex.eyeicon.download.DownLoadManageHandler;
import org.fenrivex.eyeicon.download.DownLoadManager;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.eyeicon.ui.AppStateView;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.DownLoadUtil;
import org.fenrivex.utils.UmengEvent;
import org.fenrivex.utils.image.HttpImageFetcher;
import org.fenrivex.utils.image.ImageHelper;

public class AppListFragment extends Fragment implements
		AdapterView.OnItemClickListener, AppStateView.AppStateViewListener,
		DownLoadManageHandler.DownLoaderObserver {

	Activity mActivity = null;
	AppStateChecker checker;
	boolean isPullrefresh = false;
	public AppListFragment() {
	}

	/**
	 * onCreateView passes d to the adapter, and row binding asks c for each app's state.
	 */
	public AppListFragment(AppStateChecker c,List<Recoapp> d) {
		checker = c;
		data=d;
	}

	public void setPullRefresh(boolean b) {
		isPullrefresh = b;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		try {
			// Fails at attach time with a clear message rather than at the first row click.
			mListener = (OnAppItemSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAppItemSelectListener");
		}

		// The handler comes from the DownLoadManager singleton, which is built with the
		// application context rather than the activity.
		handler = (DownLoadManageHandler) DownLoadManager
				.getInstance(mActivity.getApplicationContext()).getHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container no view is built and initAdapter is not called, so adapter stays null;
		// onResume checks for that.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.download_layout, container,
				false);
		initAdapter();
		lv = (ListView) view.findViewById(R.id.list);
		lv.setOnItemClickListener(this);
		lv.setAdapter(adapter);

		adapter.setData(data);

		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// onPause sets the fetcher to null, so each resume builds a new one; fade-in is turned off
		// for list rows.
		if (mImageFetcher == null)
			mImageFetcher = ImageHelper.createImageFetcher(mActivity);
		mImageFetcher.setImageFadeIn(false);
		
		// Binding here and unbinding in onPause limits download callbacks to while the screen is
		// resumed.
		handler.bindObserver(this);
		if (adapter != null && adapter.getCount() > 0) {
			updateAppData();
		}
	}

	public void updateAppData() {
		// Resetting the checker before notifying makes the redrawn rows look up each app's install
		// or download state again.
		checker.resetChecker();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher = null;
		handler.unbindObserver();
	}

    DownLoadManageHandler handler;
    HttpImageFetcher mImageFetcher;
    AppListAdapter<Recoapp> adapter;

    List<Recoapp> data;
    
    int start;

    private ListView lv;

	public void initAdapter() {
		adapter = new AppListAdapter<Recoapp>(mActivity) {
			@Override
			public void setItem(Recoapp model, Holder holder) {
				if (model == null || holder == null)
					return;
				holder.info1.setText(model.name);
				holder.info2.setText(model.category + "    " + model.size);
				if (!model.isAndroidDevice()) {
					holder.showInfo3Text(mActivity);
				} else {
					holder.info3.setVisibility(View.GONE);
				}
				holder.appState.bindApp(checker, AppListFragment.this, model);
				holder.appState.setDownloadingProgress(model.progress);
				// Icons load only for a non-empty URL and while a fetcher exists, which excludes
				// the time after onPause.
				if (!TextUtils.isEmpty(model.icon) && mImageFetcher != null) {
					mImageFetcher.loadImage(model.icon, holder.icon);
				}
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i("eyeicon", "position = "+position);
		UmengEvent.sendEvent(mActivity, "result-list-details");
		mListener.OnAppItemSelect((Recoapp) adapter.getItem(position));

	}

	public interface OnAppItemSelectListener {
		void OnAppItemSelect(Recoapp model);
	}

	OnAppItemSelectListener mListener;

	@Override
	public void onAppCallDownLoad(Recoapp app) {
		UmengEvent.sendEvent(mActivity, "result-list-clickdown");
	}

	@Override
	public void onAppCallPauseDownLoad(Recoapp app) {
		DownLoadUtil.getInstance(mActivity).pauseDownload(app.id);
	}

	@Override
	public void onAppCallContinueDownLoad(Recoapp app) {
		DownLoadUtil.getInstance(mActivity).continueDownload(app.id);
	}
	
	static final int PAGE_COUNT = 10;

	/**
	 * Sets the progress of every row whose id matches, in percent using long arithmetic before the
	 * cast; for example, 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. The
	 * redraw goes through updatehandler so the adapter is notified on the handler's thread.
	 */
	@Override
	public void onLoading(String id, long total, long current) {
		boolean update = false;
		for (int i = 0; i < adapter.getData().size(); i++) {
			Recoapp app = (Recoapp) adapter.getItem(i);
			if (app.id.equals(id)) {
				app.progress = (int) ((current * 100) / total);
				update = true;
			}
		}
		if (update)
			updatehandler.sendEmptyMessage(1);
	}

	@Override
	public void onSuccess(String gotId, File t) {
		checkUpdate(gotId);
	}

	@Override
	public void onPause(String gotId, long real, long add) {
		checkUpdate(gotId);
	}

	@Override
	public void onFailure(String gotId, Throwable t, String strMsg) {
		checkUpdate(gotId);
	}

	/**
	 * Posts a redraw only when gotId belongs to a listed app; events for other apps are ignored.
	 */
	public void checkUpdate(String gotId) {
		boolean update = false;
		for (int i = 0; i < adapter.getData().size(); i++) {
			Recoapp app = (Recoapp) adapter.getItem(i);
			if (app.id.equals(gotId)) {
				update = true;
			}
		}
		if (update)
			updatehandler.sendEmptyMessage(1);
	}

	/**
	 * Any message triggers a full refresh; msg.what is not read.
	 */
	public Handler updatehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateAppData();
		}
	};
}
