package app.listen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.iReader.voice.media.PlayerState;
import com.torbedor.net.HttpChannel;

import app.util2.JsonUtils;
import app.voice.download.DownloadMigrator;
import audio.fee.ClubFeeHelper;
import audio.fee.DownloadTask2;
import audio.fee.UrlParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the chapters of audio books (type 26) and albums (type 27) through AudioPlayer: a chapter
 * with a downloaded file and a stored token plays at once; any other goes through the fee query of
 * ClubFeeHelper first, which gives its address and token or sends the user to order it. Keeps the
 * play list, tells its PlayerEventListeners (notification, listening time) and the order listener
 * of the playing screen what happens, and moves on to the next chapter unless the sleep timer or a
 * stop chapter says otherwise.
 */
public class AudioPlayManager {

    public static final String TAG = "AudioPlayManager";

    /** Message of the manager's handler: the token request for the chapter was refused. */
    public static final int MSG_TOKEN_INVALID = 412;

    /** The fee query type of playing a chapter. */
    public static final int FEE_TYPE_PLAY = DownloadTask2.TYPE_PLAY_LOCAL;

    private static final String KEY_LAST_BOOK = "audio_last_play_book_";

    public static AudioPlayManager instance;

    /** The player; the chapter it plays is currentChapter. */
    public final Player player;
    public ChapterBean currentChapter;
    /** A book and chapter after which playback stops (set from the sleep settings); 0 for none. */
    public int pendingBookId;
    public int pendingChapterId;
    /** Ask before playing over a mobile network. */
    public boolean noWifiDialogShown = true;

