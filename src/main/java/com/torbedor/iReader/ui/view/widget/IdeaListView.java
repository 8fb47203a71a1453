package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The list of ideas in a dialog: while it can still scroll, its drags are not taken by the
 * scrolling views around it.
 */
public class IdeaListView extends ListView {

    public IdeaListView(Context context) {
        super(context);
    }

    public IdeaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(canScrollVertically(-1) || canScrollVertically(1));
        }
        return super.onInterceptTouchEvent(ev);
    }
}
