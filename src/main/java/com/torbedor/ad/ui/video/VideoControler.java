/*
 * Builds a video control overlay: a 50dp bar pinned to the bottom that holds a play/pause button
 * and a progress view, plus a 30dp back button set 15dp in from the top-left corner. Clicking the
 * play/pause button flips its status and passes the new status to the registered
 * PauseStartCallback. The player side updates the display through setTime, which forwards playback
 * time to the progress view, and through setVideoPauseStartStatus, which sets the button icon
 * without firing the callback. getBackBtn exposes the back button so its click handling can be
 * attached from outside.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import app.device.DeviceUtils;

public class VideoControler extends RelativeLayout {
    public VideoPauseStartBtn pauseStartBtn;
    public VideoBackBtn backBtn;
    public VideoProgressView progressView;

    /**
     * Optional listener. It stays null until setPauseStartCallBack is called, and clicks still
     * toggle the icon without it.
     */
    public PauseStartCallback pauseStartCallback;

    public RelativeLayout controlBar;


    public VideoControler(Context context) {
        super(context);
        initViews(context);
    }


    public VideoControler(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoControler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        int padding = DeviceUtils.dpToPxInt(context, 10);
        int controlBarHeight = DeviceUtils.dpToPxInt(context, 50);

        RelativeLayout.LayoutParams controlBarParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, controlBarHeight);
        controlBarParams.addRule(ALIGN_PARENT_BOTTOM);

        LayoutParams pauseStartParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pauseStartParams.addRule(ALIGN_PARENT_LEFT);
        // The fixed width and height replace the WRAP_CONTENT values, making the button a square
        // as tall as the bar.
        pauseStartParams.width = controlBarHeight;
        pauseStartParams.height = controlBarHeight;
        pauseStartParams.leftMargin = padding;
        pauseStartParams.rightMargin = padding;

        LayoutParams progressParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, controlBarHeight);
        // 70dp is the button's 50dp width plus its 10dp left and right margins, so the progress
        // view starts just past the button.
        progressParams.leftMargin = DeviceUtils.dpToPxInt(context, 70);

        controlBar = new RelativeLayout(context);
        // Centers the bar's children vertically within its 50dp height.
        controlBar.setGravity(Gravity.CENTER_VERTICAL);
        controlBar.setLayoutParams(controlBarParams);
        controlBar.setBackgroundColor(0xDD2B2C2F);

        pauseStartBtn = new VideoPauseStartBtn(context);
        pauseStartBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int status;
                // The new status is the opposite of the current one. Any status other than
                // STATUS_PLAY becomes STATUS_PLAY.
                if (pauseStartBtn.getStatus() == VideoPauseStartBtn.STATUS_PLAY) {
                    status = VideoPauseStartBtn.STATUS_PAUSE;
                } else {
                    status = VideoPauseStartBtn.STATUS_PLAY;
                }
                pauseStartBtn.setStatus(status);
                if (pauseStartCallback != null) {
                    // The callback receives the status the button has just been set to show.
                    pauseStartCallback.onStatusChanged(status);
                }
            }
        });

        progressView = new VideoProgressView(context);

        controlBar.addView(pauseStartBtn, pauseStartParams);
        controlBar.addView(progressView, progressParams);

        this.addView(controlBar, controlBarParams);

        backBtn = new VideoBackBtn(context);
        final int btnSize = DeviceUtils.dpToPxInt(context, 30);
        LayoutParams params = new LayoutParams(btnSize, btnSize);
        params.topMargin = DeviceUtils.dpToPxInt(context, 15);
        params.leftMargin = DeviceUtils.dpToPxInt(context, 15);
        this.addView(backBtn, params);
    }

    public View getBackBtn() {
        return backBtn;
    }

    public void setPauseStartCallBack(PauseStartCallback callBack) {
        this.pauseStartCallback = callBack;
    }

    public interface PauseStartCallback {
        void onStatusChanged(int newStatus);
    }

    /**
     * Times are in milliseconds. VideoProgressView.setTime turns them into the label text and the
     * bar length.
     */
    public void setTime(long currentTimeMillis, long duration) {
        progressView.setTime(currentTimeMillis, duration);
    }

    /**
     * Unlike a click, this does not notify pauseStartCallback. Passing -1 toggles the current
     * status.
     */
    public void setVideoPauseStartStatus(int videoStatus) {
        if (pauseStartBtn != null) {
            pauseStartBtn.setStatus(videoStatus);
        }
    }
}
