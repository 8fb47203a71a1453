/*
 * Shows one local note in a notes list: a colored dot for the highlight, the chapter name, a time
 * string, the quoted text and an optional remark. The panel passed to the first constructor
 * supplies the book reader and the font color. bindData fills the views from a LocalIdeaBean and
 * then recolors them from that font color. Taps and long presses pass the bound position to the
 * inherited listener, and a tap also sends a click event built from the book and the note.
 */
package app.reader.note.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.chm.reader.BaseBookReader;
import zalverel.idea2.UiItem;
import zalverel.wonderfulnotes.WonderfulNotesPanel;

public class LocalNoteViewHolder extends ItemHolder<UiItem> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Null when built without a panel; chapter names are then not looked up and no click event is
     * sent.
     */
    public BaseBookReader bookContext;
    public TextView chapterNameText;
    public TextView publishDate;
    public TextView quotationPrefix;
    /**
     * ARGB font color from the panel; 0 means no theming is applied.
     */
    public int textColor;
    public View divider;
    public LocalIdeaBean idea;
    public TextView quotationText;
    public TextView notePrefix;
    public TextView remarkText;
    public View colorPoint;

    /**
     * Inflates the item layout first, then reads the book reader and font color from config. A
     * null config leaves both unset.
     */
    public LocalNoteViewHolder(Context context, WonderfulNotesPanel config) {
        this(context, View.inflate(context, R.layout.local_note_item_layout, null));
        if (config != null) {
            this.bookContext = config.getBookContext();
            this.textColor = config.getFontColor();
        }
    }

    public LocalNoteViewHolder(Context context, View itemView) {
        super(context, itemView);
    }

    @Override
    public void initViews(View rootView) {
        // Click and long click are set on the whole row, not on single child views.
        this.rootView.setOnClickListener(this);
        this.rootView.setOnLongClickListener(this);

        this.colorPoint = rootView.findViewById(R.id.color_point);
        this.chapterNameText = (TextView) rootView.findViewById(R.id.chapter_name_txt);
        this.publishDate = (TextView) rootView.findViewById(R.id.publish_date);
        this.quotationPrefix = (TextView) rootView.findViewById(R.id.quotation_prefix);
        this.quotationText = (TextView) rootView.findViewById(R.id.quotation_text);
        this.notePrefix = (TextView) rootView.findViewById(R.id.note_prefix);
        this.remarkText = (TextView) rootView.findViewById(R.id.note_text);
        this.divider = rootView.findViewById(R.id.divider);

    }

    @Override
    public void bindData(UiItem data, int position) {
        super.bindData(data, position);
        // Items that are not a LocalIdeaBean still go to super.bindData, but the views stay
        // unchanged.
        if (data != null && data instanceof LocalIdeaBean) {
            this.position = position;
            idea = (LocalIdeaBean) data;
            // Only non-percent ideas recolor the dot, and they are read as BookHighLight to get
            // the highlight color. For a percent idea the dot keeps its current background.
            if (!idea.isPercent()) {
                applyBackgroundColor(colorPoint, ((BookHighLight) idea).color);
            }
            // positionS is turned into a chapter name through bookContext.
            setTextOrEmpty(chapterNameText, idea.positionS);
            publishDate.setText(Util.getTimeString(Util.getTimePassed(idea.style), idea.style));
            String summary = idea.summary;
            // convert between simplified and traditional Chinese when the reader asks for it
            summary = ConfigMgr.getInstance().getReadConfig().mLanguage ? core
                    .convertStrFanJian(summary, 1) : summary;
            quotationText.setText(summary);
            // TextUtils.isEmpty treats null and empty the same, so either one hides both the
            // remark label and the remark text. When a remark is present, remarkSimpleFormat is
            // shown rather than the raw remark.
            if (TextUtils.isEmpty(idea.remark)) {
                notePrefix.setVisibility(View.GONE);
                remarkText.setVisibility(View.GONE);
            } else {
                notePrefix.setVisibility(View.VISIBLE);
                remarkText.setVisibility(View.VISIBLE);
                remarkText.setText(idea.remarkSimpleFormat);
            }
            // Colors are applied on every bind, so each bound row gets the panel's colors.
            applyColorTheme();
        }
    }

    @Override
    public void applyColorTheme() {
        // When textColor is 0, the layout's own colors stay.
        if (this.textColor != 0) {
            // The unsigned shift keeps alpha in 0..255 even when the top bit is set. The 16777215
            // mask keeps only RGB. Example: 0xFF333333 gives alpha 255, so 255 * 0.7 = 178 (0xB2)
            // and secondaryColor = 0xB2333333. The divider gets 25 (0x19), so 0x19333333.
            int alpha = textColor >>> 24;
            // secondary texts use the font color at 70% of its alpha, the divider at 10%
            int secondaryColor = ((int) (alpha * 0.7f) << 24) + (textColor & 16777215);
            chapterNameText.setTextColor(secondaryColor);
            publishDate.setTextColor(secondaryColor);
            quotationPrefix.setTextColor(secondaryColor);
            // The quoted text and the remark keep the full font color, while the chapter, the date
            // and both prefixes use the dimmed one.
            quotationText.setTextColor(this.textColor);
            notePrefix.setTextColor(secondaryColor);
            remarkText.setTextColor(this.textColor);
            divider.setBackgroundColor(((int) (0.1F * alpha) << 24) + (textColor & 16777215));
        }
    }

    /**
     * Draws the dot as an oval, filled with the palette color after Util.getNightColor adjusts it.
     * A new drawable is made on each call.
     */
    private void applyBackgroundColor(View view, int bgColor) {
        // map the highlight color to its palette color, red for anything else
        int color;
        if (bgColor == -12408335) {
            color = R.color.color_FF42a9f1;
            color = APP.getResources().getColor(color);
        } else if (bgColor == -11093194) {
            color = R.color.color_FF56bb36;
            color = APP.getResources().getColor(color);
        } else if (bgColor == -6004769) {
            color = R.color.color_FFa45fdf;
            color = APP.getResources().getColor(color);
        } else {
            color = APP.getResources().getColor(R.color.color_FFE8554D);
        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Util.getNightColor(color));
        view.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Looks up the chapter name at value through bookContext. A blank result clears the text so a
     * reused row shows no old name. Without bookContext the view is not touched.
     */
    private void setTextOrEmpty(TextView view, String value) {
        if (bookContext != null) {
            String chapterName = bookContext.getChapterNameAt(value);
            if (!TextUtils.isEmpty(chapterName)) {
                view.setText(chapterName);
            } else {
                view.setText("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing happens without a listener, and then no click event is sent either.
        if (listener != null) {
            listener.onClick(position);
            trackClickEvent();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true to consume the long press only when a listener took it; otherwise false
        // leaves it unhandled.
        if (listener != null) {
            listener.onLongClick(position);
            return true;
        }
        return false;
    }

    /**
     * Sends nothing without bookContext, and relies on a bound idea.
     */
    private void trackClickEvent() {
        if (bookContext == null) {
            return;
        }
        // page_key is the book ID, cli_res_id is the idea id, block_id is its circle_id and
        // cli_res_pos is the row position.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "read_note");
        map.put("page_name", "\u9605\u8bfb\u9875\u76ee\u5f55\u60f3\u6cd5");
        map.put("page_key", String.valueOf(bookContext.getBookItem().mBookID));

        map.put("cli_res_type", "note");
        map.put("cli_res_name", "");
        map.put("cli_res_id", idea.getId());
        map.put("cli_res_pos", String.valueOf(position));
        map.put("block_type", "note");
        map.put("block_name", "\u4e2a\u4eba\u60f3\u6cd5");
        map.put("block_id", idea.circle_id);
        map.put("block_pos", "0");
        BEvent.clickEvent(map, true, null);
    }
}
