package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.module.idriver.BackCallable;
import com.torbedor.iReader.module.idriver.ad.IPluginView;
import com.torbedor.iReader.module.idriver.bookbrowser.IBookBrowserBinder;

/**
 * Forwards the reader's calls to the pluginweb_bookbrowser module. Unbound, views are null and
 * the other calls do nothing.
 */
public class BookBrowserProxy extends Proxy<IBookBrowserBinder> implements IBookBrowserBinder {

    @Override
    public View getMessageView(Activity activity, Handler handler) {
        if (mBinder != null) {
            return mBinder.getMessageView(activity, handler);
        }
        return null;
    }

    @Override
    public void showMessageView(Bundle data) {
        if (mBinder != null) {
            mBinder.showMessageView(data);
        }
    }

    @Override
    public IPluginView getCoinCountDownView(Context context, Handler handler, Bundle arguments, BackCallable callback) {
        if (mBinder != null) {
            return mBinder.getCoinCountDownView(context, handler, arguments, callback);
        }
        return null;
    }

    @Override
    public void onThemeChange() {
        if (mBinder != null) {
            mBinder.onThemeChange();
        }
    }

    @Override
    public void updateShowRewardVideoInterval(int count) {
        if (mBinder != null) {
            mBinder.updateShowRewardVideoInterval(count);
        }
    }

    @Override
    public String getModuleId() {
        return "pluginweb_bookbrowser";
    }
}
