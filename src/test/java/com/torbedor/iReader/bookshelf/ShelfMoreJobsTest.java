package com.torbedor.iReader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookOldActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.Proxy;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The shelf's other jobs as a user runs them after the start: a book a computer's browser sends
 * over Wi-Fi, from the local books page's Wi-Fi transfer, lands on the shelf; a long press on a
 * book in edit mode shows its details, whose 更换封面 changes its cover on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfMoreJobsTest {

    private ActivityController<? extends Activity> controller;
    private ActivityBookShelf shelf;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        controller = AppHost.startToShelf();
        shelf = (ActivityBookShelf) controller.get();
        shelf.mainTabFragment.tabContainer.getTabAt(0).performClick();
        AppHost.settle();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    /** Starts the activity the shelf asked for; back on the shelf when it is done. */
    private ActivityController<? extends Activity> open() throws Exception {
        // the new-user picker that the shelf starts over itself once the server answers is another job
        Intent intent;
        while ((intent = shadowOf(shelf).peekNextStartedActivity()) != null
                && SelectBookOldActivity.class.getName().equals(intent.getComponent().getClassName())) {
            shadowOf(shelf).getNextStartedActivity();
        }
        return AppHost.next(controller);
    }

    private void back(ActivityController<? extends Activity> page) {
        page.get().onBackPressed();
        page.pause();
        controller.restart().resume();
        page.stop().destroy();
        AppHost.settle();
    }

    /** The phone on Wi-Fi; the local books page's Wi-Fi transfer; a computer's browser posts name. */
    private String sendOverWifi(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DeviceInfor.setNetType(DeviceInfor.getNetTypeImmediately(context));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddresses.parseNumericAddress("192.168.0.1"));
        shadowOf(wifi).setConnectionInfo(info);

        View window = shelf.getWindow().getDecorView();
        assertTrue(AppHost.tap(window, shelf.getString(R.string.bookshelf_add_local_book)));
        AppHost.settle();
        assertTrue(AppHost.tap(window, shelf.getString(R.string.bookshelf_wifi_transfer)));
        ActivityController<? extends Activity> page = open();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name,
                RequestBody.create(MediaType.parse("text/plain"), "第一章 开始\n这是第一章的文字。\n".getBytes("UTF-8"))).build();
        OkHttpClient browser = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build();
        try (Response response = browser.newCall(new Request.Builder()
                .url("http://127.0.0.1:10123/?doAction=UploadFile").post(body).build()).execute()) {
            assertEquals(200, response.code());
        }
        String path = PATH.getBookDir() + name;
        for (int i = 0; i < 500 && DBAdapter.getInstance().queryBook(path) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        back(page);
        shelf.onBackPressed();
        AppHost.settle();
        return path;
    }

    private ViewGridBookShelf grid() {
        return find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void bookSentOverWifiLandsOnTheShelf() throws Exception {
        sendOverWifi("远方.txt");
        assertEquals("远方", ((BookImageView) grid().getChildAt(0)).getBookHolder(0).bookName);
    }

    @Test
    public void detailsChangeTheBooksCover() throws Exception {
        String path = sendOverWifi("远方.txt");
        AppHost.touch(grid().getChildAt(0), ViewConfiguration.getLongPressTimeout() * 2);
        // the shelf draws a frame after the drop, as a phone does: the dropped cell's draw tells the
        // drag it is back (else that call stays armed and ends the next drag as it starts)
        AppHost.shot(shelf, "shelf-edit");
        AppHost.touch(grid().getChildAt(0), ViewConfiguration.getLongPressTimeout() * 2);
        // a user's tap past the app's quick-click guard (wall clock), which the long press set
        Thread.sleep(Util.QUICK_CLICK_MS);
        boolean tapped = false;
        for (Dialog dialog : AppHost.dialogs()) {
            tapped |= AppHost.tap(dialog.getWindow().getDecorView(), shelf.getString(R.string.book_cover_update));
        }
        assertTrue(tapped);
        ActivityController<? extends Activity> page = open();
        GridView covers = page.get().findViewById(R.id.skin_grid_id);
        AppHost.settle();
        SelectedView picked = covers.getChildAt(1).findViewById(R.id.Cover_item_image);
        assertTrue(picked.getHeight() > 0 && picked.srcBitmap != null);
        covers.performItemClick(covers.getChildAt(1), 1, 1);
        back(page);
        String cover = DBAdapter.getInstance().queryBook(path).mCoverPath;
        assertTrue(cover, new File(cover).isFile() && cover.startsWith(PATH.getCoverDir()));
        BookImageView cell = (BookImageView) grid().getChildAt(0);
        assertEquals(cover, cell.getBookHolder(0).coverPath);
        // the cell draws the picked cover, read from the file the picker wrote (from the image
        // cache, or loaded when the cache has none at the cell's size)
        assertTrue(AppHost.await(() -> cell.getCover(BookImageView.MAIN_COVER).coverDrawable != null));
    }

    @Test
    public void historyListsAReadStoreBook() throws Exception {
        // the new user's picker over the shelf puts a catalogue book, with its store id, on the shelf
        Intent intent = AppHost.started(shelf, SelectBookOldActivity.class);
        controller.pause();
        ActivityController<? extends Activity> picker = AppHost.start(intent);
        controller.stop();
        Thread.sleep(Util.QUICK_CLICK_MS);
        picker.get().findViewById(R.id.layout_category_boy).performClick();
        String path = PATH.getBookDir() + "山门记.txt";
        for (int i = 0; i < 500 && DBAdapter.getInstance().queryBook(path) == null; i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
        picker.pause();
        controller.restart().resume();
        picker.stop().destroy();
        for (int i = 0; i < 500 && (grid().getChildCount() == 0 || ((BookImageView) grid().getChildAt(0)).getBookHolder(0) == null); i++) {
            Thread.sleep(20);
            AppHost.settle();
        }
        BookImageView book = (BookImageView) grid().getChildAt(0);
        assertEquals("山门记", book.getBookHolder(0).bookName);
        AppHost.touch(book, 50);
        ActivityController<? extends Activity> reader = open();
        back(reader);
        assertTrue(AppHost.tap(shelf.getWindow().getDecorView(), shelf.getString(R.string.read_history)));
        AppHost.settle();
        AppHost.print(shelf);
        assertTrue(AppHost.texts(shelf.getWindow().getDecorView()).contains("山门记"));
    }
}
