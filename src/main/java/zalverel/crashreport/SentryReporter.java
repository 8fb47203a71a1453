/*
 * Sets up Sentry for the app and wraps its capture calls. init installs a beforeSend hook that,
 * for every outgoing event, adds channel, version, process and top-fragment tags, the user, loaded
 * diff-plugin versions, and the breadcrumbs gathered by addBreadcrumb. On crashed events the hook
 * also throttles the screenshot and runs shutdownServices. Within this class the breadcrumb list
 * is the only mutable shared state and is touched only under its own lock. The other methods
 * forward exceptions, messages and events to SentryClient, adding a hint, a scope attachment or an
 * ANR mechanism where needed; reportSpecialEvent goes through PluginRely instead.
 */
package zalverel.crashreport;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.taobao.accs.ChannelService;
import com.umeng.message.UmengIntentService;
import com.umeng.message.UmengMessageIntentReceiverService;
import com.torbedor.aac.FileUtil;
import com.torbedor.ad.AdService;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sentry.ANRSentryException;
import com.torbedor.iReader.sentry.SpecialEventException;
import com.torbedor.iReader.service.NotificationService;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.norrevo.keepalive.KeepAliveService;
import com.torbedor.norrevo.service.AbsGrayService;
import com.torbedor.norrevo.service.NorrevoService;

import io.sentry.android.core.SentryAndroid;
import dict.plugin.TopFragmentTracker;
import app.core.RecoverState;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.User;
import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.Hint;
import io.sentry.Breadcrumb;
import zalverel.sentrycore.SentryClient;
import io.sentry.Attachment;
import io.sentry.SentryEvent;
import app.util2.HotfixManager;
import zalverel.sdk.SdkInitializer;
import zalverel.config.FeatureSwitch;

