package zalverel.cartoon2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.List;

import zalverel.cartoon.CartoonBookHelper;

/**
 * The bookmarks of a comic: each row names the marked chapter and page (or the mark's text) and
 * the day it was set. The row's tag_key tag holds its BookMark.
 */
@SuppressLint("InflateParams")
public class BookMarkAdapter extends BaseAdapter {

    public Context context;
    public String cartoonId;
    /**
     * Starts empty, so getCount is 0 before setBookMarks.
     */
    public List<BookMark> bookMarks = new ArrayList<>();

    public BookMarkAdapter(Context context, String cartoonId) {
        this.context = context;
        this.cartoonId = cartoonId;
    }

    /**
     * Keeps the list by reference and refreshes the view; null shows no rows.
     */
    public void setBookMarks(List<BookMark> bookMarks) {
        this.bookMarks = bookMarks == null ? new ArrayList<BookMark>() : bookMarks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookMarks.size();
    }

    @Override
    public BookMark getItem(int position) {
        return bookMarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookMark mark = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cartoon_chapter_item, null);
        }
        convertView.setTag(R.id.tag_key, mark);
        TextView text = (TextView) convertView.findViewById(R.id.cartoon_chapter_id_txt);
        ImageView status = (ImageView) convertView.findViewById(R.id.cartoon_chapter_id_image);
        String name;
        if (!TextUtils.isEmpty(mark.mSummary)) {
            name = mark.mSummary;
        } else {
            int[] position2 = CartoonBookHelper.parseOpenPosition(mark.mPositon);
            name = "第" + position2[0] + "话 第" + position2[1] + "页";
        }
        text.setText(name + "  " + DateFormat.format("yyyy-MM-dd", mark.mDate));
        text.setTextColor(context.getResources().getColor(R.color.color_common_text_secondary));
        status.setImageResource(R.color.transparent);
        return convertView;
    }
}
