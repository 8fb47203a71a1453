package com.torbedor.iReader.module.idriver.ad;

import android.graphics.Bitmap;

/**
 * What a video ad leaves on a page bitmap while the page turns: the current frame, its rect
 * (left/top point and right/bottom point), the corner radii and the play button.
 */
public class VideoDrawingCacheEntity {

    private final float leftX;
    private final float leftY;
    private final float rightX;
    private final float rightY;
    private final float leftTopCorner;
    private final float rightTopCorner;
    private final float leftBottomCorner;
    private final float rightBottomCorner;
    private final Bitmap videoBitmap;
    private final Bitmap playBtnBitmap;
    private final boolean drawDefaultRect;

    /**
     * corners are the radii of the left-top, right-top, left-bottom and right-bottom corners;
     * drawDefaultRect fills the rect black while there is no frame yet.
     */
    public VideoDrawingCacheEntity(float leftX, float leftY, float rightX, float rightY, float[] corners,
                                   Bitmap videoBitmap, Bitmap playBtnBitmap, boolean drawDefaultRect) {
        this.leftX = leftX;
        this.leftY = leftY;
        this.rightX = rightX;
        this.rightY = rightY;
        this.leftTopCorner = corners[0];
        this.rightTopCorner = corners[1];
        this.leftBottomCorner = corners[2];
        this.rightBottomCorner = corners[3];
        this.videoBitmap = videoBitmap;
        this.playBtnBitmap = playBtnBitmap;
        this.drawDefaultRect = drawDefaultRect;
    }

    public float getLeftX() {
        return leftX;
    }

    public float getLeftY() {
        return leftY;
    }

    public float getRightX() {
        return rightX;
    }

    public float getRightY() {
        return rightY;
    }

    public float getLeftTopCorner() {
        return leftTopCorner;
    }

    public float getRightTopCorner() {
        return rightTopCorner;
    }

    public float getLeftBottomCorner() {
        return leftBottomCorner;
    }

    public float getRightBottomCorner() {
        return rightBottomCorner;
    }

    public Bitmap getVideoBitmap() {
        return videoBitmap;
    }

    public Bitmap getPlayBtnBitmap() {
        return playBtnBitmap;
    }

    public boolean isDrawDefaultRect() {
        return drawDefaultRect;
    }
}