    public Handler handler;
    public ArrayList<ChapterBean> chapters = new ArrayList<>();
    public String bookName;
    public CopyOnWriteArrayList<PlayerEventListener> listeners = new CopyOnWriteArrayList<>();
    public ChapterOrderListener orderListener;
    public ListenDurationReporter durationReporter;
    /** Playing along with the reader (listen-and-read). */
    public boolean twsMode;
    /** The player state: PlayerState, or LoadingPlayerState.LOADING while the fee query runs. */
    public int state = PlayerState.STOP;
    /** 1 while the chapter plays from the network, 0 from a file. */
    public int audioType;
    public boolean userStopped = true;
    public boolean mobileAccepted;
    public String vipCode;
    public String tokenType;
    public int quality;
    /** Token requests under way, by key "bookId_chapterId_play". */
    public HashSet<String> pendingTokens = new HashSet<>();
    /** Fee statuses of chapters known to be playable, by "bookId_chapterId". */
    public HashMap<String, Integer> playableChapters = new HashMap<>();

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    public AudioPlayManager() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TOKEN_INVALID) {
                    onTokenRefused(msg.arg1, msg.arg2, msg.getData());
                }
            }
        };
        player = new Player();
        durationReporter = new ListenDurationReporter();
        addListener(durationReporter);
        addListener(new PlaybackUiListener());
    }

    // ---- accessors the playback callbacks use ----

    public static Handler getHandler(AudioPlayManager manager) {
        return manager.handler;
    }

    public static int getBookId(AudioPlayManager manager) {
        return manager.currentChapter == null ? 0 : manager.currentChapter.mBookId;
    }

    public static int getChapterId(AudioPlayManager manager) {
        return manager.currentChapter == null ? 0 : manager.currentChapter.mChapterId;
    }

    /**
     * The chapter type (26 book, 27 album) the stored files of the current chapter belong to.
     */
    public static int getPlayerType(AudioPlayManager manager) {
        return manager.currentChapter == null ? 26 : manager.currentChapter.mType;
    }

    public static String getVipCode(AudioPlayManager manager) {
        return manager.vipCode;
    }

    public static void setVipCode(AudioPlayManager manager, String vipCode) {
        manager.vipCode = vipCode;
    }

    public static String getTokenType(AudioPlayManager manager) {
        return manager.tokenType;
    }

    public static void setTokenType(AudioPlayManager manager, String tokenType) {
        manager.tokenType = tokenType;
    }

    public static void setQuality(AudioPlayManager manager, int quality) {
        manager.quality = quality;
    }

    public static boolean isUserStopped(AudioPlayManager manager) {
        return manager.userStopped;
    }

    public static void clearPendingToken(AudioPlayManager manager, String key) {
        synchronized (manager.pendingTokens) {
            manager.pendingTokens.remove(key);
        }
    }

    /**
     * Whether the current chapter still has to be bought: the fee query has not found it
     * playable.
     */
    public static boolean checkFeeRequired(AudioPlayManager manager) {
        ChapterBean chapter = manager.currentChapter;
        return chapter != null && chapter.isFree != 1
                && !manager.playableChapters.containsKey(chapterKey(chapter.mBookId, chapter.mChapterId));
    }

    /**
     * The fee query found the chapter playable (bought, free or VIP), with this status.
     */
    public static void recordPlayedChapter(AudioPlayManager manager, int bookId, int chapterId, int status) {
        manager.playableChapters.put(chapterKey(bookId, chapterId), status);
    }

    /**
     * Plays the current chapter again, from where it is (its token has just been renewed).
     */
    public static void retryPlayback(AudioPlayManager manager) {
        ChapterBean chapter = manager.currentChapter;
        if (chapter != null && !manager.userStopped) {
            manager.playChapter(chapter, chapter.percent);
        }
    }

    /**
     * Stops the chapter if it is the current one; listeners hear that it was cancelled.
     */
    public static void resetPlaybackStatic(AudioPlayManager manager, int bookId, int chapterId) {
        ChapterBean chapter = manager.currentChapter;
        if (chapter == null || chapter.mBookId != bookId || chapter.mChapterId != chapterId) {
            return;
        }
        // The player reports the stop (state 0) itself.
        manager.player.stop();
        for (PlayerEventListener listener : manager.listeners) {
            listener.cancel(bookId, chapterId);
        }
    }

    public static void reportPlayError(AudioPlayManager manager, int bookId, int chapterId, Exception error) {
        manager.setState(PlayerState.STOP);
        for (PlayerEventListener listener : manager.listeners) {
            listener.onMediaError(bookId, chapterId, error);
        }
        if (manager.orderListener != null) {
            manager.orderListener.onPlayStop();
        }
    }

    /**
     * The fee query sends the user to order the chapter.
     */
    public static void notifyChapterPlayingStatic(AudioPlayManager manager, DownloadTask2 task, ChapterBean chapter) {
        manager.setState(PlayerState.STOP);
        if (manager.orderListener != null) {
            manager.orderListener.onOrderRequired(task, chapter);
        }
    }

    /**
     * The fee query needs the user to log in first.
     */
    public static void dispatchChapter(AudioPlayManager manager, DownloadTask2 task, ChapterBean chapter) {
        manager.setState(PlayerState.STOP);
        if (manager.orderListener != null) {
            manager.orderListener.onLoginRequired(task, chapter);
        }
    }

    /**
     * The login the fee query asked for has finished: the chapter is queried again, unless
     * another one plays by now or the user stopped.
     */
    public static void handleLoginFinish(AudioPlayManager manager, DownloadTask2 task, ChapterBean chapter) {
        ChapterBean current = manager.currentChapter;
        if (chapter == null || current == null || current.mBookId != chapter.mBookId
                || current.mChapterId != chapter.mChapterId || manager.userStopped) {
            return;
        }
        manager.playChapter(chapter, chapter.percent);
    }

    private static String chapterKey(int bookId, int chapterId) {
        return bookId + "_" + chapterId;
    }

    // ---- listeners ----

    public void addListener(PlayerEventListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        ArrayList<PlayerEventListener> sorted = new ArrayList<>(listeners);
        sorted.add(listener);
        Collections.sort(sorted, new WeightComparator<PlayerEventListener>());
        listeners = new CopyOnWriteArrayList<>(sorted);
    }

    public void removeListener(PlayerEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The order listener of the playing screen: told when a chapter has to be ordered, when the
     * user has to log in, and when playback stops.
     */
    public void setListener(ChapterOrderListener listener) {
        orderListener = listener;
    }

    public ChapterOrderListener getListener() {
        return orderListener;
    }

    public void removeListener(ChapterOrderListener listener) {
        if (orderListener == listener) {
            orderListener = null;
        }
    }

    public void notifyFeeTaskLoaded(ChapterBean chapter) {
        for (PlayerEventListener listener : listeners) {
            listener.loadFeeTaskerFinish(chapter);
        }
    }

    // ---- state ----

    public int getState() {
        return state;
    }

    public int getPlayState() {
        return state;
    }

    /**
     * The player state when the chapter playing is of this book, else stopped.
     */
    public int getPlayStateForBook(int bookId) {
        return currentChapter != null && currentChapter.mBookId == bookId ? state : PlayerState.STOP;
    }

    public int getPlayStateOf(int bookId, int chapterId) {
        return currentChapter != null && currentChapter.mBookId == bookId && currentChapter.mChapterId == chapterId
                ? state : PlayerState.STOP;
    }

    public int getAudioType() {
        return audioType;
    }

    public ChapterBean getCurrentChapter() {
        return currentChapter;
    }

    public void setTwsMode(boolean twsMode) {
        this.twsMode = twsMode;
    }

    public boolean isTwsMode() {
        return twsMode;
    }

    public float getSpeed() {
        return player.audioPlayer.speed;
    }

    public void setSpeed(float speed) {
        player.audioPlayer.setSpeed(speed);
    }

    /**
     * Minutes a paused player keeps its stream before letting it go.
     */
    public void setPauseDelay(int minutes) {
        player.audioPlayer.setPauseDelay(minutes);
    }

    /**
     * Seconds listened since the listening time was last saved.
     */
    public long getPlayTimeElapsed() {
        return durationReporter.getReadDurationSeconds();
    }

    /**
     * Saves the listening time so far and goes on counting from now.
     */
    public void stopTimeTracking() {
        durationReporter.restartReadDuration();
    }

    private void setState(int newState) {
        state = newState;
        if (newState == PlayerState.PLAYING) {
            userStopped = false;
        }
        String name = bookName;
        if (currentChapter != null && !TextUtils.isEmpty(currentChapter.mBookName)) {
            name = currentChapter.mBookName;
        }
        for (PlayerEventListener listener : listeners) {
            listener.onPlayerStateChanged(currentChapter, name, newState);
        }
        if (orderListener != null) {
            orderListener.onStatusChanged(newState);
        }
    }

    // ---- play list ----

    public void setChapters(List<ChapterBean> list, String bookName) {
        chapters = list == null ? new ArrayList<ChapterBean>() : new ArrayList<>(list);
        this.bookName = bookName;
    }

    public List<ChapterBean> getChapters() {
        return chapters;
    }

    /**
     * Empties the play list when it is the list of this book (its chapters are gone).
     */
    public void clearChaptersIfBook(int type, int bookId) {
        if (!chapters.isEmpty() && chapters.get(0).mType == type && chapters.get(0).mBookId == bookId) {
            chapters = new ArrayList<>();
        }
    }

    /**
     * The chapter of the book where listening stopped: the one playing, or the one saved for the
     * book; null when there is none.
     */
    public ChapterBean getChapter(int bookId) {
        if (currentChapter != null && currentChapter.mBookId == bookId) {
            return currentChapter;
        }
        ChapterBean chapter = loadSavedChapter(26, bookId);
        return chapter != null ? chapter : loadSavedChapter(27, bookId);
    }

    /**
     * The chapter listened to last among books of this type (26 books, 27 albums).
     */
    public ChapterBean loadLastChapter(int type) {
        if (currentChapter != null && currentChapter.mType == type) {
            return currentChapter;
        }
        int bookId = SPHelper.getInstance().getInt(KEY_LAST_BOOK + type, 0);
        return bookId == 0 ? null : loadSavedChapter(type, bookId);
    }

    private ChapterBean loadSavedChapter(int type, int bookId) {
        try {
            String path = DownloadMigrator.getInstance().getPathManager(type).getBookChaptersPath(String.valueOf(bookId));
            if (!FILE.isExist(path)) {
                return null;
            }
            return JsonUtils.parseObject(FILE.read(path), ChapterBean.class);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    private int indexOfCurrent() {
        if (currentChapter == null) {
            return -1;
        }
        for (int i = 0; i < chapters.size(); i++) {
            ChapterBean chapter = chapters.get(i);
            if (chapter.mBookId == currentChapter.mBookId && chapter.mChapterId == currentChapter.mChapterId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plays the chapter after the current one in the play list; returns its id, or -1 when there
     * is none.
     */
    public int playNextChapter() {
        int index = indexOfCurrent();
        if (index < 0 || index + 1 >= chapters.size()) {
            return -1;
        }
        ChapterBean next = chapters.get(index + 1);
        playChapter(next, 0);
        return next.mChapterId;
    }

    public int playPrevChapter() {
        int index = indexOfCurrent();
        if (index <= 0) {
            return -1;
        }
        ChapterBean prev = chapters.get(index - 1);
        playChapter(prev, 0);
        return prev.mChapterId;
    }

    // ---- playing ----

    /**
     * Plays the chapter from its saved position (percent).
     */
    public void playChapterNow(ChapterBean chapter) {
        if (chapter == null) {
            return;
        }
        playChapter(chapter, chapter.percent);
    }

    /**
     * The current chapter moves to the chapter's position; another chapter is played.
     */
    public void playOrSeek(ChapterBean chapter) {
        if (chapter == null) {
            return;
        }
        if (currentChapter != null && currentChapter.mBookId == chapter.mBookId
                && currentChapter.mChapterId == chapter.mChapterId
                && (state == PlayerState.PLAYING || state == PlayerState.PAUSE)) {
            if (chapter.seekBy >= 0) {
                player.audioPlayer.seekBy(chapter.seekBy);
            } else {
                currentChapter.percent = chapter.percent;
                player.audioPlayer.seekTo(chapter.percent);
            }
            return;
        }
        playChapterNow(chapter);
    }

    /**
     * After an order of the album: the current chapter of it is played again, now paid.
     * Returns whether it was.
     */
    public boolean replayIfCurrent(int albumId) {
        ChapterBean chapter = currentChapter;
        if (chapter == null || chapter.mBookId != albumId) {
            return false;
        }
        playChapter(chapter, chapter.percent);
        return true;
    }

    /**
     * Plays an audio file or address that belongs to no chapter; isPlayNow stops what plays at
     * once, else it winds down while this one starts.
     */
    public void playUrl(String url, boolean isPlayNow) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        player.playOther(url, isPlayNow);
    }

    /**
     * Stops the audio that playUrl started, if it still plays.
     */
    public void stopIfPlaying() {
        if (player.playingOther) {
            player.stop();
        }
    }

    /**
     * Plays the spoken guide of this type (1: the free part is over, 4: the chapter has to be
     * bought).
     */
    public void playGuide(int type, boolean stopOld) {
        player.playGuide(type, stopOld);
    }

    public void pause() {
        player.audioPlayer.pause();
    }

    public void stop() {
        userStopped = true;
        // The player reports the stop (state 0) itself.
        player.stop();
        if (orderListener != null) {
            orderListener.onPlayStop();
        }
    }

    /**
     * Another player (read aloud) takes the audio and the media buttons: this one stops.
     */
    public void clearMediaButtonReceiver() {
        if (state != PlayerState.STOP) {
            stop();
        }
    }

    /**
     * Plays the chapter from percent: at once from its file when a token for it is stored, else
     * after the fee query gives its address and token (or sends the user to order it).
     */
    public void playChapter(final ChapterBean chapter, final float percent) {
        // What played before goes quiet now, so its position is not taken for the new chapter's.
        if (state == PlayerState.PLAYING || state == PlayerState.PAUSE) {
            player.audioPlayer.stopQuietly();
        }
        currentChapter = chapter;
        chapter.percent = percent;
        userStopped = false;
        SPHelper.getInstance().setInt(KEY_LAST_BOOK + chapter.mType, chapter.mBookId);
        for (PlayerEventListener listener : listeners) {
            listener.loadPlayTasker(chapter.mBookId, chapter.mChapterId);
        }
        String file = chapterFile(chapter);
        if (FILE.isExist(file)) {
            AlbumAssetBean asset = null;
            try {
                asset = DownloadMigrator.getInstance().getFileManager(chapter.mType)
                        .getAlbumAsset(chapter.mBookId, chapter.mChapterId);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (asset != null && !TextUtils.isEmpty(asset.mToken)) {
                chapter.mFilePath = file;
                chapter.mToken = asset.mToken;
                tokenType = asset.mTokenType;
                audioType = 0;
                player.playUrl(file, asset.mToken, percent);
                notifyPlayLoaded(chapter);
                return;
            }
            // The file is there but its token is not: only the token is asked for.
            chapter.mFilePath = file;
            requestToken(chapter);
            return;
        }
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.online_net_error_tip);
            reportPlayError(this, chapter.mBookId, chapter.mChapterId,
                    new DrmException(APP.getString(R.string.online_net_error_tip), null));
            return;
        }
        // Wi-Fi is type 3; any other network asks first, once, when the caller wants it.
        if (Device.getNetType() != DeviceInfor.NET_TYPE_WIFI && noWifiDialogShown && !mobileAccepted) {
            APP.showDialog("", APP.getString(R.string.warn_network_not_wifi), new IDefaultFooterListener() {
                @Override
                public void onEvent(int event, Object data) {
                    // EVENT_RIGHT: the confirm button.
                    if (event == AlertDialogController.EVENT_RIGHT) {
                        mobileAccepted = true;
                        playChapter(chapter, percent);
                    }
                }
            }, null);
            return;
        }
        queryFee(chapter, percent);
    }

    private String chapterFile(ChapterBean chapter) {
        if (!TextUtils.isEmpty(chapter.mFilePath)) {
            return chapter.mFilePath;
        }
        try {
            return DownloadMigrator.getInstance().getPathManager(chapter.mType)
                    .getChapterFilePath(String.valueOf(chapter.mBookId), chapter.mChapterId);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * The fee query for playing the chapter; ChapterFeeListener plays it once its address and token
     * are given.
     */
    private void queryFee(ChapterBean chapter, float percent) {
        audioType = 1;
        setState(LoadingPlayerState.LOADING);
        for (PlayerEventListener listener : listeners) {
            listener.loadFeeTasker(chapter);
        }
        ClubFeeHelper.getInstance().requestSingleOrder(chapter.mType, chapter.mBookId, chapter.mChapterId, null,
                FEE_TYPE_PLAY, 0, new ChapterFeeListener(this, chapter, FEE_TYPE_PLAY, percent));
    }

    /**
     * Asks the server for the token of a chapter whose file is stored; TokenRequestCallback saves
     * it and plays the chapter again.
     */
    private void requestToken(ChapterBean chapter) {
        String key = chapter.mBookId + "_" + chapter.mChapterId + "_" + DownloadTask2.LABEL_PLAY;
        synchronized (pendingTokens) {
            if (!pendingTokens.add(key)) {
                return;
            }
        }
        setState(LoadingPlayerState.LOADING);
        String url = URL.appendURLParam(URL.URL_VOICE_BATCH_FEE) + "&reqType=" + chapter.mType + "&id="
                + chapter.mBookId + "&action=" + key + "&fromType=single&plug=" + PluginManager.getBookStoreVersion();
        String params = UrlParams.buildSingleChapterParams(chapter.mType, chapter.mBookId, chapter.mChapterId, quality);
        HttpChannel channel = new HttpChannel();
        channel.setListener(new TokenRequestCallback(this, key, quality));
        channel.postBytes(url, params.getBytes());
    }

    /**
     * The token request was refused: listening stops, the screen's order listener hears of it
     * (to log in or order), and the reason is shown.
     */
    private void onTokenRefused(int bookId, int chapterId, Bundle data) {
        ChapterBean chapter = currentChapter;
        if (chapter == null || chapter.mBookId != bookId || chapter.mChapterId != chapterId) {
            return;
        }
        String message = data == null ? null : data.getString("KEY_TOKEN_INVALID_MSG");
        boolean needLogin = data != null && data.getBoolean("KEY_TOKEN_UN_LOGIN");
        player.stop();
        if (orderListener != null) {
            if (needLogin) {
                orderListener.onLoginRequired(null, chapter);
            } else {
                orderListener.onChapterLocked(chapter);
            }
        }
        if (!TextUtils.isEmpty(message)) {
            APP.showToast(message);
        }
        reportPlayError(this, bookId, chapterId, new DrmException(message, null));
    }

    private void notifyPlayLoaded(ChapterBean chapter) {
        for (PlayerEventListener listener : listeners) {
            listener.loadPlayTaskerFinish(chapter, chapter.mToken);
        }
        if (orderListener != null) {
            orderListener.onChapterReady(chapter);
        }
    }

    /**
     * The chapter played to its end: the sleep timer set to the chapter's end, or a stop chapter
     * reached, ends listening; else the next chapter of the play list follows.
     */
    private void onChapterCompleted() {
        ChapterBean chapter = currentChapter;
        if (chapter == null) {
            return;
        }
        chapter.percent = 1f;
        for (PlayerEventListener listener : listeners) {
            listener.onCompletion(chapter);
        }
        boolean atStopChapter = pendingBookId != 0 && pendingBookId == chapter.mBookId
                && pendingChapterId == chapter.mChapterId;
        if (SleepTimer.getInstance().isContinueAlarm() || atStopChapter) {
            if (atStopChapter) {
                pendingBookId = 0;
                pendingChapterId = 0;
            }
            SleepTimer.getInstance().cancel();
            stop();
            return;
        }
        if (playNextChapter() < 0) {
            setState(PlayerState.STOP);
            if (orderListener != null) {
                orderListener.onPlayStop();
            }
        }
    }

    /**
     * The AudioPlayer of the manager with what the chapter playing needs: play a file or address
     * with its token, the free part of a chapter, a spoken guide, or an address of no chapter.
     */
    public class Player implements PlaybackListener {

        public final AudioPlayer audioPlayer;
        /** The token of the address streaming may be kept as the chapter's stored token. */
        public boolean cacheAsset;
        /** The free part of the chapter plays. */
        public boolean playingPreview;
        /** An address of no chapter plays (playUrl). */
        public boolean playingOther;

        public Player() {
            audioPlayer = new AudioPlayer(this);
        }

        public int getState() {
            return audioPlayer.getPlayState();
        }

        /**
         * 0 a chapter with its key, 1 a plain address, 2 a guide.
         */
        public int getPlayType() {
            return audioPlayer.getPlayMode();
        }

        /**
         * Plays a file or address of the chapter with its token (a plain address without one).
         */
        public void playUrl(String path, String token, float percent) {
            playingPreview = false;
            playingOther = false;
            cacheAsset = false;
            if (TextUtils.isEmpty(token)) {
                audioPlayer.playUrl(path, percent);
            } else {
                audioPlayer.playEncodedStopOld(path, token, percent);
            }
        }

        /**
         * Streams the chapter's address: mode 0 with its token, 1 plain; stopOld stops the old
         * player at once instead of letting it wind down.
         */
        public void playStream(String url, String token, float percent, int mode, boolean stopOld) {
            playingPreview = false;
            playingOther = false;
            audioPlayer.startPlayback(url, token, percent, mode, stopOld);
        }

        public void setCacheAsset(boolean cacheAsset) {
            this.cacheAsset = cacheAsset;
        }

        /**
         * Plays the free part of the chapter, from percent of it.
         */
        public void playPreview(String url, float percent) {
            playingPreview = true;
            playingOther = false;
            cacheAsset = false;
            audioPlayer.playUrl(url, percent);
        }

        public void playOther(String url, boolean stopOld) {
            playingPreview = false;
            playingOther = true;
            audioPlayer.startPlayback(url, null, 0, 1, stopOld);
        }

        public void playGuide(int type, boolean stopOld) {
            audioPlayer.playFile("asset://voice_guide_" + type + ".aac", stopOld);
        }

        public void stop() {
            playingOther = false;
            audioPlayer.stop();
        }

        @Override
        public void onPrepared(int duration) {
            ChapterBean chapter = currentChapter;
            if (chapter == null || playingOther || getPlayType() == 2) {
                return;
            }
            if (!playingPreview) {
                chapter.mDuration = duration;
            }
            if (cacheAsset && !TextUtils.isEmpty(chapter.mToken)) {
                saveAsset(chapter);
            }
            for (PlayerEventListener listener : listeners) {
                listener.onMediaParepared(chapter, duration);
            }
            if (orderListener != null && playingPreview) {
                orderListener.onChapterPreview(chapter);
            }
        }

        @Override
        public void onCompletion() {
            // A guide or an address of no chapter ends on its own.
            if (getPlayType() == 2 || playingOther) {
                playingOther = false;
                return;
            }
            if (playingPreview) {
                // 试听部分已播完
                playingPreview = false;
                ChapterBean chapter = currentChapter;
                playGuide(1, true);
                if (chapter != null) {
                    resetPlaybackStatic(AudioPlayManager.this, chapter.mBookId, chapter.mChapterId);
                    if (orderListener != null) {
                        orderListener.onChapterLocked(chapter);
                    }
                }
                return;
            }
            onChapterCompleted();
        }

        @Override
        public void onError(Exception exception) {
            if (getPlayType() == 2 || playingOther) {
                playingOther = false;
                LOG.e(exception);
                return;
            }
            ChapterBean chapter = currentChapter;
            reportPlayError(AudioPlayManager.this, chapter == null ? 0 : chapter.mBookId,
                    chapter == null ? 0 : chapter.mChapterId, exception);
        }

        @Override
        public void onPositionChanged(int percent, int position, int duration) {
            ChapterBean chapter = currentChapter;
            if (chapter == null || playingOther || playingPreview) {
                return;
            }
            chapter.percent = percent / 100f;
            chapter.mPosition = position;
            for (PlayerEventListener listener : listeners) {
                listener.onPlayPositionChanged(chapter, position);
            }
            if (orderListener != null) {
                orderListener.onProgressUpdate(chapter.mBookId, position);
            }
        }

        @Override
        public void onStateChanged(int playerState) {
            if (playingOther) {
                return;
            }
            setState(playerState);
        }

        @Override
        public void onBufferingChanged(int percent) {
            ChapterBean chapter = currentChapter;
            if (chapter == null || playingOther) {
                return;
            }
            for (PlayerEventListener listener : listeners) {
                listener.onBufferingProgressChanged(chapter, percent);
            }
        }

        /**
         * Keeps the token of the streamed chapter as its stored token.
         */
        private void saveAsset(ChapterBean chapter) {
            AlbumAssetBean asset = new AlbumAssetBean();
            asset.mAlbumId = chapter.mBookId;
            asset.mAudioId = chapter.mChapterId;
            asset.mType = chapter.mType;
            asset.mUrl = chapter.mMediaUrl;
            asset.mToken = chapter.mToken;
            asset.mTokenType = tokenType;
            asset.mQuality = quality;
            asset.mVipCode = vipCode;
            try {
                DownloadMigrator.getInstance().getFileManager(chapter.mType).saveAlbumAsset(asset);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }
}
