/*
 * Drives a Wi-Fi book transfer from this device to a server reached through a base URL. connect
 * stores that URL and opens a socket to its host, the fetch methods query the server's supported
 * types and book list, and submitItems and enqueueItems turn selected local files into a queue
 * that uploads one file at a time as multipart POSTs. Every server action is the base URL plus a
 * doAction query parameter. One process-wide instance holds the shared state: uploadQueue,
 * sendList and currentItem, the single upload in flight. Results reach the UI as callbacks or
 * ActionManager broadcasts posted to the main thread, and the server is sent the pending names
 * after each queue change.
 */
package zalverel.wifi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.action.GetBookList;
import com.torbedor.iReader.wifi.action.GetSupportType;
import com.torbedor.iReader.wifi.action.UploadFile;
import com.torbedor.iReader.wifi.action.UploadSendList;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.socket.SocketClient;
import app.util2.CryptoUtil;
import app.util2.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * wifi上传文件工具类
 */
public class WifiSendManager {

    /**
     * Created lazily by getInstance and set back to null by release, so the first getInstance
     * after a release builds a fresh manager with empty lists.
     */
    public static WifiSendManager instance;

    /**
     * Each action value is the simple name of its action class, for example "GetSupportType", and
     * buildUrl sends it as the doAction query value.
     */
    public static final String SUPPORT_TYPE_ACTION = GetSupportType.class.getSimpleName();
    public static final String BOOK_LIST_ACTION = GetBookList.class.getSimpleName();
    public static final String UPLOAD_SEND_LIST_ACTION = UploadSendList.class.getSimpleName();
    public static final String UPLOAD_FILE_ACTION = UploadFile.class.getSimpleName();

    public static final String ACTION_PARAM = "doAction";
    public static final String DEVICE_KEY = "device";
    

    /**
     * Filled by setLocalItems and read by markItemsInServer, which does nothing while this is
     * null.
     */
    public volatile List<FileIndexItem> localItems; //本地文件列表
    /**
     * Parsed from the book-list response; while null, submitItems skips the .zyepub name check and
     * markItemsInServer returns at once.
     */
    public volatile List<GetBookList.WifiBook> serverBooks; //服务器文件列表
    /**
     * Set when an upload starts and cleared when it ends, fails or the item is removed; uploadNext
     * returns early while it is non-null, so only one file uploads at a time.
     */
    public volatile FileIndexItem currentItem; //正在上传的item
    /**
     * Copy-on-write lists, because OkHttp callbacks on background threads change them while other
     * code iterates them; uploadQueue keeps items in submission order whatever their status.
     */
    public CopyOnWriteArrayList<FileIndexItem> uploadQueue = new CopyOnWriteArrayList<>();//上传列表
    /**
     * The current batch behind the sending counter; enqueueItems replaces it once its last item
     * has finished.
     */
    public CopyOnWriteArrayList<FileIndexItem> sendList = new CopyOnWriteArrayList<>();
    public String baseUrl; //拼接操作key之前的url地址

    public SocketClient socketClient;

    /**
     * Bound to the main looper; every callback and broadcast is posted here, so listeners run on
     * the UI thread even when network threads trigger them.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Call of the most recent upload, kept so removeItem and release can cancel it.
     */
    public Call uploadCall;

    /**
     * Double-checked creation under the class lock, so concurrent first calls share one instance.
     */
    public static WifiSendManager getInstance() {
        if (instance == null) {
            synchronized (WifiSendManager.class) {
                if (instance == null) {
                    instance = new WifiSendManager();
                }
            }
        }
        return instance;
    }



    public void setLocalItems(List<FileIndexItem> localItems) {
        this.localItems = localItems;
    }

    public List<FileIndexItem> getUploadQueue() {
        return uploadQueue;
    }

