/*
 * Turns parsed push items into in-app actions, toasts, message-count broadcasts or system
 * notifications, and registers the device alias and push ids with the server. Items enter through
 * the handle methods or showPush, which filters by network and repeated id and then calls
 * showNotificationByStyle. That method picks a plain, custom, small-picture or rich layout,
 * loading pictures through UrlCacheLoader before the final notify call. Shelf-update pushes pass a
 * filtered book list through the shared pendingBookPushes map and the shelfPushType field, which
 * must be set before a notification method reads them. Every PendingIntent built here takes the
 * next notificationId value as its request code.
 */
package zalverel.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.thirdplatform.push.PushStyle;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.utils.WelfareMsgManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.norrevo.service.NorrevoService;

import zalverel.bookshelf.DeepLinkRouter;
import app.velvalor.DownloadRestoreManager;
import zalverel.config.FeatureSwitch;
import zalverel.core.BadgeManager;
import app.localstore.TmpBookPrefs;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.monitor.ChannelErrorMonitor;
import zalverel.network3.NetworkErrorUploader;
import app.norrevo.AppContext;
import app.norrevo.NorrevoClient;
import app.norrevo.NorrevoPushAgent;
import zalverel.push2.BreakPayDialog;
import app.push.PushIdFilter;
import zalverel.slide.PredCache;
import app.util2.BitmapUtils;
import app.util2.NetworkUtil;
import app.util2.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single shared instance comes from getInstance. Its public fields hold state shared across
 * calls rather than state for one push.
 */
public class PushManager {

    public static final String TAG = "UmengPushAgent.PushManager";

    /**
     * Filled lazily by getInstance, which checks it again inside a lock on the class before
     * creating the manager.
     */
    public static PushManager instance;
    /**
     * Starts at a random value in [0, Integer.MAX_VALUE). Each PendingIntent here uses the current
     * value as its request code and then increments it, so the system keeps separate intents
     * instead of one intent that FLAG_UPDATE_CURRENT updates in place.
     */
    public static int notificationId = new Random().nextInt(Integer.MAX_VALUE);

    /**
     * Fetched from the application context once, when the manager is constructed, and used by the
     * notify and cancel calls in this class.
     */
    public NotificationManager notificationManager = (NotificationManager) APP.getAppContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by startClickIntent and showNotificationByStyle to the shelf info type of an action-3
     * push, or to -1 otherwise. showNotification and showStyleOneNotification take the merged
     * book-update path only when it equals 3.
     */
    public int shelfPushType = -1;

    /**
     * Maps a push id to the books from that push that are already in the local database. The
     * action-3 filters put entries here, and the notification methods remove them when they build
     * the merged book-update notification. The map is created on first use.
     */
    public Map<String, ArrayList<BookFile>> pendingBookPushes;
    /**
     * Holds the last alias result, written by onAliasResult and by setAliasFlag from the alias
     * fetch callback.
     */
    public boolean aliasSuccess = false;

    /**
     * Filled with PushDispatcher subscription data by loadPushConfig.
     */
    public ArrayList<SubscribeInfo> pendingSyncItems;
    /**
     * Holds the unsubscribed list from PushDispatcher, loaded together with pendingSyncItems.
     */
    public ArrayList<String> pushTypes;
    /**
     * Holds the pending alias request. fetchAlias cancels the previous one before it creates a new
     * one.
     */
    public HttpChannel aliasChannel;

    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    public static void sendPushEvent(ArrayMap<String, String> map) {
        BEvent.pushEvent(map, true, null);
    }

    /**
     * Replaces both list fields with fresh data from PushDispatcher.
     */
    private void loadPushConfig() {
        pendingSyncItems = PushDispatcher.loadSubscribeInfos();
        pushTypes = PushDispatcher.loadUnsubscribedList();
    }

    /**
     * Passing -1 makes doPushAction read the type and the data body from the push JSON itself.
     */
    public void handlePushAction(Context context, PushItem item) {
        doPushAction(context, item, -1);
    }

