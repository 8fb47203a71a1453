package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadFontList;
import app.payment2.AutoOrderManager;
import app.velvalor.BookPackDownloader;
import zalverel.cloud.CloudBookUtils;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import zalverel.ideadb.IdeaDBHelper;
import app.magazine.PageAdListener;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.tts.TtsPlaybackController;
import zalverel.wonderfulnotes.BookStateTracker;
import zalverel.wonderfulnotes.BookmarkListItem;
import zalverel.wonderfulnotes.ChapterItemActionListener;
import zalverel.wonderfulnotes.ChapterListAdapter;
import zalverel.wonderfulnotes.ChapterMenuController;
import java.lang.reflect.Field;
import java.util.UUID;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener,JNIChapterGraphKeywordCallback{

	public static final long ONE_MINUTE_MILLIS = 60 * 1000L;
	public static final long NINETY_SECONDS_MILLIS = 90 * 1000L;
	public static boolean isFirstLaunch;


	/** 字典文件 */
	public static final String DICT_FILE = "dict.utf8.xdb";
	public static final String DICT_DIR_NAME = "dict";
	public boolean needsReload;
	public JNIDividePageCallback dividePageCallback;
	public BookHighLight bookHighLight;
	public boolean fullscreenMode;
	public HighLighter highLighter;
	public BroadcastReceiver receiver;
	public ReadMenu_Bar readMenuBar;
	public String bookId;
	public int pendingChapterIndex;
	public LayoutCore layoutCore;
	public GuideUI guideUI;
	public boolean timeRefreshPending;
	public IdeaManager ideaManager;
	public SystemBarTintManager systemBarTintManager;
	public Activity_BookBrowser_TXT activity;
	public TtsPlaybackController ttsController;
	public WindowReadFontList fontListWindow;
	public boolean hasResumed;
	public int turnPageCount;
	public boolean isReadingStarted;
	public IAdPosManager adPosManager;
	public AbsWindow currentWindow;
	public Dialog currentDialog;
	public boolean isGuideShown;
	public VIPBookToastView vipBookToastView;
	public boolean footClickDisabled;
	public ConfigChanger configChanger;
	public FrameLayout rootLayout;
	public String adId;
	public boolean isMenuOpened;
	public BaseBookReader bookController;
	public boolean footerVisible;
	public Paint mPaint;
	public ChapterMenuController chapterController;
	public long highlightKeyId;
	public String adReadStartKey = "ad_read_start";
	public boolean chapterLoaded = false;
	public boolean isAutoFlip = true;
	public boolean highlightStateDirty = false;

	/**
	 * 通过反射设置 WindowManager.LayoutParams 的 buttonBrightness
	 */
	public static class ButtonBrightnessHelper {
		public static Field buttonBrightnessField;

		/**
		 * The field is looked up once and cached; returns false and leaves the cache null if the
		 * platform lacks it.
		 */
		public static boolean ensureButtonBrightnessField() {
			if (buttonBrightnessField != null) {
				return true;
			}

			try {
				Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
				buttonBrightnessField = layoutParamsClass.getField(
					"buttonBrightness");
				return true;
			} catch (ClassNotFoundException e) {
				LOG.e(e);
			} catch (NoSuchFieldException e) {
				LOG.e(e);
			}
			return false;
		}

		public static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
			// Does nothing until ensureButtonBrightnessField has succeeded, so callers must run
			// that first.
			if (buttonBrightnessField == null) {
				return;
			}
			try {
				buttonBrightnessField.setFloat(params, value);
			} catch (IllegalArgumentException e) {
				LOG.e(e);
			} catch (IllegalAccessException e) {
				LOG.e(e);
			}
		}
	}

	public static VIPBookToastView getVipBookToastView(BookBrowserFragment fragment) {
		return fragment.vipBookToastView;
	}

	public static boolean callCheckReadingState(BookBrowserFragment fragment) {
		return fragment.checkReadingState();
	}

	private void showContentList(boolean readMenu) {
		// The controller is created once, but the status and item listeners below are replaced on
		// every call.
		if (chapterController == null) {
			chapterController = new ChapterMenuController(getActivity());
			chapterController.setIdeaListener(ideaManager);
		}

		ListenerWindowStatus helpListener = new ListenerWindowStatus() {
			@Override
			public void onOpened(int type) {

			}

			@Override
			public void onClosed(int type) {
				BookBrowserFragment.getReadViewModel(BookBrowserFragment.this).refreshIdeaPanel();
				BookBrowserFragment.setTtsController(BookBrowserFragment.this,null);
				if(BookBrowserFragment.isPaidBook(BookBrowserFragment.this)){
					// "0" is used when no book item is available.
					String bookID="0";
					BaseBookReader bookController = BookBrowserFragment.this.bookController;
					if(bookController!=null && bookController.getBookItem()!=null){
						bookID = ""+BookBrowserFragment.this.bookController.getBookItem().mBookID;
					}
					OrderFeeDispatcher.getInstance().dispatchFee(bookID,null);
				}else {
					BookPackDownloader.getInstance().setListener(null);
				}

			}
		};
		chapterController.setWindowStatusListener(helpListener);

		ChapterItemActionListener contentItemListener = new ChapterItemActionListener() {
			@Override
			public void onItemClick(Object item, Object controller, int index) {
				mControl.dissmiss(900000001);
				setContainerVisible(false);

				if (controller instanceof ChapterListAdapter) {
					ChapterItem chapterItem = (ChapterItem) item;
					layoutCore.onGotoChap(chapterItem.getId());
					AutoOrderManager.getInstance().setPayKeys("CLI_bkmu0901","chapList");
					ArrayMap<String,String> args = new ArrayMap<>();
					// Chapter ids are 0-based; the event reports them 1-based, so id 0 is sent as
					// "1".
					args.put("cid",String.valueOf(chapterItem.getId()+1));
					BEvent.event("bkmu0901",args);
				} else if (controller instanceof BookmarkListItem) {
					BookMark bookMark = (BookMark) item;
					layoutCore.onGotoPosition(bookMark.mPositon);
					BEvent.event("bkmarkList");
					BookBrowserFragment.applyTurnPageState(BookBrowserFragment.this,false);
				} else if (controller instanceof BookStateTracker) {
					// Highlights jump to their start position, percent ideas to their end
					// position.
					if (item instanceof BookHighLight) {
						layoutCore.onGotoPosition(((BookHighLight) item).positionS);
					} else {
						layoutCore.onGotoPosition(((PercentIdeaBean) item).positionE);
					}
					BEvent.event("notesList");
				}
				// The dirty flag must be set before the refresh call so the refresh sees it.
				BookBrowserFragment.this.highlightStateDirty=true;
				BookBrowserFragment.refreshHighlightState(BookBrowserFragment.this);
			}

			@Override
			public void onItemLongClick(Object item, Object controller, int index) {
				// Long clicks on the chapter list are ignored; only bookmark and note entries open
				// a menu.
				if (!(controller instanceof ChapterListAdapter)) {
					if (controller instanceof BookmarkListItem) {
						BookBrowserFragment.getReadViewModel(BookBrowserFragment.this).showMarkMenu(getActivity(), item);
					} else if (controller instanceof BookStateTracker) {
						BookBrowserFragment.getReadViewModel(BookBrowserFragment.this).showIdeaMenu(getActivity(), item, index);
					}
				}
			}
		};

		chapterController.setChapListener(contentItemListener);

		RenderConfig renderConfig = configChanger.getRenderConfig();
		// Width and height are passed as 0 when no root layout exists.
		chapterController.showChapterWindow(mControl, bookController, layoutCore, renderConfig,
				rootLayout != null ? rootLayout.getWidth() : 0, rootLayout != null ? rootLayout
				.getHeight() : 0);


	}


	private boolean canShowPageEffect() {

		// Page effects need an opened book, no guide on screen, no auto-scroll, effect mode other
		// than 3 and screen direction 0.
		if (layoutCore == null || !layoutCore.isBookOpened()) {
			return false;
		}
		if (guideUI != null && guideUI.isShowing()) {
			return false;
		}
		boolean isCanShowPageFlip = true;
		if (layoutCore.mIsAutoScrolling
				|| (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3))
			isCanShowPageFlip = false;
		if (!isCanShowPageFlip) {
			return false;
		}


		if ((ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0)) {
			return false;
		}
		return true;
	}


	/**
	 * Returns the flag so the call can be used inside an expression.
	 */
	public static boolean setFooterVisible(BookBrowserFragment fragment, boolean flag) {
		fragment.footerVisible =flag;
		return flag;
	}


	private void saveBookInfoToBundle(Bundle bundle) {
		if (bookController == null) {
			return;
		}

		if (bookController.getBookItem() != null) {
			IdeaDialog.putBookInfo(bundle, String.valueOf(bookController.getBookItem().mBookID), bookController.getBookItem().mName);
		}
	}

	/**
	 * 注册时间与电量广播，刷新页面上的时间和电池信息
	 */
	private void registerTimeBatteryReceiver() {
		// The receiver is created and registered only once. It stays assigned even if registration
		// throws, so later calls do not retry.
		if (receiver == null) {

			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Time and battery go to the static core setter while no layout core exists,
					// otherwise to the layout core.
					if (Intent.ACTION_TIME_TICK.equals(action)) {
						BookBrowserFragment.getCurrentTime(BookBrowserFragment.this).setToNow();
						if (layoutCore == null) {
							core.setInformationTimeStatic(
									BookBrowserFragment.getCurrentTime(BookBrowserFragment.this).format("%H:%M"));
						} else {
							layoutCore.setInformationTimeParam(
									BookBrowserFragment.getCurrentTime(BookBrowserFragment.this).format("%H:%M"));
						}
						if (BookBrowserFragment.getReadViewModel(BookBrowserFragment.this) != null) {
							BookBrowserFragment.getReadViewModel(BookBrowserFragment.this).refreshTimeInfo();
						}
					} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
						// Level is divided by scale to get a 0..1 fraction, e.g. 45 / 100 gives
						// 0.45; a missing scale extra falls back to 100.
						int rawLevel = intent.getIntExtra("level", 0);
						int scale = intent.getIntExtra("scale", 100);
						if (layoutCore == null) {
							core.setInformationPowerStatic((float) rawLevel / scale);
						} else {
							layoutCore.setInformationPowerParam((float) rawLevel / scale);
						}
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_TIME_TICK);
			iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			try {
				// ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered as
				// soon as registration succeeds.
				getActivity().registerReceiver(receiver, iFilter);
			} catch (Throwable e) {
				LOG.e(e);
			}
		}
	}

	public static String getBookIdText(BookBrowserFragment fragment) {
		return fragment.bookId;
	}

	public static void setHighlightNote(BookBrowserFragment fragment, String text, boolean isCompleteNote, String text2, boolean flag, boolean flag2) {
		fragment.applyHighlightNote(text, isCompleteNote,  text2,  flag, flag2);
	}


	public static WindowReadFontList getFontListWindow(BookBrowserFragment fragment) {
		return fragment.fontListWindow;
	}

	public static FragmentPresenter getPresenter(BookBrowserFragment fragment) {
		return fragment.mPresenter;
	}


	private void refreshMultiWindowLayout() {
		// Only acts while a window is showing. If the system bar is set to hidden, it is forced
		// visible here, with the fixed menu head padding outside multi-window mode.
		if (mControl != null && mControl.hasShowWindow()) {
			mControl.resetByMultiWindow(isImmersiveMode());
			mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
			if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && readMenuBar != null) {
				SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
				activity.showSystemStatusBar();
				if (!APP.isInMultiWindowMode) {
					readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
				} else {
					applyBarPadding(readMenuBar);
				}
			}
		}
	}

	/**
	 * 保存高亮的想法，并按笔记类型交给想法管理处理
	 */
	private void applyHighlightNote(String updateSummary, boolean updateRemark, String curSummary, boolean isLock, boolean isSummaryCloud) {
		String curSummary2 = curSummary;
		// Nothing is saved when both the old and new summaries are empty, or when the summary is
		// unchanged and the lock flag already equals updateRemark.
		if (TextUtils.isEmpty(updateSummary) && TextUtils.isEmpty(curSummary2)) {
			return;
		} else if (!TextUtils.isEmpty(updateSummary) && updateSummary.equals(curSummary2) && isLock == updateRemark) {
			return;
		}

		final boolean summaryEmpty = TextUtils.isEmpty(updateSummary);
		if (!summaryEmpty) {
			BEvent.event("ps_note01");
		}
		if (bookHighLight == null) {
			bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(highlightKeyId);
		}
		if (bookHighLight != null && bookHighLight.mIdea != null) {
			// noteType is 1 when updateRemark is true and 2 otherwise; addPercentIdea uses the
			// same mapping.
			bookHighLight.mIdea.noteType = updateRemark ? 1 : 2;
			bookHighLight.unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(bookController.getBookItem()), bookHighLight.positionS, bookHighLight.positionE);
			// A chapterId of 0 marks an idea whose location was never filled in; the chapter index
			// is stored 1-based, so index 4 is saved as 5.
			if (bookHighLight.mIdea.chapterId == 0) {
				// 补齐章节与段落信息
				bookHighLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
				bookHighLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
				bookHighLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
				bookHighLight.mIdea.notesId = bookHighLight.id;
				bookHighLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), bookController.getCurrentChapterIndex() + 1) : layoutCore.getChapterNameCur();
				ideaManager.updateHighlight(bookHighLight);
			}
		}
		bookController.addIdea(bookHighLight, updateSummary);

		// && binds tighter than ||, so this branch runs when the note is not locked, has a summary
		// and is not cloud-marked, or whenever updateRemark is false; every other case only
		// updates the stored highlight.
		if (!isLock && !TextUtils.isEmpty(updateSummary) && !isSummaryCloud || !updateRemark) {
			if (TextUtils.isEmpty(updateSummary)) {
				if (!isSummaryCloud) {
					ideaManager.addHighlight(bookHighLight);
					if (!isLock) {
						ideaManager.syncRemote(bookHighLight, false);
					}
				}
			} else if (!updateRemark) {
				// This reads as (isSummaryCloud && !summaryEmpty) || isLock, and uploadSave
				// receives the negation.
				boolean keepLocal = isSummaryCloud && !summaryEmpty || isLock;
				ideaManager.uploadSave(bookHighLight, !keepLocal, null);
			} else {
				// The flag passed is true only when summaryEmpty and isSummaryCloud are both true
				// or both false.
				ideaManager.uploadSave(bookHighLight, summaryEmpty == isSummaryCloud, null);
				if (!summaryEmpty) {
					ideaManager.syncRemote(bookHighLight, false);
				}
			}
		} else {
			ideaManager.updateHighlight(bookHighLight);
		}
		// The highlight is cleared and the window with id 900000002 is closed on every path past
		// the early returns.
		clearHighLight();
		mControl.dissmiss(900000002);
	}


	/**
	 * 阅读模块内部监听JNIDividePageCallback
	 */
	private final void notifyPageChanged(final int page) {
		// No-op when no page callback is set.
		if (dividePageCallback != null) {
			dividePageCallback.onChange(page);
		}
	}

	public static void triggerRefresh(BookBrowserFragment fragment) {
		fragment.initKeyListener();
	}

	private void initBlackPaint() {
		// The paint is built once and reused on later calls.
		if (null == mPaint) {
			mPaint = new Paint();
			mPaint.setColor(Color.parseColor("#000000"));
			mPaint.setAntiAlias(true);
		}
	}

	public static void triggerLayoutRefresh(BookBrowserFragment fragment) {
		fragment.openSendGiftFragment();
	}

	public static FragmentPresenter getFragmentPresenter(BookBrowserFragment fragment) {
		return fragment.mPresenter;
	}

	public static HighLighter getHighLighter(BookBrowserFragment fragment) {
		return fragment.highLighter;
	}

	/**
	 * 为当前页添加一条按百分比定位的想法
	 */
	private void addPercentIdea(String remark, String summary, boolean updateRemark) {
		PercentIdeaBean bean = new PercentIdeaBean();
		bean.bookId = bookController.getBookItem().mID;
		bean.percent = layoutCore.getPageMaxPercentInChapter();
		// Chapter indexes from layoutCore are 0-based and are stored 1-based.
		bean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
		bean.positionS = layoutCore.getPageMinPosition();
		bean.positionE = layoutCore.getPageMaxPosition();
		bean.style = System.currentTimeMillis();
		bean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), bookController.getCurrentChapterIndex() + 1) : layoutCore.getChapterNameCur();
		bean.remark = remark;
		bean.noteType = !updateRemark ? 2 : 1;
		// The random UUID keeps keys distinct when two ideas share the same percent, e.g. "0.25_"
		// followed by a fresh UUID each time.
		bean.unique = bean.percent + "_" + UUID.randomUUID().toString();
		bean.summary = summary;
		// The idea is uploaded, inserted locally, announced to listeners and then shown in the
		// info bar, in that order.
		ideaManager.uploadSave(bean, false, null);
		IdeaDBHelper.getInstance().insert(bean);
		ideaManager.notifyIdeaAdded(bean);
		layoutCore.onRefreshInfobar();
	}

	public static boolean setFootClickDisabled(BookBrowserFragment fragment, boolean disabled) {
		fragment.footClickDisabled = disabled;
		return disabled;
	}

}
