/*
 * Measures and draws one Danmu item on a Canvas, keeping its paint, cached layout, size and
 * position in public fields. setDanmu, setTextSize and invalidate raise needsLayout; measure then
 * recomputes width, height, baseline and text offsets, clearing the flag once text is laid out.
 * draw measures first when needed, translates to left/top, paints the optional background
 * drawable, then renders either the spanned StaticLayout or plain text. Callers place it with
 * setPosition and read its edges through getRight and getBottom.
 */
package zalverel.danmu2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.Util;

import zalverel.cartoon.CartoonConfig;

public class DanmuRenderer {

    public Danmu danmu;
    public TextPaint paint;
    /**
     * While true, measure recomputes everything; otherwise it returns at once.
     */
    public boolean needsLayout = true;
    /**
     * Non-null only when the content carries spans; draw then uses it instead of drawText.
     */
    public StaticLayout layout;
    // 设置可见度
    public int visibility = View.VISIBLE;
    // 记录时间
    public long time;
    // left和top
    public int left;
    public int top;
    public float textSize;
    // 阴影
    public int shadowColor;
    public int textColor;
    // 占位的垫高
    public int photoWidth;
    // 宽高
    public int width, height;
    public int reserved;
    /**
     * Vertical offset centring a shorter StaticLayout inside DANMU_HEIGHT; only updated while
     * layout is non-null.
     */
    public int layoutY;
    public int textBaseline;
    public int shadowRadius;
    /**
     * Horizontal text offset inside the item: photoWidth when there is a background and no user
     * photo, otherwise 0.
     */
    public int textX;

    public DanmuRenderer() {
        this(null);
    }

    public DanmuRenderer(Danmu danmu) {
        // setDanmu only stores the item and flags it, so it can run before the paint exists.
        setDanmu(danmu);
        initPaint();
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        setTextColor(Color.WHITE);
        setTextSize(Util.dipToPixel(APP.getAppContext(), 16));
        shadowColor = APP.getResources().getColor(R.color.danmu_text_shadow_color);
        photoWidth = Util.dipToPixel(APP.getAppContext(), 8);
        shadowRadius = Util.dipToPixel(APP.getAppContext(), 2.0F);
    }

    /**
     * 设置 文字大小
     */
    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
        needsLayout = true;
    }

    /**
     * 测量尺寸
     */
    public void measure() {
        if (danmu == null || paint == null || !needsLayout)
            return;
        CharSequence charSequence = danmu.getContent();
        Drawable drawable = danmu.getBackground();
        if (!TextUtils.isEmpty(charSequence)) {
            // Background padding: one photoWidth with a user photo, two without, since textX then
            // shifts text right by one, leaving one on each side. E.g. photoWidth 24px, no photo:
            // width starts at 48.
            width = (drawable == null ? 0 : photoWidth * (danmu.isShowUserPhoto() ? 1 : 2));
            // 含 span 的文本使用 StaticLayout 排版
            Object[] spans = ((SpannableStringBuilder) charSequence).getSpans(0, charSequence.length(), Object.class);
            if (spans != null && spans.length > 0) {
                // The layout width is the text's own widest line rounded up, so it does not wrap
                // further.
                layout = new StaticLayout(charSequence, paint, (int)Math.ceil(StaticLayout.getDesiredWidth(charSequence, paint)),
                        Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                width += layout.getWidth();
                // Capped at DANMU_HEIGHT; layoutY later centres anything shorter.
                height = Math.min(layout.getHeight(), CartoonConfig.DANMU_HEIGHT);
            } else {
                width += (int) paint.measureText(charSequence, 0, charSequence.length());
                height = Math.min((int) (paint.getFontMetrics().bottom - paint.getFontMetrics().top), CartoonConfig.DANMU_HEIGHT);
                layout = null;
            }
            // Cleared only when there was text, so empty content is remeasured on each call.
            needsLayout = false;
        }
        if (drawable != null) {
            // A shadow colour of 0 is fully transparent, so only text without a background shows a
            // visible shadow.
            setShadow(shadowRadius, 0, 0, 0);
        } else {
            setShadow(shadowRadius, 0, 0, shadowColor);
        }
        if (drawable != null) {
            // Bounds are item-local because draw translates to left/top first; the height is
            // always DANMU_HEIGHT, not the measured height.
            drawable.setBounds(0, 0, getWidth(), CartoonConfig.DANMU_HEIGHT);
        }
        // 文字基线，使文字在弹幕高度内垂直居中
        textBaseline = (int) ((CartoonConfig.DANMU_HEIGHT / 2) - ((paint.getFontMetrics().bottom + paint.getFontMetrics().top) / 2f));
        textX = (danmu.isShowUserPhoto() || drawable == null ? 0 : photoWidth);
        if (layout != null) {
            // Example: DANMU_HEIGHT 60 and a 40px layout give layoutY 10; a layout capped at 60
            // gets 0.
            layoutY = height < CartoonConfig.DANMU_HEIGHT ? (CartoonConfig.DANMU_HEIGHT - height) / 2 : 0;
        }

    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return this.time;
    }

    public int getWidth() {
        return width;
    }

    public int getVisibility() {
        return visibility;
    }

    public int getRight() {
        return left + getWidth();
    }

    /**
     * 绘制弹幕
     */
    public void draw(Canvas canvas) {
        // INVISIBLE and GONE are treated alike: nothing is drawn.
        if (danmu == null || paint == null || visibility != View.VISIBLE) return;
        CharSequence charSequence = danmu.getContent();
        Drawable drawable = danmu.getBackground();
        if (!TextUtils.isEmpty(charSequence)) {
            if (needsLayout || width == 0 || height == 0) {
                measure();
            }
            canvas.save();
            // Moves the origin to the item's corner so drawable bounds and text offsets stay
            // item-local; restored at the end.
            canvas.translate(getLeft(), getTop());
            if (drawable != null) {
                drawable.draw(canvas);
            }
            if (layout != null) {
                // Nested save keeps the text offset from leaking into later drawing.
                canvas.save();
                canvas.translate(textX, layoutY);
                layout.draw(canvas);
                canvas.restore();
            } else {
                // textBaseline is the y of the baseline, not the top of the text.
                canvas.drawText(charSequence, 0, charSequence.length(), textX, textBaseline, paint);
            }
            canvas.restore();
        }
    }

    /**
     * 设置 颜色
     */
    public void setTextColor(int textColor) {
        paint.setColor(textColor);
    }

    public int getTop() {
        return top;
    }

    public void setPosition(int left, int top) {
        this.left = left;
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    /**
     * 设置数据 ,外部使用
     */
    public void setDanmu(Danmu danmu) {
        // Only a different instance flags remeasure; changing the same object's content in place
        // needs invalidate.
        if (this.danmu != danmu) {
            this.danmu = danmu;
            invalidate();
        }
    }

    /**
     * 设置 可见度 ,外部使用
     */
    public void setVisibility(int visibility) {
        // Any other value is ignored.
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
            if (this.visibility != visibility) {
                this.visibility = visibility;
            }
        }
    }

    public int getBottom() {
        // Uses the measured height, which may be less than the DANMU_HEIGHT the background is
        // drawn to.
        return top + height;
    }

    public void setShadow(int radius, int dx, int dy, int color) {
        paint.setShadowLayer(radius, dx, dy, color);
    }

    public int getHeight() {
        return height;
    }

    public void invalidate() {
        needsLayout = true;
    }
}
