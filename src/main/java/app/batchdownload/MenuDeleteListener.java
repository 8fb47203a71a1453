package app.batchdownload;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The delete entry of the popup menu. It closes the popup, then forwards the delete.
 * Opened either from a paint row (PaintMenuListener) or from a cartoon row (MenuOpenListener).
 */
public class MenuDeleteListener implements View.OnClickListener {
    public final PopupWindow window;
    public final PaintMenuListener paintMenuListener;
    public final MenuOpenListener openListener;

    public MenuDeleteListener(PaintMenuListener paintMenuListener, PopupWindow window) {
        this.paintMenuListener = paintMenuListener;
        this.openListener = null;
        this.window = window;
    }

    public MenuDeleteListener(MenuOpenListener openListener, PopupWindow window) {
        this.openListener = openListener;
        this.paintMenuListener = null;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first so the popup is gone even if the delete removes this row.
        this.window.dismiss();

        if (paintMenuListener != null) {
            // The listener is whatever the adapter set at the last bind; it may be null.
            if (paintMenuListener.paintViewHolder.itemListener != null) {
                paintMenuListener.paintViewHolder.itemListener.onDelete(paintMenuListener.paint);
            }
            return;
        }
        // The listener is read at click time from the holder that opened the menu.
        DownloadViewHolder.ItemActionListener listener = openListener.cartoonHolder.itemListener;
        if (listener != null) {
            listener.onDelete(openListener.paints);
        }
    }
}// 点击删除
