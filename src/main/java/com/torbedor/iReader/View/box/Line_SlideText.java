/*
 * A clickable row that shows a title line above an optional value line, built on ABSPluginView
 * with vertical orientation. init inflates the layout and takes the title and value TextViews as
 * the first and second children. Every title setter passes through applyLayoutStyle, which applies
 * the background, the stored title padding and the click listener, so those settings take effect
 * only once a title setter runs. Clicks go to the ListenerSlideText with this row as the source.
 * MenuVerticals builds its menu entries from these rows.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class Line_SlideText extends ABSPluginView {

    public TextView subjectView;
    public TextView valueView;
    /**
     * Left padding in pixels for the title. setPadding(int) stores it, and the next title setter
     * applies it; 0 leaves the title padding unchanged.
     */
    public int titlePadding;
    public ListenerSlideText listenerSlideText;

    public Line_SlideText(Context context) {
        this(context, null);
    }

    public Line_SlideText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listenerSlideText != null) {
                listenerSlideText.onSlideClick(Line_SlideText.this);
            }
        }
    };

    private void setLayoutHeight(int height) {
        // Layout params exist only after a parent or caller has assigned them, and without them
        // the height request is dropped. The cast requires MarginLayoutParams or a subclass.
        if (getLayoutParams() != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    private void applyLayoutStyle() {
        if (mBackgroundId != 0) {
            setBackgroundResource(mBackgroundId);
        }
        this.setOnClickListener(clickListener);
        if (0 != titlePadding) {
            subjectView.setPadding(titlePadding, 0, 0, 0);
        }
    }

    private void setDefaultHeight() {
        if (getLayoutParams() != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            // Rows that show a value line get a fixed height of 72 dp, converted to pixels for the
            // current display density.
            lp.height = Util.dipToPixel(getContext(), 72);
            setLayoutParams(lp);
        }
    }

    public void setTitleAndValue(String title, String value) {
        // The about_item_height dimension is the height used when the value turns out empty.
        setTitleValueWithHeight(title, value, getResources().getDimensionPixelSize(R.dimen.about_item_height));
    }

    /** The same as setTitleAndValue: the summary is the value line. */
    public void setTitleAndSummary(String title, String summary) {
        setTitleAndValue(title, summary);
    }

    public void setTitleValueWithHeight(String title, String value, int height) {
        applyLayoutStyle();
        subjectView.setText(title);
        valueView.setText(value);
        // An empty or null value shrinks the row to the given height and removes the value line
        // from layout with GONE. Any other value makes the row 72 dp high and shows the value
        // line. For example, ("Cache", "12 MB") gets 72 dp, while ("Cache", "") gets the passed
        // height.
        if (TextUtils.isEmpty(value)) {
            setLayoutHeight(height);
            valueView.setVisibility(GONE);
        } else {
            setDefaultHeight();
            valueView.setVisibility(VISIBLE);
        }
    }

    public void setPadding(int px) {
        titlePadding = px;
    }

    public void setListenerSlideText(ListenerSlideText lis) {
        listenerSlideText = lis;
    }

    public void setRightIcon(int resid) {
    }

    public void setLeftIcon(int resid) {
        if (0 != resid) {
            Bitmap bmp = VolleyLoader.getInstance().get(getContext(), resid);
            BitmapDrawable bd = new BitmapDrawable(bmp);
            bd.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            subjectView.setCompoundDrawables(bd, null, null, null);
        }
    }

    public void setTitleOnly(String title) {
        applyLayoutStyle();
        subjectView.setText(title);
        valueView.setVisibility(GONE);
    }

    public void setBoxTitleGravity(int gravity) {
        subjectView.setGravity(gravity);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.plugin_view_slide_text, this, true);
        super.init(context, attrs, defStyle);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        TypedArray ta = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.plugin_attr);
        // The value colour is read from the styleable only when that attribute is present;
        // otherwise mValueColor keeps its current value.
        if (ta.hasValue(3))
            this.mValueColor = ta.getColor(3, 0);
        subjectView = (TextView) this.getChildAt(0);
        valueView = (TextView) this.getChildAt(1);
        if (0 != mSubjectColor) {
            subjectView.setTextColor(mSubjectColor);
        }
        if (0 != mValueColor) {
            valueView.setTextColor(mValueColor);
        }
        ta.recycle();
    }

    public void setValuePadding(int padding) {
        // Padding is applied only while the value line is visible. Padding set while the line is
        // GONE is lost, even if the value is shown later.
        if (valueView.getVisibility() == VISIBLE) {
            valueView.setPadding(padding, 0, padding, 0);
        }
    }

    public void setIconPadding(int padding) {
        subjectView.setCompoundDrawablePadding(padding);
    }

    @Override
    public void setSubjectColor(int color) {
        super.setSubjectColor(color);
        // The null check lets this run before init has assigned subjectView; as elsewhere, a
        // colour of 0 counts as unset.
        if (0 != mSubjectColor && null != subjectView) {
            subjectView.setTextColor(mSubjectColor);
        }
    }

    public void setIcon(int resid) {
        // Loads the icon the same way as setLeftIcon: setCompoundDrawables needs explicit bounds
        // to draw, and a resid of 0 changes nothing.
        if (0 != resid) {
            Bitmap bmp = VolleyLoader.getInstance().get(getContext(), resid);
            BitmapDrawable bd = new BitmapDrawable(bmp);
            bd.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            subjectView.setCompoundDrawables(bd, null, null, null);
        }
    }
}
