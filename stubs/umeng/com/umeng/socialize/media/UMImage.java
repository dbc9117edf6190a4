// Stand-in for the Umeng social SDK: the image of a share, from a drawable resource or a bitmap;
// the share back end takes only the text, so the image itself is not kept.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
	public UMImage(Context context, int resId) {
	}

	public UMImage(Context context, Bitmap bitmap) {
	}
}
