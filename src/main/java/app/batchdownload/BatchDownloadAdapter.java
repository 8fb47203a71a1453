/*
 * Lists DownloadData items for batch download selection, and presets the check state of items that
 * are already downloaded or already have work recorded. It then builds one row per item. Rows are
 * created lazily in getView: when a new row is needed, the item at that position decides whether a
 * ChapterViewHolder or a PaintSelectHolder is built. That holder is stored as the row's tag, and
 * each later call rebinds it to the item at the requested position.
 */
package app.batchdownload;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.quavinix.PaintHeadCache;
import app.util2.StringUtils;

import java.util.List;

public class BatchDownloadAdapter<T extends DownloadData> extends BaseAdapter {
    public Context context;
    public List<T> items;

    public BatchDownloadAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        // Runs once over the list at construction, so items added later get no preset. An item
        // marked downloaded or with an existing task gets check status 2, apart from the 0 and 1
        // that the holders write when an item is toggled.
        for (DownloadData data : items) {
            boolean downloaded = data.downloadStatus == 4; // 已下载;
            boolean existTask = false;
            if (!StringUtils.isNullString(data.getBookId())) {
                if (data instanceof ChapterBean) {
                    try {
                        // Chapter items ask the batch downloader whether a task exists for this
                        // book, chapter and type. A book id that is not an integer makes parseInt
                        // throw; the exception is caught and existTask stays false.
                        existTask = BatchDownloaderManager.instance().isTaskExist(Integer.parseInt(data.getBookId()), data.getChapterId(), data.getType());
                    } catch (Exception e) {

                    }
                } else if (data instanceof CartoonPaint) {
                    // Paint items count as existing when the head cache returns a non-empty page
                    // for the book and chapter.
                    existTask = !StringUtils.isNullString(PaintHeadCache.getInstance().getPage(data.getBookId(), data.getChapterId()));
                }
            }
            if (downloaded || existTask) {
                data.mCheckStatus = 2;
            }
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadData data = items.get(position);
        BaseDownloadViewHolder holder = null;
        // A null convertView means there is no recycled row, so one is built for this item's type.
        // Its holder is kept in the tag so that a reused row skips construction and is only
        // rebound.
        if (convertView == null) {
            holder = createViewHolder(context, (T) data);
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (BaseDownloadViewHolder<DownloadData>) convertView.getTag();
        }
        holder.bindData(holder, data);
        return convertView;
    }

    private BaseDownloadViewHolder createViewHolder(Context context, T data) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Uses 10dp of left padding and 16dp of right padding, converted to pixels for the screen
        // density.
        container.setPadding(Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 16), 0);
        container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        if (data instanceof ChapterBean) {
            return new ChapterViewHolder(container, context);
        } else {
            return new PaintSelectHolder(container, context);
        }
    }
}
