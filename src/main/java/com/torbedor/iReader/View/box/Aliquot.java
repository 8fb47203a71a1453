package com.torbedor.iReader.View.box;

import android.view.Gravity;

/**
 * One button of a row of equal buttons (Line_Aliquots) or a step button of a Line_SeekBar: its
 * id, text, images, colours and, for steps, the value it adds.
 */
public class Aliquot {

    public int mAliquotId;
    public String mContent;
    /**
     * Added to the value by a step button; negative steps down.
     */
    public int mAliquotValue;
    public int mBackgroundId;
    public int mSrcLeftDrawableId;
    public int mSrcRightDrawableId;
    /**
     * Side of the text the image goes to; other gravities put it behind the text.
     */
    public int mGravity = Gravity.RIGHT;
    /**
     * -1 keeps the layout's size.
     */
    public int mTextSize = -1;
    /**
     * 0 keeps the layout's colour.
     */
    public int mAliquotColor;
    public int mTextColor;
    public String mTipContent;
    public int mTipBackgroundId;

    public Aliquot(int backgroundId, int srcDrawableId, int aliquotId) {
        mBackgroundId = backgroundId;
        mSrcRightDrawableId = srcDrawableId;
        mAliquotId = aliquotId;
    }

    public Aliquot(String content, int backgroundId, int aliquotId, int textSize, int color) {
        mContent = content;
        mBackgroundId = backgroundId;
        mAliquotId = aliquotId;
        mTextSize = textSize;
        mAliquotColor = color;
    }

    public Aliquot(String content, int backgroundId, int aliquotId) {
        mContent = content;
        mBackgroundId = backgroundId;
        mAliquotId = aliquotId;
    }
}
