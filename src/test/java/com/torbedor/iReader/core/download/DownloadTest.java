package com.torbedor.iReader.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Download, the transfer under every download of the app: a file from the local server to the
 * given path, progress and the end told to its listeners, a broken transfer taken up again.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final int SIZE = 100 * 1024;

    private MockWebServer server;
    private byte[] content;
    private File target;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
        content = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            content[i] = (byte) (i * 31 + 7);
        }
        target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl/book.zip");
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Records what the download tells its listeners and waits for its end. */
    static class Recorder implements Download.DownloadListener {
        final List<int[]> progress = new ArrayList<>();
        volatile boolean finished;
        volatile String error;
        CountDownLatch done = new CountDownLatch(1);

        @Override
        public synchronized void onProgress(DOWNLOAD_INFO info) {
            progress.add(new int[]{info.fileCurrSize, info.fileTotalSize});
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinish() {
            finished = true;
            done.countDown();
        }

        @Override
        public void onError(String errorMsg) {
            error = errorMsg;
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue("download did not end", done.await(20, TimeUnit.SECONDS));
        }

        void reset() {
            done = new CountDownLatch(1);
            progress.clear();
            finished = false;
            error = null;
        }
    }

    private Download newDownload(Recorder recorder) {
        Download download = new Download();
        download.init(server.url("/files/book.zip").toString(), target.getPath(), 0, true);
        download.addDownloadListener(recorder);
        return download;
    }

    @Test
    public void downloadsToThePathReportingProgressAndFinish() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        Recorder recorder = new Recorder();
        Download download = newDownload(recorder);

        download.start();
        recorder.await();

        assertNull(recorder.error);
        assertTrue(recorder.finished);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertFalse("the temporary file is moved into place",
                new File(DOWNLOAD_INFO.createTmpPathName(target.getPath())).exists());
        assertEquals(4, download.mDownloadInfo.downloadStatus);
        assertEquals(1.0, download.mDownloadInfo.mPercentage, 0.0001);
        // the total first, then received bytes along the way, the last one the whole file
        assertTrue(recorder.progress.size() >= 3);
        assertArrayEquals(new int[]{0, SIZE}, recorder.progress.get(0));
        assertArrayEquals(new int[]{SIZE, SIZE}, recorder.progress.get(recorder.progress.size() - 1));
        assertFalse(download.isRunning());
    }

    @Test
    public void failedResponseReportsErrorAndWritesNoFile() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        Recorder recorder = new Recorder();
        Download download = newDownload(recorder);
        download.setFileType("cap");

        download.start();
        recorder.await();

        assertFalse(recorder.finished);
        assertTrue(recorder.error, recorder.error.startsWith("cap: "));
        assertTrue(recorder.error, recorder.error.contains("404"));
        assertEquals(-1, download.mDownloadInfo.downloadStatus);
        assertFalse(target.exists());
        assertFalse(download.isRunning());
    }

    @Test
    public void brokenTransferErrsThenResumesWhereItStopped() throws Exception {
        final List<String> ranges = new ArrayList<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                ranges.add(range);
                if (range == null) {
                    // the connection drops halfway through the body
                    return new MockResponse().setBody(new Buffer().write(content))
                            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE)
                        .setBody(new Buffer().write(Arrays.copyOfRange(content, from, SIZE)));
            }
        });
        Recorder recorder = new Recorder();
        Download download = newDownload(recorder);

        download.start();
        recorder.await();
        assertFalse(recorder.finished);
        assertEquals(-1, download.mDownloadInfo.downloadStatus);
        File tmp = new File(DOWNLOAD_INFO.createTmpPathName(target.getPath()));
        long kept = tmp.length();
        assertTrue("the received part is kept: " + kept, kept > 0 && kept < SIZE);
        assertFalse(target.exists());

        recorder.reset();
        download.start();
        recorder.await();

        assertNull(recorder.error);
        assertEquals(Arrays.asList(null, "bytes=" + kept + "-"), ranges);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals(4, download.mDownloadInfo.downloadStatus);
    }

    @Test
    public void serverIgnoringTheRangeRewritesTheWholeFile() throws Exception {
        // a part from an earlier run, which the server's full answer replaces
        File tmp = new File(DOWNLOAD_INFO.createTmpPathName(target.getPath()));
        tmp.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(tmp);
        out.write(new byte[5000]);
        out.close();
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        Recorder recorder = new Recorder();
        Download download = newDownload(recorder);

        download.start();
        recorder.await();

        assertEquals("bytes=5000-", server.takeRequest().getHeader("Range"));
        assertNull(recorder.error);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }
}
