/*
 * Replaces the characters it covers with a display text that ZyEditorHelper derives from the
 * emoticon code, while getCode still gives the raw code.
 */
package app.emoticon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

public class EmotSpan extends ReplacementSpan {

    public String code;
    public String displayText;

    public EmotSpan(String text) {
        code = text;
        displayText = ZyEditorHelper.getEmotSimpleFormat(code);
    }

    public String getCode() {
        return code;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                     int y, int bottom, Paint paint) {
        // The text is drawn at x on the baseline y; the covered characters themselves are never
        // drawn.
        canvas.drawText(displayText, 0, displayText.length(), x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is left unchanged, so the line height comes from the surrounding text; the width is
        // rounded to the nearest pixel.
        return Math.round(paint.measureText(displayText, 0, displayText.length()));
    }
}
