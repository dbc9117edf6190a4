/*
 * Shows the recognised apps in an AppListFragment and opens AppActivity for the one the user
 * picks. The pick is passed on in the same "data" extra, so AppActivity shows it at once without
 * fetching.
 */
package org.fenrivex.eyeicon.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.fragment.AppListFragment;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.framework.EyeconBaseActivity;
import org.fenrivex.utils.AppStateChecker;

/**
 * The apps a recognition found; extra "data" holds the List of Recoapp.
 */
public class SearchResultListActivity extends EyeconBaseActivity implements
		AppListFragment.OnAppItemSelectListener {

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The unchecked cast relies on the sender having put a List of Recoapp under "data".
		List<Recoapp> list = (List<Recoapp>) getIntent().getSerializableExtra("data");
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new AppListFragment(new AppStateChecker(this), list))
				.commit();
	}

	@Override
	public void OnAppItemSelect(Recoapp model) {
		Intent intent = new Intent(this, AppActivity.class);
		intent.putExtra("data", model);
		startActivity(intent);
	}
}
