package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.chm.reader.BaseBookReader;
import zalverel.bookshelf.DeepLinkRouter;

/** A local .txt opened the way the app opens a local file is read, drawn and paged. */
@RunWith(RobolectricTestRunner.class)
public class ReaderOpensTxtTest {

    /** Keeps the text a view draws, one call a line. */
    static class TextCanvas extends Canvas {
        final StringBuilder text = new StringBuilder();

        TextCanvas(View view) {
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String s, int start, int end, float x, float y, Paint paint) {
            text.append(s, start, end).append('\n');
        }

        @Override
        public void drawText(String s, float x, float y, Paint paint) {
            text.append(s).append('\n');
        }
    }

    static String drawn(View view) {
        TextCanvas canvas = new TextCanvas(view);
        view.draw(canvas);
        return canvas.text.toString();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void opensTxtDrawsFirstPageAndTurnsPage() throws Exception {
        File book = new File(PATH.getBookDir(), "两章.txt");
        StringBuilder text = new StringBuilder("第一章 开始\n");
        for (int i = 0; i < 40; i++) {
            text.append("这是第一章里的第").append(i).append("段文字。\n");
        }
        text.append("第二章 继续\n");
        for (int i = 0; i < 40; i++) {
            text.append("这是第二章里的第").append(i).append("段文字。\n");
        }
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write(text.toString().getBytes("UTF-8"));
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DeepLinkRouter.openLocalFile(host, book.getAbsolutePath());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), intent.getComponent().getClassName());

        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        settle();
        BookBrowserFragment fragment = reader.mBrowserFragment;
        BaseBookReader controller = fragment.bookController;
        assertTrue(controller.isBookOpened());
        assertEquals(2, fragment.layoutCore.getCatalogCount());
        assertEquals(0, controller.getCurrentChapterIndex());
        assertEquals(0, fragment.layoutCore.getPageIndexCur());
        String firstPosition = controller.getCurrentPosition();
        String page1 = drawn(reader.getWindow().getDecorView());
        assertTrue(page1, page1.contains("第一章 开始") && page1.contains("这是第一章里的第0段"));

        // A tap on the right third of the page turns to the next page.
        View page = fragment.bookView;
        float x = page.getWidth() * 0.9f;
        float y = page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        assertEquals(1, fragment.layoutCore.getPageIndexCur());
        assertEquals(0, controller.getCurrentChapterIndex());
        assertTrue(core.comparePosition(controller.getCurrentPosition(), firstPosition) > 0);
        String page2 = drawn(reader.getWindow().getDecorView());
        assertFalse(page2, page2.contains("第0段"));
        assertTrue(page2, page2.contains("这是第一章里的第"));
    }
}
