/*
 * Takes a still picture from a camera opened elsewhere. takePicture stores the orientation in
 * mOrientation and starts autofocus, and the focus callback reads that field to set the JPEG
 * rotation and request the picture. The JPEG callback hands the bytes to ImgUtil and, when a
 * handler is bound, decodes a bitmap for ImgUtil.toGrayscale.
 */
package org.fenrivex.utils.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;

import org.fenrivex.utils.Debug;
import org.fenrivex.utils.ImgUtil;

public class CameraController implements Camera.PreviewCallback {

	public final static String TAG = "CameraController";

	Camera	mCamera; // 相机
	Handler	mHandler;
	private int	mOrientation	= OrientationEventListener.ORIENTATION_UNKNOWN;
	public CameraController(Camera camera) {
		mCamera = camera;
	}

	public void bindHandler(Handler handler) {
		mHandler = handler;
	}

	private final AutoFocusCallback	mAutoFocusCallback	=
															new AutoFocusCallback();

	/**
	 * 自动对焦完成回调，设置旋转角度后拍照
	 */
	private final class AutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			try {
				Debug.i(TAG, "mOrientation = " + mOrientation);
        Camera.Parameters parameters = mCamera.getParameters();
        // The success flag is ignored, so a picture is requested even when focus did not lock.
        // Adding 90 suits the portrait display: orientation 270 gives (270+90)%360 = 0, and 0
        // gives 90.
        parameters.setRotation((mOrientation + 90) % 360);
        mCamera.setParameters(parameters);
        mCamera.takePicture(null, null, new JpegPictureCallback());
			} catch(RuntimeException ex) {
				Log.e(TAG, "takePicture failed ");
			}
		}
	}

	/**
	 * 当拍摄照片完成时，注册此回调
	 */
	class JpegPictureCallback implements Camera.PictureCallback {
		Location	mLocation;

		public JpegPictureCallback() {
		}

		public void onPictureTaken(
		        final byte[] jpegData, final android.hardware.Camera camera) {
			final Bitmap bmp;
			
			// 直接将照片原始数据写入SD卡,测试用
			ImgUtil.write2SdCard(jpegData);
			/*
			 * 下面开始处理拍摄得到的照片，jpegData即jpeg的图片数据。首先，从中decode得到bitmap
			 */

			if (mHandler != null) {
					// decodeByteArray yields null for bytes it cannot decode, hence the check
					// below.
					bmp = BitmapFactory.decodeByteArray(
				        jpegData, 0, jpegData.length);
				if (bmp != null) {
					ImgUtil.toGrayscale(bmp);
					// The bitmap is freed right after toGrayscale returns, so nothing it was
					// passed to may keep using it.
					bmp.recycle();
				}
			}
		}
	}

	/**
	 * do actual picture take
	 */
	public void takePicture(int orientation) {
		// An unknown orientation is treated as 0, so the rotation becomes 90.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			mOrientation = 0;
		} else {
			mOrientation = orientation;
		}
		// 用自动对焦保证清晰度
		if (mCamera != null)
			mCamera.autoFocus(mAutoFocusCallback);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
	}



	/**
	 * Unlike takePicture this has no null check, so the camera given to the constructor must be
	 * non-null.
	 */
	public void startPreview() {
		mCamera.startPreview();

	}
}
