/*
 * Builds a vertical dialog body in code: a title line, an empty container for callers to fill, and
 * a right-aligned cancel text that dims while pressed.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * 自动续费弹窗
 *
 */
public class AutoPayDialogContent extends LinearLayout {

    public TextView titleView;
    public LinearLayout contentLayout;
    public TextView cancelButton;
    public int padding;

    public AutoPayDialogContent(Context context) {
        this(context, null);
    }

    public AutoPayDialogContent(Context context, AttributeSet attrs) { this(context, attrs, 0);}

    public AutoPayDialogContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // This 24 dp value is the layout's top padding, the title's left inset, and the cancel
        // button's right and bottom padding.
        padding = Util.dipToPixel2(context, 24);
        setOrientation(VERTICAL);
        setPadding(0, padding, 0, 0);
        titleView = new TextView(context);
        titleView.setPadding(padding, 0, 0, 0);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(getResources().getColor(R.color.color_222222));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Left empty here; callers add rows, which sit 12 dp below the title.
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Util.dipToPixel2(context, 12);
        addView(contentLayout, lp);

        // Pressed feedback is an alpha change rather than a background: half opacity while
        // pressed, full otherwise.
        cancelButton = new TextView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                setAlpha(pressed ? 0.5f : 1);
            }
        };
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cancelButton.setTextColor(getResources().getColor(R.color.color_FFE6554D));
        // The 18 value pads the left and top of the cancel text, widening its touch area beyond
        // the text itself.
        int dp18 = Util.spToPixel(context, 18);
        cancelButton.setPadding(dp18, dp18, padding, padding);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT;
        addView(cancelButton, lp);

        cancelButton.setText(getResources().getString(R.string.btn_cancel));
    }
}
