/*
 * Draws a floating group label over the top of a file list so the current group's title stays
 * visible while scrolling. On each draw it reads the adapter item at the first visible position,
 * turns its mTitle into text, and paints a detached label view at the top. When the next real
 * label row scrolls into the top band, the label is shifted up to make room. A gesture detector
 * installed by setListenerLabelCall records touch coordinates and, when sortType is 2, turns a tap
 * inside the label band into a callback.
 */
package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.OverScrollListView;

import zalverel.filebrowser.FileListAdapter;
import app.file.OnDoneListener;
import zalverel.menu.FileFormatUtils;

/**
 * 带悬浮分组标题的文件列表
 */
public class FileIndexListView extends OverScrollListView {

    public ListAdapter listAdapter;
    /**
     * Controls both features: 3 turns the floating label off, 2 makes taps on it call
     * labelCallback, and 1 is the only value getSortName reports as by time.
     */
    public int sortType;

    public FileIndexListView(Context context) {
        super(context);
        initLabel(context);
    }

    public FileIndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabel(context);
    }

    public FileIndexListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLabel(context);
    }

    public int getRawY() {
        return mRawY;
    }

    public LayoutInflater inflater = null;
    public TextView labelText;
    public View labelView;
    public View labelLine;
    /**
     * Stays -1 until a label row has been found during drawing; since tap Y is never below 0, no
     * header tap can match before then.
     */
    public int headerHeight = -1;

    public int mHeaderLeft, mHeaderTop, mHeaderRight, mHeaderBottom;
    public int headerOffsetY;
    public int nextHeaderTop;

    @SuppressLint("InflateParams")
    private void initLabel(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so it never joins the view hierarchy; dispatchDraw measures,
        // lays out and draws it by hand on every frame.
        labelView = inflater.inflate(R.layout.file_browser_label_layout_index, null);
        labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
        labelLine = labelView.findViewById(R.id.file_list_label_line);
        // The divider line is hidden in the floating copy.
        labelLine.setVisibility(View.INVISIBLE);
    }

    // 绘制悬浮标题
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the floating label paints on top of them.
        super.dispatchDraw(canvas);
        if (sortType != 3 && getChildCount() > 0) {
            int firstViewIsHeaderViewHolder;
            try {
                // A cast failure or a failing lookup ends up in the catch below, which logs it and
                // leaves the frame without a label.
                indexAdapter = (FileListAdapter) getAdapter();
                View view = null;
                firstViewIsHeaderViewHolder = getFirstVisiblePosition();
                stickyItem = indexAdapter.getItem(firstViewIsHeaderViewHolder);
                int count = getChildCount();
                // Finds the first visible child tagged as a LabelHolder; its measured height
                // becomes the label height. If no such row is visible, headerHeight keeps the
                // value from an earlier frame.
                for (int j = 0; j < count; j++) {
                    View child = getChildAt(j);
                    if (child.getTag() instanceof FileListAdapter.LabelHolder) {
                        headerHeight = child.getMeasuredHeight();
                        view = child;
                        break;
                    }
                }
                // The label rectangle spans the list's width inside its padding, starting at the
                // padded top edge, with the label row's height.
                mHeaderLeft = getLeft() + getLeftPaddingOffset();
                mHeaderTop = getTop() + getTopPaddingOffset();
                mHeaderRight = getRight() - getRightPaddingOffset();
                mHeaderBottom = mHeaderTop + headerHeight;
                headerOffsetY = 0;
                /** 实现滑动过程中实现 悬浮置顶处理 */
                nextHeaderTop = 0;
                if (view != null) {
                    nextHeaderTop = view.getTop();
                }
                // Push-up effect: with headerHeight 60 and the next label row's top at 20, the
                // offset is -40, so the floating label is drawn 40 pixels higher. A top at 0 or at
                // 60 and beyond leaves the offset at 0.
                if (nextHeaderTop > 0 && nextHeaderTop < headerHeight) {
                    headerOffsetY = nextHeaderTop - headerHeight;
                }
                if (stickyItem != null) {
                    String s1 = null;
                    char mTitleTemp = stickyItem.mTitle;
                    // Codes 1 to 4 become group names, while any other character such as 'A' is
                    // shown as "A".
                    if (mTitleTemp <= 4 && mTitleTemp >= 1) {
                        s1 = FileFormatUtils.getTitleName(mTitleTemp);
                    } else {
                        s1 = String.valueOf(mTitleTemp);
                    }
                    labelText.setText(s1);
                }
                // At position 0 with the first label row still below the top edge, the floating
                // copy is skipped so it does not cover the content above that row.
                if (!(firstViewIsHeaderViewHolder == 0 && nextHeaderTop > 0)) {
                    labelView.measure(mHeaderRight - mHeaderLeft, headerHeight);
                    labelView.layout(mHeaderLeft, mHeaderTop, mHeaderRight, mHeaderBottom);
                    // Save and restore keep the shift from affecting anything drawn on this canvas
                    // later.
                    canvas.save();
                    canvas.translate(0, headerOffsetY);
                    labelView.draw(canvas);
                    canvas.restore();
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public FileListAdapter indexAdapter;

    public FileIndexItem stickyItem;

    /*-----------------------------------------点击跳转头部视图-----------------------------------------*/
    public int mDownX, mDownY, mRawY;
    public OnDoneListener labelCallback; //头部视图点击后回调

    public int getDownX() {
        return mDownX;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setListenerLabelCall(OnDoneListener callback) {
        labelCallback = callback;
        mGestureDetector = new TouchGestureDetector(new TapGestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Keeps the adapter exactly as passed, because getAdapter can return a wrapping adapter
        // when header or footer views are present.
        listAdapter = adapter;
        super.setAdapter(adapter);
    }

    public TouchGestureDetector mGestureDetector;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Records the touch coordinates before passing the event on.
     */
    public class TouchGestureDetector extends GestureDetector {

        public TouchGestureDetector(OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Coordinates are stored before delegating, so the tap listener and the getters see
            // this event's position.
            mDownX = (int) ev.getX();
            mDownY = (int) ev.getY();
            mRawY = (int) ev.getRawY();
            LOG.I("onTouchEvent", "onTouchEvent mDownY:" + mDownY + " mRawY:" + mRawY);
            return super.onTouchEvent(ev);
        }
    }

    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Adapter adapter = getAdapter();
            // A tap counts as a label tap only within the top headerHeight pixels, with a callback
            // set and a non-empty adapter.
            if (e.getY() < headerHeight && labelCallback != null && adapter != null && adapter.getCount() > 0) {
                switch (sortType) {
                    case 2:
                        // For sortType 2 the callback fires and the tap is reported as handled.
                        labelCallback.onDone();
                        return true;
                    default:
                        // For every other sort type, the event's action is rewritten to
                        // ACTION_CANCEL before default handling continues.
                        e.setAction(MotionEvent.ACTION_CANCEL);
                        break;
                }
            }
            return super.onSingleTapUp(e);
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }


    public int getSortType() {
        return sortType;
    }

    public void setSortType(int mSortType) {
        sortType = mSortType;
    }

    public String getSortName() {
        // Only sortType 1 reports "按时间" (by time); every other value, including 2 and 3, reports
        // "按名称" (by name).
        switch (sortType) {
            case 1:
                return "按时间";
            default:
                return "按名称";
        }
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }
}
