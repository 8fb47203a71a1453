/*
 * Shows the header of the user's "mine" screen, which switches between a logged-in panel and a
 * logged-out panel. The header starts logged out; showUserInfo, refreshAccountInfo and
 * showLoggedOut then show one panel and hide the other. Each of them calls switchPlayTrends, which
 * passes one of the two PlayTrendsView entries to PlayEntryUtils.addView and the other to
 * removeView. loadAvatar requests the avatar through VolleyLoader and tags the avatar view with
 * the request's cache key, so responses for an older URL are dropped. setAvatarBitmap crops the
 * bitmap to a circle inside a posted runnable. Clicks are passed to the OnMeHeadViewListener given
 * to setOnMeHeadViewListener and are ignored while none is set.
 */
package com.torbedor.iReader.ui.view.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.FlowLayout;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import app.util2.BitmapUtils;
import zalverel.mine.MineUserInfo;
import app.player.entry.PlayEntryUtils;
import zalverel.maintab.WaveDrawable;

public class MineHeadView extends LinearLayout implements View.OnClickListener
{
    public TextView                 titleText;
    public TextView                 notLoginText;
    public View                     loginButton;
    public AvatartFrameView         avatarView;
    public TextView                 arrowView;
    public View                     vipView;
    public TextView                 levelText;
    public View                     verifiedView;
    public TextView                 todayTimeText;
    public TextView                 totalTimeText;
    public TextView                 bookCountText;
    public FlowLayout               flowLayout;
    public PlayTrendsView           loginPlayTrends;
    public PlayTrendsView           unloginPlayTrends;
    // login Layout
    public View                     loginLayout;
    // unlogin
    public View                     unloginLayout;

    /**
     * Public and may be null; onClick returns at once while it is unset.
     */
    public OnMeHeadViewListener     listener;

    /**
     * onClick dispatches to these callbacks: login comes from loginButton, onAvatarClick from
     * either the avatar or the arrow, and onLevelClick from levelText.
     */
    public interface OnMeHeadViewListener
    {
        public void onLevelClick();

        public void login();

        public void onAvatarClick();
    }

    /**
     * Only the two-argument constructor below inflates the layout and binds the child views.
     */
    public MineHeadView(Context context)
    {
        super(context);
    }

    public MineHeadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
        // The layout is inflated with this view as its parent, so every findViewById below
        // searches the inflated children.
        APP.getLayoutInflater(getContext()).inflate(R.layout.me_head_view, this);

        titleText = (TextView) findViewById(com.kwad.sdk.R.id.title);
        flowLayout = (FlowLayout) findViewById(R.id.mine_head_flow);
        loginButton = findViewById(R.id.btn_login);
        avatarView = (AvatartFrameView) findViewById(R.id.avatar);
        arrowView = (TextView) findViewById(R.id.arrow);
        vipView = findViewById(R.id.me_head_vip);
        levelText = (TextView) findViewById(R.id.me_head_lv);
        verifiedView = findViewById(R.id.me_head_isV);
        todayTimeText = (TextView) findViewById(R.id.me_head_time_tody);
        totalTimeText = (TextView) findViewById(R.id.me_head_time_total);
        bookCountText = (TextView) findViewById(R.id.me_head_book_count);
        notLoginText = (TextView) findViewById(R.id.tv_not_login);

        loginPlayTrends = (PlayTrendsView) findViewById(R.id.audio_playentry_mine_login);
        unloginPlayTrends = (PlayTrendsView) findViewById(R.id.audio_playentry_mine_unlogin);

