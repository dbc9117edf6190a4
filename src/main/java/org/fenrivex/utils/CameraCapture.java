/*
 * Crops the capture-frame region out of an encoded camera frame, rotates it 90 degrees and shrinks
 * it toward a 256-based size. It decodes at half resolution and cuts a rectangle centred in the
 * bitmap, sized from the frame dimension by the bitmap-to-screen ratio. Bitmap width is mapped to
 * screen height. When isdebug is set, each stage is saved through ImgUtil. It returns null and
 * shows a toast when decoding fails.
 */
package org.fenrivex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.Toast;

import org.fenrivex.eyeicon.R;
import org.fenrivex.zxing.camera.CameraManager;
import org.fenrivex.zxing.camera.ConstCameraParams;

public class CameraCapture {
	

	public static Bitmap capture(Context context,byte[] data,int width,int height,boolean isdebug) {
		Bitmap newbmp =null;
		Bitmap dstbmp  =null;
		Bitmap bmp =null;
		Log.v("xx", "data length = " + data.length+"width = "+width+", height = "+height);
		//保存成图片显示
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Decodes at half width and height, so every size computed below is in this reduced scale.
		option.inSampleSize = 2;
		Log.v("xx","option.inSampleSiz %d = "+option.inSampleSize);
		bmp = BitmapFactory.decodeByteArray(data, 0, data.length,option);
		if (bmp != null) {
			Log.v("xx", "decodeByteArray bmp width = " + bmp.getWidth()+", height = " + bmp.getHeight());

			if(isdebug){
				ImgUtil.saveBmp(bmp);
			}

			int fw = (int) context.getResources()
					.getDimension(R.dimen.captureframe_w);
			Log.v("xx", "fw = " + fw);
			int dstW = 0;
			int dstH = 0;
			Log.v("xx", "y = " + CameraManager.get().getScreenSize().y
					 + " ,  x" + CameraManager.get().getScreenSize().x);
			// Bitmap width is scaled against screen height: width 640, fw 300, screen height 1280
			// gives dstH 150.
			dstH = bmp.getWidth() * fw / CameraManager.get().getScreenSize().y; 
			// The crop width adds EXTERA_CAPTURE_FRAME_H on both sides of the frame before scaling
			// by bitmap height over screen width.
			dstW = (fw
					+ ConstCameraParams.EXTERA_CAPTURE_FRAME_H*2)
					* bmp.getHeight() / CameraManager.get().getScreenSize().x;
			
			int spaceH = 0;
			Log.v("xx", "dstW = " + dstW +" , dstH = "+ dstH +", spaceH = " + spaceH);
			
			// A centred crop; Bitmap.createBitmap throws if dstW or dstH exceeds the decoded
			// bitmap's size.
			dstbmp = Bitmap.createBitmap(bmp, bmp.getWidth() / 2
					- dstW / 2, bmp.getHeight() / 2 - dstH / 2 + spaceH,
					dstW, dstH);


			if(dstbmp!=null){
				if(isdebug){
					ImgUtil.saveBmp(dstbmp);
				}
				
				float scale = 1;
				float scaleh = 1;
				// Only shrinks, never enlarges: dstH 512 gives scale 0.5, while dstH 200 keeps 1.
				if(256 > dstH){
					
				}else{
					scale = 256.0F / dstH;
				}
				if((ConstCameraParams.EXTERA_CAPTURE_FRAME_H*2+256) > dstW){
					
				}else{
					scaleh =  (ConstCameraParams.EXTERA_CAPTURE_FRAME_H*2+256) / (float) dstW;
				}
				
				Log.v("xx", "scale = " + scale+", scaleh = "+scaleh);
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				// Scaling is post-concatenated after the rotation, so its x and y factors act on
				// the rotated image's axes.
				matrix.postScale(scaleh,scale); //长和宽放大缩小的比例
				newbmp = Bitmap.createBitmap(dstbmp, 0, 0, dstW,
						dstH, matrix, true);

				Log.v("xx", "dstbmp width = " + dstbmp.getWidth()
						+ ", height = " + dstbmp.getHeight());
				Log.v("xx", "newbmp width = " + newbmp.getWidth()
						+ ", height = " + newbmp.getHeight());
				// The decoded and cropped bitmaps are freed once the rotated copy exists; the
				// caller owns the returned bitmap.
				dstbmp.recycle();
				bmp.recycle();
				if (newbmp != null) {
					if(isdebug){
					ImgUtil.saveBmp(newbmp);
					}
				}
				
				}


		} else {
			Toast.makeText(context, "capture fail", Toast.LENGTH_LONG)
					.show();
		}
		Log.v("xx", "useCapture end");
		return newbmp;
	}
}
