package zalverel.note;

import com.torbedor.iReader.JNI.core;

/**
 * The note bubbles drawn on the reading page: they are drawn anew with the page once the book's
 * notes and highlights are loaded again.
 */
public class NoteBubbleController {

    public final core layoutCore;

    public NoteBubbleController(core layoutCore) {
        this.layoutCore = layoutCore;
    }

    public void refresh() {
        layoutCore.onRefreshPage(false);
    }
}
