package zalverel.readtime;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.statistic.bean.ReadCountInfo;
import com.torbedor.iReader.read.statistic.bean.ReadTimeInfo;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import app.localstore.TmpBookPrefs;
import app.util2.CryptoUtil;
import app.util2.NetworkUtil;
import app.util2.StringUtils;
import zalverel.task.TaskExecutor;
import zalverel.account.BaseLoginTask;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import dratera.ProxyCommands;
import reader.stats.db.ReadCountDAO;
import reader.stats.db.ReadTimeDAO;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload state fields are written from HTTP listener callbacks and are volatile; all other
 * fields are plain and are changed by the event methods.
 */
public class ReadTimeTracker {

    public static final int TYPE_SPECIAL = 9999;
    /**
     * TYPE_READ and TYPE_NORMAL share the value 1, so every check against TYPE_NORMAL also matches
     * TYPE_READ.
     */
    public static final int TYPE_READ = 1;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_26 = 26;
    public static final int TYPE_27 = 27;
    public static final int TYPE_28 = 28;

    /**
     * TYPE_NORMAL selects the 1 s idle threshold, the 3 minute idle cap, page-range tracking and
     * chapter counting; any other type gets a 5 s threshold and no cap.
     */
    public int type;
    public int bookId;
    public ReadCountInfo readCountInfo;
    public byte[] readCountData;
    public ReadTimeInfo readTimeInfo;
    public byte[] readTimeData;
    /**
     * Captured once at construction; DAO queries, preference keys and isSameUser all use this
     * value, not the current login.
     */
    public String userName = PluginRely.getUserName();
    public static final int IDLE_MS_SHORT = 2 * 60 * 1000;
    /**
     * getMaxIdleMillis returns this as the cap on credited idle time for TYPE_NORMAL only.
     */
    public static final int IDLE_MS_LONG = 3 * 60 * 1000;//阅读界面 判定为无操作的 时长
    public static final int IDLE_MS_MAX = 5 * 60 * 1000;
    /**
     * getIdleThreshold returns this or MAX_GAP_MS; a gap since the last event longer than the
     * chosen value counts as idle.
     */
    public static final int MIN_GAP_MS = 1000;//阅读界面 两次事件的停留阈值
    public static final int MAX_GAP_MS = 5000;//其他界面 两次事件的停留阈值

    /**
     * onPageRead compares this against readTotalTime, which grows by one for each newly marked
     * minute.
     */
    public static final int MIN_READ_SECONDS = 3;
    public static final int MIN_TOTAL_MINUTES = 3;
    /**
     * onExit checks it only for types other than TYPE_NORMAL.
     */
    public static final int MIN_EXIT_SECONDS = 5; //主动退出时，阅读时长大于这个值才上传
    /**
     * Count of newly marked minutes since construction or since the last successful time upload,
     * which sets it back to 0.
     */
    public int readTotalTime;
    public static final int NONE = -1;
    /**
     * The trailing L makes the final multiply long: 2,592,000 × 1000 = 2,592,000,000 would
     * overflow int.
     */
    public static final long THIRTY_DAYS_MS = 30 * 24 * 60 * 60 * 1000L;

    /**
     * As a byte this is -1, so when widened to an int mask its low 8 bits are all set.
     */
    public static final byte ALL_BITS = (byte)0xff;//一个字节全1
    public static final int INITIAL_VALUE = 0;
    /**
     * Moved forward only by elapsedRealtime deltas, so the minutes marked follow real time even
     * when time is capped or skipped.
     */
    public long startTime;           //累计阅读时间 对应的 时间戳
    public long lastEventTime;        // 上一次事件(页面变化之类的)的时间戳
    public long dayEndTime;          //startTime 当天最后一刻的 时间戳
    /**
     * Taken from elapsedRealtime; the wall time reached now is startTime + (now - lastTickTime).
     */
    public long lastTickTime;             // 上一次计时时的时间戳
    public boolean closed; //是否已关闭

    public float readPercent; //表示开始阅读的 那个 页面的 进度
    public float maxPagePercent;//已读的 最 新页 的进度

    /**
     * States are 0 initially, 1 while an upload is being prepared or sent, -1 after a failure or a
     * non-zero response code, and STATE_DONE after success.
     */
    public volatile int countUploadState;
    public volatile int timeUploadState;
    /**
     * Holds 0 by default until onPageRead records the chapter it last uploaded for.
     */
    public volatile int lastUploadChapter;
    /**
     * False when the current day's row was just created; the first tick that credits time then
     * checks whether the last saved target falls on the same day.
     */
    public boolean dayStarted;

    /**
     * 待统计和上传的章节ID
     */
    public volatile int pendingChapterId = NONE;
    /**
     * 待统计的 进度区间
     */
    public int[] currentRange;      //当前 页面的 有效阅读区间
    /**
     * Null whenever no chapter is pending; ranges enter it only after a dwell longer than the idle
     * threshold, or on a chapter's last page.
     */
    public List<int[]> pageRanges;  //翻页 + 启动时 的 有效阅读区间

    /**
     * Pairs the JSON with the exact rows serialized into it, so the success handler deletes only
     * those rows and not any added later.
     */
    public static class UploadPayload {
        public String json;
        public List<ReadTimeInfo> infos;

        public UploadPayload(String json, List<ReadTimeInfo> infos) {
            this.json = json;
            this.infos = infos;
        }
    }

    /**
     * These static forwarders let the anonymous listener and runnable classes reach instance state
     * and private methods.
     */
    public static String getUserName(ReadTimeTracker tracker) {
        return tracker.userName;
    }

    public static int getBookId(ReadTimeTracker tracker) {
        return tracker.bookId;
    }

    public static int getType(ReadTimeTracker tracker) {
        return tracker.type;
    }

    public static int getReadTotalTimeOf(ReadTimeTracker tracker, int type, int bookId) {
        return tracker.getReadTotal(type, bookId);
    }

    public static String formatDateOf(ReadTimeTracker tracker, long timestamp) {
        return tracker.formatDate(timestamp);
    }

