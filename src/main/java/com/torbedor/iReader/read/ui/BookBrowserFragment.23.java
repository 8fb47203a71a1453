package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.WindowBackConfirm;
import com.torbedor.report.report.ReportField;

import app.localstore.TmpBookPrefs;
import zalverel.layout.Marker;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.ad.pendant.AdManager;
import app.chm.reader.BaseBookReader;
import app.magazine.PageAdListener;
import app.plugin.PageRouter;
import app.check.BookFileChecker;
import app.check.OpenBookFailUploader;
import zalverel.quit.QuitReadStat;
import zalverel.report.ReportSender;
import zalverel.tts.TtsPlaybackController;
import zalverel.idea.IdeaManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter>
        implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader,PageAdListener, JNIChapterGraphKeywordCallback {

	public BookHighLight bookHighLight;
	public boolean isAddedToShelf;
	public String bookSource;
	public String bookId;
	public LayoutCore layoutCore;
	public Rect pageRect;
	public boolean isBookOpening;
	public AdProxy adProxy;
	public boolean autoAdvanceEnabled;
	public TtsPlaybackController ttsController;
	public IAdPosManager adPosManager;
	public Dialog dialog;
	public boolean chapterLoaded;
	public VIPBookToastView mVipToastView;
	public boolean isBookLoading;
	public boolean hasTtsRelation;
	public boolean hasVideoCache;
	public String bookPath;
	public String bookTitle;
	public boolean adRewardPending;
	public int lastChapterIndex;
	public long lastVideoFrameTime;
	public BaseBookReader bookController;
	public IAdView adView;
	public boolean hasPendingBook;
	public IAdView readAdView;
	public boolean readStarted;
	public boolean menuShowing;
	public boolean isOpeningBook;
	public Marker mAdCache = new Marker();
	public int[] baseMargins = {0, 0, 0, 0};
	public int mDefaultMargin = Util.dipToPixel2(6);
	public ZYDialog confirmDialog = null;
	public boolean isChapterFeeShown = false;
	public boolean feeLoaded = false;
	public boolean chapterTailShown = false;

	/**
	 * Holds the fragment weakly, so a pending idea lookup does not keep a closed reader alive.
	 * Results that arrive after the fragment or its layout core is gone are dropped.
	 */
	public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
		public WeakReference<BookBrowserFragment> fragmentRef;
		public ConfigChangeCallbackHolder(BookBrowserFragment browserFragment) {
			this.fragmentRef = new WeakReference<>(browserFragment);
		}

		@Override
		public void onResult(boolean finished, ArrayList<Integer> ids) {
			WeakReference<BookBrowserFragment> weakReference = fragmentRef;
			if (weakReference == null || weakReference.get() == null
					|| fragmentRef.get().layoutCore == null) {
				return;
			}
			// The config is reapplied only when the returned ids include this book.
			if (ids.contains(BookBrowserFragment.getBookIdOf(fragmentRef.get()))) {
				fragmentRef.get().layoutCore.applyConfigChange();
			}
		}
	}

	/**
	 * Turns the open result kept in mAdCache into a toast and an "open_error" event. Nothing
	 * happens when mAdCache is null or its code is 0, so callers must set a nonzero code before
	 * calling. The str argument is used only in the detail report for codes 1 and 9.
	 */
	private void handleOpenError(String str) {
		Marker marker = mAdCache;
		if (marker == null || marker.code == 0) {
			return;
		}
		String message = mAdCache.name;
		switch (mAdCache.code) {
			// Codes 1 and 9 also report the engine's error details
			case 1:
			case 9:
				if (Device.getNetType() == -1) {
					message = getString(R.string.refresh_tip_error);
				} else {
					message = getString(R.string.tip_openbook_fail);
				}
				// The toast text is already chosen at this point, so skipping the detail report
				// here leaves the user message unchanged. No report is sent while the book is
				// still loading or when the path does not pass the book-file check.
				if (isBookLoading || !BookFileChecker.isBookFile(bookPath)) {
					break;
				}
				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("book_id", getBookId());
				map.put("bookPath", bookPath);
				ZLError zlErr = null;
				// For this book type the last error is reported instead of the open error. The
				// chapter id is sent 1-based, so position chapter index 0 is reported as "1".
				if (isSpecialBookType()) {
					zlErr = layoutCore.getLastError();
					map.put("serialized_epub_mark", String.valueOf(1));
					map.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition()) + 1));
				} else {
					zlErr = layoutCore.getOpenError();
				}
				if (zlErr != null && zlErr.code > 0) {
					// Error code 408 is never reported. It only flags the current book item for
					// re-download. Codes of 0 or below, or a null error, send nothing.
					if (zlErr.code == 408) {
						APP.setReDownloadBookItem(bookController.getBookItem());
					} else {
						map.put("scene_reason_code", String.valueOf(zlErr.code));
						String errLog = zlErr.toString();
						if (isSpecialBookType()) {
							// Both errors are logged for this type. A null open error becomes an
							// empty string, so the text still reads "getOpenError=".
							errLog = "getLastError=" + errLog + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
						}
						map.put("error_msg", (str == null ? "" : str) + errLog);
						// Code 1 maps to scene "6" and code 9 to scene "7". Codes 1 and 9 are the
						// only ones that reach this point.
						map.put("scene_reason", mAdCache.code == 1 ? "6" : "7");
						map.put("isOpenBook", isOpeningBook ? "0" : "1");
						// Failures during opening go to the dedicated uploader. Later failures use
						// the generic report sender.
						if (isOpeningBook) {
							OpenBookFailUploader.getInstance().post(map);
						} else {
							ReportSender.report(ReportField.OPEN_BOOK, map);
						}
					}
				}
				break;
			case 2:
			case 3:
				message = getString(R.string.tip_openbook_fail);
				break;
			case 4:
				message = getString(R.string.tip_openbook_fail_nosupport);
				break;
			case 6:
				message = getString(R.string.tip_openbook_fail_drm_net_invalid);
				break;
			case 7:
				message = getString(R.string.tip_openbook_fail_drm_no_timestamp);
				break;
			case 8:
				message = getString(R.string.tip_openbook_fail_drm_invalid);
				break;
			// This code keeps the marker's own name as the message. If that name is empty, no
			// toast is shown, but the event below is still sent.
			case 20706:
				break;
			case 20704:
				// The marker's text takes precedence, and the expiry string is only a fallback.
				message = !TextUtils.isEmpty(message) ? message : getString(R.string.tip_openbook_fail_drm_expired);
				break;
			case 10:
				message = getString(R.string.tip_net_error);
				break;
			case 20707:
				message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
				break;
			default:
				// Unlisted codes show the chapter-acceptance message only for the special book
				// type while opening. Otherwise they show the generic failure.
				message = isSpecialBookType() && isOpeningBook ? getString(R.string.chapter_accept_fail) : getString(R.string.tip_openbook_fail);
				break;
		}
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("reason", String.valueOf(mAdCache.code));
		map.put("bookid", bookId);
		map.put("bookname", bookPath);
		// This event is sent for every nonzero code, whether or not a toast follows.
		BEvent.event("open_error", map);//开书失败上报

		if (!TextUtils.isEmpty(message)) {
			APP.showToast(message);
		}

	}
	private void notifyChapterIndexToAd(int chapter) {
		AdUtil.notifyChapIndex2Ad(readAdView, chapter, isFreeTokenExpired(), AdManager.getInstance().isReadingModeBlocked(ttsController, layoutCore, needsFreeAd()));
	}

	/**
	 * Clears the stored relation flags of the other read modes for this book.
	 */
	private void clearBookRelations(int type) {
		// Each read mode clears the other two mode flags and keeps its own: 3 keeps tts, 2 keeps
		// AI, 1 keeps player. Type 0 also clears the plain "bookRelation" key. Any other type
		// changes nothing. Keys are the prefix followed directly by bookId.
		if (type == 3) {
			TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
		} else if (type == 2) {
			TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
		} else if (type == 1){
			TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
		} else if (type == 0){
			TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
		}
	}

	private final void onHighLightClick(int xpos) {
		LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
		// The argument is used as the highlight key id. The field is overwritten even when the
		// lookup returns null.
		bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(xpos);
		if(bookHighLight == null)
			return;

		// The menu is anchored to the whole page rectangle, not to the highlight. Without a page
		// rect, the highlight is still stored but no menu appears.
		if(pageRect != null){
			TwoPointF twoPointF = new TwoPointF();
			twoPointF.mPoint1 = new PointF(pageRect.left, pageRect.top);
			twoPointF.mPoint2 = new PointF(pageRect.right, pageRect.bottom);
			showHighlightMenu(twoPointF, true, true);
		}
	}

	private void showQuitDialog(boolean closeBook, boolean canAddGroupAD) {
		// In the ad path, the quit show is counted only when the banner reports it was shown. The
		// book is closed only when the banner asks for it. If no proxy or ad view can be obtained,
		// nothing is shown at all.
		if (canAddGroupAD) {
			if (adProxy == null) {
				adProxy = ProxyFactory.createProxy(AdProxy.class);
			}
			if (adProxy != null) {
				adView = adProxy.getAdView("QUIT_READING_BANNER", PluginRely.getCurrActivity(), getHandler());
				if (adView != null) {
					AdUtil.loadAd(adView, new Callback() {
						@Override
						public void onReply(Bundle bundle, Object... objects) {
							if(bundle != null){
								if (bundle.getBoolean("quit_banner_show")) {
									LOG.E("退出阅读banner", "唤起弹窗");
									QuitReadStat.onQuitShow();
								}
								if (bundle.getBoolean("close_book")) {
									LOG.E("退出阅读banner", "关书");
									// The layout state is reset before leaving, and only when the
									// caller asked to close the book.
									if (closeBook) {
										BookBrowserFragment.resetLayoutState(BookBrowserFragment.this);
									}
									BookBrowserFragment.exitReading(BookBrowserFragment.this);
								}
							}
						}
					});
				}
			}
		} else {
			QuitReadStat.onQuitShow();
			WindowBackConfirm windowBackConfirm = new WindowBackConfirm(getActivity());
			windowBackConfirm.setOnBottomBtnClickListener(new WindowBackConfirm.OnBottomBtnClickListener() {
				@Override
				public void onExitClick() {
					// Every button resets first, then records the click, then exits, so the stat
					// reads state from before the exit.
					if (closeBook) {
						BookBrowserFragment.resetLayoutState(BookBrowserFragment.this);
					}
					if (BookBrowserFragment.presenterOfFragment(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.presenterForExitData(BookBrowserFragment.this)).getQuitInfo() != null) {
						QuitReadStat.onQuitClick(true,
								BookBrowserFragment.this.getBookId(),
								BookBrowserFragment.this.getBookName(),
								String.valueOf(((BookBrowserFeePresenter) BookBrowserFragment.getPresenterHandle(BookBrowserFragment.this)).getQuitInfo().id),
								((BookBrowserFeePresenter) BookBrowserFragment.presenterForExitTag(BookBrowserFragment.this)).getQuitInfo().tag, "");
					}
					windowBackConfirm.close();
					BookBrowserFragment.exitReading(BookBrowserFragment.this);
				}
				@Override
				public void onGoLookClick() {
					if (closeBook) {
						BookBrowserFragment.resetLayoutState(BookBrowserFragment.this);
					}
					if (BookBrowserFragment.getPresenter(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.presenterForGoLookData(BookBrowserFragment.this)).getQuitInfo() != null) {
						QuitReadStat.onQuitClick(false,
								BookBrowserFragment.this.getBookId(),
								BookBrowserFragment.this.getBookName(),
								String.valueOf(((BookBrowserFeePresenter) BookBrowserFragment.presenterForGoLookId(BookBrowserFragment.this)).getQuitInfo().id),
								((BookBrowserFeePresenter) BookBrowserFragment.presenterForGoLookTag(BookBrowserFragment.this)).getQuitInfo().tag, "confirm");
					}
					// Both jump buttons clear the shelf first-show flag before routing to the quit
					// info URL. The exit button does not clear it.
					BookShelfFragment.isFirstShow = false;
					if (BookBrowserFragment.presenterForGoLookJump(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterRef(BookBrowserFragment.this)).getQuitInfo() != null) {
						PageRouter.dispatchUrl(true, BookBrowserFragment.this.getActivity(),
								((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForRefresh(BookBrowserFragment.this)).getQuitInfo().url, null, -1, true);
					}
					BookBrowserFragment.exitReading(BookBrowserFragment.this);
				}
				@Override
				public void onPicClick() {
					if (closeBook) {
						BookBrowserFragment.resetLayoutState(BookBrowserFragment.this);
					}
					if (BookBrowserFragment.getDrmPresenter(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForPath(BookBrowserFragment.this)).getQuitInfo() != null) {
						QuitReadStat.onQuitClick(false,
								BookBrowserFragment.this.getBookId(),
								BookBrowserFragment.this.getBookName(),
								String.valueOf(((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForCover(BookBrowserFragment.this)).getQuitInfo().id),
								((BookBrowserFeePresenter) BookBrowserFragment.presenterForPicTag(BookBrowserFragment.this)).getQuitInfo().tag, "pic");
					}
					BookShelfFragment.isFirstShow = false;
					if (BookBrowserFragment.getPresenterForWindow(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.presenterForPicJumpData(BookBrowserFragment.this)).getQuitInfo() != null) {
						PageRouter.dispatchUrl(true, BookBrowserFragment.this.getActivity(),
								((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForChapter(BookBrowserFragment.this)).getQuitInfo().url, null, -1, true);
					}
					BookBrowserFragment.exitReading(BookBrowserFragment.this);
				}
			});
			mControl.show(900000001, windowBackConfirm);
			QuitReadStat.onQuitExpose(getBookId(),
					getBookName(),
					String.valueOf(mPresenter.getQuitInfo().id),
					mPresenter.getQuitInfo().tag);
			windowBackConfirm.setTvTitle(mPresenter.getQuitInfo().title);
			windowBackConfirm.setImageResource(mPresenter.getQuitInfo().imageRes);
		}
		// This is posted on both paths, so the navigation bar is hidden after the dialog or banner
		// work has been queued.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
			}
		});
	}

	public static boolean isFullScreen(BookBrowserFragment bookBrowserFragment) {
		return bookBrowserFragment.hasVideoCache;
	}

	public static FragmentPresenter getFragmentPresenter(BookBrowserFragment bookBrowserFragment) {
		return bookBrowserFragment.mPresenter;
	}

	public static boolean setAdLoaded(BookBrowserFragment bookBrowserFragment, boolean z) {
		bookBrowserFragment.chapterLoaded = z;
		return z;
	}

	/**
	 * The parameter hides the bookPath field, so the field is not updated here. Without a
	 * presenter, nothing is opened and no time is recorded.
	 */
	private void openBookPath(String bookPath){
		if (mPresenter != null) {
			// The start time is taken only when quit stats are enabled and neither a
			// backup-database open nor another book open is in progress. This keeps an earlier
			// timestamp from being overwritten.
			if (QuitReadStat.isEnabled() && !ConfigMgr.getInstance().mBakDBBookOpening && !isBookOpening) {
				lastVideoFrameTime = System.currentTimeMillis();
			}
			mPresenter.openBook(bookPath);
		}
	}

}
