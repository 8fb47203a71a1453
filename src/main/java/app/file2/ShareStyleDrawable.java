/*
 * Paints a share-card background in one of several styles. Style 0 is an off-white fill with tiled
 * edge borders. Style 1 is a coloured fill with a gradient top band, a dotted line below it and a
 * flower icon at the top right. Style 2 is a cover bitmap scaled to fill. Style 3 is a solid
 * colour, and any other value is transparent. draw clips to the bounds, then paints the content,
 * the decorations and an optional outline, in that order. setStyle, setContentBitmap and
 * setTopLineHeight change state and invalidate.
 */
package app.file2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

public class ShareStyleDrawable extends Drawable {

    public Context context;
    /**
     * 0, 1, 2 or 3 select the looks above. setContentBitmap forces 2.
     */
    public int style;
    public Drawable contentDrawable;
    public BitmapDrawable borderVertical;
    public BitmapDrawable borderHorizontal;
    public BitmapDrawable flowerIcon;
    public Paint strokePaint;
    public Paint fillPaint;
    public int flowerOffset;
    /**
     * In raw pixels, unlike flowerOffset, which is converted from dp.
     */
    public int cornerSize;
    public Drawable gradientDrawable;
    public int topLineHeight;
    public Path dashPath;

    public boolean showBorder;

