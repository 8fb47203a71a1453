/*
 * Shows a short text bubble in a PopupWindow with one icon whose placement is picked by type, and
 * setColor tints that icon and the text background. Each window is added to DialogStack as it is
 * built and removed when dismissed, and dismiss reports to the DismissListener. With isShowTime
 * the bubble closes itself after three seconds. showAsDropDown does nothing while
 * Util.needFirstEditionPingBi() is true.
 */
package zalverel.bookshelf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.links.DialogStack;

public class ShelfPopWindow extends PopupWindow {
    /**
     * Types 1, 2, 4 and 16 each show one icon. The _ALT names share values with the other
     * constants. A type with no branch, such as 3, leaves the icons as the layout sets them.
     */
    public static final int POSITION_LEFT = 1;
    public static final int POSITION_LEFT_ALT = 1;
    public static final int POSITION_RIGHT_ALT = 3;
    public static final int POSITION_TOP_LEFT = 2;
    public static final int POSITION_TOP_LEFT_ALT = 2;
    public static final int POSITION_TOP_MIDDLE = 16;
    public static final int POSITION_TOP_RIGHT = 4;
    public View contentView;
    public Context context;
    public DismissListener listener;
    public int type;
    public ImageView leftIcon = null;
    public ImageView topRightIcon = null;
    public ImageView topLeftIcon = null;
    public ImageView topMiddleIcon = null;
    public TextView textView = null;
    /**
     * Only stored and returned by the accessors below.
     */
    public int offset = 0;


    public interface DismissListener {
        void onDismiss2();
    }

    public ShelfPopWindow(Context context, int type, String text, final DismissListener listener) {
        // Auto-dismiss is on for this constructor.
        this(context, type, text, true, listener);
    }

    public ShelfPopWindow(Context context, int type, String text, boolean isShowTime, final DismissListener listener) {
        this.context = context;
        this.type = type;
        this.listener = listener;
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        View contentView = mLayoutInflater.inflate(R.layout.bookshelf_popwindow, null);
        this.contentView = contentView;
        this.leftIcon = (ImageView) contentView.findViewById(R.id.iv_left);
        this.topMiddleIcon = (ImageView) this.contentView.findViewById(R.id.iv_top_middle);
        this.topRightIcon = (ImageView) this.contentView.findViewById(R.id.iv_top_right);
        this.topLeftIcon = (ImageView) this.contentView.findViewById(R.id.iv_top_left);
        TextView textView = (TextView) this.contentView.findViewById(R.id.tv_popwindow);
        this.textView = textView;
        textView.setText(text);
        // Type 1 shows only the left icon, type 2 only the top-left one.
        if (type != 1) {
            if (type != 2) {
                if (type == 4) {
                    // INVISIBLE keeps the left icon's space in the layout, while GONE removes the
                    // top-left one.
                    this.leftIcon.setVisibility(View.INVISIBLE);
                    this.topLeftIcon.setVisibility(View.GONE);
                    this.topRightIcon.setVisibility(View.VISIBLE);
                    this.topMiddleIcon.setVisibility(View.INVISIBLE);
                } else if (type == 16) {
                    // Type 16 shows only the top-middle icon.
                    this.leftIcon.setVisibility(View.GONE);
                    this.topLeftIcon.setVisibility(View.GONE);
                    this.topRightIcon.setVisibility(View.GONE);
                    this.topMiddleIcon.setVisibility(View.VISIBLE);
                }
            } else {
                this.leftIcon.setVisibility(View.GONE);
                this.topLeftIcon.setVisibility(View.VISIBLE);
                this.topRightIcon.setVisibility(View.GONE);
                this.topMiddleIcon.setVisibility(View.GONE);
            }
        } else {
            this.leftIcon.setVisibility(View.VISIBLE);
            this.topLeftIcon.setVisibility(View.GONE);
            this.topRightIcon.setVisibility(View.GONE);
            this.topMiddleIcon.setVisibility(View.GONE);
        }
        if (isShowTime) {
            // Auto-dismiss after three seconds
            this.contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The isShowing check keeps a popup that was closed earlier from being
                    // dismissed again, which would call the listener a second time.
                    if (ShelfPopWindow.this.isShowing()) {
                        ShelfPopWindow.this.dismiss();
                    }
                }
            }, 3000L);
        }
        // The popup sizes to the text and icons.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.BookShelfPopWindowAnimation);
        // Being focusable and outside-touchable, with a transparent non-null background, lets a
        // touch outside close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setContentView(this.contentView);
        // The stack entry stays until dismiss runs.
        DialogStack.getInstance().add(this);
    }

    private void setTextBackground(Drawable drawable) {
        TextView textView = this.textView;
        if (textView != null) {
            textView.setBackgroundDrawable(drawable);
        }
    }

    public void setColor(int color) {
        tintIcon(this.leftIcon, color);
        tintIcon(this.topLeftIcon, color);
        tintIcon(this.topRightIcon, color);
        tintIcon(this.topMiddleIcon, color);
        // The text background is a rounded shape in the same color, built with 5 dp converted to
        // pixels.
        setTextBackground(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(5), color));
    }

    public void setTextColor(int color) {
        TextView textView = this.textView;
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public int getContentWidth() {
        if (this.contentView == null) {
            return 0;
        }
        // UNSPECIFIED specs give the natural width. It works before the window is shown, for
        // example to work out an x offset.
        this.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return this.contentView.getMeasuredWidth();
    }

    @Override
    public void dismiss() {
        // Every call notifies the listener and leaves DialogStack, even when the popup is not
        // showing; a Throwable from the framework's dismiss is logged, not rethrown.
        if (this.listener != null) {
            this.listener.onDismiss2();
        }
        DialogStack.getInstance().remove(this);
        try {
            super.dismiss();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public void setOffset(int mOffset) {
        this.offset = mOffset;
    }

    public int getOffset() {
        return this.offset;
    }

    public void tintIcon(ImageView imageView, int color) {
        if (imageView == null) {
            return;
        }
        // SRC_IN recolors the icon's opaque pixels and keeps its transparency.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff) {
        try {
            // While Util.needFirstEditionPingBi() is true the call shows nothing, yet the window
            // stays in DialogStack until dismiss. Failures while showing are logged.
            if (!Util.needFirstEditionPingBi()) {
                super.showAsDropDown(anchor, xOff, yOff);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
