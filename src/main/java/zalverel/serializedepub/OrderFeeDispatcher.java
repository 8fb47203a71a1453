/*
 * Turns reading orders into chapter fee requests, single-chapter downloads or chapter-pack
 * downloads, all queued on the shared DownloadManager through one singleton instance. Incoming
 * action JSON goes through handleActionJson into a ReadOrder. dispatchReadOrder then routes it on
 * the main thread either to dispatchSingleDownload, which either starts a ChapDownloadTask or
 * opens the ActivityFee purchase page, or to the pack path, which may first request pack pricing
 * and then builds a ChapPackDownloadTask for the chosen mode. fetchChapFee loads a fee preview and
 * feeds the resulting order into the same single-download path. A paid "order" download is only
 * enqueued and remembered in orderPending, pendingFilePath and pendingChapterId until
 * downloadPendingChapters submits it and resetState clears the fields. fetchChapFee,
 * dispatchSingleDownload and dispatchChapPackDownload throw when called off the main thread, so
 * the public entry points post their work to the UI thread.
 */
package zalverel.serializedepub;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.tws.callback.TtsCallback;
import app.core.ResourceStrings;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import zalverel.epub.SerializedEpubHelper;
import app.payment2.AutoOrderManager;
import app.util2.StorageUtil;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * 订阅和下载功能的调度类，在主线程中分发章节计费、单章下载和打包下载任务
 */
public final class OrderFeeDispatcher {
    /**
     * Matched case-insensitively, both against the "Action" field of incoming JSON and against
     * ReadOrder.action when routing; the server's "Result" field in a fee preview can also become
     * the action.
     */
    public static final String ACTION_ORDER = "order";
    public static final String ACTION_READ_NOW = "readNow";
    public static final String ACTION_QR_DOWNLOAD = "QRDownload";
    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_CHAP_PACK_DOWNLOAD = "chapPackDownload";
    public static final String ACTION_ONLINE_READER = "onlineReader";
    /**
     * 是否有已加入队列、等待打开的扣费章节
     */
    public boolean orderPending;
    /**
     * Book file path of the ChapDownloadTask enqueued by the "order" branch of
     * startSingleDownload; downloadPendingChapters opens it once the pending task succeeds, and
     * resetState nulls it.
     */
    public String pendingFilePath;
    /**
     * Chapter to open together with pendingFilePath; resetState sets it back to 0.
     */
    public int pendingChapterId;
    /**
     * Set to true when a paid single download or any pack task is dispatched; no method in this
     * class sets it back to false.
     */
    public boolean busy = false;

    public OrderFeeDispatcher() {

    };

    /**
     * Holder idiom: ins is created when this nested class is first initialized, which the JVM does
     * once and without races, so the first getInstance call builds the shared instance.
     */
    public static class SingletonHolder {
        public static final OrderFeeDispatcher ins = new OrderFeeDispatcher();

        public static OrderFeeDispatcher getIns() {
            return ins;
        }

    }

    public static OrderFeeDispatcher getInstance() {
        return SingletonHolder.getIns();
    }

    /**
     * Posted to the UI thread because dispatchChapPackDownload throws off the main thread; the
     * null download URL means no pack fee request is made, so a task is created right after the
     * local-open attempt.
     */
    public void dispatchChapPackOnUi(final BookCatalog catalog, 
                                     final int mode, 
                                     final ChapPackFeeInfo info, 
                                     final DownloadCallback callback, 
                                     final ChapPackDownloadTask.ProgressListener listener) {
        IreaderApplication.getInstance().runOnUiThread(
                new Runnable() {
                    public void run() {
                        dispatchChapPack(catalog, mode,null, info, callback, listener);
                    }
                });

    }

