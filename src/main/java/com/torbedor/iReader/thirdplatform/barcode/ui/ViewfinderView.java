/*
 * Draws the scanning overlay: it dims everything outside the framing rectangle obtained from
 * CameraManager, outlines it, adds four corner brackets, and draws a horizontal gradient laser
 * band that bounces up and down inside it. The framing rectangle is cached and fetched again only
 * when it is null or CameraManager reports it dirty. Each onDraw moves laserPosition by scanSpeed,
 * so the band moves only as often as the view is redrawn. setDrawFlags switches the mask and laser
 * on or off and requests a redraw; with the mask off nothing at all is drawn.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

import app.qrscan.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation.
 *
 */
public final class ViewfinderView extends View {

    public static final long ANIMATION_DELAY = 30L;

    /**
     * Static, so it is shared by all instances and rewritten by each constructor call.
     */
    public static float density;
    public final int laserColor;
    public final int frameColor;
    public int laserCenterColor;
    public int laserEdgeColor;
    public final int maskColor;
    public final static int[] gradientAlphas = {0, 128, 255, 128};
    
    public Paint paint;
    public int scannerIndex;
    public boolean resultVisible;
	public boolean maskVisible = true;
    public Rect framingRect;
    public RectF cornerRect;
    public int cornerThickness;//角厚度
    public int cornerLength;//角长度
    public int cornerRadius;//角半径
    public int strokeWidth;
    public int scanSpeed; //扫描移动像素
    public LinearGradient laserGradient;
    public boolean laserVisible = true;
	/**
	 * Offset in pixels of the laser band's centre below framingRect.top.
	 */
	public int laserPosition = 1;
	public boolean laserMovingDown = true;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = getResources();

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint();

