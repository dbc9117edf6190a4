/*
 * Shows the live camera preview on a SurfaceView and turns one preview frame into a bitmap on
 * request. surfaceCreated starts CameraOpenThread, which opens the camera and posts
 * OPEN_CAMERA_SUCCESS. cameraHandler then sets sizes, focus mode and display and starts
 * CameraOpenPreviewThread, which starts the preview and posts CAMERA_PREVIEW, where a
 * CameraController is made and autofocus begins. Autofocus then repeats through mHandler.
 * takePicture only raises a flag that the next onPreviewFrame consumes, and surfaceDestroyed
 * releases the camera under the same lock the open thread holds.
 */
package org.fenrivex.utils.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

import org.fenrivex.eyeicon.R;
import org.fenrivex.utils.Debug;
import org.fenrivex.zxing.camera.ConstCameraParams;
import org.fenrivex.zxing.camera.PlanarYUVLuminanceSource;

/**
 * 展示摄像头数据流
 */

public class CameraLayer extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback {
	private static final String TAG = "CameraLayer";

	private static final int MIN_FRAME_WIDTH = 240;
	private static final int MIN_FRAME_HEIGHT = 240;
	private static final int MAX_FRAME_WIDTH = 480;
	private static final int MAX_FRAME_HEIGHT = 360;

	/**
	 * Fraction of full volume, set on both channels of the beep player in initBeepSound.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * 是否拍摄
	 */
	private boolean isTakePicture = false;

	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; CameraOpenThread reads it to learn
	 * whether the surface still exists.
	 */
	SurfaceHolder holder;
	Camera.PreviewCallback mCallback;
	Camera mCamera;
	CameraController mcameracontroller;

	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private OnPictureCallback mOnPictureCallback = null;

	private Activity mActivity = null;

	private boolean isAutoFocusSucess = false;

	/**
	 * onAutoFocus posts the next focus request this long after each focus ends, so focusing runs
	 * in a loop while the preview runs.
	 */
	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

	private Rect framingRect;// 取景器框
	private Point screenResolution;

	/* 是否正在预览 */
	boolean isPreviewRunning = false;
	/**
	 * Requested sizes; preview_w and preview_h are replaced by the size the camera reports, and
	 * onPreviewFrame uses them to read the frame bytes.
	 */
	int preview_w = 640;
	int preview_h = 480;
	int pic_w = 640;
	int pic_h = 480;
	/**
	 * 对焦请求MSG_AUTO_FOCUS
	 */
	public static final int MSG_AUTO_FOCUS = 1;

	/**
	 * Bound to the looper of the thread that builds the view; it receives the delayed
	 * MSG_AUTO_FOCUS posted by onAutoFocus.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTO_FOCUS: // 自动对焦
				requestAutoFocus();
				break;
			}
		}
	};
	/**
	 * External handler from bindHandler, separate from mHandler. It gets MSG_AUTO_FOCUS on the
	 * first preview frame and is passed to each new CameraController.
	 */
	Handler mhandler;

	public final int OPEN_CAMERA_SUCCESS = 1;
	public final int CAMERA_PREVIEW = 2;
	public final int SHOW_VIEW = 3;
	/**
	 * Ensures the first-frame message to mhandler is sent only once.
	 */
	public boolean showflag = false;

