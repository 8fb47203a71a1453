package zalverel.ad3;

import android.content.Context;

import app.ad.AdManager;
import app.device.AdStorage;
import app.device.DeviceUtils;

import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * Keeps the ad schedule current and writes the ad events (show, click, ...) to a log file in the
 * ad directory, one line per event: time, ad id, event type.
 */
public class AdLogger {

    public static final String LOG_FILE = "ad_event.log";

    public Context context;

    public AdLogger(Context context) {
        this.context = context;
    }

    public static AdLogger create(Context context) {
        return new AdLogger(context);
    }

    /** Asks the ad server for a new schedule. */
    public void update(Context context) {
        AdManager.getInstance().updateSchedule(context != null ? context : this.context);
    }

    public synchronized void log(Date date, String adId, String type) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(AdStorage.getAdDirectory(), LOG_FILE), true);
            writer.write(DeviceUtils.formatDate(date, DeviceUtils.DATE_TIME_PATTERN) + "\t" + adId + "\t" + type + "\n");
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }
}