    /**
     * Same as dispatchChapPackOnUi, but the pack task gets neither a callback nor a progress
     * listener.
     */
    public void dispatchChapPackNoCallback(final BookCatalog catalog,
                                           final int mode,
                                           final ChapPackFeeInfo info
    ) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchChapPack(catalog, mode, null, info, null, null);

            }
        });

    }

    /**
     * With no catalog but a download URL, a pack fee request runs first unless the book opens
     * locally; in mode 1 its result is broadcast as message 920018 instead of starting a task.
     */
    public void dispatchChapPackByUrl(final int mode,
                                      final String downloadURL,
                                      final ChapPackFeeInfo info,
                                      final DownloadCallback callback,
                                      final ChapPackDownloadTask.ProgressListener listener) {
        IreaderApplication.getInstance().runOnUiThread(
                new Runnable() {
                    public void run() {
                        dispatchChapPack(null, mode, downloadURL, info, callback, listener);
                    }
                });

    }

    /**
     * 开始打包任务
     *
     * @param catalog      书籍目录信息
     * @param mode         打包方式：1、2、3加入下载队列，4、5、6同步执行
     * @param downloadURL  聚合打包的地址
     * @param chapPackInfo 聚合打包的信息
     * @param callback     回调的结果
     */
    private void dispatchChapPack(final BookCatalog catalog, final int mode, final String downloadURL,
                                  final ChapPackFeeInfo chapPackInfo, final DownloadCallback callback,
                                  final ChapPackDownloadTask.ProgressListener listener) {
        // noprogress is always false from here and is passed through to the local-open attempt.
        dispatchChapPackDownload(catalog, mode, downloadURL, chapPackInfo, callback, listener, false);
    }

    /**
     * --@注意此方法使用时需要在主线程
     *
     * @param bookFileName 书籍文件名
     * @param listener     任务的监听器
     * @return 是否找到了对应的打包任务并绑定了监听器
     */
    public boolean bindListener(String bookFileName, ChapPackDownloadTask.ProgressListener listener) {
        // Both key variants for the book are looked up and every task found gets the listener, so
        // the result is true if either key matched; the cast assumes tasks under these keys are
        // pack tasks.
        String key = SerializedEpubHelper.getChapPackTaskKey1(bookFileName);
        DownloadManager chapStack = DownloadManager.getInstance();
        SerializedEpubTask result1 = chapStack.findTask(key);
        boolean flag = false;
        if (result1 != null) {
            flag = true;
            ChapPackDownloadTask task = (ChapPackDownloadTask) result1;
            task.setListener(listener);
        }
        key = SerializedEpubHelper.getChapPackTaskKey2(bookFileName);
        result1 = chapStack.findTask(key);
        if (result1 != null) {
            flag = true;
            ChapPackDownloadTask task = (ChapPackDownloadTask) result1;
            task.setListener(listener);
        }
        return flag;
    }

    /**
     * --@注意此方法使用时需要在主线程
     *
     * @param bookId
     * @param cpId
     */
    public void requestChapFee(int bookId, int cpId, DownloadCallback callback, boolean bool) {
        // Forwards with no TTS callback and no pre-callback.
        requestChapFee(bookId, cpId, callback, bool, null);
    }

    public void requestChapFeeWithPreCallback(int bookId, int cpId, DownloadCallback callback0, 
            DownloadCallback callback1, boolean bool) {
        // callback0 is told about the preview result before the order is dispatched; callback1 is
        // handed on to the chapter download.
        fetchChapFee(bookId, cpId, callback0, callback1, bool, null);
    }

    public void requestChapFee(int bookId, int cpId, DownloadCallback callback, boolean bool, TtsCallback ttsCb) {
        // bool means a background request: no dialogs or toasts on failure, the preview task goes
        // to the head of the queue, and a paid chapter never opens the fee page.
        fetchChapFee(bookId, cpId, null, callback, bool, ttsCb);
    }

    public void fetchChapFee(final int bookId, 
                              final int cpId, 
                              final DownloadCallback preCallback,
                              final DownloadCallback callback, 
                              final boolean bool, final TtsCallback ttsCallback) {
        // Checked before any task is queued; the crash is recorded through CrashHandler and then
        // thrown so the caller fails fast.
        if (!isMainThread()) {
            RuntimeException runtimeException = new RuntimeException("chapFee method should call in MainThread");
            CrashHandler.throwCustomCrash(runtimeException);
            
            throw runtimeException;
        }
        
        // Example: bookId 100 and cpId 5 give URL_CHAP_FEE_PREVIEW + "100&cp=5&rt=3", then the
        // common URL parameters, then "&save_assets=1" when the book has auto-ordering on, else
        // "&save_assets=0".
        String chapFeeUrl = URL.URL_CHAP_FEE_PREVIEW + bookId + "&cp=" + cpId + "&rt=3";
        chapFeeUrl = URL.appendURLParam(chapFeeUrl);
        if (AutoOrderManager.isAutoOrderForBookId(bookId)) {
            chapFeeUrl += "&save_assets=1";
        } else {
            chapFeeUrl += "&save_assets=0";
        }
        final String feeUrl = chapFeeUrl;
        final String URL = feeUrl;
        // 获取chap-fee-preview-数据的任务
        ChapListLoader feeTask = new ChapListLoader(URL);
        feeTask.setCallback(new DownloadCallback() {
            @Override
            public void onResult(ChapterTask task, boolean success, Object data) {
                // The pre-callback is skipped only when data is an Integer equal to 2 or 3; for
                // any other data, including null or the response string, it gets the success flag
                // with no task and no data.
                DownloadCallback callback0 = preCallback;
                if (callback0 != null) {
                    if (data != null && data instanceof Integer) {
                        int mode = ((Integer) data).intValue();
                        if (mode != 3 && mode != 2) {
                            preCallback.onResult(null, success, null);
                        }
                    } else {
                        preCallback.onResult(null, success, null);
                    }
                }
                if (success) {
                    try {
                        // The response must be a JSON string whose "Result" becomes the order
                        // action and whose "Data" holds the ReadOrder; non-string data throws here
                        // and ends in the catch branch.
                        JSONObject jo = new JSONObject((String) data);
                        String action = jo.optString("Result");
                        String order = jo.optString("Data");
                        if (!StringUtils.isNullString(action) && !StringUtils.isNullString(order)) {
                            ReadOrder readOrder = JSON.parseObject(order, ReadOrder.class);
                            // An order without download info or with bookId <= 0 counts as a
                            // failure. Every failure branch sends 90072 with bookId and cpId
                            // whatever bool is, while the toast and the 920005 log message are
                            // only for foreground requests.
                            if (readOrder == null || readOrder.downloadInfo == null || readOrder.downloadInfo.bookId <= 0) {
                                if (!bool) {
                                    APP.hideProgressDialog();
                                    APP.showToast(APP.getResources()
                                            .getString(R.string.chapter_accept_fail));
                                    String msg = "feetask 1: feeUrl=" + feeUrl + " ; data="
                                            + data;
                                    APP.sendMessage(920005, msg);
                                }
                                APP.sendMessage(90072, bookId, cpId);
                            } else {
                                // The server's Result overrides whatever action was parsed, and
                                // 90071 is sent before dispatching so receivers see the order
                                // first.
                                readOrder.action = action;
                                APP.sendMessage(90071, readOrder);
                                dispatchSingleDownload(readOrder, callback, bool, ttsCallback);
                            }
                        } else {
                            if (!bool) {
                                APP.hideProgressDialog();
                                APP.showToast(APP.getResources()
                                        .getString(R.string.chapter_accept_fail));
                                String msg = "feetask 2: feeUrl=" + feeUrl + " ; data="
                                        + data;
                                APP.sendMessage(920005, msg);
                            }
                            APP.sendMessage(90072, bookId, cpId);
                        }
                    } catch (Exception e1) {
                        LOG.e(e1);
                        // The dialog is hidden here even for background requests, unlike the other
                        // failure branches.
                        APP.hideProgressDialog();
                        if (!bool) {
                            APP.hideProgressDialog();
                            APP.showToast(APP.getResources()
                                    .getString(R.string.chapter_accept_fail));
                            String msg = "feetask 3: feeUrl=" + feeUrl + " ; data="
                                    + data + " ; Exception="
                                    + e1.getMessage();
                            APP.sendMessage(920005, msg);
                        }
                        APP.sendMessage(90072, bookId, cpId);
                    }

                } else {
                    if (!bool) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getResources()
                                .getString(R.string.chapter_accept_fail));
                        // 购买失败，记录错误日志，终端反馈用：包含发送失败/返回乱码等.
                        String msg = "feetask 4: feeUrl=" + feeUrl + " ; data="
                                + (data == null ? "" : data);
                        APP.sendMessage(920005, msg);
                    }
                    APP.sendMessage(90072, bookId, cpId);
                }

            }
        });
        // Background requests jump ahead of queued work; foreground ones wait at the tail.
        if (bool) {
            DownloadManager.getInstance().addTaskFirst(feeTask);
        } else {
            DownloadManager.getInstance().addTask(feeTask);
        }

    }

    /**
     * 提交队列中等待的扣费章节，成功后打开该章节
     */
    public final void downloadPendingChapters() {
        // Only does anything after startSingleDownload's "order" branch enqueued a chapter.
        // Cancelling the dialog cancels pending work through the parent listener and then clears
        // the pending fields.
        if (orderPending) {
            APP.showProgressDialog(ResourceStrings.OPENING_TIP, new ProgressCancelListener() {
                @Override
                public void onCancel(Object msg) {
                    super.onCancel(msg);
                    resetState();
                }
            }, null);
            // The chapter is opened before resetState runs because resetState nulls
            // pendingFilePath; state is reset on failure too, so a second call does nothing until
            // a new order is enqueued.
            DownloadManager.getInstance().submitPending(new DownloadCallback() {
                public void onResult(ChapterTask task, boolean success, Object data) {
                    APP.hideProgressDialog();
                    if (success) {
                        SerializedEpubHelper.openBookAtChapter(pendingFilePath,pendingChapterId,false);
                    } else {
                        APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                    }
                    resetState();
                }
            });
        }
    }

    /**
     * Posting to the UI thread lets the main-thread checks in the dispatch methods pass whichever
     * thread calls handleActionJson.
     */
    private void dispatchReadOrder(final ReadOrder order) {
        // 在主线程中执行此过程
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            public void run() {

                if (order == null) {
                    return;
                }
                String action = order.action;
                // Routing: onlineReader, download with type 2, and order go to a single-chapter
                // download; chapPackDownload goes to the pack path with payURL, so pricing is
                // fetched first; readNow, and download or QRDownload with type 5, build a pack
                // over the book. Any other combination is ignored.
                if (action.equalsIgnoreCase(ACTION_ONLINE_READER) || //在线阅读
                        (action.equalsIgnoreCase(ACTION_DOWNLOAD) && order.downloadInfo.type == 2) ||
                        action.equalsIgnoreCase(ACTION_ORDER)) {//扣费
                    dispatchSingleDownload(order, null, false,  null);
                } else if (action.equalsIgnoreCase(ACTION_CHAP_PACK_DOWNLOAD)) {
                    int mode = 3;
                    // Mode 2 (tail of the background queue) is used when the current screen is an
                    // ActivityFee whose start source is 1; otherwise mode 3 starts the pack at
                    // once behind a progress dialog.
                    boolean datorderShown = (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee) && ((ActivityFee) APP.getCurrActivity()).getStartFrom() == 1;
                    if (datorderShown) {
                        mode = 2;
                    }
                    dispatchChapPack(order.bookCatalog, mode, order.mChapPackInfo.payURL, order.mChapPackInfo, null, null);
                } else if (action.equalsIgnoreCase(ACTION_READ_NOW)
                        || (action.equalsIgnoreCase(ACTION_DOWNLOAD)
                               && order.downloadInfo.type == 5) || (action.equalsIgnoreCase(ACTION_QR_DOWNLOAD) && order.downloadInfo.type == 5)) {
                    if (action.equalsIgnoreCase(ACTION_READ_NOW)) {//立即阅读，尝试在本地打开书籍
                        // readNow opens the local copy directly when both the book file and its
                        // zycp files exist, so nothing is downloaded.
                        String zycpRealName = PATH.getRealSerializedepubBookName(order.downloadInfo.bookName);
                        String localFile = PATH.getSerializedEpubBookDir(order.bookCatalog != null ? order.bookCatalog.bookId : order.downloadInfo.bookId) + zycpRealName;
                        if (FILE.isExist(localFile) && SerializedEpubHelper.hasZycpFiles(order.downloadInfo.bookId)) {
                            SerializedEpubHelper.openBookInReader(localFile, 0, 1, true,order.startBookShelfWhenClosed);
                            return;
                        }
                    }
                    ChapPackFeeInfo info = new ChapPackFeeInfo();
                    // The catalog's book id wins over the download info's when a catalog is
                    // present; the same rule picks the local directory above.
                    info.bookId = order.bookCatalog != null ? order.bookCatalog.bookId : order.downloadInfo.bookId;
                    info.bookName = order.downloadInfo.bookName;
                    info.downloadURL = order.downloadInfo.downloadUrl;
                    info.startIndex = 1;
                    info.endIndex = -1;
                    // readNow uses mode 3, while download and QRDownload use mode 4, which
                    // dispatchChapPackTask runs through task.execute(); an ActivityFee with start
                    // source 1 overrides either to 2. Example: a QRDownload arriving on such a
                    // page is queued in mode 2.
                    int mode = 3;
                    if (action.equalsIgnoreCase(ACTION_DOWNLOAD) || action.equalsIgnoreCase(ACTION_QR_DOWNLOAD)) {
                        mode = 4;
                    }

                    boolean dateorderShown= (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee)&&((ActivityFee) APP.getCurrActivity()).getStartFrom()==1;
                    if(dateorderShown) {
                        mode = 2;
                    }
                    // The pack task reads the catalog when it adds the book; an order without one gets an empty one.
                    dispatchChapPack(order.bookCatalog != null ? order.bookCatalog : new BookCatalog(), mode, null, info, null, null);
                }
            }
        });

    }

    /**
     * 弹出计费页面，由用户选择是否购买
     */
    private void showOrderFeeDialog(final ReadOrder order) {
        // Loads the order page from orderUrl behind a cancellable dialog; on success the raw
        // response becomes feeInfo for ActivityFee with feeKey "-1", opened for result code 4096.
        // If no activity is current, the dialog is hidden and nothing opens.
        APP.showProgressDialog(APP.getString(R.string.loading_order), new ProgressCancelListener());
        ChapListLoader orderTask = new ChapListLoader(URL.appendURLParam(order.chargingInfo.orderUrl));
        DownloadManager.getInstance().startTask(orderTask, new DownloadCallback() {
            @Override
            public void onResult(ChapterTask task, boolean success, Object data) {
                if (success) {
                    APP.hideProgressDialog();
                    if (APP.getCurrActivity() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("feeKey", "-1");
                        bundle.putString("feeUrl", order.chargingInfo.orderUrl);
                        bundle.putString("feeInfo", (String) data);
                        Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
                        // start_from is 1 when the fee page is opened over
                        // Activity_BookBrowser_TXT and 2 otherwise; other branches in this class
                        // check getStartFrom() == 1.
                        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                            intent.putExtra("start_from", 1);
                        } else {
                            intent.putExtra("start_from", 2);
                        }
                        intent.putExtras(bundle);
                        APP.getCurrActivity().startActivityForResult(intent, 4096);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
                    }
                } else {
                    APP.hideProgressDialog();
                }
            }
        });
    }

    /**
     * 开始进行单章下载
     *
     * @param order    阅读脉络
     * @param callback 回调信息
     */
    private void dispatchSingleDownload(final ReadOrder order, DownloadCallback callback, 
            boolean bool, TtsCallback listener) {
        // Unlike the other main-thread checks, this one throws without recording the crash through
        // CrashHandler.
        if (!isMainThread()) {
            RuntimeException runtimeException = new RuntimeException("dispatchSingleDownload method should call in MainThread");
            
            throw runtimeException;
        }
        // Orders without charging info are dropped silently, and the next-cache limit below is not
        // updated for them either.
        if (order == null || order.chargingInfo == null) {
            return;
        }
        // A chapter downloads without asking when it is free, when the action is "order", when
        // feeType is -1, or when a non-download action hits feeType 2 on an auto-ordered book.
        // Example: price 3, feeType 2, auto-order on downloads directly for onlineReader but opens
        // the fee page for download.
        if (
        // 免费
                order.chargingInfo.price == 0f ||
                        // 订阅
                        (order.action.equalsIgnoreCase(OrderFeeDispatcher.ACTION_ORDER) || 
                                order.chargingInfo.feeType == -1||
                                (    //非下载，并且当前书籍已开启单本书订阅
                                     !order.action.equalsIgnoreCase(ACTION_DOWNLOAD) &&
                                     order.chargingInfo.feeType == 2 &&
                                     AutoOrderManager.isAutoOrderForBookId(order.downloadInfo.bookId)
                                )
                        )

        ) {
            int feeType = order.chargingInfo.feeType;
            // Only fee types other than 0 and -1 mark the dispatcher busy and send message 607.
            if (feeType != 0 && feeType != -1) {
                OrderFeeDispatcher.getInstance().setBusy(true);

                APP.sendEmptyMessage(607);
            }
            startSingleDownload(order, callback, bool);

        } else {
            // Background requests never show the fee page, so a paid chapter in that case only
            // updates the cache limit below; the TTS callback runs only after the fee page is
            // requested.
            if(!bool) {
                showOrderFeeDialog(order);
                if(null != listener){
                    listener.execute();
                } } // 弹出对话框，由用户选择购买或发送回调
        }
        // Applied for every order that passed the null check, whether it was downloaded, sent to
        // the fee page or skipped.
        DownloadManager.getInstance().setNextCacheMaxNum(order.chargingInfo.nextCacheMaxNum);

    }

    /**
     * 开始打包任务
     *
     * @param catalog      书籍目录信息
     * @param mode         打包方式：1、2、3加入下载队列，4、5、6同步执行
     * @param downloadURL  聚合打包的地址，为空时直接打包
     * @param chapPackInfo 聚合打包的信息
     * @param callback     回调的结果
     */
    private void dispatchChapPackDownload(final BookCatalog catalog, 
                                          final int mode, 
                                          final String downloadURL,
                                          final ChapPackFeeInfo chapPackInfo, 
                                          final DownloadCallback callback,
                                          final ChapPackDownloadTask.ProgressListener listener,
                                          final boolean noprogress) {

        // Thrown after being recorded so pack work never starts off the main thread.
        if (!isMainThread()) {
            RuntimeException runtimeException = new RuntimeException("dispatchChapPackDownload method should call in MainThread");
            CrashHandler.throwCustomCrash(runtimeException);
            throw runtimeException;
        }
        // A mode of 0 or less, or missing pack info, ends the call with no task and no message.
        if (mode <= 0 || chapPackInfo == null) {
            return;
        }
        // Tries to open the local book at chapter 1 first; the pack still downloads when that
        // fails or when the catalog is marked cloud-synced, even if the book did open.
        boolean loaded = SerializedEpubHelper.tryOpenLocalBook(mode, 1, chapPackInfo.bookName, chapPackInfo.bookId, noprogress,null);
        if (!loaded || (catalog != null && catalog.isCloudSync)) {
            // With a pricing URL a ChapPackFeeTask runs first and its ChapPackFeeInfo result
            // replaces the caller's info; without one the pack task is built straight from the
            // given info.
            if (!StringUtils.isNullString(downloadURL)) {
                ChapPackFeeTask task = new ChapPackFeeTask(downloadURL, mode, chapPackInfo);
                APP.showProgressDialog(ResourceStrings.DEALING_TIP, new ProgressCancelListener());
                DownloadManager.getInstance().startTask(task, new DownloadCallback() {
                    @Override
                    public void onResult(ChapterTask task0, boolean success, Object data) {
                        APP.hideProgressDialog();
                        if (success) {
                            ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) data;
                            // Mode 1 stops after pricing and hands the info on as message 920018
                            // instead of creating the download task.
                            if (mode == 1) {
                                APP.sendMessage(920018, chapPackInfo);
                            } else {
                                dispatchChapPackTask(catalog, chapPackInfo, mode, callback, listener);
                            }
                        } else {
                            APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                        }

                    }
                });

            } else {
                dispatchChapPackTask(catalog, chapPackInfo, mode, callback, listener);
            }
        }

    }

    private void startSingleDownload(final ReadOrder order, 
            DownloadCallback callback, boolean bool) {
        // Orders missing a catalog or download info are dropped; storage is then checked, and each
        // failure shows a toast and returns without queueing.
        if (order == null || order.bookCatalog == null || order.downloadInfo == null) {
            return;
        }
        if (!StorageUtil.isSdcardAvailable()) {
            APP.showToast(APP.getAppContext().getResources()
                    .getString(R.string.tip_sdcard_error));

            return;
        }

        if (!StorageUtil.hasEnoughFreeSpace()) {
            APP.showToast(APP.getAppContext().getResources()
                    .getString(R.string.storage_not_min_freeSpcae));
            return;
        }
        ChapDownloadTask task = new ChapDownloadTask(order.bookCatalog,
                order.downloadInfo);
        // Background path: the caller's callback is attached and the task goes to the head of the
        // queue with no dialog and no reader opened.
        if (bool) {// 直接添加到队列第一个
            task.setCallback(callback);
            DownloadManager.getInstance().addTaskFirst(task);
        } else {
            // A download confirmed on an ActivityFee whose start source is 1 is queued first with
            // a purchase toast and message 601, and returns without opening the reader; fee unit
            // 10 also flags the book detail for refresh.
            if (order.action.equalsIgnoreCase(ACTION_DOWNLOAD) && 
                    APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee) {
                boolean isdatOrderShow = ((ActivityFee) APP.getCurrActivity()).getStartFrom() == 1;
                if (isdatOrderShow) {
                    APP.sendEmptyMessage(601);

                    if(order.downloadInfo != null && order.downloadInfo.feeUnit == 10){
                        PluginRely.mRefreshBookDetail = true;
                    }
                    DownloadManager.getInstance().addTaskFirst(task);
                    APP.showToast(APP.getString(R.string.buy_sucess));
                    return;
                }
            }
            // Avoids stacking a second progress dialog when the current one already uses a
            // ProgressCancelListener, for example the one left by the fee or pack dialogs.
            boolean showDialog = true;
            if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                ActivityBase base = (ActivityBase) APP.getCurrActivity();
                if (base != null && base.isDialogProgressShown()) {
                    APP.ProgressDialogListener listener = base.getDialogProgressListener();
                    if (listener != null && listener instanceof ProgressCancelListener) {
                        showDialog = false;
                    }
                }
            }
            if (showDialog) {
                APP.showProgressDialog(ResourceStrings.OPENING_TIP, new ProgressCancelListener());//只有当前显示的dialog不是progressCancelListen时显示
            }
            String extJson = null;
            if (order.bookCatalog != null && order.bookCatalog.twsInfo != null) {
                extJson = order.bookCatalog.twsInfo.mExtJson;
            }
            // Inside the reader, with no tws extra JSON, the chapter starts at once and reports to
            // the caller's callback; the remaining branches apply elsewhere or when that JSON is
            // present.
            if (APP.getCurrActivity() != null &&
                    APP.getCurrActivity() instanceof Activity_BookBrowser_TXT &&
                    TextUtils.isEmpty(extJson)) {
                DownloadManager.getInstance().startTask(task, callback);
            } else if (order.action.equalsIgnoreCase(ACTION_ORDER)) {//扣费
                // An "order" chapter is only enqueued, not started; downloadPendingChapters later
                // submits it and opens the recorded path and chapter.
                DownloadManager.getInstance().enqueueTask(task);
                orderPending = true;
                pendingChapterId = order.downloadInfo.chapterId;
                pendingFilePath = task.getBookFilePath();
                APP.sendEmptyMessage(601);
                if(order.downloadInfo != null && order.downloadInfo.feeUnit == 10){
                    PluginRely.mRefreshBookDetail = true;
                }
            } else {
                //尝试打开本地章节
                DownloadInfo info = order.downloadInfo;
                // Mode -1 asks to open the chapter locally; if it opens, nothing is downloaded.
                if (SerializedEpubHelper.tryOpenLocalBook(-1, info.chapterId, info.bookName, info.bookId, order.startBookShelfWhenClosed, order.bookCatalog.twsInfo)) {
                    return;
                }

                // For "download", the book opens at the chapter without downloading when both the
                // book file and that chapter's zycp file exist.
                if ((order.action.equalsIgnoreCase(ACTION_DOWNLOAD))) {
                    DownloadInfo curInfo = order.downloadInfo;
                    String zycpFileName = PATH.getSerializedEpubChapPathName(curInfo.bookId, curInfo.chapterId);
                    if (FILE.isExist(task.getBookFilePath()) && FILE.isExist(zycpFileName)) {
                        SerializedEpubHelper.openBookInReader(task.getBookFilePath(), 0, order.downloadInfo.chapterId, false, order.startBookShelfWhenClosed, order.bookCatalog.twsInfo);

                        return;
                    }
                }

                //在线阅读且本地已有书籍文件和zycp时，直接打开
                if (FILE.isExist(task.getBookFilePath()) && order.action.equalsIgnoreCase(ACTION_ONLINE_READER)
                        && SerializedEpubHelper.hasZycpFiles(order.downloadInfo.bookId)) {
                    SerializedEpubHelper.openBookInReader(task.getBookFilePath(), 0, order.downloadInfo.chapterId, true, order.startBookShelfWhenClosed, order.bookCatalog.twsInfo);
                    return;
                }
                //不在本地，加入下载队列并打开阅读器
                if (order.action.equalsIgnoreCase(ACTION_ONLINE_READER)) {
                    task.setSendChapterMessage(true);
                }
                DownloadManager.getInstance().enqueueTask(task);
                SerializedEpubHelper.openBookInReader(task.getBookFilePath(), order.downloadInfo.bookId, order.downloadInfo.chapterId, 
                        false, order.startBookShelfWhenClosed, order.bookCatalog.twsInfo);
            }

        }
    }

    /**
     * Called when the pending chapter's task finishes either way, or when its opening dialog is
     * cancelled.
     */
    public final void resetState() {
        orderPending = false;
        pendingFilePath = null;
        pendingChapterId = 0;
    }

    /**
     * Modes: 2 queues at the tail, 1 at the head, 3 starts now behind a dialog with a toast on
     * failure, and 4, 5 and 6 run through task.execute() instead of the manager. Any other mode
     * builds the task without running it, yet busy and message 607 are still set for every mode.
     */
    private void dispatchChapPackTask(final BookCatalog catalog, final ChapPackFeeInfo chapPackInfo, final int mode, final DownloadCallback callback, final ChapPackDownloadTask.ProgressListener listener) {
        ChapPackDownloadTask task = new ChapPackDownloadTask(catalog,chapPackInfo,mode);
        if(callback!=null) {
            task.setCallback(callback);
        }
        if(listener!=null) {
            task.setListener(listener);
        }
        if (mode == 2) {// 后台排队执行
            DownloadManager.getInstance().addTask(task);
        } else if (mode == 1) {//当前最先置顶
            DownloadManager.getInstance().addTaskFirst(task);
        } else if (mode == 3) {// 立即执行，并显示等待状态
            APP.showProgressDialog(ResourceStrings.OPENING_TIP, new ProgressCancelListener());
            DownloadManager.getInstance().startTask(task, new DownloadCallback() {
                @Override
                public void onResult(ChapterTask task, boolean success,
                                     Object data) {
                    APP.hideProgressDialog();
                    if (!success) {
                        APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                    }
                }
            });
        } else if(mode==5||mode==4||mode==6)
        {
            task.execute();
        }

        OrderFeeDispatcher.getInstance().setBusy(true);
        // A missing catalog is reported as book id 0.
        APP.sendMessage(607, catalog != null ? catalog.bookId : 0);

    }

    /**
     * 从json中读取
     *
     * @param aj
     */
    public final void handleActionJson(JSONObject aj) {
        // Data is itself a JSON string; "startShelef" is read as spelled and becomes the order's
        // startBookShelfWhenClosed.
        if (aj == null) {
            return;
        }
        try {
            String action = aj.optString("Action");
            String data = aj.optString("Data");
            boolean startBookShelfWhenClosed = aj.optBoolean("startShelef");
            // A missing or empty Action or Data ends the call silently, before anything is parsed.
            if (StringUtils.isNullString(action) || StringUtils.isNullString(data)) {
                return;
            }
            ReadOrder order = null;
            JSONObject dataObj = new JSONObject(data);
            // A pack request parses Data as ChapPackFeeInfo and its nested "bookCatalog" string as
            // the catalog.
            if (action.equalsIgnoreCase(ACTION_CHAP_PACK_DOWNLOAD)) {
                String catalogStr = dataObj.optString("bookCatalog");
                ChapPackFeeInfo chapPackInfo = JSON.parseObject(data, ChapPackFeeInfo.class);
                BookCatalog bookCatalog = JSON.parseObject(catalogStr, BookCatalog.class);
                order = new ReadOrder();
                order.mChapPackInfo = chapPackInfo;
                order.bookCatalog = bookCatalog;
            } else if (action.equalsIgnoreCase(ACTION_QR_DOWNLOAD)) {
                // A QR download builds its DownloadInfo from BookId, FileName, DownloadURL and
                // Type with chapter 0; dispatchReadOrder only acts on it when Type is 5.
                int id = dataObj.optInt("BookId", 0);
                String name = dataObj.optString("FileName", "");
                String url = dataObj.optString("DownloadURL", "");
                int downloadVersion = dataObj.optInt("Type", 0);
                DownloadInfo info = new DownloadInfo();
                info.bookId = id;
                info.bookName = name;
                info.type = downloadVersion;
                info.downloadUrl = url;
                info.chapterId = 0;
                String catalogStr = dataObj.optString("bookCatalog");
                BookCatalog bookCatalog = JSON.parseObject(catalogStr, BookCatalog.class);
                order = new ReadOrder();
                order.downloadInfo = info;
                order.bookCatalog = bookCatalog;
            } else {
                // Any other action needs a "Charging" object; if it is missing, getJSONObject
                // throws and the catch below handles it.
                JSONObject chargingObj = dataObj.getJSONObject("Charging");
                boolean isBuy = (chargingObj.optInt("isBuy", 0) == 1);
                // An already-bought chapter with FeeUnit 10 on an ActivityFee whose start source
                // is 1 only sends message 601 and returns, so no order is dispatched.
                if (isBuy&&APP.getCurrActivity()!=null&&APP.getCurrActivity() instanceof ActivityFee) {//已购买且当前在ActivityFee中
                    JSONObject downInfo = dataObj.getJSONObject("DownloadInfo");
                    int feetype= downInfo != null ? downInfo.optInt("FeeUnit", 0) : 0;
                    ActivityFee Afee=(ActivityFee) APP.getCurrActivity();
                    boolean showdatOrderdialog=feetype==10&&Afee.getStartFrom()==1;
                    if(showdatOrderdialog)
                    {
                        APP.sendEmptyMessage(601);
                        return;
                    }
                }
                // IsWarn is stored both as the pending auto-order choice and, through the static
                // setter, as the book's auto-order flag, which fetchChapFee and
                // dispatchSingleDownload read back; an order without download info throws here
                // into the catch.
                order = JSON.parseObject(data, ReadOrder.class);
                if(chargingObj.has("IsWarn")){//获取是否自动订阅下一章，并缓存
                    boolean isAutoBuy = chargingObj.getBoolean("IsWarn");
                    AutoOrderManager.getInstance().setPendingAutoOrder(order.downloadInfo.bookId, isAutoBuy);
                    AutoOrderManager.getInstance();
                    AutoOrderManager.setAutoOrder(order.downloadInfo.bookId, isAutoBuy);
                }
            }
            if (order == null) {
                return;
            }
            // Both values are overwritten after parsing, so the Action and the shelf flag from the
            // outer JSON take precedence over anything inside Data.
            order.action = action;
            order.startBookShelfWhenClosed = startBookShelfWhenClosed;
            dispatchReadOrder(order);
        } catch (Exception e) {
            // Parse errors and missing fields are handed to CrashHandler and logged; no order is
            // dispatched.
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
        }
    }
    
    /**
     * True from the time an "order" chapter is enqueued until resetState runs.
     */
    public final boolean isOrderPending() {
        return orderPending;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * A thread without a Looper gets null, which never equals the main Looper, so such threads
     * count as off the main thread.
     */
    public boolean isMainThread() {
        Looper looper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        return looper == mainLooper ;
    }

    /**
     * Cancelling hides the dialog and cancels the manager's pending work; startSingleDownload also
     * takes this listener type as a sign that a progress dialog is already showing.
     */
    public static class ProgressCancelListener implements APP.ProgressDialogListener {
        @Override
        public void onCancel(Object msg) {
            APP.hideProgressDialog();
            DownloadManager.getInstance().cancelPending();
        }
    }
}
