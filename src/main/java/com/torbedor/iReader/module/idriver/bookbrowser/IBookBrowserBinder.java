package com.torbedor.iReader.module.idriver.bookbrowser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.module.idriver.BackCallable;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.ad.IPluginView;

/**
 * The reader's module: the floating message over the page and the coin count-down.
 */
public interface IBookBrowserBinder extends IBinder {

    View getMessageView(Activity activity, Handler handler);

    void showMessageView(Bundle data);

    /**
     * The count-down view of the coins earned by reading; callback answers the module's
     * questions to the reader.
     */
    IPluginView getCoinCountDownView(Context context, Handler handler, Bundle arguments, BackCallable callback);

    void onThemeChange();

    void updateShowRewardVideoInterval(int count);
}
