/*
 * Static helpers for chapter ad schedules. They parse schedule JSON and its positional source
 * items, store and remove schedule files and cached resources under a per-key directory, and
 * download missing images. They also render a chapter patch: a raw template is picked by ad type,
 * filled from buildPatchMap and then applyAuthorStyle, and its UTF-8 bytes are wrapped in a
 * JNIChapterPatchItem. Every cached path comes from getChapAdDir(key), so writers and readers must
 * pass the same key to reach the same files.
 */
package zalverel.chapteradv;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapadv.ChapterAdvData;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import app.bookshelf.links.BookShelfRepo;
import zalverel.gift.GiftCache;
import zalverel.gift.GiftResponse.AuthorInfo;
import zalverel.gift.GiftResponse.AuthorRankTag;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.task.TaskExecutor;
import app.util2.StringUtils;
import app.util2.TemplateRenderer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节广告工具类
 */
public class LannoRiaHelper {
    /**
     * The four ad types that openTemplateStream maps to raw templates; matching uses
     * case-sensitive equals, and only CAD4 adds material-5 and a source parameter in
     * buildPatchMap.
     */
    public static final String TYPE_CAD1 = "CAD1";
    public static final String TYPE_CAD2 = "CAD2";
    public static final String TYPE_CAD3 = "CAD3";
    public static final String TYPE_CAD4 = "CAD4";

    /**
     * JSON key of the source array that getSourceContent reads from a raw schedule object.
     */
    public static final String SOURCE_KEY = "source";
    /**
     * Style values matched against AuthorRankTag.style in the two switches below; AUTHOR_PUSH is
     * not in either switch and is only appended to CAD4 jump URLs.
     */
    public static final String AUTHOR_HOTSALE = "author_hotsale";
    public static final String AUTHOR_POPULAR = "author_popular";
    public static final String AUTHOR_HARDWORK = "author_hardwork";
    public static final String AUTHOR_ACTIVE = "author_active";
    public static final String AUTHOR_WELCOME = "author_welcome";
    public static final String AUTHOR_PUSH = "author_push";

    /**
     * The map file sits inside the per-key directory, e.g. key "123" gives getChapAdvDir() +
     * "123/chapterAdv.map".
     */
    public static String getLannoRiaMapPath(String key) {
        return getChapAdDir(key) + "/" + "chapterAdv.map";
    }

