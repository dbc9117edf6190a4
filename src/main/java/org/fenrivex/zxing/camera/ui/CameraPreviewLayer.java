/*
 * A SurfaceView that opens the shared camera driver once its surface exists and stops preview and
 * closes the driver when the surface is destroyed. After a successful open, it starts the attached
 * CaptureHandler. The hasSurface flag decides whether resume reopens the camera at once or
 * re-registers the surface callback and waits for surfaceCreated.
 */
package org.fenrivex.zxing.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import org.fenrivex.utils.Utils;
import org.fenrivex.zxing.camera.CameraManager;
import org.fenrivex.zxing.decoding.CaptureHandler;

public class CameraPreviewLayer extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * True between surfaceCreated and surfaceDestroyed; it stops a second surfaceCreated from
	 * opening the camera again for the same surface.
	 */
	private boolean hasSurface = false;
	private CaptureHandler handler;
	
	public CameraPreviewLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		SurfaceHolder mHolder = getHolder();
		mHolder.addCallback(this);
		// Before Honeycomb, a camera preview surface must be given the push-buffers type
		// explicitly.
		if(!Utils.hasHoneycomb()) {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

	}
	
	/**
	 * Must be set before initCamera runs for start() to be called; if it is set later, the handler
	 * is not started until the next initCamera.
	 */
	public void setCaptureHandler(CaptureHandler h) {
		handler = h;
	}
	
	public CameraPreviewLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CameraPreviewLayer(Context context) {
		this(context, null);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,

			int height) {
		Log.i("xx", "surfaceChanged width " + width + " , height "+ height + " , left " + getLeft() + " , right "+ getRight() );
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("xx", "surfaceCreated");
		if (!hasSurface) {
			hasSurface = true;
			Log.i("xx", "surfaceCreated initCamera");
			initCamera(holder);
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("xsj", "surfaceDestroyed");
		hasSurface = false;
		// Preview is stopped before the driver is closed, the reverse of the order in which they
		// were opened and started.
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}
	
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Log.e("xx", "openDriver failed", ioe);
			return;
		} catch (RuntimeException e) {
			Log.e("xx", "openDriver failed", e);
			return;
		}
		// Reached only when openDriver succeeded; on an IOException or RuntimeException, decoding
		// never starts and the failure is only logged.
		if (handler != null)
			handler.start();
	}
	
	public void resume()
	{
		Log.i("xx", "resume hasSurface = " + hasSurface);
		if (hasSurface) {
			Log.i("xx", "resume initCamera");
			initCamera(getHolder());
		} else {
			SurfaceHolder mHolder = getHolder();
			// Re-registering the callback lets surfaceCreated call initCamera once a new surface
			// appears.
			mHolder.addCallback(this);
			if(!Utils.hasHoneycomb()) {
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}
		
	}
	
	
}
