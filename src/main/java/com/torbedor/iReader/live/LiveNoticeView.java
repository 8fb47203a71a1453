/*
 * Shows a live-stream notice as a banner that slides down from under the status bar and slides
 * back up on its own. setData fills the avatar, nickname and optional title, stores the notice's
 * timestamp through SPHelper, plays the slide-in and schedules a dismissal 5000 ms later. Passing
 * null clears the notice and only slides the banner out. Tapping the banner opens the live-room
 * page with the notice's room id and user name, then dismisses it. Slide-out removes the view from
 * its parent once the animation ends or is cancelled.
 */
package com.torbedor.iReader.live;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BoderRoundImageView;
import com.torbedor.iReader.ui.view.widget.LivingStreamerView;

/**
 * 直播提醒视图
 */
public class LiveNoticeView extends RelativeLayout {

    // 直播主播头像
    public BoderRoundImageView avatarView;
    public TextView titleView;
    public TextView nickNameView;
    /**
     * The tag overlaps the avatar: it is aligned to the avatar's bottom and starts 37dp from the
     * left, inside the span that the avatar covers (12dp margin plus 50dp width).
     */
    public LivingStreamerView livingTagView;
    public ImageView arrowView;

    /**
     * Holds the notice last passed to setData, or null; the click handler reads it through
     * getNotice.
     */
    public LiveNotice notice;

    public LiveNoticeView(Context context) {
        this(context, null);
    }

