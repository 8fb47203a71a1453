/*
 * Draws a bookshelf grid cell for an album entirely on a Canvas, with no child views. onMeasure
 * derives the content and cover sizes from the width it is given and writes them into fields
 * shared by the drawing methods. onDraw then paints, in order, an optional offset background card
 * with a translucent shadow, the rounded cover with a frame bitmap on top, the title, and the
 * subtitle. The setters only store state and invalidate. setTitle and setSubtitle size their
 * labels from contentWidth, so they only lay out correctly after a measure pass has set it.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.ShelfLayoutConfig;
import com.torbedor.iReader.bookshelf.ui.ShelfTextDrawable;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class ShelfAlbumView extends View {
    private RectF roundRect = new RectF();
    private Paint bitmapPaint;
    private PorterDuffXfermode srcInXfermode;
    private Rect bitmapSrcRect;
    private Rect bitmapDstRect;

    private ShelfTextDrawable titleLabel;
    private ShelfTextDrawable subtitleLabel;

    private Bitmap backgroundBitmap;
    private Bitmap coverBitmap;
    private Bitmap frameBitmap;

    /**
     * Computed in onMeasure. contentOffsetY equals the large content height, so the title and
     * subtitle are placed just below the content area.
     */
    private int contentWidth;
    private int coverWidth;
    private int coverHeightLarge;
    private int contentOffsetY;
    private int viewWidth;
    private int viewHeight;

    private Paint shadowPaint;

    public ShelfAlbumView(Context context) {
        super(context);
        initPaints(context);
    }

    public ShelfAlbumView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ShelfAlbumView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Moves the origin down past the top padding, the title margin, the content height, the title
     * height and the subtitle margin, so the subtitle always sits directly under the title.
     */
    private void drawSubtitle(Canvas canvas) {
        if (subtitleLabel != null) {
            canvas.save();
            canvas.translate(ShelfLayoutConfig.coverPaddingLeft, BookImageView.COVER_PADDING_TOP + BookImageView.titleMarginTop + contentOffsetY + BookImageView.titleHeight + BookImageView.subtitleMarginTop);
            subtitleLabel.draw(canvas);
            canvas.restore();
        }
    }

    private void drawCover(Canvas canvas) {
        // Each pass draws into its own layer, so the SRC_IN mode composites the bitmap only
        // against the rounded rectangle drawn in that layer, not against anything already on the
        // canvas.
        int count = canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);
        canvas.translate(ShelfLayoutConfig.coverPaddingLeft, BookImageView.COVER_PADDING_TOP);
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            // Example: contentWidth 96 gives coverWidth 91, content height 128 and cover height
            // 121. The offset is then x = 5, y = 7, which shows the background card as a shifted
            // layer behind the cover.
            int tt = contentOffsetY - coverHeightLarge;
            canvas.translate(contentWidth - coverWidth, tt);
            // The rounded rectangle acts as an alpha mask. The bitmap drawn next with SRC_IN keeps
            // only its pixels inside the rounded corners. The bitmap is scaled into bitmapSrcRect,
            // which here serves as the destination rectangle.
            canvas.drawRoundRect(roundRect, BookImageView.coverCornerRadius, BookImageView.coverCornerRadius, bitmapPaint);
            bitmapPaint.setXfermode(srcInXfermode);
            canvas.drawBitmap(backgroundBitmap, null, bitmapSrcRect, bitmapPaint);
            // The xfermode is cleared, so later draws with the same paint (the frame bitmap) use
            // normal blending.
            bitmapPaint.setXfermode(null);
        }
        // The translucent black fill lands on the shifted card when a background exists. Without a
        // background it lands at the cover position, before the cover layer is drawn over it.
        canvas.drawRoundRect(roundRect, BookImageView.coverCornerRadius, BookImageView.coverCornerRadius, shadowPaint);
        canvas.restoreToCount(count);
        count = canvas.saveLayer(0, 0, viewWidth, viewHeight, null, Canvas.ALL_SAVE_FLAG);
        canvas.translate(ShelfLayoutConfig.coverPaddingLeft, BookImageView.COVER_PADDING_TOP);
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            canvas.drawRoundRect(roundRect, BookImageView.coverCornerRadius, BookImageView.coverCornerRadius, bitmapPaint);
            bitmapPaint.setXfermode(srcInXfermode);
            canvas.drawBitmap(coverBitmap, null, bitmapSrcRect, bitmapPaint);
            bitmapPaint.setXfermode(null);
        }
        // The frame is drawn at its own pixel size (bitmapDstRect was set from it in initPaints)
        // rather than scaled to the cover size.
        canvas.drawBitmap(frameBitmap, null, bitmapDstRect, bitmapPaint);
        canvas.restoreToCount(count);
    }

    private void initPaints(Context context) {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.parseColor("#1A000000"));

        srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        bitmapSrcRect = new Rect();
        bitmapDstRect = new Rect();

        subtitleLabel = new ShelfTextDrawable();
        titleLabel = new ShelfTextDrawable();

        // The frame bitmap is loaded once per view, and the destination rectangle takes its
        // dimensions so the frame is drawn unscaled.
        frameBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_shelf_album);
        bitmapDstRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
    }

    protected void drawTitle(Canvas canvas) {
        if (titleLabel != null) {
            canvas.save();
            canvas.translate(ShelfLayoutConfig.coverPaddingLeft, BookImageView.COVER_PADDING_TOP + BookImageView.titleMarginTop + contentOffsetY);
            titleLabel.draw(canvas);
            canvas.restore();
        }
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
        invalidate();
    }

    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
        invalidate();
    }

    public void setSubtitle(String text) {
        // The bounds use contentWidth. Before the first measure pass that value is 0, which gives
        // the label a zero-width box.
        subtitleLabel.setBounds(0, 0, contentWidth, BookImageView.subtitleHeight);
        subtitleLabel.setTextPadding(0, 0, 0, 0);
        subtitleLabel.setTextColorRes(R.color.color_999999);
        subtitleLabel.setTextSize(11);
        titleLabel.setTypeface(Typeface.DEFAULT);
        subtitleLabel.setText(text);
    }

    public void setTitle(String text) {
        titleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        titleLabel.setFakeBold(true);
        titleLabel.setBounds(0, 0, contentWidth, BookImageView.titleHeight);
        // The negative top text padding lifts the title glyphs 3 scaled units within their box.
        titleLabel.setTextPadding(0, -Util.dipToPixel2(3), 0, 0);
        titleLabel.setTextColorRes(R.color.color_text);
        titleLabel.setTextSize(13);
        titleLabel.setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything is shifted down by the shared top padding first, so every later translate in
        // the draw methods is relative to that offset.
        canvas.translate(0, BookImageView.topPadding);
        drawCover(canvas);
        drawTitle(canvas);
        drawSubtitle(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth;
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Sizes are recomputed only when a width is known and PluginRely.GRID_VIEW_BOOK_WIDHT is
        // -1. Otherwise the previously computed viewHeight is reused, which is 0 before any
        // successful pass.
        if (viewWidth > 0 && PluginRely.GRID_VIEW_BOOK_WIDHT == -1) {
            int PADDING_LEFT = PluginRely.GRID_VIEW_ITEM_PADDING_LEFT;
            int contentHeightLarge;
            int BOOK_APPRECIATION = PluginRely.GRID_VIEW_ITEM_PADDING_BG_TOP;
            int SPACE_APPRECIATION = PluginRely.GRID_VIEW_ITEM_PADDING_TOP;
            int APPRECIATION_AREA = PluginRely.GRID_VIEW_ITEM_BOTTOM_HEIGHT;
            contentWidth = viewWidth - PADDING_LEFT * 2;
            this.contentWidth = contentWidth;
            // The cover is 91/96 of the content width, and both heights use a 3:4 aspect ratio.
            // Example: a view width of 120 with a side padding of 12 gives contentWidth 96,
            // coverWidth 91, content height 128 and cover height 121.
            int coverWidth = (int) (contentWidth * 91.0f / 96);
            this.coverWidth = coverWidth;
            this.viewWidth = viewWidth;
            contentHeightLarge = contentWidth * 4 / 3;
            contentOffsetY = contentHeightLarge;
            coverHeightLarge = coverWidth * 4 / 3;

            // These static BookImageView fields are shared state, so every measure pass here
            // overwrites the cover size seen by other code that reads them.
            BookImageView.coverWidth = contentWidth;
            BookImageView.coverHeight = contentHeightLarge;

            // The height is two background-top paddings, plus the item top padding, the bottom
            // text area and the content height. It uses the plugin grid constants.
            this.viewHeight = BOOK_APPRECIATION * 2 + SPACE_APPRECIATION + APPRECIATION_AREA + contentHeightLarge;
            bitmapSrcRect.set(0, 0, coverWidth, coverHeightLarge);
            roundRect.set(0, 0, this.coverWidth, coverHeightLarge);
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
