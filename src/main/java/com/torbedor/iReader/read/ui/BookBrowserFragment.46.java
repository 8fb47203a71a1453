package com.torbedor.iReader.read.ui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.velvalor.ChapterDownloadManager;
import zalverel.idea2.IdeaItem;
import app.magazine.PageAdListener;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import zalverel.vip.VipViewUtil;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public ViewGroup ideaComposer;
    public int adPosition = 0;
    /**
     * Starts at -10, unlike chapterIndex4, which starts at -1.
     */
    public int chapterIndex2 = -10;
    public int lastPageId = -10;
    public String adReadStartKey = "ad_read_start";
    public Activity_BookBrowser_TXT activity;
    public int chapterIndex4 = -1;
    public int mLastPageOffset;
    public boolean canOpenBook = true;
    public boolean isAdLoaded = false;
    public FrameLayout rootLayout;
    public Paint mPaint;
    public String bookDetailData;
    public float fontScale;
    public BookView bookView;
    public LayoutCore layoutCore;
    public boolean isExitPending;
    public boolean isAutoScrolling;
    /**
     * Being static, this flag is shared by all instances for the life of the process.
     */
    public static boolean isFirstLaunch = false;
    public boolean isAutoScrolling2;
    public BaseBookReader bookController;
    public VideoDrawingCacheEntity drawingCache;
    public DelayedRefreshTask ideaDrawingCache;

    public class ReaderKeyListener implements View.OnKeyListener {
        @Override // android.view.View.OnKeyListener
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Volume keys are left to the open window
            if (BookBrowserFragment.this.mControl.hasShowWindow() && (keyCode == 24 || keyCode == 25)) {
                return false;
            }
            // Keys are converted to the core's codes, and the core's answer decides whether the
            // key is consumed.
            int jniKeyCode = Util.getJNIKeyEventCode(event);
            int jniKeyAction = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.layoutCore.onKey(jniKeyCode, jniKeyAction);
        }
    }

    public class ExitCancelListener implements APP.OnCancelListener {
        @Override // com.torbedor.iReader.app.APP.OnCancelListener
        public void onCancel(Object obj) {
            // Turn mode 2 is applied before the activity finishes.
            BookBrowserFragment.applyTurnMode(BookBrowserFragment.this, 2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    public class DownloadCancelListener implements APP.OnCancelListener {
        @Override // com.torbedor.iReader.app.APP.OnCancelListener
        public void onCancel(Object obj) {
            // The cancel payload must be the task key as a String. Auto scroll is stopped after
            // the cancel, and the core is told the download ended without success.
            ChapterDownloadManager.getInstance().cancelTask((String) obj);
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    public class ReaderGestureDetector extends GestureDetector {
        public ReaderGestureDetector(GestureDetector.OnGestureListener listener) {
            super(BookBrowserFragment.this.getActivity(), listener);
        }

        @Override // android.view.GestureDetector
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                return false;
            }
            // A showing guide dialog swallows the touch and is dismissed
            if (BookBrowserFragment.getGuideView(BookBrowserFragment.this) != null
                    && BookBrowserFragment.getGuideView(BookBrowserFragment.this).isShowing()) {
                BookBrowserFragment.getGuideView(BookBrowserFragment.this).dismiss();
                return true;
            }
            int jniAction = Util.getJNIMotionEventAction(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            int offsetX;
            int offsetY;
            // From API 14 the second pair adds the offset computeViewOffset gives for bookView on
            // each axis, so an offset of 20 turns x = 100 into 120. On older versions both pairs
            // are the same.
            if (Build.VERSION.SDK_INT >= 14) {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                offsetX = (int) (x + BookBrowserFragment.computeViewOffset(fragment, fragment.bookView, true));
                BookBrowserFragment fragment1 = BookBrowserFragment.this;
                offsetY = (int) (y + BookBrowserFragment.computeViewOffset(fragment1, fragment1.bookView, false));
            } else {
                offsetX = x;
                offsetY = y;
            }
            // The core sees every touch before the platform detector. If the core claims it, the
            // detector never gets it. If neither the core nor the detector handles it,
            // onTouchEventAfterGST still runs and the event is reported as unhandled.
            boolean handled = BookBrowserFragment.this.layoutCore.onTouchEventBeforeGST(x, y, offsetX, offsetY,
                    jniAction);
            if (handled) {
                return true;
            }
            // A failure inside the detector is logged and counts as unhandled, so the event still
            // falls through to onTouchEventAfterGST.
            try {
                handled = super.onTouchEvent(event);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (handled) {
                return true;
            }
            BookBrowserFragment.this.layoutCore.onTouchEventAfterGST(x, y, offsetX, offsetY, jniAction);
            return false;
        }
    }

    public class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
        public boolean onSingleTapUp(MotionEvent event) {
            if (event == null) {
                return false;
            }
            // The core gets the tap first. The default handling runs only if the core declines it.
            if (BookBrowserFragment.this.layoutCore.onSingleTap((int) event.getX(), (int) event.getY())) {
                return true;
            }
            return super.onSingleTapUp(event);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
        public void onLongPress(MotionEvent event) {
            // Long presses are ignored while a page is loading.
            if (event == null || BookBrowserFragment.isLoadingPage(BookBrowserFragment.this)) {
                return;
            }
            if (!BookBrowserFragment.this.layoutCore.onLongPress((int) event.getX(), (int) event.getY())) {
                super.onLongPress(event);
            }
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean isIntercept = false;
            if (e1 == null || e2 == null) {
                return false;
            }
            // An error from the core is logged and counts as not intercepted, so the default
            // scroll handling runs.
            try {
                isIntercept = BookBrowserFragment.this.layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), distanceX, distanceY);
            } catch (Throwable th) {
                LOG.e(th);
            }
            if (isIntercept) {
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isIntercept = false;
            if (e1 == null || e2 == null) {
                return false;
            }
            // As with scrolling, an error from the core falls through to the default fling
            // handling.
            try {
                isIntercept = BookBrowserFragment.this.layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), velocityX, velocityY);
            } catch (Throwable th) {
                LOG.e(th);
            }
            if (isIntercept) {
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public class IdeaListLoader implements zalverel.idea.IdeaManager.PercentIdeasCallback {
        public FootRetryCallback callback;
        public WeakReference<ListView> listRef;
        public WeakReference<TextView> textRef;
        public WeakReference<Resources> resourcesRef;
        public WeakReference<View> footerRef;
        public boolean showEmptyHint;

        public IdeaListLoader(ListView listView, TextView textView, Resources resources, View footType, boolean showDialog) {
            this.listRef = new WeakReference<>(listView);
            this.textRef = new WeakReference<>(textView);
            this.resourcesRef = new WeakReference<>(resources);
            this.footerRef = new WeakReference<>(footType);
            this.showEmptyHint = showDialog;
        }

        @Override // zalverel.idea.IdeaManager.PercentIdeasCallback
        public void onResult(boolean isSuccess, ArrayList<IdeaItem> chapterList, int pageNum, int pageSize, boolean isLastPage) {
            // The views are held weakly so a late result does not keep them alive. If the list,
            // text or resources have been collected, the result is dropped.
            if (this.listRef == null || this.listRef.get() == null || this.textRef == null || this.textRef.get() == null || this.resourcesRef == null || this.resourcesRef.get() == null) {
                return;
            }
            if (isSuccess) {
                boolean isEmpty = false;
                ChapterListAdapter adapter = BookBrowserFragment.delegateListSelection(BookBrowserFragment.this, this.listRef.get(), this.showEmptyHint);
                // onListReady fires only when page 1 brings items into an adapter that was empty
                // before this update.
                if (adapter != null && chapterList != null && chapterList.size() > 0) {
                    if (adapter.getCount() == 0) {
                        isEmpty = true;
                    }
                    adapter.updateList(chapterList, pageNum);
                    if (isEmpty && pageNum == 1) {
                        this.callback.onListReady(this.listRef.get(), chapterList);
                    }
                }
                // The footer is set up once, on page 1, and only when more pages remain.
                if (!isLastPage && pageNum == 1) {
                    BookBrowserFragment.updateFooter(BookBrowserFragment.this, this.listRef.get(), this.footerRef.get());
                }
                if (isLastPage) {
                    BookBrowserFragment.setChapterSwitching(BookBrowserFragment.this, true);
                    // Clearing the listener ends scroll callbacks once the last page is in.
                    this.listRef.get().setOnScrollListener(null);
                    // 15 matches the divider rule in getView. A list of at least 15 items keeps
                    // its footer with the end text, and a shorter one loses it.
                    if (adapter.getCount() >= 15) {
                        BookBrowserFragment.delegateViewUpdate(BookBrowserFragment.this, this.listRef.get(), this.footerRef.get(), APP.getResources().getString(R.string.idea_loading_end));
                    } else if (this.listRef.get().getFooterViewsCount() > 0) {
                        // If removing the footer throws, it is hidden with GONE (8) instead.
                        try {
                            this.listRef.get().removeFooterView(this.footerRef.get());
                        } catch (Throwable e) {
                            if (this.footerRef.get() != null) {
                                this.footerRef.get().setVisibility(8);
                            }
                        }
                    }
                } else {
                    BookBrowserFragment.setChapterSwitching(BookBrowserFragment.this, false);
                }
                // An empty first page with nothing already listed hides the list (INVISIBLE, 4)
                // and shows the idea_delete_all text in its place.
                if ((chapterList == null || chapterList.size() == 0) && pageNum <= 1 && adapter.getCount() == 0) {
                    this.listRef.get().setVisibility(4);
                    this.textRef.get().setText(this.resourcesRef.get().getString(R.string.idea_delete_all));
                } else {
                    this.textRef.get().setText("");
                }
                this.textRef.get().setEnabled(false);
                return;
            }
            // On failure the text view is enabled only when page 1 fails and the list is still
            // empty. If items are already shown, the error text is cleared.
            BookBrowserFragment.setChapterSwitching(BookBrowserFragment.this, true);
            if (this.listRef.get().getFooterViewsCount() > 0) {
                BookBrowserFragment.showListDialog(BookBrowserFragment.this, this.listRef.get(), this.footerRef.get(), this.callback);
            }
            // pageNum is 1-based, and a value of 0 is treated as the first page too.
            if (pageNum <= 1) {
                if (this.listRef.get().getAdapter().getCount() > 0) {
                    this.textRef.get().setEnabled(false);
                    this.textRef.get().setText("");
                    return;
                }
                this.textRef.get().setEnabled(true);
                this.textRef.get().setText(this.resourcesRef.get().getString(R.string.idea_loading_error));
            }
        }

        public void setCallback(FootRetryCallback callback) {
            this.callback = callback;
        }
    }

    public static class ViewHolder {
        public TextView likeTipText;
        public AnimateCircleImageView avatarView;
        public TextView levelView;
        public TextView likeCountText;
        public TextView remarkView;
        public ImageView authorIcon;
        public ViewGroup actionContainer;
        public ImageView vipIcon;
        public View dividerView;
        public TextView nickNameView;
        public ImageView privateIcon;
        public String tagText;
        public ImageView likeIcon;

        public ViewHolder() {
        }
    }

    public class ChapterListAdapter extends BaseAdapter {
        public EmptyClickListener clickListener = new EmptyClickListener();
        public ArrayList<IdeaItem> ideaList;
        public boolean nightMode;
        public boolean showLevel;

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            IdeaItem item = this.ideaList.get(position);
            ViewHolder holder;
            View itemView;
            // A recycled row must carry its ViewHolder as its tag, because it is read back without
            // a check.
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = View.inflate(BookBrowserFragment.this.getActivity(), R.layout.list_item_idea, null);
                initHolder(holder, itemView);
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            }
            // Views are recycled, so every branch below sets visibility, colour and margins
            // explicitly. That way nothing carries over from the previous item.
            if (this.nightMode) {
                VipViewUtil.setNickNameColor(holder.nickNameView, item.userVipStatus,
                        APP.getResources().getColor(R.color.color_dark_text_tertiary));
                holder.remarkView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                VipViewUtil.setNickNameColor(holder.nickNameView, item.userVipStatus,
                        APP.getResources().getColor(R.color.color_common_text_tertiary));
                holder.remarkView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }
            holder.privateIcon.setVisibility(item.isPrivate() ? 0 : 4);
            // Private items, or any item when showLevel is off, hide the level, VIP, like and
            // author views (INVISIBLE, 4).
            if (!item.isPrivate() && this.showLevel) {
                holder.vipIcon.setVisibility(0);
                holder.levelView.setVisibility(item.level > 0 ? 0 : 4);
                RelativeLayout.LayoutParams vipParams = (RelativeLayout.LayoutParams) holder.vipIcon.getLayoutParams();
                // A status of "1" is treated like no status: the icon is cleared and the right
                // margin is 0. Any other non-empty status gets its icon and a 5 dp margin.
                if (!TextUtils.isEmpty(item.userVipStatus)) {
                    if (!item.userVipStatus.equals("1")) {
                        VipViewUtil.setVipIcon(holder.vipIcon, item.userVipStatus);
                        vipParams.rightMargin = Util.dipToPixel2(BookBrowserFragment.this.getActivity(), 5);
                    } else {
                        holder.vipIcon.setImageDrawable(null);
                        vipParams.rightMargin = 0;
                    }
                } else {
                    holder.vipIcon.setImageDrawable(null);
                    vipParams.rightMargin = 0;
                }
                holder.levelView.setText("LV" + item.level);
                // Like controls appear only when both the cycle id and the topic id are present.
                if (!TextUtils.isEmpty(item.getCycleId()) && !TextUtils.isEmpty(item.getTopicId())) {
                    holder.likeIcon.setVisibility(0);
                    holder.likeCountText.setVisibility(0);
                    if (item.isAuthor) {
                        holder.authorIcon.setVisibility(0);
                        // Place the author icon to the left of the like icon
                        RelativeLayout.LayoutParams authorParams = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // Verb 11 is ALIGN_PARENT_RIGHT and verb 0 is LEFT_OF. Adding a rule with
                        // subject 0 removes it.
                        authorParams.addRule(11, 0);
                        authorParams.addRule(0, holder.likeIcon.getId());
                    } else {
                        holder.authorIcon.setVisibility(4);
                    }
                    if (item.liked) {
                        holder.likeIcon.setImageResource(R.drawable.up_press);
                        holder.likeCountText.setTextColor(BookBrowserFragment.this.getResources()
                                .getColor(R.color.color_common_text_accent));
                    } else {
                        holder.likeIcon.setImageResource(R.drawable.up_default);
                        holder.likeCountText.setTextColor(BookBrowserFragment.this.getResources()
                                .getColor(R.color.color_common_text_secondary));
                    }
                    holder.likeIcon.setClickable(true);
                    bindClickListener(holder.likeIcon, holder.likeCountText, holder.likeTipText, item, position);
                    holder.likeCountText.setText(Util.getFormatNum(item.likeNum));
                    holder.levelView.setTag(item);
                    holder.vipIcon.setTag(item);
                    holder.levelView.setOnClickListener(this.clickListener);
                    holder.vipIcon.setOnClickListener(this.clickListener);
                } else {
                    holder.likeIcon.setVisibility(4);
                    holder.likeCountText.setVisibility(4);
                    if (item.isAuthor) {
                        holder.authorIcon.setVisibility(0);
                        ((RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams()).addRule(11);
                    } else {
                        holder.authorIcon.setVisibility(4);
                    }
                }
            } else {
                holder.likeIcon.setVisibility(4);
                holder.likeCountText.setVisibility(4);
                holder.authorIcon.setVisibility(4);
                holder.vipIcon.setVisibility(4);
                holder.levelView.setVisibility(4);
            }
            holder.nickNameView.setText(item.getNickName());
            // The formatted remark wins whenever it is non-null.
            holder.remarkView.setText(item.getRemarkFormat() == null ? item.getRemark()
                    : item.getRemarkFormat());
            // The last item of a short list has no divider
            holder.dividerView.setVisibility(position == getCount() - 1 && getCount() < 15 ? 4 : 0);
            loadAvatar(holder, item);
            holder.nickNameView.setTag(item);
            holder.avatarView.setTag(item);
            holder.nickNameView.setOnClickListener(this.clickListener);
            holder.avatarView.setOnClickListener(this.clickListener);
            // A new listener is made for each bind so that it captures this row's item and
            // position.
            holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    ChapterListAdapter.dispatchItemClick(ChapterListAdapter.this, item, position);
                }
            });
            return itemView;
        }

        public class EmptyClickListener implements View.OnClickListener {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
            }
        }

        @Override // android.widget.BaseAdapter, android.widget.Adapter
        public long getItemId(int position) {
            // Ids are positions, so they change when the list changes.
            return position;
        }

        public void setNightMode2(boolean mode) {
            this.nightMode = mode;
        }
    }

    public interface FootRetryCallback {
        void onListReady(ListView listView, ArrayList<IdeaItem> arrayList);

        void onRefresh();
    }

    public static class ButtonBrightnessHelper {
        public static Field buttonBrightnessField;

        /**
         * The buttonBrightness field of WindowManager.LayoutParams is looked up by reflection once
         * and cached in a static. A failed lookup is logged, returns false and is retried on the
         * next call.
         */
        public static boolean ensureButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
                return false;
            } catch (NoSuchFieldException e2) {
                LOG.e(e2);
                return false;
            }
        }

        /**
         * Does nothing until ensureButtonBrightnessField has succeeded. Reflection errors are
         * logged, never thrown.
         */
        public static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(layoutParams, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e2) {
                LOG.e(e2);
            }
        }
    }

    public class DelayedRefreshTask implements Runnable {
        @Override // java.lang.Runnable
        public void run() {
            // Running this task only sets the search flag to true.
            BookBrowserFragment.setSearchFlag(BookBrowserFragment.this, true);
        }
    }
}
