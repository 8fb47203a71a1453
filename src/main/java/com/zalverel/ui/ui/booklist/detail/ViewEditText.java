/*
 * An EditText that passes each text change, along with itself, to one optional
 * TextEditController.TextChangeListener once the superclass has handled the change.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import editor.TextEditController;

public class ViewEditText extends EditText {

    public ViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewEditText(Context context) {
        super(context);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore,
                                 int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // The null check also covers text changes made before any listener is set, such as those
        // during construction.
        if (textChangeListener != null) textChangeListener.onTextChanged(this, text);
    }

    public TextEditController.TextChangeListener textChangeListener;

    /**
     * This replaces any earlier listener, and passing null turns the callbacks off.
     */
    public void setListener(TextEditController.TextChangeListener listener) {
        this.textChangeListener = listener;
    }

}
