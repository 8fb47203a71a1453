/*
 * Fetches notices from a server at most once a day and shows them as Android notifications, one
 * display round per hour at most. checkNotices is the entry point: when the shared
 * NotificationCache holds items and an hour has passed, it shows one operating notice, a
 * book-update summary or one person notice, and one system notice, then runDueTasks may queue and
 * start a FetchThread. The FetchThread requests the notice URL, and parseResponse clears and
 * refills the cache by category and stores, through SPHelperTemp, the fetch date and a random time
 * of day that gate the next fetch. setNotificationManager must be called before anything can be
 * shown.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.service.NotificationItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.push.NotificationChannels;
import zalverel.push.PushDispatcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {
    /**
     * Preference key for the time-of-day threshold, in milliseconds since midnight, that
     * shouldFetch compares with the current time.
     */
    public static final String REQ_DATE_RAND_KEY = "HTTP_REQ_DATE_RAND";
    /**
     * Preference key for the date of the last fetch as returned by Util.getCurrDate; it reads 0 by
     * default and is reset to 0 when the server status is not ok.
     */
    public static final String REQ_DATE_KEY = "HTTP_REQ_DATE";

    public Context context;
    public NotificationManager notificationManager;
    /**
     * Wall-clock time of the last hourly display round, or -1 before the first, so the first
     * isHourlyCheckDue call succeeds.
     */
    public long lastCheckTime;

    public NoticeManager(Context context) {
        this.context = context;
        // Field initializers, including pendingTasks = null, run before this body, so this
        // assignment is the one that holds.
        this.pendingTasks = new LinkedList<FetchThread>();
        this.resetLastCheckTime();
    }

    private void resetLastCheckTime() {
        this.lastCheckTime = -1;
    }

    // Random long strictly between min and max
    public static long randomLongBetween(long min, long max) {
        // Math.random is in [0,1), so the sum lies in [min, max); a result equal to min makes the
        // method recurse for another draw. Example: min 100, max 200 and a draw of 0.5 give 150,
        // while a draw of 0.0 gives 100 and retries.
        long millis = (long) (Math.random() * (max - min)) + min;
        if (millis == min || millis == max) {
            return randomLongBetween(min, max);
        } else {
            return millis;
        }
    }

    /**
     * Milliseconds since midnight: 6:58 gives 21600000 + 3480000 = 25080000, and even 24:00
     * (86400000) fits in an int.
     */
    private int toMillis(int hour, int minute) {
        return hour * 60 * 60 * 1000 + minute * 60 * 1000;
    }

    /**
     * Picks a random time of day between 01:01:00 and 06:59:59 and returns it as milliseconds
     * since midnight, cut to whole minutes. The bounds are parsed as times on the epoch date in
     * the default time zone, and getHours and getMinutes read the random Date in that same zone,
     * so they give back a clock time in the window. If parsing fails or the hour comes out 0, a
     * second draw gives hour 1 to 6 and minute 1 to 58.
     */
    private int computeRandomDelay() {
        int hour = 0;
        int minute = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "HH:mm:ss");
            Date min = simpleDateFormat.parse("01:01:00");
            Date max = simpleDateFormat.parse("06:59:59");
            if (min.getTime() < max.getTime()) {
                long result = randomLongBetween(min.getTime(), max.getTime());
                Date target = new Date(result);
                hour = target.getHours();
                minute = target.getMinutes();
            } else {
                // Sends control to the fallback below when the parsed bounds are out of order.
                throw new Exception();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        // hour is still 0 when the try block threw; example: draws of 2 and 14 give 3:15, which
        // toMillis turns into 11700000.
        if (hour == 0) {
            // 1:01 - 6:58
            Random rand = new Random();
            hour = rand.nextInt(6) + 1;
            minute = rand.nextInt(58) + 1;
        }
        return toMillis(hour, minute);
    }

    /**
     * Decides whether a new fetch is due. It refuses while the server-supplied waiting count has
     * not elapsed since the last fetch date, refuses if the last fetch was today, and otherwise
     * allows a fetch only once the current time of day passes the stored threshold.
     */
    private boolean shouldFetch() {
        int reqDate = SPHelperTemp.getInstance().getInt(REQ_DATE_KEY, 0);
        // The count comes from NextLoginTime in the last response; with count 3 and stored date D,
        // this refuses until Util.getCurrDate() reaches at least D + 3.
        if (NotificationCache.getInstance().getPendingCount() != 0) {
            if (NotificationCache.getInstance().getPendingCount() + reqDate > Util
                .getCurrDate()) {
                return false;
            }
        }
        Date now = new Date();
        int hour = now.getHours();
        int minute = now.getMinutes();
        if (Util.isToday(reqDate)) {
            return false;
        }
        int nowTime = toMillis(hour, minute);
        int millis = SPHelperTemp.getInstance().getInt(REQ_DATE_RAND_KEY, 0);
        // Values under 10 mean no threshold is stored yet; the current time is saved as the
        // threshold and this call refuses, so a later call in a following minute can fetch.
        if (millis < 10) {
            SPHelperTemp.getInstance().setInt(REQ_DATE_RAND_KEY, nowTime);
            return false;
        }

        // Example: threshold 11700000 (3:15) and now 3:16 (11760000) gives true; at 3:15 exactly
        // it gives false.
        return (nowTime > millis) ? true : false;

    }

    /**
     * Returns true at most once per hour of wall-clock time and records when it did, so
     * checkNotices shows a display round no more often than that.
     */
    private boolean isHourlyCheckDue() {
        Date date = new Date();
        int hour = date.getHours();
        if ((hour >= 0) && (hour <= 24)) {
            if (System.currentTimeMillis() - lastCheckTime >= 60 * 60 * 1000) {
                lastCheckTime = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    /**
     * FIFO queue of fetch threads waiting to start; runDueTasks adds only when it is empty, and
     * parseResponse clears it after each response.
     */
    public LinkedList<FetchThread> pendingTasks = null;

    /**
     * The head is removed before it starts, so no thread is started twice through this queue,
     * which Thread.start would reject with IllegalThreadStateException.
     */
    public synchronized void runNextTask() {
        if (!pendingTasks.isEmpty()) {
            FetchThread thread = pendingTasks.poll();
            if( thread != null ) {
                thread.startFetch();
            }
        }
    }

    /**
     * Queues a fetch only when one is due, nothing is waiting and the cache is empty, so new
     * notices are fetched only after the cached ones have all been shown; then starts the head of
     * the queue.
     */
    private void runDueTasks() {
        if (shouldFetch()
            && pendingTasks.isEmpty()
            && !NotificationCache.getInstance().hasAnyNotification()) {
            FetchThread thread = new FetchThread();
            pendingTasks.addFirst(thread);
        }
        if (!pendingTasks.isEmpty()) {
            runNextTask();
        }
    }

    /**
     * Shows the person category: every cached TYPE_PERSON item with ACTION_BOOK_UPDATE is merged
     * into one notification and removed from the cache; with none, one person item is polled and
     * shown instead. Any exception is swallowed.
     */
    private void showUpdateSummary() {
        try {
            LinkedList<NotificationItem> updateNotificsList = NotificationCache
                    .getInstance().getNotificationList(
                            NoticeConstants.TYPE_PERSON);
            int size = updateNotificsList == null ? 0 : updateNotificsList.size();
            LinkedList<NotificationItem> list = new LinkedList<NotificationItem>();
            int i = 0;
            for (i = 0; i < size; i++) {
                NotificationItem cacheItem = updateNotificsList.get(i);
                if (cacheItem.mAction == NoticeConstants.ACTION_BOOK_UPDATE) {
                    list.add(cacheItem);
                }
            }
            if( list.size() > 0 ){            
                StringBuffer buffer = new StringBuffer();
                for (int j = 0; j < list.size(); j++) {
                    NotificationItem updateItem = list.get(j);
                    // Each message is followed by a space, so messages A and B give "A B ".
                    buffer.append(updateItem.mMsg + " ");
                }
                String title = APP.getString(R.string.hava_update_book);
                String msg = buffer.toString();
                int action = NoticeConstants.ACTION_BOOK_UPDATE;
                String actionUrl = "local://CheckUpdateOnline";
                // The resource string is used as a format pattern, with the number of merged items
                // as its argument.
                String format = String.format(title, list.size());
                NotificationItem summaryItem = new NotificationItem(format, msg, action, actionUrl);
                // Using the category code as the notification ID makes this replace any person
                // notification already showing.
                summaryItem.mID = NoticeConstants.TYPE_PERSON;
                showNotification(summaryItem);
                NotificationCache.getInstance().removeNotifications(
                            NoticeConstants.TYPE_PERSON, list);
            } else {
                // Unlike the summary path, no removeNotifications call follows this poll.
                NotificationItem cachedItem = NotificationCache.getInstance().pollNotification(
                            NoticeConstants.TYPE_PERSON);
                if( cachedItem != null) {
                    cachedItem.mID = NoticeConstants.TYPE_PERSON;
                    showNotification(cachedItem);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Periodic entry point, synchronized with runNextTask and setNotificationManager. When the
     * cache holds anything and the hourly gate opens, it shows up to one item per category in the
     * order operating, person, system, removing each shown operating or system item from the
     * cache. runDueTasks runs afterwards on every call, even when the display step threw.
     */
    public synchronized void checkNotices() {
        try {
            if( NotificationCache.getInstance().hasAnyNotification() ) {
                LOG.I("LOG", "-------onExcuteNotice-----");
                if (isHourlyCheckDue()) {
                    // Both items are taken before either is shown; the system notification is
                    // posted last, after the person step.
                    NotificationItem operatingItem = NotificationCache.getInstance()
                            .pollNotification(NoticeConstants.TYPE_OPERATING);
                    NotificationItem sysItem = NotificationCache.getInstance()
                            .pollNotification(NoticeConstants.TYPE_SYSTEM);
                    if (operatingItem != null && !operatingItem.equals("")) {
                        // The category code becomes the notification ID, so showNotification
                        // cancels and replaces any earlier operating notification.
                        operatingItem.mID = NoticeConstants.TYPE_OPERATING;
                        showNotification(operatingItem);
                        NotificationCache.getInstance().removeNotification(
                                NoticeConstants.TYPE_OPERATING, operatingItem);
                    }
                    // 展示自己书籍更新消息
                    showUpdateSummary();
    
                    if (sysItem != null && !sysItem.equals("")) {
                        sysItem.mID = NoticeConstants.TYPE_SYSTEM;
                        showNotification(sysItem);
                        NotificationCache.getInstance().removeNotification(
                                NoticeConstants.TYPE_SYSTEM, sysItem);
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        runDueTasks();
    }

    /**
     * Worker thread that requests the notice service and, from the HTTP callback, rebuilds
     * NotificationCache from the response. It shares pendingTasks, context and the preference keys
     * with the enclosing manager.
     */
    public class FetchThread extends Thread {
        /**
         * Thread.start may run only once per instance, so each fetch needs a new FetchThread,
         * which runDueTasks creates.
         */
        public void startFetch() {
            this.start();
        }

        /**
         * Converts SysAdvice entries into system notices and hands them to the cache as one list.
         * Every key except title must be present: a missing one throws, the catch swallows it, and
         * nothing from the batch is stored, since the list is passed on only after the loop.
         */
        private void addSysAdvice(JSONArray sysArray) {
            try {
                int size = sysArray == null ? 0 : sysArray.length();
                int i = 0;
                LinkedList<NotificationItem> list = new LinkedList<NotificationItem>();
                for (i = 0; i < size; i++) {
                    JSONObject json = (JSONObject) sysArray.get(i);
                    String msg = json.getString("msg");
                    String title = json.has("title") ? json
                            .getString("title") : "";
                    int action = json.getInt("action");
                    String actionUrl = json.getString("actionUrl");
                    String id = json.getString("id");
                    String readFlag = json.getString("readFlg");
                    // Without a title the message moves into the title and the body stays empty,
                    // so the notification shows a single line.
                    NotificationItem item = title == null || title.equals("") ? new NotificationItem(
                            msg, "", action, actionUrl) : new NotificationItem(
                            title, msg, action, actionUrl);

                    list.addLast(item);
                }
                if (list.size() > 0) {
                    NotificationCache.getInstance().setNotificationList(
                            NoticeConstants.TYPE_SYSTEM, list);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Person entries take bookName as the notification title and msg as its body; bookId, id
         * and readFlg must also be present or the whole batch is dropped by the catch.
         */
        private void addPersonNotices(JSONArray personalArray) {
            try {
                LinkedList<NotificationItem> list = new LinkedList<NotificationItem>();
                int i = 0;
                int size = personalArray == null ? 0 : personalArray.length();
                for (i = 0; i < size; i++) {
                    JSONObject json = (JSONObject) personalArray.get(i);
                    String msg = json.getString("msg");
                    int action = json.getInt("action");
                    String actionUrl = json.getString("actionUrl");
                    String id = json.getString("id");
                    String readFlag = json.getString("readFlg");
                    String bookId = json.getString("bookId");
                    String bookName = json.getString("bookName");

                    NotificationItem item = new NotificationItem(bookName, msg,
                            action, actionUrl);
                    list.addLast(item);
                }
                if (list.size() > 0) {
                    NotificationCache.getInstance().setNotificationList(
                            NoticeConstants.TYPE_PERSON, list);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Follows the same parsing rules as addSysAdvice, storing the list under TYPE_OPERATING.
         */
        private void addOperatingNotices(JSONArray operatingArray) {
            try {
                LinkedList<NotificationItem> list = new LinkedList<NotificationItem>();
                int size = operatingArray == null ? 0 : operatingArray.length();
                int i = 0;
                for (i = 0; i < size; i++) {
                    JSONObject json = (JSONObject) operatingArray.get(i);
                    String msg = json.getString("msg");
                    int action = json.getInt("action");
                    String actionUrl = json.getString("actionUrl");
                    String id = json.getString("id");
                    String readFlag = json.getString("readFlg");
                    String title = json.has("title") ? json
                            .getString("title") : "";
                    NotificationItem item = title == null || title.equals("") ? new NotificationItem(
                            msg, "", action, actionUrl) : new NotificationItem(
                            title, msg, action, actionUrl);
                    list.addLast(item);
                }
                if (list.size() > 0) {
                    NotificationCache.getInstance().setNotificationList(
                            NoticeConstants.TYPE_OPERATING, list);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Turns AppDown or AppPage entries into system notices added one at a time, so entries
         * parsed before a failing one stay in the cache. Any other value of in adds nothing.
         */
        private void addAppNotices(JSONArray jObj, String in) {
            try {
                int size = jObj == null ? 0 : jObj.length();
                if (in.equalsIgnoreCase("AppDown")) {
                    for (int i = 0; i < size; i++) {
                        JSONObject json = (JSONObject) jObj.get(i);
                        String msg = json.getString("msg");
                        // The response key fileName is carried as FileName and packageName as
                        // PackageName; showNotification reads them back under those names.
                        String packageName = json.getString("fileName");
                        String url = json.getString("actionUrl");
                        String pkg = json.getString("packageName");
                        String showName = json.optString("showName", "");
                        String id = json.optString("id", "");
                        String apkSize = json.optString("apkSize", "");
                        String iconURL = json.optString("iconURL", "");
                        String title = json.has("title") ? json
                                .getString("title") : "";
                        // The download details travel as a JSON string in mOther, which
                        // showNotification parses back into intent extras for ACTION_SOFT_DOWN.
                        JSONObject jObject = new JSONObject();

                        jObject.put("PackageName", pkg);
                        jObject.put("FileName", packageName);
                        jObject.put("ShowName", showName);
                        jObject.put("IconURL", iconURL);
                        jObject.put("ApkSize", apkSize);
                        jObject.put("Url", url);

                        jObject.put("AppId", id);

                        NotificationItem item = new NotificationItem(title, msg,
                                NoticeConstants.ACTION_SOFT_DOWN,
                                "local://SoftDown");
                        item.mOther = jObject.toString();
                        NotificationCache.getInstance().addNotification(
                                NoticeConstants.TYPE_SYSTEM, item);
                    }
                } else if (in.equalsIgnoreCase("AppPage")) {
                    for (int i = 0; i < size; i++) {
                        JSONObject json = (JSONObject) jObj.get(i);
                        String msg = json.getString("msg");
                        String url = json.getString("actionUrl");
                        String title = json.has("title") ? json
                                .getString("title") : "";
                        JSONObject jObject = new JSONObject();
                        // Only the page URL is packed; showNotification passes it on as the URL
                        // extra.
                        jObject.put("Url", url);
                        NotificationItem item = new NotificationItem(title, msg,
                                NoticeConstants.ACTION_SOFT_PAGE,
                                "local://SoftPage");
                        item.mOther = jObject.toString();
                        NotificationCache.getInstance().addNotification(
                                NoticeConstants.TYPE_SYSTEM, item);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Handles the HTTP result. pendingTasks is cleared first so a later runDueTasks can queue
         * again. An empty response returns before the cache or stored dates change, so the next
         * check can retry. Otherwise the cache is cleared and today's date and a new random
         * threshold are saved before parsing, so a malformed body still counts as today's fetch.
         */
        private void parseResponse(String response) {
            pendingTasks.clear();
            if (response == null || response.equals("")) {
                return;
            }
            NotificationCache.getInstance().clear();
            SPHelperTemp.getInstance().setInt(REQ_DATE_RAND_KEY,
                    computeRandomDelay());
            SPHelperTemp.getInstance().setInt(REQ_DATE_KEY, Util.getCurrDate());
            try {
                JSONObject dataJson = null;
                JSONObject jObject = new JSONObject(response);
                String status = jObject.getString("status");
                if (status.equalsIgnoreCase("ok")) {
                    dataJson = jObject.getJSONObject("data");
                    // Reset first so a response without NextLoginTime removes any earlier waiting
                    // period.
                    NotificationCache.getInstance().setPendingCount(0);
                    if (dataJson.has("NextLoginTime")) {
                        int nextLogin = dataJson.getInt("NextLoginTime");
                        NotificationCache.getInstance().setPendingCount(
                                nextLogin);
                    }
                    // Categories are filled in this order, so AppDown and AppPage items are added
                    // to TYPE_SYSTEM after the SysAdvice list has been passed to the cache.
                    if (dataJson.has("SysAdvice")) {
                        JSONArray sysArray = dataJson.getJSONArray("SysAdvice");
                        addSysAdvice(sysArray);
                    }
                    if (dataJson.has("Person")) {
                        JSONArray personal = dataJson.getJSONArray("Person");
                        addPersonNotices(personal);
                    }
                    if (dataJson.has("Operating")) {
                        JSONArray operating = dataJson
                                .getJSONArray("Operating");
                        addOperatingNotices(operating);
                    }
                    if (dataJson.has("AppDown")) {
                        JSONArray jsonArray = dataJson.optJSONArray("AppDown");
                        addAppNotices(jsonArray, "AppDown");
                    }
                    if (dataJson.has("AppPage")) {
                        JSONArray jsonArray = dataJson.optJSONArray("AppPage");
                        addAppNotices(jsonArray, "AppPage");
                    }
                } else {
                    // A status other than ok clears the stored date, so it no longer records a
                    // fetch today and shouldFetch can allow another once the threshold passes.
                    SPHelperTemp.getInstance().setInt(REQ_DATE_KEY, 0);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            String jsonServiceUrl = URL.URL_SERVICE_NOTICE;
            String packName = "";
            if (context == null) {
                packName = "";
            } else {
                packName = context.getPackageName();
            }
            if (packName != null) {
                jsonServiceUrl += "&package=" + packName;
            } else {
                jsonServiceUrl += "&package=";
            }
            HttpChannel request = new HttpChannel();
            request.setOnHttpEventListener(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest sender, int eventType,
                        Object data) {
                    // Only event type 5 is handled: its data is cast to String and parsed; other
                    // event types are ignored here.
                    if (eventType == 5) {
                        parseResponse((String) data);
                    }
                }
            });
            request.requestUrl(URL.appendURLParam(jsonServiceUrl));
        }

    }

    /**
     * Posts one notification for an item. It returns early when push is disabled,
     * PushDispatcher.canPushToday is false or the item is null; otherwise mAction picks the
     * intent, and every listed action except ACTION_URL opens WelcomeActivity with the item's
     * action URL as data. Errors are logged, not thrown.
     */
    private void showNotification(NotificationItem noticeItem) {
        try {
            if (!PushDispatcher.isPushEnabled()) {
                return;
            }
            if( !PushDispatcher.canPushToday() ){
                return;
            }

            if (noticeItem == null) {
                return;
            }

            PendingIntent pendingIntent = null;
            Intent intent = null;
            Uri uri = null;
            switch (noticeItem.mAction) {
            case NoticeConstants.ACTION_PERSON:
                uri = Uri.parse(noticeItem.mActionURL);
                intent = new Intent(context, WelcomeActivity.class);
                Bundle bundleRet = new Bundle();
                // NaviIndex 0 is added for person actions only.
                bundleRet.putInt("NaviIndex", 0);
                intent.putExtras(bundleRet);
                intent.setData(uri);
                break;
            case NoticeConstants.ACTION_URL:
                // 跳转到浏览器
                uri = Uri.parse(noticeItem.mActionURL);
                // ACTION_VIEW lets the system pick an app, such as a browser, to open the URL.
                intent = new Intent(Intent.ACTION_VIEW, uri);
                break;
            case NoticeConstants.ACTION_SOFT_OPERATE:
            case NoticeConstants.ACTION_IN_APP:
            case NoticeConstants.ACTION_BOOK_UPDATE:
                // 跳入APP内部
                uri = Uri.parse(noticeItem.mActionURL);
                intent = new Intent(context, WelcomeActivity.class);
                intent.setData(uri);
                break;
            case NoticeConstants.ACTION_SOFT_PAGE:
                uri = Uri.parse(noticeItem.mActionURL);
                intent = new Intent(context, WelcomeActivity.class);
                intent.setData(uri);
                Bundle pageBundle = new Bundle();
                // If mOther is missing or lacks Url, the extras are skipped and the intent still
                // opens WelcomeActivity with the URI.
                try {
                    JSONObject jObject = new JSONObject(noticeItem.mOther);
                    String url = jObject.getString("Url");
                    pageBundle.putString("URL", url);
                    pageBundle.putInt("Action", NoticeConstants.ACTION_SOFT_PAGE);
                    intent.putExtras(pageBundle);
                } catch (Exception e) {
                }
                break;
            case NoticeConstants.ACTION_SOFT_DOWN:
                uri = Uri.parse(noticeItem.mActionURL);
                try {
                    intent = new Intent(context, WelcomeActivity.class);
                    Bundle bundle = new Bundle();
                    intent.setData(uri);
                    // 下载
                    JSONObject jObject = new JSONObject(noticeItem.mOther);
                    String url = jObject.getString("Url");
                    String packageName = jObject.optString("FileName", "");
                    String pck = jObject.optString("PackageName", "");
                    String showName = jObject.optString("ShowName", "");
                    String iconURL = jObject.optString("IconURL", "");
                    String apkSize = jObject.optString("ApkSize", "");
                    String id = jObject.optString("AppId", "");
                    bundle.putString("URL", url);
                    bundle.putString("FileName", packageName);
                    bundle.putString("PackageName", pck);
                    bundle.putString("ShowName", showName);
                    bundle.putString("IconURL", iconURL);
                    bundle.putString("ApkSize", apkSize);
                    bundle.putString("Id", id);
                    bundle.putInt("Action", NoticeConstants.ACTION_SOFT_DOWN);
                    intent.putExtras(bundle);
                } catch (Exception e) {
                    LOG.e(e);
		    LOG.E("jdoeTest", "AccountService.ACTION_APP_DOWN Exception");
                }
                break;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means a later notification whose intent
            // matches this one (same action, data and component; extras are not compared)
            // refreshes its extras; FLAG_IMMUTABLE stops receivers from altering the intent.
            pendingIntent = PendingIntent
                .getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int defaults = 0;
            // Sound is added only outside the silent period reported by PushDispatcher; otherwise
            // no defaults are set.
            if (PushDispatcher.isOutsideSilentTime()) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(Util.getNotificationIconId()).setContentTitle(noticeItem.mTitle)
                    .setContentText(noticeItem.mMsg).setContentIntent(pendingIntent)
                    .setTicker(noticeItem.mTitle).setAutoCancel(true).setWhen(System.currentTimeMillis())
                    .setDefaults(defaults).setChannelId(NotificationChannels.channelIdOf(1)).build();

            // The ticker the builder took from the title is replaced by the message when one
            // exists.
            if (!TextUtils.isEmpty(noticeItem.mMsg)) {
                notification.tickerText = noticeItem.mMsg;
            }
            // mID is the category code set by each caller, so a category's new notification
            // replaces its old one; notificationManager must already be set through
            // setNotificationManager.
            notificationManager.cancel(noticeItem.mID);
            notificationManager.notify(noticeItem.mID, notification);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // 设置通知
    public synchronized void setNotificationManager(
            NotificationManager notificationManager) {
        // Synchronized like checkNotices, so a display round never runs while the manager is being
        // replaced.
        this.notificationManager = notificationManager;
    }

}
