package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import zalverel.serializedepub.DownloadManager;
import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.listener.SeekChangeListener;
import app.magazine.BookAudioController;
import app.magazine.BookMarkController;
import app.magazine.ImagePopupViewer;
import app.magazine.PageAdListener;
import app.magazine.VideoPlayer;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import zalverel.reader.SerializedBookReader;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.epub.SerializedEpubHelper;
import app.reader.PageLayoutSettings;
import app.reader.ReadStyle;
import app.reader.SortableItem;
import app.util2.StringUtils;
import org.json.JSONObject;

/**
 * Reading screen fragment. It also acts as the layout engine's event, token-loading and chapter
 * keyword callback, and as the page ad listener.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader,
        PageAdListener, JNIChapterGraphKeywordCallback {
    public int            chapterIndex2 = -10;
    public ConfigChanger  configChanger;
    public AbsWindow      activeWindow2;
    public boolean        batchOrdering;

    public BaseBookReader  bookController;
    public BookMarkController chapterPackInfo;
    public BroadcastReceiver  receiver;

    /**
     * The idea list request page starts at 1.
     */
    public int             ideaRequestPage = 1;

    public MotionEvent     mDownEvent         = null;
    public MotionEvent     lastMotionEvent    = null;
    public GestureDetector gestureDetector;

    public BookView        bookView;

    public LayoutCore          layoutCore;
    public Rect                pageRect;
    public JNINavigationCallback navigationCallback;
    public JNIDividePageCallback dividePageCallback;

    public TWSManager      twsManager;

    public BookAudioController chapterCache;
    public ImagePopupViewer bookStyleRelation;

    public boolean isCustomDistanceShowing;
    public boolean isIdeaListLoading;

    public VideoPlayer keyEventHandler;

    public  WindowBase                currentWindow;
    public  boolean                   pendingRefresh;

    public  boolean                   needsReload;

    private void jumpToOrder() {
        FreeControl.getInstance().jump2Order(getActivity());
    }

    /**
     * Opens the reading progress window and wires its seek, step and chapter buttons to the book
     * controller.
     */
    private void showReadProgress() {
        final boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;

        final WindowReadProgress rp = new WindowReadProgress(getActivity().getApplicationContext());
        // The last argument is the number of pages one step covers: 2 in two-page layout,
        // otherwise 1.
        rp.init(layoutCore, showPositionByPage, 0, layoutCore.isTwoPage() ? 2 : 1);
        // The position is captured when the window opens. Every seek and chapter jump stores it as
        // the current path first, so "Reset" can return to where the reader was.
        final String position = layoutCore.getPosition();

        rp.setListenerChangeSeek(new SeekChangeListener() {

            @Override
            public void onSeekChange(View v, float seekCount) {
                setContainerVisible(false);
                bookController.setCurrentPath(position);
                if (showPositionByPage) {
                    bookController.gotoPage((int) seekCount);
                } else {

                    // Non-page mode passes seekCount in hundredths of a percent, so 10000 is the
                    // end of the book and 2500 becomes 0.25.
                    bookController.gotoPercent((float) seekCount / 10000);
                }
                BEvent.event("bkmu1002", (int) seekCount);

            }
        });

        rp.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int max, int dir, boolean end, boolean first) {
                setContainerVisible(false);
                bookController.setCurrentPath(position);
                // For type 10 books, "end" is checked before "first" and moves to the next
                // chapter. Other types check "first" first, and "end" only turns one page.
                if (bookController.getBookItem().mType == 10) {
                    if (end) {
                        bookController.nextChapter();
                    } else if (first) {
                        bookController.prevPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            bookController.gotoPage(max + dir);
                        } else {
                            if (dir > 0) {
                                bookController.nextPage(0, 0);
                            } else if (dir < 0) {
                                bookController.prevPage(0, 0);
                            }
                        }
                    }
                } else {

                    if (first) {
                        bookController.prevPage(0, 0);
                    } else if (end) {
                        bookController.nextPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            bookController.gotoPage(max + dir);
                        } else {
                            if (dir > 0) {
                                bookController.nextPage(0, 0);
                            } else if (dir < 0) {
                                bookController.prevPage(0, 0);
                            }
                        }
                    }
                }
            }
        });
        rp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setContainerVisible(false);
                String tag = (String) v.getTag();
                // Button tags are compared ignoring case. Any other tag only hides the container.
                if (tag.equalsIgnoreCase("Reset")) {
                    String p = bookController.getCurrentPath();
                    if (null != p) {
                        bookController.gotoPosition(p);
                    }
                } else if (tag.equalsIgnoreCase("Pre")) {
                    BEvent.event("bkmu1001", String.valueOf(0));
                    bookController.setCurrentPath(position);
                    if (!bookController.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        bookController.prevChapter();
                    }
                } else if (tag.equalsIgnoreCase("Next")) {
                    bookController.setCurrentPath(position);
                    BEvent.event("bkmu1001", String.valueOf(1));
                    if (!bookController.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        bookController.nextChapter();
                    }
                }

            }
        });
        // Page-count progress is only needed when positions are shown by page. Status 99 tells the
        // window that division has finished.
        if (showPositionByPage) {
            dividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    rp.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int status) {
                    rp.onChangeDivideStatus(status);
                }
            };
        } else {
            dividePageCallback = null;
        }

        // A finished navigation also reports status 99, so the progress window leaves its dividing
        // state even without a divide callback.
        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                rp.onChangeDivideStatus(99);

            }
        };
        mControl.show(900000001, rp);
    }


    /**
     * Opens the custom spacing window, preset from the style and layout currently in use.
     */
    private void showCustomDistance(final SortableItem currStyle) {
        if (GuideUtil.needShowGuide("guideOld19") == true) {
            Message m = Message.obtain();
            m.what = 910034;
            APP.sendMessage(m);
        }
        final WindowReadCustomDistance distanceWindow = new WindowReadCustomDistance(getActivity().getApplicationContext());
        activeWindow2 = distanceWindow;
        distanceWindow.isImmersive = isImmersiveMode();
        distanceWindow.setCustomSummary(currStyle);
        distanceWindow.setListenerSeek(new ListenerSeek() {

            @Override
            public void onSeek(View v, int max, int dir) {

            }

            @Override
            public void adjust(View v, int f, int d) {
                // The chosen custom style and its layout are reapplied before the single spacing
                // change, so the adjustment lands on that style.
                SortableItem p = distanceWindow.getCustomSummary();
                if (p != null) {
                    configChanger.styleTo(p.name);
                    configChanger.layoutTo(p.name, 0, isChapterLoaded(BookBrowserFragment.this), isBookReady());
                }
                if (distanceWindow.mDuanLine_SeekBar == v) {
                    // Spacing seek bars work in tenths. A value of 15 gives a spacing of 1.5.
                    configChanger.sectSpaceTo(f / 10.0f);
                } else if (distanceWindow.mLineLine_SeekBar == v) {
                    configChanger.lineSpaceTo(f / 10.0f);
                } else if (distanceWindow.mUpLine_SeekBar == v) {
                    // Padding seek bars work in hundredths of an inch. A value of 25 becomes 0.25
                    // in, converted to pixels for this device.
                    int upPadding = Util.inToPixel(getActivity().getApplicationContext(), f / 100.0f);
                    configChanger.paddingTopTo(upPadding, isBookReady());
                } else if (distanceWindow.mBottomLine_SeekBar == v) {
                    int bottomPadding = Util.inToPixel(getActivity().getApplicationContext(), f / 100.0f);
                    configChanger.paddingBottomTo(bottomPadding, isBookReady());
                } else if (distanceWindow.mLRLine_SeekBar == v) {
                    int lrPadding = Util.inToPixel(getActivity().getApplicationContext(), f / 100.0f);
                    configChanger.paddingLRTo(lrPadding, isBookReady());
                }

                WindowReadFont font = (WindowReadFont) mControl.getWindow(900000001);
                if(font != null){
                    font.changeStyleSelected(p);
                }

                BEvent.event("bkmu0605");
                // Each adjustment re-lays out the chapter so the change shows at once.
                BookBrowserFragment.this.reloadChapter(-2);

            }
        });
        distanceWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int style) {

            }

            @Override
            public void onClosed(int style) {
                // Clears the fragment's current window reference once this window closes.
                setWindow(BookBrowserFragment.this, null);

            }
        });
        distanceWindow.setOnResetListener(new Runnable() {

            @Override
            public void run() {
                SortableItem p = distanceWindow.getCustomSummary();
                if (p != null) {
                    configChanger.styleTo(p.name);
                    WindowReadFont font = (WindowReadFont) mControl.getWindow(900000001);
                    // Reset maps the style name to its paired layout name, whereas adjust passes
                    // the style name straight to layoutTo.
                    String layoutStyle = font.getStyle2Layout(p.name).name;
                    configChanger.layoutTo(layoutStyle, 0, isChapterLoaded(BookBrowserFragment.this), isBookReady());
                }
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = "书籍阅读页";
                data.page_key = getBookId4();
                data.cli_res_type = "recovery";
                data.block_type = "distance";
                data.block_name = "自定义间距";
                Util.clickEvent(data);

            }
        });
        mControl.show(900000002, distanceWindow);

        ReadStyle rs = ReadStyle.loadStyle(ConfigMgr.getInstance().getReadConfig().mUseStyle);
        PageLayoutSettings ps = PageLayoutSettings.load(ConfigMgr.getInstance().getReadConfig().mUseLayout, 0);

        // Stored paddings are scaled to the seek bar units (×100) and rounded. A paddingTop of
        // 0.15 becomes 15.
        float f = ps.paddingTop * 100;
        float d = ps.paddingBottom * 100;
        float s = ps.paddingLeft * 100;

        int paddingTop = (int) Math.rint(f);
        int paddingBottom = (int) Math.rint(d);
        int paddingLeft = (int) Math.rint(s);

        // Line and section spacing use ×10 units, so 1.5 becomes 15.
        f = rs.lineSpace * 10;
        d = rs.sectSpace * 10;


        int lineSpace = (int) Math.rint(f);
        int sectSpace = (int) Math.rint(d);
        // Default markers are truncated by the int cast rather than rounded like the current
        // values.
        int pLeft = (int) (PageLayoutSettings.defaultMarginLeft * 100);
        int pTop = (int) (PageLayoutSettings.marginVertical * 100);
        int pBottom = (int) (PageLayoutSettings.marginVertical * 100);
        int pLine = (int) (ReadStyle.defaultParagraphScale * 10);
        int pDuan = (int) (ReadStyle.defaultIndentScale * 10);

        distanceWindow.setLRDistance(pLeft, 0, 1, paddingLeft);
        distanceWindow.setUpDistance(pTop, 0, 1, paddingTop);
        distanceWindow.setBottomDistance(pBottom, 0, 1, paddingBottom);
        distanceWindow.setLineDistance(pLine, 0, 1, lineSpace);
        distanceWindow.setDuanDistance(pDuan, 0, 1, sectSpace);
        // The window is marked initialised only after all five seek bars have their values.
        distanceWindow.setInited(true);
    }

    public static void postCheckShowAudioFor(BookBrowserFragment fragment) {
        fragment.postCheckShowAudio();
    }

    /**
     * Starts a chapter pack download from the chapter after the first missing one, unless a pack
     * task for this book already exists.
     */
    private void requestChapterPackDownload() {
        // Chapter packs are requested only for the special book type while batch ordering is
        // active.
        if (!isSpecialBookType() || !batchOrdering) {
            return;
        }

        if (bookController == null) {
            return;
        }

        // Two separate task keys can exist for a book's chapter pack. If either is already queued,
        // no second download is started.
        String taskKey = SerializedEpubHelper.getChapPackTaskKey1(getBookId4());
        if (DownloadManager.getInstance().getTaskByKey(taskKey) != null) {
            return;
        }

        String taskKey2 = SerializedEpubHelper.getChapPackTaskKey2(getBookId4());
        if (DownloadManager.getInstance().getTaskByKey(taskKey2) != null) {
            return;
        }

        int currentChapterIndex = bookController.getCurrentChapterIndex();

        // 从当前章节起找到第一个缺失的章节
        int requestChapIndex = currentChapterIndex;
        for (int i = currentChapterIndex; i < bookController.getPageIndex(); i++) {
            // This cast holds only for the serialized reader, which the isSpecialBookType() guard
            // at the top is relied on to ensure.
            if (((SerializedBookReader) bookController).isChapterMissing(i)) {
                break;
            }
            requestChapIndex++;
        }
        requestChapIndex++;

        ChapPackFeeInfo orderInfo = new ChapPackFeeInfo();
        orderInfo.bookId = getBookId3();
        orderInfo.bookName = getBookId2();
        orderInfo.startIndex = requestChapIndex;

        String downloadUrl = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + getBookId4());
        OrderFeeDispatcher.getInstance().startDownload(1, downloadUrl, orderInfo
                , getPageLayout(), createProgressListener());
    }

    /**
     * Returns the page it stored so the call can be used inline.
     */
    public static int setIdeaRequestPage(BookBrowserFragment fragment, int page) {
        fragment.ideaRequestPage = page;
        return page;
    }

    /**
     * Builds a note share card for the current book and chapter and hands it to the share service.
     */
    private void shareNote(String text, String time, int strNoteType) {
        clearHighLight();
        // A network type of -1 means no connection, so sharing stops after the highlight is
        // cleared.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
            return;
        }

        BookItem book = bookController.getBookItem();
        MessageReqNote msg = new MessageReqNote(getString(R.string.share_note_remark), text, time,
                ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        msg.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
        msg.mBookName = book.mName;
        // A null or empty author is sent as an empty string.
        msg.mAuthor = StringUtils.isNullString(book.mAuthor) ? "" : book.mAuthor;
        msg.isHideEdit = false;
        msg.mIconPath = PATH.getBookCoverPath(book.mFile);
        msg.mBookId = getBookId4();
        msg.mChapterId = String.valueOf(getCurrentChapterIndex());
        msg.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD
                + bookController.getBookItem().mBookID);
        msg.mNoteType = strNoteType;
        // Analytics and extra payload failures are swallowed so the share itself still goes ahead.
        try {
            JSONObject jsonNote = new JSONObject();
            jsonNote.put("pos", ShareUtil.getPosReading());
            BEvent.event("share", jsonNote.toString());
        } catch (Exception e) {
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", String.valueOf(book.mBookID));
            // "remark" is true only when a non-empty time string was passed.
            jsonObj.put("remark", !StringUtils.isNullString(time));
            msg.add(jsonObj.toString());
        } catch (Exception e) {
        }

        AutoReadRecorder.record(getBookId4(), getBookId2());
        Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, msg, new ShareStatus());
    }

    /**
     * Switches the idea list footer to its loading state.
     */
    private void updateFooterLoading(ListView ideaView, View footerView) {
        // The loading state is only shown when exactly one footer is attached to the list.
        if (ideaView.getFooterViewsCount() == 1) {
            View rootView = footerView.findViewById(R.id.root_view);
            rootView.setVisibility(View.VISIBLE);
            TextView txt = (TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt);
            txt.setVisibility(View.INVISIBLE);
            ImageView image = (ImageView) footerView.findViewById(R.id.idea_list_view_foot_loading_img);
            image.setVisibility(View.VISIBLE);
            Drawable draw = image.getDrawable();
            // The instanceof test also rejects null. Without an animated loading image, the footer
            // is removed instead.
            if (draw != null && draw instanceof AnimationDrawable) {
                AnimationDrawable d = (AnimationDrawable) draw;
                d.start();
            } else {
                ideaView.removeFooterView(footerView);
            }
        }
    }

}