    public LiveNoticeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveNoticeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.live_notice_bg);
        initViews();
    }

    private void initViews() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        avatarView = new BoderRoundImageView(getContext());
        avatarView.setId(R.id.id_streamer_head);
        avatarView.setImageResource(R.drawable.default_avatar);
        avatarView.setBorder(getResources().getColor(R.color.color_FE4E87), Util.dipToPixel(PluginRely.getAppContext(), 2));
        lp.addRule(CENTER_VERTICAL);
        lp.width = (int) Util.dipToPixel4(50);
        lp.height = (int) Util.dipToPixel4(50);
        // The 12dp top and bottom margins around the 50dp avatar give the banner at least 74dp of
        // height (12 + 50 + 12).
        lp.topMargin = (int) Util.dipToPixel4(12);
        lp.bottomMargin = (int) Util.dipToPixel4(12);
        lp.leftMargin = (int) Util.dipToPixel4(12);
        addView(avatarView, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        livingTagView = new LivingStreamerView(getContext());
        livingTagView.setId(R.id.id_living_tag);
        lp.addRule(ALIGN_BOTTOM, avatarView.getId());
        lp.leftMargin = (int) Util.dipToPixel4(37);
        addView(livingTagView, lp);

        // Both text views get this fixed width, 140dp less than the display width. They are also
        // bounded by the living tag on the left and the arrow on the right.
        int totalWidth = (int) (PluginRely.getDisplayWidth() - Util.dipToPixel4(140));
        lp = new RelativeLayout.LayoutParams(totalWidth, LayoutParams.WRAP_CONTENT);
        nickNameView = new TextView(getContext());
        nickNameView.setSingleLine();
        nickNameView.setEllipsize(TextUtils.TruncateAt.END);
        nickNameView.setId(R.id.id_live_notice_title);
        nickNameView.setTextColor(getResources().getColor(R.color.white));
        nickNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ( nickNameView.getPaint()).setFakeBoldText(true);
        lp.addRule(RIGHT_OF, R.id.id_living_tag);
        // The arrow is referenced by id before it is added; RelativeLayout resolves these rules
        // when it measures, so the order of the addView calls does not matter.
        lp.addRule(LEFT_OF, R.id.id_live_notice_arrow);
        lp.topMargin = (int) Util.dipToPixel4(12);
        lp.leftMargin = (int) Util.dipToPixel4(10);

        addView(nickNameView, lp);

        lp = new RelativeLayout.LayoutParams(totalWidth, LayoutParams.WRAP_CONTENT);
        titleView = new TextView(getContext());
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        lp.addRule(RIGHT_OF, R.id.id_living_tag);
        lp.addRule(LEFT_OF, R.id.id_live_notice_arrow);
        // Stacks the title under the nickname; setData moves the nickname to the vertical center
        // when there is no title.
        lp.addRule(BELOW, R.id.id_live_notice_title);
        lp.topMargin = (int) Util.dipToPixel4(7);
        lp.leftMargin = (int) Util.dipToPixel4(10);
        addView(titleView, lp);

        lp = new RelativeLayout.LayoutParams((int) Util.dipToPixel4(9), (int) Util.dipToPixel4(16));
        arrowView = new ImageView(getContext());
        arrowView.setId(R.id.id_live_notice_arrow);
        arrowView.setScaleType(ImageView.ScaleType.FIT_XY);
        arrowView.setImageResource(R.drawable.icon_pink_arrow_right);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        lp.rightMargin = (int) Util.dipToPixel4(25);
        addView(arrowView, lp);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The banner's own params are FrameLayout params: it sits just below the status bar, inset
        // 10dp on the left and 20dp narrower than the display.
        layoutParams.topMargin = PluginRely.getStatusBarHeight();
        layoutParams.width = (int) (PluginRely.getDisplayWidth() - Util.dipToPixel4(20));
        layoutParams.leftMargin = (int) Util.dipToPixel4(10);
        setLayoutParams(layoutParams);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that PluginRely reports as a quick click are ignored, as are taps made
                // while no notice is set.
                if (PluginRely.inQuickClick()) {
                    return;
                }
                if (getNotice(LiveNoticeView.this) == null) {
                    return;
                }
                // The notice's room id and user name go to the live-room fragment, with
                // page_source marking the notice as the entry point.
                Bundle bundle = new Bundle();
                bundle.putString("page_source", "notice");
                bundle.putString("room_id", getNotice(LiveNoticeView.this).roomId);
                bundle.putString("anchor_num", getNotice(LiveNoticeView.this).userName);
                PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(),
                        "plugin://pluginwebdiff_live/AudienceLiveRoomFragment", bundle);
                dismiss(LiveNoticeView.this);
            }
        });
    }

    /**
     * The animation starts at minus (status bar height + own height), which puts the banner fully
     * above the screen given its status-bar top margin. It then decelerates to 0 over 200 ms. If
     * the view has not been laid out yet, getHeight() is 0 and the start offset covers only the
     * status bar.
     */
    private void slideIn() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "translationY",
                -PluginRely.getStatusBarHeight() - getHeight(), 0);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setDuration(200);
        objectAnimator.start();
    }

    /**
     * Mirrors slideIn, moving from 0 up to the hidden offset; the listener detaches the view when
     * the animation stops.
     */
    private void slideOut() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "translationY", 0,
                -PluginRely.getStatusBarHeight() - getHeight());
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setDuration(200);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getContext() == null) {
                    return;
                }
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(LiveNoticeView.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (getContext() == null) {
                    return;
                }
                // A cancelled Animator also calls onAnimationEnd afterwards, so removal can be
                // attempted twice; the parent check makes the second attempt do nothing.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(LiveNoticeView.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        objectAnimator.start();
    }

    public void setData(LiveNotice notice) {
        this.notice = notice;
        // A null notice hides the banner and schedules nothing.
        if (notice == null) {
            slideOut();
            return;
        }
        ZyImageLoader.getInstance().get(avatarView, this.notice.avatarUrl, 0, 0, null);
        nickNameView.setText(this.notice.nickName);
        // With no title, the nickname drops its 12dp top margin and is centered vertically in
        // place of the two-line layout, and titleView is given no text.
        if (TextUtils.isEmpty(this.notice.title)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nickNameView.getLayoutParams();
            lp.topMargin = 0;
            lp.addRule(CENTER_VERTICAL);
            nickNameView.setLayoutParams(lp);
        } else {
            titleView.setText(this.notice.title);
        }
        // The timestamp is written under key_live_notice_rtn before the banner slides in.
        SPHelper.getInstance().setLong("key_live_notice_rtn", this.notice.timestamp);
        LOG.D("MainTabFragment", "setData timeST = " + this.notice.timestamp);
        slideIn();
        // The banner hides itself 5000 ms after setData, whether or not it was tapped.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss(LiveNoticeView.this);
            }
        }, 5000);
    }

    /**
     * Static accessors used by the click listener; getNotice returns the current field, which can
     * be null.
     */
    public static LiveNotice getNotice(LiveNoticeView liveNoticeView) {
        return liveNoticeView.notice;
    }

    public static void dismiss(LiveNoticeView liveNoticeView) {
        liveNoticeView.slideOut();
    }

}
