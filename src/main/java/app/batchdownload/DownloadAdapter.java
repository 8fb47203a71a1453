/*
 * Feeds a RecyclerView with downloaded items. Each item keeps its own check status (1 checked, 0
 * not), and that status drives multi-select editing. getItemViewType and onCreateViewHolder pick
 * an album binder or a cartoon holder from the item's runtime type. onBindViewHolder binds the row
 * and installs a listener that turns clicks, check changes and deletes into DownloadCallback
 * calls. After each check change the adapter rescans the items and reports both the count and
 * whether every item is checked.
 */
package app.batchdownload;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.cartoon.ParserPaints;

import zalverel.download.DownloadCallback;
import app.cartoon.stat.DownloadEvents;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadViewHolder> {
    /**
     * Also used as the fallback for any item that is neither VoiceAlbumInfo nor ParserPaints.
     */
    public static final int viewTypeAlbum = 1;// 正常的样式
    public static final int viewTypePaint = 2;
    public List<T> items;
    public Context context;
    public boolean editMode = false;
    public DownloadCallback callback;
    /**
     * Only selectAll sets this to a real count, and setEditMode and resetCheckedCount zero it;
     * getCheckedCount and dispatchCountChanged rescan the items instead of reading it.
     */
    public int checkedCount;

    public DownloadAdapter(Context context,  DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * On the first load, or when the current list is empty, the new list is stored as is.
     * Otherwise bAllSelected marks every new item checked. Without it, each new item copies the
     * status of the first old item that checkEquals it, so a refresh keeps the user's selection,
     * and unmatched items keep their own status. The list is stored by reference.
     */
    public void setItems(List<T> items, boolean bAllSelected) {

        if (this.items == null || this.items.isEmpty()) {
            this.items = items;
        } else {
            if (bAllSelected) {
                for (T dd : items) {
                    dd.setCheckStatus(1);
                }
            } else {
                // 维护选中状态
                for (T dd : items) {
                    for (T d : this.items) {
                        if (dd.checkEquals(d)) {
                            dd.setCheckStatus(d.getCheckedStatus());
                            break;
                        }
                    }
                }
            }
            this.items = items;
        }
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return viewTypeAlbum;
        } else if (items.get(position) instanceof ParserPaints){
            return viewTypePaint;
        } else {
            return viewTypeAlbum;
        }
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DownloadItemLayout view = new DownloadItemLayout(context);

        // Unknown view types fall back to the album binder, matching getItemViewType.
        switch (viewType) {
            case viewTypeAlbum:
                return new AlbumItemBinder(context, view);
            case viewTypePaint:
                return new CartoonDownloadHolder(context, view);

            default:
                return new AlbumItemBinder(context, view);
        }
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadData albumInfo = items.get(position);
        // The casts rely on getItemViewType mapping VoiceAlbumInfo to the album binder and
        // ParserPaints to the cartoon holder. Items of any other type get an album binder but are
        // neither bound nor given a listener.
        if (albumInfo instanceof VoiceAlbumInfo) {
             ((AlbumItemBinder)holder).bind(holder, (VoiceAlbumInfo)albumInfo, editMode);
            // A fresh listener is set on every bind and replaces the one the recycled holder held
            // before.
            holder.setItemListener(new DownloadViewHolder.ItemActionListener<VoiceAlbumInfo>() {
                @Override
                public void onDelete(VoiceAlbumInfo v) {
                    if (v == null) return;
                    if (callback  != null){
                        callback.onDeleteItem(v);
                    }
                }

                @Override
                public void onItemClick(VoiceAlbumInfo v) {
                    // In edit mode a click only reports the new count and all-checked state. The
                    // holder's own click handler is expected to flip the item's status first, as
                    // PaintViewHolder's handler does.
                    if (DownloadAdapter.isEditMode(DownloadAdapter.this)) {
                        DownloadAdapter.fireCountChanged(DownloadAdapter.this);
                        DownloadAdapter.fireAllChecked(DownloadAdapter.this);
                    } else {
                        // 打开专辑
                        if(v == null) return;
                        // Albums whose mAlbumType is blank return here, and those that do not
                        // parse as an int fall into the empty catch, so in both cases the click
                        // does nothing.
                        if (StringUtils.isBlank(v.mAlbumType))return;
                        try {

                            int type = Integer.parseInt(v.mAlbumType);
                            if (callback  != null){
                                callback.openItem(String.valueOf(v.mVoiceAlbumId), v.mAlbumName, type, false);
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onCheckChanged() {
                    DownloadAdapter.fireCountChanged(DownloadAdapter.this);
                    DownloadAdapter.fireAllChecked(DownloadAdapter.this);
                }
            });
        }else if (albumInfo instanceof ParserPaints){
            ((CartoonDownloadHolder)holder).bind(holder, (ParserPaints) albumInfo, editMode);
            holder.setItemListener(new DownloadViewHolder.ItemActionListener<ParserPaints>() {
                @Override
                public void onDelete(ParserPaints v) {
                    if (v == null) return;
                    if (callback  != null){
                        callback.onDeleteItem(v);
                    }

                    // The delete event is recorded even when callback is null, and only for
                    // cartoon rows.
                    DownloadEvents.clickDownloadedDelete();
                }

                @Override
                public void onItemClick(ParserPaints v) {
                    if (DownloadAdapter.isEditMode(DownloadAdapter.this)) {
                        DownloadAdapter.fireCountChanged(DownloadAdapter.this);
                        DownloadAdapter.fireAllChecked(DownloadAdapter.this);
                    } else {
                        if (v == null) return;
                        DownloadEvents.clickDownloadedBook(v.mCartoonId, v.mCartoonName);
                        if (callback  != null){
                            // Cartoons always open with a constant type code rather than one
                            // parsed from the item.
                            callback.openItem(v.mCartoonId,v.mCartoonName,28,false);
                        }
                    }
                }

                @Override
                public void onCheckChanged() {
                    DownloadAdapter.fireCountChanged(DownloadAdapter.this);
                    DownloadAdapter.fireAllChecked(DownloadAdapter.this);
                }
            });
        }

    }

    /**
     * Sets every item to 1 or 0 and rebuilds checkedCount. For example, 5 items with selected true
     * give 5, and false gives 0. The callback must be non-null. The views are not refreshed here,
     * so the caller must notify the change.
     */
    public void selectAll(boolean selected) {
        this.checkedCount = 0;
        if (items == null) return;

        for (T data : items) {
            data.setCheckStatus(selected ? 1 : 0);
            if (selected) {
                checkedCount += 1;
            }
        }

        callback.onCheckedCountChanged(checkedCount);
    }

    public void resetCheckedCount() {
        this.checkedCount = 0;
    }

    /**
     * Returns a new list, empty when items is null; only status 1 counts as checked.
     */
    public List<T> getCheckedItems() {
        List<T> checkedItems = new ArrayList<T>();
        if (items == null) return checkedItems;

        for (T t : items) {
            if (t.getCheckedStatus() != 1) continue;

            checkedItems.add(t);
        }

        return checkedItems;
    }

    /**
     * With no items the call returns before storing the flag. Leaving edit mode clears every check
     * and reports 0. notifyDataSetChanged then rebinds each row, so the holders pick up the new
     * editMode.
     */
    public void setEditMode(boolean editMode) {
        if (items == null) return;
        this.editMode = editMode;
        if (!editMode) {
            for (T data : items) {
                data.setCheckStatus(0);
            }
            this.checkedCount = 0;

            callback.onCheckedCountChanged(0);
        }

        notifyDataSetChanged();
    }

    public int getCheckedCount() {
        int count = 0;
        if (items == null) return count;

        for (T data : items) {
            if (data.getCheckedStatus() == 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * These static helpers take a raw DownloadAdapter so the anonymous listeners can reach the
     * private dispatch methods.
     */
    public static void fireCountChanged(DownloadAdapter adapter) {
        adapter.dispatchCountChanged();
    }

    public static void fireAllChecked(DownloadAdapter adapter) {
        adapter.dispatchAllChecked();
    }

    private void dispatchCountChanged() {
        if (callback != null) {
            callback.onCheckedCountChanged(getCheckedCount());
        }
    }

    /**
     * allChecked turns false at the first item with status 0, so an empty list reports true. A
     * status other than 0 or 1 counts as checked here but not in getCheckedCount.
     */
    private void dispatchAllChecked() {
        if (items == null) return;

        boolean allChecked = true;
        for (T data : items) {
            if (data.getCheckedStatus() == 0) {
                allChecked = false;
                break;
            }
        }

        if (callback != null) {
            callback.onAllCheckedChanged(allChecked);
        }
    }

    public static DownloadCallback getCallback(DownloadAdapter downloadAdapter) {
        return downloadAdapter.callback;
    }

    public static boolean isEditMode(DownloadAdapter downloadAdapter) {
        return downloadAdapter.editMode;
    }
}
