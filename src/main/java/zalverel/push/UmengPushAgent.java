/*
 * Implements ChannelPlugin on top of the Umeng PushAgent SDK, using two static flags shared by
 * every instance. mPushEnabled follows the outcome of the SDK enable and disable callbacks.
 * mSetAliasOk follows the outcome of setAlias. onPause performs SDK and vendor-channel setup,
 * initChannel enables push, handleEvent binds the alias once a registration id exists, and
 * onRelease disables push and unregisters vendor channels. Because the flags are static, a newly
 * created instance sees the state left by earlier ones.
 */
package zalverel.push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.api.UPushRegisterCallback;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import zalverel.config.FeatureSwitch;
import app.push2.PushClickHandler;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

/**
 * 友盟推送插件
 * </br>
 */
public class UmengPushAgent extends ChannelPlugin {

    public static final String LOG_TAG = "UmengPushAgent";

    public static final String MEIZU_APP_ID = "YOUR_MEIZU_APP_ID";
    public static final String MEIZU_APP_KEY = "YOUR_MEIZU_APP_KEY";
    public static final String HUAWEI_RECEIVER = "HuaWeiReceiver";
    public static final String PUSH_MESSAGE_RECEIVER = "PushMessageReceiver";
    public static final String MI_PUSH_RECEIVER = "MiPushBroadcastReceiver";
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String UMENG_APP_SECRET = "YOUR_UMENG_MESSAGE_SECRET";
    public static final String XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
    public static final String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";
    public static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
    public static final String OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET";


    /**
     * Set only from SDK callbacks, so it stays false right after enable() is requested until
     * onSuccess arrives.
     */
    public static boolean mPushEnabled;

    public static boolean isPushEnabled() {
        return mPushEnabled;
    }

    public static boolean setPushEnabled(boolean mPushEnabled) {
        UmengPushAgent.mPushEnabled = mPushEnabled;
        return mPushEnabled;
    }

    /**
     * Shared across instances; while it is false, every handleEvent call tries setAlias again.
     */
    public static boolean mSetAliasOk;

    /**
     * Instance setter for the shared static flag, reached through MultiPushAgent.setAliasOk;
     * setAliasOkState is the static form and also returns the value.
     */
    public void setAliasOk(boolean mSetAliasOk) {
        UmengPushAgent.mSetAliasOk = mSetAliasOk;
    }

    public static boolean setAliasOkState(boolean mSetAliasOk) {
        UmengPushAgent.mSetAliasOk = mSetAliasOk;
        return mSetAliasOk;
    }

    @Override
    public String getChannelKey() {
        return "youmeng";
    }

    @Override
    public int getChannelId() {
        return 11;
    }

    @Override
    public String getChannelName() {
        return UMENG_APP_KEY;
    }

    @Override
    public void onMessage(Context context, String msg2) {
    }

    @Override
    public void initChannel(Context context) {
        LOG.I(LOG_TAG, "startPush mPushEnabled:" + mPushEnabled + " getUserName:" + Account.getInstance().getUserName());
        if (!FeatureSwitch.isEnabled()) {
            return;
        }
        PushAgent.getInstance(context).enable(new IUmengCallback() {

            @Override
            public void onSuccess() {
                setPushEnabled(true);

                LOG.I(LOG_TAG, "startPush onSuccess:" + isPushEnabled());
            }

            @Override
            public void onFailure(String s, String s1) {
                setPushEnabled(false);

                LOG.I(LOG_TAG, "startPush onFailure s: " + s + ", s1=" + s1);
            }
        });

    }

    @Override
    public void handleEvent(Context context, final String alias) {
        if (!FeatureSwitch.isEnabled()) {
            return;
        }
        if (!mPushEnabled) {
            // Enabling is requested again here, but its result arrives asynchronously, so
            // mPushEnabled read below can still be false.
            initChannel(context);
        }
        LOG.I(LOG_TAG, "setCid mPushEnabled :" + mPushEnabled +" mSetAliasOk:" + mSetAliasOk +" getUserName:" + Account.getInstance().getUserName());
        // A registration id is needed first, so before the SDK has registered the device this call
        // does nothing and a later call retries.
        if (!mSetAliasOk) {
            String device_token = PushAgent.getInstance(context).getRegistrationId();
            LOG.I(LOG_TAG, "setCid mPushEnabled :" + mPushEnabled + " device_token:" + device_token);
            if (!TextUtils.isEmpty(device_token)) {
                try {
                    // Binds the alias under the type "iReader"; the callback's result decides
                    // whether later handleEvent calls try again.
                    PushAgent.getInstance(context).setAlias(alias, "iReader",
                            new UTrack.ICallBack() {
                                @Override
                                public void onMessage(boolean isSuccess, String message) {
                                    LOG.I(LOG_TAG, "isSuccess:" + isSuccess + "," + message);
                                    setAliasOkState(isSuccess);
                                }
                            });
                } catch (Exception e) {
                    LOG.e(e);
                    // A thrown exception counts as a failed alias, so the next call retries.
                    mSetAliasOk = false;
                }
            }
        }
    }

