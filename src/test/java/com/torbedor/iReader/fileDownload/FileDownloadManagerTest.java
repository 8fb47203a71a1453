package com.torbedor.iReader.fileDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The app's download manager as the plugin, font and update screens use it: add a file, start it,
 * follow it through the current screen's messages and the download broadcasts, find its record
 * again after a restart; apks one at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadManagerTest {

    private MockWebServer server;
    private final List<Message> messages = new ArrayList<>();
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private final ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(new Intent(intent));
        }
    };

    @Before
    public void setUp() throws Exception {
        resetManager();
        server = new MockWebServer();
        server.start();
        APP.setCurrHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        ActionManager.registerBroadcastReceiver(receiver, new IntentFilter("action_plugin_download"));
    }

    @After
    public void tearDown() throws Exception {
        ActionManager.unregisterBroadcastReceiver(receiver);
        APP.setCurrHandler(null);
        server.shutdown();
        resetManager();
    }

    /** A new process: the manager is made again from its records. */
    private static void resetManager() throws Exception {
        Field field = FileDownloadManager.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * seed + 3);
        }
        return data;
    }

    private FileDownloadInfor info(int type, String fileName) {
        return new FileDownloadInfor(type, FileDownloadConfig.getDownloadFullPath(fileName),
                server.url("/market/" + fileName).toString(), "", fileName, "70K", 1.0, "show " + fileName, true);
    }

    /**
     * Runs the main looper until the download's status is one of the given and broadcast (the
     * download's thread broadcasts after it sets the status; a failure, -1, is broadcast as the
     * error, with actionSuccess false, and also by the change that start() reports, which may
     * come before or after it), or fails.
     */
    private void waitForStatus(FileDownload task, int... statuses) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int status : statuses) {
                if (task.mDownloadInfo.downloadStatus == status && !broadcasts.isEmpty()
                        && lastBroadcast().getIntExtra("status", 0) == status && broadcastAsEnd(status)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("status stayed " + task.mDownloadInfo.downloadStatus);
    }

    /**
     * Whether a broadcast carries the status as the download's end: a failure for -1, else a
     * success.
     */
    private boolean broadcastAsEnd(int status) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (intent.getIntExtra("status", 0) == status
                        && intent.getBooleanExtra("actionSuccess", true) == (status != -1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Intent lastBroadcast() {
        assertFalse("no download broadcast", broadcasts.isEmpty());
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void startedFileIsDownloadedReportedAndKeptAcrossRestart() throws Exception {
        byte[] content = bytes(70 * 1024, 13);
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        FileDownloadInfor infor = info(4, "plugin_test.zip");
        String path = infor.getFilePath();

        FileDownloadManager.getInstance().add(infor);
        FileDownloadManager.getInstance().start(path);
        FileDownload task = FileDownloadManager.getInstance().getTask(path);
        waitForStatus(task, 4, -1);

        assertEquals(4, task.mDownloadInfo.downloadStatus);
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
        // progress went to the current screen as messages carrying the file
        boolean progress = false;
        for (Message msg : messages) {
            progress |= msg.what == 99999 && msg.obj == infor;
        }
        assertTrue("no progress message", progress);
        Intent end = lastBroadcast();
        assertEquals("plugin_test.zip", end.getStringExtra("pluginId"));
        assertEquals(4, end.getIntExtra("status", 0));
        assertTrue(end.getBooleanExtra("actionSuccess", false));
        assertEquals(content.length, end.getIntExtra("totalSize", 0));

        resetManager();
        FileDownload kept = FileDownloadManager.getInstance().getTask(path);
        assertNotNull("the record is read back", kept);
        assertEquals(4, kept.mDownloadInfo.downloadStatus);
        assertEquals(4, kept.mFileProperty.mType);
        assertEquals("show plugin_test.zip", kept.mFileProperty.mShowName);
        assertEquals(1, FileDownloadManager.getInstance().getFilePropertys(4).size());
    }

    @Test
    public void failedDownloadIsReportedAsError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        FileDownloadInfor infor = info(4, "plugin_broken.zip");
        String path = infor.getFilePath();

        FileDownloadManager.getInstance().add(infor);
        FileDownloadManager.getInstance().start(path);
        FileDownload task = FileDownloadManager.getInstance().getTask(path);
        waitForStatus(task, 4, -1);

        assertEquals(-1, task.mDownloadInfo.downloadStatus);
        assertFalse(new File(path).exists());
        boolean errorMessage = false;
        for (Message msg : messages) {
            errorMessage |= msg.what == 910036;
        }
        assertTrue("the screen hears of the failure", errorMessage);
        assertTrue("the failure is broadcast", broadcastAsEnd(-1));
    }

    @Test
    public void apksDownloadOneAtATime() throws Exception {
        final byte[] first = bytes(20 * 1024, 5);
        final byte[] second = bytes(30 * 1024, 7);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> order = new ArrayList<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String requestPath = request.getPath();
                synchronized (order) {
                    order.add(requestPath.substring(0, requestPath.indexOf('?') < 0 ? requestPath.length() : requestPath.indexOf('?')));
                }
                if (requestPath.startsWith("/market/first.apk")) {
                    release.await(20, TimeUnit.SECONDS);
                    return new MockResponse().setBody(new Buffer().write(first));
                }
                return new MockResponse().setBody(new Buffer().write(second));
            }
        });
        FileDownloadManager manager = FileDownloadManager.getInstance();
        FileDownloadInfor a = info(6, "first.apk");
        FileDownloadInfor b = info(6, "second.apk");
        manager.add(a);
        manager.add(b);

        manager.start(a.getFilePath());
        manager.start(b.getFilePath());
        FileDownload taskA = manager.getTask(a.getFilePath());
        FileDownload taskB = manager.getTask(b.getFilePath());
        assertEquals(1, taskA.mDownloadInfo.downloadStatus);
        assertEquals("the second apk waits", 3, taskB.mDownloadInfo.downloadStatus);

        release.countDown();
        waitForStatus(taskB, 4, -1);

        assertEquals(4, taskA.mDownloadInfo.downloadStatus);
        assertEquals(4, taskB.mDownloadInfo.downloadStatus);
        assertArrayEquals(second, Files.readAllBytes(new File(b.getFilePath()).toPath()));
        synchronized (order) {
            assertEquals(2, order.size());
            assertEquals("/market/first.apk", order.get(0));
            assertEquals("/market/second.apk", order.get(1));
        }
    }
}
