package com.torbedor.iReader.free;

import android.app.Activity;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

import app.freemode.FreeAdConfig;
import app.freemode.FreeModeConstants;
import app.freemode.FreeModeListener;
import app.freemode.FreeModeManager;
import app.freemode.FreeModeService;
import app.plugin.PageRouter;
import zalverel.freemode.FreeCallbacks;
import zalverel.freemode.FreeModeInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's reading mode as the screens see it: the normal mode, the free mode (books free with
 * ads, for as long as the server grants it), the mode from which free mode can be entered, and
 * the lite mode. The server's grant and its expiry are kept and checked by FreeModeManager; this
 * class keeps which mode the screens show and tells the observers when it changes.
 */
public class FreeControl {

    public static final int MODE_NORMAL = FreeModeConstants.STATUS_CLOSED;
    public static final int MODE_FREE = FreeModeConstants.STATUS_OPENED;
    public static final int MODE_FREE_ABLE = FreeModeConstants.MODE_FREE_AD;
    public static final int MODE_LITE = 5;

    private static FreeControl sInstance;

    public final FreeModeManager manager = new FreeModeManager();
    public final List<FreeModeListener> observers = new ArrayList<>();

    /** Set when the mode must be applied again once the screens can show it. */
    public boolean mIsFreeModeNeedChange;

    public static synchronized FreeControl getInstance() {
        if (sInstance == null) {
            sInstance = new FreeControl();
        }
        return sInstance;
    }

    // ---- modes ----

    /** The mode the server last gave. */
    public int getMode() {
        return manager.getCurrentMode();
    }

    /** The mode the screens show now. */
    public int getCurrentMode() {
        return SPHelper.getInstance().getInt(FreeModeConstants.CURRENT_FREE_MODE, getMode());
    }

    public void saveCurrentMode(int mode) {
        SPHelper.getInstance().setInt(FreeModeConstants.CURRENT_FREE_MODE, mode);
    }

    /** Free mode, while the server's grant lasts. */
    public boolean isCurrentFreeMode() {
        return getCurrentMode() == MODE_FREE && manager.isFreeModeActive();
    }

    public boolean isCurrentFreeAbleMode() {
        return getCurrentMode() == MODE_FREE_ABLE;
    }

    public boolean isCurrentLiteMode() {
        return getCurrentMode() == MODE_LITE;
    }

    /** The welfare (rewards) tab is left out of the lite mode. */
    public boolean isShowWelfare() {
        return !isCurrentLiteMode();
    }

    /** Free mode in which the server lets ads be shown. */
    public boolean isFreeModeAndShowAd() {
        return isCurrentFreeMode() && manager.canShowFreeAd();
    }

    public boolean isFreeAd() {
        return manager.canShowFreeAd();
    }

    /** The screens show free mode, but the grant has run out. */
    public boolean isFreeAdNotValid() {
        return getCurrentMode() == MODE_FREE && !manager.isFreeModeActive();
    }

    /**
     * Sets the mode at start-up and tells the observers which one is open; any other mode reaches
     * them as a change, so that they build their screens for it too.
     */
    public void initMode(int mode) {
        saveCurrentMode(mode);
        if (mode != MODE_FREE && mode != MODE_LITE) {
            for (FreeModeListener listener : new ArrayList<>(observers)) {
                listener.onFreeModeChanged();
            }
        }
        notifyMode(mode);
    }

    /** Switches the screens to mode. */
    public void changeMode(int mode) {
        int old = getCurrentMode();
        saveCurrentMode(mode);
        mIsFreeModeNeedChange = false;
        if (old != mode) {
            for (FreeModeListener listener : new ArrayList<>(observers)) {
                listener.onFreeModeChanged();
            }
        }
        notifyMode(mode);
    }

    /** Keeps the server's answer and switches to the mode it gives. */
    public void changeMode(FreeAdConfig config) {
        if (config == null) {
            return;
        }
        saveFreeAdInfo(config);
        changeMode(config.getStatus());
    }

    private void notifyMode(int mode) {
        for (FreeModeListener listener : new ArrayList<>(observers)) {
            if (mode == MODE_FREE) {
                listener.onFreeModeOpened();
            } else if (mode == MODE_LITE) {
                listener.onLiteModeOpened();
            }
        }
    }

    public void addObserver(FreeModeListener listener) {
        if (listener != null && !observers.contains(listener)) {
            observers.add(listener);
        }
    }

    public void removeObserver(FreeModeListener listener) {
        observers.remove(listener);
    }

    // ---- the server ----

    /** Asks the server for the mode status; the answer is kept before callback gets it. */
    public void requestSetFree(int status, FreeModeService.SetCallback callback) {
        manager.setFreeMode(status, callback);
    }

    /** Fetches the free mode information; the answer is kept before listener gets it. */
    public void requestGetFree(final FreeCallbacks.GetFreeListener listener) {
        manager.loadFreeInfo(new FreeModeService.LoadCallback() {
            @Override
            public void onLoadSuccess(FreeAdConfig info) {
                if (listener != null) {
                    listener.onLoadSuccess(info == null ? null : new FreeModeInfo(info));
                }
            }

            @Override
            public void onLoadFail() {
                if (listener != null) {
                    listener.onLoadFail();
                }
            }
        });
    }

    /** Keeps the free mode state a plugin got: mode, the expiry date as text and as a timestamp. */
    public void saveFreeAd(int mode, String expireDate, int expireTime) {
        manager.updateFreeMode(mode, expireDate, expireTime);
    }

    public FreeAdConfig getFreeData() {
        return manager.getCachedInfo();
    }

    public void saveFreeAdInfo(FreeAdConfig config) {
        FreeModeManager.setCachedInfo(manager, config);
        manager.applyFreeInfo(config);
    }

    // ---- pages ----

    /** The page of the free mode. */
    public String getFreeAdUrl() {
        return manager.getExpireDateStr();
    }

    /** The half-screen page of the free mode. */
    public String getFreeAdDialogUrl() {
        return manager.getFreeModeText();
    }

    /** The background of the lite mode's recommendation pop-up. */
    public String getPopBackgroundUrl() {
        return manager.getFreeAdUrl();
    }

    public String getQuestionnaireUrl() {
        return manager.getFreeAdDialogUrl();
    }

    /** Opens the page where the user leaves free mode by ordering. */
    public void jump2Order(Activity activity) {
        String url = getFreeAdUrl();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        PageRouter.openUrl(activity, url, null);
    }

    public void jump2Order() {
        jump2Order(APP.getCurrActivity());
    }

    // ---- pop-ups, at most once a day ----

    private static boolean isToday(long time) {
        if (time <= 0) {
            return false;
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** The lite mode's recommendation pop-up shows once a day. */
    public boolean canShowRecomDialog() {
        return isCurrentLiteMode()
                && !isToday(SPHelper.getInstance().getLong(FreeModeConstants.RECOMMEND_DIALOG_TIME, 0));
    }

    public void saveRecomDialogShowTime() {
        SPHelper.getInstance().setLong(FreeModeConstants.RECOMMEND_DIALOG_TIME, System.currentTimeMillis());
    }

    /** Leaving the app in free mode asks once a day. */
    public boolean needShowExitDialog() {
        return isCurrentFreeMode()
                && !isToday(SPHelper.getInstance().getLong(FreeModeConstants.EXIT_DIALOG_TIME, 0));
    }

    public void saveExitDialogShowTime() {
        SPHelper.getInstance().setLong(FreeModeConstants.EXIT_DIALOG_TIME, System.currentTimeMillis());
    }
}
