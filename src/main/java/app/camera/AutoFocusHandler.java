/*
 * Forwards camera auto-focus results to a Handler as delayed messages. setTarget must be called
 * first; callbacks arriving with no handler are only logged.
 */
package app.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.tools.LOG;

public final class AutoFocusHandler implements Camera.AutoFocusCallback {

  public static final long FOCUS_DELAY_MS = 1500L;

  public int messageWhat;
  public Handler handler;
  
  public void setTarget(Handler h, int what) {
	  handler = h;
	  messageWhat = what;
  }

  /**
   * Posts a message with the stored what and the boxed success flag as obj, delivered after 1500
   * ms. The handler is kept, so every later callback is forwarded too.
   */
  @Override
  public void onAutoFocus(boolean success, Camera camera) {

    if (handler != null) {

      Message message = handler.obtainMessage(
          messageWhat, success);
      handler.sendMessageDelayed(message, FOCUS_DELAY_MS);
    } else {
      LOG.E("CameraTest", "Got auto-focus callback, but no handler for it");
    }
  }

}
