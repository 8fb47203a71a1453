/*
 * Paints a folder background as a solid theme-coloured rectangle over the drawable's bounds, then
 * draws the optional text once, centred in both directions. Both paints are built once in the
 * constructor from the theme colour and app resources. setText only stores the string and draws
 * nothing. Each draw cuts the text to the longest prefix that fits the bounds width less
 * textInsetPx, measures that prefix, and stores the centred position in textX and textY.
 */
package zalverel.bookshelf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * 文件夹背景图
 */
public class FolderDrawable extends BitmapDrawable {
    /**
     * 边框距离
     */
    public final static int marginPx = Util.dipToPixel2(APP.getAppContext(), 20);

    public String text;

    public final static int textInsetPx = Util.dipToPixel2(APP.getAppContext(), 6);

    public TextPaint textPaint;

    public int textX;
    public int textY;

    /**
     * 背景颜色填充画笔
     */
    public Paint backgroundPaint;

    public FolderDrawable() {
        initPaints();
    }

    public void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_bookshelf_floder_color));

        // Initialize our text paint
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 12));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), backgroundPaint);
        Rect rect;
        //绘制文字
        if (!TextUtils.isEmpty(text)) {
            int length = text.length();
            float[] widths = new float[length];
            textPaint.getTextWidths(text, widths);
            float textWidth = 0;
            // The usable width is the full bounds width minus the inset; for example, a 200 px
            // wide folder with a 6 px inset gives an edge of 194.
            float edge = getBounds().width() - textInsetPx;
            int indexEnd = 0;
            // Widths are summed one character at a time; the loop stops at the first character
            // whose running total passes the edge.
            for (int i = 0; i < length; i++) {
                textWidth += widths[i];
                if (textWidth > edge) {
                    // The character that overflows is excluded; if even the first character is too
                    // wide, indexEnd stays 0 and an empty string is drawn.
                    indexEnd = i;
                    break;
                } else if (i == length - 1) {
                    // Every character fit, so the whole text is kept.
                    indexEnd = length;
                    break;
                }
            }
            String str = text.substring(0, indexEnd);
            rect = new Rect();
            textPaint.getTextBounds(str, 0, str.length(), rect);
            int width = rect.right - rect.left;
            // The horizontal centre uses the measured ink bounds of the cut string, not its
            // advance width.
            textX = (getBounds().width() - width) / 2;
            int height = (int) (textPaint.descent() - textPaint.ascent());
            // textY is the top of the line box, which is descent minus ascent tall, placed
            // centrally in the bounds height.
            textY = (getBounds().height() - height) / 2;
            // ascent is negative, so subtracting it moves from the box top down to the baseline
            // that drawText expects.
            canvas.drawText(str, textX, textY - textPaint.ascent(), textPaint);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

}
