package com.torbedor.iReader.module.idriver.ad;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

import java.util.List;

import app.util2.ReviewBlocker;

/**
 * The reader's calls to the ad module, put into the commands of ADConst. Every call takes a null
 * manager or view (no ad module) and then does nothing and answers no ad.
 */
public class AdUtil {

    private static final String PARAM_BOOK_ID = "book_id";
    private static final String PARAM_BOOK_NAME = "book_name";
    private static final String PARAM_CHAPTER_NAME = "chapter_name";
    private static final String PARAM_IS_VIDEO = "is_video";
    private static final String PARAM_IS_CLOUD_BOOK = "is_cloud_book";
    private static final String PARAM_THEME = "theme";
    private static final String PARAM_BOOK_DETAIL_TAG = "book_detail_tag";

    /**
     * VIP entrances are hidden while the store review blocking is on.
     */
    public static boolean needHideVipEntrance() {
        ReviewBlocker blocker = ReviewBlocker.getInstance();
        return blocker.isFirstGroupBlocked() || blocker.isSecondGroupBlocked();
    }

    /**
     * The value of the common url parameter key (p2, p3...), or null.
     */
    public static String getUrlParams(String key) {
        String params = URL.getAppendURLParams("", false);
        return Uri.parse("http://localhost/" + params).getQueryParameter(key);
    }

    public static IAdPosManager getAdPosManager(AdProxy proxy, Activity activity, String pos, Handler handler) {
        if (proxy == null) {
            return null;
        }
        return proxy.getAdPosManager(activity, pos, null, handler);
    }

    /**
     * The manager of the book detail preface, which shows tag and the detail data of the book.
     */
    public static IAdPosManager getBookDetailPosManager(AdProxy proxy, Activity activity, String pos, Handler handler,
                                                        String tag, String detailData) {
        if (proxy == null) {
            return null;
        }
        Bundle data = new Bundle();
        data.putString(PARAM_BOOK_DETAIL_TAG, tag);
        data.putString(ADConst.PARAM_BOOK_DETAIL_DATA, detailData);
        return proxy.getAdPosManager(activity, pos, data, handler);
    }

    /**
     * Whether ads of pos are switched on.
     */
    public static boolean isSwitchAd(AdProxy proxy, String pos) {
        if (proxy == null) {
            return false;
        }
        Bundle data = new Bundle();
        data.putString(ADConst.AD_POS, pos);
        return proxy.isShowAd(data);
    }

    public static boolean isShowAd(String pos) {
        return isSwitchAd(ProxyFactory.createProxy(AdProxy.class), pos);
    }

