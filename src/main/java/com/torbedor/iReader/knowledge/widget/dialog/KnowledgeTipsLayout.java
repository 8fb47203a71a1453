/*
 * Builds a tips panel entirely in code: a close button pinned top-right, a full-width image, a
 * text block below the image with part of it in bold, and a full-width button below the text.
 * Sizes are given in dp and converted to pixels with Util.dipToPixel. The layout-params objects of
 * the image, text and button are kept in fields so that updateLayoutForOrientation can rewrite
 * their margins in place and reapply them. It runs once, as the last step of construction.
 */
package com.torbedor.iReader.knowledge.widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.knowledge.widget.ResizeImageView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AlphaImageView;

/**
 * 独立显示出来的视图，用于显示提示信息
 */
public class KnowledgeTipsLayout extends RelativeLayout {
    // 关闭按钮
    public AlphaImageView closeButton;

    // 提示图片
    public ResizeImageView tipsImage;

    // 提示信息文本视图
    public TextView tipsText;

    // 底部按钮
    public TextView bottomButton;

    /**
     * Kept, like tipsTextParams and bottomButtonParams, so that updateLayoutForOrientation can
     * change the margins of this same object and set it again.
     */
    public RelativeLayout.LayoutParams tipsImageParams;
    // 左右边距
    public int contentSideMargin;
    // 图片顶部间隔
    public int imageTopMargin;
    // 底部距离
    public int bottomPadding;
    // 关闭按钮顶部间距
    public int closeButtonTopPadding;
    // 底部按钮左右边距
    public int sideMargin;
    // 横屏模式下底部按钮左右边距
    public int landscapeButtonMargin;
    // 关闭按钮大小
    public int closeButtonSize;
    public RelativeLayout.LayoutParams tipsTextParams;
    public LayoutParams bottomButtonParams;

    public KnowledgeTipsLayout(Context context) {
        this(context, null);
    }

    public KnowledgeTipsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here, so the child views exist as soon as any constructor
     * returns.
     */
    public KnowledgeTipsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // These first three values are provisional: updateLayoutForOrientation overwrites
        // contentSideMargin, imageTopMargin and bottomPadding in both of its branches before
        // anything is laid out.
        contentSideMargin = Util.dipToPixel(context, 25);
        imageTopMargin = Util.dipToPixel(context, 60);
        bottomPadding = Util.dipToPixel(context, 46);
        closeButtonTopPadding = Util.dipToPixel(context, 36.0f);
        sideMargin = Util.dipToPixel(context, 60);
        landscapeButtonMargin = Util.dipToPixel(context, 97);
        closeButtonSize = Util.dipToPixel(context, 40);

        int closeIconPadding = Util.dipToPixel(context, 16);
        int closeButtonTopMargin = Util.dipToPixel(context, 4);
        closeButton = new AlphaImageView(context);
        closeButton.setId(R.id.id_knowledge_dialog_close_btn);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding only on the top and right pushes the icon into the lower-left part of the 40dp
        // square: with 16dp taken off each of those sides, FIT_CENTER scales it into the remaining
        // 24dp by 24dp area.
        closeButton.setPadding(0, closeIconPadding, closeIconPadding, 0);

        LayoutParams params = new LayoutParams(closeButtonSize, closeButtonSize);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.topMargin = closeButtonTopMargin;
        addView(closeButton, params);
        closeButton.setImageResource(R.drawable.icon_knowledge_dialog_close);

        tipsImage = new ResizeImageView(context);
        tipsImage.setId(R.id.id_knowledge_dialog_tips_image);
        tipsImage.setImageResId(R.drawable.image_knowledge_dialog_close);
        // The image has no vertical rule, so it is placed from the parent's top edge, and its
        // distance from the top comes only from the top margin set in updateLayoutForOrientation.
        params = tipsImageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(tipsImage, params);

        tipsText = new TextView(context);
        tipsText.setId(R.id.id_knowledge_dialog_tips_text);
        tipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tipsText.setTextColor(context.getResources().getColor(R.color.color_222222));
        params = tipsTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.BELOW, tipsImage.getId());

        addView(tipsText, params);
        String text = context.getResources().getString(R.string.knowledge_lead_text1);
        // The bold span runs from four characters before the first full-width comma up to and
        // including the comma. For example, with the comma at index 10 it covers indices 6 to 10.
        // Without a comma at a positive index, the plain string is shown.
        int start = text.indexOf("，");
        if (start > 0) {
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                    start-4, start+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tipsText.setText(spannableString);
        } else {
            tipsText.setText(text);
        }

        // An anonymous subclass makes pressing dim the button to half opacity and releasing
        // restore it, with no selector drawable needed.
        bottomButton = new TextView(context) {

            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                setAlpha(pressed ? 0.5f : 1.0f);
            }
        };
        bottomButton.setId(R.id.id_knowledge_dialog_bottom_btn);
        bottomButton.setGravity(Gravity.CENTER);
        bottomButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bottomButton.setTextColor(context.getResources().getColor(R.color.white));
        (bottomButton.getPaint()).setFakeBoldText(true);
        bottomButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_knowledge_lead_dialog_btn));
        // The button is as tall as the close button (40dp) and stretches between the side margins
        // that are set per orientation.
        params = bottomButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, closeButtonSize);
        params.addRule(RelativeLayout.BELOW, tipsText.getId());
        addView(bottomButton, params);
        bottomButton.setText(context.getResources().getString(R.string.dialog_i_know));

        updateLayoutForOrientation();
    }

    /**
     * Reads the orientation once, and nothing in this class calls it again, so a later rotation
     * keeps the margins chosen at construction. For example, portrait puts the text 33dp below the
     * image and the button 60dp below the text with 60dp side margins; landscape uses 8.03dp and
     * 17.67dp with 97dp side margins.
     */
    private void updateLayoutForOrientation() {
        if (Util.isScreenPortrait()) {
            contentSideMargin = Util.dipToPixel(getContext(), 25);
            imageTopMargin = Util.dipToPixel(getContext(), 60);
            bottomPadding = Util.dipToPixel(getContext(), 46);
            tipsTextParams.topMargin = Util.dipToPixel(getContext(), 33.0f);
            bottomButtonParams.leftMargin = bottomButtonParams.rightMargin = sideMargin;
            bottomButtonParams.topMargin = sideMargin;
        } else {
            contentSideMargin = Util.dipToPixel(getContext(), 62);
            imageTopMargin = Util.dipToPixel(getContext(), 40);
            bottomPadding = Util.dipToPixel(getContext(), 10);
            tipsTextParams.topMargin = Util.dipToPixel(getContext(), 8.03f);
            bottomButtonParams.rightMargin = bottomButtonParams.leftMargin = landscapeButtonMargin;
            bottomButtonParams.topMargin = Util.dipToPixel(getContext(), 17.67f);
        }
        tipsImageParams.leftMargin = tipsImageParams.rightMargin = contentSideMargin;
        tipsImageParams.topMargin = imageTopMargin;
        tipsTextParams.leftMargin = tipsTextParams.rightMargin = contentSideMargin;
        // bottomPadding becomes the layout's own bottom padding and leaves space under the button:
        // 46dp in portrait, 10dp in landscape.
        setPadding(0, 0, 0, bottomPadding);
        // Setting the params objects again requests a new layout, so the changed margins take
        // effect.
        tipsImage.setLayoutParams(tipsImageParams);
        tipsText.setLayoutParams(tipsTextParams);
        bottomButton.setLayoutParams(bottomButtonParams);
    }
}
