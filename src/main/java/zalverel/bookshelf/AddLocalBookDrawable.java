/*
 * Draws a translucent tile with a centered caption and a small triangular tab under its
 * lower-right corner. The constructor creates the paints and loads the caption. setCompactMode
 * picks the text size, measures the caption into textBounds, and stores the tab size and bottom
 * gap. onBoundsChange turns those into the tab path and caption origin, and draw only reads them,
 * so setCompactMode must run before bounds are set.
 */
package zalverel.bookshelf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import zalverel.c7JatnSX4O.ColorUtils2;

public class AddLocalBookDrawable extends BitmapDrawable {

    public static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 20);
    public static final int PADDING_SMALL = Util.dipToPixel2(APP.getAppContext(), 5);

    public Paint bgPaint;
    public Path cornerPath;
    public TextPaint textPaint;

    public int bottomOffset;
    public static final int CORNER_SIZE_DP = Util.dipToPixel2(APP.getAppContext(), 3);
    public int cornerSize;
    public Rect textBounds;
    public int textX;
    public int textY;
    public String text;

    public AddLocalBookDrawable() {
        initPaints();
    }

    public void initPaints() {
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        // The content color goes through withAlpha with 0.5f, and this one paint fills both the
        // rectangle and the tab so they read as one shape.
        bgPaint.setColor(ColorUtils2.withAlpha(APP.getAppContext().getResources().getColor(R.color.colorContent), 0.5f));

        cornerPath = new Path();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(),9));
        textBounds = new Rect();
        // The caption is loaded here but not measured, so textBounds stays empty until
        // setCompactMode calls getTextBounds.
        text = APP.getAppContext().getString(R.string.bookshelf_add_local_book);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom - bottomOffset, bgPaint);
        // ascent() is negative, so subtracting it lowers the baseline and makes textY the top of
        // the text.
        canvas.drawText(text, textX,  textY - textPaint.ascent(),  textPaint);
        canvas.drawPath(cornerPath, bgPaint);
    }

    /**
     * cornerSizeDp is used directly as pixels in the path. Compact mode uses 5sp text and the
     * other mode 9sp, and both branches measure the caption again.
     */
    public void setCompactMode(boolean isCompact, int cornerSizeDp, int bottomOffset) {
        this.cornerSize = cornerSizeDp;
        this.bottomOffset = bottomOffset;
        if (isCompact) {
            textPaint.setTextSize(Util.sp2px(APP.getAppContext(),5));
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        } else {
            textPaint.setTextSize(Util.sp2px(APP.getAppContext(),9));
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        cornerPath.reset();
        // The tab is a right triangle below the rectangle's right edge: height 100, bottomOffset
        // 10 and cornerSize 6 give points (right,96), (right,90) and (right-6,90).
        cornerPath.moveTo(getBounds().right, getBounds().height() - bottomOffset + cornerSize);
        cornerPath.lineTo(getBounds().right, getBounds().height() - bottomOffset);
        cornerPath.lineTo(getBounds().right - cornerSize, getBounds().height() - bottomOffset);
        cornerPath.close();

        // Width 200 and caption width 60 give textX 70. Height 100, bottomOffset 10 and line
        // height 12 give textY 39, centered above the gap.
        textX = (getBounds().width() - (textBounds.right - textBounds.left)) / 2;
        textY = (getBounds().height() - bottomOffset - (int) (textPaint.descent() - textPaint.ascent())) / 2;
    }

}
