/*
 * Extends ListView with a label view inflated from its own layout, and lets a caller get a
 * callback when a single tap on that label lands above a vertical bound. setListenerLabelCall
 * wires the label's touches into a gesture detector. That detector's tap listener then chooses
 * between the callback and the default handling. The drawing and touch overrides only delegate to
 * ListView.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;

import app.cloud.model.BaseBook;
import app.file.OnDoneListener;

public class CloudBookListView extends ListView {
    public LayoutInflater inflater;
    public int headerHeight;

    /**
     * Y limit for label taps. It starts at -1 in every constructor, and a tap counts only when its
     * y is below it.
     */
    public int labelBound;
    public TextView labelText;
    public BaseBook baseBook;

    public LabelGestureDetector labelGestureDetector;
    public OnDoneListener labelListener;

    public View labelView;
    public Rect labelRect;
    public int scrollSlop;
    public int labelTop;
    public int labelOffset;
    public int labelMargin;
    public int labelPadding;

    public CloudBookListView(Context context) {
        super(context);
        inflater = null;
        labelBound = -1;
        labelRect = new Rect();
        initLabelView(context);
    }

    @SuppressLint({"InflateParams"})
    private void initLabelView(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        labelView =
                inflater.inflate(R.layout.file_browser_label_listview_layout, null);
        labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionevent) {
        return super.dispatchTouchEvent(motionevent);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The listener is replaced on every call, but the detector and touch listener are installed
     * only on the first call, and later calls reuse them.
     */
    public void setListenerLabelCall(OnDoneListener onDoneListener) {
        labelListener = onDoneListener;
        if (labelGestureDetector == null) {
            labelGestureDetector = new LabelGestureDetector(new LabelTapListener());
            labelView.setClickable(true);
            labelView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    labelGestureDetector.onTouchEvent(event);
                    // Returning true consumes every touch on the label, so the detector sees the
                    // whole gesture.
                    return true;
                }
            });
        }
    }

    public class LabelGestureDetector extends GestureDetector {

        public LabelGestureDetector(
                android.view.GestureDetector.OnGestureListener ongesturelistener) {
            super(ongesturelistener);
        }

        public boolean onTouchEvent(MotionEvent motionevent) {
            return super.onTouchEvent(motionevent);
        }
    }

    public class LabelTapListener extends android.view.GestureDetector.SimpleOnGestureListener {

        public boolean onSingleTapConfirmed(MotionEvent motionevent) {
            return super.onSingleTapConfirmed(motionevent);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Fires the label callback only if the tap's y is above labelBound, a listener is set and
         * the adapter has at least one item; otherwise the default result is returned. For
         * example, with labelBound 40 and a non-empty list, a tap at y 25 calls onDone and returns
         * true, while one at y 60 falls back.
         */
        public boolean onSingleTapUp(MotionEvent motionevent) {
            Adapter adapter1 = getAdapter();
            Object obj;
            if (motionevent.getY() >= (float) labelBound || labelListener == null
                    || adapter1 == null || adapter1.getCount() <= 0) {
                obj = super.onSingleTapUp(motionevent);
            } else {
                labelListener.onDone();
                obj = Boolean.valueOf(true);
            }
            return ((Boolean) obj).booleanValue();
        }
    }

    /**
     * Same setup as the single-argument constructor; this form is the one layout inflation uses.
     */
    public CloudBookListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = null;
        labelBound = -1;
        labelRect = new Rect();
        initLabelView(context);
    }

    /**
     * Same setup again, for inflation with a default style.
     */
    public CloudBookListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = null;
        labelBound = -1;
        labelRect = new Rect();
        initLabelView(context);
    }
}
