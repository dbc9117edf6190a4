/*
 * Background service that keeps an OAuth session alive. onCreate schedules a daemon timer whose
 * task posts a message to mhandler, and the handler calls doRequest on the thread that created it.
 * Without an OAuth model doRequest starts an OAuth request; otherwise it sends a keep-alive HTTP
 * request to the model's keep-live URI after cancelling any unfinished earlier one. Each
 * onStartCommand registers a command receiver, and a broadcast with cmd 0 stops the timer and the
 * service.
 */
package org.fenrivex.eyeicon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.fenrivex.eyeicon.model.HSResultData;
import org.fenrivex.net.HttpRequestTask;
import org.fenrivex.net.RequestTask;
import org.fenrivex.utils.Debug;

public class KeepLiveService extends Service {
	public static final int CMD_STOP_SERVICE = 0;
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing cmd defaults to -1, which matches no case and is ignored.
			int cmd = intent.getIntExtra("cmd", -1);
			switch (cmd) {
			case CMD_STOP_SERVICE:
				Debug.v("eservice", "stop service");
				unregisterReceiver(cmdReceiver);
				// Clearing the flag keeps onDestroy from unregistering again, which would throw
				// IllegalArgumentException.
				receiverRegistered = false;
				synchronized (this) {
				    mhandler = null;
				    if (mTimerTask != null) {
						while (!mTimerTask.cancel())
							;
					}
					mTimer.cancel();
					mTimerTask = null;
					mTimer = null;
				}
				stopSelf();
				break;
			}
		}
	}

	HttpRequestTask<HSResultData> httpTask;
	boolean receiverRegistered;
	CommandReceiver cmdReceiver;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Debug.v("eservice", "onStartCommand=  flags = " + flags
				+ " , startId = " + startId);
		Debug.v("eservice", "onStartCommand mTimerTask = " + mTimerTask
				+ " , mTimer = " + mTimer);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("AAAAA");
		registerReceiver(cmdReceiver, intentFilter);
		receiverRegistered = true;
		return super.onStartCommand(intent, flags, startId);
	}

	public Handler mhandler = new Handler() {
		public synchronized void handleMessage(android.os.Message msg) {
			doRequest();
		};
	};

	private void doRequest() {
		if (AppIconApplication.oauthModel == null) {
			// With a null handler no result message comes back; on success OauthUtil stores the
			// model, so the next timer tick takes the keep-alive branch.
			OauthUtil.doOauthRequest(KeepLiveService.this, null);
		} else {
			// Keeps one keep-alive request in flight: an unfinished earlier task is cancelled
			// before a new one replaces it.
			if (httpTask != null
					&& httpTask.getStatus() != AsyncTask.Status.FINISHED) {
				httpTask.cancel(true);
			}
			httpTask = new HttpRequestTask<HSResultData>(KeepLiveService.this) {

				protected void doPostExecute(HSResultData o) {

				}

				protected HSResultData parseResponse(ObjectMapper mapper,
						String content) throws Exception {
					// The response body is parsed straight into HSResultData, which the
					// post-execute hook ignores.
					return mapper.readValue(content,
							new TypeReference<HSResultData>() {
							});
				}

				protected void doExecuteError(String error) {
					super.doExecuteError(error);
				}
			};
			RequestTask rtask = new RequestTask();
			rtask.service = AppIconApplication.oauthModel.getKeepLiveUri();
			Debug.v("eservice", "service doRequest service = " + rtask.service);
			httpTask.setTipMode(true);
			httpTask.execute(rtask);

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestory() {
		if (mTimerTask != null) {
			while (!mTimerTask.cancel())
				;
		}
		mTimer.cancel();
		Debug.v("eservice", "service onDestory");
		super.onDestroy();
	}

	private TimerTask mTimerTask;
	private Timer mTimer = new Timer(true);

	@Override
	public void onCreate() {
		super.onCreate();
		Debug.v("eservice", "service onCreate");
		cmdReceiver = new CommandReceiver();
		mTimer = new Timer(true);
		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				Debug.v("eservice", "service ontime");
				mhandler.sendEmptyMessage(OauthUtil.OAUTH_SUCCESS);
			}
		};
		if (AppIconApplication.oauthModel != null) {
			// The period is half the model's expire value, e.g. expire 600000 gives a request
			// every 300000 ms; with no model it ticks every 3000 ms, and the period is not
			// recalculated when OAuth later succeeds.
			mTimer.schedule(mTimerTask, AppIconApplication.oauthModel.expire>>1,
					AppIconApplication.oauthModel.expire>>1);
		} else {
			mTimer.schedule(mTimerTask, 3000, 3000);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Debug.v("eservice", "service onDestroy");
		// Unregisters only while still registered, because the stop command may already have done
		// it.
		if (receiverRegistered) {
			unregisterReceiver(cmdReceiver);
			receiverRegistered = false;
		}
		if (mTimerTask != null) {
			while (!mTimerTask.cancel())
				;
			mTimer.cancel();
		}
	}
}
