// Stand-in for the Umeng push SDK 6.4+ (com.umeng.message), which no public registry serves
// (Maven Central has only push 6.0.1, without api.UPushRegisterCallback): message tracking. Nothing is sent anywhere, so tracked clicks are dropped.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UTrack {

    private static UTrack instance;

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage message) {
    }
}
