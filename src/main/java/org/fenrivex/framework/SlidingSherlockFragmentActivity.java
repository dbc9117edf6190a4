/*
 * Every window of a subclass sits inside a SlidingMenu created in onCreate. Subclasses must
 * therefore call super.onCreate before setContentView or any setBehindContentView, or those calls
 * meet a null mSlidingMenu. The show, toggle and getter methods all act on that one SlidingMenu,
 * fulfilling SlidingActivityBase.
 */
package org.fenrivex.framework;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.soltazo.slidingmenu.lib.SlidingMenu;
import org.soltazo.slidingmenu.lib.app.SlidingActivityBase;

/**
 * A SherlockFragmentActivity whose window content is a SlidingMenu: setContentView fills the
 * content (above) view and setBehindContentView the menu (behind) view. Both are in the window
 * from onCreate on, so their ids can be found at onStart.
 */
public class SlidingSherlockFragmentActivity extends SherlockFragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// super is used because this class's setContentView(int) puts views inside the menu, not
		// into the window.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int id) {
		// Inflated with no parent, so the layout_ attributes of the layout's root are not applied.
		mSlidingMenu.setContent(getLayoutInflater().inflate(id, null));
	}

	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	public void setBehindContentView(View v) {
		// The behind view fills the whole menu area.
		setBehindContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(View v, ViewGroup.LayoutParams p) {
		v.setLayoutParams(p);
		mSlidingMenu.setMenu(v);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	// No secondary (right) menu is ever set, so the one menu is shown.
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * Has no effect here; the action bar does not slide with the content.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}
}
