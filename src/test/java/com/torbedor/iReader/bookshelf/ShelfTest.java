package com.torbedor.iReader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.bookshelf.ui2.ViewGridFolder;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookOldActivity;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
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
import java.util.ArrayList;
import java.util.List;

/**
 * The bookshelf tab as a user runs it after the start: a book file on the phone imported through
 * the local books page lands on the shelf with its name, a tap opens it in the reader, and a long
 * press with the edit bar's delete takes it off the shelf. The title bar opens the local books page
 * and the more sheet (share, sort, home-screen shortcut); the edit bar picks all; a book dragged
 * onto another makes a folder, which a tap opens and whose books open in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfTest {

    private ActivityController<? extends Activity> shelfController;
    private ActivityBookShelf shelf;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        ActivityController<? extends Activity> welcome = AppHost.launch();
        AppHost.confirmAgreement(welcome.get());
        shelfController = AppHost.next(welcome);
        shelf = (ActivityBookShelf) shelfController.get();
        shelf.mainTabFragment.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** Writes a .txt into the phone's book folder and imports it on the local books page. */
    private File importBook(String name) throws Exception {
        File book = new File(PATH.getBookDir(), name + ".txt");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("第一章 开始\n这是第一章的文字。\n".getBytes("UTF-8"));
        }
        // the local books page at the book's folder, as the book details over the shelf open it
        Bundle args = new Bundle();
        args.putInt("tab", 1);
        args.putString("Path", book.getAbsolutePath());
        LocalBookFragment page = new LocalBookFragment();
        shelf.getCoverFragmentManager().startFragment(page, args);
        AppHost.settle();
        ListView list = firstOf(page.getView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(book.getName())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        assertTrue(AppHost.tap(page.getView(), "加入书架(1)"));
        AppHost.await(() -> AppHost.texts(page.getView()).contains("已导入"));
        shelf.getCoverFragmentManager().finishFragment(page);
        AppHost.settle();
        return book;
    }

    private static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstOf(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ViewGridBookShelf grid() {
        return firstOf(shelf.getWindow().getDecorView(), ViewGridBookShelf.class);
    }

    /** A finger on the view's cover for holdMs, then lifted, as the window gets it. */
    private void touch(View view, long holdMs) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 4f;
        View window = shelf.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
    }

    /** A long press lifts from; the finger moves onto onto's cover, stays, lifts (a folder of the two). */
    private void drag(View from, View onto) {
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationInWindow(a);
        onto.getLocationInWindow(b);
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
    }

    /** The names of the books the shelf shows. */
    private List<String> shelfNames() {
        List<String> names = new ArrayList<>();
        ViewGridBookShelf grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            BookImageView cell = (BookImageView) grid.getChildAt(i);
            if (cell.getVisibility() == View.VISIBLE && cell.getBookHolder(0) != null) {
                names.add(cell.getBookHolder(0).bookName);
            }
        }
        return names;
    }

    /** Taps the title bar's "more" and then the sheet's entry with that text; false if it is off. */
    private boolean tapMore(int entry) {
        assertTrue(AppHost.tap(shelf.getWindow().getDecorView(), shelf.getString(R.string.bookshelf_more)));
        AppHost.settle();
        for (Dialog dialog : AppHost.dialogs()) {
            View decor = dialog.getWindow().getDecorView();
            if (AppHost.texts(decor).contains(shelf.getString(entry))) {
                View text = firstText(decor, shelf.getString(entry));
                View item = (View) text.getParent();
                boolean on = item.isEnabled();
                // past the app's quick-click guard (wall clock), as a user's second tap comes
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Util.resetLastClickTime();
                if (on) {
                    item.performClick();
                }
                AppHost.settle();
                return on;
            }
        }
        return false;
    }

    private static View firstText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void write(File file, int lines) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第一章 开始\n".getBytes("UTF-8"));
            for (int i = 0; i < lines; i++) {
                out.write("这是第一章的文字，一行又一行。\n".getBytes("UTF-8"));
            }
        }
    }

    @Test
    public void moreSheetAddsTheBooksOfAFolder() throws Exception {
        File dir = new File(StorageUtil.getSdCardPath(), "下载");
        write(new File(dir, "西游.txt"), 40);
        write(new File(dir, "聊斋.txt"), 40);
        write(new File(dir, "封面.jpg"), 40);
        assertTrue(AppHost.tap(shelf.getWindow().getDecorView(), shelf.getString(R.string.bookshelf_add_local_book)));
        AppHost.settle();
        View page = shelf.getWindow().getDecorView();
        AppHost.await(() -> AppHost.texts(page).contains("聊斋.txt"));
        assertTrue(AppHost.tap(page, "全选"));
        assertTrue(AppHost.tap(page, "加入书架(2)"));
        AppHost.await(() -> AppHost.texts(page).contains("已导入"));
        shelf.onBackPressed();
        AppHost.settle();
        List<String> names = shelfNames();
        assertTrue(names.toString(), names.contains("西游") && names.contains("聊斋") && !names.contains("封面"));
    }

    @Test
    public void sortByNameOrdersTheShelf() throws Exception {
        importBook("红楼");
        importBook("三国");
        List<String> names = shelfNames();
        assertTrue(names.toString(), names.indexOf("三国") < names.indexOf("红楼"));
        assertTrue(tapMore(R.string.bookshelf_sort));
        AlertDialog sorts = null;
        for (Dialog dialog : AppHost.dialogs()) {
            sorts = dialog instanceof AlertDialog ? (AlertDialog) dialog : sorts;
        }
        sorts.getListView().performItemClick(sorts.getListView().getChildAt(0), 0, 0);
        AppHost.settle();
        names = shelfNames();
        ConfigMgr.getInstance().getReadConfig().changeBookShelfSortMode(0);
        assertTrue(names.toString(), names.indexOf("红楼") < names.indexOf("三国"));
    }

    @Test
    public void addToHomeScreenAsksTheLauncherForTheShortcut() throws Exception {
        importBook("西厢");
        touch(grid().getChildAt(0), ViewConfiguration.getLongPressTimeout() * 2);
        assertTrue(tapMore(R.string.bookshelf_add_window));
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(shelf.getApplication()).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        assertTrue(sent.toString(), sent.contains("com.android.launcher.action.INSTALL_SHORTCUT"));
    }

    @Test
    public void shareSendsThePickedBookOfTheStore() throws Exception {
        // the new user's picker over the shelf puts a store book on it
        Intent intent = AppHost.started(shelf, SelectBookOldActivity.class);
        ActivityController<? extends Activity> picker = AppHost.start(intent);
        Util.resetLastClickTime();
        picker.get().findViewById(R.id.layout_category_boy).performClick();
        File book = new File(PATH.getBookDir(), "山门记.txt");
        AppHost.await(() -> DBAdapter.getInstance().queryBook(book.getAbsolutePath()) != null);
        picker.pause().stop().destroy();
        shelfController.pause().resume();
        shelf.mainTabFragment.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
        int at = shelfNames().indexOf("山门记");
        assertTrue(shelfNames().toString(), at >= 0);
        touch(grid().getChildAt(at), ViewConfiguration.getLongPressTimeout() * 2);
        assertTrue(tapMore(R.string.button_share));
        // the share panel with its channels
        String panel = "";
        for (Dialog dialog : AppHost.dialogs()) {
            panel += AppHost.texts(dialog.getWindow().getDecorView());
        }
        assertTrue(panel, panel.contains("[朋友圈]"));
    }

    @Test
    public void selectAllThenDeleteEmptiesTheShelf() throws Exception {
        importBook("三国");
        importBook("水浒");
        importBook("红楼");
        // two of them in a folder; the drag leaves the shelf in edit mode
        drag(grid().getChildAt(0), grid().getChildAt(1));
        shelf.findViewById(R.id.tv_select_layout).performClick();
        View bar = shelf.findViewById(R.id.tv_delete_layout);
        bar.performClick();
        AppHost.await(() -> !bar.isShown());
        String texts = AppHost.texts(shelf.getWindow().getDecorView());
        assertTrue(texts, texts.contains(shelf.getString(R.string.bookshelf_empty)));
    }

    @Test
    public void aBookDraggedOntoAnotherMakesAFolder() throws Exception {
        importBook("三国");
        importBook("水浒");
        drag(grid().getChildAt(0), grid().getChildAt(1));
        BookImageView folder = (BookImageView) grid().getChildAt(0);
        assertTrue(folder.isFolderFlag);
        assertEquals(shelf.getString(R.string.bksh_folder) + 1, folder.getFolderName());
        assertEquals(2, folder.getBookCount());
        // the folder row's full pinyin, where the shelf's search and updateFolderPinyin read it
        try (Cursor folders = DBAdapter.getInstance().queryAllShelfFolder()) {
            assertTrue(folders.moveToNext());
            assertEquals("fenlei1", folders.getString(folders.getColumnIndex("item_ext_txt1")));
        }
        // back leaves the edit mode the drag began in; a tap on the folder shows its books over
        // the shelf, and a tap on one opens it in the reader
        shelf.onBackPressed();
        AppHost.settle();
        Util.resetLastClickTime();
        touch(grid().getChildAt(0), 50);
        ViewGridFolder books = firstOf(shelf.getWindow().getDecorView(), ViewGridFolder.class);
        assertTrue(books.isShown());
        BookImageView book = (BookImageView) books.getChildAt(0);
        assertTrue(AppHost.texts(books).toString(), book.getBookHolder(0).bookName.matches("三国|水浒"));
        Util.resetLastClickTime();
        touch(book, 50);
        Intent intent = AppHost.started(shelf, Activity_BookBrowser_TXT.class);
        assertEquals(book.getBookHolder(0).bookPath, intent.getStringExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH));
        shelf.onBackPressed();
        AppHost.settle();
        assertFalse(books.isShown());
    }

    @Test
    public void anImportedChineseBookIsFoundByItsPinyin() throws Exception {
        importBook("三国演义");
        importBook("Moby Dick");
        // the search plugin's call
        LocalSearchBookInfo[] found = PluginRely.searchLocalBook("sanguo");
        assertEquals(1, found.length);
        assertEquals("三国演义", found[0].mBookName);
    }

    @Test
    public void aBookReadOffTheShelfIsNotFoundByItsPinyin() throws Exception {
        File book = importBook("三国演义");
        // kept off the shelf, as the reader keeps a book opened straight from its link
        BookItem item = DBAdapter.getInstance().queryBook(book.getAbsolutePath());
        item.mShelfHide = true;
        DBAdapter.getInstance().updateBook(item);
        assertNull(PluginRely.searchLocalBook("sanguo"));
    }

    @Test
    public void importedBookLandsOnTheShelfWithItsName() throws Exception {
        importBook("三国");
        assertEquals("三国", shelfNames().get(0));
    }

    @Test
    public void tapOnABookOpensTheReader() throws Exception {
        File book = importBook("水浒");
        touch(grid().getChildAt(0), 50);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), intent.getComponent().getClassName());
        assertEquals(book.getAbsolutePath(), intent.getStringExtra(Activity_BookBrowser_TXT.KEY_FILE_PATH));
    }

    @Test
    public void longPressAndDeleteTakesTheBookOff() throws Exception {
        File book = importBook("红楼");
        touch(grid().getChildAt(0), ViewConfiguration.getLongPressTimeout() * 2);
        View bar = shelf.findViewById(R.id.tv_delete_layout);
        assertTrue(bar.isShown());
        bar.performClick();
        AppHost.await(() -> !bar.isShown());
        assertNull(DBAdapter.getInstance().queryBook(book.getAbsolutePath()));
        assertFalse(shelfNames().contains("红楼"));
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }
}
