package com.torbedor.aac.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Plays one audio source (a local file or an http(s) URL) for the listening feature, on top of
 * android.media.MediaPlayer: prepares it on start, reports progress every half second, buffering
 * of streams, completion and errors to its listeners, and supports speed, relative seeking and a
 * delayed stop (the "pause delay": a paused or parked player keeps its decoder for that many
 * milliseconds before it is released).
 *
 * Sources that come with a decryption key (the paid, encrypted audio of the listening shop) are
 * refused with PLAYER_INIT_FAIL: their format is decoded by a native AAC library that is not part
 * of this build.
 *
 * States (getPlayState): 0 idle, 1 preparing, 2 prepared, 3 playing, 4 stopped, 6 completed,
 * 7 paused. Prepare states (getPrepareSate): 0 none, 1 preparing, 2 prepared.
 * Play modes: 0 encrypted stream, 1 plain URL or file, 2 a guide sound played over the others.
 */
public class AacPlayer {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_COMPLETED = 6;
    public static final int STATE_PAUSED = 7;

    public static final int PREPARE_NONE = 0;
    public static final int PREPARE_RUNNING = 1;
    public static final int PREPARE_DONE = 2;

    public static final int SOURCE_FILE = 0;
    public static final int SOURCE_NETWORK = 1;

    private static final int PROGRESS_INTERVAL_MS = 500;

    public interface OnPreparedListener {
        void onPrepared(AacPlayer player);
    }

    public interface OnErrorListener {
        void onError(AacPlayer player, AacError error);
    }

    public interface OnCompletionListener {
        void onCompletion(AacPlayer player);
    }

    public interface OnProgressListener {
        /** position in milliseconds */
        void onPlayPositionChange(AacPlayer player, int position);
    }

    public interface OnloadingListener {
        void onloading();
    }

    public interface NetworkListener {
        void onPlayerStopWaitDownloadData(AacPlayer player);

        void onPlayerStartWaitDownloadData(AacPlayer player);

        void onPlayerDownloadingData(AacPlayer player, int downlen, int totalLen);

        void onPlayerDownloadSpeedChange(AacPlayer player, int speed);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private MediaPlayer mPlayer;

    private OnPreparedListener mPreparedListener;
    private OnErrorListener mErrorListener;
    private OnCompletionListener mCompletionListener;
    private OnProgressListener mProgressListener;
    private OnloadingListener mLoadingListener;
    private NetworkListener mNetworkListener;

    private String mPath;
    private byte[] mKey;
    private int mPlayMode;
    private int mNextPlayMode = -1;
    private float mSpeed = 1f;
    private int mPauseDelay;

