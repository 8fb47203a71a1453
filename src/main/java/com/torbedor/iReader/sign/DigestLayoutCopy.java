/*
 * Builds the bookshelf header strip: a sign-in button with rotating tips, a digest line, and a
 * recommended-book card. The digest line shows a calendar entry, a recommendation or a text
 * excerpt with an image. updateVisibility is the entry point, and its channel bits decide whether
 * sign data is refreshed from BookDigestManager, whether the digest is refreshed, or both. The
 * digest path first calls showRecBookIfNeeded, which reads the recommended book from SPHelperTemp;
 * when the card is shown, the manager is paused and no digest is pulled. Clicks on the main child
 * views are forwarded through onClick to one external listener, while tip clicks are handled here
 * and reported as analytics events. recBookVisible is shared state that stops the card from being
 * rebuilt and tells late image and description callbacks whether to apply.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookCoverImageView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.RoundImageView;

import zalverel.account.AccountSync;
import analytics.EventReporter;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.cloudnav.OnlineNavigator;
import action.BookDigestManager;
import zalverel.loadingview.LoadingDrawable;
import app.adsdk.RewardVideoPreloader;
import app.util2.BitmapUtils;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener only to forward clicks from the views registered in setClickListeners
 * to viewClickListener.
 */
public class DigestLayoutCopy extends LinearLayout implements View.OnClickListener {

    /**
     * Receives every click forwarded by onClick; while it is null those clicks are dropped.
     */
    public View.OnClickListener viewClickListener;

    public View lineView;
    public ImageView signIcon;
    public TextView signView;
    public ImageView rightGoIcon;
    public TextView digestTextView;
    public RoundImageView digestMediaView;
    public LinearLayout signLayout;
    public LinearLayout titleLayout;
    /**
     * 日历
     */
    public RelativeLayout calendarLayout;
    /**
     * Tens and ones digit images of the calendar day, plus the status icon chosen from the
     * calendar type.
     */
    public ImageView firstNumView;
    public ImageView secondNumView;
    public ImageView todayIconView;

    public FrameLayout imageFrame;

    /**
     * 为您推荐
     */
    public RelativeLayout recBookLayout;
    public RelativeLayout recCoverLayout;
    public BookCoverImageView recBookCoverView;
    public TextView recBookTitleView;
    public TextView recBookDescView;
    public AutoScrollTextView tipTextView;
    public TextView recBookReadView;
    public ImageView voiceTagView;
    public LoadingDrawable voiceDrawable;
    /**
     * True while the recommended-book card is on screen. It is set the first time
     * showRecBookIfNeeded builds the card and cleared when updateDigest falls back to the digest
     * line, so the card is built once per showing and async callbacks can check it.
     */
    public boolean recBookVisible;
    /**
     * When true, the next showRecBookIfNeeded call requests a fresh description even if the card
     * is already built; loadRecBookDesc clears it.
     */
    public boolean needRefreshRecDes;

    public RelativeLayout bottomLayout;

    /**
     * 日历控件的固定数字icon(0-9)
     */
    public static final Map<String, Integer> calendarDigitIcons = new HashMap<String, Integer>() {{
        // Keys are single-digit strings so each character of the calendar day can be looked up
        // directly, e.g. day "23" maps through "2" and "3".
        put("0", R.drawable.calendar_icon_zero);
        put("1", R.drawable.calendar_icon_one);
        put("2", R.drawable.calendar_icon_two);
        put("3", R.drawable.calendar_icon_three);
        put("4", R.drawable.calendar_icon_four);
        put("5", R.drawable.calendar_icon_five);
        put("6", R.drawable.calendar_icon_six);
        put("7", R.drawable.calendar_icon_seven);
        put("8", R.drawable.calendar_icon_eight);
        put("9", R.drawable.calendar_icon_nine);
    }};
    /**
     * 日历显示状态的固定icon
     */
    public static final int[] calendarStatusIcons = {
            R.drawable.calendar_icon_avoid,
            R.drawable.calendar_icon_appropriate
    };

    /**
     * All three constructors run initView, so the layout is inflated and the views bound however
     * the view is created.
     */
    public DigestLayoutCopy(Context context) {
        super(context);
        initView(context);
    }

