package app.batchdownload;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The delete entry of the popup menu. It closes the popup, then forwards the delete.
 */
public class MenuDeleteListener implements View.OnClickListener {
    public final MenuOpenListener openListener;
    public final PopupWindow window;

    public MenuDeleteListener(MenuOpenListener openListener, PopupWindow window) {
        this.openListener = openListener;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        // The popup is dismissed first, so it is gone even if there is no listener.
        window.dismiss();
        // The listener is read at click time from the holder that opened the menu.
        DownloadViewHolder.ItemActionListener listener = openListener.cartoonHolder.itemListener;
        if (listener != null) {
            listener.onDelete(openListener.paints);
        }
    }
}