	public Handler cameraHandler = new Handler() {
		public synchronized void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case OPEN_CAMERA_SUCCESS:
				// the surface may have gone, and the camera with it, before this message came
				if (mCamera == null)
					break;
				mCamera.setDisplayOrientation(90);
				Camera.Parameters params_beforPriview = mCamera.getParameters();
				params_beforPriview.setPictureSize(pic_w, pic_h);
				params_beforPriview.setPreviewSize(preview_w, preview_h);
				// 自动对焦
				params_beforPriview.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(params_beforPriview);
				// Reads back the size the camera actually applied, so frame decoding uses real
				// dimensions rather than requested ones.
				Camera.Size ss = mCamera.getParameters().getPreviewSize();
				preview_w = ss.width;
				preview_h = ss.height;
				ss = null;
				// Makes this view receive every preview frame, which drives onPreviewFrame.
				mCamera.setPreviewCallback(CameraLayer.this);
				try {
					mCamera.setPreviewDisplay(getHolder());
				} catch (IOException e) {
					Debug.e(TAG,
							"mCamera.setPreviewDisplay(holder) : "
									+ e.getMessage());
					// 这里未做异常处理
				}
				// Even when setPreviewDisplay failed above, execution reaches this point and the
				// preview is still started.
				CameraOpenPreviewThread cameraPreview = new CameraOpenPreviewThread();
				cameraPreview.start();
				break;

			case CAMERA_PREVIEW:
				// Must be set before requestAutoFocus, which does nothing while this is false.
				isPreviewRunning = true;
				// A new controller is made each time a preview starts, bound to the external
				// handler.
				mcameracontroller = new CameraController(mCamera);
				mcameracontroller.bindHandler(mhandler);
				requestAutoFocus();
				break;

			case SHOW_VIEW:
				CameraLayer.this.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	int width = 0;
	int height = 0;
	int count = 0;



	public Camera getCamera() {
		return mCamera;
	}



	public CameraController getCameraController() {
		return mcameracontroller;
	}



	/**
	 * 设置图片回调函数
	 * 
	 * @param onPictureCallback
	 *            图片回调
	 */
	public void setPictureCallback(OnPictureCallback onPictureCallback) {
		this.mOnPictureCallback = onPictureCallback;
	}


	
	/**
	 * 在下一帧预览数据到达时拍摄
	 */
	public void takePicture() {
		// Capture is deferred to the next preview frame; several calls before that frame still
		// give one picture.
		isTakePicture = true;
	}

	/**
	 * 图片回调接口
	 */
	public interface OnPictureCallback {
		/**
		 * 回调函数
		 * 
		 * @param bmp
		 *            灰度图像
		 */
		public void onPicture(Bitmap bmp);
	}

	public AutoFocusListener aflistener;

	/**
	 * 摄像头自动聚焦的回调，可以用于在自动聚焦前和聚焦后做处理。这是接口类的声明
	 */
	public interface AutoFocusListener {
		public void autoFocus(boolean isSucess);
	}

	public void bindAfListener(AutoFocusListener aflistener) {
		this.aflistener = aflistener;
		Log.i(TAG, "bindAfListener aflistener = " + this.aflistener);
	}

	public void bindHandler(Handler handler) {
		mhandler = handler;
	}

	public void bindActivity(Activity activity) {
		mActivity = activity;
	}

	public CameraLayer(Context context) {
		this(context, null);
	}

	Context mcontext;

	public CameraLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mcontext = context;

		SurfaceHolder mHolder = getHolder();// 取得holder
		mHolder.addCallback(this); // holder加入回调接口
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// setType必须设置，要不出错.
		init();
	}


	private void init() {
		WindowManager manager = (WindowManager) mcontext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		screenResolution = new Point(display.getWidth(), display.getHeight());
	}

	private AudioManager getSystemService(String audioService) {
		return null;
	}

