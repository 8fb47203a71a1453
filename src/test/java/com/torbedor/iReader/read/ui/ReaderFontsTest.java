package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.FontManager;
import app.util2.FontFileUtils;

import server.AppServer;

/**
 * The reader's font list shows the server's fonts, each button with its status: one is
 * downloaded from the list and, tapped again, the page is drawn with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderFontsTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /**
     * Opens the font list from the reader's setting menu, as a user does, and waits for the
     * server's fonts.
     */
    private static void openFontList(ActivityController<Activity_BookBrowser_TXT> reader) throws Exception {
        ReaderJobsTest.tapPage(reader.get().mBrowserFragment, 0.5f);
        ReaderJobsTest.tap(reader.get(), reader.get().getString(R.string.setting));
        ReaderJobsTest.click(reader.get().findViewById(R.id.goto_font_textview));
        assertTrue(AppHost.await(() -> ReaderJobsTest.find(reader.get().getWindow().getDecorView(), "Arvo-Regular") != null));
    }

    private static Bitmap pixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aServerFontDownloadsFromTheListAndThePageIsDrawnWithIt() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        BookBrowserFragment fragment = reader.get().mBrowserFragment;
        Bitmap before = pixels(fragment.bookView);
        openFontList(reader);
        AppHost.shot(reader.get(), "reader-fonts");

        File font = new File(FontFileUtils.getFontPath("Arvo-Regular.ttf"));
        ReaderJobsTest.tap(reader.get(), "Arvo-Regular");
        AppHost.await(font::isFile);
        assertEquals(new File(AppServer.DATA, "fonts/" + font.getName()).length(), font.length());

        ReaderJobsTest.tap(reader.get(), "Arvo-Regular");
        String family = ConfigMgr.getInstance().getReadConfig().mFontFamily;
        assertEquals(FontFileUtils.getFontPath(font.getName()), FontManager.getInstance().copyFonts(0).get(family));
        reader.get().findViewById(R.id.iv_close).performClick();
        AppHost.settle();
        assertFalse(before.sameAs(pixels(fragment.bookView)));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    @Test
    public void aServerFontsButtonShowsItsStatus() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        openFontList(reader);
        View row = (View) ReaderJobsTest.find(reader.get().getWindow().getDecorView(), "Arvo-Regular").getParent().getParent();
        View button = row.findViewById(R.id.tv_download_item_Status);
        List<String> drawn = new ArrayList<>();
        button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        assertTrue(drawn.toString(), drawn.contains(reader.get().getString(R.string.skin_download_now)));
    }

    @Test
    public void theEnglishFontTabOpensItsPage() throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = ReaderJobsTest.open(ReaderJobsTest.book());
        openFontList(reader);
        View page = ReaderJobsTest.find(reader.get().getWindow().getDecorView(), "Arvo-Regular");
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        ViewPager pager = (ViewPager) page.getParent();

        ReaderJobsTest.tap(reader.get(), reader.get().getString(R.string.font_en));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }
}
