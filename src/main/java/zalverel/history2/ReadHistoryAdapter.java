/*
 * Feeds a RecyclerView list of reading-history entries, drawing each row as a ReadHistoryItemView
 * 85dp tall. setData copies entries into historyList, and every bind fills a row from its entry,
 * checks whether the book is on the shelf, starts an asynchronous cover load and reports an
 * exposure event. editMode changes what a tap does: in edit mode it flips the entry's mSelect flag
 * and reports the new selected count to the SelectListener; otherwise it goes through
 * defaultClickListener to the ItemClickListener. selectAll, setData and setEditMode each refresh
 * every row.
 */
package zalverel.history2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.history.bean.ReadHistoryInfo;
import com.torbedor.iReader.history.ui.ReadHistoryItemView;
import com.torbedor.iReader.tools.Util;

import zalverel.presenter.BookShelfHelper;
import app.bookshelf.links.BookshelfSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadHistoryAdapter extends RecyclerView.Adapter<ReadHistoryAdapter.ReadHistoryViewHolder> {

    public BookShelfHelper bookShelfHelper;
    /**
     * Stays null until setData receives a non-null list; from then on the adapter keeps its own
     * list and only replaces its contents.
     */
    public List<ReadHistoryInfo> historyList;
    public Context context;
    public SelectListener selectListener;
    public ItemClickListener itemClickListener;

    /**
     * Read at bind time and inside each row's click handler, so after changing it setEditMode must
     * refresh every row.
     */
    public boolean editMode = false;

    public interface SelectListener {
        void onSelectedCountChanged(int selectedCount);
        void onSelectAllChanged(boolean isAll);
    }

    public class ReadHistoryViewHolder extends RecyclerView.ViewHolder {
        public ReadHistoryItemView historyView;

        public ReadHistoryViewHolder(View itemView) {
            super(itemView);
            historyView = (ReadHistoryItemView) itemView;
        }
    }

    public ReadHistoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Sets the same flag on every entry and reports either the full list size or zero as the
     * selected count, without counting entries one by one.
     */
    public void selectAll(boolean isAll) {
        if (historyList == null) {
            return;
        }
        for (ReadHistoryInfo info : historyList) {
            info.mSelect = isAll;
        }
        if (selectListener != null) {
            selectListener.onSelectedCountChanged(isAll ? historyList.size() : 0);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The entries are copied, so later changes to the caller's list do not reach the adapter. A
     * null list keeps the current data but still triggers a refresh.
     */
    public void setData(List<ReadHistoryInfo> list) {
        if (list != null) {
            if (historyList == null) {
                historyList = new ArrayList<>();
            }
            historyList.clear();
            historyList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setEditMode(boolean isEdit) {
        this.editMode = isEdit;
        notifyDataSetChanged();
    }

    @Override
    public ReadHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ReadHistoryItemView itemView = createItemView();
        return new ReadHistoryViewHolder(itemView);
    }

    private ReadHistoryItemView createItemView() {
        ReadHistoryItemView itemView = new ReadHistoryItemView(context);
        ViewGroup.LayoutParams params =
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 85));
        itemView.setLayoutParams(params);
        return itemView;
    }

    @Override
    public void onBindViewHolder(final ReadHistoryViewHolder holder, int position) {
        // A null entry is skipped, and that row's views are left as they were.
        final ReadHistoryInfo info = historyList.get(position);
        if (info == null) {
            return;
        }
        // Once an entry is marked as on the shelf, later binds skip the database lookup; only
        // entries still marked false are queried again.
        if (!info.mIsInBookShelf) {
            if (DBAdapter.getInstance().queryBookID(info.mBookId) != null) {
                info.mIsInBookShelf = true;
            } else {
                info.mIsInBookShelf = false;
            }
        }

        holder.historyView.setIsInBookShelf(info.mIsInBookShelf);
        holder.historyView.setBookName(info.mBookName);
        holder.historyView.setType(info.mResType);
        // The description is the entry's date, three spaces, then the chapter title.
        holder.historyView.setBookDesc(Util.getyyyy_MM_dd(info.mDate) + "   " + info.getChapterTitle());
        // The entry is stored as the action view's tag because defaultClickListener reads it back
        // from there.
        holder.historyView.mActionView.setTag(info);
        holder.historyView.mActionView.setOnClickListener(defaultClickListener);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editMode) {
                    info.mSelect = !info.mSelect;
                    holder.historyView.mCheckBox.setChecked(info.mSelect);
                    if (selectListener != null) {
                        // The count is rebuilt from the whole list on each tap, not adjusted by
                        // one, so it always matches the flags even after selectAll.
                        int selectedCount = 0;
                        for (ReadHistoryInfo info : getHistoryList()) {
                            if (info != null && info.mSelect) {
                                selectedCount++;
                            }
                        }
                        selectListener.onSelectedCountChanged(selectedCount);
                    }
                } else {
                    defaultClickListener.onClick(holder.historyView.mActionView);
                    Util.bookClick2SensorData(null, info.mBookId + "", info.mBookName, null, null,
                            null, null, info.mAuthor, "阅读记录");
                }
            }
        };

        holder.historyView.mCheckBox.setOnClickListener(onClickListener);
        holder.historyView.setOnClickListener(onClickListener);
        holder.historyView.setIsEdit(editMode, info.mSelect);

        // The cover URL is looked up again on every bind and overwrites any earlier value.
        info.mPicUrl = BookshelfSyncManager.getCoverUrl(info.mResType, info.mBookId);
        if (TextUtils.isEmpty(info.mPicUrl)) {
            holder.historyView.mCoverView.setTag(null);
            holder.historyView.mCoverView.setImageBitmap(null);
        } else {
            // The tag records which URL this row expects, because a recycled view may be bound to
            // another book before the image arrives.
            holder.historyView.mCoverView.setTag(info.mPicUrl);
            ZyImageLoader.getInstance().get(info.mPicUrl, new ZyImageLoaderListener() {
                @Override
                public void onError(Exception exception, String url, Drawable errorDrawable) {
                    holder.historyView.mCoverView.setImageResource(R.drawable.cover_default);
                }

                @Override
                public void onResponse(final Bitmap bitmap, String url, boolean imageCached) {
                    // The bitmap is shown only if it is usable and the view's tag still equals the
                    // URL that was loaded; otherwise the default cover is shown, so a late
                    // response cannot put one book's cover on another book's row.
                    if (bitmap == null
                            || bitmap.isRecycled()
                            || holder.historyView.mCoverView.getTag() == null
                            || !(holder.historyView.mCoverView.getTag() instanceof String)
                            || !TextUtils.equals((String) holder.historyView.mCoverView.getTag(), url)) {
                        holder.historyView.mCoverView.setImageResource(R.drawable.cover_default);
                    } else {
                        holder.historyView.mCoverView.setImageBitmap(bitmap);
                    }
                }
            }, 0, 0);
        }
        reportExposure(info);
    }

    /** Reports that a history item was shown. */
    public static void reportExposure(ReadHistoryInfo info) {
        HashMap<String, Object> ext = new HashMap<>();
        JSONArray resourceIdArray = new JSONArray();
        resourceIdArray.add(info.mBookId);
        ext.put("res_id", resourceIdArray);

        EventMapData data = new EventMapData();
        data.page_type = "recent_read";
        data.page_name = "阅读记录";
        data.cli_res_type = "bk_expose";
        data.station_uid = "S16226144000313";
        data.ext = ext;
        Util.showEvent(data);

        Util.bookShow2SensorData(null, info.mBookId + "", info.mBookName, null, null,
                null, null, info.mAuthor, "阅读记录", null, null);
    }

    /**
     * Forwards only when the view carries a non-null entry as its tag. The view itself is passed
     * on, so the listener reads the entry from the tag.
     */
    public View.OnClickListener defaultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ReadHistoryInfo historyInfo = (ReadHistoryInfo) view.getTag();
            if (historyInfo != null) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view);
                }
            }
        }
    };

    @Override
    public int getItemCount() {
        return historyList == null ? 0 : historyList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same fixed view type, so all holders come from createItemView and can
        // be recycled for any position.
        return -1;
    }

    public void setBookShelfHelper(BookShelfHelper bookShelfHelper) {
        this.bookShelfHelper = bookShelfHelper;
    }

    public List<ReadHistoryInfo> getHistoryList() {
        return historyList;
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view);
    }
}
