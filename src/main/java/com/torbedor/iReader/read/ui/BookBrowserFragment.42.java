package com.torbedor.iReader.read.ui;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.LifecycleAdItem;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.ad.pendant.AdManager;
import analytics.AnalyticsTracker;
import app.chm.reader.BaseBookReader;
import zalverel.book.ChapterBookReader;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.color.BackgroundUtil;
import app.freemode.TryUsePrivilegeManager;
import zalverel.idea.IdeaEditDialog;
import zalverel.idea.IdeaManager;
import app.knowledge.KnowledgeEntityHelper;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.ad.PushAdController;
import zalverel.reader.BookStylePanel;
import zalverel.reader.KeyEventHandler;
import app.magazine.PageAdListener;
import zalverel.readtime.ReadTimeTracker;
import zalverel.tts.TtsPlaybackController;
import java.util.List;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

	public IdeaEditDialog actionHelper;
	public boolean copyAllowed;
	public LayoutCore layoutCore;
	public BookStylePanel bookStyleRelation;
	public IReadWidget readWidget;
	public IdeaManager ideaManager;
	public IAdPosManager adPosManager;
	public TtsPlaybackController ttsController;
	public IAdPosManager bottomAdPosManager;
	public boolean skipFooterRefresh;
	public KeyEventHandler keyEventHandler;
	public boolean pageSelected;
	public ReadDuration readDuration;
	public boolean autoAdvanceEnabled;
	public ConfigChanger configChanger;
	public int savedChapterIndex;
	public ChapterRecController adProvider;
	public View.OnKeyListener keyListener;
	public BaseBookReader bookController;
	public boolean hasMagazineAccess;
	public IAdView adView;
	public ReadTimeTracker readTimeTracker;
	public boolean isOpeningBook;
	public IAdPosManager chapterEndAdPosManager;
	public IAdPosManager pageAdPosManager;
	public int adPosition = 0;
	public int pendingChapterIndex = -10;
	public int lastPageId = -10;
	public String insertPageAdKey = "ad_insert_page_new";
	public boolean adShowing = false;
	public boolean chapterCheckEnabled = true;
	/**
	 * Number of page changes still to skip before the ad view is notified.
	 */
	public int displayMode = 2;
	public boolean chapterLoaded = false;
	public int pendingIndex = -1;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyEventHandler != null) {
            if(keyEventHandler.onKeyUp(keyCode, event)){
                return true;
            }
		}
		// keyEventHandler gets the key first. For a volume key taken by keyListener,
		// skipFooterRefresh is cleared 500 ms later.
		if(keyListener != null && keyListener.onKey(null, keyCode, event)){
			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ||keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setSkipFooterRefresh(BookBrowserFragment.this, false);
					}
				}, 500);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public JNIHtmlItem onLoadFeeHtml(int chapterIndex) {
		// With the chapter check off, fee pages are offered only for the current chapter.
		if (!chapterCheckEnabled && bookController.getCurrentChapterIndex() != chapterIndex) {
			return null;
		}
		if (!canShowFeeHtml()) {
			return null;
		}
		if (bookController.skipsFeeHtml()) {
			return null;
		}
		LOG.D("UnlockVideo", "onLoadFeeHtml \u52a0\u8f7d\u7ae0\u8282 , chapId: " + chapterIndex + " , " + bookController.getCurrentChapterIndex());
		// Unlock-by-video comes before the free-ad, pay, privilege and effect-mode checks. An
		// unlockable chapter gets the unlock page even if one of those would suppress the fee
		// page.
		if (mPresenter.canUnlockVideo(chapterIndex, bookController.getPosition())) {
			return mPresenter.getUnlockVideoHtml(String.valueOf(bookController.getBookItem().mBookID), chapterIndex, bookController.getCurrentChapterIndex());
		}
		if (needsFreeAd()) {
			return null;
		}
		// bookController must be a ChapterBookReader once this point is reached, or the cast
		// throws.
		if (!((ChapterBookReader) bookController).needsPay(chapterIndex)) {
			return null;
		}
		if (TryUsePrivilegeManager.hasPrivilege(bookController.getBookItem().mBookID)) {
			return null;
		}
		if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
			return null;
		}
		return mPresenter.getFeeHtml(String.valueOf(bookController.getBookItem().mBookID), chapterIndex, bookController.getCurrentChapterIndex());
	}

	@Override
	public String onLoadInformationIdeaCountEvent(int chapterIndex, float scrolledPixFromTop, int cos, float relativeScrolledPix) {
		// When the two chapter indexes differ, the relative offset is forced to 1.
		if (chapterIndex != cos) {
			relativeScrolledPix = 1;
		}
		int ideaCount = 0;
		// Any failure while counting is logged and reported as "0".
		try {
			ideaCount = ideaManager.countPercentIdeas(chapterIndex + 1, scrolledPixFromTop, relativeScrolledPix);
		} catch (Exception e) {
			LOG.e(e);
		}
		return String.valueOf(ideaCount);
	}

	@Override
	public JNIAdItem onLoadPageAdItem(int chapterIndex, int pageIndex, int start, int end, RectF pageRect, RectF contentRect, int adType, boolean isEnd) {
		// Only a page-end request with pageIndex -1 and start 0 gets an item, and it carries the
		// type but no ad id.
		if (JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_PAGE_END.value == adType && isPageEndAdEnabled() && pageIndex == -1 && start == 0) {
			JNIAdItem item = new JNIAdItem();
			item.adType = adType;
			return item;
		}
		return null;
	}

	@Override
    public JNIAdItem[] onLoadPagePatchAdItem(int chapterIndex, int pageIndex, int eachPageWidth, int cos, boolean headByte, boolean titleStart) {
		rememberViewSize(pageIndex, eachPageWidth);
		final boolean isBookEnd = AdManager.getInstance().isReadingModeBlocked(ttsController, layoutCore, needsFreeAd());
		final Handler handler = getHandler();

		// While displayMode is positive each call only counts it down. From the initial 2, the
		// first two calls skip the ad-view notice and every later call posts one. With no handler,
		// nothing is posted.
		if(displayMode <= 0)
		{
			if(handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						 AdUtil.notifyChapIndex2Ad(getAdView(BookBrowserFragment.this), pageIndex, isPageSelected(BookBrowserFragment.this,chapterIndex), isBookEnd);
					}
				});

		}
		else
			displayMode --;
		
		// The result is ignored; the call is made only for its effect on the page manager.
		if (pageAdPosManager != null) {
			pageAdPosManager.needShowAd(null);
		}

		// A non-empty "param_ad_id" list from the bottom manager becomes the whole result.
		// adProvider, scheduleReport, adPosManager and notifyPageChange are then all skipped for
		// this page.
		if (bottomAdPosManager != null) {
			Bundle bundle = buildPageBundle(chapterIndex, pageIndex, eachPageWidth, cos, headByte, titleStart);
			bundle = bottomAdPosManager.needShowAd(bundle);
			List<Integer> adIdList = bundle == null ? null : bundle.getIntegerArrayList("param_ad_id");
			if (adIdList != null && adIdList.size() > 0) {
				JNIAdItem[] adItems = new JNIAdItem[adIdList.size()];
				for(int i =0 ; i < adIdList.size(); i++ ){
					adItems[i] = new LifecycleAdItem();
					adItems[i].adId = adIdList.get(i);
					adItems[i].adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
				}
				return adItems;
			}
		}

		JNIAdItem[] adItems = null;
		if (!layoutCore.mIsAutoScrolling && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3) {
            // Recommendation items are tried first, and between-page items only if those are null.
            // Neither is asked for while auto-scrolling or in effect mode 3.
            if ((!isBookReady() || isPageAdSuppressed()) && adProvider != null) {
                adItems = adProvider.getRecAdItems(pageIndex, headByte, titleStart, layoutCore.getCatalogCount());
                if (adItems == null) {
                    adItems = adProvider.getAdItemsBetweenPages(pageIndex, headByte, titleStart, layoutCore.getCatalogCount());
                }
            }
        }
		// On a chapter's head page a report is scheduled unless the first provider item has ad
		// type 150994944. A non-null adItems must hold at least one element here.
		if (headByte && adProvider != null) {
			if (adItems == null || AdIdSpec.getAdType(adItems[0].adId) != 150994944) {
				adProvider.scheduleReport(getReadTimeTracker(), getBookId(), pageIndex + 1);
			}
		}

		if (adPosManager != null) {
            String currentChapterName = getCurrentChapterName();
            List<Integer> adIds = AdUtil.adPosNeedShowAd(adPosManager, pageIndex, currentChapterName, eachPageWidth, cos, headByte, titleStart, isTokenExpired(chapterIndex), isBookEnd);
            if (adItems != null) {
				// With no ids from adPosManager, the provider items are returned unchanged.
				if (adIds == null)
					return adItems;

				// Each insert goes to the front, so provider order is reversed: items [a, b] end
				// up as [b', a', ...managed ids]. adIds must be a mutable list.
				for (int i = 0; i < adItems.length; i++) {
					adIds.add(0, AdIdSpec.makeAdIdSpec(adItems[i].adId, 0));
				}
			}
			
			if (adIds != null && adIds.size() > 0) {
				
				// Every merged id is rewrapped as a between-page LifecycleAdItem, whatever type
				// the provider item had.
				JNIAdItem[] adItems2 = new JNIAdItem[adIds.size()];
				for(int i =0 ; i < adIds.size(); i++ ){
					adItems2[i] = new LifecycleAdItem();
					adItems2[i].adId = adIds.get(i);
					adItems2[i].adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
				}
				return adItems2;
			}
		} else {
			// The presenter hears of the page change only when there is no adPosManager.
			mPresenter.notifyPageChange();
		}
		if (adItems != null) {
			return adItems;
		}
		return null;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// A playing video is stopped and the style panel closed before the layout is refreshed for
		// the new window mode.
		if (keyEventHandler != null && keyEventHandler.isVideoShowing()) {
			keyEventHandler.stopPlayback();
		}
		if(bookStyleRelation != null && bookStyleRelation.isShowing()){
            bookStyleRelation.dismiss();
		}
		refreshMultiWindowLayout();
		if(readWidget != null){
            readWidget.onCustomMultiWindowChanged( isInMultiWindowMode);
		}
		if(actionHelper != null && actionHelper.isShowing()){
			actionHelper.onMultiWindowChanged(isInMultiWindowMode);
		}
	}

	@Override
	public void onPageEventChange(int chap, int streamPos, int chapByteSize, int index, int total) {
		adPosition = index;
		
		// The unlock and ad refresh runs only while both pendingChapterIndex and lastPageId still
		// hold their initial -10.
		if (pendingChapterIndex != -10 || lastPageId != -10) {
		} else {
			updateUnlockAndAd();
		}
		
		LOG.D("FirstScreen","\u5f53\u524d\u9875\u5728\u5f53\u524d\u7ae0\u9875\u6570 : " + adPosition);
		// A push ad is requested on every page event, whether or not the refresh ran.
		PushAdController.getInstance().requestPushAd(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
        try {
            // The detailed read event is sent only above 30 units of read time. Each event has its
            // own try, so a failure in the first still lets the second be sent.
            if (readDuration.getFinalReadDuration() > 30) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("book_id", getBookId());
                jsonObject.put("book_name", getBookName());
                // Chapter fields are added only once the book is open in the layout core.
                if (isOpeningBook && layoutCore.isBookOpened()) {
                    jsonObject.put("chapter_id", getCurrentPosition());
                    jsonObject.put("chapter_name", getCurrentChapterName());
                }
                // Brightness is scaled and truncated, e.g. 0.456 gives "45".
                jsonObject.put("machine_bright", String.valueOf((int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100F)));
                jsonObject.put("machine_font", String.valueOf(Util.inToPixel(APP.getAppContext(),
                        ConfigMgr.getInstance().getReadConfig().mFontSize)));
                String fontName = configChanger.getRenderConfig().getFontFamily();
                // A null or empty font family is reported under a fixed label instead.
                if (fontName == null || fontName.equals("")) {
                    jsonObject.put("machine_format", "\u7cfb\u7edf\u9ed8\u8ba4");
                } else {
                    jsonObject.put("machine_format", fontName);
                }
                jsonObject.put("machine_space", ConfigMgr.getInstance().getReadConfig().mUseStyle);
                jsonObject.put("machine_background", BackgroundUtil.getBackgroundName());
                AnalyticsTracker.trackEvent("read_book", jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("book_id", getBookId());
            jsonObject.put("book_name", getBookName());
            jsonObject.put("read_time", String.valueOf(readDuration.getFinalReadDuration() / 1000L));
            AnalyticsTracker.trackEvent("dropout_read_machine", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
		copyAllowed = true;

		autoAdvanceEnabled = false;

		releasePendingTask();
		if (layoutCore != null) {
			layoutCore.onSuspendAutoScroll();
			layoutCore.exitHighlight();
		}
		if (mControl != null)
			mControl.dissmiss(900000003);

		if (bookController != null) {
			bookController.onTouch(0.0F, 0.0F);
		}

		unregisterBroadcastReceiver();
		refreshBottomBar();

        if (ttsController != null && ttsController.isStatus(TTSStatus.Play))
            BEvent.event("bkmu1304");

		// Reading time is paused before readDuration.event(false) is called.
		readDuration.pause();
		if (actionHelper != null && actionHelper.isShowing()) {
			actionHelper.pauseEditor();
		}
		KnowledgeEntityHelper.getInstance().saveEntities();
        readDuration.event(false);

        // The exit and plugin message 3 are sent only when TTS has no player.
        if (ttsController == null || !ttsController.hasPlayer()) {
            if (readTimeTracker != null) {
                readTimeTracker.onExit();
            }
            if (mPresenter != null) {
                mPresenter.sendPluginMessage(3, null);
            }
        }

		// Current-page between-page ads are sorted by ad type. 50331648 goes to chapter end,
		// 67108864 to bottom, and any other to adPosManager. The last match of each kind wins, and
		// 0 means none was found.
		int adIdBookBottom = 0;
		int adIdBookEnd = 0;
		int adIdIdea = 0;
        if (layoutCore.getCurtPageAdList() != null && layoutCore.getCurtPageAdList().length > 0) {
            JNIAdItem[] item = layoutCore.getCurtPageAdList();
            for (JNIAdItem i : item) {
                if (i.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                    if (AdIdSpec.getAdType(i.adId) == 50331648) {
                        adIdBookEnd = i.adId;
                    } else if (AdIdSpec.getAdType(i.adId) == 67108864) {
                        adIdBookBottom = i.adId;
                    } else
                        adIdIdea = i.adId;
                }
            }
        }

        AdUtil.notifyAdPause(chapterEndAdPosManager, adIdBookEnd);
        AdUtil.notifyAdPause(adPosManager, adIdIdea);
        AdUtil.notifyAdPause(bottomAdPosManager, adIdBookBottom);
        AdUtil.notifyAdPause(adView);
	}
}
