/*
 * Lets a user pan and pinch-zoom an ImageView by rewriting its image matrix on every touch event,
 * and posts message 2 to a Handler on double taps, on confirmed single taps while scale is exactly
 * 1, and on release when a drag ended near the left edge. Each event first goes to a
 * GestureDetector, and only events it does not consume reach the state machine in mode: a first
 * finger starts a drag, a second finger starts a zoom, and any finger release ends both. Each drag
 * or zoom step rebuilds matrix from savedMatrix, so offsets and ratios are measured from the
 * gesture's start rather than stacked per event.
 */
package app.magazine;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.core.MotionEventCompat2;

public class ImageZoomTouchListener implements View.OnTouchListener {

    public static final int MODE_NONE = 0;
    public static final int MODE_DRAG = 1;
    public static final int MODE_ZOOM = 2;

    /**
     * Replaced by the touched view on each event, so one listener can serve whichever ImageView it
     * is attached to.
     */
    public ImageView imageView;
    /**
     * Working matrix pushed to the view at the end of every event, even when no drag or zoom step
     * changed it.
     */
    public Matrix matrix = new Matrix();
    /**
     * Snapshot taken when a drag or zoom begins; each move step restarts from it.
     */
    public Matrix savedMatrix = new Matrix();
    public int mode = MODE_NONE;
    // 拖拽起点坐标
    public PointF startPoint = new PointF();
    // 放大的中心位置
    public PointF midPoint = new PointF();
    // 前后两位触摸位的距离
    public float oldDistance = 1f;

    /**
     * Ratio of the current finger spacing to the spacing at zoom start, not a cumulative zoom; it
     * keeps its last value after the fingers lift, and the single-tap handler checks it.
     */
    public float scale = 1f;
    public int alpha;
    /**
     * Set by the last drag move and read on release and when styling the view.
     */
    public boolean atEdge;

    public GestureDetector gestureDetector;
    public Handler handler;

    /**
     * Averages the first two pointers, e.g. (0,0) and (30,40) give (15,20); the event must hold at
     * least two pointers.
     */
    private void calcMidPoint(PointF point, MotionEvent event) {
        float x = MotionEventCompat2.getX(event, 0) + MotionEventCompat2.getX(event, 1);
        float y = MotionEventCompat2.getY(event, 0) + MotionEventCompat2.getY(event, 1);
        point.set(x / 2, y / 2);
    }

    /**
     * Straight-line distance between the first two pointers, e.g. (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = MotionEventCompat2.getX(event, 0) - MotionEventCompat2.getX(event, 1);
        float y = MotionEventCompat2.getY(event, 0) - MotionEventCompat2.getY(event, 1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public ImageZoomTouchListener(Handler handler) {
        this.handler = handler;
        gestureDetector = new GestureDetector(new GestureListener());
        // Called before any touch event can reach this listener, since onTouch reads pointer
        // coordinates through this helper.
        MotionEventCompat2.init();
    }

    public static float getScale(ImageZoomTouchListener listener) {
        return listener.scale;
    }

    public static Handler getHandler(ImageZoomTouchListener listener) {
        return listener.handler;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reset to fully opaque on each event; only a drag move at the edge lowers it again before
        // it is applied below.
        alpha = 255;
        imageView = (ImageView) v;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        // On events the detector consumes, the drag and zoom steps and the matrix, alpha and
        // filter updates below are all skipped.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 主点按下
            case MotionEvent.ACTION_DOWN: {
                // Starts from the matrix the view is showing, so a new drag continues from the
                // last pan or zoom.
                matrix.set(imageView.getImageMatrix());
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = MODE_DRAG;
            }
            break;
            // 副点按下
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // Fingers 10 pixels or closer do not start a zoom, which also keeps oldDistance
                // above zero for the later division.
                if (oldDistance > 10f) {
                    savedMatrix.set(matrix);
                    calcMidPoint(midPoint, event);
                    mode = MODE_ZOOM;
                }
                break;
            // 移动事件
            case MotionEvent.ACTION_MOVE: {
                // 是单指滑动事件
                if (mode == MODE_DRAG) {
                    // Resetting before translating makes the offset absolute from startPoint; a
                    // finger moved from (200,300) to (250,280) gives a shift of (50,-20).
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);

                    // A finger left of x = 10 marks the edge: the view turns semi-transparent
                    // (alpha 120) and gets a red filter below.
                    if (event.getX() < 10) {
                        atEdge = true;
                        alpha = 120;
                    } else {
                        atEdge = false;
                    }
                } else if (mode == MODE_ZOOM) { // 双指滑动事件
                    float newDistance = spacing(event);
                    if (newDistance > 10f) {
                        matrix.set(savedMatrix);
                        // E.g. fingers 100 pixels apart at start and 150 now give scale 1.5,
                        // applied around the midpoint fixed at zoom start.
                        scale = newDistance / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
            }
            break;
            // 手指放开
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Any lifted finger ends the gesture, so lifting one of two zooming fingers does
                // not switch back to dragging.
                mode = MODE_NONE;
                if (atEdge) {
                    handler.sendEmptyMessage(2);
                }
                break;
            default:
                break;
        }
        // 设置ImageView的Matrix
        imageView.setImageMatrix(matrix);
        imageView.setAlpha(alpha);
        if (atEdge) {
            // DST_OVER draws red only behind the image's existing pixels.
            imageView.setColorFilter(Color.RED, PorterDuff.Mode.DST_OVER);
        } else {
            imageView.setColorFilter(null);
        }
        return true;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap posts the same message as an edge release, whatever the zoom.
            handler.sendEmptyMessage(2);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The exact float comparison means any zoom gesture that left scale off 1 stops single
            // taps from posting.
            if (scale == 1f) {
                handler.sendEmptyMessage(2);
            }
            return true;
        }
    }

}
