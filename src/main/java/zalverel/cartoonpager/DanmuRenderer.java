/*
 * Scrolls comment items one after another from right to left across a rectangle of a host view,
 * driven by a PageAnimator that reports elapsed time through onTimeUpdate. All items sit in one
 * ordered list, and each item's time is the moment it has fully crossed: its predecessor's time
 * plus the crossing duration. On each tick, at most two not-yet-passed items are positioned and
 * drawn, and finished ones move to passedItems; after the last one, the round restarts. Start,
 * stop, restart and clear are posted as tasks to the UI thread. Nothing moves until setBounds
 * gives a non-zero width.
 */
package zalverel.cartoonpager;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.cartoon.CartoonConfig;
import zalverel.danmu.DanmuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 漫画弹幕渲染
 */
public class DanmuRenderer implements PageAnimator.AnimatorCallback {
    /**
     * Playback queue. Its index order is the scroll order, and it also holds items that are
     * currently active or already passed.
     */
    public List<DanmuItem> items;
    /**
     * Items that scrolled past the left edge in this round. Its size is the index in items of the
     * next item to show.
     */
    public List<DanmuItem> passedItems;
    public List<DanmuItem> activeItems;
    /**
     * Source objects already added, used only to reject duplicates.
     */
    public List<Danmu> danmus;
    public View view; // 宿主视图
    /**
     * Bounds in host coordinates. Items are positioned relative to left and top, which draw
     * applies as a translation.
     */
    public int left, top, right, bottom;
    public float speed; // 移动速度(像素/单位时间)
    public int dipPixel;
    public Runnable updateTask;
    public Runnable layoutTask;
    public Runnable clearTask;
    public Runnable resumeTask;
    public PageAnimator scheduler;
    public DanmuRenderer(View view, long time, long tick) {
        this.items = Collections.synchronizedList(new ArrayList<DanmuItem>());
        this.passedItems = Collections.synchronizedList(new ArrayList<DanmuItem>());
        this.activeItems = Collections.synchronizedList(new ArrayList<DanmuItem>());
        this.danmus = Collections.synchronizedList(new ArrayList<Danmu>());
        this.view = view;
        // 基本移动尺寸
        dipPixel = Util.dipToPixel2(APP.getAppContext(), 1);
        // Example: time 3600 and dipPixel 3 give 360 / 3600 * 3 = 0.3 pixels per unit. With time
        // <= 0, speed stays 0 and every tick stops the scheduler.
        if (time > 0) {
            // 单位时间移动距离(像素) = 360dip / 总时间
            this.speed = 360.0f / time * dipPixel;
        }
        scheduler = new PageAnimator(tick);
        scheduler.setCallback(this);
        initTasks();
    }
    public void setView(View v) {
        this.view = v;
    }
    // 初始化任务
    private void initTasks() {
        // Starts the scheduler only when there are items and the host allows scrolling; otherwise
        // it stops it.
        if (this.layoutTask == null) {
            layoutTask = new Runnable() {
                @Override
                public void run() {
                    if (items == null || items.size() == 0
                            || view == null || !(((ZoomImageView) view).isDanmuScrollEnabled())) { // 当前无可滚动弹幕
                        scheduler.stop();
                    } else { // 重新布局
                        scheduler.start(DanmuRenderer.this);
                    }
                }
            };
        }
        if (this.updateTask == null) {
            updateTask = new Runnable() {
                @Override
                public void run() {
                    scheduler.stop();
                }
            };
        }
        // Cancelling before restarting makes elapsed time begin again from zero, matching the
        // lists cleared in setBounds.
        if (this.resumeTask == null) {
            resumeTask = new Runnable() {
                @Override
                public void run() {
                    scheduler.cancel();
                    scheduler.restart(DanmuRenderer.this);
                }
            };
        }
        // Cancels and redraws so items cleared by release stop showing.
        if (this.clearTask == null) {
            clearTask = new Runnable() {
                @Override
                public void run() {
                    scheduler.cancel();
                    invalidateView();
                }
            };
        }
    }
    /**
     * Sets the finish time only for items that have no time yet, whose time equals the
     * predecessor's, or when forced. Example: width 300 and speed 0.3 give 1000 units; with
     * predecessor time 1000, a 100 px item gets 2000. An item at least as wide as the area also
     * scrolls its overhang plus DANMU_GAP.
     */
    private void updateItem(long last, DanmuItem item, boolean forceUpdate) {
        if (item == null) return;
        if (item.getTime() == 0 || item.getTime() == last || forceUpdate) {
            float delayTime; // 延迟时间
            if (item.getWidth() >= getWidth()) { // 项比可视区宽时多滚动超出部分
                delayTime = (CartoonConfig.DANMU_GAP + item.getWidth() - getWidth()) * 1.0f / speed
                        + getWidth() * 1.0f / speed;
            } else {
                delayTime = getWidth() * 1.0f / speed; // 滚过可视区的时间
            }
            item.setTime(last + (long) delayTime);
        }
    }
    /**
     * Runs in list order so each item reads its predecessor's already updated time.
     */
    private void updateItems(boolean forceUpdate) {
        long last;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null) {
                last = (i == 0) ? 0 : items.get(i - 1).getTime();
                updateItem(last, items.get(i), forceUpdate);
            }
        }
    }
    /**
     * An index past the end appends. The unforced update only fills in the new item's time,
     * leaving existing times as they are.
     */
    private void addDanmuAt(int index, Danmu danmu) {
        if (danmu != null && !danmus.contains(danmu)) {
            danmus.add(danmu);
            DanmuItem item = new DanmuItem(danmu);
            item.measure();
            if (index <= items.size()) {
                items.add(index, item);
            } else {
                items.add(item);
            }
            updateItems(false);
        }
    }
    public List<DanmuItem> getItemList() {
        return items;
    }
    public boolean isPlaying() {
        return scheduler != null && scheduler.isRunning();
    }
    /**
     * Restore runs even when an item throws, because the exception is caught and logged.
     */
    public void draw(Canvas canvas) {
        int size = (activeItems == null) ? 0 : activeItems.size();
        if (size > 0) {
            canvas.save();
            try {
                canvas.translate(getLeft(), getTop());
                for (int i = 0; i < size; i++) {
                    activeItems.get(i).draw(canvas);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
            canvas.restore();
        }
    }
    public void postLayoutTask() {
        IreaderApplication.getInstance().runOnUiThread(layoutTask);
    }
    public void postResumeTask() {
        IreaderApplication.getInstance().runOnUiThread(resumeTask);
    }
    public void postUpdateTask() {
        IreaderApplication.getInstance().runOnUiThread(updateTask);
    }
    private void invalidateView() {
        if (view instanceof ZoomImageView) {
            ((ZoomImageView) view).invalidateDrawArea();
        }
    }
    /**
     * Width is read before the fields change, so a resize can be detected.
     */
    public void setBounds(int l, int t, int r, int b) {
        int width = getWidth();
        boolean forceUpdate = width != (r - l);
        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
        if (forceUpdate) {
            // 宽度变化时重新计算项时间
            updateItems(forceUpdate);
            // While playing or paused, the lists are reset and play restarts from time zero with
            // the new width. Otherwise the layout task decides whether to start.
            if (scheduler != null && (scheduler.isRunning() || scheduler.isPaused())) {
                // 长度变更实时更新
                passedItems.clear();
                activeItems.clear();
                postResumeTask();
            } else {
                postLayoutTask();
            }
        } else {
            postLayoutTask();
        }
    }
    @Override
    public void onProgress(float progress) {
    }
    @Override
    public void onScale(float scale) {
    }
    @Override
    public void onTimeUpdate(long time) {
        // With no speed, width or items, nothing can move, so the scheduler is stopped.
        if (speed <= 0 || getWidth() <= 0 || items.size() == 0) {
            LOG.I("onUpdate", " return (getWidth() <= 0)"
                    + (getWidth() <= 0) + " size: " + items.size());
            postUpdateTask();
            return;
        }
        int passedCount = (passedItems == null) ? 0 : passedItems.size();
        // 获取可视弹幕列表
        long current;
        float scrollX = 0;
        DanmuItem curItem;
        // Only the next item and the one after it are examined. Earlier items are passed, and
        // later ones cannot have started yet.
        int end = Math.min(passedCount + 2/*依次最多取2个弹幕*/, items.size());
        for (int i = passedCount; i < end; i++) {
            curItem = items.get(i);
            // 未开始渲染的项添加到渲染列表
            if (!activeItems.contains(curItem)) {
                activeItems.add(curItem);
            }
            if (curItem != null) {
                // 更新项时间
                long last = (i == 0) ? 0 : items.get(i - 1).getTime();
                updateItem(last, curItem, false);
                // 计算X方向位移
                current = (i != 0) ? Math.max(time - items.get(i - 1).getTime(), 0) : time;
                scrollX = current * speed;
                curItem.setPosition((int) (getWidth() - scrollX), 0);
                // 项右边到达可视区左边界即视为滚过
                if (curItem.getRight() <= getLeft()) {
                    // 滚过后移出渲染列表, 加入已滚过列表
                    if (!passedItems.contains(curItem)) {
                        passedItems.add(curItem);
                        activeItems.remove(curItem);
                        // 最后一项滚过后重新开始一轮弹幕
                        if (i == items.size() - 1) {
                            passedItems.clear();
                            scheduler.restart(DanmuRenderer.this);
                        }
                    }
                }
            }
        }
        invalidateView();
    }
    /**
     * Appends at the end and computes the new item's time immediately.
     */
    public void addDanmu(Danmu danmu) {
        if (danmu != null) {
            addDanmuAt(items.size(), danmu);
        }
    }
    /**
     * 在当前已滚过和正在渲染的弹幕之后插入数据
     */
    public void insertDanmu(Danmu danmu) {
        // The new item goes right after the passed and active items, so it scrolls next. Its time
        // stays 0 and is computed by updateItem when a tick reaches it. A duplicate is skipped,
        // but layout is still posted.
        if (danmu != null) {
            if (!danmus.contains(danmu)) {
                danmus.add(danmu);
                DanmuItem item = new DanmuItem(danmu);
                item.measure();
                int index = passedItems.size() + activeItems.size();
                items.add(index, item);
            }
            postLayoutTask();
        }
    }
    /**
     * Items in the passed and active lists also appear in items, so those get the mode twice.
     */
    public void setItemsMode(int mode) {
        for (int i = 0; i < ((items == null) ? 0 : items.size()); i++) {
            items.get(i).setVisibility(mode);
        }
        for (int i = 0; i < ((passedItems == null) ? 0 : passedItems.size()); i++) {
            passedItems.get(i).setVisibility(mode);
        }
        for (int i = 0; i < ((activeItems == null) ? 0 : activeItems.size()); i++) {
            activeItems.get(i).setVisibility(mode);
        }
    }
    public void release() {
        final int size = items.size();
        // Clears lists and posts the clear task only when items exist.
        if (size != 0) {
            items.clear();
            activeItems.clear();
            passedItems.clear();
            danmus.clear();
            IreaderApplication.getInstance().runOnUiThread(clearTask);
        }
        // 清除任务
        final Handler handler = IreaderApplication.getInstance().getHandler();
        // Drops any of the four tasks still queued on the application handler.
        if (handler != null) {
            handler.removeCallbacks(layoutTask);
            handler.removeCallbacks(updateTask);
            handler.removeCallbacks(resumeTask);
            handler.removeCallbacks(clearTask);
        }
    }
    public int getTop() {
        return top;
    }
    public int getLeft() {
        return left;
    }
    public int getRight() {
        return right;
    }
    public int getBottom() {
        return bottom;
    }
    /**
     * Zero until setBounds is first called with a non-empty rectangle.
     */
    public int getWidth() {
        return right - left;
    }
    public int getHeight() {
        return bottom - top;
    }
}
