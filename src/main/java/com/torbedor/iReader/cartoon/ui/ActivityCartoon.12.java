package com.torbedor.iReader.cartoon.ui;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowCartoonRead;

import zalverel.audio.AudioController;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonBookData;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.CartoonReadController;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.PageAdapter;
import zalverel.cartoon2.PageDataSource;
import zalverel.cartoon2.SimpleCallback;
import app.util2.CartoonConfig;
import app.quavinix.CartoonDownloadManager;
import zalverel.pageloader.PageLoader;
import app.payment2.AutoOrderManager;
import java.util.List;
import java.util.Observable;

public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback,
		CartoonSaleView.SaleListener
{
	public static final int MODE_SINGLE = 1;
	public static final int MODE_LIST = 2;
	public static final int MODE_GALLERY = 3;
	public static final int VIEW_TYPE_CARTOON = 1;
	public static final int VIEW_TYPE_LIST = 2;
	public static final long PAGE_LOAD_TIMEOUT_MS = 90000L;
	public ReadDuration readDuration;
	public CartoonBookData bookData;
	public PageLoader helper;
	public PageAdapter listAdapter;
	public CartoonPagerAdaper pagerAdapter;
	public CartoonPageView pageView;
	public CartoonPageView pageView2;
	public WindowCartoonRead cartoonReadWindow;
	public ZyEditorView editorView;
	public NightShadowFrameLayout nightShadowLayout;
	public Runnable delayedTask;
	public boolean chapterLoaded;
	public CartoonReadController readController;
	public boolean isFloatReady;
	public boolean isFloatShowing;
	public View brightnessView;
	public boolean pendingLoad = true;
	public String bookId;
	public String netTypeName;
	public AudioController audioController;
	public boolean buyInProgress;
	public OrientationEventListener orientationListener;
	public CartoonBookController.BookPayInfo currentChapter;
	public ChangeNotifier changeNotifier = new ChangeNotifier();
	public boolean autoPlayPaused = false;
	public boolean autoPlayStopped = false;

	/**
	 * Restores system brightness, clears pay keys and flushes read time before the page loader is
	 * deactivated and unbound from both adapters.
	 */
	@Override
	public void onDestroy()
	{
		setBrightnessToSystem();
		AutoOrderManager.getInstance().clearPayKeys();
		dealWithRefreshReadTime();
		helper.setActive(false);
		helper.unbind(listAdapter, pagerAdapter);
		orientationListener = null;
		// delayedTask is posted on the application-wide handler, so it must be removed here or it
		// would still run after this activity is gone.
		if (delayedTask != null)
		{
			IreaderApplication.getInstance().getHandler().removeCallbacks(delayedTask);
		}
		hideFloatMessage();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While a window is shown the key is left unhandled, and no page turn happens.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (mControl.hasShowWindow())
			{
				return false;
			}
			// volume keys turn pages only when enabled and there is content
			PageDataSource adapter = currentAdapter();
			if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && adapter != null && adapter.getSize() > 0)
			{
				scrollToNext();
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (mControl.hasShowWindow())
			{
				return false;
			}
			PageDataSource adapter = currentAdapter();
			if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && adapter != null && adapter.getSize() > 0)
			{
				scrollToCurrentPage();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU){
			initCartoonMenu();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (mControl.hasShowWindow())
			{
				return super.onKeyUp(keyCode, event);
			}
			// consume the key release that belongs to a handled page turn
			PageDataSource adapter = currentAdapter();
			if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && adapter != null && adapter.getSize() > 0)
			{
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (mControl.hasShowWindow())
			{
				return super.onKeyUp(keyCode, event);
			}
			PageDataSource adapter = currentAdapter();
			if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && adapter != null && adapter.getSize() > 0)
			{
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setCurrAcvitity();

		Bundle bundle = intent.getExtras();
		// Without extras there is no book to open, so the activity closes.
		if (bundle == null)
		{
			finish();
			return;
		}

		String bookId = bundle.getString("cartoonId");
		// Bundle.getInt returns 0 when a key is absent, so missing ids open at chapter 0 and page
		// 0.
		int chapterId = bundle.getInt("paintId");
		int pageId = bundle.getInt("pageId");

		AutoOrderManager.getInstance().notifySessionChanged();
		openBook(bookId, chapterId, pageId);
	}

	@Override
	public void onPause()
	{
		// Observers hear false before the rest of the pause work runs.
		changeNotifier.notifyObservers(false);
		super.onPause();
		unregisterNetworkReceiver();
		cancelPendingRefresh();
		if (bookData != null)
		{
			bookData.saveState();
		}
		editorView.onPause();
		helper.setActive(false);
		if (orientationListener != null)
		{
			orientationListener.disable();
		}
		readDuration.pause();
		helper.setPaused(true);
		if (audioController != null)
		{
			audioController.onExit();
		}
	}

	@Override
	public void onResume()
	{
		applyInfoLayout();
		changeNotifier.notifyObservers(true);
		super.onResume();
		netTypeName = CartoonBookHelper.getNetTypeName();
		showOfflineHint();
		registerTimeReceiver();
		initScreenOffTimeout();
		updateSystemBar();
		hideNavigationBarIfIdle();
		// Set before syncAutoOrder runs, whenever the auto-order state is dirty.
		if (AutoOrderManager.getInstance().isDirty())
		{
			chapterLoaded = true;
		}
		syncAutoOrder();
		lockOrientationBySensor();
		setBrightnessToConfig();
		CartoonHeadResult headResult = CartoonHelper.getHeadResult();
		// The head result is applied once and then cleared, so a later resume does not apply it
		// again.
		if (headResult != null)
		{
			applyHeadResult(headResult);
			CartoonHelper.setHeadResult(null);
		}
		// Null entries are skipped, only the entry for the current chapter and page is applied,
		// and the list is cleared whether or not one matched.
		List<CartoonDownloadResult> refreshChaps = CartoonHelper.getDownloadResults();
		if (refreshChaps != null && refreshChaps.size() > 0)
		{
			// only the page currently being read needs refreshing
			for (CartoonDownloadResult paint : refreshChaps)
			{
				if (paint == null)
				{
					continue;
				}
				if (paint.mPaintId == bookData.getCurrentChapterIndex() && paint.mPageId == bookData.getCurrentPageIndex())
				{
					onPaintDownloaded(paint);
					break;
				}
			}
			CartoonHelper.clearDownloadResults();
		}
		if (isFloatReady)
		{
			autoPlayPaused = false;
			autoPlayStopped = false;
			resetFloatState();
			isFloatReady = false;
		}
		// onPause and onStop call readDuration unconditionally; creating it here is what keeps it
		// non-null, since every pause follows a resume.
		if (readDuration == null)
		{
			readDuration = ReadDuration.create();
		}
		readDuration.setReadType("read").setBookId(bookData.getBookId()).setBookSrc(bookData.getBookSrc()).setBookType("epub");
		readDuration.start();
		editorView.onResume();
		bookData.loadUpdateNotifyState();
		helper.setActive(true);
		// Sensor rotation is enabled only when auto-rotate is configured and the screen is not
		// portrait.
		if (orientationListener != null && CartoonConfig.autoRotate && !isScreenPortrait())
		{
			orientationListener.enable();
		}
		// With the top info bar off, the brightness view is detached from its parent; with it on
		// and the float showing, the book is reloaded when bookId is set.
		if (!ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar)
		{
			if (brightnessView == null)
			{
				return;
			}
			if (brightnessView.getParent() != null)
			{
				((ViewGroup) brightnessView.getParent()).removeView(brightnessView);
			}
		}
		else if (isFloatShowing)
		{
			if (!TextUtils.isEmpty(bookId))
			{
				loadBook(bookId);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		readDuration.event(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			refreshSystemBar();
		}
		// State is saved on every focus loss, not only in onPause.
		if (bookData != null && !hasFocus)
		{
			bookData.saveState();
		}
	}

	@Override
	public void onDownloadResult(CartoonDownloadResult result)
	{
		// The download count is refreshed only while mControl reports this id as showing and both
		// the read window and book data exist.
		if (mControl.isShowing(900000000))
		{
			if (cartoonReadWindow != null && bookData != null)
				cartoonReadWindow.changeDownloadNum(CartoonDownloadManager.getInstance().getPageCount(bookData.getBookId()));

		}
	}

	public int getStatusBarHeight(Context context)
	{
		int statusBarHeight = 0;
		// getIdentifier returns 0 when the resource is missing, and the height then stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * True only when a chapter is set and its title, desc and url are all non-empty.
	 */
	public boolean hasPayInfo()
	{
		CartoonBookController.BookPayInfo currentChapter = this.currentChapter;
		return currentChapter != null && !TextUtils.isEmpty(currentChapter.title)
				&& !TextUtils.isEmpty(this.currentChapter.desc) && !TextUtils.isEmpty(this.currentChapter.url);
	}

	private void noOp()
	{
	}

	@Override
	public boolean isEnableGuesture()
	{
		return false;
	}

	@Override
	public boolean isReadingPage()
	{
		return true;
	}

	@Override
	public boolean isSupportTranslucentBar()
	{
		return false;
	}

	@Override
	public void onNightChanged()
	{
	}

	public class ChangeNotifier extends Observable
	{
		@Override
		public void notifyObservers(Object value)
		{
			// Observable only notifies observers after setChanged, so setting it here makes every
			// call reach them, even with a repeated value.
			setChanged();
			super.notifyObservers(value);
		}
	}

	public class PageChangeListener implements CartoonViewPager.OnPageChangeListener
	{
		public PageChangeListener()
		{
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// States 0 and 1 notify true and state 2 notifies false; the raw state is also passed
			// to the page loader.
			switch (state)
			{
				case 0:
					ActivityCartoon.getChangeNotifier(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
					break;
				case 1:
					ActivityCartoon.getChangeNotifier(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
					break;
				case 2:
					ActivityCartoon.getChangeNotifier(ActivityCartoon.this).notifyObservers(Boolean.FALSE);
					break;
			}
			ActivityCartoon.getPageLoader(ActivityCartoon.this).setPageIndex(state);
		}

		@Override
		public void onPageSelected(int position)
		{
			CartoonPaintHead.Page head = ActivityCartoon.getPagerAdapter(ActivityCartoon.this).get(position);
			if (head == null)
			{
				return;
			}
			// Placeholder pages may have no owner; the read position is saved only for real pages,
			// and before reloadChapter runs.
			if (head.owner != null)
			{
				ActivityCartoon.getBookInfo(ActivityCartoon.this).setReadPosition(head.owner.mChapID, head.pageId);
				ActivityCartoon.onPaintHeadSelected(ActivityCartoon.this, head);
				ActivityCartoon.reloadChapter(ActivityCartoon.this);
			}

			// head and tail placeholders trigger loading the neighbouring chapter
			if (head.pageId == Integer.MIN_VALUE)
			{
				// For example, if the adapter holds chapters 4 to 6, the head placeholder loads
				// chapter 3 and the tail placeholder loads chapter 7.
				ActivityCartoon.loadChapter(ActivityCartoon.this, ActivityCartoon.getPagerAdapter(ActivityCartoon.this).getFirstChapterId() - 1, 11);
			}
			else if (head.pageId == Integer.MAX_VALUE)
			{
				ActivityCartoon.loadChapter(ActivityCartoon.this, ActivityCartoon.getPagerAdapter(ActivityCartoon.this).getLastChapterId() + 1, 11);
			}
		}

		@Override
		public void onPageScrolled(int position, float offset, int scrollPos)
		{

		}
	}

	public class ScrollHandler implements CartoonListView.OnScrollListener
	{
		public ScrollHandler()
		{
		}

		@Override
		public void onScroll(AdapterView view, int first, int visible, int total)
		{
			CartoonPageView firstView = (CartoonPageView) view.getChildAt(0);
			int index;
			// For example, with a list 1000 px high and a first child whose bottom is at 400, 400
			// < 500 picks first + 1.
			if (firstView != null && firstView.getBottom() < view.getHeight() / 2)
			{// the first child is mostly scrolled out, so the next item is the current one
				index = first + 1;
			}
			else
			{
				index = first;
			}
			CartoonPaintHead.Page head = (CartoonPaintHead.Page) ActivityCartoon.getCartoonConfig(ActivityCartoon.this).getItem(index);
			// release the danmu of the page two positions back
			if (first - 2 >= 0 && ActivityCartoon.getCartoonConfig(ActivityCartoon.this).getItem(first - 2) != null)
			{
				PageAdapter adapter = ActivityCartoon.getCartoonConfig(ActivityCartoon.this);
				index -= 2;
				if ((CartoonPaintHead.Page) adapter.getItem(index) != null)
				{
					((CartoonPaintHead.Page) ActivityCartoon.getCartoonConfig(ActivityCartoon.this).getItem(index)).releaseDanmu();
				}
			}
			// The position is stored and onPaintHeadSelected called only when chapter or page
			// differs, not on every scroll callback.
			if (head != null && head.owner != null)
			{
				if (ActivityCartoon.getBookInfo(ActivityCartoon.this).chapterIndex != head.owner.mChapID
						|| ActivityCartoon.getBookInfo(ActivityCartoon.this).pageIndex != head.pageId)
				{
					ActivityCartoon.getBookInfo(ActivityCartoon.this).setReadPosition(head.owner.mChapID, head.pageId);
					ActivityCartoon.onPaintHeadSelected(ActivityCartoon.this, head);
				}
			}
			// A page state of 0 resets the page index to -1 on every scroll callback.
			if (ActivityCartoon.getPageLoader(ActivityCartoon.this).getPageState() == 0)
			{
				ActivityCartoon.getPageLoader(ActivityCartoon.this).setPageIndex(-1);
			}
		}

		@Override
		public void onScrollStateChanged(AdapterView view, int state)
		{
			ActivityCartoon.setCurrentIndex(ActivityCartoon.this, state);
			ActivityCartoon.getPageLoader(ActivityCartoon.this).setPageIndex(state);
			switch (state)
			{
				case 0:
					ActivityCartoon.getChangeNotifier(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
					break;
				case 1:
					ActivityCartoon.getChangeNotifier(ActivityCartoon.this).notifyObservers(Boolean.TRUE);
					break;
				case 2:
					ActivityCartoon.getChangeNotifier(ActivityCartoon.this).notifyObservers(Boolean.FALSE);
					return;
			}

			// State 2 has already returned above, so this only filters out state 1; the rest runs
			// on state 0 alone.
			if (state != 0)
			{
				return;
			}
			int first = ActivityCartoon.getListView(ActivityCartoon.this).getFirstVisiblePosition();
			int visible = ActivityCartoon.getListView(ActivityCartoon.this).getChildCount();
			int total = ActivityCartoon.getCartoonConfig(ActivityCartoon.this).getCount();
			int last = first + visible - 1;
			// Read before reloadChapter, so neighbouring chapters are chosen relative to the
			// chapter shown when scrolling stopped.
			int oldChap = ActivityCartoon.getBookInfo(ActivityCartoon.this).getCurrentChapterIndex();
			ActivityCartoon.reloadChapter(ActivityCartoon.this);
			// Both ends of the visible range must lie inside the adapter before getItem is called
			// with them.
			if (first < 0 || first >= total || last < 0 || last >= total)
			{
				return;
			}
			CartoonPaintHead.Page firstHead = (CartoonPaintHead.Page) ActivityCartoon.getCartoonConfig(ActivityCartoon.this).getItem(first);
			CartoonPaintHead.Page lastHead = (CartoonPaintHead.Page) ActivityCartoon.getCartoonConfig(ActivityCartoon.this).getItem(last);
			if (firstHead == null || lastHead == null)
			{
				return;
			}
			ActivityCartoon.getPageLoader(ActivityCartoon.this).setVisibleCount(visible);
			CartoonPageView firstView = (CartoonPageView) view.getChildAt(0);
			int index;
			if (firstView != null && firstView.getBottom() < view.getHeight() / 2)
			{// the first child is mostly scrolled out, so the next item is the current one
				index = first + 1;
			}
			else
			{
				index = first;
			}
			CartoonPaintHead.Page head = (CartoonPaintHead.Page) ActivityCartoon.getCartoonConfig(ActivityCartoon.this).getItem(index);
			if (head != null && head.owner != null)
			{
				ActivityCartoon.onPaintHeadSelected(ActivityCartoon.this, head);
				ActivityCartoon.getBookInfo(ActivityCartoon.this).setReadPosition(head.owner.mChapID, head.pageId);
			}

			// True when the first item has no owner or its pageId equals its owner's page size.
			boolean isAtTail = firstHead.owner == null || firstHead.owner.getPageSize() == firstHead.pageId;
			// A head placeholder at the top loads the previous chapter.
			if (firstHead.pageId == Integer.MIN_VALUE && isAtTail)
			{
				ActivityCartoon.loadChapter(ActivityCartoon.this, oldChap - 1, 11);
			}
			else if (lastHead.pageId == Integer.MAX_VALUE && isAtTail)
			{
				// load the next chapter only once the tail placeholder is actually on screen
				if (view.getChildCount() > 0)
				{
					CartoonPageView bottomView = (CartoonPageView) view.getChildAt(view.getChildCount() - 1);
					if (bottomView != null && bottomView.getTop() < view.getHeight())
					{
						ActivityCartoon.loadChapter(ActivityCartoon.this, oldChap + 1, 11);
					}
				}
				else
				{
					// With no children there is no bottom view to measure, so the next chapter is
					// loaded directly.
					ActivityCartoon.loadChapter(ActivityCartoon.this, oldChap + 1, 11);
				}
			}

		}
	}
}
