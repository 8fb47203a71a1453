package app.batchdownload;

import android.view.View;
import android.widget.PopupWindow;

public class MenuDeleteListener implements View.OnClickListener {
    public final PopupWindow window;
    public final PaintMenuListener paintMenuListener;

    public MenuDeleteListener(PaintMenuListener paintMenuListener, PopupWindow window) {
        this.paintMenuListener = paintMenuListener;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first so the popup is gone even if the delete removes this row.
        this.window.dismiss();

        // The listener is whatever the adapter set at the last bind; it may be null.
        if (paintMenuListener.paintViewHolder.itemListener != null) {
            paintMenuListener.paintViewHolder.itemListener.onDelete(paintMenuListener.paint);
        }
    }
}// 点击删除