    private int mState = STATE_IDLE;
    private int mPrepareState = PREPARE_NONE;
    private boolean mStartWhenPrepared;
    /** Position (fraction of the duration) to go to once prepared; negative: none. */
    private float mPendingSeek = -1f;
    /** Position kept when the decoder was released by a delayed stop, to resume from. */
    private int mResumePosition = -1;
    private int mDuration;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && mState == STATE_PLAYING) {
                OnProgressListener listener = mProgressListener;
                if (listener != null) {
                    try {
                        listener.onPlayPositionChange(AacPlayer.this, mPlayer.getCurrentPosition());
                    } catch (IllegalStateException ignored) {
                    }
                }
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /** Completion of a guide sound (mode 2), posted so a new source can cancel it. */
    private final Runnable mGuideCompleteTask = new Runnable() {
        @Override
        public void run() {
            OnCompletionListener listener = mCompletionListener;
            if (listener != null) {
                listener.onCompletion(AacPlayer.this);
            }
        }
    };

    private final Runnable mDelayedStopTask = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_PAUSED && mPlayer != null) {
                try {
                    mResumePosition = mPlayer.getCurrentPosition();
                } catch (IllegalStateException ignored) {
                }
                releasePlayer();
                mPrepareState = PREPARE_NONE;
                mState = STATE_PAUSED;
            } else if (mState == STATE_PLAYING || mState == STATE_PREPARING || mState == STATE_PREPARED) {
                stop();
            }
        }
    };

    // ---- set-up ----

    public void setContext(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mProgressListener = listener;
    }

    public void setOnLoadingListener(OnloadingListener listener) {
        mLoadingListener = listener;
    }

    public void setNetWorkListener(NetworkListener listener) {
        mNetworkListener = listener;
    }

    public void setPlayMode(int mode) {
        mPlayMode = mode;
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    /** The mode the player takes after the next stop(). */
    public void setNextPlayMode(int mode) {
        mNextPlayMode = mode;
    }

    public void setPauseDelay(int delayMs) {
        mPauseDelay = Math.max(0, delayMs);
    }

    public void setSpeed(float speed) {
        mSpeed = speed <= 0 ? 1f : speed;
        applySpeed();
    }

    /**
     * The source: a path or http(s) URL, and the decryption key of an encrypted source (null or
     * empty for plain audio). Any current playback is stopped.
     */
    public void setDataSource(String path, byte[] key) {
        mHandler.removeCallbacks(mGuideCompleteTask);
        mHandler.removeCallbacks(mDelayedStopTask);
        releasePlayer();
        mPath = path;
        mKey = key;
        mState = STATE_IDLE;
        mPrepareState = PREPARE_NONE;
        mPendingSeek = -1f;
        mResumePosition = -1;
        mDuration = 0;
    }

    public int getDataSourceType() {
        return isNetworkPath(mPath) ? SOURCE_NETWORK : SOURCE_FILE;
    }

    public int getPlayState() {
        return mState;
    }

    public int getPrepareSate() {
        return mPrepareState;
    }

    /** Duration in milliseconds, 0 while unknown. */
    public int getDuration() {
        return mDuration;
    }

    // ---- control ----

    public void start() {
        mHandler.removeCallbacks(mDelayedStopTask);
        if (mPath == null) {
            return;
        }
        if (mPlayer != null && mPrepareState == PREPARE_DONE) {
            try {
                mPlayer.start();
                applySpeed();
                mState = STATE_PLAYING;
                mHandler.removeCallbacks(mProgressTask);
                mHandler.post(mProgressTask);
            } catch (IllegalStateException e) {
                fail(new AacError(AacError.ErrorType.PLAYER_INIT_FAIL, "start: " + e.getMessage()));
            }
            return;
        }
        mStartWhenPrepared = true;
        if (mPrepareState == PREPARE_NONE) {
            prepare();
        }
    }

    /**
     * Goes to a position given as a fraction of the duration (0..1; values above 1 are taken as
     * percent). Before the source is prepared the position is kept and applied once it is.
     */
    public void seekTo(float progress) {
        float fraction = progress > 1f ? progress / 100f : progress;
        fraction = Math.max(0f, Math.min(1f, fraction));
        if (mPlayer != null && mPrepareState == PREPARE_DONE && mDuration > 0) {
            try {
                mPlayer.seekTo((int) (fraction * mDuration));
            } catch (IllegalStateException ignored) {
            }
        } else {
            mPendingSeek = fraction;
            mResumePosition = -1;
        }
    }

    /** Moves by seconds (negative: back), within the source. */
    public void seekBy(int seconds) {
        if (mPlayer == null || mPrepareState != PREPARE_DONE) {
            return;
        }
        try {
            int target = mPlayer.getCurrentPosition() + seconds * 1000;
            if (mDuration > 0) {
                target = Math.min(target, mDuration - 1);
            }
            mPlayer.seekTo(Math.max(0, target));
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Pauses; the decoder is kept for the pause delay (without delay: until started or stopped)
     * and then released, keeping the position so start() resumes there.
     */
    public void pauseDelay() {
        mHandler.removeCallbacks(mProgressTask);
        if (mPlayer != null && mState == STATE_PLAYING) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
            mState = STATE_PAUSED;
        } else if (mState == STATE_PREPARING) {
            mStartWhenPrepared = false;
            mState = STATE_PAUSED;
        }
        if (mPauseDelay > 0 && mState == STATE_PAUSED) {
            mHandler.removeCallbacks(mDelayedStopTask);
            mHandler.postDelayed(mDelayedStopTask, mPauseDelay);
        }
    }

    /** Stops after the pause delay (at once without one); the sound goes on until then. */
    public void stopDelay() {
        if (mPauseDelay > 0 && mState == STATE_PLAYING) {
            mHandler.removeCallbacks(mDelayedStopTask);
            mHandler.postDelayed(mDelayedStopTask, mPauseDelay);
        } else {
            stop();
        }
    }

    /** Stops at once and releases the decoder. */
    public void stop() {
        mHandler.removeCallbacks(mProgressTask);
        mHandler.removeCallbacks(mDelayedStopTask);
        mStartWhenPrepared = false;
        releasePlayer();
        mPrepareState = PREPARE_NONE;
        mState = STATE_STOPPED;
        mResumePosition = -1;
        if (mNextPlayMode >= 0) {
            mPlayMode = mNextPlayMode;
            mNextPlayMode = -1;
        }
    }

    public void removeGuideCompleRunnable() {
        mHandler.removeCallbacks(mGuideCompleteTask);
    }

    // ---- inside ----

    private static boolean isNetworkPath(String path) {
        return path != null && (path.contains("http://") || path.contains("https://"));
    }

    private void prepare() {
        if (mKey != null && mKey.length > 0) {
            fail(new AacError(AacError.ErrorType.PLAYER_INIT_FAIL,
                    "encrypted audio needs the native AAC decoder, which this build does not have"));
            return;
        }
        boolean network = isNetworkPath(mPath);
        if (!network && !new File(mPath).isFile()) {
            fail(new AacError(AacError.ErrorType.FILE_NOT_FOUND, "no file " + mPath));
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        mPrepareState = PREPARE_RUNNING;
        mState = STATE_PREPARING;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (mContext != null) {
                player.setWakeMode(mContext, android.os.PowerManager.PARTIAL_WAKE_LOCK);
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != mPlayer) {
                        return;
                    }
                    onSourcePrepared();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != mPlayer) {
                        return;
                    }
                    mHandler.removeCallbacks(mProgressTask);
                    mState = STATE_COMPLETED;
                    if (mPlayMode == 2) {
                        mHandler.post(mGuideCompleteTask);
                    } else {
                        OnCompletionListener listener = mCompletionListener;
                        if (listener != null) {
                            listener.onCompletion(AacPlayer.this);
                        }
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp != mPlayer) {
                        return true;
                    }
                    fail(mapError(what, extra));
                    return true;
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    NetworkListener listener = mNetworkListener;
                    if (listener != null && mp == mPlayer) {
                        listener.onPlayerDownloadingData(AacPlayer.this, percent, 100);
                    }
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    NetworkListener listener = mNetworkListener;
                    if (listener == null || mp != mPlayer) {
                        return false;
                    }
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        listener.onPlayerStartWaitDownloadData(AacPlayer.this);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        listener.onPlayerStopWaitDownloadData(AacPlayer.this);
                    }
                    return false;
                }
            });
            player.setDataSource(mPath);
            OnloadingListener loading = mLoadingListener;
            if (loading != null) {
                loading.onloading();
            }
            player.prepareAsync();
        } catch (FileNotFoundException e) {
            fail(new AacError(AacError.ErrorType.FILE_NOT_FOUND, String.valueOf(e.getMessage())));
        } catch (Exception e) {
            fail(new AacError(network ? AacError.ErrorType.NET_CONNECT_FAIL : AacError.ErrorType.PLAYER_INIT_FAIL,
                    String.valueOf(e.getMessage())));
        }
    }

    private void onSourcePrepared() {
        mPrepareState = PREPARE_DONE;
        mState = STATE_PREPARED;
        try {
            mDuration = Math.max(0, mPlayer.getDuration());
            if (mResumePosition >= 0) {
                mPlayer.seekTo(mResumePosition);
                mResumePosition = -1;
            } else if (mPendingSeek > 0f && mDuration > 0) {
                mPlayer.seekTo((int) (mPendingSeek * mDuration));
            }
        } catch (IllegalStateException ignored) {
        }
        mPendingSeek = -1f;
        OnPreparedListener listener = mPreparedListener;
        if (listener != null) {
            listener.onPrepared(this);
        }
        if (mStartWhenPrepared) {
            mStartWhenPrepared = false;
            start();
        }
    }

    private AacError mapError(int what, int extra) {
        AacError.ErrorType type;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                type = isNetworkPath(mPath) ? AacError.ErrorType.NET_INTERRUPTION : AacError.ErrorType.FILE_NOT_FOUND;
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                type = AacError.ErrorType.DATA_BAD;
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                type = AacError.ErrorType.NET_CONNECT_FAIL;
                break;
            default:
                type = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                        ? AacError.ErrorType.PLAYER_INIT_FAIL : AacError.ErrorType.UNKNOWN;
                break;
        }
        return new AacError(type, what, extra, "MediaPlayer error " + what + "/" + extra);
    }

    private void fail(final AacError error) {
        mHandler.removeCallbacks(mProgressTask);
        releasePlayer();
        mPrepareState = PREPARE_NONE;
        mState = STATE_IDLE;
        mStartWhenPrepared = false;
        final OnErrorListener listener = mErrorListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(AacPlayer.this, error);
                }
            });
        }
    }

    private void applySpeed() {
        if (mPlayer == null || mPrepareState != PREPARE_DONE || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            boolean playing = mPlayer.isPlaying();
            PlaybackParams params = mPlayer.getPlaybackParams();
            mPlayer.setPlaybackParams(params.setSpeed(mSpeed));
            if (!playing && mState != STATE_PLAYING) {
                // setPlaybackParams starts a paused player; keep it paused.
                mPlayer.pause();
            }
        } catch (Exception ignored) {
        }
    }

    private void releasePlayer() {
        MediaPlayer player = mPlayer;
        mPlayer = null;
        if (player != null) {
            try {
                player.reset();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
    }
}