        density = resources.getDisplayMetrics().density;
        scannerIndex = 0;
        cornerLength = Util.dipToPixel(getContext(),13.33f);
        cornerThickness =  Util.dipToPixel(getContext(),3);
        cornerRadius = Util.dipToPixel(getContext(),2);
        strokeWidth = Util.dipToPixel(getContext(),1);
        maskColor = resources.getColor(R.color.barcode_viewfinder_mask_color_a6);
        laserColor = resources.getColor(R.color.color_fffcfcfc);
        frameColor = resources.getColor(R.color.color_d9fcfcfc);
        laserCenterColor = resources.getColor(R.color.color_FF60a6f8);
        // With no alpha bits set, this colour is fully transparent, so the laser gradient fades
        // out toward both ends.
        laserEdgeColor = 0x60a6f8;
        cornerRect = new RectF();
        paint.setStrokeWidth(strokeWidth);
        // Truncated to whole pixels; at density 2.0 the laser moves 8 px per frame.
        scanSpeed = (int) (density * 4);
    }

    public void setDrawFlags(boolean maskVisible, boolean laserVisible) {
    	this.maskVisible = maskVisible;
        this.laserVisible = laserVisible;
        invalidate();
	}
    @Override
    public void onDraw(Canvas canvas) {
    	// The mask flag gates the whole drawing, so hiding the mask also hides the frame, the
    	// corners and the laser.
    	if (!maskVisible) {
    		return;
    	}
        // Fetch the framing rect when it is missing or has been marked dirty
        if (framingRect == null || CameraManager.getInstance().isFramingRectDirty()) {
            framingRect = CameraManager.getInstance().getFramingRect();
        }

        // CameraManager may still have no rectangle, in which case nothing is drawn this frame.
        if (framingRect == null) {
            return;
        }

        // The paint is shared with the laser step, which leaves the gradient shader set; clearing
        // it here keeps the mask and frame in flat colours.
        paint.setShader(null);
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        // The four bands are the full-width top, the left and right strips between the frame's top
        // and bottom, and the full-width bottom.
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, paint);
        canvas.drawRect(framingRect.right, framingRect.top, width, framingRect.bottom, paint);
        canvas.drawRect(0, framingRect.bottom, width, height, paint);

        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(framingRect, paint);

        // /////////////////角边/////////////////////
        paint.setColor(laserColor);
        paint.setStyle(Paint.Style.FILL);
        // Each corner is a horizontal bar plus a vertical bar that overlap the outline by
        // strokeWidth. With cornerThickness 6 and strokeWidth 2, corThickness is 4, and the
        // top-left horizontal bar spans y from top-4 to top+2 and x from left-4 to
        // left+cornerLength-4.
        int corThickness = cornerThickness - strokeWidth;
        // 左上
        cornerRect.set(framingRect.left - corThickness, framingRect.top - cornerThickness + strokeWidth,
                framingRect.left + cornerLength - corThickness, framingRect.top + strokeWidth);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(framingRect.left - cornerThickness + strokeWidth, framingRect.top - corThickness,
                framingRect.left + strokeWidth, framingRect.top + cornerLength - corThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        // 右上
        cornerRect.set(framingRect.right - cornerLength + corThickness, framingRect.top - cornerThickness + strokeWidth,
                framingRect.right + corThickness, framingRect.top + strokeWidth);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(framingRect.right - strokeWidth, framingRect.top - corThickness,
                framingRect.right + cornerThickness - strokeWidth, framingRect.top + cornerLength - corThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        // 左下
        cornerRect.set(framingRect.left - corThickness, framingRect.bottom - strokeWidth,
                framingRect.left + cornerLength - corThickness, framingRect.bottom + cornerThickness - strokeWidth);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(framingRect.left - cornerThickness + strokeWidth, framingRect.bottom - cornerLength + corThickness,
                framingRect.left + strokeWidth, framingRect.bottom + corThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        // 右下
        cornerRect.set(framingRect.right - cornerLength + corThickness, framingRect.bottom - strokeWidth,
                framingRect.right + corThickness, framingRect.bottom + cornerThickness - strokeWidth);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        cornerRect.set(framingRect.right - strokeWidth, framingRect.bottom - cornerLength + corThickness,
                framingRect.right + cornerThickness - strokeWidth, framingRect.bottom + corThickness);
        canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
        // /////////////////角边end/////////////////////
        
        // 扫描点
        if (laserVisible) {
        	// The laser is inset by half a corner length on each side, so it stays between the
        	// brackets.
        	final int laserLength = cornerLength / 2;
            int laserLeft = framingRect.left + laserLength;
            int laserRight = framingRect.right - laserLength;
            int laserWidth = cornerThickness;
            // Draw the moving "laser scanner" line to show decoding is active
            if (laserGradient == null) {
            	// Built once and cached, so its stops stay at the x bounds of the first frame
            	// drawn: the colour fades from the edge colour to the centre colour over the outer
            	// 10% at each end.
            	laserGradient = new LinearGradient(laserLeft, 0, laserRight, 0, new int[] {laserEdgeColor, laserCenterColor, laserCenterColor, laserEdgeColor} , new float[]{0f, 0.1f, 0.9f, 1f} , Shader.TileMode.CLAMP);
            }
            paint.setColor(laserCenterColor);
            paint.setShader(laserGradient);
            
            // The band is cornerThickness tall, centred on laserPosition; integer halving drops a
            // pixel when that thickness is odd.
            int laserTop = framingRect.top + laserPosition - laserWidth / 2;
    		int laserBottom = framingRect.top + laserPosition + laserWidth / 2;
    		// The band is shifted rather than shrunk to stay inside the frame. Example: frame
    		// height 200, laserPosition 199 and a band 6 px tall give a bottom of top+202, so the
    		// band moves up 2 px to top+194..top+200.
    		if (laserBottom > framingRect.bottom) {
    			int scrollY = laserBottom - framingRect.bottom;
    			laserTop -= scrollY;
    			laserBottom -= scrollY;
    		}
    		if (laserTop < framingRect.top) {
    			int scrollY = framingRect.top - laserTop;
    			laserTop += scrollY;
    			laserBottom += scrollY;
    		}
    		canvas.drawRect(laserLeft, laserTop, laserRight, laserBottom, paint);

            // The position can overshoot either limit by up to one step before it turns. Example:
            // height 200 and step 8 run 1, 9, …, 193, 201; the band is clamped at 201, then the
            // direction flips. On the way up it passes 1 and reaches -7, where it flips back down.
            if (laserPosition >= (framingRect.bottom-framingRect.top) - 1) {
				laserMovingDown = false;
			}
            if (laserPosition <= -1) {
            	laserMovingDown = true;
            }
            if (laserMovingDown) {
				laserPosition += scanSpeed;
			}else
			{
				laserPosition -= scanSpeed;
			}
        }
    }

}
