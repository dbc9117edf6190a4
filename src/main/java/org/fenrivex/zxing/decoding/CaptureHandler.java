/*
 * Runs a scanning session on the thread that owns this Handler. It starts a DecodeThread, asks the
 * shared CameraManager for preview frames and autofocus, and reacts to result messages. Each frame
 * is requested either for decoding (R.id.decode) or as raw bytes (R.id.raw), chosen by the
 * isdecode and istakepicture flags, and a failed decode at once requests the next frame. start()
 * must run once before any frames are requested. quitSynchronously stops preview, tells the decode
 * thread to quit, waits for it and drops queued results.
 */
package org.fenrivex.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

import org.fenrivex.eyeicon.R;
import org.fenrivex.zxing.camera.CameraManager;
import org.fenrivex.zxing.view.ViewfinderResultPointCallback;
import org.fenrivex.zxing.view.ViewfinderView;

public class CaptureHandler extends Handler {
	private static final String TAG = "qr";

	public CaptureHandlerListener listener;
	private DecodeThread decodeThread;
	/**
	 * IDLE until start(); restartPreviewAndDecode acts only from SUCCESS, and quitSynchronously
	 * does nothing while IDLE.
	 */
	private State state;
	private enum State {
		IDLE, PREVIEW, SUCCESS, DONE
	}

	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private ViewfinderView viewfinderView;
	/**
	 * When isdecode is true, decode frames are requested; when it is false, raw frames are
	 * requested only while istakepicture is false.
	 */
	private boolean isdecode = true;
	private boolean istakepicture = false;
	private boolean iscallTakePicture = false;
	/**
	 * Leaves listener, decodeFormats, characterSet and viewfinderView null; only the decode thread
	 * gets the formats, charset and viewfinder callback.
	 */
	public CaptureHandler(Vector<BarcodeFormat> decodeFormats, String characterSet, ViewfinderView view) {
		this.state = State.IDLE;
		decodeThread = new DecodeThread(this, decodeFormats,
				characterSet, new ViewfinderResultPointCallback(view));
	}
	
	public CaptureHandler(CaptureHandlerListener l, Vector<BarcodeFormat> decodeFormats, String characterSet, ViewfinderView view) {
		this.state = State.IDLE;
		listener = l;
		
		this.decodeFormats = decodeFormats;
		this.characterSet = characterSet;
		this.viewfinderView = view;
		
		decodeThread = new DecodeThread(this, decodeFormats,
				characterSet, new ViewfinderResultPointCallback(view));
		Log.i("xsj", "new decodeThread = " + decodeThread);
		Log.i("xsj", "new decodeThread decodeThread.getState() = " + decodeThread.getState());
	}
	
	public void setIsDecode(boolean isdecode)
	{
		this.isdecode = isdecode;
	}
	
	public void setTakePicture(boolean istakepicture)
	{
		this.istakepicture = istakepicture;
	}
	
	/**
	 * Set by start() and checked by requestPreviewAndDecode, so outside frame requests made before
	 * start are ignored.
	 */
	boolean isStart = false;
	public void start()
	{
		Log.i("xsj", "capturehandler start decodeThread.getState() = " + decodeThread.getState());
		isStart = true;
		// Thread.start throws IllegalThreadStateException on a second call, so start() can succeed
		// only once per handler.
		decodeThread.start();
		// SUCCESS is set first so that the restartPreviewAndDecode call below passes its state
		// check. That call issues the first frame and autofocus requests after preview starts.
		state = State.SUCCESS;

		CameraManager.get().startPreview();
		
		restartPreviewAndDecode();
		
		if(listener != null)
		{
			listener.onStartSuccess();
		}
		
	}

	/**
	 * Used only as a lock shared by the auto-focus case and takePicture; its value is never
	 * reassigned.
	 */
	Long lastaftime = (long) 0;
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.decode_succeeded:
			Log.d(TAG, "Got decode succeeded message");

			state = State.SUCCESS;

			Bundle bundle = message.getData();
			Bitmap barcode = null;
			if (bundle != null) {
				// barcode stays null when the message has no bundle or no bitmap under this key.
				barcode = bundle.getParcelable("barcode_bitmap");
			}
			
			if(listener != null)
				listener.onHandleDecode((Result) message.obj, barcode);
			
