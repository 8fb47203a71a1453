/*
 * Builds a small floating pill in code: a horizontal row holding an arrow icon, a label, a thin
 * divider and a close icon. A transparent touch area sits over its right end. Margins set the
 * outer size: 8dp top, the 17dp row, and 12dp bottom give 37dp of height, which the touch area
 * fills. Pressing the view dims it to 75% alpha.
 */
package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

public class KnowledgeFloatView extends RelativeLayout {
    public LinearLayout contentView;
    public ImageView     arrowView;
    public TextView      textView;
    public View          divider;
    public ImageView     closeView;

    public View          touchArea;

    public KnowledgeFloatView(Context context) {
        this(context, null);
    }

    public KnowledgeFloatView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KnowledgeFloatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {

        int mArrowWH = Util.dipToPixel(context, 13);
        int mCloseMargin = Util.dipToPixel(context, 12);
        int mCancelHeight = Util.dipToPixel(context, 8);
        int mLeftMargin = Util.dipToPixel(context, 6);

        int mTextRightMargin = Util.dipToPixel(context, 4);

        contentView = new LinearLayout(context);
        contentView.setId(R.id.id_knowledge_float_content);
        contentView.setOrientation(LinearLayout.HORIZONTAL);
        contentView.setBackgroundResource(R.drawable.shape_knowledge_float_bg);
        contentView.setGravity(Gravity.CENTER);

        // The row has a fixed 17dp height. Its 12dp right margin leaves room for the touch area to
        // reach past the close icon.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, Util.dipToPixel(context, 17));
        layoutParams.topMargin = mCancelHeight;
        layoutParams.leftMargin = mLeftMargin;
        layoutParams.bottomMargin = mCloseMargin;
        layoutParams.rightMargin = mCloseMargin;

        addView(contentView, layoutParams);

        arrowView = new ImageView(context);
        arrowView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowView.setImageResource(R.drawable.icon_knowledge_float_arrow);
        // The arrow gets a 12dp square slot, using the same value as the outer margins.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(mCloseMargin, mCloseMargin);
        contentView.addView(arrowView, textLayoutParams);

        textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.color_ffeeeeee));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        textView.setText(R.string.knowledge_float_text);

        textLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.leftMargin = mTextRightMargin;
        textLayoutParams.rightMargin = mCancelHeight;
        contentView.addView(textView, textLayoutParams);

        divider = new View(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.color_ffdfdfdf));
        textLayoutParams = new LinearLayout.LayoutParams(
                (int) (Util.dipToPixel(context, 0.33f) + 0.5f), Util.dipToPixel(context, 9.33f));
        contentView.addView(divider, textLayoutParams);

        closeView = new ImageView(context);
        closeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeView.setImageResource(R.drawable.icon_knowledge_float_close);

        // The close icon gets a 13dp square slot with a 4dp gap before it.
        textLayoutParams = new LinearLayout.LayoutParams(mArrowWH, mArrowWH);
        textLayoutParams.leftMargin = mTextRightMargin;
        contentView.addView(closeView, textLayoutParams);

        touchArea = new View(context);
        touchArea.setBackgroundColor(getResources().getColor(R.color.transparent));

        // Added last, so it lies over the row and receives touches on the close end first.
        layoutParams = new RelativeLayout.LayoutParams(
                Util.dipToPixel(context, 33), Util.dipToPixel(context, 37));
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, contentView.getId());
        // ALIGN_RIGHT puts its right edge on the row's right edge. The negative margin pushes it
        // 12dp further, into the row's right margin. With no vertical rule it starts at the top,
        // so 37dp covers the full height.
        layoutParams.rightMargin = -mCloseMargin;
        addView(touchArea, layoutParams);
    }


    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // Alpha covers the whole view, so the icons, the text and the touch area all dim together.
        setAlpha(pressed ? 0.75f : 1.0f);
    }
}
