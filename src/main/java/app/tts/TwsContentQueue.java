/*
 * Holds a batch of timed text segments for the chapter being spoken and maps each playback
 * position to the segment that covers it. updatePosition takes a position and a length value. It
 * scans forward from currentIndex, reports a hit through listener.onSegmentPlay, and asks
 * listener.loadSegments for more once the cursor passes windowStart. addContents swaps in the next
 * batch, keeping lastContent when it comes before that batch. It then repairs bad time ranges and
 * recomputes contentCount and windowStart. When the position passes the end of the last segment,
 * the list is emptied and onSegmentRange reports the finished segment.
 */
package app.tts;

import app.tws.callback.TtsSegmentListener;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TwsContentQueue {
    /**
     * Serves only as contentCount's starting value until the first addContents sets the real size.
     */
    public static final int DEFAULT_COUNT = 100;/*默认100句 */
    public static final int SCAN_WINDOW = 10;/*向后扫描的句子个数*/
    public static final int SCAN_LIMIT = 10;/*预加载阈值上限 10句*/
    /**
     * Used only for a last segment whose startTime exceeds its endTime by exactly 1.
     */
    public static final int FALLBACK_DURATION = 1000;/*fallback ，末句endTime异常时取默认时长 1S*/
    /**
     * tts播放Task列表
     */
    public List<TextSegment> contents = new ArrayList<>();
    /**
     * 当前播放句子索引
     */
    public int currentIndex = 0;
    public boolean loadPending;
    /**
     * 当前需要播放的 tts句子
     */
    public TextSegment lastContent;
    /**
     * 是否需要加载更多句子
     */
    public boolean needMoreContent;
    /**
     * 句子加载及播放回调
     */
    public TtsSegmentListener listener;
    /**
     * 当前列表句子数
     */
    public int contentCount = DEFAULT_COUNT;
    /**
     * 开始请求后续句子的索引
     */
    public int windowStart;

    /**
     * 是否已请求后续句子
     */
    public boolean contentRequested;
    /**
     * 加载方向
     */
    public LoadDirction direction = LoadDirction.next;
    /**
     * 当前播放位置
     */
    public int position;
    /**
     * The audio chapter whose text the queue holds.
     */
    public int audioChapterId;

    /**
     * 修正时间对应关系异常的句子
     *
     * @param items
     */
    private void handleErrorContents(List<TextSegment> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        /* 首句之后出现更小的length时移除首句 */
        boolean isFirstContentIsEmpty = false;
        // The first segment is dropped after the loop if any later segment has a smaller length.
        // Lengths 5,3,3 drop it; lengths 3,3,5 keep it.
        TextSegment firstContent = items.get(0);
        int longContentLength = 0;
        if (firstContent != null) {
            longContentLength = firstContent.length;
        }
        for (int i = 0; i < items.size(); i++) {
            TextSegment item = items.get(i);
            if (item != null) {
                if (!isFirstContentIsEmpty && i >= 1 && item.length < longContentLength) {
                    isFirstContentIsEmpty = true;
                }
                /* startTime 不小于 endTime 视为异常 */
                if (item.startTime >= item.endTime) {
                    LOG.D("tws", "第 " + (i + 1) + " 句对应关系异常... " + item.toString());
                    // For a gap of exactly 1, take an item at 500/499 whose next item spans
                    // 800..1200. Its end becomes 799 and its start stays 500. If the next item
                    // started at 400, the end would become 399 and the start would be clamped to
                    // 399.
                    if (item.startTime - item.endTime == 1) {
                        if (i + 1 < items.size()) {
                            TextSegment nextItem = items.get(i + 1);
                            if (nextItem != null && nextItem.endTime > nextItem.startTime) {
                                item.endTime = nextItem.startTime - 1;
                                LOG.D("tws", "对应关系异常-修改 -- 1 " + item.toString());
                                if (item.startTime > item.endTime) {
                                    item.startTime = item.endTime;
                                    LOG.D("tws", "对应关系异常-修改 -- 2 " + item.toString());
                                }
                                // The item is repaired from its neighbour, so the collapse below
                                // is skipped.
                                continue;
                            }
                            item.startTime = item.endTime;
                            LOG.D("tws", "对应关系异常-修改 -- 3 " + item.toString());
                        } else {
                            /* 末句 */
                            item.endTime = item.startTime + FALLBACK_DURATION;
                            LOG.D("tws", "对应关系异常-修改 -- 4 " + item.toString());
                        }
                    } else {
                        // Any other inverted or empty range, such as 900/500 or 700/700, collapses
                        // to start equal to end. Such a range can never match updatePosition's
                        // check prt >= startTime && prt < endTime.
                        item.startTime = item.endTime;
                        LOG.D("tws", "对应关系异常-修改 -- 5 " + item.toString());
                    }
                }
            }
        }
        if (isFirstContentIsEmpty) {
            // The removal happens after the repair pass, so the loop works with the original
            // indices.
            items.remove(0);
        }
        LOG.D("tws", "handleErrorTasks  耗时..." + (System.currentTimeMillis() - startTime));
    }

    public void loadPreviousContents() {
        if (listener != null) {
            // The list returned by the listener is discarded here.
            listener.loadSegments(LoadDirction.pre, lastContent);
        }
    }


    /**
     * 重置当前游标
     */
    public synchronized void resetCursor() {
        lastContent = null;
        currentIndex = 0;
    }

    public List<TextSegment> loadNextContents() {
        if (listener != null) {
            // Passes a null anchor with the current direction and returns the listener's list, or
            // null when there is no listener.
            return listener.loadSegments(direction, null);
        }
        return null;
    }


    public boolean isNeedMoreContent() {
        return needMoreContent;
    }

    /**
     * 加载当前章节剩余
     */
    public void loadCurrentContents() {
        if (listener != null) {
            // Anchored at lastContent; the returned list is discarded.
            listener.loadSegments(direction, lastContent);
        }
    }

    /**
     * 根据播放位置定位当前句子
     *
     * @param prt
     */
    public synchronized void updatePosition(int prt, int length) {
        long start = System.currentTimeMillis();
        position = prt;
        // With no segments there is nothing to match, so more are requested, anchored at the last
        // spoken segment.
        if (contents == null || contents.isEmpty()) {
            needMoreContent = true;
            if (listener != null) {
                LOG.E("tws", "needMoreContent task is empty...." + (lastContent == null ? "" : lastContent.toString()));
                listener.loadSegments(direction, lastContent);
            }
            return;
        }
        TextSegment headerTwsContent = contents.get(0);
        // When length matches the first segment and the position comes before its start, the first
        // segment is highlighted as a lead-in. Without a listener, the code falls through to the
        // normal scan.
        if (length == headerTwsContent.length) {
            if (headerTwsContent.startTime > prt) {
                if (listener != null) {
                    LOG.E("tws", "花絮...." + headerTwsContent.toString());
                    lastContent = headerTwsContent;
                    listener.onSegmentPlay(headerTwsContent, prt);
                    return;
                }
            }
        } else if (length < headerTwsContent.length && listener != null) {
            LOG.E("tws", "整章花絮...." + headerTwsContent.toString());
            lastContent = headerTwsContent;
            listener.onSegmentPlay(headerTwsContent, prt);
            return;
        }
        TextSegment currentContent = null;
        /* 章末句*/
        TextSegment endTwsContent = contents.get(contents.size() - 1);
        // A length beyond the last segment's length means the whole batch is behind. The list is
        // cleared and onPositionChanged is called. contentCount and windowStart are left as they
        // are.
        if (length > endTwsContent.length) {
            contents.clear();
            currentIndex = 0;
            needMoreContent = true;
            if (listener != null) {
                listener.onPositionChanged(length);
            }
            return;
        }
        boolean notFindContent = true;
        TextSegment prtTwsContent = null;
        int width = 0;
        // Only segments from currentIndex onward are scanned, so a position that lies before that
        // segment is not found here. Only the first and last fallbacks below can still catch it.
        for (int index = currentIndex; index < contents.size(); index++) {
            currentContent = contents.get(index);
            if (currentContent == null || currentContent.length != length) {
                continue;
            }

            /* 找到对应的句子记录当前句子当前位置*/
            if (prt >= currentContent.startTime && prt < currentContent.endTime) {
                // The look-ahead counts from currentIndex, not from the hit index. With
                // currentIndex 4 and 30 segments, it checks indices 5 to 13.
                width = currentIndex + SCAN_WINDOW;/*扫描窗口范围*/
                int endPosition = Math.min(contents.size(), width);
                for (int i = currentIndex + 1; i < endPosition; i++) {
                    TextSegment nextStartContent = contents.get(i);
                    if (nextStartContent == null || nextStartContent.length != length) {
                        continue;
                    }
                    // A later segment that also covers the position wins, so the cursor moves to
                    // the last-matching overlap in the window.
                    if (prt >= nextStartContent.startTime && prt < nextStartContent.endTime) {
                        prtTwsContent = nextStartContent;
                        currentIndex = i;
                        notFindContent = false;
                        lastContent = prtTwsContent;
                        if (listener != null) {
                            LOG.E("tws", "向后遍历  命中耗时...." + (System.currentTimeMillis() - start));
                            listener.onSegmentPlay(lastContent, prt);
                        }
                        LOG.E("tws", "position=" + prt + "  offset    content=" + currentContent.toString());
                        break;
                    }
                }
                if (notFindContent) {
                    // With no later overlap, the first hit becomes the cursor.
                    currentIndex = index;
                    lastContent = currentContent;
                    if (listener != null) {
                        LOG.E("tws", "命中耗时...." + (System.currentTimeMillis() - start));
                        listener.onSegmentPlay(lastContent, prt);
                    }
                    LOG.E("tws", "position=" + prt + "    content=" + currentContent.toString());
                }
                notFindContent = false;
                break;
            }
        }
        if (notFindContent) {
            // These fallbacks only set lastContent and notify; currentIndex stays where it was.
            if (prt < headerTwsContent.startTime && length == headerTwsContent.length) {
                LOG.E("tws", "notFindContent 标黄第一句");
                lastContent = headerTwsContent;
                if (listener != null) {
                    listener.onSegmentPlay(headerTwsContent, prt);
                }
            } else if (prt > endTwsContent.startTime && length == endTwsContent.length) {
                LOG.E("tws", "notFindContent 标黄最后一句");
                lastContent = endTwsContent;
                if (listener != null) {
                    listener.onSegmentPlay(endTwsContent, prt);
                }
            }
        }
        LOG.E("tws", "mPrt=" + currentIndex);
        boolean cleanFlag = false;
        /* 段落结尾逻辑处理  等于endTime 处理*/
        if (prt >= endTwsContent.endTime && length == endTwsContent.length) {
            currentIndex = contentCount - 1;
            lastContent = endTwsContent;
            cleanFlag = true;
        }
        /* currentIndex 小于 contentCount-1 并且 不小于 windowStart*/
        if (currentIndex >= windowStart && currentIndex < contentCount - 1) {
            needMoreContent = true;
        } else {
            needMoreContent = false;
        }
        // contentRequested permits one request per batch; only addContents clears it when it
        // rebuilds.
        if (!contentRequested && needMoreContent) {
            contentRequested = true;
            if (listener != null) {
                LOG.E("tws", "onNeedMoreContent  mPtr=" + currentIndex + " mLastTWSConent=" + (lastContent == null ? "null" : lastContent.content));
                listener.loadSegments(direction, lastContent);
            }
        }
        // contentCount and windowStart drop to 0. The next addContents then sees tasksSize <= -1
        // fail, so it always rebuilds.
        if (cleanFlag) {
            LOG.D("tws", "position = " + prt + "   mLastTWSContent.mEndTime = " + lastContent.endTime);
            clearContents();
            currentIndex = 0;
            contentCount = 0;
            windowStart = 0;
            if (listener != null) {
                listener.onSegmentRange(lastContent, length, prt);
            }
            LOG.D("tws", "清空播放列表");
        }
    }


    public synchronized void addContents(List<TextSegment> items) {
        if (items != null && !items.isEmpty()) {
            boolean sameToPreTasks = true;
            int tasksSize = items.size();
            /*新句子与已有列表后续句子相同时不再重建列表*/
            if (tasksSize <= contentCount - 1 - windowStart && contents.size() > tasksSize) {
                for (int i = 0; i < tasksSize; i++) {
                    TextSegment nextContent = items.get(i);
                    if (nextContent != null) {
                        int oldIndex = windowStart + i + 1;
                        if (contents.size() > oldIndex && !nextContent.isSameAs(contents.get(oldIndex))) {
                            sameToPreTasks = false;
                            break;
                        }
                    }
                }
                // The new batch repeats what is already queued, so the list is kept and
                // contentRequested stays true.
                if (sameToPreTasks) {
                    if (listener != null) {
                        listener.onFinish();
                    }
                    return;
                }
            }
            contentRequested = false;
            clearContents();
            currentIndex = 0;
            TextSegment firstTasks = items.get(0);
            // lastContent is kept in front when it lies before the new batch: it has a smaller
            // length, or the same length and ends at or before the first new start. For example, a
            // length-3 item ending at 900 is kept before a length-3 item starting at 950.
            if (lastContent != null && (lastContent.length < firstTasks.length || (lastContent.length == firstTasks.length && lastContent.endTime <= firstTasks.startTime))) {
                contents.add(lastContent);
            }
            LOG.E("tws", "addTasks " + contents.addAll(items));
            // The repair covers the combined list, so a carried-over lastContent is checked too
            // and can be removed as the first element.
            handleErrorContents(contents);
            tasksSize = contents.size();
            contentCount = tasksSize;
            // The preload point sits min(10, size/2) segments before the end. A size of 30 gives
            // 19, 6 gives 2, and 1 gives 0.
            windowStart = tasksSize - 1 - Math.min(SCAN_LIMIT, tasksSize / 2);
            loadPending = false;
        }
    }


    /**
     * 从头移除length小于指定值的句子
     *
     * @param currentContentNum currentContent
     */
    public synchronized void removeContentsBefore(int currentContentNum) {
        if (contents != null && !contents.isEmpty()) {
            // Leading segments with a length below the argument are removed until the first one
            // that is not below. Null entries are skipped but stay in the list.
            Iterator<TextSegment> iterator = contents.iterator();
            while (iterator.hasNext()) {
                TextSegment item = iterator.next();
                if (item != null) {
                    if (item.length < currentContentNum) {
                        iterator.remove();
                    } else {
                        break;
                    }
                }
            }
        }
        // The cursor goes back to 0 even when nothing was removed.
        currentIndex = 0;
    }


    public void setAudioChapterId(int audioChapterId) {
        this.audioChapterId = audioChapterId;
    }

    public void setListener(TtsSegmentListener listener) {
        this.listener = listener;
    }

    public void reset() {
        // contentCount, windowStart and contentRequested are untouched. A request already made for
        // this batch still blocks updatePosition from asking again until addContents rebuilds.
        contents.clear();
        currentIndex = 0;
        position = 0;
        loadPending = false;
        lastContent = null;
        needMoreContent = false;
    }

    public List<TextSegment> getContents() {
        // Returns the live list, not a copy, so callers see and can change the queue itself.
        return contents;
    }

    public synchronized void clearContents() {
        if (contents != null) {
            contents.clear();
        }
    }

    public void setNeedMoreContent(boolean needMoreContent) {
        this.needMoreContent = needMoreContent;
    }
}
