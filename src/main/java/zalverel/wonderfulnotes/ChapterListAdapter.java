/*
 * Draws table-of-contents rows for a reader, one ChapterItem per row, on top of
 * IdeaListBaseAdapter's item list, inflater and themeColor. Each row shows the chapter name,
 * converted through core.convertStrFanJian when the read config's mLanguage flag is set, is
 * indented by its level and shows its dot only at level 1. ChapterViewHolder then picks the text
 * and dot colour from the chapter's state, the current chapter and the reader type.
 */
package zalverel.wonderfulnotes;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.View.box.DotImageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterCatalog;
import app.chm.reader.Ebk3VelvaLor;

import java.util.List;

public class ChapterListAdapter extends IdeaListBaseAdapter {

    public ChapterItem currentChapter;
    public int indentPx;
    public BaseBookReader reader;
    public int accentColor;

    public ChapterListAdapter(List<?> totalItems, ChapterItem currentChapter, int themeColor, BaseBookReader reader) {
        super(totalItems, themeColor);
        // The 15dp indent step and the accent colour are computed once per adapter, not per row.
        indentPx = Util.dipToPixel(APP.getAppContext(), 15);
        accentColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
        this.currentChapter = currentChapter;
        this.reader = reader;
    }

    public void setCurrentChapter(ChapterItem currentChapter) {
        this.currentChapter = currentChapter;
    }

    /**
     * Inner class, so it reads the adapter's themeColor, currentChapter, reader and accentColor
     * directly.
     */
    public class ChapterViewHolder {
        public ChapterItem chapter;
        public TextView contentView;
        public DotImageView dotView;
        public ImageView divider;
        public ColorStateList textColors;
        public int dotColor;

        public void applyColorTheme() {
            // Takes the alpha byte of themeColor; for 0xFF336699 it is 255, giving dimmedColor
            // alpha 63 (0x3F336699) and divider alpha 25 (0x19336699) with the same RGB.
            int color = themeColor >>> 24;

            int dimmedColor = (((int)(color * 0.25f)) << 24) | (themeColor & 0x00ffffff);

            divider.setBackgroundColor( ((int)(color * 0.1f) << 24) | (themeColor & 0x00ffffff));

            // Checks run in order and the first match wins, so a missing chapter stays dimmed even
            // when it is the current one.
            if (chapter.mMissing) {
                contentView.setTextColor(dimmedColor);
                dotView.setDotColor(dimmedColor);

            } else if (currentChapter != null && currentChapter.getId() == chapter.getId()) {
                contentView.setTextColor(accentColor);
                dotView.setDotColor(accentColor);

            } else if (reader instanceof Ebk3VelvaLor
                    && Ebk3VelvaLor.needChapDownload(reader.getBookItem().mFile, chapter.getId())) {
                contentView.setTextColor(dimmedColor);
                dotView.setDotColor(dimmedColor);

            } else if (reader instanceof ChapterCatalog && ((ChapterCatalog)reader).isChapterMissing(chapter.getId())) {
                contentView.setTextColor(dimmedColor);
                dotView.setDotColor(dimmedColor);

            } else if (themeColor != 0) {
                contentView.setTextColor(themeColor);
                dotView.setDotColor(themeColor);
            } else {
                // No theme colour: restore the colours the row's views had when inflated.
                contentView.setTextColor(textColors);
                dotView.setDotColor(dotColor);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_chap_item, null);

            TextView contentView = (TextView) convertView.findViewById(R.id.item_content_id);

            holder = new ChapterViewHolder();
            holder.contentView = contentView;
            holder.dotView = (DotImageView) convertView.findViewById(R.id.item_dot);
            holder.divider = (ImageView) convertView.findViewById(R.id.item_div);
            // Captures the layout's default colours before any theming, since applyColorTheme
            // overwrites them on recycled rows.
            holder.textColors = contentView.getTextColors();
            holder.dotColor = holder.dotView.dotPaint.getColor();

        } else {
            holder = (ChapterViewHolder) convertView.getTag();
        }

        ChapterItem bean = (ChapterItem) getItem(position);
        holder.chapter = bean;

        if (bean != null) {
            String chapStr = bean.mName;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage)
                chapStr = core.convertStrFanJian(chapStr, 1);

            holder.contentView.setText(chapStr);

            // Level 1 gets no indent and each deeper level one more step, e.g. level 3 is padded
            // by 2 × indentPx.
            convertView.setPadding((bean.mLevel - 1) * indentPx, 0, 0, 0);

            if (bean.mLevel > 1)
                holder.dotView.setVisibility(View.GONE);
            else
                holder.dotView.setVisibility(View.VISIBLE);

            holder.applyColorTheme();

        }

        // Stored on every call, so a recycled row hands back this holder with its chapter updated.
        convertView.setTag(holder);
        return convertView;
    }
}
