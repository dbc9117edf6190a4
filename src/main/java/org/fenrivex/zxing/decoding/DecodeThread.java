/*
 * Runs decoding on its own Looper thread. run() prepares the looper, creates DecodeHandler and
 * opens the latch that getHandler waits on, so getHandler blocks until the thread has started.
 * Messages to that handler are handled in order there. decode crops a frame through CameraManager,
 * decodes it with zxing and answers decode_succeeded with a colour bitmap of the crop, or
 * decode_failed. raw passes the frame and its size on in a Bundle, and quit ends the loop and the
 * thread. The hints are fixed at construction.
 */
package org.fenrivex.zxing.decoding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.fenrivex.eyeicon.R;
import org.fenrivex.zxing.camera.CameraManager;
import org.fenrivex.zxing.camera.PlanarYUVLuminanceSource;

/**
 * Decodes preview frames off the main thread and passes raw frames and pictures on; the results
 * go to the handler given to the constructor.
 */
public final class DecodeThread extends Thread {

	private final Handler resultHandler;
	private final Hashtable<DecodeHintType, Object> hints;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(Handler resultHandler,
			Vector<BarcodeFormat> decodeFormats, String characterSet,
			ResultPointCallback resultPointCallback) {
		this.resultHandler = resultHandler;
		hints = new Hashtable<DecodeHintType, Object>(2);
		// No formats given means QR codes only.
		if (decodeFormats == null) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		// zxing reports candidate points to this callback while decoding, on this thread.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				resultPointCallback);
	}

	/**
	 * Waits until run() has made the handler.
	 */
	public Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// Created after Looper.prepare, so it is bound to this thread's looper and all decoding
		// runs here.
		handler = new DecodeHandler(resultHandler, hints);
		handlerInitLatch.countDown();
		Looper.loop();
	}

	private static final class DecodeHandler extends Handler {

		private final Handler resultHandler;
		/**
		 * One reader is reused for every frame and reset after each decode, so no state carries
		 * over.
		 */
		private final MultiFormatReader multiFormatReader = new MultiFormatReader();

		DecodeHandler(Handler resultHandler, Hashtable<DecodeHintType, Object> hints) {
			this.resultHandler = resultHandler;
			multiFormatReader.setHints(hints);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case R.id.decode:
				decode((byte[]) message.obj, message.arg1, message.arg2);
				break;
			case R.id.raw:
				Message raw = Message.obtain(resultHandler, R.id.raw_data_succeeded);
				Bundle bundle = new Bundle();
				bundle.putByteArray("raw_data", (byte[]) message.obj);
				bundle.putInt("raw_data_w", message.arg1);
				bundle.putInt("raw_data_h", message.arg2);
				raw.setData(bundle);
				raw.sendToTarget();
				break;
			case R.id.quit:
				// Messages sent after this are not handled; run() returns and the thread ends.
				Looper.myLooper().quit();
				break;
			}
		}

		private void decode(byte[] data, int width, int height) {
			Result rawResult = null;
			PlanarYUVLuminanceSource source = CameraManager.get()
					.buildLuminanceSource(data, width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				rawResult = multiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// no code in this frame
			} finally {
				multiFormatReader.reset();
			}

			if (rawResult != null) {
				Message message = Message.obtain(resultHandler,
						R.id.decode_succeeded, rawResult);
				Bundle bundle = new Bundle();
				bundle.putParcelable("barcode_bitmap",
						source.renderCroppedColorBitmap());
				message.setData(bundle);
				message.sendToTarget();
			} else {
				Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
			}
		}
	}
}
