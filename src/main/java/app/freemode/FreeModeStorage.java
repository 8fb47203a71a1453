package app.freemode;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Keeps the free-mode state in the app's preferences, under the keys of FreeModeConstants. The
 * expiry is stored as FreeModeManager hands it over, already encrypted.
 */
public class FreeModeStorage {

    private SPHelper prefs() {
        return SPHelper.getInstance();
    }

    private int nowSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public String getExpireDateFreeMode() {
        return prefs().getString(FreeModeConstants.EXPIRE_DATE_FREE_MODE, "");
    }

    public void setExpireDateFreeMode(String encrypted) {
        prefs().setString(FreeModeConstants.EXPIRE_DATE_FREE_MODE, encrypted);
    }

    public void setExpireDateStr(String expireDateStr) {
        prefs().setString(FreeModeConstants.EXPIRE_DATE_FREE_MODE_STR, expireDateStr);
    }

    /**
     * The mode the user chose: STATUS_CLOSED, MODE_VIDEO or MODE_TRIAL.
     */
    public int getFreeMode() {
        return prefs().getInt(FreeModeConstants.FREE_MODE, FreeModeConstants.STATUS_CLOSED);
    }

    public void setFreeMode(int mode) {
        prefs().setInt(FreeModeConstants.FREE_MODE, mode);
    }

    public boolean isFreeModeActive() {
        return getFreeMode() == FreeModeConstants.MODE_VIDEO;
    }

    public boolean isTrialMode() {
        return getFreeMode() == FreeModeConstants.MODE_TRIAL;
    }

    public boolean isModeNone() {
        return getFreeMode() == FreeModeConstants.STATUS_CLOSED;
    }

    public void setCurrentFreeMode(int mode) {
        prefs().setInt(FreeModeConstants.CURRENT_FREE_MODE, mode);
    }

    public int getFreeModeCode() {
        return prefs().getInt(FreeModeConstants.CURRENT_FREE_MODE, FreeModeConstants.STATUS_CLOSED);
    }

    /**
     * The server's switch (vipType): 1 when the free ad mode is open.
     */
    public int getFreeAd() {
        return prefs().getInt(FreeModeConstants.FREE_AD, FreeModeConstants.STATUS_CLOSED);
    }

    public void setFreeAd(int freeAd) {
        prefs().setInt(FreeModeConstants.FREE_AD, freeAd);
    }

    public String getFreeAdUrl() {
        return prefs().getString(FreeModeConstants.FREE_AD_URL, "");
    }

    public void setFreeAdUrl(String url) {
        prefs().setString(FreeModeConstants.FREE_AD_URL, url);
    }

    public String getFreeAdDialogUrl() {
        return prefs().getString(FreeModeConstants.FREE_AD_DIALOG_URL, "");
    }

    public void setFreeAdDialogUrl(String url) {
        prefs().setString(FreeModeConstants.FREE_AD_DIALOG_URL, url);
    }

    /**
     * When the recommend dialog was last shown, in seconds; 0 when never.
     */
    public int getRecommendDialogTime() {
        return prefs().getInt(FreeModeConstants.RECOMMEND_DIALOG_TIME, 0);
    }

    public void saveRecommendDialogTime() {
        prefs().setInt(FreeModeConstants.RECOMMEND_DIALOG_TIME, nowSeconds());
    }

    /**
     * When the exit dialog was last shown, in seconds; 0 when never.
     */
    public int getExitDialogTime() {
        return prefs().getInt(FreeModeConstants.EXIT_DIALOG_TIME, 0);
    }

    public void saveExitDialogTime() {
        prefs().setInt(FreeModeConstants.EXIT_DIALOG_TIME, nowSeconds());
    }
}