			break;
		case R.id.raw_data_succeeded:
			state = State.SUCCESS;
			byte[] rawdata = null;
			// If the message has no bundle, the listener still gets called, with null data and
			// sizes of 0.
			int rawdata_w = 0,rawdata_h =0;
			Bundle bundle2 = message.getData();
			if (bundle2 != null) {
				rawdata = bundle2.getByteArray("raw_data");
				rawdata_w = bundle2.getInt("raw_data_w");
				rawdata_h = bundle2.getInt("raw_data_h");
			}
			
			CameraManager.get().setFocusMode();
			
			if(listener != null)
				listener.onHandleRaw(rawdata, rawdata_w, rawdata_h);
		
			break;
		case R.id.decode_failed:
			Log.d(TAG, "decode_failed");

			// A failed decode loops straight back to another decode frame while isdecode holds; if
			// decoding has been switched off, no new frame is requested here.
			state = State.PREVIEW;
			if (isdecode) {
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
					R.id.decode);
			}
			break;
			
		case R.id.auto_focus:
			// Holds the same lock as takePicture, so this listener callback and a take-picture
			// request never run at the same time.
			synchronized (lastaftime) {
				Log.d("cc", "Got auto-focus message");
				if(listener != null)
					listener.onAFEnd();
			}
			break;
			
		// This case and launch_product_query are only logged.
		case R.id.return_scan_result:
			Log.d(TAG, "Got return scan result message");
			
			break;
			
		case R.id.launch_product_query:
			Log.d(TAG, "Got product query message");
			
			break;

			
		case R.id.restart_preview:
			Log.d(TAG, "Got restart preview message");
			restartPreviewAndDecode();
			break;
		}
		
	}

	public void quitSynchronously() {
		Log.i("xsj", "------ quitSynchronously state " + state);
		// Only a started handler has a running decode thread to stop.
		if (state != State.IDLE) {
			state = State.DONE;
			CameraManager.get().stopPreview();
			Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
			quit.sendToTarget();
			// join blocks until the decode thread handles quit and ends; an interrupt only ends
			// the wait early.
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				// continue
			}
			Log.i("xsj", "quitSynchronously decodeThread.join()");
			Log.i("xsj", "decodeThread.join decodeThread.getState() = " + decodeThread.getState());
			decodeThread = null;

			// Be absolutely sure we don't send any queued up messages
			removeMessages(R.id.auto_focus);
			removeMessages(R.id.decode_succeeded);
			removeMessages(R.id.decode_failed);
			removeMessages(R.id.raw_data_succeeded);
		}

	}

	/**
	 * Unlike restartPreviewAndDecode, this skips the SUCCESS check and the listener callback, and
	 * needs only that start() has run.
	 */
	public void requestPreviewAndDecode()
	{
		Log.i("cc", "requestPreviewAndDecode ");
		if(isStart)
		{
			state = State.PREVIEW;
			if (isdecode)
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
					R.id.decode);
			else if (!istakepicture)
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
						R.id.raw);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
		}
	}

	private void restartPreviewAndDecode() {
		Log.i("cc", "restartPreviewAndDecode state  = " + state);
		// The SUCCESS-to-PREVIEW move means repeated restart_preview messages issue one request
		// until a new result sets SUCCESS again. For example, two restarts in a row produce one
		// frame request.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			if (isdecode)
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
					R.id.decode);
			else if (!istakepicture)
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
						R.id.raw);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			
			if(this.listener != null)
			{
				listener.onRestartPreviewAndDecode();
			}
		}
	}
	
	public void takePicture()
	{
		// Setting this flag stops later raw preview requests while isdecode is false.
		istakepicture = true;
		synchronized (lastaftime) {
			iscallTakePicture = true;
			// Passes this handler with R.id.auto_focus and the decode thread's handler with
			// R.id.raw to CameraManager.
			CameraManager.get().requestTakePicture(this, R.id.auto_focus, decodeThread.getHandler(),
					R.id.raw);
		}
	}
	
	
	/**
	 * Callbacks run on the handler's thread; onHandleRaw may receive null data with sizes of 0.
	 */
	public static interface CaptureHandlerListener
	{
		void onStartSuccess();
		void onRestartPreviewAndDecode();
		public void onHandleDecode(Result result, Bitmap barcode);
		public void onHandleRaw(byte[] rawdata, int rawdata_w, int rawdata_h);
		public void onAFEnd();
	}

}