    public static void logRecord(int type, String text) {
        writeLog(type, text);
    }

    public static void applyReadTotal(ReadTimeTracker tracker, int type, int bookId, int total) {
        tracker.updateReadTotal(type, bookId, total);
    }

    /**
     * Divides by 8: bit 13 is in byte 1.
     */
    public static int byteIndex(int bitIndex) {
        return bitIndex >> 3;
    }

    /**
     * The index is used as a byte index. The mask is ORed in and the count of bits that went from
     * 0 to 1 is returned, so already marked minutes add nothing: byte 0x30 with mask 0x38 becomes
     * 0x38, returning 3 - 2 = 1.
     */
    public static int setBitsCounted(byte[] bytes, int bitIndex, int mask) {
        if (bytes != null && bitIndex >= 0 && bitIndex < bytes.length) {
            int before = countBits(bytes[bitIndex]);
            bytes[bitIndex] = (byte) (bytes[bitIndex] | mask);
            int after = countBits(bytes[bitIndex]);
            return after - before;
        }
        return 0;
    }

    /**
     * Masking with 0xff stops sign extension, so (byte)0x80 counts as 1 bit rather than 25.
     */
    public static int countBits(byte data) {
        int value = data & 0xff;
        return Integer.bitCount(value);
    }

    /**
     * Sets bits start to end-1, most significant bit first within each byte, and returns how many
     * were newly set. A negative start, end below start or end beyond the array leaves the data
     * unchanged and returns 0.
     */
    public static int countBitsInRange(byte[] bytes, int start, int end) {
        if (bytes == null) {
            return 0;
        }
        if (start >= 0 && end >= start && bytes.length * 8 >= end) {
            int startByte = byteIndex(start);
            int endByte = byteIndex(end - 1);
            // 起始字节中 从 start 位开始的 位
            int beforeMask = 0xff >>> start - startByte * 8;
            // 结束字节中 到 end 位为止的 位
            int endMask = (byte)0xff << 8 - (end - endByte * 8);
            int total = 0;
            // Example start=10, end=13: both are in byte 1, 0x3f & 0xf8 = 0x38 marks minutes 10,
            // 11 and 12.
            if (startByte == endByte) {
                total = total + setBitsCounted(bytes, startByte, beforeMask & endMask);
            } else {
                // Example start=6, end=18: byte 0 gets 0x03 (bits 6 and 7), byte 1 gets all 8, and
                // byte 2 gets -1 << 6, whose low byte 0xc0 covers bits 16 and 17, for at most 12
                // new bits.
                total = total + setBitsCounted(bytes, startByte, beforeMask);
                int byteIndex = startByte + 1;
                while (byteIndex < endByte) {
                    total = total + setBitsCounted(bytes, byteIndex, ALL_BITS);
                    byteIndex++;
                }
                total += setBitsCounted(bytes, endByte, endMask);
            }
            return total;
        } else {
            return 0;
        }
    }

    public static int setReadTotalTime(ReadTimeTracker tracker, int total) {
        tracker.readTotalTime = total;
        return total;
    }

    /**
     * Maps a timestamp to the index of the minute slot ending at or after it, ignoring
     * milliseconds. 10:05:00 gives 604 and 10:05:30 gives 605, so an exact boundary belongs to the
     * previous minute; 23:59:59 gives 1439.
     */
    public static int minuteOfDay(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int min = hour * 60 + minute + (second > 0 ? 1 : 0);
        return min - 1;
    }

    public static void logFrom(ReadTimeTracker tracker, boolean dirty, String extra) {
        tracker.logUpload(dirty, extra);
    }

    public static int setCountUploadState(ReadTimeTracker tracker, int state) {
        tracker.countUploadState = state;
        return state;
    }

    public static int setTimeUploadState(ReadTimeTracker tracker, int state) {
        tracker.timeUploadState = state;
        return state;
    }

    public static int mergedLengthOf(ReadTimeTracker tracker, List<int[]> ranges) {
        return tracker.mergedLength(ranges);
    }

    public static void writeLog(int type, String text) {
    }

    public static void writeFlagLog(int type, boolean flag, String text) {
    }

    public static String labelOfType(int type) {
        StringBuilder builder = new StringBuilder();
        builder.append("");
        if (type == TYPE_NORMAL) {
            builder.append("");
        } else if (type == TYPE_26) {
            builder.append("");
        } else if (type == TYPE_27) {
            builder.append("");
        }
        return builder.toString();
    }

    /**
     * With both percents 0 the range end never exceeds its start, so no chapter range tracking
     * starts here.
     */
    public ReadTimeTracker(int type, int bookId, int chapterId) {
        this(type, bookId, chapterId, NONE, 0, 0);
    }

    /**
     * Sets up the clock and loads today's row; for TYPE_NORMAL it also opens range tracking for
     * the starting chapter when the visible page covers a non-empty percent span.
     */
    public ReadTimeTracker(int type, int bookId, int chapterId, int p, float percent, float pagePercent) {
        this.type = type;
        this.bookId = bookId;
        if (!isOpen()) {
            return;
        } else {
            logRecord(userName + ", bookId=" + this.bookId);
            closed = false;

            initReadPoint(percent, pagePercent);
            initReadTime();

            long rangeStart = -1;
            long rangeEnd = -1;
            if (this.type == TYPE_NORMAL) {
                // 首次启动 并且 在 0%点上，强制清空
                if (chapterId == 0 && percent == pagePercent && pagePercent < 100) {
                    lastUploadChapter = NONE;
                }
                // Example percent 0.123 and pagePercent 0.456 give the range 12 to 46, since the
                // start is truncated and the end is rounded up.
                rangeStart = (int) (percent * 100);
                rangeEnd = (int) Math.ceil(pagePercent * 100);
                if (chapterId >= 0 && (rangeEnd > rangeStart)) {
                    pendingChapterId = chapterId;
                    pageRanges = new ArrayList<>();
                    currentRange = new int[]{(int) rangeStart, (int) rangeEnd};
                }

            }
            logUpload(true, "" + DATE.getDateYMDHMS(new Date(startTime)));
        }
    }

