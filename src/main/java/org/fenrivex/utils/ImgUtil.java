/*
 * File names are the current time in milliseconds plus an extension, so two saves in the same
 * millisecond get the same name.
 */
package org.fenrivex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * Debug helpers that keep camera images on the SD card, under ConstData.DIR_PATH, named by time.
 */
public class ImgUtil {

	public static boolean saveBmp(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so compress ignores the quality of 100; a failed compression returns
		// false before anything is written.
		if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out))
			return false;
		return FileUtils.write2SD("/" + ConstData.DIR_PATH, System.currentTimeMillis() + ".png", out.toByteArray());
	}

	public static boolean write2SdCard(byte[] jpegData) {
		// The bytes are written as given, so they must already be JPEG data.
		return FileUtils.write2SD("/" + ConstData.DIR_PATH, System.currentTimeMillis() + ".jpg", jpegData);
	}

	public static Bitmap toGrayscale(Bitmap bmp) {
		Bitmap gray = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps each pixel to its luminance and keeps alpha; the copy is always
		// ARGB_8888 at the source size.
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(gray).drawBitmap(bmp, 0, 0, paint);
		return gray;
	}
}
