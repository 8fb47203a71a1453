package com.torbedor.iReader.bookshelf.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.AbsViewGridBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookImageView;

import app.reader.model.BookHolder;
import zalverel.cloudnav.BookBrowserLauncher;

/**
 * The grid of the books of one folder, a page of the folder pager.
 */
public class ViewGridFolder extends AbsViewGridBookShelf {

    private String mFolderName;

    {
        // a tap on a book of the folder opens it in the reader, as a tap on the shelf does
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookHolder book = ((BookImageView) view).getBookHolder(0);
                if (book != null) {
                    BookBrowserLauncher.openBook(DBAdapter.getInstance().queryBook(book.uniqueId), false);
                }
            }
        });
    }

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