    private void initReadPoint(float percent, float maxPagePercent) {
        this.readPercent = percent;
        this.maxPagePercent = maxPagePercent;
    }

    /**
     * The wall-clock start comes from DATE.getFixedTimeStamp, while lastTickTime and lastEventTime
     * share one elapsedRealtime reading so the first gap is measured from construction.
     */
    private void initReadTime() {
        //开始的时间戳
        this.startTime = DATE.getFixedTimeStamp();
        loadReadTimeInfo(this.startTime);
        this.dayEndTime = dayEnd(this.startTime);
        this.lastTickTime = elapsedTime();
        this.lastEventTime = this.lastTickTime;
    }

    private long elapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    public void onPageRead(int chapterId, int pageIndex, boolean isLastPage,
                           float pagePercent, float pageMaxPercent) {
        if (!isOpen()) {
            return;
        }
        logRecord(chapterId + "， isLastIndex=" + isLastPage + ", "
                + pagePercent + "" + pageMaxPercent);

        /**
         * 书的话，按照 最大页的 进度区间
         */
        int pagePercentStart = (int) (pagePercent * 100);
        // Truncating the start and rounding the end up widens a page to the whole percent points
        // it touches.
        int pagePercentEnd = (int) Math.ceil(pageMaxPercent * 100);
        // This tick runs before lastEventTime and the percents are refreshed, so it measures the
        // dwell on the previous page.
        recordReadTick(true, bookId,
                chapterId, pagePercentStart, pagePercentEnd, isLastPage);

        //刷新lastEventTime
        readPercent = pagePercent;
        maxPagePercent = pageMaxPercent;
        lastEventTime = elapsedTime();
        int curRTalTime = readTotalTime;

        logRecord("\u7ffb\u9875\uff0clastUploadChapter=" + lastUploadChapter + "\uff0c chapId="
                + chapterId + ", mCurReadTotalTime=" + curRTalTime + ",  pageMaxPercent="
                + pageMaxPercent);
        // 章节有变动且读过至少1分钟，或者 读过至少3分钟，并且 读过半页时上传
        if (((lastUploadChapter != chapterId && curRTalTime >= 1) || curRTalTime >=
                MIN_READ_SECONDS) &&
                pageMaxPercent >= 0.5) {
            // Reached when pageMaxPercent is at least 0.5 and either the chapter differs from the
            // last upload with at least 1 minute counted, or 3 minutes are counted: chapter 7
            // after 6 with total 1 uploads, but later pages of chapter 7 then need a total of 3.
            lastUploadChapter = chapterId;
            // isFromReadTime=true skips a second tick because one just ran above.
            upload(false, true);
        }

    }

