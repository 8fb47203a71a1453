/*
 * Adds two kinds of extra pages between reader chapters: an end-of-chapter reward page built from
 * activity data sent by the server, and a local book-recommendation card picked by chapter
 * position. Reward data comes from insertPageRecord or DrawHttpListener and is parsed on the
 * current main handler into rewardData. getAdItemsBetweenPages and canShowRewardPage decide when
 * to emit a between-page item, and getRewardView then builds rewardLayout and caches it.
 * Recommendation data is read from a per-book cache file, or fetched again after a day or a rise
 * in API version, and kept in localRec for isRecChapter, getRecAdItems and getRecView.
 * releaseViews and clearRecLayout drop the cached views so that later checks can pass again.
 */
package zalverel.chapterdraw;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.chaprec.ChapterRecLayout;
import com.torbedor.iReader.chaprec.ChapterRewardPageLayout;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.LifecycleAdItem;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.account.BaseLoginTask;
import zalverel.bookshelf.ShelfPopWindow;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.localstore.RecBookPrefs;
import app.chm.reader.BaseBookReader;
import zalverel.readtime.ReadTimeTracker;
import zalverel.task.TaskExecutor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterRecController {
    /**
     * Start and end markers around a tag position inside a footer action link; getUrlParam with
     * TAG_NUM_KEY returns the text between them, for example "3" from "&tagNum=3tagNumEnd".
     */
    public final static String TAG_NUM_PARAM = "&tagNum=";
    public final static String TAG_NUM_END = "tagNumEnd";
    public final static String TAG_NUM_KEY = "tag_num";


    /**
     * Same marker scheme for the footer type; buildRecBookParams always places one of the TYPE_
     * constants below between these markers.
     */
    public final static String FOOTER_TYPE_PARAM = "&bookFooterType=";
    public final static String FOOTER_TYPE_END = "bookFooterTypeEnd";
    public final static String TYPE_KEY = "type";

    public final static String TYPE_TAG = "type_tag";
    public final static String TYPE_REC_REASON = "type_rec_reason";
    public final static String TYPE_MORE = "type_more";
    public final static String TYPE_DETAIL = "type_detial";


    /**
     * buildRecBookParams writes CHAPTER_INDEX_PARAM + index + CHAPTER_INDEX_END, so chapter 7
     * becomes "&chapterIndex=7chapterIndexEnd", and getChapterIndex reads it back.
     */
    public final static String CHAPTER_INDEX_PARAM = "&chapterIndex=";
    public final static String CHAPTER_INDEX_END = "chapterIndexEnd";
    public final static String CHAPTER_KEY = "chapter";


    /**
     * Splits each action link into the target link and the appended markers: getUrlWithoutParams
     * cuts before this marker and getParamPart keeps everything from it.
     */
    public final static String PARAM_START = "&paramStart=paramStart";

    /**
     * Prefixes for the recommendation cache key: BOOK_NAME_PREFIX goes with the book name for
     * books whose ID is 0, and BOOK_ID_PREFIX with the numeric ID otherwise. loadLocalRecommend
     * also checks the prefix to choose the request type "local" or "store".
     */
    public final static String BOOK_ID_PREFIX = "book_id_";
    public final static String BOOK_NAME_PREFIX = "book_name_";

    public static int DEFAULT_INDEX = -1;

    /**
     * Ad view placed inside the reward page. Only getRewardView sets it, and only when the ad
     * agrees to show. onResume forwards commands to it, and releaseViews destroys it and sets it
     * back to null.
     */
    public IAdView adView;

    /**
     * 推荐书封面缓存目录
     *
     * @return 图片目录
     */
    public static String getChapRecImageDir() {
        // Covers sit in an "img" subfolder of the recommendation directory; getCoverPath appends
        // the MD5 of each image URL to this path.
        return PATH.getChapRecBookDir() + "img" + File.separator;
    }

    /**
     * 章尾奖励数据
     */
    public DrawActivityData rewardData;
    /**
     * loadRewardData sends a request only while this is null, and setBookId is what assigns it.
     */
    public String bookId = null;
    public String pageTitle;
    /**
     * Replaced by the activity description whenever parsed reward data has one; the reward page's
     * tip popup shows this text.
     */
    public String chapterName;
    public String chapterName2;


    /**
     * 章尾奖励正在获取
     */
    public volatile boolean loading = false;
    /**
     * Cached reward page. While it is non-null, canShowRewardPage refuses and getRewardView
     * returns this same view. The loading flag above becomes true when canShowRewardPage approves
     * a page and only releaseViews clears it, so the two fields together allow one reward page per
     * release cycle.
     */
    public ChapterRewardPageLayout rewardLayout;

    /**
     * 请求章尾奖励
     *
     * @param bookId
     * @param actId
     */
    public void requestChapterGift(String bookId, String actId) {
        // With no network the user sees a toast and no request is sent.
        if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // The three keys are signed before the body is built; the signed map is then URL-encoded
        // as the POST body.
        Map<String, String> param = new HashMap<>();
        param.put("actId", actId);
        param.put("bookId", bookId);
        param.put("usr", Account.getInstance().getUserName());
        BaseLoginTask.signParams(param);
        HttpChannel mChannel = new HttpChannel();
        // DrawHttpListener handles the reply: it parses the body and replaces rewardData on the
        // main handler.
        mChannel.setListener(new DrawHttpListener(this, bookId));
        try {
            // getBytes("UTF-8") and the send are inside the try; anything thrown is dropped
            // without a message.
            mChannel.postBytes(URL.appendURLParam(URL.URL_CHAPTER_GIFT), Util.getUrledParamStr(param, "usr").getBytes("UTF-8"));
        } catch (Throwable e) {

        }
    }

    /**
     * 获取章尾页view
     *
     * @param mActivity
     * @param bookId
     * @param index
     * @return
     */
    public View getRewardView(final Activity mActivity, final String bookId, String pageTitle, final int index, final ReadTimeTracker tracker) {
        // Any Throwable during the build is logged and null is returned, so the caller gets no
        // page instead of a crash.
        try {
            if (rewardData == null) {
                return null;
            }
            // The report is scheduled on every call, including calls that return the cached
            // layout. index + 1 is the value reported under the book ID, so index 4 later posts
            // {"<bookId>":"5"}.
            scheduleReport(tracker, bookId, index + 1);
            // Returning the cached layout means the ad and listeners are attached only once until
            // releaseViews clears it.
            if (rewardLayout != null) {
                return rewardLayout;
            }
            // The coin-button listener gets this snapshot. A later response refreshes the layout
            // through setData, but the listener keeps the object it was given here.
            final DrawActivityData temp = rewardData;
            final ChapterRewardPageLayout result = new ChapterRewardPageLayout(mActivity);
            // Tapping the tip shows chapterName in a drop-down. The x offset is -contentWidth/2 +
            // tipWidth/2, so a 200px popup under a 40px tip moves 80px left and both centres line
            // up; it sits 5dp below the tip.
            result.tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (result != null && result.tipView != null) {
                        ShelfPopWindow popWindow = new ShelfPopWindow(mActivity, 16, getChapterName(ChapterRecController.this), false, null);
                        popWindow.setColor(Color.parseColor("#57595B"));
                        popWindow.setTextColor(Color.parseColor("#A6FFFFFF"));
                        popWindow.showAsDropDown(result.tipView, -popWindow.getContentWidth() / 2 + result.tipView.getWidth() / 2, Util.dipToPixel2(5));
                    }
                }
            });
            result.coinButton.setOnClickListener(new ChapterGetCoinClickListener(this, temp, bookId, mActivity));
            AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
            // The end-of-page ad is only considered in portrait and when the proxy factory returns
            // a proxy.
            if (adProxy != null && APP.isScreenPortrait) {
                IAdView endAdView = adProxy.getAdView("END_TASK", mActivity);
                if (endAdView != null) {
                    boolean isShow = true;
                    // The page is measured with the screen size as an AT_MOST bound so that its
                    // real height is known before asking the ad how much room is left.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    result.measure(View.MeasureSpec.makeMeasureSpec(displaymetrics.widthPixels, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(displaymetrics.heightPixels, View.MeasureSpec.AT_MOST));
                    int useHeight = 0;
                    // Margins count toward the used height only when the layout params carry them.
                    if (result.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        useHeight += ((ViewGroup.MarginLayoutParams) result.getLayoutParams()).topMargin;
                        useHeight += ((ViewGroup.MarginLayoutParams) result.getLayoutParams()).bottomMargin;
                    }
                    //加上本身高度
                    useHeight += result.getMeasuredHeight();
                    // Remaining room = screen height minus used height minus the 12dp gap that is
                    // later set as the ad's top margin. For example, 1920 - 1400 - 36 gives 484px
                    // at a density where 12dp is 36px.
                    int leaveHeight = displaymetrics.heightPixels - useHeight - Util.dipToPixel2(12);
                    LOG.I("章尾奖励", "屏幕高:" + displaymetrics.heightPixels + " ,已使用高度:" + useHeight + ", 剩余高度：" + leaveHeight);
                    Bundle bundle = new Bundle();
                    bundle.putString("transact_command", "is_show_ad");
                    bundle.putInt("height", leaveHeight);
                    // The ad decides through the "is_show_ad" command. A null reply or a missing
                    // "param_result" key counts as show.
                    Bundle resultBundle = endAdView.transact(bundle, null);
                    if (resultBundle != null) {
                        isShow = resultBundle.getBoolean("param_result", true);
                    }
                    // The ad is added only if it is also a View, and only then is it kept in
                    // adView for resume and destroy.
                    if (isShow && endAdView instanceof View) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        layoutParams.topMargin = Util.dipToPixel2(12);
                        result.addAdView((View) endAdView, layoutParams);
                        adView = endAdView;
                    }
                }
            }
            // Data is bound after the ad is added, then the finished page is cached and returned.
            result.setData(temp);

            return rewardLayout = result;
        } catch (Throwable e) {
            LOG.E("章尾奖励", "获取view  ", e);
        }
        return null;
    }

    /**
     * 上报章尾奖励
     *
     * @param tracker
     * @param key
     * @param value
     */
    public void scheduleReport(final ReadTimeTracker tracker, final String key, final int value) {
        // Without a tracker or reward data nothing is scheduled.
        if (tracker == null) {
            return;
        }
        if (rewardData == null) {
            return;
        }
        // With a non-empty chapter list, the report is sent only when coins can be drawn for this
        // book and for all books and the current chapter is below the last listed chapter. A null or empty list skips this
        // check, and the report is sent.
        if (rewardData.getChapterActInfo() != null && rewardData.getChapterActInfo().getDrawChapterList() != null && rewardData.getChapterActInfo().getDrawChapterList().size() != 0) {
            if (
                    rewardData.getChapterActInfo().getReadChapter() >= rewardData.getChapterActInfo().getDrawChapterList().get(rewardData.getChapterActInfo().getDrawChapterList().size() - 1).getChapter()
                            || !rewardData.getChapterActInfo().isCanThisBookDraw()
                            || !rewardData.getChapterActInfo().isCanAllBookDraw()) {
                return;
            }
        }

        // The merged read length is taken from the tracker on the executor thread, at run time,
        // and postReadReport drops it if it is 80 or less.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int param = tracker.getMergedLength();
                reportAction(ChapterRecController.this, param, key, value);
            }
        });
    }

    /**
     * These static accessors read or write the controller's fields directly; each setter returns
     * the value it assigned.
     */
    public static DrawActivityData getRewardData(ChapterRecController mChapterRecController) {
        return mChapterRecController.rewardData;
    }

    public static DrawActivityData setRewardData(ChapterRecController mChapterRecController, DrawActivityData data) {
        mChapterRecController.rewardData = data;
        return data;
    }

    public static ChapterRewardPageLayout getRewardLayout(ChapterRecController mChapterRecController) {
        return mChapterRecController.rewardLayout;
    }

    public static String getBookId(ChapterRecController mChapterRecController) {
        return mChapterRecController.bookId;
    }

    public static String setBookId(ChapterRecController mChapterRecController, String bookId) {
        mChapterRecController.bookId = bookId;
        return bookId;
    }

    public static String getChapterName(ChapterRecController mChapterRecController) {
        return mChapterRecController.chapterName;
    }

    public static String setChapterName(ChapterRecController mChapterRecController, String chapterName) {
        mChapterRecController.chapterName = chapterName;
        return chapterName;
    }


    /**
     * Callback passed to ChapterRecLayout in getRecView.
     */
    public interface ChapterRecListener {
        void onFindMore();
    }

    /**
     * 阅读恢复
     */
    public void onResume() {
        // The resume command reaches the reward ad only when getRewardView has attached one.
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "on_resume");
            adView.transact(bundle, null);
        }
    }

    /**
     * 释放资源
     */
    public void releaseViews() {
        // Clearing loading together with rewardLayout lets canShowRewardPage approve a new reward
        // page; the ad is destroyed before the reference is dropped.
        rewardLayout = null;
        loading = false;
        if (adView != null) {
            adView.onDestroy();
            adView = null;
        }
    }

    /**
     * 本地推荐数据
     */
    public ChapterRec.LocalBookRecommendBean localRec;
    /**
     * Set by getRecAdItems to the chapter just finished (index when moving forward, index - 1 when
     * moving back); getRecView uses it to choose the first book shown.
     */
    public int curChapterIndex;
    public ChapterRecLayout recLayout;
    /**
     * curChapterIndex modulo the number of books, so chapter 7 with 3 books starts at book 1.
     */
    public int bookIndex;

    /**
     * isRecChapter refuses while recLayout is set, so this has to run before another
     * recommendation page can be approved.
     */
    public void clearRecLayout() {
        this.recLayout = null;
    }

    /**
     * 判断是否需要显示本地推荐
     *
     * @return
     */
    public boolean isRecChapter(int curChapterIndex, boolean hasShowAd, boolean isSwitchNext, int preChapterCount) {
        // A page already built, no data, no ad permission, or an empty book list each ends the
        // check.
        if (recLayout != null) {
            return false;
        }
        if (localRec == null) {
            return false;
        }
        if (!hasShowAd) {
            return false;
        }
        if (localRec.getBooks() == null || localRec.getBooks().size() == 0) {
            return false;
        }
        // With no explicit targets, periodic display starts only after chapter 30.
        int chapterNum = 30;
        //如果指定了具体的章节来显示
        if (localRec.getChapterTarget() != null) {
            // When moving forward the next chapter (cur + 1) is matched; when moving back the
            // current one is. With target 5, moving forward from chapter 4 matches, and so does
            // moving back while on chapter 5.
            for (int i = 0; i < localRec.getChapterTarget().size(); i++) {
                if (curChapterIndex + 1 == localRec.getChapterTarget().get(i) && isSwitchNext) {
                    return true;
                }

                if (curChapterIndex == localRec.getChapterTarget().get(i) && !isSwitchNext) {
                    return true;
                }

            }
            // The periodic threshold moves past the last target. With last target 12 and interval
            // 10 it is 12 + 10 - 2 = 20; a last target of 20 gives 30, so the result is always
            // above the target.
            if (localRec.getChapterTarget().size() > 0) {
                int lastTarget = localRec.getChapterTarget().get(localRec.getChapterTarget().size() - 1);
                if (localRec.getChapterLastTarget() != null) {
                    int chapterInterval = localRec.getChapterLastTarget().interval;
                    if (chapterInterval > 0) {
                        //对齐到间隔的下一个整数倍
                        chapterNum = lastTarget + chapterInterval - (lastTarget % chapterInterval);
                    }
                }
            }
        }

        // Periodic phase: start from the later of chapterNum and the chapter "last" chapters
        // before the end, then show every interval chapters. With chapterNum 20, preChapterCount
        // 100, last 50 and interval 10, first is 49, and moving forward from chapter 58 gives 59 -
        // 49 = 10, a match.
        if (curChapterIndex > chapterNum && localRec.getChapterLastTarget() != null) {
            int chapterLast = preChapterCount - 1 - localRec.getChapterLastTarget().last;
            int first = chapterNum <= chapterLast ? chapterLast : chapterNum;

            int defaultInterval = localRec.getChapterLastTarget().interval;
            int finalChapterIndex = isSwitchNext ? curChapterIndex + 1 : curChapterIndex;

            // The difference must be positive, and an interval of 0 never matches, which avoids a
            // division by zero.
            if (finalChapterIndex - first > 0 && defaultInterval != 0 && (finalChapterIndex - first) % defaultInterval == 0) {
                return true;
            }
        }
        return false;
    }

    public void notifyRecChapter(int curChapterIndex2) {
        if (localRec == null) {
            return;
        }
        // This uses the book-level interval, not the last-target interval that isRecChapter uses.
        int defaultInterval = localRec.getChapterInterval();
        if (defaultInterval == 0) {
            return;
        }
        // Fires when the index is the last one of an interval block, for example 4, 9, 14 with
        // interval 5; the handler message is sent as is.
        if (curChapterIndex2 % defaultInterval == defaultInterval - 1) {
            APP.getCurrHandler().sendEmptyMessage(411);
        }
    }

    /**
     * 获取本地推荐view
     *
     * @param mActivity
     * @param context
     * @param title
     * @param listener
     * @return
     */
    public View getRecView(Activity mActivity, String context, String title, final ChapterRecListener listener) {
        // No data or an empty book list gives no view.
        if (localRec == null || localRec.getBooks().size() == 0) {
            return null;
        }
        try {
            // The layout is built once and reused until clearRecLayout; the starting book is
            // derived from curChapterIndex.
            if (recLayout == null) {
                bookIndex = curChapterIndex % localRec.getBooks().size();
                recLayout = new ChapterRecLayout(mActivity, listener);
                recLayout.setBooks(localRec.getBooks(), bookIndex, context, title);
            }

            return recLayout;

        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * 更新本地推荐状态
     *
     * @param curChapterIndex2
     */
    public void updateRecLayout(int curChapterIndex2) {
        if (localRec == null) {
            return;
        }
        // Only an existing layout is told about the chapter; nothing is built here.
        if (recLayout != null) {
            recLayout.onBookAdded(curChapterIndex2);
        }

    }

    /**
     * 主题切换后刷新本地推荐view
     */
    public void refreshTheme() {
        // The theme change is passed to the layout only if one exists.
        if (recLayout != null) {
            recLayout.onThemeChanged(true);
        }
    }

    public void onBookOpened(final BaseBookReader reader, final LayoutCore mLayout) {
        // Only books with a nonzero ID request reward data, with actRule "1"; local books with ID
        // 0 stop here.
        if (reader != null && reader.getBookItem() != null) {
            if (reader.getBookItem().mBookID == 0) {
                return;
            }
            insertPageRecord("" + reader.getBookItem().mBookID, "1");
        }
    }

    /**
     * 拿到章尾奖励页的JNIAdItem对象
     *
     * @param index
     * @param hasShowAd
     * @param isSwitchNext      翻到下一页
     * @param preChapterCount
     * @return
     */
    public JNIAdItem[] getAdItemsBetweenPages(int index, boolean hasShowAd, boolean isSwitchNext, int preChapterCount) {
        // The chapter checked is index when moving forward and index - 1 when moving back, so
        // moving back from index 0 checks -1 and is refused. The approved result is one
        // between-page item with a fixed ad id spec.
        if (canShowRewardPage(isSwitchNext ? index : index - 1, hasShowAd, isSwitchNext, preChapterCount)) {
            JNIAdItem[] jniAdItems = new JNIAdItem[1];
            JNIAdItem jniAdItem = new LifecycleAdItem();
            jniAdItem.adId = AdIdSpec.makeAdIdSpec(150994944, 0);
            jniAdItem.adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
            jniAdItems[0] = jniAdItem;
            return jniAdItems;
        } else {
            return null;
        }
    }


    /**
     * Synchronized, and it sets loading on approval, so the first approving call wins and later
     * calls return false until releaseViews. Calling it therefore changes state even when the
     * returned value is ignored.
     */
    public synchronized boolean canShowRewardPage(int curChapterIndex, boolean hasShowAd, boolean isSwitchNext, int preChapterCount) {
        if (!hasShowAd) {
            return false;
        }
        if (curChapterIndex < 0) {
            return false;
        }

        if (rewardLayout != null || loading) {
            return false;
        }

        // Approval needs data with chapter activity info and a non-null draw list, or a non-empty
        // tag list; && binds tighter than || here.
        if (rewardData != null && (rewardData.getChapterActInfo() != null && rewardData.getChapterActInfo().getDrawChapterList() != null
                || rewardData.getTags() != null && rewardData.getTags().size() > 0)) {
            loading = true;
            return true;
        }
        return false;
    }

    //请求章尾奖励数据
    public void insertPageRecord(String bookId, String actRule) {
        // Callers pass actRule "1" when a book opens or no ID is known, and "0" after a read
        // report.
        Map<String, String> mParams = new HashMap<>();
        mParams.put("usr", Account.getInstance().getUserName());
        mParams.put("bookId", bookId);
        BaseLoginTask.signParams(mParams);
        // actRule is added after signParams, so it is not in the map at signing time; all keys are
        // then sent as a GET query.
        mParams.put("actRule", actRule);
        HttpChannel mChannel = new HttpChannel();
        mChannel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object rspData) {
                // Only a finished string response with code "0" and a "body" object is used;
                // anything else is ignored.
                if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    if (rspData == null) {
                        return;
                    }
                    if (rspData instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) rspData);
                            if (!"0".equals(jo.getString("code"))) {
                                return;
                            }
                            final JSONObject body = jo.optJSONObject("body");
                            if (body == null) {
                                return;
                            }
                            //请求到了数据之后在主线程更新
                            APP.getCurrHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    // Runs on the current handler. rewardData is replaced
                                    // outright, chapterName follows the new description, and an
                                    // existing layout is refreshed in place.
                                    rewardData = JSON.parseObject(body.toString(), DrawActivityData.class);

                                    if (rewardData != null && rewardData.getChapterActInfo() != null && rewardData.getChapterActInfo().getDesc() != null) {
                                        chapterName = rewardData.getChapterActInfo().getDesc();
                                    }
                                    if (rewardLayout != null && rewardData != null && rewardData.getChapterActInfo() != null) {
                                        rewardLayout.setData(rewardData);
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            LOG.e(e);
                        }
                    }
                }
            }
        });

        mChannel.get(URL.appendURLParam(URL.URL_INSERT_PAGE + Util.getUrledParamStr(mParams, "usr")));
    }

    /**
     * 还没有书籍ID时请求章尾奖励数据
     *
     * @param bookId
     */
    public void loadRewardData(String bookId) {
        // The field is not assigned here, so every call made while it is null sends another
        // request.
        if (this.bookId == null) {
            insertPageRecord("" + bookId, "1");
        }
    }

    /**
     * 获取章尾奖励页广告的视频缓存
     *
     * @param index
     * @return
     */
    public VideoDrawingCacheEntity getVideoCacheEntity(int index) {
        // The field is read once into a local so the null check and the later use see the same
        // layout.
        ChapterRewardPageLayout layout = rewardLayout;
        if (layout != null) {
            View view = layout.getAdView();
            if (view instanceof IAdView) {
                Bundle bundle = new Bundle();
                // The "command_get_tag" command is sent first, then the view's tag is read; only a
                // VideoDrawingCacheEntity tag is returned.
                bundle.putString("transact_command", "command_get_tag");
                ((IAdView) view).transact(bundle, null);
                if (view.getTag() instanceof VideoDrawingCacheEntity) {
                    return (VideoDrawingCacheEntity) view.getTag();
                }
            }
        }
        return null;
    }

    /**
     * 生成本地推荐卡片的模板参数
     *
     * @param chapterIndex 章节索引
     * @param book         推荐书
     * @param config       排版配置
     * @return 模板参数
     */
    @NonNull
    private ArrayMap<String, String> buildRecBookParams(int chapterIndex, ChapterRec.LocalBookRecommendBean.BooksBean book, RenderConfig config) {
        // Builds the key/value map for the recommendation card template; every text field is cut
        // to fit the width computed below.
        ArrayMap<String, String> params = new ArrayMap<>();
        String bookName = "";
        if (!TextUtils.isEmpty(book.getTitle())) {
            // Titles over 13 characters keep 12 and gain "...", so a 20-character title becomes 15
            // characters.
            bookName = book.getTitle().length() > 13 ? book.getTitle().substring(0, 12) + "..." : book.getTitle();
        }
        //简介最多显示两行
        int descLength;
        // Integer arithmetic throughout. For width 1080 and font 48: 48/16*14*3 = 126 and 48/14*10
        // = 30. In normal mode 48*5*12/16 = 180, giving (1080-126-180)/30*2 = 50 characters;
        // real-book mode uses 7 instead of 5, giving (1080-126-252)/30*2 = 46.
        if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook) {
            descLength = (PluginRely.getDisplayWidth() - config.getDefFontSize() / 16 * 14 * 3
                    - config.getDefFontSize() * 7 * 12 / 16) / (config.getDefFontSize() / 14 * 10) * 2;
        } else {
            descLength = (PluginRely.getDisplayWidth() - config.getDefFontSize() / 16 * 14 * 3
                    - config.getDefFontSize() * 5 * 12 / 16) / (config.getDefFontSize() / 14 * 10) * 2;
        }
        String desc = "";
        if (!TextUtils.isEmpty(book.getDesc())) {
            // With a status the text becomes "[status]desc"; without one the limit drops by one.
            // Text over the limit keeps limit - 1 characters plus "...", so 50 becomes 49
            // characters plus "...".
            if (!TextUtils.isEmpty(book.getStatus())) {
                desc = "[" + book.getStatus() + "]" + book.getDesc();
            } else {
                desc = book.getDesc();
                descLength--;
            }
            if (desc.length() > descLength) {
                desc = desc.substring(0, descLength - 1) + "...";
            }
        }
        String author = "";
        if (!TextUtils.isEmpty(book.getAuthor())) {
            // A description limit under 26 allows 3 author characters, otherwise 5; longer names
            // keep limit - 1 characters plus "...".
            int authorLength = descLength / 2 < 13 ? 3 : 5;
            author = book.getAuthor().length() > authorLength ? book.getAuthor().substring(0, authorLength - 1) + "..." : book.getAuthor();
        }
        String category = "";
        if (!TextUtils.isEmpty(book.getClassX())) {
            // Categories over 4 characters keep 3 plus "...".
            if (book.getClassX().length() > 4) {
                category = book.getClassX().substring(0, 3) + "...";
            } else {
                category = book.getClassX();
            }
        }
        String recReason = "";
        if (!TextUtils.isEmpty(book.getRecReason())) {
            recReason = book.getRecReason();
        }
        String chapterParam = CHAPTER_INDEX_PARAM + chapterIndex + CHAPTER_INDEX_END;
        // getRecBook copies the parent ID from the recommendation data, which loadLocalRecommend
        // fills with the reader's book ID, so books read without an ID (0) get the first title.
        if (book.getParentBookId() == 0) {
            params.put("RecCardTitle", "相似免费书");
        } else {
            params.put("RecCardTitle", "猜你爱看的书");
        }
        params.put("bookName", bookName);
        params.put("bookAccout", desc);
        params.put("bookAuthor", author);
        // The style value keeps its own quote characters, unlike the other values.
        if (TextUtils.isEmpty(category)) {
            params.put("categoryStyle", "\"bodytext-author\"");
        } else {
            params.put("categoryStyle", "\"bodytext-bq\"");
        }
        params.put("bookCategory", category);
        // A reason reserves a 2em line pulled up by -2em; without one both are 0 so the line takes
        // no space.
        if (!TextUtils.isEmpty(recReason)) {
            params.put("bookRecHeight", "2em");
            params.put("bookRecMarginTop", "-2em");
            params.put("bookRecReason", recReason);
        } else {
            params.put("bookRecHeight", "0");
            params.put("bookRecMarginTop", "0");
            params.put("bookRecReason", "");
        }
        boolean inShelf;
        // With a relation ID, either that ID or the book's own ID on the shelf counts as already
        // added.
        if (book.getRelationBookId() == 0) {
            inShelf = DBAdapter.getInstance().queryBookIDIsExist(book.getId());
        } else {
            inShelf = DBAdapter.getInstance().queryBookIDIsExist(book.getRelationBookId())
                    || DBAdapter.getInstance().queryBookIDIsExist(book.getId());
        }
        // The add action carries -1 when the book is already on the shelf and the chapter index
        // otherwise; the bean's addShelf flag records the same state.
        if (inShelf) {
            params.put("bookShelfState", "已加入");
            params.put("bookShelfColor", "#59222222");
            params.put("bookAddShelfAction", "");
            params.put("bookAddShelfAction", "iReaderAddShelf://-1");
            book.setAddShelf(true);
        } else {
            params.put("bookShelfState", "加书架");
            params.put("bookShelfColor", "#CC60A6F8");
            params.put("bookAddShelfAction", "iReaderAddShelf://" + chapterIndex);
            book.setAddShelf(false);
        }
        // The cover key is set only when the URL is non-empty; a cover not yet downloaded falls
        // back to the default image.
        String coverPath = getCoverPath(book.getUrlCover());
        if (!TextUtils.isEmpty(coverPath)) {
            if (new File(coverPath).exists()) {
                params.put("bookCoverPath", coverPath);
            } else {
                params.put("bookCoverPath", PATH.getCoverDir() + "img_chap_footer_cover_default.png");
            }
        }
        // Every action is the target link, then PARAM_START, then markers. The "more" link for
        // chapter 7 ends with
        // "&paramStart=paramStart&chapterIndex=7chapterIndexEnd&bookFooterType=type_morebookFooterTypeEnd".
        params.put("recommendBookMoreAction", "iReaderChapRec://" + book.getUrlMore() + "&bookId=" + book.getId() + PARAM_START + chapterParam
                + FOOTER_TYPE_PARAM + TYPE_MORE + FOOTER_TYPE_END);
        params.put("jumpBookMoreImage", PATH.getCoverDir() + "ic_rec_more.png");
        params.put("bookDetailAction", "iReaderChapRec://" + book.getUrlDetail() + PARAM_START + chapterParam
                + FOOTER_TYPE_PARAM + TYPE_DETAIL + FOOTER_TYPE_END);
        params.put("translate_btn_bg", PATH.getCoverDir() + "bg_shadow_footer_rec_book.9.png");
        params.put("bookListAction", "iReaderChapRec://" + book.getUrlRecReason() + "bookId=" + book.getId() + "&recReasonId="
                + Uri.encode(book.getRecReasonId()) + PARAM_START + chapterParam
                + FOOTER_TYPE_PARAM + TYPE_REC_REASON + FOOTER_TYPE_END);
        params.put("bookFont1", "12px");
        params.put("bookFont2", "10px");
        params.put("bookFont3", "8px");
        // Tags appear only when there are at least three; otherwise all ten slots are blanked
        // below.
        if (book.getTags() != null && book.getTags().size() >= 3) {
            // The usable row width is the display width minus 6 font sizes in real-book mode, or 4
            // otherwise.
            int maxWidth = ConfigMgr.getInstance().getReadConfig().mEnableRealBook
                    ? PluginRely.getDisplayWidth() - config.getDefFontSize() * 6
                    : PluginRely.getDisplayWidth() - config.getDefFontSize() * 4;
            int size = book.getTags().size();
            int tagFontSize = config.getDefFontSize() / 14 * 10;
            //一行能放下的标签数
            int tagCount = 0;
            // Each tag takes (length + 1.6) tag-font widths and is followed by a 0.6 gap. With
            // font 42, width 1080 and 4-character tags, maxWidth is 912 and the tag font is 30;
            // the right edges are 168, 354, 540, 726, then 912 reaches the limit, so 4 tags fit.
            int usedWidth = 0;
            while (tagCount < size) {
                int length = book.getTags().get(tagCount).getTitle().length();
                int right = (int) (usedWidth + (length + 1.6) * tagFontSize);
                if (right >= maxWidth) {
                    break;
                }
                tagCount++;
                usedWidth = (int) (right + tagFontSize * 0.6);
            }
            // All ten slots are always written: the first tagCount get a link with TAG_NUM
            // markers, a title and padding, the rest get empty strings and "0". Tags past the
            // tenth are never shown.
            for (int i = 0; i < 10; i++) {
                if (i >= tagCount) {
                    params.put("bookMarkAction" + (i + 1), "");
                    params.put("bookMarkStr" + (i + 1), "");
                    params.put("padding" + (i + 1), "0");
                } else {
                    params.put("bookMarkAction" + (i + 1), "iReaderChapRec://" + book.getTags().get(i).getUrl()
                            + "&bookId=" + book.getId() + PARAM_START + chapterParam
                            + FOOTER_TYPE_PARAM + TYPE_TAG + FOOTER_TYPE_END + TAG_NUM_PARAM + i + TAG_NUM_END);
                    params.put("bookMarkStr" + (i + 1), book.getTags().get(i).getTitle());
                    params.put("padding" + (i + 1), "0.4em 1.1em");
                }
            }
            return params;
        }
        // Keys 1 to 10 are written with empty values so the template never sees a missing key.
        int index = 0;
        while (index < 10) {
            index++;
            params.put("bookMarkAction" + index, "");
            params.put("bookMarkStr" + index, "");
            params.put("padding" + index, "0");
        }
        return params;
    }


    public JNIChapterPatchItem getChapterPatchItem(int index, ChapterRec.LocalBookRecommendBean.BooksBean lastRecBook, RenderConfig config, boolean pageIsLandscape) {
        // Returns null for every input, so no chapter patch item comes from here.
        return null;
    }

    public void loadCachedRecommend(final BaseBookReader reader, final LayoutCore mLayout) {
        // A null reader stops here.
        if (reader == null) {
            return;
        }
        // Unless the free-control mode is 5, books whose ID is 0 are skipped; in lite mode, books
        // with an ID are skipped.
        if (FreeControl.getInstance().getCurrentMode() != 5) {
            if (reader.getBookItem().mBookID == 0) {
                return;
            }
        }
        if (FreeControl.getInstance().isCurrentLiteMode() && reader.getBookItem().mBookID != 0) {
            return;
        }
        final String bookName;
        final String prefixCopy;
        //本地书按书名缓存，书城书按书籍ID缓存
        if (reader.getBookItem().mBookID == 0) {
            bookName = reader.getBookItem().mName;
            prefixCopy = BOOK_NAME_PREFIX;
        } else {
            bookName = reader.getBookItem().mBookID + "";
            prefixCopy = BOOK_ID_PREFIX;
        }
        // The same hash is the preference key for the fetch time and the cache file name, for
        // example MD5 of "book_id_12345".
        final String cacheKey = MD5.md5(prefixCopy + bookName);
        long requestTimeStamp = RecBookPrefs.getInstance().getLong(cacheKey, 0L);
        final int newStatus = PluginRely.getAPIVersion();
        int oldStatus = RecBookPrefs.getInstance().getInt("iReader_version", 0);
        //首次请求时间为0，或者已经过了24小时，或者版本升级，重新请求
        if (requestTimeStamp == 0 || (System.currentTimeMillis() - requestTimeStamp) > 24 * 60 * 60 * 1000 || newStatus > oldStatus) {
            loadLocalRecommend(prefixCopy, bookName, reader, mLayout);
            return;
        } else {
            //从缓存文件读取
            TaskExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    String recommendRequestResult = FILE.read(getRecBookPath(cacheKey));
                    //缓存文件不存在或已被删除,重新请求
                    if (TextUtils.isEmpty(recommendRequestResult)) {
                        loadLocalRecommend(prefixCopy, bookName, reader, mLayout);
                    } else {
                        try {
                            localRec = JSON.parseObject(recommendRequestResult, ChapterRec.LocalBookRecommendBean.class);
                            //预加载图片
                            preloadCovers(localRec);
                            notifyRecChapter(mLayout.getChapIndexCur());
                        } catch (Exception e) {
                            localRec = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Static entry point that runs the private fetch on the given controller.
     */
    public static void requestLocalRecommend(ChapterRecController controller, String prefixCopy, String bookName, BaseBookReader reader, LayoutCore mLayout) {
        controller.loadLocalRecommend(prefixCopy, bookName, reader, mLayout);
    }

    /**
     * 请求本地推荐接口
     */
    private void loadLocalRecommend(final String prefixCopy, final String bookName, final BaseBookReader reader, final LayoutCore mLayout) {
        try {
            // The key is rebuilt from the same prefix and name as in loadCachedRecommend, so both
            // paths use the same cache file.
            final String cacheKey = MD5.md5(prefixCopy + bookName);
            String url = URL.URL_REC_BOOK;
            Map<String, String> params = new ArrayMap<>();
            params.put("usr", Account.getInstance().getUserName());
            params.put("p2", Device.getDeviceId());
            // Local books send "local" with bookTitle and store books send "store" with bookId;
            // the title or ID is put after signing.
            if (BOOK_NAME_PREFIX.equals(prefixCopy)) {
                params.put("type", "local");
            } else {
                params.put("type", "store");
            }
            BaseLoginTask.signParams(params);
            if (BOOK_NAME_PREFIX.equals(prefixCopy)) {
                params.put("bookTitle", bookName);
            } else {
                params.put("bookId", bookName);
            }
            PluginRely.postUrlString(false, PluginRely.appendURLParam(url), new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int eventType, Object rspData, Object... obj) {
                    // A reply is used only when it is a finished string with code "0", a body, and
                    // a "localBookRecommend" object.
                    if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING && rspData != null) {
                        try {
                            JSONObject jo = new JSONObject((String) rspData);
                            if (!"0".equals(jo.getString("code"))) {
                                return;
                            }
                            JSONObject body = jo.optJSONObject("body");
                            if (body == null) {
                                return;
                            }

                            JSONObject recommendObject = body.optJSONObject("localBookRecommend");
                            if (recommendObject == null) {
                                return;
                            }

                            // The whole body is parsed for use now, but only the recommendation
                            // object is written to the file, so the book ID is added to both to
                            // keep the cached copy the same as the live data.
                            ChapterRec chapterRec = JSON.parseObject(body.toString(), ChapterRec.class);
                            //把bookId加入到json中，存入文件
                            recommendObject.put("bookId", reader.getBookItem().mBookID);
                            chapterRec.getLocalBookRecommend().setBookId(reader.getBookItem().mBookID);

                            //更新存储时间
                            long sysTime = System.currentTimeMillis();
                            // The time is rounded down to a multiple of 86,400,000 (UTC midnight),
                            // then the raw zone offset is subtracted. In UTC+8 the stored value is
                            // that UTC midnight minus 8 hours, which is local midnight.
                            sysTime = sysTime / 86400000 * 86400000;
                            long localTimeZoneOffset = sysTime - TimeZone.getDefault().getRawOffset();
                            RecBookPrefs.getInstance().putLong(cacheKey, localTimeZoneOffset);

                            // The stored API version only ever goes up, which lets the version
                            // check in loadCachedRecommend pass once per upgrade.
                            if (PluginRely.getAPIVersion() > RecBookPrefs.getInstance().getInt("iReader_version", 0)) {
                                RecBookPrefs.getInstance().putInt("iReader_version", PluginRely.getAPIVersion());
                            }
                            // Covers are downloaded one by one in this callback before the file
                            // write and before localRec is set, so the data is published only
                            // after every download has finished or failed.
                            if (chapterRec.getLocalBookRecommend().getBooks() != null) {
                                for (int index = 0; index < chapterRec.getLocalBookRecommend().getBooks().size(); index++) {
                                    //缓存图片
                                    downloadCoverIfMissing(chapterRec.getLocalBookRecommend().getBooks().get(index).getUrlCover(), getCoverPath(chapterRec.getLocalBookRecommend().getBooks().get(index).getUrlCover()));
                                }
                            }
                            //把返回值缓存到文件中
                            writeBytesToFile(recommendObject.toString().getBytes(), getRecBookPath(cacheKey));

                            // Publishing localRec and then notifying lets the current chapter fire
                            // the handler message right away when it ends an interval.
                            localRec = chapterRec.getLocalBookRecommend();
                            notifyRecChapter(mLayout.getChapIndexCur());
                        } catch (Exception e) {
                            // Any failure while parsing, downloading or writing is logged, and
                            // localRec keeps its earlier value.
                            final String msg = e.toString();
                            LOG.E("rec_book", msg);
                        }

                    }
                }
            }, null, Util.getUrledParamStr(params, ""), "");
        } catch (UnsupportedEncodingException e) {
            LOG.e(e.toString());
        }
    }

    /**
     * Static entry point that runs the private preload on the given controller.
     */
    public static void preloadRecCovers(ChapterRecController controller, ChapterRec.LocalBookRecommendBean chapRec) {
        controller.preloadCovers(chapRec);
    }

    /**
     * 预加载本地推荐图片
     *
     * @param chapRec rec
     */
    private void preloadCovers(final ChapterRec.LocalBookRecommendBean chapRec) {
        // Null data is ignored; otherwise each book's cover is fetched unless its hashed file
        // already exists.
        if (chapRec == null) {
            return;
        }
        if (chapRec.getBooks() != null) {
            for (int index = 0; index < chapRec.getBooks().size(); index++) {
                //缓存图片
                downloadCoverIfMissing(chapRec.getBooks().get(index).getUrlCover(), getCoverPath(chapRec.getBooks().get(index).getUrlCover()));
            }
        }
    }

    /**
     * The second argument comes from scheduleReport as the tracker's merged length and is passed
     * on as the read length.
     */
    public static void reportAction(ChapterRecController chapterDrawController, int index, String bookId, int userType) {
        chapterDrawController.postReadReport(index, bookId, userType);
    }

    /**
     * 上报阅读进度，成功后刷新章尾奖励
     */
    private void postReadReport(int readLength, final String bookId, int userType) {
        // Read lengths of 80 or less are not reported.
        if (readLength <= 80) {
            return;
        }
        String userData = null;
        JSONObject jo = new JSONObject();
        try {
            // The data is a one-entry JSON object, book ID to value as text, for example
            // {"12345":"5"}.
            jo.put(bookId, String.valueOf(userType));
            userData = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (userData == null) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_name", Account.getInstance().getUserName());
        map.put("data", userData);
        PluginRely.IPluginHttpListener callback = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventType, Object o, Object... objects) {
                // Any finished string response, whatever its content, asks again for reward data
                // with actRule "0" so the page shows the new state.
                if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    insertPageRecord(bookId, "0");
                }
            }
        };
        String mUrl = URL.URL_READ_REPORT;
        mUrl = URL.appendURLParam(mUrl);
        // Send failures are dropped without a message.
        try {
            PluginRely.postUrlString(false, mUrl, callback, null, Util.getUrledParamStr(map), "");
        } catch (Throwable e) {
        }

    }

    /**
     * 下载图片
     *
     * @param imgUrl
     * @param localImgPath
     * @return 1 图片已存在; 0 已下载; -1 下载失败
     */
    public static int downloadCoverIfMissing(final String imgUrl, final String localImgPath) {
        File resultFile;
        try {
            // 已下载好
            if (FILE.isExist(localImgPath)) {
                return 1;
            }

            // 写图片文件到SD卡
            resultFile = writeStreamToFile(localImgPath, openUrlStream(imgUrl));
        } catch (Exception e) {
            LOG.E("log", "读写数据异常:" + e.getMessage(), e.getCause());
            return -1;
        }
        if (resultFile == null) {
            return -1;
        }
        return 0;
    }

    /**
     * 打开链接的输入流
     *
     * @param urlStr 链接地址
     * @return 输入流
     */
    public static InputStream openUrlStream(String urlStr) throws IOException {
        // A default HttpURLConnection GET; for HTTP error statuses getInputStream throws
        // IOException.
        java.net.URL url = new java.net.URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        return conn.getInputStream();
    }

    /**
     * 把输入流写入文件
     *
     * @param localPath 文件路径
     * @param is        输入流
     * @return File
     */
    public static File writeStreamToFile(String localPath, InputStream is) {
        // 下载文件全路径
        File fDownloadFile = null;
        FileOutputStream fos = null;
        try {
            if (localPath.endsWith("/")) {
                localPath.substring(0, localPath.length() - 1);
            }
            fDownloadFile = new File(localPath);
            // The parent directory is the text before the last "/" and is created if missing; a
            // path without "/" throws and ends in the catch below.
            String sDirPath = localPath.substring(0, localPath.lastIndexOf("/"));
            if (!FILE.isDirExist(sDirPath)) {
                FILE.createDir(sDirPath);
            }

            // An existing file is deleted and FileOutputStream creates it again, so old content
            // never mixes with new bytes.
            if (fDownloadFile.exists()) {
                fDownloadFile.delete();
            } else {
                fDownloadFile.createNewFile();
            }

            fos = new FileOutputStream(fDownloadFile);
            // Copies in 4 KB chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();

        } catch (Exception e) {
            // 如果有异常，删除下载的图片文件
            if (fDownloadFile != null && fDownloadFile.exists()) {
                fDownloadFile.delete();
            }
            LOG.E("log", "写数据异常：" + e.getMessage(), e.getCause());
        } finally {
            // Errors on close are ignored.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {

            }
        }
        return fDownloadFile;
    }

    /**
     * 写数据到文件
     *
     * @param content
     * @param fileName
     */
    public static boolean writeBytesToFile(byte[] content, String fileName) {
        // Starts as true and becomes false only when an exception is thrown in the try.
        boolean isSuccessWrite = true;
        OutputStream output = null;
        File file = null;
        try {
            if (fileName.endsWith("/")) {
                fileName.substring(0, fileName.length() - 1);
            }
            file = new File(fileName);
            // Same parent-directory and replace steps as writeStreamToFile.
            String sDirPath = fileName.substring(0, fileName.lastIndexOf("/"));

            if (!FILE.isDirExist(sDirPath)) {
                FILE.createDir(sDirPath);
            }

            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            output = new BufferedOutputStream(new FileOutputStream(fileName));
            output.write(content);
            output.flush();
        } catch (Exception ex) {
            isSuccessWrite = false;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return isSuccessWrite;
    }

    /**
     * 封面图片的本地缓存路径
     */
    public static String getCoverPath(String imgUrl) {
        // An empty URL gives an empty path, and buildRecBookParams then leaves the cover key out.
        if (!TextUtils.isEmpty(imgUrl)) {
            String md5 = MD5.md5(imgUrl);
            return getChapRecImageDir() + md5;
        }
        return "";
    }

    /**
     * 推荐数据的本地缓存路径
     */
    public static String getRecBookPath(String cacheKey) {
        // An empty key gives an empty path, so FILE.read in loadCachedRecommend gets "".
        if (!TextUtils.isEmpty(cacheKey)) {
            return PATH.getChapRecBookDir() + cacheKey;
        }
        return "";
    }

    public static String getParamPart(String url) {
        // Returns the marker and everything after it, for example
        // "&paramStart=paramStart&chapterIndex=7chapterIndexEnd…".
        return url.substring(url.indexOf(PARAM_START));
    }

    public static String getUrlWithoutParams(String url) {
        int index = url.indexOf(PARAM_START);
        // A marker missing or at position 0 returns the whole link unchanged.
        if (index <= 0) {
            return url;
        }
        return url.substring(0, index);
    }

    /**
     * 从链接中取出以开始标记和结束标记包住的参数值
     *
     * @param url
     * @param key TYPE_KEY、TAG_NUM_KEY 或 CHAPTER_KEY
     * @return 参数值，找不到时为null
     */
    public static String getUrlParam(String url, String key) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String startTag;
        String endTag;
        if (TYPE_KEY.equals(key)) {
            startTag = FOOTER_TYPE_PARAM;
            endTag = FOOTER_TYPE_END;
        } else if (TAG_NUM_KEY.equals(key)) {
            startTag = TAG_NUM_PARAM;
            endTag = TAG_NUM_END;
        } else if (CHAPTER_KEY.equals(key)) {
            startTag = CHAPTER_INDEX_PARAM;
            endTag = CHAPTER_INDEX_END;
        } else {
            return null;
        }
        // Uses the first occurrence of each marker. For "&chapterIndex=7chapterIndexEnd" with
        // CHAPTER_KEY the text between them is "7".
        int startIndex = url.indexOf(startTag);
        int endIndex = url.indexOf(endTag);
        if (endIndex > startIndex && endTag.length() + endIndex <= url.length()) {
            return url.substring(startIndex + startTag.length(), endIndex).replace(startTag, "").replace(startTag, "");
        }
        return null;
    }

    public static int getChapterIndex(String url) {
        String value = getUrlParam(url, CHAPTER_KEY);
        // A missing or non-numeric value gives -1.
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getTagNum(String url) {
        String value = getUrlParam(url, TAG_NUM_KEY);
        // A missing or non-numeric value gives -1.
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 取出该章节要显示的推荐书
     */
    public static ChapterRec.LocalBookRecommendBean.BooksBean getRecBook(int chapterIndex, ChapterRec.LocalBookRecommendBean recBean) {
        ChapterRec.LocalBookRecommendBean.BooksBean book = null;
        // A book is picked only at the last chapter of an interval block, rotating through the
        // list by block number. With interval 5 and 3 books, chapter 14 is block 2 and gives book
        // 2, and chapter 19 gives book 0.
        if (recBean != null && chapterIndex >= 0) {
            int chapterInterval = recBean.getChapterInterval();
            List<ChapterRec.LocalBookRecommendBean.BooksBean> books = recBean.getBooks();
            if (chapterInterval <= 0) {
                return null;
            }
            if (chapterIndex % chapterInterval == chapterInterval - 1) {
                book = books.get(chapterIndex / chapterInterval % books.size());
                if (book != null) {
                    // The parent ID is copied onto the chosen book so buildRecBookParams can pick
                    // the card title.
                    book.setParentBookId(recBean.getBookId());
                }
            }
        }
        return book;
    }

    public static ChapterRec.LocalBookRecommendBean.BooksBean getRecBookByChapter(String chapter, ChapterRec.LocalBookRecommendBean recBean) {
        int chapterIndex;
        try {
            // The chapter text is parsed first; non-numeric text, null data or a value of 0 or
            // less gives null.
            chapterIndex = Integer.valueOf(chapter);
            if (recBean == null) {
                return null;
            }
            if (chapterIndex <= 0) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        int chapterInterval = recBean.getChapterInterval();
        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = recBean.getBooks();
        if (chapterInterval <= 0) {
            return null;
        }
        ChapterRec.LocalBookRecommendBean.BooksBean book = null;
        // Same block rule as getRecBook, but the parent ID is not set on the book.
        if (chapterIndex % chapterInterval == chapterInterval - 1) {
            book = books.get(chapterIndex / chapterInterval % books.size());
        }
        return book;
    }

    /**
     * 领取章尾奖励的请求回调
     */
    static final class DrawHttpListener implements HttpEventCallback {

        /**
         * The controller whose rewardData, chapterName and rewardLayout the callback updates.
         */
        private ChapterRecController controller;
        private String bookId;

        public DrawHttpListener(ChapterRecController controller, String bookId) {
            super();
            this.controller = controller;
            this.bookId = bookId;
        }

        @Override
        public void onHttpEvent(HttpRequest request, int eventType, Object rspData) {
            // Only a finished string reply with code "0" and a "body" object continues.
            if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                if (rspData == null) {
                    return;
                }
                if (rspData instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) rspData);
                        String code = jo.getString("code");
                        JSONObject body;
                        // The code field is read with getString, so a numeric code is coerced
                        // to its string form.
                        if (!TextUtils.isEmpty(code) && "0".equals(code)) {
                            body = jo.optJSONObject("body");
                            if (body == null) {
                                return;
                            }
                        } else {
                            return;
                        }
                        final JSONObject finalBody = body;
                        //请求到了数据之后在主线程更新
                        if (APP.getCurrHandler() != null) {
                            APP.getCurrHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    // Same update as in insertPageRecord: rewardData is replaced,
                                    // chapterName follows the description, and an existing layout
                                    // is refreshed.
                                    controller.rewardData = JSON.parseObject(finalBody.toString(), DrawActivityData.class);

                                    if (controller.rewardData != null && controller.rewardData.getChapterActInfo() != null && controller.rewardData.getChapterActInfo().getDesc() != null) {
                                        controller.chapterName = controller.rewardData.getChapterActInfo().getDesc();
                                    }
                                    if (controller.rewardLayout != null && controller.rewardData != null && controller.rewardData.getChapterActInfo() != null) {
                                        controller.rewardLayout.setData(controller.rewardData);
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            }
        }

    }

    public JNIAdItem[] getRecAdItems(int index, boolean hasShowAd, boolean isSwitchNext, int preChapterCount) {
        // The position is saved before the check so getRecView uses the latest chapter: index 9
        // stores 9 when moving forward and 8 when moving back. isRecChapter gets the raw index and
        // does its own + 1.
        curChapterIndex = isSwitchNext ? index : index - 1;
        if (isRecChapter(index, hasShowAd, isSwitchNext, preChapterCount)) {
            JNIAdItem[] jniAdItems = new JNIAdItem[1];
            JNIAdItem jniAdItem = new LifecycleAdItem();
            jniAdItem.adId = AdIdSpec.makeAdIdSpec(117440512, 0);
            jniAdItem.adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
            jniAdItems[0] = jniAdItem;
            return jniAdItems;
        } else {
            return null;
        }
    }

}
