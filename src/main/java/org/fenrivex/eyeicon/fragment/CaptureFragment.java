/*
 * Runs a camera screen that either scans QR codes or photographs an app icon and uploads the photo
 * for recognition. onCreateView builds the views and a CaptureHandler tied to the preview layer.
 * onPause releases that handler and onResume rebuilds it. A shutter tap marks a shot in progress,
 * starts the focus animation and asks the handler for a picture. The bytes come back through
 * onHandleRaw, are cropped, rotated and scaled in useCapture, then sent by doPostBitmap, whose
 * callback opens a result screen or shows a message. The state field, istakepicture and the
 * shutter's enabled flag are reset together by postError, cancelPost, keyBack and that callback so
 * that a new shot can start.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.Vector;

import org.fenrivex.eyeicon.AppIconApplication;
import org.fenrivex.eyeicon.PreferenceManager;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.activity.AppActivity;
import org.fenrivex.eyeicon.activity.SearchResultListActivity;
import org.fenrivex.eyeicon.model.RecogateData;
import org.fenrivex.eyeicon.ui.AFView;
import org.fenrivex.eyeicon.ui.DialogManager;
import org.fenrivex.net.PostImageTask;
import org.fenrivex.utils.ImgUtil;
import org.fenrivex.utils.SoundManager;
import org.fenrivex.utils.SoundPlay;
import org.fenrivex.utils.UmengEvent;
import org.fenrivex.utils.Utils;
import org.fenrivex.zxing.camera.CameraManager;
import org.fenrivex.zxing.camera.ConstCameraParams;
import org.fenrivex.zxing.camera.PlanarYUVLuminanceSource;
import org.fenrivex.zxing.camera.ui.CameraPreviewLayer;
import org.fenrivex.zxing.camera.ui.PreviewFrameLayout;
import org.fenrivex.zxing.decoding.CaptureHandler;
import org.fenrivex.zxing.decoding.InactivityTimer;
import org.fenrivex.zxing.view.ViewfinderView;

public class CaptureFragment extends SherlockFragment implements
		CaptureHandler.CaptureHandlerListener, View.OnClickListener,
		PreviewFrameLayout.OnSizeChangedListener {
	/**
	 * The hosting activity must implement this. onAttach casts to it and rethrows a
	 * ClassCastException naming the activity otherwise, and changeState calls one of these methods
	 * after switching modes.
	 */
	public interface OnCaptureStateChangeListener {
		public void onChange2QRCode();

		public void onChange2Photo();
	}

	/**
	 * Message code that mhandler answers by re-running updateState; changeState posts it instead
	 * of calling updateState directly.
	 */
	public static final int UPDATE_STATE = 1;

	private SoundManager soundManager;

	private InactivityTimer inactivityTimer;

	private String characterSet;

	PostImageTask posttask;

	PreviewFrameLayout frame_camera;

	private CameraPreviewLayer preivew;

	private AFView afview;

	private ProgressBar progressBar1;

	private ViewfinderView viewfinderView;

	private FrameLayout splashView;

	private CaptureHandler handler;

	private Button stateControl;

	private ImageView pictureview;

	private ImageView focusview;

	private Button take_picture;

	/**
	 * Selects the capture path in onHandleRaw: true decodes a full picture in useCapture, false
	 * renders the preview frame in usePreview. The stateControl button toggles it and passes the
	 * value on to the handler.
	 */
	private boolean istakepic = false;

	private Vector<BarcodeFormat> decodeFormats;

	OnCaptureStateChangeListener mListener;

	/**
	 * True while an upload task is running; cancelPost does nothing unless it is set.
	 */
	boolean isPostImage = false;

	/**
	 * Cropped image from the last shot, owned here and freed only through recylePostImage.
	 */
	private Bitmap postBitmap = null;

	public boolean isdebug = false;

	Activity mActivity = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		try {
			mListener = (OnCaptureStateChangeListener) activity;
			soundPlay = SoundPlay.createSoundPlay(activity);
			// sndid is static and starts at -1, so the beep is loaded once for all instances; a
			// non-positive id from addSound makes the next attach try again.
			if (sndid <= 0) {
				sndid = SoundPlay.addSound(R.raw.camera_focus_beep_10);
				Log.i("lgy", "sndid = " + sndid);
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCaptureStateChangeListener");
		}
	}

	static SoundPlay soundPlay;

	static int sndid = -1;

	private RelativeLayout photoViewfinder;

	private Button iconsearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no parent container the fragment shows no UI, and none of the view fields are set.
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.main_camera, container, false);

		afview = (AFView) view.findViewById(R.id.afview);
		afview.setVisibility(View.GONE);

		splashView = (FrameLayout) view.findViewById(R.id.splashframe);
		CameraManager.init(getActivity().getApplication(), 0.75);
		frame_camera = (PreviewFrameLayout) view
				.findViewById(R.id.framecamera_layout);

		frame_camera.setVisibility(View.VISIBLE);

		frame_camera.setAspectRatio(0.75);
		// The size listener passes the frame's measured size to CameraManager as the screen
		// resolution, which useCapture's crop math divides by.
		frame_camera.setOnSizeChangedListener(this);

		photoViewfinder = (RelativeLayout) view
				.findViewById(R.id.photo_viewfinder);

		viewfinderView = (ViewfinderView) view
				.findViewById(R.id.viewfinder_view);

		inactivityTimer = new InactivityTimer(getActivity());
		soundManager = new SoundManager(getActivity());

		preivew = (CameraPreviewLayer) view.findViewById(R.id.camera_preview);

		focusview = (ImageView) view.findViewById(R.id.focus_view);

		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

		pictureview = (ImageView) view.findViewById(R.id.picture_view);
		pictureview.setVisibility(View.GONE);
		// decodeFormats and characterSet are still null here, and the handler starts with the
		// current QR flag; onResume builds a new handler if onPause dropped this one.
		handler = new CaptureHandler(this, decodeFormats, characterSet,
				viewfinderView);
		handler.setIsDecode(isuseqr);
		preivew.setCaptureHandler(handler);
		CameraManager.get().bindPreviewView(preivew);

		stateControl = (Button) view.findViewById(R.id.statecontrol);
		stateControl.setOnClickListener(this);
		stateControl.setVisibility(View.GONE);

		take_picture = (Button) view.findViewById(R.id.take_picture);
		take_picture.setOnClickListener(this);
		take_picture.setVisibility(View.VISIBLE);

		// per-model frame size, falling back to the default dimension
		ConstCameraParams.ICON_WIDTH = AppIconApplication.getCaptureW(Build.MODEL);
		if (ConstCameraParams.ICON_WIDTH == -1) {
			ConstCameraParams.ICON_WIDTH = (int) getResources().getDimension(
					R.dimen.captureframe_w);
		}
		Log.i("xx", "ConstCameraParams.ICON_WIDTH = "
				+ ConstCameraParams.ICON_WIDTH);
		ViewGroup.LayoutParams lp = focusview.getLayoutParams();
		lp.width = ConstCameraParams.ICON_WIDTH;
		lp.height = ConstCameraParams.ICON_WIDTH;

		// Only widths 160, 210, 220 and 250 have matching frame drawables; any other width, such
		// as 240, resizes the view but leaves its layout background.
		switch (ConstCameraParams.ICON_WIDTH) {
		case 160:
			focusview.setBackgroundResource(R.drawable.frame_160);
			break;

		case 210:
			focusview.setBackgroundResource(R.drawable.frame_210);
			break;

		case 220:
			focusview.setBackgroundResource(R.drawable.frame_220);
			break;

		case 250:
			focusview.setBackgroundResource(R.drawable.frame_250);
			break;

		default:
			break;
		}

		return view;
	}

	public void onWindowFocus() {
		Log.i("xx",
				"frame_camera.left = "
						+ frame_camera.getFrame().getLeft() + " , right = "
						+ frame_camera.getFrame().getRight());
		Log.i("xx",
				"frame_camera.w = "
						+ frame_camera.getFrame().getWidth() + " , height = "
						+ frame_camera.getFrame().getHeight());
		Log.i("xx", "preivew.left = " + preivew.getLeft() + " , right = "
				+ preivew.getRight());
		Log.i("xx", "preivew.w = " + preivew.getWidth() + " , height = "
				+ preivew.getHeight());
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("xx", "onResume");
		// Reset first so that a handler rebuilt below also gets null formats and character set.
		decodeFormats = null;
		characterSet = null;

		if (handler == null) {
			handler = new CaptureHandler(this, decodeFormats, characterSet,
					viewfinderView);
			handler.setIsDecode(isuseqr);
			preivew.setCaptureHandler(handler);
		}

		preivew.resume();

		// A shot interrupted by the pause is forgotten, and the mode from before the pause is
		// restored from isuseqr, which updateState keeps in step with state.
		istakepicture = false;

		if (isuseqr) {
			state = State.STATE_QRCODE;
		} else {

			state = State.STATE_ICON_SEARCH;
		}
		updateState();
		Log.i("xx", "onResume  updateState end");

		if (ConstCameraParams.CAPTURE_FRAME_W < 200) {
			istakepic = true;
		} else {
			istakepic = false;
		}

		istakepic = true;

		handler.setTakePicture(istakepic);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("xx", "onPause");
		// Holds the same lock that the upload callback takes on this handler before asking it to
		// decode.
		synchronized (handler) {
			if (handler != null) {
				handler.quitSynchronously();
				handler = null;
				preivew.setCaptureHandler(null);
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.i("xx", "onDestroy");
		// The inactivity timer is created in onCreateView and stopped only here.
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	public void onRestartPreviewAndDecode() {
		viewfinderView.drawViewfinder();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("xsj", "onActivityResult: requestCode " + requestCode);

		switch (resultCode) {
		default:
			break;
		}
	}

	String resultString;

	@Override
	public void onHandleDecode(Result result, Bitmap barcode) {
		MobclickAgent.onEvent(mActivity, "qrcode");
		inactivityTimer.onActivity();

		if (result != null) {
			this.resultString = result.getText();
			// Empty decode text gives a toast; any other text goes to a confirm dialog whose
			// buttons run SureOpenClick and CancelOpenClick. A null result does nothing.
			if (resultString.equals("")) {
				Toast.makeText(getActivity(), "Scan failed!", Toast.LENGTH_SHORT)
						.show();
			} else {
				DialogManager
						.showAlertDialog(getActivity(),
								"二维码扫描结果",
								"确定打开：" + resultString,
								new SureOpenClick(), new CancelOpenClick());
			}
		}
	}

	/**
	 * Preview path for a shot: turns the raw preview frame into a cropped colour bitmap through
	 * the camera manager's luminance source and shows it with the spinner, without uploading.
	 */
	public void usePreview(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = CameraManager.get()
				.buildLuminanceSource(data, width, height, false);
		Bitmap bmp = source.renderCroppedColorBitmap();

		viewfinderView.drawResultBitmap(bmp);

		progressBar1.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the capture frame dimension from resources, in pixels.
	 */
	public int getFrameWidth() {
		int fw = (int) getResources().getDimension(R.dimen.captureframe_w);

		int framew = fw * CameraManager.get().getPreviewSize().y
				/ CameraManager.get().getScreenSize().x;
		return fw;
	}

	public void useCapture(byte[] data, int width, int height) {

		// Frees the previous shot's bitmap before a new one replaces postBitmap.
		recylePostImage();

		Log.v("xx", "data length = " + data.length + "width = " + width
				+ ", height = " + height);

		BitmapFactory.Options option = new BitmapFactory.Options();
		// inSampleSize 2 halves each side, so a 2592 by 1936 picture decodes to 1296 by 968, a
		// quarter of the pixels.
		option.inSampleSize = 2;
		Log.v("xx", "option.inSampleSiz %d = " + option.inSampleSize);

		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, option);

		// A picture that will not decode restarts the preview and resets the shot state through
		// postError.
		if (bmp == null) {
			CameraManager.get().startPreview();
			postError();
		} else {
			Log.v("xx", "decodeByteArray bmp width = " + bmp.getWidth()
					+ ", height = " + bmp.getHeight());
			if (isdebug) {
				ImgUtil.saveBmp(bmp);
			}

			int framew = getFrameWidth();

			int fw = (int) getResources().getDimension(R.dimen.captureframe_w);

			Log.v("xx", "fw = " + fw + " ,  framew" + framew);
			Log.v("xx", "y = " + CameraManager.get().getScreenSize().y
					+ " ,  x" + CameraManager.get().getScreenSize().x);

			// Maps the on-screen frame to bitmap pixels. For example, with a 1280 by 960 bitmap,
			// fw 250, a 480 by 800 screen and an extra margin of 20: dstH = 1280*250/800 = 400 and
			// dstW = (40+250)*960/480 = 580.
			int dstH = bmp.getWidth() * fw / CameraManager.get().getScreenSize().y;
			int dstW = (ConstCameraParams.EXTERA_CAPTURE_FRAME_H * 2 + fw)
					* bmp.getHeight() / CameraManager.get().getScreenSize().x;

			Log.v("xx", "dstW = " + dstW + " , dstH = " + dstH);

			// after rotate 90 degree, width cross screen height, height cross
			// screen width.
			int space = 0;

			Log.v("xx", "android.os.Build.MODEL = " + Build.MODEL);
			Log.v("xx", "android.os.Build.MANUFACTURER = "
					+ Build.MANUFACTURER);

			// For devices whose manufacturer string matches, the crop moves down by
			// PREVIEW_H_SPACE, converted from screen pixels to bitmap pixels.
			if (Build.MANUFACTURER.contains("GiONEE")) {
				space = ConstCameraParams.PREVIEW_H_SPACE * bmp.getHeight()
						/ CameraManager.get().getScreenSize().x;
			}

			if (bmp != null) {
				// The crop is centred on the bitmap; with the numbers above it starts at x =
				// 640-290 = 350 and y = 480-200 = 280, plus space.
				Bitmap dstbmp = Bitmap.createBitmap(bmp, bmp.getWidth() / 2
						- dstW / 2, bmp.getHeight() / 2 - dstH / 2 + space,
						dstW, dstH);
				if (isdebug) {
					ImgUtil.saveBmp(dstbmp);
				}

				float scale = 1;
				float scaleh = 1;

				// scale the crop down to at most 256 pixels high
				if (256 <= dstH) {
					scale = (float) 256.0 / (float) dstH;
				}
				// Each factor applies only when its side reaches the target, so small crops are
				// never enlarged. With dstH 400, scale = 256/400 = 0.64; with dstW 580 and a
				// margin of 20, scaleh = 296/580, about 0.51.
				if ((ConstCameraParams.EXTERA_CAPTURE_FRAME_H * 2 + 256) <= dstW) {
					scaleh = (float) (ConstCameraParams.EXTERA_CAPTURE_FRAME_H * 2 + 256)
							/ (float) dstW;
				}

				Log.v("xx", "scale = " + scale + ", scaleh = " + scaleh);
				Matrix matrix = new Matrix();
				// Rotation comes first, so scale acts on the rotated width (dstH) and scaleh on
				// the rotated height (dstW). The example yields about 256 by 296.
				matrix.setRotate(90);
				matrix.postScale(scale, scaleh);
				postBitmap = Bitmap.createBitmap(dstbmp, 0, 0, dstW, dstH,
						matrix, true);
				Log.v("xx", "dstbmp width = " + dstbmp.getWidth()
						+ ", height = " + dstbmp.getHeight());
				Log.v("xx", "newbmp width = " + postBitmap.getWidth()
						+ ", height = " + postBitmap.getHeight());

				viewfinderView.drawResultBitmap(postBitmap);
				// Intermediate bitmaps are freed once postBitmap exists; postBitmap is kept for
				// display and upload.
				dstbmp.recycle();

				bmp.recycle();

				progressBar1.setVisibility(View.VISIBLE);

				if (isdebug) {
					ImgUtil.saveBmp(postBitmap);
				}

				// The preview restarts before the upload, so the camera keeps running while
				// results are awaited.
				CameraManager.get().startPreview();

				this.afview.setVisibility(View.GONE);
				if (!isdebug) {
					// In debug mode the picture stays on screen instead of being sent, and keyBack
					// clears it.
					doPostBitmap(postBitmap);
				}
			} else {
				Toast.makeText(mActivity, "capture fail", Toast.LENGTH_LONG)
						.show();
				istakepicture = false;
				CameraManager.get().startPreview();
				this.afview.setVisibility(View.GONE);
			}

			Log.v("xx", "useCapture end");
		}
	}

	@Override
	public void onHandleRaw(byte[] data, int width, int height) {
		if (data == null) {
			this.afview.setVisibility(View.GONE);
			postError();
		}

		// Only a shot started from the shutter is used; any other raw frame just asks the handler
		// for the next preview decode.
		if (istakepicture) {
			MobclickAgent.onEvent(mActivity, "icon_capture");
			if (!istakepic) {
				usePreview(data, width, height);
			} else {
				useCapture(data, width, height);
			}
		} else {
			handler.requestPreviewAndDecode();
		}
	}

	/**
	 * Current mode. STATE_ICON_SEARCHING blocks new shots until postError, cancelPost, keyBack or
	 * the upload callback sets STATE_ICON_SEARCH again. STATE_IDLE is never assigned.
	 */
	State state = State.STATE_ICON_SEARCH;

	private enum State {

		STATE_ICON_SEARCH,

		STATE_ICON_SEARCHING,

		STATE_QRCODE,

		STATE_IDLE,
	};

	/**
	 * Applies the current mode to the views and the handler. Only the two scanning modes do
	 * anything, so a call in STATE_ICON_SEARCHING or STATE_IDLE changes nothing. It also rewrites
	 * isuseqr, which onResume reads.
	 */
	public void updateState() {
		switch (state) {
		case STATE_ICON_SEARCH:
			take_picture.setVisibility(View.VISIBLE);

			isuseqr = false;
			handler.setIsDecode(isuseqr);
			viewfinderView.setQrcodeMode(isuseqr);
			photoViewfinder.setVisibility(View.VISIBLE);
			viewfinderView.postInvalidate();
			break;

		case STATE_QRCODE:
			take_picture.setVisibility(View.GONE);
			isuseqr = true;
			handler.setIsDecode(isuseqr);
			viewfinderView.setQrcodeMode(isuseqr);
			photoViewfinder.setVisibility(View.GONE);
			viewfinderView.postInvalidate();
			// QR mode needs an explicit decode request before preview frames are decoded.
			handler.requestPreviewAndDecode();
			break;

		default:

			break;
		}
	}

	private boolean isuseqr = false;

	private boolean istakepicture = false;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment; changeState posts UPDATE_STATE here.
	 */
	public Handler mhandler = new Handler() {

		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_STATE:
				updateState();
				break;

			default:
				break;
			}
		}
	};

	private class CancelOpenClick implements android.view.View.OnClickListener {
		Dialog dlg;

		@Override
		public void onClick(View v) {
			// Re-applies the current mode, which in QR mode asks the handler to decode again.
			updateState();// 重新开始取景、识别、拍照
		}
	}

	private class SureOpenClick implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {

			Log.i("xsj", "Result:" + resultString);

			if (resultString != null && !resultString.startsWith("http://")
					&& !resultString.startsWith("https://")) {
				resultString = "http://" + resultString;
			}
			Uri content_url = Uri.parse(resultString);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(content_url);

			// When the flag is false, the intent targets the platform browser activity explicitly.
			// If starting it throws, the same URI is retried without a target component.
			if (!AppIconApplication.browserIsInstall) {
				intent.setComponent(new ComponentName("com.android.browser",
						"com.android.browser.BrowserActivity"));
			}

			try {
				startActivity(intent);
			} catch (Exception e) {
				Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW);
				intent2.setData(content_url);
				startActivity(intent2);
			}
		}
	}

	/**
	 * Toggles between the two scanning modes: posts the view update, switches the camera manager's
	 * QR mode and notifies the host. Calls made during a shot or in STATE_IDLE are ignored.
	 */
	public void changeState() {
		switch (state) {
		case STATE_ICON_SEARCH:
			state = State.STATE_QRCODE;
			mhandler.sendEmptyMessage(UPDATE_STATE);

			CameraManager.get().setQrMode(true);

			if (this.mListener != null) {
				mListener.onChange2QRCode();
			}
			// Starts decoding at once instead of waiting for the posted update.
			handler.requestPreviewAndDecode();
			break;

		case STATE_QRCODE:
			state = State.STATE_ICON_SEARCH;
			mhandler.sendEmptyMessage(UPDATE_STATE);

			CameraManager.get().setQrMode(false);

			if (this.mListener != null) {
				mListener.onChange2Photo();
			}
			break;

		default:

			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == stateControl) {

			if (!istakepic) {
				istakepic = true;
				stateControl.setText(R.string.use_picture);
			} else {
				istakepic = false;
				stateControl.setText(R.string.use_preview);
			}

			handler.setTakePicture(istakepic);
		} else if (v == take_picture) {
			// The shutter is ignored while a shot is in progress. With no network it only shows a
			// message, except in debug mode, where the shot goes ahead.
			if (state != State.STATE_ICON_SEARCHING && !istakepicture) {

				if (!Utils.isNetworkAvailable(getActivity())) {
					Utils.showToast(getActivity(), R.string.http_exception);
					if (!isdebug) {
						return;
					}
				}

				// Marking the shot before requesting the picture lets onHandleRaw send the
				// returned bytes down the capture path.
				istakepicture = true;
				state = State.STATE_ICON_SEARCHING;
				disableCapture();

				if (istakepic && handler != null) {
					this.afview.setVisibility(View.VISIBLE);
					this.afview.start();
					UmengEvent.sendEvent(getActivity(), "shoot-1");
					handler.takePicture();
				}

			}
		}
	}

	public void enableCapture() {
		take_picture.setEnabled(true);
	}

	public void disableCapture() {
		take_picture.setEnabled(false);
	}

	/**
	 * Returns to the ready state after a failed shot or upload: clears the shown result,
	 * re-enables the shutter and restarts decoding.
	 */
	public void postError() {
		viewfinderView.drawResultBitmap(null);
		enableCapture();
		handler.requestPreviewAndDecode();
		istakepicture = false;
		state = State.STATE_ICON_SEARCH;
		progressBar1.setVisibility(View.GONE);
	}

	/**
	 * Aborts a running upload and returns to the ready state, also resetting the camera focus mode
	 * and freeing the shot bitmap.
	 */
	public void cancelPost() {
		if (isPostImage) {
			posttask.cancel(true);
			posttask = null;
			progressBar1.setVisibility(View.GONE);
			viewfinderView.drawResultBitmap(null);
			enableCapture();
			CameraManager.get().setFocusMode();
			handler.requestPreviewAndDecode();
			istakepicture = false;
			state = State.STATE_ICON_SEARCH;
			isPostImage = false;
			recylePostImage();
		}
	}

	/**
	 * Uploads the bitmap to the matches URI from the OAuth model; a missing network, a missing
	 * OAuth model or an empty URI each end in postError.
	 */
	public void doPostBitmap(Bitmap bmp) {
		if (!Utils.isNetworkAvailable(getActivity())) {
			Utils.showToast(getActivity(), R.string.http_exception);
			postError();
		} else if (AppIconApplication.oauthModel == null) {
			Utils.showToast(getActivity(), R.string.oauth_fail);
			postError();
		} else {
			// Only one upload runs at a time; a task still in flight is cancelled before the new
			// one is made.
			if (posttask != null && isPostImage) {
				posttask.cancel(true);
				posttask = null;
			}

			PostImageTask taks = new PostImageTask(getActivity(), false) {

				@Override
				protected void onPostExecute(RecogateData result) {
					Log.d("lgy", "checkin result: " + result);
					super.onPostExecute(result);

					isPostImage = false;

					progressBar1.setVisibility(View.GONE);
					posttask = null;

					// No result or zero matches shows a message chosen by retCode: 1001, 1002,
					// 1003, 1005, 2001, 2002 and 2003 have specific texts, and any other code gets
					// the not-found text.
					if (result == null || result.getCount() == 0) {
						if (result == null) {
							Toast.makeText(mActivity, R.string.http_exception,
									Toast.LENGTH_LONG).show();
						} else if (result.retCode == 1001) {

							Toast.makeText(mActivity, "请求参数不正确",
									Toast.LENGTH_LONG).show();
						} else if (result.retCode == 1002) {
							Toast.makeText(mActivity, "过久未验证，请重新验证",
									Toast.LENGTH_LONG).show();
						} else if (result.retCode == 1003) {
							Toast.makeText(mActivity, "应用版本过低，尝试更新后重试",
									Toast.LENGTH_LONG).show();
						} else if (result.retCode == 1005) {
							Toast.makeText(mActivity, "未找到相关应用",
									Toast.LENGTH_LONG).show();
						} else if (result.retCode == 2001) {
							Toast.makeText(mActivity, "服务器正忙，请稍后重试",
									Toast.LENGTH_LONG).show();
						} else if (result.retCode == 2002) {
							Toast.makeText(mActivity, "服务器维护中",
									Toast.LENGTH_LONG).show();
						} else if (result.retCode == 2003) {
							Toast.makeText(mActivity, "服务器维护中",
									Toast.LENGTH_LONG).show();
						} else if (result.retCode != 0) {
							Log.i("lgy", "retCode = " + result.retCode
									+ " , result = " + result);
							Toast.makeText(mActivity, "未找到相关应用",
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mActivity, "未找到相关应用",
									Toast.LENGTH_LONG).show();
						}
						// the handler is released in onPause
						CaptureHandler captureHandler = CaptureFragment.this.handler;
						if (captureHandler != null) {
							synchronized (captureHandler) {
								captureHandler.requestPreviewAndDecode();
							}
						}
						viewfinderView.drawResultBitmap(null);
						recylePostImage();
					} else {
						Log.i("lgy", "retCode = " + result.retCode);

						// A single match opens its detail screen directly; several go to the list
						// screen, passed under the same "data" key as a Serializable list.
						if (result.recoapps.size() == 1) {
							Intent intent = new Intent(mActivity,
									AppActivity.class);
							intent.putExtra("data", result.recoapps.get(0));
							startActivity(intent);
						} else {
							Intent intent = new Intent(mActivity,
									SearchResultListActivity.class);
							intent.putExtra("data",
									(Serializable) result.recoapps);
							startActivity(intent);
						}
					}

					// Both outcomes reset the shot state, add one to the stored count and
					// re-enable the shutter.
					istakepicture = false;
					state = State.STATE_ICON_SEARCH;

					PreferenceManager.addNum(mActivity);

					enableCapture();
				}

			};

			if (AppIconApplication.oauthModel == null) {
				Toast.makeText(mActivity, "oauth fail", Toast.LENGTH_SHORT)
						.show();
			} else {
				String url = AppIconApplication.oauthModel.getMatchesUri();

				if (url == null || url.equals("")) {
					Toast.makeText(getActivity(), R.string.http_exception,
							Toast.LENGTH_SHORT).show();
					postError();
				} else {
					Log.i("lgy", "post bmp = " + url);
					// posttask and isPostImage are set only when the task really starts, so
					// cancelPost and keyBack see an upload only then.
					this.posttask = taks;
					taks.execute(url, bmp);
					isPostImage = true;
				}
			}
		}
	}

	/**
	 * Nulls the field after recycling, so a second call does nothing.
	 */
	public void recylePostImage() {
		if (postBitmap != null) {
			postBitmap.recycle();
		}
		postBitmap = null;
	}

	/**
	 * Returns true when the back press was used here: a pending upload is cancelled, or in debug
	 * mode a kept picture is cleared. Otherwise it returns false so the caller handles the press.
	 */
	public boolean keyBack() {
		if (posttask != null) {
			cancelPost();
			return true;
		} else if (isdebug) {
			if (postBitmap != null) {
				posttask = null;
				progressBar1.setVisibility(View.GONE);
				viewfinderView.drawResultBitmap(null);
				enableCapture();
				handler.requestPreviewAndDecode();
				istakepicture = false;
				state = State.STATE_ICON_SEARCH;
				isPostImage = false;
				recylePostImage();
				afview.setVisibility(View.GONE);

				return true;
			}
		}

		return false;
	}

	@Override
	public void onSizeChanged(int x, int y, int w, int h) {
		// The preview frame's size becomes the camera manager's screen resolution, which
		// useCapture uses to map the frame onto the picture.
		CameraManager.get().setScreenResolution(w, h);
	}

	@Override
	public void onStartSuccess() {
		this.splashView.setVisibility(View.GONE);

	}

	@Override
	public void onAFEnd() {
		// Plays the beep registered in onAttach and shows the focus success state.
		soundPlay.play(sndid);
		this.afview.showSuccess();
	}
}
