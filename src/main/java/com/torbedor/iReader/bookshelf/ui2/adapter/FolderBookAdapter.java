package com.torbedor.iReader.bookshelf.ui2.adapter;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import app.reader.model.BookHolder;
import zalverel.bookshelf.FolderGridAdapter;

/**
 * The books of one folder in the folder pager's grid.
 */
public class FolderBookAdapter extends FolderGridAdapter {

    public FolderBookAdapter(Context context, CopyOnWriteArrayList<BookHolder> books) {
        super(context, books);
    }
}
