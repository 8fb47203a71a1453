package zalverel.imgspan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;

/**
 * A book inserted into a comment: a card with the cover, the book's name and its author. The
 * cover is loaded when the span is made and drawn once it has arrived.
 */
public class BookSpan extends EditorSpan {

    public static final int CARD_HEIGHT = Util.dipToPixel2(72);
    public static final int CARD_PADDING = Util.dipToPixel2(8);
    public static final int COVER_WIDTH = Util.dipToPixel2(42);

    public BookInsertInfo bookInfo;
    public Bitmap cover;
    public Paint backgroundPaint;
    public Paint namePaint;
    public Paint authorPaint;
    public Paint markPaint;

    public BookSpan(BookInsertInfo bookInfo) {
        this.bookInfo = bookInfo;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        namePaint = new Paint();
        namePaint.setAntiAlias(true);
        namePaint.setTextSize(Util.dipToPixel2(15));
        namePaint.setColor(APP.getResources().getColor(R.color.color_A6222222));
        authorPaint = new Paint(namePaint);
        authorPaint.setTextSize(Util.dipToPixel2(12));
        markPaint = new Paint(namePaint);
        markPaint.setStrokeWidth(Util.dipToPixel2(2));
        layoutSpan();
        loadCover();
    }

    public BookInsertInfo getBookInfo() {
        return bookInfo;
    }

    @Override
    public int getSpanType() {
        return SPAN_TYPE_BOOK;
    }

    @Override
    public int getWidth() {
        return Math.max(availableWidth - SPAN_PADDING * 2, COVER_WIDTH + CARD_PADDING * 2);
    }

    @Override
    public int getHeight() {
        return CARD_HEIGHT;
    }

    private void loadCover() {
        if (bookInfo == null || TextUtils.isEmpty(bookInfo.picUrl)) {
            return;
        }
        final String cacheKey = PluginRely.getDownloadFullIconPathHashCode(bookInfo.picUrl);
        VolleyLoader.getInstance().get(bookInfo.picUrl, cacheKey, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.mBitmap != null && !response.mBitmap.isRecycled()
                        && response.mCacheKey.equalsIgnoreCase(cacheKey)) {
                    cover = response.mBitmap;
                    if (changeListener != null) {
                        changeListener.onSpanChanged(BookSpan.this);
                    }
                }
            }
        });
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start,
            @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        moveTo(x, top);
        canvas.save();
        canvas.translate(x, top);
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        int coverHeight = getHeight() - CARD_PADDING * 2;
        RectF coverRect = new RectF(CARD_PADDING, CARD_PADDING, CARD_PADDING + COVER_WIDTH, CARD_PADDING + coverHeight);
        if (cover != null && !cover.isRecycled()) {
            canvas.drawBitmap(cover, new Rect(0, 0, cover.getWidth(), cover.getHeight()), coverRect, null);
        }

        float textLeft = coverRect.right + CARD_PADDING;
        float textWidth = getWidth() - textLeft - CARD_PADDING - (selected ? DELETE_SIZE : 0);
        if (bookInfo != null && textWidth > 0) {
            String name = ellipsize(bookInfo.bookName, namePaint, textWidth);
            String author = ellipsize(bookInfo.author, authorPaint, textWidth);
            canvas.drawText(name, textLeft, CARD_PADDING - namePaint.ascent(), namePaint);
            canvas.drawText(author, textLeft, getHeight() - CARD_PADDING - authorPaint.descent(), authorPaint);
        }
        if (selected) {
            drawDeleteMark(canvas, markPaint);
        }
        canvas.restore();
    }

    private static String ellipsize(String text, Paint paint, float width) {
        if (text == null) {
            return "";
        }
        return TextUtils.ellipsize(text, new android.text.TextPaint(paint), width, TextUtils.TruncateAt.END).toString();
    }
}