    /**
     * 根据广告类型选择模板
     */
    public static InputStream openTemplateStream(String adType) {
        // adType must be non-null because equals is called on it; buildChapterPatchItem rejects
        // empty types first. An unknown type yields null, and the caller owns and must close the
        // returned stream.
        if (adType.equals(TYPE_CAD1)) {
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad1);
        } else if (adType.equals(TYPE_CAD2)) {
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad2);
        } else if (adType.equals(TYPE_CAD3)) {
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad3);
        } else if (adType.equals(TYPE_CAD4)) {
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad4);
        }
        return null;
    }

    /**
     * 解析广告的source字段
     */
    public static List<ScheduleItem> parseScheduleItems(String sourceStr) {
        // The list is never null: input that is not a JSON array gives an empty list, and a bad
        // element stops parsing but keeps the items already added. A missing type becomes -1 and
        // missing content becomes "".
        List<ScheduleItem> petList = new ArrayList<ScheduleItem>();
        try {
            JSONArray jsonArray = new JSONArray(sourceStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obJson = jsonArray.getJSONObject(i);
                ScheduleItem adItemBean = new ScheduleItem();
                adItemBean.type = obJson.optInt("type", -1);
                adItemBean.content = obJson.optString("content", "");
                petList.add(adItemBean);
            }
        } catch (Exception e) {
            // 解析失败时返回已解析的部分
        }
        return petList;
    }

    /**
     * 解析schedule节点
     */
    public static LannoRiaSchedule parseSchedule(String key, JSONObject jsonSchedule) throws JSONException {
        // Only opt getters are used, so missing fields take defaults (-1, "" or 0) instead of
        // throwing. A missing end_time leaves 0, which isExpired then reports as expired.
        LannoRiaSchedule adSchedule = new LannoRiaSchedule();
        adSchedule.key = key;
        adSchedule.scheduleId = jsonSchedule.optInt("schedule_id", -1);
        adSchedule.scheduleVersion = jsonSchedule.optInt("schedule_version", -1);
        adSchedule.priority = jsonSchedule.optInt("priority", -1);
        adSchedule.adId = jsonSchedule.optInt("ad_id", -1);
        adSchedule.adType = jsonSchedule.optString("ad_type", "");
        adSchedule.chapterType = jsonSchedule.optInt("chapter_type", -1);
        adSchedule.chapters = jsonSchedule.optString("chapters", "");
        adSchedule.actionType = jsonSchedule.optInt("action_type", -1);
        adSchedule.actionUrl = jsonSchedule.optString("action_url", "");
        adSchedule.startTime = jsonSchedule.optLong("start_time");
        adSchedule.endTime = jsonSchedule.optLong("end_time");
        adSchedule.timestamp = jsonSchedule.optLong("timestamp");
        adSchedule.showTimes = jsonSchedule.optInt("show_times", -1);
        adSchedule.sessionNum = jsonSchedule.optInt("session_num", -1);
        adSchedule.source = jsonSchedule.optString("source", "");
        return adSchedule;
    }

    /**
     * 下载广告的第一个资源
     */
    public static void downloadFirstItem(String key, LannoRiaSchedule schedule) {
        // get(0) throws IndexOutOfBoundsException when the source has no parsable items; only the
        // first item's content is fetched.
        List<ScheduleItem> list = parseScheduleItems(schedule.source);
        String firstUrl = list.get(0).content;
        downloadIfAbsent(key,firstUrl);
    }

    /**
     * 预先请求广告
     */
    public static void prefetchAdResources() {
        // The prefetch runs through TaskExecutor instead of on the caller's thread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BookShelfRepo.getInstance().prefetch();
            }
        });
    }

    public static String getChapAdDir(String key) {
        // The key is concatenated directly to the base directory with no separator added here.
        return PATH.getChapAdvDir() + key;
    }

    public static String makeScheduleKey(String scheduleId, int scheduleVersion) {
        // E.g. ("42", 3) gives "42-3", the name used for .adv files and for entries in the chapter
        // schedule map.
        return scheduleId + "-" + scheduleVersion;
    }

    public static void appendScheduleId(ChapterAdvData zhuti, String chapterId, String adId, int version) {
        // The data's map is changed in place: a second schedule for the same chapter is
        // comma-joined, e.g. "42-3" then "57-1" gives "42-3,57-1". Repeated keys are appended
        // again without any check.
        Map<String, String> map = zhuti.getChapterScheduleMap();
        String newIds = LannoRiaHelper.makeScheduleKey(adId, version);
        if (map.containsKey(chapterId)) {
            map.put(chapterId, map.get(chapterId) + "," + newIds);
        } else {
            map.put(chapterId, newIds);
        }
    }

    /**
     * 构造章节广告JSON请求
     */
    public static String buildLannoRiaUrl(String baseUrl, String bookId, String chapterId) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);
        // "adcmd=" is appended straight after baseUrl, so baseUrl must already end with its own
        // "?" or "&". Only the phone model is URL-encoded.
        urlBuilder.append("adcmd").append("=").append("1011").append("&")
                .append("app_id").append("=").append("4");
        // Empty book or chapter ids leave their parameters out entirely.
        if (!TextUtils.isEmpty(bookId)) {
            urlBuilder.append("&").append("book_id").append("=").append(bookId);
        }
        if (!TextUtils.isEmpty(chapterId)) {
            urlBuilder.append("&").append("chapter").append("=").append(chapterId);
        }
        // 渠道号
        urlBuilder.append("&").append("channel_id").append("=").append(Device.getChannelId());
        // iReader版本号
        urlBuilder.append("&").append("version_id").append("=").append(Device.getVersionId());
        // 手机型号
        urlBuilder.append("&").append("phone_model").append("=").append(Util.urlEncode(DeviceInfor.mModelNumber));
        // 用户 id
        urlBuilder.append("&").append("iusr").append("=").append(Account.getInstance().getUserName());

        // The assembled query is handed to URL.appendURLParam for the final string.
        return URL.appendURLParam(urlBuilder.toString());
    }

    /**
     * 调度是否已过期
     */
    public static boolean isExpired(LannoRiaSchedule scheduleItem) {
        // Compares wall-clock milliseconds with endTime, so endTime must be in milliseconds. The
        // test is strict, so at exactly endTime the schedule is not yet expired.
        long currentTime = System.currentTimeMillis();
        return currentTime > scheduleItem.endTime;
    }

    /**
     * 删除第一个资源对应的缓存文件
     */
    public static void deleteStaleImage(String key, LannoRiaSchedule schedule) {
        // An empty key returns early. Like downloadFirstItem, this throws when the source has no
        // items, and only the first resource's cached file is removed.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        List<ScheduleItem> list = parseScheduleItems(schedule.source);
        String firstPicUrl = list.get(0).content;
        String firstPicPath = getCachedFilePath(key, firstPicUrl);
        if (!FILE.isExist(firstPicPath)) {
            return;
        }
        FILE.delete(firstPicPath);
    }

    public static String getFirstContent(LannoRiaSchedule scheduleItem) {
        // Throws IndexOutOfBoundsException when the source parses to no items.
        return parseScheduleItems(scheduleItem.source).get(0).content;
    }

    /**
     * 是否还没开始
     */
    public static boolean isBeforeStart(LannoRiaSchedule scheduleItem) {
        // A strict comparison; a missing start_time (0) means a schedule is never reported as
        // before start.
        long currentTime = System.currentTimeMillis();
        return currentTime < scheduleItem.startTime;
    }

    /**
     * Returns true only when both the rank icon and the style title image exist in the shared
     * chapter-ad directory; it then hides the text badge by emptying material-3 and zeroing
     * colours and sizes. If only the icon exists, AuthorTypeTittleImage is blanked and false is
     * returned, so the caller writes the default badge.
     */
    public static boolean applyAuthorTypeStyle(Map<String, String> map, String authorUrl, AuthorRankTag rankTag) {
        if (rankTag != null) {
            String tittleImage = getAuthorIconName(rankTag);
            // The icon is looked up in the base chapter-ad directory, not the per-key one, e.g.
            // AUTHOR_HOTSALE with rank 2 gives "icon_best_selling2".
            String tittleImagePath = PATH.getChapAdvDir() + tittleImage;
            if (FILE.isExist(tittleImagePath)) {
                map.put("AuthorTypeTittleImage", tittleImagePath);
                String tittleImageFileName = getAuthorTitleText(rankTag.style);
                String tittleImageFilePath = PATH.getChapAdvDir() + tittleImageFileName;
                if (FILE.isExist(tittleImageFilePath)) {
                    map.put("AuthorTypeImage", tittleImageFilePath);

                    map.put("material-3", "");
                    map.put("AuthorTypeFrameColor", "#00000000");
                    map.put("AuthorTypeTextColor", "#00000000");

                    map.put("AuthorTypeWidth", "0em");
                    map.put("AuthorTypeHeight", "0em");
                    map.put("AuthorTypeBorderWidth", "0px");

                    map.put("iReaderGiftAuthorURL", "iReaderGiftAuthor://" + authorUrl);
                    return true;
                }
                map.put("AuthorTypeTittleImage", "");
            }
        }
        return false;
    }

    /**
     * A switch on a null String throws NullPointerException; styles not listed, AUTHOR_PUSH
     * included, return null.
     */
    public static String getAuthorTitleText(String style) {
        String fileName = null;
        switch (style) {
            case AUTHOR_HOTSALE:
                fileName = "author_best_sell_tittle";
                break;
            case AUTHOR_POPULAR:
                fileName = "author_potential_tittle";
                break;
            case AUTHOR_HARDWORK:
                fileName = "author_hard_work_title";
                break;
            case AUTHOR_ACTIVE:
                fileName = "author_active_title";
                break;
            case AUTHOR_WELCOME:
                fileName = "author_popular_tittle";
                break;
            default:
                break;
        }
        return fileName;
    }

    public static String getAuthorIconName(AuthorRankTag rankTag) {
        if (rankTag == null) {
            return null;
        }
        String iconPrefix = "";
        // Throws NullPointerException if style is null. Unknown styles return "" with no rank
        // suffix, e.g. AUTHOR_ACTIVE rank 1 gives "icon_user_active1" but an unknown style gives
        // "".
        switch (rankTag.style) {
            case AUTHOR_HOTSALE:
                iconPrefix = "icon_best_selling";
                break;
            case AUTHOR_POPULAR:
                iconPrefix = "icon_potential";
                break;
            case AUTHOR_HARDWORK:
                iconPrefix = "icon_user_hard_work";
                break;
            case AUTHOR_ACTIVE:
                iconPrefix = "icon_user_active";
                break;
            case AUTHOR_WELCOME:
                iconPrefix = "icon_user_recommend";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(iconPrefix)) {
            iconPrefix = iconPrefix + rankTag.rank;
        }
        return iconPrefix;
    }

    public static Map<String, String> applyAuthorStyle(Map<String, String> map, String authorUrl, AuthorRankTag rankTag) {
        // A null map returns null; otherwise the same map is changed in place and returned, with
        // either the rank-image style or the default badge.
        if (map == null) {
            return null;
        }
        if (!applyAuthorTypeStyle(map, authorUrl, rankTag)) {
            putDefaultAuthorStyle(map, authorUrl);
        }
        return map;
    }

    public static void putDefaultAuthorStyle(Map<String, String> map, String authorUrl) {
        // Fills the same template placeholders that applyAuthorTypeStyle zeroes, here as a visible
        // red "作者" text badge; the two image keys are not set on this path.
        map.put("material-3", "作者");
        map.put("AuthorTypeFrameColor", "#E8554D");
        map.put("AuthorTypeTextColor", "#E8554D");
        map.put("AuthorTypeWidth", "1.5em");
        map.put("AuthorTypeHeight", "0.6em");
        map.put("AuthorTypeBorderWidth", "2px");
        map.put("iReaderGiftAuthorURL", "iReaderGiftAuthor://" + authorUrl);
    }

    public static JNIChapterPatchItem buildChapterPatchItem(String key, LannoRiaSchedule adSchedule, AuthorRankTag rankTag, AuthorInfo authorInfo, boolean download) {
        // Null is returned for a null schedule, free mode, an empty or unknown ad type, an empty
        // template, a source with no items, or any exception. The download flag only lets
        // buildPatchMap start fetching uncached images.
        if (adSchedule == null) {
            return null;
        }
        // 免费模式不显示广告
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            return null;
        }
        if (TextUtils.isEmpty(adSchedule.adType)) {
            return null;
        }
        // 读取模板文件
        InputStream is = openTemplateStream(adSchedule.adType);
        if (is == null) {
            return null;
        }
        try {
            String templateContent = Util.readString(is);
            if (TextUtils.isEmpty(templateContent)) return null;
            Map<String, String> map = buildPatchMap(key, adSchedule, download);
            if (map == null) {
                return null;
            }
            map = applyAuthorStyle(map, (authorInfo != null ? authorInfo.authorUrl : ""), rankTag);
            String patchStr = TemplateRenderer.render(templateContent, map);
            byte[] bytesAd = patchStr.getBytes("utf-8");
            if (bytesAd != null) {
                // The patch is identified by the schedule's ad id as a string.
                return new JNIChapterPatchItem(String.valueOf(adSchedule.adId), "", bytesAd);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path after the stream is opened, including the early returns inside
            // the try.
            FILE.close(is);
        }
        return null;
    }

    /**
     * 构造 patch 所需的字段
     */
    public static Map<String, String> buildPatchMap(String key, LannoRiaSchedule adSchedule, boolean download) {
        List<ScheduleItem> list = parseScheduleItems(adSchedule.source);
        // parseScheduleItems never returns null, so in practice only an empty source reaches this
        // return, which aborts rendering of the patch.
        if (list == null || list.size() == 0) {
            return null;
        }
        String imgUrl1 = "";
        String imgUrl2 = "";
        String buttonText = "";
        String imgUrl4 = "";
        String imgUrl5 = "";

        // Items are positional: index 0 is the main image, 1, 3 and 4 are passed as raw content,
        // and 2 is the button text. Items past index 4 are ignored and missing positions stay "".
        for (int i = 0; i < list.size(); i++) {
            ScheduleItem item = list.get(i);
            switch (i) {
                case 0:
                    imgUrl1 = item.content;
                    break;
                case 1:
                    imgUrl2 = item.content;
                    break;
                case 2:
                    buttonText = item.content;
                    break;
                case 3:
                    imgUrl4 = item.content;
                    break;
                case 4:
                    imgUrl5 = item.content;
                    break;
            }
        }

        // Only item 0 is resolved to a local cache file; an empty first URL gives the path "".
        String imgPath1 = getCachedFilePath(key,imgUrl1);
        // When the image is not cached, this render uses the default avatar path whether or not a
        // download was started, so the real image can only appear on a later render.
        if (!FILE.isExist(imgPath1)) {
            // 图片未缓存时下载，并先使用默认图片
            if (download) {
                copyFile(imgUrl1, imgPath1);
            }
            imgPath1 = GiftCache.getDefaultAvatarPath();
            if (!FILE.isExist(imgPath1) && download) {
                GiftCache.saveDefaultAvatar(imgPath1);
            }
        }
        /**
         * 跳转链接
         */
        String url = "iReaderChapAdv://actionType." + adSchedule.actionType + "@url=" + adSchedule.actionUrl;
        // 构造map
        ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
        if (!StringUtils.isNullString(adSchedule.adType) && adSchedule.adType.equals(TYPE_CAD4)) {
            arrayMap.put("material-5", imgUrl5);
            url += "&source=" + AUTHOR_PUSH;
        }
        arrayMap.put("href", url);
        arrayMap.put("material-1", imgPath1);
        arrayMap.put("material-2", imgUrl2);
        arrayMap.put("material-3", buttonText);
        arrayMap.put("material-4", imgUrl4);
        // 按钮文字长度
        int textCount = buttonText.length();
        // Passes the button text's character count as a string so the template can size the
        // button.
        arrayMap.put("button-char-count", textCount + "");
        arrayMap.put("jumpAuthorTalkImage", PATH.getCoverDir() + "ic_rec_more.png");
        // applyAuthorStyle later writes further keys into this same map.
        return arrayMap;
    }

    public static void deleteAdFile(String key, LannoRiaSchedule scheduleItem) {
        // Uses adId and scheduleVersion, the same pair saveScheduleJson uses for its file name.
        String filePath = getAdFilePath(key, makeScheduleKey(String.valueOf(scheduleItem.adId), scheduleItem.scheduleVersion));
        FILE.deleteFileSafe(new File(filePath));
    }

    public static void clearAdDir(String key) {
        // Any exception while deleting is swallowed, leaving whatever was not removed.
        try {
            String dir = LannoRiaHelper.getChapAdDir(key);
            File file = new File(dir);
            if (file.exists()) {
                FILE.deleteDirectory(file);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void deleteAdDir(String key) {
        FILE.deleteDirectorySafe(new File(LannoRiaHelper.getChapAdDir(key)));
    }

    public static void downloadSource(String key, JSONObject jsonSchedule) {
        // Only the first source item's content is considered. Unlike downloadIfAbsent, this path
        // downloads through GiftCache.
        String sourceUrl = LannoRiaHelper.getSourceContent(jsonSchedule);
        if (TextUtils.isEmpty(sourceUrl)) return;
        String imgPath = LannoRiaHelper.getCachedFilePath(key, sourceUrl);
        if (FILE.isExist(imgPath)) {
            return;
        }
        GiftCache.downloadImage(sourceUrl, imgPath);
    }

    public static void saveScheduleJson(String key, ChapterAdvData zhuti, JSONObject jsonSchedule) {
        String adId = jsonSchedule.optString("ad_id", "");
        // Missing fields give "" and -1, so the key becomes "--1". A new schedule_version yields a
        // new file name.
        int scheduleVersion = jsonSchedule.optInt("schedule_version", -1);
        String filePath = LannoRiaHelper.getAdFilePath(key, makeScheduleKey(adId, scheduleVersion));
        File localFile = new File(filePath);
        // An existing file is left alone, so each ad-version pair is written once and addAdId is
        // called only on that first write. getBytes() uses the platform default charset.
        if (!localFile.exists()) {
            FILE.writeFile(jsonSchedule.toString().getBytes(), filePath);
            zhuti.addAdId(adId);
        }
    }

    public static String getAdFilePath(String key, String scheduleKey) {
        return getChapAdDir(key) + "/" + scheduleKey + ".adv";
    }

    public static void downloadIfAbsent(String key , String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The file name is the MD5 of the URL, so the same URL under the same key always maps to
        // the same cached file.
        String filePath = LannoRiaHelper.getCachedFilePath(key, url);
        if (FILE.isExist(filePath)) {
            return;
        }
        downloadFile(url, filePath);
    }

    public static String getCachedFilePath(String key, String url) {
        // E.g. key "123" gives the chapter-ad directory + "123/" + md5(url); an empty URL returns
        // "", which callers then use as a path.
        if (!TextUtils.isEmpty(url)) {
            String mdPicHash = MD5.md5(url);
            return LannoRiaHelper.getChapAdDir(key) + "/" + mdPicHash;
        }
        return "";
    }

    public static void downloadFile(String url, String filePath) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object obj) {
                // Only error events are handled, and they are just logged; there is no retry or
                // cleanup of a partial file.
                if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    String tips = obj == null ? "download error" : obj.toString();
                    LOG.I("download", tips);
                }
            }
        });
        channel.download(url, filePath);
    }

    public static String getSourceContent(JSONObject jsonSchedule) {
        String content = "";
        JSONArray sources = jsonSchedule.optJSONArray(SOURCE_KEY);
        // An empty source array returns ""; a first element that is not an object logs the error
        // and also returns "".
        int count = sources.length();
        if (count == 0) {
            return content;
        }
        try {
            JSONObject first = sources.getJSONObject(0);
            content = first.optString("content", "");
        } catch (JSONException e) {
            LOG.e(e);
        }
        return content;
    }

    public static void copyFile(String url, String filePath) {
        // Despite the name, this fetches the URL through GiftCache.downloadImage rather than
        // copying a local file.
        GiftCache.downloadImage(url, filePath);
    }

    public static String getSessionCountPath(String key) {
        // A per-key session counter file stored beside the schedule files.
        return getChapAdDir(key) + "/" + "session.count";
    }
}
