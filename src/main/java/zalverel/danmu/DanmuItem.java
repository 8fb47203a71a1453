package zalverel.danmu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.Util;

import zalverel.cartoon.CartoonConfig;

/**
 * One bullet comment on its way across the comic page: its text laid out in one line on its
 * rounded background, where it is now, and the time it has fully scrolled off.
 */
public class DanmuItem {

    public static final int TEXT_SIZE = Util.dipToPixel2(14);
    public static final int PADDING_H = Util.dipToPixel2(12);

    public final Danmu danmu;
    public final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public StaticLayout layout;
    public int width;
    public int height = CartoonConfig.DANMU_HEIGHT;
    public int x;
    public int y;
    public long time;
    /** The speed level of the item's lane, as the danmu manager sets it on every item. */
    public int mode;

    public DanmuItem(Danmu danmu) {
        this.danmu = danmu;
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(Color.WHITE);
    }

    /** Lays the text out and takes the item's width from it. */
    public void measure() {
        CharSequence text = danmu.getContent();
        if (text == null) {
            text = "";
        }
        int textWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        layout = new StaticLayout(text, paint, Math.max(textWidth, 1), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        width = textWidth + PADDING_H * 2;
    }

    public int getWidth() {
        return width;
    }

    public int getRight() {
        return x + width;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setVisibility(int mode) {
        this.mode = mode;
    }

    public void draw(Canvas canvas) {
        if (layout == null) {
            measure();
        }
        Drawable background = danmu.getBackground();
        if (background != null) {
            background.setBounds(x, y, x + width, y + height);
            background.draw(canvas);
        }
        canvas.save();
        canvas.translate(x + PADDING_H, y + (height - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
