package app.hotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

/**
 * The update check as a web page of the app (help) starts it through the JS bridge ("apkUpdate"):
 * the server has no newer version, and the app says so; once a newer one is published and found,
 * the shelf offers it in its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateCheckTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** The page's script asks for the update check; once its progress closes, the dialog it ends in, if any. */
    private static String check(JavascriptAction bridge, String progress) throws InterruptedException {
        bridge.do_command("{\"Enable\":\"apkUpdate\"}");
        boolean asked = false;
        for (int i = 0; i < 1000; i++) {
            AppHost.settle();
            List<Dialog> dialogs = AppHost.dialogs();
            String texts = dialogs.isEmpty() ? "" : AppHost.texts(dialogs.get(0).getWindow().getDecorView());
            if (!texts.isEmpty() && !texts.contains(progress)) {
                dialogs.get(0).dismiss();
                AppHost.settle();
                return texts;
            }
            if (asked && texts.isEmpty()) {
                return "";
            }
            asked |= texts.contains(progress);
            Thread.sleep(10);
        }
        return "";
    }

    @Test
    public void aPageChecksForUpdatesAndTheAppShowsTheAnswer() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        AppHost.confirmAgreement(welcome.get());
        ActivityController<? extends Activity> main = AppHost.next(welcome).windowFocusChanged(true);
        MainTabFragment tabs = ((ActivityBookShelf) main.get()).mainTabFragment;
        AppHost.tapTab(main.get(), R.string.tab_me);
        Util.resetLastClickTime();
        ((MineFragment) tabs.tabEntries[MainTabConfig.currentTabIndex].fragment).helpItem.performClick();
        AppHost.settle();
        ActivityController<? extends Activity> help = AppHost.next(main);
        CustomWebView web = (CustomWebView) find(help.get().getWindow().getDecorView());
        JavascriptAction bridge = (JavascriptAction) shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
        String progress = help.get().getString(R.string.request_software_update);

        // the server has nothing newer: the app says so
        String texts = check(bridge, progress);
        assertTrue(texts, texts.contains("[" + help.get().getString(R.string.updated) + "]"));

        // the operator publishes a newer release; the page checks again, and back on the shelf
        // the app offers it
        HttpURLConnection publish = (HttpURLConnection) new URL(AppHost.server.base() + "/release?version=7430000&notes=%E4%BF%AE%E5%A4%8D%0A%E6%96%B0%E5%A2%9E")
                .openConnection(Proxy.NO_PROXY);
        publish.setDoOutput(true);
        publish.setRequestProperty("Content-Type", "application/vnd.android.package-archive");
        try (OutputStream out = publish.getOutputStream()) {
            out.write(new byte[2048]);
        }
        assertEquals(200, publish.getResponseCode());
        check(bridge, progress);
        help.get().onBackPressed();
        help.pause();
        main.restart().resume().postResume().windowFocusChanged(true);
        help.stop().destroy();
        AppHost.settle();
        List<Dialog> dialogs = AppHost.dialogs();
        assertEquals(1, dialogs.size());
        texts = AppHost.texts(dialogs.get(0).getWindow().getDecorView());
        assertTrue(texts, texts.contains("[7430000]") && texts.contains("[修复\n新增]"));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    /** The web view of the page. */
    private static View find(View view) {
        if (view instanceof CustomWebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
