package zalverel.maintab;

import android.view.View;
import android.widget.PopupWindow;

import com.torbedor.iReader.ui.view.MainTabBubbleView;

/**
 * Popup that shows a main-tab tip view (bubble, read history or recommended book).
 */
public class TipPopupWindow extends PopupWindow {

    public TipPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    /**
     * A tip of the same type reuses the open popup: a bubble takes the new text, the other tip
     * views have no text to change.
     */
    public void updateText(String text) {
        View contentView = getContentView();
        if (contentView instanceof MainTabBubbleView) {
            ((MainTabBubbleView) contentView).textView.setText(text);
        }
    }
}
