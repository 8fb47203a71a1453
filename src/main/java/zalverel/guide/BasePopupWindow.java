/*
 * A focusable, outside-touchable PopupWindow base whose content view passes every key event to
 * handleKey and every touch to the subclass's handleTouch. Each constructor hands the content view
 * to setupListeners, which attaches both listeners and calls this class's update() to make that
 * view focusable. Every show method sets the popup focusable again before delegating to
 * PopupWindow. Subclasses supply handleTouch, onTargetClick and onPrepare.
 */
package zalverel.guide;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Full width, wrap-content height, focusable.
     */
    public BasePopupWindow(View view) {
        super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setupListeners(view);
    }

    public BasePopupWindow(View view, int width, int height) {
        super(view, width, height, true);
        setupListeners(view);
    }

    public BasePopupWindow(View view, int width, int height, boolean z) {
        super(view, width, height, z);
        setupListeners(view);
    }

    /**
     * Field initializers run after super() returns and before a constructor body, so keyListener
     * and touchListener are already non-null when this runs.
     */
    private void setupListeners(View view) {
        setFocusable(true);
        setOutsideTouchable(true);
        view.setOnKeyListener(keyListener);
        view.setOnTouchListener(touchListener);
        // Resolves to the override below, which only sets focus flags so the content view can take
        // focus and receive the key events routed to handleKey.
        update();
    }

    public abstract void handleTouch(View view, MotionEvent event);

    /**
     * Returns true for every key, so keys that handleKey ignores are still reported as consumed.
     */
    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
            handleKey(keyCode, event);
            return true;
        }
    };

    /**
     * Consuming every touch here keeps the content view's own onTouchEvent from running, so click
     * handling on that view itself does not fire.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent event) {
            handleTouch(view, event);
            return true;
        }
    };

    /**
     * A null root means the layout's own root layout params are not applied to the returned view.
     */
    public static View inflate(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }

    public void showWithOffset(View anchor, int offset) {
        setFocusable(true);
        // No gravity places the popup at the top-left, shifted down by offset pixels.
        super.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, offset);
    }

    /**
     * Only negative values count as invalid; there is no upper bound check.
     */
    public boolean isInvalidIndex(int index) {
        return index < 0;
    }

    public void showAtBottom(View anchor) {
        setFocusable(true);
        super.showAtLocation(anchor, 81, 0, 0);
    }

    /**
     * Returns 0 until the content view has been laid out.
     */
    public int getContentHeight() {
        View content = getContentView();
        return content.getHeight();
    }

    /**
     * Any key other than these three is ignored here, though keyListener still reports it
     * consumed.
     */
    public void handleKey(int keyCode, KeyEvent event) {
        // Menu and search dismiss on press; back dismisses on release.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    dismiss();
                    break;
                }
                break;
            case KeyEvent.ACTION_UP:
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    break;
                }
                break;
        }
    }

    @Override public void onClick(View view) {
    }

    @Override public void dismiss() {
        super.dismiss();
    }

    public abstract void onTargetClick(View view);

    @Override public void showAsDropDown(View anchor, int offX, int offY) {
        setFocusable(true);
        super.showAsDropDown(anchor, offX, offY);
    }

    @Override public void showAtLocation(View parent, int gravity, int x, int y) {
        setFocusable(true);
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Does not call PopupWindow's update, so this only changes focus flags and does not refresh
     * the window's position or size.
     */
    @Override public void update() {
        setFocusable(true);
        getContentView().setFocusableInTouchMode(true);
        View contentView = getContentView();
        contentView.setFocusable(true);
    }

    public abstract void onPrepare();

    @Override public void showAsDropDown(View anchor) {
        setFocusable(true);
        super.showAsDropDown(anchor);
    }
}
