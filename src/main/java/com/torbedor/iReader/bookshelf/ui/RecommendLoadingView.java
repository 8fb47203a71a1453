/*
 * Draws a loading indicator: a circle outline swept in proportion to a progress ratio, then, past
 * half progress, a small book-like outline traced stroke by stroke. The outline has a rounded left
 * edge, an inner rectangle and two lines near the bottom. initDrawing computes all geometry once
 * from a dp-based unit into fields that onDraw reads, and sets up three paints that share one
 * color and differ only in stroke width. A caller either feeds progress through setRatio or sets
 * indeterminate to show the finished picture, and in both cases must have the view redrawn. The
 * view always measures itself as a fixed square of twelve units.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class RecommendLoadingView extends ImageView {
    /**
     * These are computed when the class loads, so APP.getAppContext() must already return a
     * context at that point.
     */
    public static final float STROKE_WIDTH = Util.dipToPixel3(APP.getAppContext(), 1);
    public static final float THIN_STROKE_WIDTH = Util.dipToPixel3(APP.getAppContext(), 0.5f);

    /**
     * Base length for all geometry; everything else is a multiple of it, so changing it scales the
     * whole drawing.
     */
    public static final int unitSize = Util.dipToPixel2(APP.getAppContext(),5);
    public static final int ALPHA_OPAQUE = 255;
    /**
     * Used for every stroke while progress is below 1, so the drawing brightens to full opacity
     * only when complete.
     */
    public static final int ALPHA_DIM = 160;

    public Paint arcPaint;
    public Paint thinPaint;
    public Paint paint;

    public RectF circleRect;
    public RectF smallArcRect;

    public int width;
    public int height;

    /**
     * Height of the book outline, and the width of its rounded left corners, in pixels inside the
     * translated frame.
     */
    public int drawHeight;
    public float drawWidth;

    public int lineLength;
    /**
     * Height of the inner rectangle, one third of its width; offsetX and offsetY place its
     * top-left corner.
     */
    public int segmentLength;
    public int segmentWidth;
    public int offsetX;
    public int offsetY;

    public float arcThickness;


    /**
     * Progress from 0 to 1. Below 0.5 only the circle is drawn; between 0.5 and 0.84 the outline
     * strokes appear one after another.
     */
    public float ratio;
    /**
     * When true, onDraw ignores ratio and draws every stroke complete.
     */
    public boolean indeterminate;

    public RecommendLoadingView(Context context) {
        super(context);
        initDrawing(context);
    }

    public RecommendLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawing(context);
    }

    public RecommendLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawing(context);
    }

    private void initDrawing(Context context) {
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(STROKE_WIDTH);

        thinPaint = new Paint();
        thinPaint.setAntiAlias(true);
        thinPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        thinPaint.setStyle(Paint.Style.STROKE);
        thinPaint.setStrokeWidth(THIN_STROKE_WIDTH);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);

        int initialOffsetX = 0;


        // Integer truncation applies; with a unit of 10 px, lineLength is 45 and drawHeight is 55.
        lineLength = (int) (4.5 *  unitSize);
        drawHeight = (int) (5.5 * unitSize);

        // Integer division in this order gives lineLength / 5; for lineLength 45 the inner
        // rectangle starts at (9, 9), is 27 wide and 9 tall.
        initialOffsetX = initialOffsetX + lineLength * 2 / 5 / 2;
        segmentWidth = lineLength * 3 / 5;
        segmentLength = segmentWidth / 3;
        offsetX = initialOffsetX;
        offsetY = initialOffsetX;

        // 12 units leave room for the circle (9 units across) after its translate of half a unit
        // right and one unit down.
        width = height = 12 * unitSize;

        circleRect = new RectF(unitSize, unitSize, 10 * unitSize, 10 * unitSize);
        smallArcRect = new RectF();
        // The corner arcs use a square box of this size, so their radius is half of drawWidth.
        drawWidth = Util.dipToPixel3(getContext(), 6.5f);
        arcThickness = drawWidth;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (indeterminate) {
            thinPaint.setAlpha(RecommendLoadingView.ALPHA_OPAQUE);
            paint.setAlpha(RecommendLoadingView.ALPHA_OPAQUE);

            canvas.save();
            // The same translate is used for the circle in both branches so the full and partial
            // arcs line up.
            canvas.translate(0.5f * unitSize, 1 * unitSize);
            canvas.drawArc(circleRect, 90, -360, false, arcPaint);
            canvas.restore();

            canvas.save();
            // Moves the origin to the outline's top-left; every coordinate below is relative to it
            // until restore.
            canvas.translate((float) (3.7 * unitSize), (float) (3.85 * unitSize));
            //绘制背景



            canvas.drawLine(drawWidth / 2, 0, lineLength, 0, paint);

            canvas.drawLine(lineLength, 0, lineLength, drawHeight, paint);

            canvas.drawLine(offsetX + segmentWidth, offsetY, offsetX + segmentWidth, offsetY + segmentLength, thinPaint);

            canvas.drawLine(lineLength, drawHeight, drawWidth / 2, drawHeight, paint);

            canvas.drawLine(offsetX, offsetY + segmentLength, offsetX, offsetY, thinPaint);

            canvas.drawLine(offsetX,offsetY,offsetX + segmentWidth,offsetY,thinPaint);
            canvas.drawLine(offsetX + segmentWidth,offsetY + segmentLength,offsetX,offsetY + segmentLength,thinPaint);

            // Bottom-left corner arc from 90° to 180°, joining the bottom edge to the left edge;
            // the next arc closes the top-left corner from 180° to 270°.
            smallArcRect.set(0, drawHeight - arcThickness, drawWidth, drawHeight);
            canvas.drawArc(smallArcRect, 90, 90, false, paint);
            canvas.drawLine(0, drawHeight - arcThickness / 2, 0, arcThickness / 2, paint);
            smallArcRect.set(0, 0, drawWidth, arcThickness);
            canvas.drawArc(smallArcRect, 180, 90, false, paint);


            // Two lines near the bottom edge, at 4.8 and 5.1 units against a drawHeight of about
            // 5.5 units.
            canvas.drawLine(drawWidth / 10,4.8f * unitSize, lineLength, 4.8f * unitSize, thinPaint);

            canvas.drawLine(drawWidth / 9,5.1f * unitSize, lineLength, 5.1f * unitSize, thinPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.translate(0.5f * unitSize, 1 * unitSize);
            // The exact float comparison means only a ratio of exactly 1 gives full opacity.
            if (ratio == 1) {
                arcPaint.setAlpha(RecommendLoadingView.ALPHA_OPAQUE);
            } else {
                arcPaint.setAlpha(RecommendLoadingView.ALPHA_DIM);
            }
            // The negative sweep draws counter-clockwise from the bottom; ratio 0.25 covers a
            // quarter circle.
            canvas.drawArc(circleRect, 90, -360 * ratio, false, arcPaint);
            canvas.restore();

            // Leaving here skips the outline entirely and also skips the save/restore pair below.
            if (ratio < 0.5f) {
                return;
            }
            canvas.save();
            canvas.translate((float) (3.7 * unitSize), (float) (3.85 * unitSize));
            //绘制字母

            if (ratio == 1) {
                thinPaint.setAlpha(RecommendLoadingView.ALPHA_OPAQUE);
                paint.setAlpha(RecommendLoadingView.ALPHA_OPAQUE);
            } else {
                thinPaint.setAlpha(RecommendLoadingView.ALPHA_DIM);
                paint.setAlpha(RecommendLoadingView.ALPHA_DIM);
            }

            if (ratio > 0.5f) {
                if (ratio >= 0.55) {
                    canvas.drawLine(drawWidth / 2, 0, lineLength, 0, paint);
                } else {
                    // Grows from drawWidth / 2 at ratio 0.5; at 0.52 with lineLength 45 the end
                    // moves 9 px, and from 0.55 the full line is drawn.
                    canvas.drawLine(drawWidth / 2, 0, (int) (drawWidth / 2 + 10 * lineLength * (ratio - 0.5f)), 0, paint);
                }
            }

            if (ratio > 0.55f) {
                if (ratio >= 0.6) {
                    canvas.drawLine(lineLength, 0, lineLength, drawHeight, paint);
                } else {
                    // The right edge grows downward over 0.55 to 0.6 while the inner rectangle's
                    // top edge (to 0.58) and then its right edge (0.58 to 0.6) appear.
                    canvas.drawLine(lineLength, 0, lineLength, (int) (10 * drawHeight * (ratio - 0.55)), paint);
                }

                if (ratio >= 0.58) {
                    canvas.drawLine(offsetX,offsetY,offsetX + segmentWidth,offsetY,thinPaint);
                } else {
                    canvas.drawLine(offsetX,offsetY,offsetX + segmentWidth * 10 * (ratio - 0.55f) ,offsetY,thinPaint);
                }

                if (ratio >= 0.6) {
                    canvas.drawLine(offsetX + segmentWidth, offsetY, offsetX + segmentWidth, offsetY + segmentLength, thinPaint);
                } else if (ratio >= 0.58)  {
                    canvas.drawLine(offsetX + segmentWidth, offsetY, offsetX + segmentWidth, (float) (offsetY + segmentLength * 10 * (ratio - 0.58)), thinPaint);
                }

            }

            // Over 0.6 to 0.65 the bottom edge runs right to left, then the bottom-left arc
            // follows; meanwhile the inner bottom edge runs until 0.63 and the inner left edge
            // rises until 0.65.
            if (ratio > 0.6f) {
                if (ratio >= 0.65) {
                    canvas.drawLine(lineLength, drawHeight, drawWidth / 2, drawHeight, paint);
                    smallArcRect.set(0, drawHeight - arcThickness, drawWidth, drawHeight);
                    canvas.drawArc(smallArcRect, 90, 90, false, paint);
                } else {
                    if (ratio < 0.64) {
                        // Divides by 0.04 so xStop reaches drawWidth / 2 at ratio 0.64; at 0.62 it
                        // is halfway between lineLength and drawWidth / 2.
                        int xStop = (int) (lineLength - (lineLength - drawWidth / 2) * (ratio - 0.6) / 0.04);
                        canvas.drawLine(lineLength, drawHeight, xStop, drawHeight, paint);
                    } else {
                        if (ratio >= 0.64) {
                            canvas.drawLine(lineLength, drawHeight, drawWidth / 2, drawHeight, paint);

                            smallArcRect.set(0, drawHeight - arcThickness, drawWidth, drawHeight);
                            // 9000 degrees per unit of ratio turns the 0.01 span from 0.64 to 0.65
                            // into a 90° sweep.
                            canvas.drawArc(smallArcRect, 90, (float) ((ratio - 0.64) * 9000), false, paint);
                        }
                    }
                }

                if (ratio >= 0.63) {
                    canvas.drawLine(offsetX + segmentWidth, offsetY + segmentLength, offsetX, offsetY + segmentLength, thinPaint);
                } else {
                    canvas.drawLine(offsetX + segmentWidth, offsetY + segmentLength, (float) ((offsetX + segmentWidth) - segmentWidth * 10 * (ratio - 0.6)), offsetY + segmentLength, thinPaint);
                }

                if (ratio >= 0.65f) {
                    canvas.drawLine(offsetX, offsetY + segmentLength, offsetX, offsetY, thinPaint);
                } else if (ratio >= 0.63) {
                    canvas.drawLine(offsetX, offsetY + segmentLength, offsetX, (float) (offsetY + segmentLength - segmentLength * 10* (ratio - 0.63)), thinPaint);
                }
            }

            if (ratio > 0.65f) {
                if (ratio >= 0.7f) {
                    canvas.drawLine(0, drawHeight - arcThickness / 2, 0, arcThickness / 2, paint);
                    smallArcRect.set(0, 0, drawWidth, arcThickness);
                    canvas.drawArc(smallArcRect, 180, 90, false, paint);
                } else {
                    if (ratio < 0.69f) {
                        // The left edge rises from its lower end; at ratio 0.65 the factor 10 *
                        // (0.65 - 0.61) already gives 40% of its length.
                        canvas.drawLine(0, drawHeight - arcThickness / 2, 0, (float) (drawHeight - arcThickness / 2 - (drawHeight - arcThickness / 2 - arcThickness / 2) * 10 * (ratio - 0.61)), paint);
                    }
                    if (ratio > 0.69f) {
                        canvas.drawLine(0, drawHeight - arcThickness / 2, 0, arcThickness / 2, paint);
                        smallArcRect.set(0, 0, drawWidth, arcThickness);
                        // Same 9000 scale: the top-left arc goes from 0° at 0.69 to 90° at 0.7.
                        canvas.drawArc(smallArcRect, 180, (float) ((ratio - 0.69) * 9000), false, paint);
                    }
                }
            }


            if (ratio > 0.7f) {
                if (ratio >= 0.75) {
                    canvas.drawLine(drawWidth / 10, 4.8f * unitSize, lineLength, 4.8f * unitSize, thinPaint);
                } else {
                    // The factor 2 * 10 makes this line span its full length over 0.05 of ratio,
                    // from 0.7 to 0.75.
                    canvas.drawLine(drawWidth / 10, 4.8f * unitSize, (int) (drawWidth / 10 + (lineLength - drawWidth / 10) * 2 * 10 * (ratio - 0.7)), 4.8f * unitSize, thinPaint);
                }
            }


            // Nothing new appears between 0.75 and 0.79; this second line then grows until 0.84.
            if (ratio > 0.79f) {
                if (ratio >= 0.84f) {
                    canvas.drawLine(drawWidth / 9, 5.1f * unitSize, lineLength, 5.1f * unitSize, thinPaint);
                } else {
                    canvas.drawLine(drawWidth / 9, 5.1f * unitSize, (int) (drawWidth / 10 + (lineLength - drawWidth / 10) * 2 * 10 * (ratio - 0.79)), 5.1f * unitSize, thinPaint);
                }
            }

            canvas.restore();
        }
    }

    /**
     * The measure specs are ignored, so the view is always the fixed square set in initDrawing,
     * whatever its layout parameters ask for.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    /**
     * Only stores the value and requests no redraw; the caller must invalidate the view for a new
     * ratio to show.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
