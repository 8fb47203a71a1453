/*
 * Builds the reading screen's top menu bar on top of WindowReadMenu. build(int) inflates the head
 * row, finds its buttons and gives each an integer action code as its tag. One shared listener
 * sends every click on to ListenerMenuBar using that code. It also places a jump-remind panel near
 * the bottom of the window. The open and close animations slide the bar, tell
 * MenuOpenCloseListener the bottom layout's height and, on open, may shake the gift icon at most
 * once per book per day, tracked in a small file of bookId=time entries. build reads the
 * add-to-shelf flag, the red-point listener and the audio listener, so set them before calling it.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.player.entry.PlayEntryUtils;
import zalverel.c7JatnSX4O.ColorUtils2;
import app.util2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Lint's ViewConstructor check is silenced because every constructor takes an Activity rather than
 * a Context, so the layout inflater cannot create this view from XML.
 */
@SuppressLint("ViewConstructor")
public class ReadMenu_Bar extends WindowReadMenu {
    public ImageView mAddBookShelfImage; // 加入书架图标
    public TextView mAddBookShelfText; // 加入书架文字
    public boolean mIsAIRead;
    public boolean mIsListenRead;
    /**
     * Read only in build, where true shows the add-to-shelf label and icon and false shows the
     * already-added icon with empty text; changing it later does not redraw the row.
     */
    public boolean mIsAddBookShelfVisible;
    /**
     * Shared by every header control; each control carries an Integer tag naming its action, and
     * that code goes to ListenerMenuBar along with this window's id and a y offset.
     */
    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view given this listener must already have an Integer tag, or the unboxing cast
            // fails at click time.
            int type = (Integer) v.getTag();
            // The y offset is the title bar's top plus its top padding, for example top 0 and
            // padding 72 px give 72, just under the padded area.
            int h = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (mListenerMenuBar != null) {
                // The callback is skipped whenever Util.inQuickClick() returns true, but the
                // add-to-shelf change below still runs on such a click.
                if (!Util.inQuickClick()) mListenerMenuBar.onMenuBar(getId(), type, 0, h);
            }
            // Code 18 is the add-to-shelf tag set in build; the row switches at once to the
            // already-added look, the same state build uses when mIsAddBookShelfVisible is false.
            if (type == 18) { // 加入书架
                if (mAddBookShelfLayout != null) {
                    mAddBookShelfText.setText("");
                    mAddBookShelfImage.setImageResource(R.drawable.ic_read_add_bookshelf_already);
                }
                // The floating shelf image slides out to the right, and fillAfter keeps it
                // off-screen until it is removed.
                if (mAddBookShelfAnimImage != null) {
                    Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                    hideAnimation.setFillAfter(true);
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removal is posted to the application handler, so the parent's
                            // children are not changed while the animation callback is still
                            // running.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    BookSHUtil.removeFromParent(mAddBookShelfAnimImage);
                                    // Clearing the field makes the later open, close and
                                    // night-mode code skip this image.
                                    mAddBookShelfAnimImage = null;
                                }
                            });
                        }


                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mAddBookShelfAnimImage.startAnimation(hideAnimation);
                }
            }
        }
    };
    public View mHeadLayout;
    public ImageView mBackImage; // 返回
    public ImageView mMoreImage; // 更多
    public Button mFreeAdButton; // 免广告
    public Button mPackageOrderButton; // 包月 | 订购
    public Button mMagazineHistoryButton;//期刊
    public ImageView mTtsImage; // 听书
    /**
     * Receives (window id, action code, 0, y) for header clicks, and code 9 with y 0 from
     * onclickTTS.
     */
    public ListenerMenuBar mListenerMenuBar;
    public ImageView mDownloadImage;
    public TextView mDownloadText;
    /**
     * Called with no null check in onEnterAnimation and onCloseAnimation, so it must be set before
     * the menu opens or closes.
     */
    public MenuOpenCloseListener mMenuOpenCloseListener;
    public WindowMenu_Bar.IRedPointListener mRedPointListener;
    public View mTtsRedPoint;
    public View mMoreRedPoint;
    /**
     * Floating jump-remind panel added near the bottom of this window; hidden on open and faded
     * out on close or in showLayout.
     */
    public NightShadowLinearLayout mJumpRemindLayout;
    public boolean mNightCheck;
    public View mAddBookShelfLayout;
    public View mDownloadLayout;
    public ImageView mAddBookShelfAnimImage;
    public boolean mIsAdFreeMode;
    public ImageView mGiftImage;
    /**
     * Path of the file that keeps gift-guide history as comma-separated bookId=millis entries,
     * newest first.
     */
    public static final String EXTRA_GUIDE_SEND_GIFT = PATH.getCacheDirInternal() + ".key_send_gift_history";
    /**
     * The gift icon's shake; each new shake replaces it and closing the menu cancels it.
     */
    public android.animation.ObjectAnimator mGiftAnimator;
    public boolean mExtraFlag;
    public ViewGroup mResetLayout;
    public ImageView mResetImage;
    public ListenerBright mListenerBright;

    public ReadMenu_Bar(Activity context) {
        super(context);
    }

    public ReadMenu_Bar(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ReadMenu_Bar(Activity context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A positive bookId marks an online book, which the gift shake needs; the shelf and download
     * buttons only test for nonzero, so for bookId -1 they show but the gift never shakes.
     */
    public ReadMenu_Bar(Activity context, int bookId, boolean isNotCover, boolean isGift, boolean flag) {
        super(context);
        mBookId = bookId;
        mIsOnlineBook = bookId > 0;
        mIsNotCover = isNotCover;
        mIsGiftSwitchOn = isGift;
        // Ad-free mode is read once here; build uses it for the TTS and download icons, so a later
        // change of that mode is not reflected.
        mIsAdFreeMode = isShowAdFreeMode();
        mExtraFlag = flag;
    }

    /**
     * super.build(type) must run first; the rest uses the base window's inflater, addTitleBar and
     * findViewById.
     */
    @Override
    public void build(int type) {
        super.build(type);

        // Inflated without a root; its layout params come from the addTitleBar call further down.
        NightShadowLinearLayout headshadowLayout = (NightShadowLinearLayout) mInflater.inflate(R.layout.read_menu_head, null);
        setNightLayoutColor(headshadowLayout);
        mHeadLayout = headshadowLayout;
        mBackImage = (ImageView) mHeadLayout.findViewById(R.id.read_back);
        mMoreImage = (ImageView) mHeadLayout.findViewById(R.id.read_more);
        mFreeAdButton = (Button) mHeadLayout.findViewById(R.id.menu_head_item_free_ad);
        mPackageOrderButton = (Button) mHeadLayout.findViewById(R.id.menu_head_item_packageOrder);
        mMagazineHistoryButton = (Button) mHeadLayout.findViewById(R.id.menu_head_magazine_history);
        mTtsImage = (ImageView) mHeadLayout.findViewById(R.id.menu_head_item_tts);
        // In ad-free mode the TTS icon only looks disabled; it keeps its click listener and tag 9.
        if (mIsAdFreeMode) {
            mTtsImage.setImageResource(R.drawable.img_tts_disable);
        } else {
            mTtsImage.setImageResource(R.drawable.img_tts);
        }
        mGiftImage = (ImageView) mHeadLayout.findViewById(R.id.menu_head_item_gift);

        mAddBookShelfLayout = mHeadLayout.findViewById(R.id.ll_add_bookshelf);
        mAddBookShelfLayout.setVisibility(View.VISIBLE);
        // This tag is what the code-18 branch in menuClickListener matches.
        mAddBookShelfLayout.setTag(18);
        mAddBookShelfLayout.setOnClickListener(menuClickListener);

        mAddBookShelfImage = (ImageView) mHeadLayout.findViewById(R.id.menu_head_item_add_bookshelf);
        mAddBookShelfText = (TextView) mHeadLayout.findViewById(R.id.menu_head_item_add_bookshelf_tv);

        mAddBookShelfImage.setImageResource(R.drawable.ic_read_add_bookshelf);

        // A book id of 0 hides the add-to-shelf row, overriding the VISIBLE set just above.
        if (mBookId != 0) {
            mAddBookShelfLayout.setVisibility(View.VISIBLE);
        } else {
            mAddBookShelfLayout.setVisibility(View.GONE);
        }
        if (mIsAddBookShelfVisible) {
            mAddBookShelfText.setText("加入书架");
            mAddBookShelfImage.setImageResource(R.drawable.ic_read_add_bookshelf);
        } else {
            mAddBookShelfText.setText("");
            mAddBookShelfImage.setImageResource(R.drawable.ic_read_add_bookshelf_already);
        }

        mDownloadLayout = mHeadLayout.findViewById(com.maplehaze.adsdk.R.id.ll_download);
        mDownloadLayout.setVisibility(View.VISIBLE);
        mDownloadImage = (ImageView) mHeadLayout.findViewById(R.id.menu_head_item_download);
        mDownloadText = (TextView) mHeadLayout.findViewById(R.id.menu_head_item_download_tv);
        // The download row shows only for a nonzero book id, with the VIP icon in ad-free mode.
        if (mBookId != 0) {
            if (mIsAdFreeMode) {
                mDownloadImage.setImageResource(R.drawable.ic_read_download_vip);
            } else {
                mDownloadImage.setImageResource(R.drawable.ic_read_item_download);
            }
            mDownloadLayout.setVisibility(View.VISIBLE);
        } else {
            mDownloadLayout.setVisibility(View.GONE);
        }
        // Runs after the book-id check, so this hide wins over any earlier VISIBLE.
        if (AdUtil.needHideVipEntrance()) {
            mDownloadLayout.setVisibility(GONE);
        }

        mBackImage.setImageResource(R.drawable.ic_read_menu_back);
        mMoreImage.setImageResource(R.drawable.ic_read_menu_more);
        mMoreRedPoint = mHeadLayout.findViewById(R.id.redpoint_more);
        mTtsRedPoint = mHeadLayout.findViewById(R.id.redpoint_tts);

        mTtsRedPoint = mHeadLayout.findViewById(R.id.redpoint_tts);
        // The red-point listener gets action code 9 and the TTS dot; a listener set after build is
        // never told.
        if (mRedPointListener != null) {
            mRedPointListener.onViewShow(9, mTtsRedPoint);
        }

        // initAudioView registers this view with PlayEntryUtils, and onCloseAnimation removes it.
        mPlayTrendsView = (PlayTrendsView) mHeadLayout.findViewById(R.id.audio_playentry_read_txt);
        initAudioView();

        mBackImage.setOnClickListener(menuClickListener);
        mMoreImage.setOnClickListener(menuClickListener);
        mFreeAdButton.setOnClickListener(menuClickListener);
        mPackageOrderButton.setOnClickListener(menuClickListener);
        mMagazineHistoryButton.setOnClickListener(menuClickListener);
        mTtsImage.setOnClickListener(menuClickListener);
        mGiftImage.setOnClickListener(menuClickListener);
        mDownloadLayout.setOnClickListener(menuClickListener);


        // These codes are what ListenerMenuBar receives; download uses 47 on both its image and
        // its row, while only the row has the listener.
        mBackImage.setTag(1);
        mMoreImage.setTag(4);
        mFreeAdButton.setTag(39);
        mPackageOrderButton.setTag(6);
        mMagazineHistoryButton.setTag(10);
        mTtsImage.setTag(9);
        mGiftImage.setTag(38);
        mDownloadImage.setTag(47);
        mDownloadLayout.setTag(47);

        // The head row fills the title bar in both directions.
        addTitleBar(headshadowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Any Throwable while setting up the jump-remind panel is swallowed, and build goes on to
        // accessibility labels, the gift switch and theming.
        try {
            mJumpRemindLayout = (NightShadowLinearLayout) inflate(getContext(), R.layout.read_jump_remind2, null);
            NightShadowLinearLayout readJumpRemindLay = mJumpRemindLayout;
            // Both corner radii are 37 dp; the two helpers turn dp into pixels.
            readJumpRemindLay.setRxRy(Util.dipToPixel2(37), Util.dipToPixel(getResources(), 37));
            readJumpRemindLay.setVisibility(GONE);
            mResetLayout = mJumpRemindLayout.findViewById(R.id.ll_read_jump_reset);
            mResetImage = mJumpRemindLayout.findViewById(R.id.read_jump_reset);
            setResetButtonStatus(false);
            TextView chapEndJump = mJumpRemindLayout.findViewById(R.id.read_chap_currJump);
            TextView chapNameTitle = mJumpRemindLayout.findViewById(R.id.read_chap_Name);
            setReadJumpRemind(mJumpRemindLayout, mResetImage, chapNameTitle, chapEndJump, mResetLayout);
            // The panel is 240 x 50 dp, centred at the bottom with 20 dp side margins.
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(Util.dipToPixel(getResources(), 240), Util.dipToPixel(getResources(), 50));
            //父布局相对对齐规则
            rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            //父布局居中对齐规则
            rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            //设置控件margin值
            rParams.rightMargin = rParams.leftMargin = Util.dipToPixel2(20);
            //底边距
            int bottomMargin = Util.dipToPixel(getContext(), 37 + 144);

            // 沉浸式时加上导航栏高度
            if (DeviceInfor.isCanImmersive(APP.getAppContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
                // The navigation bar height is added only when the device supports immersive mode
                // and the read config enables it; at density 2, 181 dp is 362 px, and a 96 px bar
                // makes it 458 px.
                bottomMargin += DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
            }
            rParams.bottomMargin = bottomMargin;
            addView(mJumpRemindLayout, rParams);
        } catch (Throwable lay) {
        }

        // Gives the head row and its main buttons fixed content descriptions.
        Util.setContentDesc(mHeadLayout, "window_title_bar");
        Util.setContentDesc(mBackImage, "back_button");
        Util.setContentDesc(mMoreImage, "more_button");
        Util.setContentDesc(mTtsImage, "TTS");
        Util.setContentDesc(mFreeAdButton, "free_ad");
        Util.setContentDesc(mPackageOrderButton, "order");
        Util.setContentDesc(mResetImage, "progress_restore_button");
        // With gifts switched off the icon is hidden and also removed from ll_menu_bar, so
        // isGiftShown returns false and playGiftShakeAnimation skips it.
        if (!mIsGiftSwitchOn) {
            mGiftImage.setVisibility(View.GONE);
            LinearLayout mLlMenu = (LinearLayout) findViewById(R.id.ll_menu_bar);
            mLlMenu.removeView(mGiftImage);
        } else {
            mGiftImage.setVisibility(View.VISIBLE);
        }

        // Theming runs last so every view found above gets tinted.
        setReadTheme();
    }

    // 进度恢复按钮的透明度状态
    public void setResetButtonStatus(boolean enable) {
        // Only acts while the reset image is shown, meaning attached and with every ancestor
        // visible; the whole reset row goes to full opacity when enabled and to 0.15 when not.
        if (mResetImage != null && mResetImage.isShown()) {
            if (enable) {
                mResetLayout.setAlpha(1.0f);
            } else {
                mResetLayout.setAlpha(0.15f);
            }
        }
    }

    /**
     * The bar claims touches while the base window's settings panel is visible.
     */
    @Override
    public boolean isInterceptor() {
        return getSettingVisible() == View.VISIBLE;
    }

    /**
     * Ignored while an animation is running; otherwise the title slides in from the top, the jump
     * panel hides and the floating shelf image slides back in.
     */
    @Override
    public void onEnterAnimation() {
        if (animing) return;

        Animation anim = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_in_top);
        super.onEnterAnimation();
        onStartTitleAnimation(anim);
        mJumpRemindLayout.setVisibility(GONE);
        // Posted so the bottom layout has been measured before its height is reported; the gift
        // shake also waits until then.
        mButtomLayout.post(new Runnable() {
            @Override
            public void run() {
                int mButtomHeight = mButtomLayout.getMeasuredHeight();
                mMenuOpenCloseListener.menuOpen(mButtomHeight);
                ReadMenu_Bar.this.playGiftShakeAnimation();
            }
        });

        if (mAddBookShelfAnimImage != null) {
            Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            mAddBookShelfAnimImage.startAnimation(showAnimation);
        }
    }

    /**
     * Ignored while animating; otherwise this detaches the audio entry, reports the bottom height,
     * slides the title out and fades the jump panel.
     */
    @Override
    public void onCloseAnimation() {
        if (animing) return;
        PlayEntryUtils.removeView(mPlayTrendsView);
        // Read right away, since the layout was already measured when the menu opened.
        int mButtomHeight = mButtomLayout.getMeasuredHeight();
        mMenuOpenCloseListener.menuClose(mButtomHeight);

        Animation anim = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_out_top);
        super.onCloseAnimation();
        // The base window's mAnimationListener is told when the title slide-out ends.
        anim.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(anim);

        // jump remind
        ObjectAnimator jumpAnim = ObjectAnimator.ofFloat(mJumpRemindLayout, "alpha", 1f, 0);
        // The panel fades to alpha 0 over 200 ms but stays VISIBLE; the next onEnterAnimation sets
        // it GONE.
        jumpAnim.setDuration(200);
        jumpAnim.start();
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setAlpha(255);
        }

        if (mAddBookShelfAnimImage != null) {
            Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            mAddBookShelfAnimImage.startAnimation(hideAnimation);
        }

        //停止gift动画
        if (mGiftAnimator != null) {
            // Stops a shake still running when the menu closes.
            mGiftAnimator.cancel();
        }
    }

    @Override
    public void setNightCheck(boolean checked) {
        super.setNightCheck(checked);
        // A copy of the night check is kept in this class.
        mNightCheck = checked;
    }

    @Override
    public void onclickTTS() {
        // A TTS click arriving through the base window is forwarded with code 9, the same code as
        // the head TTS button, but with y 0.
        super.onclickTTS();
        if (mListenerMenuBar != null && !Util.inQuickClick()) {
            mListenerMenuBar.onMenuBar(getId(), 9, 0, 0);
        }
    }

    public void GoneMore() {
        if (mMoreImage != null) {
            mMoreImage.setVisibility(GONE);
        }
    }

    public void GonePackOrder() {//控制包月按钮
        if (mPackageOrderButton != null) {
            mPackageOrderButton.setVisibility(GONE);
        }
    }

    public void VISIBLEPackOrder() {//控制包月按钮
        if (mPackageOrderButton != null) {
            mPackageOrderButton.setVisibility(View.VISIBLE);
        }
    }

    public void goneTTS() {
        if (mTtsImage != null) {
            mTtsImage.setVisibility(GONE);
        }
    }

    public void showFreeAdButton() {
    }

    public void hideFreeAdButton() {
        if (mFreeAdButton != null) {
            mFreeAdButton.setVisibility(GONE);
        }
    }

    /**
     * True only once build has run with the gift switch on and nothing has hidden the icon since.
     */
    public boolean isGiftShown() {
        return mGiftImage != null && mGiftImage.getVisibility() == View.VISIBLE;
    }


    /**
     * After a day/night switch, the visible parts are redrawn and the shelf, idea and TTS images
     * get drawables for the new mode.
     */
    @Override
    public void refreshWhenNightChanged() {
        super.refreshWhenNightChanged();
        if (mJumpRemindLayout != null && mJumpRemindLayout.getVisibility() == View.VISIBLE) {
            mJumpRemindLayout.invalidate();
        }
        if (mAddBookShelfAnimImage != null && mAddBookShelfAnimImage.getVisibility() == View.VISIBLE) {
            // getAddBookShelfDrawable picks the night or day image from the general config's
            // mEnableNight.
            mAddBookShelfAnimImage.setImageDrawable(getAddBookShelfDrawable());
        }
        if (mIdeaEntranceView != null && mIdeaEntranceView.getVisibility() == View.VISIBLE) {
            mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
        }
        if (mTTSView != null && mTTSView.getVisibility() == View.VISIBLE) {
            mTTSView.setImageDrawable(getTTSDrawable());
        }

        if (mJumpLayout != null) {
            mJumpLayout.invalidate();
        }
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            int i = 0;
            int childCount = mTitleBarLayout.getChildCount();
            // Only direct children are invalidated; nested views rely on their parents redrawing
            // them.
            while ((i < childCount)) {
                View view = mTitleBarLayout.getChildAt(i);
                view.invalidate();
                i++;
            }
        }
        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            int i = 0;
            int size = mButtomLayout.getChildCount();
            while ((i < size)) {
                View view = mButtomLayout.getChildAt(i);
                view.invalidate();
                i++;
            }
        }
    }

    public void setListenerMenuBar(ListenerMenuBar lis) {
        mListenerMenuBar = lis;
    }

    public void setMenuOpenCloseListener(MenuOpenCloseListener menuOpenCloseListener) {
        mMenuOpenCloseListener = menuOpenCloseListener;
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener readMenuIRedPointListener) {
        mRedPointListener = readMenuIRedPointListener;
    }


    @Override
    public void setListenerBright(ListenerBright listener) {
        super.setListenerBright(listener);
        mListenerBright = listener;
    }

    /**
     * Sets the title bar's top padding; below Android 11 it is applied at once.
     */
    public void setBarPadding(final int padding) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mTitleBarLayout.setPadding(0, padding, 0, 0);
            return;
        }
        // From Android 11 on it is applied after the next layout, and only when the bar sits at y
        // 0 and its padding differs. With padding 72 and the bar at y 0 with padding 0 it is
        // applied; with the bar at y -100 during a slide it is skipped.
        mTitleBarLayout.post(new Runnable() {
            @Override
            public void run() {
                if (mTitleBarLayout.getY() == 0 && mTitleBarLayout.getPaddingTop() != padding) {
                    mTitleBarLayout.setPadding(0, padding, 0, 0);
                }
            }
        });
    }

    /**
     * Both callbacks get the bottom layout's measured height in pixels.
     */
    public interface MenuOpenCloseListener {
        void menuOpen(int h);

        void menuClose(int h);
    }

    /**
     * After the base showLayout, the jump panel fades out over 200 ms and becomes GONE when the
     * fade ends.
     */
    @Override
    public void showLayout(final View mButtomLayout, final View mLineThreeText, final View mLineThreeButtomLayout) {
        super.showLayout(mButtomLayout, mLineThreeText, mLineThreeButtomLayout);
        ObjectAnimator jumpAnim = ObjectAnimator.ofFloat(mJumpRemindLayout, "alpha", 1f, 0);
        jumpAnim.setDuration(200);
        jumpAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mJumpRemindLayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        jumpAnim.start();
    }

    /**
     * Shows the magazine history button for true and removes it from the layout for false; it does
     * nothing before build.
     */
    public void isMagazine(boolean isTrue) {
        if (mMagazineHistoryButton == null) return;
        if (isTrue) {
            mMagazineHistoryButton.setVisibility(VISIBLE);
        } else {
            mMagazineHistoryButton.setVisibility(GONE);
        }
    }

    /**
     * After the base theme, the head background, the icons and the download and shelf labels are
     * recoloured with ColorUtils2, and the audio entry is tinted with the icon colour.
     */
    @Override
    public void setReadTheme() {
        super.setReadTheme();
        ColorUtils2.applyBackground(mHeadLayout);
        //更新图标颜色
        ColorUtils2.tintIcon(mBackImage);
        ColorUtils2.tintIcon(mMoreImage);
        ColorUtils2.tintIcon(mDownloadImage);
        ColorUtils2.tintIcon(mAddBookShelfImage);

        ColorUtils2.tintText(mDownloadText);
        ColorUtils2.tintText(mAddBookShelfText);
        // 播客
        if (mPlayTrendsView != null) {
            mPlayTrendsView.setColorFilter(ColorUtils2.getIconColor());
        }

    }

    /**
     * build reads this flag, so call this first.
     */
    public void setAddBkVisible(boolean visible) {
        mIsAddBookShelfVisible = visible;
    }

    public void setIsAIRead(boolean isAIRead) {
        mIsAIRead = isAIRead;
    }

    public void setListenRead(boolean isListenRead) {
        mIsListenRead = isListenRead;
    }

    public boolean mIsShowListenAndRead;

    /**
     * Whether the bar offers listening along with reading: the TTS button shows or not.
     */
    public void setIsShowListenAndRead(boolean show) {
        // The visibility changes at once if build has run; otherwise only the flag is stored, and
        // build does not read it.
        mIsShowListenAndRead = show;
        if (mTtsImage != null) {
            mTtsImage.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The bar's top row (back, listen and more buttons).
     */
    public View getTopView() {
        return mHeadLayout;
    }

    /**
     * 初始化mPlayTrendsView
     */
    private void initAudioView() {
        mPlayTrendsView.setTag(R.id.playentryview_jump_activity, new Object());
        mPlayTrendsView.setDefaultPadding();
        mPlayTrendsView.setApplyTheme(false);

        // The audio view takes mAudioShowListener here, so setAudioShowClickListener only affects
        // this view if it is called before build.
        mPlayTrendsView.setViewBig();
        mPlayTrendsView.setEventListener(mAudioShowListener);
        mPlayTrendsView.setColorFilter(ColorUtils2.getIconColor());
        PlayEntryUtils.addView(mPlayTrendsView);
    }

    public PlayTrendsView mPlayTrendsView;
    //播客控件的事件监听
    public PlayTrendsView.IEventListener mAudioShowListener;

    public void setAudioShowClickListener(PlayTrendsView.IEventListener audioShowListener) {
        mAudioShowListener = audioShowListener;
    }

    /**
     * 检查当天是否保存过赠送事件，未保存时记录下来
     */
    private boolean checkAndRecordGiftGuide(int bookId) {
        // Returns true and records the current time when the book has no entry from today. For
        // example, with "5=T1,9=T2" and T2 from yesterday, book 9's entry is dropped, "9=now" is
        // put first and true is returned; a second call the same day finds it and returns false.
        String content = FILE.read(EXTRA_GUIDE_SEND_GIFT);
        List<String> list = new ArrayList<String>();
        // A missing, empty or blank file gives an empty list, so the first check for any book
        // returns true.
        if (!StringUtils.isNullString(content) && !StringUtils.isNullString(content.trim())) {
            //用逗号分割内容返回一个数组
            list.addAll(Arrays.asList(content.split(",")));
        }

        boolean isEmpty = true;
        for (String str : list) {
            String[] bookIds = str.split("=");
            // Only entries with exactly one '=' and a non-empty time are matched; a time that is
            // not a number makes Long.parseLong throw out of this method.
            if (bookIds.length == 2 && bookIds[0].equals(String.valueOf(bookId)) && !StringUtils.isNullString(bookIds[1])) {
                long time = Long.parseLong(bookIds[1]);
                if (!isToday(time)) {
                    // The loop breaks right after this removal, so the for-each iterator never
                    // moves past the change.
                    list.remove(str);
                } else {
                    isEmpty = false;
                }
                // Only the first entry for the book is checked; any later entries for it stay as
                // they are.
                break;
            }
        }

        if (isEmpty) {
            // Dropping index 99 before adding at the front keeps a 100-entry list at 100; a longer
            // list is trimmed by just one.
            if (list.size() >= 100) {
                list.remove(99); // 保留100条数据
            }
            list.add(0, bookId + "=" + System.currentTimeMillis());
        }

        //重新组装字符串
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(list.get(i));
        }

        // The file is rewritten on every call, even when nothing changed.
        FILE.writeFile(builder.toString().getBytes(), EXTRA_GUIDE_SEND_GIFT);

        return isEmpty;
    }

    /**
     * Compares yyyy-MM-dd strings in the default time zone, so 23:59 and 00:01 on the next day
     * count as different days.
     */
    public boolean isToday(long data) {
        Date dd;//值的时间
        dd = new Date(data);
        SimpleDateFormat quaf = new SimpleDateFormat("yyyy-MM-dd");
        String qDate = quaf.format(dd);//String类型的值的时间
        String qCurDate = quaf.format(new Date());//当前时间
        boolean isToday = qDate.equals(qCurDate);//判断此条消息的时间是否是今天的日期
        return isToday;
    }

    private Drawable getAddBookShelfDrawable() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night);
        } else {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
        }
    }

    private void playGiftShakeAnimation() {
        // The shake needs an online book and a gift icon that is not GONE; the daily check then
        // both tests and records the day before anything animates.
        if (mIsOnlineBook && mGiftImage.getVisibility() != View.GONE) {
            if (!checkAndRecordGiftGuide(mBookId)) {
                return;
            }
            // A shake still running is cancelled before a new one starts.
            if (mGiftAnimator != null) {
                mGiftAnimator.cancel();
                mGiftAnimator = null;
            }

            // The shake distance is a dimension resource in pixels; translationX goes 0, -d, d,
            // -d, 0.
            int distance = getResources().getDimensionPixelOffset(R.dimen.item_book_shadow_top);
            mGiftAnimator = android.animation.ObjectAnimator.ofFloat(mGiftImage,
                    "translationX", 0, -distance, distance, -distance, 0);
            // The whole shake lasts 300 ms and starts after a 200 ms delay.
            mGiftAnimator.setDuration(300);
            mGiftAnimator.setStartDelay(200);
            mGiftAnimator.start();
        }
    }

}
