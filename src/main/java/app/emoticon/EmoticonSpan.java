package app.emoticon;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.DynamicDrawableSpan;

/**
 * A sticker in editable text: the covered text is the sticker's save format (its source) and an
 * {@link EmotDrawable} is drawn in its place.
 */
public class EmoticonSpan extends DynamicDrawableSpan {

    public String source;
    public EmotDrawable drawable;

    public EmoticonSpan(String source) {
        super(ALIGN_BASELINE);
        this.source = source;
        this.drawable = new EmotDrawable(source);
    }

    public String getSource() {
        return source;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Scales the sticker to size pixels high, keeping its width to height ratio.
     */
    public void setSize(int size) {
        Rect bounds = drawable.getBounds();
        if (size <= 0 || bounds.height() <= 0) {
            return;
        }
        int width = Math.round(bounds.width() * (float) size / bounds.height());
        drawable.setBounds(0, 0, width, size);
    }

    /** callback redraws the text once the sticker's image has loaded. */
    public void setCallback(ReportUploadCallback callback) {
        drawable.setCallback(callback);
    }

    public interface ReportUploadCallback extends EmotEditor.DrawableHost {
        @Override
        void invalidateDrawable(@NonNull Drawable who);
    }
}
