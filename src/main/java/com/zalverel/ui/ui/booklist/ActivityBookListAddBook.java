/*
 * Lets the user add books from their cloud shelf to one book list, whose id comes from the
 * launching intent. The shelf is fetched page by page into cloudBooks and shown through an inline
 * adapter. Tapping a row toggles its id in selectedBookIds and adjusts bookCount, which is capped
 * at 300. Selections are sent with CloudBookListManager.addBooks from the toolbar submit or from
 * finish, where saveOnFinish and sourceType decide whether closing waits for the result. A launch
 * with source 1 instead returns the tapped book as an activity result, and an empty first page
 * switches to the search panel.
 */
package com.zalverel.ui.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import navigation.BookListNavigator;

import repository.CloudBookRepository;

import model.CloudBookItem;
import model.CloudBookPageListener;

import download.DownloadTaskManager;

import service.CloudBookListManager;
import service.CloudBookListManager.ResultCallback;

import util.StringUtils;
import util.BitmapUtil;

import theme.ThemeApplier;

public class ActivityBookListAddBook extends ActivityBase {
   public static final String EXTRA_BOOK_LIST_ID = "BOOK_LIST_ID";
   public static final String EXTRA_BOOK_LIST_NAME = "BOOK_LIST_NAME";
   public static final String EXTRA_BOOK_LIST_BOOK_COUNT = "BOOK_LIST_BOOK_COUNT";
   public static final String EXTRA_FROM_SOURCE = "FROM_SOURCE";
   public static final String EXTRA_BOOK_NAME = "bookName";
   public static final String EXTRA_BOOK_ID = "bookId";
   public static final String EXTRA_BUNDLE = "bundle";
   public static final String EXTRA_COVER_URL = "coverUrl";
   public static final String EXTRA_BOOK_AUTHOR = "bookAuthor";
   /**
    * Values of the FROM_SOURCE extra, read into sourceType. 1 is pick mode. 2 and 3 pick the
    * result code set on submit and make finish close without waiting. -1 is the default when the
    * extra is absent.
    */
   public static final int SOURCE_PICK = 1;
   public static final int SOURCE_SEARCH = 2;
   public static final int SOURCE_SHELF = 3;
   public static final int DEFAULT_SOURCE = -1;
   public BookListSearchBookFrameLayout searchView;
   public View cloudView;
   public ListView bookListView;
   public LinearLayout footerView;
   public LinearLayout reConnectionButton;
   public View emptyView;
   public TextView rightTitleView;
   public int bookListId;
   public String bookListName;
   public PlayTrendsView loadingIndicator;
   /**
    * Set while a next-page request is running so the scroll listener does not start a second one;
    * both load callbacks clear it.
    */
   public boolean loadingMore;
   /**
    * Starts at the list's book count from the intent and goes up or down with each tap toggle; a
    * new selection is refused once it reaches 300.
    */
   public int bookCount;
   /**
    * True only after an empty cloud shelf made the search panel the main view; back then closes
    * the screen instead of returning to the list.
    */
   public boolean searchShown;
   /**
    * Set by back navigation and by a successful submit. When true, finish for a default-source
    * launch waits for the add-books result before closing.
    */
   public boolean saveOnFinish;
   public BaseAdapter adapter;
   /**
    * Next cloud-shelf page to request. onCreate sets it to 1, and it goes up by one after each
    * page is applied.
    */
   public int pageIndex;
   public ArrayList<CloudBookItem> cloudBooks;
   /**
    * Ids chosen for the book list, kept free of duplicates by addSelectedBookId; the wrapper's
    * result runnables clear it after a commit.
    */
   public ArrayList<String> selectedBookIds;
   public View.OnClickListener footerClickListener;
   public int sourceType;