        // The color is read from the current theme once here; updateNotLoginColor applies it again
        // after a theme change.
        notLoginText.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_desc_text_color));

        loginLayout = findViewById(R.id.me_head_login);
        unloginLayout = findViewById(R.id.me_head_unlogin);
        // The view starts in the logged-out state: the login panel and the VIP, verified and level
        // badges are hidden, and the logged-out play entry is added.
        loginLayout.setVisibility(View.GONE);
        this.vipView.setVisibility(View.GONE);
        this.verifiedView.setVisibility(View.GONE);
        this.levelText.setVisibility(View.GONE);
        PlayEntryUtils.addView(unloginPlayTrends);
        flowLayout.setFlowType(3);
        // The default avatar is decoded and cropped on the calling thread; if cropCircle returns
        // null, the avatar keeps the image set by the layout.
        Bitmap bittmp = BitmapFactory.decodeResource(getResources(), R.drawable.profile_default_avatar_slide);
        Bitmap circle = BitmapUtils.cropCircle(bittmp);
        if (circle != null)
        {
            avatarView.setImageBitmap(circle);
        }

        // All four views share this listener, and onClick tells them apart by identity.
        avatarView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        arrowView.setOnClickListener(this);
        levelText.setOnClickListener(this);
    }

    public void updateNotLoginColor()
    {
        // The null check covers a view whose children were never bound.
        if (notLoginText != null)
        {
            notLoginText.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_desc_text_color));
        }
    }

    private void setAvatarBitmap(Bitmap bittmp)
    {
        // Both the crop and setImageBitmap run inside the posted runnable, on the UI thread, so
        // this method can be called from a network callback.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap circle = BitmapUtils.cropCircle(bittmp);
                if (circle != null)
                {
                    avatarView.setImageBitmap(circle);
                }
            }
        }
        );
    }

    private void loadAvatar(String url)
    {
        // A null or empty URL shows the default avatar without sending any request.
        if (TextUtils.isEmpty(url))
        {
            setAvatarBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.profile_default_avatar_slide));
            return;
        }
        String key = FileDownloadConfig.getDownloadFullIconPathHashCode(url);
        // The tag is written before the request starts, so a later loadAvatar call overwrites it
        // while this request is still pending.
        avatarView.setTag(R.id.bitmap_str_key, key);
        VolleyLoader.getInstance().get(url, key, new ImageListener()
        {
            @Override
            public void onErrorResponse(ErrorVolley error)
            {
                // Any load error falls back to the default avatar, whatever image is showing at
                // the time.
                setAvatarBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.profile_default_avatar_slide));
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate)
            {
                // An invalid bitmap is ignored, with no fallback, so the current avatar stays.
                if (!BitmapUtils.isBitmapInvalid(response.mBitmap))
                {
                    Object obj = avatarView.getTag(R.id.bitmap_str_key);
                    // For example, loadAvatar(A) followed by loadAvatar(B) leaves key(B) in the
                    // tag, so the late response for A carries key(A), fails equals and is dropped.
                    if (response.mCacheKey.equals(obj))
                    { // 仅在头像请求未被替换时设置
                        setAvatarBitmap(response.getBitmap());
                    }
                }
            }
        }
        );
    }

    /**
     * The panels and badges come from info; the avatar and today's time are not changed here.
     */
    public void showUserInfo(MineUserInfo info)
    {
        loginLayout.setVisibility(View.VISIBLE);
        unloginLayout.setVisibility(View.GONE);

        switchPlayTrends(true);
        titleText.setText(info.nickName);

        // VIP and verified follow their flags, but the level badge is always shown once logged in.
        this.vipView.setVisibility(info.isVip ? View.VISIBLE : View.GONE);
        this.levelText.setVisibility(View.VISIBLE);
        this.levelText.setText(info.level);
        this.verifiedView.setVisibility(info.isVerified ? View.VISIBLE : View.GONE);

        totalTimeText.setText(String.valueOf(info.totalReadTime));
        bookCountText.setText(String.valueOf(info.bookCount));
    }

    /**
     * Hides the logged-in panel and badges, resets the counts to "-" just as resetCounts does, and
     * shows the logged-out play entry. The avatar and today's time are left as they are.
     */
    public void showLoggedOut()
    {
        loginLayout.setVisibility(View.GONE);
        this.vipView.setVisibility(View.GONE);
        this.verifiedView.setVisibility(View.GONE);
        this.levelText.setVisibility(View.GONE);

        totalTimeText.setText("-");
        bookCountText.setText("-");
        unloginLayout.setVisibility(View.VISIBLE);

        switchPlayTrends(false);

        titleText.setText("未登录");
    }

    /**
     * The nickname and avatar URL come from the Account singleton, not from MineUserInfo; the
     * badges and counts are not touched.
     */
    public void refreshAccountInfo()
    {
        loginLayout.setVisibility(View.VISIBLE);
        unloginLayout.setVisibility(View.GONE);
        switchPlayTrends(true);
        titleText.setText(Account.getInstance().getNickName());

        loadAvatar(Account.getInstance().getAvatarUrl());
    }

    /**
     * 清空时长和书架
     */
    public void resetCounts()
    {
        totalTimeText.setText("-");
        bookCountText.setText("-");
    }

    @SuppressLint("SetTextI18n")
    public void setTodayTime(int timeOfMinutes)
    {
        // The number is shown as given, with no unit or formatting; for example, 45 becomes "45".
        todayTimeText.setText("" + timeOfMinutes);
    }

    /**
     * Passes both play-trend views to PlayEntryUtils.removeView; neither one is added back here.
     */
    public void showPlayTrends()
    {
        PlayEntryUtils.removeView(unloginPlayTrends);
        PlayEntryUtils.removeView(loginPlayTrends);
    }

    @Override
    public void onClick(View view)
    {
        if (listener == null)
        {
            return;
        }
        // A login click fires the listener callback first and then records the "click_login"
        // event.
        if (view == loginButton)
        {
            listener.login();
            BEvent.event("click_login");
        } else if (view == avatarView || view == arrowView)
        {
            listener.onAvatarClick();
        } else if (view == levelText)
        {
            listener.onLevelClick();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Acts only when the current background is a WaveDrawable. It replaces that background
        // with a new drawable, colored from the current theme and sized to the new bounds, then
        // starts it. Each size change therefore creates a new instance.
        if (getBackground() != null && getBackground() instanceof WaveDrawable)
        {
            WaveDrawable waveDrawable = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
            waveDrawable.setBounds(0, 0, w, h);
            waveDrawable.start();
            setBackgroundDrawable(waveDrawable);
        }
    }

    public void updateAvatarFrame()
    {
        // The null check covers a view whose children were never bound.
        if (avatarView != null)
        {
            avatarView.setSelfFrame();
        }
    }

    public void setOnMeHeadViewListener(OnMeHeadViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * 切换听书入口
     * true 已登录 false 未登录
     */
    private void switchPlayTrends(boolean isLogin)
    {
        // In each branch the entry for the new state is added before the other one is removed.
        if (isLogin)
        {
            PlayEntryUtils.addView(loginPlayTrends);
            PlayEntryUtils.removeView(unloginPlayTrends);
        } else
        {
            PlayEntryUtils.addView(unloginPlayTrends);
            PlayEntryUtils.removeView(loginPlayTrends);
        }
    }
}