    /**
     * Credits elapsed time to the minute bitmap and, for page changes of TYPE_NORMAL, updates the
     * chapter range state; it returns the number of minutes newly marked, including those closed
     * off from a previous day.
     */
    private int recordReadTick(boolean infoChanged, int p_id, int p_a,
                               int pagePercentStart, int pagePercentEnd, boolean isLastPage) {
        //上一次事件(页面变化之类的)的时间戳
        long prevTick = lastEventTime;
        long now = elapsedTime();
        // prevTick is the last event, so idle means the user stayed on the previous page longer
        // than the threshold.
        boolean isIdle = (now - prevTick) > getIdleThreshold();
        /**
         * 处理 小说的章节阅读范围
         */
        if (infoChanged) {
            if (type == TYPE_NORMAL) {
                // Only a page held longer than the threshold keeps its range; quickly flipped
                // pages are dropped.
                if (isIdle) {//上一次在本页有停留，记录本页区间
                    if (currentRange != null && pageRanges != null) {
                        logUpload(true, pendingChapterId + ", " + currentRange[0]
                                + "" + currentRange[1] + "");
                        pageRanges.add(currentRange);
                    }
                }
                currentRange = null;
                // Opens tracking for the chapter when none is pending and this page spans at least
                // one percent point.
                if (pendingChapterId == NONE && p_a >= 0 && (pagePercentEnd > pagePercentStart)) {
                    //初始化 pendingChapterId
                    pendingChapterId = p_a;
                    pageRanges = new ArrayList<>();
                    currentRange = new int[]{pagePercentStart, pagePercentEnd};
                } else if (p_a == NONE) {
                    uploadRanges(pageRanges, pendingChapterId, p_id);
                    pendingChapterId = NONE;
                    pageRanges = null;
                } else if (isLastPage && pagePercentEnd == 100) {
                    // 读到章节最后一页，结束本章统计
                    if (pageRanges != null) {
                        // The last page is kept without any dwell check, so reaching 100 always
                        // counts it.
                        pageRanges.add(new int[]{pagePercentStart, pagePercentEnd});
                    }
                    uploadRanges(pageRanges, pendingChapterId, p_id);

                    // Tracking restarts for the same chapter id with this page as the current
                    // range.
                    pendingChapterId = p_a;
                    pageRanges = new ArrayList<>();
                    currentRange = new int[]{pagePercentStart, pagePercentEnd};
                } else if (pendingChapterId != NONE && (pendingChapterId != p_a)) {
                    // 章节变化，结束上一章统计
                    uploadRanges(pageRanges, pendingChapterId, p_id);
                    // Each flush hands the old list to uploadRanges and puts a new list here, so
                    // the background task is the only one holding the old list.
                    pendingChapterId = p_a;
                    pageRanges = new ArrayList<>();
                    currentRange = new int[]{pagePercentStart, pagePercentEnd};
                } else {
                    currentRange = new int[]{pagePercentStart, pagePercentEnd};
                }
            }
        }

        // A target of 0 means nothing is credited and lastTickTime stays put, so the elapsed time
        // carries over to the next tick.
        long target = 0;
        if (isIdle) {
            // 超过最长停留时间，只计到 上一次事件 之后的 最长停留时间
            if ((now -prevTick) > getMaxIdleMillis()) {
                // Example: last event 30 s after the last tick and 10 minutes of silence since
                // then credit up to startTime + 30 s + 3 min.
                target = startTime + (prevTick - lastTickTime) + getMaxIdleMillis();
            } else {
                if (!infoChanged && now - lastTickTime >= MAX_GAP_MS * 4) {//非翻页 且 停留至少20秒
                    target = startTime + now - lastTickTime;
                } else {//翻页时，跨过半页 且 停留至少1分钟 才计时
                    // Page turns need the range to cross 50 and 60 s since the last tick; the 0..0
                    // range that non-page callers pass never reaches 50, so they get nothing here.
                    if ((pagePercentStart <= 50 && pagePercentEnd >= 50)) {
                        if ((now - lastTickTime) >= 60000) {
                            target = startTime + now - lastTickTime;
                        }
                    }
                }
            }
        } else if (prevTick > lastTickTime) {
            // Not idle and an event happened since the last tick, so the whole span counts.
            target = startTime + now - lastTickTime;
        }
        int addingTime = 0;
        if (target > 0) {
            // The target is past midnight of startTime's day, so the rest of that day is marked
            // and saved before moving on.
            if (target > dayEndTime) {
                logUpload(true, "");
                int minuteStart = minuteOfDay(startTime);
                int minuteEnd = minuteOfDay(dayEndTime);
                int preMinute = countBitsInRange(readTimeData, minuteStart, minuteEnd + 1);// 包含结束时刻所在的分钟
                logUpload(true, "\u524d\u4e00\u5929\u6570\u636e\uff0c\u65b0\u589e\u6570="
                        + preMinute + "" + DATE.getDateYMDHM(startTime) + " ~ " + DATE.getDateYMDHM(dayEndTime) + "");
                addingTime += preMinute;
                // preDay=true tells ReadTimeDataSource the range belongs to the previous day.
                saveDayReadTime(type, bookId, preMinute, startTime, dayEndTime, true);
                readTimeInfo.mData = BASE64.encode(readTimeData);
                if (readTimeInfo.mId > -1) {
                    ReadTimeDAO.getInstance().update(readTimeInfo);
                } else {
                    readTimeInfo.mId = ReadTimeDAO.getInstance().insert(readTimeInfo);
                }
                // Loads or creates the row for the target's date and replaces readTimeData, so the
                // later marking goes to the new day.
                loadReadTimeInfo(target);
                startTime = dayStart(target);
                // 刷新当前日的数据
                ReadTimeDataSource.getInstance().fetchReadTime();
            }

            boolean sameDayTotal = false;
            if (!dayStarted) {
                // 当前日期的第一个阅读事件
                dayStarted = true;
                long lastTime = TmpBookPrefs.getInstance().getLong(lastTimeKey(type, bookId), 0);
                // A last saved target on the same day leads saveDayReadTime to add one minute
                // fewer, as that minute was already credited.
                sameDayTotal = isSameDay(lastTime, startTime);
                logUpload(true, sameDayTotal ? "true" : "false");
            }

            int minuteStart = minuteOfDay(startTime);
            int minuteEnd = minuteOfDay(target);
            int bitCount = countBitsInRange(readTimeData, minuteStart, minuteEnd + 1);// 包含结束时刻所在的分钟
            logUpload(true, "\u5f53\u5929\u6570\u636e\uff0c\u65b0\u589e\u6570=" + bitCount + ""
                    + DATE.getDateYMDHM(startTime) + " ~ " + DATE.getDateYMDHM(target) + "");
            addingTime += bitCount;
            // The target is saved per user and book so a later tracker can detect the shared
            // minute.
            TmpBookPrefs.getInstance().putLong(lastTimeKey(type, bookId), target);
            saveDayReadTime(type, bookId, sameDayTotal ? bitCount - 1 : bitCount, startTime, target, false);

            int totalTime = getReadTotal(type, bookId);
            logUpload(true, String.valueOf(totalTime));

            // 有新增记录时写入数据库
            if (bitCount >= 1) {
                readTimeInfo.mData = BASE64.encode(readTimeData);
                // Inserts when the row has no id or the update changed no rows, keeping the new id
                // for later updates.
                boolean isFailure = (readTimeInfo.mId > -1) ?
                        (ReadTimeDAO.getInstance().update(readTimeInfo) <= 0) : true;
                if (isFailure) {
                    readTimeInfo.mId = ReadTimeDAO.getInstance().insert(readTimeInfo);
                }
            }

            // startTime moves by the full elapsed span, not to target, so idle time beyond the cap
            // is skipped instead of marked later.
            startTime += (now - lastTickTime);
            dayEndTime = dayEnd(startTime);

            lastTickTime = now;
            lastEventTime = now;
        }
        // bitCount is returned in full even when one minute was held back from readTotalTime.
        return addingTime;
    }

    /**
     * Estimates the total without changing any state: the saved total plus the minutes from
     * startTime to a target found with the same idle cap, though without the 20 s and 50 % page
     * rules.
     */
    @VersionCode(10400)
    public int getReadTime() {
        int total = getReadTotal(type, bookId);
        long now = elapsedTime();
        boolean isIdle = (now - lastEventTime) > getIdleThreshold();
        long target = 0;
        if (!isIdle) {
            target = (lastEventTime > lastTickTime) ? (now - lastTickTime + startTime) : 0;
        } else {
            // 超过最长停留时间，只计到 上一次事件 之后的 最长停留时间
            if ((now - lastEventTime > getMaxIdleMillis())) {
                long startAtLastEvent = startTime + (lastEventTime - lastTickTime);
                target = startAtLastEvent + getMaxIdleMillis();
            } else {
                target = (now - lastTickTime) + startTime;
            }
        }

        // Rounds the span out to whole minutes: startTime 10:05:30 and target 10:07:10 give
        // 10:05:00 to 10:08:00, that is 3 minutes, or 2 when the last saved target is on the same
        // day.
        if (target > startTime) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(startTime);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long sTime = calendar.getTimeInMillis();

            calendar.setTimeInMillis(target);
            // The lenient Calendar turns second 60 into the start of the next minute.
            calendar.set(Calendar.SECOND, 60);
            calendar.set(Calendar.MILLISECOND, 0);
            long eTime = calendar.getTimeInMillis();

            long min = (eTime - sTime) / 60000L;

            long lastTime = TmpBookPrefs.getInstance().getLong(lastTimeKey(type, bookId), 0);
            boolean isSameDayValue = isSameDay(startTime, lastTime);
            if (isSameDayValue) {
                min -= 1;
            }
            if (min > 0) {
                total += min;
            }
        }

