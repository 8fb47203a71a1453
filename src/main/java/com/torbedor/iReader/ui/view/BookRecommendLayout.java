/*
 * Builds a book recommendation row in code: a vertical LinearLayout with side padding holds one
 * RelativeLayout where a fixed-size cover sits at the left and three rows stack to its right. The
 * name and description rows are placed with RIGHT_OF and BELOW rules keyed to view ids. A
 * horizontal row of two tags and a trailing completion label is pinned to the cover's bottom edge.
 * Every child view is a public field, so callers set text and images after construction; the
 * constructors only build structure and styling.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.Util;

public class BookRecommendLayout extends LinearLayout {
    /**
     * Public and non-final, these sizes are converted from dp once when the class loads and are
     * read only inside the constructor, so changing one affects only rows created afterwards.
     */
    public static int PADDING_LEFT = Util.dipToPixel2(8);
    public static int PADDING_RIGHT = Util.dipToPixel2(0);
    public static int PADDING_TOP = Util.dipToPixel2(12);
    public static int HORIZONTAL_PADDING = Util.dipToPixel2(15);
    public static int COVER_RIGHT_MARGIN = Util.dipToPixel2(12);
    public static int COVER_WIDTH  = Util.dipToPixel2(80);
    public static int COVER_HEIGHT = Util.dipToPixel2(107);
    public static int TAG_BOTTOM_MARGIN = Util.dipToPixel2(3);
    /**
     * Assigned once by initViews during construction, so they are non-null on any constructed
     * instance.
     */
    public RelativeLayout coverContainer;
    public BookCoverView coverView;
    public TextView nameView;
    public TextView descView;
    public TextView tagOperationsView;
    public TextView secondTagView;
    public TextView completeView;
    public TextView extraView;
    /**
     * ARGB ints passed straight to setTextColor.
     */
    public static int NAME_TEXT_COLOR = 0xFF181A22;
    public static int DESC_TEXT_COLOR = 0x59181A22;
    public static int TAG_BACKGROUND_COLOR = 0xFFF36A11;

    public BookRecommendLayout(Context context) {
        this(context, null);
    }

    public BookRecommendLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors delegate here, so every instance gets the same orientation,
     * padding and child tree.
     */
    public BookRecommendLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setPadding(HORIZONTAL_PADDING, 0, HORIZONTAL_PADDING, 0);
        initViews(context);
    }

    private void initViews(Context context) {
        Resources resources = getResources();
        // initViews is only called from the constructor, so this guard always passes there and the
        // tree is built exactly once.
        if (coverContainer == null) {
            coverContainer = new RelativeLayout(context);
            // Turning off clipping lets children such as the cover draw outside their own bounds
            // and into the container padding.
            coverContainer.setClipChildren(false);
            coverContainer.setClipToPadding(false);
            // PADDING_TOP is reused as the bottom padding, giving equal space above and below the
            // cover.
            coverContainer.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_TOP);
            addView(coverContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(COVER_WIDTH, COVER_HEIGHT);
            coverLayoutParams.rightMargin = COVER_RIGHT_MARGIN;
            coverView = new BookCoverView(context);
            // The id is needed because the RIGHT_OF and ALIGN_BOTTOM rules below refer to
            // coverView.getId(); without it they would have nothing to anchor to.
            coverView.setId(R.id.id_book_cover);
            coverView.setNeedShadowBg(true);
            coverView.setRadius(true, Util.dipToPixel2(6));
            coverContainer.addView(coverView, coverLayoutParams);

            // 第一行文字
            nameView = new TextView(context);
            // descView's BELOW rule refers to this id, so it must be set before that rule is
            // built.
            nameView.setId(R.id.id_tv_book_name);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTextColor(NAME_TEXT_COLOR);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
            coverContainer.addView(nameView, layoutParams);

            //第二行文字
            descView = new TextView(context);
            descView.setId(R.id.id_book_desc);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            descView.setTextColor(DESC_TEXT_COLOR);
            // Up to three lines, ellipsized at the end, so long descriptions cannot push the
            // layout taller than that.
            descView.setMaxLines(3);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams layoutParamsDesc = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsDesc.addRule(RelativeLayout.BELOW, nameView.getId());
            layoutParamsDesc.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
            layoutParamsDesc.topMargin = Util.dipToPixel(context, 5);
            coverContainer.addView(descView, layoutParamsDesc);

            // 第三行
            LinearLayout bottomLayout = new LinearLayout(context);
            bottomLayout.setOrientation(HORIZONTAL);
            bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bottomLayoutParams.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
            // Aligning to the cover's bottom keeps the tag row level with the cover's lower edge
            // however many lines the description takes; bottomMargin lifts it TAG_BOTTOM_MARGIN
            // above that edge.
            bottomLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
            bottomLayoutParams.bottomMargin = TAG_BOTTOM_MARGIN;
            coverContainer.addView(bottomLayout, bottomLayoutParams);

            tagOperationsView = new TextView(context);
            tagOperationsView.setId(R.id.tv_tag_operations);
            tagOperationsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            tagOperationsView.setTextColor(resources.getColor(R.color.color_59181A22));
            tagOperationsView.setBackgroundDrawable(Util.getShapeRoundBg(Color.TRANSPARENT, 0x0F334080, resources.getDimensionPixelSize(R.dimen.round_corner_radius_2), 0x0F334080));
            tagOperationsView.setPadding(resources.getDimensionPixelSize(R.dimen.dp_3), resources.getDimensionPixelSize(R.dimen.dp_1),
                    resources.getDimensionPixelSize(R.dimen.dp_3), resources.getDimensionPixelSize(R.dimen.dp_1));
            bottomLayout.addView(tagOperationsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Styled like tagOperationsView but given no id, so no relative rule can refer to it.
            secondTagView = new TextView(context);
            secondTagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            secondTagView.setTextColor(resources.getColor(R.color.color_59181A22));
            secondTagView.setBackgroundDrawable(Util.getShapeRoundBg(Color.TRANSPARENT, 0x0F334080, resources.getDimensionPixelSize(R.dimen.round_corner_radius_2), 0x0F334080));
            secondTagView.setPadding(resources.getDimensionPixelSize(R.dimen.dp_3), resources.getDimensionPixelSize(R.dimen.dp_1),
                    resources.getDimensionPixelSize(R.dimen.dp_3), resources.getDimensionPixelSize(R.dimen.dp_1));
            LayoutParams secondTagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            secondTagParams.leftMargin = Util.dipToPixel2(5);
            bottomLayout.addView(secondTagView, secondTagParams);

            // The weight-1 spacer with zero height takes whatever width the row has left after the
            // tags, placing completeView after that gap.
            View spacingView = new View(context);
            LayoutParams spacingViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
            spacingViewParams.weight = 1;
            spacingView.setLayoutParams(spacingViewParams);
            bottomLayout.addView(spacingView);

            completeView = new TextView(context);
            completeView.setId(R.id.iv_complete);
            completeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            completeView.setTextColor(resources.getColor(R.color.color_59181A22));
            completeView.setPadding(resources.getDimensionPixelSize(R.dimen.dp_3), resources.getDimensionPixelSize(R.dimen.dp_1),
                    resources.getDimensionPixelSize(R.dimen.dp_3), resources.getDimensionPixelSize(R.dimen.dp_1));
            LayoutParams completeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Same 5dp left margin as the second tag, keeping spacing even along the row.
            completeParams.leftMargin = Util.dipToPixel2(5);
            bottomLayout.addView(completeView, completeParams);
        }
    }
}
