package com.torbedor.iReader.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The plugin screen as the reader's listen dialog opens it to install the TTS plugin: with no
 * server it lists the bundled plugins, each not installed, and the TTS download, confirmed on the
 * mobile network, fails as the app reports a failed download.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PluginScreenTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void listenDialogOpensTheScreenAndTheTtsDownloadFails() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.launch();
        AppHost.confirmAgreement(welcome.get());
        ActivityController<? extends Activity> shelf = AppHost.next(welcome);
        String path = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        // as TtsPlaybackController.launchPluginInstaller opens it
        Plugin.startPlugin(shelf.get(), new String[]{path});
        Activity screen = AppHost.next(shelf).get();

        assertTrue(screen instanceof ActivityPluginMain);
        String download = screen.getString(R.string.skin_download_now);
        String rows = AppHost.texts(screen.getWindow().getDecorView());
        assertTrue(rows, rows.startsWith("[听书插件] [" + download + "]"));
        Dialog ask = AppHost.dialogs().get(0);
        assertTrue(AppHost.tap(ask.getWindow().getDecorView(), screen.getResources().getStringArray(R.array.alert_voice_btn_d)[1]));

        String failed = screen.getString(R.string.download_net_error_tips);
        long deadline = System.currentTimeMillis() + 20000;
        while (!failed.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            AppHost.settle();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(-1, FileDownloadManager.getInstance().getTask(path).mDownloadInfo.downloadStatus);
        assertFalse(new File(path).exists());
        rows = AppHost.texts(screen.getWindow().getDecorView());
        assertTrue(rows, rows.startsWith("[听书插件] [" + download + "]"));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }
}
