package zalverel.upload3;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import zalverel.upload.ConfigUploadTask;
import zalverel.upload.UploadConfig;

/**
 * Sends the collected event text files to the collection server: setParams takes the server's
 * tracker config (the URL and how many events go in one request), uploadPendingFiles sends what
 * the main queue has cached.
 */
public class TxtUploader {

    private static final TxtUploader instance = new TxtUploader();

    public static TxtUploader getInstance() {
        return instance;
    }

    /** An empty url keeps the one set before; a size of 0 or less sends everything at once. */
    public void setParams(String url, int messageSize) {
        if (!TextUtils.isEmpty(url)) {
            SPHelperTemp.getInstance().setString(UploadConfig.KEY_UPLOAD_URL, url);
        }
        SPHelperTemp.getInstance().setInt(UploadConfig.KEY_MESSAGE_SIZE, messageSize);
    }

    public void uploadPendingFiles() {
        BEvent.post(new ConfigUploadTask());
    }
}
