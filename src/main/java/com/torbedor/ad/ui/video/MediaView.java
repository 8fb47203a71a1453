package com.torbedor.ad.ui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The ad video's player view: a VideoView that also tells whether it is in a playing state
 * (prepared and not stopped or failed) and can be told where to resume once it is prepared again
 * (after its surface was recreated, e.g. when the page comes back).
 */
public class MediaView extends VideoView {

    private MediaPlayer.OnPreparedListener mPreparedListener;
    private MediaPlayer.OnErrorListener mErrorListener;
    private MediaPlayer.OnBufferingUpdateListener mBufferingListener;
    private boolean mInPlaybackState;
    private int mSeekWhenPrepared;

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mInPlaybackState = true;
                mp.setOnBufferingUpdateListener(mBufferingListener);
                if (mSeekWhenPrepared > 0) {
                    seekTo(mSeekWhenPrepared);
                    mSeekWhenPrepared = 0;
                }
                if (mPreparedListener != null) {
                    mPreparedListener.onPrepared(mp);
                }
            }
        });
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mInPlaybackState = false;
                return mErrorListener != null && mErrorListener.onError(mp, what, extra);
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mErrorListener = listener;
    }

    /** Told how much of a streamed video is buffered (set on the player once it is prepared). */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mBufferingListener = listener;
    }

    /** Where to resume (ms) the next time the video is prepared. */
    public void setSeekWhenPrepared(int positionMs) {
        mSeekWhenPrepared = Math.max(0, positionMs);
    }

    public boolean isInPlaybackState() {
        return mInPlaybackState;
    }

    @Override
    public void stopPlayback() {
        mInPlaybackState = false;
        super.stopPlayback();
    }

    @Override
    public void suspend() {
        mInPlaybackState = false;
        super.suspend();
    }
}
