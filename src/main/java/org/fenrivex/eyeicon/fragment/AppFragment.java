/*
 * Shows the details of one Recoapp (name, update/version/size line, intro, icon, a grid of
 * recommended apps and a download button) and can build a bitmap for sharing it. The fragment is
 * created either with a whole Recoapp or with just an app id. onCreateView reads those arguments,
 * and onResume either fetches the app by id or uses the one it already has. Both routes post a
 * message to updatehandler, which fills the views through setData on the handler's thread.
 * Download taps go through DownLoadUtil, which reports back through startDownLoad or inDownLoad.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.activity.AppActivity;
import org.fenrivex.eyeicon.activity.DownLoadManagerActivity;
import org.fenrivex.eyeicon.adapter.RecommendGalleryAdapter;
import org.fenrivex.eyeicon.model.Recoapp;
import org.fenrivex.eyeicon.share.Share;
import org.fenrivex.net.HttpRequestTask;
import org.fenrivex.net.RequestTask;
import org.fenrivex.utils.DownLoadUtil;
import org.fenrivex.utils.UmengEvent;
import org.fenrivex.utils.image.HttpImageFetcher;
import org.fenrivex.utils.image.ImageHelper;

public class AppFragment extends SherlockFragment implements
		DownLoadUtil.DownLoadChoiceListener {

	/**
	 * Line limits for appDetail: MAXLINE_SHOU is the collapsed height and MAXLINE_KUO the expanded
	 * one; the detail click listener swaps maxline between them.
	 */
	static int MAXLINE_SHOU = 4;
	static int MAXLINE_KUO = 100;
	Recoapp app = null;
	String appid = null;
	// Widget
	ImageView appIcon = null;
	TextView appName = null;
	TextView appDetail = null;
	TextView appInfo = null;
	Button appDownload = null;
	GridView recommendAppGallery = null;

	/**
	 * Message codes for updatehandler; every one is above 100, so each passes the msg.what > 100
	 * test, and 104 and 105 fall to the switch's default branch.
	 */
	final int LOAD_RECOAPP_SUCCESS = 101;
	final int LOAD_RECOAPP_ERROR = 102;
	final int LOAD_APP = 103;

	final int DOWNLOAD_SUCCESS = 104;
	final int DOWNLOAD_PAUSE = 105;
	LinearLayout galleryFather;
	HttpImageFetcher mImageFetcher;

	Bitmap shareBmp = null;

	/**
	 * Stores the full app under "data"; because app is then non-null, onResume shows it directly
	 * without any network request.
	 */
	public static final AppFragment newInstance(Recoapp app) {
		AppFragment f = new AppFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", app);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Stores only the id under "appid"; onCreateView reads it only when "data" is absent, and
	 * onResume then fetches the app.
	 */
	public static final AppFragment newInstance(String appid) {
		AppFragment f = new AppFragment();
		Bundle bundle = new Bundle();
		bundle.putCharSequence("appid", appid);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.app, container, false);
		appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
		appName = (TextView) convertView.findViewById(R.id.app_name);
		appInfo = (TextView) convertView.findViewById(R.id.app_info);
		appDetail = (TextView) convertView.findViewById(R.id.app_detail);
		appDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each tap flips the limit, for example from 4 lines to 100 and then back to 4 on
				// the next tap.
				if (maxline == MAXLINE_SHOU) {
					maxline = MAXLINE_KUO;
				} else {
					maxline = MAXLINE_SHOU;
				}
				appDetail.setMaxLines(maxline);
				UmengEvent
						.sendEvent(getActivity(), "result-details-readmore");
			}
		});
		appDownload = (Button) convertView.findViewById(R.id.download);
		appDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set before choiceDownloadSrc, so the source choice is reported
				// to this fragment's startDownLoad or inDownLoad.
				DownLoadUtil.getInstance(getActivity())
						.setListener(AppFragment.this);
				DownLoadUtil.getInstance(getActivity())
 .choiceDownloadSrc(app);
				UmengEvent.sendEvent(getActivity(), "result-details-clickdown");
			}
		});

		// 推荐应用
		galleryFather = (LinearLayout) convertView
				.findViewById(R.id.gallery_father);
		recommendAppGallery = (GridView) convertView
				.findViewById(R.id.recommen_gallery);
		recommendAppGallery
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						UmengEvent.sendEvent(getActivity(),
								"result-details-guess");
						Intent intent = new Intent(getActivity(),
								AppActivity.class);
						// position indexes app.recommendapps, the same list that setData hands to
						// the RecommendGalleryAdapter.
						intent.putExtra("recAppData",
								app.recommendapps.get(position));
						startActivity(intent);
					}
				});
		// Clears focus on each touch; returning false leaves the event unconsumed, so the grid
		// still scrolls and delivers item clicks.
		recommendAppGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.clearFocus();
				return false;
			}

		});
		// Reading the arguments here sets app or appid before onResume decides whether to request
		// data.
		app = (Recoapp) getArguments().getSerializable("data");
		if (app == null) {
			appid = (String) getArguments().getCharSequence("appid");
		}
		return convertView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The fetcher is created only once per fragment instance and is kept across later
		// attaches.
		if (mImageFetcher == null)
			mImageFetcher = ImageHelper.createImageFetcher(activity);
	}

	@Override
	public void onResume() {
		Log.i("eyeicon", "AppFragment  onResume");
		super.onResume();
		// Fetches only when an id was given and no app has loaded yet; after a load, later resumes
		// just redraw from app through LOAD_APP.
		if (app == null && appid != null) {
			doRequest(appid);
		} else {
			updatehandler.sendEmptyMessage(LOAD_APP);
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycling frees the share bitmap's pixel memory when the fragment is destroyed.
		if (shareBmp != null) {
			shareBmp.recycle();
			shareBmp = null;
		}
	}

	private HttpRequestTask<Recoapp> httpTask;

	/**
	 * Runs setData on the thread that created the fragment; LOAD_RECOAPP_ERROR does nothing, so
	 * the views stay as inflated.
	 */
	public Handler updatehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 100) {
				switch (msg.what) {
				case LOAD_RECOAPP_SUCCESS:
					setData();
					break;
				case LOAD_RECOAPP_ERROR:
					break;
				case LOAD_APP:
					setData();
					break;
				default:
					break;
				}

			}
		};
	};

	int maxline = MAXLINE_SHOU;

	/**
	 * Decodes the share03 drawable and makes a mutable ARGB_8888 copy so a Canvas can draw on it.
	 * It then draws the icon view's current image at (75, 80) and the name, size and version at x
	 * = 200 on baselines 120, 150 and 180, with 26-pixel black text. The result goes into
	 * shareBmp.
	 */
	public void createShareBmp() {
		Bitmap bp = BitmapFactory.decodeResource(getResources(),
				R.drawable.share03);
		Bitmap newb = bp.copy(Bitmap.Config.ARGB_8888, true);
		Canvas cv = new Canvas(newb);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(26f);
		appIcon.setDrawingCacheEnabled(true);
		// The drawing cache is copied into a new bitmap because turning the cache off again right
		// after releases it.
		Bitmap obmp = Bitmap.createBitmap(appIcon.getDrawingCache());
		appIcon.setDrawingCacheEnabled(false);
		cv.drawBitmap(obmp, 75, 80, paint);
		cv.drawText(app.name, 200, 120, paint);
		cv.drawText("大小：" + app.size, 200, 150, paint);
		cv.drawText("版本：" + app.version, 200, 180, paint);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		shareBmp = newb;
	}

	Thread shareThread = new Thread(new Runnable() {
		@Override
		public void run() {
			createShareBmp();
		}

	});

    /**
     * Cancels any unfinished earlier request so only one runs at a time. It then builds a task
     * that parses the JSON reply into a Recoapp with Jackson. On success it stores the app, posts
     * LOAD_RECOAPP_SUCCESS and builds the share bitmap; on error it posts LOAD_RECOAPP_ERROR.
     * Nothing is executed while AppIconApplication.oauthModel is null.
     */
    public void doRequest(String id) {
        if (httpTask != null && httpTask.getStatus() != AsyncTask.Status.FINISHED) {
            httpTask.cancel(true);
        }
		httpTask = new HttpRequestTask<Recoapp>(getActivity()) {
			@Override
			protected Recoapp parseResponse(ObjectMapper mapper, String resp)
					throws Exception {
				Log.i("eyeicon", "get Recoapp str = " + resp);
				return mapper.readValue(resp, new TypeReference<Recoapp>() {
				});
			}

			@Override
			protected void doPostExecute(Recoapp resultData) {
				app = resultData;
				updatehandler.sendEmptyMessage(LOAD_RECOAPP_SUCCESS);
				createShareBmp();
			}

			@Override
			protected void doExecuteError(String result) {
				super.doExecuteError(result);
				updatehandler.sendEmptyMessage(LOAD_RECOAPP_ERROR);
			}
		};

		if (AppIconApplication.oauthModel != null) {
			RequestTask rtask = new RequestTask();
			rtask.service = AppIconApplication.oauthModel.getAppDetailUri();
			rtask.parameters.put("id", id);
			Log.i("eyeicon", "rtask service = " + rtask.service);
			httpTask.execute(rtask);
		}
	}

	/**
	 * Needs a loaded app and inflated views. An intro that is empty or the text "null" is shown as
	 * a placeholder. Download is disabled when the app is not for Android devices.
	 */
	private void setData() {

		appName.setText(app.name);
		appInfo.setText("更新: " + app.update + " |" + "版本: " + app.version
				+ " |大小: " + app.size);
		if (app.intro.equals("null") || app.intro.equals("")) {
			appDetail.setText("无");
		} else {
			appDetail.setText(app.intro);
		}
		mImageFetcher.loadImage(app.icon, appIcon);
		// 设置 推荐应用父布局长度
		ViewGroup.LayoutParams lp = galleryFather.getLayoutParams();
		// Widens the grid's parent to one column per recommendation plus one extra; for example, 5
		// recommendations with an 80 px column_width give 480 px.
		lp.width = this.getResources().getDimensionPixelSize(
				R.dimen.column_width)
				* (app.recommendapps.size() + 1);
		galleryFather.setLayoutParams(lp);

		recommendAppGallery.setAdapter(new RecommendGalleryAdapter(getActivity(),
				app.recommendapps, mImageFetcher));

		if (!app.isAndroidDevice()) {
			appDownload.setEnabled(false);
			appDownload
					.setBackgroundResource(R.drawable.down_button_disable_bg);
		}
	}

	/**
	 * Rebuilds the share bitmap from the icon currently shown, so the shared image matches the
	 * screen, then passes the text and bitmap to Share.
	 */
	public void showShare(Share mShare) {
		UmengEvent.sendEvent(getActivity(), "result-details-share");

		createShareBmp();
		mShare.setShareContent("发现个不错的应用分享下："
				+ app.name
				+ "，用“应用拍拍”拍图标即可下载，应用拍拍：http://snapp.example",
				shareBmp);
	}

	/**
	 * Disabling the button stops a second tap from starting another download before the download
	 * manager screen opens.
	 */
	@Override
	public void startDownLoad(Recoapp app) {
		UmengEvent.sendEvent(getActivity(),
				"result-details-clickdown-resource");
		appDownload.setEnabled(false);

		Intent intent = new Intent(getActivity(), DownLoadManagerActivity.class);
		getActivity().startActivity(intent);
	}

	@Override
	public void inDownLoad(Recoapp app) {
		// Called when DownLoadUtil finds the app already downloaded; it shows a long toast instead
		// of starting a download.
		Toast.makeText(getActivity(), "该应用已下载", Toast.LENGTH_LONG).show();
	}

}
