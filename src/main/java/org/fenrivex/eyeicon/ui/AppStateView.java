/*
 * A row control that shows one app's state as an icon and, while downloading, as a percentage
 * label. It turns icon taps into the action for that state. bindApp sets the starting state from
 * an AppStateChecker. Taps then move between downloading and paused, call ApkUtil to install or
 * launch, or hand a new app to the DownLoadUtil singleton, whose DownLoadChoiceListener callbacks
 * startDownLoad and inDownLoad are implemented here. Pause and resume go out through
 * AppStateViewListener, and progress comes in through setDownloadingProgress or updatehandler.
 */
package org.fenrivex.eyeicon.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.utils.ApkUtil;
import org.fenrivex.utils.AppStateChecker;
import org.fenrivex.utils.DownLoadUtil;

public class AppStateView extends LinearLayout implements View.OnClickListener,
		DownLoadUtil.DownLoadChoiceListener {

	public interface AppStateViewListener {
		public void onAppCallDownLoad(Recoapp app);

		public void onAppCallPauseDownLoad(Recoapp app);

		public void onAppCallContinueDownLoad(Recoapp app);
	}

	Context context;
	/**
	 * Holds an ApkUtil state constant that doubles as the index into stateIconRes, so it must stay
	 * within that array's six entries.
	 */
	int state;
	TextView appState = null;
	ImageView stateIcon = null;
	AppStateViewListener listener;
	Recoapp app;
	int[] stateIconRes = { R.drawable.icon_btn_list_download,
			R.drawable.icon_btn_list_pause,
			R.drawable.icon_btn_list_install, R.drawable.icon_btn_list_launch, R.drawable.icon_btn_list_resatrt,R.drawable.list_download_button_disable};
	int[] stateTextRes = { R.string.calldownload, R.string.pause,
			R.string.install, R.string.launch ,R.string.continues};

	public Handler updatehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the percentage, so a message with what 42 shows "42%".
			appState.setText(msg.what + "%");
			invalidate();
		};
	};

	public AppStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.appstateview, this, true);
		appState = (TextView) findViewById(R.id.app_state_name);
		appState.setVisibility(View.GONE);
		appState.setText("");
		stateIcon = (ImageView) findViewById(R.id.app_state_icon);
		stateIcon.setOnClickListener(this);
	}

	public void bindApp(AppStateChecker checker, AppStateViewListener listener,
			Recoapp app) {
		this.app = app;
		this.listener = listener;
		resetAppState(checker, app);

		// Runs after resetAppState so that, for apps whose device is not Android, the disabled
		// drawable replaces the state icon.
		if(!app.isAndroidDevice()) {
			stateIcon.setEnabled(false);
			stateIcon.setImageResource(R.drawable.list_download_button_disable);
		} else {
			stateIcon.setEnabled(true);
		}
	}

	public void resetAppState(AppStateChecker checker, Recoapp app) {
		appState.setVisibility(View.GONE);
		appState.setText("");
		// The checker's result is used directly as the array index.
		state = checker.checkState(app);
		Log.i("lgy", "app " + app.filename + ", state = " + state);
		stateIcon.setImageResource(stateIconRes[state]);
	}

	public void switchState(int newstate) {
		stateIcon.setImageResource(stateIconRes[newstate]);
		state = newstate;
	}

	@Override
	public void onClick(View v) {
		// The label is hidden on every tap, and only the resume case shows it again.
		appState.setVisibility(View.GONE);
		appState.setText("");
		if (v == stateIcon) {
			Log.i("lgy", "AppStateView stateIcon click");
			switch (state) {
			case ApkUtil.APPSTATE_NEW:// call app download
				// Sets this view as the listener before choiceDownloadSrc, so startDownLoad and
				// inDownLoad here are the callbacks the singleton holds.
				DownLoadUtil.getInstance(context).setListener(this);
				DownLoadUtil.getInstance(context).choiceDownloadSrc(app);
				break;
			case ApkUtil.APPSTATE_DOWNING:// pause download
				if (listener != null)
					listener.onAppCallPauseDownLoad(app);
				appState.setVisibility(View.GONE);
				// Switching state also swaps the icon, so the next tap resumes the download.
				switchState(ApkUtil.APPSTATE_DOWNING_PAUSE);
				break;
			case ApkUtil.APPSTATE_DOWNED:// install app
				ApkUtil.getInstance(context).installApk(context, app.filename);
				break;
			case ApkUtil.APPSTATE_INSTALL:// run app
				ApkUtil.getInstance(context).runApp(context, app.packagename);
				break;
			case ApkUtil.APPSTATE_DOWNING_PAUSE:// continue download
				if (listener != null)
					listener.onAppCallContinueDownLoad(app);
				appState.setVisibility(View.VISIBLE);
				switchState(ApkUtil.APPSTATE_DOWNING);
				break;
			}
		}
	}

	@Override
	public void startDownLoad(Recoapp app) {
		// Moves to downloading and shows 0% until setDownloadingProgress reports more.
		state = ApkUtil.APPSTATE_DOWNING;
		stateIcon.setImageResource(stateIconRes[state]);
		appState.setVisibility(View.VISIBLE);
		appState.setText("0%");
		Log.i("lgy", "AppStateView startDownLoad state = " + state);
	}

	public void setDownloadingProgress(int value) {
		Log.i("lgy", "AppStateView setDownloadingProgress state = " + state
				+ " , value = " + value);
		// Progress is ignored unless the app is downloading, so a paused row keeps its label
		// hidden.
		if (state == ApkUtil.APPSTATE_DOWNING) {
			appState.setVisibility(View.VISIBLE);
			appState.setText(value + "%");
		}
	}

	@Override
	public void inDownLoad(Recoapp app) {
		Toast.makeText(context, "该应用已下载", Toast.LENGTH_LONG).show();
	}

}
