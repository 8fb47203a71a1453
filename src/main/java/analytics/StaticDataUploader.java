package analytics;

import android.os.Build;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import app.upload.LogTopics;
import app.upload.UploadThread;

/**
 * Static data collection: writes today's device and app facts to an "sdfile_static" file in the
 * log directory, then uploads the collected files with {@link SdFileTask} on its own thread.
 */
public class StaticDataUploader {

    public static final String FILE_KEY = "static";

    /**
     * maxSize caps the bytes sent in one run, reserveDays is how long unsent files are kept and
     * sleepMillis is the pause between two batches.
     */
    public void upload(String url, int maxSize, int reserveDays, int sleepMillis) {
        String dir = PATH.getLogDir();
        saveSnapshot(dir);
        SdFileTask task = new SdFileTask();
        // SdFileTask passes srcPath on as the url and baseUrl as the zip path.
        task.init(FILE_KEY, LogTopics.userStatic, dir, url, maxSize, reserveDays, sleepMillis,
                dir + "sdfile_" + FILE_KEY + SdFileTask.SDIZ_EXTENSION);
        new UploadThread(task);
    }

    private void saveSnapshot(String dir) {
        FileOutputStream out = null;
        try {
            JSONObject data = new JSONObject();
            data.put("model", Build.MODEL);
            data.put("brand", Build.BRAND);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("sdkInt", Build.VERSION.SDK_INT);
            data.put("appVersion", Device.APP_UPDATE_VERSION);
            data.put("channel", Device.channel);
            data.put("screenWidth", DeviceInfor.DisplayWidth(APP.getAppContext()));
            data.put("screenHeight", DeviceInfor.DisplayHeight(APP.getAppContext()));
            data.put("netType", Device.getNetType());
            data.put("time", System.currentTimeMillis());
            new File(dir).mkdirs();
            File file = new File(dir, "sdfile_" + FILE_KEY + "_" + KeyUtil.generateTimeId());
            out = new FileOutputStream(file);
            out.write(data.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }
}
