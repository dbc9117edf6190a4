package org.fenrivex.utils.camera;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * 监控摄像头方向
 */
public class CameraOrientationEventListener extends OrientationEventListener {

	/**
	 * 当前方向
	 */
	private int	mOrientation	= ORIENTATION_UNKNOWN;

	public CameraOrientationEventListener(Context context) {
		super(context);
	}

	/**
	 * 当方向变化时，调用此函数，记录方向
	 */
	@Override
	public void onOrientationChanged(int orientation) {
		// We keep the last known orientation. So if the user first orient
		// the camera then point the camera to floor or sky, we still have
		// the correct orientation.
		if (orientation != ORIENTATION_UNKNOWN) {
			mOrientation = roundOrientation(orientation);
		}
	}

	/**
	 * 得到四舍五入后的方向
	 * 
	 * @param orientation
	 *            原始方向
	 * @return 四舍五入后的方向, 依次可以为0,90,180,270
	 */
	public static int roundOrientation(int orientation) {
		// Rounds to the nearest multiple of 90 and wraps 360 to 0. For example, 44 gives 0, 45
		// gives 90, and 330 gives 0.
		return ((orientation + 45) / 90 * 90) % 360;
	}

	/**
	 * 获取保存的方向
	 * 
	 * @return 方向
	 */
	public int getOrientation() {
		// Stays ORIENTATION_UNKNOWN (-1) until the first known reading arrives.
		return mOrientation;
	}
}
