// Stand-in for the Umeng social SDK: the image of a share, from a drawable resource or a bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
	public int mResId;
	public Bitmap mBitmap;

	public UMImage(Context context, int resId) {
		mResId = resId;
	}

	public UMImage(Context context, Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
