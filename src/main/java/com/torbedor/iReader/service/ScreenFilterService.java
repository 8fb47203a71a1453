/*
 * Keeps a screen-tint overlay (ScreenFilterView) alive in a started service, coloured from the
 * reading config's protect-eyes colour, intensity and dim. Static helpers start or stop the
 * service with intents, and onStart routes each intent by whether it carries the boolean "update"
 * extra: with it, showFilter or hideFilter runs; without it, the view is created or has its
 * parameters re-applied. The single filterView is shared by showFilter, hideFilter, onStart and
 * onDestroy. keyguardManager is set in onCreate and read by both show and hide, so the lock screen
 * suppresses the filter.
 */
package com.torbedor.iReader.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torbedor.iReader.View.box.ScreenFilterView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import zalverel.permission.PermissionUtils;

public class ScreenFilterService extends Service {

    /**
     * Assigned in onCreate only when a current activity exists; showFilter and hideFilter call it
     * on every request.
     */
    public KeyguardManager keyguardManager;

    /**
     * The one overlay instance, created lazily by showFilter or onStart's no-extra branch and
     * dropped in onDestroy.
     */
    public ScreenFilterView filterView;

    /**
     * Becomes true only after onCreate passes its current-activity check and fetches the keyguard
     * manager.
     */
    public boolean created = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by startService
        // intents.
        return null;
    }

    /**
     * Does nothing while protect-eyes is off. Otherwise it sends an "update" intent that onStart
     * turns into showFilter or hideFilter, and any exception from starting the service is logged
     * instead of thrown.
     */
    public static void updateFilter(Context context, boolean show) {
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            // without overlay permission the filter is never shown
            if (show) {
                if (!PermissionUtils.canDrawOverlays()) {
                    show = false;
                }
            }
            // The presence of the "update" extra is what makes onStart take the show/hide branch
            // rather than the create-or-reapply branch.
            Intent tempIntent = new Intent(context, ScreenFilterService.class);
            tempIntent.putExtra("update", show);
            try {
                context.startService(tempIntent);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Skipped entirely while the keyguard restricts input. The first call builds the view from the
     * current config and attaches it without checking mProtectEyes; later calls re-show a hidden
     * view only if mProtectEyes is still on, and they keep its existing colour settings.
     */
    private void showFilter() {
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return;
        }
        if (filterView == null) {
            filterView = new ScreenFilterView(getApplicationContext(), ConfigMgr.getInstance().getReadConfig().mProtectEyesColor, ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity, ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
            filterView.attach();
        } else {
            if (filterView != null) {
                if (!filterView.isShowing()) {
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        filterView.show();
                    }
                }
            }
        }
    }

    /**
     * Hides only when the app is in the background or the device is locked. A hide request while
     * the app is in the foreground and unlocked leaves the filter visible.
     */
    private void hideFilter() {
        if (filterView != null) {
            if (filterView.isShowing()) {
                if (!isAppForeground() || keyguardManager.inKeyguardRestrictedInputMode()) {
                    filterView.hide();
                }
            }
        }
    }

    public static void startFilterService(Context context) {
        try {
            context.startService(new Intent(context, ScreenFilterService.class));
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Applies the current colour, intensity and dim to the filter (starting it if needed).
     */
    public static void applyFilterSettings(Context context) {
        // The plain start intent has no "update" extra, so onStart either attaches a new view or
        // pushes the current colour, intensity and dim through setFilterParams.
        startFilterService(context);
    }

    public static void stopFilterService(Context context) {
        try {
            context.stopService(new Intent(context, ScreenFilterService.class));
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public boolean isAppForeground() {
        return APP.sIsFontground;
    }

    @Override
    public void onCreate() {
        // With no current activity the service stops itself and returns before super.onCreate,
        // leaving keyguardManager unset.
        if (APP.getCurrActivity() == null) {
            stopSelf();
            return;
        }
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        created = true;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (filterView != null) {
            // Only a view for which isShown() is true is detached and cleared here.
            if (filterView.isShown()) {
                filterView.detach();
                filterView = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            if (intent != null && intent.hasExtra("update")) {
                boolean isShow = intent.getBooleanExtra("update", false);
                if (isShow) {
                    showFilter();
                } else {
                    hideFilter();
                }
            } else {
                // For example, the first applyFilterSettings call attaches a new view, and a
                // second call after the intensity changes only updates the existing view's
                // parameters, without attaching again.
                if (filterView == null) {
                    filterView = new ScreenFilterView(getApplicationContext(), ConfigMgr.getInstance().getReadConfig().mProtectEyesColor, ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity, ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
                    filterView.attach();
                } else {
                    filterView.setFilterParams(ConfigMgr.getInstance().getReadConfig().mProtectEyesColor, ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity, ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } catch (Error e) {
            LOG.e(e);
        }
    }
}
