package com.torbedor.iReader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import app.util2.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The pinyin that the shelf's search (the search plugin, through PluginRely.searchLocalBook)
 * reads: a Chinese book imported from 导入本地书 is found by its pinyin, and a folder made on the
 * shelf has its name's pinyin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfSearchTest {

    private ActivityBookShelf shelf;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        ActivityController<? extends Activity> controller = AppHost.startToShelf();
        shelf = (ActivityBookShelf) controller.get();
        shelf.mainTabFragment.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** Puts the books (over the page's 1 KB) into the phone's 下载 folder and adds them on 导入本地书. */
    private void importBooks(String... names) throws Exception {
        File dir = new File(StorageUtil.getSdCardPath(), "下载");
        dir.mkdirs();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
                out.write("第一章 开始\n".getBytes("UTF-8"));
                for (int i = 0; i < 40; i++) {
                    out.write("这是第一章的文字，一行又一行。\n".getBytes("UTF-8"));
                }
            }
        }
        View page = shelf.getWindow().getDecorView();
        assertTrue(AppHost.tap(page, shelf.getString(R.string.bookshelf_add_local_book)));
        AppHost.await(() -> AppHost.texts(page).contains(names[names.length - 1] + ".txt"));
        ListView list = find(page, ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String name : names) {
                if (AppHost.texts(list.getChildAt(i)).contains("[" + name + ".txt]")) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
        }
        assertTrue(AppHost.texts(page), AppHost.tap(page, "加入书架(" + names.length + ")"));
        AppHost.await(() -> AppHost.texts(page).contains("已导入"));
        shelf.onBackPressed();
        AppHost.settle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aChineseBookIsFoundByItsPinyin() throws Exception {
        importBooks("三国演义", "Moby Dick");
        LocalSearchBookInfo[] found = PluginRely.searchLocalBook("sanguo");
        assertNotNull(found);
        assertEquals(1, found.length);
        assertEquals("三国演义", found[0].mBookName);
    }

    @Test
    public void aFolderMadeOnTheShelfHasItsPinyin() throws Exception {
        importBooks("三国演义", "Moby Dick");
        // a long press lifts the first book; the finger moves onto the second's cover, stays, lifts
        ViewGridBookShelf grid = find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class);
        View from = grid.getChildAt(0);
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationInWindow(a);
        grid.getChildAt(1).getLocationInWindow(b);
        float x = a[0] + from.getWidth() / 2f;
        float y = a[1] + from.getHeight() / 4f;
        View window = shelf.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 400));
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            x = i > 10 ? x : x + (b[0] - a[0]) / 10f;
            y = i > 10 ? y : y + (b[1] - a[1] + from.getHeight() / 12f) / 10f;
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
        // the folder row's full pinyin, where updateFolderPinyin looks for it
        try (Cursor folders = DBAdapter.getInstance().queryAllShelfFolder()) {
            assertTrue(folders.moveToNext());
            assertEquals(shelf.getString(R.string.bksh_folder) + 1, folders.getString(folders.getColumnIndex("shelfItemClass")));
            assertEquals("fenlei1", folders.getString(folders.getColumnIndex("item_ext_txt1")));
        }
    }
}
