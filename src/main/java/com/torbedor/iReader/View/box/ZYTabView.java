package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * A row of equal tab titles with an underline that follows the selected tab, and moves with a
 * pager through updateSelectDive.
 */
public class ZYTabView extends LinearLayout {

    public int selectedIndex;
    public float offset;
    public int textSize = 15;
    public int selectedColor;
    public int unSelectedColor;
    public Paint divPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int divHeight = Util.dipToPixel2(2);
    public OnHeadTabClickedListener listener;

    public ZYTabView(Context context) {
        super(context);
        init();
    }

    public ZYTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        selectedColor = ThemeManager.getInstance().getColor(R.color.theme_color_font);
        unSelectedColor = selectedColor & 0x00FFFFFF | 0x99000000;
        divPaint.setColor(selectedColor);
    }

    /**
     * One tab per string resource.
     */
    public void buildTab(int[] titleIds) {
        removeAllViews();
        for (int i = 0; i < titleIds.length; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titleIds[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIndexSelected(index);
                    if (listener != null) {
                        listener.onTabClicked(index, v);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setIndexSelected(selectedIndex);
    }

    public void setIndexSelected(int index) {
        selectedIndex = index;
        offset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == index ? selectedColor : unSelectedColor);
        }
        invalidate();
    }

    /**
     * Moves the underline between position and the next tab, offset 0 to 1.
     */
    public void updateSelectDive(int position, float offset) {
        selectedIndex = position;
        this.offset = offset;
        invalidate();
    }

    public void setDivColor(int color) {
        divPaint.setColor(color);
        invalidate();
    }

    public void setTabTextSize(int sp) {
        textSize = sp;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    public void setUnSelectedTabColor(int color) {
        unSelectedColor = color;
        setIndexSelected(selectedIndex);
    }

    public void setOnTabClickedListener(OnHeadTabClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        float tabWidth = getWidth() / (float) count;
        float left = (selectedIndex + offset) * tabWidth;
        canvas.drawRect(left + tabWidth / 4, getHeight() - divHeight, left + tabWidth * 3 / 4, getHeight(), divPaint);
    }

    public interface OnHeadTabClickedListener {
        void onTabClicked(int index, View view);
    }
}