        return total;
    }

    @VersionCode(10400)
    public String getReadTimeText() {
        int totalSeconds = this.getReadTime();
        return toText(totalSeconds);
    }

    /**
     * Returns the count as a decimal string with no unit.
     */
    @VersionCode(10400)
    public String toText(int totalSeconds) {
        return String.valueOf(totalSeconds);
    }

    /**
     * Gives the same result as getReadTime, because getReadTotal also returns readTotalTime.
     */
    public int getCurrentReadTime() {
        int total = readTotalTime;
        long now = elapsedTime();
        boolean isIdle = (now - lastEventTime) > getIdleThreshold();
        long target = 0;
        if (!isIdle) {
            target = (lastEventTime > lastTickTime) ? (now - lastTickTime + startTime) : 0;
        } else {
            // 超过最长停留时间，只计到 上一次事件 之后的 最长停留时间
            if ((now - lastEventTime) > getMaxIdleMillis()) {
                long startAtLastEvent = startTime + (lastEventTime - lastTickTime);
                target = startAtLastEvent + getMaxIdleMillis();
            } else {
                target = (now - lastTickTime) + startTime;
            }
        }

        if (target > startTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long sTime = calendar.getTimeInMillis();

            calendar.setTimeInMillis(target);
            calendar.set(Calendar.SECOND, 60);
            calendar.set(Calendar.MILLISECOND, 0);
            long eTime = calendar.getTimeInMillis();

            long min = (eTime - sTime) / 60000L;

            long lastTime = TmpBookPrefs.getInstance().getLong(lastTimeKey(type, bookId), 0);
            boolean isSameDayValue = isSameDay(startTime, lastTime);
            if (isSameDayValue) {
                min -= 1;
            }

            if (min > 0) {
                total += min;
            }
        }

        return total;
    }

    /**
     * Credits the time up to the pause with no page change, so only the non-page-turn rules apply.
     */
    @VersionCode(10800)
    public void onPause() {
        if (!isOpen()) {
            return;
        }
        logRecord("");
        recordReadTick(false, bookId, 0, 0, 0, false);
    }

    /**
     * The span since the last tick (time spent hidden) is added to startTime without marking any
     * bits, so it is never credited.
     */
    public void onResume() {
        if (!isOpen()) {
            return;
        }
        long now = elapsedTime();
        startTime += (now - lastTickTime);
        // When the cursor has moved past the old day's end, the new date's row is loaded so marks
        // land on the correct day.
        if (startTime > dayEndTime) {
            loadReadTimeInfo(startTime);
            // 刷新当前日的数据
            ReadTimeDataSource.getInstance().fetchReadTime();
        }
        dayEndTime = dayEnd(startTime);
        lastTickTime = now;
        lastEventTime = now;
        logUpload(true, "\u91cd\u65b0\u53ef\u89c1\uff0c\u5f00\u59cb\u8ba1\u65f6=" + DATE.getDateYMDHMS(new Date(startTime)));
    }

    /**
     * Credits the final stretch; only types other than TYPE_NORMAL upload here, and only above
     * MIN_EXIT_SECONDS.
     */
    public void onExit() {
        if (!isOpen()) {
            return;
        }
        logRecord("");
        recordReadTick(false, bookId, 0, 0, 0, false);
        int total = getReadTotal(type, bookId);
        if (TYPE_NORMAL != type && total > MIN_EXIT_SECONDS) {
            logUpload(true, "");
            upload(false, false);
        }
    }

    /**
     * Unlike the other event methods this does not check isOpen, so it still ticks after a closing
     * upload.
     */
    public void onFlush() {
        logUpload(true, "");
        recordReadTick(false, bookId, 0, 0, 0, false);
    }

    private boolean isOpen() {
        return !closed;
    }

    /**
     * Returns false for null rather than throwing.
     */
    public boolean isSameUser(String userName) {
        return userName != null && userName.equals(this.userName);
    }

    /**
     * Closing sets closed first, so every later guarded call returns early, even if the upload
     * then fails.
     */
    public void upload(boolean isClose, boolean isFromReadTime) {
        if (!isOpen()) {
            return;
        }
        logRecord(String.valueOf(isClose));
        if (isClose) {
            closed = true;
        }
        // Skips while an upload is in flight (state 1) unless closing; states 0, -1 and STATE_DONE
        // allow a new upload.
        boolean shouldUpload = timeUploadState <= 0 || STATE_DONE == timeUploadState;
        if (isClose || shouldUpload) {
            if (!isFromReadTime) {
                // Callers not coming from onPageRead tick first so the latest minutes are stored
                // before the rows are read.
                recordReadTick(false, bookId, 0, 0, 0, false);
            }
            uploadTimeData(isClose);
        }
    }

    /**
     * Ignores both arguments and returns the running readTotalTime.
     */
    private int getReadTotal(int p_id, int p_a) {
        return readTotalTime;
    }

    private void updateReadTotal(int p_id, int p_a, int depts) {
        if (depts > 0) {
            getReadTotal(p_id, p_a);
        }
    }

    /**
     * Does nothing for a non-positive bookId or when this user already has stored rows for the
     * book; otherwise it prepares a channel whose listener passes a code-0 body total to
     * applyReadTotal.
     */
    private void fetchReadTotal(int type, int bookId) {
        if (bookId <= 0) {
            return;
        }
        if (ReadTimeDAO.getInstance().countByUser(type, bookId, userName) > 0) {
            return;
        }
        writeLog(type, "");
        new HttpChannel().setEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object object) {
                if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) object);
                        if (jsonObject.optInt("code") == 0) {
                            int serverTotal = jsonObject.optInt("body");
                            ReadTimeTracker.logRecord(type,
                                    "\u670d\u52a1\u7aef\u8fd4\u56de\u603b\u65f6\u957f=" + serverTotal
                                    + ""
                                    + ReadTimeTracker.getReadTotalTimeOf(ReadTimeTracker.this, type, bookId));
                            ReadTimeTracker.applyReadTotal(ReadTimeTracker.this, type, bookId, serverTotal);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Types 24 and 5 count as TYPE_NORMAL, so isSameBook(24, id) matches a TYPE_NORMAL tracker.
     */
    public static int normalizeType(int type) {
        boolean isLegacy = (24 == type || 5 == type);
        return isLegacy ? TYPE_NORMAL : type;
    }

    public boolean isSameBook(int type, int bookId) {
        return this.type == normalizeType(type) && this.bookId == bookId;
    }

    /**
     * synchronized keeps two threads from building and sending payloads at the same time; the
     * state is set to 1 before the network check and falls back to -1 on every early exit.
     */
    private synchronized void uploadTimeData(boolean isClose) {
        timeUploadState = 1;
        if (NetworkUtil.isNoNetwork()) {
            timeUploadState = -1;
            return;
        }
        final UploadPayload payload = buildTimeUploadData();
        if (payload == null || payload.json == null) {
            timeUploadState = -1;
            return;
        }
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object object) {
                if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    timeUploadState = -1;
                    return;
                }
                if (event != PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    return;
                }
                // Set to -1 before parsing, so a parse error or a non-zero code leaves it
                // retryable.
                timeUploadState = -1;
                try {
                    String response = (String) object;
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt( "code") == 0) {
                        // Only the rows in this payload are deleted, and the running total is
                        // cleared so later ticks count from zero.
                        if (payload.infos != null) {
                            for (ReadTimeInfo info : payload.infos) {
                                ReadTimeDAO.getInstance().delete(info);
                            }
                        }
                        ReadTimeTracker.logFrom(ReadTimeTracker.this, true, isClose + "" + bookId);
                        setReadTotalTime(ReadTimeTracker.this, 0);
                        APP.mNeedRefreshReadTime = true;
                        timeUploadState = STATE_DONE;
                    }
                } catch (Exception error) {
                    LOG.E("uploadReadTime_error", error.getMessage());
                }
            }
        });
        String signedData = payload.json;
        // The user name and data go into the map before BaseLoginTask.signParams runs on it; the
        // map is then serialized to JSON, encoded as UTF-8, encrypted with CryptoUtil and posted.
        Map<String, String> params = buildUploadParams(signedData);
        logUpload(true, "\u4e0a\u4f20, isClose=" + isClose + ", data=" + new JSONObject(params).toString());
        byte[] postData;
        try {
            postData = CryptoUtil.encrypt(new JSONObject(params).toString().getBytes("UTF-8"));
            httpChannel.postBody(URL.appendURLParam(URL.URL_UPLOAD_READ_TIME), postData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Example: user "<user>", book 42 and type 26 give "readTime_<user>_42_26"; TYPE_NORMAL leaves
     * out the suffix.
     */
    private String timeKey(int type, int bookId) {
        String baseKey = "readTime_" + userName + "_" + bookId;
        if (TYPE_NORMAL != type) {
            baseKey = baseKey + "_" + type;
        }
        return baseKey;
    }

    /**
     * Returns the total length of the union of the ranges after sorting the list in place by
     * start: [10,30], [20,50] and [60,70] give 20 + 20 + 10 = 50. An exception thrown partway
     * returns the sum reached so far.
     */
    private int mergedLength(List<int[]> ranges) {
        if (ranges != null && !ranges.isEmpty()) {
            int result = 0;
            int[] merged = null;
            try {
                Collections.sort(ranges, new Comparator<int[]>() {
                    @Override
                    public int compare(int[] a, int[] b) {
                        return a[0] - b[0];
                    }
                });
                int size = ranges.size();
                for (int i = 0; i < size; i++) {
                    int start = ranges.get(i)[0];
                    int end = ranges.get(i)[1];
                    // A gap starts a new block; a range starting exactly at the block's end
                    // extends it.
                    if (merged == null || merged[1] < start) {
                        result += end - start;
                        merged = new int[]{start, end};
                        continue;
                    } else if (end > merged[1]) {
                        result += (end - merged[1]);
                        merged[1] = end;
                    }
                }
            } catch (final Throwable th) {
            }
            return result;
        }
        return 0;
    }

    /**
     * Rows are keyed by type, book, user and formatted date. A found row sets dayStarted, so the
     * same-day check is skipped for it.
     */
    private void loadReadTimeInfo(long startTime) {
        String date = formatDate(startTime);
        ReadTimeDAO readTimeDAO = ReadTimeDAO.getInstance();
        readTimeInfo = readTimeDAO.queryByDate(type, bookId, userName, date);
        readTimeData = null;
        if (readTimeInfo == null) {
            readTimeInfo = new ReadTimeInfo();
            readTimeInfo.mType = type;
            readTimeInfo.mBookId = bookId;
            readTimeInfo.mUserName = userName;
            readTimeInfo.mFormatDate = date;
            dayStarted = false;
        } else {
            readTimeData = BASE64.decode(readTimeInfo.mData);
            dayStarted = true;
        }
        int length = readTimeData != null ? readTimeData.length : 0;
        // 180 bytes hold 1440 bits, one per minute of the day; decoded data of any other length is
        // replaced with a zeroed array.
        if (length != 180) {
            readTimeData = new byte[180];
        }
    }

    /**
     * Nothing happens unless addTime is positive, so the held-back minute in recordReadTick can
     * leave the total unchanged.
     */
    private void saveDayReadTime(int p_id, int p_a, int addTime, long startTime, long endTime, boolean preDay) {
        if (addTime > 0) {
            getReadTotal(p_id, p_a);
            readTotalTime += addTime;
            if (TYPE_NORMAL == p_id) {//记录阅读了的时间段
                ReadTimeDataSource.getInstance().recordReadRange(startTime, endTime, preDay);
            }
            logUpload(true, "\u672c\u6b21\u9605\u8bfb\u4e86\uff1a" + readTotalTime);
        }
    }

    /**
     * Timestamps not above 0, such as the missing preference default, never count as the same day;
     * otherwise their DATE.getDateYMDHM strings must match.
     */
    private boolean isSameDay(long time1, long time2) {
        if (time1 > 0 && time2 > 0) {
            return DATE.getDateYMDHM(time1).equals(DATE.getDateYMDHM(time2));
        }
        return false;
    }

    private void logUpload(boolean isOpen, String message) {
        writeFlagLog(type, isOpen, message);
    }

    public void logRecord(String message) {
        writeLog(type, message);
    }

    /**
     * Drops and deletes expired rows, groups the rest by their date string and serializes one JSON
     * array per date; a parse or JSON error returns null, which uploadTimeData treats as a
     * failure.
     */
    @SuppressLint("SimpleDateFormat")
    private UploadPayload buildTimeUploadData() {
        List<ReadTimeInfo> list = ReadTimeDAO.getInstance().queryByType(type, userName);
        if (list != null && list.size() != 0) {
            // A row whose date is at or before now minus thirty days is deleted locally and never
            // sent.
            long expir = DATE.getFixedTimeStamp() - THIRTY_DAYS_MS;
            try {
                SimpleDateFormat dateFormat;
                dateFormat = new SimpleDateFormat("");
                Iterator<ReadTimeInfo> iterator = list.iterator();
                while (iterator.hasNext()) {
                    ReadTimeInfo item = iterator.next();
                    Date date = dateFormat.parse(item.mFormatDate);
                    long time = date.getTime();
                    if (time <= expir) {
                        ReadTimeDAO.getInstance().delete(item);
                        iterator.remove();
                    }
                }
                int size = list.size();
                if (size == 0) {
                    return null;
                }
                Map<String, List<ReadTimeInfo>> infosMap = new HashMap<>();
                for (ReadTimeInfo data : list) {
                    List<ReadTimeInfo> infos = infosMap.get(data.mFormatDate);
                    if (infos == null) {
                        infos = new ArrayList<>();
                        infosMap.put(data.mFormatDate, infos);
                    }
                    infos.add(data);
                }
                JSONObject jsonRoot = new JSONObject();
                Set<Map.Entry<String, List<ReadTimeInfo>>> set = infosMap.entrySet();
                for (Map.Entry<String, List<ReadTimeInfo>> entry : set) {
                    JSONArray jsonArray = new JSONArray();
                    List<ReadTimeInfo> itemInfo = entry.getValue();
                    for (ReadTimeInfo info : itemInfo) {
                        JSONObject jsonItem = new JSONObject();
                        jsonItem.put("", info.mBookId);
                        jsonItem.put("res", resOfType(info.mType));
                        jsonItem.put("", info.mData);
                        jsonArray.put(jsonItem);
                    }
                    String mapKey = entry.getKey();
                    jsonRoot.put(mapKey, jsonArray);
                }
                // The list passed on is the pruned one, so only the rows actually sent get deleted
                // on success.
                return new UploadPayload(jsonRoot.toString(), list);
            } catch (Exception reason) {
                LOG.E("getReadTimeUploadData", reason.getMessage());
            }
            return null;
        }
        return null;
    }

    private Map<String, String> buildUploadParams(String data) {
        Map<String, String> params = new HashMap<>();
        params.put("", userName);
        params.put("data", data);
        BaseLoginTask.signParams(params);
        return params;
    }

    /**
     * Limited to TYPE_NORMAL with a network; when no count rows exist it returns before touching
     * countUploadState.
     */
    private void uploadCountData(boolean isClose) {
        if (TYPE_NORMAL != type) {
            return;
        }
        if (NetworkUtil.isNoNetwork()) {
            return;
        }
        String data = buildCountUploadData();
        logUpload(false, "\u4e0a\u4f20, isClose=" + isClose + ", data=" + data);
        if (StringUtils.isNullString(data)) {
            return;
        }
        countUploadState = 1;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object object) {
                if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    ReadTimeTracker.setCountUploadState(ReadTimeTracker.this, -1);
                    return;
                }
                if (event != PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    return;
                }
                // Any finished response first sets -1; only a zero code moves it to STATE_DONE and
                // deletes this book's count rows for the user.
                ReadTimeTracker.setCountUploadState(ReadTimeTracker.this, -1);
                try {
                    String str = (String) object;
                    JSONObject jsonObject = new JSONObject(str);
                    int code = jsonObject.optInt( "code");
                    if (code == 0) {
                        ReadTimeTracker.logFrom(ReadTimeTracker.this, false, isClose + "");
                        ReadTimeTracker.setCountUploadState(ReadTimeTracker.this, STATE_DONE);
                        ReadCountDAO.getInstance().deleteByUser(type, bookId, userName);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The state uploads reach after a successful response; upload also accepts it as ready for a
     * new upload.
     */
    public static final int STATE_DONE = 2;

    /**
     * Returns an empty string for a null or empty queue; otherwise it returns a JSON object with
     * the book id and one entry per chapter holding its id, word count and encoded bitmap.
     */
    private String buildCountUploadData() {
        List<ReadCountInfo> readCountQueue = ReadCountDAO.getInstance().queryList(type, bookId, userName);
        if (readCountQueue == null) {
            return "";
        }
        int queueSize = readCountQueue.size();
        if (queueSize == 0) {
            return "";
        }
        JSONObject root = new JSONObject();
        try {
            root.put("bookId", String.valueOf(bookId));
            JSONArray array = new JSONArray();
            int size = readCountQueue.size();
            for (int i = 0; i < size; i++) {
                JSONObject item = new JSONObject();
                item.put("chapterId", readCountQueue.get(i).mChapId);
                item.put("chapterNum", readCountQueue.get(i).mChapWordCount);
                item.put("words", readCountQueue.get(i).mData);
                array.put(item);
            }
            root.put("chapters", array);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    /**
     * Returns 00:00:00.001 of the timestamp's local day.
     */
    private long dayStart(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(calendar.HOUR_OF_DAY, 0);
        calendar.set(calendar.MINUTE, 0);
        calendar.set(calendar.SECOND, 0);
        calendar.set(calendar.MILLISECOND, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * The last millisecond of the local day, which minuteOfDay maps to slot 1439.
     */
    private long dayEnd(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(calendar.HOUR_OF_DAY, 23);
        calendar.set(calendar.MINUTE, 59);
        calendar.set(calendar.SECOND, 59);
        calendar.set(calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Same shape as timeKey with a "lastTime" part, so the two key sets never collide.
     */
    private String lastTimeKey(int p_id, int p_a) {
        String baseKey = "readTime_lastTime_" + userName + "_" + p_a;
        if (TYPE_NORMAL != p_id) {
            baseKey = baseKey + "_" + p_id;
        }
        return baseKey;
    }

    private String formatDate(long time) {
        Date date = new Date(time);
        return Util.getTimeFormatStr(date, "");
    }

    /**
     * The lower gap makes TYPE_NORMAL count a page as dwelt on after just over 1 s.
     */
    private int getIdleThreshold() {
        return (TYPE_NORMAL == type) ? MIN_GAP_MS : MAX_GAP_MS;
    }

    /**
     * Integer.MAX_VALUE effectively disables the cap for other types.
     */
    private int getMaxIdleMillis() {
        return (TYPE_NORMAL == type) ? IDLE_MS_LONG : Integer.MAX_VALUE;
    }

    private String resOfType(int p_id) {
        switch (p_id) {
            case TYPE_28:
                break;
            case TYPE_27:
                break;
            case TYPE_26:

                break;
            default:
                return "";
        }
        return "";
    }

    /**
     * Loads or creates the count row for one chapter; 13 bytes give 104 bits, enough for percent
     * slots 0 to 99.
     */
    private void loadChapter(int chapterId, int wordsNum) {
        if (TYPE_NORMAL != type) {
            return;
        }
        ReadCountDAO recordDAO = ReadCountDAO.getInstance();
        readCountInfo = recordDAO.queryByChapter(type, bookId, userName, chapterId);
        readCountData = null;
        if (readCountInfo == null) {
            readCountInfo = new ReadCountInfo();
            readCountInfo.mType = type;
            readCountInfo.mBookId = bookId;
            readCountInfo.mUserName = userName;
            readCountInfo.mChapId = chapterId;
            readCountInfo.mChapWordCount = wordsNum;
        } else {
            readCountData = BASE64.decode(readCountInfo.mData);
        }
        int length = readCountData != null ? readCountData.length : 0;
        if (length != 13) {
            readCountData = new byte[13];
        }
        logUpload(false, "" + chapterId);
    }

    /**
     * When idle it marks the percent slots from readPercent to maxPagePercent; it returns without
     * saving when s is true and start equals the stored chapter id, and otherwise saves and, for a
     * different start, loads chapter start with end as its word count.
     */
    private void saveChapterCount(boolean s, int start, int end) {
        if (TYPE_NORMAL != type) {
            return;
        }
        long now = elapsedTime();
        boolean isIdle = (now - lastEventTime) > getIdleThreshold();
        if (isIdle) {
            int startIndex = percentOf(readPercent);
            int endIndex = percentOf(maxPagePercent);
            // The +1 makes the slot of maxPagePercent inclusive: 0.12 to 0.345 marks slots 12 to
            // 34.
            int readCount = countBitsInRange(readCountData, startIndex, endIndex + 1);
            logUpload(false,
                    readCount +
                            "" + readPercent + "" + maxPagePercent + "");
        }
        if (s && readCountInfo.mChapId == start) {//章节未变化时不保存
            return;
        }
        readCountInfo.mData = BASE64.encode(readCountData);
        boolean isFailure = (readCountInfo.mId > -1) ?
                (ReadCountDAO.getInstance().update(readCountInfo) <= 0) : true;
        if (isFailure) {
            readCountInfo.mId = ReadCountDAO.getInstance().insert(readCountInfo);
        }
        if (s && readCountInfo.mChapId != start) {
            loadChapter(start, end);
        }
    }

    /**
     * Clamps to 0..99: -0.1 gives 0, 1.0 gives 99 and 0.456 gives 45.
     */
    private int percentOf(float percent) {
        if (percent < 0) {
            return 0;
        } else if (percent >= (float) 1) {
            return 99;
        }
        return (int) (percent * (float) 100);
    }

    /**
     * Sorts pageRanges in place as a side effect.
     */
    public int getMergedLength() {
        return this.mergedLength(pageRanges);
    }

    /**
     * p_id is the chapter and p_a the book id; nothing runs for a non-positive book id, empty
     * ranges, free-ad mode, or outside ProxyCommands reward time.
     */
    private void uploadRanges(List<int[]> ranges, int p_id, int p_a) {
        if (p_a <= 0 || ranges == null || ranges.isEmpty() || PluginRely.isFreeAd() ||
                !ProxyCommands.isInRewardTime()) {
            return;
        }
        // 异步计算 并上传
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, which by then is the only holder of this list.
                int length = mergedLengthOf(ReadTimeTracker.this, ranges);
                logFrom(ReadTimeTracker.this, true, length + "");

                // Ranges are in percent points, so the merged pages must cover at least 80 % of
                // the chapter before it is recorded as read for today's date.
                if (length >= 80) {
                    String readDate = formatDateOf(ReadTimeTracker.this, DATE.getFixedTimeStamp());
                    ProxyCommands.setChapterRead(readDate, p_id, p_a);
                }

            }
        });
    }
}
