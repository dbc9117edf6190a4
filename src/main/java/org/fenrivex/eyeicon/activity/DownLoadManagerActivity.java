/*
 * Shows the download manager as two action-bar tabs. Each onTabSelected replaces content_frame
 * with a new fragment for that tab, and both fragments are built with the one AppStateChecker made
 * in onCreate. Position 0 is the running-downloads tab and any other position the finished one, so
 * the order of the addTab calls decides which fragment each tab gets.
 */
package org.fenrivex.eyeicon.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.fragment.DownloadedFragment;
import org.fenrivex.eyeicon.fragment.DownloadingFragment;
import org.fenrivex.eyeicon.fragment.MainMenuFragment;
import org.fenrivex.framework.EyeconBaseSlidingActivity;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.UmengEvent;

/**
 * Download manager: one tab for running downloads, one for finished ones.
 */
public class DownLoadManagerActivity extends EyeconBaseSlidingActivity implements
		ActionBar.TabListener {
	AppStateChecker checker;
	/**
	 * False until the first onTabSelected has run; it guards the two event calls.
	 */
	boolean tabShown = false;

	@Override
	public void setID() {
		activityid = MainMenuFragment.FUNCTION_HISTORY;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made before the tabs are added, because adding the first tab selects it and
		// onTabSelected passes checker to the new fragment.
		checker = new AppStateChecker(this);
		ActionBar bar = getSupportActionBar();
		bar.setTitle(R.string.history);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText(R.string.act_downloading).setTabListener(this));
		bar.addTab(bar.newTab().setText(R.string.act_downloaded).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The first selection comes from addTab; only later ones are switches.
		if (tab.getPosition() == 0) {
			if (tabShown)
				UmengEvent.sendEvent(this, UmengEvent.DOWNLOAD_MANAGER_DOWNLOADING);
			// A fresh fragment on every selection, so switching back rebuilds the list rather than
			// reusing the earlier one.
			ft.replace(R.id.content_frame, new DownloadingFragment(checker));
		} else {
			if (tabShown)
				UmengEvent.sendEvent(this, UmengEvent.DOWNLOAD_MANAGER_HISTORY);
			ft.replace(R.id.content_frame, new DownloadedFragment(checker));
		}
		tabShown = true;
	}

	/**
	 * Nothing to remove: the replace in onTabSelected already swaps the content.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
