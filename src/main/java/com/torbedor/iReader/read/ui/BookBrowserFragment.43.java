package com.torbedor.iReader.read.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFontList;

import zalverel.account.AccountSession;
import zalverel.action.ActionHelper;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.db.IDBManager;
import app.velvalor.DownloadRestoreManager;
import zalverel.fee.BookPayManager;
import zalverel.guide.BookPackInfo;
import zalverel.guide.GuideCallback;
import zalverel.guide.GuideWindow;
import zalverel.history.HistoryManager;
import app.payment2.AutoOrderManager;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import zalverel.serialbook.SerialBookRecommender;
import zalverel.tts.TtsController;
import app.check.OpenBookFailUploader;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> 
		implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, GuideCallback, JNIChapterGraphKeywordCallback {

	public static final long ONE_MINUTE_MS = 60000L;
	public static boolean isFirstLaunch;
	public static final String TAG_DICT = "dict";
	public boolean isMenuShown;
	public BookHighLight bookHighLight;
	public WindowBase currentWindow;
	public ActionHelper actionHelper;
	public ReadMenu_Bar readMenuBar;
	public boolean needReload;
	public String bookId;
	public boolean copyAllowed;
	public LayoutCore layoutCore;
	public WindowBase currentWindow2;
	public boolean exitSaved;
	public boolean isLoaded;
	public String bookDetailTag;
	public AbsWindow activeWindow2;
	public float touchY;
	public AbsWindow window;
	public BookView bookView;
	public BookPackInfo chapterPackInfo;
	public IAdPosManager adPosManager;
	public Activity_BookBrowser_TXT activity;
	public GuideWindow guideWindow;
	public TtsController ttsController;
	public WindowReadFontList fontListWindow;
	public boolean isFirstOpen;
	public WindowCustomBackgroundTheme backgroundThemeWindow;
	public IAdPosManager adPosManager2;
	public AbsWindow currentWindow3;
	public ReadDuration readDuration;
	public String extraInfo;
	public ChapterRecController adProvider;
	public BaseBookReader bookController;
	public SerialBookRecommender adDialog;
	public AbsWindow activeWindow3;
	public boolean adShowing;
	public IAdView adView2;
	public boolean pageVisible;
	public AccountSession accountSession;
	public IAdPosManager adPosManager3;
	public int adPosition = 0;
	public int lastPageIndex = -10;
	public String readStartAdKey = "ad_read_start";
	public String insertPageAdKey = "ad_insert_page_new";
	public int startIndex = -1;
	public int endIndex = -1;
	public Time time = new Time();
	public MotionEvent downEvent = null;
	public MotionEvent lastEvent = null;
	public String bookType = "";
	public boolean hasHighLightState = false;
	public int chapterIndex = -1;
	public int pageIndex = -1;
	public int savedPosition = Integer.MIN_VALUE;

	@Override
	public void onResume() {
		super.onResume();
		// A fragment that is already finishing skips all resume work, so nothing below runs on the
		// way out.
		if (isFinishing()) {
			return;
		}
		
		copyAllowed = false;//重置复制文字的标志

		syncAutoOrder();
		initDictPlugins();
		if (checkExternalStorageBook()) {
			return;
		}


		// Preface ads are loaded only on first launch, when no ad is showing (a negative
		// adPosition counts as showing) and the ad proxy reports hot-boot preface ads enabled.
		if (BookBrowserFragment.isFirstLaunch) {
			boolean isAdShow = (adPosition < 0);
			LOG.D("FirstScreen", "是否正在展示广告 : " + isAdShow);
			if (!isAdShow) {
				AdProxy ad = ProxyFactory.createProxy(AdProxy.class);
				if(ad != null && ad.isReadPrefaceHotBootOpen()) {
					loadAdItems();
				}
			}
		}

		if(HistoryManager.getInstance().isHistoryActive()){
			adShowing = false;
			// An invalid history record deletes the book and closes the reader. The history is
			// cleared only after finish() so the record stays readable until then.
			if(!HistoryManager.getInstance().isHistoryValid()){
				BaseBookReader.deleteBook2(bookController.getBookItem());
				finish();

				HistoryManager.getInstance().clearHistory();
				return;
			}
		}


		if (AutoOrderManager.getInstance().isDirty()) {
			exitSaved = true;
			if (AutoOrderManager.getInstance().hasPendingAutoOrder()) {
				if (bookController.getBookItem() != null) {
					bookController.getBookItem().mAutoOrder = 1;
				}
			}

			boolean isPay = AutoOrderManager.getInstance().hasPayQuery();
			String tempCp = AutoOrderManager.getInstance().getCurrentCpId();

			// With a pending highlight state, the current download is cancelled and the chapter
			// reopened. The error log is cleared first so it holds only this attempt, and it
			// records the same chapter value passed to openChapter.
			if (hasHighLightState) {
				AutoOrderManager.getInstance().cancelCurrentDownload();
				
				OpenBookFailUploader.getInstance().clearErrorLog();
				OpenBookFailUploader.getInstance().appendError("chapFee" + ",onResume" + ","
						+ "bookId=" + bookController.getBookItem().mBookID + ",chapter=" + -9527);
				openChapter(bookController.getBookItem().mBookID, -9527);

				
			} else {
				if (isPay) {
					// The order result is written onto the book item only when the resource type
					// is not 1 or its file matches the current cp id. This is the complement of
					// the check below that refreshes the guide list instead of finishing.
					if (bookController.getBookItem().mResourceType != 1
							|| bookController.getBookItem().mFile.equals(tempCp)) {
						bookController.getBookItem().mDownStatus = 3;
						bookController.getBookItem().mDownUrl = AutoOrderManager.getInstance().getCurrentOrderId();
					}
				}

				AutoOrderManager.getInstance().saveIfDirty();
			}

			if (isPay) {
				if (bookController.getBookItem().mResourceType == 1
						&& !bookController.getBookItem().mFile.equals(tempCp)) {
					if (guideWindow != null) {
						guideWindow.refreshList();
					}
				} else if (!hasHighLightState) {
					finish();
					return;
				}
			}
			// The highlight state lasts for one resume only.
			hasHighLightState = false;
		}else if (DownloadRestoreManager.getInstance().getRestoring()) {
			adShowing = false;
			DownloadRestoreManager.getInstance().setRestoring(false);
			finish();
			return;
		}
		if (BookPayManager.getInstance().isFeePending()) {
			exitSaved = true;

			BookPayManager.getInstance().setFeePending(false);
		}
		
		
		refreshPageState();
		updateSystemBarForMenu();
		
		registerTimeBatteryReceiver();

		restoreScreenTimeout();

		bookView.setEnabled(true);

		hideNavigationBarIfNeeded();
		activity.setBrightnessToConfig();

		if (guideWindow != null)
			guideWindow.refreshList();
		if (guideWindow != null) {
			if (guideWindow.orderText != null)
				guideWindow.orderText.setEnabled(true);
		}

		if (layoutCore != null) {
			if (mControl != null && !mControl.isShowing(900000001)) {
				layoutCore.onResumeAutoScroll();
			}
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && chapterPackInfo != null){
			if (!getHandler().hasMessages(910038)) {
				if (bookView != null && bookView.getTranslationY() != 0) {
					chapterPackInfo.setPanelState(1);
				}
			}
		}

		// 未在播放语音时统计阅读时长
		if(ttsController == null || !ttsController.hasPlayer()) {
			String tmpId = TextUtils.isEmpty(bookId) ? String.valueOf(bookController.getBookItem().mBookID) : bookId;
			readDuration.setBookId(tmpId).setBookType(bookType).setBookSrc(bookController.getBookItem().mBookSrc).setMoreJson(bookDetailTag);
			readDuration.start();
		}
		
		// This runs only on the first resume after opening and also drops the saved chapter index.
		if (isFirstOpen) {
			resumeDrmChapter();
			isFirstOpen = false;
			chapterIndex = -1;
		}
		
		checkSerialNotify();
				
		if(actionHelper != null && actionHelper.isShowing()){
			actionHelper.resumeEditor();
		}
		
		if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }

		if(BookBrowserFeePresenter.commandCooldown){
			// The flag is cleared before posting so each cooldown triggers one download. The
			// chapter index is read when the runnable fires 1000 ms later, not at resume time.
			BookBrowserFeePresenter.commandCooldown = false;
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					downloadChapter(bookController.getCurrentChapterIndex());
				}
			},1000);
		}

		IDBManager.getInstance().saveReadTimeToMongo();
		if(!needsFreeAd()){
			// Failures while reloading the patch item and relaying out are swallowed so the rest
			// of resume still runs.
			try {
				layoutCore.reloadChapterPatchItem(false);
				relayoutBookView();
				onLegacyEventDeprecated();
			} catch (Exception e) {
			}
		}

		if(adDialog != null && layoutCore != null){
			boolean isFetching = adDialog.isFetching();
			boolean isTemp = layoutCore.isTempChapterCur();
			if(isFetching && isTemp) {
				// The fetching flag is cleared before the reload so the reload is not repeated on
				// the next resume.
				adDialog.setFetching(false);
				adDialog.reloadChapter();
			}
		}

		if(ttsController == null || !ttsController.hasPlayer()) {
			if (accountSession != null) {
				accountSession.onResume();
			}
		}
		
		
		int thirdAdId = 0;
		int firstId = 0;
		int otherId = 0;
		int secondId = 0;
		// 按广告类型取出当前页的页间广告 id
		if(layoutCore.getCurtPageAdList() != null && layoutCore.getCurtPageAdList().length > 0) {
			for(JNIAdItem jniAdItem : layoutCore.getCurtPageAdList()) {
				if(jniAdItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value){
					if(AdIdSpec.getAdType(jniAdItem.adId) == 50331648) {
						firstId = jniAdItem.adId;
					} else if(AdIdSpec.getAdType(jniAdItem.adId) == 67108864) {
						secondId = jniAdItem.adId;
					} else if(AdIdSpec.getAdType(jniAdItem.adId) == 150994944) {
						thirdAdId = jniAdItem.adId;
					} else {
						otherId = jniAdItem.adId;
					}
				}
			}
		}

		LOG.E("JTY", "onResume");
		AdUtil.notifyAdResume(adPosManager3, firstId, new Callback() {
			@Override
			public void onReply(Bundle bundle, Object... os) {
				BookBrowserFragment.dispatchBundle(BookBrowserFragment.this, bundle, os);
			}
		});
		AdUtil.notifyAdResume(adPosManager, otherId, new Callback() {
			@Override
			public void onReply(Bundle bundle, Object... os) {
				BookBrowserFragment.dispatchBundle(BookBrowserFragment.this, bundle, os);
			}
		});
		AdUtil.notifyAdResume(adPosManager2, secondId, new Callback() {
			@Override
			public void onReply(Bundle bundle, Object... os) {
				BookBrowserFragment.dispatchBundle(BookBrowserFragment.this, bundle, os);
			}
		});
		AdUtil.notifyAdResume(adView2);

		// The chapter provider is resumed only when the current page carries an ad of the third
		// type.
		if (adProvider != null && thirdAdId != 0) {
			adProvider.onResume();
		}

		setKeyTouchEnabled(true);

		if (readMenuBar != null && readMenuBar.isShown()) {
			readMenuBar.onResume();
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			setupOnStart();
			initHighLighter();
		}catch (Throwable t){
			// Any failure while setting up on start, including an Error, closes the hosting
			// activity instead of leaving a half-initialised reader.
			getActivity().finish();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	public boolean isBookIdZero(){
		// The ID is compared as a string, so only the exact text "0" matches.
		return "0".equals(getBookIdOrDefault());
	}
	
	public ArrayList<View> getBottomViews(){
		ArrayList<View> views = new ArrayList<View>();
		if (readMenuBar != null && readMenuBar.getBottomView()!=null) {
			views.add(readMenuBar.getBottomView());
		}
        if(currentWindow!=null&&currentWindow.getBottomView()!=null){
        	views.add(currentWindow.getBottomView());
        }
        if(window!=null&&window.getBottomView()!=null){
        	views.add(window.getBottomView());
        }
        if (activeWindow3 != null && activeWindow3.getBottomView() != null){
			views.add(activeWindow3.getBottomView());
		}
		if (backgroundThemeWindow != null && backgroundThemeWindow.getBottomView() != null){
			views.add(backgroundThemeWindow.getBottomView());
		}
		if (activeWindow2 != null && activeWindow2.getBottomView() != null){
			views.add(activeWindow2.getBottomView());
		}
		if (currentWindow3 != null && currentWindow3.getBottomView() != null){
			views.add(currentWindow3.getBottomView());
		}
		if (currentWindow2 != null && currentWindow2.getBottomView() != null){
			views.add(currentWindow2.getBottomView());
		}
		if (fontListWindow != null && fontListWindow.getBottomView() != null){
			views.add(fontListWindow.getBottomView());
		}

		// Callers get null rather than an empty list when no window has a bottom view.
		if(views.size()<=0)return null;
		return views;
	}
}
