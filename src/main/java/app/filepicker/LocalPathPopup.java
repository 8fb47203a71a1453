/*
 * Popup window that lists storage locations in a ListView backed by a shared LinkedList of
 * PathItem entries. Each constructor calls onTargetClick, which finds the list in the given view
 * and attaches a PathAdapter. The adapter reads the outer items field directly, so edits by
 * loadItems, addItem and the remove methods show up after notifyDataSetChanged. loadItems prepends
 * the root, the book or cover directory, and a user-chosen directory read from SPHelper; coverMode
 * decides which preference key and directory are used. Item clicks reach the caller through
 * OnPathClickListener once setOnPathClickListener has been called.
 */
package app.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import app.util2.StorageUtil;

import zalverel.guide.BasePopupWindow;

import java.io.File;
import java.util.LinkedList;

public class LocalPathPopup extends BasePopupWindow {

    public ListView listView;
    /**
     * When true, the popup lists cover-image locations (the cover directory and the image path
     * preference) instead of book locations.
     */
    public boolean coverMode;
    public OnPathClickListener clickListener;
    public PathAdapter adapter;
    /**
     * Kept non-negative by setScrollOffset.
     */
    public int scrollOffset;
    public Context context;
    /**
     * Shared with PathAdapter. It is null when the popup is built through the width/height
     * constructors, until loadItems or addItem creates it.
     */
    public LinkedList<PathItem> items;

    /**
     * items is assigned before onTargetClick so the adapter sees the passed list from the start;
     * the list is used as given.
     */
    public LocalPathPopup(View view, LinkedList<PathItem> content, Context context, boolean coverMode) {
        super(view);
        this.context = context;
        items = content;
        this.coverMode = coverMode;
        this.onTargetClick(view);
    }

    @Override
    public void onPrepare() {
    }

    /**
     * Each add goes to index 0, so the head ends in this order: root, then the library or cover
     * directory, then the saved path if present, then whatever items already held. For example, an
     * empty list with a valid saved path ends as [root, library, my path]. Calling this twice adds
     * the entries again.
     */
    public void loadItems() {

        if (items == null) {
            items = new LinkedList<PathItem>();
        }
        // 我的目录
        String myPath = "";
        if (coverMode) {
            myPath = SPHelper.getInstance().getString("localSettingImagePath", "");
        } else {
            myPath = SPHelper.getInstance().getString("localSettingPath", "");
        }
        File mPath = new File(myPath);
        // A blank or no-longer-existing saved path is left out and its preference is reset to
        // empty, so it is not offered again.
        if (!"".equals(myPath) && mPath.exists()) {
            PathItem mPathItem = new PathItem();
            mPathItem.isSdCard = true;
            mPathItem.title = APP.getResources().getString(R.string.file_my_path);
            mPathItem.type = 0;
            mPathItem.path = myPath;
            items.add(0, mPathItem);
        } else {
            if (coverMode) {
                SPHelper.getInstance().setString("localSettingImagePath", "");
            } else {
                SPHelper.getInstance().setString("localSettingPath", "");
            }
        }
        // The root entry is built here but inserted last, so it ends up at the head of the list.
        PathItem pathItemRoot = new PathItem();
        pathItemRoot.isSdCard = true;
        pathItemRoot.title = APP.getString(R.string.storege_card_none);
        pathItemRoot.type = 0;
        pathItemRoot.path = StorageUtil.getRootPath();
        // 我的书架 / 我的封面
        PathItem pathItem = new PathItem();
        pathItem.type = 0;
        pathItem.isSdCard = true;
        if (coverMode) {
            pathItem.title = APP.getResources().getString(R.string.file_my_cover);
        } else {
            pathItem.title = APP.getResources().getString(R.string.file_my_library);
        }
        if (coverMode) {
            pathItem.path = PATH.getCoverDir();
        } else {
            pathItem.path = PATH.getBookDir();
        }
        items.add(0, pathItem);
        items.add(0, pathItemRoot);
        setBackgroundDrawable(new BitmapDrawable());
    }

    public void addItem(PathItem item, boolean first) {
        if (items == null) {
            items = new LinkedList<PathItem>();
        }
        if (first) {
            items.addFirst(item);
        } else {
            items.addLast(item);
        }
    }

