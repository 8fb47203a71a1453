package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.vellelor.iReader.AppHost;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Another program hands the app something to open, after the start to the shelf: a file manager
 * a .txt in Download/, a page a link in the app's own scheme. The intents are resolved through
 * the package manager, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpenWithTest {

    private ActivityController<? extends Activity> shelf;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        shelf = AppHost.startToShelf();
        // the new-user book picker that the shelf starts over itself is another job: left unopened
        while (shadowOf(shelf.get()).getNextStartedActivity() != null) {
        }
        ((ActivityBookShelf) shelf.get()).mainTabFragment.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** The app's activity the system picks for the intent; the other program goes behind. */
    private ActivityController<? extends Activity> send(Intent intent) throws Exception {
        ResolveInfo info = shelf.get().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        if (!shelf.get().isDestroyed()) {
            shelf.pause().stop();
        }
        return AppHost.start(intent);
    }

    @Test
    public void txtInDownloadOpensInTheReaderAndBackShowsItOnTheShelf() throws Exception {
        // shared storage is mounted, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File book = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "下载的书.txt");
        book.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("第一章 开始\n这是下载的书的第一段。\n".getBytes("UTF-8"));
        }
        // the user has allowed the app the phone's storage in the system's settings
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<? extends Activity> route = send(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain"));
        ActivityController<? extends Activity> reader = AppHost.next(route);
        String page = ReaderJobsTest.drawn((Activity_BookBrowser_TXT) reader.get());
        assertTrue(page, page.contains("这是下载的书的第一段"));

        reader.get().onBackPressed();
        AppHost.settle();
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();
        shelf.restart().resume();
        AppHost.settle();
        assertEquals("下载的书", DBAdapter.getInstance().queryBook(book.getAbsolutePath()).mName);
        String drawn = ReaderOpensTxtTest.drawn(shelf.get().getWindow().getDecorView());
        assertTrue(drawn, drawn.contains("下载的书"));
    }

    @Test
    public void linkInTheAppsSchemeOpensItsPage() throws Exception {
        // the user has left the app with back, so the link starts it again
        shelf.pause().stop().destroy();
        String url = AppHost.server.base() + "/page";
        ActivityController<? extends Activity> welcome = send(new Intent(Intent.ACTION_VIEW,
                Uri.parse("ireader://open/openurl?url=" + Uri.encode(url))));
        assertTrue(((WelcomeActivity) welcome.get()).isSchemeJump);
        ActivityController<? extends Activity> page = AppHost.next(welcome);
        assertEquals(ActivityOnline.class, page.get().getClass());
        assertEquals(url, page.get().getIntent().getStringExtra("url"));
    }

    @Test
    public void bookLinkInTheAppsSchemeOpensTheBook() throws Exception {
        // a page's link to a catalogue book not on the shelf: the app asks the server how to open it
        ActivityController<? extends Activity> welcome = send(new Intent(Intent.ACTION_VIEW,
                Uri.parse("ireader://book/readbook?bookid=1002")));
        Activity main = AppHost.next(welcome).get();
        Intent[] reader = new Intent[1];
        assertTrue(AppHost.await(() -> {
            Intent intent = shadowOf(main).getNextStartedActivity();
            reader[0] = intent != null && intent.hasExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH) ? intent : reader[0];
            return reader[0] != null;
        }));
        BookBrowserFragment fragment = ((Activity_BookBrowser_TXT) AppHost.start(reader[0]).get()).mBrowserFragment;
        AppHost.settle();
        assertEquals("第一章 旧信", fragment.layoutCore.getChapterNameCur());
    }
}
