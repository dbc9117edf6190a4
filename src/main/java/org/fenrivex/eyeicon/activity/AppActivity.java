/*
 * Shows one recommended app's details in an AppFragment placed in content_frame. It adds an
 * always-visible share action that hands a Share, built from the app's name, to that fragment.
 */
package org.fenrivex.eyeicon.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.fragment.AppFragment;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.eyeicon.model.RecommendApps;
import org.fenrivex.eyeicon.share.Share;
import org.fenrivex.framework.EyeconBaseActivity;

/**
 * One app's details: extra "data" (Recoapp) shows it at once, extra "recAppData" (RecommendApps)
 * has it fetched by id.
 */
public class AppActivity extends EyeconBaseActivity {
	static final int MENU_SHARE = 1;
	Share share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Recoapp app = (Recoapp) getIntent().getSerializableExtra("data");
		String name;
		AppFragment f;
		if (app != null) {
			name = app.name;
			f = AppFragment.newInstance(app);
		} else {
			// Without "data", the "recAppData" extra must be present; if it is missing, rec is
			// null and onCreate throws.
			RecommendApps rec = (RecommendApps) getIntent().getSerializableExtra("recAppData");
			name = rec.name;
			f = AppFragment.newInstance(rec.id);
		}
		share = new Share(this, false, name);
		// On recreation the fragment manager restores the fragment itself, so a new one is added
		// only on a first start.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, f).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.act_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The cast holds because content_frame only ever receives an AppFragment from onCreate.
		if (item.getItemId() == MENU_SHARE) {
			((AppFragment) getSupportFragmentManager().findFragmentById(
					R.id.content_frame)).showShare(share);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
