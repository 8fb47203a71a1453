package app.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torbedor.aac.player.AacPlayer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.vellelor.cata.bkyd.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import app.core.EnvConfig;
import app.voice.download.DownloadMigrator;
import audio.fee.DownloadTask2;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Playing a chapter of an audio book as the listening screen asks for it: a stored chapter whose
 * token is stored plays from its file without asking the server; a stored chapter the server
 * refuses a token for is not played and the screen hears it is locked; without a network a
 * chapter that is not stored is not played; the free part of a priced chapter plays, and at its
 * end the chapter is locked; a seek made after a pause let the player go is where it plays on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayManagerTest {

    private static final int BOOK = 5021;
    private static final int CHAPTER = 3;

    private MockWebServer server;
    private final Recorder recorder = new Recorder();
    private final OrderRecorder order = new OrderRecorder();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(EnvConfig.prefsName, Context.MODE_PRIVATE).edit()
                .putString(EnvConfig.customHostKey, server.url("").toString().replaceAll("/$", "")).commit();
        EnvConfig.initEnv(false);
        URL.initUrls();
        AudioPlayManager.instance = null;
        AudioPlayManager.getInstance().addListener(recorder);
        AudioPlayManager.getInstance().setListener(order);
    }

    @After
    public void tearDown() throws Exception {
        AudioPlayManager.getInstance().stop();
        AudioPlayManager.instance = null;
        server.shutdown();
        RuntimeEnvironment.getApplication().getSharedPreferences(EnvConfig.prefsName, Context.MODE_PRIVATE).edit()
                .clear().commit();
        EnvConfig.customHost = "";
        EnvConfig.initEnv(false);
        URL.initUrls();
        DeviceInfor.setNetType(DeviceInfor.getNetTypeImmediately(RuntimeEnvironment.getApplication()));
    }

    static class Recorder extends AbstractPlaybackListener {
        ChapterBean readyChapter;
        String readyToken;
        int errorChapter;

        @Override
        public void loadPlayTaskerFinish(ChapterBean chapter, String token) {
            readyChapter = chapter;
            readyToken = token;
        }

        @Override
        public void onMediaError(int bookId, int chapterId, Exception ex) {
            errorChapter = chapterId;
        }
    }

    static class OrderRecorder extends ChapterOrderListener {
        ChapterBean ready;
        ChapterBean locked;
        ChapterBean orderAsked;
        ChapterBean preview;
        boolean stopped;

        @Override public void onRetry() { }
        @Override public void onChapterPaid(ChapterBean chapter) { }
        @Override public void onOrderRequired(DownloadTask2 task, ChapterBean chapter) { orderAsked = chapter; }
        @Override public void onLoginRequired(DownloadTask2 task, ChapterBean chapter) { orderAsked = chapter; }
        @Override public void onPayRequired(DownloadTask2 task, ChapterBean chapter) { orderAsked = chapter; }
        @Override public void onDismiss() { }
        @Override public void onLoginCancel() { }
        @Override public void onChapterReady(ChapterBean chapter) { ready = chapter; }
        @Override public boolean checkPlayable(int feeType, int bookId, int chapterId) { return false; }
        @Override public void onChapterFree(ChapterBean chapter) { }
        @Override public void onChapterLocked(ChapterBean chapter) { locked = chapter; }
        @Override public void onStatusChanged(int event) { }
        @Override public void onPlayStop() { stopped = true; }
        @Override public void onProgressUpdate(int vClubId, int positon) { }
        @Override public void onChapterPreview(ChapterBean chapter) { preview = chapter; }
        @Override public void onSuccess(int bookId, int chapterId) { }
        @Override public void onFail(int bookId, int chapterId) { }
    }

    private static ChapterBean chapter() {
        ChapterBean chapter = new ChapterBean();
        chapter.mType = 26;
        chapter.mBookId = BOOK;
        chapter.mChapterId = CHAPTER;
        chapter.mBookName = "Listening book";
        chapter.mChapterName = "Chapter 3";
        return chapter;
    }

    /** The chapter's downloaded file where the app keeps it. */
    private static String storeChapterFile() throws Exception {
        String path = DownloadMigrator.getInstance().getPathManager(26).getChapterFilePath(String.valueOf(BOOK), CHAPTER);
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        out.write(new byte[4096]);
        out.close();
        return path;
    }

    @Test
    public void storedChapterWithStoredTokenPlaysFromItsFile() throws Exception {
        String path = storeChapterFile();
        AlbumAssetBean asset = new AlbumAssetBean();
        asset.mAlbumId = BOOK;
        asset.mAudioId = CHAPTER;
        asset.mType = 26;
        asset.mToken = "stored-token";
        asset.mTokenType = "1";
        DownloadMigrator.getInstance().getFileManager(26).saveAlbumAsset(asset);
        ChapterBean chapter = chapter();

        AudioPlayManager.getInstance().playChapterNow(chapter);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(chapter, order.ready);
        assertSame(chapter, recorder.readyChapter);
        assertEquals("stored-token", recorder.readyToken);
        assertEquals(path, chapter.mFilePath);
        assertSame(chapter, AudioPlayManager.getInstance().getCurrentChapter());
        assertEquals("the server is not asked", 0, server.getRequestCount());
    }

    @Test
    public void storedChapterWhoseTokenIsRefusedIsLocked() throws Exception {
        storeChapterFile();
        server.enqueue(new MockResponse().setBody(
                "{\"code\":30001,\"msg\":\"Buy the chapter to listen\",\"body\":{\"vipStatus\":0}}"));
        ChapterBean chapter = chapter();

        AudioPlayManager.getInstance().playChapterNow(chapter);

        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull("the token is asked for", request);
        assertEquals("Voice.BatchFee", request.getRequestUrl().queryParameter("ca"));
        assertEquals(String.valueOf(BOOK), request.getRequestUrl().queryParameter("id"));
        long deadline = System.currentTimeMillis() + 20000;
        while (order.locked == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(chapter, order.locked);
        assertNull("nothing plays", order.ready);
        assertNull(recorder.readyChapter);
        assertEquals(CHAPTER, recorder.errorChapter);
        assertTrue(order.stopped);
        assertEquals("Buy the chapter to listen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedChapterRefusedForLoginWithoutBodyAsksToLogIn() throws Exception {
        storeChapterFile();
        server.enqueue(new MockResponse().setBody("{\"code\":50000,\"msg\":\"Log in to listen\"}"));
        ChapterBean chapter = chapter();

        AudioPlayManager.getInstance().playChapterNow(chapter);

        assertNotNull("the token is asked for", server.takeRequest(20, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 20000;
        while (order.orderAsked == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(chapter, order.orderAsked);
        assertNull("nothing plays", order.ready);
        assertEquals("Log in to listen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freePreviewOfAPaidChapterPlaysThenTheChapterIsLocked() throws Exception {
        DeviceInfor.setNetType(DeviceInfor.NET_TYPE_WIFI);
        String preview = server.url("/preview.aac").toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(30000, 0));
        server.enqueue(new MockResponse().setBody("{\"code\":30001,\"msg\":\"Buy the chapter\",\"body\":{\"isPreview\":\"Y\","
                + "\"preAudioUrl\":\"" + preview + "\",\"audioDuration\":600,\"preAudioDuration\":30}}"));
        ChapterBean chapter = chapter();

        AudioPlayManager.getInstance().playChapterNow(chapter);

        assertNotNull("the fee is asked for", server.takeRequest(20, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 20000;
        while (order.preview == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame("the free part plays", chapter, order.preview);
        shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.SECONDS);
        assertSame("its end plays the guide and locks the chapter", chapter, order.locked);
    }

    @Test
    public void chapterNotStoredIsNotPlayedWithoutNetwork() throws Exception {
        DeviceInfor.setNetType(-1);
        ChapterBean chapter = chapter();

        AudioPlayManager.getInstance().playChapterNow(chapter);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CHAPTER, recorder.errorChapter);
        assertTrue(order.stopped);
        assertNull(order.ready);
        assertNull(order.orderAsked);
        assertEquals(APP.getString(R.string.online_net_error_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void seekWhileTheDecoderIsReleasedOnPauseIsKept() throws Exception {
        String path = storeChapterFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(100000, 0));
        final int[] position = {-1};
        AacPlayer player = new AacPlayer();
        player.setOnProgressListener(new AacPlayer.OnProgressListener() {
            @Override
            public void onPlayPositionChange(AacPlayer p, int pos) {
                position[0] = pos;
            }
        });
        player.setPauseDelay(1000);
        player.setDataSource(path, null);
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        player.pauseDelay();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        player.seekTo(0.5f);
        player.start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(50000, position[0]);
        player.stop();
    }
}
