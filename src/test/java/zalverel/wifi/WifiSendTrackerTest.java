package zalverel.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Wi-Fi transfer server as the transfer page starts it: a computer on the network sends a
 * book to the phone's port 10123, the book lands in the book folder and on the shelf, and the page
 * shows its name; the server lists the books there and stops with the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSendTrackerTest {

    private static final String BASE = "http://127.0.0.1:" + WifiSendTracker.PORT + "/";

    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
    private ActivityController<WifiSendActivity> controller;

    @Before
    public void setUp() {
        // the phone is on Wi-Fi with an address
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

        controller = Robolectric.buildActivity(WifiSendActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        WifiSendTracker.getInstance().stop();
        DeviceInfor.setNetType(DeviceInfor.getNetTypeImmediately(RuntimeEnvironment.getApplication()));
    }

    private JSONObject upload(String name, byte[] data) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), data))
                .build();
        Request request = new Request.Builder().url(BASE + "?doAction=UploadFile").post(body).build();
        Response response = client.newCall(request).execute();
        try {
            assertEquals(200, response.code());
            return new JSONObject(response.body().string());
        } finally {
            response.close();
        }
    }

    /** Runs the main looper until the file is in place, then until its broadcast is handled. */
    private static File waitForFile(String path) throws InterruptedException {
        File file = new File(path);
        long deadline = System.currentTimeMillis() + 20000;
        while (!file.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue("no file at " + path, file.exists());
        // the receiving thread posts the broadcast once the file is renamed
        for (int i = 0; i < 50 && DBAdapter.getInstance().queryBook(path) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return file;
    }

    private static byte[] book(String title) throws Exception {
        return ("Chapter 1 " + title + "\nIt was a bright cold day in April.\n").getBytes("UTF-8");
    }

    @Test
    public void uploadedBookLandsInTheBookFolderAndOnTheShelf() throws Exception {
        // the page shows the address to type in the computer's browser, with its copy button
        String texts = AppHost.texts(controller.get().getWindow().getDecorView());
        assertTrue(texts, texts.contains("[http://192.168.0.1:10123] [复制链接]"));
        assertTrue(controller.get().findViewById(R.id.copy).getWidth() > 0);
        byte[] data = book("one");

        JSONObject answer = upload("novel.txt", data);

        assertEquals(0, answer.getInt("code"));
        assertEquals("success", answer.getString("msg"));
        String path = PATH.getBookDir() + "novel.txt";
        File file = waitForFile(path);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertFalse(new File(PATH.getBookDir() + "novel.tmp").exists());
        BookItem item = DBAdapter.getInstance().queryBook(path);
        assertNotNull("the book is on the shelf", item);
        assertEquals("novel",
                ((TextView) controller.get().findViewById(R.id.wifi_receive_file)).getText().toString());
    }

    @Test
    public void bookOfTheSameNameIsKeptUnderANumberedName() throws Exception {
        upload("novel.txt", book("one"));
        waitForFile(PATH.getBookDir() + "novel.txt");
        byte[] second = book("two");

        upload("novel.txt", second);

        File file = waitForFile(PATH.getBookDir() + "novel(1).txt");
        assertArrayEquals(second, Files.readAllBytes(file.toPath()));
        assertArrayEquals(book("one"), Files.readAllBytes(new File(PATH.getBookDir() + "novel.txt").toPath()));
    }

    @Test
    public void bookListNamesTheBooksInTheFolder() throws Exception {
        byte[] data = book("one");
        upload("novel.txt", data);
        waitForFile(PATH.getBookDir() + "novel.txt");

        Response response = client.newCall(new Request.Builder().url(BASE + "?action=getBooksList").build()).execute();
        JSONArray list = new JSONArray(response.body().string());

        assertEquals(1, list.length());
        assertEquals("novel.txt", list.getJSONObject(0).getString("name"));
        assertEquals(data.length, list.getJSONObject(0).getLong("size"));
    }

    @Test
    public void serverStopsWithThePage() throws Exception {
        controller.pause().stop().destroy();

        try {
            client.newCall(new Request.Builder().url(BASE + "?action=getBooksList").build()).execute().close();
            fail("the server still answers");
        } catch (ConnectException expected) {
        } catch (IOException expected) {
        }
    }

    @Test
    public void bookTheComputerRefusesIsShownAsFailedAndTheNextIsSent() throws Exception {
        // the computer refuses the first book sent to it and takes the second
        HttpServer computer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] uploads = {0};
        computer.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean refuse = exchange.getRequestURI().getQuery().contains("UploadFile") && uploads[0]++ == 0;
            byte[] answer = (refuse ? "{\"code\":1,\"msg\":\"full\"}" : "{\"code\":0}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        computer.start();
        ArrayList<FileIndexItem> items = new ArrayList<>();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            File file = new File(PATH.getBookDir() + name);
            Files.write(file.toPath(), book(name));
            FileIndexItem item = new FileIndexItem();
            item.mFilePath = file.getPath();
            item.mName = name;
            item.mSelect = true;
            items.add(item);
        }
        WifiSendManager manager = WifiSendManager.getInstance();
        manager.connect("http://127.0.0.1:" + computer.getAddress().getPort() + "/");
        try {
            manager.submitItems(items, false);

            assertTrue(AppHost.await(() -> items.get(1).mUploadStatus == 5));
            assertEquals(4, items.get(0).mUploadStatus);
        } finally {
            manager.release();
            computer.stop(0);
        }
    }
}
