package com.torbedor.iReader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.plugin.PluginRely;
import com.vellelor.iReader.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.payment.WebJsBridge;

/**
 * The parts the app starts and registers itself on its way from the start to the shelf: the
 * notice service, which posts the notices it is given to the status bar, and the download
 * receiver, which passes a book download's status to the listener a plugin set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartedPartsTest {

    private Context app;
    private ActivityController<? extends Activity> welcome;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        app = RuntimeEnvironment.getApplication();
        welcome = AppHost.launch();
        AppHost.confirmAgreement(welcome.get());
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void noticeGivenToTheStartedServiceShows() throws Exception {
        // the system creates the service the welcome screen starts
        Intent started = null;
        for (int i = 0; started == null && i < 1000; i++) {
            Thread.sleep(10);
            started = shadowOf((android.app.Application) app).getNextStartedService();
            if (started != null && !NotificationService.class.getName().equals(started.getComponent().getClassName())) {
                started = null;
            }
        }
        assertNotNull("the notice service is not started", started);
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        // a notice as a push delivers it
        Intent add = new Intent("com.torbedor.iReader.service.notice.add");
        add.putExtra("Action", 1);
        add.putExtra("Serializable", new NotificationItem("新书上架", "快来看看", 4, "local://bookshelf"));
        app.sendBroadcast(add);
        // the shelf, once its window has the focus, tells the service the app started; it looks
        // at its notices within a minute
        AppHost.next(welcome).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertNotNull("no notice shown", shown);
        assertEquals("新书上架", shadowOf(shown).getContentTitle().toString());
        assertEquals("快来看看", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void bookDownloadStatusReachesThePluginsListener() throws Exception {
        AppHost.next(welcome);
        final List<Object> heard = new ArrayList<>();
        PluginRely.setBookDownloadStatusChangedListener(heard::add);
        // a book download ends and reports it, as BookDownloadTask does
        WebJsBridge.sendDownloadStatusBroadcast(1024, 4, 100f);
        AppHost.settle();

        assertEquals(1, heard.size());
        JSONObject status = (JSONObject) heard.get(0);
        assertEquals(1024, status.getInt("bookId"));
        assertEquals("download_finish", status.getString("status"));
    }
}
