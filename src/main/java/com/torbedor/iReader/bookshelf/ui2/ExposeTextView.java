package com.torbedor.iReader.bookshelf.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.adThird.BookEvent;

/**
 * A text (e.g. a button) that carries the event to report when it is shown to the user.
 */
public class ExposeTextView extends TextView {

    private BookEvent mExposeEvent;

    public ExposeTextView(Context context) {
        super(context);
    }

    public ExposeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExposeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BookEvent getExposeEvent() {
        return mExposeEvent;
    }

    public void setExposeEvent(BookEvent event) {
        mExposeEvent = event;
    }
}
