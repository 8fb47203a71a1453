/*
 * Listens to audio player events and keeps listening statistics and progress. A ReadTimeTracker
 * session is resumed or paused as playback starts and stops, and it is flushed or uploaded by
 * delayed main-thread timeout tasks. A ReadDuration records each playing span. Chapter progress is
 * written as JSON to a per-book path, and the read history is updated on a background save thread;
 * on play-position changes, these saves happen at most every 30 seconds. The playing flag and
 * session are shared between the state callbacks, the timeout runnables and onUserChanged.
 */
package app.listen;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.exception.MediaException;

import app.voice.download.DownloadMigrator;
import audio.fee.ClubFeeHelper;
import zalverel.readhistory.ReadHistoryDao;
import zalverel.readtime.ReadTimeTracker;
import app.util2.JsonUtils;

public class ListenDurationReporter implements PlayerEventListener {
    /**
     * This is true after a play state and false after a pause or stop. It makes onResume and
     * onPause run only once per transition.
     */
    public boolean playing;
    public ReadTimeTracker session;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public HandlerThread saveThread;
    /**
     * This handler posts onto the save thread, so file writes run off the main thread in the order
     * they were posted.
     */
    public Handler saveHandler;
    /**
     * This starts at 0, so the first position update always triggers a save.
     */
    public long lastReportTime;
    public ReadDuration readDuration;

