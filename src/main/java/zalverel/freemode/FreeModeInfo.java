package zalverel.freemode;

import app.freemode.FreeAdConfig;

/**
 * The free mode state handed to plugins: the server's free-mode config with its mode and what is
 * left of the VIP the user can go back to.
 */
public class FreeModeInfo extends FreeAdConfig {

    public FreeModeInfo(FreeAdConfig config) {
        status = config.status;
        vipType = config.vipType;
        vipExpire = config.vipExpire;
        expireDate = config.expireDate;
        url = config.url;
        halfScreenUrl = config.halfScreenUrl;
        popBackground = config.popBackground;
        questionnaireUrl = config.questionnaireUrl;
        moreUrl = config.moreUrl;
        mineUrl = config.mineUrl;
        retainInterval = config.retainInterval;
    }

    public int getMode() {
        return status;
    }

    /** Seconds of VIP left that leaving the free mode gives back. */
    public long getRestoreSeconds() {
        return vipExpire;
    }

    public boolean canRestore() {
        return vipExpire > 0;
    }
}
