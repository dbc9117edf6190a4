/*
 * The frame size is computed from the display width. setDesiredCameraParameters picks the preview
 * and picture sizes closest to the wanted landscape aspect, sets JPEG pictures, autofocus and a 90
 * degree display rotation, then reads back the sizes the camera accepted. getCameraResolution and
 * getPictureResolution stay null until that method has run.
 */
package org.fenrivex.zxing.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Picks the preview and picture sizes for the portrait preview frame whose width/height is ratio.
 * The camera delivers landscape frames, so the wanted frame aspect is 1/ratio.
 */
public final class CameraConfigurationManager {

	private static final int TARGET_PICTURE_WIDTH = 1280;

	private final double ratio;
	private Point screenResolution;
	private Point cameraResolution;
	private Point pictureResolution;

	CameraConfigurationManager(Context context, double ratio) {
		this.ratio = ratio;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The height follows from ratio, not from the display: width 720 with ratio 0.75 gives
		// 720x960.
		screenResolution = new Point(dm.widthPixels, (int) (dm.widthPixels / ratio));
	}

	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// For example, ratio 0.75 gives 1.333, which matches landscape sizes such as 640x480.
		double aspect = 1 / ratio;
		// The preview target is the longer frame side, because preview sizes are landscape.
		Camera.Size size = findBestSize(parameters.getSupportedPreviewSizes(),
				aspect, Math.max(screenResolution.x, screenResolution.y));
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
		}
		size = findBestSize(parameters.getSupportedPictureSizes(), aspect,
				TARGET_PICTURE_WIDTH);
		if (size != null) {
			parameters.setPictureSize(size.width, size.height);
		}
		parameters.setPictureFormat(ImageFormat.JPEG);
		setAutoFocus(parameters);
		camera.setParameters(parameters);
		// Rotates only the on-screen preview for portrait; the chosen sizes stay landscape.
		camera.setDisplayOrientation(90);

		// read back what the camera really uses
		parameters = camera.getParameters();
		size = parameters.getPreviewSize();
		cameraResolution = new Point(size.width, size.height);
		size = parameters.getPictureSize();
		pictureResolution = new Point(size.width, size.height);
	}

	/**
	 * Among the sizes closest to the aspect, the smallest at least targetWidth wide, else the
	 * widest.
	 */
	private static Camera.Size findBestSize(List<Camera.Size> sizes,
			double aspect, int targetWidth) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		// First pass: the smallest distance any size has to the aspect.
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size s : sizes) {
			bestDiff = Math.min(bestDiff,
					Math.abs((double) s.width / s.height - aspect));
		}
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			// Sizes within 0.01 of that best distance all count as matching, so near-equal aspects
			// compete on width.
			if (Math.abs((double) s.width / s.height - aspect) > bestDiff + 0.01) {
				continue;
			}
			// While best is narrower than the target, any wider size replaces it; after that, only
			// narrower sizes still at least the target do. With target 1280 and widths 640, 1920,
			// 1280, best goes from 640 to 1920 to 1280.
			if (best == null) {
				best = s;
			} else if (best.width < targetWidth) {
				if (s.width > best.width) {
					best = s;
				}
			} else if (s.width >= targetWidth && s.width < best.width) {
				best = s;
			}
		}
		return best;
	}

	private static boolean setAutoFocus(Camera.Parameters parameters) {
		List<String> modes = parameters.getSupportedFocusModes();
		if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			return true;
		}
		return false;
	}

	void setFocusMode(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// The parameters are written back only when auto focus is supported.
		if (setAutoFocus(parameters)) {
			camera.setParameters(parameters);
		}
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	void setScreenResolution(int width, int height) {
		screenResolution = new Point(width, height);
	}

	Point getCameraResolution() {
		return cameraResolution;
	}

	public Point getPictureResolution() {
		return pictureResolution;
	}
}
