package com.torbedor.iReader.task;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Times one reading (or listening) session of a book: start and pause add up the time spent,
 * event ends the session and reports it as a "read_duration" behaviour event with the book, the
 * chapters read and the time. Sessions still open when the app crashes are kept and reported on
 * the next start (trigUploadReadDuration).
 */
public class ReadDuration {

    public static final String EVENT_ID = "read_duration";
    private static final String KEY_PENDING = "read_duration_pending";

    /**
     * The sessions running now, for eventOnCrach.
     */
    private static final List<ReadDuration> sActive = new ArrayList<>();

    public String mReadType = "";
    public String mBookId = "";
    public String mBookType = "";
    public int mBookSrc;
    public String mBookHash = "";
    public String mPlayType = "";
    public String mProgramId = "";
    /**
     * Extra data of the book (JSON text), sent as it is.
     */
    public String mMoreJson = "";
    public final ArrayList<String> mChapters = new ArrayList<>();

    /**
     * Time added up by earlier start/pause pairs of this session, in ms.
     */
    private long mDuration;
    /**
     * Uptime when the running part began, 0 while paused.
     */
    private long mStartTime;
    /**
     * Time of the last session that was ended, in ms.
     */
    private long mFinalDuration;

    public static ReadDuration create() {
        return new ReadDuration();
    }

    public ReadDuration setReadType(String readType) {
        mReadType = readType == null ? "" : readType;
        return this;
    }

    public ReadDuration setBookId(String bookId) {
        mBookId = bookId == null ? "" : bookId;
        return this;
    }

    public ReadDuration setBookId(int bookId) {
        return setBookId(String.valueOf(bookId));
    }

    public ReadDuration setBookType(String bookType) {
        mBookType = bookType == null ? "" : bookType;
        return this;
    }

    public ReadDuration setBookSrc(int bookSrc) {
        mBookSrc = bookSrc;
        return this;
    }

    /**
     * Books without an id are told apart by their file: the hash of the path.
     */
    public ReadDuration setBookHash(String bookId, String path) {
        if (!TextUtils.isEmpty(bookId) && !"0".equals(bookId)) {
            setBookId(bookId);
        }
        mBookHash = path == null ? "" : String.valueOf(path.hashCode());
        return this;
    }

    /**
     * Adds a chapter read in this session; the same chapter twice in a row counts once.
     */
    public ReadDuration appendChapter(String chapterId) {
        if (!TextUtils.isEmpty(chapterId)
                && (mChapters.isEmpty() || !chapterId.equals(mChapters.get(mChapters.size() - 1)))) {
            mChapters.add(chapterId);
        }
        return this;
    }

    public ReadDuration setMoreJson(String moreJson) {
        mMoreJson = moreJson == null ? "" : moreJson;
        return this;
    }

    public ReadDuration appendPlayParam(String playType, String programId) {
        mPlayType = playType == null ? "" : playType;
        mProgramId = programId == null ? "" : programId;
        return this;
    }

    public synchronized void start() {
        if (mStartTime == 0) {
            mStartTime = SystemClock.elapsedRealtime();
            synchronized (sActive) {
                sActive.add(this);
            }
        }
    }

    public synchronized void pause() {
        if (mStartTime != 0) {
            mDuration += SystemClock.elapsedRealtime() - mStartTime;
            mStartTime = 0;
            synchronized (sActive) {
                sActive.remove(this);
            }
        }
    }

    public synchronized boolean inInReading() {
        return mStartTime != 0;
    }

    /**
     * The time of the session so far, or of the last ended one when none is open, in ms.
     */
    public synchronized long getFinalReadDuration() {
        long running = mStartTime == 0 ? 0 : SystemClock.elapsedRealtime() - mStartTime;
        long current = mDuration + running;
        return current > 0 ? current : mFinalDuration;
    }

    /**
     * Ends the session and reports it (nothing when no time was spent). With crash set, the
     * record is kept for the next start instead of being sent now.
     */
    public void event(boolean crash) {
        JSONObject record;
        synchronized (this) {
            pause();
            mFinalDuration = mDuration;
            record = mDuration > 0 ? toJson(mDuration) : null;
            mDuration = 0;
            mChapters.clear();
        }
        if (record == null) {
            return;
        }
        if (crash) {
            savePending(record);
        } else {
            report(record);
        }
    }

    private JSONObject toJson(long duration) {
        JSONObject json = new JSONObject();
        try {
            json.put("read_type", mReadType);
            json.put("book_id", mBookId);
            json.put("book_type", mBookType);
            json.put("book_src", String.valueOf(mBookSrc));
            json.put("book_hash", mBookHash);
            json.put("chapters", TextUtils.join(",", mChapters));
            json.put("play_type", mPlayType);
            json.put("program_id", mProgramId);
            json.put("more", mMoreJson);
            json.put("duration", String.valueOf(duration / 1000));
            json.put("end_time", String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            LOG.e(e);
        }
        return json;
    }

    private static void report(JSONObject record) {
        HashMap<String, String> data = new HashMap<>();
        Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            data.put(key, record.optString(key));
        }
        BEvent.event(EVENT_ID, data);
    }

    private static synchronized void savePending(JSONObject record) {
        try {
            String saved = SPHelper.getInstance().getString(KEY_PENDING, "");
            JSONArray array = TextUtils.isEmpty(saved) ? new JSONArray() : new JSONArray(saved);
            array.put(record);
            SPHelper.getInstance().setString(KEY_PENDING, array.toString());
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Reports the sessions kept from a crash of an earlier run.
     */
    public static synchronized void trigUploadReadDuration() {
        String saved = SPHelper.getInstance().getString(KEY_PENDING, "");
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        SPHelper.getInstance().remove(KEY_PENDING);
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.optJSONObject(i);
                if (record != null) {
                    report(record);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * The app is crashing: every open session is ended and kept for the next start.
     */
    public static void eventOnCrach() {
        List<ReadDuration> active;
        synchronized (sActive) {
            active = new ArrayList<>(sActive);
        }
        for (ReadDuration duration : active) {
            duration.event(true);
        }
    }
}
