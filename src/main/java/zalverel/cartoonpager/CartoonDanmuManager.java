/*
 * Shows scrolling bullet comments over a cartoon page. It keeps six DanmuRenderer lanes, loads a
 * page's comments and a chapter's per-page counts through DanmuApi, and places each comment in a
 * lane chosen by its arc value. A load reads the cache and the network when the last fetch is over
 * five minutes old, and the cache only otherwise. Both the cache check and the network callback
 * pass their list to assignDanmus. The host view calls layout to size the lanes, draw to paint
 * them, and start, pause, resume and resumeLanes to drive them, with danmuCount and isPaused
 * gating those calls.
 */
package zalverel.cartoonpager;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.cartoon.CartoonConfig;
import zalverel.danmu.DanmuApi;
import zalverel.http2.CacheChecker;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CartoonDanmuManager {
    public View view;
    /**
     * Stays at Integer.MAX_VALUE until layout first runs.
     */
    public int top = Integer.MAX_VALUE;
    public int width;
    public DanmuApi danmuRepository;
    public List<DanmuRenderer> lanes;
    /**
     * One speed value per lane from CartoonConfig; the constructor multiplies each by 500 to get
     * the lane's second timing argument.
     */
    public int[] laneSpeeds;
    /**
     * Holds only the latest request made by sendDanmu, so cancelRequest can stop only that one.
     */
    public HttpChannel pendingRequest;
    /**
     * Set from the size of the whole fetched list, including entries skipped by the filter, and
     * raised by one for each comment sent; hasDanmus reads it.
     */
    public int danmuCount;
    public boolean isPaused;

    private boolean hasDanmus() {
        return danmuCount > 0;
    }

    // Even lanes scroll in 4 seconds, odd lanes in 6 seconds.
    private long getLaneDuration(int index) {
        return index % 2 == 0 ? 4000L : 6000L;
    }

    /**
     * Routes a parsed list into the lanes, then either starts or pauses them; fromCache is not
     * read.
     */
    private void assignDanmus(ArrayList<Danmu> list, String bookId, int chapterId, int pageId, boolean fromCache) {
        this.danmuCount = list == null ? 0 : list.size();

        for(int i = 0; i < this.danmuCount; ++i) {
            Danmu danmu = list.get(i);
            // Keeps only entries for the requested book, chapter and page, compared as strings
            // because the model holds strings, whose arc falls within 0 to 5.
            if (danmu != null && bookId.equals(danmu.bookId) && String.valueOf(chapterId).equals(danmu.chapterId) && String.valueOf(pageId).equals(danmu.bookPage) && (danmu.arc >= 0 && danmu.arc < 6)) {
                danmu.formatContent();
                int lane = danmu.arc;
                if (this.lanes.size() != 0) {
                    // The list can hold fewer than six lanes after layout removes some, so the arc
                    // wraps: arc 5 with 4 lanes lands in lane 1.
                    if (lane >= this.lanes.size()) {
                        lane %= this.lanes.size();
                    }

                    if (this.lanes.get(lane) != null) {
                        this.lanes.get(lane).addDanmu(danmu);
                    }
                } else {
                    LOG.E("mDanmuPath", " mdanmuPath size = 0");
                }
            }
        }

        // A non-empty list posts message 920015 and relaunches the lanes; an empty or null list
        // pauses them.
        if (this.danmuCount > 0) {
            APP.sendEmptyMessage(920015);
            this.resumeLanes();
        } else {
            this.pause();
        }

    }

    /**
     * Hands the same level to every lane; does nothing when there are no lanes.
     */
    public void setSpeedLevel(int level) {
        int count = this.lanes == null ? 0 : this.lanes.size();

        for(int i = 0; i < count; ++i) {
            this.lanes.get(i).setItemsMode(level);
        }

    }

    public void loadDanmus(final CartoonPaintHead.Page page) {
        if (page != null && page.owner != null) {
            // 300000 ms is five minutes; within that window since the last fetch only the cache is
            // asked.
            int requestType = (CartoonConfig.isExpired(page.lastAccessTime, 300000L) ? HttpChannel.CacheMode.CACHE_THEN_NET : HttpChannel.CacheMode.CACHE_ONLE).getRequstType();
            this.danmuRepository.requestDanmuList(page.owner.mBookId, page.owner.mChapID, page.pageId, requestType, new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest request, int event, Object data) {
                    if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                        ArrayList<Danmu> list = CartoonDanmuManager.this.danmuRepository.parseDanmuList(String.valueOf(data));
                        CartoonDanmuManager.this.assignDanmus(list, page.owner.mBookId, page.owner.mChapID, page.pageId, false);
                        // Stamping the time here means a reload of this page within five minutes
                        // stays on the cache.
                        page.lastAccessTime = System.currentTimeMillis();
                    }

                }
            }, new CacheChecker() {
                @Override
                public boolean isCacheAvailable(String cache) {
                    // A page never fetched rejects its cache when NetworkUtil.shouldUseCache is
                    // false, and nothing is assigned.
                    if (page.lastAccessTime == 0L && !NetworkUtil.shouldUseCache()) {
                        return false;
                    } else {
                        ArrayList<Danmu> list = CartoonDanmuManager.this.danmuRepository.parseDanmuList(String.valueOf(cache));
                        CartoonDanmuManager.this.assignDanmus(list, page.owner.mBookId, page.owner.mChapID, page.pageId, true);
                        // assignDanmus has already run with the cached list; the return reports
                        // whether that list was non-empty.
                        return list != null && list.size() > 0;
                    }
                }
            });
        }

    }

    public void loadChapterDanmuCounts(final CartoonPaintHead.Page page) {
        if (page != null && page.owner != null) {
            int requestType = (CartoonConfig.isExpired(page.owner.mFetchChapterDanmuInfoTime, 300000L) ? HttpChannel.CacheMode.CACHE_THEN_NET : HttpChannel.CacheMode.CACHE_ONLE).getRequstType();
            this.danmuRepository.requestDanmuCount(page.owner.mBookId, page.owner.mChapID, requestType, new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest request, int event, Object data) {
                    if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                        // Parsed as chapter id mapped to a map of page id to comment count.
                        HashMap<Integer, HashMap<Integer, Integer>> counts = CartoonDanmuManager.this.danmuRepository.parseChapterCounts(String.valueOf(data));
                        if (counts != null) {
                            // A fresh map replaces the old one, so a chapter missing from the
                            // reply leaves an empty map rather than stale counts.
                            page.owner.mChapteDanmuCounts = new ConcurrentHashMap<>();
                            if (counts.get(page.owner.mChapID) != null) {
                                page.owner.mChapteDanmuCounts.putAll(counts.get(page.owner.mChapID));
                            }

                            page.owner.mFetchChapterDanmuInfoTime = System.currentTimeMillis();
                            APP.sendEmptyMessage(920015);
                        }
                    }

                }
            }, new CacheChecker() {
                @Override
                public boolean isCacheAvailable(String cache) {
                    HashMap<Integer, HashMap<Integer, Integer>> counts = CartoonDanmuManager.this.danmuRepository.parseChapterCounts(String.valueOf(cache));
                    // Cached counts are applied only when the chapter was fetched before or
                    // NetworkUtil.shouldUseCache allows it.
                    if (counts != null && (page.owner.mFetchChapterDanmuInfoTime != 0L || NetworkUtil.shouldUseCache())) {
                        page.owner.mChapteDanmuCounts = new ConcurrentHashMap<>();
                        if (counts.get(page.owner.mChapID) != null) {
                            page.owner.mChapteDanmuCounts.putAll(counts.get(page.owner.mChapID));
                        }

                        APP.sendEmptyMessage(920015);
                    }

                    // Returns true whenever the cache parses, even when the counts were not
                    // applied above.
                    return counts != null;
                }
            });
        }

    }

    public void sendDanmu(String content, final CartoonPaintHead.Page page) {
        if (page != null && page.owner != null) {
            // Empty or null text returns before any dialog is shown or request is made.
            if (TextUtils.isEmpty(content)) {
                return;
            }

            APP.showProgressDialog(APP.getString(R.string.launch_danmu));
            this.pendingRequest = this.danmuRepository.postDanmu(content, page.owner.mBookId, page.owner.mChapID, page.pageId, new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest request, int event, Object data) {
                    if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                        APP.hideProgressDialog();
                    } else if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                        // The server's reply is parsed as the sent comment, which is then shown at
                        // once without reloading the page.
                        Danmu danmu = CartoonDanmuManager.this.danmuRepository.parseDanmu(String.valueOf(data));
                        if (danmu != null) {
                            int lane = danmu.arc;
                            // Wraps the arc as in assignDanmus; with no lanes the comment is not
                            // drawn, but the counts still rise.
                            if (CartoonDanmuManager.this.lanes.size() != 0 && danmu.arc >= CartoonDanmuManager.this.lanes.size()) {
                                lane = danmu.arc % CartoonDanmuManager.this.lanes.size();
                            }

                            if (CartoonDanmuManager.this.lanes.size() != 0 && CartoonDanmuManager.this.lanes.get(lane) != null) {
                                CartoonDanmuManager.this.lanes.get(lane).insertDanmu(danmu);
                            }

                            // Both the page's count and this manager's count go up, and message
                            // 920014 is posted.
                            page.incrementDanmuCount();
                            CartoonDanmuManager.this.danmuCount++;
                            APP.sendEmptyMessage(920014);
                        }
                    }

                }
            });
            // The click event is logged for every send, before any reply arrives.
            EventMapData eventData = new EventMapData();
            eventData.page_type = "reading";
            eventData.page_name = page.owner.mBookName;
            eventData.page_key = page.owner.mBookId;
            eventData.cli_res_type = "danmaku_launch";
            Util.clickEvent(eventData);
        }

    }

    public void cancelRequest() {
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
        }

    }

    public void setView(View view) {
        // Lanes are given the new view only when it differs from the current one.
        if (this.view != view) {
            this.view = view;

            for(int i = 0; i < this.lanes.size(); ++i) {
                this.lanes.get(i).setView(this.view);
            }
        }

    }

    public void layout(int left, int top, int right, int bottom) {
        this.top = top;
        // Width and top are kept for getWidth and getTop.
        this.width = right - left;
        int count = this.lanes == null ? 0 : this.lanes.size();
        if (count > 0) {
            // The top padding is dropped when the area cannot hold it together with one lane.
            int offset = bottom - top < CartoonConfig.DANMU_TOP_PADDING + CartoonConfig.DANMU_LANE_HEIGHT ? 0 : CartoonConfig.DANMU_TOP_PADDING;

            // Walks from the last lane down so that removing one does not shift the indices still
            // to be visited. With padding 20, lane height 40, gap 10, top 0 and bottom 150, lane i
            // spans 20+50i to 60+50i, so lane 2 ends at 160 and is removed while lanes 0 and 1
            // stay.
            for(int i = count - 1; i >= 0; --i) {
                int laneTop = top + offset + (CartoonConfig.DANMU_LANE_GAP + CartoonConfig.DANMU_LANE_HEIGHT) * i;
                int laneBottom = CartoonConfig.DANMU_LANE_HEIGHT + laneTop;
                if (laneBottom > bottom) {
                    // Lanes that do not fit above the bottom edge are removed.
                    if (this.lanes.get(i).getItemList() != null) {
                        this.lanes.get(i).getItemList().size();
                    }

                    this.lanes.remove(i);
                } else {
                    this.lanes.get(i).setBounds(left, laneTop, right, laneBottom);
                }
            }
        }

        // When only one lane remains after layout, its resume task is posted at once.
        if (this.lanes != null && this.lanes.size() == 1) {
            this.lanes.get(0).postResumeTask();
        }

    }

    public int getTop() {
        return this.top;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Each lane paints itself in order onto the same canvas.
     */
    public void draw(Canvas canvas) {
        int count = this.lanes == null ? 0 : this.lanes.size();

        for(int i = 0; i < count; ++i) {
            this.lanes.get(i).draw(canvas);
        }

    }

    /**
     * Posts a resume task to every lane only when comments exist; isPaused is left as it is.
     */
    public void start() {
        if (this.hasDanmus()) {
            int count = this.lanes == null ? 0 : this.lanes.size();

            for(int i = 0; i < count; ++i) {
                this.lanes.get(i).postResumeTask();
            }

        }
    }

    public void pause() {
        // Repeated calls release the lanes only once, until resume or resumeLanes clears the flag.
        if (!this.isPaused) {
            int count = this.lanes == null ? 0 : this.lanes.size();

            for(int i = 0; i < count; ++i) {
                this.lanes.get(i).release();
            }

            this.isPaused = true;
        }

    }

    /**
     * Unlike start and resumeLanes, runs even with no comments and always clears isPaused.
     */
    public void resume() {
        int count = this.lanes == null ? 0 : this.lanes.size();

        for(int i = 0; i < count; ++i) {
            this.lanes.get(i).postUpdateTask();
        }

        this.isPaused = false;
    }

    /**
     * Posts a layout task to each lane, used after new comments are assigned; with no comments the
     * paused state stays.
     */
    public void resumeLanes() {
        if (this.hasDanmus()) {
            int count = this.lanes == null ? 0 : this.lanes.size();

            for(int i = 0; i < count; ++i) {
                this.lanes.get(i).postLayoutTask();
            }

            this.isPaused = false;
        }

    }

    public CartoonDanmuManager(View view) {
        this.view = view;
        this.danmuRepository = new DanmuApi();
        this.lanes = new ArrayList<>();
        // Six lanes are built, one per valid arc value, with durations alternating 4000 and 6000
        // ms.
        this.laneSpeeds = CartoonConfig.getLaneSpeeds(6);

        for(int i = 0; i < 6; ++i) {
            DanmuRenderer lane = new DanmuRenderer(this.view, this.getLaneDuration(i), this.laneSpeeds[i] * 500L);
            this.lanes.add(lane);
        }

    }

    /**
     * Lanes get a null view until setView supplies one.
     */
    public CartoonDanmuManager() {
        this(null);
    }
}
