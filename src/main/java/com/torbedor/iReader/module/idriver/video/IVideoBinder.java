package com.torbedor.iReader.module.idriver.video;

import android.content.Context;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * The video module: hands out player views.
 */
public interface IVideoBinder extends IBinder {

    IVideoView getVideoView(Context context);
}
