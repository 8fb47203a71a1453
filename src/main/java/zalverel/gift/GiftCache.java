/*
 * Turns a gift message into a rendered chapter patch and keeps the images that patch needs in a
 * local cache. buildChapterPatch picks a raw template through openTemplateStream, fills its
 * placeholders from buildParams and any extra entries from LannoRiaHelper, renders it with
 * TemplateRenderer, and wraps the UTF-8 bytes in a JNIChapterPatchItem keyed by author id. The
 * template and the parameter builder are both chosen by styleType, so each template gets its
 * matching keys. Images are stored in the gift directory under the MD5 of their URL. When an image
 * is missing, its download is posted to a SingleThreadTask, and the current build points at a
 * default avatar or gift image, so the fetched picture is used by a later build. Missing
 * price-tier backgrounds are not downloaded here; they queue a BookShelfRepo refresh instead.
 */
package zalverel.gift;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.links.BookShelfRepo;
import app.core.SingleThreadTask;
import app.util2.StringUtils;
import app.util2.TemplateRenderer;
import zalverel.task.TaskExecutor;
import zalverel.chapteradv.LannoRiaHelper;
import zalverel.chapteradv.LannoRiaSchedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 打赏模板的加载、参数构建与图片缓存工具类
 */
public class GiftCache {
    /**
     * These values are used two ways: as styleType to choose a template and parameter builder, and
     * as a price tier in getGiftBackgroundPath.
     */
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    /**
     * styleType 1 selects the audio keys and 2 the gift-invite keys. Any other value, including 3
     * or 0, falls through to the author keys. A null message or author gives null, which
     * buildChapterPatch treats as no patch.
     */
    public static Map<String, String> buildParams(GiftMessage giftMessage, LannoRiaSchedule lannoRiaSchedule) {
        if (giftMessage == null || giftMessage.author == null) {
            return null;
        }
        if (giftMessage.styleType == TYPE_ONE) {
            return buildAudioParams(giftMessage);
        } else if (giftMessage.styleType == TYPE_TWO) {
            return buildGiftParams(giftMessage);
        }
        return buildAuthorParams(giftMessage, lannoRiaSchedule);
    }

    /**
     * This fixed file is the fallback gift image that buildAuthorParams uses. saveErrorGiftIcon
     * writes it when it is absent.
     */
    public static String getDefaultGiftPath() {
        return getGiftDir() + "send_gift_defalut_gift.png";
    }

