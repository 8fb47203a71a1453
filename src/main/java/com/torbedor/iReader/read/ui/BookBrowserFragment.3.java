package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.controler.PageView;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIAdItemCallback;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowSite;
import com.torbedor.iReader.voice.entity.Relation;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.cache.CacheThread;
import zalverel.chapterdraw.ChapterRecController;
import app.idea.db.PercentIdeaDao;
import app.magazine.BookAudioController;
import app.magazine.MagazinePanel;
import app.magazine.PageAdListener;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import zalverel.relation.RelationHelper;
import zalverel.serialbook.SerialBookRecommender;
import zalverel.tts.TtsPlaybackController;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public BookAudioController chapterCache;
    public ChapterRecController adProvider;
    public int adPosition = 0;

    public boolean needsReload;
    public JNIDividePageCallback dividePageCallback;
    public BookHighLight bookHighLight;

    public boolean openFailed;

    public BookView bookView;

    public MagazinePanel guideWindow;

    public BaseBookReader bookController;
    public String bookId;
    public boolean relationChanged;
    public boolean isDownloading;
    public LayoutCore layoutCore;
    public boolean copyAllowed;

    public TtsPlaybackController ttsController;
    public boolean mIsFullScreen;
    public boolean hasVideoCache;
    public boolean adVisible;
    public IAdPosManager adPosManager2;
    public boolean adShowing2;
    public SerialBookRecommender serialBookRecommender;
    public KnowledgeFloatView knowledgeView;
    /**
     * -10 marks "no chapter or page seen yet", distinct from any real index.
     */
    public int chapterIndex2 = -10;
    public int lastPageId = -10;
    public String adReadStartKey = "ad_read_start";

    public boolean isOpeningBook;

    public int adPosIndex;

    public CacheThread mAdCache = new CacheThread();

    public BookBrowserFragment() {
        setPresenter(new BookBrowserFeePresenter(this));
    }

    // Resets the auto-scroll / top info bar state unless a menu has been shown
    private void applyAutoScrollConfig() {
        if (mControl != null && mControl.hasShowMenu())
            return;

        boolean enableAutoScroll = ConfigMgr.getInstance().getReadConfig().mEnableAutoScroll;
        if (enableAutoScroll) {
            mPresenter.removeMessageView();
        } else {
            ((BookBrowserFeePresenter) mPresenter).pendingPendantShow = true;
            if (ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar && isAlwaysEnabled()) {
                mPresenter.checkPendantShow();
                mPresenter.showCoinCountDown(getBookIdOrDefault(), getBookId2());
            } else {
                mPresenter.removeMessageView();
            }
        }
    }

    private void setOpenFailResult(int errorCode, String errorMessage, String internalMessage) {
        // Result code is 4, or 0 in full-screen mode. The error is also kept on mAdCache and
        // openFailed is set before chmDispose runs.
        int resultCode = 4;
        if (mIsFullScreen) {
            resultCode = 0;
        }
        Intent intent = new Intent();
        intent.putExtra("OpenFailCode", errorCode);
        intent.putExtra("OpenFailMessage", errorMessage);
        setResult(resultCode, intent);
        mAdCache.errorCode = errorCode;
        mAdCache.errorMessage = errorMessage;
        this.openFailed = true;
        chmDispose(internalMessage);
    }

    private void hideVideoAdIfNeeded() {
        // Sends a hide only when the second ad is flagged as showing and the page has no ad of its
        // own.
        if (adShowing2 && !hasPageAd()) {
            AdUtil.notifyAdHide(adPosManager2, getActivity(), 67108864);
        }
    }

    public int mDefaultMargin = Util.dipToPixel2(6);

    public boolean hasVideoAd = false;

    private void showFooterLoadFail(ListView list, View v, String txt) {
        // Footer views are only touched when the list actually has a footer attached.
        if (list.getFooterViewsCount() > 0) {
            v.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView txtFail = (TextView) v.findViewById(R.id.idea_list_view_foot_fail_txt);
            txtFail.setVisibility(View.VISIBLE);
            txtFail.setText(txt);
        }
    }

    public ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle extras = intent == null ? null : intent.getExtras();
            // Ignores intents without extras and broadcasts for other books.
            if (extras == null) {
                return;
            }

            final int bid = extras.getInt("bookid");
            if (bid != bookController.getBookItem().mBookID)
                return;

            // The broadcast is aborted before the deletion is queued. The lookup and delete then
            // run later on the fragment's handler.
            getTextState(BookBrowserFragment.this).abortBroadcastImp();
            final String uniquechek = extras.getString("uniquechek");
            final boolean type = extras.getBoolean("type");

            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    LocalIdeaBean ib = null;
                    // true looks the idea up in the highlight table by book id and unique key;
                    // false looks it up in the percent-idea table by unique key alone.
                    if (type) {
                        ib = DBAdapter.getInstance().queryHighLightByUnique(bid, uniquechek);
                    } else {
                        ib = PercentIdeaDao.getShared().findByUnique(uniquechek);
                    }
                    bookController.deleteIdea(ib);
                    handleBookClose(BookBrowserFragment.this);
                }
            });
        }
    };

    private void scheduleRestReminder() {
        if (copyAllowed)
            return;

        // Drops any pending reminder first so at most one message 451 is queued.
        getHandler().removeMessages(451);

        long delay = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // A configured time of zero or less disables the reminder, and none is scheduled while the
        // TTS player exists. The time is in minutes, e.g. 30 gives 1,800,000 ms.
        if (delay > 0 && !ttsController.hasPlayer()) {
            getHandler().sendEmptyMessageDelayed(451, delay * 60 * 1000);
        }
    }

    private final void refreshIdeaPanel() {
        if (bookController != null) {
            // The layout core is attached before either branch. An unopened book is opened, and
            // listeners are installed only once it is open.
            bookController.setLayoutCore(layoutCore);
            if (!bookController.isBookOpened()) {
                bookController.ensureOpen();
            } else {
                setupTouchListener();
                initKeyListener();
            }
        }
    }

    public JNIAdItemCallback adItemCallback = new JNIAdItemCallback() {
        @Override
        public void onShow(JNIAdItem adItem) {
            // Only between-page ads are handled. Each ad type goes to its own position manager,
            // and onDestory and onHide route the same types the same way.
            if (adItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                if (AdIdSpec.getAdType(adItem.adId) == 50331648) {
                    AdUtil.notifyAdShow(getSecondAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                    LOG.E("JTY", "onShow");
                } else if (AdIdSpec.getAdType(adItem.adId) == 67108864) {
                    AdUtil.notifyAdShow(getAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                    LOG.E("JTY", "onShow");
                    if (!isChapterPaid(BookBrowserFragment.this)) {
                        showReadMenu();
                    }
                    setFooterVisible(BookBrowserFragment.this, true);
                } else {
                    AdUtil.notifyAdShow(getDefaultAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                    // For this type the ad receives the name of the next chapter, the current
                    // catalog index plus one.
                    if (AdIdSpec.getAdType(adItem.adId) == 33554432) {
                        int index = bookController.getCurrentCatalogIndex();
                        String chapNameNext = getChapterName(index + 1);
                        LOG.E("JTY", "章节名称：" + chapNameNext);
                        AdUtil.notifyNextChapName2Ad(getDefaultAdPosManager(BookBrowserFragment.this), adItem.adId, chapNameNext);
                    }
                }
            }
        }

        @Override
        public void onDestory(final JNIAdItem adItem) {
            // 通知移除广告
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (adItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                        if (AdIdSpec.getAdType(adItem.adId) == 50331648) {
                            AdUtil.notifyAdDestroy(getSecondAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                        } else if (AdIdSpec.getAdType(adItem.adId) == 67108864) {
                            AdUtil.notifyAdDestroy(getAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                        } else if (AdIdSpec.getAdType(adItem.adId) == 117440512) {
                            // These two types belong to adProvider rather than to a position
                            // manager.
                            adProvider.clearRecLayout();
                        } else if (AdIdSpec.getAdType(adItem.adId) == 150994944) {
                            adProvider.releaseViews();
                        } else {
                            AdUtil.notifyAdDestroy(getDefaultAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                        }
                    }
                }
            });
        }

        @Override
        public void onHide(JNIAdItem adItem) {
            if (adItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                if (AdIdSpec.getAdType(adItem.adId) == 67108864) {
                    AdUtil.notifyAdHide(getAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                } else if (AdIdSpec.getAdType(adItem.adId) == 50331648) {
                    AdUtil.notifyAdHide(getSecondAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                } else {
                    AdUtil.notifyAdHide(getDefaultAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                }
            }
        }

        @Override
        public void onManageDetailPage() {
        }
    };

    private void nextPage() {
        // Passes a point 100 px in from the bottom-right corner, e.g. 980, 1820 on a 1080x1920
        // view. It falls back to 100, 100 when the view is missing or not yet measured. Auto-read
        // is recorded only in the measured case.
        if (bookView == null || bookView.getWidth() == 0 || bookView.getHeight() == 0) {
            layoutCore.onNextPage(100, 100);
        } else {
            layoutCore.onNextPage(bookView.getWidth() - 100, bookView.getHeight() - 100);
            if (hasPageAd()) {
                AutoReadRecorder.recordAutoRead(getBookId4(), getBookId2());
            }
        }
    }

    public RelationHelper.RelationListener relationListener = new RelationHelper.RelationListener() {
        @Override
        public void onRelationChanged(Relation relation) {
            BookBrowserFragment.setRelation(BookBrowserFragment.this, relation);
            BookBrowserFragment.this.relationChanged = true;
        }
    };

    private final void showTagPopup(String tag, Rect displayRect,
                                    View.OnClickListener listener) {
        final int win_w = bookView.getMeasuredWidth();
        final int win_h = bookView.getMeasuredHeight();
        int tagging_margin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int mPadding = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // Tag width limit is the display width minus four margins, e.g. 1080 - 4 * 45 = 900. Text
        // taller than the capped height scrolls inside the ScrollView.
        int max_width = DeviceInfor.DisplayWidth(getActivity()) - tagging_margin * 4;

        TaggingLayout taggingLayout = new TaggingLayout(getActivity());

        TaggingView mTaggingView = new TaggingView(getActivity().getApplicationContext(), tag, max_width);
        int mTaggingWidth = mTaggingView.mWidth + tagging_margin * 2;
        int mTaggingHeight = mTaggingView.mHeight + mPadding * 2 + taggingLayout.getTriangleHeight();

        // Centres the popup over the selection and places it 5 px above it. Example: left 100,
        // right 300, width 120 gives x = 100 + 100 - 60 = 140.
        int x = displayRect.left + (displayRect.right - displayRect.left) / 2 - mTaggingWidth / 2;
        int y = displayRect.top - mTaggingHeight - 5;

        int dy = 5;// px

        int triangleLeft = x;
        int triangleWidth = taggingLayout.getTriangleWidth();
        // Keeps the popup inside the view, tagging_margin from either edge. This value, not x,
        // becomes the window left at 362.
        if (x < 0) {
            triangleLeft = tagging_margin;
        } else if ((x + mTaggingWidth) > win_w) {
            triangleLeft = win_w - mTaggingWidth - tagging_margin;
        }

        float p = 1;
        int triangleLeft2 = displayRect.left + (displayRect.right - displayRect.left) / 2;
        // Offset of the selection centre from the triangle's centre, so the arrow still points at
        // the selection after the popup is shifted by the clamping below.
        int attrX = triangleLeft2 - (triangleLeft + triangleWidth / 2);
        taggingLayout.setTriangle(attrX, true);
        // No room above the selection. Space above (h) is compared with space below (h2), with the
        // larger side chosen. Below: the triangle points up, p becomes 0 and the height is capped
        // at h2. Above: the height is capped at h and y is recomputed so the popup ends at the
        // selection top.
        if (y < 0) {
            int h = displayRect.top - dy;
            y = displayRect.bottom;
            int h2 = win_h - dy - y;
            if (h < h2) {// 三角形向上
                taggingLayout.setTriangle(attrX, false);
                p = 0;
                mTaggingHeight = (h2 <= mTaggingHeight) ? h2 : mTaggingHeight;

            } else {// 三角形向下
                mTaggingHeight = (h > mTaggingHeight) ? mTaggingHeight : h;
                y = displayRect.top - mTaggingHeight;
            }
        }


        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new WindowManager.LayoutParams(max_width, WindowManager.LayoutParams.WRAP_CONTENT));
        scrollView.addView(mTaggingView);
        scrollView.setVerticalScrollBarEnabled(false);
        taggingLayout.addView(scrollView);


        taggingLayout.setBackgroundColor(Color.TRANSPARENT);
        taggingLayout.setPadding(tagging_margin, mPadding, tagging_margin, mPadding);

        if (listener != null) {
            mTaggingView.setOnClickListener(listener);
        }

        WindowSite site = new WindowSite(getActivity().getApplicationContext(), triangleLeft, y, mTaggingWidth, mTaggingHeight);
        triangleLeft2 = displayRect.left + (displayRect.right - displayRect.left) / 2;
        // Fraction of the popup width where the selection centre falls, passed as the horizontal
        // pivot with p as the vertical one. Example: centre 200, left 140, width 120 gives 60 /
        // 120 = 0.5.
        float attrX2 = triangleLeft2 - triangleLeft;

        attrX2 = attrX2 / mTaggingWidth;

        site.setWindowPivotY(p, attrX2);
        site.setBodyView(taggingLayout);

        mControl.show(900000002, site);
    }

    public boolean mDeleteDialogShowing = false;

    public ArrayMap<String, String> adParamMap = new ArrayMap<String, String>();
    public ArrayMap<String, RectF> adRectMap = new ArrayMap<String, RectF>();

    private void dismissWindow(int windowId) {
        mControl.dissmiss(windowId);
        // Any guide window is shown again after another window is dismissed.
        if (guideWindow != null) {
            guideWindow.show();
        }
    }

    /**
     * Integer.MIN_VALUE marks nothing drawn and no error recorded yet; pendingPageIndex uses -1
     * for none.
     */
    public int lastDrawnPage = Integer.MIN_VALUE;
    public int lastError = Integer.MIN_VALUE;
    public int pendingPageIndex = -1;
    public long lastVideoFrameTime;
    public final PageView.AdPageVideoBitmapCallback videoBitmapCallback = new PageView.AdPageVideoBitmapCallback() {
        @Override
        public boolean drawVideoBitmap(Canvas canvas, int pageIndex) {
            // Draws only when a cache exists and has either a default rect or a video bitmap.
            // Otherwise it returns false and draws nothing.
            if (BookBrowserFragment.getDrawingCache(BookBrowserFragment.this) != null
                    && (BookBrowserFragment.getDrawingCache(BookBrowserFragment.this).isDrawDefaultRect()
                    || BookBrowserFragment.getDrawingCache(BookBrowserFragment.this).getVideoBitmap() != null)) {
                return BookBrowserFragment.drawVideoCache(BookBrowserFragment.this, canvas,
                        BookBrowserFragment.getDrawingCache(BookBrowserFragment.this));
            }
            return false;
        }

        @Override
        public boolean isNeedDrawVideoBitmap(int pageIndex) {
            boolean videoFlag = false;
            // Only effect mode 1 draws video bitmaps. The first between-page ad on the page
            // decides the result, even when its cache is null. As a side effect the drawing cache
            // is replaced, and drawVideoBitmap reads it afterwards.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 1) {
                if (layoutCore != null && layoutCore.getPageAdList(pageIndex) != null && layoutCore.getPageAdList(pageIndex).length > 0) {

                    for (JNIAdItem adItem : layoutCore.getPageAdList(pageIndex)) {
                        if (adItem != null && adItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                            if (AdIdSpec.getAdType(adItem.adId) == 50331648) {
                                BookBrowserFragment.setDrawingCache(BookBrowserFragment.this,
                                        AdUtil.getAdVideoDrawingCache(getSecondAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId));
                            } else if (AdIdSpec.getAdType(adItem.adId) == 150994944) {
                                ChapterRecController provider = adProvider;
                                if (provider != null) {
                                    BookBrowserFragment.setDrawingCache(BookBrowserFragment.this, provider.getAdCacheEntity(adItem.adId));
                                }
                            } else {
                                BookBrowserFragment.setDrawingCache(BookBrowserFragment.this,
                                        AdUtil.getAdVideoDrawingCache(getDefaultAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId));
                            }
                            videoFlag = BookBrowserFragment.getDrawingCache(BookBrowserFragment.this) != null
                                    && (BookBrowserFragment.getDrawingCache(BookBrowserFragment.this).isDrawDefaultRect()
                                    || BookBrowserFragment.getDrawingCache(BookBrowserFragment.this).getVideoBitmap() != null);
                            return videoFlag;
                        }
                    }
                }
            }
            return videoFlag;
        }
    };

    /**
     * Static forwarders let other classes with a fragment reference reach these instance members.
     */
    public static void callPostRunnable(BookBrowserFragment fragment, Runnable runnable) {
        fragment.postRunnable(runnable);
    }

    public static void callStartAutoReading(BookBrowserFragment fragment, WindowBase window) {
        fragment.startAutoReading(window);
    }

    public static void callSetBookInfo(BookBrowserFragment fragment, String bookid, String strAuthor, boolean isAppend) {
        fragment.setBookInfo(bookid, strAuthor, isAppend);
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void callUpdateReadView(BookBrowserFragment fragment) {
        fragment.updateReadView();
    }

    public static void callRefreshReadPage(BookBrowserFragment fragment) {
        fragment.refreshReadPage();
    }

    public static FragmentPresenter accessPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean isOpeningBookOf(BookBrowserFragment fragment) {
        return fragment.isOpeningBook;
    }
}
