package com.torbedor.iReader.bookshelf.ui2;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.bookshelf.ui.AbsViewGridBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookImageView;

/**
 * The grid of the books of one folder, a page of the folder pager.
 */
public class ViewGridFolder extends AbsViewGridBookShelf {

    private String mFolderName;

    public ViewGridFolder(Context context) {
        super(context);
    }

    public ViewGridFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGridFolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }

    public void setmClassName(String className) {
        setFolderName(className);
    }

    public String getFolderName() {
        return mFolderName;
    }

    /**
     * Back to the top with nothing picked, before the page shows another folder.
     */
    public void reset() {
        BookImageFolderView.selectedFolderPosition = -1;
        setSelection(0);
    }

    @Override
    public int getVisibleItemCount() {
        return getChildCount();
    }

    @Override
    public int getRowOffset() {
        return BookImageView.topPadding;
    }
}
