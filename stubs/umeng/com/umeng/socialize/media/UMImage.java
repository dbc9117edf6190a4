// Stand-in for the Umeng social SDK: the image of a share, from a drawable resource or a bitmap;
// it keeps the bitmap, which the share back end receives with the text.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class UMImage {
	private Bitmap mBitmap;

	public UMImage(Context context, int resId) {
		mBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public UMImage(Context context, Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
