/*
 * Draws a count badge: a theme background tinted with a theme colour, with bold white text centred
 * on top. setText stores the text and, when autoSize is on, resizes the bounds to fit it.
 * Otherwise the caller must set the bounds. draw paints nothing while the text is empty.
 */
package zalverel.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

public class NumberBadgeDrawable extends Drawable {
    public final boolean autoSize;
    public final Paint paint;

    public String text = "";
    public final Drawable background;
    public final Context context;
    public final int offset;

    public NumberBadgeDrawable(Context context, boolean autoSize, int bgResId, int textSizePx) {
        this.context = context;
        this.autoSize = autoSize;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextSize(textSizePx);
        background = ThemeManager.getInstance().getDrawable(bgResId);
        // SRC_ATOP paints the theme colour only over the background's own opaque pixels, so the
        // badge keeps its shape.
        background.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        // Passed negated to drawTextLine when the text is centred.
        offset = Util.dipToPixel2(context, 1);
    }

    public NumberBadgeDrawable(Context context, boolean autoSize) {
        this(context, autoSize, R.drawable.bookshelf_edit_num, Util.dipToPixel(context, 10));
    }

    /**
     * Auto-sizing makes a square whose sides are the larger text dimension plus 8dp of padding on
     * each side. For example, text 20px wide and 14px tall, with 8dp converting to 24px, gives a
     * 68 by 68 box.
     */
    public void setText(String text) {
        this.text = text;
        if (autoSize) {
            Rect bounds3 = new Rect();
            paint.getTextBounds(text,0,text.length(),bounds3);
            int size = Math.max(bounds3.width(),bounds3.height());
            setBounds(new Rect(0,0, Util.dipToPixel(APP.getAppContext(),8)*2+size,size+Util.dipToPixel(APP.getAppContext(),8)*2));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (background == null || TextUtils.isEmpty(text)) {
            return;
        }
        Rect bounds = getBounds();
        background.setBounds(bounds);
        background.draw(canvas);
        UiUtil.drawTextLine(canvas, text, new RectF(bounds), Gravity.CENTER, paint, -offset);
    }

    /**
     * Alpha and colour filter requests are ignored, and opacity is reported as unknown.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
