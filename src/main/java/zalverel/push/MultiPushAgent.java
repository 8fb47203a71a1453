/*
 * Acts as a singleton push channel that forwards ChannelPlugin calls to a delegate chosen by the
 * push platform key from AppConfig. initChannel picks or swaps the delegate. handleEvent sets the
 * alias through it and reports the registration to PushManager. The remaining lifecycle calls pass
 * straight through when a delegate exists. Until a delegate is created, the agent reports channel
 * id 11, a null channel name and isEnabled false.
 */
package zalverel.push;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;

import zalverel.config.FeatureSwitch;
import zalverel.sdk.AppConfig;

/**
 * 需要频繁切换推送渠道的代理
 * <br/>
 */
public class MultiPushAgent extends ChannelPlugin {

    public static final String TAG = "MulitiPushAgent";


    public static MultiPushAgent INSTANCE = new MultiPushAgent();

    public static MultiPushAgent getInstance() {

        return INSTANCE;
    }

    /**
     * Null until initChannel meets "youmeng" or "youmengoff"; each time it does, a fresh
     * UmengPushAgent is assigned.
     */
    public ChannelPlugin delegate;

    @Override
    public int getChannelId() {
        if (delegate != null) {
            return delegate.getChannelId();
        }
        return 11;
    }

    @Override
    public void initChannel(Context context) {
        if (!FeatureSwitch.isEnabled()) {
            return;
        }

        String channelKey = getChannelKey();

        LOG.I(TAG, "startPush " + channelKey);

        boolean isChanged = false;
        if (delegate != null) {
            String handleKey = delegate.getChannelKey();
            // If the key matches the current delegate's key (case ignored), there is nothing to
            // switch, so the call returns without re-initialising.
            if (channelKey.equalsIgnoreCase(handleKey)) {
                return;
            }
            isChanged = true;
            // For any new key other than "youmeng", the old delegate gets onRelease and then
            // onStart before the key is matched below.
            if (!channelKey.equalsIgnoreCase("youmeng")) {
                delegate.onRelease(context);
                delegate.onStart(context);
            }
        }

        if ("youmeng".equalsIgnoreCase(channelKey)) {
            delegate = new UmengPushAgent();
            delegate.initChannel(context);
            // The alias is rebound only when an existing delegate was replaced, not on the first
            // start.
            if (isChanged) {
                PushManager.getInstance().bindAliasIfNeeded();
            }
        } else if ("youmengoff".equalsIgnoreCase(channelKey)) {
            delegate = new UmengPushAgent();
            // For "youmengoff", the new agent is only released, which disables push instead of
            // enabling it.
            delegate.onRelease(context);
        }
    }

    @Override
    public void handleEvent(Context context, String aid) {

        boolean isSetCidSuccess = (delegate == null || delegate.isEnabled());
        LOG.E("ALIAS", "pushRequest2S isSetCidSuccess:" + isSetCidSuccess + " getUserName:" + Account.getInstance().getUserName());

        if (!FeatureSwitch.isEnabled()) return;
        // Work happens only while the delegate has not yet reported a set alias, so once isEnabled
        // turns true, later calls are skipped. The registration is sent only when aid, the
        // delegate's channel name and the user name are all non-empty.
        if (delegate!=null && !delegate.isEnabled()) {
            delegate.handleEvent(context, aid);
            int pf = delegate.getChannelId();
            String cid = delegate.getChannelName();
            String userName = Account.getInstance().getUserName();
            LOG.E("ALIAS", "pushRequest2S aid:" + cid + " setCid: pf:" + pf + " userName:" + userName + " getUserName:" + Account.getInstance().getUserName());
            if (!TextUtils.isEmpty(aid) && !TextUtils.isEmpty(cid) && !TextUtils.isEmpty(userName)) {
                PushManager.getInstance().sendPushRegistration(cid, aid, pf, userName);
            }
        }
    }

    @Override
    public void onStart(Context context) {
        if (delegate != null) {
            delegate.onStart(context);
        }
    }

    @Override
    public void onPause(Context context) {
        if (!FeatureSwitch.isEnabled()) {
            return;
        }
        String channelKey = getChannelKey();

        LOG.I(TAG, "onApplicationCreate " + channelKey);

        if ("youmeng".equalsIgnoreCase(channelKey)) {
            // A new UmengPushAgent is used here, so the SDK setup runs whether or not a delegate
            // exists yet.
            new UmengPushAgent().onPause(context);
        }
    }

    @Override
    public void onRefresh(Context context) {
        if (delegate != null) {
            delegate.onRefresh(context);
        }
    }


    @Override
    public String getChannelName() {
        if (null != delegate) {
            return delegate.getChannelName();
        }
        return null;
    }

    @Override
    public void onMessage(Context context, String msg) {
        if (delegate != null) {
            // Anything thrown by the delegate's message handling is logged and swallowed, so it
            // never reaches the caller.
            try {
                delegate.onMessage(context, msg);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    @Override
    public void onRelease(Context context) {
        if (delegate != null) {
            delegate.onRelease(context);
        }
    }

    @Override
    public String getChannelKey() {
        String platform = AppConfig.getInstance().getPushPlatform();
        // An empty platform triggers one reload of the platform config before it is read again;
        // the result can still be empty.
        if (TextUtils.isEmpty(platform)) {
            AppConfig.getInstance().loadPlatforms();
            platform = AppConfig.getInstance().getPushPlatform();
        }
        return platform;
    }

    @Override
    public boolean isEnabled() {
        return delegate != null && delegate.isEnabled();
    }

    public void setAliasOk(boolean isSuccess) {
        if(delegate!=null && delegate instanceof UmengPushAgent){
            ((UmengPushAgent)delegate).setAliasOk(isSuccess);
        }

    }
}
