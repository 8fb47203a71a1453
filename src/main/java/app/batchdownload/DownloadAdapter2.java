/*
 * A RecyclerView adapter over downloaded items. Check marks live on the items as status 1
 * (checked) or 0, and the adapter reports counts and the all-checked flag to the
 * DownloadActionListener. Holders are created by view type but bound by the item's runtime class,
 * as ChapterBean or CartoonPaint. Each bind attaches a new listener that turns taps, checks and
 * deletes into listener calls. items stays null until replaceItems runs. replaceItems swaps the
 * list without notifying observers, so redraws depend on the caller.
 */
package app.batchdownload;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.voice.entity.ChapterBean;

import zalverel.download.DownloadActionListener;
import app.cartoon.stat.DownloadEvents;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter2<T extends DownloadData> extends RecyclerView.Adapter<DownloadViewHolder> {


    /**
     * Several methods (updateSelectAll, getCheckedItems, countChecked) iterate this list directly,
     * so they require it to be set first.
     */
    public List<T> items;
    public boolean selectMode = false;
    /**
     * Written only by setSelectMode, selectAll and resetCheckedCount; updateCheckedCount reports a
     * fresh countChecked() instead of this field.
     */
    public int checkedCount;
    public DownloadActionListener listener;
    public Context context;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_CARTOON = 2;

    public DownloadAdapter2(Context context, DownloadActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Static accessors used by the item listeners.
    public static List getItems(DownloadAdapter2 adapter) {
        return adapter.items;
    }

    public static DownloadActionListener getListener(DownloadAdapter2 adapter) {
        return adapter.listener;
    }

    public static boolean isSelectMode(DownloadAdapter2 adapter) {
        return adapter.selectMode;
    }

    public static void refreshCheckedCount(DownloadAdapter2 adapter) {
        adapter.updateCheckedCount();
    }

    public static void refreshSelectAll(DownloadAdapter2 adapter) {
        adapter.updateSelectAll();
    }

    public void setSelectMode(boolean selectMode) {
        // With no list, the method returns before the mode changes, so selectMode keeps its old
        // value.
        if (items == null) return;
        this.selectMode = selectMode;
        // Leaving select mode clears every mark and reports a count of 0 before all rows are
        // rebound.
        if (!selectMode) {
            for (T item : items) {
                item.setCheckStatus(0);
            }
            checkedCount = 0;
            listener.onCheckedCountChanged(0);
        }
        notifyDataSetChanged();
    }

    private void updateCheckedCount() {
        listener.onCheckedCountChanged(countChecked());
    }

    /**
     * The result is true unless some item has status 0, so an empty list reports true. Any status
     * other than 0 counts as selected here, but countChecked counts only 1.
     */
    private void updateSelectAll() {
        boolean isSelectAll = true;
        for (T item : items) {
            if (item.getCheckedStatus() == 0) {
                isSelectAll = false;
                break;
            }
        }
        listener.onAllCheckedChanged(isSelectAll);
    }

    public List<DownloadData> getCheckedItems() {
        List<DownloadData> result = new ArrayList<>();
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Any class other than these two falls back to the album type.
        if (items.get(position) instanceof VoiceAlbumInfo) return TYPE_ALBUM;
        else if (items.get(position) instanceof CartoonPaint) return TYPE_CARTOON;
        else return TYPE_ALBUM;
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets its own new row layout; the parent is not used for inflation.
        DownloadItemLayout view = new DownloadItemLayout(context);
        switch (viewType) {
            case TYPE_ALBUM:
                return new ChapterDownloadHolder(context, view);
            case TYPE_CARTOON:
                return new PaintViewHolder(context, view);
            default:
                return new ChapterDownloadHolder(context, view);
        }
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        T item = items.get(position);
        // Binding dispatches on the item's class, not the view type. An item that is neither
        // ChapterBean nor CartoonPaint is left unbound.
        if (item instanceof ChapterBean) {
            ChapterDownloadHolder chapterHolder = (ChapterDownloadHolder) holder;
            chapterHolder.bind(holder, (ChapterBean) item, selectMode);

            // selectMode is read from the adapter field when the tap happens, so mode changes
            // apply to this listener without a rebind.
            chapterHolder.setItemListener(new DownloadViewHolder.ItemActionListener<ChapterBean>() {
                @Override
                public void onItemClick(ChapterBean itemData) {
                    if (!selectMode) {
                        if (itemData == null) {
                            return;
                        }

                        // The tapped chapter's id is sent with a JSON array of every item's id;
                        // items 5, 6 and 7 with a tap on 6 give (6, "[5,6,7]"). The cast below
                        // requires every item in the list to be a ChapterBean.
                        int chapterId = itemData.mChapterId;
                        JSONArray array = new JSONArray();
                        for (DownloadData data : (List<DownloadData>) getItems(DownloadAdapter2.this)) {
                            int id = ((ChapterBean)data).mChapterId;
                            array.add(id);
                        }
                        String chapterIds = array.toString();
                        getListener(DownloadAdapter2.this).onChapterBatchDelete(chapterId, chapterIds);
                    } else {
                        // In select mode a tap only refreshes the checked count and the
                        // all-checked flag.
                        refreshCheckedCount(DownloadAdapter2.this);
                        refreshSelectAll(DownloadAdapter2.this);
                    }
                }

                @Override
                public void onDelete(ChapterBean item) {
                    if (item != null) {
                    getListener(DownloadAdapter2.this).onDeleteItem(item);
                }
                }

                @Override
                public void onCheckChanged() {
                    refreshCheckedCount(DownloadAdapter2.this);
                    refreshSelectAll(DownloadAdapter2.this);
                }
            });
        } else if (item instanceof CartoonPaint) {
            PaintViewHolder paintHolder = (PaintViewHolder) holder;
            paintHolder.bind(holder, (CartoonPaint) item, selectMode);

            paintHolder.setItemListener(new DownloadViewHolder.ItemActionListener<CartoonPaint>() {
                @Override
                public void onItemClick(CartoonPaint itemData) {
                    if (!selectMode) {
                        if (itemData == null) {
                            return;
                        }
                        // An id that isNullString accepts is parsed with Integer.parseInt, which
                        // throws NumberFormatException if the id is not numeric.
                        if (!StringUtils.isNullString(itemData.mCartoonId)) {
                            getListener(DownloadAdapter2.this).onPaintItemClick(Integer.parseInt(itemData.mCartoonId), itemData.mPaintId, 1);
                            DownloadEvents.clickDownloadedChapterContent(itemData.mCartoonId,itemData.mPaintId);
                        }
                    } else {
                        refreshCheckedCount(DownloadAdapter2.this);
                        refreshSelectAll(DownloadAdapter2.this);
                    }
                }

                @Override
                public void onDelete(CartoonPaint item) {
                    if(item != null) {
                        getListener(DownloadAdapter2.this).onDeleteItem(item);
                        // The statistics event is recorded after the delete request, using the
                        // item's book id.
                        DownloadEvents.clickChapterDelete(item.getBookId());
                    }
                }

                @Override
                public void onCheckChanged() {
                    refreshCheckedCount(DownloadAdapter2.this);
                    refreshSelectAll(DownloadAdapter2.this);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never set shows as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * Only the field is cleared; item statuses are left as they are, and the listener is not told.
     */
    public void resetCheckedCount() {
        checkedCount = 0;
    }

    /**
     * Only status exactly 1 is counted.
     */
    public int countChecked() {
        int result = 0;
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                result++;
            }
        }
        return result;
    }

    public void replaceItems(List<T> items, boolean isEditDone) {
        // When the old list is null or empty, the new list is taken as it is, with whatever
        // statuses its items already carry.
        if (this.items != null && !this.items.isEmpty()) {
            // isEditDone marks every incoming item as checked (1).
            if (isEditDone) {
                for (T item : items) {
                    item.setCheckStatus(1);
                }
            } else {
                // Carry the previous check states over to the new items.
                for (T item : items) {
                    for (T item2 : this.items) {
                        if (item.checkEquals(item2)) {
                            item.setCheckStatus(item2.getCheckedStatus());
                            break;
                        }
                    }
                }
            }

            List<T> realItems = items;
            this.items = realItems;
        } else {
            this.items = items;
        }
    }

    public void selectAll(boolean isSelect) {
        // A null or empty list is a no-op and sends no count.
        if (items == null || items.size() == 0) {
            return;
        }
        // Selecting four items leaves checkedCount at 4 and reports 4, and deselecting reports 0.
        // The all-checked flag is not sent here, and rows are not rebound.
        checkedCount = 0;
        for (T item : items) {
            item.setCheckStatus(isSelect ? 1 : 0);
            if (isSelect) {
                checkedCount++;
            }
        }
        listener.onCheckedCountChanged(checkedCount);
    }
}
