/*
 * Plays one video full screen in a bare activity, asking before playback on some network types and
 * asking again before exit on back. onCreate builds a black FrameLayout around a RelativeLayout,
 * registers a CacheProxy with PlayUrlBuilder, and then checks the network type. A type of -1
 * toasts and finishes, any type other than 3 opens a ChoiceDialog first, and otherwise
 * playVideoFromIntent runs at once. That method puts the intent's URL as a path parameter on
 * PlayUrlBuilder's base URL, and startVideo then plays it in a lazily created MediaView whose
 * listeners drive the loading popup, completion and error exits. Controls live in a full-screen
 * PopupWindow built once, and a single Handler runs both the progress loop and the three-second
 * auto-hide.
 */
package com.torbedor.ad.ui.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import zalverel.http2.NetworkTypeProvider;
import app.video.CacheProxy;
import zalverel.server.PlayUrlBuilder;
import com.torbedor.iReader.app.APP;
import adview.ChoiceDialog;
import app.device.DeviceUtils;
import zalverel.util.WindowHelper;

import java.lang.reflect.Method;

public class AdVideoActivity extends Activity
{
    /**
     * Intent extra with the video address. If it is missing or empty, no playback starts, but the
     * loading spinner still appears.
     */
    public static final String VIDEO_URL_EXTRA = "VideoUrl";
    public static final String VIDEO_AD_EXTRA = "VideoAD";
    /**
     * Set only when playback completes. Back, error and network exits call plain finish() and keep
     * the default result.
     */
    public static final int RESULT_FINISH = 131073;
    public static final int CONTROLS_HIDE_DELAY_MS = 3000;
    public String videoUrl;
    /**
     * Stays null until startVideo creates it, so most methods check it first.
     */
    public MediaView videoView;
    public RelativeLayout contentLayout;
    public FrameLayout rootFrame;
    public LoadingView loadingView;
    public PopupWindow loadingPopup;
    /**
     * Created together with videoControler in initControls and never cleared afterwards, so a
     * non-null controller means this popup exists too.
     */
    public PopupWindow controlPopup;
    public VideoControler videoControler;
    /**
     * Built during field initialisation on the thread that creates the activity, so every runnable
     * posted here runs on that thread's looper.
     */
    public Handler handler = new Handler();
    public Runnable progressUpdater = new Runnable()
    {
        // Pushes position and duration into the controller and re-posts itself every 200 ms while
        // the popup shows. Once the popup is dismissed, the loop ends on its next run.
        public void run()
        {
            if (AdVideoActivity.this.videoControler != null &&
                    AdVideoActivity.this.controlPopup != null) {
                int temp = AdVideoActivity.this.videoView.getDuration();
                int current = AdVideoActivity.this.videoView.getCurrentPosition();

                // Skips the update when the position has reached the duration, for example 30000
                // minus 30000 gives 0. It also skips it when the duration is not above the
                // position at all.
                if (temp - current > 0) {
                    AdVideoActivity.this.videoControler.setTime(current, temp);
                }
            }

            if ((AdVideoActivity.this.controlPopup != null) &&
                    (AdVideoActivity.this.controlPopup.isShowing()))
                AdVideoActivity.this.handler.postDelayed(this, 200L);
        }
    };
    public Runnable hideControlsRunnable = new Runnable()
    {
        // Any Throwable from checking or dismissing the popup is ignored.
        public void run() {
            try {
                if ((AdVideoActivity.this.controlPopup != null) && (AdVideoActivity.this.controlPopup.isShowing())) {
                    AdVideoActivity.this.controlPopup.dismiss();
                }
            } catch (Throwable localThrowable) {
                //do nothing...
            }
        }
    };
    public boolean isPlayingVideo;
    /**
     * Set by startVideo. onCreate returns early when it is already true, which skips the network
     * checks and the start of playback.
     */
    public boolean hasStartedPlayback;
    public static final int CONFIRM_BUTTON_INDEX = 0;
    public static final int CANCEL_BUTTON_INDEX = 1;
    /**
     * Passed to ChoiceDialog.setItems together with confirmButtonLabels. A click reports which = 0
     * for confirm and 1 for cancel.
     */
    public static final int[] MOBILE_DIALOG_ITEM_INDICES = {0, 1};
    public static final int EXIT_BUTTON_INDEX = 0;
    public static final int CONTINUE_BUTTON_INDEX = 1;
    /**
     * Same scheme for the exit dialog: 0 is exit and 1 is continue, matching the switch in
     * exitDialogClickListener.
     */
    public static final int[] EXIT_DIALOG_ITEM_INDICES = {0, 1};
    /**
     * Defaults in Simplified Chinese. loadLocalizedStrings replaces these five fields for
     * traditional Chinese and English locales.
     */
    public String[] exitButtonLabels = {"退出", "继续"};
    public String exitPrompt = "你确定要退出吗?";
    public String[] confirmButtonLabels = {"确定", "取消"};
    public String mobileNetworkPrompt = "当前正在使用移动网络，是否继续播放";
    public String networkErrorMessage = "当前网络不给力，请稍后重试";
    /**
     * Only grows: a buffering update below the current value is ignored.
     */
    public int bufferedPercent;
    /**
     * Created once in onCreate with a provider that reports DeviceUtils' network type, then bound
     * to PlayUrlBuilder with 0.
     */
    public CacheProxy networkStateListener;
    public android.content.DialogInterface.OnClickListener exitDialogClickListener = new android.content.DialogInterface.OnClickListener()
    {
        // Exit stops the video and finishes. Continue resumes only when the view is in playback
        // state, restoring immersive mode and setting the controller to status 2 so its button
        // matches.
        public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
                case 0:
                    AdVideoActivity.this.stopVideoAndHideControls();
                    AdVideoActivity.this.finish();
                    break;
                case 1:
                    dialog.dismiss();
                    if ((AdVideoActivity.this.videoView != null) &&
                            (AdVideoActivity.this.videoView.isInPlaybackState())) {
                        AdVideoActivity.this.videoView.start();
                        DeviceUtils.setImmersiveMode(AdVideoActivity.this);

                        if (AdVideoActivity.this.videoControler != null)
                            AdVideoActivity.this.videoControler.setVideoPauseStartStatus(2); break;
                    }

                    break;
                default:
            }
        }
    };

    /**
     * Does nothing when the view is missing or not shown, and in that case the control popup also
     * stays as it is.
     */
    private void stopVideoAndHideControls()
    {
        if ((this.videoView == null) || (!this.videoView.isShown()))
            return;
        this.videoView.stopPlayback();
        if ((this.controlPopup != null) && (this.controlPopup.isShowing()))
            this.controlPopup.dismiss();
    }

    /**
     * The popup is only dismissed, not released, so showLoading can show the same one again.
     */
    private void hideLoadingPopup()
    {
        try
        {
            if ((this.loadingPopup != null) && (this.loadingPopup.isShowing()))
                this.loadingPopup.dismiss();
        } catch (Throwable localThrowable) {
            //do nothing...
        }
    }

    /**
     * With scheduleHide true, the popup hides after 3 s. With false, any pending hide is cancelled
     * and the controls stay until dismissed; onResume uses this form.
     */
    private void showControls(boolean scheduleHide)
    {
        try
        {
            if (this.videoView == null)
                return;
            initControls();
            if (this.videoControler == null) {
                return;
            }
            // The post runs only after this method returns on the same looper, and by then
            // showAtLocation has made isShowing true, so the updater keeps re-posting itself.
            handler.post(progressUpdater);
            this.controlPopup.showAtLocation(contentLayout, Gravity.BOTTOM, 0, 0);
            if (scheduleHide) {
                this.handler.removeCallbacks(this.hideControlsRunnable);
                this.handler.postDelayed(this.hideControlsRunnable, 3000L);
            }
            else {
                this.handler.removeCallbacks(this.hideControlsRunnable);
            }
        }
        catch (Throwable localThrowable) {
        }
    }

    private void finishWithResult() {
        setResult(RESULT_FINISH);
        finish();
    }

    private void playVideoFromIntent()
    {
        // Posted before the intent is read, so the spinner and immersive mode follow 100 ms later
        // even when no URL is present.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                DeviceUtils.setImmersiveMode(AdVideoActivity.this);
                showLoading();
            }
        }, 100L);
        Intent localIntent = getIntent();
        if (localIntent != null)
        {
            String url = localIntent.getStringExtra(VIDEO_URL_EXTRA);
            localIntent.getStringExtra(VIDEO_AD_EXTRA);

            if (!TextUtils.isEmpty(url))
            {
                // For a base B and a URL u, the player gets B + "/app?path=" + encodeUrl(u), so
                // the raw URL travels as a single query value.
                Uri localUri = Uri.parse(PlayUrlBuilder.getInstance().getBaseUrl() + "/app?path=" +
                        DeviceUtils.encodeUrl(url));

                startVideo(localUri);
            }
        }
    }

    private void initControls()
    {
        // Runs its body only once: later calls find videoControler set and return. It needs the
        // video view to exist first.
        if ((this.videoControler != null) || (this.videoView == null))
            return;
        this.videoControler = new VideoControler(this);
        if (this.videoControler.getBackBtn() != null) {
            this.videoControler.getBackBtn().setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View paramAnonymousView) {
                    AdVideoActivity.this.stopVideoAndHideControls();
                    AdVideoActivity.this.finish();
                }
            });
        }
        this.videoControler.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                if ((AdVideoActivity.this.controlPopup != null) &&
                        (AdVideoActivity.this.controlPopup.isShowing()))
                    AdVideoActivity.this.controlPopup.dismiss();
            }
        });
        this.videoControler.setPauseStartCallBack(new VideoControler.PauseStartCallback()
        {
            // Any hide already scheduled is cancelled first. Status 1 pauses and leaves the
            // controls up with no timer; any other status resumes, restores immersive mode and
            // re-arms the 3 s hide.
            public void onStatusChanged(int status) {
                AdVideoActivity.this.handler.removeCallbacks(AdVideoActivity.this.hideControlsRunnable);

                if (status == 1) {
                    AdVideoActivity.this.videoView.pause();
                } else {
                    AdVideoActivity.this.videoView.start();

                    DeviceUtils.setImmersiveMode(AdVideoActivity.this);

                    AdVideoActivity.this.handler.postDelayed(AdVideoActivity.this.hideControlsRunnable, 3000L);
                }
            }
        });
        int realWidth = 0;
        int realHeight = 0;
        try
        {
            WindowManager windowManager = (WindowManager)getSystemService("window");

            Display display = windowManager.getDefaultDisplay();

            // Display.getRealSize, looked up by reflection, gives the full display size without
            // subtracting system decorations. If the lookup or the call throws, both sizes stay 0.
            Method mGetRawH = Display.class.getMethod("getRealSize", new Class[] { Point.class });
          
            Point realSize = new Point();
           
            mGetRawH.setAccessible(true);
            mGetRawH.invoke(display, new Object[] { realSize });
            realWidth = realSize.x;
            realHeight = realSize.y;
        }
        catch (Exception localException)
        {
        }
        // Only the width is tested. A non-zero width from getRealSize keeps the height from the
        // same call.
        if (realWidth == 0)
        {
            realWidth = getWindowManager().getDefaultDisplay().getWidth();
            realHeight = getWindowManager().getDefaultDisplay().getHeight();
        }
        // The popup covers the whole display, so the controller view itself receives taps anywhere
        // on screen.
        this.controlPopup = new PopupWindow(this.videoControler, realWidth, realHeight);
    }

    private void startVideo(Uri paramUri)
    {
        // The video is given its URI and started before it is added to contentLayout. onPrepared
        // starts it again if it is not yet playing.
        this.isPlayingVideo = true;
        this.hasStartedPlayback = true;
        if (this.videoView == null)
            createVideoView();
        this.videoView.setVideoURI(paramUri);
        this.videoView.start();
        this.videoView.requestFocus();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.contentLayout.addView(this.videoView, lp);
    }

    private void createVideoView()
    {
        this.videoView = new MediaView(this);
        // Draws the video surface above the window, with a translucent pixel format.
        this.videoView.setZOrderOnTop(true);
        this.videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        this.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {
                switch (what) {
                    // MediaPlayer's buffering end (702) hides the spinner, and buffering start
                    // (701) shows it. Both are posted to the handler's thread. Returning false
                    // reports the info as not handled.
                    case 702:
                        AdVideoActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingPopup();
                            }
                        });
                        break;
                    case 701:
                        AdVideoActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading();
                            }
                        });
                }
                return false;
            }
        });
        this.videoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (percent > AdVideoActivity.this.bufferedPercent)
                    AdVideoActivity.this.bufferedPercent = percent;
            }
        });
        // Hides the spinner on the UI thread and starts playback if the earlier start() left the
        // player idle.
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public void onPrepared(MediaPlayer mp) {
                AdVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingPopup();
                        if ((AdVideoActivity.this.videoView != null) && (!AdVideoActivity.this.videoView.isPlaying()))
                            AdVideoActivity.this.videoView.start();
                    }
                });
            }
        });
        this.videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        finishWithResult();
                    }
                });
        // Clears isPlayingVideo, stops playback and finishes without a result.
        this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AdVideoActivity.this.isPlayingVideo = false;
                AdVideoActivity.this.stopVideoAndHideControls();
                AdVideoActivity.this.finish();
                return false;
            }
        });
        // Set here, so tapping the layout toggles the controls only after a video view exists.
        // When the controls are showing, the tap hides them on the next loop turn.
        this.contentLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramAnonymousView) {
                if (AdVideoActivity.this.isControlsShowing())
                    AdVideoActivity.this.scheduleHideControls();
                else
                    AdVideoActivity.this.showControls(true);
            }
        });
    }

    private void showLoading()
    {
        try
        {
            // The loading view and its popup are created once and then reused; the animation
            // starts only when the view is first created.
            if (this.loadingView == null) {
                this.loadingView = new LoadingView(this);
                this.loadingView.startAnimation(this.loadingView.getLoadingAnimation());
            }

            if (this.loadingPopup == null)
                this.loadingPopup = new PopupWindow(this.loadingView, DeviceUtils.dpToPxInt(this, 40), DeviceUtils.dpToPxInt(this, 40));

            // The spinner is a 40 dp square.
            this.loadingPopup.showAtLocation(this.contentLayout, Gravity.CENTER, 0, 0);
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * Finishes at once when no video view is shown. Otherwise it pauses and asks; cancelling the
     * dialog only restores immersive mode and leaves the video paused.
     */
    private void confirmExit() {
        if ((this.videoView == null) || (!this.videoView.isShown()))
        {
            finish();
            return;
        }

        if (this.videoView.isPlaying()) {
            this.videoView.pause();
        }
        ChoiceDialog localChoiceDialog = new ChoiceDialog(this);
        localChoiceDialog.setMessage(this.exitPrompt);
        localChoiceDialog.setItems(EXIT_DIALOG_ITEM_INDICES, this.exitButtonLabels);
        localChoiceDialog.setCanceledOnTouchOutside(false);
        localChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog) {
                DeviceUtils.setImmersiveMode(AdVideoActivity.this);
            }
        });
        localChoiceDialog.setClickListener(this.exitDialogClickListener);
        localChoiceDialog.show();
        // Status 1 shows the controller as paused, in line with the pause above.
        if (this.videoControler != null)
            this.videoControler.setVideoPauseStartStatus(1);
    }

    /**
     * Matches by substring in the order zh_cn, then zh_hk or zh_tw, then en. A locale that matches
     * none of these, or an empty one, keeps whatever strings were set before, which are the
     * Chinese defaults on first use.
     */
    private void loadLocalizedStrings()
    {
        String language = DeviceUtils.getLocaleString(this);

        if (TextUtils.isEmpty(language)) return;

        if (language.contains("zh_cn")) {
            this.networkErrorMessage = "当前网络不给力，请稍后重试";
            this.exitButtonLabels = new String[] { "退出", "继续" };
            this.exitPrompt = "你确定要退出吗?";
            this.confirmButtonLabels = new String[] { "确定", "取消" };
            this.mobileNetworkPrompt = "当前正在使用移动网络，是否继续播放"; } else {
            if ((language.contains("zh_hk")) || (language.contains("zh_tw"))) {
                this.networkErrorMessage = "當前網路不給力，請稍後重試";
                this.exitButtonLabels = new String[] { "退出", "繼續" };
                this.exitPrompt = "妳確定要退出嗎?";
                this.confirmButtonLabels = new String[] { "確定", "取消" };
                this.mobileNetworkPrompt = "當前正在使用移動網路，是否繼續播放"; } else {
                if (language.contains("en")) {
                    this.networkErrorMessage = "Network can not connect, please try again later";
                    this.exitButtonLabels = new String[] { "Exit", "Continue" };
                    this.exitPrompt = "Are you sure you want to exit?";
                    this.confirmButtonLabels = new String[] { "Confirm", "Cancel" };
                    this.mobileNetworkPrompt = "Mobile network, whether to continue to play";
                }
            }
        }
    }

    /**
     * Hides the controls on the next loop turn rather than after a delay, and first drops any
     * pending delayed hide.
     */
    private void scheduleHideControls() {
        this.handler.removeCallbacks(this.hideControlsRunnable);
        this.handler.post(this.hideControlsRunnable);
    }

    /**
     * True only when the controller and popup both exist and the popup is on screen.
     */
    private boolean isControlsShowing() {
        if ((this.videoControler == null) || (this.controlPopup == null) ||
                (!this.controlPopup.isShowing())) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate so that both dialogs below and the error toast use the
        // localized text.
        loadLocalizedStrings();

        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowHelper.setupWindow(this);
        this.contentLayout = new RelativeLayout(this);
        this.contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        this.rootFrame = new FrameLayout(this);
        this.rootFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.rootFrame.addView(this.contentLayout);
        // Opaque black (ARGB 0xFF000000) shows behind the video and around it.
        this.rootFrame.setBackgroundColor(-16777216);

        setContentView(this.rootFrame);

        // Guards against creating and binding a second CacheProxy on this instance.
        if (this.networkStateListener == null)
        {
            this.networkStateListener = new CacheProxy(new NetworkTypeProvider()
            {
                @Override
                public int getNetworkType() {

                    return DeviceUtils.getNetworkApnType(AdVideoActivity.this.getApplicationContext());
                }
            });
            PlayUrlBuilder.getInstance().bind(this.networkStateListener, 0);
        }

        if (this.hasStartedPlayback)
        {
            return;
        }
        // A type of -1 shows networkErrorMessage and finishes without playing.
        if (DeviceUtils.getNetworkApnType(this) == -1)
        {
            APP.showToast(this.networkErrorMessage);
            finish();
            return;
        }

        // Any type other than 3 needs confirmation. Cancelling or pressing the cancel item
        // finishes, and the confirm item plays.
        if (DeviceUtils.getNetworkApnType(this) != 3)
        {
            ChoiceDialog localChoiceDialog = new ChoiceDialog(this);
            localChoiceDialog.setMessage(this.mobileNetworkPrompt);
            localChoiceDialog.setItems(MOBILE_DIALOG_ITEM_INDICES, this.confirmButtonLabels);
            localChoiceDialog.setCanceledOnTouchOutside(false);
            localChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog) {
                    AdVideoActivity.this.finish();
                }
            });
            localChoiceDialog.setClickListener(
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed first for either choice; which 1 finishes
                            // and which 0 starts playback.
                            dialog.dismiss();
                            switch (which) {
                                case 1: AdVideoActivity.this.finish();
                                    break;
                                case 0: AdVideoActivity.this.playVideoFromIntent();
                            }

                        }
                    });
            localChoiceDialog.show();
            return;
        }
        playVideoFromIntent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            // Search is swallowed, menu toggles the controls, and back asks before exiting. Other
            // keys get default handling.
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_MENU:
                // Menu hides visible controls, or otherwise shows them with the 3 s auto-hide
                // armed.
                if ((this.controlPopup != null) && (this.controlPopup.isShowing()))
                    this.controlPopup.dismiss();
                else
                    showControls(true);
                return true;
            case KeyEvent.KEYCODE_BACK:
                confirmExit();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Consumes every key-up event, whatever the key.
        return true;
    }

    @Override
    public void onPause()
    {
        // Pauses playback, shows the controller as paused and hides the controls. It then stores
        // the current position through setSeekWhenPrepared so a re-prepared player can resume
        // there.
        if (this.videoView != null) {
            this.videoView.pause();
            if (this.videoControler != null) {
                this.videoControler.setVideoPauseStartStatus(1);
            }
            if ((this.controlPopup != null) && (this.controlPopup.isShowing())) {
                this.controlPopup.dismiss();
            }
            this.videoView.setSeekWhenPrepared(this.videoView.getCurrentPosition());
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        loadLocalizedStrings();
        DeviceUtils.setImmersiveMode(this);
        // Shows the controls without auto-hide when the view is in playback state, so the paused
        // status set in onPause stays visible until the user acts.
        if ((this.videoView != null) && (this.videoView.isInPlaybackState())) {
            showControls(false);
        }
        super.onResume();
    }

}