    public ListenDurationReporter() {
        saveThread = new HandlerThread("进度保存线程");
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper());
        readDuration = ReadDuration.create();
    }

    @Override
    public void onPlayerStateChanged(final ChapterBean bean, String playUrl, int state) {
        if (bean == null) {
            return;
        }
        // 3 = playing, 0 = stopped, 4 = paused
        if (state == 3) {
            startReadDuration(bean);
            mainHandler.removeCallbacks(pauseTimeoutTask);
            // After five minutes (300,000 ms), the session is flushed.
            mainHandler.postDelayed(stopTimeoutTask, 1000 * 60 * 5);
            if (session == null) {
                session = new ReadTimeTracker(bean.mType, bean.mBookId, bean.mChapterId);
            } else {
                // For the same book, the session is resumed only if it was paused. For a different
                // book, the old session is uploaded before a new tracker replaces it.
                if (session.isSameBook(bean.mType, bean.mBookId)) {
                    if (!playing) {
                        session.onResume();
                    }
                } else {
                    stopSession(true);
                    session = new ReadTimeTracker(bean.mType, bean.mBookId, bean.mChapterId);
                }

            }
            playing = true;
        } else if (state == 0 || state == 4) {
            // Ends the current ReadDuration span that startReadDuration opened.
            readDuration.event(false);
            saveHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveChapter(bean);
                }
            });
            saveHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This check runs 30 seconds later, so tasks are uploaded only if playback is
                    // still paused or stopped then and more than 60 units of local listen time
                    // have accumulated.
                    int playState = AudioPlayManager.getInstance().getPlayState();
                    if ((playState == 4 || playState == 0)
                            && PluginRely.getLocalAllListenTime() > 60) {
                        TaskMgr.getInstance().uploadTasks();
                    }
                }
            }, 30 * 1000);

            if (session != null) {
                session.logRecord(state == 0 ? "停止" : "暂停");
                if (playing) {
                    playing = false;
                    mainHandler.removeCallbacks(stopTimeoutTask);
                    mainHandler.removeCallbacks(pauseTimeoutTask);
                    // If play does not resume within two minutes (120,000 ms), pauseTimeoutTask
                    // uploads the session.
                    mainHandler.postDelayed(pauseTimeoutTask, 1000 * 60 * 2);
                    session.onPause();
                }
            }
        }
    }

    @VersionCode(7410000)
    private void stopSession(boolean resetEvent) {
        if (session != null) {
            // Resumes the tracker before uploading, so that upload runs on a resumed session;
            // resetEvent is passed through to upload.
            session.onResume();
            session.upload(resetEvent, false);
        }
    }

    @Override
    public void onPlayPositionChanged(ChapterBean bean, int position) {
        // Throttles saves: with the last save at 10,000 ms, an update at 35,000 ms is skipped
        // (25,000 ≤ 30,000), while one at 40,001 ms saves.
        if (System.currentTimeMillis() - lastReportTime > 30 * 1000) {
            saveHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveChapter(bean);
                }
            });
            lastReportTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onBufferingProgressChanged(ChapterBean chapter, int percent) {
    }

    @Override
    public void onMediaParepared(ChapterBean bean, int position) {
    }

    @Override
    public void onCompletion(ChapterBean bean) {
    }

    @Override
    public void loadFeeTasker(ChapterBean chapter) {
    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean chapter) {
    }

    @Override
    public void loadPlayTasker(int bookId, int chapterId) {
        ChapterBean saved = AudioPlayManager.getInstance().getChapter(bookId);
        // Deletes the per-book file that saveChapter writes when it records a different chapter
        // from the one about to load.
        if (saved != null && saved.mChapterId != chapterId) {
            FILE.delete(DownloadMigrator.getInstance().getPathManager(saved.mType).getBookChaptersPath(String.valueOf(bookId)));
        }
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean bean, String playUrl) {
        ClubFeeHelper.getInstance().setPlayingKey(bean.mBookId, bean.mChapterId);
        // This save runs on the calling thread, not on saveHandler.
        saveChapter(bean);
    }

    @Override
    public void cancel(int bookId, int chapterId) {
    }

    @Override
    public void onMediaError(int bookId, int chapterId, Exception ex) {
        boolean showDialog = ex instanceof MediaException;
        String tips;
        if (ex instanceof MediaException) {
            tips = ex.getMessage();
        } else if (ex instanceof NetworkErrorException) {
            tips = APP.getString(R.string.reminder_update_fail);
        } else {
            tips = ex.getMessage();
        }
        if (showDialog) {
            APP.showToast(tips);
        }
    }

    /**
     * Writes the bean as JSON to the book's chapter path from the path manager for its type. The
     * read history is recorded even when the JSON is empty.
     */
    public static void saveChapter(ChapterBean bean) {
        if (bean != null) {
            int position = bean.mPosition;
            int duration = bean.mDuration;
            String beanJson = JsonUtils.toJson(bean);
            if (!TextUtils.isEmpty(beanJson)) {
                String path = DownloadMigrator.getInstance().getPathManager(bean.mType)
                        .getBookChaptersPath(String.valueOf(bean.mBookId));
                FILE.writeFile(beanJson.getBytes(), path);
            }
            recordChapterHistory(bean);
        }
    }

    public static void recordChapterHistory(ChapterBean bean) {
        // Builds a minimal BookItem from the bean with an empty author, and saves the history
        // entry keyed by chapter id and name.
        BookItem bookItem = new BookItem();
        bookItem.mBookID = bean.mBookId;
        bookItem.mName = bean.mBookName;
        bookItem.mAuthor = "";
        bookItem.mType = bean.mType;
        //记录听书为最后寻阅
        ReadHistoryDao.getInstance().
                saveReadHistoryByChapter(bookItem, bean.mChapterId, bean.mChapterName);
    }

    @VersionCode(7410000)
    public Runnable pauseTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (session != null) {
                session.logRecord("停止之后一定时间未播放，触发上传");
                stopSession(false);
            }
        }
    };

    @Override
    public int getWeight() {
        return 0;
    }

    @Override
    public void setWeight(int wright) {

    }

    private void startReadDuration(ChapterBean bean) {
        // A book id of 0 becomes an empty string. A type of 27 is labelled "club" and any other
        // type "listen". The play type is "local" when bean.mFilePath exists, and "online"
        // otherwise.
        String bookId = bean.mBookId == 0 ? "" : String.valueOf(bean.mBookId);
        String contentId = String.valueOf(bean.mChapterId);
        String readType = bean.mType == 27 ? "club" : "listen";
        String playType = FILE.isExist(bean.mFilePath) ? "local" : "online";
        readDuration.setReadType(readType).setBookId(bookId)
                .appendChapter(contentId).setBookType("abk").appendPlayParam(playType, contentId);
        readDuration.start();
    }

    public long getReadDurationSeconds() {
        if (readDuration != null) {
            // Integer division truncates, so 125,999 ms gives 125 seconds.
            return readDuration.getFinalReadDuration() / 1000;
        }
        return 0;
    }

    /**
     * Splits the recording at this point: it captures the current parameters, ends the span, and,
     * if a span was open, starts a new one with the same read type, book, chapter and play type.
     */
    public void restartReadDuration() {
        if (readDuration != null) {
            boolean isReading = readDuration.inInReading();
            String read_type = readDuration.mReadType;
            String book_id = readDuration.mBookId;
            String play_type = readDuration.mPlayType;
            String program_id = readDuration.mProgramId;
            // Parameters are read before this call so they can be reapplied to the new span.
            readDuration.event(false);
            if (isReading) {
                readDuration.setReadType(read_type).setBookId(book_id)
                        .appendChapter(program_id).setBookType("abk").appendPlayParam(play_type, program_id);
                readDuration.start();
            }
        }
    }

    @VersionCode(7410000)
    public Runnable stopTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Called five minutes after play started; it flushes the session without ending it.
            if (session != null) {
                session.onFlush();
            }
        }
    };

    @VersionCode(7410000)
    public void onUserChanged(String oldUserName, String newUserName) {
        if (session != null && PluginRely.isLoginSuccess() && oldUserName != null && !oldUserName.equals(newUserName)) {
            stopSession(true);
            session = null;
        }
    }
}
