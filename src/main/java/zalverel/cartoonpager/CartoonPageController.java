/*
 * Drives the page views of a comic reader host, which is either a CartoonListView or a
 * CartoonViewPager, along with the danmu overlays on them. attach stores the host and starts a
 * background HandlerThread once. After 300 ms and again after 700 ms it re-checks which children
 * lie inside the host. In mode 0, visible list pages queue MSG_LOAD_DANMU messages, and the
 * background handler turns each message's position into a fetch on that page. Mode, danmu flag and
 * visibility reach each child's ZoomImageView only when they change. Static helpers queue and
 * cancel numbered messages on APP's current handler, and release ends the thread.
 */
package zalverel.cartoonpager;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Config.ConfigMgr;

import zalverel.cartoon2.PageAdapter;

import java.util.List;

public class CartoonPageController {

    /**
     * Mode 0 has no constant here; it is the only mode in which visible list pages queue danmu
     * loading, and any mode other than 0 and MODE_NONE hides danmu in applyMode.
     */
    public static final int MODE_NONE = -1;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MSG_LOAD_DANMU = 272;
    public static final long DANMU_DISPLAY_MS = 5000L;

    public int mode;
    public boolean danmuEnabled;
    /**
     * Last value sent to the image views by setDanmuVisibility; starts at 0.
     */
    public int danmuVisibility = 0;

    public ViewGroup container;
    public CartoonPaintHead.Page currentPage;
    public GuideUI guideView;
    public HandlerThread handlerThread;
    public Handler handler;
    public int pageIndex;
    /**
     * Moment, in currentTimeMillis, from which scheduleGuideHide counts the DANMU_DISPLAY_MS
     * window.
     */
    public long lastShownTime;

    /**
     * The thread and handler are built only while handlerThread is null, so a second attach keeps
     * them, while an attach after release builds new ones.
     */
    public void attach(ViewGroup host) {
        container = host;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("handler-thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Runs on the background thread; the message is dropped unless the host is
                    // still a list view with an adapter.
                    if (msg.what == CartoonPageController.MSG_LOAD_DANMU && (CartoonPageController.this.container instanceof CartoonListView) && ((CartoonListView) CartoonPageController.this.container).getAdapter() != null) {
                        int position = ((Integer) msg.obj).intValue();
                        CartoonPaintHead.Page page = (CartoonPaintHead.Page) ((CartoonListView) CartoonPageController.this.container).getAdapter().getItem(position);
                        if (page != null) {
                            // The fetch is told whether danmu is on in the read config at the
                            // moment the message is handled, not when it was queued.
                            page.fetchDanmuData(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }
        resetZoomDelayed();
        // Passing true changes something only if danmu was off or the mode differs; with
        // danmuEnabled already true this call does nothing.
        applyMode(this.mode, true);
        ViewGroup viewGroup = this.container;
        if (viewGroup != null) {
            // Second visibility pass 700 ms after attach, following the one resetZoomDelayed makes
            // at 300 ms.
            viewGroup.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CartoonPageController cartoonPageController = CartoonPageController.this;
                    cartoonPageController.updateVisiblePages(cartoonPageController.container.getChildCount());
                }
            }, 700L);
        }
    }

    public void showGuide(Activity activity, View anchor, int type) {
    }

    /**
     * While inactive (the reader paused or gone) no long-press or bar message stays queued.
     */
    public void setActive(boolean active) {
        // Becoming active queues nothing; only the false case acts.
        if (!active) {
            cancelAllDelayed();
        }
    }

    /**
     * Scroll state of the host (0 idle, 1 touched, 2 flinging), or the position a jump left it at.
     */
    public void setPageIndex(int index) {
        this.pageIndex = index;
    }

    /**
     * Turns the gestures of the page views in the host on or off, so a pinch or a long press on
     * the host does not also reach the page below the fingers.
     */
    public void setTouchEnable(boolean enable) {
        if (this.container == null) {
            return;
        }
        for (int i = 0; i < this.container.getChildCount(); i++) {
            if (this.container.getChildAt(i) instanceof CartoonPageView) {
                ((CartoonPageView) this.container.getChildAt(i)).setGestureEnable(enable);
            }
        }
    }

