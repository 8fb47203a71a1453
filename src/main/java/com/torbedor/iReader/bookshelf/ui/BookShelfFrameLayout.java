/*
 * Frame container that, while in edit state, treats a press landing outside the folder-name area
 * as a tap on the surrounding shade and reports it to the registered listener instead of passing
 * it to children. Edit state and the listener are both set from outside. dispatchTouchEvent checks
 * the press position first, and onTouchEvent reports any press that no child handled, whatever the
 * edit state.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;

import zalverel.callback.IClickShadowAreaListener;

public class BookShelfFrameLayout extends FrameLayout {

    /**
     * Only while this is true does dispatchTouchEvent test the press position; while false every
     * press goes to the children first.
     */
    public boolean editState = false;

    public IClickShadowAreaListener clickShadowAreaListener;

    public BookShelfFrameLayout(Context context) {
        super(context);
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEditState() {
        return editState;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (editState) {
                float x = ev.getX();
                float y = ev.getY();
                // The name view's top and bottom are shifted by the folder container's top, while
                // its left and right are used unshifted; e.g. container top 100 and name view from
                // 20 to 80 accept y in (120, 180].
                int tfolder = findViewById(R.id.bookshelf_folder_ll).getTop();
                View view = findViewById(R.id.ll_folder_name);
                int t = view.getTop();
                int b = view.getBottom();
                int l = view.getLeft();
                int r = view.getRight();
                boolean xMatch = x >= l && x <= r;
                boolean yMatch = y > (t+tfolder) && y <= (b+tfolder);
                if (!(xMatch && yMatch) && clickShadowAreaListener != null) {
                    clickShadowAreaListener.onClickShadowArea(this);
                    // Returning true without calling super consumes the press, so no child
                    // receives it.
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (clickShadowAreaListener != null) {
                clickShadowAreaListener.onClickShadowArea(this);
            }
            // Returning true on the down event claims the gesture, so the following move and up
            // events are delivered to this view.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setEditState(boolean editState) {
        this.editState = editState;
    }

    public void setmIClickShadowAreaListener(IClickShadowAreaListener clickShadowAreaListener) {
        this.clickShadowAreaListener = clickShadowAreaListener;
    }
}
