package com.torbedor.iReader.cartoon.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadBright;

import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.PageAdapter;
import zalverel.cartoon2.PageDataSource;
import zalverel.cartoon2.SimpleCallback;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.OpenModeDao;
import zalverel.cartoon.OpenModeRecord;
import app.magazine.ImageStateRegistry;
import java.util.List;
import java.util.Observable;

public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback,
		CartoonSaleView.SaleListener {
	public static boolean cartoonEnabled = true;

	public BroadcastReceiver bookReceiver;
	public PageAdapter listAdapter;
	public CartoonPagerAdaper pagerAdapter;
	public RelativeLayout bottomLayout;
	public CartoonListView listView;
	public CartoonInfoView infoView;
	public CartoonViewPager viewPager;
	public boolean barOpened;
	public CartoonBookController bookData;
	public SparseArray<CartoonPaintHead> paintHeads;
	
	public ChangeNotifier changeNotifier = new ChangeNotifier();
	
	public CartoonPageView pageView;
	public int currentPage;
	public int bookPosition;

	public boolean buyInProgress;
	public boolean guideShown;
	public boolean adPending;
	public boolean pendingRefresh;
	public String channelId;
	public View brightnessView;
	public WindowCartoonRead cartoonReadWindow;
	public int chapterIndex = -1;

	public ConfigChanger configChanger;
	public zalverel.readext.ReadExtras.PendantExtra brightnessController;
	public boolean isPaused;
	public boolean finished;
	public long lastActionTime;
	
	public WindowBase window;
	public zalverel.readext.ReadExtras.BuyInfo buyInfo;

	public boolean autoPlayPaused = false; 
	public boolean autoPlayStopped = false; 
	
	// Observable that marks itself changed before every notification
	public class ChangeNotifier extends Observable{
		@Override
		public void notifyObservers(Object data) {
			// Observable ignores notifyObservers unless the changed flag is set, and clears the
			// flag after notifying. Without this, every call after the first would be dropped.
			setChanged();
			super.notifyObservers(data);
		}
	}
	
	private void applyHeadResult(CartoonHeadResult headResult) {
		CartoonPaintHead head;
		if (headResult == null) {
			head = null;
		} else {
			head = headResult.mHead;
		}
		List<CartoonPaintHead.Page> pages;
		// An empty or missing header only refreshes the page state for its paint id, when there is
		// one.
		if (head == null || head.mPages == null || head.mPages.size() <= 0) {
			if (headResult != null && headResult.mHeader != null) {
				refreshPageState(headResult.mHeader.paintId);
			}
		} else {
			PageDataSource adapter = this.currentAdapter();
			// Read mode and orientation are worked out only on the first fill. Later chapters
			// reuse the adapter already chosen.
			if (adapter == null || adapter.getSize() == 0) {
				this.currentPage = head.mOpenType;
				// Strip-style cartoons always use type 0, whatever mReadType says.
				int type = head.isCartoonLine() ? 0 : head.mReadType;
				this.bookPosition = type;
				boolean currentPortrait = CartoonHelper.isPortrait(this.bookPosition);
				this.setScreenOrientation(currentPortrait);
				OpenModeRecord record = OpenModeDao.getInstance().queryOpenType(head.mBookId, currentPortrait);
				if (record != null) {
					if (this.currentPage != head.mOpenType) {
						this.currentPage = head.mOpenType;
						this.chapterIndex = head.mOpenType;
					} else {
						// A saved open-mode record for this book and orientation overrides the
						// defaults taken from the header.
						this.currentPage = record.mode;
						this.chapterIndex = record.openType;
						this.bookPosition = record.flag;
					}
				} else {
					this.chapterIndex = this.currentPage;
				}
				// The adapter is fetched again after switching the content view, because the pager
				// or list choice depends on chapterIndex, bookPosition and orientation, which were
				// just changed.
				this.switchContentView(CartoonHelper.computeReadModeFlags(this.bookPosition, this.chapterIndex, this.isScreenPortrait()));
				// With no record and no open type, fall back to the page mode.
				if (this.chapterIndex == -1) {
					this.chapterIndex = this.currentPage;
				}
				this.reportScreenRotation();
				adapter = this.currentAdapter();
			}
			if (headResult.mHead.isCartoonLine()) {
				this.listView.setDividerHeight(0);
			}
			if (this.pageView.getVisibility() != View.GONE) {
				this.pageView.setVisibility(View.GONE);
			}
			pages = head.mPages;
			// The header is cached by chapter id even when it is not adjacent and its pages are
			// not inserted.
			this.paintHeads.put(head.mChapID, head);
			if (adapter == null) {
				if (headResult != null && headResult.mHeader != null) {
					refreshPageState(headResult.mHeader.paintId);
				}
			} else {
				// Each branch picks a scroll code for scrollPageBy: 2 after the first fill or a
				// plain prepend, 1 while a purchase of fee type nine or eleven is running (jump to
				// the new chapter), 3 after a plain append, and 0 when the chapter is not adjacent
				// and nothing was added.
				int code = 0;
				int size = adapter.getSize();
				int targetChapter;
				int targetPage = 1;
				int pageCount;
				if (size == 0) {
					adapter.resetSentinels();
					if (head.mChapID == 1) {
						adapter.removeHead();
						this.barOpened = true;
					} else {
						code = 1;
					}
					adapter.prependPages(pages);
					targetChapter = this.bookData.getCurrentChapterIndex();
					targetPage = this.bookData.getCurrentPageIndex();
					CartoonPaintHead.Page p = adapter.get(adapter.findPosition(targetChapter, targetPage));
					this.updateReadProgress(p);
					this.setCurrentPage(p);
					// On first fill pageCount carries the head flag. Chapter 1 removes the head
					// sentinel, giving 0. Any later chapter keeps it, giving 1, so the page offset
					// skips that one extra item.
					pageCount = code;
					code = 2;
				} else if (adapter.getFirstChapterId() == head.mChapID + 1) {
					adapter.prependPages(pages);
					if (this.buyInProgress && CartoonBookHelper.isTypeNineOrEleven(headResult.mFeeType)) {
						targetChapter = head.mChapID;
						pageCount = pages.size();
						code = 1;
					} else {
						targetChapter = this.bookData.getCurrentChapterIndex();
						targetPage = this.bookData.getCurrentPageIndex();
						pageCount = pages.size();
						code = 2;
					}
				} else {
					// Only a chapter directly before or after the loaded range is inserted. For
					// example, with chapters 4 to 6 loaded, chapter 3 is prepended, chapter 7 is
					// appended, and chapter 9 is dropped with all targets left at 0.
					if (adapter.getLastChapterId() + 1 != head.mChapID) {
						targetChapter = 0;
						pageCount = 0;
						targetPage = 0;
					} else {
						adapter.appendPages(pages);
						if (this.buyInProgress && CartoonBookHelper.isTypeNineOrEleven(headResult.mFeeType)) {
							targetChapter = head.mChapID;
							pageCount = pages.size();
							code = 1;
						} else {
							code = 3;
							targetChapter = this.bookData.getCurrentChapterIndex();
							targetPage = this.bookData.getCurrentPageIndex();
							pageCount = pages.size();
						}
					}
				}
				this.scrollPageBy(code, targetChapter, targetPage, pageCount);
			}
		}
		// The offline hint runs on every result, including empty or null ones.
		this.showOfflineHint();
	}

	private void setupReadBright(final WindowReadBright readBright) {
		readBright.isImmersive = this.isEnableImmersive();
		readBright.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onClosed(int arg0) {
				// Closing the window hides the navigation bar again.
				SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
			}

			@Override
			public void onOpened(int arg0) {
				
			}
		});
		
		boolean enabled = false;
		float brightness = 0.0f;
		if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			enabled = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
			brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
		} else {
			enabled = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
			brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
		}
		// Config stores brightness as 0 to 1, while the slider uses 0 to 100. For example, 0.35
		// starts the slider at 35.
		readBright.init(100, 10, (int) (brightness * 100), 1, enabled);

		if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			ConfigMgr.getInstance().getGeneralConfig()
					.changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
		} else {
			TaskMgr.getInstance().addFeatureTask(9);
		}

		
		readBright.setListenerBright(new ListenerBright() {
			@Override
			public void onChangeBright(float progress) {
				// Night mode keeps its own brightness and auto switch, separate from day mode.
				if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).neightBrightnessTo(progress / 100);
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).enableNeightAutoBrightness(false);
					readBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
				} else {
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).brightnessTo(progress / 100);
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).enableAutoBrightness(false);
					readBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
				}
				
				// Dragging the slider always turns automatic brightness off, then applies the
				// config value.
				readBright.setEnableSysBright(false);
				setBrightnessToConfig();
				setBrightnessChanged(ActivityCartoon.this, true);
			}

			@Override
			public void onSwitchNight(boolean isNight) {
				
			}
			
			@Override
			public void onSwitchSys(boolean isAuto) {
				if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).enableNeightAutoBrightness(isAuto);
				} else {
					ActivityCartoon.getConfigChanger(ActivityCartoon.this).enableAutoBrightness(isAuto);
				}
				
                if (isAuto) {
                    setBrightnessToSystem();
                }else{
                    setBrightnessToConfig();
                }
			}
		});
		
		readBright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
				// "tg" logs the state being switched to, so it is the inverse of the current flag.
				arrayMap.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
				arrayMap.put("bid", getBookInfo(ActivityCartoon.this).getBookId());
				BEvent.event("eyeProtec_open", arrayMap);
				
				Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
				// This branch reads the flag after the change call, so the icon matches the new
				// state.
				if(ConfigMgr.getInstance().getReadConfig().mProtectEyes){
					TaskMgr.getInstance().addFeatureTask(4);				
					readBright.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
				}else{
					readBright.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#999999");
				}
			}
		});
		readBright.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				getControlMpg(ActivityCartoon.this).dissmiss(readBright.getId());
                Intent intent = new Intent(ActivityCartoon.this, ActivitySettingProtectEyes.class);
                APP.startActivity(intent);
                Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
                // Returning false leaves the long press unconsumed, so the view may still deliver
                // a click after it.
                return false;
			}
		});
		
	}
	
	/**
	 * Uses the pager adapter when paged reading is allowed for the current chapter, position and
	 * orientation, otherwise the list adapter.
	 */
	private PageDataSource currentAdapter() {
		if (CartoonHelper.isReadModeAllowed(chapterIndex, bookPosition, isScreenPortrait())) {
			return this.pagerAdapter;
		} else {
			return this.listAdapter;
		}
	}

	/**
	 * The book's auto order is changed only when the registry holds a flag for this book. A true
	 * flag maps to 1, a false flag to 0.
	 */
	private void saveAutoOrder() {
		if (bookData != null) {
			BookItem book = bookData.getBookItem();
			if (book != null && ImageStateRegistry.getInstance().hasFlag(book.mBookID)) {
				book.mAutoOrder = ImageStateRegistry.getInstance().getFlag(book.mBookID) ? 1 : 0;
			}
		}
	}

	public static zalverel.readext.ReadExtras.BuyInfo setListener(ActivityCartoon cartoon, zalverel.readext.ReadExtras.BuyInfo info) {
		cartoon.buyInfo = info;
		return info;
	}

	public static WindowControl getControlWindow(ActivityCartoon cartoon) {
		return cartoon.mControl;
	}

	public static CartoonInfoView getInfoView(ActivityCartoon cartoon) {
		return cartoon.infoView;
	}

	public static boolean isLandscape(ActivityCartoon cartoon) {
		return cartoon.adPending;
	}

	public static boolean isGuideShown(ActivityCartoon cartoon) {
		return cartoon.guideShown;
	}

	private void syncAutoOrder() {
		if (bookData != null && bookData.getBookItem() != null) {
			int bookId = bookData.getBookItem().mBookID;
			if (ImageStateRegistry.getInstance().hasFlag(bookId)) {
				if (ImageStateRegistry.getInstance().getFlag(bookId)) {
					setAutoOrder(1);
				} else {
					setAutoOrder(0);
				}
			}
		}
	}

	public static WindowControl getWindowControl(ActivityCartoon cartoon) {
		return cartoon.mControl;
	}

	public static void refreshCartoon(ActivityCartoon cartoon) {
		cartoon.showReadMenu();
	}

	private void attachMessageView(Activity container, BookBrowserProxy proxy) {
		this.brightnessView = proxy.getMessageView(container, getHandler());
		if (this.brightnessView == null) return;
		// A view that already has a parent cannot be added again, so an attached message view is
		// left where it is.
		if (this.brightnessView.getParent() != null) return;
		this.brightnessView.clearAnimation();
		if (this.bottomLayout != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			// Pinned to the right, above the danmu info line, with a 5 dp gap.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ABOVE, R.id.tv_cartoon_bottom_danmu_info);
			params.bottomMargin = Util.dipToPixel2(5);
			this.bottomLayout.addView(this.brightnessView, params);
			this.bottomLayout.requestLayout();
		}
	}
	
	private void openSettingsDelayed() {
		// The settings screen opens after a 200 ms delay rather than immediately.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				applySystemBarWorkaround();
				BEvent.event("moreSetup");
				Intent intent = new Intent(ActivityCartoon.this, ActivityReaderSetting.class);
				intent.putExtra("setting_type", "cartoon");
				ActivityCartoon.this.startActivity(intent);
				Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
			}
		}, 200);
	}

	public static WindowBase setWindow(ActivityCartoon cartoon, WindowBase base) {
		cartoon.window = base;
		return base;
	}

	public static WindowCartoonRead getCartoonReadWindow(ActivityCartoon cartoon) {
		return cartoon.cartoonReadWindow;
	}

	private void onReadOver(boolean showToast) {
		// Pausing and the toast happen on every call, but the tail is removed only once, guarded
		// by finished.
		this.isPaused = true;
		if (showToast) {
			APP.showToast(R.string.cartoon_read_over);
		}
		if (this.finished) return;
		PageDataSource adapter = this.currentAdapter();
		if (adapter != null) {
			adapter.removeTail();
			if (CartoonHelper.isReadModeAllowed(this.chapterIndex, this.bookPosition, this.isScreenPortrait())) {
				int currentItem = this.viewPager.getCurrentPosition();
				// Removing the tail can shrink the adapter below the current item, so the item is
				// clamped to the last index.
				if (currentItem >= adapter.getSize()) {
					currentItem = adapter.getSize() - 1;
				}
				this.pagerAdapter.notifyDataSetChanged();
				this.viewPager.setCurrentItem(currentItem);
			} else {
				int firstVisible = this.listView.getFirstVisiblePosition();
				if (firstVisible >= adapter.getSize()) {
					firstVisible = adapter.getSize();
				}
				this.listAdapter.notifyDataSetChanged();
			}
		}
		this.finished = true;
	}

	private void scrollToNext() {
		if (CartoonHelper.isReadModeAllowed(this.chapterIndex, this.bookPosition, this.isScreenPortrait())) {
			if (this.viewPager != null) {
				this.viewPager.flipPage();
			}
		} else {
			if (this.listView != null) {
				// List mode advances by half the list height rather than a full screen.
				this.listView.scrollByDistance(-this.listView.getHeight() / 2, 200);
			}
		}
	}

	public static void requestFloatMessage(ActivityCartoon cartoon) {
		cartoon.scheduleFloatMessage();
	}

	public static WindowCartoonRead setCartoonReadWindow(ActivityCartoon cartoon, WindowCartoonRead read) {
		cartoon.cartoonReadWindow = read;
		return read;
	}

	public static boolean setAdPending(ActivityCartoon cartoon, boolean pending) {
		cartoon.adPending = pending;
		return pending;
	}

	public static void onDestroyCleanup(ActivityCartoon cartoon) {
		cartoon.openReportWindow();
	}
}
