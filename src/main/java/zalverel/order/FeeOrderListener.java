package zalverel.order;

import android.os.Bundle;

import com.torbedor.iReader.plugin.PluginRely;

import audio.fee.DownloadTask2;

/**
 * An order listener of a plugin that also hears when the login the order needed has finished,
 * and when the user cancelled the order.
 */
public interface FeeOrderListener extends PluginRely.OnOrderListener {

    /**
     * The login asked for by the order has finished; extra carries what the login page returned,
     * if anything.
     */
    void onLoginFinish(DownloadTask2 task, Bundle extra);

    void onCancel(int bookId, int chapterId);
}
