/*
 * Runs one server request for a book, chapter, package, batch or order task, and turns the reply
 * into the next step of the download or payment flow. startDownload records the path, type and
 * URL, opens a fresh HttpChannel and routes its events. Event 5 delivers the body to
 * handleResponse. An intercepted redirect to a hybrid page is handed to WeixinLinkHandler. Event
 * code 0 removes the task from the manager matching its type. handleResponse reads the charging
 * JSON, stores downloadUrl and may restart itself with another type; complete later restarts the
 * transfer from that state.
 */
package app.payment2;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import app.velvalor.VelvaLorManager;
import app.velvalor.VelvaLorZipManager;
import app.velvalor.ChapterDownloadManager;
import app.velvalor.DownloadRestoreManager;
import app.velvalor.PackageDownloadManager;
import app.core.ResourceStrings;
import app.quavinix.CartoonHeadManager;
import app.util2.StringUtils;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.cartoon.BookPayInfo;
import zalverel.cloudnav.WeixinLinkHandler;
import zalverel.freebook.FreeBookStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 描述的是一种下载任务
 */
public class ChapterDownloader {
    /**
     * Task kinds. taskType holds one of these and chooses the branch in the event callback,
     * handleResponse, complete and cancel. Some of those branches compare against the bare
     * numbers, so 3 is TYPE_CHAPTER and 9, 10 and 11 are the order types.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WHOLE_BOOK = 1;
    public static final int TYPE_BOOK = 2;
    public static final int TYPE_CHAPTER = 3;
    public static final int TYPE_CHAPTER_BG = 4;
    public static final int TYPE_EPUB = 5;
    public static final int TYPE_PACK = 6;
    public static final int TYPE_BATCH = 7;
    public static final int TYPE_REDIRECT = 8;
    public static final int TYPE_SMS_ORDER = 9;
    public static final int TYPE_BOOK_ORDER = 10;
    public static final int TYPE_ORDER = 11;
    /**
     * Starts as TYPE_NONE. startDownload sets it, and the batch branch of handleResponse switches
     * it to TYPE_REDIRECT.
     */
    public int taskType = 0;
    public String requestUrl;
    /**
     * Task key: the removal, restart and stop calls on ChapterDownloadManager,
     * DownloadRestoreManager, PackageDownloadManager, VelvaLorManager and CartoonHeadManager
     * identify the task by this path, and a .epub suffix sends chapter tasks down the EPUB route.
     */
    public String chapterPath;
    public String localPath;
    /**
     * Set from the reply's DownloadInfo, or from a batch Url, by handleResponse, optionally with
     * "&ao=1" appended; complete passes it to the restart calls.
     */
    public String downloadUrl;
    /**
     * At most one live channel per downloader, because startDownload cancels the previous one
     * before replacing it.
     */
    public HttpChannel channel;
    public String responseBody;
    /**
     * Zero means no file id. Set by setTaskInfo or, for batch redirects, to the book id; complete
     * consumes it and resets it to 0.
     */
    public int fileId;
    public String contentType;
    /**
     * Extra options, forwarded only when complete restarts through DownloadRestoreManager.
     */
    public HashMap<String, Object> params = new HashMap<String, Object>();
    // 扩展信息
    public String extraInfo;

    // 以下静态方法供回调中访问成员
    public static String setContentType(ChapterDownloader chapterDownloader, String contentType) {
        chapterDownloader.contentType = contentType;
        return contentType;
    }

    public static String setResponseBody(ChapterDownloader chapterDownloader, String responseBody) {
        chapterDownloader.responseBody = responseBody;
        return responseBody;
    }

    public static int getTaskType(ChapterDownloader chapterDownloader) {
        return chapterDownloader.taskType;
    }

    public static HttpChannel getChannel(ChapterDownloader chapterDownloader) {
        return chapterDownloader.channel;
    }

    public static String getChapterPath(ChapterDownloader chapterDownloader) {
        return chapterDownloader.chapterPath;
    }

    public static String getResponseBody(ChapterDownloader chapterDownloader) {
        return chapterDownloader.responseBody;
    }


    public String getLocalPath() {
        return localPath;
    }

    public String getChapterPath() {
        return chapterPath;
    }
    /**
     * Lets the anonymous callback reach the private handleResponse.
     */
    public static void dispatchResponse(ChapterDownloader chapterDownloader, String response) {
        chapterDownloader.handleResponse(response);
    }


