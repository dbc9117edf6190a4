/*
 * Keeps one process-wide camera controller: init builds it once from a context and the on-screen
 * width/height ratio, and get returns it, or null before init. openDriver opens the camera on a
 * surface and applies the configuration, and startPreview starts frames. Only after that do the
 * frame, focus and picture requests act; before it they return silently. Results travel as handler
 * messages from two reusable inner callbacks, each of which forgets its handler after one
 * delivery. requestTakePicture chains autofocus into takePicture, and getFramingRectInPreview maps
 * the on-screen frame into preview-frame coordinates for decoding.
 */
package org.fenrivex.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;

import org.fenrivex.zxing.camera.ui.CameraPreviewLayer;

/**
 * Owns the camera: opens it on the preview surface, hands single preview frames and focus results
 * to handlers, and takes pictures.
 */
public final class CameraManager {

	/**
	 * Set only by init and only while null, so a second init with another ratio keeps the first
	 * instance and its configuration.
	 */
	private static CameraManager cameraManager;

	private final CameraConfigurationManager configManager;
	private final PreviewCallback previewCallback = new PreviewCallback();
	private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback();
	private final CameraCaptureCallback captureCallback;
	private Camera camera;
	/**
	 * True from startPreview until stopPreview, closeDriver or a picture is taken; every request
	 * method does nothing while it is false.
	 */
	private boolean previewing;
	private boolean qrMode;
	private CameraPreviewLayer previewView;

	/**
	 * ratio is the width/height of the preview frame on screen.
	 */
	public static void init(Context context, double ratio) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context, ratio);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context, double ratio) {
		configManager = new CameraConfigurationManager(context, ratio);
		captureCallback = new CameraCaptureCallback(configManager);
	}

	public void bindPreviewView(CameraPreviewLayer view) {
		previewView = view;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		// A second call while the camera is open does nothing, so the first surface and parameters
		// stay.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				// Camera.open returns null when the device has no back-facing camera; that becomes
				// the same IOException a surface failure gives.
				throw new IOException();
			}
			camera.setPreviewDisplay(holder);
			// the bound preview view, once laid out, is the screen area the frames fill
			if (previewView != null && previewView.getWidth() > 0) {
				setScreenResolution(previewView.getWidth(), previewView.getHeight());
			}
			configManager.setDesiredCameraParameters(camera);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			// The handlers are dropped so a callback arriving after the stop sends nothing, and no
			// picture follows a late focus result.
			previewCallback.setHandler(null, 0);
			autoFocusCallback.setHandler(null, 0);
			autoFocusCallback.pictureHandler = null;
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to the handler as message (arg1 width, arg2 height, obj bytes).
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewCallback.setHandler(handler, message);
			// The camera calls back once per registration; a second request before the frame
			// arrives replaces the handler and message.
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusCallback.setHandler(handler, message);
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * Focuses (reported to afHandler), then takes a picture whose JPEG goes to pictureHandler as
	 * pictureMessage. A pending preview frame request is dropped.
	 */
	public void requestTakePicture(Handler afHandler, int afMessage,
			Handler pictureHandler, int pictureMessage) {
		if (camera != null && previewing) {
			previewCallback.setHandler(null, 0);
			autoFocusCallback.setHandler(afHandler, afMessage);
			// Set before autoFocus so the focus callback finds them; the picture is taken whatever
			// the focus result.
			autoFocusCallback.pictureHandler = pictureHandler;
			autoFocusCallback.pictureMessage = pictureMessage;
			camera.autoFocus(autoFocusCallback);
		}
	}

	public void setFocusMode() {
		if (camera != null) {
			configManager.setFocusMode(camera);
		}
	}

	public void setQrMode(boolean qrMode) {
		this.qrMode = qrMode;
	}

	public Point getPreviewSize() {
		return configManager.getCameraResolution();
	}

	public Point getScreenSize() {
		return configManager.getScreenResolution();
	}

	public void setScreenResolution(int width, int height) {
		configManager.setScreenResolution(width, height);
	}

	/**
	 * The frame in the middle of the screen (QR frame or icon frame), in the coordinates of a
	 * landscape preview frame of width x height: screen height runs along the preview width.
	 */
	public Rect getFramingRectInPreview(int width, int height) {
		Point screen = getScreenSize();
		int side = qrMode ? ConstCameraParams.QR_FRAME_W : ConstCameraParams.ICON_WIDTH;
		// Screen height scales against preview width. Example with side 480: preview 1280x720 and
		// screen 720x1280 give w = 480*1280/1280 = 480 and h = 480*720/720 = 480. Then left = 400
		// and top = 120, giving Rect(400, 120, 880, 600). min keeps the crop inside the frame.
		int w = Math.min(width, side * width / screen.y);
		int h = Math.min(height, side * height / screen.x);
		int left = (width - w) / 2;
		int top = (height - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data,
			int width, int height, boolean reverseHorizontal) {
		return new PlanarYUVLuminanceSource(data, width, height,
				getFramingRectInPreview(width, height), reverseHorizontal);
	}

	private final class PreviewCallback implements Camera.PreviewCallback {
		private Handler previewHandler;
		private int previewMessage;

		void setHandler(Handler handler, int message) {
			previewHandler = handler;
			previewMessage = message;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// arg1 and arg2 carry the configured preview size, not a size read from the data.
			Point size = configManager.getCameraResolution();
			Handler handler = previewHandler;
			if (handler != null) {
				Message message = handler.obtainMessage(previewMessage, size.x,
						size.y, data);
				message.sendToTarget();
				previewHandler = null;
			}
		}
	}

	private final class AutoFocusCallback implements Camera.AutoFocusCallback {
		private Handler autoFocusHandler;
		private int autoFocusMessage;
		Handler pictureHandler;
		int pictureMessage;

		void setHandler(Handler handler, int message) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				autoFocusHandler.obtainMessage(autoFocusMessage, success)
						.sendToTarget();
				autoFocusHandler = null;
			}
			if (pictureHandler != null && CameraManager.this.camera != null) {
				captureCallback.setHandler(pictureHandler, pictureMessage);
				// Cleared before takePicture so a further focus callback cannot take a second
				// picture.
				pictureHandler = null;
				// taking a picture stops the preview
				previewing = false;
				CameraManager.this.camera.takePicture(null, null, captureCallback);
			}
		}
	}
}
