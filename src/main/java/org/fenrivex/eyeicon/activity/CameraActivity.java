/*
 * Hosts the CaptureFragment in content_frame and starts an OAuth request with the application's
 * handler on creation. The fragment reports mode changes through onChange2QRCode and
 * onChange2Photo. These store the mode in isQRCode, set the title and invalidate the options menu,
 * and onCreateOptionsMenu then rebuilds the switch item with the other mode's label. The menu
 * item, the back key and window focus are all forwarded to the fragment.
 */
package org.fenrivex.eyeicon.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.OauthUtil;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.fragment.CaptureFragment;
import org.fenrivex.eyeicon.fragment.MainMenuFragment;
import org.fenrivex.framework.EyeconBaseSlidingActivity;

/**
 * The launcher: the camera screen for icon search and QR scan. The title shows the mode, the menu
 * item switches it.
 */
public class CameraActivity extends EyeconBaseSlidingActivity implements
		CaptureFragment.OnCaptureStateChangeListener {

	private static final int MENU_STATE = Menu.FIRST;

	private CaptureFragment mCaptureFragment;

	/**
	 * Starts false to match the icon-mode title set in onCreate; onCreateOptionsMenu reads it to
	 * pick the label.
	 */
	private boolean isQRCode = false;

	@Override
	public void setID() {
		activityid = MainMenuFragment.FUNCTION_SEARCH;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			mCaptureFragment = new CaptureFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, mCaptureFragment).commit();
		} else {
			// After recreation the restored fragment is looked up instead of adding a second one,
			// so mCaptureFragment refers to the fragment on screen.
			mCaptureFragment = (CaptureFragment) getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
		}
		setTitle(R.string.camera_mode_icon);

		OauthUtil.doOauthRequest(this,
				((AppIconApplication) getApplication()).mhandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_STATE, Menu.NONE,
				isQRCode ? R.string.camera_switch_icon : R.string.camera_switch_qr)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_STATE) {
			// This only asks the fragment to switch; the title and the label change in
			// onChange2QRCode or onChange2Photo, not here.
			mCaptureFragment.changeState();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onChange2QRCode() {
		isQRCode = true;
		setTitle(R.string.camera_mode_qr);
		// Makes onCreateOptionsMenu run again, so the item now offers the way back to icon mode.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onChange2Photo() {
		isQRCode = false;
		setTitle(R.string.camera_mode_icon);
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels a running upload; otherwise the double-back exit
		if (keyCode == KeyEvent.KEYCODE_BACK && mCaptureFragment.keyBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Only gaining focus is forwarded to the fragment; losing it is not.
			mCaptureFragment.onWindowFocus();
		}
	}
}
