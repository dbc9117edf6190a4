/*
 * Shows a waiting layout, then after a short delay replaces its host with the camera screen;
 * onPause cancels the pending launch.
 */
package org.fenrivex.eyeicon.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.activity.CameraActivity;

public class CameraWaitFragment extends SherlockFragment {

	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camera_wait, container, false);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onResume() {
		super.onResume();
		// After 400 ms this opens CameraActivity with CLEAR_TOP, finishes the host and applies the
		// fade transition, unless the screen is paused first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().finish();
				// Build.VERSION.SDK is a string, so it is parsed; API level 5 is where
				// overridePendingTransition became available.
				if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
					getActivity().overridePendingTransition(R.anim.alpha_in,
							R.anim.alpha_out);
				}
			}
		}, 400);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A null token removes every pending callback and message on this handler, so the camera
		// does not open after the screen is paused.
		handler.removeCallbacksAndMessages(null);
	}
}