    @Override
    public void onStart(Context context) {
        // Passes the process name "channel" to AppUtil.killAppProcess; MultiPushAgent calls this
        // on the old delegate after releasing it.
        AppUtil.killAppProcess(context,"channel");
    }

    @Override
    public void onPause(Context context) {
        LOG.I(LOG_TAG, "onApplicationCreate");
        if (!FeatureSwitch.isEnabled()) {
            return;
        }

        // 初始化组件化基础库
        UMConfigure.setLogEnabled(false); //关闭友盟log日志
        // SDK init runs with the app key, secret and Device.CHANNEL_ID before the PushAgent below
        // is configured and registered.
        UMConfigure.init(context, UMENG_APP_KEY, Device.CHANNEL_ID, UMConfigure.DEVICE_TYPE_PHONE, UMENG_APP_SECRET);
        PushAgent mPushAgent = PushAgent.getInstance(context);
        //通知栏点击回调处理
        mPushAgent.setNotificationClickHandler(PushClickHandler.getInstance());
        //接收消息回调处理
        mPushAgent.setMessageHandler(PushMessageHandler.getInstance());
        //设置资源包名
        mPushAgent.setResourcePackageName("com.vellelor.iReaderFree");

        try {
            // Registration is asynchronous and the token it returns is only logged; handleEvent
            // later reads it through getRegistrationId. A throw here is caught so vendor setup
            // still runs.
            mPushAgent.register(new UPushRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) 
                {       // 注册成功会返回device token
                    LOG.I(LOG_TAG, "onSuccess deviceToken:" + deviceToken + " getUserName:" + Account.getInstance().getUserName());
                }

                @Override
                public void onFailure(String s, String s1) {
                    LOG.I(LOG_TAG, "onFailure s:" + s + " s1:" + s1);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            LOG.E(LOG_TAG, "register error=" + e.getMessage());
        }

        // 初始化各个厂商群推sdk
        try {
            // MiPushRegistar registers only when the stored flag "xiaomi_vendor_push" is true
            // (default false). The other registrars run unconditionally, except MeizuRegister,
            // which needs Build.BRAND to equal "Meizu" exactly.
            if(SPHelperTemp.getInstance().getBoolean("xiaomi_vendor_push", false)){
                LOG.D(LOG_TAG, "小米push厂商通道打开了！");
                MiPushRegistar.register(context, XIAOMI_APP_ID, XIAOMI_APP_KEY);

            }else {
                LOG.E(LOG_TAG, "小米push厂商通道被关闭了！");
            }
            //华为
            HuaWeiRegister.register(IreaderApplication.getInstance());
            //vivo
            VivoRegister.register(context);
            //魅族
            if ("Meizu".equals(Build.BRAND)) {
                MeizuRegister.register(context, MEIZU_APP_ID, MEIZU_APP_KEY);
            }
            //oppo
            OppoRegister.register(context, OPPO_APP_KEY, OPPO_APP_SECRET);

        } catch (Throwable e) {
            // All registrars share this catch, so a throw from one skips those after it; the error
            // is printed and logged, not rethrown.
            e.printStackTrace();
            LOG.E(LOG_TAG, "vendor register error=" + e.getMessage());
        }

    }

    @Override
    public void onRelease(Context context) {
        LOG.I(LOG_TAG, "stopPush mPushEnabled:" + mPushEnabled);
        // Disabling is asynchronous: mPushEnabled goes false only on success and is left unchanged
        // on failure.
        PushAgent.getInstance(context).disable(new IUmengCallback() {

            @Override
            public void onSuccess() {
                setPushEnabled(false);
                LOG.I(LOG_TAG, "stopPush onSuccess:" + isPushEnabled());
            }

            @Override
            public void onFailure(String s, String s1) {
                LOG.I(LOG_TAG, "stopPush onFailure s:" + s + ", s1=" + s1);
            }
        });
        try{
            // Unregistering mirrors onPause only in part: MiPushRegistar under the same stored
            // flag, plus VivoRegister; the other registrars are not unregistered here.
            if(SPHelperTemp.getInstance().getBoolean("xiaomi_vendor_push", false)){
                MiPushRegistar.unregister(context);
            }
            VivoRegister.unregister();
        }catch (Throwable e){
            e.printStackTrace();
            LOG.E(LOG_TAG,"vendor unregister error="+e.getMessage());
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports the alias flag rather than mPushEnabled, so push can be enabled while this still
        // returns false.
        return mSetAliasOk;
    }

    @Override
    public void onRefresh(Context context) {
        if (!FeatureSwitch.isEnabled()) {
            return;
        }
        try {
            // Tells the SDK the app has started; anything thrown is logged and ignored.
            PushAgent.getInstance(context).onAppStart();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
