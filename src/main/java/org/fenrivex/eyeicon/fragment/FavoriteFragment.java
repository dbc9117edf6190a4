/*
 * Lists the user's favourite apps, copying each FavoriteAppModel into a Recoapp so the shared
 * AppListAdapter can draw it. The list is built once in onCreateView, while icons are loaded
 * through an image fetcher that is created in onResume and dropped in onPause. Each row's state
 * view is bound to the checker given to the constructor, and resuming resets that checker and
 * redraws so states stay current. A tap hands the chosen Recoapp to the host activity, which must
 * implement OnFavoriteAppItemSelectListener.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.adapter.AppListAdapter;
import org.fenrivex.eyeicon.model.FavoriteAppModel;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.Debug;
import org.fenrivex.utils.image.HttpImageFetcher;
import org.fenrivex.utils.image.ImageHelper;

public class FavoriteFragment extends Fragment implements AdapterView.OnItemClickListener {

	HttpImageFetcher mImageFetcher = null;
	private ListView lv = null;
	AppListAdapter<Recoapp> favoriteAppAdapter;
	/**
	 * Filled only by initAppData; the adapter is given this list.
	 */
	private List<Recoapp> items = new ArrayList<Recoapp>();

	OnFavoriteAppItemSelectListener mListener;

	Activity mActivity = null;
	AppStateChecker checker;
	
	public FavoriteFragment() {
	}

	public FavoriteFragment(AppStateChecker stateChecker) {
		checker = stateChecker;
	}

	/**
	 * The host activity implements this to open an app picked from the list.
	 */
	public interface OnFavoriteAppItemSelectListener {
		public void OnFavoriteAppItemSelect(Recoapp app);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		try {
			// Any host that does not implement the listener fails here at attach time, with a
			// message naming the missing interface.
			mListener = (OnFavoriteAppItemSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFavoriteAppItemSelectListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		if (container == null) {
			v = null;
		} else {
			v = inflater.inflate(R.layout.favorite_activity, container, false);
			// Items are loaded before the adapter is built, because initAdapter hands it the list.
			initAppData();
			initAdapter();
			lv = (ListView) v.findViewById(R.id.favorite_app_list);
			lv.setAdapter(favoriteAppAdapter);
			lv.setOnItemClickListener(this);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mImageFetcher == null)
			mImageFetcher = ImageHelper.createImageFetcher(mActivity);

		// Resetting is skipped when the list is empty or the view was never created.
		if (favoriteAppAdapter != null && favoriteAppAdapter.getCount() > 0) {
			updateAppData();
		}
	}

	public void updateAppData() {
		// The checker is reset first so each row's state view reads fresh state when
		// notifyDataSetChanged rebinds it.
		checker.resetChecker();
		favoriteAppAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher = null;
	}

	private void initAppData() {
		// Clearing first keeps a second call from adding each favourite twice.
		items.clear();
		List<FavoriteAppModel> favoriteAppModels = AppIconApplication.getFavorites();
		Debug.v("xsj", "favoriteAppModels.size() = "
				+ favoriteAppModels.size());
		for (int i = 0; i < favoriteAppModels.size(); i++) {
			Recoapp app = new Recoapp();
			FavoriteAppModel mFavoriteAppModel = favoriteAppModels.get(i);
			app.id = mFavoriteAppModel.appID;
			app.name = mFavoriteAppModel.name;
			app.detail_url = mFavoriteAppModel.detail_url;
			app.update = mFavoriteAppModel.update;

			app.version = mFavoriteAppModel.version;
			app.size = mFavoriteAppModel.size;
			app.icon = mFavoriteAppModel.icon;
			app.intro = mFavoriteAppModel.intro;
			app.category = mFavoriteAppModel.category;
			app.rom_version = mFavoriteAppModel.rom_version;
			app.packagename = mFavoriteAppModel.packagename;
			app.filename = mFavoriteAppModel.filename;
			items.add(app);
		}
	}

	public void initAdapter() {
		favoriteAppAdapter = new AppListAdapter<Recoapp>(mActivity) {
			@Override
			public void setItem(final Recoapp app, AppListAdapter.Holder holder) {
				holder.info1.setText(app.name);
				holder.info2.setText(app.version);
				holder.info3.setText(app.size);
				// A null listener is passed, so the state view receives no download callbacks from
				// this fragment.
				holder.appState.bindApp(checker,null,app);
				if (!TextUtils.isEmpty(app.icon)) {
					mImageFetcher.loadImage(app.icon, holder.icon);
				}
			}
		};
		favoriteAppAdapter.setData(items);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg3) {
		Log.i("xsj", "position = " + position);
		// Unlike the pull-to-refresh list there is no header row, so the position is used as it
		// stands.
		mListener.OnFavoriteAppItemSelect((Recoapp) favoriteAppAdapter
				.getItem(position));
	}

}
