/*
 * Manages a single recommended video for the bookshelf page: fetching it from the server at most
 * once per half-day, caching it in shared preferences, and handing it to a video view for
 * playback. requestRecVideo checks canRequestToday, sends the request, and on success marks the
 * half-day in the request record before parseVideoResponse builds a RecVideoInfo. The new info is
 * installed on the UI thread as currentVideo, or as pendingVideo when one is already shown, and is
 * always persisted. restoreCachedVideo reloads that cache at startup, and onUserChanged or
 * clearAllData wipe all state when the bound user differs.
 */
package app.shelf;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.video.IVideoView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import analytics.EventReporter;
import app.util2.StringUtils;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.net2.UrlParams;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfRecVideoManager {
    public static final String headerLayoutClassName = "com.torbedor.iReader.bookshelf.ui.BookShelfFragment.HeaderLayout";

    public static final int recBoxHeight = 210;
    //推荐视频数据缓存
    private static final String SP_KEY_BOOKSHELF_REC_VIDEO_DATA = "SP_KEY_BOOKSHELF_REC_VIDEO_DATA";
    //推荐用户在设备的日期和场次标记
    private static final String SP_KEY_BOOKSHELF_REC_VIDEO_REQUEST = "SP_KEY_BOOKSHELF_REC_VIDEO_REQUEST";
    //当前的推荐用户
    public static String boundUserName;
    //当前的推荐数据，用于页面的显示
    public static RecVideoInfo currentVideo;
    //挂起的推荐数据
    public static RecVideoInfo pendingVideo;
    //用于保存当前屏幕中视频推荐部分的高度
    public static int cachedRecHeight;
    //用于保存当前屏幕中视频推荐中视频自身的高度
    public static int cachedVideoHeight;

    public static void logDebug(String msg) {
        LOG.E("", msg);
    }

    public static boolean isTaskEnabled() {
        return false;
    }

    /**
     * The stored record is an eight-character day key followed by two flags: index 8 for the
     * morning (hour before 12) and index 9 for the afternoon. The flag for the current half is
     * always set to 1, and the other half's flag is copied from the record only when the record
     * belongs to today. Otherwise the other flag is 0. For example, at hour 09 with today's record
     * ending in 01, the result ends in 11. On a new day at hour 15, the result ends in 01.
     */
    public static void updateRequestRecord() {
        String record = SPHelperTemp.getInstance().getString(SP_KEY_BOOKSHELF_REC_VIDEO_REQUEST, "");
        try {
            String timeKey = getTimeKey();
            String todayKey = timeKey.substring(0, 8);
            String time = timeKey.substring(8);
            // The hour is two zero-padded digits from the yyyyMMddHH format, so a string
            // comparison orders it the same as a numeric one.
            boolean isLeftCase = time.compareTo("12") < 0;
            boolean isRightCase = !isLeftCase;
            if (!StringUtils.isNullString(record) && record.startsWith(todayKey)) {
                //设备日期存在且与当前的日期一致
                if (isLeftCase) {
                    // An exception here, such as a record shorter than ten characters, is caught
                    // below, and the stored record is then left unchanged.
                    isRightCase = record.substring(9, 10).equals("1");
                } else {
                    isLeftCase = record.substring(8, 9).equals("1");
                }
            }
            String newRecord = todayKey + (isLeftCase ? "1" : "0") + (isRightCase ? "1" : "0");
            logDebug("" + newRecord);
            SPHelperTemp.getInstance().setString(SP_KEY_BOOKSHELF_REC_VIDEO_REQUEST, newRecord);
        } catch (Exception e) {
            logDebug("" + e.getMessage());
        }
    }

    /**
     * Returns true when there is no record or the record is from another day. For a record from
     * today, it returns false only if the flag for the current half-day is already 1: index 8
     * before noon, index 9 from noon on.
     */
    public static boolean canRequestToday() {
        String record = SPHelperTemp.getInstance().getString(SP_KEY_BOOKSHELF_REC_VIDEO_REQUEST, "");
        logDebug("" + record);
        //当日从未起效过
        boolean isNeverInEffect = StringUtils.isNullString(record);
        boolean result = true;
        if (!isNeverInEffect) {
            try {
                String timeKey = getTimeKey();
                String todayKey = timeKey.substring(0, 8);
                String time = timeKey.substring(8);
                boolean isLeftCase = time.compareTo("12") < 0;
                if (record.startsWith(todayKey)) {
                    if (isLeftCase) {
                        result = !record.substring(8, 9).equals("1");
                    } else {
                        result = !record.substring(9, 10).equals("1");
                    }
                }
            } catch (Exception e) {
                logDebug("" + e.getMessage());
                //出现异常则清空维护数据
                SPHelperTemp.getInstance().setString(SP_KEY_BOOKSHELF_REC_VIDEO_REQUEST, "");
            }
        }
        return result;
    }

    public static String getTimeKey() {
        return Util.getTimeFormatStr(new Date(), "yyyyMMddHH");
    }

    public static void onRequestSent() {
        updateRequestRecord();
    }

    public static String getUserName() {
        return boundUserName;
    }

    public static void clearAllData() {
        // State is reset on the UI thread, the same thread that parseVideoResponse and
        // restoreCachedVideo use to assign currentVideo, pendingVideo and boundUserName. This
        // keeps those writes from interleaving.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BookshelfRecVideoManager.logDebug("清空所有数据");
                BookshelfRecVideoManager.setCurrentVideo(null);
                BookshelfRecVideoManager.setPendingVideo(null);
                BookshelfRecVideoManager.setUserName(null);
                BookshelfRecVideoManager.persistCurrentVideo(null);
                // This literal is the same string as SP_KEY_BOOKSHELF_REC_VIDEO_REQUEST, so the
                // half-day request record is dropped and canRequestToday will allow a request
                // again.
                SPHelperTemp.getInstance().remove("SP_KEY_BOOKSHELF_REC_VIDEO_REQUEST");
            }
        });
    }

    public static boolean hasPlayableVideo() {
        return currentVideo != null && currentVideo.isValid();
    }

    /**
     * The comparison is null-aware through TextUtils.equals, so a logged-out user against a null
     * bound name keeps the data. Any other mismatch clears everything asynchronously on the UI
     * thread.
     */
    public static void onUserChanged() {
        String userName = PluginRely.getUserName();
        logDebug("" + userName + "" + boundUserName);
        if (!TextUtils.equals(userName, boundUserName)) {
            clearAllData();
        }
    }

    /**
     * Requests only when isTaskEnabled returns true; otherwise all in-memory and persisted
     * recommendation state is cleared.
     */
    public static void refreshRecVideo() {
        if (isTaskEnabled()) {
            requestRecVideo();
        } else {
            clearAllData();
        }
    }

    public static void restoreCachedVideo() {
        boolean switchOpen = isTaskEnabled();
        logDebug("9号任务开关，" + switchOpen);
        if (switchOpen) {
            // loadVideoCache already discards expired or invalid entries, so a non-null result
            // here is playable. It is bound to whichever user is logged in when the runnable runs.
            final RecVideoInfo videoInfo = loadVideoCache();
            if (videoInfo != null) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BookshelfRecVideoManager.setCurrentVideo(videoInfo);
                        BookshelfRecVideoManager.setUserName(PluginRely.getUserName());
                        logDebug("解析已有数据成功，用户:" + BookshelfRecVideoManager.getUserName());
                    }
                });
            }
        }
    }

    public static void requestRecVideo() {
        // Both guards return silently. A blocked half-day and a missing user name send nothing and
        // change no state.
        if (!canRequestToday()) {
            return;
        }
        if (StringUtils.isNullString(PluginRely.getUserName())) {
            logDebug("");
            return;
        }
        logDebug("");
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int type, Object data) {
                switch (type) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        //先更新推荐记录，解析失败也算已推荐
                        onRequestSent();
                        onRecVideoResponse(data);
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        //失败的解析无需执行
                        logDebug("" + data);
                        break;
                }
            }
        });
        StringBuilder url = new StringBuilder(URL.URL_BOOKSHELF_REC_VIDEO);
        HashMap<String, String> params = new HashMap();
        params.put("", PluginRely.getUserName());
        params.put("from", "bookshelf");
        PluginRely.addSignParam(params);
        // The signed parameters are turned into a query string and appended to the base URL, then
        // URL.appendURLParam adds its shared parameters before the fetch.
        String recVideoBodyPart = UrlParams.buildQuery(params, "");
        url.append(recVideoBodyPart);
        String recVideoUrl = URL.appendURLParam(url.toString());
        httpChannel.fetchString(recVideoUrl, 2, 1);
    }

    public static void onRecVideoResponse(Object data) {
        parseVideoResponse(data);
    }

    /**
     * Only code 0 with a video object that has a positive id and a non-empty onlineUrl is
     * accepted. A missing body or video object throws a NullPointerException, which the catch
     * below logs. The book object is optional, and without it bookId stays 0 and detailUrl stays
     * null.
     */
    public static void parseVideoResponse(Object data) {
        try {
            JSONObject json = new JSONObject((String) data);
            int code = json.optInt("code");
            if (code == 0) {
                JSONObject body = json.optJSONObject("body");
                final RecVideoInfo videoInfo = new RecVideoInfo();

                JSONObject videoObj = body.optJSONObject("video");
                videoInfo.videoId = videoObj.optInt("");
                videoInfo.title = videoObj.optString("title");
                videoInfo.coverUrl = videoObj.optString("coverUrl");
                videoInfo.onlineUrl = videoObj.optString("onlineUrl");
                videoInfo.videoTime = videoObj.optInt("time");
                videoInfo.videoSize = videoObj.optInt("size");
                videoInfo.headPic = videoObj.optString("");

                JSONObject bookObj = body.optJSONObject("book");
                if (bookObj != null) {
                    videoInfo.bookId = bookObj.optInt("bookId");
                    videoInfo.detailUrl = bookObj.optString("url");
                }
                videoInfo.setExpireTime();
                if (videoInfo.isValid()) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A response with the same videoId as the shown video is ignored
                            // entirely, including persistence, so the cached expiry is not
                            // extended.
                            if (BookshelfRecVideoManager.getCurrentVideo() != null && BookshelfRecVideoManager.getCurrentVideo().videoId == videoInfo.videoId) {
                                logDebug("parseData, 新获取数据与当前已有数据一致，忽略");
                                return;
                            }
                            logDebug("parseData, 新获取数据 videoId=" + videoInfo.videoId + "" + DATE.getDateYMDHMS(videoInfo.expireTime) + "" + PluginRely.getUserName());
                            // A video already on screen is never replaced mid-display. The
                            // newcomer waits in pendingVideo until playPendingVideo swaps it in,
                            // but it is persisted immediately, so a restart restores the newer
                            // video.
                            if (BookshelfRecVideoManager.getCurrentVideo() == null) {
                                BookshelfRecVideoManager.setCurrentVideo(videoInfo);
                                BookshelfRecVideoManager.setUserName(PluginRely.getUserName());
                            } else {
                                BookshelfRecVideoManager.setPendingVideo(videoInfo);
                            }
                            BookshelfRecVideoManager.persistCurrentVideo(videoInfo);
                        }
                    });
                    return;
                }
            }
            logDebug("parseData, 失败, data=" + data);
        } catch (Exception e) {
            logDebug("parseData, e=" + e.getMessage() + "，data=" + data);
        }
    }

    /**
     * Total height is the video height plus the sign item, the bottom shadow and 30dp of spacing.
     * It is computed once and then reused while the cached value is non-zero.
     */
    public static int getRecHeight() {
        if (cachedRecHeight == 0) {
            cachedRecHeight = getVideoHeight() + APP.getResources().getDimensionPixelSize(R.dimen.shelf_rec_sign_item_height)
                    + APP.getResources().getDimensionPixelSize(R.dimen.shelf_rec_bottom_shadow_height) + getSpacingPx();
        }
        return cachedRecHeight;
    }

    /**
     * Measures a throwaway copy of the layout at full display width, so the video's width is the
     * display width minus both horizontal margins. The height is 16:9 with integer division: a
     * 1000 px wide box gives 562. With no current activity it returns 0 and caches nothing, so a
     * later call measures again.
     */
    public static int getVideoHeight() {
        if (cachedVideoHeight == 0) {
            Activity activity = APP.getCurrActivity();
            if (activity == null) {
                return 0;
            }

            FrameLayout container = new FrameLayout(activity);

            //整个内部的容器
            FrameLayout recInnerContainer = new FrameLayout(activity);
            int topBgH = 1;
            recInnerContainer.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.bookshelf_digest_bg_top));
            FrameLayout.LayoutParams innerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBgH);
            innerParams.rightMargin = innerParams.leftMargin = APP.getResources().getDimensionPixelSize(R.dimen.shelf_rec_margin_hor);
            container.addView(recInnerContainer, innerParams);

            //推荐的视频本身
            View videoBox = new View(activity);
            FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            recInnerContainer.addView(videoBox, videoParams);

            // Only width matters here, so the height spec is a fixed 1 px.
            container.measure(View.MeasureSpec.makeMeasureSpec(DeviceInfor.DisplayWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
            int recWidth = videoBox.getMeasuredWidth();
            cachedVideoHeight = recWidth * 9 / 16;
        }
        return cachedVideoHeight;
    }

    /**
     * Returns the started videoId, or 0 when there is no view or valid video, or when building the
     * extra JSON fails. The book and cover details go to the player as a JSON string under
     * videoRecBook, and the exposure is reported only after start is called.
     */
    public static int playVideo(IVideoView ivv) {
        if (ivv == null || currentVideo == null || !currentVideo.isValid()) {
            return 0;
        }
        try {
            JSONObject obj = new JSONObject();

            //videoRecBook
            JSONObject videoRecBook = new JSONObject();
            videoRecBook.putOpt("videoId", currentVideo.videoId);
            videoRecBook.putOpt("videoName", currentVideo.title);
            videoRecBook.putOpt("bookId", currentVideo.bookId);
            videoRecBook.putOpt("detailUrl", currentVideo.detailUrl);
            videoRecBook.putOpt("videoCoverUrl", currentVideo.coverUrl);
            videoRecBook.putOpt("videoTime", currentVideo.videoTime);
            videoRecBook.putOpt("videoSize", currentVideo.videoSize);
            videoRecBook.putOpt("videoHeadPic", currentVideo.headPic);

            obj.putOpt("videoRecBook", videoRecBook);
            ivv.start(currentVideo.onlineUrl, null, obj.toString());
            logDebug("" + currentVideo.videoId);
            //播放上报
            EventReporter.reportVideoExposure(currentVideo.videoId);
            return currentVideo.videoId;
        } catch (JSONException e) {
            logDebug("" + e.getMessage());
        }
        return 0;
    }

    public static RecVideoInfo getCurrentVideo() {
        return currentVideo;
    }

    /**
     * Returns the cached info only if it parses, is not expired and is valid. Every other outcome,
     * including a parse exception, removes the stored cache before returning null.
     */
    public static RecVideoInfo loadVideoCache() {
        String cache = SPHelperTemp.getInstance().getString(SP_KEY_BOOKSHELF_REC_VIDEO_DATA, "");
        logDebug("" + cache);
        if (!StringUtils.isNullString(cache)) {
            String error = null;
            try {
                RecVideoInfo recVideoInfo = JSON.parseObject(cache, RecVideoInfo.class);
                if (recVideoInfo == null) {
                    error = "" + "，转换后对象为空";
                } else if (recVideoInfo.isExpired()) {
                    error = "读取数据缓存, 数据过期，过期时间=" + DATE.getDateYMDHMS(recVideoInfo.expireTime);
                } else if (recVideoInfo.isValid()) {
                    logDebug("读取数据缓存, 成功, videoId=" + recVideoInfo.videoId);
                    return recVideoInfo;
                } else {
                    error = "" + "";
                }
            } catch (Exception e) {
                error = "" + e.getMessage();
            }
            logDebug(error);
            saveVideoData(null);
        }
        return null;
    }

    public static void persistCurrentVideo(RecVideoInfo videoInfo) {
        saveVideoData(videoInfo);
    }

    /**
     * A null value deletes the key instead of storing anything, and this is the path every clear
     * uses. A non-null value is stored as fastjson output, which loadVideoCache reads back.
     */
    public static void saveVideoData(RecVideoInfo videoInfo) {
        if (videoInfo == null) {
            SPHelperTemp.getInstance().remove(SP_KEY_BOOKSHELF_REC_VIDEO_DATA);
            logDebug("");
        } else {
            String str = JSON.toJSONString(videoInfo);
            SPHelperTemp.getInstance().setString(SP_KEY_BOOKSHELF_REC_VIDEO_DATA, str);
            logDebug("" + str);
        }
    }

    public static void playPendingVideo(IVideoView ivv) {
        // Off the main thread it returns without doing anything, because pendingVideo and
        // currentVideo are otherwise written only through UI-thread runnables.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            logDebug("");
            return;
        }
        if (pendingVideo != null) {
            // The pending video is promoted and cleared before playback. If playVideo then rejects
            // it, currentVideo still holds the promoted entry.
            currentVideo = pendingVideo;
            pendingVideo = null;
            playVideo(ivv);
        }
    }

    /**
     * Deletes the persisted cache only when it holds this videoId. Note that loadVideoCache may
     * already have deleted an expired or invalid entry on the way.
     */
    public static void clearVideoIfMatch(int videoId) {
        RecVideoInfo recVideoInfo = loadVideoCache();
        if (recVideoInfo != null && recVideoInfo.videoId == videoId) {
            saveVideoData(null);
        }
    }

    public static String setUserName(String userName) {
        boundUserName = userName;
        return boundUserName;
    }

    public static RecVideoInfo setCurrentVideo(RecVideoInfo recVideoInfo) {
        currentVideo = recVideoInfo;
        return currentVideo;
    }

    public static RecVideoInfo setPendingVideo(RecVideoInfo recVideoInfo) {
        pendingVideo = recVideoInfo;
        return pendingVideo;
    }


    /**
     * A plain data holder that fastjson serializes to the preferences cache through its public
     * fields. expireTime is set when the info is parsed from the server and kept across restarts.
     */
    public static class RecVideoInfo {
        public int bookId;
        public String detailUrl;
        public String headPic;
        public String coverUrl;// 视频封面
        public int videoId;
        public int videoSize;
        public int videoTime;
        public String title;
        public String onlineUrl;
        public long expireTime;

        /**
         * Excluding these methods from fastjson keeps isExpired and isValid from being written
         * into the cached JSON as derived properties.
         */
        @JSONField(serialize = false)
        public void setExpireTime() {
            // Expiry is one millisecond before the value DATE.getDayBegin gives for the time three
            // days from now. The long literal keeps the millisecond arithmetic from overflowing
            // int.
            this.expireTime = DATE.getDayBegin(System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L) - 1;
        }

        @JSONField(serialize = false)
        public boolean isExpired() {
            return System.currentTimeMillis() > expireTime;
        }

        @JSONField(serialize = false)
        public boolean isValid() {
            // Only the id and the play URL are required; a missing cover, title or book does not
            // make the video invalid.
            return videoId > 0 && !StringUtils.isNullString(onlineUrl);
        }
    }

    /**
     * Fixed 30dp spacing, converted to pixels and added into getRecHeight.
     */
    public static int getSpacingPx() {
        return Util.dipToPixel2(30);
    }
}
