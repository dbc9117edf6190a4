/*
 * Base activity that sets the app name as title, uses the content_frame layout and shows an
 * Up-enabled home icon that returns to the camera screen. Each instance is in AppIconApplication's
 * activity list only while resumed: it is added in onResume and removed in onPause.
 */
package org.fenrivex.framework;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import org.soltazo.R;
import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.activity.CameraActivity;

public class EyeconBaseActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		setTitle(R.string.app_name);
		setContentView(org.fenrivex.eyeicon.R.layout.content_frame);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP reuses an existing CameraActivity in the task and finishes the activities
			// above it. AppIconApplication.popAll is called after the start.
			Intent it = new Intent(this, CameraActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			AppIconApplication.popAll();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	

	@Override
	public void onResume() {
		super.onResume();
		AppIconApplication.pushActivity(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		AppIconApplication.popActivity(this);
	}

	public void onDestory() {
		super.onDestroy();

	}

}