    /**
     * buildAuthorParams calls this only after it finds that its own background file is missing.
     */
    public static void preloadBackgrounds() {
        // Checks price tiers 1, 2 and 3. If any file is absent, a BookShelfRepo refresh is queued on
        // TaskExecutor; nothing is downloaded here.
        String path1 = getGiftBackgroundPath(TYPE_ONE);
        String path2 = getGiftBackgroundPath(TYPE_TWO);
        String path3 = getGiftBackgroundPath(TYPE_THREE);
        if (!FILE.isExist(path1) || !FILE.isExist(path2) || !FILE.isExist(path3)) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    BookShelfRepo.getInstance().refresh();
                }
            });
        }
    }

    /**
     * Copies the stream into path and creates the parent directory if needed. Failures are
     * logged and a partly written file is deleted, so the returned File may be missing. The input
     * stream is not closed here.
     */
    public static File writeStreamToFile(String path, InputStream inputStream) {
        OutputStream outputStream = null;
        File file = null;
        try {
            // The trailing slash is stripped so that lastIndexOf finds the parent directory; for
            // example, "/d/a.png/" becomes "/d/a.png", with parent "/d".
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            file = new File(path);
            int pos = path.lastIndexOf("/");
            String filePath = path.substring(0, pos);
            if (!FILE.isDirExist(filePath)) {
                FILE.createDir(filePath);
            }
            // An existing file is deleted because FileOutputStream recreates it on open; otherwise
            // an empty file is created first.
            if (file.exists())
                file.delete();
            else
                file.createNewFile();
            outputStream = new FileOutputStream(file);
            int read = 0;
            // The copy runs in 4 KB chunks until read returns -1.
            byte[] bytes = new byte[1024 * 4];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            outputStream.flush();
        } catch (Exception e) {
            LOG.E("log", "写数据异常：" + e.getMessage(), e.getCause());
            if (file != null) {
                file.delete();
            }
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }
        return file;
    }

    /**
     * 以 url 的 MD5 作为缓存文件名
     */
    public static String getCachePath(String path) {
        // A null or empty URL gives "", so callers never hash an empty key.
        if (!TextUtils.isEmpty(path)) {
            String md5 = MD5.md5(path);
            return getGiftDir() + md5;
        }
        return "";
    }

    /**
     * This switch mirrors buildParams: styleType 1 opens the audio template and 2 the audio tip
     * template. Other values open one of the gift or talk templates that openTemplateResource
     * selects.
     */
    public static InputStream openTemplateStream(String adCode, GiftMessage giftMessage, boolean voicePart) {
        if (giftMessage == null || giftMessage.author == null) {

            return null;
        }
        if (giftMessage.styleType == TYPE_ONE) {
            return openAudioTemplate();
        } else if (giftMessage.styleType == TYPE_TWO) {
            return openAudioTipTemplate();
        }
        return openTemplateResource(adCode, giftMessage, voicePart);
    }

    public static Map<String, String> buildGiftParams(GiftMessage giftMessage) {
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        // If the avatar is not cached yet, a download starts and this render falls back to the
        // default avatar. That default is itself written in the background when missing.
        String iconPath = getCachePath(giftMessage.statistics.avatarUrl);
        if (!FILE.isExist(iconPath)) {
            downloadImage(giftMessage.statistics.avatarUrl, iconPath);
            iconPath = getDefaultAvatarPath();
            if (!FILE.isExist(iconPath)) {
                saveDefaultAvatar(iconPath);
            }
        }
        arrayMap.put("gift_user_avatar", iconPath);
        String imagePath = getGiftDir() + "ic_audio_transparent_icon";
        arrayMap.put("gift_audio_transparent_btn", imagePath);
        arrayMap.put("gift_to_listen_audio_tip", giftMessage.statistics.listenAudioTip);
        // String.valueOf turns a null tip into the text "null" rather than leaving the key empty.
        arrayMap.put("invite_to_send_gift_tip", String.valueOf(giftMessage.tip));
        return arrayMap;
    }

    /**
     * fastjson maps the keys through the JSONField names in GiftResponse; malformed JSON makes
     * parseObject throw to the caller.
     */
    public static GiftResponse parseGiftResponse(String response) {
        if (StringUtils.isNullString(response)) {
            return null;
        }
        return JSON.parseObject(response, GiftResponse.class);
    }

    public static Map<String, String> buildAudioParams(GiftMessage giftMessage) {
        // Without audio data there is nothing to fill, so the null result makes buildChapterPatch
        // skip the patch.
        if (giftMessage.audio == null) {
            return null;
        }
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        String iconPath = getCachePath(giftMessage.audio.picUrl);
        if (!FILE.isExist(iconPath)) {
            downloadImage(giftMessage.audio.picUrl, iconPath);
            iconPath = getDefaultAvatarPath();
            if (!FILE.isExist(iconPath)) {
                saveDefaultAvatar(iconPath);
            }
        }
        arrayMap.put("gift_user_avatar", iconPath);
        String path = getGiftDir() + "ic_audio_icon";
        String path2 = getGiftDir() + "ic_audio_transparent_icon";
        arrayMap.put("gift_audio_duration_icon", path);
        arrayMap.put("gift_audio_transparent_btn", path2);
        // The duration is passed as a plain number string, with no unit or formatting added.
        arrayMap.put("gift_audio_duration_text", String.valueOf(giftMessage.audio.duration));
        arrayMap.put("gift_to_listen_audio_tip", giftMessage.tip);
        return arrayMap;
    }

    /**
     * 按屏幕密度选择对应倍图的打赏背景路径
     */
    public static String getGiftBackgroundPath(final int type) {
        float density = APP.getResources().getDisplayMetrics().density;
        String str = "";
        switch (type) {
            case TYPE_ONE:
                if (density >= 2.4) {
                    str = "gift_bg_low_price_3x";
                } else if (density >= 1.4) {
                    str = "gift_bg_low_price_2x";
                } else {
                    str = "gift_bg_low_price_1x";
                }
                break;
            case TYPE_TWO:
                if (density >= 2.4) {
                    str = "gift_bg_middle_price_3x";
                } else if (density >= 1.4) {
                    str = "gift_bg_middle_price_2x";
                } else {
                    str = "gift_bg_middle_price_1x";
                }
                break;
            case TYPE_THREE:
                if (density >= 2.4) {
                    str = "gift_bg_high_price_3x";
                } else if (density >= 1.4) {
                    str = "gift_bg_high_price_2x";
                } else {
                    str = "gift_bg_high_price_1x";
                }
                break;
        }
        return getGiftDir() + str;
    }

    /**
     * The call does nothing for an empty URL or an image that is already cached; otherwise the
     * download runs asynchronously.
     */
    public static void cacheImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String cachePath = getCachePath(url);
        if (FILE.isExist(cachePath)) {
            return;
        }
        downloadImage(url, cachePath);
    }

    /**
     * There are four templates. A null gift gives the empty variant, and a present gift gives the
     * gift variant. When voicePart is true, each has a talk form, and adCode exactly "CAD4" swaps
     * in the subscribe talk form. When voicePart is false, adCode is ignored.
     */
    public static InputStream openTemplateResource(String adCode, GiftMessage giftMessage, boolean voicePart) {
        InputStream inputStream;
        if (giftMessage.gift == null) {
            if (voicePart) {
                if (StringUtils.isNullString(adCode) || !adCode.equals("CAD4")) {
                    inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_1);
                } else {
                    inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_1);
                }
            } else {
                inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_empty);
            }
        } else {
            if (voicePart) {
                if (StringUtils.isNullString(adCode) || !adCode.equals("CAD4")) {
                    inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_2);
                } else {
                    inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_2);

                }
            } else {
                inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_gift);
            }
        }
        return inputStream;
    }

    public static InputStream openUrlStream(String url) throws IOException {
        // The caller owns the returned stream and must close it.
        return openHttpStream(url);
    }

    /**
     * The order matters. The subscribe map is built first, because whether it is non-empty decides
     * if a talk template is opened. The parameters are then built, the subscribe entries are
     * merged over them, the author style is applied, and the template is rendered. Any exception
     * is logged and turns into a null result.
     */
    public static JNIChapterPatchItem buildChapterPatch(String chapterId, GiftMessage giftMessage, LannoRiaSchedule lannoRiaSchedule, GiftResponse.AuthorRankTag rankTag, boolean subscribe) {
        if (giftMessage == null) {
            return null;
        }
        Map<String, String> subscribeMap = null;
        if (lannoRiaSchedule != null) {
            subscribeMap = LannoRiaHelper.buildPatchMap(chapterId, lannoRiaSchedule, subscribe);
        }
        // With no schedule, adCode is "" and voicePart is false, so only the plain gift or empty
        // template can be chosen.
        InputStream inputStream = GiftCache.openTemplateStream(lannoRiaSchedule != null ? lannoRiaSchedule.adType : "", giftMessage, subscribeMap != null && subscribeMap.size() > 0);
        if (inputStream == null) {
            return null;
        }
        try {
            String val = Util.readString(inputStream);
            if (TextUtils.isEmpty(val)) {
                return null;
            }
            Map<String, String> maps = GiftCache.buildParams(giftMessage, lannoRiaSchedule);
            if (maps == null) {
                return null;
            }
            if (subscribeMap != null) {
                // putAll runs after the base parameters are built, so a subscribe entry overrides
                // any base key of the same name.
                maps.putAll(subscribeMap);
            }
            // applyAuthorStyle returns the map used from here on, which may be a different map
            // from the one passed in.
            maps = LannoRiaHelper.applyAuthorStyle(maps, giftMessage.author.authorUrl, rankTag);
            val = TemplateRenderer.render(val, maps);
            byte[] bytes = val.getBytes("utf-8");
            GiftResponse.AuthorInfo authorInfo = null;
            if (giftMessage.author != null)
                authorInfo = giftMessage.author;
            if (authorInfo == null) {
                return null;
            }
            // The author id becomes the patch id, and the second argument is always empty here.
            return new JNIChapterPatchItem(String.valueOf(authorInfo.authorId), "", bytes);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e);
        } finally {
            // The template stream is closed on every path after it was opened, including early
            // returns and exceptions.
            FILE.close(inputStream);
        }
        return null;
    }

    /**
     * Unlike saveDefaultAvatar, this decodes the drawable and writes it as PNG on the caller's
     * thread. An existing file is replaced.
     */
    public static void saveErrorGiftIcon(String path) {
        Bitmap defaultAvatar = VolleyLoader.getInstance().get(
                PluginRely.getAppContext(), R.drawable.icon_gift_error);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream hFile = new FileOutputStream(file);
            // For PNG, Android ignores the quality value of 90 because the format is lossless.
            defaultAvatar.compress(Bitmap.CompressFormat.PNG, 90, hFile);
            hFile.flush();
            hFile.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    /**
     * buildGiftParams, buildAudioParams and buildAuthorParams all share this fallback avatar file.
     */
    public static String getDefaultAvatarPath() {
        return getGiftDir() + "send_gift_defalut_avatart.png";
    }

    /**
     * For an HTTP error status, getInputStream throws IOException, which downloadImage catches and
     * logs.
     */
    public static InputStream openHttpStream(String url) throws IOException {
        URL realUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
        return conn.getInputStream();
    }

    public static InputStream openAudioTemplate() {
        return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_audio);
    }

    public static File saveStream(String url, InputStream inputStream) {
        // This is a direct alias for writeStreamToFile, with the first argument used as the target
        // file path.
        return writeStreamToFile(url, inputStream);
    }

    public static String buildBookUrl(String url, String chapterId) {
        // The result is url + "&bookId=" + chapterId, passed through appendURLParam. For example,
        // "h?a=1" with "42" becomes "h?a=1&bookId=42" before that call, so url is expected to
        // already contain a query.
        return com.torbedor.iReader.app.URL.appendURLParam(url + "&bookId=" + chapterId);
    }

    /**
     * 本地不存在时在后台线程下载图片到 path
     */
    public static void downloadImage(final String url, final String path) {
        if (!FILE.isExist(path)) {
            new SingleThreadTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream inputStream = GiftCache.openUrlStream(url);
                        GiftCache.saveStream(path, inputStream);
                    } catch (Exception e) {
                        // Failures are only logged. Because no file is left behind, the next build
                        // that finds the image missing starts another download.
                        LOG.E("log", "读写数据异常:" + e.getMessage(), e.getCause());
                    }
                }
            }).post();
        }
    }

    public static String getGiftDir() {
        // Every cached file name in this class is appended directly to this value.
        return PATH.getChapGiftDir();
    }

    public static InputStream openAudioTipTemplate() {
        // Used for styleType 2 and paired with the keys from buildGiftParams.
        return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_audio_tip);
    }

    public static void saveDefaultAvatar(final String path) {
        // The write happens on a background task, so a first render may reference this path before
        // the file exists.
        new SingleThreadTask(new Runnable() {
            @Override
            public void run() {
                Bitmap defaultAvatar = VolleyLoader.getInstance().get(
                        PluginRely.getAppContext(), R.drawable.profile_default_avatar_slide);
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream hFile = new FileOutputStream(file);
                    defaultAvatar.compress(Bitmap.CompressFormat.PNG, 90, hFile);
                    hFile.flush();
                    hFile.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }).post();

    }

    public static Map<String, String> buildAuthorParams(GiftMessage giftMessage, LannoRiaSchedule lannoRiaSchedule) {
        if (giftMessage == null || giftMessage.author == null) {
            return null;
        }
        String url = "iReaderGiftAuthor://" + giftMessage.author.authorUrl;
        String cachepath = getCachePath(giftMessage.author.authorIcon);
        if (!FILE.isExist(cachepath)) {
            downloadImage(giftMessage.author.authorIcon, cachepath);
            cachepath = getDefaultAvatarPath();
            if (!FILE.isExist(cachepath)) {
                saveDefaultAvatar(cachepath);
            }
        }
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put("iReaderGiftAuthorURL", url);
        arrayMap.put("AuthorImage", cachepath);
        String authorName = giftMessage.author.authorName;
        if (!StringUtils.isNullString(authorName)) {
            // 低密度屏幕上作者名超过 8 个字符时截断
            float density = APP.getResources().getDisplayMetrics().density;
            if (density <= 1.5) {
                // For example, at density 1.5 the name "ABCDEFGHIJ" becomes "ABCDEFGH..."; at
                // density 2.0 it stays whole.
                if (authorName.length() > 8) {
                    authorName = authorName.substring(0, 8) + "...";
                }
            }
            arrayMap.put("AuthorName", authorName);
        }
        // With no gift, only DefaultDesc is added. Otherwise the gift image, sender, background
        // and comment keys are filled.
        if (giftMessage.gift == null) {
            arrayMap.put("DefaultDesc", giftMessage.defaultDesc);
        } else {
            cachepath = getCachePath(giftMessage.gift.image);
            if (!FILE.isExist(cachepath)) {
                downloadImage(giftMessage.gift.image, cachepath);
                // The gift image falls back to the error icon, not the default avatar.
                cachepath = getDefaultGiftPath();
                if (!FILE.isExist(cachepath)) {
                    saveErrorGiftIcon(cachepath);
                }
            }
            String backgroundImage = giftMessage.gift.userNick;
            // The sender's nickname is preferred, and userName is used only when the nickname is
            // null or empty.
            arrayMap.put("GiftSender", StringUtils.isNullString(backgroundImage) ? giftMessage.gift.userName : backgroundImage);
            // commentStyle selects the price tier, 1 to 3, for the background.
            String backgroundPath = getGiftBackgroundPath(giftMessage.gift.commentStyle);
            if (!FILE.isExist(backgroundPath)) {
                preloadBackgrounds();
            }
            // The background path is put even when the file is missing, since a refresh has only
            // been queued.
            arrayMap.put("GiftSendBackground", backgroundPath);

            arrayMap.put("GiftImage", cachepath);
            arrayMap.put("GiftDesc", giftMessage.gift.defaultComment);
        }
        // This image comes from the cover directory, not the gift cache.
        arrayMap.put("jumpAuthorTalkImage", PATH.getCoverDir() + "ic_rec_more.png");
        return arrayMap;
    }

    /**
     * 预先缓存已收礼物图片和作者头像
     */
    public static void cacheResponseImages(String chapterId, GiftResponse response) {
        // Processing stops here when authorInfos is missing, so received-gift images are then not
        // cached either.
        if (response == null || response.body == null || response.body.giftBox == null || response.body.giftBox.authorInfos == null) {
            return;
        }
        List<GiftResponse.ReceivedGift> receivedGifts = response.body.receivedGifts;
        if (receivedGifts != null) {
            // Each entry with a non-empty image starts its own asynchronous download if that image
            // is not cached.
            for (GiftResponse.ReceivedGift receivedGift : receivedGifts) {
                if (!StringUtils.isNullString(receivedGift.image)) {
                    cacheImage(receivedGift.image);
                }
            }
        }
        for (GiftResponse.AuthorInfo authorInfo : response.body.giftBox.authorInfos) {
            if (!StringUtils.isNullString(authorInfo.authorIcon)) {
                cacheImage(authorInfo.authorIcon);
            }
        }
    }
}