    public ShareStyleDrawable(Context context) {
        this.context = context;
        // The cast requires these resources to be bitmaps. Anything else throws
        // ClassCastException.
        borderVertical = (BitmapDrawable) context.getResources().getDrawable(R.drawable.share_style0_border_icon);
        borderHorizontal = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.share_style0_border_icon_horiz);
        // Repeat tiling stretches the border image along the whole edge instead of scaling it.
        borderVertical.setTileModeY(Shader.TileMode.REPEAT);
        borderHorizontal.setTileModeX(Shader.TileMode.REPEAT);
        flowerIcon = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_icon_bg_flower));
        cornerSize = 8;
        gradientDrawable = this.context.getResources().getDrawable(R.drawable.shape_gradient);
        flowerOffset = Util.dipToPixel(context, 4.4f);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        int pathSize = Util.dipToPixel(context, 4);
        strokePaint.setStrokeWidth(pathSize);
        dashPath = new Path();
        dashPath.addCircle(0, 0, pathSize, Path.Direction.CW);
        // Stamps a circle of radius pathSize every 3 × pathSize along the stroke. Example: at
        // density 2, pathSize is 8 px, so dots 16 px wide repeat every 24 px with an 8 px gap.
        // drawContent later resets this same Path and reuses it for the line.
        strokePaint.setPathEffect(new PathDashPathEffect(dashPath, pathSize * 3, 0, PathDashPathEffect.Style.ROTATE));
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Has the default stroke width of 0, which Android draws as a one-pixel hairline, and the
        // default black colour. draw uses it for the outline.
        fillPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 绘制主体部分
     */

    private void drawContent(Rect contentBound, Canvas canvas) {
        if (contentBound != null && contentDrawable != null) {
            if (contentDrawable instanceof BitmapDrawable && style == 2) {
                Bitmap bitmap = ((BitmapDrawable) contentDrawable).getBitmap();
                // Picks the larger of the two scales so the bitmap covers the whole rect. Example:
                // bounds 300×400 and bitmap 600×600 give scale 400/600; the scaled 400×400 image
                // spans x −50 to 350, and draw's clip trims the overflow.
                float scale = contentBound.height() * bitmap.getWidth() > contentBound.width() * bitmap.getHeight() ? (float) contentBound.height() / bitmap.getHeight() : (float) contentBound.width() / bitmap.getWidth();
                // Centred around width/2 and height/2 measured from 0 rather than from
                // contentBound.left/top, so the placement matches bounds that start at the origin.
                contentDrawable.setBounds((int) (contentBound.width() / 2 - bitmap.getWidth() * scale / 2), (int) (contentBound.height() / 2 - bitmap.getHeight() * scale / 2), (int) (contentBound.width() / 2 + bitmap.getWidth() * scale / 2), (int) (contentBound.height() / 2 + bitmap.getHeight() * scale / 2));
            } else {
                contentDrawable.setBounds(contentBound);
            }
            contentDrawable.draw(canvas);
            // Only style 1 with a positive height gets the gradient band from y 0 to topLineHeight
            // and a dotted line along its bottom edge.
            if (style == 1 && topLineHeight > 0) {
                gradientDrawable.setBounds(0, 0, contentBound.width(), topLineHeight);
                gradientDrawable.draw(canvas);
                dashPath.reset();
                dashPath.moveTo(0, topLineHeight);
                dashPath.lineTo(contentBound.width(), topLineHeight);
                canvas.drawPath(dashPath, strokePaint);
            }
        }
    }

    /**
     * 绘制各种皮肤特有的装饰
     */

    private void drawDecorations(Rect contentBound, Canvas canvas) {
        if (contentBound != null) {
            if (style == 0) {
                canvas.save();
                // Example with bounds 200×300 and cornerSize 8: the left strip covers x 0–8 and
                // the top strip x 8–192, y 0–8. The translates below redraw them at x 192–200 and
                // y 292–300.
                borderVertical.setBounds(0, 0, cornerSize, contentBound.height());
                borderHorizontal.setBounds(cornerSize, 0, contentBound.width() - cornerSize, cornerSize);
                borderVertical.draw(canvas);
                borderHorizontal.draw(canvas);
                canvas.restore();

                canvas.save();
                canvas.translate(contentBound.width() - cornerSize, 0);
                borderVertical.draw(canvas);
                canvas.restore();

                canvas.save();
                canvas.translate(0, contentBound.height() - cornerSize);
                borderHorizontal.draw(canvas);
                canvas.restore();
            } else if (style == 1) {
                // The icon is 5/12 of the width and keeps its aspect ratio. Example: width 240 and
                // a 200×160 image give 100×80. Its right edge sits flowerOffset past the card and
                // is clipped there.
                int iconWidth = contentBound.width() * 5 / 12;
                int iconHeight = iconWidth * flowerIcon.getIntrinsicHeight() / flowerIcon.getIntrinsicWidth();
                flowerIcon.setBounds(contentBound.width() + flowerOffset - iconWidth, 0, contentBound.width() + flowerOffset, iconHeight);
                flowerIcon.draw(canvas);
            }
        }
    }

    /**
     * 当选中封面时，用封面来填充，此时用style2便于统一描述
     */

    public void setContentBitmap(Bitmap bitmap) {
        // A null bitmap leaves the content and style unchanged, but the drawable still
        // invalidates.
        if (bitmap != null) {
            contentDrawable = new BitmapDrawable(bitmap);
            style = 2;
        }
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // A zero-sized bounds draws nothing.
        if (getBounds().width() == 0 || getBounds().height() == 0) return;
        // The clip keeps the cropped cover bitmap and the overhanging flower icon inside the
        // bounds.
        canvas.clipRect(getBounds());
        drawContent(getBounds(), canvas);
        drawDecorations(getBounds(), canvas);
        if (showBorder) {
            canvas.drawRect(getBounds(), fillPaint);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    public void setStyle(int style) {
        this.style = style;
        // Style 2 has no case here, so it falls to default and becomes transparent until
        // setContentBitmap supplies a bitmap. The dot colour is set only for style 1, the only
        // style that draws dots.
        switch (style) {
            case 0:
                contentDrawable = new ColorDrawable(context.getResources().getColor(R.color.fcfcfc));
                break;
            case 1:
                contentDrawable = new ColorDrawable(context.getResources().getColor(R.color.share_bg_style1_color));
                strokePaint.setColor(context.getResources().getColor(R.color.share_bg_style1_color));
                break;
            case 3:
                contentDrawable = new ColorDrawable(context.getResources().getColor(R.color.item_h1_text_color));
                break;
            default:
                contentDrawable = new ColorDrawable(Color.TRANSPARENT);
                break;
        }

        invalidateSelf();
    }

    /**
     * Only affects drawing while style is 1.
     */
    public void setTopLineHeight(int style1TopLineHeight) {
        topLineHeight = style1TopLineHeight;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because content can be transparent or a partly clipped bitmap.
        return PixelFormat.TRANSLUCENT;
    }

}
