/*
 * A TextView that switches its text between two stored resource IDs as its pressed state changes,
 * showing the selected one while pressed or selected. requestLayout is replaced by logging, so
 * text changes do not trigger a new layout pass. Measure and layout still run normally and log
 * their calls.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.tools.LOG;

public class MainTabIconTextView extends TextView
{
    /**
     * Resource IDs passed to setText(int); both are 0 until their setters run, so set them before
     * the first press.
     */
    public int iconNormal;
    public int iconSelected;

    public MainTabIconTextView(Context context)
    {
        super(context);
    }

    public MainTabIconTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MainTabIconTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    // Layout requests are only logged, never passed on.
    @Override
    @SuppressLint("MissingSuperCall")
    public void requestLayout() {
        LOG.I("MainTabTextView", "requestLayout");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LOG.I("MainTabTextView", "onMeasure");
    }

    public void setIconNormal(int icon)
    {
        this.iconNormal = icon;
    }

    public void setIconSelected(int icon)
    {
        this.iconSelected = icon;
    }

    @Override
    public void setPressed(boolean pressed)
    {
        // When the state is unchanged, it returns early and skips the super call, logging and text
        // reset.
        if (isPressed() == pressed) {
            return;
        }
        super.setPressed(pressed);
        LOG.I("MainTabTextView", "setPressed pressed :" + pressed + " isPressed:" + isPressed() + " this:" + this+" isSelected："+isSelected());
        // A selected tab keeps the selected icon when the press ends: pressed false with
        // isSelected() true still shows iconSelected.
        if (pressed || isSelected())
        {
            setText(iconSelected);
        } else
        {
            setText(iconNormal);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        LOG.I("MainTabTextView", "onLayout changed:" + changed);
    }

}
