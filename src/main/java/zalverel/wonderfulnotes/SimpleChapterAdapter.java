package zalverel.wonderfulnotes;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.util.List;

import zalverel.chm.ChmChapter;

/**
 * The chapter list of a CHM book: its entries (ChmChapter), indented by level; a directory shows
 * "+" while folded and "-" when open, and the entry being read is in the accent color.
 */
public class SimpleChapterAdapter extends IdeaListBaseAdapter {

    public ChapterItem currentChapter;
    public int indentPx;
    public int accentColor;

    public SimpleChapterAdapter(List<?> items, ChapterItem currentChapter) {
        super(items, 0);
        this.currentChapter = currentChapter;
        indentPx = Util.dipToPixel(APP.getAppContext(), 15);
        accentColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_chap_item, null);
            convertView.setTag(R.id.item_content_id,
                    ((TextView) convertView.findViewById(R.id.item_content_id)).getTextColors());
        }
        TextView contentView = (TextView) convertView.findViewById(R.id.item_content_id);
        View dotView = convertView.findViewById(R.id.item_dot);
        if (dotView != null) {
            dotView.setVisibility(View.GONE);
        }
        ChapterItem item = (ChapterItem) getItem(position);
        if (item != null) {
            String name = item.mName;
            if (item instanceof ChmChapter && ((ChmChapter) item).isDirectory()) {
                name = (((ChmChapter) item).isExpanded() ? "- " : "+ ") + name;
            }
            contentView.setText(name);
            convertView.setPadding(Math.max(item.mLevel, 0) * indentPx, 0, 0, 0);
            if (item == currentChapter) {
                contentView.setTextColor(accentColor);
            } else if (themeColor != 0) {
                contentView.setTextColor(themeColor);
            } else {
                contentView.setTextColor((ColorStateList) convertView.getTag(R.id.item_content_id));
            }
        }
        return convertView;
    }
}
