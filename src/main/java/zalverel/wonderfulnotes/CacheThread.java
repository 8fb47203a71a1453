/*
 * Lists note pages in a list widget, one row per NotePage showing its page number as the title.
 * Rows are inflated from notebook_chap_item once and then recycled, with a PageViewHolder kept in
 * the view's tag. setSelectedPage marks one page, and getView gives the row whose page number
 * matches it the accent colour and every other row the secondary colour.
 */
package zalverel.wonderfulnotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class CacheThread extends BaseAdapter {
    public final LayoutInflater inflater;
    public List<NotePage> pages;
    public NotePage selectedPage;

    public CacheThread() {
        // Resolved once from the application context, so one inflater serves every row.
        inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setPages(List<NotePage> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent; the holder stored in the tag at the end is what the else
            // branch reads back when the widget recycles this row.
            convertView = inflater.inflate(R.layout.notebook_chap_item, null);

            TextView titleView = (TextView) convertView.findViewById(R.id.item_title);
            TextView timeView = (TextView) convertView.findViewById(R.id.item_time);
            holder = new PageViewHolder();
            holder.titleView = titleView;
            holder.timeView = timeView;

        } else {
            holder = (PageViewHolder) convertView.getTag();
        }

        NotePage bean = pages.get(position);
        if (bean != null) {
            // Builds the title around the page number, e.g. mPageNum 3 gives 第3页.
            holder.setTitleText("第" + bean.mPageNum + "页");

            // Selection is matched by page number, not object identity, so a different NotePage
            // with the same mPageNum is also highlighted.
            if (selectedPage != null && selectedPage.mPageNum == bean.mPageNum) {
                holder.highlightSelected();
            } else {
                holder.setNormalColor();
            }

        } else {
            // A null entry blanks both texts so a recycled row shows nothing stale; its colour is
            // left as the previous row set it.
            holder.setTitleText("");
            holder.setTimeText("");
        }

        convertView.setTag(holder);
        return convertView;
    }

    public void setSelectedPage(NotePage selectedPage) {
        this.selectedPage = selectedPage;
    }

    public static class PageViewHolder {
        public TextView titleView;
        public TextView timeView;

        public void highlightSelected() {
            applyTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent)));
        }

        /**
         * Skips either view if the layout lacked it, so a missing id leaves that field null
         * without failing here.
         */
        public void applyTextColor(int color) {
            if (titleView != null)
                titleView.setTextColor(color);
            if (timeView != null)
                timeView.setTextColor(color);
        }

        public void setNormalColor() {
            applyTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary)));
        }

        public void setTimeText(String title) {
            if (timeView != null)
                timeView.setText(title);
        }

        public void setTitleText(String title) {
            if (titleView != null)
                titleView.setText(title);
        }
    }
}
