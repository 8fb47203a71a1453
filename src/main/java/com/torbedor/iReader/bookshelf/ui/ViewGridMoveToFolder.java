/*
 * A grid built on AbsViewGridBookShelf that reports the folder grid type and no header rows. It
 * counts every attached child as visible and uses BookImageView.topPadding as its row offset. It
 * clears the shared BookImageFolderView.selectedFolderPosition whenever its size changes.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewGridMoveToFolder extends AbsViewGridBookShelf {
    public ViewGridMoveToFolder(Context context) {
        super(context);
        init();
    }

    public ViewGridMoveToFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewGridMoveToFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
       super.dispatchDraw(canvas);
    }

    @Override
    public int getGridType() {
        return BookImageFolderView.FOLDER_TYPE;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ev.getAction();
        return super.dispatchTouchEvent(ev);

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The static selection is reset to -1 before the superclass handles the new size, so a
        // resize drops any selected folder index.
        BookImageFolderView.selectedFolderPosition = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public int getVisibleItemCount() {
        // The count comes straight from the attached children rather than from any scroll
        // position.
        return getChildCount();
    }

    @Override
    public int getRowOffset() {
        return BookImageView.topPadding;
    }

	@Override
	public int getHeaderCount() {
		return 0;
	}
}