    /**
     * Handles control pushes. Type 1 switches channel error monitoring, and type 2 runs a download
     * test against each listed URL and reports timing stats. A JSONException from parsing, from a
     * missing data object when the type comes from the JSON, or from a missing upload_url ends the
     * method quietly.
     */
    public void doPushAction(Context context, PushItem item, int actionType) {
        if (item == null) {
            return;
        }

        String data = item.mPushData;
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(data);
            // 未指定类型时从推送数据中读取类型和数据体
            if (actionType == -1) {
                actionType = json.optInt("type");
                json = json.getJSONObject("data");
            }
            if (actionType == 1) {
                // Only bit 0 of monitor_flag counts. For example, 3 (binary 11) gives 3 & 1 = 1
                // and turns uploads on, 2 gives 0 and turns them off, and a missing flag reads as
                // 0.
                ChannelErrorMonitor.setUploadEnabled((json.optInt("monitor_flag", 0) & 1) == 1);
            } else if (actionType == 2) {
                final String testId = json.optString("id");
                final boolean uploadBody = json.optBoolean("upload_body");
                // Unlike the opt calls around it, getString throws when upload_url is absent. A
                // type-2 push without it therefore starts no downloads. with_ping and upload_body
                // default to false.
                final String uploadUrl = json.getString("upload_url");
                final boolean withPing = json.optBoolean("with_ping");
                JSONArray urls = json.optJSONArray("urls");
                if (urls != null) {
                    for (int i = 0; i < urls.length(); i++) {
                        String url = urls.optString(i);
                        if (!TextUtils.isEmpty(url)) {
                            // The URL string is appended to the cache directory path as it stands
                            // to form the file name, so it may contain separators or '..'. The
                            // canonical-path check below skips any entry whose result lands
                            // outside that directory.
                            final String savePath = PATH.getCacheDir() + url;
                            if (!isWithinDir(PATH.getCacheDir(), savePath)) {
                                continue;
                            }
                            // Each URL gets its own channel with detail recording on and retries
                            // set to 0, so the reported stats come from that channel's single
                            // request.
                            final HttpChannel downloader = new HttpChannel();
                            downloader.setRecordDetail(true);
                            downloader.setRetryCount(0);
                            downloader.setListener2(new HttpEventCallback() {
                                @Override
                                public void onHttpEvent(HttpRequest request, int eventType, Object obj) {
                                    switch (eventType) {
                                        // On error the stats are sent with the upload flag forced
                                        // to false and no URL, so uploaded_to is never added for a
                                        // failed download.
                                        case PluginRely.HTTP_EVENT_ON_ERROR:
                                            sendChannelStats(PushManager.this, testId, withPing, downloader,
                                                    false, null);
                                            break;
                                        // For event 7 the stats carry the push's upload settings.
                                        // When upload_body is true, the downloaded file at
                                        // savePath is then posted to upload_url on a new channel.
                                        case 7:
                                            sendChannelStats(PushManager.this, testId, withPing, downloader,
                                                    uploadBody, uploadUrl);
                                            if (uploadBody) {
                                                new HttpChannel().uploadFileWithParams(uploadUrl, null, savePath, true);
                                            }
                                            break;
                                    }
                                }
                            });
                            downloader.download(URL.appendURLParam(url), savePath);
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Resolves both paths to canonical form, which removes '.', '..' and symbolic links, then
     * checks that the target starts with the base plus a trailing separator. With base /data/c,
     * /data/c/a.txt passes, /data/c/../x becomes /data/x and fails, and /data/cx/a fails because
     * the prefix is /data/c/. The base itself also fails, and an IOException while resolving
     * counts as outside.
     */
    private static boolean isWithinDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the item as a notification only when its JSON type is 0. Other types and empty data
     * are ignored, and malformed JSON is only logged.
     */
    public void handleDirectPush(Context context, PushItem item) {
        if (item == null) {
            return;
        }

        String data = item.mPushData;
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(data);
            int actionType = json.optInt("type");
            if (actionType == 0) {
                showPush(context, item);
            }
        } catch (JSONException e) {
            LOG.E("PushManager", "PushManager:doAction2Push exception");
        }
    }

    /**
     * Dispatches in-app pushes by JSON type, and every branch reads from the required data object.
     * A missing data object, or a missing source_type for type 3, raises a JSONException that is
     * logged and ends the handling. Types other than 1 to 6 do nothing.
     */
    public void handleTypedPush(final Context context, PushItem item) {
        if (item == null) {
            return;
        }

        String data = item.mPushData;

        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(data);
            int actionType = json.optInt("type");
            JSONObject jsonData = json.getJSONObject("data");
            if (actionType == 1) {
                String desc = jsonData.optString("desc");
                // The toast appears only when there is a current activity that is not stopped. An
                // activity of any other class counts as not stopped, so it also gets the toast.
                Activity activity = APP.getCurrActivity();
                if (activity != null) {
                    boolean isStopped = false;
                    if (activity instanceof ActivityBase) {
                        isStopped = ((ActivityBase) activity).isStoped();
                    } else if (activity instanceof WelcomeActivity) {
                        isStopped = ((WelcomeActivity) activity).isStopped();
                    }
                    if (!isStopped) {
                        APP.showToast(desc);
                    }
                }
            } else if (actionType == 2) {

                // The pushed num is added to the stored total: a total of 4 and a num of 3 store 7
                // and broadcast it. A sum of 0 or less is still stored but not broadcast, and a
                // missing num adds 0.
                int preNum = jsonData.optInt("num");
                int newNum = preNum + MsgCenterManager.getInstance().getTotalMsgNum();
                MsgCenterManager.getInstance().setTotalMsgNum(newNum);
                if (newNum > 0) {
                    PushBroadcastReceiver.notifyMsgNum(context, newNum);
                }
            } else if (actionType == 3) {
                int notifyType = jsonData.getInt("source_type");
                // A source_type of 0 repeats the type-2 count update. A source_type of 1
                // broadcasts the notify_url and module_type from the source object, and both are
                // null when that object is absent.
                if (notifyType == 0) {
                    int preNum = jsonData.optInt("num");
                    int newNum = preNum + MsgCenterManager.getInstance().getTotalMsgNum();
                    MsgCenterManager.getInstance().setTotalMsgNum(newNum);
                    if (newNum > 0) {
                        PushBroadcastReceiver.notifyMsgNum(context, newNum);
                    }
                } else if (notifyType == 1) {
                    String source = null;
                    String sourceType = null;
                    JSONObject sourceJson = jsonData.optJSONObject("source");
                    if (sourceJson != null) {
                        source = sourceJson.optString("notify_url");
                        sourceType = sourceJson.optString("module_type");
                    }

                    // A non-empty sub_type is added to PredCache and saved right away.
                    if (sourceJson != null) {
                        String subType = sourceJson.optString("sub_type");
                        if (!TextUtils.isEmpty(subType)) {
                            PredCache.getInstance().add(subType);
                            PredCache.getInstance().save();
                        }
                    }

                    PushBroadcastReceiver.notifyMsgSource(context, source, sourceType);
                }
            } else if (actionType == 4) {
                // The desc, url and popTitle fields are kept under these local names. They go to
                // BreakPayDialog only when no such dialog is shown; if one is shown, the push goes
                // to showPush instead.
                String clientId = jsonData.optString("desc");
                String token = jsonData.optString("url");
                String pushId = jsonData.optString("popTitle");
                if (BreakPayDialog.isShown()) {
                    showPush(context, item);
                } else {
                    BreakPayDialog.saveDialogInfo(clientId, token, pushId);
                }
            } else if (actionType == 6) {
                // 书更新提醒
                int bookId = jsonData.optInt("book_id");
                int chapterCount = jsonData.optInt("chapterCount");
                BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);

                // The stored chapter count for a book only grows: a stored 10 with a pushed 12
                // becomes 12, while a pushed 8 leaves 10. The count is updated even for books not
                // on the shelf, but a notification is shown only for books found by id.
                int localCount = TmpBookPrefs.getInstance().getInt("bookKey" + bookId, 0);
                TmpBookPrefs.getInstance().putInt("bookKey" + bookId, Math.max(chapterCount, localCount));

                if (bookItem != null) {
                    showPush(context, item);
                }
            } else if (actionType == 5) {
                String sub_type = jsonData.optString("sub_type");
                // Only sub_type "1" is handled, and its desc text is broadcast as a message.
                if ("1".equals(sub_type)) {
                    PushBroadcastReceiver.notifyMessage(context, jsonData.optString("desc"));
                }
            }
        } catch (JSONException e) {
            LOG.E("PushManager", "PushManager:doAction8Push() exception");
        }
    }

    /**
     * Reacts to the custom payload: a notice_type of total_gold_coin triggers a welfare message
     * fetch. Any Throwable, including one from JSON parsing, is only logged.
     */
    public void handleCustomMsg(PushItem item) {
        String customContent = item.mPushCustomData;
        LOG.D("handleCustomMsg", customContent);
        if (TextUtils.isEmpty(customContent)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(customContent);
            String noticeType = root.optString("notice_type");
            if ("total_gold_coin".equals(noticeType)) {
                WelfareMsgManager.fetchWelfareMsgWhenNewMsg();
            }
        } catch (Throwable e) {
            LOG.D("handleCustomMsg error", e.getMessage());
        }
    }

    /**
     * Exceptions from the system service are logged here, not passed to the caller.
     */
    public void cancelNotification(int id) {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(id);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Builds and starts the activity intent for a push the user tapped. A non-numeric action ends
     * the method. Action 1 opens the extracted URL in a viewer, and actions 2, 3, 4, 5 and 8 open
     * WelcomeActivity with the push fields as extras. Any other action, including 6, opens
     * nothing.
     */
    public void handleClickVendorPush(final Context context, PushItem item) {
        int action;
        try {
            action = Integer.valueOf(item.mPushAction);
        } catch (Exception e) {
            return;
        }

        Intent it = null;
        Uri uri;
        if (action == 1) {
            String outerUrl = PushDispatcher.extractUrl(item.mPushData);
            uri = Uri.parse(outerUrl);
            it = new Intent(Intent.ACTION_VIEW, uri);
            // The context here may not be an activity, and starting an activity from a
            // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LOG.I(TAG, "跳转方式 -> 外链: " + outerUrl);
        } else if (action == 2 || action == 3 || action == 4 || action == 5 || action == 8) {
            if (action == 2) {
                LOG.I(TAG, "跳转方式 -> 内跳 ");
            } else if (action == 3) {
                LOG.I(TAG, "跳转方式 -> 书架");
            } else {
                LOG.I(TAG, "跳转方式 -> 其他 action=" + action);
            }
            // With CLEAR_TOP, an existing WelcomeActivity in the task is brought forward and the
            // activities above it are cleared. The extras mirror those in showPush, with
            // needStartBookShelf and send_way added. vendorPushType records whether PushDispatcher
            // wants a badge for the item.
            it = new Intent(context, WelcomeActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("action", item.mPushAction);
            bundle.putString("data", item.mPushData);
            bundle.putString("pushId", item.mPushID);
            bundle.putString("pushExtral", item.mPushExtralStr);
            bundle.putBoolean("needStartBookShelf", true);
            bundle.putString("pushType", "anis");
            bundle.putBoolean("fromPush", true);
            bundle.putString("vendorAction", "click");
            bundle.putString("vendorPushType", PushDispatcher.shouldShowBadge(item) ? "reddot" : "noticebar");
            bundle.putString("title", item.mPushTitle);
            bundle.putString("subtitle", item.mPushContent);
            bundle.putString("send_way", "Youmeng-2020feb");
            it.putExtras(bundle);
            // region DeepLinks
            uri = Uri.parse("three://push/getui");
            it.setData(uri);
            // endregion
        }
        if (action == 6) {
            return;
        }
        if (null == it) {
            return;
        }
        try {
            // The dedup key is the push id, extended for type-6 data by book_id and chapter_id.
            // For example, id 100, book 55 and chapter 7 give 100557, so each new chapter of a
            // book counts as a new push.
            String nowTime = item.mPushID;
            if (!TextUtils.isEmpty(item.mPushData)) {
                JSONObject jsonObject = new JSONObject(item.mPushData);
                if (jsonObject.optInt("type") == 6) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    nowTime += data.optString("book_id");
                    nowTime += data.optString("chapter_id");
                }
            }
            //record push id to avoid pushing repeatly
            if (!PushIdFilter.isNewPushId(nowTime)) {
                LOG.E(TAG, "push重复，id为 " + nowTime + "，记录下来避免其他进程再次弹出");
            }
            startClickIntent(context, item, it);
            updateBadge(context, item);
        } catch (Exception e) {
            LOG.e(e);
            LOG.E(TAG, "handleClickVendorPush error: " + e.getMessage());
        }
    }

    /**
     * Starts the prepared intent, after first filtering action-3 shelf pushes of type 3. The list
     * of books already in the database is stored under the push id. If none of the pushed books is
     * present, or if parsing fails, the activity is not started. A type-3 push with no book list
     * still starts it.
     */
    private void startClickIntent(final Context context, PushItem item, Intent it) {
        shelfPushType = -1;
        try {
            int action = Integer.valueOf(item.mPushAction);
            if (action == 3) {
                PushStartShelfInfo shelfInfo = DeepLinkRouter.parsePushInfo(item.mPushData);
                if (shelfInfo != null) {
                    shelfPushType = Integer.valueOf(shelfInfo.mType);
                    if (shelfPushType == 3) {
                        ArrayList<BookFile> bookFiles = shelfInfo.mPushBookInfos;
                        if (pendingBookPushes == null) {
                            pendingBookPushes = new HashMap<String, ArrayList<BookFile>>();
                        }
                        if (bookFiles != null && bookFiles.size() > 0) {
                            ArrayList<BookFile> filteredBooks = new ArrayList<BookFile>();
                            for (BookFile bf : bookFiles) {
                                // The pageCount field of each pushed entry is passed as the book
                                // id for the database lookup.
                                BookItem bookItem = DBAdapter.getInstance().queryBookID(bf.pageCount);
                                if (bookItem != null) {
                                    filteredBooks.add(bf);
                                }
                            }
                            if (filteredBooks.size() == 0) {
                                return;
                            }
                            pendingBookPushes.put(item.mPushID, filteredBooks);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.I(TAG, "onVendorPushClick error, error msg: " + e.getMessage());
            return;
        }
        // region DeepLinks
        context.startActivity(it);
        // endregion
    }

    /**
     * The alias is marked unbound before rebinding. With the norrevo switch on, the account change
     * is broadcast. Registration with pf 8 happens only when both the device id and the user name
     * are non-empty, and the service is then sent command 4 with the user name.
     */
    public void onUserUpdate() {
        LOG.E("pushDebug", "updateUser myLooper:" + Looper.myLooper()
                + " getMainLooper:" + Looper.getMainLooper()
                + " " + Thread.currentThread().getName());
        PushDispatcher.handleUserUpdate();
        MultiPushAgent.getInstance().setAliasOk(false);
        bindAliasIfNeeded();

        if (SPHelperTemp.getInstance().getBoolean("norrevo_switch", CONSTANT.NORREVO_DEFAULT_SWITCH)) {

            // The broadcast is sent on every account update while the switch is on, even when the
            // user name is empty.
            Intent changeAccountIntent = new Intent("com.torbedor.norrevo.action.changeaccount");

            changeAccountIntent.putExtra("userName", Account.getInstance().getUserName());

            APP.getAppContext().sendBroadcast(changeAccountIntent);

            if (!TextUtils.isEmpty(NorrevoClient.getInstance().getDeviceIdString()) && !TextUtils.isEmpty(Account.getInstance().getUserName())) {
                sendPushRegistration(NorrevoPushAgent.getInstance().getAppId(), NorrevoClient.getInstance().getDeviceIdString(), 8, Account.getInstance().getUserName());
            }

            // The service is started with command 4 whether or not the registration above ran.
            Intent intent = new Intent(AppContext.getInstance().getContext(), NorrevoService.class);
            intent.putExtra("do_command", 4);
            intent.putExtra("username", Account.getInstance().getUserName());
            APP.getAppContext().startService(intent);
        }
    }

    /**
     * Records the result. A failure is also reported as an event carrying the stored device id
     * joined with the alias.
     */
    public void onAliasResult(boolean success, String alias) {
        LOG.E("pushDebug", "set alias result:" + success);
        aliasSuccess = success;
        if (!success) {
            BEvent.event("yunba_alias_fail", PushDispatcher.getYunbaDeviceId() + alias);
        }
    }

    /**
     * Binds the alias only when the feature switch is on, storage is available and the backup
     * directory exists; otherwise it returns without a request. A cached device id goes straight
     * to the agent, and an empty one is fetched from the server first.
     */
    public void bindAliasIfNeeded() {
        if (!FeatureSwitch.isEnabled()) {
            return;
        }
        if (!StorageUtil.isAvailable(false)) {
            return;
        }

        if (!new File(PATH.getBackupDir()).exists()) {
            return;
        }
        String cid = PushDispatcher.getYunbaDeviceId();
        LOG.E("ALIAS", "cid :" + cid);
        if (TextUtils.isEmpty(cid)) {
            fetchAlias();
        } else {
            MultiPushAgent.getInstance().handleEvent(APP.getAppContext(), cid);
        }
    }

    /**
     * Requests a device id from the server. A string response with code 0 and a non-empty body is
     * saved as the device id and handed to the agent; a non-zero code or an empty body changes
     * nothing. Every other event type, errors included, sets aliasSuccess to false.
     */
    private void fetchAlias() {
        if (null != aliasChannel) {
            aliasChannel.cancel();
            aliasChannel = null;
        }
        aliasChannel = new HttpChannel();

        aliasChannel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object obj) {
                switch (eventType) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        try {
                            String jsonStr = (String) obj;
                            if (!TextUtils.isEmpty(jsonStr)) {
                                JSONObject json = new JSONObject(jsonStr);
                                int code = json.optInt("code");
                                String data = json.optString("body");
                                LOG.E("ALIAS", "get alias success :" + data);
                                if (code == 0 && !TextUtils.isEmpty(data)) {
                                    PushDispatcher.saveYunbaDeviceId(data);
                                    MultiPushAgent.getInstance().handleEvent(APP.getAppContext(), data);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                    default:
                        setAliasFlag(PushManager.this, false);
                        break;
                }
            }
        });
        String requestURL = URL.appendURLParam(URL.URL_UUID_YUNBA);
        LOG.E("ALIAS", "to get alias requestURL:" + requestURL);
        aliasChannel.getAsync(requestURL);
    }

    /**
     * Reports a click in two ways. If the data parses as JSON, it is wrapped in a UMessage and
     * tracked through UTrack, and a parse failure skips only this tracking. A form body is then
     * posted to the click URL, and the listener ignores every event, so the post's result is not
     * checked.
     */
    public void reportPushClick(String id, String data, String alias) {
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                UMessage msg = new UMessage(jsonObject);
                UTrack.getInstance(APP.getAppContext()).trackMsgClick(msg);
            } catch (JSONException e) {
            }
        }
        HttpChannel channel = new HttpChannel();
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object obj) {
            }
        });

        // For example, channel 3, package p, alias a and id 9 give
        // pf=3&pkg=p&alias=a&push_id=9&pk=client_push_umeng. The values are joined as they stand,
        // and a null value appears as the text null.
        String params = "pf=" + MultiPushAgent.getInstance().getChannelId() + "&pkg=" + APP.getPackageName() + "&alias=" + alias + "&push_id=" + id + "&pk=client_push_umeng";

        String url = Util.pinUrlParam(URL.appendURLParam(URL.URL_NOTIFY_PUSH_CLICK), "pk=client_push_umeng");
        try {
            // Java guarantees UTF-8 support, so this encoding call does not throw the caught
            // exception.
            channel.postBytes(url, params.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Shows a push as a notification. The item is dropped when pushes are disabled or the network
     * does not match mPushNet. Otherwise the action is parsed, the launch intent is built,
     * repeated ids are filtered out, and the item goes to showNotificationByStyle, followed by a
     * badge update. Action 6 instead fetches the full push after a delay.
     */
    public void showPush(final Context context, final PushItem item) {
        // 设置不处理推送，不处理推送
        if (!PushDispatcher.isPushEnabled()) {
            return;
        }

        int push_net = item.mPushNet;
        //				mPushNet值	含义	处理情况
        //				0	不区分wifi/移动网络	不作处理
        //				1	wifi网络下才弹框	非wifi情况下丢弃本条推送
        //				2	移动网络(2g/3g/4g)下才弹框	wifi情况下丢弃本条推送
        if (2 == push_net
                && DeviceInfor.NET_TYPE_WIFI == Device.getNetType(context)) {
            return;
        }

        if (1 == push_net
                && DeviceInfor.NET_TYPE_WIFI != Device.getNetType(context)) {
            return;
        }

        // A non-numeric action drops the push without logging.
        int action;
        try {
            action = Integer.valueOf(item.mPushAction);
        } catch (Exception e) {
            return;
        }

        Intent it = null;
        Uri uri;
        switch (action) {
            case 1:
                String outerUrl = PushDispatcher.extractUrl(item.mPushData);
                uri = Uri.parse(outerUrl);
                it = new Intent(Intent.ACTION_VIEW, uri);
                break;
            case 3:
            case 2:
            case 5:
            case 4:
            case 8:
                // setFlags replaces every flag with CLEAR_TOP alone. The extras match the click
                // path except that needStartBookShelf and send_way are left out.
                it = new Intent(context, WelcomeActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("action", item.mPushAction);
                bundle.putString("data", item.mPushData);
                bundle.putString("pushId", item.mPushID);
                bundle.putString("pushExtral", item.mPushExtralStr);
                bundle.putString("pushType", "anis");
                bundle.putBoolean("fromPush", true);
                bundle.putString("vendorAction", "click");
                bundle.putString("vendorPushType", PushDispatcher.shouldShowBadge(item) ? "reddot" : "noticebar");
                bundle.putString("title", item.mPushTitle);
                bundle.putString("subtitle", item.mPushContent);
                it.putExtras(bundle);
                // region DeepLinks
                uri = Uri.parse("three://push/getui");
                it.setData(uri);
                // endregion

                break;
            case 6:
                // The fetch runs after a random delay in [0, 300000) ms, which is under five
                // minutes. new Handler() binds to the calling thread's Looper, so an action-6 push
                // must reach showPush on a thread that has one.
                int delayMillis = new Random().nextInt(300000);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchAndShowPush(PushManager.this, context, item);
                        handler.removeCallbacks(this);
                    }
                }, delayMillis);
                break;
        }

        if (action == 6) {
            return;
        }

        if (null == it) {
            return;
        }

        try {
            // Builds the same dedup key as the click path, but here a repeated key ends the method
            // before any notification or badge update.
            String nowTime = item.mPushID;
            if (!TextUtils.isEmpty(item.mPushData)) {
                JSONObject jsonObject = new JSONObject(item.mPushData);
                if (jsonObject.optInt("type") == 6) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    nowTime += data.optString("book_id");
                    nowTime += data.optString("chapter_id");
                }
            }
            //record push id to avoid pushing repeatly
            if (!PushIdFilter.isNewPushId(nowTime)) {
                LOG.E("pushDebug", "push with id of " + nowTime + " is identical to previous one, thus filtered");
                return;
            }
            LOG.E("pushDebug", "to showNotificationByStyle");
            // Exceptions here, such as malformed data JSON or a missing data object for type 6,
            // are logged and stop both the notification and the badge update.
            showNotificationByStyle(context, item, it);
        } catch (Exception e) {
            //exception occurs while push dispatching, simply ignore
            LOG.e(e);
            return;
        }

        updateBadge(context, item);
    }

    /**
     * Sets the launcher badge to one more than the stored app_badge_count when the item's JSON has
     * show_badge 1, subject to the process condition computed below. Any failure, including a null
     * process list or bad JSON, is logged and ignored.
     */
    private void updateBadge(Context context, PushItem item) {
        try {
            int pid = android.os.Process.myPid();
            boolean serviceRunning = false;
            boolean isRunningInDiffProcess = false;
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance().
                    getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // Scans the running processes for one named exactly like the package. Finding it
                // sets serviceRunning; finding it with this process's pid also sets
                // isRunningInDiffProcess and ends the scan.
                Iterator<ActivityManager.RunningAppProcessInfo> listIter = am.getRunningAppProcesses().iterator();
                while (listIter.hasNext()) {
                    ActivityManager.RunningAppProcessInfo processInfo = listIter.next();
                    if (processInfo.processName.equals(IreaderApplication.getInstance().getPackageName())) {
                        serviceRunning = true;
                        if (processInfo.pid == pid) {
                            isRunningInDiffProcess = true;
                            break;
                        }
                    }
                }
            }
            // 主进程未运行，或运行在当前进程但没有前台界面时才更新角标
            boolean isMainThreadStopped = (!serviceRunning) || (isRunningInDiffProcess && APP.getCurrActivity() == null);
            if (isMainThreadStopped && !TextUtils.isEmpty(item.mPushData)) {
                JSONObject json = new JSONObject(item.mPushData);

                if (json.optInt("show_badge", 0) == 1) {
                    int num = SPHelper.getInstance().getInt("app_badge_count", 0) + 1;
                    BadgeManager.setBadgeCount(context, num);
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, "showBadge error: " + e.getMessage());
        }
    }

    /**
     * This static bridge is called by the delayed runnable in showPush.
     */
    public static void fetchAndShowPush(final PushManager pm, final Context context, final PushItem item) {
        pm.fetchPushData(context, item);
    }

    /**
     * Fetches the full push from the URL in the item's data and sends the parsed item back through
     * showPush, where it passes every filter again. An empty URL stops here, a parse result of
     * null is dropped, and errors are only logged. A fetched item with action 6 is scheduled
     * again.
     */
    private void fetchPushData(final Context context, final PushItem item) {
        String dataUrl = PushDispatcher.extractUrlFromJson(item.mPushData);
        if (TextUtils.isEmpty(dataUrl)) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object obj) {
                switch (eventType) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        String jsonStr = (String) obj;
                        PushItem pushItem = PushDispatcher.parsePushItem(jsonStr, null, false);
                        if (pushItem != null) {
                            PushManager.this.showPush(context, pushItem);
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        LOG.E("pushDebug", "error: getSafeData2Server");
                        break;
                }
            }
        });
        channel.getAsync(URL.appendURLParam(dataUrl));
    }

    /**
     * Posts a notification without custom pictures. When shelfPushType is 3, it builds one merged
     * book-update notification from the books stored for the push id. Otherwise it posts a
     * standard title-and-text notification under the push's own id.
     */
    public void showNotification(final Context context, PushItem item, Intent it, int pushItemId) {
        if(shelfPushType == 3){
                // remove both reads and consumes the entry, so a second call for the same push
                // finds nothing and posts no merged notification.
                ArrayList<BookFile> bookFiles = pendingBookPushes.remove(item.mPushID);
                if (bookFiles == null || bookFiles.size() == 0) {
                    return;
                }
            // 多本书的更新合并到同一条通知
               PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId++, it, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setSmallIcon(com.torbedor.iReader.tools.Util.getNotificationIconId())
                        .setWhen(System.currentTimeMillis()).setAutoCancel(true);
                String title = item.mPushTitle;
                String content = item.mPushContent;
            Intent intentRe = new Intent();
            intentRe.setAction("com.torbedor.iReader.push.remove");
            // Dismissing the notification sends a broadcast with the remove action. Because the
            // request code and flags are both 0, these notifications share one delete
            // PendingIntent.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0,
                    intentRe,
                    0);
                notificationBuilder.setDeleteIntent(deleteIntent);
                // PUSH_BU_REMOVE_PF and PUSH_BU_NUM_PF hold the text and book count of the merged
                // notification, so the books from a new push are placed ahead of the stored text.
                String removeCName = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF","");
                int oldNum = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF",0);
                StringBuilder sb = new StringBuilder();
                // Each book adds bookName, 已更新至, its coverUrl and a comma, and the last comma is
                // then removed. For example, books A with x and B with y give A已更新至x,B已更新至y.
                for (BookFile bf : bookFiles) {
                    sb.append(bf.bookName + "已更新至");
                    sb.append(bf.coverUrl);
                    sb.append(",");

                }
                if(sb.length() > 0){
                    sb.deleteCharAt(sb.length() - 1);
                }
                // For example, a stored count of 2 with stored text T and a push of 3 books give
                // the title 5本书有更新 and the content "new list,T", and 5 and that content are
                // stored. With nothing stored, the count and text come only from this push.
                if(!TextUtils.isEmpty(removeCName)){
                    content =sb.toString()+","+removeCName;
                    int num = oldNum +bookFiles.size();
                    title=num+"本书有更新";
                    LOG.E("pushDebug", "content:"+content);
                    LOG.E("pushDebug", "oldNum:"+num);

                    SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                    SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF",num);
                }else{
                    content =sb.toString();
                    int num =bookFiles.size();
                    title=num+"本书有更新";
                    SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                    SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF",num);
                }
                notificationBuilder.setTicker(title);
                // Sound is requested only outside the silent period; otherwise no defaults are
                // set.
                if (PushDispatcher.isOutsideSilentTime())
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
                contentView.setTextViewText(R.id.tvTitlePush, title);
                contentView.setTextViewText(R.id.tvContentPush, content);
                contentView.setTextViewText(R.id.tvTimePush,
                        PushDispatcher.formatHourMinute(System.currentTimeMillis()));
                contentView.setImageViewResource(R.id.ivIcon, R.mipmap.icon);


                notificationBuilder.setContent(contentView);

                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setChannelId(NotificationChannels.channelIdOf(1));
                Notification notification = notificationBuilder.build();
                // Because the id is fixed at -1000, each merged notification replaces the previous
                // one instead of adding a new entry.
                notificationManager.notify(-1000, notification);
        }else{
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId++, it,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String title = item.mPushTitle;
            String content = item.mPushContent;
            boolean soundEnabled = PushDispatcher.isOutsideSilentTime();
            Notification nofication = new NotificationCompat.Builder(context)
                    .setSmallIcon(com.torbedor.iReader.tools.Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setTicker(title).setAutoCancel(true).setWhen(System.currentTimeMillis())
                    .setDefaults(soundEnabled ? Notification.DEFAULT_SOUND : 0)
                    .setChannelId(NotificationChannels.channelIdOf(1))
                    .build();
            // The notification is posted under the numeric push id, so a later push with the same
            // id replaces it.
            notificationManager.notify(pushItemId, nofication);
        }

    }

    /**
     * Chooses the layout for a push after preparing the shared shelf state. mPushStyle, mPushID
     * and mPushAction must all be numeric. A parse failure, a null style object, or an action-3
     * type-3 push whose books are all missing from the database ends the method with nothing
     * shown. It also stops when canPushToday returns false.
     */
    private void showNotificationByStyle(final Context context, final PushItem item, final Intent it) {
        shelfPushType = -1;
        int pushStyle;
        int pushItemId;
        try {
            pushStyle = Integer.valueOf(item.mPushStyleData.mPushStyle);
            pushItemId = Integer.valueOf(item.mPushID);

            int action = Integer.valueOf(item.mPushAction);
            if (action == 3) {
                PushStartShelfInfo shelfInfo = DeepLinkRouter.parsePushInfo(item.mPushData);
                if (shelfInfo != null) {
                    shelfPushType = Integer.valueOf(shelfInfo.mType);
                    if (shelfPushType == 3) {
                        ArrayList<BookFile> bookFiles = shelfInfo.mPushBookInfos;
                        if (pendingBookPushes == null) {
                            pendingBookPushes = new HashMap<String, ArrayList<BookFile>>();
                        }
                        if (bookFiles != null && bookFiles.size() > 0) {
                            ArrayList<BookFile> filteredBooks = new ArrayList<BookFile>();
                            for (BookFile bf : bookFiles) {
                                BookItem bookItem = DBAdapter.getInstance().queryBookID(bf.pageCount);
                                if (bookItem != null) {
                                    filteredBooks.add(bf);
                                }
                            }
                            if (filteredBooks.size() == 0) {
                                return;
                            }
                            pendingBookPushes.put(item.mPushID, filteredBooks);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
        boolean isShowPushNumMax = PushDispatcher.canPushToday();

        if (!isShowPushNumMax) {
            LOG.E("pushDebug", "isShowPushNumMax");
            return;
        }
        // Style 4 uses the plain notification, style 5 loads the icon and then takes the
        // custom-view path, and any other style falls back to the plain notification.
        switch (pushStyle) {
            case 4:
                LOG.E("pushDebug", "PushItem.STYLE_ONE");
                showNotification(context, item, it, pushItemId);
                return;
            case 5: {
                LOG.E("pushDebug", "PushItem.STYLE_TWO");
                // 没有图标时不带图标展示
                if (TextUtils.isEmpty(item.mPushIconURL)) {
                    dispatchStyledNotification(context, item, it, null);
                } else {
                    HashSet<String> allUrls = new HashSet<String>();
                    allUrls.add(item.mPushIconURL);
                    // If the loader returns no map, the styled notification is still shown,
                    // without an icon. Otherwise the icon is decoded from the cached file path
                    // stored for the icon URL.
                    UrlCacheLoader.load(context, new UrlCacheLoader.LoadCallback() {
                        @Override
                        public void onLoaded(Map<String, String> map) {
                            try {
                                if (null == map) {
                                    dispatchStyledNotificationTo(PushManager.this, context, item, it, null);
                                } else {
                                    Bitmap pushIcon = BitmapUtils.loadBitmap(map.get(item.mPushIconURL), new BitmapFactory.Options());

                                    dispatchStyledNotificationTo(PushManager.this, context, item, it, pushIcon);
                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        }
                    }, allUrls);
                }
                return;
            }
            default:
                LOG.E("pushDebug", "default");
                showNotification(context, item, it, pushItemId);
                return;
        }
    }

    /**
     * Picks the custom view from the type of the first style entry, and with no styles falls back
     * to the single custom layout. Types 1 and 3 load one picture for the small-picture view,
     * types 2 and 4 load the first two style pictures for the rich view, and any other type shows
     * nothing.
     */
    private void dispatchStyledNotification(final Context context,
                                            final PushItem item,
                                            final Intent launchIntent,
                                            final Bitmap bitmap) {
        if (null == item.mPushStyleData || null == item.mPushStyleData.mStyles || 0 >= item.mPushStyleData.mStyles.size()) {
            showStyleOneNotification(context, item, launchIntent, bitmap);
            return;
        }

        final PushStyle.StyleItem style = item.mPushStyleData.mStyles.get(0);

        switch (style.type) {
            case 0:
                showStyleOneNotification(context, item, launchIntent, bitmap);
                return;
            case 1:
            case 3:
                final String styleUrl = style.picUrl;
                HashSet<String> allUrl = new HashSet<String>();
                allUrl.add(styleUrl);
                UrlCacheLoader.load(context, new UrlCacheLoader.LoadCallback() {
                    @Override
                    public void onLoaded(Map<String, String> map) {
                        // With no map from the loader, nothing is shown for this push, unlike the
                        // icon load in showNotificationByStyle, which falls back. Exceptions from
                        // the small-picture path are dropped.
                        if (null == map) {
                            return;
                        }
                        try {
                            showSmallPicNotificationTo(PushManager.this, context, item, style, map.get(styleUrl),
                                    launchIntent, bitmap);
                        } catch (Exception e) {
                        }
                    }
                }, allUrl);
                return;
            case 2:
            case 4:
                PushStyle.StyleItem secondStyle = null;
                if (item.mPushStyleData.mStyles.size() > 1) {
                    secondStyle = item.mPushStyleData.mStyles.get(1);
                }

                final String styleUrl1 = style.picUrl;
                // Without a second style, styleUrl2 stays null and is still added to the set.
                final String styleUrl2 = null == secondStyle ? null : secondStyle.picUrl;
                HashSet<String> allUrls = new HashSet<String>();
                allUrls.add(styleUrl1);
                allUrls.add(styleUrl2);
                UrlCacheLoader.load(context, new UrlCacheLoader.LoadCallback() {
                    @Override
                    public void onLoaded(Map<String, String> map) {
                        if (null == map) {
                            return;
                        }
                        try {
                            showRichNotification(PushManager.this, context, item, map.get(styleUrl1), map.get(styleUrl2),
                                    launchIntent, bitmap);
                        } catch (Exception e) {
                        }
                    }
                }, allUrls);
                return;
            default:
                return;
        }
    }

    /**
     * Posts the notification with the push_style_one custom layout, showing the given icon or the
     * app icon. For shelf type 3, it uses the same merged book-update text and stored counters as
     * showNotification and posts under -1000; otherwise it posts under the numeric push id. A
     * non-numeric push id shows nothing.
     */
    private void showStyleOneNotification(Context context, PushItem item, Intent intent, Bitmap icon) {
        int pushItemId;
        final Notification notification;
        String notificationContent;
        String notificationTitle;
        try {
            pushItemId = Integer.valueOf(item.mPushID);
        } catch (Exception e) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId++, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationTitle = item.mPushTitle;
        notificationContent = item.mPushContent;

        if (shelfPushType == 3){

                ArrayList<BookFile> bookFiles = pendingBookPushes.remove(item.mPushID);
                if (bookFiles == null || bookFiles.size() == 0) {
                    return;
                }
                Intent intentRe = new Intent();
                intentRe.setAction("com.torbedor.iReader.push.remove");
                PendingIntent pendingIntentRe = PendingIntent.getBroadcast(context, 0,
                        intentRe,
                        0);
                notificationBuilder.setDeleteIntent(pendingIntentRe);
                String removeCName = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF","");
                int oldNum = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF",0);
                StringBuilder sb = new StringBuilder();
                for (BookFile bf : bookFiles) {
                    sb.append(bf.bookName + "已更新至");
                    sb.append(bf.coverUrl);
                    sb.append(",");

                }
                if(sb.length() > 0){
                    sb.deleteCharAt(sb.length() - 1);
                }
                if(!TextUtils.isEmpty(removeCName)){
                    notificationContent =sb.toString()+","+removeCName;
                    int num = oldNum +bookFiles.size();
                    notificationTitle=num+"本书有更新";
                    LOG.E("pushDebug", "content:"+notificationContent);
                    LOG.E("pushDebug", "oldNum:"+num);

                    SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", notificationContent);
                    SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF",num);
                }else{
                    notificationContent =sb.toString();
                    int num =bookFiles.size();
                    notificationTitle=num+"本书有更新";
                    SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", notificationContent);
                    SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF",num);
                }
                // Both merged paths use this fixed id, so this notification also replaces one
                // posted by showNotification's merged path.
                pushItemId = -1000;
        }
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
        contentView.setTextViewText(R.id.tvTitlePush, notificationTitle);
        contentView.setTextViewText(R.id.tvContentPush, notificationContent);
        contentView.setTextViewText(R.id.tvTimePush,
                PushDispatcher.formatHourMinute(System.currentTimeMillis()));
        if (icon != null) {
            contentView.setImageViewBitmap(R.id.ivIcon, icon);
        } else {
            contentView.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
        }
        notification = notificationBuilder
                .setSmallIcon(com.torbedor.iReader.tools.Util.getNotificationIconId())
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setContentIntent(pendingIntent)
                .setTicker(notificationTitle)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(PushDispatcher.isOutsideSilentTime() ? Notification.DEFAULT_SOUND : 0)
                .setContent(contentView)
                .setChannelId(NotificationChannels.channelIdOf(1))
                .build();
        notificationManager.notify(pushItemId, notification);

    }

    /**
     * Shows a collapsed custom view with a background picture decoded from the loaded file path. A
     * null style, a picture that cannot be decoded, or a style type other than 1 or 3 falls back
     * to showStyleOneNotification. Type 1 uses the plain small-picture layout with a time stamp,
     * and type 3 adds a button that opens the style's right-button URL.
     */
    private void showSmallPicNotification(final Context context,
                                          final PushItem item,
                                          PushStyle.StyleItem style,
                                          final String stylePicUrl,
                                          final Intent launchIntent,
                                          final Bitmap icon) {
        if (null == context || null == item || null == launchIntent) {
            return;
        }

        int pushItemId;
        final Notification notification;
        String notificationContent;
        String notificationTitle;
        try {
            pushItemId = Integer.valueOf(item.mPushID);
        } catch (NumberFormatException e) {
            return;
        }
        notificationTitle = item.mPushTitle;
        notificationContent = item.mPushContent;

        Bitmap stylePicBitmap = BitmapUtils.loadBitmap(stylePicUrl, new BitmapFactory.Options());
        if (style == null || BitmapUtils.isBitmapInvalid(stylePicBitmap)) {
            showStyleOneNotification(context, item, launchIntent, icon);
            return;
        }

        RemoteViews contentView = null;

        switch (style.type) {
            case 1:
                contentView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);

                contentView.setTextViewText(R.id.tv_time, PushDispatcher.formatHourMinute(System.currentTimeMillis()));
                break;
            case 3:
                contentView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                // The button id comes from another R class. The button's text and target come from
                // the style's right button, and its intent is labelled push_button_01.
                contentView.setTextViewText(com.maplehaze.adsdk.R.id.btn_action, style.rightButtonText);
                contentView.setOnClickPendingIntent(com.maplehaze.adsdk.R.id.btn_action, createButtonIntent(context, item, style.rightButtonUrl, "push_button_01"));
                break;
            default:
                showStyleOneNotification(context, item, launchIntent, icon);
                return;
        }

        // Custom colors are applied only when the style data defines them. An exception while
        // setting them is logged, and the view is still used.
        if (item.mPushStyleData.hasStyleColor()) {
            try {
                contentView.setTextColor(R.id.tv_title, item.mPushStyleData.getTitleColor());

                contentView.setTextColor(R.id.tv_content, item.mPushStyleData.getContentColor());

                if (BitmapUtils.isBitmapInvalid(stylePicBitmap)) {
                    contentView.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", item.mPushStyleData.getBackgroundColor());
                }

                contentView.setTextColor(R.id.tv_time, item.mPushStyleData.getContentColor());
                contentView.setTextViewText(R.id.tv_time, PushDispatcher.formatHourMinute(System.currentTimeMillis()));
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        contentView.setImageViewBitmap(R.id.iv_smallpic_bg, stylePicBitmap);

        contentView.setTextViewText(R.id.tv_title, notificationTitle);
        contentView.setTextViewText(R.id.tv_content, notificationContent);

        if (BitmapUtils.isBitmapInvalid(icon)) {
            contentView.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
        } else {
            contentView.setImageViewBitmap(R.id.iv_icon, icon);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId++, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContent(contentView)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setSmallIcon(com.torbedor.iReader.tools.Util.getNotificationIconId())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setChannelId(NotificationChannels.channelIdOf(1));
        notification = notificationBuilder.build();
        // Sound is added to the built notification's defaults rather than through the builder, and
        // only outside the silent period.
        if (PushDispatcher.isOutsideSilentTime()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notificationManager.notify(pushItemId, notification);
    }

    /**
     * This static bridge is called from the picture-loader callback.
     */
    public static void showRichNotification(final PushManager pushManager,
                                            final Context context,
                                            final PushItem item,
                                            final String stylePicUrl,
                                            final String stylePicUrl2,
                                            final Intent launchIntent,
                                            final Bitmap icon) {
        pushManager.buildRichNotification(context, item, stylePicUrl, stylePicUrl2,
                launchIntent, icon);
    }

    /**
     * Builds an expandable notification. The first style entry drives the expanded view with up to
     * two buttons, and the second drives the collapsed view. With no first style, before Android
     * 4.1, which added expanded views, or when the first picture cannot be decoded, it falls back
     * to showSmallPicNotification with the second style and picture.
     */
    private void buildRichNotification(final Context context,
                                       final PushItem item,
                                       final String stylePicUrl,
                                       final String stylePicUrl2,
                                       final Intent launchIntent,
                                       final Bitmap icon) {
        if (null == context || null == item || null == launchIntent) {
            return;
        }

        int pushItemId;
        String notificationContent;
        String notificationTitle;
        try {
            pushItemId = Integer.valueOf(item.mPushID);
        } catch (NumberFormatException e) {
            return;
        }

        notificationTitle = item.mPushTitle;
        notificationContent = item.mPushContent;

        PushStyle.StyleItem bigStyle = null;
        PushStyle.StyleItem smallStyle = null;

        if (null != item.mPushStyleData && null != item.mPushStyleData.mStyles && 0 < item.mPushStyleData.mStyles.size()) {
            bigStyle = item.mPushStyleData.mStyles.get(0);
        }

        if (null != item.mPushStyleData && null != item.mPushStyleData.mStyles && 1 < item.mPushStyleData.mStyles.size()) {
            smallStyle = item.mPushStyleData.mStyles.get(1);
        }
        if (null == bigStyle || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            showSmallPicNotification(context, item, smallStyle, stylePicUrl2, launchIntent, icon);
            // Device not support
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Both pictures are decoded with one shared Options object. The picture from stylePicUrl
        // fills the expanded view, and the picture from stylePicUrl2 becomes the collapsed
        // background when it decodes.
        Bitmap smallPic = BitmapUtils.loadBitmap(stylePicUrl, options);
        Bitmap bigPic = BitmapUtils.loadBitmap(stylePicUrl2, options);

        if (BitmapUtils.isBitmapInvalid(smallPic)) {
            showSmallPicNotification(context, item, smallStyle, stylePicUrl2, launchIntent, icon);
            return;
        }

        RemoteViews bigPicView = new RemoteViews(context.getPackageName(), R.layout.push_style_bigpic);
        bigPicView.setImageViewBitmap(R.id.iv_bigpic_bg, smallPic);
        // Each button is shown only when its text is non-empty, and showing either one also makes
        // their container visible. The left and right buttons get their own PendingIntent,
        // labelled push_button_02 and push_button_03.
        if (!TextUtils.isEmpty(bigStyle.leftButtonText)) {
            bigPicView.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
            bigPicView.setInt(R.id.tv_action_left, "setVisibility", View.VISIBLE);
            PendingIntent deepLinkIntent = createButtonIntent(context, item, bigStyle.leftButtonUrl, "push_button_02");

            bigPicView.setTextViewText(R.id.tv_action_left, bigStyle.leftButtonText);
            bigPicView.setOnClickPendingIntent(R.id.tv_action_left, deepLinkIntent);
        }

        if (!TextUtils.isEmpty(bigStyle.rightButtonText)) {
            bigPicView.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
            bigPicView.setInt(R.id.tv_action_right, "setVisibility", View.VISIBLE);
            bigPicView.setTextViewText(R.id.tv_action_right, bigStyle.rightButtonText);
            bigPicView.setOnClickPendingIntent(R.id.tv_action_right, createButtonIntent(context, item, bigStyle.rightButtonUrl, "push_button_03"));
        }
        RemoteViews smallPicView = null;

        // Chooses the collapsed layout. No second style, type 1, or an unknown type gives the
        // plain small-picture layout; type 3 gets the button layout only when its picture decoded,
        // and the plain one otherwise.
        if (null == smallStyle) {
            smallPicView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
            smallPicView.setTextViewText(R.id.tv_time, PushDispatcher.formatHourMinute(System.currentTimeMillis()));
        } else {
            switch (smallStyle.type) {
                case 1:
                    smallPicView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                    smallPicView.setTextViewText(R.id.tv_time, PushDispatcher.formatHourMinute(System.currentTimeMillis()));
                    break;
                case 3:
                    if (!BitmapUtils.isBitmapInvalid(bigPic)) {
                        smallPicView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                        smallPicView.setTextViewText(com.maplehaze.adsdk.R.id.btn_action, smallStyle.rightButtonText);
                        smallPicView.setOnClickPendingIntent(com.maplehaze.adsdk.R.id.btn_action, createButtonIntent(context, item, smallStyle.rightButtonUrl, "push_button_01"));
                    } else {
                        smallPicView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                        smallPicView.setTextViewText(R.id.tv_time, PushDispatcher.formatHourMinute(System.currentTimeMillis()));
                    }
                    break;
                default:
                    smallPicView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                    smallPicView.setTextViewText(R.id.tv_time, PushDispatcher.formatHourMinute(System.currentTimeMillis()));
                    break;
            }
        }

        if (item.mPushStyleData.hasStyleColor()) {
            try {
                smallPicView.setTextColor(R.id.tv_title, item.mPushStyleData.getTitleColor());
                smallPicView.setTextColor(R.id.tv_content, item.mPushStyleData.getContentColor());

                if (BitmapUtils.isBitmapInvalid(bigPic)) {
                    // set background color
                    smallPicView.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", item.mPushStyleData.getBackgroundColor());
                }
                smallPicView.setTextColor(R.id.tv_time, item.mPushStyleData.getContentColor());
                smallPicView.setTextViewText(R.id.tv_time, PushDispatcher.formatHourMinute(System.currentTimeMillis()));
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        // The collapsed background is set only when its picture decoded; otherwise the view keeps
        // any style background color set above.
        if (!BitmapUtils.isBitmapInvalid(bigPic)) {
            smallPicView.setImageViewBitmap(R.id.iv_smallpic_bg, bigPic);
        }
        smallPicView.setTextViewText(R.id.tv_title, notificationTitle);
        smallPicView.setTextViewText(R.id.tv_content, notificationContent);
        if (BitmapUtils.isBitmapInvalid(icon)) {
            smallPicView.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
        } else {
            smallPicView.setImageViewBitmap(R.id.iv_icon, icon);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId++, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        // Only this rich notification requests maximum priority; the other builders here keep the
        // default.
        nBuilder.setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setSmallIcon(com.torbedor.iReader.tools.Util.getNotificationIconId())
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setChannelId(NotificationChannels.channelIdOf(1));

        Notification notification = nBuilder.build();
        // Assigning contentView after build replaces whatever collapsed view the builder produced.
        notification.contentView = smallPicView;

        try {
            // bigContentView is written through reflection on the Notification class. If the field
            // cannot be found or written, the notification is not posted and the small-picture
            // fallback runs instead.
            Field fiBigContentView = Notification.class.getDeclaredField("bigContentView");
            fiBigContentView.setAccessible(true);
            fiBigContentView.set(notification, bigPicView);
        } catch (Exception e) {
            showSmallPicNotification(context, item, smallStyle, stylePicUrl2, launchIntent, icon);
            return;
        }
        if (PushDispatcher.isOutsideSilentTime()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (BitmapUtils.isBitmapInvalid(smallPic)) {
            showSmallPicNotification(context, item, smallStyle, stylePicUrl2, launchIntent, icon);
            return;
        }

        notificationManager.notify(pushItemId, notification);
    }

    /**
     * Builds the PendingIntent for a notification button. It opens WelcomeActivity with action 2,
     * data holding the url token, the push id and extras, and the given label stored as bid. Each
     * call takes a fresh request code from notificationId, so each button keeps its own data
     * instead of sharing one updated intent.
     */
    private PendingIntent createButtonIntent(Context context, PushItem item, String token, String pushType) {
        Intent deepLinkIntent = new Intent(context, WelcomeActivity.class);
        deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("action", String.valueOf(2));
        JSONObject jsonData = new JSONObject();
        try {
            // Putting a null token removes the key, which leaves the data as {}.
            jsonData.put("url", token);
        } catch (JSONException e) {
            LOG.e(e);
        }
        bundle.putString("data", jsonData.toString());

        bundle.putString("pushId", item.mPushID);
        bundle.putString("pushExtral", item.mPushExtralStr);
        bundle.putString("pushType", "anis");
        bundle.putBoolean("fromPush", true);
        bundle.putString("bid", pushType);
        deepLinkIntent.putExtras(bundle);

        // region DeepLinks
        Uri uri = Uri.parse("three://push/getui");
        deepLinkIntent.setData(uri);
        // endregion

        return PendingIntent.getActivity(context, notificationId++, deepLinkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Assigns the flag and returns the new value.
     */
    public static boolean setAliasFlag(PushManager pushManager, boolean aliasFlag) {
        return pushManager.aliasSuccess = aliasFlag;
    }

    /**
     * This static bridge is called from the download callbacks in doPushAction.
     */
    public static void sendChannelStats(final PushManager nPushManager, final String id, final boolean ping, final HttpChannel downloader, final boolean uploadLog, final String uploadUrl) {
        nPushManager.reportChannelStats(id, ping, downloader, uploadLog, uploadUrl);
    }

    /**
     * Collects the downloader's recorded protocol, host, path, latencies, error and socket reuse
     * into a JSON report and adds local DNS information. It optionally adds a ping to the recorded
     * address and the upload target, then uploads the report under the force_test tag. A
     * JSONException while filling the report is logged, and the partial report is still uploaded.
     */
    private void reportChannelStats(String id, boolean ping, HttpChannel downloader,
                                           boolean uploadLog, String uploadUrl) {
        JSONObject stats = new JSONObject();
        try {
            stats.put("id", id);
            stats.put("protocol", downloader.params.protocol);
            stats.put("host", downloader.host);
            stats.put("path", downloader.path);
            stats.put("connect_latency", downloader.params.connectLatency);
            stats.put("tls_latency", downloader.params.tlsLatency);
            stats.put("request_latency", downloader.params.requestLatency);
            stats.put("response_latency", downloader.params.responseLatency);
            stats.put("total_latency", downloader.params.totalLatency);
            stats.put("err_name", downloader.params.errName);
            stats.put("err_detail", downloader.params.errDetail);
            stats.put("socket_reused", downloader.params.socketReused);
            NetworkErrorUploader.getInstance().addLocalDnsInfo(stats);
            if (ping) {
                StringBuffer sb = new StringBuffer();
                NetworkUtil.appendPing(downloader.params.pingAddress, 1, sb);
                stats.put("ping", sb.toString());
            }
            if (uploadLog) {
                stats.put("uploaded_to", uploadUrl);
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
        NetworkErrorUploader.getInstance().uploadLog(stats, "ireader.client.force_test");
    }

    /**
     * Adds an already downloaded book to the shelf. The name and cover path come from the local
     * file path, the id from pageCount, and the class from the current shelf category, and the
     * book is stored as type 9 with no download pending. Null input returns early, and insert
     * failures are dropped.
     */
    public void insertBookToShelf(BookFile bookFile) {
        if (null == bookFile) {
            return;
        }
        try {
            BookItem book = new BookItem();
            book.mFile = bookFile.getLocalPath();
            book.mName = FILE.getNameNoPostfix(book.mFile);
            book.mCoverPath = PATH.getCoverPathName(book.mFile);
            book.mBookID = bookFile.pageCount;
            book.mDownStatus = 0;
            book.mDownTotalSize = 0;
            book.mReadTime = System.currentTimeMillis();
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            book.mType = 9;
            DBAdapter.getInstance().insertBook(book);
        } catch (Exception e) {

        }
    }

    /**
     * Puts each pushed book on the shelf, skipping any book already in the database by local path.
     * A file already on disk is inserted directly. Otherwise a download starts, with the
     * add-to-shelf flag set when mAuto is 1, or when mAuto is 0 and the network is wi-fi.
     */
    public void downloadShelfBooks(final PushStartShelfInfo shelfInfo) {
        if (null != shelfInfo && null != shelfInfo.mPushBookInfos) {
            boolean addToShelf = shelfInfo.mAuto == 1;
            if (shelfInfo.mAuto == 0 && Device.getCurrentNetType() == DeviceInfor.NET_TYPE_WIFI) {
                addToShelf = true;
            }
            for (BookFile bf : shelfInfo.mPushBookInfos) {
                BookItem bookItem = DBAdapter.getInstance().queryBook(bf.getLocalPath());
                if (bookItem != null) {
                    continue;
                }
                if (FILE.isExist(bf.getLocalPath())) {
                    insertBookToShelf(bf);
                } else {
                    HashMap<String, Object> infoMap = new HashMap<String, Object>();
                    infoMap.put("getDRMAuth", false);
                    infoMap.put("bookVersion", 0);
                    infoMap.put("resourceName", bf.author);
                    infoMap.put("resourceId", bf.bookFormat);
                    infoMap.put("resourceType", bf.chapterCount);
                    infoMap.put("resourceVersion", bf.bookType);
                    DownloadRestoreManager.getInstance().startSimpleDownload(bf.pageCount, bf.getLocalPath(), 0, bf.bookId, addToShelf, infoMap);
                }
            }
            // The message with what 3004 is sent after the loop even when no book was added or
            // downloaded.
            Message msg = new Message();
            msg.what = 3004;
            APP.sendMessage(msg);
        }
    }

    /**
     * Binds a push client id on the server. It returns at once when the network type is -1 or the
     * feature switch is off. For pf 1 the last bound cid, user and device values are stored, and
     * an unchanged set skips the request.
     */
    public void sendPushRegistration(final String appid, final String cid, final int pf, final String user) {
        if (Device.getNetType(APP.getAppContext()) == -1) {
            return;
        }
        if (!FeatureSwitch.isEnabled()) {
            return;
        }

        if (pf == 1) {
            String lastCid = SPHelper.getInstance().getString("PUSH_CID_KEY", "");
            String lastUser = SPHelper.getInstance().getString("PUSH_USER_KEY", "");
            String lastP2 = SPHelper.getInstance().getString("PUSH_P2", "");
            String lastP3 = SPHelper.getInstance().getString("PUSH_P3", "");

            // For example, cid c1 and user u bound earlier with the same device values return
            // here, while a new app update version or a different user sends the request again.
            // For other pf values the request is sent whenever the gates above pass.
            if (cid.equals(lastCid) && user.equals(lastUser) && Device.P2.equals(lastP2) && Device.APP_UPDATE_VERSION.equals(lastP3)) {
                return;
            }
        }
        String url = PushDispatcher.buildCidBindUrl(appid, cid, pf);
        LOG.E("ALIAS", "pushRequest2S appid:" + appid + " cid:" + cid + " pf:" + pf + " userName:" + user + " url:" + URL.appendURLParam(url));
        HttpChannel ch = new HttpChannel();
        ch.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int type, Object obj) {
                switch (type) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        String data = (String) obj;
                        LOG.E("ALIAS", "pushRequest2S:" + data);
                        // The stored values are written only on success, so a failed pf-1 bind is
                        // sent again on the next call with the same values.
                        if (PushDispatcher.isBindSuccess(data)) {
                            if (pf == 1) {
                                SPHelper.getInstance().setString("PUSH_CID_KEY", cid);
                                SPHelper.getInstance().setString("PUSH_USER_KEY", user);
                                SPHelper.getInstance().setString("PUSH_P2", Device.P2);
                                SPHelper.getInstance().setString("PUSH_P3", Device.APP_UPDATE_VERSION);
                            }
                        }
                        // For pf 8, any response body marks the norrevo push as started, whether or
                        // not registration succeeded.
                        if (pf == 8) {
                            APP.mIsNorrevoStartAppPushSuccess = true;
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        LOG.E("ALIAS", "error pushRequest2S");
                        break;
                }
            }
        });
        String requestURL = URL.appendURLParam(url);
        ch.getAsync(requestURL);
    }

    /**
     * This static bridge is called from the picture-loader callback for style types 1 and 3.
     */
    public static void showSmallPicNotificationTo(final PushManager pushManager, final Context context, final PushItem item, final PushStyle.StyleItem style, final String stylePicUrl, final Intent launchIntent, final Bitmap icon) {
        pushManager.showSmallPicNotification(context, item, style, stylePicUrl, launchIntent, icon);
    }

    /**
     * This static bridge is called from the icon-loader callback in showNotificationByStyle.
     */
    public static void dispatchStyledNotificationTo(final PushManager pushManager, final Context context, final PushItem item, final Intent launchIntent, final Bitmap icon) {
        pushManager.dispatchStyledNotification(context, item, launchIntent, icon);
    }

}
