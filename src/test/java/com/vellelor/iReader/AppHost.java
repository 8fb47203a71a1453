package com.vellelor.iReader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;
import com.vellelor.cata.bkyd.R;

import app.core.EnvConfig;

import server.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The host's part of starting the app under Robolectric, which creates the application from the
 * manifest: it starts activities from intents as the system does, runs the main looper until it
 * settles, and shows what is on screen (the visible texts and a PNG of the window with any
 * showing dialog). The app's log and its System.out and System.err go to a logcat file, as on a
 * device; what the host prints goes to the console. The users run with @LazyApplication, so that
 * enter() comes before the application is created.
 */
public final class AppHost {

    /** Most virtual time one settle lets pass for the app's own posted delays. */
    static final long SETTLE_MS = 10_000;

    /** The console. */
    public static PrintStream out = System.out;

    /** Exceptions that no one caught on the app's other threads. */
    public static final List<Throwable> escaped = Collections.synchronizedList(new ArrayList<Throwable>());

    private static PrintStream logcat;
    private static String customHost;

    /** The stand-in for the app's server (stubs/server), started by enter(). */
    public static AppServer server;

    private AppHost() {
    }

    /**
     * Sets up the host before the application is created. The stand-in for the app's server
     * starts on a free loopback port; the app's server bases go to it through the custom_host
     * setting that EnvConfig reads when the application is created, and every other HTTP request
     * goes through a proxy at that port, as an emulator's -http-proxy does, so no request leaves
     * this machine (not even the app's fallback to a DNS-over-HTTP server at a fixed address).
     */
    public static void enter() throws IOException {
        customHost = EnvConfig.customHost;
        // a phone's shared storage is mounted; Robolectric's default is not
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // with free space on it (2 GB of 4 KB blocks); Robolectric's default has none
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        server = AppServer.start();
        EnvConfig.customHost = server.base();
        newProcess();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        File file = new File(buildDir(), "start/logcat.txt");
        file.getParentFile().mkdirs();
        out = System.out;
        logcat = new PrintStream(new FileOutputStream(file), true, "UTF-8");
        ShadowLog.stream = logcat;
        System.setOut(logcat);
        System.setErr(logcat);
        escaped.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            escaped.add(e);
            out.println("uncaught in " + thread.getName() + ": " + e);
            e.printStackTrace(logcat);
        });
        out.println("logcat: " + file);
        RuntimeEnvironment.getApplication();
        newProcess();
    }

    /**
     * As in a new process, drops the app's settings singletons, which an earlier test's
     * application, and its threads still running, bound to that application's preferences.
     */
    private static void newProcess() {
        SPHelper.instance = null;
        SPHelperTemp.instance = null;
        com.torbedor.iReader.read.Config.ConfigMgr.instance = null;
        // and the shelf's database opened anew, in this application's data folder
        com.torbedor.iReader.DB.DBAdapter.instance = null;
        app.localstore.BookDatabaseHelper.instance = null;
        // and the shelf's lists and its picked books, which hold the earlier application's books
        zalverel.shelf.ShelfGroup.instance = null;
        zalverel.bookshelf.ShelfManager.instance = null;
        // and no book downloads an earlier test left unfinished
        app.velvalor.DownloadRestoreManager.instance = null;
        // nor chapters and packs it left queued or remembered as fetched
        app.velvalor.VelvaLorManager.instance = null;
        app.velvalor.ChapterDownloadManager.instance = null;
        zalverel.download.ChapDownloadQueue.sInstance = null;
        app.velvalor.BookPackDownloader.instance = null;
        app.velvalor.PackageDownloadManager.instance = null;
        app.payment2.AutoOrderManager.instance = null;
        zalverel.download.ChapDownloadManager.instance = null;
        // and a network receiver registered anew with this application
        com.torbedor.iReader.app.APP.mConnectivityReceiver = null;
        // and no account, nor a visitor registered within the last two minutes
        Account.instance = null;
        zalverel.account.AccountRegister.lastRegisterTime = 0;
        app.account2.AccountRegister.lastRequestTime = 0;
    }

    /** Undoes enter() for the tests that run after. */
    public static void leave() {
        awaitRequests();
        Thread.setDefaultUncaughtExceptionHandler(null);
        System.setOut(out);
        System.setErr(out);
        ShadowLog.stream = null;
        if (logcat != null) {
            logcat.close();
        }
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        EnvConfig.customHost = customHost;
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Waits, bounded, until no OkHttp thread runs a request of this app any more, so that none of
     * their failures lands in the next application while it is being created.
     */
    private static void awaitRequests() {
        long end = System.currentTimeMillis() + 10_000;
        int idle = 0;
        while (idle < 3 && System.currentTimeMillis() < end) {
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String name = thread.getName();
                busy |= name.startsWith("OkHttp ") && !name.equals("OkHttp Dispatcher") && !name.equals("OkHttp ConnectionPool");
            }
            idle = busy ? 0 : idle + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The manifest's MAIN/LAUNCHER activity, as the home screen starts it. */
    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        return start(launcherIntent());
    }

    /** Starts the app, confirms the agreement and follows the app to its main screen, the shelf. */
    public static ActivityController<? extends Activity> startToShelf() throws Exception {
        ActivityController<? extends Activity> welcome = launch();
        confirmAgreement(welcome.get());
        return next(welcome);
    }

    /** Taps the confirm button of the showing agreement dialog, as a user does; false if none. */
    public static boolean confirmAgreement(Activity activity) {
        String ok = activity.getString(R.string.btn_ok);
        for (Dialog dialog : dialogs()) {
            if (tap(dialog.getWindow().getDecorView(), ok)) {
                out.println("tapped: " + ok);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Creates, starts and resumes the intent's activity and lets the looper settle. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** The intent {@code from} started for an activity of that type, past the ones it started before. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * Starts the activity that {@code from} asked for, as the system does: pauses {@code from},
     * brings up the next one, then stops {@code from} and destroys it if it is finishing. The
     * request may come from the app's background threads, so it is waited for, about ten seconds
     * at most. Null when {@code from} started nothing.
     */
    public static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from)
            throws ClassNotFoundException, InterruptedException {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        for (int i = 0; intent == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from.get()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        from.pause();
        ActivityController<? extends Activity> to = start(intent);
        from.stop();
        if (from.get().isFinishing()) {
            from.destroy();
        }
        settle();
        return to;
    }

    /** Settles until the condition holds, about ten seconds at most. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until it is idle, advancing the clock to each posted task, bounded. */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + SETTLE_MS;
        looper.idle();
        while (true) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > end) {
                break;
            }
            looper.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
        }
    }

    /** The dialogs showing now. */
    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The texts of the visible text views under {@code view}, each in brackets. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        texts(view, texts);
        return texts.toString().trim();
    }

    private static void texts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), texts);
            }
        }
    }

    /** A finger on the view's upper part for holdMs, then lifted, as its window gets it. */
    public static void touch(View view, long holdMs) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 4f;
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Clicks the first visible text view under {@code view} whose text is {@code text}. */
    public static boolean tap(View view, CharSequence text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the main screen's bottom tab named name, as a user does, and returns its index. */
    public static int tapTab(Activity main, int name) {
        List<MainTabConfig.BookStoreBottomTab> list = MainTabConfig.getFreeTabs();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).tabName == name) {
                Util.resetLastClickTime();
                ((ActivityBookShelf) main).mainTabFragment.tabContainer.getTabAt(i).performClick();
                settle();
                return i;
            }
        }
        throw new AssertionError("no tab " + main.getString(name));
    }

    /** Prints the activity's visible texts and those of each showing dialog. */
    public static void print(Activity activity) {
        out.println("== " + activity.getClass().getName());
        out.println("window: " + texts(activity.getWindow().getDecorView()));
        for (Dialog dialog : dialogs()) {
            out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }

    /**
     * Draws the activity's window, and each showing dialog centred over it behind its dim, into
     * a PNG under the build directory's start/ folder.
     */
    public static File shot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : dialogs()) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
            }
            View decor = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        File file = new File(buildDir(), "start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("png: " + file);
        return file;
    }

    /** The build's output directory, where the resource apk that Robolectric loads lies. */
    static File buildDir() throws IOException {
        Properties config = new Properties();
        try (InputStream in = AppHost.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
