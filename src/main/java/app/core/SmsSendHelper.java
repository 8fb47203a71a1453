/*
 * Keeps a single pending SMS request in static fields: a callback, caller data and a broadcast
 * receiver. sendSmsWithCallback stores the callback and data, registers a receiver for the
 * send-result broadcast, and then requests the SEND_SMS permission. Whichever of that broadcast,
 * notifySuccess or notifyFailure comes first delivers RESULT_SUCCESS or RESULT_FAILED once, then
 * clears the state; reset clears it without a call. A new request replaces a pending callback, and
 * that older callback is never called.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;

import zalverel.permission.PermissionUtils;

public class SmsSendHelper {
    public static SmsCallback callback;
    public static final int TIMEOUT_MS = 5000;
    public static Object data;
    public static BroadcastReceiver sendReceiver;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 0;

    /**
     * Unregisters any previous receiver first, so at most one is registered at a time.
     */
    public static void register() {
        unregisterSendReceiver();
        sendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself before dispatching, so each registration handles
                // at most one broadcast.
                releaseReceiver();
                if(getCallback() == null){
                    return;
                }
                String action = intent.getAction();
                if (action.equals("com.torbedor.iReader.smssendresult")) {
                    // Only Activity.RESULT_OK counts as success; any other result code is reported
                    // as RESULT_FAILED.
                    if (getResultCode() == Activity.RESULT_OK) {
                        getCallback().onResult(RESULT_SUCCESS, getData());
                    } else {
                        getCallback().onResult(RESULT_FAILED, getData());
                    }
                }
                setCallback(null);
                setData(null);
            }
        };

        APP.getAppContext().registerReceiver(sendReceiver, new IntentFilter("com.torbedor.iReader.smssendresult"));
    }

    public static Object setData(Object data) {
        return SmsSendHelper.data = data;
    }

    public static Object getData() {
        return data;
    }

    @Nullable
    public static SmsCallback getCallback() {
        return callback;
    }

    public static SmsCallback setCallback(@Nullable SmsCallback callback) {
        return SmsSendHelper.callback = callback;
    }

    public static void sendSmsWithCallback(String number, String body, @NonNull SmsCallback callback, Object data, Runnable cancel) {
        setCallback(callback);
        setData(data);
        register();
        try {
            // Any throwable from the permission request is swallowed. The receiver and callback
            // stay in place until a broadcast, a notify call or reset.
            requestSmsPermission(number, body, cancel);
        } catch (Throwable e) {
        }
    }

    public static void reset() {
        unregisterSendReceiver();
        setCallback(null);
        setData(null);
    }

    public static void notifySuccess() {
        unregisterSendReceiver();
        if (getCallback() == null) {
            return;
        }
        getCallback().onResult(RESULT_SUCCESS, getData());
        setCallback(null);
        setData(null);
    }

    public static void notifyFailure() {
        unregisterSendReceiver();
        if (getCallback() == null) {
            return;
        }
        getCallback().onResult(RESULT_FAILED, getData());
        setCallback(null);
        setData(null);
    }

    public static void releaseReceiver() {
        unregisterSendReceiver();
    }

    /**
     * The null check and the reset to null keep a receiver from being unregistered twice;
     * Context.unregisterReceiver throws for a receiver that is not registered.
     */
    public static void unregisterSendReceiver() {
        if (sendReceiver != null) {
            APP.getAppContext().unregisterReceiver(sendReceiver);
            sendReceiver = null;
        }
    }

    /**
     * 申请发短信权限
     */
    public static void requestSmsPermission(final String number, final String body, Runnable cancel) {
        final Runnable start = createNoOpTask(number, body);
        Runnable byHand = createRateTask();

        Runnable cancelTask = createCancelTask();
        // Passes an empty first argument, the permission, a prompt string resource and then four
        // runnables: start, the caller's cancel, the settings task and the analytics cancel task.
        PermissionUtils.requestPermissionWithCallbacks("", Manifest.permission.SEND_SMS,
                APP.getString(R.string.zz_tip_msg_permission_request_sendsms), start, cancel, byHand, cancelTask);
    }

    public static Runnable createNoOpTask(String number, String body) {
        return new Runnable() {

            @Override
            public void run() {
            }
        };
    }

    public static void sendSms(String number, String body) {
        // Opens a compose screen through ACTION_SENDTO with an smsto: URI and the body in the
        // "sms_body" extra, so the user confirms sending.
        Uri uri = Uri.parse("smsto:" + number);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", body);
        APP.startActivity(intent);
    }

    public static Runnable createRateTask() {
        return new Runnable() {

            @Override
            public void run() {
                // Opens this app's settings page, then logs "usPe_popup_click" with tg=1; the
                // cancel task logs the same event with tg=0, and both use pos=2.
                PermissionUtils.openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                ArrayMap<String, String> parmaMap = new ArrayMap<>();
                parmaMap.put("tg", "1");
                parmaMap.put("pos", "2");
                BEvent.event("usPe_popup_click", parmaMap);
            }
        };
    }

    public static Runnable createCancelTask() {
        return new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> parmaMap = new ArrayMap<>();
                parmaMap.put("tg", "0");
                parmaMap.put("pos", "2");
                BEvent.event("usPe_popup_click", parmaMap);
            }
        };
    }

    public interface SmsCallback {
        /**
         * result is RESULT_SUCCESS or RESULT_FAILED, and data is the object stored when the
         * request started.
         */
        public void onResult(int result, Object data);
    }
}