    private static Bundle command(String command, int adId) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, command);
        data.putInt(ADConst.PARAM_AD_ID, adId);
        return data;
    }

    private static Bundle send(IBinder binder, Bundle data, Callback callback) {
        if (binder == null) {
            return null;
        }
        return binder.transact(data, callback);
    }

    public static void notifyAdShow(IAdPosManager manager, Activity activity, int adId) {
        send(manager, command(ADConst.COMMAND_ON_SHOW, adId), null);
    }

    public static void notifyAdHide(IAdPosManager manager, Activity activity, int adId) {
        send(manager, command(ADConst.COMMAND_ON_HIDE, adId), null);
    }

    public static void notifyAdDestroy(IAdPosManager manager, Activity activity, int adId) {
        send(manager, command(ADConst.COMMAND_CLOSE_AD, adId), null);
    }

    public static void notifyAdPause(IAdPosManager manager, int adId) {
        send(manager, command(ADConst.COMMAND_ON_PAUSE, adId), null);
    }

    public static void notifyAdPause(IAdView adView) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_ON_PAUSE);
        send(adView, data, null);
    }

    public static void notifyAdResume(IAdPosManager manager, int adId, Callback callback) {
        send(manager, command(ADConst.COMMAND_ON_RESUME, adId), callback);
    }

    public static void notifyAdResume(IAdView adView) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_ON_RESUME);
        send(adView, data, null);
    }

    /**
     * Gives the ad adId the name of the chapter that follows it.
     */
    public static void notifyNextChapName2Ad(IAdPosManager manager, int adId, String chapName) {
        Bundle data = command(ADConst.COMMAND_NOTIFY_INDEX, adId);
        data.putString(PARAM_CHAPTER_NAME, chapName);
        send(manager, data, null);
    }

    /**
     * Tells the ad view the chapter (or page) index now read.
     */
    public static void notifyChapIndex2Ad(IAdView adView, int index, boolean tokenExpired, boolean blocked) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_NOTIFY_INDEX);
        data.putInt(ADConst.PARAM_CURR_CHAPTER_INDEX, index);
        data.putBoolean(ADConst.PARAM_IS_TOKENEXPIRETIME, tokenExpired);
        data.putBoolean(ADConst.PARAM_IS_SHOW_AD, !blocked);
        send(adView, data, null);
    }

    /**
     * The view of ad adId, or null; extras go to the ad with the request.
     */
    public static View getAdView(IAdPosManager manager, Activity activity, int adId, Bundle extras) {
        if (manager == null) {
            return null;
        }
        Bundle data = extras == null ? new Bundle() : new Bundle(extras);
        data.putInt(ADConst.PARAM_AD_ID, adId);
        Object view = manager.transactObject(adId, data, null);
        return view instanceof View ? (View) view : null;
    }

    public static boolean isVideoAd(IAdPosManager manager, Activity activity, int adId) {
        Bundle result = send(manager, command(ADConst.COMMAND_GET_TAG, adId), null);
        return result != null && result.getBoolean(PARAM_IS_VIDEO);
    }

    /**
     * The frame of video ad adId to draw on the turning page: the view puts it in its tag when
     * asked for it.
     */
    public static VideoDrawingCacheEntity getAdVideoDrawingCache(IAdPosManager manager, Activity activity, int adId) {
        View view = getAdView(manager, activity, adId, null);
        if (!(view instanceof IAdView)) {
            return null;
        }
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_GET_TAG);
        ((IAdView) view).transact(data, null);
        Object tag = view.getTag();
        return tag instanceof VideoDrawingCacheEntity ? (VideoDrawingCacheEntity) tag : null;
    }

    /**
     * The ad ids due on a page, or null when none is.
     */
    public static List<Integer> adPosNeedShowAd(IAdPosManager manager, int pageIndex, String chapName, int pageCount,
                                                int chapterIndex, boolean isChapterHead, boolean isTitleStart,
                                                boolean tokenExpired, boolean blocked) {
        if (manager == null) {
            return null;
        }
        Bundle data = new Bundle();
        data.putInt(ADConst.PARAM_PAGE_INDEX, pageIndex);
        data.putString(PARAM_CHAPTER_NAME, chapName);
        data.putInt(ADConst.PARAM_PAGE_COUNT, pageCount);
        data.putInt(ADConst.PARAM_CURR_CHAPTER_INDEX, chapterIndex);
        data.putBoolean(ADConst.PARAM_IS_CATALOG_FIRST, isChapterHead);
        data.putBoolean(ADConst.PARAM_IS_NEXT_FLIP, isTitleStart);
        data.putBoolean(ADConst.PARAM_IS_TOKENEXPIRETIME, tokenExpired);
        data.putBoolean(ADConst.PARAM_IS_SHOW_AD, !blocked);
        Bundle result = manager.needShowAd(data);
        return result == null ? null : result.getIntegerArrayList(ADConst.PARAM_AD_ID);
    }

    /**
     * The state of the reader that page ads decide on.
     */
    public static Bundle getReadPageAdBundle(boolean isGuideShowing, String bookId, String chapName, int chapIndex,
                                             String pageTag, float percentOfChapter, boolean hasPrevChap,
                                             boolean isAutoScrolling, boolean enableVolumeKey, boolean isChapterBottom,
                                             int bookEffectMode, boolean isBookReady, int screenDirection,
                                             boolean isTtsActive, boolean isBookFree, boolean isTimeFree,
                                             boolean bookBrowser, boolean hasFreeRecord, boolean isAsset,
                                             boolean isVerticalLayout, boolean needsFreeAd, boolean hasBottomAd) {
        Bundle data = new Bundle();
        data.putBoolean(ADConst.PARAM_IS_SHOW_GUIDE_UI, isGuideShowing);
        data.putString(PARAM_BOOK_ID, bookId);
        data.putString(PARAM_CHAPTER_NAME, chapName);
        data.putInt(ADConst.PARAM_CURR_CHAPTER_INDEX, chapIndex);
        data.putString(ADConst.MARK, pageTag);
        data.putFloat(ADConst.PARAM_PAGE_PERCENT_IN_CHAPTER, percentOfChapter);
        data.putBoolean(ADConst.PARAM_HAS_PREV_CHAP, hasPrevChap);
        data.putBoolean(ADConst.PARAM_IS_AUTO_SCROLLING, isAutoScrolling);
        data.putBoolean("enable_volume_key", enableVolumeKey);
        data.putBoolean(ADConst.PARAM_IS_CHAPTER_LAST_PAGE, isChapterBottom);
        data.putInt(ADConst.PARAM_BOOK_EFFECT_MODE, bookEffectMode);
        data.putBoolean("is_book_ready", isBookReady);
        data.putInt("screen_direction", screenDirection);
        data.putBoolean(ADConst.PARAM_IS_PLAYING_TTS, isTtsActive);
        data.putBoolean(ADConst.PARAM_IS_FREE, isBookFree);
        data.putBoolean(ADConst.PARAM_IS_TIMEFREE, isTimeFree);
        data.putBoolean("is_book_browser", bookBrowser);
        data.putBoolean("has_free_record", hasFreeRecord);
        data.putBoolean(ADConst.PARAM_IS_HAS_ASSET, isAsset);
        data.putBoolean("is_vertical_layout", isVerticalLayout);
        data.putBoolean("needs_free_ad", needsFreeAd);
        data.putBoolean("has_bottom_ad", hasBottomAd);
        return data;
    }

    public static void hideBottomAd(IAdView adView) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_ON_HIDE);
        send(adView, data, null);
    }

    public static void setBottomAdCanShow(IAdView adView) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_SHOW_AD);
        send(adView, data, null);
    }

    /**
     * Tells an ad manager or view which book is open.
     */
    public static void setExtras(IBinder binder, String bookId, String chapName, boolean isBookReady, boolean isBookFree) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_OPEN_BOOK);
        data.putString(PARAM_BOOK_ID, bookId);
        data.putString(PARAM_CHAPTER_NAME, chapName);
        data.putBoolean("is_book_ready", isBookReady);
        data.putBoolean(ADConst.PARAM_IS_FREE, isBookFree);
        send(binder, data, null);
    }

    public static void onThemeChangeAd(IBinder binder, int theme, boolean enableNight) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_ON_THEME_CHANGE);
        data.putInt(PARAM_THEME, theme);
        data.putBoolean(ADConst.PARAM_ENABLE_NIGHT, enableNight);
        send(binder, data, null);
    }

    public static void loadAd(IAdView adView, Callback callback) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_LOAD_AD);
        send(adView, data, callback);
    }

    /**
     * The html of the chapter-end button that earns coins for a reward video, or null when the ad
     * module offers none.
     */
    public static String getChapEndCoinRewardVideoHtml(AdProxy proxy, int bookId, String bookName, int chapIndex,
                                                       boolean isCloudBook, boolean isFineBook, boolean localBookVideo) {
        Bundle data = new Bundle();
        data.putString(ADConst.COMMAND, ADConst.COMMAND_GET_HTML);
        data.putString(ADConst.AD_POS, ADConst.POS_BOOK_CHAP_END);
        data.putString(PARAM_BOOK_ID, String.valueOf(bookId));
        data.putString(PARAM_BOOK_NAME, bookName);
        data.putInt(ADConst.PARAM_CURR_CHAPTER_INDEX, chapIndex);
        data.putBoolean(PARAM_IS_CLOUD_BOOK, isCloudBook);
        data.putBoolean(ADConst.PARAM_IS_FINEBOOK, isFineBook);
        data.putBoolean(ADConst.JS_DATA_KEY_LOCAL_BOOK_VIDEO, localBookVideo);
        Bundle result = send(proxy, data, null);
        return result == null ? null : result.getString(ADConst.PARAM_HTML);
    }
}