    /**
     * Stores the base URL used by every later action, then opens a socket to the same host on a
     * fixed port; a bad URL or a failed connection is only logged, and baseUrl stays set.
     */
    public void connect(String url) {
        this.baseUrl = url;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            socketClient = new SocketClient(host, 10124);
            socketClient.connect();
        } catch (Exception e) {
            LOG.e(e);
        }
    }


    /**
     * 获取服务端支持的文件类型列表
     */
    public void fetchSupportTypes(final ResultCallback<List<String>> callback) {
        String url = buildUrl(SUPPORT_TYPE_ACTION);
        HttpChannel channel = new HttpChannel();
        channel.setRequestMode(3);
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest ht, int mEvent, Object param) {
                switch (mEvent) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING: // 请求成功，param 为返回内容
                        final List<String> list;
                        // param is the response text, parsed as a JSON array of strings; a parse
                        // error and a network error both reach onFail with code 0, and every
                        // outcome is posted to the main thread.
                        try {
                            String s = (String) param;
                            list = JsonUtils.parseList(s, String.class);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess(list);
                                    }
                                }
                            });

                        } catch (Exception e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFail(0, "json解析异常");
                                    }
                                }
                            });
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR: // 请求失败
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFail(0, "网络异常");
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        channel.requestUrl(url);
    }

    public void removeItem(FileIndexItem item) {
        sendList.remove(item);
        uploadQueue.remove(item);
        item.mUploadStatus = 0;
        item.mSelect = false;
        // Cancelling makes OkHttp deliver onFailure; because the item is already out of
        // uploadQueue, that path sends no item broadcast but calls uploadNext when other items
        // remain, which is how the queue goes on after a removal.
        if (item == currentItem) {
            currentItem = null;
            uploadCall.cancel();
        }
        reportSelectedNames(uploadQueue);
        broadcastDataChanged();
        broadcastSendingState();
    }

    /**
     * Starts the first item in queue order with status 3, the waiting status set by enqueueItems,
     * unless an upload is running; each finished upload calls this again, walking the queue one
     * file at a time. The counter is broadcast even when nothing starts.
     */
    private void uploadNext() {
        if (currentItem != null) {
            return;
        }
        for (int i = 0; i < uploadQueue.size(); i++) {
            FileIndexItem item = uploadQueue.get(i);
            if (item.mUploadStatus == 3) {
                uploadItem(item);
                break;
            }
        }
        broadcastSendingState();
    }

    /**
     * Posts the names of selected items that have not ended with status 4 or 5 as a JSON array;
     * e.g. A selected with status 3, B selected with status 5 and C unselected give ["A"]. Neither
     * callback changes any state.
     */
    public void reportSelectedNames(List<FileIndexItem> itemList) {
        final List<String> selectedNames = new ArrayList<>();
        for (int i = 0; i < itemList.size(); i++) {
            FileIndexItem item = itemList.get(i);
            if (item.mSelect && item.mUploadStatus != 4 &&
                    item.mUploadStatus != 5) {
                selectedNames.add(item.mName);
            }
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("text/json"), JSON.toJSONString(selectedNames));
        Request request = new Request.Builder()
                .url(buildUrl(UPLOAD_SEND_LIST_ACTION))
                .post(requestBody)
                .build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }

    /**
     * 获取pc上书籍
     */
    public void fetchBookList(final ResultCallback<Void> callback) {
        String url = buildUrl(BOOK_LIST_ACTION);
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest ht, int mEvent, Object param) {
                switch (mEvent) {
                    case PluginRely.HTTP_EVENT_ON_ERROR: // 请求失败
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFail(0, "网络异常");
                                }
                            }
                        });
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING: // 请求成功，param 为返回内容
                        try {
                            String s = (String) param;
                            serverBooks = JsonUtils.parseList(s, GetBookList.WifiBook.class);
                            markItemsInServer(callback);
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                }
            }
        });
        channel.requestUrl(url);
    }

    /**
     * 标记本地文件中已存在于服务端的文件
     */
    public void markItemsInServer(final ResultCallback<Void> callback) {
        if (serverBooks == null || localItems == null) {
            return;
        }
        for (int i = 0; i < localItems.size(); i++) {
            FileIndexItem item = localItems.get(i);
            if (item.mUIType != 0) {
                continue;
            }
            for (int j = 0; j < serverBooks.size(); j++) {
                if (serverBooks.get(j).bookName.equals(item.mName)) {
                    item.mIsInServer = true;
                    break;
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    public void submitItems(final ArrayList<FileIndexItem> list, boolean becomePdf) {
        if (list == null || list.size() == 0) {
            return;
        }
        // Without the flag or a fetched book list there is nothing to compare, so every item is
        // queued and the upload starts directly.
        if (serverBooks == null || !becomePdf) {
            enqueueItems(list);
            uploadNext();
            return;
        }
        // Collects items whose name matches a server book ending in .zyepub; if any match, nothing
        // is queued here and a dump-epub broadcast carries those matches plus the whole selection
        // instead.
        List<FileIndexItem> epubList = null;
        for (FileIndexItem localItem : list) {
            for (GetBookList.WifiBook book : serverBooks) {
                if (book.bookName.equals(localItem.mName) && book.bookName.endsWith(".zyepub")) {
                    if (epubList == null) {
                        epubList = new ArrayList<>();
                    }
                    epubList.add(localItem);
                }
            }
        }
        if (epubList != null && epubList.size() > 0) {
            broadcastDumpEpub((ArrayList<FileIndexItem>) epubList, list);
        } else {
            enqueueItems(list);
            uploadNext();
        }
    }

    public void enqueueItems(List<FileIndexItem> items) {
        if (items == null) {
            return;
        }
        // A new batch replaces sendList when it is empty or its last item ended with status 4 or
        // 5; otherwise the items join the running batch and the counter's total grows.
        if (sendList.size() == 0) {
            sendList.clear();
            sendList.addAll(items);
        } else {
            FileIndexItem tail = sendList.get(sendList.size() - 1);
            if (tail.mUploadStatus == 4 || tail.mUploadStatus == 5) {
                sendList.clear();
                sendList.addAll(items);
            } else {
                sendList.addAll(items);
            }
        }
        // Only selected items change: status 0 becomes 3 and is appended, a failed status 4
        // becomes 3 and moves to the queue end, and items running, waiting or done keep their
        // place.
        for (int i = 0; i < items.size(); i++) {
            FileIndexItem item = items.get(i);
            if (item.mSelect) {
                if (item.mUploadStatus == 0) {
                    item.mUploadStatus = 3;
                    uploadQueue.add(item);
                } else if (item.mUploadStatus == 4) {
                    item.mUploadStatus = 3;
                    uploadQueue.remove(item);
                    uploadQueue.add(item);
                }
            }
        }
        broadcastDataChanged();
        broadcastSendingState();
        reportSelectedNames(uploadQueue);
    }

    /**
     * 清空上传列表
     */
    public void resetUpload() {
        for (int i = 0; i < uploadQueue.size(); i++) {
            FileIndexItem item = uploadQueue.get(i);
            item.mUploadStatus = 0;
            item.mSelect = false;
        }
        uploadQueue.clear();
        sendList.clear();
        reportSelectedNames(uploadQueue);
        broadcastDataChanged();
        broadcastSendingState();
    }

    /**
     * Drops the singleton so getInstance starts over, cancels any running upload and disconnects
     * the socket opened by connect.
     */
    public void release() {
        currentItem = null;
        instance = null;
        uploadQueue.clear();
        if (uploadCall != null) {
            uploadCall.cancel();
        }
        socketClient.disconnect();
    }

    /**
     * Adds doAction=<action> after '?' when baseUrl has no query yet and after '&' otherwise:
     * ".../send" gives ".../send?doAction=GetBookList", ".../send?k=1" gives
     * ".../send?k=1&doAction=GetBookList". Requires connect to have set baseUrl.
     */
    private String buildUrl(String action) {
        String prefix = baseUrl.contains("?") ? "&" : "?";
        return new StringBuilder(baseUrl).append(prefix).append(ACTION_PARAM).append("=").append(action).toString();
    }

    private void uploadItem(final FileIndexItem item) {
        // The item is marked running with status 1 before any file work, so uploadNext stays
        // blocked until this upload reports a result.
        currentItem = item;
        currentItem.mUploadStatus = 1;
        broadcastItemStatus(item, item.mUploadStatus);
        String url = buildUrl(UPLOAD_FILE_ACTION);
        File file = item.getFile();
        // A directory is zipped into a sibling file named after it with .zyepubzip appended,
        // deleting a stale copy first; if zipping fails the item gets status 4 and the queue moves
        // on without a network call.
        if (file.isDirectory()) {
            File newFile = new File(file.getParent() + File.separator + file.getName() + ".zyepubzip");
            if (newFile.exists()) {
                newFile.delete();
            }
            try {
                CryptoUtil.zipDirectory(file.getAbsolutePath(), newFile.getAbsolutePath());
                file = newFile;
            } catch (Exception e) {
                LOG.e(e);
                item.mUploadStatus = 4;
                broadcastItemStatus(item, item.mUploadStatus);
                currentItem = null;
                uploadNext();
                return;
            }
        }
        final File uploadFile = file;
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The part streams the file rather than loading it whole; contentLength is the file's size
        // on disk, used both for the request header and for progress.
        builder.addFormDataPart("file", file.getName(), new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                return uploadFile.length();
            }

            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(uploadFile);
                    Buffer buffer = new Buffer();
                    long toRead = contentLength();
                    long readCount;
                    int i = 0;
                    // Each pass reads up to 10240 bytes; the check i++ > 10 is true on every 12th
                    // pass, so progress goes out about every 120 KB. E.g. a 1000000-byte file
                    // after 12 full reads has sent 122880 bytes, giving percent 12.
                    while ((readCount = source.read(buffer, 1024 * 10)) != -1) {
                        sink.write(buffer, readCount);
                        toRead -= readCount;
                        if (i++ > 10) {
                            i = 0;
                            item.mTotalSize = contentLength();
                            item.mUploadSize = item.mTotalSize - toRead;
                            int percent = (int) (item.mUploadSize * 100 / item.mTotalSize);
                            broadcastProgress(item, percent);
                        }
                    }
                } catch (Exception e) {
                    LOG.e(e);
                } finally {
                    if (source != null) {
                        source.close();
                    }
                }

            }
        });
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        OkHttpClient client = new OkHttpClient();
        uploadCall = client.newCall(request);
        // OkHttp runs both callbacks on a background thread; each clears currentItem before
        // calling uploadNext so the next item can start.
        uploadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                item.mUploadStatus = 4;
                item.mSelect = false;
                broadcastItemStatus(item, item.mUploadStatus);
                currentItem = null;
                // A failure on the last queued item ends the run with the last-fail broadcast
                // instead of calling uploadNext; earlier items let the queue continue. If the item
                // was removed and the queue emptied, both sides are -1 and broadcastLastFail drops
                // the event because the item is no longer queued.
                if (uploadQueue.indexOf(item) == uploadQueue.size() - 1) {
                    broadcastLastFail(item, -1, APP.getString(R.string.wifi_client_upload_fail_content));
                } else {
                    uploadNext();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resBody = "";
                int code = 0;
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    code = obj.optInt("code");
                    resBody = obj.optString("msg");
                } catch (Exception e) {
                    LOG.e(e);
                }
                // A nonzero code is a failure: the last item in uploadQueue reports it in the
                // ordered broadcast, any earlier item is marked status 4 and the queue moves on.
                // If the body cannot be parsed, code stays 0 and the upload counts as done.
                if (uploadQueue.indexOf(item) == uploadQueue.size() - 1 && code != 0) {
                    item.mUploadStatus = 4;
                    currentItem = null;
                    broadcastItemStatus(item, item.mUploadStatus);
                    broadcastLastFail(item, code, resBody);
                    broadcastSendingState();
                } else {
                    item.mUploadStatus = code != 0 ? 4 : 5;
                    broadcastItemStatus(item, item.mUploadStatus);
                    currentItem = null;
                    // uploadNext starts the next waiting item, or only refreshes the counter when
                    // none is left.
                    uploadNext();
                }
            }
        });
    }

    //广播上传列表变化
    private void broadcastDataChanged() {
        // The live uploadQueue goes out as the "list" extra and is read when the posted runnable
        // runs, so receivers see the queue as it is at that moment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent mIntent = new Intent("ACTION_WIFI_SENDING_DATACHANGED");
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", uploadQueue);
                mIntent.putExtras(bundle);
                ActionManager.sendBroadcast(mIntent);
            }
        });
    }

    private void broadcastSendingState() {
        // current is the 1-based position in sendList of the last item with status 1, or size + 1
        // when none is running, and error counts status 4; e.g. statuses 5, 4, 1, 3 give current
        // 3, total 4, error 1, and four finished items give current 5.
        int current = 0;
        int errCount = 0;
        for (int i = 0; i < sendList.size(); i++) {
            int status = sendList.get(i).mUploadStatus;
            if (status == 1) {
                current = i + 1;
            } else if (status == 4) {
                errCount++;
            }
        }
        if (current == 0) {
            current = sendList.size() + 1;
        }
        final int finalCurrent = current;
        final int finalErrCount = errCount;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent mIntent = new Intent("ACTION_WIFI_SENDING");
                mIntent.putExtra("current", finalCurrent);
                // total is read when the runnable runs on the main thread, while current and error
                // were counted before posting.
                mIntent.putExtra("total", sendList.size());
                mIntent.putExtra("error", finalErrCount);
                ActionManager.sendBroadcast(mIntent);
            }
        });
    }

    private void broadcastLastFail(final FileIndexItem item, final int code, final String resBody) {
        // Item broadcasts are skipped once the item has left uploadQueue, so late results of a
        // removed item reach no listener; this one is sent as an ordered broadcast with the
        // server's code and msg.
        if (!uploadQueue.contains(item)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent mIntent = new Intent("ACTION_WIFI_SENDING_LAST_FAIL");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("code", code);
                bundle.putString("msg", resBody);
                mIntent.putExtras(bundle);
                ActionManager.sendOrderedBroadcast(mIntent);
            }
        });
    }

    private void broadcastProgress(final FileIndexItem item, final int progress) {
        // Same uploadQueue check as the other item broadcasts, since the streaming body calls this
        // for an item that may have been removed mid-upload.
        if (!uploadQueue.contains(item)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent mIntent = new Intent("ACTION_WIFI_SENDING_PROGRESS");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("progress", progress);
                mIntent.putExtras(bundle);
                ActionManager.sendBroadcast(mIntent);
            }
        });
    }

    private void broadcastItemStatus(final FileIndexItem item, final int status) {
        // Same uploadQueue check, so status changes of removed items reach no listener.
        if (!uploadQueue.contains(item)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent mIntent = new Intent("ACTION_WIFI_SENDING_STATUS");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("status", status);
                mIntent.putExtras(bundle);
                ActionManager.sendBroadcast(mIntent);
            }
        });
    }

    private void broadcastDumpEpub(final ArrayList<FileIndexItem> dumpList, final ArrayList<FileIndexItem> selectedList) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // "list" carries the whole selection and "dumpList" the .zyepub matches; neither
                // list has been queued when this is sent.
                Intent mIntent = new Intent("ACTION_WIFI_SENDING_DUMPEPUB");
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", selectedList);
                bundle.putSerializable("dumpList", dumpList);
                mIntent.putExtras(bundle);
                ActionManager.sendBroadcast(mIntent);
            }
        });
    }

    /**
     * Callback of the fetch methods, always invoked through the main-thread handler; every onFail
     * call in this class passes code 0.
     */
    public interface ResultCallback<T> {

        void onSuccess(T data);

        void onFail(int code, String msg);
    }
}
