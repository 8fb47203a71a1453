/*
 * Keeps the list of download items behind a RecyclerView, creates DownloadingViewHolder rows and
 * keeps them in step with status changes. Callers fill the adapter with setItems, then push
 * changes through updateStatus or removeItem, which edit the list and fire the matching notify
 * calls. Each holder is tagged on its root view, so refreshVisibleHolder can find an item's
 * on-screen row through the host's RecyclerView and rebind it at once.
 */
package app.batchdownload;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import zalverel.downloadui.DownloadCallback;
import zalverel.download.DownloadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在下载的 listview 的 adapter
 */

public class DownloadingAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadingViewHolder> {

    public static final String TAG = "V9el0whtf7";

    /**
     * Handed to each new holder in createHolder, so it needs to be set before rows are created.
     */
    public DownloadListener actionListener;

    /**
     * Backing list; setItems copies elements into it rather than keeping the caller's list.
     */
    public List<T> items = new ArrayList<>();


    public DownloadingAdapter(DownloadCallback listHost) {
        this.listHost = listHost;
    }

    public DownloadCallback listHost;

    /**
     * Removes only the first item whose checkEquals matches delData and notifies that position;
     * null input or no match leaves the list unchanged.
     */
    public void removeItem(DownloadData delData) {

        if (delData == null) {
            return;
        }
        int size = items.size();
        for (int i = 0 ; i < size ; i++) {
            boolean result = items.get(i).checkEquals(delData);
            if (result) {
                items.remove(i);

                notifyItemRemoved(i);
                break;
            }
        }

    }

    /**
     * A null or empty list is ignored and the previous items stay, so use clear to empty the
     * adapter.
     */
    public void setItems(List<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        this.items.clear();
        for(int i = 0; i < items.size(); ++i) {
            this.items.add(items.get(i));
        }

        notifyDataSetChanged();
    }

    /**
     * Status 4 removes the first item matching bookId and chapterId. Any other status is written
     * onto the matching item, its visible row is rebound at once, and its position is marked
     * changed.
     */
    public void updateStatus(String bookId, int chapterId, int newStatus, int check) {
        if (items.isEmpty()) return;
        DownloadData status;
        if (4 == newStatus) {
            for (int i = 0; i < items.size(); i++) {
                boolean findItem = items.get(i).checkEquals(bookId, chapterId);
                if (findItem) {
                    items.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                status = items.get(i);
                boolean findItem = items.get(i).checkEquals(bookId, chapterId);
                if (findItem) {
                    status.downloadStatus = newStatus;
                    refreshVisibleHolder((T)status);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }



    /**
     * Scans only the rows attached to the host's RecyclerView, reading each holder from the tag
     * set in createHolder, and rebinds the first whose data matches; rows off screen wait for
     * normal binding.
     */
    public void refreshVisibleHolder(T downloadData) {
        ViewGroup parents = listHost.getDownloadView().getRecyclerView();
        int childCount = parents.getChildCount();
        View child;
        for (int i= 0 ; i < childCount ; i++) {
            child = parents.getChildAt(i);
            if (child != null  && child.getTag() instanceof  DownloadingViewHolder) {
                DownloadingViewHolder holder = (DownloadingViewHolder) child.getTag();
                if (holder.downloadData.checkEquals(downloadData)) {
                    holder.bind(downloadData, holder);
                    return;
                }
            }
        }
    }



    @Override
    public DownloadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent.getContext());
    }

    private DownloadingViewHolder createHolder(Context context) {
        DownloadingViewHolder holder;
        View convertView = View.inflate(context, R.layout.item_downloading, null);
        holder = new DownloadingViewHolder(convertView);
        // Sets the pause hint's left margin to 85dp on displays up to 1080 wide and to 75dp on
        // wider ones, converted to pixels.
        if (holder.pauseHintView != null && (holder.pauseHintView.getLayoutParams() instanceof RelativeLayout.LayoutParams)){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pauseHintView.getLayoutParams();

            if (DeviceInfor.DisplayWidth() <= 1080){
                params.leftMargin = Util.dipToPixel(PluginRely.getAppContext(), 85);
            }else{
                params.leftMargin = Util.dipToPixel(PluginRely.getAppContext(), 75);
            }
            holder.pauseHintView.setLayoutParams(params);
        }

        // The tag lets refreshVisibleHolder get from a child view back to its holder.
        convertView.setTag(holder);
        holder.setActionListener(actionListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(DownloadingViewHolder holder, int position) {
        bindItem(holder, position);
    }

    private void bindItem(DownloadingViewHolder holder, int position) {

        holder.bind(items.get(position), holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setActionListener(DownloadListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Unlike setItems with an empty list, this does empty the adapter and redraw it.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
