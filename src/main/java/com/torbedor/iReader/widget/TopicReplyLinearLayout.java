package com.torbedor.iReader.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * The card of one local note in the note list, built in code: the chapter name and the quoted
 * text on top, the remark below and a row with the time and the delete, edit and share buttons.
 * The children carry the id_card_* ids the list adapter looks up and binds.
 */
public class TopicReplyLinearLayout extends LinearLayout {

    public TopicReplyLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public TopicReplyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int pad = Util.dipToPixel(context, 16);
        setPadding(pad, Util.dipToPixel(context, 12), pad, Util.dipToPixel(context, 12));
        setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The quoted part sits in a RelativeLayout: the adapter sets a RelativeLayout top margin
        // on the quote container.
        RelativeLayout head = new RelativeLayout(context);
        TextView chapter = new TextView(context);
        chapter.setId(R.id.id_card_chapter_name);
        chapter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        chapter.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        chapter.setSingleLine();
        chapter.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(chapter, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        BookNoteFrameLayout origin = new BookNoteFrameLayout(context);
        origin.setId(R.id.id_card_note_origin_container);
        TextView summary = new TextView(context);
        summary.setId(R.id.id_card_note_summary);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        summary.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setLineSpacing(Util.dipToPixel(context, 3), 1f);
        origin.addView(summary, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        origin.addView(newFoldIcon(context, R.id.id_card_note_origin_desc_iv), newFoldIconParams(context));
        RelativeLayout.LayoutParams originParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        originParams.addRule(RelativeLayout.BELOW, R.id.id_card_chapter_name);
        head.addView(origin, originParams);
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The remark container takes a LinearLayout bottom margin from the adapter.
        BookNoteFrameLayout remark = new BookNoteFrameLayout(context);
        remark.setId(R.id.id_card_note_remark_container);
        TextView content = new TextView(context);
        content.setId(R.id.id_card_note_content);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        content.setTextColor(getResources().getColor(R.color.color_common_text_primary));
        content.setEllipsize(TextUtils.TruncateAt.END);
        content.setLineSpacing(Util.dipToPixel(context, 4), 1f);
        remark.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        remark.addView(newFoldIcon(context, R.id.id_card_note_desc_iv), newFoldIconParams(context));
        LayoutParams remarkParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        remarkParams.topMargin = Util.dipToPixel(context, 8);
        addView(remark, remarkParams);

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        TextView time = new TextView(context);
        time.setId(R.id.id_card_note_time);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        time.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        bottom.addView(time, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(newActionButton(context, R.id.id_card_topic_del, android.R.drawable.ic_menu_delete));
        bottom.addView(newActionButton(context, R.id.id_card_topic_edit, android.R.drawable.ic_menu_edit));
        bottom.addView(newActionButton(context, R.id.id_card_topic_share, android.R.drawable.ic_menu_share));
        addView(bottom, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static ImageView newFoldIcon(Context context, int id) {
        ImageView icon = new ImageView(context);
        icon.setId(id);
        icon.setImageResource(R.drawable.idea_content_down);
        icon.setVisibility(GONE);
        return icon;
    }

    private static FrameLayout.LayoutParams newFoldIconParams(Context context) {
        int size = Util.dipToPixel(context, 16);
        return new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.BOTTOM);
    }

    private static ImageView newActionButton(Context context, int id, int icon) {
        ImageView button = new ImageView(context);
        button.setId(id);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = Util.dipToPixel(context, 6);
        button.setPadding(pad, pad, pad, pad);
        int size = Util.dipToPixel(context, 36);
        button.setLayoutParams(new LayoutParams(size, size));
        return button;
    }
}
