package com.torbedor.iReader.local.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The file list of the local pages. It knows the order the list is sorted in: sorted by name the
 * rows are alphabetical, so the fast-scroll thumb is offered for jumping through them; by time
 * or size it is not.
 */
public class LocalListView extends ListView {

    private int mSortType = ActivityLocalBase.SORT_BY_TIME;

    public LocalListView(Context context) {
        this(context, null);
    }

    public LocalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCacheColorHint(0);
        setFastScrollEnabled(false);
    }

    public LocalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCacheColorHint(0);
        setFastScrollEnabled(false);
    }

    /** One of ActivityLocalBase.SORT_BY_NAME, SORT_BY_TIME, SORT_BY_SIZE. */
    public void setSortType(int sortType) {
        mSortType = sortType;
        setFastScrollEnabled(sortType == ActivityLocalBase.SORT_BY_NAME);
    }
}
