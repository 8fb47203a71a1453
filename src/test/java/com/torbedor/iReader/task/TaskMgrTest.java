package com.torbedor.iReader.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.core.EnvConfig;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The feature tasks the user did (wifi transfer, share, ...) are kept, each once a day, and reported
 * to the welfare server; those the server did not take stay for the next report, also after a
 * restart.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskMgrTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // this test's own settings, not those an earlier test left in the helper
        SPHelper.instance = null;
        resetTaskMgr();
        server = new MockWebServer();
        server.start();
        // the app's own setting that points it at another server
        RuntimeEnvironment.getApplication().getSharedPreferences(EnvConfig.prefsName, Context.MODE_PRIVATE).edit()
                .putString(EnvConfig.customHostKey, server.url("").toString().replaceAll("/$", "")).commit();
        EnvConfig.initEnv(false);
        URL.initUrls();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        RuntimeEnvironment.getApplication().getSharedPreferences(EnvConfig.prefsName, Context.MODE_PRIVATE).edit()
                .clear().commit();
        EnvConfig.customHost = "";
        EnvConfig.initEnv(false);
        URL.initUrls();
        resetTaskMgr();
    }

    /** A new process. */
    private static void resetTaskMgr() throws Exception {
        Field field = TaskMgr.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private RecordedRequest takeRequest() throws InterruptedException {
        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull("no report was sent", request);
        return request;
    }

    private static String taskIds(RecordedRequest request) {
        return Uri.parse(request.getRequestUrl().toString()).getQueryParameter("task_ids");
    }

    /** Runs the main looper until the report's answer has been taken in. */
    private static void waitForPending(String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline
                && !expected.equals(SPHelper.getInstance().getString("task_mgr_pending", ""))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(expected, SPHelper.getInstance().getString("task_mgr_pending", ""));
    }

    @Test
    public void doneTasksAreReportedOnceAndForgottenWhenTaken() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}"));
        TaskMgr.getInstance().addFeatureTask(13);
        TaskMgr.getInstance().addFeatureTask(5);
        TaskMgr.getInstance().addFeatureTask(13);

        TaskMgr.getInstance().uploadTasks();

        RecordedRequest first = takeRequest();
        assertEquals("/welfare_api/client/task/done", first.getRequestUrl().encodedPath());
        assertEquals("13,5", taskIds(first));
        waitForPending("");

        // a task already done today is not counted again; a new one is
        TaskMgr.getInstance().addFeatureTask(13);
        TaskMgr.getInstance().addFeatureTask(7);
        TaskMgr.getInstance().uploadTasks();
        assertEquals("7", taskIds(takeRequest()));
    }

    @Test
    public void tasksTheServerRefusedAreReportedAgainAfterRestart() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":1,\"msg\":\"busy\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        TaskMgr.getInstance().addFeatureTask(13);
        TaskMgr.getInstance().uploadTasks();
        assertEquals("13", taskIds(takeRequest()));
        waitForUploadEnd();

        TaskMgr.getInstance().uploadTasks();
        assertEquals("13", taskIds(takeRequest()));
        waitForUploadEnd();

        resetTaskMgr();
        TaskMgr.getInstance().uploadTasks();
        assertEquals("13", taskIds(takeRequest()));
        waitForPending("");
    }

    /** Runs the main looper until the manager takes a new report. */
    private void waitForUploadEnd() throws Exception {
        Field uploading = TaskMgr.class.getDeclaredField("mUploading");
        uploading.setAccessible(true);
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && (Boolean) uploading.get(TaskMgr.getInstance())) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
