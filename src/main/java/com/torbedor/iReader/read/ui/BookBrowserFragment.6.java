package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.window.WindowBase;

import zalverel.drm.DrmCallback;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import app.magazine.ImagePopupViewer;
import app.magazine.PageAdListener;
import zalverel.idea2.IdeaItem;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ReadingAnnotator;
import zalverel.tts.TtsController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public static boolean sIsDebugMode;
    public boolean isRestoring;
    public IdeaDialog actionHelper;
    public boolean hasPendingJump;
    public LayoutCore layoutCore;
    public WindowBase currentWindow2;
    public ImagePopupViewer bookStyleRelation;
    public CommonWindow commonWindow;
    public String bookDetailData;
    public boolean dictEnabled;
    public BookView bookView;
    public IdeaManager ideaManager;
    public TtsController ttsController;
    public int touchSlop;
    public int pendingChapterIndex;
    public ReadDuration readDuration;
    public boolean chapterLoaded2;
    public ConfigChanger configChanger;
    public String bookPath2;
    public BaseBookReader bookController;
    public ReadDuration altReadDuration;
    public float lastTouchX;
    public int retryCount = 0;
    public boolean isAdLoaded = false;
    public boolean isPaused = false;
    public int displayMode = 2;
    public boolean isExiting = false;
    public int lastError = Integer.MIN_VALUE;

    public static class ViewHolder {
        public TextView titleView;
        public AnimateCircleImageView avatarView;
        public TextView likeCountText;
        public TextView countView;
        public TextView authorView;
        public ImageView authorIcon;
        public ViewGroup actionContainer;
        public ImageView arrowIcon;
        public View dividerView;
        public TextView contentView;
        public ImageView vipIcon;
        public String tagText;
        public ImageView arrowView;

        public ViewHolder() {
        }
    }

    /**
     * Animates each view's top margin and height from its start to its end value over duration
     * milliseconds. The four int arrays are read in step with targetViews and must be at least as
     * long. Each view's layout params must be RelativeLayout.LayoutParams. A null targetViews
     * array does nothing.
     */
    private void animateViewFrames(final View[] targetViews, final int[] startHeights, final int[] endHeights, final int[] startTopMargins, final int[] endTopMargins, int duration) {
        if (targetViews != null) {
            // View.setFrame is not public, so it is reached through reflection
            final Method setFrameMethod = Util.getMethod(View.class, "setFrame", new Class[]{int.class, int.class, int.class, int.class});
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                @TargetApi(11)
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = ((Float) animation.getAnimatedValue()).floatValue();
                    for (int i = 0; i < targetViews.length; i++) {
                        View view = targetViews[i];
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        float deltaTop;
                        // A start and end of both zero means this view's top margin is left as it
                        // is. The current topMargin is still used for the frame below.
                        if (!(startTopMargins[i] == 0 && endTopMargins[i] == 0)) {
                            // For example, margins 10 to 30 at value 0.33 give a delta of 6.6.
                            // Rounding up makes it 7.6, and the cast then gives a margin of 17. At
                            // value 0.25 the delta is exactly 5, so the margin is 15.
                            deltaTop = ((float) (endTopMargins[i] - startTopMargins[i])) * value;
                            // round a partial positive step up
                            if (deltaTop > 0.0f && deltaTop % 1.0f != 0.0f) {
                                deltaTop += 1.0f;
                            }
                            params.topMargin = (int) (deltaTop + ((float) startTopMargins[i]));
                        }
                        // The same zero/zero rule and rounding apply to the height.
                        if (!(startHeights[i] == 0 && endHeights[i] == 0)) {
                            float dh = ((float) (endHeights[i] - startHeights[i])) * value;
                            if (dh > 0.0f && dh % 1.0f != 0.0f) {
                                dh += 1.0f;
                            }
                            params.height = (int) (dh + ((float) startHeights[i]));
                        }
                        // setFrame places the view at once, keeping left and right and using the
                        // new margin and height as top and bottom. The changed params take effect
                        // at the next layout pass. If the method lookup returned null, only the
                        // params change.
                        try {
                            if (setFrameMethod != null) {
                                setFrameMethod.invoke(view, new Object[]{Integer.valueOf(view.getLeft()), Integer.valueOf(params.topMargin), Integer.valueOf(view.getRight()), Integer.valueOf(params.topMargin + params.height)});
                            }
                        } catch (IllegalAccessException e) {
                            LOG.e(e);
                        } catch (InvocationTargetException e2) {
                            LOG.e(e2);
                        }
                    }
                }
            });
            valueAnimator.setDuration((long) duration).start();
        }
    }

    /**
     * Returns null unless there is book detail data, an open book, and a live, non-finishing
     * activity. Callers must handle null.
     */
    private Bundle buildPageBundle(int chapterIndex, int catalogIndex, int pageIndex, int pageCount, boolean isChapterLastPage, boolean isNextFlip) {
        if (!(this.bookDetailData == null || this.layoutCore == null || !this.layoutCore.isBookOpened() || getActivity() == null || getActivity().isFinishing())) {
            Bundle bundle = new Bundle();
            bundle.putInt("catalog_index", catalogIndex);
            bundle.putInt("chapter_index", chapterIndex);
            if (this.layoutCore != null) {
                bundle.putInt("catalog_first_chapter_num", this.layoutCore.getChapterCountByCatalogIndexThreadSafety(-1));
                bundle.putBoolean("is_catalog_tail", this.layoutCore.isCatalogTailThreadSafety(catalogIndex, chapterIndex));
                bundle.putBoolean("is_catalog_first", this.layoutCore.isCatalogFirstThreadSafety(catalogIndex, chapterIndex));
                bundle.putInt("is_chapter_sub_index", this.layoutCore.getChapterSubIndexThreadSafety(catalogIndex, chapterIndex));
            }
            bundle.putInt("page_index", pageIndex);
            bundle.putBoolean("is_chapter_last_page", isChapterLastPage);
            bundle.putBoolean("is_next_flip", isNextFlip);
            bundle.putInt("page_count", pageCount);
            bundle.putString("book_detail_data", this.bookDetailData);
            if (this.bookView != null) {
                bundle.putInt("book_measure_width", this.bookView.getMeasuredWidth());
                bundle.putInt("book_measure_height", this.bookView.getMeasuredHeight());
                bundle.putBoolean("book_enable_show_system_bar", ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook) {
                    if (this.configChanger != null) {
                        bundle.putInt("book_edge_width", this.configChanger.getBookSideWidth());
                    }
                }
            }
            // Every bundle built here is marked as a patch.
            bundle.putBoolean("isPatch", true);
            int bookEffectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
            int screenDuration = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
            // layoutCore is known to be non-null here because of the guard at the top.
            bundle.putBoolean("is_auto_scrolling", this.layoutCore.mIsAutoScrolling);
            bundle.putInt("book_effect_mode", bookEffectMode);
            bundle.putInt("screen_duration", screenDuration);
            bundle.putBoolean("is_playing_tts", this.ttsController != null && this.ttsController.isActive());
            bundle.putBoolean("is_vlayout", isVerticalLayout());
            return bundle;
        }
        return null;
    }

    /**
     * Removes the patch page of every ad on the current page, except ads of the two types listed,
     * which are kept. A null or empty list and null entries are skipped.
     */
    private void removePatchAds() {
        if (this.layoutCore != null) {
            JNIAdItem[] adItems = this.layoutCore.getCurtPageAdList();
            if (adItems != null && adItems.length > 0) {
                for (JNIAdItem jniAdItem : adItems) {
                    if (!(jniAdItem == null || AdIdSpec.getAdType(jniAdItem.adId) == 117440512 || AdIdSpec.getAdType(jniAdItem.adId) == 150994944)) {
                        this.layoutCore.removePatchPage(jniAdItem.adId);
                    }
                }
            }
        }
    }

    public static ImagePopupViewer setEventHandler(BookBrowserFragment this2, ImagePopupViewer bookStyleRelation) {
        this2.bookStyleRelation = bookStyleRelation;
        return bookStyleRelation;
    }

    public static ReadDuration getReadDuration(BookBrowserFragment this2) {
        return this2.readDuration;
    }

    public static ReadDuration getSectionReadDuration(BookBrowserFragment this2) {
        return this2.altReadDuration;
    }

    /**
     * Returns isFreeTokenExpired(), not a separate enabled flag.
     */
    public static boolean isEnabled(BookBrowserFragment this2) {
        return this2.isFreeTokenExpired();
    }

    /**
     * Opens the idea dialog. With isHighlight it targets one paragraph; otherwise it targets the
     * whole current page and always creates a new idea.
     */
    private void showNoteDialog(ArrayList<IdeaItem> ideaItems, final boolean isHighlight, String content, int paraIndex, int ideaType) {
        String highlightContent;
        String ideaText;
        boolean createIdea;
        boolean mEnableSendIdeaOnlyForself;
        ArrayMap<String, String> args;
        if (isHighlight) {
            // For type 1, paraIndex arrives as a highlight key id and is turned into that
            // highlight's group id. If no highlight is found, the first idea item's group id is
            // used, and -1 if there are none. Type -3 keeps paraIndex as given; any other type
            // uses -1.
            if (ideaType == 1) {
                BookHighLight hl = DBAdapter.getInstance().queryHighLightByKeyID(paraIndex);
                if (hl != null) {
                    paraIndex = (int) hl.getGroupId();
                } else if (ideaItems != null && ideaItems.size() > 0) {
                    paraIndex = (int) ideaItems.get(0).getGroupId();
                } else {
                    paraIndex = -1;
                }
            } else if (ideaType != -3) {
                paraIndex = -1;
            }
            this.layoutCore.highlightParagraph(paraIndex);
            highlightContent = this.layoutCore.getHighlightContent(-1, 0);
            // The chapter index from the core is offset by one before the idea lookup.
            int chapterIndex = this.layoutCore.getHighlightParagraphChapterIndex() + 1;
            ideaText = this.ideaManager.getIdeaText(chapterIndex, paraIndex);
            // No stored idea text for this chapter and paragraph means the dialog creates an idea
            // rather than editing one.
            createIdea = TextUtils.isEmpty(ideaText);
            mEnableSendIdeaOnlyForself = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            args = new ArrayMap<>();
            args.put("way", "1");
            BEvent.event("ps_note", args);
        } else {
            highlightContent = this.layoutCore.getPageContent();
            mEnableSendIdeaOnlyForself = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            args = new ArrayMap<>();
            args.put("way", "1");
            BEvent.event("bkmu_idea", args);
            ideaText = "";
            paraIndex = -1;
            createIdea = true;
        }
        // The last flag is true only when a book item with a positive book id exists.
        Bundle createHintArguments = IdeaDialog.createHintArguments(highlightContent, content, ideaText, mEnableSendIdeaOnlyForself, this.bookController != null && this.bookController.getBookItem() != null && this.bookController.getBookItem().mBookID > 0);
        saveBookInfoToBundle(createHintArguments);
        final int finalParaIndex = paraIndex;
        final boolean finalEnableSelf = mEnableSendIdeaOnlyForself;
        final boolean finalIsNewIdea = createIdea;
        this.actionHelper = new IdeaDialog(getActivity(), new IdeaDialog.SubmitListener() {
            @Override
            public void onSubmit(String content, String remark, boolean isPublic) {
                // The idea is saved first, on every submit, before any highlight work.
                BookBrowserFragment.saveIdea(BookBrowserFragment.this, content, remark, isPublic);
                if (isHighlight) {
                    int defValue = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    BaseBookReader reader = bookController;
                    boolean hasNote = false;
                    long id;
                    // Annotating readers re-highlight the chosen paragraph and add a highlight in
                    // the stored colour.
                    if (reader instanceof ReadingAnnotator) {
                        layoutCore.highlightParagraph(finalParaIndex);
                        BookBrowserFragment.setHighLight(BookBrowserFragment.this, ((ReadingAnnotator) bookController).addHighlight(null, defValue, false));
                        hasNote = BookBrowserFragment.getHighLight(BookBrowserFragment.this) != null && BookBrowserFragment.getHighLight(BookBrowserFragment.this).hasRemark;
                        id = BookBrowserFragment.setChapterLoadTime(BookBrowserFragment.this, BookBrowserFragment.getHighLight(BookBrowserFragment.this).id);
                        // An id of -1 means no new record id was produced. The existing record is
                        // then looked up by the key bookId + "_" + start + end, where the two
                        // positions are joined with no separator. Its id and remark are adopted
                        // and the record is written back.
                        if (id == -1) {
                            LocalIdeaBean ideaBean = DBAdapter.getInstance().queryHighLightByUnique(bookController.getBookItem().mBookID, bookController.getBookItem().mBookID + "_" + layoutCore.getHighlightPosition(true) + layoutCore.getHighlightPosition(false));
                            if (ideaBean != null) {
                                id = BookBrowserFragment.getHighLight(BookBrowserFragment.this).id = ideaBean.id;
                                if (BookBrowserFragment.getHighLight(BookBrowserFragment.this) != null) {
                                    BookBrowserFragment.getHighLight(BookBrowserFragment.this).remark = ideaBean.remark;
                                }
                                DBAdapter.getInstance().updateHighLight(BookBrowserFragment.getHighLight(BookBrowserFragment.this));
                            }
                        }
                    } else {
                        id = BookBrowserFragment.setChapterLoadTime(BookBrowserFragment.this, reader.getPositionOffset(content, defValue));
                    }
                    BookBrowserFragment.applyWebState(BookBrowserFragment.this, true);
                    TaskMgr.getInstance().addFeatureTask(16);
                    // The highlight is reloaded from the database and the note attached only when
                    // an id was resolved. A highlight that already had a remark gets a non-empty
                    // marker remark.
                    if (id != -1) {
                        BookBrowserFragment.setHighLight(BookBrowserFragment.this, DBAdapter.getInstance().queryHighLightByKeyID(id));
                        if (hasNote && BookBrowserFragment.getHighLight(BookBrowserFragment.this) != null) {
                            BookBrowserFragment.getHighLight(BookBrowserFragment.this).remark = "remark";
                        }
                        BookBrowserFragment.setHighlightNote(BookBrowserFragment.this, content, isPublic, remark, finalEnableSelf, finalIsNewIdea);
                    }
                } else if (!TextUtils.isEmpty(content)) {
                    BookBrowserFragment.updateRemarkFor(BookBrowserFragment.this, content, remark, isPublic);
                }
            }
        }, createHintArguments);
        this.actionHelper.show();
        mControl.dissmiss(900000002);
        ArrayMap<String, String> needMapParams = new ArrayMap<>();
        needMapParams.put("page_type", "reading");
        needMapParams.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
        // bookController and its book item must be non-null here; they are dereferenced without a
        // check.
        needMapParams.put("page_key", String.valueOf(this.bookController.getBookItem().mBookID));
        needMapParams.put("cli_res_type", "take_note");
        needMapParams.put("cli_res_name", "\u5199\u60f3\u6cd5");
        needMapParams.put("block_type", "window");
        needMapParams.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
        BEvent.clickEvent(needMapParams, true, null);
    }

    public static void refreshPage(BookBrowserFragment this2) {
        this2.showErrorDialog();
    }

    public static CommonWindow getCommonWindow(BookBrowserFragment this2) {
        return this2.commonWindow;
    }

    public static boolean isChapterLoaded(BookBrowserFragment this2) {
        return this2.chapterLoaded2;
    }

    public static void sendBundle(BookBrowserFragment this2, Bundle bundle) {
        this2.saveBookInfoToBundle(bundle);
    }

    /**
     * Requests a DRM timestamp. With no network it reports the reason to verifyTimeStamp and sends
     * no request. With dictEnabled it switches turn mode and posts a message instead. Otherwise
     * the request is asynchronous.
     */
    private final void downloadDrmTimestamp() {
        LOG.E("LOG", "down DRM TimeStamp");
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            verifyTimeStamp(null, "NET_TYPE_INVALID=true");
            return;
        }
        if (dictEnabled) {
            applyTurnMode(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper mDrmHelper = new DRMHelper();
        mDrmHelper.setListener(new DrmCallback() {
            @Override
            public void onComplete(final String result) {
                // Callbacks arrive off the UI thread, so their handling is posted to it.
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result of the file check on the completed response is stored through
                        // setLastChapterPending.
                        BookBrowserFragment.setLastChapterPending(BookBrowserFragment.this, BookBrowserFragment.isSameBookFile(BookBrowserFragment.this, result, "onComplete"));
                    }
                });
            }

            @Override
            public void onError(final String result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty error result is ignored. A longer one is cut to its first 500
                        // characters before being passed on.
                        if (!TextUtils.isEmpty(result)) {
                            String str = result;
                            if (result.length() > 500) {
                                str = result.substring(0, 500);
                            }
                            BookBrowserFragment.isSameBookFile(BookBrowserFragment.this, null, "onError=" + str);
                        }
                    }
                });
            }
        });
        mDrmHelper.requestTimeStamp();
    }

    /**
     * True only for a non-empty string that starts with the exact, case-sensitive prefix
     * "JsonParam:". Null gives false.
     */
    private boolean isJsonParam(String param) {
        return !TextUtils.isEmpty(param) && param.startsWith("JsonParam:");
    }
}
