/*
 * Starts a set of ad SDKs once per process, and only when the feature switch is on. If the app
 * exited within the stored interval or the stored SDK switch is off, it first posts a request to
 * the server and stores the returned switch and interval. It then initializes only when the switch
 * is on, or when the request errors or its response cannot be parsed. Otherwise it initializes at
 * once. Every path here posts InitTask to the UI thread, where the volatile flag stops a second
 * run. recordExitTime stores the uptime that shouldDelayInit compares against.
 */
package zalverel.sdk;

import android.app.Application;
import android.os.SystemClock;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.config.FeatureSwitch;
import zalverel.ad2.QyAdManager;
import zalverel.delayedrun.DelayedRunnableManager;
import app.adsdk.BaiduAdInitializer;
import app.adsdk.GDTAdManagerHolder;
import app.adsdk.KsAdInitializer;
import app.adsdk.MaplehazeSdkManagerHolder;
import app.adsdk.QttAdInitializer;
import app.adsdk.SspSdkInitializer;
import app.adsdk.TTAdManagerHolder;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkInitializer {

    public static final String TAG = "SdkManager";

    public static final String SDK_ENABLE_KEY = "SP_APP_SDK_ENABLE";
    public static final String SDK_TIME_KEY = "SP_APP_SDK_TIME";

    public static final String EXIT_TIME_KEY = "SP_APP_EXIT_TIME";

    /**
     * Set by InitTask on its first run and cleared only by resetInitialized, which lets a later
     * InitTask run everything again.
     */
    public static volatile boolean initialized;

    public static void init(final Application application) {
        // With the feature switch off, neither the server request nor any SDK initialization
        // happens.
        if (!FeatureSwitch.isEnabled()) return;

        if (shouldDelayInit()) {
            byte[] data = null;
            StringBuilder sb = new StringBuilder();
            sb.append("tasks=").append(9);
            sb.append("&versions=0");
            try {
                // If encoding fails, data stays null and the else branch below initializes right
                // away without asking the server.
                data = sb.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (null != data) {
                HttpChannel httpChannel = new HttpChannel();
                httpChannel.setOnHttpEventListener(new HttpEventCallback() {
                    @Override
                    public void onHttpEvent(HttpRequest request, int type, Object obj) {
                        // Type 6 is handled as a finished response whose payload is a byte array;
                        // other event types apart from the error event do nothing.
                        if (type == 6) {
                            try {
                                byte[] byteArray = (byte[]) obj;
                                String result = new String(byteArray, "UTF-8");
                                JSONObject jsonObject = new JSONObject(result);
                                // Expects a data array whose first element has a data string that
                                // itself holds JSON; a missing array or element throws, and the
                                // catch below still initializes.
                                JSONArray array = jsonObject.optJSONArray("data");
                                JSONObject dataObject = (JSONObject) array.get(0);
                                JSONObject objectData = new JSONObject(dataObject.optString("data"));
                                // A missing switch counts as Y, and the comparison ignores case,
                                // so y also enables.
                                String enableString = objectData.optString("thirdSdkSwitch", "Y");
                                boolean enable = "Y".equalsIgnoreCase(enableString);
                                SPHelperTemp.getInstance().setBoolean(SDK_ENABLE_KEY,enable);
                                // The interval is in seconds, and the default is 3;
                                // shouldDelayInit multiplies it by 1000.
                                int time = objectData.optInt("thirdSdkInterval",3);
                                SPHelperTemp.getInstance().setInt(SDK_TIME_KEY,time);

                                // When disabled, nothing starts this launch and false stays
                                // stored, so the next launch also delays and asks the server
                                // again.
                                if (enable) {
                                    IreaderApplication.getInstance().runOnUiThread(new InitTask(application));
                                }
                            } catch (Exception e) {
                                IreaderApplication.getInstance().runOnUiThread(new InitTask(application));
                            }
                        } else if (type == PluginRely.HTTP_EVENT_ON_ERROR) {
                            IreaderApplication.getInstance().runOnUiThread(new InitTask(application));
                        }
                    }
                });
                StringBuilder builder = new StringBuilder(URL.URL_INIT_MSG_TASK);
                String appPackageName = APP.getAppContext().getPackageName();
                if (appPackageName != null) {
                    // A null package name still sends the parameter, just with an empty value.
                    builder.append("?package=" + appPackageName);
                } else {
                    builder.append("?package=");
                }
                Device.updateDeviceInfo();
                httpChannel.postData(URL.appendURLParam(builder.toString()), data);
            } else {
                IreaderApplication.getInstance().runOnUiThread(new InitTask(application));
            }
        } else {
            IreaderApplication.getInstance().runOnUiThread(new InitTask(application));
        }
    }

    public static void recordExitTime() {
        // Uses time since boot, so an exit recorded before a reboot can be larger than the current
        // uptime, which makes the difference negative and forces a delayed start.
        SPHelperTemp.getInstance().setLong(EXIT_TIME_KEY,SystemClock.uptimeMillis());
    }

    // True when the app exited within the configured interval or third-party SDKs are disabled,
    // in which case the SDK switch is fetched from the server before initializing.
    public static boolean shouldDelayInit() {
        final long exitTime = SPHelperTemp.getInstance().getLong(EXIT_TIME_KEY,0);
        final long time = SPHelperTemp.getInstance().getInt(SDK_TIME_KEY,3);
        final boolean enable = SPHelperTemp.getInstance().getBoolean(SDK_ENABLE_KEY,true);
        // Example: interval 3, exit at uptime 100000, now 101500 gives 1500 < 3000, so the start
        // is delayed; with no recorded exit the stored 0 makes the difference the full uptime.
        if (SystemClock.uptimeMillis() - exitTime < time * 1000
                || !enable) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetInitialized(){
        initialized = false;
    }

    public static class InitTask implements Runnable{

        public Application application;

        public InitTask(Application app) {
            this.application = app;
        }

        @Override
        public void run() {
            // The check and the set are not atomic, so they rely on each InitTask in this file
            // running on the UI thread.
            if (isInitialized()) return;
            // The flag is set before any SDK starts, so an exception from one holder skips the
            // rest and no retry happens until resetInitialized.
            setInitialized(true);

            TTAdManagerHolder.init(application);

            GDTAdManagerHolder.init(application);

            BaiduAdInitializer.init(application);

            QyAdManager.init(application);

            QttAdInitializer.init(application);

            KsAdInitializer.init(application);

            MaplehazeSdkManagerHolder.init(application);

            SspSdkInitializer.init(application);


            // The business proxy is started later as part of a named group, and its exceptions are
            // logged instead of being thrown.
            DelayedRunnableManager.getInstance().post("group_id_before_using_businessproxy", new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ProxyFactory.createProxy(BusinessProxy.class).init(InitTask.this.application, "");
                    }
                    catch(Exception e)
                    {
                        LOG.e(e);
                    }
                }
            });
        }
    }

    public static boolean isInitialized(){
        return initialized;
    }

    public static boolean setInitialized(boolean initialized){
        // Returns the value just assigned.
        return SdkInitializer.initialized = initialized;
    }

}
