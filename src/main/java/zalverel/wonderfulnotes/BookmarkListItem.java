package zalverel.wonderfulnotes;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.List;

/**
 * The bookmarks of the book in the chapter window: each row shows the marked text (or the place
 * in percent) and the day it was set.
 */
public class BookmarkListItem extends IdeaListBaseAdapter {

    public BookmarkListItem(List<BookMark> bookMarks, int themeColor) {
        super(bookMarks, themeColor);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_chap_item, null);
        }
        TextView contentView = (TextView) convertView.findViewById(R.id.item_content_id);
        BookMark mark = (BookMark) getItem(position);
        if (mark != null) {
            String text = !TextUtils.isEmpty(mark.mSummary) ? mark.mSummary.trim()
                    : String.format("%.1f%%", mark.mPercent * 100);
            contentView.setText(text + "  " + DateFormat.format("yyyy-MM-dd", mark.mDate));
            if (themeColor != 0) {
                contentView.setTextColor(themeColor);
            }
        }
        return convertView;
    }
}
