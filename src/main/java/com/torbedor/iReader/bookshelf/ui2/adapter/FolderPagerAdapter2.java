/*
 * Supplies one ViewPager page per folder name, where each page is a folder grid view that is
 * inflated once per position and kept in pageCache for reuse. instantiateItem either inflates or
 * resets the cached grid, then binds it to the folder at that position with a new
 * FolderBookAdapter over the books BookshelfDataManager returns for that folder. getItemPosition
 * always reports POSITION_NONE, so a data-set change makes the pager rebuild every page through
 * this reuse path.
 */
package com.torbedor.iReader.bookshelf.ui2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.PagerAdapter;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.BookshelfDataManager;
import com.torbedor.iReader.bookshelf.ui2.ViewGridFolder;

import java.util.ArrayList;

/**
 * 书架文件夹分页适配器
 */
public class FolderPagerAdapter2 extends PagerAdapter {

    private LayoutInflater               inflater;
    /**
     * Keyed by page position; entries survive destroyItem and are dropped only when setFolders
     * clears the map.
     */
    private ArrayMap<Integer,ViewGridFolder>    pageCache;
    private Context                      context;
    private ArrayList<String>            folders;

    public FolderPagerAdapter2(Context context, ArrayList<String> folders) {
        this.context = context;
        this.folders = folders;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pageCache = new ArrayMap<>();
    }

    /**
     * Clearing the cache keeps grids built for the old list's positions from being reused for
     * different folders; this method does not notify the pager itself.
     */
    public void setFolders(ArrayList<String> folders) {
        this.folders = folders;
        pageCache.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Only detaches the view; it stays in pageCache so the next instantiateItem for this
        // position reuses it.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return folders == null ? 0 : folders.size();
    }

    @Override
    @SuppressLint("InflateParams")
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGridFolder gridView;
        // First request for a position inflates a fresh grid, and later requests reuse the cached
        // one after reset() clears its previous state.
        if (!pageCache.containsKey(position)) {
            //创建文件夹视图
            gridView = (ViewGridFolder) inflater.inflate(R.layout.grid_view_folder_new, null);
            pageCache.put(position, gridView);
        } else {
            //从缓存中获取一个view
            gridView = pageCache.get(position);
            gridView.reset();
        }
        // The view id becomes the page position, so page 2's grid has id 2.
        gridView.setId(position);
        String folderName = folders.get(position);
        gridView.setFolderName(folderName);
        // A new adapter is built on every instantiation, so a reused grid shows the folder's
        // current book list instead of the one from its last binding.
        gridView.setAdapter(new FolderBookAdapter(APP.getAppContext(), BookshelfDataManager.getInstance().getFolderBooks(folderName)));
        container.addView(gridView);
        return gridView;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as gone, so notifyDataSetChanged destroys and
        // re-instantiates them all.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the grid view itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Pages carry no titles.
        return "";
    }

}
