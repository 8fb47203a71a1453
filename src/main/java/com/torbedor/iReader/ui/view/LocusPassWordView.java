/*
 * Implements a 3x3 gesture lock: the first draw lays out nine dots in a centered square, and a
 * touch drag selects dots in order. Dot bitmaps are drawn by state, with stretched line bitmaps
 * joining the selected dots. onTouchEvent feeds findPointAt and checkPointState, which grow
 * selectedPoints; drawPattern reads that list, and on release the OnCompleteListener gets the dot
 * indices joined by commas, or "-1" when too few were chosen. To show an error, the selected
 * points are set to STATE_ERROR and scheduleClear resets them later on a java.util.Timer
 * background thread. This is why the methods that touch the selection are synchronized. The stored
 * password is read from and written to ConfigMgr's general config.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.util2.BitmapUtils;
import zalverel.util.GeometryUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocusPassWordView extends View {

    /**
     * Runs on the Timer thread from the task built in scheduleClear. It resets the selection and
     * turns touch back on.
     */
    public static void clearSelectionFromTimer(LocusPassWordView lock) {
        lock.clearSelection();
    }

    /**
     * Last finger position while it is between dots. It is the end of the guide line when
     * drawToTouch is set.
     */
    public float touchX;
    public float touchY;
    public OnCompleteListener onCompleteListener;
    public Bitmap lineBitmap; //高亮连线
    /**
     * 设定宽度
     */
    public float viewWidth = 0;
    /**
     * 设定高度
     */
    public float viewHeight = 0;
    /**
     * 是否初始化点的坐标完成
     */
    public boolean layoutDone = false;
    public Context context;
    public Paint paint; //画笔
    /**
     * Filled by layoutPoints on the first draw. Until then the entries are null, which findPointAt
     * skips.
     */
    public Point2[][] cells; // 九个点的坐标
    /**
     * Half the height of the normal dot bitmap, possibly scaled. It is both the drawing offset
     * from a dot's centre and the base of the hit radius.
     */
    public float bitmapHalfSize;
    /**
     * 选中过的坐标点
     */
    public List<Point2> selectedPoints;
    /**
     * 是否按下
     */
    public boolean touchDown = false;
    /**
     * 画完清除界面delay
     */
    public long clearDelay = 500;
    public Bitmap errorLineBitmap; //错误高亮连线
    /**
     * 密码最小长度
     */
    public int minPasswordLength = 4;
    /**
     * Cleared once a full-length pattern is reported, so later touches are ignored until
     * enableTouch or clearSelection runs.
     */
    public boolean touchEnabled = true;
    public Matrix matrix;
    public Bitmap selectedBitmap;//点选中背景
    public Bitmap errorBitmap;//点错误背景
    public Bitmap normalBitmap;//点正常背景
    /**
     * Alpha used for connecting lines. scheduleClear sets it to 130, and after each draw that has
     * a selection it is set to the paint's own alpha.
     */
    public int lineAlpha = 100;//连线的透明度
    /**
     * Reset at the start of every touch event and set only when the guide line to the finger
     * should be drawn.
     */
    public boolean drawToTouch = false;
    public Timer timer = new Timer();
    /**
     * Pending delayed clear. It is cancelled by a new ACTION_DOWN or replaced by the next
     * scheduleClear.
     */
    public TimerTask clearTask = null;

    public LocusPassWordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cells = (Point2[][]) Array.newInstance(Point2.class, 3, 3);
        selectedPoints = new ArrayList<Point2>();
        matrix = new Matrix();
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cells = (Point2[][]) Array.newInstance(Point2.class, 3, 3);
        selectedPoints = new ArrayList<Point2>();
        matrix = new Matrix();
    }

    public LocusPassWordView(Context context) {
        super(context);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cells = (Point2[][]) Array.newInstance(Point2.class, 3, 3);
        selectedPoints = new ArrayList<Point2>();
        matrix = new Matrix();
    }

    /**
     * Hit test that returns the first cell whose centre lies within bitmapHalfSize plus 10dp of
     * the touch, with the touch truncated to int. Returns null when no dot is hit or before
     * layout.
     */
    private Point2 findPointAt(float x, float y) {
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                Point2 p = cells[i][j];
                if (p != null) {
                    if (GeometryUtils.isPointInCircle(p.x, p.y,
                            bitmapHalfSize + Util.dipToPixel(context, 10),
                            (int) x, (int) y)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Joins the selected indices in order, e.g. dots 0, 4, 8, 5 give "0,4,8,5". Returns "" when
     * fewer than minPasswordLength points are selected.
     */
    private synchronized String getPasswordCode() {
        String code = "";
        if (selectedPoints.size() >= minPasswordLength) {
            StringBuffer sb = new StringBuffer();
            for (Point2 p : selectedPoints) {
                sb.append(",");
                sb.append(p.index);
            }
            // Drops the leading comma that the loop puts before the first index. This relies on at
            // least one point being in the list.
            code = sb.deleteCharAt(0).toString();
        }
        return code;

    }

    /**
     * Needs layoutPoints to have run, since it reads every cell and the bitmaps without null
     * checks. onDraw ensures that order.
     */
    private void drawPattern(Canvas canvas) {
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                Point2 point = cells[i][j];
                if (point.state == Point2.STATE_SELECTED) {
                    canvas.drawBitmap(selectedBitmap,
                            point.x - bitmapHalfSize, point.y - bitmapHalfSize, paint);
                } else if (point.state == Point2.STATE_ERROR) {
                    canvas.drawBitmap(errorBitmap, point.x - bitmapHalfSize,
                            point.y - bitmapHalfSize, paint);
                } else {
                    canvas.drawBitmap(normalBitmap,
                            point.x - bitmapHalfSize, point.y - bitmapHalfSize, paint);
                }
            }
        }
        // Segments join consecutive selected points, each drawn by drawLine at lineAlpha. The
        // paint's alpha is put back afterwards.
        if (selectedPoints.size() > 0) {
            int alpha = paint.getAlpha();
            paint.setAlpha(lineAlpha);
            Point2 tp = selectedPoints.get(0);
            for (int i = 1; i < selectedPoints.size(); i++) {
                Point2 p = selectedPoints.get(i);
                drawLine(canvas, tp, p);
                tp = p;
            }
            // 指引线
            if (drawToTouch) {
                // A temporary point with normal state. drawLine styles the guide line by its
                // start, the last selected point, so the guide line turns to error style with it.
                Point2 p = new Point2((int) touchX, (int) touchY);
                drawLine(canvas, tp, p);
            }
            paint.setAlpha(alpha);
            lineAlpha = paint.getAlpha();
        }
    }

    /**
     * Rotates the canvas about a to the angle a→b, stretches the line bitmap horizontally to the
     * a–b distance, and centres its height on a. The start point's state picks the bitmap.
     * Example: a=(100,100), b=(200,100) gives angle 0 and distance 100, so a 20px-wide bitmap is
     * scaled 5x along x.
     */
    private void drawLine(Canvas canvas, Point2 a, Point2 b) {
        float distance = (float) GeometryUtils.distanceBetween(a.x, a.y, b.x, b.y);
        float angle = getAngle(a, b);
        canvas.rotate(angle, a.x, a.y);
        if (a.state == Point2.STATE_ERROR) { // 错误
            matrix.setScale(distance / errorLineBitmap.getWidth(), 1);
            matrix.postTranslate(a.x, a.y - errorLineBitmap.getHeight() / 2.0f);
            canvas.drawBitmap(errorLineBitmap, matrix, paint);
        } else { //正常
            matrix.setScale(distance / lineBitmap.getWidth(), 1);
            matrix.postTranslate(a.x, a.y - lineBitmap.getHeight() / 2.0f);
            canvas.drawBitmap(lineBitmap, matrix, paint);
        }
        // Undoes the rotation so the following segments and dots are drawn unrotated.
        canvas.rotate(-angle, a.x, a.y);

    }

    /**
     * Returns 0 for a dot not yet selected, which the caller adds. Returns 2 for an already
     * selected dot other than the last one when more than two are selected, which the caller
     * treats as being between dots. Returns 1 for any other repeat, which the caller ignores.
     */
    private synchronized int checkPointState(Point2 pos) {
        int state = 0;
        if (selectedPoints.contains(pos)) {
            // 点重复
            state = 1;
            // 重复点
            if (selectedPoints.size() > 2) {
                // 待检测点不是最后一个选中的点
                if (selectedPoints.get(selectedPoints.size() - 1).index
                        != pos.index) {
                    state = 2;
                }
            }
        }
        return state;
    }

    /**
     * Returns an angle in degrees, atan(a/b), e.g. a=b gives 45. getAngle handles equal
     * coordinates before calling, so b is not zero there.
     */
    private float computeDistance(float a, float b) {
        return (float) Math.toDegrees(Math.atan(a / b));
    }

    /**
     * 获取已设置的密码
     */
    private String getStoredPassword() {
        return ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword;
    }

    private synchronized void addPoint(Point2 pos) {
        selectedPoints.add(pos);
    }

    /**
     * Resets every selected point to STATE_NORMAL before emptying the list, so the grid redraws as
     * normal. It is reached from the UI thread and from the Timer thread.
     */
    private synchronized void clearSelection() {
        Iterator<Point2> iterator = selectedPoints.iterator();
        while (iterator.hasNext()) {
            Point2 point = iterator.next();
            point.state = Point2.STATE_NORMAL;
        }
        selectedPoints.clear();
        enableTouch();
    }

    /**
     * Centres a square of side min(width, height) and places dots at its quarter... corners, edges
     * and centre. The corner and edge dots sit 2.5v in from the square's sides, where v is half of
     * one sixth of the side. Example: a 600x900 view gives yoffset 150, v 50 and margin 75, so
     * cells[0][0]=(125,275), cells[1][1]=(300,450) and cells[2][2]=(475,625).
     */
    private void layoutPoints() {
        float xoffset = 0;
        float yoffset = 0;
        viewWidth = getWidth();
        viewHeight = getHeight();
        // The longer axis is trimmed equally on both sides, so the grid stays square and centred.
        if (viewWidth > viewHeight) {
            xoffset = (viewWidth - viewHeight) / 2;
            viewWidth = viewHeight;
        } else {
            yoffset = (viewHeight - viewWidth) / 2;
            viewHeight = viewWidth;
        }
        normalBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.locus_round_original);
        selectedBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.locus_round_click);
        errorBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.locus_round_click);
        lineBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.locus_line);
        errorLineBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.locus_line);
        float width = viewWidth > viewHeight ? viewHeight : viewWidth;
        width = width / 12 * 2;
        float v = width / 2;
        // When the dot bitmap is wider than one sixth of the side, all five bitmaps get the same
        // uniform scale and v becomes half the scaled dot width. Otherwise v stays at width/2.
        if (normalBitmap.getWidth() > width) {
            float s = 1.0f * width / normalBitmap.getWidth();
            // 要改变图标大小哦
            normalBitmap = BitmapUtils.scaleBitmapUniform(normalBitmap, s);
            selectedBitmap = BitmapUtils.scaleBitmapUniform(selectedBitmap, s);
            errorBitmap = BitmapUtils.scaleBitmapUniform(errorBitmap, s);
            lineBitmap = BitmapUtils.scaleBitmapUniform(lineBitmap, s);
            errorLineBitmap = BitmapUtils.scaleBitmapUniform(errorLineBitmap, s);
            v = normalBitmap.getWidth() / 2;
        }
        float margin = 3.0f * v / 2;
        cells[0][0] = new Point2(xoffset + margin + v, yoffset + margin + v);
        cells[0][1] = new Point2(viewWidth / 2 + xoffset, yoffset + margin + v);
        cells[0][2] = new Point2(viewWidth + xoffset - margin - v, yoffset
                + margin + v);
        cells[1][0] = new Point2(xoffset + margin + v, viewHeight / 2 + yoffset);
        cells[1][1] = new Point2(viewWidth / 2 + xoffset, viewHeight / 2
                + yoffset);
        cells[1][2] = new Point2(viewWidth + xoffset - margin - v, viewHeight / 2
                + yoffset);
        cells[2][0] = new Point2(xoffset + margin + v, viewHeight + yoffset
                - margin - v);
        cells[2][1] = new Point2(viewWidth / 2 + xoffset, viewHeight + yoffset
                - margin - v);
        cells[2][2] = new Point2(xoffset + viewWidth - margin - v, yoffset
                + viewHeight - margin - v);
        // Numbers the dots row by row from 0 to 8, which indexToPosition reverses.
        int index = 0;
        for (Point2[] ps : cells) {
            for (Point2 p : ps) {
                p.index = index;
                index++;
            }
        }
        bitmapHalfSize = normalBitmap.getHeight() / 2;
        // Nothing shown resets this flag, so the grid keeps the size it had at the first draw.
        layoutDone = true;
    }

    /**
     * 长时间显示错误界面
     */
    public void showErrorAndClearDefault() {
        showErrorAndClear(clearDelay);
    }

    // 序号到二维数组
    public int[] indexToPosition(int index) {
        // Row-major inverse of the layout numbering, e.g. 5 gives {1, 2}.
        return new int[]{index / 3, index % 3};
    }

    /**
     * 手势密码界面最低字符长度
     */
    public int getPasswordMinLength() {
        return minPasswordLength;
    }

    public void enableTouch() {
        touchEnabled = true;
    }

    public void disableTouch() {
        touchEnabled = false;
    }

    public void setPassword(String password) {
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(password);
    }

    /**
     * Only marks the points as errors. Clearing is left to a separate scheduleClear call.
     */
    public synchronized void markAllError() {
        Iterator<Point2> iterator = selectedPoints.iterator();
        while (iterator.hasNext()) {
            Point2 next = iterator.next();
            next.state = Point2.STATE_ERROR;
        }
    }

    /**
     * 设置最长显示错误界面时间
     */
    public void showErrorAndClear(long l) {
        // Marks under the same lock as the selection methods, then schedules the clear after l
        // milliseconds.
        synchronized (this) {
            Iterator<Point2> iterator = selectedPoints.iterator();
            while (iterator.hasNext()) {
                Point2 next = iterator.next();
                next.state = Point2.STATE_ERROR;
            }
        }
        scheduleClear(l);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // getWidth and getHeight are only meaningful once the view is laid out, so the grid is
        // built lazily on the first draw.
        if (!layoutDone) {
            layoutPoints();
        }
        drawPattern(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed while touch is disabled.
        if (!touchEnabled) {
            return false;
        }

        drawToTouch = false;
        float x = event.getX();
        float y = event.getY();
        Point2 p = null;
        boolean finish = false;

        switch (event.getAction()) {
            // A new press cancels any pending clear and wipes the old pattern. touchDown is set
            // only when the press lands on a dot.
            case MotionEvent.ACTION_DOWN:
                if (null != clearTask) {
                    clearTask.cancel();
                    clearTask = null;
                }
                clearSelection();
                p = findPointAt(x, y);
                if (p != null) {
                    touchDown = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchDown) {
                    p = findPointAt(x, y);
                    if (p == null) {
                        drawToTouch = true;
                        touchX = x;
                        touchY = y;
                    }
                }
                break;
            // A release always ends the gesture, even if it lands away from every dot.
            case MotionEvent.ACTION_UP:
                p = findPointAt(x, y);
                finish = true;
                touchDown = false;
                break;
        }

        // On ACTION_DOWN and ACTION_MOVE, a hit dot with state 0 is selected. State 2 shows the
        // guide line instead.
        if (!finish && touchDown && p != null) {
            int state = checkPointState(p);
            if (state == 2) {
                drawToTouch = true;
                touchX = x;
                touchY = y;
            } else if (state == 0) {
                p.state = Point2.STATE_SELECTED;
                addPoint(p);
            }
        }

        // With minPasswordLength 4: one dot is cleared silently, and two or three dots flash as
        // errors and report "-1". Four or more dots disable touch and report the code, and touch
        // then stays off until enableTouch or a clear runs. Zero dots report nothing.
        if (finish) {
            if (selectedPoints.size() == 1) {
                clearSelection();
            } else if (selectedPoints.size() < minPasswordLength && selectedPoints.size() > 0) {
                // 密码太短
                markAllError();
                clearAfterDefaultDelay();
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete("-1");
                }
            } else if (onCompleteListener != null && selectedPoints.size() >= minPasswordLength) {
                disableTouch();
                String pc = getPasswordCode();
                onCompleteListener.onComplete(pc);
            }
        }
        // postInvalidate requests the redraw that reflects the new selection and states.
        postInvalidate();
        return true;
    }

    public boolean isPasswordEmpty() {
        return TextUtils.isEmpty(getStoredPassword());
    }

    public void clearAfterDefaultDelay() {
        scheduleClear(clearDelay);
    }

    /**
     * 计算角度
     */
    public float getAngle(Point2 a, Point2 b) {
        // Gives the direction a→b in degrees from 0 up to 360, measured clockwise on screen since
        // y grows downward, so 90 points straight down. Example: a=(0,0), b=(-10,10) falls in the
        // second branch, 90 + 45 = 135. Identical points give 0.
        float x = a.x;
        float y = a.y;
        float r = 0;
        if (b.x == x) {
            if (b.y > y) {
                r = 90;
            } else if (b.y < y) {
                r = 270;
            }
        } else if (b.y == y) {
            if (b.x > x) {
                r = 0;
            } else if (b.x < x) {
                r = 180;
            }
        } else {
            if (b.x > x && b.y > y) { //1
                r += computeDistance(Math.abs(b.y - y),
                        Math.abs(b.x - x));
            } else if (b.x < x && b.y > y) {//2
                r = 90;
                r += computeDistance(Math.abs(b.x - x),
                        Math.abs(b.y - y));
            } else if (b.x < x && b.y < y) {//3
                r = 270;
                r -= computeDistance(Math.abs(b.x - x),
                        Math.abs(b.y - y));
            } else if (b.x > x && b.y < y) { //4
                r = 360;
                r -= computeDistance(Math.abs(b.y - y),
                        Math.abs(b.x - x));
            }
        }
        return r;
    }

    /**
     * Empty or null input never matches. Otherwise the input must equal the stored string exactly.
     */
    public boolean checkPassword(String givenPassword) {
        // 密码匹配
        return !TextUtils.isEmpty(givenPassword)
                && givenPassword.equals(getStoredPassword());
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    public void setPasswordMinLength(int nLenth) {
        minPasswordLength = nLenth;
    }

    /**
     * A delay above 1ms cancels the previous task, redraws the lines at alpha 130 and clears later
     * on the Timer thread. A delay of 0 or 1 clears at once on the caller's thread.
     */
    public void scheduleClear(long l) {
        if (l > 1) {
            if (null != clearTask) {
                clearTask.cancel();
            }
            lineAlpha = 130;
            postInvalidate();
            clearTask = new TimerTask() {
                @Override
                public void run() {
                    // postInvalidate is used because this runs off the UI thread.
                    LocusPassWordView.clearSelectionFromTimer(LocusPassWordView.this);
                    postInvalidate();
                }
            };
            timer.schedule(clearTask, l);
        } else {
            clearSelection();
            postInvalidate();
        }
    }

    /**
     * 矩阵点
     *
     */
    public static class Point2 {
        /**
         * Integer state codes compared by value with == throughout. A point holds its centre in
         * pixels, its state and its row-major index.
         */
        public static int STATE_SELECTED = 1; // 选中
        public static int STATE_ERROR = 2;//错误
        public static int STATE_NORMAL = 0;//正常
        public float x;
        public float y;
        public int state = 0;
        public int index = 0;

        public Point2() {
        }

        public Point2(float x, float y) {
            this();
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Receives the comma-joined index code, or "-1" for a pattern shorter than the minimum.
     */
    public interface OnCompleteListener {
        void onComplete(String mPassword);
    }
}