	/**
	 * Built once from the ConstCameraParams offsets and size, e.g. left L, top T, width W, height
	 * H gives Rect(L, T, L+W, T+H). It returns null until a camera is open, then stays cached.
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			if (mCamera == null) {
				return null;
			}

			int requestedWidth = ConstCameraParams.DEFAULT_FRAME_W;
			int requestedHeight = ConstCameraParams.DEFAULT_FRAME_H;

			int leftOffset = ConstCameraParams.DEFAULT_FRAME_LEFT;
			int topOffset = ConstCameraParams.DEFAULT_FRAME_TOP;

			framingRect = new Rect(leftOffset, topOffset, leftOffset
					+ requestedWidth, topOffset + requestedHeight);
			Log.d(TAG, "Calculated framing rect: " + framingRect);

		}
		return framingRect;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * The beep is turned off when the ringer is silent or vibrate, but vibration is always
	 * enabled. The camera is opened on a background thread.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		playBeep = true;
		AudioManager audioService = (AudioManager) mcontext
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
		CameraOpenThread mCameraOpen = new CameraOpenThread();
		mCameraOpen.start();

	}

	/**
	 * No-op unless a camera is open and the preview is running; the result arrives in onAutoFocus.
	 */
	public void requestAutoFocus() {
		if (mCamera != null) {
			if (isPreviewRunning) {
				mCamera.autoFocus(this);
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Holds the lock CameraOpenThread takes, so opening and releasing cannot interleave.
		// Clearing holder makes an open thread that runs later return without opening.
		synchronized (this) {
			try {
				if (mCamera != null) {
					// Removes the frame callback before stopping, so no frame reaches
					// onPreviewFrame after release.
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					isPreviewRunning = false;
					mCamera.release();
					mCamera = null;
				}
			} catch (Exception e) {
				Log.e("Camera", e.getMessage());
			}
			releasePlaySoundAndrVibrate();
			this.holder = null;
		}
	}



	/**
	 * Takes effect only if called before OPEN_CAMERA_SUCCESS is handled, where the sizes are
	 * applied.
	 */
	public void setPreviewSize(int width, int height) {
		preview_w = width;
		preview_h = height;
	}

	public void setPictureSize(int width, int height) {
		pic_w = width;
		pic_h = height;
	}

	/**
	 * 在后台线程打开相机，打开后通知cameraHandler
	 */
	class CameraOpenThread extends Thread {
		@Override
		public void run() {
			synchronized (CameraLayer.this) {
				// surfaceDestroyed clears holder: no camera is opened for a surface that is gone
				if (holder == null)
					return;
				try {
					// Camera.open returns null on a device without a back-facing camera, and a
					// thrown exception leaves mCamera unchanged; either way no message is posted.
					mCamera = Camera.open();
				} catch (RuntimeException e) {
					Log.e("Camera", "open failed", e);
				}
				if (mCamera != null)
					cameraHandler.sendEmptyMessage(OPEN_CAMERA_SUCCESS);
			}
		}
	}

	/**
	 * 在已经设置好参数的相机上打开预览
	 */
	class CameraOpenPreviewThread extends Thread {
		@Override
		public void run() {
			synchronized (this) {
				// Started off the main thread; CAMERA_PREVIEW is posted only after startPreview
				// returns.
				mCamera.startPreview();
				cameraHandler.sendEmptyMessage(CAMERA_PREVIEW);
			}
		}
	}

	/**
	 * Rewinds the player after each beep, so the same prepared player can replay on the next
	 * start.
	 */
	private final MediaPlayer.OnCompletionListener	beepListener	=
																	new MediaPlayer.OnCompletionListener() {
																		public void onCompletion(
																		        MediaPlayer mediaPlayer) {
																			mediaPlayer
																			        .seekTo(0);
																		}
																	};

	/**
	 * Builds the player at most once while one exists. If setup throws IOException, mediaPlayer
	 * stays null and later beeps are skipped.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			if (mActivity != null) {
				// Lets the hardware volume keys control the music stream the beep plays on.
				mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file =
			        getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
				        file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void releasePlaySoundAndrVibrate() {
		if (playBeep && mediaPlayer != null) {
			// Clearing playBeep stops later beeps until surfaceCreated sets it again.
			playBeep = false;
			mediaPlayer.release();
		}
		mediaPlayer = null;
		if (vibrate) {
			vibrate = false;
		}

	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator =
			        (Vibrator) mcontext
			                .getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// On the first frame only, the external handler is told to request focus.
		if(!showflag) {
			mhandler.sendEmptyMessage(MSG_AUTO_FOCUS);
			showflag = true;
		}
		if(isTakePicture) {
			playBeepSoundAndVibrate();
			// Ensures framingRect is built, since the crop below reads the field directly.
			getFramingRect();

			// Crops the framing rectangle from a preview_w by preview_h frame and hands the bitmap
			// to the registered callback, which must be set before takePicture.
			mOnPictureCallback.onPicture(new PlanarYUVLuminanceSource(data,
					preview_w, preview_h,
			        framingRect, false).getBitmapFromYUV420SP());
			// Cleared after delivery, so each takePicture yields one picture.
			isTakePicture = false;
		}
	}

	/* 实现自动对焦回调接口 */
	public void onAutoFocus(boolean success, Camera camera) {
		// Rescheduled whatever the outcome, keeping the focus loop going. The listener is not told
		// while a capture is pending.
		this.mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS,
				AUTOFOCUS_INTERVAL_MS);
		isAutoFocusSucess = success;
		if (aflistener != null && !isTakePicture) {
			aflistener.autoFocus(success);
		}
	}
}
