/*
 * Describes one queued audio fee task (play, buy, open, download or cache) for a book and its
 * chapters, together with the callback that receives DownloadState results. Each task gets a
 * string key when it is created, from either the constructor or Builder.build, combining book id,
 * chapter and a type label so tasks aimed at the same target share a key. The key is computed once
 * and is not rebuilt when fields change later. compareTo orders tasks first by numeric type, then
 * by creation time.
 */
package audio.fee;

import zalverel.callback.ActionCallback;

import java.util.ArrayList;

public class DownloadTask2 implements Comparable<DownloadTask2> {
    /**
     * Volatile, so a write made on one thread is visible to reads on other threads.
     */
    public volatile boolean running;
    public static final int TYPE_PLAY = 1;
    /**
     * TYPE_PLAY and TYPE_PLAY_FREE are both 1, so the two are indistinguishable in comparisons,
     * switches and keys.
     */
    public static final int TYPE_PLAY_FREE = 1;
    public static final int TYPE_PLAY_PAID = 2;
    public static final int TYPE_PLAY_CACHED = 8;
    public static final int TYPE_PLAY_LOCAL = 7;
    public static final int TYPE_PLAY_OTHER = 9;
    public static final int TYPE_BUY = 0;
    public static final int TYPE_OPEN = 3;
    public static final int TYPE_DOWN = 5;
    public static final int TYPE_ALBUM = 6;
    public static final int TYPE_CACHE = 4;
    public static final int TYPE_OTHER = 10;
    public static final String LABEL_EMPTY = "";
    public static final String LABEL_DETAIL = "detail";
    public static final String LABEL_PLAY = "play";
    public static final String LABEL_DOWN = "down";

    public static final int STATE_NONE = 0;

    public int taskType; // 任务类型，见TYPE
    public long createTime; // 任务创建时间
    public int bookId;
    public ArrayList<Integer> chapterIds; // 章节id数组
    public boolean isDownload; // 是否是下载
    public boolean isBatch;
    public String key;
    public boolean isPending;
    public boolean isRetry;
    public boolean isFinished;
    public boolean isDeleted;
    public String url;
    public int retryCount;
    public ActionCallback<DownloadState> callback;
    public int state;
    public String source;
    public int sequence;

    public boolean isPaid;
    public boolean isFree;
    /** Whether the login this order waited for succeeded. */
    public boolean loginResult;

    public DownloadTask2() {

    }

    public DownloadTask2( int sequence, boolean isBatch, int bookId, ArrayList<Integer> chapterIds, String label, int taskType, ActionCallback<DownloadState> callback) {
        this.bookId = bookId;
        this.chapterIds = chapterIds;
        this.taskType = taskType;
        this.callback = callback;
        this.isBatch = isBatch;
        this.sequence = sequence;
        // buildKey reads the fields assigned above, so bookId, chapterIds, taskType, isBatch and
        // sequence must all be set before this line.
        this.key = keyOf(this);
        this.createTime = System.currentTimeMillis();
        this.source = label;
    }

    /**
     * A batch key uses the chapter list's hashCode and the sequence: book 12, chapters [3,4],
     * TYPE_DOWN and sequence 2 give "12_1058_down_batch_2". A single key uses the first chapter:
     * book 12, chapter 3 and TYPE_PLAY_PAID give "12_3_play". A batch task with null chapterIds
     * throws here.
     */
    private String buildKey() {
        String type = typeLabel(taskType);
        if (isBatch) {
            return bookId + "_" + chapterIds.hashCode() + "_" + type + "_batch_" + sequence;
        } else {
            int chapterId = getFirstChapterId();
            return bookId + "_" + chapterId + "_" + type;
        }
    }

    /**
     * TYPE_PLAY_OTHER (9) is not counted here, even though typeLabel maps it to "play".
     */
    public static boolean isPlayType(int type) {
        return type == TYPE_PLAY_FREE || type == TYPE_PLAY_PAID || type == TYPE_PLAY_CACHED || type == TYPE_PLAY_LOCAL;
    }

    /**
     * Types not listed, such as TYPE_ALBUM (6) and TYPE_OTHER (10), get the empty label, which
     * produces keys like "12_3_".
     */
    private String typeLabel(int type) {
        switch (type) {
            case TYPE_PLAY_FREE:
            case TYPE_PLAY_PAID:
            case TYPE_PLAY_CACHED:
            case TYPE_PLAY_LOCAL:
            case TYPE_PLAY_OTHER:

                return LABEL_PLAY;
            case TYPE_BUY:
                return "buy";
            case TYPE_OPEN:
                return "open";
            case TYPE_DOWN:
                return LABEL_DOWN;
            case TYPE_CACHE:
                return "cache";
            default:
                return LABEL_EMPTY;
        }
    }

    public static String keyOf(DownloadTask2 task) {
        return task.buildKey();
    }

    @Override
    public int compareTo(DownloadTask2 other) {
        if (this.taskType == other.taskType) {  //同一类型：下载和缓存任务先创建的在前，其余后创建的在前
            boolean isFirst = this.taskType == TYPE_DOWN || this.taskType == TYPE_CACHE;
            return (int) (isFirst ? this.createTime - other.createTime : other.createTime - this.createTime);
        }
        // Tasks of different types sort by ascending type value, so TYPE_BUY (0) comes first and
        // TYPE_OTHER (10) comes last.
        return this.taskType - other.taskType;
    }

    public int getFirstChapterId() {
        if (chapterIds != null && chapterIds.size() > 0) {
            return chapterIds.get(0);
        }
        return -1;
    }


    /**
     * Every setter writes into the same task instance. build fills in key and createTime from the
     * values set so far, so all setters must run before build; a setter called afterwards changes
     * the returned task without updating its key.
     */
    public static class Builder {
        public DownloadTask2 task;

        public Builder() {
            this.task = new DownloadTask2();
        }

        public Builder setBookId(int bookId) {
            task.bookId = bookId;
            return this;
        }

        public Builder setTaskType(int taskType) {
            task.taskType = taskType;
            return this;
        }

        public Builder setDownload(boolean download) {
            task.isDownload = download;
            return this;
        }

        public Builder setBatch(boolean batch) {
            task.isBatch = batch;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            task.retryCount = retryCount;
            return this;
        }

        public Builder setCallback(ActionCallback<DownloadState> callback) {
            task.callback = callback;
            return this;
        }

        public Builder setUrl(String url) {
            task.url = url;
            return this;
        }

        public Builder setChapterIds(ArrayList<Integer> chapterIds) {
            task.chapterIds = chapterIds;
            return this;
        }

        public Builder setSequence(int sequence) {
            task.sequence = sequence;
            return this;
        }

        public Builder setSource(String label) {
            task.source = label;
            return this;
        }

        public DownloadTask2 build() {
            task.key = keyOf(task);
            task.createTime = System.currentTimeMillis();
            return task;
        }
    }

}
