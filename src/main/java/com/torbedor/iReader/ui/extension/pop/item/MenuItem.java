package com.torbedor.iReader.ui.extension.pop.item;

import android.view.View;

/**
 * An item of the reader's menus: its label, icon, id and visibility.
 */
public class MenuItem {

    public String mName;
    public int mImageId;
    public int mId;
    /**
     * View.VISIBLE, INVISIBLE or GONE.
     */
    public int mVISIBLE = View.VISIBLE;

    public MenuItem(String name, int imageId, int id) {
        mName = name;
        mImageId = imageId;
        mId = id;
    }
}
