/*
 * Stand-in for the native reading core's highlighter (its library cannot be had here): the core
 * calls it after drawing a page to draw over it the text selection and the bookmark of the page,
 * and the selection view asks it for the selection's mode and points.
 */
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

import java.util.ArrayList;
import java.util.List;

import app.magazine.PageAdListener;
import zalverel.idea.IdeaManager;

public class HighLighter {

    /** How the selection grows: by lines of text, or as a rectangle. */
    public enum SelectMode {
        none, line, rect
    }

    public Handler mHandler;
    public core mCore;
    public IdeaManager mIdeaManager;
    public PageAdListener mInsertAdListener;
    public ArrayList<BookMark> mBookMarks;
    public boolean mIsVertical;
    public boolean mBookMarkAniming;
    public boolean mNightMode;
    public SelectMode mSelectMode = SelectMode.none;
    public final PointF mTouchPoint = new PointF();
    public int mWidth;
    public int mHeight;
    public int mSelectColor = 0x5533B5E5;
    public Picture mPicture = new Picture();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HighLighter(Handler handler) {
        mHandler = handler;
    }

    public void setCore(core core) {
        mCore = core;
    }

    public void setIdeaManager(IdeaManager ideaManager) {
        mIdeaManager = ideaManager;
    }

    public void setInsertAdListener(PageAdListener listener) {
        mInsertAdListener = listener;
    }

    public void setIsVertical(boolean vertical) {
        mIsVertical = vertical;
    }

    public void setCurrentWidth(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** At night the selection is drawn darker. */
    public void setNightMode(boolean night) {
        mNightMode = night;
    }

    public void setSelectColor(int color) {
        mSelectColor = color;
    }

    public void setBookMarks(ArrayList<BookMark> bookMarks) {
        mBookMarks = bookMarks;
    }

    public ArrayList<BookMark> getBookMarks() {
        return mBookMarks;
    }

    public boolean getBookMarkAniming() {
        return mBookMarkAniming;
    }

    public void setBookMarkAniming(boolean animing) {
        mBookMarkAniming = animing;
    }

    public SelectMode getSelectMode() {
        return mSelectMode;
    }

    public void setSelectMode(SelectMode mode) {
        mSelectMode = mode;
    }

    public void setTouchPoint(float x, float y) {
        mTouchPoint.set(x, y);
    }

    public PointF getTouchPointF() {
        return mTouchPoint;
    }

    /** The first and last corner of the selection, or the touch point twice. */
    public TwoPointF getTwoPointF() {
        TwoPointF points = new TwoPointF();
        List<RectF> rects = mCore == null ? null : mCore.getHighlightRects();
        if (rects == null || rects.isEmpty()) {
            points.mPoint1.set(mTouchPoint);
            points.mPoint2.set(mTouchPoint);
        } else {
            RectF first = rects.get(0);
            RectF last = rects.get(rects.size() - 1);
            points.mPoint1.set(first.left, first.top);
            points.mPoint2.set(last.right, last.bottom);
        }
        return points;
    }

    /** Holding the selection here turns to the next page. */
    public RectF getTurnPageAreaNext() {
        return mWidth <= 0 ? null : new RectF(0, mHeight - mHeight / 10f, mWidth, mHeight);
    }

    public RectF getTurnPageAreaPrev() {
        return mWidth <= 0 ? null : new RectF(0, 0, mWidth, mHeight / 10f);
    }

    /** Whether one of the book's bookmarks is on the current page. */
    public boolean currPageIsHasBookMark() {
        if (mCore == null || mBookMarks == null) {
            return false;
        }
        for (BookMark mark : mBookMarks) {
            if (mCore.isPositionInCurPage(mark.mPositon)) {
                return true;
            }
        }
        return false;
    }

    /** The overlay of the last page drawn. */
    public Picture getPicture() {
        return mPicture;
    }

    public void clearPicture() {
        mPicture = new Picture();
    }

    public void recycle() {
        clearPicture();
        mBookMarks = null;
        mCore = null;
    }

    /** Draws the selection and the page's bookmark over the page. */
    public void drawPicture(Canvas canvas) {
        if (mCore == null) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        List<RectF> rects = mCore.getHighlightRects();
        if (rects != null) {
            mPaint.setColor(mNightMode ? (mSelectColor & 0x00ffffff) | 0x33000000 : mSelectColor);
            for (RectF r : rects) {
                canvas.drawRect(r, mPaint);
            }
        }
        if (currPageIsHasBookMark() && mWidth > 0) {
            mPaint.setColor(Color.RED);
            float w = mWidth / 20f;
            canvas.drawRect(mWidth - 2 * w, 0, mWidth - w, w * 1.5f, mPaint);
        }
    }

    /** Draws the two handles at the ends of the selection. */
    public void drawHand(Canvas canvas) {
        List<RectF> rects = mCore == null ? null : mCore.getHighlightRects();
        if (rects == null || rects.isEmpty()) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mSelectColor | 0xff000000);
        RectF first = rects.get(0);
        RectF last = rects.get(rects.size() - 1);
        float radius = first.height() / 4;
        canvas.drawCircle(first.left, first.top, radius, mPaint);
        canvas.drawCircle(last.right, last.bottom, radius, mPaint);
    }

    /** Shades the areas that turn the page while selecting. */
    public void drawTurnPageArea(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x11000000);
        RectF next = getTurnPageAreaNext();
        RectF prev = getTurnPageAreaPrev();
        if (next != null) {
            canvas.drawRect(next, mPaint);
        }
        if (prev != null) {
            canvas.drawRect(prev, mPaint);
        }
    }
}
