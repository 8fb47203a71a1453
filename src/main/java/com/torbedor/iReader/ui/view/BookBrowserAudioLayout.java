/*
 * A card view for one audio book: a cover with a voice badge, title, narrator and info lines, and
 * a play button whose label and animation follow playback. setData binds a PlayInfoBean and picks
 * the first button state. A PlayStateListener is registered with PluginRely when the view is
 * built. It ignores events for other book ids and posts the rest to setState, which is the only
 * place that changes the state field, the playing flag and the button's look. The animations stop
 * when the view is detached or hidden, but the player callback is removed only by release or
 * unregisterPlayStateListener.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import zalverel.book.PlayInfoBean;
import zalverel.loadingview.LoadingDrawable;
import zalverel.push2.MessageViews;
import app.maintab.recommend.BookBrowserFeePresenter;

public class BookBrowserAudioLayout extends RelativeLayout {

    /**
     * 数据初始状态 - 未播放
     */
    public static final int STATE_IDLE = 0;

    /**
     * In setState this state shows the rotating loadingIcon, hides the wave view and labels the
     * button TEXT_PLAYING; player events 1 and 5 map here.
     */
    public static final int STATE_PLAYING = 1;

    /**
     * In setState this state shows the animated wave view instead of the rotating icon, with the
     * same TEXT_PLAYING label; player event 3 maps here.
     */
    public static final int STATE_LOADING = 2;

    public static final int PADDING_DP = 26;

    /**
     * Idle label when setState gets chapterLoaded true; TEXT_FREE_AUDITION below is used when it
     * is false.
     */
    public static final String TEXT_CONTINUE_PLAY = "继续播放";

    public static final String TEXT_PLAYING = "播放中";

    public static final String TEXT_FREE_AUDITION = "免费试听";

    /**
     * Pixel sizes are computed once, when the class loads; COVER_HEIGHT / COVER_WIDTH is the
     * height-to-width ratio given to setHWRatio, about 62.67 / 47 ≈ 1.33.
     */
    public static final int COVER_WIDTH = Util.dipToPixel2(47);

    public static final int COVER_HEIGHT = (int) Util.dipToPixel4(62.67f);

    public static final int SMALL_GAP = Util.dipToPixel2(2);

    public static final int ICON_PADDING = Util.dipToPixel2(3);

    public static final int TEXT_GAP = Util.dipToPixel2(7);

    public static final int VOICE_ICON_SIZE = Util.dipToPixel2(16);

    public static final int LOADING_SIZE = Util.dipToPixel2(18);

    public static final int BUTTON_HEIGHT = Util.dipToPixel2(24);

    /**
     * Besides sizing the button, this width is the right margin of the title and author, so their
     * single ellipsized line ends before the button's column at the right edge.
     */
    public static final int BUTTON_WIDTH = Util.dipToPixel2(67);

    /**
     * Time for one full 360° turn of loadingIcon; the animator repeats without end, so with 800 ms
     * a frame at 200 ms shows 90°.
     */
    public static int ROTATE_DURATION = 800;

    public TextView titleView;

    public TextView authorView;

    public TextView auditionText;

    public TextView infoText;

    public LinearLayout playButton;

    public LoadingDrawable loadingDrawable;

    public AnimImageView coverView;

    public View waveView;

    public ImageView loadingIcon;

    public ValueAnimator rotateAnimator;

    public PlayInfoBean audioInfo;

    /**
     * Last value passed to setState, stored even when audioInfo is null, so refreshState can
     * redraw it later.
     */
    public int state;

    public PlayStateListener playStateListener;

    /**
     * True for both STATE_PLAYING and STATE_LOADING, false for any other state; isPlaying returns
     * it.
     */
    public boolean playing;


    /**
     * Dark translucent ARGB fill with a 1dp light stroke and 4dp corners.
     */
    private Drawable createCoverBackground(Context context) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(Util.dipToPixel2(1), 0x21FCFCFC);
        gd.setColor(0xD8000000);
        gd.setCornerRadius(Util.dipToPixel2(context, 4));
        return gd;
    }

    public BookBrowserAudioLayout(Context context) {
        this(context, null);
    }

    public BookBrowserAudioLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookBrowserAudioLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every view field is created in initViews, so the other methods rely on the constructor
        // having run it.
        initViews(context);
    }

    private void initViews(Context context) {
        setBackgroundDrawable(createCoverBackground(context));
        int paddingPx = Util.dipToPixel2(context, 12);
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        coverView = new AnimImageView(context);
        coverView.setDefBitmap(R.drawable.img_book_cover_default);
        // The ids matter because the voice icon and text lines are placed with RIGHT_OF and
        // ALIGN_BOTTOM rules that name coverView.getId().
        coverView.setId(R.id.book_cover_iv);
        LayoutParams coverParams = new LayoutParams(COVER_WIDTH, COVER_HEIGHT);
        coverParams.rightMargin = Util.dipToPixel2(8);
        coverView.setLayoutParams(coverParams);
        coverView.setHWRatio(COVER_HEIGHT * 1.0f / COVER_WIDTH);
        addView(coverView);

        ImageView coverVoiceIcon = new ImageView(context);
        coverVoiceIcon.setImageResource(R.drawable.cover_voice);

        LayoutParams voiceIconParams = new LayoutParams(VOICE_ICON_SIZE, VOICE_ICON_SIZE);
        // With only ALIGN_BOTTOM and no horizontal rule, the icon sits at the parent's left
        // padding like the cover, so it overlays the cover's bottom-left corner 2dp in; adding it
        // after the cover draws it on top.
        voiceIconParams.addRule(ALIGN_BOTTOM, coverView.getId());
        int dip2 = SMALL_GAP;
        voiceIconParams.leftMargin = dip2;
        voiceIconParams.bottomMargin = dip2;
        coverVoiceIcon.setLayoutParams(voiceIconParams);
        addView(coverVoiceIcon);

        titleView = new TextView(context);
        titleView.setId(R.id.tv_title);
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.rightMargin = BUTTON_WIDTH;
        textParams.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
        textParams.topMargin = Util.dipToPixel2(2);
        titleView.setLayoutParams(textParams);
        titleView.setTextColor(0xFFFCFCFC);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setIncludeFontPadding(false);
        addView(titleView);

        authorView = new TextView(context);
        // The author line needs an id because infoText is placed BELOW it; infoText needs none
        // since nothing anchors to it.
        authorView.setId(R.id.id_book_author);
        LayoutParams authorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        authorParams.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
        authorParams.addRule(RelativeLayout.BELOW, titleView.getId());
        authorParams.rightMargin = BUTTON_WIDTH;
        authorParams.topMargin = TEXT_GAP;
        authorView.setLayoutParams(authorParams);
        authorView.setTextColor(0xA5FCFCFC);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        authorView.setMaxLines(1);
        authorView.setEllipsize(TextUtils.TruncateAt.END);
        // Font padding is off on each text line so the TEXT_GAP top margins alone set the visible
        // spacing.
        authorView.setIncludeFontPadding(false);
        addView(authorView);

        infoText = new TextView(context);
        LayoutParams infoParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoParams.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
        infoParams.addRule(RelativeLayout.BELOW, authorView.getId());
        infoParams.topMargin = TEXT_GAP;
        infoText.setLayoutParams(infoParams);
        infoText.setTextColor(0xA5FCFCFC);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        infoText.setMaxLines(1);
        infoText.setEllipsize(TextUtils.TruncateAt.END);
        infoText.setIncludeFontPadding(false);
        addView(infoText);

        playButton = createPlayButton(context);
        addView(playButton);

        playStateListener = new PlayStateListener();
        // The player keeps this listener until unregisterPlayStateListener or release removes it;
        // onDetachedFromWindow does not.
        PluginRely.addPlayStateCallback(playStateListener);
    }

    /**
     * Also fills the loadingIcon, waveView and loadingDrawable fields; setState depends on them.
     * The row holds, in order, the hidden rotating icon, the wave view and the label, centered in
     * a 67×24dp pill.
     */
    private LinearLayout createPlayButton(Context context) {
        LinearLayout playButton = new LinearLayout(context);
        LayoutParams buttonParams = new LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        playButton.setLayoutParams(buttonParams);
        playButton.setGravity(Gravity.CENTER);
        playButton.setBackgroundDrawable(createPlayButtonBackground(context));
        playButton.setOrientation(LinearLayout.HORIZONTAL);

        loadingIcon = new ImageView(context);
        loadingIcon.setLayoutParams(new LinearLayout.LayoutParams(LOADING_SIZE, LOADING_SIZE));
        loadingIcon.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
        loadingIcon.setImageResource(R.drawable.voice_control_loading_white);
        loadingIcon.setVisibility(GONE);
        playButton.addView(loadingIcon);

        waveView = new View(context);
        loadingDrawable = new LoadingDrawable(waveView, 0.0f);
        // The drawable's bitmap is hidden and the drawable is the background of an empty View;
        // setState starts and stops it.
        loadingDrawable.setBitmapHidden(true);
        waveView.setBackgroundDrawable(loadingDrawable);
        waveView.setLayoutParams(new LinearLayout.LayoutParams(LOADING_SIZE, LOADING_SIZE));
        waveView.setTranslationX(-Util.dipToPixel2(1));
        playButton.addView(waveView);

        auditionText = new TextView(context);
        auditionText.setTextColor(0xFFFCFCFC);
        auditionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        auditionText.setMaxLines(1);
        auditionText.setIncludeFontPadding(false);
        playButton.addView(auditionText);

        Util.setContentDesc(playButton, "BookBrowserAuditionButton");
        return playButton;
    }

    private Drawable createPlayButtonBackground(Context context) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(Util.dipToPixel2(12));
        gd.setColor(0xFFE8554D);
        return gd;
    }

    /**
     * The state is stored before the audioInfo check, so without data nothing is drawn but
     * refreshState can still use the value. Values other than PLAYING and LOADING take the idle
     * branch, and chapterLoaded only counts there: setState(STATE_IDLE, false) shows
     * TEXT_FREE_AUDITION, setState(STATE_IDLE, true) shows TEXT_CONTINUE_PLAY.
     */
    private void setState(int state, boolean chapterLoaded) {
        this.state = state;
        if (audioInfo == null) {
            return;
        }
        if (STATE_PLAYING == state) {
            waveView.setVisibility(GONE);
            loadingDrawable.stop();
            loadingIcon.setVisibility(VISIBLE);
            startRotate();
            auditionText.setText(TEXT_PLAYING);
            // The label moves SMALL_GAP left while an icon is shown beside it and goes back to 0
            // in the idle branch.
            auditionText.setTranslationX(-SMALL_GAP);
            playing = true;
        } else if (STATE_LOADING == state) {
            stopRotate();
            waveView.setVisibility(VISIBLE);
            loadingDrawable.start();
            auditionText.setText(TEXT_PLAYING);
            auditionText.setTranslationX(-SMALL_GAP);
            playing = true;
        } else {
            stopRotate();
            loadingDrawable.stop();
            waveView.setVisibility(GONE);
            if (chapterLoaded) {
                auditionText.setText(TEXT_CONTINUE_PLAY);
            } else {
                auditionText.setText(TEXT_FREE_AUDITION);
            }
            auditionText.setTranslationX(0);
            playing = false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopLoading() {
        loadingDrawable.stop();
    }

    /**
     * One animator is created lazily and reused; the isRunning check keeps repeated calls from
     * restarting it at 0°, which would make the icon jump.
     */
    private void startRotate() {
        if (rotateAnimator == null) {
            rotateAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            rotateAnimator.setDuration(ROTATE_DURATION);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (loadingIcon != null) {
                        float value = animation.getAnimatedFraction();
                        // The fraction runs 0→1 every cycle, so 0.5 gives 180°.
                        loadingIcon.setRotation(360f * value);
                    }
                }
            });
        }
        if (!rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    /**
     * cancel leaves the icon at its last angle; the next startRotate begins again from fraction 0.
     */
    private void stopRotate() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        if (loadingIcon != null) {
            loadingIcon.setVisibility(GONE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the animations stop here; the player callback stays registered.
        stopLoading();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }


    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // visibility is the new visibility of changedView, which may be this view or an ancestor.
        // Without data, setState only records STATE_IDLE, because it draws nothing when audioInfo
        // is null.
        if (visibility == VISIBLE) {
            if (audioInfo == null) {
                setState(STATE_IDLE, false);
            } else {
                refreshState();
            }
        } else {
            stopLoading();
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
            }
        }
    }

    /**
     * 更改播放状态
     */
    public void refreshState() {
        // Needs audioInfo to be set, since isChapterLoaded is called on it directly.
        setState(state, audioInfo.isChapterLoaded());
    }

    /**
     * 继续播放
     *
     * @return 是否可以继续播放
     */
    public boolean tryResumePlay(BookBrowserFeePresenter feePresenter) {
        // Switches the button to the playing look before looking up the saved task. It returns
        // true only when PluginRely has a last task for the book with an "mChapterId"; that
        // chapter is played and feePresenter is told.
        if (audioInfo == null) {
            return false;
        }
        if (TextUtils.isEmpty(audioInfo.bookId)) {
            return false;
        }
        // A bookId that is not a number makes Integer.valueOf throw NumberFormatException.
        int bookId = Integer.valueOf(audioInfo.bookId);
        if (bookId <= 0) {
            return false;
        }
        setState(STATE_PLAYING, false);
        Bundle lastTasker = PluginRely.getLastPlayTasker(bookId);
        if (lastTasker != null) {
            // -1 is the default when the bundle has no "mChapterId", so a task without a saved
            // chapter ends in false.
            int lastChapterId = lastTasker.getInt("mChapterId", -1);
            if (lastChapterId != -1) {
                String chapterName = lastTasker.getString("mChapterName");
                PluginRely.play(bookId, audioInfo.bookName, lastChapterId, chapterName, audioInfo.audioType);
                feePresenter.playChapter(audioInfo, false);
                return true;
            }
        }
        return false;
    }

    /**
     * audioInfo must not be null, since its fields are read at once. The texts are always filled,
     * but without a bookId the button state is left as it was. For the book the player already
     * has, the wave view shows (STATE_LOADING); otherwise the idle label depends on
     * isChapterLoaded.
     */
    public void setData(PlayInfoBean audioInfo) {
        this.audioInfo = audioInfo;
        MessageViews.loadAnimImage(coverView, audioInfo.picUrl, COVER_WIDTH, COVER_HEIGHT);
        titleView.setText(audioInfo.bookName);
        authorView.setText(audioInfo.player);
        infoText.setText(audioInfo.pv);
        if (TextUtils.isEmpty(audioInfo.bookId)) {
            return;
        }
        boolean loaded = audioInfo.isCurrentBook();
        if (loaded) {
            setState(STATE_LOADING, true);
        } else {
            setState(STATE_IDLE, audioInfo.isChapterLoaded());
        }
    }

    public void setOnPlayBtnClickListener(View.OnClickListener clickListener) {
        playButton.setOnClickListener(clickListener);
    }

    public void pausePlay() {
        // The label is set first, with chapterLoaded true so it reads TEXT_CONTINUE_PLAY, and then
        // the player is paused.
        setState(STATE_IDLE, true);
        PluginRely.pause();
    }

    /**
     * The owner is done with the view: the player callback is removed and the animations stop.
     */
    public void release() {
        unregisterPlayStateListener();
        stopLoading();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    public void unregisterPlayStateListener() {
        if (playStateListener != null) {
            PluginRely.removePlayStateCallback(playStateListener);
        }
    }


    /**
     * A non-static inner class, so it reads the enclosing view's audioInfo and calls its setState.
     * Only onMediaError, onPlayerStateChanged and cancel act, and each only for events whose book
     * id equals audioInfo.bookId.
     */
    public class PlayStateListener implements PluginRely.OnPlayStateChangedListener {

        @Override
        public void onMediaParepared(Bundle preparedTask, int playStatus) {

        }

        @Override
        public void onPlayPositionChanged(Bundle autoBreakTask, int playState) {

        }

        @Override
        public void onBufferingProgressChanged(Bundle playTask, int progress) {

        }

        @Override
        public void onMediaError(final int bookId, final int chapterId, final Exception e) {
            if (audioInfo == null) {
                return;
            }
            if (TextUtils.isEmpty(audioInfo.bookId)) {
                return;
            }
            if (bookId != Integer.valueOf(audioInfo.bookId)) {
                return;
            }
            // setState is posted to APP.getCurrHandler() instead of being called inside the
            // callback, so it runs later and checks audioInfo as it is at that moment.
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    // After a media error for this book, the button goes idle with the
                    // TEXT_CONTINUE_PLAY label.
                    setState(STATE_IDLE, true);
                }
            });
        }

        @Override
        public void onPlayerStateChanged(Bundle taskBundle, int state) {
            int loadingState;
            // The player state is mapped as 1 or 5 → STATE_PLAYING, 3 → STATE_LOADING and any
            // other value → STATE_IDLE; for example 3 shows the wave animation.
            switch (state) {
                case 1:
                case 5:
                    loadingState = STATE_PLAYING;
                    break;
                case 3:
                    loadingState = STATE_LOADING;
                    break;
                default:
                    loadingState = STATE_IDLE;
                    break;
            }
            // The mapping is computed first but thrown away when the bundle is null or no book is
            // bound.
            if (taskBundle == null) {
                return;
            }
            if (audioInfo == null) {
                return;
            }
            if (TextUtils.isEmpty(audioInfo.bookId)) {
                return;
            }
            int audioBookId = Integer.valueOf(audioInfo.bookId);
            // getInt returns 0 when "mBookId" is absent, so such an event matches only a bound
            // bookId of "0".
            int eventBookId = taskBundle.getInt("mBookId");
            if (eventBookId != audioBookId) {
                return;
            }
            final int finalLoadingState = loadingState;
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    // chapterLoaded is passed as true, so any idle result from the player labels
                    // the button TEXT_CONTINUE_PLAY.
                    setState(finalLoadingState, true);
                }
            });

        }

        @Override
        public void loadFeeTasker(Bundle feeTaskerBundle) {

        }

        @Override
        public void loadPlayTaskerFinish(Bundle playTaskerBundle) {

        }

        @Override
        public void loadPlayTasker(int bookId, int chapterId) {

        }

        @Override
        public void cancel(final int bookId, int chapterId) {
            if (audioInfo == null) {
                return;
            }
            if (TextUtils.isEmpty(audioInfo.bookId)) {
                return;
            }
            if (bookId != Integer.valueOf(audioInfo.bookId)) {
                return;
            }
            // A cancel for this book resets the button the same way as a media error.
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    setState(STATE_IDLE, true);
                }
            });
        }

    }


}