    public DigestLayoutCopy(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DigestLayoutCopy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout into this view itself. findViews must run after inflation and before
     * setClickListeners, which dereferences the views it finds.
     */
    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.bookshelf_digest_layout, this);
        findViews();
        setClickListeners();
    }

    private void findViews() {
        signLayout = (LinearLayout) findViewById(R.id.sign_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.sign_bottom_layout_id);
        lineView = findViewById(com.maplehaze.adsdk.R.id.line);
        signIcon = (ImageView) findViewById(R.id.sign_icon);
        signView = (TextView) findViewById(R.id.sign_view);
        tipTextView = (AutoScrollTextView) findViewById(R.id.sign_tip);
        digestTextView = (TextView) findViewById(R.id.digest_text);
        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        rightGoIcon = (ImageView) findViewById(R.id.right_go);
        digestMediaView = (RoundImageView) findViewById(R.id.digest_media);
        // setBoderShadowWidth is invoked on the RoundImageView class rather than on this instance,
        // with 12dp converted to pixels.
        digestMediaView.setType(2);
        RoundImageView.setBoderShadowWidth(Util.dipToPixel2(12));
        firstNumView = (ImageView) findViewById(R.id.iv_first_num);
        secondNumView = (ImageView) findViewById(R.id.iv_sec_num);
        todayIconView = (ImageView) findViewById(R.id.iv_today);
        calendarLayout = (RelativeLayout) findViewById(R.id.rl_calendar);
        imageFrame = (FrameLayout) findViewById(R.id.fl_image);
        recBookLayout = (RelativeLayout) findViewById(R.id.rl_rec_book);
        recCoverLayout = (RelativeLayout) findViewById(R.id.rl_rec_cover);
        recBookCoverView = (BookCoverImageView) findViewById(R.id.iv_rec_book);
        voiceTagView = (ImageView) findViewById(R.id.iv_voice_tag);
        recBookTitleView = (TextView) findViewById(R.id.tv_rec_book_title);
        recBookDescView = (TextView) findViewById(R.id.tv_rec_book_desc);
        recBookReadView = (TextView) findViewById(R.id.tv_rec_book_read);
    }

    /**
     * Registers this view as listener on eight views; the clicked view is passed unchanged to
     * viewClickListener through onClick.
     */
    private void setClickListeners() {
        digestTextView.setOnClickListener(this);
        digestMediaView.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        calendarLayout.setOnClickListener(this);
        recBookLayout.setOnClickListener(this);
        recBookReadView.setOnClickListener(this);
        recBookCoverView.setOnClickListener(this);
    }

    /**
     * Bit 4 of channel refreshes the sign area and bit 1 refreshes the digest line; a value with
     * both bits, such as 5, runs both blocks in that order.
     */
    public void updateVisibility(int channel) {
        if ((channel & 4) == 4) {
            //两种模式下，签到入口都需要展示
            if (!FreeControl.getInstance().isCurrentFreeMode()) {
                lineView.setVisibility(VISIBLE);
            } else {
                lineView.setVisibility(VISIBLE);
                this.titleLayout.setVisibility(GONE);
                this.imageFrame.setVisibility(GONE);
            }
            setBottomVisibility(VISIBLE);
            refreshSignData();
        }
        // With channel 5 in free mode, the bit 4 branch first shows lineView and this branch then
        // hides it again, so the later branch wins.
        if ((channel & 1) == 1) {
            if (!FreeControl.getInstance().isCurrentFreeMode()) {
                this.titleLayout.setVisibility(VISIBLE);
                lineView.setVisibility(VISIBLE);
                updateDigest();
            } else {
                lineView.setVisibility(GONE);
                this.titleLayout.setVisibility(GONE);
                this.imageFrame.setVisibility(GONE);
            }
        }
    }

    /**
     * Pulls the manager's current sign data; setSignData ignores null, so the sign area keeps its
     * previous content when none is available.
     */
    private void refreshSignData() {
        BookDigestManager manager = BookDigestManager.getInstance();
        SignData signData = manager.getCurrentSignData();
        setSignData(signData);
    }

    /**
     * Either shows the recommended-book card or fills the digest line with the manager's next
     * digest, choosing text, image, calendar digits and title margins by digest kind.
     */
    private void updateDigest() {
        //推荐书籍优先展示
        boolean isAIRecBook = showRecBookIfNeeded();
        // While the card is shown, the manager is paused and nextDigest is not called, so no
        // digest is consumed.
        if (isAIRecBook) {
            this.titleLayout.setVisibility(GONE);
            BookDigestManager.getInstance().setPaused(true);
            return;
        } else {
            // Clearing recBookVisible here makes a later showRecBookIfNeeded rebuild the card from
            // scratch instead of skipping setup.
            recBookVisible = false;
            BookDigestManager.getInstance().setPaused(false);
            this.recBookLayout.setVisibility(GONE);
            this.titleLayout.setVisibility(VISIBLE);
        }
        // A null digest leaves the layout as set just above: the title is visible with its
        // previous text and margins.
        DigestData data = BookDigestManager.getInstance().nextDigest();
        if (data == null) {
            return;
        }
        LayoutParams lp = (LayoutParams) titleLayout.getLayoutParams();
        String text;
        // The fallback text depends only on connectivity: with no network it is the no-network
        // string in the tertiary colour, otherwise the default sign text in the primary colour.
        // The media view is hidden but reset to the default image.
        if (data.isDefault) {//默认兜底
            int status = Device.getNetType();
            if (status == DeviceInfor.NET_TYPE_NONE) {
                digestTextView.setText(APP.getString(R.string.book_shelf_digest_no_network));
                digestTextView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
            } else {
                digestTextView.setText(APP.getString(R.string.sign_default_text1));
                digestTextView.setTextColor(getResources().getColor(R.color.color_common_text_primary));
            }
            // Without an icon the title uses the wider no-icon left margin and a 16dp right
            // margin. The non-default branch uses the icon margin and a zero right margin, and lp
            // is applied only at the end.
            lp.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left_without_icon);
            lp.rightMargin = Util.dipToPixel2(16);
            digestMediaView.setVisibility(GONE);
            rightGoIcon.setVisibility(GONE);
            digestMediaView.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.digest_media_default));
            imageFrame.setVisibility(GONE);
        } else {//非默认兜底
            if (data.mDataType == 1) {//日历
                // A calendar digest without calendar data returns before the text, margins or
                // image frame are touched.
                if (data.mCalendar == null) {
                    return;
                }
                calendarLayout.setVisibility(VISIBLE);
                String digestText = data.mCalendar.title + ": ";
                String subText = data.mCalendar.desc;
                // Line breaks are stripped from the description and a null description becomes
                // empty, giving title, colon, space and description on one line.
                text = digestText + (subText == null ? "" : subText.replaceAll("\n", ""));
                String day = data.mCalendar.day;
                // Digit images change only for a non-empty, all-digit day; otherwise the previous
                // digits stay.
                if (!StringUtils.isNullString(day) && StringUtils.isDigits(day)) {
                    // A one-digit day such as "7" shows as 0 and 7. A longer day such as "23" uses
                    // its first two characters, 2 and 3, and any further characters are not shown.
                    if (day.length() < 2) {
                        //十位数就暂时写死"0"
                        firstNumView.setImageResource(calendarDigitIcons.get("0"));
                        secondNumView.setImageResource(calendarDigitIcons.get(day));
                    } else {
                        char one = day.toCharArray()[0];
                        char two = day.toCharArray()[1];
                        firstNumView.setImageResource(calendarDigitIcons.get(String.valueOf(one)));
                        secondNumView.setImageResource(calendarDigitIcons.get(String.valueOf(two)));
                    }
                }
                // Only these two type values change the background and status icon; any other type
                // keeps what an earlier calendar digest set.
                if ("宜".equals(data.mCalendar.type)) {
                    calendarLayout.setBackgroundColor(0xFFF9D4D2);
                    todayIconView.setImageResource(calendarStatusIcons[1]);
                } else if ("忌".equals(data.mCalendar.type)) {
                    calendarLayout.setBackgroundColor(0xFFD7E7F9);
                    todayIconView.setImageResource(calendarStatusIcons[0]);
                }
                // Both image requests pass no listener, so nothing in this view draws their
                // result.
                if (!StringUtils.isNullString(data.mCalendar.image)) {
                    String iconUrl = FileDownloadConfig.getDownloadFullIconPath(data.mCalendar.image);
                    VolleyLoader.getInstance().get(data.mCalendar.image, iconUrl, null);
                }
                if (data.mCalendar.book != null && !StringUtils.isNullString(data.mCalendar.book.image)) {
                    String iconUrl = FileDownloadConfig.getDownloadFullIconPath(data.mCalendar.book.image);
                    VolleyLoader.getInstance().get(data.mCalendar.book.image, iconUrl, null);
                }
            } else if (data.mDataType == 2) {//为您推荐
                DigestData.IntelligentRecData rec = data.mIntelligentRecData;
                if (rec == null) {
                    return;
                }
                text = rec.desc;
                // A recommendation digest always shows the fixed recommendation image and reports
                // a booth exposure each time it is displayed.
                digestMediaView.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.img_magical_rec_def));
                calendarLayout.setVisibility(GONE);
                digestMediaView.setVisibility(VISIBLE);
                BookDigestManager.getInstance().reportBoothExpose(data);
            } else {
                // Plain digests show the default image at once, then loadMediaImage loads
                // data.mPic over it.
                text = data.mDigest;
                calendarLayout.setVisibility(GONE);
                digestMediaView.setVisibility(VISIBLE);
                digestMediaView.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.digest_media_default));
                String iconUrl = FileDownloadConfig.getDownloadFullIconPath(data.mPic);
                loadMediaImage(digestMediaView, data.mPic, iconUrl);
            }
            // Shared tail for all non-default kinds: primary text colour, arrow icon, icon margin
            // and zero right margin.
            imageFrame.setVisibility(VISIBLE);
            digestTextView.setText(text);
            digestTextView.setTextColor(getResources().getColor(R.color.color_common_text_primary));
            rightGoIcon.setVisibility(VISIBLE);
            lp.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left);
            lp.rightMargin = 0;
        }
        // Reached by every branch that did not return early, so margin changes from either branch
        // take effect only here.
        titleLayout.setLayoutParams(lp);
    }

    /**
     * Tags the view with the requested URL before loading. The listener applies the bitmap only if
     * it is valid and the response URL still equals the tag, so if another digest is shown before
     * an earlier load finishes, the earlier response is dropped. Errors are ignored and the
     * default image stays.
     */
    private void loadMediaImage(final RoundImageView imageView, String url, String iconPath) {
        imageView.setTag(R.id.bitmap_str_key, url);
        VolleyLoader.getInstance().get(url, iconPath, new ImageListener() {
            @Override
            public void onResponse(ImageContainer imageContainer, boolean b) {
                if (BitmapUtils.isBitmapInvalid(imageContainer.mBitmap)) {
                    return;
                }
                if (!imageContainer.getRequestUrl().equals(imageView.getTag(R.id.bitmap_str_key))) {
                    return;
                }
                imageView.setImageBitmap(imageContainer.mBitmap);
            }

            @Override
            public void onErrorResponse(ErrorVolley errorVolley) {
            }
        });
    }

    /**
     * Sets the sign button text and icon, feeds the tip carousel and rebinds the tip click handler
     * on each call; null input leaves everything unchanged.
     */
    public void setSignData(SignData signData) {
        if (signData == null) {
            return;
        }

        // buttonText overrides the built-in signed or unsigned label only when non-empty. The
        // unsigned icon resource is the one startSignAnimation can animate.
        if (signData.is_signed) {
            signView.setText(TextUtils.isEmpty(signData.buttonText) ?
                    APP.getString(R.string.sign_signed) : signData.buttonText);
            signIcon.setImageResource(R.drawable.get_welf);
        } else {
            signIcon.setImageResource(R.drawable.gold_animation);
            signView.setText(TextUtils.isEmpty(signData.buttonText) ?
                    APP.getString(R.string.sign_unsigned) : signData.buttonText);
        }

        // The tip at rewardTipIndex is drawn in a highlight colour, and the bookshelf reward video
        // is preloaded on every call.
        tipTextView.setStrList(signData.getTipShowList());
        final int rewardTipIndex = signData.getRewardTipIndex();
        tipTextView.setSpecailTextColor(rewardTipIndex, getResources().getColor(R.color.barcode_light_on_color));
        RewardVideoPreloader.getInstance().preloadRewardVideo("video_bookshelf");
        tipTextView.setEventData(signData.tipList);

        // A remote icon replaces the signed icon only in signed state. The tag holds the icon path
        // and the callback compares it with the container's cache key, so a response that no
        // longer matches is dropped.
        if (!TextUtils.isEmpty(signData.buttonIconUrl) && signData.is_signed) {
            String iconPath = FileDownloadConfig.getDownloadFullIconPath(signData.buttonIconUrl);
            signIcon.setTag(R.id.bitmap_str_key, iconPath);
            VolleyLoader.getInstance().get(signData.buttonIconUrl, iconPath, new ImageListener() {
                @Override
                public void onResponse(ImageContainer container, boolean b) {
                    if (BitmapUtils.isBitmapInvalid(container.mBitmap)) {
                        return;
                    }
                    if (!container.mCacheKey.equals(signIcon.getTag(R.id.bitmap_str_key))) {
                        return;
                    }
                    signIcon.setImageBitmap(container.mBitmap);
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }

        // Reads the tip the carousel currently shows. Util.inQuickClick filters rapid repeats, and
        // a null list, an index past its end or a null entry makes the tap a no-op.
        tipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.inQuickClick()) {
                    return;
                }
                List<SignData.TipInfo> tipList = signData.tipList;
                int index = tipTextView.getCurrentIndex();
                if (tipList == null || index >= tipList.size()) {
                    return;
                }
                SignData.TipInfo curTip = tipList.get(index);
                if (curTip == null) {
                    return;
                }
                // Type 1001 is the reward video tip: action 100 at the bookshelf position is sent
                // to the ad proxy, and its reply consumes the reward tip in BookDigestManager. The
                // click event is reported even when no proxy is created.
                if (curTip.type == 1001) {
                    AdProxy ad_proxy = ProxyFactory.createProxy(AdProxy.class);
                    if (ad_proxy != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("reward_video_action", 100);
                        bundle.putString("reward_video_position", "video_bookshelf");
                        ad_proxy.transact(bundle, new Callback() {
                            @Override
                            public void onReply(Bundle bundle, Object... objects) {
                                BookDigestManager.getInstance().consumeRewardTip();
                            }
                        });
                    }
                    EventMapData data = new EventMapData();
                    data.page_type = "bookshelf";
                    data.page_name = "书架页";
                    data.cli_res_type = "ad";
                    data.cli_res_id = "";
                    data.cli_res_name = "观看视频";
                    HashMap<String, String> pos = new HashMap<String, String>();
                    EventReporter.putPosition(pos, "video_bookshelf");
                    data.ext = pos;
                    Util.clickEvent(data);
                } else {
                    // Other tips need a URL. Id "-1" opens the raw link through PluginRely and
                    // reports an empty id; any other id opens in the current activity with
                    // appended URL params and reports the tip's id and name.
                    String link = curTip.url;
                    if (TextUtils.isEmpty(link)) {
                        return;
                    }
                    Map<String, String> map = new ArrayMap<>();
                    if ("-1".equals(curTip.id)) {
                        PluginRely.startActivityOrFragment(APP.getCurrActivity(), link, null);
                        map.put("cli_res_id", "");
                        map.put("cli_res_name", "降价提醒");
                    } else {
                        OnlineNavigator.openUrlInCurrentActivity(URL.appendURLParam(link), "");
                        map.put("cli_res_id", curTip.id);
                        map.put("cli_res_name", curTip.name);
                    }
                    // Link tips report under the digest page type, while reward video taps report
                    // under the bookshelf page type.
                    map.put("page_type", "digest");
                    map.put("page_name", "书摘");
                    map.put("cli_res_type", "link");
                    BEvent.clickEvent(map, true, null);
                }
            }
        });
    }

    public LinearLayout getTitleLayout() {
        return titleLayout;
    }

    /**
     * Acts only when the icon's current drawable is an AnimationDrawable, which depends on the
     * icon setSignData last set; once a remote bitmap replaces it, start and stop do nothing.
     */
    public void startSignAnimation() {
        Drawable drawable = signIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    public void stopSignAnimation() {
        Drawable drawable = signIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    public View getRecBookCoverView() {
        return recBookCoverView;
    }

    /**
     * Hides the shadow, removes the parent's left margin and gives it white with alpha 0xd9, about
     * 85 percent opaque (217 of 255). It also clears the sign layout's right margin and the line's
     * top margin. Each cast expects the matching parent layout type, and views not found are
     * skipped.
     */
    public void resetMargins() {
        View shadow = this.findViewById(R.id.shadow);
        if (null != shadow) shadow.setVisibility(View.GONE);

        View parent = this.findViewById(R.id.bookshelf_digest_parent);
        if (null != parent) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) parent.getLayoutParams();
            lp.leftMargin = 0;
            parent.setLayoutParams(lp);
            parent.setBackgroundColor(0xd9ffffff);
        }

        if (null != signLayout) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) signLayout.getLayoutParams();
            params.rightMargin = 0;
            signLayout.setLayoutParams(params);
        }
        if (null != lineView) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lineView.getLayoutParams();
            params.topMargin = 0;
            lineView.setLayoutParams(params);
        }
    }

    /**
     * The bottom layout always follows visibility, but lineView follows it only outside free mode,
     * which is why updateVisibility sets the line itself in free mode.
     */
    public void setBottomVisibility(int visibility) {
        if (bottomLayout != null) {
            bottomLayout.setVisibility(visibility);
        }
        if (lineView != null && !FreeControl.getInstance().isCurrentFreeMode()) {
            lineView.setVisibility(visibility);
        }
    }

    public TextView getSignView() {
        return signView;
    }

    public ImageView getDigestMediaView() {
        return digestMediaView;
    }

    public TextView getDigestTextView() {
        return digestTextView;
    }

    public void setViewClickListener(OnClickListener listener) {
        this.viewClickListener = listener;
    }

    /**
     * Forwards clicks from the views registered in setClickListeners; tipTextView is not
     * registered there, so its clicks never arrive here.
     */
    @Override
    public void onClick(View v) {
        if (viewClickListener != null) {
            viewClickListener.onClick(v);
        }
    }

    public LinearLayout getSignLayout() {
        return this.signLayout;
    }

    public RelativeLayout getCalendarLayout() {
        return this.calendarLayout;
    }

    public RelativeLayout getRecBookLayout() {
        return this.recBookLayout;
    }

    public TextView getRecBookReadView() {
        return recBookReadView;
    }

    /**
     * Returns true when a fresh recommended book exists and is not already on the shelf, building
     * the card on first success. Returning false tells updateDigest to show the digest line
     * instead.
     */
    private boolean showRecBookIfNeeded() {
        if (!BookDigestManager.getInstance().isRecBookFresh()) {
            return false;
        }
        // A missing id (default 0) or an empty name means no usable recommendation, so the stored
        // one is reset.
        int bookId = SPHelperTemp.getInstance().getInt("sp_rec_book_id", 0);
        String bookName = SPHelperTemp.getInstance().getString("sp_rec_book_name", "");
        if (bookId <= 0 || TextUtils.isEmpty(bookName)) {
            AccountSync.resetRecBook();
            return false;
        }
        int type = SPHelperTemp.getInstance().getInt("sp_rec_book_type", 0);
        //type为26、27的书籍按听书处理
        boolean exist = (type == 26 || type == 27)
                ? PluginRely.isExistInBookshelf(type, bookId)
                : DBAdapter.getInstance().queryBookIDIsExist(bookId);
        // A recommendation already on the shelf is reset the same way. Types 26 and 27 are checked
        // through PluginRely and other types through the book database.
        if (exist) {
            AccountSync.resetRecBook();
            return false;
        }
        // The card is built only on the first true result after recBookVisible was cleared; later
        // calls go straight to the refresh check and the exposure report.
        if (!recBookVisible) {
            recBookVisible = true;
            recBookLayout.setVisibility(VISIBLE);
            titleLayout.setVisibility(GONE);
            imageFrame.setVisibility(GONE);
            // Id, type and name are stored as view tags on the card and cover, and the read button
            // gets id and type; the enc string is added to the read button later by
            // updateRecBookDesc.
            recBookLayout.setTag(R.id.tag_key, bookId);
            recBookLayout.setTag(R.id.tag_book_type, type);
            recBookLayout.setTag(R.id.tag_book_name, bookName);
            recBookCoverView.setTag(R.id.tag_key, bookId);
            recBookCoverView.setTag(R.id.tag_book_type, type);
            recBookCoverView.setTag(R.id.tag_book_name, bookName);
            recBookReadView.setTag(R.id.tag_key, bookId);
            recBookReadView.setTag(R.id.tag_book_type, type);
            // Types 26 and 27 get the voice tag with a new LoadingDrawable that updateVoiceTag
            // starts and stops, plus the listen label. Other types drop the drawable, so
            // updateVoiceTag returns early for them.
            if (type == 26 || type == 27) {
                voiceTagView.setVisibility(VISIBLE);
                voiceDrawable = new LoadingDrawable(voiceTagView, 1.0f);
                voiceTagView.setBackgroundDrawable(voiceDrawable);
                voiceTagView.setTag(R.id.tag_key, bookId);
                recBookReadView.setText(freeListenLabel);
            } else {
                voiceDrawable = null;
                voiceTagView.setVisibility(GONE);
                recBookReadView.setText(freeReadLabel);
            }
            recBookTitleView.setText(bookName);
            int leftMargin = Util.dipToPixel(getContext(), 4);
            int topMargin = Util.dipToPixel(getContext(), 4);
            int coverWidth;
            int coverHeight;
            // Type 27 covers are square at 50dp; others keep a 100:133 ratio at 43.33dp by 57.67dp
            // (43.33 times 1.33 is about 57.6). The cover container is 4dp larger than the cover
            // in each direction.
            if (type == 27) {
                recBookCoverView.setWH(1, 1);
                coverWidth = Util.dipToPixel(getContext(), 50);
                coverHeight = coverWidth;
                recBookCoverView.setHeight(coverHeight);
                recCoverLayout.getLayoutParams().width = leftMargin + coverWidth;
                recCoverLayout.getLayoutParams().height = topMargin + coverHeight;
            } else {
                recBookCoverView.setWH(100, 133);
                coverWidth = Util.dipToPixel(getContext(), 43.33f);
                coverHeight = Util.dipToPixel(getContext(), 57.67f);
                recBookCoverView.setHeight(coverHeight);
                recCoverLayout.getLayoutParams().width = leftMargin + coverWidth;
                recCoverLayout.getLayoutParams().height = topMargin + coverHeight;
            }
            String url = BookshelfSyncManager.getCoverUrl(type, bookId);
            if (type == 27) {
                url += "&isSquare=1";
            }
            // The bitmap is applied only while the card is still showing, so a response arriving
            // after updateDigest switched back to the digest line is dropped.
            VolleyLoader.getInstance().get(url, null, new ImageListener() {
                @Override
                public void onResponse(ImageContainer imageContainer, boolean b) {
                    if (BitmapUtils.isBitmapInvalid(imageContainer.mBitmap)) {
                        return;
                    }
                    if (recBookVisible) {
                        recBookCoverView.setImageBitmap(imageContainer.mBitmap);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley errorVolley) {
                }
            }, coverWidth, coverHeight);
            // A cached description is used only when both desc and enc are stored, and it is shown
            // without writing back; a network result is saved through updateRecBookDesc(true,
            // ...).
            String enc = SPHelperTemp.getInstance().getString("sp_rec_book_enc", "");
            String desc = SPHelperTemp.getInstance().getString("sp_rec_book_desc", "");
            if (TextUtils.isEmpty(enc) || TextUtils.isEmpty(desc)) {
                loadRecBookDesc(bookId, type);
            } else {
                updateRecBookDesc(false, desc, enc);
            }
        }
        // needRefreshRecDes forces a network reload even on calls that skipped the setup above.
        if (needRefreshRecDes) {
            loadRecBookDesc(bookId, type);
        }
        // An exposure is reported on every call that keeps the card, not only when it is first
        // built.
        reportRecBookExpose(bookId, bookName);
        return true;
    }

    public void setNeedRefreshRecDes(boolean value) {
        needRefreshRecDes = value;
    }

    /**
     * Clears needRefreshRecDes before requesting, so each setNeedRefreshRecDes(true) leads to one
     * reload; a failure leaves the current description unchanged.
     */
    private void loadRecBookDesc(int recBookId, int recBookType) {
        needRefreshRecDes = false;
        BookDigestManager.getInstance().requestRecBookDesc(recBookId, recBookType, new BookDigestManager.RecDescCallback() {
            @Override
            public void onRecDescLoaded(String recBookDesc, String sensor, Task20OtherData task20) {
                updateRecBookDesc(true, recBookDesc, sensor);
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * Ignored once the card is hidden, so a late response neither updates views nor writes the
     * cache. The sensor string is kept on the read button under tag_enc_str.
     */
    private void updateRecBookDesc(boolean updateSp, String recBookDesc, String sensor) {
        if (recBookVisible && recBookDescView != null) {
            recBookDescView.setText(recBookDesc);
            recBookReadView.setTag(R.id.tag_enc_str, sensor);
            if(updateSp) {
                SPHelperTemp.getInstance().setString("sp_rec_book_desc", recBookDesc);
                SPHelperTemp.getInstance().setString("sp_rec_book_enc", sensor);
            }
        }
    }

    /**
     * Builds an exposure event with one booth block holding one book resource whose id is the book
     * id as a string.
     */
    private void reportRecBookExpose(int bookId, String name) {
        EventMapData data = new EventMapData();
        ExposeBlock expose = new ExposeBlock();
        expose.id = "booth";
        expose.name = "每日推荐位";
        expose.type = "booth_id";
        expose.pos = "";
        BlockRes res = new BlockRes();
        res.id = String.valueOf(bookId);
        res.name = name;
        res.type = "bk";
        res.pos = "";
        expose.res = new ArrayList<>();
        expose.res.add(res);
        data.blocks = new ArrayList<>();
        data.blocks.add(expose);
        data.page_type = "bookshelf";
        data.page_name = "书架";
        data.cli_res_type = "expose";
        data.station_uid = "S15548796681129";
        Util.showEvent(data);
    }

    /**
     * Reports a book click with the same booth block fields as the exposure event.
     */
    public void reportRecBookClick(int bookId, String name) {
        EventMapData data = new EventMapData();
        data.page_type = "bookshelf";
        data.page_name = "书架";
        data.cli_res_type = "bk";
        data.cli_res_id = String.valueOf(bookId);
        data.cli_res_name = name;
        data.cli_res_pos = "";
        data.block_type = "booth";
        data.block_name = "每日推荐位";
        data.block_id = "booth_id";
        data.block_pos = "";
        data.station_uid = "S155487745496629";
        Util.clickEvent(data);
    }

    /**
     * Returns early unless the card is visible with a voice tag and drawable, so non-audio
     * recommendations ignore playback updates. It animates only for the book id stored on the tag;
     * a different id or playing=false stops the drawable and invalidates the view so the stopped
     * state is redrawn.
     */
    public void updateVoiceTag(int bookId, boolean playing) {
        if (!recBookVisible || voiceDrawable == null || voiceTagView == null || voiceTagView.getVisibility() != VISIBLE) {
            return;
        }
        Object tag = voiceTagView.getTag(R.id.tag_key);
        int id = tag instanceof Integer ? (int) tag : 0;
        if (bookId != id) {
            voiceDrawable.stop();
            voiceTagView.invalidate();
            return;
        }
        if (playing) {
            voiceDrawable.start();
        } else {
            voiceDrawable.stop();
            voiceTagView.invalidate();
        }
    }

    /**
     * Reports a button click on the booth block, with only the button name changing between calls.
     */
    public void reportButtonClick(String name) {
        EventMapData data = new EventMapData();
        data.page_type = "bookshelf";
        data.page_name = "书架";
        data.cli_res_type = "btn";
        data.cli_res_id = "";
        data.cli_res_name = name;
        data.cli_res_pos = "";
        data.block_type = "booth";
        data.block_name = "每日推荐位";
        data.block_id = "booth_id";
        data.block_pos = "";
        data.station_uid = "S155487983905424";
        Util.clickEvent(data);
    }

    /**
     * Read button labels: the first for reading types, the second for audio types 26 and 27.
     */
    public static final String freeReadLabel = "免费试读";
    public static final String freeListenLabel = "免费试听";
}
