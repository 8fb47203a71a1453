/*
 * Base holder for download rows. The constructor copies the sub-views of the row layout into
 * public fields, so a subclass's bind can style them directly. After binding, the adapter attaches
 * an ItemActionListener to carry check, click and delete events back to it. The static dimensions
 * are read through PluginRely once, when the class initialises, and are shared by the subclasses
 * and the popup menu.
 */
package app.batchdownload;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.plugin.PluginRely;

public abstract class DownloadViewHolder<T extends DownloadData> extends RecyclerView.ViewHolder {
    public Context context;
    public BookCoverView coverView;
    public TextView titleText;
    public TextView statusText;

    public TextView sizeText;
    public ThreeStateCheckBox checkBox;
    public ImageView arrowImage;
    public LinearLayout contentLayout;
    public View dividerView;
    public ImageView moreButton;
    public TextView tagText;

    public static final int menuWidth = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);
    public static final int menuHeight = PluginRely.getDimen(R.dimen.menu_setting_lineitem_height_60);
    public static final int viewHeight = PluginRely.getDimen(R.dimen.download_manage_view_height);
    public static final int paddingLarge = PluginRely.getDimen(R.dimen.dp_20);
    public static final int paddingSmall = PluginRely.getDimen(R.dimen.dp_16);
    public static final int oneDp = PluginRely.getDimen(R.dimen.dp_1);
    /**
     * Caps the divider at 2 px. For example, oneDp of 3 gives 2, and oneDp of 1 gives 1.
     */
    public static final int dividerHeight = Math.min(2, oneDp);
    /**
     * This is a raw type. It stays null until setItemListener runs after bind, so every handler
     * checks it before use.
     */
    public ItemActionListener itemListener;

    public DownloadViewHolder(Context context,  DownloadItemLayout dd) {
        super(dd);
        this.context = context;
        coverView = dd.coverView;
        titleText = dd.titleText;
        statusText = dd.statusText;

        sizeText = dd.sizeText;

        contentLayout = dd.contentLayout;
        dividerView = dd.dividerView;
        checkBox = dd.checkBox;
        moreButton = dd.moreButton;
        arrowImage = dd.arrowImage;
        tagText = dd.tagText;
    }

    /**
     * The views being styled come from the holder parameter, while events go to the receiving
     * instance's itemListener.
     */
    public abstract void bind(DownloadViewHolder holder, final T data, boolean editMode);

    public void setItemListener(ItemActionListener listener) {
        itemListener = listener;
    }

    /**
     * onCheckChanged carries no data; the receiver rescans the items for the current statuses.
     */
    public interface ItemActionListener<T> {
        void onCheckChanged();

        void onDelete(T data);

        void onItemClick(T data);
    }
}
