/*
 * Base activity for the screens reached from the sliding main menu. It builds the menu behind the
 * content, opens it from the home icon and moves between screens when a menu item is picked.
 * Subclasses set activityid in setID, which onCreate reads to decide whether back presses may exit
 * the app, and which the menu uses to skip reselecting the current screen. Screens other than the
 * camera are added to AppIconApplication's list on resume and removed on destroy. On an
 * exit-enabled screen, two back presses within two seconds send a stop-service broadcast and end
 * the process.
 */
package org.fenrivex.framework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.soltazo.R;
import org.soltazo.slidingmenu.lib.SlidingMenu;
import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.KeepLiveService;
import org.fenrivex.eyeicon.activity.CameraActivity;
import org.fenrivex.eyeicon.activity.DownLoadManagerActivity;
import org.fenrivex.eyeicon.activity.HotAppActivity;
import org.fenrivex.eyeicon.activity.MoreActivity;
import org.fenrivex.eyeicon.download.DownLoadNotification;
import org.fenrivex.eyeicon.fragment.MainMenuFragment;
import org.fenrivex.utils.UmengEvent;

public class EyeconBaseSlidingActivity extends SlidingSherlockFragmentActivity
		implements MainMenuFragment.OnMainMenuItemSelectListener {
	/**
	 * Menu id of this screen, one of the MainMenuFragment FUNCTION constants. It is set by setID
	 * overrides and read in onCreate, onResume and OnMainMenuItemSelect.
	 */
	protected int activityid;
	private boolean isCanExist = false;
	private Boolean isExit = false;

	Timer tExit = new Timer();   
	/**
	 * Hook called at the start of onCreate, right after super. Subclasses assign activityid here,
	 * otherwise it stays 0.
	 */
	public void setID() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setID();
		// The camera screen always allows exit. Other screens allow it only when opened through
		// switch2Activity, which puts canexit = true.
		if (activityid == MainMenuFragment.FUNCTION_SEARCH)
			isCanExist = true;
		else
			isCanExist = getIntent().getBooleanExtra("canexit", false);
		Log.i("tt", "iscanExist = " + isCanExist);
		MobclickAgent.onError(this);

		getSupportActionBar().setIcon(R.drawable.ic_launcher);

		// set the Behind View
		setBehindContentView(org.fenrivex.eyeicon.R.layout.menu_frame);
		// On a fresh start the menu fragment is created. After a restore the fragment manager has
		// already recreated it, so it is looked up instead of being added a second time.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mFrag = new MainMenuFragment();
			t.replace(org.fenrivex.eyeicon.R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (MainMenuFragment) this.getSupportFragmentManager()
					.findFragmentById(org.fenrivex.eyeicon.R.id.menu_frame);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(org.fenrivex.eyeicon.R.dimen.shadow_width);
		sm.setShadowDrawable(org.fenrivex.eyeicon.R.drawable.shadow);
		sm.setBehindOffsetRes(org.fenrivex.eyeicon.R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(1);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		setContentView(org.fenrivex.eyeicon.R.layout.content_frame);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home opens or closes the sliding menu rather than navigating up.
			toggle();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected MainMenuFragment mFrag;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The camera is left out, so popAll does not include it.
		if (activityid != MainMenuFragment.FUNCTION_SEARCH)
			AppIconApplication.pushActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("tt", "EyeconBaseSlidingActivity onDestroy");
		// Removal happens on destroy, not on pause, so a screen stays in the list while it is
		// paused behind another.
		AppIconApplication.popActivity(this);
	}

	@Override
	public void OnMainMenuItemSelect(int id) {
		// 判断是否已经进入相同的activity
		if (activityid == id) {
			return;
		}
		switch (id) {
		// 进入相机界面
		case MainMenuFragment.FUNCTION_SEARCH:
			UmengEvent.sendEvent(this, "camera-1");
			switch2Activity(CameraActivity.class);
			break;
		case MainMenuFragment.FUNCTION_HISTORY:
			UmengEvent.sendEvent(this, "manager-1");
			switch2Activity(DownLoadManagerActivity.class);
			break;
		case MainMenuFragment.FUNCTION_HOT:
			UmengEvent.sendEvent(this, "hot-1");
			switch2Activity(HotAppActivity.class);
			break;
		case MainMenuFragment.FUNCTION_INFO:
			UmengEvent.sendEvent(this, "about-1");
            switch2Activity(MoreActivity.class);
            break;
		default:
			break;
		}

	}

	/**
	 * The new screen is started first and then the list is cleared. If the list is empty, as on
	 * the camera screen, which is never added, the current activity finishes itself instead.
	 */
	public void switch2Activity(Class cl) {
		Intent it = new Intent(this, cl);
		it.putExtra("canexit", true);
		this.startActivity(it);
		if (AppIconApplication.activitys.size() >= 1)
			AppIconApplication.popAll();
		else
			finish();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Screens without exit permission keep the default back behaviour.
		if (!isCanExist)
			return super.onKeyDown(keyCode, event);
		else {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				// The first press arms isExit and shows the prompt. The timer disarms it after
				// 2000 ms, so only a second press inside that window exits.
				if (!isExit) {
					isExit = true;
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					// A TimerTask can be scheduled only once, so each window gets a new one.
					tExit.schedule(new TimerTask() {
					    public void run() {
					        isExit = false;
					    }
					}, 2000);

				} else {
					 // The broadcast carries the KeepLiveService stop command, and exitHandler
					 // runs 200 ms later to finish and end the process.
					 Intent intent=new Intent();
			         intent.setAction("AAAAA");
			         intent.putExtra("cmd",KeepLiveService.CMD_STOP_SERVICE);
			         sendBroadcast(intent);
			         exitHandler.sendEmptyMessageDelayed(0, 200);
				}
				return true;
			} else
				return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Created on the activity's main thread, so handleMessage runs there; it finishes the activity
	 * and then ends the whole process with System.exit(0).
	 */
	public Handler exitHandler = new Handler() {
		public void handleMessage(Message msg) {
			finish();
			System.exit(0);
		}
	};
	/**
	 * Click listener that finishes this activity and calls cancel on the DownLoadNotification
	 * instance.
	 */
	private class ExitSureClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			EyeconBaseSlidingActivity.this.finish();
			DownLoadNotification dm = DownLoadNotification.getInstance(EyeconBaseSlidingActivity.this);
			dm.cancel();
		}

	}
}
