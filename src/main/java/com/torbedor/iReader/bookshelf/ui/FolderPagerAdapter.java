/*
 * Pager adapter that shows one folder grid page per name in items, filling each page from
 * BookshelfSyncManager's items for that folder name. Page views are cached by position and reused
 * after reset, and updateItems drops the cache along with the old list. Because getItemPosition
 * returns POSITION_NONE, every notifyDataSetChanged makes the pager destroy and re-instantiate all
 * pages, rebinding them to the current names.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

import com.torbedor.iReader.bookshelf.ui2.ViewGridFolder;
import zalverel.bookshelf.FolderGridAdapter;
import app.bookshelf.links.BookshelfSyncManager;

import java.util.ArrayList;

public class FolderPagerAdapter extends PagerAdapter {

    public Context context;
    public ArrayList<String> items;
    public LayoutInflater inflater;
    /**
     * Keyed by page position, not by folder name; destroyItem leaves entries in place, so a
     * detached page is reused when its position comes back.
     */
    public ArrayMap<Integer, ViewGridFolder> folderCache;

    public FolderPagerAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        folderCache = new ArrayMap<>();
    }

    public void updateItems(ArrayList<String> items) {
        this.items = items;
        // Positions may now map to different names, so cached views are dropped rather than reused
        // with stale content.
        folderCache.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
         // Only detaches the view; it stays in folderCache for the next instantiateItem at this
         // position.
         container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    @SuppressLint("InflateParams")
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGridFolder folder;
        if (folderCache.containsKey(position)) {
            folder = folderCache.get(position);
            // A cached view is reset before it is rebound to a possibly different folder name.
            folder.reset();
        } else {
            // Inflated with no parent because the view is attached by addView below.
            folder = (ViewGridFolder) inflater.inflate(R.layout.grid_view_folder, null);

            folderCache.put(position, folder);
        }
        folder.setId(position);
        String folderName = items.get(position);
        folder.setmClassName(folderName);
        // A new grid adapter is built on every instantiation, even for a cached view, so the grid
        // shows the folder's items as they are at that moment.
        FolderGridAdapter adapter = new FolderGridAdapter(APP.getAppContext(),BookshelfSyncManager.getInstance().getFolderItems(folderName));
        folder.setAdapter(adapter);
        container.addView(folder);
        return folder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
