/*
 * Abstract base for download-page view holders: it checks whether a data item applies to it, then
 * binds that item to a holder.
 */
package app.batchdownload;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;

/**
 * 下载页面的各ViewHolder的基类
 */

public abstract class BaseDownloadViewHolder<T extends DownloadData> extends RecyclerView.ViewHolder {

    /**
     * The context argument is not kept; only the layout is passed up as the item view.
     */
    public BaseDownloadViewHolder(LinearLayout layout, Context context) {
        super(layout);
    }

    /**
    * 判断是否需要设置数据
    *
    * **/
    public abstract boolean matches(T downloadData);

    /**
    * 绑定相应的数据到ViewHolder中
    *
    * **/
    public abstract void bindData(final BaseDownloadViewHolder holder, T view);

}
