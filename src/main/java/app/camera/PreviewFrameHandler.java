/*
 * Hands camera preview frames to a Handler. setTarget arms it for exactly one delivery, because
 * onPreviewFrame clears the handler after sending; later frames are only logged until setTarget is
 * called again.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.tools.LOG;

import app.qrscan.CameraManager;

public class PreviewFrameHandler implements Camera.PreviewCallback {
	public int messageWhat;
	public Handler handler;
	public boolean oneShot;

	public PreviewFrameHandler(boolean oneShot) {
		this.oneShot = oneShot;
	}

	public void setTarget(Handler h, int what) {
		handler = h;
		messageWhat = what;
	}

	/**
	 * The resolution comes from the CameraManager singleton and is read before the handler check.
	 * When oneShot is false, the callback is removed from the camera. The message carries arg1 =
	 * width, arg2 = height and obj = the raw frame bytes.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point cameraResolution = CameraManager.getInstance()
				.getCameraResolution();
		if (!oneShot && camera != null)
			camera.setPreviewCallback(null);
		if (handler != null) {
			Message message = handler.obtainMessage(messageWhat,
					cameraResolution.x, cameraResolution.y, data);
			message.sendToTarget();
			handler = null;
		} else {
			LOG.E("CameraTest", "Got preview callback, but no handler for it");
		}
	}
}
