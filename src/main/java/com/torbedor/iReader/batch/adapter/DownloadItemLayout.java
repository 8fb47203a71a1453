package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;

/**
 * A row of the download lists: the check box at the left (shown while picking), and the
 * content: cover, title, status, size and tag, an arrow or a "more" button; a divider below.
 * The holders fill it and show what they need.
 */
public class DownloadItemLayout extends FrameLayout {

    public final ThreeStateCheckBox checkBox;
    public final LinearLayout contentLayout;
    public final BookCoverView coverView;
    public final TextView titleText;
    public final TextView statusText;
    public final TextView sizeText;
    public final TextView tagText;
    public final ImageView arrowImage;
    public final ImageView moreButton;
    public final View dividerView;

    public DownloadItemLayout(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = Util.dipToPixel(context, 16);

        checkBox = new ThreeStateCheckBox(context);
        LayoutParams checkParams = new LayoutParams(Util.dipToPixel(context, 50), Util.dipToPixel(context, 50));
        checkParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        checkBox.setVisibility(GONE);
        addView(checkBox, checkParams);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.setPadding(padding, padding, padding, padding);
        addView(contentLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        coverView = new BookCoverView(context);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(Util.dipToPixel(context, 48), Util.dipToPixel(context, 64));
        coverParams.rightMargin = padding;
        contentLayout.addView(coverView, coverParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleText = newText(context, 16, Color.parseColor("#ff222222"));
        statusText = newText(context, 12, Color.parseColor("#ff999999"));
        sizeText = newText(context, 12, Color.parseColor("#ff999999"));
        tagText = newText(context, 10, Color.parseColor("#ffe8554d"));
        texts.addView(titleText);
        texts.addView(statusText);
        texts.addView(sizeText);
        texts.addView(tagText);

        arrowImage = new ImageView(context);
        contentLayout.addView(arrowImage);
        moreButton = new ImageView(context);
        moreButton.setPadding(padding / 2, padding / 2, 0, padding / 2);
        contentLayout.addView(moreButton);

        dividerView = new View(context);
        dividerView.setBackgroundColor(Color.parseColor("#ffeeeeee"));
        LayoutParams dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.gravity = Gravity.BOTTOM;
        dividerParams.leftMargin = padding;
        addView(dividerView, dividerParams);
    }

    private static TextView newText(Context context, int sizeSp, int color) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(color);
        text.setSingleLine();
        return text;
    }
}
