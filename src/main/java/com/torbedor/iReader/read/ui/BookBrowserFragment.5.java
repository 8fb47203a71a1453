package com.torbedor.iReader.read.ui;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowIdea;
import com.torbedor.iReader.ui.window.WindowReadType;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.velvalor.BookPackDownloader;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.cloud.CloudManager;
import zalverel.serializedepub.DrmTokenTask;
import app.freemode.TryUsePrivilegeManager;
import zalverel.idea2.IdeaItem;
import app.util2.ListHeightCalc;
import app.magazine.MagazinePanel;
import app.magazine.PageAdListener;
import zalverel.progress.ReadProgressManager;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterFooterProvider;
import zalverel.readtime.ReadTimeTracker;
import zalverel.epub.SerializedEpubHelper;
import app.reader.model.BookRecord;
import zalverel.chapter.vote.ChapVoteManager;
import java.util.ArrayList;

/**
 * Reader fragment for an open book. It also serves as the layout core's event, token-loading,
 * page-ad and chapter keyword callback.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
  public Activity_BookBrowser_TXT activity;
  public boolean isOpeningBook;
  public BookHighLight bookHighLight;
  public HighLighter highLighter;
  public MagazinePanel guideWindow;
  public LayoutCore layoutCore;
  public boolean mIsFullScreen;
  public ChapterRecController adProvider;
  public IReadWidget readWidget;
  public ViewGroup contentContainer;
  public BookView bookView;
  public ReadTimeTracker accountSession;
  public BookBrowserAudioLayout audioLayout;
  public VideoDrawingCacheEntity drawingCache;
  public DelayedRefreshTask ideaDrawingCache;
  public String bookPath2;
  public BaseBookReader bookController;
  public boolean keepOpen;
  public boolean isWaiting;
  public CountDownTimer countDownTimer;
  public boolean isVerticalLayout;
  public boolean adShowing;
  public ArrayMap<String, String> extraParams = new ArrayMap<>();
  public boolean autoSwitch = false;
  public int pendingIndex = -1;
  public boolean exitSaved;
  public boolean adNotifyEnabled = false;

  public interface FootRetryCallback {
    void onRefresh();

    void onListReady(ListView list, ArrayList<IdeaItem> ideaList);
  }

  /**
   * Handler task that sets the search flag. cancelReopen drops it if it is still pending.
   */
  public class DelayedRefreshTask implements Runnable {
    @Override
    public void run() {
      BookBrowserFragment.setSearchFlag(BookBrowserFragment.this, true);
    }
  }

  public static void refreshViews(BookBrowserFragment fragment) {
    fragment.checkAudioVisibility();
  }

  public static boolean readVerticalLayoutFlag(BookBrowserFragment fragment) {
    return fragment.isVerticalLayout;
  }

  public static boolean readWaitingFlag(BookBrowserFragment fragment) {
    return fragment.isWaiting;
  }

  public static BookHighLight setBookHighLight(BookBrowserFragment fragment, BookHighLight light) {
    fragment.bookHighLight = light;
    return light;
  }

  /**
   * Teardown order matters. The stats event, chapter name and progress all read layoutCore, so
   * they run before layoutCore.close(). Any exception in the try block is only logged, so the vote
   * upload, session upload, download stop and finish() always run.
   */
  private void exitReader() {
    if (mPresenter != null) {
      ((BookBrowserFeePresenter) mPresenter).sendPluginMessage(4, null);
    }
    APP.clearBookStatus();
    try {
      ArrayMap<String, String> parameter = new ArrayMap<>();
      String id = String.valueOf(bookController.getBookItem().mBookID);
      // For resource type 1 the book ID is reported as "cid" and mResourceId as "bid". Other types
      // report the chapter at the current position as "cid".
      if (bookController.getBookItem().mResourceType == 1) {
        parameter.put("bid", String.valueOf(bookController.getBookItem().mResourceId));
        parameter.put("cid", id);
      } else {
        parameter.put("bid", id);
        parameter.put("cid", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition())));
      }
      BEvent.event("bk01", parameter);
      exitSaved = false;
      adShowing = false;
      URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
      boolean hasNextChapter = true;
      if (bookController != null) {
        // When the book is not being opened, hasNextChapter stays true, so no similarity float is
        // requested.
        hasNextChapter = isOpeningBook ? bookController.hasNextChapter() : hasNextChapter;
        String currentChapter ="";
        if (isOpeningBook && layoutCore.isBookOpened()) {
          // Falls back to a 1-based chapter label. For example, chapter index 4 is formatted as 5.
          currentChapter = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
              String.format(APP.getString(R.string.idea_from_chapter), (bookController.getCurrentChapterIndex() + 1)) : layoutCore.getChapterNameCur();
        }
        bookController.onTouch(0.0F, 0.0F);
        layoutCore.cancelOpen();
        if (bookController instanceof ChapterFooterProvider) {
          ((ChapterFooterProvider) bookController).finishChapterStat();
          ((ChapterFooterProvider) bookController).flushChapterStat();
        }
        if (bookController.getBookItem() != null && ReadProgressManager.getInstance().hasProgress(bookController.getBookItem().mFile)
            && ReadProgressManager.getInstance().isSupportedType(bookController.getBookItem().mType)) {
          // Any non-zero progress mode turns on serial full progress before the progress is read
          // and saved.
          if (ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode != 0) {
            layoutCore.setEnableSerialFullProgress(true);
          }
          ReadProgressManager.getInstance().saveProgress(
              bookController.getBookItem().mBookID,
              bookController.getBookItem().mFile,
              bookController.getPageIndex(),
              bookController.toValidCatalogIndex(layoutCore.getChapIndexCur()),
              layoutCore.getPositionPercent(),
              (layoutCore.isChapTailPageCur() && isLastCatalogPage() && layoutCore.getPositionPercent() > 0F) || adNotifyEnabled, isBookReady(), bookController.getBookItem().isEnd());
          ReadProgressManager.getInstance().saveChapterName(bookController.getBookItem().mBookID, currentChapter, bookPath2);

        }
      }
      if (highLighter != null) {
        highLighter.recycle();
      }
      if (layoutCore != null) {
        layoutCore.close();
      }
      // Normal exit returns result 4 with the over-status flag. In full-screen or keep-open mode,
      // result 20 is set only when the book has no next chapter. The result is set on both the
      // fragment and its activity.
      if (mIsFullScreen == false && keepOpen == false) {
        Intent mIntent = new Intent();
        mIntent.putExtra("isOverStatus", shouldReportOverStatus());
        if (getBookId() > 0 && shouldReportOverStatus()) {
          mIntent.putExtra("isShowSimilarityFloat", !hasNextChapter);
          mIntent.putExtra("bookId", getBookId());
          mIntent.putExtra("bookName", getBookName());
        }
        setResult(4, mIntent);
        getActivity().setResult(4, mIntent);
        mIsFullScreen = false;
      } else if (getBookId() > 0 && !hasNextChapter && shouldReportOverStatus()) {
        Intent mIntent = new Intent();
        mIntent.putExtra("isShowSimilarityFloat", true);
        mIntent.putExtra("bookId", getBookId());
        mIntent.putExtra("bookName", getBookName());
        setResult(20, mIntent);
        getActivity().setResult(20, mIntent);
      }
      BookItem book = bookController.getBookItem();
      CloudManager.getInstance().backup(book.mID,
          DeviceInfor.mBrand + DeviceInfor.mModelNumber);
      BookPackDownloader.getInstance().cancelPack(book.mFile);
      if (guideWindow != null) {
        guideWindow.release();
      }
      if (APP.mBookShelfHandler != null) {
        BookRecord record = new BookRecord();
        record.resourceType = book.mResourceType;
        record.filePath = book.mFile;
        record.coverPath = book.mCoverPath;
        record.bookType = book.mType;
        record.bookName = book.mName;
        record.bookId = book.mBookID;
        record.isFolder = DBAdapter.isFolderTypeBookShelf(book.mClass);
        Message msg = Message.obtain();
        msg.what = 1111115;
        msg.obj = record;
        APP.mBookShelfHandler.sendMessage(msg);
      }
      if (readWidget != null) {
        readWidget.finish();
      }
    } catch (Exception e) {
      LOG.I("LOG", "===iReader Browser exitReader sava book===");
    }
    // Runs even when the save steps above threw.
    ChapVoteManager.uploadPendingVotes();
    if (accountSession != null) {
      accountSession.upload(true, false);
    }
    SerializedEpubHelper.stopDownloadTasks(getBookId());
    DrmTokenTask.clearLocks();
    getActivity().finish();
    Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
  }

  /**
   * Recommendations load in two cases: mode 5 with book ID 0, or a non-lite mode with a non-zero
   * book ID. Every other case returns early. The controller is created once and reused.
   */
  private void setupOverlay() {
    if (FreeControl.getInstance().getCurrentMode() != 5 && bookController.getBookItem().mBookID == 0) {
      return;
    }
    if (FreeControl.getInstance().isCurrentLiteMode() && bookController.getBookItem().mBookID != 0) {
      return;
    }
    if (adProvider == null) {
      adProvider = new ChapterRecController();
    }
    adProvider.loadCachedRecommend(bookController, layoutCore);
    adProvider.onBookOpened(bookController, layoutCore);
  }

  private void applyHighlightColor(int idx, boolean isUpdate) {
    setHighlightColor(idx, isUpdate);
  }

  private void setupScreenMenu(WindowReadType menu) {
    // "current" is true in portrait or free mode, and it picks the label for switching to the
    // other orientation.
    boolean current = activity.isScreenPortrait() || isFreeModeActive();
    menu.setAdjustScreenStatus(current,
        (!TryUsePrivilegeManager.getInstance().hasPrivilege("type_all")) ? R.drawable.menu_screen_icon_h_disable : R.drawable.menu_screen_icon_h,
        APP.getString(current ? R.string.dialog_menu_read_screen_H : R.string.dialog_menu_read_screen_V));
    // Without the "type_all" privilege, page effect mode 3 is shown as mode 1. Other modes are
    // shown unchanged.
    menu.setPageItemSelector((TryUsePrivilegeManager.getInstance().hasPrivilege("type_all") || ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3) ?
        ConfigMgr.getInstance().getReadConfig().mBookEffectMode : 1);
  }

  public static FragmentPresenter getPresenterRef(BookBrowserFragment fragment) {
    return fragment.mPresenter;
  }

  /**
   * Resizes the open idea dialog to fit its list. With back_or_open it grows downward from a fixed
   * top margin; otherwise it grows upward. Synchronized so two resizes do not interleave
   * layout-param changes.
   */
  private synchronized void resizeIdeaDialog(
      final ListView listView, final boolean back_or_open) {
    int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
    int padding_top = getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
    IdeaListAdapter adapter = null;
    // The adapter is wrapped in HeaderViewListAdapter once the list has header or footer views.
    if (listView.getAdapter() instanceof IdeaListAdapter) {
      adapter = (IdeaListAdapter) listView.getAdapter();
    } else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
      adapter = (IdeaListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    }
    final int dialog_min_height = Util.dipToPixel(getActivity(), 54);
    // An empty or missing adapter gives the 54dp minimum, so the offset below is 0. The width
    // argument is twice the book view width minus the margin. For example, (720 - 40) << 1 = 1360.
    int listViewHeight = adapter == null || adapter.getCount() == 0 ? dialog_min_height : ListHeightCalc.calcListHeight(listView, adapter, 3, ((bookView.getMeasuredWidth() - padding_top) << 1));

    if (mControl.isShowing(900000002)) {
      AbsWindow window = mControl.getWindow(900000002);
      if (window != null && window instanceof WindowIdea) {
        final View parent = ((WindowIdea) window).getChildAt(0);
        final View contextView = parent.findViewById(R.id.idea_dialog_bg_context_view);
        View outListLayout = contextView.findViewById(R.id.idea_dialog_out_list_control);

        int heightOffset = listViewHeight - dialog_min_height;

        // keep the grown dialog inside the book view
        if (back_or_open) {
          // Caps the offset so the bottom stays within the book view height. For example, top 600
          // + height 300 + offset 200 >= 1000 gives offset 100.
          int maxHeight = bookView.getMeasuredHeight();
          if (((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) parent.getLayoutParams()).height + heightOffset >= maxHeight) {
            heightOffset = maxHeight - (((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) parent.getLayoutParams()).height);
          }
        } else if (heightOffset > ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin) {
          // Growing upward is capped at the current top margin so the top margin never goes below
          // 0. For example, top margin 120 with offset 200 gives offset 120 and a new top margin
          // of 0.
          heightOffset = ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin;
        }

        // growing downwards keeps the top margin, otherwise the dialog moves up by the offset
        final int curTopMargin = back_or_open ? ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin : ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin - heightOffset;

        RelativeLayout.LayoutParams contextlp = new RelativeLayout.LayoutParams(parent.getWidth(), parent.getHeight() + heightOffset);
        contextlp.leftMargin = ((RelativeLayout.LayoutParams) parent.getLayoutParams()).leftMargin;
        contextlp.topMargin = curTopMargin;
        parent.setLayoutParams(contextlp);

        // The dialog, its content view and the list all grow by the same offset so their heights
        // stay consistent. The outer list layout changes only when growing upward.
        contextView.setLayoutParams(new RelativeLayout.LayoutParams(contextView.getWidth(), contextView.getHeight() + heightOffset));
        if (!back_or_open && outListLayout != null) {
          outListLayout.setLayoutParams(new RelativeLayout.LayoutParams(outListLayout.getWidth(), outListLayout.getHeight() + heightOffset));
        }

        ViewGroup.LayoutParams listP = listView.getLayoutParams();
        listP.height = listView.getHeight() + heightOffset;
        listView.setLayoutParams(listP);

        if (back_or_open) {
          View sclip_A = contextView.findViewById(R.id.idea_dialog_bottom_click_layout_up);
          if (contextView != null && sclip_A != null) {
            // Animates the content height and the bottom click layout's top margin from their old
            // values to the offset values over 300 ms.
            this.animateViewFrames(
                new View[]{contextView, sclip_A},
                new int[]{contextView.getHeight(), 0},
                new int[]{contextView.getHeight() + heightOffset, 0},
                new int[]{0, ((RelativeLayout.LayoutParams) sclip_A.getLayoutParams()).topMargin},
                new int[]{0, ((RelativeLayout.LayoutParams) sclip_A.getLayoutParams()).topMargin + heightOffset},
                300);
          }
        } else {
          View sclip_B = contextView.findViewById(R.id.idea_dialog_bottom_click_layout_down);
          if (contextView != null && sclip_B != null && outListLayout != null) {
            this.animateViewFrames(
                new View[]{contextView, sclip_B, outListLayout},
                new int[]{contextView.getHeight(), 0, outListLayout.getHeight()},
                new int[]{contextView.getHeight() + heightOffset, 0, outListLayout.getHeight() + heightOffset},
                new int[]{((RelativeLayout.LayoutParams) contextView.getLayoutParams()).topMargin + heightOffset + padding, ((RelativeLayout.LayoutParams) sclip_B.getLayoutParams()).topMargin, 0},
                new int[]{((RelativeLayout.LayoutParams) contextView.getLayoutParams()).topMargin + padding, ((RelativeLayout.LayoutParams) sclip_B.getLayoutParams()).topMargin + heightOffset, 0},
                300);
          }
        }
      }
    }
  }

  /**
   * Detaches the audio layout from any previous parent before returning it. Android throws if a
   * view that already has a parent is added to another. It may still be null if initAudioLayout
   * does not create it.
   */
  private View takeAudioLayout() {
    if (audioLayout == null) {
      initAudioLayout();
    }
    if (audioLayout != null) {
      ViewParent parent = audioLayout.getParent();
      if (parent != null) {
        ((ViewGroup) parent).removeView(audioLayout);
      }
    }
    return audioLayout;
  }

  private void cancelReopen() {
    // With no handler there is nothing queued to remove.
    if (getHandler() == null) {
      return;
    }
    getHandler().removeCallbacks(ideaDrawingCache);
  }

  private void copySummary() {
    // Prefers the stored highlight's summary. Otherwise it copies the core's current highlight
    // content.
    String text = (bookHighLight != null ? bookHighLight.summary : layoutCore.getHighlightContent(-1, 0));
    if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
      text = core.convertStrFanJian(text, 1);
    }
    // Clipboard failures are only logged, so the highlight is cleared either way.
    try {
      ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext()
          .getSystemService(Context.CLIPBOARD_SERVICE);
      cmb.setText(text);
      APP.showToast(getResources().getString(R.string.content_copy));
    } catch (Throwable e) {
      LOG.e(e);
    }
    clearHighLight();
  }

  private void showFootRetry(ListView listView, final View footView, final FootRetryCallback callback) {
    // Acts only when the list has a footer. Tapping the fail text retries through the callback, or
    // hides the footer when no callback was given.
    if (listView.getFooterViewsCount() > 0) {
      footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
      TextView tvFailTxt = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
      tvFailTxt.setVisibility(View.VISIBLE);
      tvFailTxt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (callback != null) {
            callback.onRefresh();
          } else {
            footView.setVisibility(View.GONE);
          }
        }
      });
    }
  }

  private final void showLongPressTip() {
    // Shows the tip at most three times. Stored counts 0 to 2 show it and save 1 to 3. From a
    // stored 3 on, nothing is shown or written.
    int tip = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0)
        + 1;
    if (tip <= 3) {
      APP.showToast(R.string.tip_no_longpress_on_scroll);
      SPHelperTemp.getInstance().setInt("SCROLL_LONG",
          tip);
    }
  }
}
