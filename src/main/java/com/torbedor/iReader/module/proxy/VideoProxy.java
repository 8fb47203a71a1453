package com.torbedor.iReader.module.proxy;

import android.content.Context;

import com.torbedor.iReader.module.idriver.video.IVideoBinder;
import com.torbedor.iReader.module.idriver.video.IVideoView;

/**
 * Forwards to the video module; unbound there is no player view.
 */
public class VideoProxy extends Proxy<IVideoBinder> implements IVideoBinder {

    @Override
    public IVideoView getVideoView(Context context) {
        if (mBinder != null) {
            return mBinder.getVideoView(context);
        }
        return null;
    }

    @Override
    public String getModuleId() {
        return "pluginwebdiff_movie";
    }
}
