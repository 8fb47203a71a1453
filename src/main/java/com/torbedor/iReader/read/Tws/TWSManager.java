/*
 * Drives read-along playback, which plays a book's audio while the reading page follows it and
 * marks the text being spoken. The layout core supplies text segments through ttsTaskManager's
 * listener. dataRepo fetches two kinds of data: read data that maps audio chapters to text
 * positions, and audio paragraph timings, which are cached per chapter in audioCache. The external
 * player is controlled through PluginRely and AudioPlayManager, and its PlayStateListener
 * callbacks move the TTS mark in the core. Fee, download and order results pass through the shared
 * pendingChapter state so that an interrupted start can resume. Every exit funnels into
 * exitInternal, which resets all of this on the UI thread; attachLayoutCore must run before
 * enterTws, since most paths stop with error 5 while layoutCore is null.
 */
package com.torbedor.iReader.read.Tws;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.LruCache;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNITwsContent;
import com.torbedor.iReader.JNI.engine.JNITwsJsonData;
import com.torbedor.iReader.JNI.engine.JNITwsSentenceData;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import audio.fee.DownloadTask2;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import zalverel.callback.ActionCallback;
import zalverel.chapter.AlbumRepository;
import app.tws.callback.TtsManagerAdapter;
import app.tws.callback.TtsPlayerListener;
import app.tws.callback.TtsSegmentListener;
import app.download.BookDataManager;
import app.download.IntRange2;
import app.download.RetryCounter;
import app.download.TwsDataListener;
import app.download.TwsParagraph;
import app.download.TwsRequest;
import app.download.TwsSegment;
import app.download.TwsState;
import audio.fee.ClubFeeHelper;
import zalverel.fee.OrderParam;
import zalverel.fee.OrderResult;
import app.listen.AudioPlayManager;
import app.listen.ChapterOrderListener;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.payment2.AutoOrderManager;
import app.localstore.TmpBookPrefs;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.tts.TtsParams;
import app.tts.ChapterTwsDataCallback;
import zalverel.tws.RetryRelationTask;
import app.tts.SleepTimerHelper;
import app.tts.TextSegment;
import app.tts.TwsContentQueue;
import app.tts.TwsDialogController;
import app.util2.NetworkUtil;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TWSManager {
    public static final int STATE_ACTIVE = 1;
    public static final String TAG = "TWSManager";
    public static final int STATE_IDLE = 0;
    /**
     * Static, so the last addListener call applies to every instance; enterTws notifies it on each
     * start and release sets it back to null.
     */
    public static PluginRely.OnEnterTwsListener enterTwsListener;
    public static final int MAX_RETRY_COUNT = 10;
    public static final Object LOCK = new Object[0];

    /**
     * Reader chapters whose download was started here; tryDownloadChapterInternal ignores a
     * chapter already listed, entries are removed on download results or retries, and exitInternal
     * clears the list.
     */
    public ArrayList<Integer> downloadingChapterIds;
    /**
     * getChapterJsonData resets the content queue when the requested chapter is below this value;
     * exitInternal, release and onGotoTextResult set it to -1, so no requested chapter (always at
     * least 1 there) passes the check afterwards.
     */
    public int readLimitIndex;
    public TtsPlayerListener uiCallback;
    public boolean audioPlayPending;
    /**
     * Audio chapter ids whose read data failed with error 5 or 6 and were skipped; while chapterId
     * is in this list, segments and read data for other chapters are still accepted.
     */
    public ArrayList<Integer> retryChapterIds;
    /**
     * Counts repeated failures for one chapter and request type; recordRetry creates and
     * increments it, shouldRetryNetworkInternal stops playback after three matching failures, and
     * clearRetryRecord resets it on success when the network is up.
     */
    public RetryCounter retryRecord;
    /**
     * Layout-core position where the next content load starts; loadSegments prefers it over the
     * segment's own position and clears it once content comes back.
     */
    public String positionKey;
    /**
     * Last mPosition reported by the player for this book; locatePositionKey uses it to find the
     * paragraph to restart from after a seek.
     */
    public int playPosition;
    public int wholeFree;
    /**
     * Holds the registered PlayStateListener, or null when none is registered; loadCurAndNextAudio
     * preloads the current chapter only while it is set.
     */
    public Object playStateCallback;
    public ChapterOrderListener playbackListener;
    public boolean chapterListLoading;
    public Set<Integer> loadedChapterIds;
    public BroadcastReceiver exitReceiver;
    /**
     * When set, the player reaching state 0 ends read-along with the exit message;
     * markStopOnFinish sets it only on the main thread.
     */
    public boolean stopOnFinish;
    public int chapterCount;
    public TwsDialogController relationHelper;
    public boolean pendingEnterTws;
    /**
     * Per chapter, the loadRightNow flag of an audio load in flight; setChapterDownloadFlag skips
     * a repeat with the same flag and each result removes the entry.
     */
    public HashMap<Integer, Boolean> chapterDownloadFlags;
    public int reqType;
    /**
     * Chapter of the reading page; chapterId below is the audio chapter, which is compared with
     * the player's mChapterId.
     */
    public int currentChapterId;
    public double discount;
    public int chapterId;
    /**
     * Up to 10 chapters of paragraph timing lists, keyed by reader chapter; older entries are
     * evicted first, and exitInternal and release empty it.
     */
    public LruCache<Integer, List<JNITwsJsonData>> audioCache;
    public core layoutCore;
    public int bookType;
    public String chapterName;
    public String discountDesc;
    /**
     * Last state reported by the player; isPlaying treats 1, 2 and 3 as playing, and playTws
     * continues only on 4 or 0.
     */
    public int playState;
    public float speed;
    /**
     * Set by onAudioDrmNeedBuy; while it is non-null, playTws stops instead of playing, until
     * clearDrmError or onDrmBuyResult clears it.
     */
    public IntRange2 drmErrorRange;
    public boolean ttsActive;
    public boolean chapterListLoaded;
    /**
     * Chapter whose fee, download or order result is awaited; the synchronized callbacks read and
     * replace it, and volatile makes a write from one thread visible to the others.
     */
    public volatile TwsState pendingChapter;
    public OrderActionListener orderListener;
    public int bookId;
    public int assetStatus;
    public HttpChannel httpChannel;
    /**
     * While true, onPlayPositionChanged does not push progress to the queue; pauseTws and the
     * chapter-switch path set it, and playback reaching a playing state clears it.
     */
    public boolean switchingChapter;
    public boolean enterFromPlayer;
    /**
     * Read-data attempts since the last success; requestChapterDataInternal increments it, and
     * handleAudioLoadFailed skips ahead to the next chapter only while it is below 3.
     */
    public int retryCount;
    public boolean autoPlayOnResume;
    public String bookName;
    /**
     * Speed level from 1 to 100; 50 maps to speed 1.0 in toSpeed.
     */
    public int speedLevel = 50;
    /**
     * Reason given to pauseTws, or -1 for none; a player pause with no pending reason tells the UI
     * it paused, and every playing or paused state resets it to -1.
     */
    public int pausePendingReason = -1;
    public boolean openedFromPlayer = false;
    /**
     * True while only the reading page is active; exitInternal restores true at its end, so its
     * onExit check reads the value from before the exit.
     */
    public boolean readingMode = true;
    /**
     * True only during the getTWSContent call in onGotoTextResult; while set, getChapterJsonData
     * returns cached lists unfiltered and loads audio with loadRightNow true.
     */
    public boolean fetchingContent = false;
    /**
     * Registered on the local broadcast manager in restoreState; the jump action ends read-along.
     */
    public BroadcastReceiver jumpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "jump_download_fragment".equals(intent.getAction())) {
                exitTws();
            }
        }
    };
    /**
     * Queue of text segments being spoken; its listener, set in the constructor, pulls more text
     * from the layout core and reports playback positions.
     */
    public TwsContentQueue ttsTaskManager;
    /**
     * Weak, so this manager does not keep the presenter reachable; each use checks get() for null
     * and falls back to -1, false or no action.
     */
    public WeakReference<BookBrowserFeePresenter> viewRef;
    public String bookIdString;
    public String voiceId;
    public String voiceName;
    public BookDataManager dataRepo;

    /**
     * The queue listener is installed before viewRef and dataRepo are assigned, so none of its
     * callbacks may run during construction.
     */
    public TWSManager(String bookId, BookBrowserFeePresenter presenter) {
        (ttsTaskManager = new TwsContentQueue()).setListener(new TtsSegmentListener() {

            // Builds a read-data request for one audio chapter with retry and needPlay set;
            // success and failure go to the same handlers as other read-data loads, without
            // playing immediately.
            private void requestReadData(int audioChapterId) {
                TwsRequest request = new TwsRequest.Builder()
                        .bookId(bookIdString)
                        .audioBookId(String.valueOf(TWSManager.this.bookId)).audioChapterId(audioChapterId)
                        .dataType(0)
                        .retry(true).needPlay(true)
                        .callback(new TwsRequest.Callback2<TwsSegment>() {
                            @Override
                            public void onSuccess(TwsRequest task, List<TwsSegment> data) {
                                onReadDataLoadedInternal(task, data, false);
                            }

                            @Override
                            public void onError(TwsRequest task, int errorCode, String message) {
                                handleAudioLoadFailed(task, false, errorCode, message);
                            }
                        }).build();
                notifyChapterChangedInternal(request);
            }

            // Called when the queue needs the range after a segment; it exits when the catalog end
            // is reached, and otherwise loads up to 100 following items from the segment's end
            // position.
            @Override
            public void onSegmentRange(TextSegment segment, int pre, int next) {
                if (layoutCore == null) {
                    return;
                }
                LOG.D(TAG, "onTaskIsEmpty");
                // All chapters of the catalog are already shown, so no more text can follow and
                // read-along ends with the exit message.
                if (isCatalogEndReachedInternal()) {
                    Context context = PluginRely.getAppContext();
                    String text = context.getString(getExitMessageResInternal());
                    stopTwsWithMessage(text);
                    return;
                }
                if (segment == null || segment.tag == null) {
                    return;
                }
                // The segment's params.language field holds the position passed to getTWSContent
                // as the start of the next range.
                String beginPos = ((TtsParams) segment.tag).language;
                LOG.D(TAG, "onTaskIsEmpty ----------  beginPos = " + beginPos);
                JNITwsContent[] contents = layoutCore.getTWSContent(beginPos, LoadDirction.next.ordinal(), 100);
                LOG.D(TAG, "onTaskIsEmpty contents == null ? " + (contents == null) + "   contents.length = "
                        + (contents != null ? contents.length : 0));
                // A single item is not added to the queue; only two or more items are turned into
                // segments.
                if (contents != null && contents.length > 1) {
                    toContentListInternal(contents);
                }

            }

            @Override
            public void onFinish() {
            }

            // Supplies segments for the queue in the given direction; it returns null without a
            // core, while SleepTimerHelper is not running, or when the core returns no content.
            @Override
            public List<TextSegment> loadSegments(LoadDirction direction, TextSegment segment) {
                if (layoutCore == null) {
                    showError(5);
                    return null;
                }
                if (!SleepTimerHelper.isRunning()) {
                    return null;
                }
                // 定位播放时优先使用已记录的位置
                String beginPos = positionKey;
                // Without a previous segment, loading starts at the current position itself
                // (next_here) instead of after it.
                if (segment == null) {
                    direction = LoadDirction.next_here;
                }
                boolean isFromCache = !StringUtils.isNullString(beginPos);

                // Only when no stored position exists: the current page position for a first load,
                // params.voice for a backward load, and params.language otherwise.
                if (!isFromCache) {
                    if (segment == null) {
                        beginPos = layoutCore.getPosition();
                    } else if (direction == LoadDirction.pre) {
                        beginPos = ((TtsParams) segment.tag).voice;
                    } else {
                        beginPos = ((TtsParams) segment.tag).language;
                    }
                }

                String content = segment == null ? "" : segment.toString();
                LOG.D(TAG, "onNeedMoreContent ----------  Content = " + content);
                LOG.D(TAG, "onNeedMoreContent ----------  beginPos = " + beginPos);

                JNITwsContent[] contents = layoutCore.getTWSContent(beginPos, direction.ordinal(), 100);

                // positionKey is cleared only when content came back, so a failed lookup retries
                // from the same stored position.
                if (contents != null) {
                    LOG.D(TAG, "onNeedMoreContent content not null*********");
                    positionKey = null;
                }

                return toContentListInternal(contents);
            }

            // Moves the TTS mark in the core to the segment being spoken, and keeps the mark on
            // the current page until playback has crossed the page tail inside the segment.
            @Override
            public void onSegmentPlay(TextSegment segment, int start) {

                if (layoutCore == null || segment == null) {
                    return;
                }

                // segment.length is compared with chapterId; a segment from a later chapter is
                // still marked while chapterId is in retryChapterIds, and one from an earlier
                // chapter is ignored.
                if (segment.length != chapterId) {
                    if (chapterId >= segment.length) {
                        return;
                    } else if (!isPendingChapterInternal(chapterId)) {
                        return;
                    }
                }
                TtsParams params = (TtsParams) segment.tag;

                LOG.D(TAG, segment.content);

                long startMark = System.currentTimeMillis();
                // Index of the page's last character within this segment; a negative value means
                // the page tail does not fall inside the segment.
                int position = layoutCore.getPageTailCharIndexInPosition(params.voice, params.language);
                final String content = segment.content;
                int len = content == null ? 0 : content.length();
                if (position >= 0 && len > 0) {
                    params.enabled = true;

                    // Example: 100 characters with the tail at index 39 give speed 0.40 and pitch
                    // 0.41, as fractions of the segment where the page ends.
                    params.speed = (position + 1) * 1f / len;
                    params.pitch = (position + 2) * 1f / len;

                    LOG.E(TAG, "Content:" + segment.content);
                    LOG.E(TAG, "PageTail:" + params.speed + "," + params.pitch);
                }

                if (params.enabled) {
                    // Example: startTime 1000, endTime 3000 and start 1900 give duration 2000,
                    // current 900 and progress 0.45.
                    final int duration = segment.endTime - segment.startTime;
                    final int current = start - segment.startTime;

                    if (duration > 0 && current > 0 && current < duration) {
                        final float pertentage = current * 1f / duration;

                        LOG.E(TAG, "duration=" + duration + " current=" + current + " progress=" + pertentage);

                        // While progress lies in [speed, pitch), and the first time it is at or
                        // past pitch, the mark is added with false and paused is set; later calls
                        // past pitch fall through to a normal mark.
                        if ((pertentage >= params.speed && pertentage < params.pitch)
                                || (pertentage >= params.pitch && !params.paused)) {

                            LOG.E(TAG, "acrossPage--------");

                            params.paused = true;
                            layoutCore.clrTTSMark();
                            layoutCore.addTTSMark(params.voice, params.language, false);

                            LOG.E(TAG, "TTSMark\u8017\u65f6  " + (System.currentTimeMillis() - startMark));

                            return;
                        }
                    }
                }

                // Normal path: the old mark is cleared first, so only one span is marked at a
                // time.
                layoutCore.clrTTSMark();
                layoutCore.addTTSMark(params.voice, params.language, true);

                LOG.E(TAG, "TTSMark\u8017\u65f6  " + (System.currentTimeMillis() - startMark));
            }

            // When the queue reports a new audio chapter, its read data is loaded (only while
            // SleepTimerHelper is running) through fetchBookInfo, which also sets the repository's
            // audio book id.
            @Override
            public void onPositionChanged(final int chapterId) {
                if (SleepTimerHelper.isRunning()) {
                    fetchBookInfo(TWSManager.this.bookId, chapterId, new TwsRequest.Callback2<TwsSegment>() {
                        @Override
                        public void onSuccess(TwsRequest request, List<TwsSegment> data) {
                            onReadDataLoadedInternal(request, data, false);
                        }

                        @Override
                        public void onError(TwsRequest request, int errorCode, String message) {
                            handleAudioLoadFailed(request, false, errorCode, message);
                        }
                    });
                }
            }

        });
        viewRef = new WeakReference<>(presenter);
        this.bookIdString = bookId;
        LOG.D(TAG, "bookId=" + bookIdString);
        // The repository reports back through TwsDataListener, which is given this manager.
        dataRepo = new BookDataManager.RequestBuilder().setBookId(String.valueOf(bookIdString))
                .setListener(new TwsDataListener(this)).build();
    }

    private void removeChapterFlag(int chapterId) {
        if (chapterDownloadFlags != null) {
            chapterDownloadFlags.remove(chapterId);
        }
    }

    /**
     * True only when an ActivityBase dialog is up and the dialog controller is in its listen or
     * to-audio state; fee and download callbacks then drop pendingChapter and return.
     */
    private boolean isDialogShowing() {
        Activity activity = getActivity();
        if (activity instanceof ActivityBase && ((ActivityBase) activity).isShowDialog() && ensureRelationHelper().isListenOrToAudioState()) {
            return true;
        }
        return false;
    }

    /**
     * 移除播放状态回调
     */
    private void removePlayStateCallbackInternal() {
        if (playStateCallback != null) {
            PluginRely.removePlayStateCallback(((PluginRely.OnPlayStateChangedListener) playStateCallback));
            playStateCallback = null;
        }
    }

    /**
     * 获取书籍某一章的购买状态
     */
    private int getChapterFeeStatus(int chapterId) {
        // Returns -1 when the presenter is gone, so no status check elsewhere matches.
        if (viewRef != null && viewRef.get() != null) {
            return viewRef.get().getChapterFeeStatus(chapterId);
        }
        return -1;
    }

    /**
     * 获取阅读页当前章节
     */
    private int getViewChapterId() {
        if (viewRef != null && viewRef.get() != null) {
            return viewRef.get().getCurrentChapterIndex();
        }
        return -1;
    }

    /**
     * Example: the third failure recorded for the same chapter, type and code gives a count of 3,
     * so this returns true; the counter is reset and the UI told to stop only when uiCallback
     * exists.
     */
    private boolean shouldRetryNetworkInternal(int start, int end, int bookId) {
        if (retryRecord != null && retryRecord.limit == start && retryRecord.interval == end
                && retryRecord.delay == bookId && retryRecord.getCount() >= 3) {
            if (uiCallback != null) {
                retryRecord.reset();
                uiCallback.onStop();
            }
            return true;
        }
        return false;
    }

    private boolean isInFeePreview() {
        if (viewRef != null && viewRef.get() != null) {
            return viewRef.get().isInFeePreview();
        }
        return false;
    }

    /**
     * Forwards the player position to the queue so it can report the matching segment; the
     * duration argument is not used.
     */
    private void onPlayProgressInternal(int position, int duration) {
        LOG.E(TAG, "position=" + position);
        ttsTaskManager.updatePosition(position, chapterId);
    }

    private void runOnUiThread(final Runnable task) {
        PluginRely.runOnUiThread(task);
    }

    /**
     * true shows the to-audio dialog, false the listen-fee dialog.
     */
    private void updateRelationShow(final boolean isAudio) {
        if (isAudio) {
            ensureRelationHelper().showToAudioDialog(getContextInternal());
        } else {
            ensureRelationHelper().showListenFeeDialog(getContextInternal());
        }
    }

    /**
     * Example: a second call with (5, false) while the first is in flight returns at once, but (5,
     * true) issues a new load; the entry is removed on either result, so later calls load again.
     */
    private void setChapterDownloadFlag(final int chapterId, final boolean loadRightNow) {
        if (chapterDownloadFlags == null) {
            chapterDownloadFlags = new HashMap<>();
        }
        if (chapterDownloadFlags.containsKey(chapterId) && chapterDownloadFlags.get(chapterId) == loadRightNow) {
            return;
        }
        chapterDownloadFlags.put(chapterId, loadRightNow);

        BookDataManager repo = this.dataRepo;
        if (repo != null) {
            repo.loadAudio(chapterId, loadRightNow, new TwsRequest.Callback2<TwsParagraph>() {
                @Override
                public void onSuccess(TwsRequest request, List<TwsParagraph> list) {
                    removeChapterFlag(chapterId);
                    onAudioDataLoadedInternal(request, list);
                }

                @Override
                public void onError(TwsRequest request, int errorCode, String message) {
                    removeChapterFlag(chapterId);
                    handleRelationFailure(request, errorCode, message);
                }
            });
        }
    }

    /**
     * 判断是否可以继续进入听书，需要付费时返回false
     */
    private boolean checkChapterFee(int chapterIndex, int bookRelationstatus) {
        // Only book relation status 1 with a fee page on screen is checked; the fee status of the
        // page's chapter decides: 3 asks for payment and stops, 1 records a pending chapter and
        // continues, 2 shows the retry dialog and stops.
        if (bookRelationstatus == 1) {
            //章节状态
            int state = getChapterFeeStatus(getViewChapterId());
            if (layoutCore.isContainFeeHtmlCur()) {
                if (state == 3) {
                    currentChapterId = chapterIndex;
                    // bookType 1 opens the book fee dialog; other types show a toast and hide the
                    // progress.
                    if (bookType == 1) {
                        ensureRelationHelper().showBookFeeDialog(getContextInternal(), chapterIndex);
                    } else {
                        PluginRely.showToast(PluginRely.getAppContext().getString(R.string.tws_AI_book_need_fee_start));
                        hideProgress();
                    }
                    return false;
                } else if (state == 1) {
                    pendingChapter = new TwsState(chapterIndex);
                } else if (state == 2) {
                    showFeeDialog(chapterIndex, 1);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only error codes -1, 1, 2 and 3 are counted; a new counter starts when the chapter or
     * request type changes, and a count above 3 notifies the presenter.
     */
    private void recordRetry(int chapterId, int requestType, int errorCode) {
        if (errorCode == -1 || errorCode == 3 || errorCode == 2 || errorCode == 1) {
            RetryCounter record = retryRecord;
            if (record == null || record.limit != chapterId || record.interval != requestType) {
                retryRecord = new RetryCounter(chapterId, requestType, errorCode);
            }
            retryRecord.increment();
            if (retryRecord.getCount() > 3) {
                if (viewRef != null && viewRef.get() != null) {
                    viewRef.get().onRetryExceeded();
                }
            }
        }
    }

    /**
     * Runs only for the pending chapter awaiting a fee result whose status is 4; a start from the
     * player re-enters or reloads read data, otherwise the view starts the player for this
     * chapter.
     */
    private synchronized void onBuySuccess(int chapterId) {
        if (pendingChapter != null && pendingChapter.isNeedHandleFeeResult() && chapterId == pendingChapter.chapterId) {
            if (getChapterFeeStatus(chapterId) != 4) {
                return;
            }
            hideProgress();
            pendingChapter = null;
            if (viewRef != null && viewRef.get() != null && viewRef.get().getView() != null) {
                if (isPendingEnter()) {
                    LOG.D(TAG, " \u8d2d\u4e70\u5e76\u4e0b\u8f7d\u6210\u529f  from player " + chapterId);
                    if (isReadingMode()) {
                        startPlayback(this.chapterId, 0, false);
                    } else {
                        requestChapterDataInternal(this.chapterId, true);
                    }
                } else {
                    LOG.D(TAG, "onBuyBookSuccess  startTwsPlayer");
                    viewRef.get().getView().startTwsPlayer(chapterId, 1);
                }
            }
        }
    }

    /**
     * bookType 2 selects the AI loading text; all other types use the listen text.
     */
    private int getLoadingMessageRes() {
        return bookType == 2 ? R.string.tws_AI_loading_progress : R.string.tws_ting_loading_progress;
    }

    /**
     * 预加载某一章的音频
     */
    private void preloadChapter(int bookChapterId) {
        setChapterDownloadFlag(bookChapterId, false);
    }

    /**
     * bookType 1 stops read-along and offers the book-to-audio dialog; other types show a toast
     * and exit the player after 500 ms, stopping TTS and playback.
     */
    private void exitWithMessage() {
        if (bookType == 1) {
            stopTwsWithMessage(null);
            ensureRelationHelper().showBookToAudioDialog(getContextInternal());
        } else {
            PluginRely.showToast(PluginRely.getAppContext().getString(R.string.tws_AI_has_exit));
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPlayer(null, true, true);
                }
            }, 500L);
        }
    }

    /**
     * 展示带重试的错误对话框
     */
    private void showRelationDialog(String text, Runnable retry) {
        ensureRelationHelper().showRetryDialog(getContextInternal(), text, retry);
    }

    /**
     * False while no chapter has been skipped yet.
     */
    private boolean isPendingChapterInternal(int chapterId) {
        if (retryChapterIds == null) {
            return false;
        }
        return retryChapterIds.contains(chapterId);
    }

    /**
     * The filter action is the package name joined to a fixed suffix; the receiver is created and
     * registered once, and exitInternal or release unregister it.
     */
    private void registerExitReceiver() {
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.exit");
            if (exitReceiver == null) {
                exitReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent == null) {
                            return;
                        }
                        String action = intent.getAction();
                        if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.exit").equals(action)) {
                            stopTwsWithMessage(PluginRely.getAppContext().getString(getExitMessageResInternal()));
                        }
                    }
                };
                getActivity().registerReceiver(exitReceiver, filter);
            }
        }
    }

    public static void addListener(PluginRely.OnEnterTwsListener enterTws) {
        enterTwsListener = enterTws;
    }

    /**
     * Starts the player at the first segment, but only if that segment's book and chapter (offset
     * and length) appear in the player's play list; an empty list is error 3.
     */
    private void playAtPosition(List<TextSegment> segments) {
        LOG.D(TAG, "playAtPosition");
        if (segments == null || segments.isEmpty()) {
            LOG.E(TAG, "exit NULL_TWS_DATA");
            exitWithError();
        } else {
            TextSegment segment = segments.get(0);
            List<ChapterBean> al = PluginRely.getPlayList();
            ChapterBean bean;
            if (al != null && !al.isEmpty()) {
                for (int i = 0; i < al.size(); i++) {
                    bean = al.get(i);
                    // 播放列表一致才可以播
                    if (segment.offset == bean.mBookId && segment.length == bean.mChapterId) {
                        // Example: startTime 30000 with mDuration 120000 gives progress 0.25 of
                        // the chapter.
                        float progress = 1f * segment.startTime / bean.mDuration;
                        chapterId = segment.length;
                        LOG.D(TAG, "playAtPosition   play");
                        registerPlayCallback();
                        PluginRely.playCanQuickClick(bookId, segment.length, true, progress, reqType, false, bookType);
                        return;
                    }
                }
                // No play-list entry matched, so the cached read data for the reader chapter is
                // deleted before exiting, which makes the next start fetch it again.
                if (dataRepo != null) {
                    dataRepo.deleteCachedChapter(bookIdString, currentChapterId, 1);
                }
                LOG.E(TAG, "exit WRONG_TWS_AUDIO_DATA");
                exitWithError();
            } else {
                showError(3);
            }
        }
    }

    /**
     * Exits first, then shows the relation error dialog, with the AI text for bookType 2.
     */
    private void exitWithError() {
        exitTws();
        ensureRelationHelper().showRelationErrorDialog(getContextInternal(), bookType == 2 ? R.string.tws_relation_AI_error : R.string.tws_relation_error);
    }

    /**
     * Every error reported here stops read-along with the exit message and offers no retry.
     */
    private void showError(int err) {
        Context context = PluginRely.getAppContext();
        String text = context.getString(getExitMessageResInternal());
        handleError(err, true, text, "", null);
    }

    /**
     * Closes the fee screen only if it is the current activity.
     */
    private void finishFeeActivityInternal() {
        Activity activity = APP.getCurrActivity();
        if (activity instanceof ActivityFee) {
            activity.finish();
        }
    }

    /**
     * Records the chapter to play as pendingChapter and the restart position as positionKey, then
     * runs gotoPositionCheck on the activity handler; nothing further happens when the activity is
     * not an ActivityBase.
     */
    private synchronized void onPlayDataReadyInternal(final TwsRequest output, final List<Integer> fees,
                                                      final TwsSegment dd, final boolean isLoadRightNow) {
        if (dd == null || layoutCore == null) {
            return;
        }
        final int reqChapterId = dd.chapterId;
        pendingChapter = new TwsState(reqChapterId);
        pendingChapter.setFromCache(output.fromCache);
        pendingChapter.setFromAudio(output.fromAudio);
        pendingChapter.setPhaseDone(0);
        if (uiCallback != null) {
            LOG.E(TAG, "gotoPosition  chapterId=" + reqChapterId + " paraIndex=" + dd.paraIndex + " mParaId=" + dd.paraId);
            positionKey = uiCallback.formatProgress(reqChapterId, dd.paraIndex, dd.paraId);
        }
        Activity activity = getActivity();

        if (activity instanceof ActivityBase) {
            Handler handler = ((ActivityBase) activity).getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gotoPositionCheck(output, reqChapterId, fees, dd, isLoadRightNow);
                    }
                });
            } else {
                gotoPositionCheck(output, reqChapterId, fees, dd, isLoadRightNow);
            }

        }
    }

    /**
     * Drops leading items before the current audio chapter of this book; skipped while
     * fetchingContent is set or while the ids are not positive.
     */
    private List<JNITwsJsonData> filterByPosition(List<JNITwsJsonData> list) {
        if (fetchingContent) {
            return list;
        }
        if (list == null || list.isEmpty() || chapterId <= 0 || bookId <= 0) {
            return list;
        }
        int startIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            JNITwsJsonData item = list.get(i);
            if (item == null) {
                continue;
            }
            if (item.audioBid != bookId) {
                continue;
            }
            if (item.audioChapId < chapterId) {
                continue;
            }
            startIndex = i;
            break;
        }
        // Example: with chapterId 3 and items for chapters 1, 2, 3, 4 the list starts at index 2;
        // if no item qualifies, startIndex stays 0 and the whole list is returned.
        return list.subList(startIndex, list.size());
    }

    /**
     * 阅读页已停留在目标章节时加载对应音频，章节需付费时按购买状态处理
     */
    private synchronized void gotoPositionCheck(TwsRequest task, int reqChapterId, List<Integer> fees, TwsSegment dd, boolean isLoadRightNow) {
        // Does nothing unless the reading page already shows the requested chapter.
        LOG.D(TAG, "curChapterId = " + getViewChapterId());
        if (getViewChapterId() == reqChapterId) {
            currentChapterId = reqChapterId;
            if (!layoutCore.isContainFeeHtmlCur()) {
                pendingChapter = null;
                // A retried request drops queued text and marks, so playback does not continue
                // from stale segments.
                if (task != null && task.retry && ttsTaskManager != null) {
                    clearTtsMark();
                    ttsTaskManager.clearContents();
                    ttsTaskManager.resetCursor();
                }
                // Audio is loaded for every chapter the read data spans; only the requested
                // chapter uses the caller's loadRightNow flag.
                if (fees != null) {
                    for (int i = 0; i < fees.size(); i++) {
                        int tempChapterId = fees.get(i);
                        LOG.D(TAG, "gotoPositionCheck  for chapterId to loadAudioData  tempChapterId = " + tempChapterId);
                        setChapterDownloadFlag(tempChapterId, reqChapterId == tempChapterId ? isLoadRightNow : false);
                    }
                } else {
                    setChapterDownloadFlag(dd.chapterId, isLoadRightNow);
                }
            } else {
                // The page is a fee page: status 2 shows the fee dialog, and status 3 exits only
                // when the data came from the cache.
                int state = getCurBookChapterFeeStatus2();
                if (state == 2) {
                    hideProgress();
                    showFeeDialog(reqChapterId, 0);
                } else if (state == 3 && task.fromCache) {
                    exitWithMessage();
                }
            }
        }
    }

    private int getExitMessageResInternal() {
        return bookType == 2 ? R.string.tws_AI_has_exit : R.string.tws_has_exit;
    }

    /**
     * 获取书籍购买状态
     */
    private int getCurBookChapterFeeStatus2() {
        if (viewRef != null && viewRef.get() != null) {
            return viewRef.get().getCurrentFeeStatus();
        }
        return -1;
    }

    /**
     * Queues the request on the repository; results come back through the request's own callback.
     */
    private void notifyChapterChangedInternal(TwsRequest request) {
        if (dataRepo != null) {
            dataRepo.loadReadData(request);
        }
    }

    /**
     * Converts paragraph timings into the form the layout core reads; a non-numeric audioBid or
     * paraId throws NumberFormatException out of this method, and sentence entries with fewer than
     * two numbers are skipped.
     */
    private List<JNITwsJsonData> toTwsJsonList(List<TwsParagraph> paragraphList) {
        List<JNITwsJsonData> list = new ArrayList<>();
        for (TwsParagraph tws : paragraphList) {
            JNITwsJsonData item = new JNITwsJsonData();
            item.audioBid = Integer.parseInt(tws.audioBid);
            item.audioChapId = tws.audioChapId;
            item.startTime = tws.startTime;
            item.endTime = tws.endTime;
            item.paraId = Integer.parseInt(tws.paraId);
            item.paraIndex = tws.paraIndex;
            List<Integer[]> sentenceList = tws.sentenceList;
            if (sentenceList != null) {
                item.sentence_node_list = new ArrayList<>();
                //  具体句子对应段落的数据
                for (Integer[] sub : sentenceList) {
                    if (sub.length < 2) {
                        continue;
                    }
                    JNITwsSentenceData sentenceData = new JNITwsSentenceData(sub[0], sub[1]);
                    item.sentence_node_list.add(sentenceData);
                }
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Only a book id of "0" is handled: the presenter's id replaces it if valid and a repository
     * exists; otherwise error 2 stops read-along.
     */
    private void checkBookId() {
        if ("0".equals(bookIdString)) {
            if (viewRef != null && viewRef.get() != null) {
                String id = viewRef.get().getCurrentBookId();
                if (!"0".equals(id)) {
                    bookIdString = id;
                    BookDataManager repo = this.dataRepo;
                    if (repo != null) {
                        repo.setBookId(id);
                        return;
                    }
                }
            }
            showError(2);
        }
    }

    private boolean isPendingEnter() {
        return pendingEnterTws;
    }

    /**
     * Returns null for a null or empty array, but an empty list when every item lacks text; each
     * result is also appended to the queue.
     */
    private List<TextSegment> toContentListInternal(JNITwsContent[] contents) {
        if (contents != null && contents.length > 0) {
            List<TextSegment> list = new ArrayList<>();
            for (JNITwsContent content : contents) {
                if (content != null && !TextUtils.isEmpty(content.content)) {
                    TtsParams params = new TtsParams(content.posStart, content.posEnd);
                    list.add(new TextSegment(params, content.content, content.audioBid,
                            content.audioChapId, content.startTime, content.endTime, content.paraId));
                }
            }
            LOG.E(TAG, "onNeedMoreContent twsContentList.size()" + list.size());
            ttsTaskManager.addContents(list);
            return list;
        }
        return null;
    }

    /**
     * Sets the per-user flag once for bookType 2.
     */
    private void updateAiRecommendFlag() {
        if (bookType == 2 && !SPHelperTemp.getInstance().getBoolean("bookRelation_AI_recommend_has_showed_" + Account.getInstance().getUserName(), false)) {
            SPHelperTemp.getInstance().setBoolean("bookRelation_AI_recommend_has_showed_" + Account.getInstance().getUserName(), true);
        }
    }

    private void registerPlayCallback() {
        registerPlayStateCallback();
    }

    /**
     * 初始化购买监听回调
     */
    private void registerOrderListener() {
        // A new adapter is installed unless the player manager already holds the current one.
        if (playbackListener != null && AudioPlayManager.getInstance().getListener() == playbackListener) {
            return;
        }
        playbackListener = new TtsManagerAdapter(this);
        AudioPlayManager.getInstance().setListener(playbackListener);
    }

    private void clearPendingChapterInternal() {
        pendingChapter = null;
    }

    /**
     * 直接调用跳转流程，跳转到指定章节
     */
    private synchronized void gotoChapter(int chapterIndex) {
        // The core is given chapterIndex - 1, one lower than the ids used here; nothing happens
        // for the chapter already shown or without a core.
        if (chapterIndex == getViewChapterId() || layoutCore == null) {
            return;
        }
        layoutCore.onGotoChap(chapterIndex - 1);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Clears the mark and stops outside reading mode, then shows a retry dialog whose message
     * depends on the network (code 1 offline, 11 otherwise).
     */
    private void showFeeDialog(final int chapter, final int type) {
        clearTtsMark();
        if (!isReadingMode()) {
            stopTwsWithMessage(null);
        }
        int code;
        String message;
        if (NetworkUtil.isNetworkUnavailable()) {
            code = 1;
            message = "\u52a0\u8f7d\u7535\u5b50\u4e66\u7ae0\u8282\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc";
        } else {
            code = 11;
            message = "\u52a0\u8f7d\u7535\u5b50\u4e66\u7ae0\u8282\u5931\u8d25";
        }
        showErrorWithRetry(code, message, new Runnable() {
            @Override
            public void run() {
                showProgress("\u6b63\u5728\u91cd\u65b0\u52a0\u8f7d...");
                removeDownloadingChapter(chapter);
                // On retry, a non-fee page already showing the chapter is treated as a finished
                // download; otherwise the chapter is opened again.
                if (chapter == getViewChapterId() && layoutCore != null && !layoutCore.isContainFeeHtmlCur()) {
                    pendingChapter = new TwsState(chapter);
                    pendingChapter.setNeedHandleFeeResult(true);
                    pendingChapter.setPhaseDone(type);
                    onBookDownloadSuccess(chapter);
                } else {
                    tryDownloadChapterInternal(chapter, type);
                }
            }
        });
    }

    private boolean isValidBookId(String bookId) {
        return !StringUtils.isNullString(bookId) && !"0".equals(bookId);
    }

    /**
     * Ignored for player-started loads in reading mode, and for chapters other than the current
     * one unless the current chapter is in retryChapterIds.
     */
    private void handleAudioLoadFailed(final TwsRequest request, final boolean needPlay, final int errorCode,
                                       final String message) {
        if (request.fromAudio && isReadingMode()) {
            return;
        }
        int audioChapterId = request.audioChapterId;
        int current = chapterId;
        if (audioChapterId == current || isPendingChapterInternal(current)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordRetry(chapterId, request.dataType, errorCode);
                    if (shouldRetryNetworkInternal(chapterId, request.dataType, errorCode)) {
                        stopTwsWithMessage(null);
                        return;
                    }
                    // Codes other than 5 and 6 offer a retry of the relation request and stop; 5
                    // and 6 skip ahead to the next audio chapter up to three attempts, after which
                    // a player start returns to the audio dialog and other starts exit.
                    if (errorCode != 5 && errorCode != 6) {
                        retryCount = 0;
                        showErrorWithRetry(1,
                                "\u83b7\u53d6\u5bf9\u5e94\u8bfb\u4e66\u5173\u7cfb\u5931\u8d25\uff0c" + message,
                                new RetryRelationTask(chapterId, 0, !pendingEnterTws, TWSManager.this));
                        stopTwsWithMessage(null);
                    } else if (retryCount < 3) {
                        if (retryChapterIds == null) {
                            retryChapterIds = new ArrayList<>();
                        }
                        retryChapterIds.add(Integer.valueOf(request.audioChapterId));
                        // The request's audioChapterId is incremented in place before the next
                        // chapter is requested.
                        requestChapterDataInternal(++request.audioChapterId, needPlay);
                    } else if (isPendingEnter()) {
                        exitTws();
                        ensureRelationHelper().showBackToAudioDialog(getContextInternal());
                    } else {
                        retryCount = 0;
                        stopTwsWithMessage(PluginRely.getAppContext().getString(getExitMessageResInternal()));
                    }
                }
            });
        }
    }

    private boolean hasValidBookId() {
        return bookId > 0;
    }

    /**
     * Falls back to the manager's chapter for the book; when neither matches bookId and chapterId,
     * a new bean carrying only those ids is returned, with its position field left unset.
     */
    private ChapterBean getCurrentChapterBean() {
        ChapterBean bean = AudioPlayManager.getInstance().getCurrentChapter();
        if (bean == null) {
            bean = AudioPlayManager.getInstance().getChapter(bookId);
        }
        if (bean == null || bean.mBookId != bookId || bean.mChapterId != chapterId) {
            bean = new ChapterBean();
            bean.mBookId = bookId;
            bean.mChapterId = chapterId;
        }
        return bean;
    }

    /**
     * If the player's play list already belongs to this audio book, playback starts at once;
     * otherwise the list is fetched, cache first, and chapterListLoading stays true until the
     * listener finishes.
     */
    private void loadChapterList(int audioBookId, String name) {
        registerOrderListener();
        chapterListLoading = true;
        List<ChapterBean> playList = PluginRely.getPlayList();
        LOG.D(TAG, "loadChapterList");
        if (playList != null && playList.size() > 0) {
            ChapterBean bean = playList.get(0);
            chapterCount = playList.size();
            if (bean != null && bean.mBookId == audioBookId) {
                chapterListLoading = false;
                playTws();
                return;
            }
        }
        AlbumRepository.loadChapterList(26, audioBookId, -1, 0, new TWSManager$ChapterLoadListener(this, name, audioBookId),
                HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType());
    }

    /**
     * Count stored per book id under the player relation key; 0 when never stored.
     */
    private int getPlayerRelationCount() {
        return TmpBookPrefs.getInstance().getInt("bookRelation_player" + getBookIdStringValue(), 0);
    }

    /**
     * Success clears the retry counter, takes the audio book id from the first paragraph (-1 if it
     * does not parse) and caches the timings for the reader chapter.
     */
    private void onAudioDataLoadedInternal(TwsRequest request, List<TwsParagraph> list) {
        clearRetryRecord(request.bookChapterId, request.dataType);
        if (list != null && !list.isEmpty()) {
            LOG.D(TAG, "loadAudioDataSuccess ");
            try {
                bookId = Integer.parseInt(list.get(0).audioBid);
            } catch (Exception e) {
                bookId = -1;
            }
            List<JNITwsJsonData> jsonList = toTwsJsonList(list);
            if (audioCache == null) {
                audioCache = new LruCache<>(10);
            }
            audioCache.put(request.bookChapterId, jsonList);
            if (loadedChapterIds == null) {
                loadedChapterIds = new HashSet<>();
            }
            loadedChapterIds.add(request.bookChapterId);
        }
        LOG.D(TAG, "loadAudioDataSuccess  requestParam.mBookChapterId = " + request.bookChapterId + "     mCurChapterId = "
                + currentChapterId + "   needPlay = " + request.needPlay);
        // Acts only for the current reader chapter or a start from the player: needPlay loads the
        // chapter list and plays on the UI thread, otherwise the progress is hidden and the play
        // callback registered.
        if (request.bookChapterId == currentChapterId || isPendingEnter()) {
            if (request.needPlay) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadChapterList(bookId, bookName);
                    }
                });
            } else {
                hideProgress();
                registerPlayCallback();
            }
        }
    }

    /**
     * Only for the chapter awaiting a fee result; the retry dialog's message and code depend on
     * the network, and retrying downloads the chapter again.
     */
    private synchronized void onBuyFailed(final int chapter) {
        if (pendingChapter != null && pendingChapter.isNeedHandleFeeResult() && pendingChapter.chapterId == chapter) {
            pendingChapter = null;
            hideProgress();
            if (NetworkUtil.isNetworkUnavailable()) {
                showErrorWithRetry(1, "\u8d2d\u4e70\u4e66\u7c4d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5",
                        new Runnable() {
                            @Override
                            public void run() {
                                downloadChapter(chapter);
                            }
                        });
            } else {
                showErrorWithRetry(11, "\u8d2d\u4e70\u4e66\u7c4d\u5931\u8d25", new Runnable() {
                    @Override
                    public void run() {
                        downloadChapter(chapter);
                    }
                });
            }
        }
    }

    /**
     * Resets only when the same chapter and type succeed and the network is available.
     */
    private void clearRetryRecord(int start, int end) {
        if (retryRecord != null && retryRecord.limit == start && retryRecord.interval == end && !NetworkUtil.isNetworkUnavailable()) {
            retryRecord.reset();
        }
    }

    /**
     * 构建章节列表请求接口地址
     */
    private String buildChapterListUrl() {
        // bookId is sent both as id and as albumId; the request asks for page 1 of 20 chapters
        // with the header included.
        String params = "&id=" + bookId;
        params += "&albumId=" + bookId;
        params += "&type=1";
        StringBuilder stringBuilder = new StringBuilder(URL.URL_VOICE_CHAPTER_LIST).append(params).append("&hasHeader=1").append("&pageSize=").append(20).append("&page=").append(1).append("&reqType=").append(reqType).append("&orderBy=").append(0).append("&onlyHeader=").append(0).append("&plug=").append(PluginManager.getBookStoreVersion());
        return stringBuilder.toString();
    }

    /**
     * Reason 0 needs a positive audio book id and requests read data; reason 1 needs a valid book
     * id, resets the audio chapter, loads audio now and preloads the next chapter when the catalog
     * has more.
     */
    private void dispatchChapterOpen(final int nextChapterId, final int reason) {
        if (reason == 0 && hasValidBookId()) {
            chapterId = nextChapterId;
            requestChapterDataInternal(nextChapterId, true);
        } else if (reason == 1 && hasBookId()) {
            switchingChapter = true;
            chapterId = 0;
            positionKey = null;
            currentChapterId = nextChapterId;
            setChapterDownloadFlag(nextChapterId, true);

            core layoutCore = this.layoutCore;
            if (layoutCore != null && layoutCore.getCatalogCount() > nextChapterId) {
                preloadChapter(nextChapterId + 1);
            }
        }
    }

    /**
     * Marks the chapter as awaiting a fee result and opens it on the UI thread; a chapter already
     * downloading is ignored, and a missing presenter or a chapter of 0 or less only hides the
     * progress.
     */
    private void tryDownloadChapterInternal(final int chapter, final int flag) {
        LOG.D(TAG, " \u4e0b\u8f7d\u7ae0\u8282 tryDownloadChapter " + chapter);
        if (viewRef != null && viewRef.get() != null && chapter > 0) {
            if (downloadingChapterIds == null) {
                downloadingChapterIds = new ArrayList<Integer>();
            } else if (downloadingChapterIds.contains(chapter)) {
                return;
            }

            LOG.D(TAG, " \u4e0b\u8f7d\u7ae0\u8282  do download tryDownloadChapter " + chapter);
            downloadingChapterIds.add(Integer.valueOf(chapter));
            pendingChapter = new TwsState(chapter);
            pendingChapter.setNeedHandleFeeResult(true);
            pendingChapter.setPhaseDone(flag);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewRef != null && viewRef.get() != null) {
                        viewRef.get().openChapter(chapter, true);
                    }
                }
            });
            return;
        }
        hideProgress();
    }

    /**
     * Pushes the player's current position into the queue when there is content and the bean
     * belongs to this audio book.
     */
    private void syncPlayPosition(List<TextSegment> list) {
        if (list != null && !list.isEmpty()) {
            ChapterBean bean = getCurrentChapterBean();
            if (bean.mBookId == bookId) {
                onPlayProgressInternal(bean.mPosition, chapterId);
            }
        }
    }

    /**
     * Each attempt raises retryCount; the needPlay given here overrides the request's own flag
     * before either handler runs.
     */
    private void requestChapterDataInternal(int audioChapterId, final boolean needPlay) {
        BookDataManager repo = this.dataRepo;
        if (repo != null) {
            retryCount++;
            repo.loadChapterReadData(audioChapterId, new TwsRequest.Callback2<TwsSegment>() {
                @Override
                public void onSuccess(TwsRequest request, List<TwsSegment> list) {
                    boolean play = request.needPlay = needPlay;
                    onReadDataLoadedInternal(request, list, play);
                }

                @Override
                public void onError(TwsRequest request, int errorCode, String message) {
                    boolean play = request.needPlay = needPlay;
                    handleAudioLoadFailed(request, play, errorCode, message);
                }
            });
        }
    }

    /**
     * Only failures for the current reader chapter are handled; after three matching failures
     * read-along stops, otherwise a retry dialog for the relation request is shown and read-along
     * stops.
     */
    private void handleRelationFailure(final TwsRequest request, final int errorCode, final String message) {
        if (request.bookChapterId == currentChapterId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordRetry(currentChapterId, request.dataType, errorCode);
                    clearTtsMark();
                    if (shouldRetryNetworkInternal(currentChapterId, request.dataType, errorCode)) {
                        stopTwsWithMessage(null);
                        return;
                    }
                    showErrorWithRetry(1,
                            "\u83b7\u53d6\u542c\u4e66\u5173\u8054\u4fe1\u606f\u5931\u8d25\uff0c" + message,
                            new RetryRelationTask(currentChapterId, 1, !pendingEnterTws, TWSManager.this));
                    stopTwsWithMessage(null);
                }
            });
        }
    }

    /**
     * Ignored for player-started loads in reading mode; data that is empty, for another book, or
     * for another chapter is error 6.
     */
    private void onReadDataLoadedInternal(@NonNull final TwsRequest request, List<TwsSegment> list,
                                          final boolean loadRightNow) {
        if (request.fromAudio && isReadingMode()) {
            return;
        }
        clearRetryRecord(request.audioChapterId, request.dataType);
        retryCount = 0;
        if (isReadDataInvalid(request, list)) {
            showError(6);
            return;
        }
        LOG.E(TAG, "loadReadDataSuccess chapter=" + list.get(0).chapterId);
        playState = PluginRely.getPlayStateClub();
        ChapterBean bean = getCurrentChapterBean();
        int audioBookId = bean.mBookId;
        int audioChapterId = bean.mChapterId;
        int position = bean.mPosition;
        // The data is used only if it is for the playing audio book and either the playing chapter
        // or the current chapter is in retryChapterIds.
        boolean sameChapter = request.audioChapterId == audioChapterId;
        boolean pending = isPendingChapterInternal(audioChapterId);
        if (request.audioBookId.equals(String.valueOf(audioBookId)) && (sameChapter || pending)) {
            TwsSegment target = list.get(0);
            final List<Integer> chapterIds = new ArrayList<>();
            if (sameChapter) {
                // Collects distinct chapter ids and stops at the segment whose [startTime,
                // endTime] holds the player position; example: position 5000 picks the segment
                // 4000–6000.
                for (int i = 0; i < list.size(); i++) {
                    TwsSegment item = list.get(i);
                    int start = item.startTime;
                    int end = item.endTime;
                    int itemChapterId = item.chapterId;
                    if (!chapterIds.contains(itemChapterId)) {
                        chapterIds.add(Integer.valueOf(itemChapterId));
                    }
                    if (position >= start && position <= end) {
                        target = item;
                        break;
                    }
                }
            } else {
                chapterIds.add(Integer.valueOf(target.chapterId));
            }
            TwsSegment last = list.get(list.size() - 1);
            int lastEnd = last.endTime;
            final TwsSegment playSegment;
            // A position past the last segment's end selects that last segment, whose chapter is
            // added to the list.
            if (lastEnd > last.startTime && position > lastEnd) {
                if (!chapterIds.contains(last.chapterId)) {
                    chapterIds.add(Integer.valueOf(last.chapterId));
                }
                playSegment = last;
            } else {
                playSegment = target;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPlayDataReadyInternal(request, chapterIds, playSegment, loadRightNow);
                }
            });
        } else {
            showError(10);
        }
    }

    /**
     * A failure is shown only if it is for the reading page's chapter and the queue is waiting for
     * content; retrying loads the page's chapter again.
     */
    private void loadAudioWhenNeedMore(int chapter, final boolean loadRightNow) {
        LOG.D(TAG, "loadAudioDataWhenNeedMoreData " + chapter);
        BookDataManager repo = this.dataRepo;
        if (repo != null) {
            repo.loadAudio(chapter, loadRightNow, new TwsRequest.Callback2<TwsParagraph>() {
                @Override
                public void onSuccess(TwsRequest request, List<TwsParagraph> list) {
                    onAudioDataLoadedInternal(request, list);
                }

                @Override
                public void onError(TwsRequest request, int errorCode, String message) {
                    if (request.bookChapterId == getViewChapterId() && ttsTaskManager != null
                            && ttsTaskManager.isNeedMoreContent()) {
                        int code;
                        String text;
                        if (NetworkUtil.isNetworkUnavailable()) {
                            code = 1;
                            text = "\u83b7\u53d6\u542c\u4e66\u5173\u8054\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc";
                        } else {
                            code = 11;
                            text = "\u83b7\u53d6\u542c\u4e66\u5173\u8054\u4fe1\u606f\u5931\u8d25";
                        }
                        showErrorWithRetry(code, text, new Runnable() {
                            @Override
                            public void run() {
                                loadAudioWhenNeedMore(getViewChapterId(), loadRightNow);
                            }
                        });
                        stopTwsWithMessage(null);
                    }
                }
            });
        }
    }

    /**
     * Tells the UI to stop, when a callback is set.
     */
    private void resetUiCallback() {
        TtsPlayerListener callback = uiCallback;
        if (callback != null) {
            callback.onStop();
        }
    }

    /**
     * Registered at most once until unregisterOrderActionListener clears it.
     */
    private void registerOrderActionListener() {
        if (orderListener == null) {
            orderListener = new OrderActionListener();
            ClubFeeHelper.getInstance().addOrderCallback(orderListener);
        }
    }

    /**
     * Every step runs on the UI thread; the flag resets at the end leave the manager ready for a
     * new enterTws.
     */
    private synchronized void exitInternal(final String message, final boolean stopTts, final boolean stopPlay,
                                           final ExitCode code, final boolean finishFee) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                removePlayStateCallbackInternal();
                unregisterOrderActionListener();
                if (finishFee) {
                    finishFeeActivityInternal();
                }
                // bookType 2 stops the player even when stopPlay is false.
                if (stopPlay || bookType == 2) {
                    PluginRely.stop();
                }
                if (layoutCore != null && stopTts) {
                    layoutCore.stopTTS();
                    Config_Read readConfig = ConfigMgr.getInstance().getReadConfig();
                    // After stopping TTS, two-page landscape layout with effect mode 3 is applied
                    // again and the page redrawn.
                    if (readConfig != null && readConfig.mEnableTwoPage && readConfig.mScreenDirection == 1
                            && readConfig.mBookEffectMode == 3) {
                        layoutCore.applyConfigChange();
                        layoutCore.reloadTurnEffect();
                        layoutCore.onRefreshPage(true);
                    }
                }
                if (!TextUtils.isEmpty(message)) {
                    PluginRely.showToast(message);
                }
                // CHANGE_MODE exits skip onStop; onExit is sent only outside reading mode.
                if (uiCallback != null) {
                    if (code != ExitCode.CHANGE_MODE) {
                        uiCallback.onStop();
                    }
                    if (!readingMode) {
                        uiCallback.onExit(code);
                    }
                }
                if (httpChannel != null) {
                    httpChannel.cancel();
                }
                if (ttsTaskManager != null) {
                    ttsTaskManager.reset();
                }
                if (downloadingChapterIds != null) {
                    downloadingChapterIds.clear();
                }
                if (chapterDownloadFlags != null) {
                    chapterDownloadFlags.clear();
                }
                if (audioCache != null) {
                    audioCache.evictAll();
                }
                if (!readingMode) {
                    ClubFeeHelper.getInstance().disableOrderCheck();
                }
                // Unregistering can fail, for example when the receiver was not registered with
                // this activity, so errors are logged and the reset continues.
                try {
                    if (getActivity() != null && exitReceiver != null) {
                        getActivity().unregisterReceiver(exitReceiver);
                        exitReceiver = null;
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                if (pendingChapter != null) {
                    pendingChapter = null;
                }
                stopOnFinish = false;
                ttsActive = false;
                clearPendingChapterInternal();
                enterFromPlayer = false;
                pendingEnterTws = false;
                openedFromPlayer = false;
                readingMode = true;
                fetchingContent = false;
                readLimitIndex = -1;
            }
        });
    }

    /**
     * True when the catalog count is at most the highest chapter the view can show; false without
     * a core or presenter.
     */
    private boolean isCatalogEndReachedInternal() {
        core layoutCore = this.layoutCore;
        boolean reached = false;
        if (layoutCore != null) {
            if (viewRef != null && viewRef.get() != null
                    && this.layoutCore.getCatalogCount() <= viewRef.get().getView().getMaxVisibleChapter()) {
                reached = true;
            }
        }
        return reached;
    }

    /**
     * Null when the presenter or its view is gone; dialog calls receive this value as is.
     */
    private Context getContextInternal() {
        if (viewRef != null && viewRef.get() != null && viewRef.get().getView() != null) {
            return viewRef.get().getView().getContext();
        }
        return null;
    }

    /**
     * Sets the repository's audio book id before loading, so later requests use it too.
     */
    private void fetchBookInfo(int audioBookId, int audioChapterId, TwsRequest.Callback2<TwsSegment> callback) {
        BookDataManager repo = this.dataRepo;
        if (repo != null) {
            repo.setAudioBookId(String.valueOf(audioBookId));
            this.dataRepo.loadChapterReadData(audioChapterId, callback);
        }
    }

    private void unregisterOrderActionListener() {
        if (orderListener != null) {
            ClubFeeHelper.getInstance().removeOrderCallback(orderListener);
            orderListener = null;
        }
    }

    /**
     * Acts only on a fee page: status 3 exits with a message, 2 shows the fee dialog for the
     * page's chapter, 1 records the chapter as pending.
     */
    private void checkNeedFeeChapter(int chapter, int state) {
        LOG.D(TAG, "checkIsToNeedFeeChapter curChapter = " + getViewChapterId() + "   curPreReadStatus = " + state);
        if (layoutCore.isContainFeeHtmlCur()) {
            if (state == 3) {
                LOG.D(TAG, " \u4e66\u7c4d\u7ae0\u8282\u9700\u8981\u4ed8\u8d39 bookNeedFeeAuto ");
                exitWithMessage();
            } else if (state == 2) {
                showFeeDialog(getViewChapterId(), 0);
            } else if (state == 1) {
                pendingChapter = new TwsState(chapter);
            }
        }
    }

    private void removeDownloadingChapter(int chapter) {
        ArrayList<Integer> list = downloadingChapterIds;
        if (list != null) {
            list.remove(Integer.valueOf(chapter));
        }
    }

    /**
     * Created lazily on first use and kept for the manager's lifetime.
     */
    private TwsDialogController ensureRelationHelper() {
        if (relationHelper == null) {
            relationHelper = new TwsDialogController(this);
        }
        return relationHelper;
    }

    /**
     * Valid only when the data is non-empty, for this audio book, and for chapterId or while
     * chapterId is in retryChapterIds.
     */
    private boolean isReadDataInvalid(TwsRequest request, List<TwsSegment> list) {
        if (TextUtils.equals(String.valueOf(bookId), request.audioBookId) && list != null && !list.isEmpty()) {
            int current = chapterId;
            if (current == request.audioChapterId || isPendingChapterInternal(current)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the cached timings for the first paragraph of the current audio chapter whose
     * (startTime, endTime] holds playPosition and turns it into a restart position; nothing
     * changes when none matches.
     */
    private void locatePositionKey() {
        if (audioCache != null) {
            Set<Integer> ids = loadedChapterIds;
            if (ids != null && !ids.isEmpty()) {
                for (Integer id : loadedChapterIds) {
                    List<JNITwsJsonData> list = audioCache.get(id);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            JNITwsJsonData data = list.get(i);
                            if (data.audioChapId == chapterId) {
                                int position = playPosition;
                                if (position > data.startTime && position <= data.endTime) {
                                    TtsPlayerListener callback = uiCallback;
                                    if (callback != null) {
                                        positionKey = callback.formatProgress(id, data.paraIndex, data.paraId);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads body.commonHeader and ignores responses whose id is not this audio book; parse errors
     * are printed and leave the fields as they were.
     */
    private void parseChapterListHeader(String json) {
        if (StringUtils.isNullString(json)) {
            return;
        }
        try {
            JSONObject body = new JSONObject(json).optJSONObject("body");
            if (body == null) {
                return;
            }
            JSONObject header = body.optJSONObject("commonHeader");
            // Responses for another book are ignored.
            if (header == null || !header.optString("id").equals(String.valueOf(bookId))) {
                return;
            }
            chapterCount = header.optInt("chapterCount");
            wholeFree = header.optInt("isWholeFree");
            assetStatus = header.optInt("assetStatus");
            JSONObject detail = body.optJSONObject("detail");
            JSONObject buttonInfo = detail == null ? null : detail.optJSONObject("buttonInfo");
            if (buttonInfo == null) {
                return;
            }
            // optDouble returns NaN when discount is absent.
            discount = buttonInfo.optDouble("discount");
            String desc = discountDesc = buttonInfo.optString("discountDesc");
            if (uiCallback != null) {
                uiCallback.onText(desc, isAssetOwned());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops when a DRM purchase is outstanding; without a pending start from the player or audio,
     * playback begins at the queued text.
     */
    private void playTws() {
        LOG.D(TAG, "playTws");
        if (drmErrorRange != null) {
            stopTwsWithMessage(null);
            return;
        }
        if (layoutCore == null) {
            showError(5);
            return;
        }
        if (!SleepTimerHelper.isRunning()) {
            return;
        }
        layoutCore.startTTS();
        TtsPlayerListener callback = this.uiCallback;
        if (callback != null) {
            callback.onStart();
        }
        final List<TextSegment> contents = ttsTaskManager.getContents();
        if (!pendingEnterTws && !audioPlayPending) {
            playAtPosition(contents);
            return;
        }
        registerPlayCallback();
        hideProgress();
        int state = AudioPlayManager.getInstance().getPlayState();
        playState = state;
        pendingEnterTws = false;
        audioPlayPending = false;
        // Continues only when the player is paused (4) or idle (0); then it plays right away if
        // autoPlayOnResume was set, otherwise it reports a pause and syncs the position.
        if (state != 4 && state != 0) {
            return;
        }
        if (autoPlayOnResume) {
            playByListenType();
            autoPlayOnResume = false;
        } else {
            TtsPlayerListener listener = this.uiCallback;
            if (listener != null) {
                listener.onPause();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncPlayPosition(contents);
                }
            });
        }
    }

    public void releaseOrderListenerPublic() {
        unregisterOrderActionListener();
    }

    public boolean isTtsActive() {
        return ttsActive;
    }

    /**
     * Drops the mark and returns the queue cursor to its start for a newly selected chapter.
     */
    public void onChapterReset(ChapterBean bean) {
        if (bean != null) {
            clearTtsMark();
            TwsContentQueue queue = ttsTaskManager;
            if (queue != null) {
                queue.resetCursor();
            }
        }
    }

    public void exitPlayer(String message, boolean stopTts, boolean stopPlay) {
        stopWithCode(message, stopTts, stopPlay, ExitCode.NORMAL, true);
    }

    public void stopTws(String message, boolean stopTts, boolean stopPlay) {
        exitPlayer(message, stopTts, stopPlay);
    }

    public void showErrorWithCallback(int code, String retryText, Runnable retry) {
        showErrorWithRetry(code, retryText, retry);
    }

    public boolean isDialogShowingFlag() {
        return isDialogShowing();
    }

    // Accessors for the chapter list listener.
    public static void setChapterListLoading(TWSManager manager, boolean loading) {
        manager.chapterListLoading = loading;
    }

    public static void showErrorStatus(TWSManager manager, int err) {
        manager.showError(err);
    }

    public static void setChapterCount(TWSManager manager, int count) {
        manager.chapterCount = count;
    }

    public static int getBookId(TWSManager manager) {
        return manager.bookId;
    }

    public static void playTwsFromManager(TWSManager manager) {
        manager.playTws();
    }

    /**
     * Only for this audio book; order checking is restarted, then a fee required with exit stops
     * and offers the to-audio dialog, otherwise the playing chapter pauses with reason 1.
     */
    public void onAudioFeeRequired(ChapterBean bean, boolean exit) {
        if (bean != null && bean.mBookId == bookId) {
            ClubFeeHelper.getInstance().disableOrderCheck();
            ClubFeeHelper.getInstance().enableOrderCheck();
            if (exit) {
                stopTwsWithMessage(null);
                updateRelationShow(true);
                return;
            }
            if (SleepTimerHelper.isRunning() && bean.mChapterId == chapterId) {
                pauseTws(false, 1);
                updateRelationShow(isInFeePreview());
            }
        }
    }

    /**
     * Pauses the external playback before clearing the DRM state.
     */
    public void clearDrmError() {
        if (drmErrorRange != null) {
            PluginRely.pauseBookClub();
            drmErrorRange = null;
        }
    }

    public void stopWithCode(String message, boolean stopTts, boolean stopPlay, ExitCode code, boolean finishFee) {
        exitInternal(message, stopTts, stopPlay, code, finishFee);
    }

    /**
     * Ignored off the main thread.
     */
    public void markStopOnFinish() {
        if (isMainThread()) {
            stopOnFinish = true;
        }
    }

    /**
     * A seek with negative seekBy rebuilds the queue from the paragraph at playPosition;
     * switchingChapter blocks progress updates while this runs.
     */
    public void onSeek(ChapterBean bean) {
        clearTtsMark();
        if (bean != null && bean.seekBy < 0) {
            TwsContentQueue queue = ttsTaskManager;
            if (queue != null) {
                switchingChapter = true;
                queue.clearContents();
                locatePositionKey();
                ttsTaskManager.loadNextContents();
                ttsTaskManager.resetCursor();
                switchingChapter = false;
                positionKey = null;
            }
        }
    }

    public void stopTwsWithMessage(String message) {
        stopInternal(message, true);
    }

    /**
     * Order: show progress, leave reading mode, check fees (which may stop here), notify
     * listeners, confirm the book id, open the chapter, refresh the chapter list, set TWS mode,
     * register the exit receiver.
     */
    public void enterTws(int chapter, int type) {
        showProgress(PluginRely.getAppContext().getString(getLoadingMessageRes()));
        ttsActive = false;
        readingMode = false;
        int target = normalizeChapter(chapter, type);
        if (!checkChapterFee(target, type)) {
            return;
        }
        TtsPlayerListener callback = uiCallback;
        if (callback != null) {
            callback.onComplete();
        }
        PluginRely.OnEnterTwsListener listener = TWSManager.enterTwsListener;
        if (listener != null) {
            listener.onEnterTws();
        }
        checkBookId();
        LOG.D(TAG, "chapter=" + target);
        dispatchChapterOpen(target, type);
        requestChapterList();
        AudioPlayManager.getInstance().setTwsMode(true);
        registerExitReceiver();
    }

    /**
     * Sets switchingChapter and the pause reason first, so position and state callbacks that
     * follow the pause are handled as a deliberate pause.
     */
    public void pauseTws(boolean stopTts, int reason) {
        switchingChapter = true;
        pausePendingReason = reason;
        if (isPlaying()) {
            PluginRely.pause();
        }
        if (stopTts) {
            core layoutCore = this.layoutCore;
            if (layoutCore != null) {
                layoutCore.stopTTS();
            }
        }
    }

    /**
     * The first core wins; later calls are ignored so the chapter data callback is installed once.
     */
    public void attachLayoutCore(LayoutCore layoutCore) {
        if (this.layoutCore != null) {
            return;
        }
        this.layoutCore = layoutCore;
        layoutCore.setChapterTWSDataCallback(new ChapterTwsDataCallback(this));
    }

    /**
     * Handles a fee result for the pending chapter only on the main thread; if the chapter list is
     * not loaded yet and another chapter is shown, the result is stored until
     * onChapterListLoadFinish.
     */
    public synchronized void onBookFeeSuccess(int chapter, int feeStatus) {
        if (isDialogShowing()) {
            pendingChapter = null;
            return;
        }
        LOG.D(TAG,
                new StringBuilder().append("onBookFeeSuccess  mBookChapHandleInfo == null ").append(pendingChapter == null)
                        .append("    !mBookChapHandleInfo.isNeedHandleFeeResult() ")
                        .append(pendingChapter != null && !pendingChapter.isNeedHandleChapterFee()).append("    chapterId = ").append(chapter)
                        .append("     mBookChapHandleInfo.chapterId = ")
                        .append(pendingChapter != null ? pendingChapter.chapterId : -100).toString());
        if (pendingChapter != null && pendingChapter.isNeedHandleChapterFee() && chapter == pendingChapter.chapterId
                && layoutCore != null && isMainThread()) {
            if (!chapterListLoaded && chapter != getViewChapterId()) {
                LOG.D(TAG, "onBookFeeSuccess  \u7ae0\u8282\u4fe1\u606f\u6ca1\u6709\u52a0\u8f7d\u5b8c\u6210 \u65e0\u6cd5\u8df3\u8f6c");
                if (viewRef != null && viewRef.get() != null) {
                    viewRef.get().reloadChapterList();
                }
                pendingChapter.markPendingFeeSuccess();
                return;
            }
            // Status 1 keeps the chapter awaiting a fee result; status 2 is handled as a failure,
            // and the others jump to the chapter.
            if (feeStatus != 1) {
                pendingChapter.setNeedHandleChapterFee(false);
            }
            if (feeStatus == 2) {
                onBookFeeFailed(chapter);
                return;
            }
            gotoChapter(chapter);
            // Status 3 still needs payment: a start from the player downloads the chapter, other
            // starts exit with a message.
            if (feeStatus == 3) {
                LOG.D(TAG, " onBookFeeSuccess   bookNeedFeeAuto " + chapter);
                hideProgress();
                if (isPendingEnter()) {
                    downloadChapter(chapter);
                } else {
                    exitWithMessage();
                }
                if (pendingChapter != null) {
                    pendingChapter.setNeedHandleBookDownloadResult(false);
                }
            }
            return;
        }
        LOG.D(TAG, "\u4e66\u7c4d\u7ae0\u8282\u8ba1\u8d39\u6210\u529f\uff0c\u8fd4\u56de");
    }

    /**
     * Only an ActivityBase can show the dialog; dismiss and cancel do nothing here.
     */
    public void showProgress(String text) {
        if (getActivity() instanceof ActivityBase) {
            ((ActivityBase) getActivity())
                    .showProgressDialog(text, 1, !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {}
                            }, new APP.OnProgressCancelListener() {
                                @Override
                                public void onCancel(Object o) {}
                            }, null);
        }
    }

    /**
     * Only orders for the pending, unhandled chapter on the main thread count; example: a price of
     * 0 or the action "order" gives status 4, a paid download gives 3.
     */
    public synchronized void onReadOrderSuccess(ReadOrder order) {
        if (order != null && order.downloadInfo != null && order.chargingInfo != null && pendingChapter != null
                && isMainThread()) {
            int orderChapterId = order.downloadInfo.chapterId;
            if (orderChapterId == pendingChapter.chapterId && !pendingChapter.isOrderHandled()) {
                int feeStatus;
                if (order.chargingInfo.price == 0.0F || order.action.equalsIgnoreCase("order")
                        || order.chargingInfo.feeType == -1
                        || (!order.action.equalsIgnoreCase("download") && order.chargingInfo.feeType == 2
                        && AutoOrderManager.isAutoOrderForBookId(order.downloadInfo.bookId))) {
                    feeStatus = 4;
                } else {
                    feeStatus = 3;
                }
                LOG.D(TAG, " onBookFeeSuccess   (readOrder)   chapterId = " + orderChapterId + "   feeStatus = " + feeStatus);
                onBookFeeSuccess(orderChapterId, feeStatus);
            }
        }
    }

    /**
     * Timeout exits and stops TTS and playback, with the AI text for bookType 2.
     */
    public void onTimeout() {
        exitPlayer(PluginRely.getAppContext()
                .getString(bookType == 2 ? R.string.tws_timeout_AI_exit : R.string.tws_timeout_exit), true, true);
    }

    public void setUiCallback(TtsPlayerListener callback) {
        uiCallback = callback;
    }

    public void showAudioPanel() {
        registerOrderActionListener();
        if (viewRef != null && viewRef.get() != null) {
            viewRef.get().showAudioInfo(bookId, bookName, chapterId, chapterCount, reqType);
        }
    }

    public void setCurrentChapterId(int chapter) {
        currentChapterId = chapter;
    }

    public void stopOnMainThread() {
        if (isMainThread()) {
            stopInternal(null, true);
        }
    }

    /**
     * Applies the level as a speed to the player and restarts playback at that speed.
     */
    public void setSpeedLevel(int level) {
        speedLevel = level;
        PluginRely.setSpeed(speed = toSpeed(level, true));
        playByListenType();
    }

    /**
     * Only a single-chapter order from the play source ends read-along.
     */
    public void handleOrderResult(OrderParam param) {
        if (param == null) {
            return;
        }
        hideProgress();
        if (!param.wholeBook && param.orderType == 0 && TextUtils.equals(param.source, "play")) {
            ClubFeeHelper.getInstance().disableOrderCheck();
            exitTws();
        }
    }

    public void exitTws() {
        stopTwsWithMessage(null);
    }

    public void closeAndExit() {
        if (viewRef != null && viewRef.get() != null) {
            viewRef.get().closeAudioPanel();
        }
        exitTws();
    }

    public void setPauseReasonOnMainThread(int reason) {
        if (isMainThread()) {
            setPauseReason(reason);
        }
    }

    /**
     * Ignored during a start from the player; pending records the chapter, otherwise a fee page is
     * checked with that chapter's fee status.
     */
    public void onChapterNeedFee(int chapter, boolean pending) {
        LOG.D(TAG, "onChapterNeedFee fome tts " + chapter);
        if (isPendingEnter()) {
            return;
        }
        if (pending) {
            pendingChapter = new TwsState(chapter);
            return;
        }
        core layoutCore = this.layoutCore;
        if (layoutCore != null && layoutCore.isContainFeeHtmlCur()) {
            checkNeedFeeChapter(chapter, getChapterFeeStatus(chapter));
        }
    }

    /**
     * Handles a finished download of the pending chapter that is not canceled; onBuySuccess runs
     * afterwards whether or not the download result was awaited.
     */
    public synchronized void onBookDownloadSuccess(int chapter) {
        if (isDialogShowing()) {
            this.pendingChapter = null;
            return;
        }
        StringBuilder builder = new StringBuilder().append(" onBookDownloadSuccess   mNeedHandleBookDownloadResult = ");
        TwsState state = this.pendingChapter;
        LOG.D(TAG,
                builder.append(state != null && this.pendingChapter.isNeedHandleBookDownloadResult()).append("  chapterId=").append(chapter)
                        .append("    currentChapterId = ").append(getViewChapterId()).append("   mBookChapHandleInfo.chapterId=")
                        .append(this.pendingChapter != null ? (Object) Integer.valueOf(this.pendingChapter.chapterId) : "").toString());
        if (this.pendingChapter != null && chapter == this.pendingChapter.chapterId && !this.pendingChapter.isCanceled()) {
            if (this.pendingChapter.isNeedHandleBookDownloadResult()) {
                this.pendingChapter.setNeedHandleBookDownloadResult(false);
                this.pendingChapter.setNeedHandleChapterFee(false);
                LOG.D(TAG, " \u4e0b\u8f7d\u7ae0\u8282 onBookDownloadSuccess " + chapter + "   current chapter = " + getViewChapterId());
                boolean needEnterTws = this.pendingChapter.isNeedEnterTws();
                int phase = this.pendingChapter.getPhaseDone();
                removeDownloadingChapter(chapter);
                // Text queued before the download is reloaded when the queue is waiting for
                // content.
                if (ttsTaskManager != null && ttsTaskManager.isNeedMoreContent()) {
                    LOG.D(TAG, " mTwsTaskMgr needMoreContentFromLast   " + chapter);
                    ttsTaskManager.loadCurrentContents();
                }
                clearPendingChapterInternal();
                gotoChapter(chapter);
                LOG.D(TAG, " \u7ae0\u8282\u4e0b\u8f7d\u6210\u529f " + chapter + " isNeedEnterTws");
                currentChapterId = chapter;
                // Outside a start from the player or audio: enter read-along if requested, resume
                // playback if stopped, else only hide the progress; a player start reloads read
                // data instead.
                if (!isPendingEnter() && !audioPlayPending) {
                    if (needEnterTws) {
                        startPlayback(0, phase, !pendingEnterTws);
                    } else if (!isPlaying()) {
                        LOG.D(TAG, " \u7ae0\u8282\u4e0b\u8f7d\u6210\u529f\uff0c\u91cd\u65b0\u64ad\u653e " + chapter);
                        resetUiCallback();
                        playByListenType();
                        hideProgress();
                    } else {
                        hideProgress();
                    }
                } else {
                    LOG.D(TAG, " \u7ae0\u8282\u4e0b\u8f7d\u6210\u529f  from player " + chapter);
                    requestChapterDataInternal(chapterId, true);
                }
            }
            onBuySuccess(chapter);
            return;
        }
        LOG.D(TAG, "exit by onBookDownloadSuccess");
    }

    /**
     * Each call creates a new channel and replaces the previous reference; only string results
     * reach parseChapterListHeader.
     */
    public void requestChapterList() {
        (httpChannel = new HttpChannel()).setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object data) {
                if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING && data != null && data instanceof String) {
                    parseChapterListHeader((String) data);
                }
            }
        });
        httpChannel.requestUrl(URL.appendURLParam(buildChapterListUrl()));
    }

    /**
     * Before the player moves to another audio chapter, the queue and mark are cleared and its
     * read data is loaded, cache first, flagged as coming from audio.
     */
    public void onAudioPlayPre(ChapterBean bean) {
        if (bean != null && dataRepo != null) {
            TwsContentQueue queue = ttsTaskManager;
            if (queue != null) {
                queue.reset();
            }
            clearTtsMark();
            LOG.D(TAG, "onAudioPlayPre  AudioBookId = " + bookId + "     AudioChapterId = " + bean.getChapterId());
            audioPlayPending = true;
            TwsRequest request = new TwsRequest.Builder().bookId(bookIdString)
                    .audioBookId(String.valueOf(bookId)).audioChapterId(bean.getChapterId()).dataType(0)
                    .fromAudio(true).fromCache(true)
                    .callback(new TwsRequest.Callback2<TwsSegment>() {
                        @Override
                        public void onSuccess(TwsRequest task, List<TwsSegment> list) {
                            onReadDataLoadedInternal(task, list, task.needPlay);
                        }

                        @Override
                        public void onError(TwsRequest task, int errorCode, String message) {
                            handleAudioLoadFailed(task, task.needPlay, errorCode, message);
                        }
                    }).build();
            dataRepo.loadReadData(request);
        }
    }

    /**
     * Clears switchingChapter so position updates resume, then plays with the current ids and
     * types.
     */
    public void playByListenType() {
        switchingChapter = false;
        PluginRely.playByListenType(bookId, bookName, chapterId, chapterName, reqType, bookType);
    }

    /**
     * Resumes external playback, then orders the current chapter without a dialog; results go to
     * playbackListener.
     */
    public void orderCurrentChapter() {
        showProgress("");
        registerOrderListener();
        ClubFeeHelper.getInstance().enableOrderCheck();
        PluginRely.resumeBookClub(bookId, chapterId, reqType, true);
        ArrayList<Integer> list = new ArrayList<>(1);
        list.add(Integer.valueOf(chapterId));
        PluginRely.order(new OrderParam.Builder().setBookId(bookId).setChapterIds(list)
                .setReqType(reqType).setOrderType(0).setSource("play").setShowDialog(false).setFrom("read")
                .build(), 0, playbackListener);
    }

    public void stopWithExitCode(String message, boolean stopTts, ExitCode code) {
        stopWithCode(message, stopTts, false, code, true);
    }

    /**
     * Only a pending chapter still awaiting a fee result jumps to the chapter, shows the fee
     * dialog and stops; onBuyFailed runs for any matching pending chapter.
     */
    public synchronized void onBookDownloadFailed(int chapter) {
        if (isDialogShowing()) {
            pendingChapter = null;
            return;
        }
        if (pendingChapter != null && pendingChapter.chapterId == chapter && !pendingChapter.isCanceled()) {
            if (pendingChapter.isNeedHandleChapterFee()) {
                LOG.D(TAG, " \u4e0b\u8f7d\u7ae0\u8282 onBookDownloadFailed " + chapter);
                pendingChapter.setNeedHandleChapterFee(false);
                pendingChapter.setNeedHandleBookDownloadResult(false);
                int phase = pendingChapter.getPhaseDone();
                removeDownloadingChapter(chapter);
                clearPendingChapterInternal();
                gotoChapter(chapter);
                showFeeDialog(chapter, phase);
                stopTwsWithMessage(null);
            }
            onBuyFailed(chapter);
        }
    }

    public void setReadLimitIndex(int index) {
        readLimitIndex = index;
    }

    public boolean hasBookId() {
        return !StringUtils.isNullString(bookIdString) && !"0".equals(bookIdString);
    }

    public String getBookIdStringValue() {
        return bookIdString;
    }

    /**
     * Hides progress and, for the playing chapter, restarts read-along in reading mode or plays
     * the audio otherwise; the chapter list is refreshed in every case.
     */
    public void onAudioBuySuccess(int audioBookId, int audioChapterId) {
        hideProgress();
        if (bookId == audioBookId && chapterId == audioChapterId) {
            ClubFeeHelper.getInstance().disableOrderCheck();
            if (getActivity() != null) {
                showProgress(getActivity().getResources().getString(getLoadingMessageRes()));
            }
            if (readingMode) {
                startPlayback(audioChapterId, 0, !pendingEnterTws);
            } else {
                playByListenType();
            }
            resetUiCallback();
        }
        requestChapterList();
    }

    /**
     * Both paths exit; offline, a retry dialog that orders again is shown first.
     */
    public void onAudioBuyFailed(int audioBookId, int audioChapterId) {
        if (bookId == audioBookId && chapterId == audioChapterId) {
            ClubFeeHelper.getInstance().disableOrderCheck();
            if (NetworkUtil.isNetworkUnavailable()) {
                showErrorWithRetry(1, "\u97f3\u9891\u8d2d\u4e70\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5",
                        new Runnable() {
                            @Override
                            public void run() {
                                orderCurrentChapter();
                            }
                        });
                exitTws();
            } else {
                exitTws();
            }
        }
        hideProgress();
    }

    /**
     * Re-reads the pending chapter's fee status after a page refresh: 4 counts as downloaded, 3 as
     * a fee success needing payment, 2 as a failed download.
     */
    public void onBookChapterPageRefreshed(int chapter) {
        LOG.D(TAG, "onBookChapterPageRefreshed  chapterId = " + chapter);
        if (pendingChapter != null && pendingChapter.chapterId == chapter
                && (pendingChapter.isNeedHandleBookDownloadResult() || pendingChapter.isNeedHandleFeeResult()
                || pendingChapter.isNeedHandleChapterFee())) {
            int status = getChapterFeeStatus(chapter);
            LOG.D(TAG, "onBookChapterPageRefreshed  chapterFeeStatus = " + status);
            if (status == 4) {
                pendingChapter.setWaitPageRefresh(false);
                onBookDownloadSuccess(pendingChapter.chapterId);
            } else if (status == 3) {
                onBookFeeSuccess(chapter, status);
            } else if (status == 2) {
                pendingChapter.setWaitPageRefresh(false);
                LOG.D("tws", "onBookDownloadFailed  5 ");
                onBookDownloadFailed(pendingChapter.chapterId);
            }
        }
    }

    /**
     * Opens the player for this audio book with request code 8452 and a slide-in animation.
     */
    public void openPlayer() {
        if (viewRef != null && viewRef.get() != null && viewRef.get().isViewAttached()) {
            FragmentActivity activity = viewRef.get().getView().getActivity();
            Intent intent = new Intent(activity, ClubPlayerActivity.class);
            intent.putExtra("reqType", reqType);
            intent.putExtra("albumId", bookId);
            activity.startActivityForResult(intent, 8452);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, 0);
        }
    }

    /**
     * A non-numeric id leaves bookId at -1, which hasValidBookId rejects.
     */
    public void setBookId(String id) {
        try {
            bookId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            LOG.e(e);
            bookId = -1;
        }
    }

    public boolean isReadingMode() {
        return readingMode;
    }

    /**
     * Stops read-along, then after 500 ms asks the presenter to start TTS again and hides the
     * progress.
     */
    public void restartTts() {
        if (viewRef != null && viewRef.get() != null) {
            stopTwsWithMessage(null);
            if (getActivity() instanceof ActivityBase) {
                if (getActivity().getResources() != null) {
                    showProgress(getActivity().getResources().getString(R.string.tts_plg_init_progress));
                }
                Handler handler = ((ActivityBase) getActivity()).getHandler();
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (viewRef != null && viewRef.get() != null) {
                                viewRef.get().startTts();
                                hideProgress();
                            }
                        }
                    }, 500L);
                }
            }
        }
    }

    public void setReqType(int type) {
        reqType = type;
    }

    /**
     * Key format is bookId_chapterId; example: "123_4" stops read-along only when 123 and 4 are
     * the playing ids, and malformed keys are ignored.
     */
    public void onFeeCancelled(String key) {
        if (TextUtils.isEmpty(key)) {
            PluginRely.pauseBookClub();
            return;
        }
        String[] parts = key.split("_");
        if (parts.length >= 2) {
            try {
                int orderBookId = Integer.parseInt(parts[0]);
                int orderChapterId = Integer.parseInt(parts[1]);
                if (bookId == orderBookId && chapterId == orderChapterId) {
                    stopTwsWithMessage(null);
                }
            } catch (Throwable e) {
                // 格式不正确时忽略
            }
        }
    }

    public void onChapterFinished(ChapterBean bean, boolean skip) {
        if (!skip && bean != null && bean.mBookId == bookId && bean.mChapterId == chapterId) {
            ClubFeeHelper.getInstance().resumePendingOrder(bean.mBookId, bean.mChapterId, bean.mType, true);
        }
    }

    /**
     * Only the first result sets chapterListLoaded; a failure offers a retry that reloads the
     * list.
     */
    public synchronized void onChapterListLoadFinish(boolean loaded) {
        if (pendingChapter == null) {
            return;
        }
        if (!this.chapterListLoaded) {
            this.chapterListLoaded = loaded;
            LOG.D(TAG, "onChapterListLoadFinish  isLoadSuccess= " + loaded);
            if (!loaded) {
                showErrorWithRetry(11, "\u7535\u5b50\u4e66\u7ae0\u8282\u5217\u8868\u83b7\u53d6\u5931\u8d25", new Runnable() {
                    @Override
                    public void run() {
                        if (viewRef != null && viewRef.get() != null) {
                            viewRef.get().reloadChapterList();
                        }
                    }
                });
                return;
            }
        }
        // The follow-up jump needs the main thread, so other threads only record the load.
        if (!isMainThread()) {
            return;
        }
        int pendingId = pendingChapter.chapterId;
        if (isPendingEnter() && pendingChapter.isNeedHandleChapterFee() && pendingId != getViewChapterId()) {
            LOG.D(TAG, " onChapterListLoadFinish   onGotoChap " + pendingId);
            gotoChapter(pendingId);
            LOG.D(TAG,
                    "onChapterListLoadFinish  \u7ae0\u8282\u4fe1\u606f\u52a0\u8f7d\u5b8c\u6210    mNeedGotoChapterFeeStatus = "
                            + pendingChapter.needGotoChapterFeeStatus);
            // Fee results stored while the list was loading are resolved now: a stored success
            // with status 3 downloads or exits, and a stored failure with status 2 shows the fee
            // dialog.
            if (pendingChapter.isPendingFeeSuccess()) {
                pendingChapter.clearPending();
                pendingChapter.setNeedHandleChapterFee(false);
                if (layoutCore != null && getChapterFeeStatus(pendingId) == 3) {
                    LOG.D(TAG, " onChapterListLoadFinish   bookNeedFeeAuto " + pendingId);
                    hideProgress();
                    if (isPendingEnter()) {
                        downloadChapter(pendingId);
                    } else {
                        exitWithMessage();
                    }
                    if (pendingChapter != null) {
                        pendingChapter.setNeedHandleBookDownloadResult(false);
                    }
                }
            } else if (pendingChapter.isPendingFeeFailed()) {
                pendingChapter.clearPending();
                pendingChapter.setNeedHandleChapterFee(false);
                int phase = pendingChapter.getPhaseDone();
                LOG.D(TAG, " onChapterListLoadFinish   onGotoChap " + pendingId);
                gotoChapter(pendingId);
                if (layoutCore != null && getChapterFeeStatus(pendingId) == 2) {
                    showFeeDialog(pendingId, phase);
                }
            }
        }
    }

    /**
     * Logs by code, tells the UI, then bookType 2 exits the player while other types stop only
     * when stop is set; a retry dialog is shown whenever a retry is given.
     */
    public void handleError(int code, boolean stop, String message, String retryText, Runnable retry) {
        switch (code) {
            case ErrorCode.INVALID_NET:
                LOG.E(TAG, "TWS INVALID_NET");
                break;
            case ErrorCode.INVALID_BOOK:
                LOG.E(TAG, "TWS INVALID_BOOK");
                break;
            case ErrorCode.NULL_PLAYLIST:
                LOG.E(TAG, "TWS NUll_PLAYLIST");
                break;
            case ErrorCode.NULL_TWS_DATA:
                LOG.E(TAG, "TWS NULL_TWS_DATA");
                break;
            case ErrorCode.NULL_CORE:
                LOG.E(TAG, "TWS NULL_CORE");
                break;
            case ErrorCode.WRONG_TWS_READ_DATA:
                LOG.E(TAG, "TWS WRONG_TWS_READ_DATA");
                break;
            case ErrorCode.WRONG_TWS_AUDIO_DATA:
                LOG.E(TAG, "TWS WRONG_TWS_AUDIO_DATA");
                break;
            case ErrorCode.MEDIA_ERROR:
                LOG.E(TAG, "TWS MEDIA_ERROR");
                break;
            case ErrorCode.PLAY_CANCEL:
                LOG.E(TAG, "TWS PLAY_CANCEL");
                break;
            case ErrorCode.CAN_NOT_FIND_READ_POSITION:
                LOG.E(TAG, "TWS CAN_NOT_FIND_READ_POSITION");
                break;
            case ErrorCode.DOWNLOAD_CHAPTER_FAILED:
                LOG.E(TAG, "TWS DOWNLOAD_CHAPTER_FAILED");
                break;
            default:
                LOG.E(TAG, "TWS error");
                break;
        }
        TtsPlayerListener callback = uiCallback;
        if (callback != null) {
            callback.onError();
        }
        if (bookType == 2) {
            exitPlayer(message, true, true);
        } else if (stop) {
            stopTwsWithMessage(message);
        }
        if (retry != null) {
            showRelationDialog(retryText, retry);
        }
    }

    /**
     * Example: index -1 or 0 reads chapter 1, index 4 reads chapter 5; a miss triggers an audio
     * load and returns null.
     */
    public List<JNITwsJsonData> getChapterJsonData(int index) {
        int chapter = (index < 0 ? 0 : index) + 1;
        LruCache<Integer, List<JNITwsJsonData>> cache = audioCache;
        List<JNITwsJsonData> list = filterByPosition(cache != null ? cache.get(Integer.valueOf(chapter)) : null);
        if (list != null && !list.isEmpty()) {
            LOG.D(TAG, "chapterIndex = " + chapter + " getJNITwsJson..." + list.size());
            return list;
        }
        LOG.D(TAG, "chapterIndex = " + chapter + " getJNITwsJson...null");
        // A miss below readLimitIndex empties the queue and marks it as waiting for content.
        if (chapter < readLimitIndex) {
            TwsContentQueue queue = ttsTaskManager;
            if (queue != null) {
                queue.reset();
                ttsTaskManager.setNeedMoreContent(true);
            }
        }
        loadAudioWhenNeedMore(chapter, fetchingContent);
        return null;
    }

    public void setBookName(String name) {
        bookName = name;
    }

    public void setTtsActive(boolean ttsActive) {
        this.ttsActive = ttsActive;
    }

    /**
     * Orders the whole book, passing chapter id 0, and tells the presenter.
     */
    public void orderWholeBook() {
        showProgress("");
        registerOrderListener();
        ClubFeeHelper.getInstance().enableOrderCheck();
        PluginRely.resumeBookClub(bookId, -1, reqType, true);
        ArrayList<Integer> list = new ArrayList<>();
        list.add(Integer.valueOf(0));
        PluginRely.order(new OrderParam.Builder().setBookId(bookId).setChapterIds(list)
                .setReqType(reqType).setOrderType(0).setSource("detail").setShowDialog(false).setWholeBook(true)
                .setFrom("read").build(), 0, playbackListener);
        if (viewRef != null && viewRef.get() != null) {
            viewRef.get().onWholeBookOrdered();
        }
    }

    /**
     * Only handled while the pending chapter still awaits a fee result; if the chapter list is not
     * loaded and another chapter is shown, the failure is stored for onChapterListLoadFinish.
     */
    public synchronized void onBookFeeFailed(int chapter) {
        if (isDialogShowing()) {
            pendingChapter = null;
            return;
        }
        LOG.D(TAG,
                new StringBuilder().append(" onBookFeeFailed   mNeedHandleBookFeeResult = ")
                        .append(pendingChapter != null && pendingChapter.needHandleBookFeeResult).append("  chapterId=").append(chapter)
                        .append("currentChapterId = ").append(getViewChapterId())
                        .append(" mBookChapHandleInfo.needHandleFeeResult = ")
                        .append(pendingChapter != null ? (Object) Integer.valueOf(pendingChapter.getFeeResultState()) : " -- ").toString());
        if (pendingChapter != null && pendingChapter.chapterId == chapter) {
            if (pendingChapter.isNeedHandleChapterFee()) {
                if (!chapterListLoaded && chapter != getViewChapterId()) {
                    if (viewRef != null && viewRef.get() != null) {
                        viewRef.get().reloadChapterList();
                    }
                    pendingChapter.markPendingFeeFailed();
                    return;
                }
                pendingChapter.setNeedHandleChapterFee(false);
                pendingChapter.setNeedHandleBookDownloadResult(false);
                int phase = pendingChapter.getPhaseDone();
                pendingChapter = null;
                hideProgress();
                LOG.D(TAG, " onBookFeeFailed " + chapter + "    getCurBookChapterFeeStatus() = " + getCurBookChapterFeeStatus2());
                showFeeDialog(chapter, phase);
                stopTwsWithMessage(null);
            }
        }
    }

    /**
     * Stops and remembers the book and chapter that need a DRM purchase, which blocks playTws
     * until cleared.
     */
    public void onAudioDrmNeedBuy(int audioBookId, int audioChapterId) {
        if (bookId == audioBookId && chapterId == audioChapterId) {
            LOG.D(TAG, "onAudioDRMNeedBuy");
            hideProgress();
            ClubFeeHelper.getInstance().disableOrderCheck();
            exitTws();
            drmErrorRange = new IntRange2(audioBookId, audioChapterId);
        }
    }

    /**
     * State 1 shows loading unless the relation dialog is up; playing clears the pause state;
     * state 4 reports a pause only when no pause reason is pending and not in reading mode; state
     * 0 clears the mark and may exit.
     */
    public void onPlayStateChanged(Bundle bundle, int state) {
        LOG.D(TAG, "onPlayStateChanged status = " + state);
        TtsPlayerListener callback = uiCallback;
        if (callback != null) {
            callback.onProgress(state);
        }
        if (state == 1 && !isPlayerLoading()) {
            showProgress("\u6b63\u5728\u52a0\u8f7d\u97f3\u9891...");
        }
        if (isPlaying()) {
            switchingChapter = false;
            pausePendingReason = -1;
            if (playState == 3) {
                hideProgress();
            }
        } else if (state == 4) {
            TtsPlayerListener listener = uiCallback;
            if (listener != null && pausePendingReason == -1 && !readingMode) {
                listener.onPause();
            }
            pausePendingReason = -1;
        } else if (state == 0) {
            core layoutCore = this.layoutCore;
            if (layoutCore != null) {
                layoutCore.clrTTSMark();
            }
            if (stopOnFinish) {
                stopTwsWithMessage(PluginRely.getAppContext().getString(getExitMessageResInternal()));
            }
            hideProgress();
            stopOnFinish = false;
        }
    }

    public void setPresenter(BookBrowserFeePresenter presenter) {
        viewRef = new WeakReference<>(presenter);
    }

    /**
     * Result 11 resumes playback and returns true; any other result for the blocked chapter clears
     * the block and stops outside reading mode.
     */
    public boolean onDrmBuyResult(int audioBookId, int audioChapterId, int result) {
        if (drmErrorRange != null && bookId == audioBookId && chapterId == audioChapterId) {
            if (result == 11) {
                PluginRely.resumeBookClub(audioBookId, audioChapterId, reqType, true);
                return true;
            }
            drmErrorRange = null;
            if (!isReadingMode()) {
                stopTwsWithMessage(null);
            }
        }
        return false;
    }

    public int getPlayState() {
        return playState;
    }

    public void exitAndNotify() {
        exitTws();
        if (viewRef != null && viewRef.get() != null) {
            viewRef.get().onTwsExited();
        }
    }

    public Activity getActivity() {
        if (viewRef != null && viewRef.get() != null && viewRef.get().isViewAttached()) {
            return viewRef.get().getView().getActivity();
        }
        return null;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    /**
     * On a fee page with status 2 or 3 outside a player start and login screen, the fee handling
     * runs instead; otherwise missing timings of this chapter and, when the catalog has more
     * chapters, the next one are preloaded.
     */
    public void loadCurAndNextAudio(int tempChapterId) {
        LOG.D(TAG, "loadCurAndNextCpAudioData");
        int bookState = getCurBookChapterFeeStatus2();
        if (layoutCore.isContainFeeHtmlCur() && (bookState == 2 || bookState == 3) && !isPendingEnter() && !(APP.getCurrActivity() instanceof LoginActivity)) {
            LOG.D(TAG, "loadCurAndNextCpAudioData   bookNeedFeeAuto   *****");
            // 顺序播放到需要付费的章节
            checkNeedFeeChapter(tempChapterId, bookState);
            return;
        }
        if ((audioCache == null || audioCache.get(tempChapterId) == null || audioCache.get(tempChapterId).isEmpty())
                && playStateCallback != null) {
            preloadChapter(tempChapterId);
        }

        if (viewRef != null && viewRef.get() != null && viewRef.get().isViewAttached()) {
            if (layoutCore != null) {
                int nextChapterId = tempChapterId + 1;
                if (layoutCore.getCatalogCount() > viewRef.get().getView().getMaxVisibleChapter()) {
                    if (audioCache == null || audioCache.get(nextChapterId) == null || audioCache.get(nextChapterId).isEmpty()) {
                        preloadChapter(nextChapterId);
                    }
                }
            }
        }
    }

    public String getDiscountDesc() {
        return discountDesc;
    }

    /**
     * 隐藏下载或加载的进度提示
     */
    public void hideProgress() {
        if (getActivity() instanceof ActivityBase) {
            if (((ActivityBase) getActivity()).isDialogProgressShown()) {
                ((ActivityBase) getActivity()).hideProgressDialog(1);
            }
        }
    }

    /**
     * Exits only when a player start is pending or SleepTimerHelper is running; bookType 2 also
     * stops playback with a toast.
     */
    public void onDrmErrorNeedBuy(int chapterId) {
        LOG.D(TAG, "onBookDrmErrorNeedBuy chapterId = " + chapterId);
        if ((isPendingEnter() || SleepTimerHelper.isRunning())) {
            LOG.D(TAG, "onBookDrmErrorNeedBuy   exit ----- ");
            hideProgress();
            if (bookType == 2) {
                String txt = PluginRely.getAppContext().getString(R.string.tws_AI_has_exit);
                exitPlayer(txt, true, true);
            } else {
                stopTwsWithMessage(null);
            }
        }
    }

    /**
     * Unregisters callbacks and receivers, cancels the request, releases the repository and resets
     * flags; unregister failures are logged so release continues.
     */
    public void release() {
        removePlayStateCallbackInternal();
        unregisterOrderActionListener();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(jumpReceiver);
            jumpReceiver = null;
        } catch (Throwable e) {
            LOG.e(e);
        }
        HttpRequest request = httpChannel;
        if (request != null) {
            request.cancel();
        }
        BookDataManager repo = this.dataRepo;
        if (repo != null) {
            repo.release();
        }
        if (playbackListener != null) {
            AudioPlayManager.getInstance().removeListener(playbackListener);
        }
        LruCache<Integer, List<JNITwsJsonData>> cache = audioCache;
        if (cache != null) {
            cache.evictAll();
        }
        positionKey = null;
        speedLevel = -1;
        pausePendingReason = -1;
        enterTwsListener = null;
        openedFromPlayer = false;
        readingMode = false;
        stopOnFinish = false;
        AudioPlayManager.getInstance().setTwsMode(false);
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(exitReceiver);
                exitReceiver = null;
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        readLimitIndex = -1;
    }

    /**
     * True only when the relation controller exists and its dialog is showing.
     */
    public boolean isPlayerLoading() {
        return relationHelper != null && relationHelper.isDialogShowing(getContextInternal());
    }

    /**
     * Ignores empty ids and "0".
     */
    public void updateBookId(final String bookId) {
        if (isValidBookId(bookId)) {
            this.bookIdString = bookId;
            dataRepo.setBookId(bookId);
        }
    }

    public void stopInternal(final String message, final boolean showReplay) {
        exitPlayer(message, showReplay, false);
    }

    public void setPauseReason(int type) {
        pausePendingReason = type;
    }

    public void showErrorWithRetry(int code, String retryText, Runnable retry) {
        handleError(code, false, null, retryText, retry);
    }

    public void exitWithDefaultMessage() {
        stopTwsWithMessage(PluginRely.getAppContext().getString(getExitMessageResInternal()));
    }

    /**
     * Reads the saved ids, with chapter -1 and request type 26 as defaults; a start from the
     * player sets pendingEnterTws, enterFromPlayer and openedFromPlayer.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            bookId = bundle.getInt(Activity_BookBrowser_TXT.KEY_AUDIO_BOOK_ID, -1);
            chapterId = bundle.getInt(Activity_BookBrowser_TXT.KEY_AUDIO_CHAPTER_ID, -1);
            updateBookId(bundle.getString(Activity_BookBrowser_TXT.KEY_BOOK_ID, ""));
            reqType = bundle.getInt(Activity_BookBrowser_TXT.KEY_REQ_TYPE, 26);
            dataRepo.setAudioBookId(String.valueOf(bookId));
            pendingEnterTws = enterFromPlayer = bundle.getBoolean(Activity_BookBrowser_TXT.KEY_FROM_PLAYER);
        }
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("jump_download_fragment");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(jumpReceiver, filter);
        }
        if (enterFromPlayer) {
            openedFromPlayer = true;
        }
    }

    /**
     * Loads text from the jump position, one item backward or up to 100 forward, and starts
     * playback at it; positionKey keeps the jump position if no text comes back.
     */
    public void onGotoTextResult(JNIMessageStrs strs, int direction, int unused) {
        core layoutCore = this.layoutCore;
        if (layoutCore == null) {
            showError(5);
            return;
        }
        String position = positionKey = strs.str1;
        fetchingContent = true;
        JNITwsContent[] contents = layoutCore.getTWSContent(position, direction, direction != LoadDirction.pre.ordinal() ? 100 : 1);
        fetchingContent = false;
        readLimitIndex = -1;
        if (contents != null && contents.length > 0) {
            List<TextSegment> segments = new ArrayList<>();
            for (JNITwsContent content : contents) {
                if (content != null && !TextUtils.isEmpty(content.content)) {
                    TtsParams params = new TtsParams(content.posStart, content.posEnd);
                    segments.add(new TextSegment(params, content.content, content.audioBid,
                            content.audioChapId, content.startTime, content.endTime, content.paraId));
                }
            }
            if (segments.isEmpty()) {
                return;
            }
            positionKey = null;
            LOG.E(TAG, "ongoto twsContentList.size()" + segments.size());
            ttsTaskManager.resetCursor();
            ttsTaskManager.addContents(segments);
            playAtPosition(segments);
        }
    }

    public void clearTtsMark() {
        core layoutCore = this.layoutCore;
        if (layoutCore != null) {
            layoutCore.clrTTSMark();
        }
    }

    public void pause(boolean stopTts) {
        pauseTws(stopTts, -1);
    }

    /**
     * Records the chapter as pending with flag true and phase 0, then opens it on the UI thread.
     */
    public void downloadChapter(final int chapter) {
        if (viewRef != null && viewRef.get() != null && viewRef.get().isViewAttached()) {
            pendingChapter = new TwsState(chapter, true);
            pendingChapter.setPhaseDone(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewRef.get().openChapter(chapter, false);
                }
            });
        }
    }

    /**
     * Loads read data without a callback and tells the queue which audio chapter plays.
     */
    public void onPlayTaskerLoaded() {
        fetchBookInfo(bookId, chapterId, null);
        ttsTaskManager.setAudioChapterId(chapterId);
    }

    /**
     * Key format is bookId_chapterId; a key that does not parse, or an empty key, pauses external
     * playback.
     */
    public void onFeeSuccess(String key) {
        if (!TextUtils.isEmpty(key)) {
            String[] parts = key.split("_");
            if (parts.length >= 2) {
                try {
                    onAudioBuySuccess(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } catch (Throwable e) {
                    onFeeCancelled(null);
                }
            }
        } else {
            onFeeCancelled(null);
        }
    }

    public synchronized void onBuyCanceled(int chapter) {
        if (pendingChapter != null && pendingChapter.isNeedHandleFeeResult() && pendingChapter.chapterId == chapter) {
            pendingChapter = null;
            hideProgress();
            stopTwsWithMessage(null);
        }
    }

    /**
     * Clamps speed to 0.75–2.0; example: 0.75 gives 1, 1.0 gives 50, 1.5 gives 75, 2.0 gives 100.
     */
    public int getSpeedLevel() {
        float speed = PluginRely.getSpeed();
        if (speed < 0.75F) {
            speed = 0.75F;
        }
        if (speed > 2.0F) {
            speed = 2.0F;
        }
        return speed <= 1.0F ? Math.round((speed - 0.75F) * 4.0F * 49.0F + 1.0F)
                : Math.round((speed - 1.0F) * 50.0F + 50.0F);
    }

    public boolean isFeeDialogShowing() {
        Activity activity = getActivity();
        return activity instanceof ActivityBase && ((ActivityBase) activity).isShowDialog() && ensureRelationHelper().isBookState();
    }

    public boolean isWholeFree() {
        return wholeFree == 1;
    }

    /**
     * Only the pending chapter's flag changes.
     */
    public synchronized void setAutoBuy(int chapter, boolean autoBuy) {
        if (pendingChapter != null && chapter == pendingChapter.chapterId) {
            pendingChapter.setAutoBuy(autoBuy);
        }
    }

    /**
     * Type 1 falls back to the reader chapter and clears the audio flag; other types fall back to
     * the audio chapter and mark a pending audio start.
     */
    public void startPlayback(int chapter, int type, boolean autoPlay) {
        if (type == 1) {
            if (chapter <= 0) {
                chapter = currentChapterId;
            }
            audioPlayPending = false;
        } else {
            audioPlayPending = true;
            this.autoPlayOnResume = autoPlay;
            if (chapter <= 0) {
                chapter = chapterId;
            }
        }
        enterTws(chapter, type);
    }

    public void exitOnMediaExit() {
        stopTwsWithMessage(PluginRely.getAppContext().getString(getExitMessageResInternal()));
    }

    /**
     * Registered at most once until removePlayStateCallbackInternal clears the field.
     */
    public void registerPlayStateCallback() {
        if (playStateCallback == null) {
            PluginRely.addPlayStateCallback((PluginRely.OnPlayStateChangedListener) (playStateCallback = new PlayStateListener()));
        }
    }

    public int getChapterIdValue() {
        return chapterId;
    }

    /**
     * Success downloads the pending chapter; failure drops it and stops.
     */
    public synchronized void onBuyResult(boolean success) {
        if (pendingChapter != null && pendingChapter.isNeedHandleFeeResult()) {
            hideProgress();
            pendingChapter.setBuyHandling(false);
            if (success) {
                downloadChapter(pendingChapter.chapterId);
            } else {
                pendingChapter = null;
                stopTwsWithMessage(null);
            }
        }
    }

    public boolean isAssetOwned() {
        return assetStatus == 3;
    }

    public boolean isPlaying() {
        int state = playState;
        return state == 3 || state == 1 || state == 2;
    }

    /**
     * Type 1 with no chapter starts at chapter 1.
     */
    private int normalizeChapter(int chapter, int type) {
        if (type == 1 && chapter <= 0) {
            return 1;
        }
        return chapter;
    }

    /**
     * Levels are clamped to 1–100; example: 1 gives 0.75, 50 gives 1.0, 75 gives 1.5, 100 gives
     * 2.0.
     */
    private float toSpeed(int level, boolean clamp) {
        if (level > 99) {
            level = 100;
        }
        if (level < 1) {
            level = 1;
        }
        return level <= 50 ? (level - 1) * 0.25F / 49.0F + 0.75F : (level - 50) * 1.0F / 50.0F + 1.0F;
    }

    private void onPlayCanceled(int audioBookId, int audioChapterId) {}

    public void onStart() {}

    public void onStop() {}

    /**
     * CHANGE_MODE skips the UI's onStop during exit.
     */
    public enum ExitCode {
        NORMAL,
        ERROR,
        CHANGE_MODE
    }

    /**
     * Codes logged by handleError and passed to showError and the retry dialogs.
     */
    public static class ErrorCode {
        public static final int NULL_PLAYLIST = 3;
        public static final int PLAY_CANCEL = 9;
        public static final int MEDIA_ERROR = 8;
        public static final int CAN_NOT_FIND_READ_POSITION = 10;
        public static final int WRONG_TWS_READ_DATA = 6;
        public static final int INVALID_NET = 1;
        public static final int WRONG_TWS_AUDIO_DATA = 7;
        public static final int DOWNLOAD_CHAPTER_FAILED = 11;
        public static final int INVALID_BOOK = 2;
        public static final int NULL_TWS_DATA = 4;
        public static final int NULL_CORE = 5;
    }

    /**
     * Only success is handled: an order including the playing chapter, while the relation dialog
     * is in state 1, dismisses it and resumes as a purchase.
     */
    public class OrderActionListener implements ActionCallback<OrderResult> {

        @Override
        public void onActionSuccess(OrderResult result) {
            if (result != null) {
                int resultBookId = result.bookId;
                if (bookId > 0 && resultBookId == bookId) {
                    List chapterIds = result.chapterIds;
                    if (chapterIds != null && !chapterIds.isEmpty()) {
                        for (int i = 0; i < chapterIds.size(); i++) {
                            if (((Integer) chapterIds.get(i)).intValue() == chapterId
                                    && relationHelper != null
                                    && relationHelper.isDialogShowing(getContextInternal())
                                    && relationHelper.getDialogState() == 1) {
                                relationHelper.dismissDialog(getContextInternal());
                                onAudioBuySuccess(bookId, chapterId);
                                return;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onActionCancel(OrderResult result) {}

        @Override
        public void onActionFailed(OrderResult result) {}
    }

    /**
     * Player callbacks; most act only for this audio book and while SleepTimerHelper is running.
     */
    public class PlayStateListener implements PluginRely.OnPlayStateChangedListener {

        @Override
        public void cancel(int audioBookId, int audioChapterId) {
            if (!SleepTimerHelper.isRunning()) {
                return;
            }
            if (audioBookId > 0 && audioBookId == bookId) {
                onPlayCanceled(audioBookId, audioChapterId);
            }
            if (getActivity() != null) {
                hideProgress();
            }
        }

        /**
         * Takes the player's current ids and type from the bundle, then loads matching read data.
         */
        @Override
        public void loadPlayTaskerFinish(Bundle bundle) {
            if (bundle != null) {
                bookId = bundle.getInt("mBookId");
                chapterId = bundle.getInt("mChapterId");
                reqType = bundle.getInt("mType");
                chapterName = bundle.getString("mChapterName");
                onPlayTaskerLoaded();
            }
        }

        /**
         * Network errors count toward the retry limit and offer a retry; any other error shows a
         * toast and stops.
         */
        @Override
        public void onMediaError(int audioBookId, int audioChapterId, Exception e) {
            if (!SleepTimerHelper.isRunning()) {
                return;
            }
            if (getActivity() != null) {
                hideProgress();
            }
            chapterListLoading = false;
            if (audioBookId > 0 && audioBookId == bookId) {
                if (e instanceof NetworkErrorException) {
                    recordRetry(audioChapterId, 0, 1);
                    if (shouldRetryNetworkInternal(audioChapterId, 0, 1)) {
                        stopTwsWithMessage(null);
                        return;
                    }
                    showErrorWithRetry(1,
                            "\u97f3\u9891\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5",
                            new RetryRelationTask(audioChapterId, 0, true, TWSManager.this));
                } else {
                    PluginRely.showToast("\u97f3\u9891\u64ad\u653e\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    stopTwsWithMessage(null);
                }
            }
        }

        /**
         * playPosition is stored for this book even while switching; queue updates run on the UI
         * thread only while not switching.
         */
        @Override
        public void onPlayPositionChanged(final Bundle bundle, int position) {
            if (bundle != null) {
                if (bundle.getInt("mBookId") != bookId) {
                    return;
                }
                playPosition = bundle.getInt("mPosition");
                if (SleepTimerHelper.isRunning() && !switchingChapter) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPlayProgressInternal(bundle.getInt("mPosition"), bundle.getInt("mDuration"));
                        }
                    });
                }
            }
        }

        /**
         * playState changes only for this audio book; state 3 updates the recommend flag for any
         * book.
         */
        @Override
        public void onPlayerStateChanged(Bundle bundle, int state) {
            if (bundle != null) {
                if (bookId > 0 && bundle.getInt("mBookId") == bookId) {
                    playState = state;
                    TWSManager.this.onPlayStateChanged(bundle, state);
                }
                if (state == 3) {
                    updateAiRecommendFlag();
                }
            }
        }

        @Override
        public void loadFeeTasker(Bundle bundle) {}

        @Override
        public void loadPlayTasker(int audioBookId, int audioChapterId) {}

        @Override
        public void onBufferingProgressChanged(Bundle bundle, int progress) {}

        @Override
        public void onMediaParepared(Bundle bundle, int state) {}
    }

    // ---- The names the reader, the TTS panel and the player callbacks call ----

    public void startTwsPlayback(int chapter, int type) {
        // Starts read-along with automatic play once the player is ready.
        startPlayback(chapter, type, true);
    }

    /** The book's chapter list is loaded (or failed to load). */
    public void onBookDataInit(boolean loaded) {
        onChapterListLoadFinish(loaded);
    }

    public void setChapterFeeFlag(int chapterId, boolean loadRightNow) {
        setChapterDownloadFlag(chapterId, loadRightNow);
    }

    public void onBookDownloadStart(int chapter) {
        if (downloadingChapterIds != null && !downloadingChapterIds.contains(chapter)) {
            downloadingChapterIds.add(chapter);
        }
    }

    /** The reader moved to another chapter (one-based) while TWS reads. */
    public void onChapterChange(int chapter, boolean fromUser) {
        // Audio for the new chapter is loaded only while playing.
        setCurrentChapterId(chapter);
        if (isPlaying()) {
            loadCurAndNextAudio(chapter);
        }
    }

    public void onChapterPackUpdated(int chapter) {
        onBookChapterPageRefreshed(chapter);
    }

    public void onPreloadResult(int chapter) {
        onBookChapterPageRefreshed(chapter);
    }

    public void onOrderResult(ReadOrder order) {
        onReadOrderSuccess(order);
    }

    /**
     * Forwards the download retry outcome to the pending fee handling.
     */
    public void onRetryChapter(boolean success) {
        onBuyResult(success);
    }

    public void onChapterDownloadCancelled(int chapter) {
        onBuyCanceled(chapter);
    }

    public void onSettingsResult() {
        restartTts();
    }

    public boolean isWorking() {
        return isTtsActive();
    }

    public boolean isBookPaid() {
        return isAssetOwned();
    }

    public boolean isWaitingForFee() {
        return isFeeDialogShowing();
    }

    /** Playing goes on after a screen over the reader closed. */
    public void resume() {
        playTws();
    }

    public void playCurrent() {
        playTws();
    }

    /** The chapter list is asked for again, since fees may have changed. */
    public void refresh() {
        requestChapterList();
    }

    public void pausePlaybackFlag(boolean stopTts) {
        pause(stopTts);
    }

    /**
     * Pauses through pauseTws with the given reason and TTS flag.
     */
    public void play(boolean stopTts, int reason) {
        pauseTws(stopTts, reason);
    }

    /** Where reading starts, as a position of the layout core. */
    public void setStartPosition(String position) {
        positionKey = position;
    }

    public void setVoiceType(int type) {
        setBookType(type);
    }

    public void setVoiceMode(int mode) {
        setReqType(mode);
    }

    /** The real-person voice chosen for this book (its id and shown name). */
    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    public void orderAndRefresh() {
        // Pauses without stopping TTS.
        pause(false);
    }

    public void notifyBookInfo() {
        // Restarts playback from queued text through playTws.
        resume();
    }

    public void handleBack() {
        exitTws();
    }

    public void exitFromView() {
        closeAndExit();
    }

    public void setPlaying(boolean playing) {
        setTtsActive(playing);
    }

    public void switchToMachine() {
        restartTts();
    }

    public void backToAudio() {
        playByListenType();
    }

    public void openClubPlayer() {
        openPlayer();
    }

    public void retryBuyChapter(int chapter) {
        checkNeedFeeChapter(chapter, getChapterFeeStatus(chapter));
    }

    public void retryOrder() {
        orderCurrentChapter();
    }

    public void playFreeChapter() {
        playByListenType();
    }

    public void onBookChapterChanged(ChapterBean chapter, boolean exit) {
        onAudioFeeRequired(chapter, exit);
    }

    public void onSeekResult(ChapterBean chapter) {
        onSeek(chapter);
    }

    public void onChapterSelected(ChapterBean chapter) {
        onChapterReset(chapter);
    }

    public void onPlayOrderResult(DownloadTask2 order) {
        orderCurrentChapter();
    }

    public void clearListeners() {
        stopOnMainThread();
    }

    public void resumeAt(int audioBookId, int audioChapterId) {
        onAudioBuySuccess(audioBookId, audioChapterId);
    }

    public void retryPlay() {
        restartTts();
    }

    public void resetPlaybackHooks() {
        resetUiCallback();
    }

    public void onActivityExitRequest() {
        exitOnMediaExit();
    }

    public void setPlayStatus(int status) {
        // onPlayStateChanged does not read the bundle, so null is passed.
        onPlayStateChanged(null, status);
    }

    /** Loads the chapter list again after a failed load. */
    public static void loadChapterList(TWSManager manager, int bookId, String chapterId) {
        // Static entry for the chapter list listener to retry the load.
        manager.loadChapterList(bookId, chapterId);
    }
}