import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.exception.ExceptionMechanismException;
import io.yunba.android.core.YunBaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SentryReporter {
    public static final String DSN_MAIN = "https://MAIN_DSN_KEY_PLACEHOLDER@sentry-app.example/56";
    public static final String DSN_SECONDARY = "https://SECONDARY_DSN_KEY_PLACEHOLDER@sentry-app.example/58";
    /**
     * Preference key holding the time of the last crash screenshot, in milliseconds since the
     * epoch.
     */
    public static final String SCREENSHOT_TIME_KEY = "sp_uploadScreenshot_time";
    /**
     * Filled by addBreadcrumb and copied into every event by the beforeSend hook. Every access
     * synchronizes on the list itself.
     */
    public static final ArrayList<Breadcrumb> breadcrumbs = new ArrayList<>();

    /**
     * Returns a copy made under the lock, so the hook can iterate it while other threads keep
     * adding.
     */
    public static ArrayList<Breadcrumb> getBreadcrumbs() {
        synchronized (breadcrumbs) {
            return new ArrayList<>(breadcrumbs);
        }
    }

    /**
     * The throttle is 1000 * 60 * 10 * 3 = 1,800,000 ms, which is thirty minutes. With no stored
     * time, the default 0 makes the gap huge, so the first screenshot is allowed. Math.abs means a
     * stored time ahead of the clock also counts by its distance, so a time 40 minutes in the
     * future still allows one.
     */
    public static boolean shouldUploadScreenshot() {
        long l = SPHelperTemp.getInstance().getLong(SCREENSHOT_TIME_KEY, 0);
        return Math.abs(System.currentTimeMillis() - l) >= 1000 * 60 * 10 * 3;
    }

    public static void init(Application application) {
        SentryAndroid.init(application, new SentryClient.OptionsConfiguration<SentryAndroidOptions>() {
            @Override
            public void configure(SentryAndroidOptions options) {
                options.setDsn(DSN_MAIN);
                options.setDebug(false);
                options.setEnvironment("ZalveRel64:publish");
                // ANR detection is off in the SDK; ANRs reach Sentry through reportAnr instead.
                options.setAnrEnabled(false);
                options.setAttachScreenshot(true);
                options.setEnableScopeSync(true);
                options.setTransportGate(new ConnectivityGate(application, options.getLogger()));
                options.setEnableSystemEventBreadcrumbs(FeatureSwitch.isSystemEventBreadcrumbsEnabled());
                options.setBeforeSend(new SentryOptions.BeforeSendCallback() {
                    @Override
                    public SentryEvent execute(SentryEvent event, Hint hint) {
                        event.setTag("channelid", Device.CHANNEL_ID);
                        // A literal 01 is appended to the device client source before tagging.
                        event.setTag("clientsource", Device.CLIENT_SOURCE + "01");
                        event.setTag("clientversion", Device.APP_UPDATE_VERSION);
                        // The empty User is attached before its fields are filled, so if a lookup
                        // throws, the event keeps whatever fields were set before the throw.
                        try {
                            User user = new User();
                            event.setUser(user);
                            user.setUsername(PluginRely.getUserName());
                            user.setId(Account.getInstance().getUserId());
                        } catch (Throwable ignored) {
                        }
                        try {
                            Map<String, Plug_Manifest> loadedHotPluginParam = PluginManager.getLoadedDiffPlugin();
                            if (loadedHotPluginParam != null && loadedHotPluginParam.size() > 0) {
                                Iterator<Map.Entry<String, Plug_Manifest>> iterator = loadedHotPluginParam.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, Plug_Manifest> entry = iterator.next();
                                    // Each loaded diff plugin becomes a tag named by its key.
                                    // Whole versions drop the fraction, so 3.0 becomes "3", while
                                    // 3.5 stays "3.5".
                                    double value = entry.getValue().getVersion();
                                    event.setTag(entry.getKey(), value % 1 == 0 ? String.valueOf((long) value) : String.valueOf(value));
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        event.setTag("process", IreaderApplication.mProcessName);
                        event.setTag("topfragment", TopFragmentTracker.getTopFragmentName());

                        LOG.I("SentryEvent_execute", "tags: " + event.getTags());
                        // The snapshot is added to every event, and the list is left unchanged
                        // here, so later events carry the same breadcrumbs again.
                        ArrayList<Breadcrumb> beforeList = SentryReporter.getBreadcrumbs();
                        if (!beforeList.isEmpty()) {
                            for (Breadcrumb b : beforeList) {
                                event.addBreadcrumb(b);
                            }
                        }
                        // Non-crash events never carry a screenshot. For crashes, the time is
                        // stored only when a screenshot is actually present, so a crash without
                        // one does not start the thirty-minute wait.
                        if (event.isCrashed()) {
                            // Drop the screenshot when one was uploaded recently
                            if (!SentryReporter.shouldUploadScreenshotNow()) {
                                hint.setScreenshot(null);
                            } else {
                                if (hint.getScreenshot() != null) {
                                    SPHelperTemp.getInstance().setLong(SCREENSHOT_TIME_KEY, System.currentTimeMillis());
                                }
                            }
                            // Crash cleanup runs inside the hook on every crashed event, after the
                            // screenshot decision and before the event is returned.
                            SentryReporter.shutdownServices();
                        } else {
                            hint.setScreenshot(null);
                        }
                        return event;
                    }
                });
            }
        });

    }

    public static void setUserTag(String tagInfo) {
        SentryClient.setUserTag(tagInfo);
    }

    /**
     * The extra object is stored in a hint under a fixed key, so it travels with this one capture
     * only.
     */
    public static void captureExceptionWithHint(Throwable throwable, Object other) {
        Hint hint = new Hint();
        hint.set("hiiint_captureException", other);
        SentryClient.captureExceptionWithHint(throwable, hint);
    }

    public static void captureMessage(String message, SentryLevel sentryLevel) {
        SentryClient.captureMessage(message, sentryLevel);
    }

    public static void captureEventWithHint(SentryEvent event, Object other) {
        Hint hint = new Hint();
        hint.set("hiiint_captureEvent", other);
        SentryClient.captureEventWithHint(event, hint);
    }

    /**
     * Alias of shouldUploadScreenshot; the beforeSend hook calls this one.
     */
    public static boolean shouldUploadScreenshotNow() {
        return shouldUploadScreenshot();
    }

    public static void captureException(Throwable throwable) {
        SentryClient.captureException(throwable);
    }

    /**
     * Builds an ERROR event around a SpecialEventException, tagged with self_event_type. Each map
     * entry becomes a WARNING breadcrumb with the key as its type and the value as its message, so
     * {"step":"load"} gives one crumb of type step. A null or empty map adds none.
     */
    public static void reportSpecialEvent(String message, String type, Map<String, String> breadcrumbs) {
        Throwable throwable = new SpecialEventException(message);
        SentryEvent event = new SentryEvent();
        event.setThrowable(throwable);
        event.setTag("self_event_type", type);
        event.setLevel(SentryLevel.ERROR);
        if (breadcrumbs != null && !breadcrumbs.isEmpty()) {
            for (Map.Entry<String, String> entry : breadcrumbs.entrySet()) {
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setType(entry.getKey());
                breadcrumb.setMessage(entry.getValue());
                breadcrumb.setLevel(SentryLevel.WARNING);
                event.addBreadcrumb(breadcrumb);
            }
        }
        PluginRely.captureEvent(event);
    }

    /**
     * Every failure is swallowed, so a throw in one step skips all later steps without affecting
     * the event being sent.
     */
    public static void shutdownServices() {
        try {
            SdkInitializer.recordExitTime();
            // The main process records crash state and notifies read-duration, analytics, plugin
            // and hotfix code. Other processes instead stop their background and push services.
            if (IreaderApplication.isMainProcess) {
                RecoverState.setRecoverState(1);
                ReadDuration.eventOnCrach();
                BEvent.exit(1);
                PluginManager.onCrash(IreaderApplication.getInstance());
                HotfixManager.checkCrashLoop(IreaderApplication.getInstance());

            } else {
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AdService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), YunBaService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), ChannelService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengIntentService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengMessageIntentReceiverService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NotificationService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NorrevoService.class));
                // JELLY_BEAN_MR2 is API 18, so this stop runs on API 19 and up. The
                // KeepAliveService stop below needs API 21 (LOLLIPOP).
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AbsGrayService.AbsGrayInnerService.class));
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), KeepAliveService.class));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void addBreadcrumb(String message, String type) {
        // Breadcrumbs are kept only when the channel id equals 290002; for any other channel the
        // call does nothing. CHANNEL_ID must be non-null or equals throws.
        if (Device.CHANNEL_ID.equals("290002")) {
            Breadcrumb breadcrumb = new Breadcrumb(message);
            breadcrumb.setType(type);
            synchronized (breadcrumbs) {
                breadcrumbs.add(breadcrumb);
            }
        }
    }

    /**
     * info is a file path. Its text becomes the message of an ANRSentryException, wrapped with an
     * ANR mechanism and the current thread, and the file itself is attached. Returns false without
     * sending when the text read is null or empty.
     */
    public static boolean reportAnr(String info) {
        String detail = FileUtil.read(info);
        if (!TextUtils.isEmpty(detail)) {
            Mechanism mechanism = new Mechanism();
            mechanism.setType("ANR");
            ExceptionMechanismException exceptionMechanismException = new ExceptionMechanismException(mechanism, new ANRSentryException(detail), Thread.currentThread(), true);
            SentryClient.withScope(new ScopeCallback() {
                @Override
                public void run(IScope scope) {
                    scope.addAttachment(new Attachment(info));
                    SentryClient.captureException(exceptionMechanismException);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Reads the integer code field of a JSON error body. {"code":404} gives 404, {} or a
     * non-numeric code gives -98, and text that is not JSON, or null, gives -99.
     */
    public static int parseResponseCode(String errorStr) {
        try {
            JSONObject jsonObject = new JSONObject(errorStr);
            return jsonObject.optInt("code", -98);
        } catch (Throwable error) {
            return -99;
        }
    }

    /**
     * Plain pass-through; unlike captureEventWithHint, no hint is added.
     */
    public static void sendEvent(SentryEvent sentryEvent) {
        SentryClient.captureEvent(sentryEvent);
    }
}
