/*
 * Measures itself to the largest rectangle of the set width/height ratio that fits the size the
 * parent offers. It passes its position and size to a listener whenever its size changes.
 */
package org.fenrivex.zxing.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the camera preview at a fixed width/height ratio: the largest such frame the parent
 * allows. Reports its position and size once laid out.
 */
public class PreviewFrameLayout extends FrameLayout {

	public interface OnSizeChangedListener {
		public void onSizeChanged(int x, int y, int w, int h);
	}

	/**
	 * 0 means no ratio, and onMeasure then passes the parent's specs through unchanged.
	 */
	private double mAspectRatio = 0;
	private OnSizeChangedListener mListener;

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * ratio is width / height.
	 */
	public void setAspectRatio(double ratio) {
		if (mAspectRatio != ratio) {
			mAspectRatio = ratio;
			requestLayout();
		}
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}

	public View getFrame() {
		return this;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mAspectRatio > 0 && width > 0) {
			// Height 0 takes the height from the width. Example: ratio 0.75 in 1080x1920 gives
			// 1080 < 1440, so the height becomes 1440 and the frame is 1080x1440.
			if (height == 0 || width < height * mAspectRatio) {
				height = (int) (width / mAspectRatio);
			} else {
				width = (int) (height * mAspectRatio);
			}
			// EXACTLY so that the children are measured to the frame, not to the parent's size.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
					MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged(getLeft(), getTop(), w, h);
		}
	}
}
