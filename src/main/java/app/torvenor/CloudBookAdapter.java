/*
 * Backs a list of cloud books with selectable rows. The caller supplies items through setItems,
 * and bindItemView inflates or reuses a row, caches its child views in a ViewHolder and passes it
 * to the subclass's bindHolder for content. Selection lives in each item's mSelect flag.
 * selectedCount and selectedInShelfCount mirror those flags and are sent to the SelectionListener
 * after every select, toggle, clear or recount. Items are removed by object, by an index string,
 * or through the delete dialog, whose confirm button calls the onItemsRemoved hook. Row clicks
 * reach onItemClicked through itemClickListener, which reads the item stored as the row's plain
 * tag.
 */
package app.torvenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.ICloudBookStatus;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.maintab.recommend.CloudPresenter;
import app.cloud.model.BaseBook;
import app.util2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class CloudBookAdapter<T extends BaseBook> extends BaseAdapter {

    /**
     * Counts the items with mSelect set, and how many of those are also in the bookshelf; the
     * selection methods below keep both in step with the flags.
     */
    public int selectedCount;
    public int selectedInShelfCount;
    public List<T> items;
    public SelectionListener selectionListener;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public Date date = new Date();
    public int edgePadding;
    public View.OnLongClickListener longClickListener;
    public boolean selectable;
    public DisplayMetrics metrics = new DisplayMetrics();
    public Context context;
    public boolean longPressDisabled;

    /**
     * Computed once when the class loads, from the application context; it becomes the top padding
     * of the first row and the bottom padding of the last.
     */
    public static final int topOffset = (int) PluginRely.getAppContext().getResources().getDimension(R.dimen.cloud_book_shelf_top_offset);
    public ICloudBookStatus bookStatus;

    public CloudBookAdapter(Context context) {
        this.context = context;
        edgePadding = Util.dipToPixel2(context, 20);
        APP.getMetrics(metrics);

    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Does nothing when the list is null or empty or does not hold the item; only a successful
     * removal reports the new empty state and refreshes.
     */
    public void removeItem(T item) {
        if (items != null && items.size() > 0) {
            if (items.remove(item)) {
                if (selectionListener != null) {
                    selectionListener.onEmptyStateChanged(items.size() == 0);
                }
                notifyDataSetChanged();
            }

        }
    }

    /**
     * The listener is told even when the list is null or empty, so it always ends up seeing zero
     * counts.
     */
    public void clearSelection() {
        selectedCount = 0;
        selectedInShelfCount = 0;
        if (items != null && items.size() > 0) {
            for (int i = 0, c = items.size(); i < c; i++) {
                items.get(i).mSelect = false;
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        if (position >= 0 && position < getCount()) return items.get(position);

        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reads items directly, so i must already be bounded by getCount; a null entry is passed
        // on, and bindItemView then leaves the row unbound.
        return bindItemView(i, items.get(i), view);
    }

    /**
     * The listener always hears the click first, but a view with no plain tag stops there, before
     * the status change and onItemClicked run.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (selectionListener != null) {
                selectionListener.onViewClick(v);
            }

            Object tagObject = v.getTag();
            if (tagObject == null) return;
            T bookItem = (T) tagObject;
            if (bookStatus != null) {
                bookStatus.onEventChangeStatus(v);
            }
            onItemClicked((TextView) v, bookItem);
        }
    };

    public void onItemClicked(TextView v, T item) {

    }

    /**
     * Called when the user confirms in showDeleteDialog; it is empty here, so the actual removal
     * is left to subclasses.
     */
    public void onItemsRemoved() {

    }

    public class ViewHolder {
        public View itemView;
        public TextView authorText;
        public TextView nameText;
        public TextView statusText;
        public TextView timeText;
        public TextView discountBuyText;
        public ImageView coverImage;
        public CheckBox selectBox;
        public View includeView;
        public TextView tipText;
        public View arrowNext;
        public View coverVoiceIcon;
        public String coverKey;

        /**
         * Only a non-empty keyword argument turns on highlighting, but the text that gets replaced
         * is the shared CloudPresenter.keyword, wrapped by the cloud_search_text format and
         * rendered as HTML; an empty author clears the field.
         */
        public void setHighlightedAuthor(String author, String keyword) {
            if (null == authorText) {
                return;
            }
            if (TextUtils.isEmpty(author)) {
                authorText.setText("");
            } else {
                if (TextUtils.isEmpty(keyword)) {
                    authorText.setText(author);
                } else {
                    author = author.replace(CloudPresenter.keyword, String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.keyword));
                    authorText.setText(Html.fromHtml(author));
                }
            }
        }


        public void setHighlightedName(String title, String keyword) {
            if (null == authorText) {
                return;
            }
            if (TextUtils.isEmpty(title)) {
                nameText.setText("");
            } else {
                if (TextUtils.isEmpty(keyword)) {
                    nameText.setText(title);
                } else {
                    title = title.replace(CloudPresenter.keyword, String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.keyword));
                    nameText.setText(Html.fromHtml(title));
                }
            }
        }
    }

    public View bindItemView(int i, T item, View view) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is given; its holder is stored under
        // R.id.tag_key so that the plain tag stays free for the bound item.
        if (view == null) {
            view = View.inflate(context, R.layout.cloud_store_item, null);
            holder = new ViewHolder();
            holder.itemView = view;

            holder.authorText = (TextView) view.findViewById(R.id.cloudBookAuthor);
            holder.nameText = (TextView) view.findViewById(R.id.cloudBookName);
            holder.statusText = (TextView) view.findViewById(R.id.cloudBookStatus);
            holder.timeText = (TextView) view.findViewById(R.id.cloudBookTime);
            holder.coverImage = (ImageView) view.findViewById(R.id.cloudBookCover);

            holder.selectBox = (CheckBox) view.findViewById(R.id.selectBox);
            holder.includeView = view.findViewById(R.id.tvinclude);

            holder.discountBuyText = (TextView) view.findViewById(R.id.cloud_discount_buy);
            holder.arrowNext = view.findViewById(R.id.cloud_arrow_next);

            holder.coverVoiceIcon = view.findViewById(R.id.cover_voice_icon);
            holder.tipText = (TextView) view.findViewById(R.id.cloudBookTip);

            // 默认封面
            Bitmap bmp = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
            DrawableCover coverDrawable = new DrawableCover(context, null, bmp, null, -1);
            // The placeholder cover is set only when the row is inflated; a recycled row keeps
            // whatever cover it last showed.
            holder.coverImage.setImageDrawable(coverDrawable);

            view.setTag(R.id.tag_key, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.tag_key);
        }

        // A null item returns the row with no padding, tags or binding, so a reused view still
        // shows its previous content.
        if (item == null) return view;

        // With three items, rows 0, 1 and 2 get top padding, no padding and bottom padding. A
        // single item gets only the top offset, because the first branch wins.
        if(i == 0) {
            view.setPadding(view.getPaddingLeft(), topOffset, view.getPaddingRight(), 0);
        }else if(i == getCount() - 1) {
            view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), topOffset);
        }else {
            view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);
        }
        bindHolder(holder, item);


        view.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
        // itemClickListener casts this tag back to the item; the position tags let handlers on the
        // row, cover, status and discount views find their row.
        view.setTag(item);
        view.setTag(R.id.cloud_item_position, i);
        holder.coverImage.setTag(R.id.cloud_item_position, i);
        holder.statusText.setTag(R.id.cloud_item_position, i);
        holder.discountBuyText.setTag(R.id.cloud_item_position, i);
        if (!longPressDisabled) {
            view.setOnLongClickListener(longClickListener);
        } else {
            view.setOnLongClickListener(null);
        }
        return view;
    }

    public abstract void bindHolder(CloudBookAdapter<T>.ViewHolder holder, T item);

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public interface SelectionListener {
        void onSelectionChanged(int allCount, int bookShelfCount);

        void onEmptyStateChanged(boolean isEmpty);

        void onViewClick(View v);
    }

    /**
     * Every outcome logs cldshel_bkDel, with tg 1 for a confirmed delete and tg 2 for anything
     * else.
     */
    public void showDeleteDialog() {
        APP.showDialog(APP.getString(R.string.remove_book),
                APP.getString(R.string.file_delete),
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object object) {
                        // Only EVENT_RIGHT removes items. Both EVENT_CLOSE and any other value log
                        // the same non-delete event.
                        if (which == AlertDialogController.EVENT_CLOSE) {
                            ArrayMap<String, String> eventMap = new ArrayMap<>();
                            eventMap.put("tg", String.valueOf(2));
                            BEvent.event("cldshel_bkDel", eventMap);
                        } else if (which == AlertDialogController.EVENT_RIGHT) { //删除
                            onItemsRemoved();
                            ArrayMap<String, String> eventMap = new ArrayMap<>();
                            eventMap.put("tg", String.valueOf(1));
                            BEvent.event("cldshel_bkDel", eventMap);
                        } else {
                            ArrayMap<String, String> eventMap = new ArrayMap<>();
                            eventMap.put("tg", String.valueOf(2));
                            BEvent.event("cldshel_bkDel", eventMap);
                        }
                    }
                },
                null);
    }

    /**
     * Takes positions as a comma-separated string such as "1,3"; a string rejected by
     * StringUtils.isNullString does nothing.
     */
    public void removeByIndexes(String indexes) {
        if (StringUtils.isNullString(indexes)) {
            return;
        }
        String[] ids = indexes.split(",");

        //按位置从后往前删除条目
        if (ids != null && ids.length > 0 && items != null) {
            try {
                // Going from the last listed index backwards keeps earlier positions valid when
                // the list is ascending. For "1,3", position 3 goes first and then 1; the other
                // order would shift the second target.
                for (int i = ids.length - 1; i >= 0; i--) {
                    items.remove(Integer.parseInt(ids[i]));
                }
                if (null != selectionListener) {
                    selectionListener.onEmptyStateChanged(items.size() == 0);
                }
            } catch (Throwable e) {
                LOG.e(e);
            }finally {
                notifyDataSetChanged();
            }

        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Rebuilds both counters from the flags; for example, three selected items with one of them in
     * the shelf gives 3 and 1.
     */
    public void recountSelection() {
        selectedCount = selectedInShelfCount = 0;

        if (items != null && items.size() > 0) {
            for (int i = 0, c = items.size(); i < c; i++) {
                T item = items.get(i);
                if (item.mSelect) {
                    selectedCount++;
                    selectedInShelfCount += item.mIsInBookShelf ? 1 : 0;
                }
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    public void notifySelectionChanged() {
        if (selectionListener == null) return;
        selectionListener.onSelectionChanged(selectedCount, selectedInShelfCount);
    }

    public void setFragmentListener(final CloudFragment.BookshelfAddListener listener) {
    }

    public void setBookStatus(ICloudBookStatus bookStatus) {
        this.bookStatus = bookStatus;
    }

    /**
     * Adjusts the counters by one instead of recounting them, so they stay right only while every
     * flag change goes through these methods; only the listener is notified, the list is not
     * refreshed.
     */
    public void toggleSelection(T item) {
        item.mSelect = !item.mSelect;
        if (item.mSelect) {
            selectedCount++;
            selectedInShelfCount += item.mIsInBookShelf ? 1 : 0;
        } else {
            selectedCount--;
            selectedInShelfCount -= item.mIsInBookShelf ? 1 : 0;
        }

        notifySelectionChanged();
    }

    /**
     * Marks each item and counts it in the same pass, so afterwards selectedCount equals the item
     * count.
     */
    public void selectAll() {
        selectedCount = 0;
        selectedInShelfCount = 0;
        if (items != null && items.size() > 0) {
            for (int i = 0, size = items.size(); i < size; i++) {
                T item = items.get(i);
                item.mSelect = true;
                selectedCount++;
                selectedInShelfCount += item.mIsInBookShelf ? 1 : 0;
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    public List<T> getItems() {
        return items;
    }

}
