/*
 * Lists hot apps in two action-bar tabs, games at position 0 and tools at 1. Each selection
 * replaces content_frame with a HotAppFragment of that type, built on the shared AppStateChecker.
 * An app picked in the fragment comes back through OnHotAppItemSelect and opens AppActivity with
 * the Recoapp in extra "data", the form AppActivity shows without a fetch.
 */
package org.fenrivex.eyeicon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.fragment.HotAppFragment;
import org.fenrivex.eyeicon.fragment.MainMenuFragment;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.framework.EyeconBaseSlidingActivity;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.UmengEvent;

/**
 * Hot apps: one tab for games, one for tools; a tapped app opens its details.
 */
public class HotAppActivity extends EyeconBaseSlidingActivity implements
		ActionBar.TabListener, HotAppFragment.OnHotAppItemSelectListener {
	AppStateChecker checker;
	boolean tabShown = false;

	@Override
	public void setID() {
		activityid = MainMenuFragment.FUNCTION_HOT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before addTab, since the first tab is selected while it is added and its
		// fragment takes checker.
		checker = new AppStateChecker(this);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText(R.string.act_game).setTabListener(this));
		bar.addTab(bar.newTab().setText(R.string.act_tool).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The first selection comes from addTab; only later ones are switches.
		if (tab.getPosition() == 0) {
			if (tabShown)
				UmengEvent.sendEvent(this, UmengEvent.HOT_APP_GAME);
			ft.replace(R.id.content_frame,
					HotAppFragment.newInstance(checker, HotAppFragment.GAME_TYPE));
		} else {
			if (tabShown)
				UmengEvent.sendEvent(this, UmengEvent.HOT_APP_APP);
			ft.replace(R.id.content_frame,
					HotAppFragment.newInstance(checker, HotAppFragment.TOOL_TYPE));
		}
		// From here on, every selection is a user switch and is reported.
		tabShown = true;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void OnHotAppItemSelect(Recoapp app) {
		Intent intent = new Intent(this, AppActivity.class);
		// AppActivity reads this back from "data" with getSerializableExtra.
		intent.putExtra("data", app);
		startActivity(intent);
	}
}
