/*
 * Shows the list of downloaded apps from AppIconApplication.getDownloaded() in a
 * HistoryAppAdapter, which uses the shared AppStateChecker and an image fetcher. The adapter is
 * created empty in onCreateView. Each onResume resets the checker and loads the current list into
 * it. A long press opens DeleteDownLoadUtil's dialog for that row, and its success callback
 * reloads the list through setData.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.adapter.HistoryAppAdapter;
import org.fenrivex.eyeicon.model.HistoryAppModel;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.DeleteDownLoadUtil;
import org.fenrivex.utils.image.HttpImageFetcher;
import org.fenrivex.utils.image.ImageHelper;

public class DownloadedFragment extends SherlockFragment implements
		AdapterView.OnItemLongClickListener, DeleteDownLoadUtil.DelListener {

	Activity mActivity = null;
	List<PackageInfo> paklist;
	PackageManager pm;
	AppStateChecker checker;

	HistoryAppAdapter downLoadedAdapter;

	HttpImageFetcher mImageFetcher;

	public DownloadedFragment() {
	}

	public DownloadedFragment(AppStateChecker checker) {
		this.checker = checker;
	}

	@Override
	public void onAttach(Activity activity) {
		mActivity = activity;
		super.onAttach(activity);

		// Takes a snapshot of the installed packages at attach time.
		pm = mActivity.getPackageManager();
		paklist = pm.getInstalledPackages(0);
		if (mImageFetcher == null)
			mImageFetcher = ImageHelper.createImageFetcher(mActivity);
	}

	@Override
	public void onPause() {
		Log.i("eyeicon", "DownloadedFragment onPause");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Log.i("eyeicon", "DownloadedFragment  onResume");
		super.onResume();
		// The checker is reset before the list is reloaded so each row's install state is read
		// afresh. The adapter is null if no view was created.
		checker.resetChecker();
		datas = AppIconApplication.getDownloaded();
		if (downLoadedAdapter != null) {
			downLoadedAdapter.setData(datas);
			downLoadedAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View v = inflater.inflate(R.layout.downloaded_layout, container, false);
		listview = (ListView) v.findViewById(R.id.downloadedlist);
		listview.setOnItemLongClickListener(this);
		// The adapter starts empty; onResume, which runs after onCreateView, fills it.
		downLoadedAdapter = new HistoryAppAdapter(mActivity, checker,
				mImageFetcher);
		listview.setAdapter(downLoadedAdapter);

		return v;
	}

	List<HistoryAppModel> datas;
	ListView listview;

	/**
	 * Reloads the downloaded list like onResume does, but without resetting the checker.
	 */
	public void setData() {
		datas = AppIconApplication.getDownloaded();
		if (downLoadedAdapter != null) {
			downLoadedAdapter.setData(datas);
			downLoadedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		DeleteDownLoadUtil del = new DeleteDownLoadUtil(getActivity(), this);
		HistoryAppModel model = (HistoryAppModel) downLoadedAdapter
				.getItem(position);
		del.showOprateDialog(model, false);
		// Returning false leaves the long click unconsumed.
		return false;
	}

	@Override
	public void onDeleteItemSuccess() {
		setData();
	}
}
