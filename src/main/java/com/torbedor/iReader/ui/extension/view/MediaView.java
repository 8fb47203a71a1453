package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * A VideoView that knows whether its player is usable, can seek once prepared, can be resized
 * and reports when it is shown and hidden.
 */
public class MediaView extends VideoView {

    public boolean prepared;
    public boolean failed;
    public int seekWhenPrepared;
    /** Size of the video in pixels, 0 until it is prepared. */
    public int videoWidth;
    public int videoHeight;
    public VideoShowHideListener showHideListener;
    public MediaPlayer.OnPreparedListener preparedListener;
    public MediaPlayer.OnErrorListener errorListener;

    public interface VideoShowHideListener {
        void onShow();

        void onHide();
    }

    public MediaView(Context context) {
        super(context);
        init();
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                failed = false;
                if (seekWhenPrepared > 0) {
                    seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                failed = true;
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setVideoURI(android.net.Uri uri) {
        prepared = false;
        failed = false;
        super.setVideoURI(uri);
    }

    @Override
    public void stopPlayback() {
        prepared = false;
        super.stopPlayback();
    }

    /**
     * Whether the player is prepared and has not failed, so it can play, pause and seek.
     */
    public boolean isInPlaybackState() {
        return prepared && !failed;
    }

    /**
     * Position to seek to once the player is prepared.
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setSeekWhenPrepared(int position) {
        seekWhenPrepared = position;
    }

    public void setVideoScale(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    public void setVideoShowHideListener(VideoShowHideListener listener) {
        showHideListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (showHideListener != null) {
            showHideListener.onShow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (showHideListener != null) {
            showHideListener.onHide();
        }
        super.onDetachedFromWindow();
    }
}
