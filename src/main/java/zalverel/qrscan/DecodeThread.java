package zalverel.qrscan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import app.qrscan.CameraManager;
import zalverel.barcode.ScanResult;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The scan screen's decoding thread. Its handler takes preview frames (7005: data, width in arg1,
 * height in arg2) from the camera and 7006 to quit. A decoded code goes to the current screen's
 * handler as 7003 with a ScanResult; a frame without one asks for the next frame with 7004.
 */
public class DecodeThread extends Thread {

    public static final int MSG_DECODE = 7005;
    public static final int MSG_QUIT = 7006;
    public static final int MSG_SUCCEEDED = 7003;
    public static final int MSG_FAILED = 7004;

    public final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    public final MultiFormatReader reader = new MultiFormatReader();
    public final CountDownLatch handlerReady = new CountDownLatch(1);
    public Handler handler;

    /**
     * formats null or empty reads every format ZXing knows; characterSet null leaves the text
     * encoding to ZXing.
     */
    public DecodeThread(Vector<BarcodeFormat> formats, String characterSet) {
        super("DecodeThread");
        if (formats != null && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
    }

    /** Waits until the thread has started its loop. */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            LOG.e(e);
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == MSG_QUIT) {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = CameraManager.getInstance().buildLuminanceSource(data, width, height);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            reader.reset();
        }
        Handler target = APP.getCurrHandler();
        if (target == null) {
            return;
        }
        if (result != null) {
            Message.obtain(target, MSG_SUCCEEDED, new ScanResult(result)).sendToTarget();
        } else {
            target.sendEmptyMessage(MSG_FAILED);
        }
    }
}
