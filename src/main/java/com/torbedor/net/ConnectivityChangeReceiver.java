/*
 * Reacts to connectivity broadcasts. It records the current network type, and when that type
 * differs from the last stored one it tells account sync, posts an app message and sends its own
 * broadcast carrying both types. It then may show a toast about playback on the mobile network and
 * restarts the download list. A failure in any step is logged and skips the steps after it.
 */
package com.torbedor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.LOG;

import zalverel.account.AccountSync;
import app.listen.AudioPlayManager;

/**
 ****************************************************
 * 网络状态改变时更新网络类型，网络改变发送消息和广播，
 * 并重新开始下载列表。
 ****************************************************
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private void handleConnectivityChange(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Read before the new type is stored, so it still holds the previous type for the
            // change check.
            int lastType = DeviceInfor.getLastNetType(context);
            NetworkInfo info = null;
            // The extras may be missing; info then stays null and getNetTypeImmediately is given
            // null.
            if (intent.getExtras() != null) {
                info = (NetworkInfo) intent.getExtras().get(
                        ConnectivityManager.EXTRA_NETWORK_INFO);
            }
            int newType = DeviceInfor.getNetTypeImmediately(
                    APP.getAppContext(), info);
            DeviceInfor.setNetType(newType);
            DeviceInfor.setURL(APP.getAppContext());
            LOG.E("LOG", "New Type:" + newType + " lastType: " + lastType);
            // When the type is unchanged, only the stored type and URL are refreshed and nothing
            // is notified.
            if (lastType != newType) {
                AccountSync.onNetworkChanged();
                // The message carries lastType and newType as its two arguments, like the
                // broadcast below.
                APP.sendMessage(910026, lastType, newType);
                Intent intent_net = new Intent("com.torbedor.iReader.net.change");
                intent_net.putExtra("lastType", lastType);
                intent_net.putExtra("newType", newType);
                context.sendBroadcast(intent_net);
            }
        }
    }


    /**
     * Answers from the audio player alone: true when its audio type is 1 and its state is neither
     * 0 nor 4.
     */
    private boolean isNetworkAvailable() {
        AudioPlayManager audioPlayManager = AudioPlayManager.getInstance();
        int state = audioPlayManager.getState();
        return audioPlayManager.getAudioType() == 1
                && state != 0 && state != 4;
    }


    /**
     * Always false, so only the audio-player check can let the toast through.
     */
    private boolean isMobileDataAllowed() {
        return false;
    }

    private void restartDownloads(Context context, Intent intent) {
        // Runs on every broadcast, even when the network type did not change.
        BatchDownloaderManager.instance().restartDownloadListWithCheckNetwork(true);
    }

    private void notifyMobilePlayback(Context context, Intent intent) {
        // The toast needs a connection that is neither none nor Wi-Fi, and the audio-player
        // condition must hold.
        if (isNetworkUsable() && (isMobileDataAllowed() || isNetworkAvailable())) {
            APP.showToast("已切换为移动网络播放");
        }
    }

    private boolean isNetworkUsable() {
        int netType = Device.getNetType();
        boolean usable = netType != DeviceInfor.NET_TYPE_NONE;
        usable = usable && netType != DeviceInfor.NET_TYPE_WIFI;
        return usable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every delivered intent, whatever its action, since only
        // handleConnectivityChange checks for CONNECTIVITY_ACTION. Any Throwable is logged and not
        // rethrown, and a throw in one step skips the steps after it.
        try {
            handleConnectivityChange(context, intent);
            notifyMobilePlayback(context, intent);
            restartDownloads(context, intent);
        } catch (Throwable e) {
            LOG.e(e);
        }

    }

}
