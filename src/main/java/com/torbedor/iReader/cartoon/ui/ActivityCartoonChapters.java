/*
 * Shows one cartoon's chapter list and its bookmarks as two pages of a tabbed pager, with a
 * toolbar item that flips the chapter order. onCreate reads the cartoon id, name and reading
 * chapter from the intent, builds both pages, then starts a ChapterListLoader. The loader's
 * callback posts the parsed chapters through APP.sendMessage, and handleMessage hands them to
 * onPaintsLoaded, which fills the list or shows a retry prompt. Bookmarks come from DBAdapter
 * under the book's row id. Deleting one or clearing all queues cloud sync keys before the database
 * rows go, and download results redraw only the matching visible chapter row and the download
 * badge.
 */
package com.torbedor.iReader.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.ChapterListLoader;
import zalverel.cartoon.ListCallback;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.BookMarkAdapter;
import zalverel.cartoon2.ChapterAdapter;
import zalverel.cloud.CloudBookUtils;
import zalverel.cloud.CloudManager;
import app.quavinix.CartoonDownloadManager;
import app.quavinix.PaintHeadCache;
import app.payment2.AutoOrderManager;
import analytics.EventTracker;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityCartoonChapters extends BaseDownloadActivity {
	public FrameLayout chapterPage;
	public ZYViewPager viewPager;
	public SlidingTabStrip tabStrip;
	public ListView chapterListView;
	public ChapterAdapter chapterAdapter;
	public FrameLayout bookmarkContainer;
	public ListView bookmarkListView;
	public ArrayList<View> pageViews;
	public ChapterPagerAdapter pagerAdapter;
	public View loadingView;
	public String cartoonId;
	public String bookName;
	/**
	 * Paint id of the chapter being read, taken from the intent; onPaintsLoaded looks for it to
	 * pick the row to scroll to, and the chapter adapter is built with it.
	 */
	public int readingChapterId;
	public List<BookMark> bookMarks;
	public BookMarkAdapter bookmarkAdapter;
	public View headerView;
	public FrameLayout downloadIconContainer;
	public UIPointFrameLayout downloadPointView;
	public int marginPx;
	/**
	 * Index of the selected pager page: 0 is chapters, 1 is bookmarks. onDownloadResult only
	 * redraws rows while it is 0.
	 */
	public int currentPage;
	public int spareInt;

	/**
	 * Serves a fixed list of prebuilt page views: each page is added to and removed from the
	 * container rather than inflated per position, and the view itself is the page key.
	 */
	public class ChapterPagerAdapter extends PagerAdapter {
		public List<View> views;

		public void changeDataAndNotifyChanged(List<View> views) {
			this.views = views;
			notifyDataSetChanged();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removal is skipped for positions past the current list, for example after
			// changeDataAndNotifyChanged has supplied a shorter list.
			if (position < views.size()) {
				container.removeView(views.get(position));
			}
		}

		@Override
		public int getCount() {
			// Before the first changeDataAndNotifyChanged the list is null, so the pager reports
			// zero pages.
			return views == null ? 0 : views.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			// Only the first two positions get titles; any other position gets an empty string.
			switch (position) {
			case 0:
				title = getResources().getString(R.string.read_chap);
				break;
			case 1:
				title = getResources().getString(R.string.read_mark);
				break;
			}
			return title;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returning the view as the key object lets isViewFromObject match by identity.
			View v = views.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private void readIntentArgs(Intent intent) {
		// A missing intent or missing extras leaves the fields as they were; an absent
		// readingChapterId key reads as 0, Bundle.getInt's default.
		Bundle bundle = intent == null ? null : intent.getExtras();
		if (bundle != null) {
			cartoonId = bundle.getString("cartoonId");
			bookName = bundle.getString("bookName");
			readingChapterId = bundle.getInt("readingChapterId");
		}
	}

	@SuppressLint({ "InflateParams", "RtlHardcoded" })
	private void initChapterViews() {
		// Needs readIntentArgs to have run first: the chapter adapter takes readingChapterId, and
		// the bookmark query parses cartoonId, which throws if it is null or not numeric.
		pagerAdapter = new ChapterPagerAdapter();
		pageViews = new ArrayList<View>();
		chapterPage = new FrameLayout(getApplicationContext());
		chapterListView = new ListView(getApplicationContext());
		LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
		loadingView = layoutInflater.inflate(R.layout.loading_anim_layout, null);
		chapterListView.setCacheColorHint(0);
		chapterListView.setSelector(new ColorDrawable(0));
		chapterListView.setCacheColorHint(0);
		chapterListView.setSelector(new ColorDrawable(0));
		chapterListView.setVerticalScrollBarEnabled(false);
		chapterListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
		chapterListView.setDividerHeight(1);
		chapterListView.setVerticalScrollBarEnabled(false);
		chapterListView.setHorizontalScrollBarEnabled(false);
		chapterListView.setScrollingCacheEnabled(false);
		chapterListView.setFadingEdgeLength(0);
		chapterListView.setScrollbarFadingEnabled(false);
		chapterListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped chapter opens from its own cartoon and paint ids, and finish closes
				// this list so the reader is shown.
				CartoonPaint cp = chapterAdapter.getItem(position);

				CartoonBookHelper.openCartoonNoFlags(Integer.parseInt(cp.mCartoonId), cp.mPaintId, 1);
				AutoOrderManager.getInstance().setPayKeys("CLI_chapter_click", "chapList");
				finish();
			}
		});
		chapterAdapter = new ChapterAdapter(getApplicationContext(), readingChapterId);
		chapterListView.setAdapter(chapterAdapter);

		downloadIconContainer = (FrameLayout) View.inflate(getApplicationContext(), R.layout.cartoon_chapter_download_icon, null);
		downloadPointView = (UIPointFrameLayout) downloadIconContainer.findViewById(R.id.point_down_num);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		downloadIconContainer.setLayoutParams(frameParams);
		downloadIconContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CartoonBookHelper.showSelectionsFragment(cartoonId, "", 0);
				BEvent.event("dwnMenu_click");
			}
		});
		// Stays hidden until onPaintsLoaded receives a non-empty chapter list.
		downloadIconContainer.setVisibility(View.GONE);
		chapterPage.addView(chapterListView);
		chapterPage.addView(downloadIconContainer);
		// Added last so it draws above the list and the download icon in the FrameLayout.
		chapterPage.addView(loadingView);
		pageViews.add(chapterPage);

		// Bookmarks are stored under the book's database row id, not the cartoon id. With no book
		// row there are no bookmarks, and the empty placeholder is shown.
		BookItem bookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
		bookMarks = bookItem == null ? null : DBAdapter.getInstance().queryBookMarksA(bookItem.mID);
		bookmarkContainer = new FrameLayout(getApplicationContext());
		if (bookMarks != null && bookMarks.size() > 0) {
			bookmarkListView = new ListView(getApplicationContext());
			bookmarkListView.setCacheColorHint(0);
			bookmarkListView.setSelector(new ColorDrawable(0));
			bookmarkListView.setVerticalScrollBarEnabled(false);
			bookmarkListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
			bookmarkListView.setDividerHeight(1);
			bookmarkListView.setVerticalScrollBarEnabled(false);
			bookmarkListView.setHorizontalScrollBarEnabled(false);
			bookmarkListView.setScrollingCacheEnabled(false);
			bookmarkListView.setFadingEdgeLength(0);
			bookmarkListView.setScrollbarFadingEnabled(false);
			bookmarkListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The bookmark comes from the row view's tag rather than from the position, so
					// a row without a tag does nothing.
					BookMark bkMark = (BookMark) view.getTag(R.id.tag_key);

					if (bkMark != null) {
						// The stored position string is split into the two ints that
						// openCartoonNoFlags takes after the cartoon id.
						int[] parsed = CartoonBookHelper.parseOpenPosition(bkMark.mPositon);
						CartoonBookHelper.openCartoonNoFlags(Integer.parseInt(cartoonId), parsed[0], parsed[1]);

						finish();
					}
				}
			});
			bookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					BookMark bookMark = (BookMark) view.getTag(R.id.tag_key);

					if (bookMark != null) {
						showBookmarkMenu(bookMark);
					}
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					return true;
				}
			});

			bookmarkAdapter = new BookMarkAdapter(getApplicationContext(), cartoonId);
			bookmarkListView.setAdapter(bookmarkAdapter);
			bookmarkAdapter.setBookMarks(bookMarks);
			bookmarkContainer.addView(bookmarkListView);
		} else {
			// In this branch bookmarkListView and bookmarkAdapter are left null.
			showEmptyBookmarks();
		}
		pageViews.add(bookmarkContainer);
		// The pager sees both pages only from this call on.
		pagerAdapter.changeDataAndNotifyChanged(pageViews);
	}

	/**
	 * Must run after initChapterViews, because it attaches pagerAdapter, which that method
	 * creates.
	 */
	private void setupPager() {
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {
			@Override
			public void onTabClick(int tabId) {
				viewPager.setCurrentItem(tabId);
			}
		});
		tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Stored so that onDownloadResult and the sort menu know which page is showing.
				currentPage = position;
				updateSortMenu(currentPage);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: views are looked up, intent args read, pages built, the pager wired and
		// the spinner shown before the loader starts, since its results reach onPaintsLoaded
		// through handleMessage.
		setContentView(R.layout.cartoon_chapter_layout);
		headerView = findViewById(R.id.ll_header);
		headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

		tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_cartoon_chapter_tab);
		viewPager = (ZYViewPager) findViewById(R.id.cart_down_view_pager);

		marginPx = Util.dipToPixel2(getApplicationContext(), 15);
		readIntentArgs(getIntent());

		initChapterViews();
		setupPager();
		showLoading();
		ChapterListLoader loader = new ChapterListLoader(new ChapterListLoader.ListRequest(true, false, cartoonId));
		loader.setCallback(downloadListener);
		loader.start();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readIntentArgs(intent);
		// Moves the highlight in the list already loaded instead of reloading chapters.
		chapterAdapter.setSelectedPaintId(readingChapterId);
		chapterAdapter.notifyDataSetChanged();
		chapterListView.setSelectionFromTop(readingChapterId, chapterListView.getMeasuredHeight() / 3);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows and the download badge on return, since downloads may have progressed while
		// away.
		chapterAdapter.notifyDataSetChanged();
		if (downloadPointView != null) {
			downloadPointView.setPoint(CartoonDownloadManager.getInstance().getPageCount(cartoonId));
		}
	}

	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
		// The loading state shows only the progress bar; showLoadError swaps this to the error
		// container.
		loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.GONE);
		loadingView.findViewById(R.id.material_progressbar).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	private void showLoadError() {
		loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
		loadingView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);

		ImageView viewImage = (ImageView) loadingView.findViewById(R.id.loading_anim_image);
		TextView viewText = (TextView) loadingView.findViewById(R.id.loading_anim_txt);
		viewImage.setVisibility(View.VISIBLE);
		viewImage.setImageResource(R.drawable.cartoon_chapter_error_prompt);
		String tip = getResources().getString(R.string.cartoon_chapter_load_error);
		SpannableStringBuilder ssb = new SpannableStringBuilder(tip);
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#e8554d"));
		// Colours the text after the first comma. For "abc,def" indexOf gives 3, so the span runs
		// from 4 to 7 and covers "def". With no comma indexOf gives -1, so the span starts at 0
		// and covers the whole tip.
		ssb.setSpan(fcs, tip.indexOf(',') + 1, tip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		viewText.setText(ssb);
		viewText.setVisibility(View.VISIBLE);
		// Tapping the error text retries with a fresh loader and the same callback.
		viewText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				ChapterListLoader loader = new ChapterListLoader(new ChapterListLoader.ListRequest(true, false, cartoonId));
				loader.setCallback(downloadListener);
				loader.start();
			}
		});
		loadingView.setVisibility(View.VISIBLE);
	}

	private void onPaintsLoaded(ParserPaints paints) {
		hideLoading();
		// The title changes only when the parser supplies a name; otherwise the intent's bookName
		// set in assembleToolbar stays.
		if (paints != null && paints.mCartoonName != null) {
			mToolbar.setTitle(StringUtils.removeTitleMarks(paints.mCartoonName));
		}
		List<CartoonPaint> list = paints == null ? null : paints.getPaints();
		if (list != null && list.size() > 0) {
			// A true sort flag means the reverse of the loader's order. onToolMenuItemClick
			// reverses the same list when the flag flips, so the stored flag and the shown order
			// stay in step.
			if (CartoonHelper.isChapterSorted(cartoonId)) {
				Collections.reverse(list);
			}
			chapterAdapter.setChapters(list);

			int position = 0;
			// Finds the reading chapter by paint id. With no match, position stays 0 and the first
			// row is used.
			for (int i = 0, len = list.size(); i < len; i++) {
				if (readingChapterId == list.get(i).mPaintId) {
					position = i;
					break;
				}
			}
			if (position < 0) {
				position = 0;
			}

			// Places that row a third of the list's measured height from the top, e.g. a 900 px
			// list gives a 300 px offset.
			chapterListView.setSelectionFromTop(position, chapterListView.getMeasuredHeight() / 3);

			downloadIconContainer.setVisibility(View.VISIBLE);
			downloadPointView.setPoint(CartoonDownloadManager.getInstance().getPageCount(cartoonId));
		} else {
			// A null result and an empty chapter list both lead to the error prompt with retry.
			showLoadError();
		}
	}

	/**
	 * Results are passed on as app messages rather than applied to views here. Events 4 and 2 also
	 * load PaintHeadCache for this cartoon. Event 1 posts a message that handleMessage marks
	 * handled without touching views, and other event values are ignored.
	 */
	public ListCallback downloadListener = new ListCallback() {

		@Override
		public void onResult(int event, ParserPaints paints, String msg) {
			switch (event) {
			case 4:
				PaintHeadCache.getInstance().load(cartoonId);
				APP.sendMessage(910008, paints);
				break;
			case 2:
				PaintHeadCache.getInstance().load(cartoonId);
				APP.sendMessage(910009, paints);
				break;

			case 1:
				APP.sendMessage(910010, paints);
				break;
			}
		}
	};

	/**
	 * Inflates a new placeholder on each call and replaces the container's contents, so repeated
	 * calls do not stack views.
	 */
	private void showEmptyBookmarks() {
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View noMarksView = inflater.inflate(R.layout.loading_anim_layout, null);
		View loading = noMarksView.findViewById(R.id.material_progressbar);
		loading.setVisibility(View.GONE);
		View container = noMarksView.findViewById(R.id.layout_loading_container);
		container.setVisibility(View.VISIBLE);

		ImageView viewImage = (ImageView) noMarksView.findViewById(R.id.loading_anim_image);
		TextView viewText = (TextView) noMarksView.findViewById(R.id.loading_anim_txt);
		viewImage.setImageResource(R.drawable.bookmarks_empty_icon);
		viewText.setText(R.string.tip_book_no_mark);
		bookmarkContainer.removeAllViews();
		bookmarkContainer.addView(noMarksView);
	}

	@Override
	public void onThemeChanged(boolean changed) {
		super.onThemeChanged(changed);
		headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
	}

	@Override
	public void assembleToolbar() {
		// The sort item's label is chosen from the stored flag, so it shows the current state when
		// the toolbar is built.
		mToolbar.setTitle(StringUtils.removeTitleMarks(bookName));
		boolean sorted = CartoonHelper.isChapterSorted(cartoonId);
		String sortTitle = sorted ? APP.getString(R.string.cartoon_chapter_sort) : APP.getString(R.string.cartoon_chapter_sort_r);
		mToolbar.inflateMenu(R.menu.menu_cartoon_chap);
		MenuItem item = mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id);
		item.setTitle(sortTitle);
	}

	@Override
	public boolean onToolMenuItemClick(MenuItem item) {
		// The order flips only when chapters are loaded. It flips the stored flag, swaps the
		// label, reverses the adapter's list in place and sets it back. It returns true either
		// way, so the click is always consumed.
		List cts = chapterAdapter == null ? null : chapterAdapter.getChapters();
		if (cts != null && cts.size() > 0) {
			boolean isCurrentSorted = CartoonHelper.isChapterSorted(cartoonId);
			CartoonHelper.setChapterSort(cartoonId, !isCurrentSorted);
			if (isCurrentSorted) {
				item.setTitle(R.string.cartoon_chapter_sort_r);
			} else {
				item.setTitle(R.string.cartoon_chapter_sort);
			}
			EventTracker.clickBlockEvent("read_note", "阅读页目录想法", cartoonId, "order", "正倒序", "catalog", "目录", null);
			if (cts != null && cts.size() > 0) {
				Collections.reverse(chapterAdapter.getChapters());
				chapterAdapter.setChapters(chapterAdapter.getChapters());
			}
		}
		return true;
	}

	/**
	 * The chapters page shows and enables the sort item. Any other page hides and disables it, so
	 * the order cannot be flipped while bookmarks are showing.
	 */
	public void updateSortMenu(int currentPage) {
		Menu menu = mToolbar.getMenu();
		final MenuItem item = menu.findItem(R.id.menu_cartoon_sort_id);
		if (currentPage == 0) {
			item.setVisible(true);
			item.setEnabled(true);
			//动画显示
			TranslateAnimation show = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
			show.setDuration(300);
			show.setFillAfter(true);
			// Sends a tracking event each time the chapters page is selected.
			EventTracker.clickBlockEvent("read_note", "阅读页目录想法", cartoonId, "catalog", "目录", "catalog", "目录", null);

		} else {
			//动画隐藏
			TranslateAnimation hidden = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
			hidden.setDuration(300);
			hidden.setFillAfter(true);
			hidden.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					item.setVisible(false);
				}
			});
			// Disabled and hidden at once, so the item cannot be tapped on the bookmarks page.
			item.setEnabled(false);
			item.setVisible(false);
			BEvent.event("bookmark_view");
		}
	}

	public void showBookmarkMenu(final BookMark mark) {
		if (mark == null) {
			return;
		}
		// A LinkedHashMap keeps delete before clear in the dialog; keys 1 and 2 match the ids
		// switched on below.
		Map<Integer, String> itemsIcon = new LinkedHashMap<Integer, String>();
		itemsIcon.put(1, APP.getResources().getString(R.string.mark_delete));
		itemsIcon.put(2, APP.getResources().getString(R.string.mark_clear));

		mListDialogHelper = new ListDialogHelper(this, itemsIcon);
		OnZYItemClickListener listener = new OnZYItemClickListener() {

			@Override
			public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
				mListDialogHelper.updateView(position);
				switch ((int) id) {
				case 1:
					// The cloud key is queued from the mark's position before its row is deleted.
					// The marks are then queried again, and an empty result brings up the
					// placeholder before the adapter is updated.
					pushBookmark(cartoonId, mark);
					DBAdapter.getInstance().deleteBookMark(mark.mID);
					BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
					bookMarks = DBAdapter.getInstance().queryBookMarksA(book.mID);
					if (bookMarks == null || bookMarks.size() < 1) {
						showEmptyBookmarks();
					}
					bookmarkAdapter.setBookMarks(bookMarks);

					break;
				case 2:
					// Clearing all marks goes through a confirmation dialog instead of acting at
					// once.
					showClearConfirm(APP.getString(R.string.tanks_tip_all_delete_mark));
					break;
				}
			}
		};
		mListDialogHelper.buildDialogSys(this, listener).show();
	}

	private void showClearConfirm(String message) {
		IDefaultFooterListener listener = new IDefaultFooterListener() {

			@Override
			public void onEvent(int id, Object parameter) {
				switch (id) {
				case AlertDialogController.EVENT_RIGHT:
					// uploadBookMarks queues cloud keys for every mark and returns the book's row
					// id, or 0 when there is no book. Every mark under that id is then deleted;
					// the placeholder appears only when the delete reports success, but the
					// adapter is refreshed either way.
					long bookID = uploadBookMarks(cartoonId);

					boolean delete = DBAdapter.getInstance().deleteBookMarkByBookId(bookID);
					if (delete) {
						if (bookMarks != null)
							bookMarks.clear();
						showEmptyBookmarks();
					}
					bookmarkAdapter.setBookMarks(bookMarks);
					break;
				}
			}
		};
		// Only the right-hand button acts; any other button id falls through the switch and does
		// nothing.
		APP.showDialog_custom(APP.getString(R.string.mark_clear), message, R.array.alert_btn_d, listener, true, null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		switch (msg.what) {
		case 910008:
		// Both ids rebuild the list and then fall through into 910010, so all three message ids
		// set result to true.
		case 910009: {
			ParserPaints paints = msg.obj == null ? null : (ParserPaints) msg.obj;
			onPaintsLoaded(paints);
		}
		case 910010: {
			result = true;
		}
			break;
		}
		// Messages not handled here go to the superclass.
		return result == true || super.handleMessage(msg);
	}

	/**
	 * A blank id skips the sync. Otherwise one pair key is built from the cartoon id and the
	 * mark's position and queued under type 1 without the enabled check that uploadBookMarks uses.
	 */
	private void pushBookmark(String cartoonId, BookMark mark) {
		if (StringUtils.isBlank(cartoonId)) {
			return;
		}
		String p = CloudBookUtils.buildPairKey(cartoonId, mark.mPositon);
		ArrayList<String> adds = new ArrayList<String>();
		adds.add(p);
		CloudManager.getInstance().queueIdsUnconditional(1, cartoonId, adds);
	}

	@Override
	public void onDownloadResult(CartoonDownloadResult dr) {
		// Only the rows currently laid out are scanned. A row matches on both paint id and cartoon
		// id, only the first match is rebound, and the badge below is updated even when no row
		// matched.
		if (dr != null && currentPage == 0) {
			int childCount = chapterListView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = chapterListView.getChildAt(i);
				CartoonPaint tag = (CartoonPaint) child.getTag(R.id.tag_key);
				if (dr.mPaintId == tag.mPaintId && tag.mCartoonId.equals(dr.mCartoonId)) {
					chapterAdapter.bindChapterView(child, tag, dr.mDOWNLOAD_INFO);
					break;
				}
			}
		}
		if (downloadPointView != null) {
			downloadPointView.setPoint(CartoonDownloadManager.getInstance().getPageCount(cartoonId));
		}
	}

	/**
	 * Returns 0 for a blank id or a missing book row. Otherwise it builds a pair key per stored
	 * mark, queues them only if cloud sync is enabled, and returns the book's row id for the
	 * caller's delete.
	 */
	private long uploadBookMarks(String bookId) {
		if (StringUtils.isBlank(bookId)) {
			return 0;
		}
		BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
		if (book == null) {
			return 0;
		}
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<BookMark> allMarks = DBAdapter.getInstance().queryBookMarksA(book.mID);
		int count = allMarks == null ? 0 : allMarks.size();
		for (int i = 0; i < count; i++) {
			String p = CloudBookUtils.buildPairKey(bookId, allMarks.get(i).mPositon);
			ids.add(p);
		}
		CloudManager.getInstance().queueIdsIfEnabled(bookId, 1, ids);
		return book.mID;
	}
}