   public ActivityBookListAddBook() {
      this.bookListName = "";
      this.loadingMore = false;
      this.searchShown = false;
      this.saveOnFinish = false;
      this.cloudBooks = new ArrayList();
      this.selectedBookIds = new ArrayList();
      // Only the footer's retry button gets this listener, and tapping it requests the page at
      // pageIndex again.
      this.footerClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (view == ActivityBookListAddBook.this.reConnectionButton) {
               ActivityBookListAddBook.this.loadCloudBooks();
            }

         }
      };
      this.sourceType = -1;
   }

   /**
    * Makes the search panel the main view when the cloud shelf is empty and raises the keyboard on
    * the search input. Setting searchShown makes back close the screen.
    */
   private void showSearchView() {
      this.searchShown = true;
      this.cloudView.setVisibility(View.GONE);
      this.bookListView.setVisibility(View.GONE);
      this.emptyView.setVisibility(View.VISIBLE);
      this.searchView.setVisibility(View.VISIBLE);
      UiUtil.requestVirtualKeyboard(this, this.searchView.getSearchInput());
   }

   public void selectBook(String bookId) {
      this.addSelectedBookId(bookId);
   }

   /**
    * Linear scan that returns as soon as an equal id is found, so an id already present is not
    * added again; reaching the end appends it.
    */
   private void addSelectedBookId(String bookId) {
      Iterator iterator = this.selectedBookIds.iterator();

      String selectedId;
      do {
         if (!iterator.hasNext()) {
            this.selectedBookIds.add(bookId);
            return;
         }

         selectedId = (String)iterator.next();
      } while(!bookId.equals(selectedId));

   }

   /**
    * Sends any selections with no callback and closes at once with a slide transition, without
    * waiting for the request. The wrapper's runnables then clear selectedBookIds on their own.
    */
   private void closeWithTransition() {
      this.commitSelectedBooks((ResultCallback)null);
      super.finish();
      Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
   }

   /**
    * Copies the selected ids into an array, shows a progress dialog and passes them to addBooks,
    * with a wrapper that routes the result back to callback on the main thread. With no selections
    * nothing is sent, and callback, if given, gets success synchronously, so finish can close at
    * once.
    */
   private void commitSelectedBooks(final ResultCallback callback) {
      final ArrayList bookIds = this.selectedBookIds;
      if (bookIds != null && bookIds.size() != 0) {
         String[] idArray = new String[bookIds.size()];
         int index = 0;

         String bookId;
         for(Iterator iterator = bookIds.iterator(); iterator.hasNext(); idArray[index++] = bookId) {
            bookId = (String)iterator.next();
         }

         APP.showProgressDialog(this.getResources().getString(R.string.bksh_dialog_processing));
         CloudBookListManager.getInstance().addBooks(this.bookListId, idArray, new ActivityBookListAddBook$AddBookResultCallback(this, callback));
      } else if (callback != null) {
         callback.onAddBookSuccess();
      }

   }

   @SuppressLint({"InflateParams"})
   private void addReConnectionFooter() {
      // The footer is added once; later calls keep the existing one.
      if (this.bookListView.getFooterViewsCount() <= 0) {

          // Inflated without a parent. The same footer is then reused by showLoadingFooter and
          // showRetryFooter, which switch between its spinner and retry button.
          footerView = (LinearLayout)LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.cloud_note_book_footer, (ViewGroup)null);
         this.reConnectionButton = (LinearLayout)this.footerView.findViewById(R.id.reConnection);
         this.bookListView.addFooterView(this.footerView);
         this.reConnectionButton.setOnClickListener(this.footerClickListener);
      }
   }

   /**
    * Builds the cloud-shelf list. It attaches the footer, installs the adapter and the row-click
    * toggle, clears cloudBooks and requests the page at pageIndex. It then adds the scroll
    * listener that loads further pages.
    */
   private void initCloudBookList() {
      this.addReConnectionFooter();
      this.adapter = new BaseAdapter() {
         @Override
         public int getCount() {
            return ActivityBookListAddBook.this.cloudBooks.size();
         }

         @Override
         public Object getItem(int position) {
            // Positions past the end, such as the footer row at index cloudBooks.size(), return
            // null; getView and the click handler then show or toggle nothing.
            return position >= ActivityBookListAddBook.this.cloudBooks.size() ? null : (CloudBookItem)ActivityBookListAddBook.this.cloudBooks.get(position);
         }

         @Override
         public long getItemId(int position) {
            return 0L;
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set on each call, and a reused row's cover
            // drawable is pointed at the new cover instead of being replaced.
            View itemView = convertView;
            if (convertView == null) {
                itemView = LayoutInflater.from(ActivityBookListAddBook.this).inflate(R.layout.book_list__clound_book_item_view, parent, false);
            }

            CloudBookItem item = (CloudBookItem)this.getItem(position);
            if (item == null) {
               return itemView;
            } else {
               View bookRoot = itemView.findViewById(R.id.book_list__clound_book_item_view__book_root);
               bookRoot.setVisibility(View.VISIBLE);
               String bookName = PATH.getBookNameNoQuotation(item.bookName);
               final ImageView coverView = (ImageView)itemView.findViewById(R.id.book_list__clound_book_item_view__book_icon);
               String coverPath = PATH.getCoverDir() + bookName + ".jpg";
               // The channel cover bitmap only supplies the width and height at which cached and
               // downloaded covers are requested.
               Bitmap defaultCover = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.booklist_channel_cover);
               int coverWidth = defaultCover.getWidth();
               int coverHeight = defaultCover.getHeight();
               Bitmap cachedCover = VolleyLoader.getInstance().getCachedBitmap(coverPath, coverWidth, coverHeight);
               DrawableCover drawableCover;
               // A DrawableCover already on a recycled row is reused; otherwise a new one is
               // created with the default bitmap and the item's cover URL.
               if (coverView.getDrawable() != null && coverView.getDrawable() instanceof com.torbedor.iReader.ui.view.DrawableCover) {
                  drawableCover = (DrawableCover)coverView.getDrawable();
               } else {
                  drawableCover = new DrawableCover(ActivityBookListAddBook.this, (Bitmap)null, defaultCover, (Bitmap)null, item.coverUrl);
                  coverView.setImageDrawable(drawableCover);
               }

               // Records which cover this row now expects. The download listener compares each
               // response's cache key with it, so a late result for a book the row no longer shows
               // is dropped.
               drawableCover.mCoverPath = coverPath;
               final DrawableCover targetCover;
               String bookId;
               String coverUrl;
               // On a cache miss, the cover animation is reset and the cover is downloaded from a
               // URL built from bookId. With an empty bookId no request is made and the default
               // bitmap stays.
               if (!BitmapUtil.isValid(cachedCover)) {
                  drawableCover.resetAnim(coverView);
                  bookId = item.bookId;
                  if (!StringUtils.isEmpty(bookId)) {
                     coverUrl = URL.URL_COVER_DOWNLOAD + bookId;
                     coverUrl = URL.appendURLParam(coverUrl);
                     targetCover = drawableCover;
                     VolleyLoader.getInstance().get(coverUrl, drawableCover.mCoverPath, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                           // Ignore responses for a cover the recycled view no longer shows
                           if (error != null && error.mCacheKey.equals(targetCover.mCoverPath)) {
                              // A failed download for the current path swaps in the generic
                              // default cover.
                              Bitmap fallbackCover = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.book_cover_default);
                              targetCover.resetDefaultBitmap(fallbackCover);
                              targetCover.invalidateSelf();
                           }

                        }

                        @Override
                        public void onResponse(ImageContainer container, boolean isImmediate) {
                           // Only a valid bitmap for the row's current cover path is animated in.
                           if (BitmapUtil.isValid(container.mBitmap) && container.mCacheKey.equals(targetCover.mCoverPath)) {
                              targetCover.setCoverAnim(container.mBitmap, coverView);
                              targetCover.invalidateSelf();
                           }

                        }
                     }, coverWidth, coverHeight);
                  }
               } else {
                  // On a cache hit the bitmap is set directly, with no request.
                  drawableCover.setCover(cachedCover);
                  drawableCover.invalidateSelf();
               }

               TextView nameView = (TextView)bookRoot.findViewById(R.id.book_list__clound_book_item_view__book_name);
               nameView.setText(bookName);
               String author = item.author;
               TextView authorView = (TextView)bookRoot.findViewById(R.id.book_list__clound_book_item_view__author);
               authorView.setText(author);
               View addView = itemView.findViewById(R.id.book_list__clound_book_item_view__add);
               View deleteView = itemView.findViewById(R.id.book_list__clound_book_item_view__delete);
               // In pick mode a tap returns the book, so neither the add nor the delete marker is
               // shown.
               if (ActivityBookListAddBook.this.isPickMode()) {
                  addView.setVisibility(View.GONE);
                  deleteView.setVisibility(View.GONE);
               } else {
                  // The add marker gets a red frame with a darker pressed state; the delete marker
                  // gets a plain grey frame.
                  RoundRectDrawable normalFrame = new RoundRectDrawable(0);
                  normalFrame.setFrameColor(Color.rgb(232, 85, 77));
                  normalFrame.setHasFrame(true);
                  RoundRectDrawable pressedFrame = new RoundRectDrawable(0);
                  pressedFrame.setFrameColor(Color.rgb(194, 68, 62));
                  pressedFrame.setHasFrame(true);
                  Drawable addBackground = UiUtil.getPressedStatesDrawable(normalFrame, pressedFrame);
                  addView.setBackgroundDrawable(addBackground);
                  RoundRectDrawable deleteFrame = new RoundRectDrawable(0);
                  deleteFrame.setFrameColor(Color.rgb(153, 153, 153));
                  deleteFrame.setHasFrame(true);
                  deleteView.setBackgroundDrawable(deleteFrame);
                  // Visibility 8 and 0 are View.GONE and View.VISIBLE: a selected book shows the
                  // delete marker, any other book the add marker.
                  if (ActivityBookListAddBook.this.isBookSelected(item.bookId)) {
                     addView.setVisibility(8);
                     deleteView.setVisibility(0);
                  } else {
                     addView.setVisibility(0);
                     deleteView.setVisibility(8);
                  }
               }

               return itemView;
            }
         }
      };
      this.bookListView.setAdapter(this.adapter);
      this.bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CloudBookItem item = (CloudBookItem)ActivityBookListAddBook.this.adapter.getItem(position);
            // In pick mode the tapped book is returned as the result, with an empty cover URL, and
            // the screen finishes. In other modes tryReturnPickedBook returns false and the tap
            // goes on to toggle selection.
            if (item == null || !ActivityBookListAddBook.this.tryReturnPickedBook(item.bookName, item.bookId, item.author, "")) {
               // A book list holds at most 300 books
               if (item == null || ActivityBookListAddBook.this.isBookSelected(item.bookId) || ActivityBookListAddBook.this.bookCount < 300) {
                  // Reached for a deselect at any count, or a select while bookCount is below 300.
                  // For example, a list opened with 298 books accepts two new selections; a third
                  // shows the limit toast until one is deselected.
                  View addView = view.findViewById(R.id.book_list__clound_book_item_view__add);
                  View deleteView = view.findViewById(R.id.book_list__clound_book_item_view__delete);
                  ArrayMap eventParams;
                  if (item != null) {
                     // Toggles the id and logs bookPlus_search with tg 0 for a removal or 1 for an
                     // addition. It then adjusts bookCount and flips this row's markers in place
                     // rather than refreshing the whole list.
                     if (ActivityBookListAddBook.this.isBookSelected(item.bookId)) {
                        eventParams = new ArrayMap();
                        eventParams.put("tg", "0");
                        eventParams.put("page", "2");
                        BEvent.event("bookPlus_search", eventParams);
                        ActivityBookListAddBook.this.deselectBook(item.bookId);
                        --ActivityBookListAddBook.this.bookCount;
                        addView.setVisibility(0);
                        deleteView.setVisibility(8);
                     } else {
                        eventParams = new ArrayMap();
                        eventParams.put("tg", "1");
                        eventParams.put("page", "2");
                        BEvent.event("bookPlus_search", eventParams);
                        ActivityBookListAddBook.this.selectBook(item.bookId);
                        ++ActivityBookListAddBook.this.bookCount;
                        addView.setVisibility(8);
                        deleteView.setVisibility(0);
                     }
                  }
               } else {
                  APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
               }
            }

         }
      });
      // Requests start from pageIndex, which onCreate sets to 1 before calling this method.
      this.cloudBooks.clear();
      this.loadCloudBooks();
      APP.setPauseOnScrollListener(this.bookListView, new AbsListView.OnScrollListener() {
         public int lastVisibleItem;

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Last visible book position, not counting the footer view
            this.lastVisibleItem = firstVisibleItem + visibleItemCount - 1 - 1;
         }

         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {
            LOG.I("LOG", "onScrollStateChanged:" + scrollState);
            // Loads the next page only when scrolling stops (state 0 is SCROLL_STATE_IDLE) with
            // the last book visible, the footer still attached, no load running and the retry
            // button hidden. For example, with 20 books, first visible 12 and 9 visible rows
            // including the footer: 12+9-2 = 19 = count-1, so the page at pageIndex is requested.
            if (scrollState == 0 && this.lastVisibleItem == ActivityBookListAddBook.this.adapter.getCount() - 1 && ActivityBookListAddBook.this.bookListView.getFooterViewsCount() > 0 && !ActivityBookListAddBook.this.loadingMore && ActivityBookListAddBook.this.reConnectionButton.getVisibility() == View.GONE) {
               // Set before the request so later idle events cannot start a parallel load.
               ActivityBookListAddBook.this.loadingMore = true;
               ActivityBookListAddBook.this.loadCloudBooks();
            }

         }
      });
   }

   /**
    * Sets result code 1 with the picked book's name, id, author and cover URL under the same keys
    * as the EXTRA_ constants. finish then goes through the override, which in pick mode closes
    * through closeWithTransition.
    */
   private void returnPickedBook(String bookName, String bookId, String author, String coverUrl) {
      Intent intent = new Intent();
      intent.putExtra("bookName", bookName);
      intent.putExtra("bookId", bookId);
      intent.putExtra("bookAuthor", author);
      intent.putExtra("coverUrl", coverUrl);
      this.setResult(1, intent);
      this.finish();
   }

   /**
    * Shows the footer spinner on the calling thread and requests the page at pageIndex. Success
    * appends the books; failure shows a network toast and the retry button. Both paths clear
    * loadingMore and hide any progress dialog.
    */
   private void loadCloudBooks() {
      this.showLoadingFooter();
      CloudBookRepository.getInstance().loadPage(new CloudBookPageListener<CloudBookItem>() {
         @Override
         public void onLoaded(int code, List<CloudBookItem> books, int pageCount, int bookTotal) {
            ActivityBookListAddBook.this.appendCloudBooks(books, pageCount, bookTotal);
            ActivityBookListAddBook.this.loadingMore = false;
            APP.hideProgressDialog();
         }

         @Override
         public void onError(String message) {
            ActivityBookListAddBook.this.loadingMore = false;
            APP.showToast(R.string.tip_net_error);
            ActivityBookListAddBook.this.showRetryFooter();
            APP.hideProgressDialog();
         }
      }, this.pageIndex);
   }

   private void appendCloudBooks(final List<CloudBookItem> books, final int pageCount, final int bookTotal) {
      // The whole update is posted to the activity's handler, so the title, list data and footer
      // change there.
      this.getHandler().post(new Runnable() {
         @Override
         public void run() {
            // The right title shows bookTotal from the response, formatted with the count string
            // resource.
            TextView countView = ActivityBookListAddBook.this.rightTitleView;
            String countFormat = ActivityBookListAddBook.this.getResources().getString(R.string.book_list__general_title__book_count);
            Object[] formatArgs = new Object[]{bookTotal};
            countView.setText(String.format(countFormat, formatArgs));
            // Goes on when the page has books or earlier pages already filled the list; only an
            // empty result with an empty list switches to the search panel.
            if (books != null && !books.isEmpty() || ActivityBookListAddBook.this.adapter.getCount() != 0) {
               int size;
               if (books == null) {
                  size = 0;
               } else {
                  size = books.size();
               }

               // Marks each book's download state: 4 when its file already exists, 1 when the
               // download manager reports status 1 for that path. Other books keep their state.
               for(int i = 0; i < size; ++i) {
                  CloudBookItem book = (CloudBookItem)books.get(i);
                  String filePath = book.getFilePath();
                  DOWNLOAD_INFO downloadInfo;
                  if (FILE.isExist(filePath)) {
                     book.downloadState = 4;
                  } else {
                     downloadInfo = DownloadTaskManager.getInstance().getDownloadInfo(filePath);
                     if (downloadInfo != null && downloadInfo.downloadStatus == 1) {
                        book.downloadState = 1;
                     }
                  }
               }

               // Once pageIndex reaches pageCount this is the last page, so the footer is removed,
               // which also stops the scroll listener from loading more. For example, pageIndex 3
               // with pageCount 3 removes it, while pageIndex 2 keeps it.
               if (ActivityBookListAddBook.this.pageIndex >= pageCount) {
                  ActivityBookListAddBook.this.removeFooterView();
               }

               // A null page appends nothing.
               Iterator iterator = books == null ? new ArrayList<CloudBookItem>().iterator() : books.iterator();

               while (iterator.hasNext()) {
                  CloudBookItem book = (CloudBookItem) iterator.next();
                  ActivityBookListAddBook.this.cloudBooks.add(book);
               }

               ActivityBookListAddBook.this.adapter.notifyDataSetChanged();
               // Advanced each time a page is applied, including an empty later page, so the next
               // request asks for the following page.
               ++ActivityBookListAddBook.this.pageIndex;
            } else {
               ActivityBookListAddBook.this.showSearchView();
            }
         }
      }
      );
   }

   /**
    * Replaces the footer spinner with the retry button on the handler. While the retry button is
    * visible, scroll-triggered loads are blocked until it is tapped.
    */
   private void showRetryFooter() {
      this.getHandler().post(new Runnable() {
         @Override
         public void run() {
            ActivityBookListAddBook.this.footerView.findViewById(R.id.loadMore).setVisibility(View.GONE);
            ActivityBookListAddBook.this.reConnectionButton.setVisibility(View.VISIBLE);
         }
      });
   }

   /**
    * Reverse of showRetryFooter; runs directly on the caller's thread before each request.
    */
   private void showLoadingFooter() {
      this.footerView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
      this.reConnectionButton.setVisibility(View.GONE);
   }

   /**
    * Removes the first id equal to bookId, which is the only one because addSelectedBookId keeps
    * ids unique. An unknown id is ignored.
    */
   private void removeSelectedBookId(String bookId) {
      Iterator iterator = this.selectedBookIds.iterator();

      String selectedId;
      do {
         if (!iterator.hasNext()) {
            return;
         }

         selectedId = (String)iterator.next();
      } while(!bookId.equals(selectedId));

      this.selectedBookIds.remove(selectedId);
   }

   private void removeFooterView() {
      if (this.bookListView.getFooterViewsCount() != 0) {
         this.bookListView.removeFooterView(this.footerView);
      }

   }

   public void deselectBook(String bookId) {
      this.removeSelectedBookId(bookId);
   }

   /**
    * Sets result code 4358 for a search-source launch or 4359 for a shelf-source launch, and only
    * when selections existed before the commit; otherwise the result is left as it was.
    */
   private void applyResult(boolean hasSelected) {
      if (hasSelected && this.sourceType == 2) {
         this.setResult(4358);
      }

      if (hasSelected && this.sourceType == 3) {
         this.setResult(4359);
      }

   }

   /**
    * Back from a search panel opened through the input row hides it and shows the cloud list
    * again. In every other case, including a search panel shown because the shelf was empty,
    * saveOnFinish is set and finish runs, which may send pending selections first.
    */
   private void handleBackAction() {
      if (this.searchView.getVisibility() == View.VISIBLE && !this.searchShown) {
         UiUtil.hideVirtualKeyboard(this, this.searchView.getSearchInput());
         this.searchView.setVisibility(View.GONE);
         this.cloudView.setVisibility(View.VISIBLE);
      } else {
         this.saveOnFinish = true;
         this.finish();
      }

   }

   /**
    * Returns true after returning the book, and only in pick mode (source 1). On false, the
    * row-click handler goes on to toggle selection.
    */
   public boolean tryReturnPickedBook(String bookName, String bookId, String author, String coverUrl) {
      if (this.isPickMode()) {
         this.returnPickedBook(bookName, bookId, author, coverUrl);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Linear equality scan over selectedBookIds.
    */
   public boolean isBookSelected(String bookId) {
      Iterator iterator = this.selectedBookIds.iterator();

      String selectedId;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         selectedId = (String)iterator.next();
      } while(!bookId.equals(selectedId));

      return true;
   }

   public boolean hasSelectedBooks() {
      return this.selectedBookIds != null && this.selectedBookIds.size() > 0;
   }

   public boolean isFromSearch() {
      return this.sourceType == 2;
   }

   public boolean isFromShelf() {
      return this.sourceType == 3;
   }

   /**
    * Sets the book list name as a red title and inflates the submit menu only outside pick mode.
    * It also sizes the PlayTrendsView indicator from dimension resources, themes it and adds it to
    * the toolbar.
    */
   @Override
   public void assembleToolbar() {
      this.mToolbar.setTitle(this.bookListName);
      this.mToolbar.setTitleTextColor(Color.rgb(230, 86, 78));
      if (!this.isPickMode()) {
          mToolbar.inflateMenu(R.menu.menu_booklist_addbook);
      }

      this.loadingIndicator = new PlayTrendsView(this);
      this.loadingIndicator.setViewCustom(this.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), this.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), this.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
      this.loadingIndicator.setApplyTheme(false);
      this.loadingIndicator.setAnimColor(this.getResources().getColor(R.color.color_dark_text_secondary));
      this.loadingIndicator.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
      int padding = (int)this.getResources().getDimension(R.dimen.play_icon_padding);
      this.loadingIndicator.setPadding(padding, padding, padding, padding);
      this.mToolbar.addCustomView(this.loadingIndicator);
      ThemeApplier.applyTheme(this.loadingIndicator);
   }

   /**
    * Search, shelf and pick launches, and any finish without saveOnFinish, close at once while
    * selections are sent in the background. A default launch with saveOnFinish set waits: the
    * activity closes in the callback, after a toast on error, and notifyBookCountChanged is called
    * with bookListId. After a successful submit the success runnable has already emptied
    * selectedBookIds, so this second commit sends nothing and succeeds synchronously.
    */
   @Override
   public void finish() {
      if (!this.saveOnFinish || this.isPickMode() || this.isFromSearch() || this.isFromShelf()) {
         this.closeWithTransition();
      } else {
         this.commitSelectedBooks(new ResultCallback() {
            @Override
            public void onAddBookError(int code, String message) {
               APP.showToast(message);
               ActivityBookListAddBook.super.finish();
               BookListNavigator.notifyBookCountChanged(ActivityBookListAddBook.this, ActivityBookListAddBook.this.bookListId + "");
            }

            @Override
            public void onAddBookSuccess() {
               ActivityBookListAddBook.super.finish();
               BookListNavigator.notifyBookCountChanged(ActivityBookListAddBook.this, ActivityBookListAddBook.this.bookListId + "");
            }
         });
      }

   }

   /**
    * Pick mode is sourceType 1.
    */
   public boolean isPickMode() {
      boolean pickMode;
      if (this.sourceType == 1) {
         pickMode = true;
      } else {
         pickMode = false;
      }

      return pickMode;
   }

   @Override
   public boolean isSupportTranslucentBar() {
      return false;
   }

   @Override
   public void onBackPressed() {
      this.handleBackAction();
   }

   /**
    * Reads the list id, name, book count and source from the intent using the EXTRA_ key strings,
    * with 0, 0 and -1 as defaults. A list id of 0 calls finish, but the setup below still runs
    * because finish does not end onCreate.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = this.getIntent();
      if (intent != null) {
         this.bookListId = intent.getIntExtra("BOOK_LIST_ID", 0);
         this.bookListName = intent.getStringExtra("BOOK_LIST_NAME");
         this.bookCount = intent.getIntExtra("BOOK_LIST_BOOK_COUNT", 0);
         this.sourceType = intent.getIntExtra("FROM_SOURCE", -1);
      }

      // Restores the id saved by onSaveInstanceState; the name is read from the intent again.
      if (savedInstanceState != null) {
         this.bookListId = savedInstanceState.getInt("BOOK_LIST_ID");
         this.bookListName = intent.getStringExtra("BOOK_LIST_NAME");
      }

      if (this.bookListId == 0) {
         this.finish();
      }

      this.setContentView(R.layout.book_list__add_book_view);
      this.cloudView = this.findViewById(R.id.book_list__add_book_view__cloud);
      this.searchView = (BookListSearchBookFrameLayout)this.findViewById(R.id.book_list__add_book_view__search);
      this.searchView.init(this.bookListId, this);
      // A count of 0, the extra's default, is not passed to the search panel.
      if (this.bookCount != 0) {
         this.searchView.setBookListTotalCount(this.bookCount);
      }

      this.bookListView = (ListView)this.findViewById(R.id.book_list__add_book_view__cloud_book_list);
      this.emptyView = this.findViewById(R.id.book_list__add_book_view__empty);
      TextView leftTitleView = (TextView)this.findViewById(R.id.common_left_title_tv);
      leftTitleView.setText(R.string.book_list__cloud_book_shelf__title);
      this.rightTitleView = (TextView)this.findViewById(R.id.common_right_content_tv);
      View inputView = this.findViewById(R.id.book_list__add_book_view__input_view);
      RoundRectDrawable inputBackground = new RoundRectDrawable(0);
      inputBackground.setFrameColor(Color.rgb(204, 204, 204));
      inputBackground.setHasFrame(true);
      // Opening search from the input row leaves searchShown false, so back returns to the cloud
      // list.
      inputView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ActivityBookListAddBook.this.searchView.setVisibility(View.VISIBLE);
            ActivityBookListAddBook.this.cloudView.setVisibility(View.GONE);
            UiUtil.requestVirtualKeyboard(ActivityBookListAddBook.this, ActivityBookListAddBook.this.searchView.getSearchInput());
         }
      });
      inputView.setBackgroundDrawable(inputBackground);
      // Must be set before initCloudBookList, which requests the first page.
      this.pageIndex = 1;
      this.initCloudBookList();
   }

   @Override
   public void onNavigationClick(View view) {
      this.handleBackAction();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Saves the id and name under the keys that onCreate reads.
      outState.putInt("BOOK_LIST_ID", this.bookListId);
      outState.putString("BOOK_LIST_NAME", this.bookListName);
      super.onSaveInstanceState(outState);
   }

   @Override
   public boolean onToolMenuItemClick(MenuItem item) {
      // Logs bookPlus_submit with the selected count and page 1 when the search panel is visible,
      // 2 otherwise, then commits. hasSelected is captured first because a successful commit
      // clears selectedBookIds before the callback runs. Success sets the source result and
      // finishes with saveOnFinish; failure only shows a toast and keeps the screen and the
      // selections. The method returns without waiting for the request.
      ArrayMap eventParams = new ArrayMap();
      ArrayList selectedIds = this.selectedBookIds;
      StringBuilder countBuilder = new StringBuilder();
      countBuilder.append("");
      countBuilder.append(selectedIds.size());
      eventParams.put("num", countBuilder.toString());
      if (this.searchView.getVisibility() == View.VISIBLE) {
         eventParams.put("page", "1");
      } else {
         eventParams.put("page", "2");
      }

      BEvent.event("bookPlus_submit", eventParams);
      final boolean hasSelected = this.hasSelectedBooks();
      this.commitSelectedBooks(new ResultCallback() {
         @Override
         public void onAddBookError(int code, String message) {
            APP.showToast(message);
         }

         @Override
         public void onAddBookSuccess() {
            ActivityBookListAddBook.this.applyResult(hasSelected);
            ActivityBookListAddBook.this.saveOnFinish = true;
            ActivityBookListAddBook.this.finish();
         }
      });
      return super.onToolMenuItemClick(item);
   }

}
