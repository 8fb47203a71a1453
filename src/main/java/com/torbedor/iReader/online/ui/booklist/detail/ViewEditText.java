/*
 * An EditText that forwards every text change, with itself as the source, to the one adapter
 * listener set through setListener.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import zalverel.booklist.BookListDetailAdapter;

public class ViewEditText extends EditText {

    public BookListDetailAdapter.OnTextChangeListener listener;

    public ViewEditText(Context context) {
        super(context);
    }

    public ViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The check also covers any change made before setListener has been called.
        if(listener != null)
        {
            listener.onTextChanged(this, text);
        }
    }
    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setListener(BookListDetailAdapter.OnTextChangeListener listener){
        this.listener = listener;
    }
}