    /**
     * Any earlier request on this object is cancelled first, so a call from inside handleResponse
     * replaces the channel whose reply is being handled. path is captured by the callback and also
     * stored in chapterPath.
     */
    public void startDownload(String url, String path, int type) {
        if (channel != null) {
            channel.cancel();
        }
        chapterPath = path;
        taskType = type;
        requestUrl = url;
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int i, Object obj) {
                // Event codes other than 0, 5 and 10 are ignored.
                if (i != 0) {
                    if (i != 5) {
                        try {
                            // Only an intercepted redirect whose location contains "hybrid" (any
                            // case) is acted on. It is opened as an order page, the task is
                            // dropped from both the restore and chapter managers, and the request
                            // is cancelled. Any exception, such as obj not being a HashMap, is
                            // only logged.
                            if (i == 10 && ChapterDownloader.getChannel(ChapterDownloader.this).isRedirectIntercepted()) {
                                String location = (String) ((HashMap) obj).get("location");
                                if (!StringUtils.isNullString(location) && location.toLowerCase().contains("hybrid")) {
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse(location));
                                    WeixinLinkHandler.handleWebIntent(null, intent, LauncherByType.ORDER);
                                    DownloadRestoreManager.getInstance().removeTask(path);
                                    ChapterDownloadManager.getInstance().removeTask(path);
                                    APP.hideProgressDialog();
                                    ChapterDownloader.getChannel(ChapterDownloader.this).cancel();
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    } else {
                        // Content type and body are stored before dispatch, so getResponseBody
                        // returns this reply.
                        ChapterDownloader.setContentType(ChapterDownloader.this, ChapterDownloader.getChannel(ChapterDownloader.this).getResponseHeader("content-type"));
                        ChapterDownloader.setResponseBody(ChapterDownloader.this, (String) obj);
                        ChapterDownloader.dispatchResponse(ChapterDownloader.this, ChapterDownloader.getResponseBody(ChapterDownloader.this));
                    }
                } else {
                    // Event 0 drops the task from the manager that owns its type and posts that
                    // type's message. Types without a case, and non-.epub background chapters,
                    // fall through to the chapter removal and message 112.
                    switch (ChapterDownloader.getTaskType(ChapterDownloader.this)) {
                        case TYPE_BATCH:
                            VelvaLorManager.getInstance().removeTask(ChapterDownloader.getChapterPath(ChapterDownloader.this));
                            return;
                        case TYPE_CHAPTER_BG:
                        case TYPE_EPUB:
                            // Background chapters and EPUB tasks take the EPUB message only when
                            // the path ends in .epub; otherwise they break to the generic chapter
                            // handling below.
                            if (ChapterDownloader.getChapterPath(ChapterDownloader.this).endsWith(".epub")) {
                                ChapterDownloadManager.getInstance().removeTask(ChapterDownloader.getChapterPath(ChapterDownloader.this));
                                APP.sendMessage(-119, ChapterDownloader.getChapterPath(ChapterDownloader.this));
                                return;
                            }
                            break;
                        case TYPE_WHOLE_BOOK:
                            DownloadRestoreManager.getInstance().removeTask(ChapterDownloader.getChapterPath(ChapterDownloader.this));
                            APP.sendMessage(120, ChapterDownloader.getChapterPath(ChapterDownloader.this));
                            return;
                        case TYPE_PACK:
                            PackageDownloadManager.getInstance().removeTask(ChapterDownloader.getChapterPath(ChapterDownloader.this));
                            APP.sendMessage(119, ChapterDownloader.getChapterPath(ChapterDownloader.this));
                            return;
                        case TYPE_SMS_ORDER:
                        case TYPE_BOOK_ORDER:
                        case TYPE_ORDER:
                            // Order tasks are released with an empty URL and false instead of
                            // being removed.
                            CartoonHeadManager.getInstance().replaceTask("", ChapterDownloader.getChapterPath(ChapterDownloader.this), false);
                            return;
                    }
                    ChapterDownloadManager.getInstance().removeTask(ChapterDownloader.getChapterPath(ChapterDownloader.this));
                    APP.sendMessage(112, ChapterDownloader.getChapterPath(ChapterDownloader.this));
                }
            }
        });
        channel.request(url);
    }

    public void clearFileId() {
        fileId = 0;
    }

    /**
     * Besides stopping the request, order tasks (9, 10, 11) also stop their CartoonHeadManager
     * task. fileId is cleared, so a later complete will not restart through
     * DownloadRestoreManager.
     */
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        fileId = 0;
        int type = taskType;
        if (type == 9 || type == 11 || type == 10) {
            CartoonHeadManager.getInstance().stopTask(chapterPath);
        }
    }

    /**
     * Copies entries into params, overwriting equal keys; complete later overwrites getDRMAuth and
     * bookVersion. A null map throws NullPointerException.
     */
    public void putParams(HashMap<String, Object> map) {
        for (String key : map.keySet()) {
            params.put(key, map.get(key));
        }
    }

    /**
     * A nonzero id makes complete delete localPath and its cache file, then restart the book
     * through DownloadRestoreManager instead of the chapter manager.
     */
    public void setTaskInfo(int id, String path, String info) {
        fileId = id;
        localPath = path;
        extraInfo = info;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setDownloadUrl(String url) {
        downloadUrl = url;
    }

    /**
     * Continues a task using the downloadUrl and fileId left by handleResponse or setTaskInfo.
     * TYPE_CHAPTER keeps the progress dialog and gets no new one; types without a case, such as
     * the orders, only hide the dialog and clear fileId.
     */
    public void complete() {
        if (taskType != 3) {
            APP.hideProgressDialog();
        }
        switch (taskType) {
            case TYPE_CHAPTER_BG:
            case TYPE_CHAPTER:
            case TYPE_BOOK:
            case TYPE_EPUB:
                // With a file id the whole file is fetched again: the local copy and cache are
                // deleted, DRM auth is off and version 0 is requested. fileId is reset before
                // returning, because the shared reset at the end is skipped.
                if (fileId != 0) {
                    FILE.delete(localPath);
                    FILE.delete(PATH.getBookCachePathNamePostfix(localPath));
                    params.put("getDRMAuth", false);
                    params.put("bookVersion", 0);
                    DownloadRestoreManager.getInstance().startDownloadWithUrl(fileId, localPath, 0, null, extraInfo, params);
                    fileId = 0;
                    return;
                }
                // Without a file id, the chapter task is kept under the same path and restarted
                // with the URL taken from the reply.
                ChapterDownloadManager.getInstance().persistTask(chapterPath);
                ChapterDownloadManager.getInstance().restartTask(chapterPath, downloadUrl);
                if (taskType != 3) {
                    ChapterDownloadManager.showCancelableProgress(ResourceStrings.OPENING_TIP, chapterPath);
                }
                break;
            case TYPE_WHOLE_BOOK:
                DownloadRestoreManager.getInstance().updateUrl(chapterPath, downloadUrl);
                DownloadRestoreManager.getInstance().restartTask(chapterPath, downloadUrl);
                break;
            case TYPE_PACK:
                PackageDownloadManager.getInstance().showDownloadProgress(ResourceStrings.OPENING_TIP, chapterPath);
                PackageDownloadManager.getInstance().startTask(chapterPath);
                break;
            case TYPE_BATCH:
                VelvaLorManager.getInstance().restartTask(chapterPath, downloadUrl);
                break;
            case TYPE_REDIRECT:
                // fileId here is the book id stored by the batch branch of handleResponse when it
                // switched the task to TYPE_REDIRECT.
                VelvaLorZipManager.getInstance().deleteAndStart(fileId);
                break;
        }
        fileId = 0;
    }


    public boolean hasFileId() {
        return fileId != 0;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public int getTaskType() {
        return taskType;
    }

    /**
     * Routes a reply body by taskType. Whole book, book, EPUB and SMS order replies are posted raw
     * as message 600. Chapter, pack, batch and order replies are parsed and decide whether the
     * task continues, restarts with an order URL or is dropped. Replies for other types are
     * ignored.
     */
    private void handleResponse(String response) {
        int taskType = getTaskType();
        if (taskType == 1 || taskType == 2 || taskType == 5 || taskType == 9) {
            APP.hideProgressDialog();
            APP.sendMessage(600, response);
        } else {
            if (taskType == TYPE_CHAPTER || taskType == TYPE_CHAPTER_BG) {
                try {
                    // Data.Charging and Data.DownloadInfo are required; a missing key throws into
                    // the catch that drops the task and posts 112.
                    JSONObject data = ((JSONObject) new JSONTokener(response).nextValue()).getJSONObject("Data");
                    JSONObject charging = data.getJSONObject("Charging");
                    JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
                    int bookId = downloadInfo.getInt("FileId");
                    int feeType = charging.getInt("FeeType");
                    // EPUB chapters skip fee handling and are requested again at OrderUrl as
                    // TYPE_EPUB, whose reply then goes out as message 600.
                    if (chapterPath.endsWith(".epub")) {
                        startDownload(URL.appendURLParam(charging.getString("OrderUrl")), chapterPath, 5);
                        return;
                    }
                    String url = URL.appendURLParam(downloadInfo.getString("DownloadUrl"));
                    downloadUrl = url;
                    // NextCacheMaxNum is optional here; without it the VelvaLorManager limit is
                    // left unchanged.
                    if (charging.has("NextCacheMaxNum")) {
                        int maxNum = charging.getInt("NextCacheMaxNum");
                        VelvaLorManager.getInstance().setMaxRunning(maxNum);
                    }
                    // Free books, and fee type 4 on a background task, only end the auto-order
                    // session; downloadUrl stays set for complete.
                    if (FreeBookStore.getInstance().queryById(bookId) != null) {
                        AutoOrderManager.getInstance().stopSession(chapterPath);
                    } else if (feeType == 4 && getTaskType() == TYPE_CHAPTER_BG) {
                        AutoOrderManager.getInstance().stopSession(chapterPath);
                    } else {
                        int chapIDByChapPathName = PATH.getChapIDByChapPathName(chapterPath);
                        // Fee -1, or fee 2 for a book with auto-order on, lets the download go on.
                        // For fee 2 with a book concurrency of 0, the book's tasks are cancelled
                        // and only a background task continues. Otherwise the chapter id is
                        // stored, 607 is posted and "&ao=1" is appended, so a URL ending in
                        // "?id=7" becomes "?id=7&ao=1".
                        if (feeType == -1 || (feeType == 2 && AutoOrderManager.isAutoOrderForBookId(bookId))) {
                            if (feeType == 2) {
                                if (ChapterDownloadManager.getInstance().getBookConcurrency(bookId) == 0) {
                                    ChapterDownloadManager.getInstance().cancelBookTasks(bookId, 1);
                                    if (getTaskType() != TYPE_CHAPTER_BG) {
                                        return;
                                    }
                                }
                                if (chapIDByChapPathName > 0) {
                                    ChapterDownloadManager.getInstance().setBookConcurrency(bookId, chapIDByChapPathName);
                                }
                                APP.sendEmptyMessage(607);
                                downloadUrl += "&ao=1";
                            }
                            AutoOrderManager.getInstance().stopSession(chapterPath);
                        } else {
                            if (chapIDByChapPathName > 0) {
                                ChapterDownloadManager.getInstance().setBookConcurrency(bookId, chapIDByChapPathName);
                            }
                            if (getTaskType() == TYPE_CHAPTER_BG) {
                                startDownload(URL.appendURLParam(charging.getString("OrderUrl")), chapterPath, 5);
                                return;
                            }
                            ChapterDownloadManager.getInstance().removeTask(chapterPath);
                            ChapterDownloadManager.getInstance().cancelBookTasks(bookId, 1);
                            APP.sendEmptyMessage(117);
                        }
                    }
                } catch (Exception e) {
                    LOG.E("json", "FEE_TPYE_CHAP_BACKGROUND");
                    if (getTaskType() == 3 || getTaskType() == TYPE_CHAPTER_BG) {
                        ChapterDownloadManager.getInstance().removeTask(chapterPath);
                        APP.sendMessage(112, chapterPath);
                    }
                }
            } else if (taskType == TYPE_PACK) {
                try {
                    // Only a Result of chapPackDownload with status 0 or -1 is accepted; anything
                    // else, including a parse error, removes the pack task and posts 119.
                    JSONObject json = new JSONObject(response);
                    if (!json.getString("Result").equals("chapPackDownload")) {
                        throw new Exception();
                    }
                    int status = json.getJSONObject("Data").getJSONObject("Charging").getInt("status");
                    // Status 0 shows the accept toast, marks the package manager cancelled and
                    // posts 601. Status -1 goes straight to complete, which shows progress and
                    // starts the package task.
                    if (status == 0) {
                        APP.showToast(ResourceStrings.PACK_ACCEPT_SUCCESS);
                        PackageDownloadManager.getInstance().setCancelled(true);
                        APP.sendEmptyMessage(601);
                        return;
                    } else if (status == -1) {
                        complete();
                        return;
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    PackageDownloadManager.getInstance().removeTask(chapterPath);
                    APP.sendMessage(119, chapterPath);
                }
            } else if (taskType == TYPE_BATCH) {
                try {
                    JSONObject data = ((JSONObject) new JSONTokener(response).nextValue()).getJSONObject("Data");
                    JSONObject charging = data.getJSONObject("Charging");
                    JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
                    downloadUrl = URL.appendURLParam(downloadInfo.getString("DownloadUrl"));
                    JSONObject batch = data.optJSONObject("Banch");
                    int bookId = downloadInfo.getInt("FileId");
                    int feeType = charging.getInt("FeeType");
                    // Unlike the chapter branch, a missing NextCacheMaxNum sets the limit to 0
                    // here. The auto-order test below also requires VelvaLorManager's maxRunning
                    // to be nonzero.
                    int maxNum = charging.has("NextCacheMaxNum") ? charging.getInt("NextCacheMaxNum") : 0;
                    VelvaLorManager.getInstance().setMaxRunning(maxNum);
                    if (feeType == -1 || (feeType == 2 && AutoOrderManager.isAutoOrderForBookId(bookId) && VelvaLorManager.getInstance().maxRunning != 0)) {
                        // A nonempty Banch.Url turns the task into TYPE_REDIRECT with fileId set
                        // to the book id. The URL goes to VelvaLorZipManager and the batch task is
                        // removed, so complete then calls deleteAndStart on that id.
                        if (batch != null) {
                            String batchUrl = batch.optString("Url", "");
                            if (batchUrl != null && !batchUrl.equals("")) {
                                this.downloadUrl = batchUrl;
                                this.taskType = TYPE_REDIRECT;
                                this.fileId = bookId;
                                VelvaLorManager.getInstance().removeTask(chapterPath);
                                VelvaLorZipManager.getInstance().addChapterCache(bookId, this.downloadUrl);
                                AutoOrderManager.getInstance().stopSession(chapterPath);
                                return;
                            }
                        }
                        downloadUrl += "&ao=1";
                        AutoOrderManager.getInstance().stopSession(chapterPath);
                        return;
                    }
                    // Every other fee result counts as failure: the catch resets the batch limit
                    // to 0 and removes the task.
                    throw new Exception();
                } catch (Exception e) {
                    VelvaLorManager.getInstance().setMaxRunning(0);
                    VelvaLorManager.getInstance().removeTask(chapterPath);
                }
            } else if (taskType == TYPE_ORDER || taskType == TYPE_BOOK_ORDER) {
                parseChargeResponse(response);
            }
        }
    }

    /**
     * Handles ORDER and BOOK_ORDER replies. Fee -1, or fee 2 with auto-order on, hands the
     * download URL to CartoonHeadManager as a replacement task. A plain ORDER with an OrderUrl
     * stores the pay info and requests again as TYPE_SMS_ORDER, whose reply goes out as message
     * 600. Every other case and any JSON error releases the task with an empty URL and false.
     */
    private void parseChargeResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject data = json.getJSONObject("Data");
            JSONObject charging = data.getJSONObject("Charging");
            JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
            int feeType = charging.getInt("FeeType");
            int bookId = downloadInfo.getInt("FileId");
            if (charging.has("NextCacheMaxNum")) {
                VelvaLorManager.getInstance().setMaxRunning(charging.getInt("NextCacheMaxNum"));
            }
            String url = URL.appendURLParam(downloadInfo.getString("DownloadUrl"));
            if (feeType == 2) {
                CartoonHeadManager.getInstance().recordHeadCount(chapterPath);
            }
            boolean autoOrder = AutoOrderManager.isAutoOrderForBookId(bookId);
            if (feeType == -1 || (autoOrder && feeType == 2)) {
                AutoOrderManager.getInstance().stopSession(chapterPath);
                CartoonHeadManager.getInstance().replaceTask(url, chapterPath, true);
            } else if (getTaskType() == TYPE_ORDER) {
                String orderUrl = charging.getString("OrderUrl");
                CartoonHeadManager.getInstance().recordHeadCount(chapterPath);
                if (TextUtils.isEmpty(orderUrl) || feeType == -1) {
                    throw new JSONException("");
                }
                BookPayInfo bookPayInfo = new BookPayInfo(response);
                AutoOrderManager.getInstance().registerListener(chapterPath, bookPayInfo);
                // The order URL is requested as it came, without URL.appendURLParam, unlike the
                // download URLs.
                startDownload(orderUrl, chapterPath, TYPE_SMS_ORDER);
            } else {
                throw new JSONException("");
            }
        } catch (Exception e) {
            CartoonHeadManager.getInstance().replaceTask("", chapterPath, false);
        }
    }


}
