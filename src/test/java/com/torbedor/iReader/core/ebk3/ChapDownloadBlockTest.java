package com.torbedor.iReader.core.ebk3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A block chapter download from the server stand-in, told to its listener: a chapter the server
 * sends is appended to the book (its header fetched first when the book is not there yet) and ends
 * in success; one it refuses ends in failure.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChapDownloadBlockTest {

    private final List<String> told = new CopyOnWriteArrayList<>();

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        new File(PATH.getBookDir(), "1002.ebk3").delete();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    private ChapDownload_Block download(int bookID, int chapter) {
        String url = URL.appendURLParam(URL.URL_CHAP_BASE + "/zybook3/app/app.php?ca=Chap.Download&bid=" + bookID + "&cp=" + chapter);
        File book = new File(PATH.getBookDir(), bookID + ".ebk3");
        ChapDownload_Block download = new ChapDownload_Block(url, book.getAbsolutePath(),
                new File(PATH.getBookDir(), bookID + "_" + chapter + ".cap").getAbsolutePath(), bookID, chapter);
        download.setListener(new app.velvalor.DownloadListener() {
            @Override
            public void onSuccess() {
                told.add("success");
            }

            @Override
            public void onFailure() {
                told.add("failure");
            }

            @Override
            public void onCancel() {
                told.add("cancel");
            }
        });
        return download;
    }

    @Test
    public void aChapterAppendedToANewBookEndsInSuccess() throws Exception {
        download(1002, 1).start();
        assertTrue(AppHost.await(() -> told.contains("success") || told.contains("failure")));
        assertTrue(told.toString(), told.contains("success"));
        assertFalse(told.toString(), told.contains("failure"));
    }

    @Test
    public void aChapterAppendedToABookAlreadyThereEndsInSuccess() throws Exception {
        download(1002, 1).start();
        assertTrue(AppHost.await(() -> told.contains("success")));
        told.clear();
        download(1002, 2).start();
        assertTrue(told.toString(), AppHost.await(() -> told.contains("success") || told.contains("failure")));
        assertTrue(told.toString(), told.contains("success"));
    }

    @Test
    public void aChapterTheServerRefusesEndsInFailure() throws Exception {
        // 1002's third chapter is priced and not bought
        download(1002, 3).start();
        assertTrue(AppHost.await(() -> told.contains("success") || told.contains("failure")));
        assertTrue(told.toString(), told.contains("failure"));
        assertFalse(told.toString(), told.contains("success"));
    }
}
