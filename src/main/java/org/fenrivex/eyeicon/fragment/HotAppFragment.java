/*
 * Shows a paged list of hot apps of one category fetched from the server, with pull-down to reload
 * and pull-up to fetch the next page. doRequest tracks the next offset in start, sends it with the
 * category in type, and advances it by PAGE_COUNT right away, restoring it when a request fails.
 * The response fills the adapter and sets total, which decides whether pulling up stays enabled.
 * While resumed the fragment observes the shared DownLoadManageHandler; its callbacks change the
 * progress on matching rows and post to updatehandler, which resets the checker and redraws. Row
 * buttons call back for download, pause and continue, and a tap hands the app to the host
 * activity.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.adapter.AppListAdapter;
import org.fenrivex.eyeicon.download.DownLoadManageHandler;
import org.fenrivex.eyeicon.download.DownLoadManager;
import org.fenrivex.eyeicon.model.HotAppData;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.eyeicon.ui.AppStateView;
import org.fenrivex.net.HttpRequestTask;
import org.fenrivex.net.RequestTask;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.DownLoadUtil;
import org.fenrivex.utils.UmengEvent;
import org.fenrivex.utils.Utils;
import org.fenrivex.utils.image.HttpImageFetcher;
import org.fenrivex.utils.image.ImageHelper;

public class HotAppFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AppStateView.AppStateViewListener,
		DownLoadManageHandler.DownLoaderObserver {

	/**
	 * Sent to the server as the category and used to choose which event name a tap or download
	 * sends.
	 */
	public static final int GAME_TYPE = 1;
	public static final int TOOL_TYPE = 2;

	private PullToRefreshListView lv;
	AppListAdapter<Recoapp> adapter;

	AppStateChecker checker;

	HttpImageFetcher mImageFetcher;

	/**
	 * Rows asked for per request; start moves by this much each time.
	 */
	static final int PAGE_COUNT = 10;
	/**
	 * Offset of the next page to request; it already points past any request in flight.
	 */
	int start = 0;
	ProgressBar requesetProgressBar;
	DownLoadManageHandler handler;

	Activity mActivity = null;

	private HttpRequestTask<HotAppData> httpTask;

	public interface OnHotAppItemSelectListener {
		public void OnHotAppItemSelect(Recoapp app);
	}

	OnHotAppItemSelectListener mListener;

	/**
	 * Replaced by the server's total on each response that has items; onPullUpToRefresh requests
	 * more only while start is below it.
	 */
	int total = 31526;

	public HotAppFragment() {
	}

	public HotAppFragment(AppStateChecker stateChecker) {
		checker = stateChecker;
	}

	/**
	 * The type goes into the arguments, so onCreateView can read it there.
	 */
	public static final HotAppFragment newInstance(AppStateChecker stateChecker,
			int type) {
		HotAppFragment f = new HotAppFragment(stateChecker);
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		try {
			mListener = (OnHotAppItemSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHotAppItemSelectListener");
		}

		// Fetched here so onResume can bind to it.
		handler = (DownLoadManageHandler) DownLoadManager.getInstance(
				mActivity.getApplicationContext()).getHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		if (container == null) {
			v = null;
		} else {
			Log.i("tt", "onCreateView");
			v = inflater.inflate(R.layout.hot_fragment, container, false);
			requesetProgressBar = (ProgressBar) v
					.findViewById(R.id.progressBar1);

			initAdapter();
			initRefreshList(v);

			// Read before doRequest, because the request sends type as its category.
			type = getArguments().getInt("type", GAME_TYPE);
			// The first page is loaded as a refresh, which sets start to 0.
			doRequest(true);
			getSherlockActivity().getSupportActionBar()
					.setTitle(R.string.hot);
		}
		return v;
	}

	int type = GAME_TYPE;

	@Override
	public void onResume() {
		super.onResume();
		Log.i("tt", "onResume");
		// Rows bound while paused skip their icons, since onPause drops this fetcher and setItem
		// checks for null.
		if (mImageFetcher == null)
			mImageFetcher = ImageHelper.createImageFetcher(mActivity);

		// Binding while resumed lets download progress update the rows; onPause undoes it.
		handler.bindObserver(this);
		if (adapter != null && adapter.getCount() > 0) {
			updateAppData();
		}
	}

	public void updateAppData() {
		checker.resetChecker();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher = null;
		handler.unbindObserver();
	}

	public void initAdapter() {
		adapter = new AppListAdapter<Recoapp>(mActivity) {
			@Override
			public void setItem(Recoapp app, AppListAdapter.Holder holder) {
				holder.info1.setText(app.name);
				// Category and size share one line, separated by four spaces.
				holder.info2.setText(app.category + "    " + app.size);

				// info3 text is shown only when isAndroidDevice is false; otherwise the row hides
				// it.
				if (!app.isAndroidDevice()) {
					holder.showInfo3Text(mActivity);
				} else {
					holder.info3.setVisibility(View.GONE);
				}

				holder.appState.bindApp(checker, HotAppFragment.this,app);
				// The progress is the percentage written by onLoading.
				holder.appState.setDownloadingProgress(app.progress);
				if (!TextUtils.isEmpty(app.icon) && mImageFetcher != null)
					mImageFetcher.loadImage(app.icon, holder.icon);
			}
		};
	}

	public void initRefreshList(View v) {
		lv = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
		// BOTH allows pull-down to reload and pull-up for more; doPostExecute narrows this once
		// every page is loaded.
		lv.setMode(PullToRefreshBase.Mode.BOTH);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				doRequest(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Without this check a pull-up past the end would ask for a page that is not
				// there.
				if (start < total)
					doRequest(false);
			}
		});

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	private void doRequest(final boolean isRefresh) {
		Log.i("tt", "dorequest");
		// Only one request runs at a time: an unfinished one is cancelled before the next starts.
		if (httpTask != null) {
			if (httpTask.getStatus() != AsyncTask.Status.FINISHED)
				httpTask.cancel(true);
		}

		// For a refresh of a list paged to 20, before is 20 and start becomes 0; if that request
		// fails, start goes back to 20 to match the rows still shown.
		final int before = start;
		if (isRefresh)
			start = 0;

		httpTask = new HttpRequestTask<HotAppData>(mActivity,
				requesetProgressBar) {

			@Override
			protected void doPostExecute(HotAppData resultData) {
				lv.onRefreshComplete();
				// An empty response changes neither the rows, total nor the pull mode.
				if (resultData.getCount() > 0) {
					// A refresh clears the rows only once new ones have arrived, so a failed or
					// empty reload keeps the old list.
					if (isRefresh)
						adapter.clearData();
					adapter.addData(resultData.recoapps);
					total = resultData.total;
					Log.i("appicon", "get total = " + total);

					// start already counts this page; with total 25, the third page leaves start
					// at 30, so only pull-down remains.
					if (start >= total) {
						lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						lv.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void doExecuteError(String error) {
				lv.onRefreshComplete();
				// a failed request leaves the paging where it was, so the page is asked for again
				start = before;
				super.doExecuteError(error);
			}

			@Override
			protected HotAppData parseResponse(ObjectMapper mapper, String json)
					throws Exception {
				Log.i("xsj", "get hot str = " + json);
				return mapper.readValue(json, new TypeReference<HotAppData>() {
				});
			}
		};

		// Without the model no service address is known, so nothing is sent and start is not
		// advanced.
		if (AppIconApplication.oauthModel == null) {
			Log.i("tt", "AppIconApplication.oauthModel == null");
			Utils.showToast(getActivity(), R.string.oauth_fail);
		} else {
			RequestTask rtask = new RequestTask();
			rtask.service = AppIconApplication.oauthModel.getHotUri();
			rtask.parameters.put("start", start + "");
			rtask.parameters.put("category", type + "");
			Log.i("xsj", "rtask service = " + rtask.service);
			httpTask.execute(rtask);

			// Advanced as soon as the request is sent: requests from 0 then 10 leave start at 20.
			start = start + PAGE_COUNT;
			requesetProgressBar.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Log.i("xsj", "position = " + position);
		if (type == GAME_TYPE)
			UmengEvent.sendEvent(mActivity, "hot-game-details");
		else if (type == TOOL_TYPE)
			UmengEvent.sendEvent(mActivity, "hot-app-details");
		// the pull-to-refresh list puts one header row before the items
		mListener.OnHotAppItemSelect((Recoapp) adapter
				.getItem(position - 1));
	}

	@Override
	public void onAppCallDownLoad(Recoapp app) {
		// Only an event is sent here; no download is started in this method.
		if (type == GAME_TYPE)
			UmengEvent.sendEvent(mActivity, "hot-game-clickdown");
		else if (type == TOOL_TYPE)
			UmengEvent.sendEvent(mActivity, "hot-app-clickdown");
	}

	@Override
	public void onAppCallPauseDownLoad(Recoapp app) {
		DownLoadUtil.getInstance(mActivity).pauseDownload(app.id);
	}

	@Override
	public void onAppCallContinueDownLoad(Recoapp app) {
		DownLoadUtil.getInstance(mActivity).continueDownload(app.id);
	}

	@Override
	public void onLoading(String downid, long count, long current) {
		boolean needUpdate = false;
		// 下载过程中下载进度的更新
		for (int i = 0; i < adapter.getData().size(); i++) {
			Recoapp app = (Recoapp) adapter.getItem(i);
			if (app.id.equals(downid)) {
				// Multiplying as a long keeps large files from overflowing: current 512 of count
				// 2048 gives 51200 / 2048 = 25.
				app.progress = (int) ((current * 100) / count);
				needUpdate = true;
			}
		}

		// A message is posted only when a shown row matches, so downloads of other apps cause no
		// redraw.
		if (needUpdate)
			updatehandler.sendEmptyMessage(1);
	}

	@Override
	public void onSuccess(String downid, File file) {
		// The message triggers updateAppData, which resets the checker so the matching row shows
		// its new state.
		boolean needUpdate = false;
		for (int i = 0; i < adapter.getData().size(); i++) {
			Recoapp app = (Recoapp) adapter.getItem(i);
			if (app.id.equals(downid)) {
				needUpdate = true;
			}
		}

		if (needUpdate)
			updatehandler.sendEmptyMessage(1);
	}

	@Override
	public void onPause(String downid, long count, long current) {
		boolean needUpdate = false;
		for (int i = 0; i < adapter.getData().size(); i++) {
			Recoapp app = (Recoapp) adapter.getItem(i);
			if (app.id.equals(downid)) {
				needUpdate = true;
			}
		}

		if (needUpdate)
			updatehandler.sendEmptyMessage(1);
	}

	@Override
	public void onFailure(String downid, Throwable throwable, String strMsg) {
		boolean needUpdate = false;
		for (int i = 0; i < adapter.getData().size(); i++) {
			Recoapp app = (Recoapp) adapter.getItem(i);
			if (app.id.equals(downid)) {
				needUpdate = true;
			}
		}

		if (needUpdate)
			updatehandler.sendEmptyMessage(1);
	}

	/**
	 * Redraws on this Handler's looper, away from the thread that reported download progress;
	 * every message does the same, whatever its what value.
	 */
	public Handler updatehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateAppData();
		}
	};

}