    /**
     * Needs listView, which onTargetClick sets in every constructor. The clicked position is
     * mapped through the adapter to the current items list.
     */
    public void setOnPathClickListener(OnPathClickListener listener) {
        clickListener = listener;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PathItem item = (PathItem) adapter.getItem(position);
                clickListener.onPathClick(item);
            }
        });
    }

    @Override
    public void handleTouch(View v, MotionEvent event) {

    }

    /**
     * Negative offsets are stored as their magnitude; for example, -40 becomes 40.
     */
    public void setScrollOffset(int offset) {
        scrollOffset = Math.abs(offset);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 指定移除某一项，则刷新时显示在原位置上
     */
    public void removeItemByPath(String path) {
        // The first visible position is captured before removal so that setSelection can restore
        // the scroll position after the list shrinks.
        int itemPos = listView.getFirstVisiblePosition();
        if (items == null)
            return;
        // Only the first item with a matching path is removed. Leaving the loop right after remove
        // avoids iterating further over the modified LinkedList, which would throw
        // ConcurrentModificationException.
        for (PathItem item : items) {
            if (item.path.equals(path)) {
                items.remove(item);
                break;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.setSelection(itemPos);
        }
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns 0 when items is null; otherwise returns the type of the tail entry.
     */
    public int getLastItemType() {
        if (items == null)
            return 0;
        return items.get(items.size() - 1).type;
    }

    /**
     * 移除指定项，刷新后保持原来的滚动位置
     */
    public void removeItem(PathItem item) {
        int itemPos = listView.getFirstVisiblePosition();
        if (items == null)
            return;
        // Removal goes by equals, which PathItem does not override, so only the same instance
        // matches.
        if (items.contains(item)) {
            items.remove(item);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.setSelection(itemPos);
        }
    }

    /**
     * Returns null when items is null; on an existing empty list, LinkedList.getFirst throws
     * NoSuchElementException.
     */
    public PathItem getFirstItem() {
        if (items == null)
            return null;
        return items.getFirst();
    }

    public interface OnPathClickListener {
        public void onPathClick(PathItem pathItem);
    }

    public class PathAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PathViewHolder holder = null;
            PathItem pathItem = items.get(position);
            View pathItemLayout = convertView;

            // A new row is inflated only when no recycled view is given. Recycled rows get their
            // holder back from the tag set at the end of this method.
            if (pathItemLayout == null) {
                holder = new PathViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                pathItemLayout = inflater.inflate(R.layout.file_path_item, null);
                holder.icon = (ImageView) pathItemLayout.findViewById(R.id.path_item_img);
                holder.label = (TextView) pathItemLayout.findViewById(R.id.path_item_text);
            } else {
                holder = (PathViewHolder) pathItemLayout.getTag();
            }

            holder.label.setText(pathItem.title);
            // Left padding indents each row by the icon width: SD-card rows by one icon width,
            // folder rows by two (the shift doubles it). For example, a 30-pixel icon gives 30 or
            // 60.
            if (pathItem.isSdCard) {
                holder.icon.setBackgroundResource(R.drawable.local_sd);
                pathItemLayout.setPadding(holder.icon.getBackground().getIntrinsicWidth(), 10, 10, 20);
            } else {
                holder.icon.setBackgroundResource(R.drawable.file_type_folder_little);
                pathItemLayout.setPadding(holder.icon.getBackground().getIntrinsicWidth() << 1, 10, 10, 20);
            }
            pathItemLayout.setTag(holder);
            return pathItemLayout;
        }

    }

    public static class PathItem {
        public String title;
        public String path;
        public boolean isSdCard;
        /**
         * Every entry added by loadItems uses 0; getLastItemType reads this field.
         */
        public int type;// 单元类型
    }

    public class PathViewHolder {
        public TextView label;
        public ImageView icon;
    }

    /**
     * Leaves items null, so the adapter reports zero rows until items are supplied.
     */
    public LocalPathPopup(View view, int widthSpec, int heightSpec) {
        super(view, widthSpec, heightSpec);
        this.context = view.getContext();
        this.onTargetClick(view);
    }

    public LocalPathPopup(View view, int widthSpec, int heightSpec, boolean isLandscape) {
        super(view, widthSpec, heightSpec, isLandscape);
        this.context = view.getContext();
        this.onTargetClick(view);
    }

    /**
     * Runs from every constructor and binds listView to a fresh PathAdapter. The zero-colour cache
     * hint and selector make the row backgrounds and the pressed highlight transparent.
     */
    @Override
    public void onTargetClick(View view) {
        this.setAnimationStyle(android.R.anim.fade_in);
        this.setBackgroundDrawable(new BitmapDrawable());
        listView = (ListView) view.findViewById(R.id.file_local_path_list_id);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSmoothScrollbarEnabled(true);
        listView.setFastScrollEnabled(true);
        listView.setCacheColorHint(0);
        listView.setSelector(new ColorDrawable(0));
        adapter = new PathAdapter();
        listView.setAdapter(adapter);
    }

}
