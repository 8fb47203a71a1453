package app.emoticon;

import android.graphics.drawable.Drawable;

/**
 * Hooks between the editor's text views and the sticker drawables in their text.
 */
public class EmotEditor {

    /**
     * The view that shows a sticker drawable: told to redraw when the sticker's image has loaded.
     */
    public interface DrawableHost {
        void invalidateDrawable(Drawable who);
    }
}
