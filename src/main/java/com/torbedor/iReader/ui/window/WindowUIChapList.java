/*
 * A side panel for a book reader that lists chapters. It is a ViewPager of pages the caller
 * supplies, with a tab strip, a title, a themed background and a bottom bar that shows chapter
 * download progress. Callers set colours (initShowInfor), tab labels (intTab), the book name and
 * the pages before build, because build reads them all. setOnBottomClickListener must come after
 * build, because it uses the bottom bar that build finds. The static gTabIndex carries the last
 * selected tab across instances. Download listeners pass progress to updateChapDownloadProgress,
 * which posts the bar update to the UI thread.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.View.box.ZYTabView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.freebook.bean.FreeBookDbBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.velvalor.BookPackDownloader;
import app.velvalor.DownloadProgressListener;
import app.velvalor.DownloadTaskInfo;
import zalverel.freebook.FreeBookStore;
import app.chm.reader.BaseBookReader;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.c7JatnSX4O.ColorUtils2;
import zalverel.serializedepub.ChapPackDownloadTask;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.util2.CartoonConfig;
import app.util2.StringUtils;
import zalverel.wonderfulnotes.BottomClickListener;

import java.util.List;

public class WindowUIChapList extends AbsGestureWindow {
   public int[] tabValues;
   public static final float PANEL_RATIO_GOLDEN = 0.618F;
   public static final float PANEL_RATIO_LARGE = 0.8875F;
   /**
    * These static values outlive any single panel. gTabIndex is read by build to restore the tab
    * and is written on every page selection.
    */
   public static int gNotesLastIndex;
   public static int gNotesLastOffset;
   public static int gMarkLastIndex;
   public static int gMarkLastOffset;
   public static int gTabIndex;
   public static final int CHAP_INDEX = 0;
   public static final int TAB_NOTES_INDEX = 1;
   public static final int TAB_MARK_INDEX = 1;
   public int mBGColor;
   public int mFontColor;
   public String mBGPath;
   public BottomClickListener bottomClickListener;
   public WindowUIChapList.InvalidateVelvaLorProgress progressCallback;
   public PagerAdapter pagerAdapter;
   public int currentTabIndex = 0;
   public BaseBookReader reader;
   public int width;
   public int height;
   public ZYTabView tabView;
   public TextView titleView;
   public ViewGroup chapListGroup;
   public String bookName;
   public List<View> pages;
   public LinearLayout mBottomLayout;
   /**
    * Keeps the tab strip's indicator, the static and instance tab indexes, the bottom bar and the
    * per-book saved tab in step with the pager.
    */
   public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         WindowUIChapList.this.tabView.updateSelectDive(position, positionOffset);
      }

      @Override
      public void onPageSelected(int position) {
         WindowUIChapList.gTabIndex = position;
         WindowUIChapList.this.tabView.setIndexSelected(position);
         WindowUIChapList.this.currentTabIndex = position;
         WindowUIChapList.this.updateBottomLayout();
         // Saves the tab per book, keyed by the book id as a string. This dereferences reader, so
         // any page change needs a reader.
         AutoReadRecorder.saveTabIndex(String.valueOf(WindowUIChapList.this.reader.getBookItem().mBookID), position);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
   };
   public IreaderViewPager chapViewPager;
   public boolean notFreeBook;
   public boolean notAsset;

   /**
    * The two XML constructors leave reader null. build and the page listener dereference it, so
    * reader must be assigned before build.
    */
   public WindowUIChapList(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public WindowUIChapList(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   /**
    * A width or height of zero or less makes build fall back to the display size.
    */
   public WindowUIChapList(Context context, BaseBookReader reader, int width, int height) {
      super(context);
      this.reader = reader;
      this.width = width;
      this.height = height;
   }

   @Override
   public void build(int type) {
      super.build(type);
      this.disableFocus();
      this.enableAnimation();
      // The layout is inflated without a parent. Its size comes from the LayoutParams passed to
      // addRoot at the end of build.
      ViewGroup root = (ViewGroup)this.mInflater.inflate(R.layout.pop_read_chap_list2, (ViewGroup)null);
      int[] padding = CartoonConfig.getScreenPadding();
      root.setPadding(padding[0], 0, 0, 0);
      this.chapListGroup = (ViewGroup)root.findViewById(R.id.chap_list_group);
      this.titleView = (TextView)root.findViewById(R.id.chap_list_title);
      // On notched screens the title's top margin grows by the notch height, so the title sits
      // below the cutout.
      if(CartoonConfig.hasNotch()) {
         LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)this.titleView.getLayoutParams();
         titleParams.topMargin += CartoonConfig.notchHeight;
      }

      // When the read config's language flag is set, the name goes through core.convertStrFanJian
      // with mode 1 before display.
      if(ConfigMgr.getInstance().getReadConfig().mLanguage) {
         this.bookName = core.convertStrFanJian(this.bookName, 1);
      }

      this.titleView.setText(this.bookName);
      this.titleView.setTextColor(this.mFontColor);
      this.chapViewPager = (IreaderViewPager)root.findViewById(R.id.chapViewPager);
      // The two named themes get one fixed pager background colour. Every other theme gets the
      // other colour.
      if(!"theme_bg_yejian7".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme) && !"theme_bg1".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
         this.chapViewPager.setBackgroundColor(83886080);
      } else {
         this.chapViewPager.setBackgroundColor(637534208);
      }

      this.mBottomLayout = (LinearLayout)root.findViewById(R.id.exportNotes);
      WindowUIChapList.CPPagerAdapter adapter = new WindowUIChapList.CPPagerAdapter();
      this.pagerAdapter = adapter;
      this.chapViewPager.setAdapter(adapter);
      // Restores the tab from the last panel. ViewPager clamps an out-of-range index, so
      // currentTabIndex is read back from the pager instead of copied from gTabIndex.
      this.chapViewPager.setCurrentItem(gTabIndex);
      this.currentTabIndex = this.chapViewPager.getCurrentItem();
      // Only books with a positive id get the arrow and a clickable title. A click sends action 3
      // to bottomClickListener, which must be set by then.
      if(this.reader.getBookItem().mBookID > 0) {
         Drawable arrow = this.getResources().getDrawable(R.drawable.ic_read_menu_arrow);
         arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
         int arrowColor = ColorUtils2.getAlphaColor(0.35F);
         arrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_IN);
         this.titleView.setCompoundDrawables((Drawable)null, (Drawable)null, arrow, (Drawable)null);
         this.titleView.setCompoundDrawablePadding(Util.dipToPixel2(2));
         this.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               WindowUIChapList.this.bottomClickListener.onBottomClick(3);
            }
         });
      }

      this.tabView = (ZYTabView)root.findViewById(R.id.aliquot_ex);
      this.tabView.setTabTextSize(16);
      this.tabView.setUnSelectedTabColor(this.mFontColor);
      this.tabView.buildTab(this.tabValues);
      // divider color: font color with a tenth of its alpha
      int dividerAlpha = (int)((float)(this.mFontColor >>> 24) * 0.1F);
      int dividerColor = (dividerAlpha << 24) + (this.mFontColor & 16777215);
      this.tabView.setDivColor(dividerColor);
      root.findViewById(R.id.chap_list_div).setBackgroundColor(dividerColor);
      this.tabView.setIndexSelected(gTabIndex);
      this.tabView.setOnTabClickedListener(new ZYTabView.OnHeadTabClickedListener() {
         @Override
         public void onTabClicked(int index, View view) {
            WindowUIChapList.this.chapViewPager.setCurrentItem(index);
         }
      });
      this.updateBackground();
      // The listener is attached after the tab is restored. The restore therefore does not save
      // the tab again or rebuild the bottom bar.
      this.chapViewPager.setOnPageChangeListener(this.pageChangeListener);
      int panelWidth = this.width;
      if(panelWidth <= 0) {
         panelWidth = this.getResources().getDisplayMetrics().widthPixels;
      }

      int panelHeight = this.height;
      if(panelHeight <= 0) {
         panelHeight = this.getResources().getDisplayMetrics().heightPixels;
      }

      // A landscape panel takes 0.618 of the width and a portrait panel 0.8875, the same values as
      // PANEL_RATIO_GOLDEN and PANEL_RATIO_LARGE. Example: 1080 x 1920 is portrait, so the width
      // is (int)(1080 * 0.8875) = 958.
      float ratio;
      if(panelWidth > panelHeight) {
         ratio = 0.618F;
      } else {
         ratio = 0.8875F;
      }

      // The height matches the parent, so only the width is scaled.
      this.addRoot(root, new LinearLayout.LayoutParams((int)((float)panelWidth * ratio), LinearLayout.LayoutParams.MATCH_PARENT));
      this.invalidateChapDownloadProgress();
      this.updateBottomLayout();
   }

   public void initShowInfor(int bgColor, int fontColor, String bgPath) {
      this.mBGColor = bgColor;
      this.mFontColor = fontColor;
      this.mBGPath = bgPath;
   }

   public void intTab(int[] tabValues) {
      this.tabValues = tabValues;
   }

   /**
    * Registers one progress listener chosen by book type, and nothing for other types or when
    * reader is null. Types 9 and 10 log a "bulk_download" event and set the single listener on
    * BookPackDownloader. Type 24 binds a listener under the book id string on OrderFeeDispatcher.
    * Both call updateChapDownloadProgress with arguments in the order (completed, total, start,
    * current). This runs from build and again each time updateBottomLayout shows the download
    * entry, so the listener is re-registered.
    */
   public void invalidateChapDownloadProgress() {
      if(this.reader != null) {
         BookItem bookItem = this.reader.getBookItem();
         int type = bookItem.mType;
         if(type != 9 && type != 10) {
            if(type == 24) {
               OrderFeeDispatcher.getInstance().bindListener("" + bookItem.mBookID, new ChapPackDownloadTask.ProgressListener() {
                  @Override
                  public void onEventProgress(ChapPackDownloadTask.ChapProgress progress, boolean completed) {
                     // The chapter-pack path passes endChapter as total, startChapter as start and
                     // currentChapter - 1 as current.
                     WindowUIChapList.this.updateChapDownloadProgress(completed, progress.endChapter, progress.startChapter, progress.currentChapter - 1);
                  }
               });
            }
         } else {
            BEvent.event("bulk_download");
            BookPackDownloader.getInstance().setListener(new DownloadProgressListener() {
               @Override
               public void onEventProgress(DownloadTaskInfo info, boolean completed) {
                  WindowUIChapList.this.updateChapDownloadProgress(completed, info.totalSize, info.bookId, info.status);
               }
            });
         }
      }

   }

   /**
    * Sets the free-book flags from the store, then shows or hides the bottom bar by tab. Child 0
    * of the bar is its divider and child 1 its text.
    */
   private void updateBottomLayout() {
      FreeBookDbBean freeBook = FreeBookStore.getInstance().queryBook(this.reader.getBookItem().mBookID);
      // With no store record the flags keep their previous values. These start false, which counts
      // as a free book below.
      if(freeBook != null) {
         this.notFreeBook = freeBook.isFreeBook == 0;
         this.notAsset = freeBook.isAsset == 0;
      }

      if(this.mBottomLayout == null) {
         return;
      }

      TextView bottomText = (TextView)this.mBottomLayout.getChildAt(1);
      View bottomDivider = this.mBottomLayout.getChildAt(0);
      int fontColor = this.mFontColor;
      bottomDivider.setBackgroundColor(((int)((float)(fontColor >>> 24) * 0.1F) << 24) + (fontColor & 16777215));
      bottomText.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
      BookItem bookItem = this.reader.getBookItem();
      int tabIndex = this.currentTabIndex;
      // Tab 1 hides the bar. Tabs other than 0 and 1 leave its visibility unchanged.
      if(tabIndex != 0) {
         if(tabIndex == 1) {
            this.mBottomLayout.setVisibility(View.GONE);
         }
      } else if(FreeControl.getInstance().getCurrentMode() != 5 && (!this.notFreeBook || this.notAsset)) {
         // The bar starts invisible but keeps its space. It becomes visible only for book types 9,
         // 10 and 24 whose chapter list is not null. Tag 0 is what the click handler turns into
         // action 1.
         this.mBottomLayout.setVisibility(View.INVISIBLE);
         this.mBottomLayout.setTag(Integer.valueOf(0));
         if(this.reader != null) {
            int type = bookItem.mType;
            if((type == 9 || type == 10 || type == 24) && this.reader.getChapters(true) != null) {
               this.mBottomLayout.setVisibility(View.VISIBLE);
               bottomText.setText(R.string.chap_download_ordered);
               Drawable icon = this.getContext().getResources().getDrawable(R.drawable.chap_download_ordered);
               int nightColor = Util.getNightColor(this.getResources().getColor(R.color.theme_color_font));
               icon.setColorFilter(nightColor, PorterDuff.Mode.SRC_ATOP);
               bottomText.setTextColor(nightColor);
               icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
               bottomText.setCompoundDrawables(icon, (Drawable)null, (Drawable)null, (Drawable)null);
               this.invalidateChapDownloadProgress();
            }
         }
      } else {
         this.mBottomLayout.setVisibility(View.GONE);
      }

   }

   /**
    * With no background path the group gets the solid colour. Otherwise the cached bitmap is used,
    * and narrow images are tiled. If the bitmap is null, nothing is set.
    */
   private void updateBackground() {
      try {
         DisplayMetrics metrics;
         if(TextUtils.isEmpty(this.mBGPath)) {
            this.chapListGroup.setBackgroundColor(this.mBGColor);
         } else {
            Bitmap source = VolleyLoader.getInstance().get(APP.getAppContext(), this.mBGPath);
            if(source != null) {
               metrics = this.getResources().getDisplayMetrics();
               Bitmap target = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
               Canvas canvas = new Canvas(target);
               BitmapDrawable drawable = new BitmapDrawable(source);
               // small images are tiled across the panel
               if(source.getWidth() < 400) {
                  drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
               }

               Rect bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
               drawable.setBounds(bounds);
               drawable.draw(canvas);
               this.chapListGroup.setBackgroundDrawable(drawable);
            }
         }

      } catch (Throwable e) {
         LOG.E("log", e.getMessage());
      }
   }

   /**
    * Progress can arrive on a background thread, so the UI work is posted to the current activity.
    * It is dropped when no activity exists or when the chapter tab (0) is not showing.
    */
   public void updateChapDownloadProgress(final boolean completed, final int total, final int start, final int current) {
      if(APP.getCurrActivity() == null) {
         return;
      }

      APP.getCurrActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if(WindowUIChapList.this.currentTabIndex == 0) {
               // On completion a toast shows and the bar is rebuilt from scratch. Otherwise,
               // unless the mode is 5, the bar shows the formatted percentage.
               if(completed) {
                  APP.showToast(R.string.chap_download_success);
                  WindowUIChapList.this.updateBottomLayout();
               } else if(FreeControl.getInstance().getCurrentMode() != 5) {
                  WindowUIChapList.this.mBottomLayout.setVisibility(View.VISIBLE);
                  TextView bottomText = (TextView)WindowUIChapList.this.mBottomLayout.getChildAt(1);
                  String format = APP.getString(R.string.chap_download_progress);
                  String percentText = WindowUIChapList.this.formatPercent(current, start, total);
                  bottomText.setText(String.format(format, new Object[]{percentText}));
               }

               // The callback receives the raw current value on every update, whether or not the
               // download has completed.
               if(WindowUIChapList.this.progressCallback != null) {
                  WindowUIChapList.this.progressCallback.onProgress(current);
               }
            }

         }
      });
   }

   /**
    * Progress is measured from start. Example: current 15, start 10, total 20 passes 5 and 10 to
    * StringUtils.percent and appends "%".
    */
   private String formatPercent(int current, int start, int total) {
      return StringUtils.percent(current - start, total - start) + "%";
   }

   /**
    * Refreshes the pages and recomputes the bottom bar. Book state may have changed, for example
    * after a download.
    */
   public void notifyDataSetChanged() {
      if(this.pagerAdapter != null) {
         this.pagerAdapter.notifyDataSetChanged();
      }

      this.updateBottomLayout();
   }

   public void setBookName(String bookName) {
      this.bookName = bookName;
   }

   public void setOnBottomClickListener(BottomClickListener listener, WindowUIChapList.InvalidateVelvaLorProgress callback) {
      this.bottomClickListener = listener;
      this.progressCallback = callback;
      // mBottomLayout is assigned in build, so calling this earlier dereferences null.
      this.mBottomLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if(WindowUIChapList.this.bottomClickListener != null) {
               // The click relies on the Integer tag set in updateBottomLayout. Tag 0 becomes
               // action 1, and any other tag is passed through unchanged.
               int action = ((Integer)view.getTag()).intValue();
               if(action != 0) {
                  if(action == 2) {
                     action = 2;
                  }
               } else {
                  action = 1;
               }

               WindowUIChapList.this.bottomClickListener.onBottomClick(action);
            }

         }
      });
   }

   public void setPagers(List<View> pages) {
      this.pages = pages;
   }

   /**
    * Reports every point as inside the window, whatever its coordinates.
    */
   @Override
   public boolean contains(float x, float y) {
      return true;
   }

   /**
    * Serves the externally supplied pages in order. Each position maps directly to the same index
    * in pages.
    */
   public class CPPagerAdapter extends PagerAdapter {
      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         container.removeView(WindowUIChapList.this.pages.get(position));
      }

      @Override
      public int getCount() {
         int count;
         // With no pages set, the pager shows nothing and build's setCurrentItem restores no tab.
         if(WindowUIChapList.this.pages == null) {
            count = 0;
         } else {
            count = WindowUIChapList.this.pages.size();
         }

         return count;
      }

      /**
       * Keeps the default of PagerAdapter, POSITION_UNCHANGED, so notifyDataSetChanged keeps
       * existing page views instead of recreating them.
       */
      @Override
      public int getItemPosition(Object object) {
         return super.getItemPosition(object);
      }

      @Override
      public CharSequence getPageTitle(int position) {
         return "";
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         View page = WindowUIChapList.this.pages.get(position);
         Object item;
         if(page == null) {
            item = null;
         } else {
            // A View can have only one parent, and addView throws if the page is still attached.
            // This matters when the same page views are reused by a new panel.
            if(page.getParent() != null) {
               ((ViewGroup)page.getParent()).removeView(page);
            }

            container.addView(page);
            item = page;
         }

         return item;
      }

      /**
       * Pages are returned as their own key objects, so identity comparison is enough.
       */
      @Override
      public boolean isViewFromObject(View view, Object object) {
         boolean same;
         if(view == object) {
            same = true;
         } else {
            same = false;
         }

         return same;
      }
   }

   /**
    * Receives the current download progress value from updateChapDownloadProgress, on the UI
    * thread.
    */
   public interface InvalidateVelvaLorProgress {
      void onProgress(int progress);
   }
}
