/*
 * Draws the scanner overlay from onDraw: the frame is a square of the mode's side centred in the
 * view, capped by the view size. In QR mode with no result, the laser blinks through SCANNER_ALPHA
 * and the view reinvalidates the frame area every 80 ms, so it keeps animating. Setting a result
 * bitmap stops that loop until drawViewfinder clears it. Candidate points arrive through
 * addPossibleResultPoint and are drawn once, mapped from the preview crop to the screen frame.
 */
package org.fenrivex.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import org.fenrivex.zxing.camera.CameraManager;
import org.fenrivex.zxing.camera.ConstCameraParams;

/**
 * Drawn over the camera preview. In QR mode: a mask around the scan frame, the frame, a laser
 * line and the points the decoder found. In both modes: the result bitmap in the frame.
 */
public final class ViewfinderView extends View {

	/**
	 * One step per draw across eight steps, so a full blink takes 640 ms at 80 ms per frame.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 80L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int RESULT_MASK_COLOR = 0xb0000000;
	private static final int FRAME_COLOR = 0xffffffff;
	private static final int LASER_COLOR = 0xffff0000;
	private static final int POINT_COLOR = 0xc0ffff00;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect frame = new Rect();
	private Bitmap resultBitmap;
	private boolean qrcodeMode = false;
	private int scannerAlpha;
	/**
	 * Filled by addPossibleResultPoint and emptied while drawing, so every access holds the list's
	 * lock.
	 */
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>(5);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setQrcodeMode(boolean qrcodeMode) {
		this.qrcodeMode = qrcodeMode;
		synchronized (possibleResultPoints) {
			possibleResultPoints.clear();
		}
	}

	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/**
	 * Shows the bitmap in the frame; null clears it.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (possibleResultPoints) {
			possibleResultPoints.add(point);
			// Only the 20 newest points are kept.
			if (possibleResultPoints.size() > 20) {
				possibleResultPoints.remove(0);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int side = Math.min(Math.min(width, height),
				qrcodeMode ? ConstCameraParams.QR_FRAME_W : ConstCameraParams.ICON_WIDTH);
		// Example with side 480: view 720x1280 gives frame (120, 400, 600, 880).
		frame.set((width - side) / 2, (height - side) / 2,
				(width + side) / 2, (height + side) / 2);

		if (qrcodeMode) {
			paint.setColor(resultBitmap != null ? RESULT_MASK_COLOR : MASK_COLOR);
			canvas.drawRect(0, 0, width, frame.top, paint);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
			canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
			canvas.drawRect(0, frame.bottom, width, height, paint);
		}

		if (resultBitmap != null) {
			paint.setAlpha(0xff);
			canvas.drawBitmap(resultBitmap, null, frame, paint);
			// No further invalidate is posted, so the laser stops while the result shows.
			return;
		}
		if (!qrcodeMode) {
			return;
		}

		paint.setColor(FRAME_COLOR);
		// The border is 2 px at the top and left and 1 px at the right and bottom.
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
		canvas.drawRect(frame.right - 1, frame.top, frame.right, frame.bottom - 1, paint);
		canvas.drawRect(frame.left, frame.bottom - 1, frame.right, frame.bottom, paint);

		paint.setColor(LASER_COLOR);
		paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
		scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

		drawResultPoints(canvas);

		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
				frame.right, frame.bottom);
	}

	/**
	 * The points are in the decoded crop of the landscape preview frame; the screen shows it
	 * turned by 90 degrees.
	 */
	private void drawResultPoints(Canvas canvas) {
		List<ResultPoint> points;
		synchronized (possibleResultPoints) {
			if (possibleResultPoints.isEmpty()) {
				return;
			}
			points = new ArrayList<ResultPoint>(possibleResultPoints);
			// Copied and cleared under the lock, so each point is drawn once and the lock is not
			// held while drawing.
			possibleResultPoints.clear();
		}
		Point preview = CameraManager.get().getPreviewSize();
		Rect crop = CameraManager.get().getFramingRectInPreview(preview.x, preview.y);
		paint.setColor(POINT_COLOR);
		for (ResultPoint point : points) {
			// Crop y runs right to left across the frame and crop x runs top to bottom. Example:
			// crop 480x480 and frame 480 wide from left 120. Point (0, 0) lands at x 600 and y
			// frame.top, the top right corner.
			float x = frame.left + (crop.height() - point.getY()) * frame.width() / crop.height();
			float y = frame.top + point.getX() * frame.height() / crop.width();
			canvas.drawCircle(x, y, 6.0f, paint);
		}
	}
}