    /**
     * Checks the first visibleCount children, giving zoom to each one that overlaps the host
     * vertically and taking it from the rest, with getZoomLevel used as the child's height in the
     * test. Every child in that range is cast to CartoonPageView, so the host must hold only
     * those.
     */
    public void updateVisiblePages(int visibleCount) {
        if (this.container == null || visibleCount <= 0) {
            return;
        }
        for (int i = 0; i < visibleCount; i++) {
            CartoonPageView child = (CartoonPageView) this.container.getChildAt(i);
            if (child != null) {
                // With the host spanning 0 to 1000, a child at top 900 with zoom level 400 passes
                // the second clause (900 lies in 0..1000) and is visible. A child at top -500 with
                // zoom level 400 ends at -100 and fails all three clauses.
                boolean visible = false;
                // the child overlaps the container's vertical bounds
                if ((child.getTop() + child.getZoomLevel() > this.container.getTop() && child.getTop() + child.getZoomLevel() <= this.container.getBottom()) || ((child.getTop() < this.container.getBottom() && child.getTop() >= this.container.getTop()) || (child.getTop() <= this.container.getTop() && child.getTop() + child.getZoomLevel() >= this.container.getBottom()))) {
                    visible = true;
                }
                if (visible) {
                    child.setZoomEnabled(true);
                    if ((this.container instanceof CartoonListView) && ((CartoonListView) this.container).getAdapter() != null && this.mode == 0) {
                        // Adapter position of the child: with first visible position 10, the third
                        // child (i = 2) asks for page 12.
                        int readPosition = ((CartoonListView) this.container).getFirstVisiblePosition() + i;
                        Message msg = Message.obtain();
                        msg.what = MSG_LOAD_DANMU;
                        msg.obj = Integer.valueOf(readPosition);
                        Handler handler = this.handler;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    child.setZoomEnabled(false);
                }
            }
        }
    }

    /**
     * A positive delay replaces any pending 920031 message on APP with one due after that delay.
     * Zero or a negative delay cancels it and dismisses the guide at once if it is showing.
     */
    public void scheduleGuide(long delay) {
        if (delay > 0) {
            APP.removeMessage(920031);
            APP.sendEmptyMessage(920031, delay);
            return;
        }
        APP.removeMessage(920031);
        if (this.guideView != null && this.guideView.isShowing()) {
            this.guideView.dismiss();
        }
    }

    public void setMode(int newMode) {
        applyMode(newMode, this.danmuEnabled);
    }

    public int getMode() {
        return this.mode;
    }

    public void applyMode(int newMode, boolean enableDanmu) {
        // Nothing happens when both values match the stored ones. The values are stored before the
        // host check, so values set while no host is attached are kept but reach no view until a
        // later call changes them.
        if (this.mode != newMode || this.danmuEnabled != enableDanmu) {
            this.mode = newMode;
            this.danmuEnabled = enableDanmu;
            if (this.container == null) {
                return;
            }
            // Drops any 920027 and 920029 messages still pending from scheduleLongPressMessages.
            removeShowMessages();
            for (int i = 0; i < this.container.getChildCount(); i++) {
                if (this.container.getChildAt(i) instanceof CartoonPageView) {
                    ZoomImageView imageView = (ZoomImageView) this.container.getChildAt(i).findViewById(R.id.cartoon_viewpager_item_iv);
                    if (imageView != null) {
                        // The first flag is true for any mode other than 0 and MODE_NONE, for
                        // example MODE_FIRST; the second is true when danmu is off.
                        imageView.setDanmuHidden(this.mode != 0 && this.mode != -1, !this.danmuEnabled);
                    }
                }
            }
        }
    }

    public void setDanmuEnabled(boolean enabled) {
        applyMode(this.mode, enabled);
    }

    public CartoonPaintHead.Page getCurrentPage() {
        return this.currentPage;
    }

    public void setCurrentPage(CartoonPaintHead.Page page) {
        this.currentPage = page;
    }

    /**
     * Releases danmu on each non-null page of both adapters, then drops the handler and quits the
     * thread. Load messages still queued are not handled once the looper quits, and attach must
     * run again to get a new thread.
     */
    public void release(PageAdapter listAdapter, CartoonPagerAdaper pagerAdapter) {
        List<CartoonPaintHead.Page> pages;
        if (listAdapter != null && (pages = listAdapter.getData()) != null) {
            int count = pages == null ? 0 : pages.size();
            for (int i = 0; i < count; i++) {
                CartoonPaintHead.Page page = pages.get(i);
                if (page != null) {
                    page.releaseDanmu();
                }
            }
        }
        if (pagerAdapter != null) {
            List<CartoonPaintHead.Page> pages2 = pagerAdapter.getData();
            int count2 = pages2 != null ? pages2.size() : 0;
            for (int i2 = 0; i2 < count2; i2++) {
                CartoonPaintHead.Page page2 = pages2.get(i2);
                if (page2 != null) {
                    page2.releaseDanmu();
                }
            }
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(null);
            this.handler = null;
        }
        HandlerThread handlerThread = this.handlerThread;
        if (handlerThread != null) {
            handlerThread.quit();
            this.handlerThread = null;
        }
    }

    public void requestPageDanmu(String pagePayload) {
        if (this.currentPage != null) {
            this.currentPage.requestDanmu(pagePayload);
        }
    }

    /**
     * Closes APP's progress dialog even when there is no current page.
     */
    public void flush() {
        APP.cancelProgressDialog();
        if (this.currentPage != null) {
            this.currentPage.flushDanmu();
        }
    }

    /**
     * A false argument does nothing. For a list host it queues one load per attached child from
     * the first visible position, so first 10 with 3 children gives 10, 11 and 12; unlike
     * updateVisiblePages, it checks neither the mode nor the child bounds. For a pager host it
     * rebinds currentPage into the adapter's current view.
     */
    public void refreshDanmu(boolean dismissBar) {
        if (!dismissBar) {
            return;
        }
        if (this.container instanceof CartoonListView) {
            int start = ((CartoonListView) this.container).getFirstVisiblePosition();
            int count = this.container.getChildCount();
            int index = start;
            while (index < start + count) {
                Message msg = Message.obtain();
                msg.what = MSG_LOAD_DANMU;
                int index2 = index + 1;
                msg.obj = Integer.valueOf(index);
                if (this.handler != null) {
                    this.handler.sendMessage(msg);
                }
                index = index2;
            }
            return;
        }
        if (this.container instanceof CartoonViewPager) {
            CartoonPagerAdaper adapter = (CartoonPagerAdaper) ((CartoonViewPager) this.container).getPagerAdapter();
            if (adapter != null) {
                adapter.bindPage(this.currentPage, adapter.getCurrentView());
            }
        }
    }

    /**
     * Clears the two messages that scheduleLongPressMessages queues on APP's current handler.
     */
    public static void removeShowMessages() {
        APP.getCurrHandler().removeMessages(920027);
        APP.getCurrHandler().removeMessages(920029);
    }

    /**
     * Clears the pair that sendImmediateMessages sends.
     */
    public static void removeHideMessages() {
        APP.getCurrHandler().removeMessages(920028);
        APP.getCurrHandler().removeMessages(920030);
    }

    public static void cancelAllDelayed() {
        removeShowMessages();
        removeHideMessages();
    }

    /**
     * Any earlier pair is cancelled first, so only the latest press counts; with a long-press
     * timeout of 500 ms the messages fire at 500 and 700 ms.
     */
    public static void scheduleLongPressMessages() {
        cancelAllDelayed();
        APP.getCurrHandler().sendEmptyMessageDelayed(920027, ViewConfiguration.getLongPressTimeout());
        APP.getCurrHandler().sendEmptyMessageDelayed(920029, ViewConfiguration.getLongPressTimeout() + 200);
    }

    public void scheduleGuideHide(boolean useRemaining) {
        if (!useRemaining) {
            scheduleGuide(0L);
            return;
        }
        // Time left in the 5000 ms window: shown 1200 ms ago leaves 3800 ms, while shown 6000 ms
        // ago gives -1000, which is clamped to 0 and hides the guide now.
        long remaining = DANMU_DISPLAY_MS - (System.currentTimeMillis() - this.lastShownTime);
        scheduleGuide(remaining >= 0 ? remaining : 0L);
    }

    /**
     * Cancels both pairs before sending, so no delayed long-press message follows the immediate
     * ones.
     */
    public static void sendImmediateMessages() {
        cancelAllDelayed();
        APP.getCurrHandler().sendEmptyMessage(920028);
        APP.getCurrHandler().sendEmptyMessage(920030);
    }

    public void hideGuide() {
        scheduleGuide(0L);
    }

    public void setDanmuVisibility(int visibility) {
        // Skipped while no host is attached, and the value is then not stored, so the same value
        // sent later still reaches the views.
        if (this.container != null && this.danmuVisibility != visibility) {
            this.danmuVisibility = visibility;
            for (int i = 0; i < this.container.getChildCount(); i++) {
                if (this.container.getChildAt(i) instanceof CartoonPageView) {
                    ZoomImageView imageView = (ZoomImageView) this.container.getChildAt(i).findViewById(R.id.cartoon_viewpager_item_iv);
                    if (imageView != null) {
                        imageView.setDanmuVisibility(this.danmuVisibility);
                    }
                }
            }
        }
    }

    /**
     * After 300 ms, resets zoom on every CartoonPageView child, then re-runs the visibility pass
     * so zoom comes back only for children inside the host.
     */
    public void resetZoomDelayed() {
        if (this.container != null) {
            this.container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < CartoonPageController.this.container.getChildCount(); i++) {
                        if (CartoonPageController.this.container.getChildAt(i) instanceof CartoonPageView) {
                            ((CartoonPageView) CartoonPageController.this.container.getChildAt(i)).resetZoom();
                        }
                    }
                    CartoonPageController cartoonPageController = CartoonPageController.this;
                    cartoonPageController.updateVisiblePages(cartoonPageController.container.getChildCount());
                }
            }, 300L);
        }
    }
}
