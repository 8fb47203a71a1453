/*
 * Tracks whether the app is visible by counting started activities through Application lifecycle
 * callbacks, and keeps a stack of activities that are created and not yet destroyed.
 * registerCallbacks installs the callbacks once: a count rising to 1 fires onForeground, and a
 * count falling to 0 or below fires onBackground. init supplies the listener that updates APP
 * flags and timestamps and, when APP is initialized, resumes or pauses the alarm channel, reader,
 * web view timers and push work. Going to the background posts a low-memory task with an 8000 ms
 * delay, and a return to the foreground before it runs removes it.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.norrevo.service.NorrevoService;

import zalverel.alarm.AlarmChannel;
import app.norrevo.NorrevoPushAgent;
import app.player.entry.PlayEntryUtils;
import zalverel.reader.ReaderHolder;

import java.util.Stack;

public class ForegroundMonitor {
    /**
     * Number of activities between onActivityStarted and onActivityStopped; only the registered
     * callbacks change it.
     */
    public int startedCount = 0;
    /**
     * Set after the first registration, so later registerCallbacks calls on this instance return
     * early and the callbacks are never added twice.
     */
    public boolean registered = false;
    public static ForegroundMonitor instance = null;
    /**
     * Activities are pushed on create and removed on destroy, so the stack holds activities that
     * exist, not only visible ones.
     */
    public Stack<Activity> activities;

    public ForegroundMonitor() {
        super();
        activities = new Stack<>();
    }

    /**
     * Post-increment returns the count before adding one; the lifecycle callback ignores the
     * returned value.
     */
    public static int incrementStartedCount(ForegroundMonitor monitor) {
        return monitor.startedCount++;
    }

    public static int startedCountOf(ForegroundMonitor monitor) {
        return monitor.startedCount;
    }

    /**
     * Post-decrement returns the count before subtracting one; the lifecycle callback ignores the
     * returned value.
     */
    public static int decrementStartedCount(ForegroundMonitor monitor) {
        return monitor.startedCount--;
    }

    public static Stack activitiesOf(ForegroundMonitor monitor) {
        return monitor.activities;
    }

    public static Runnable lowMemoryTaskOf(ForegroundMonitor monitor) {
        return monitor.lowMemoryTask;
    }

    public void registerCallbacks(Application app, final ForegroundListener listener) {
        if (registered) {
            return;
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                try {
                    activitiesOf(ForegroundMonitor.this).add(activity);
                } catch (Throwable ex) {}
            }

            @Override
            public void onActivityStarted(Activity activity) {
                incrementStartedCount(ForegroundMonitor.this);
                // Only the move from 0 to 1 counts as entering the foreground; starting a second
                // activity while one is started (count 2) fires nothing.
                if (startedCountOf(ForegroundMonitor.this) == 1) {
                    // 回到前台
                    listener.onForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                decrementStartedCount(ForegroundMonitor.this);
                // With two started activities, the first stop takes the count from 2 to 1 and
                // fires nothing; the second takes it from 1 to 0 and fires onBackground.
                if (startedCountOf(ForegroundMonitor.this) <= 0) {
                    listener.onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                try {
                    activitiesOf(ForegroundMonitor.this).remove(activity);
                } catch (Throwable ex) {}
            }
        });
        registered = true;
    }

    /**
     * Posted 8000 ms after going to the background and removed again on foreground. It trims the
     * image loader's memory when a loader exists, then stops push, logging any throwable so it
     * does not leave run().
     */
    public Runnable lowMemoryTask = new Runnable() {
        @Override
        public void run() {
            if(VolleyLoader.getInstance().getImageLoader()!=null) {
                VolleyLoader.getInstance().getImageLoader().onLowMemory();
            }
            try {
                NorrevoPushAgent.getInstance().stopPush();
            }catch (Throwable e){
                LOG.e(e);
            }
        }
    };

    /**
     * The first call creates the shared instance and later calls return that same object.
     */
    public static ForegroundMonitor getInstance() {
        if (instance == null) {
            synchronized (ForegroundMonitor.class) {
                instance = new ForegroundMonitor();
            }
        }
        return instance;
    }

    public void init(final Application app) {
        registerCallbacks(app, new ForegroundListener() {

            @Override
            public void onForeground() {
                APP.sIsFontground = true;
                APP.mFrontGroundTime = System.currentTimeMillis();
                PlayEntryUtils.showDefaultCover = true;
                BookBrowserFragment.isFirstLaunch = true;
                if (APP.isInited()) {
                    // Cancels the low-memory task posted by onBackground, so returning within 8000
                    // ms keeps the image cache and push untouched.
                    IreaderApplication.getInstance().getHandler().removeCallbacks(lowMemoryTaskOf(ForegroundMonitor.this));
                    AlarmChannel.getInstance().enableAlarmChannel();
                    if (ReaderHolder.isActive()) {
                        ReaderHolder.getInstance().resume();
                    }
                    APP.resumeWebViewTimers();
                    // Falls back to CONSTANT.NORREVO_DEFAULT_SWITCH when no value is stored.
                    boolean norrevo_switch = SPHelperTemp.getInstance().getBoolean("norrevo_switch", CONSTANT.NORREVO_DEFAULT_SWITCH);
                    if (norrevo_switch) {
                        final Intent intent = new Intent(APP.getAppContext(), NorrevoService.class);
                        // Sends command 1 with the user name, and only when the norrevo switch is
                        // on.
                        intent.putExtra("do_command", 1);
                        intent.putExtra("username", Account.getInstance().getUserName());
                        intent.putExtra("norrevo_switch", norrevo_switch);
                        try {
                            APP.getAppContext().startService(intent);
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }

                // The badge is cleared on every foreground transition, whether or not APP is
                // initialized.
                BadgeManager.getInstance().clearBadge(app);
            }

            @Override
            public void onBackground() {
                APP.sIsFontground = false;
                APP.mWarmNeedLanuch = true;
                APP.mBackGroundTime = System.currentTimeMillis();
                if (APP.isInited()) {
                    AlarmChannel.getInstance().stopAlarmChannel();
                    if (ReaderHolder.isActive()) {
                        ReaderHolder.getInstance().pause();
                    }
                    APP.pauseWebViewTimers();
                    // Runs lowMemoryTask 8000 ms later unless onForeground removes it first.
                    IreaderApplication.getInstance().getHandler().postDelayed(lowMemoryTaskOf(ForegroundMonitor.this), 8000);
                    BEvent.onApplicationBackgroud();
                }
                // Stored on every background transition, even before APP is initialized.
                SPHelper.getInstance().setLong("sp_key_timestamp_show_audio_cover", System.currentTimeMillis());
            }
        });
    }

    public Stack<Activity> getActivities() {
        return activities;
    }
}
