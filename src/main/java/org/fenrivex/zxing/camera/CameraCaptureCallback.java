/*
 * Forwards the bytes of a taken picture to a handler registered beforehand, using the configured
 * picture resolution as the message's two int arguments. Each setHandler call covers a single
 * delivery.
 */
package org.fenrivex.zxing.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class CameraCaptureCallback implements Camera.PictureCallback {

  private static final String TAG = CameraCaptureCallback.class.getSimpleName();

  private final CameraConfigurationManager configManager;
  private Handler pictureHandler;
  private int pictureMessage;

  CameraCaptureCallback(CameraConfigurationManager configManager) {
    this.configManager = configManager;
  }

  /**
   * Must be called before each picture; pictureMessage becomes the message's what code.
   */
  void setHandler(Handler pictureHandler, int pictureMessage) {
    this.pictureHandler = pictureHandler;
    this.pictureMessage = pictureMessage;
  }

@Override
public void onPictureTaken(byte[] data, Camera camera) {
		Point pictureResolution = configManager.getPictureResolution();
		// Read into a local so the null check and the send use the same reference.
		Handler thePictureHandler = pictureHandler;
		if (thePictureHandler != null) {
		  Message message = thePictureHandler.obtainMessage(pictureMessage, pictureResolution.x,
				  pictureResolution.y, data);
		  message.sendToTarget();
		  // Clearing the handler makes delivery one-shot: a later picture without a new setHandler
		  // call is only logged, and its data is dropped.
		  pictureHandler = null;
		} else {
		  Log.d(TAG, "Got picture callback, but no handler for it");
		}
	}

}
