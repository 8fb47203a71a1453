package com.torbedor.iReader.chaprec;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

import zalverel.chapterdraw.DrawActivityData;

/**
 * The reward page shown at a chapter end: the activity text with a "?" that explains it, how far
 * the reader is (chapters read and gifts got), the button that draws the coins, the activity's
 * tags, and room for an ad below.
 */
public class ChapterRewardPageLayout extends LinearLayout {

    public TextView titleView;
    public TextView tipView;
    public TextView progressView;
    public TextView coinButton;
    public LinearLayout tagLayout;
    public View adView;

    public ChapterRewardPageLayout(Context context) {
        super(context);
        init(context);
    }

    public ChapterRewardPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Util.dipToPixel(context, 16);
        setPadding(padding, padding, padding, padding);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.parseColor("#222222"));
        titleRow.addView(titleView);
        tipView = new TextView(context);
        tipView.setText(" ? ");
        tipView.setTextColor(Color.parseColor("#999999"));
        titleRow.addView(tipView);
        addView(titleRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        progressView = new TextView(context);
        progressView.setTextSize(13);
        progressView.setTextColor(Color.parseColor("#666666"));
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = Util.dipToPixel(context, 8);
        addView(progressView, progressParams);

        coinButton = new TextView(context);
        coinButton.setGravity(Gravity.CENTER);
        coinButton.setTextSize(15);
        coinButton.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E8554D"));
        background.setCornerRadius(Util.dipToPixel(context, 20));
        coinButton.setBackgroundDrawable(background);
        LayoutParams buttonParams = new LayoutParams(Util.dipToPixel(context, 200), Util.dipToPixel(context, 40));
        buttonParams.topMargin = Util.dipToPixel(context, 12);
        addView(coinButton, buttonParams);

        tagLayout = new LinearLayout(context);
        tagLayout.setOrientation(HORIZONTAL);
        tagLayout.setGravity(Gravity.CENTER);
        LayoutParams tagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tagParams.topMargin = Util.dipToPixel(context, 8);
        addView(tagLayout, tagParams);
    }

    public void setData(DrawActivityData data) {
        tagLayout.removeAllViews();
        if (data == null) {
            return;
        }
        DrawActivityData.ChapterActInfo info = data.getChapterActInfo();
        if (info != null) {
            titleView.setText(info.getDesc());
            progressView.setText("已读" + info.getReadChapter() + "章，已领取" + info.getReceivedChapter() + "次");
            boolean canDraw = info.isCanThisBookDraw() && info.isCanAllBookDraw();
            coinButton.setEnabled(canDraw);
            coinButton.setText(canDraw ? "领取" + info.getDrawAmount() + "金币" : "今日已领完");
            coinButton.setAlpha(canDraw ? 1f : 0.5f);
        }
        if (data.getTags() != null) {
            for (DrawActivityData.DrawTag tag : data.getTags()) {
                if (tag == null || TextUtils.isEmpty(tag.getTitle())) {
                    continue;
                }
                TextView tagView = new TextView(getContext());
                tagView.setText(tag.getTitle());
                tagView.setTextSize(12);
                tagView.setTextColor(Color.parseColor("#999999"));
                int gap = Util.dipToPixel(getContext(), 6);
                tagView.setPadding(gap, 0, gap, 0);
                tagLayout.addView(tagView);
            }
        }
    }

    /**
     * Puts an ad below the reward.
     */
    public void addAdView(View adView, LayoutParams params) {
        if (adView.getParent() == null) {
            addView(adView, params);
        }
        this.adView = adView;
    }

    public View getAdView() {
        return adView;
    }
}
