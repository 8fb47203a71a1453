package com.torbedor.iReader.history.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * One row of the reading history: cover, name, a line of details (date and chapter), a badge for
 * audio books, and at the right either the action button ("continue" for books on the shelf,
 * otherwise "add to shelf" / "listen") or, in edit mode, a check box.
 */
public class ReadHistoryItemView extends LinearLayout {

    /** Resource types of audio albums (26, 27); the rest are books. */
    public static final int TYPE_AUDIO_ALBUM = 26;
    public static final int TYPE_AUDIO_BOOK = 27;

    public ImageView mCoverView;
    public TextView mNameView;
    public TextView mTypeView;
    public TextView mDescView;
    public TextView mActionView;
    public CheckBox mCheckBox;

    private boolean mInBookShelf;
    private int mType;

    public ReadHistoryItemView(Context context) {
        this(context, null);
    }

    public ReadHistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel(context, 16);
        setPadding(padding, 0, padding, 0);

        mCoverView = new ImageView(context);
        mCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mCoverView, new LayoutParams(Util.dipToPixel(context, 46), Util.dipToPixel(context, 61)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        LayoutParams textsLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textsLp.leftMargin = Util.dipToPixel(context, 12);
        textsLp.rightMargin = Util.dipToPixel(context, 12);
        addView(texts, textsLp);

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        mNameView = new TextView(context);
        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mNameView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        mNameView.setSingleLine(true);
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(mNameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTypeView = new TextView(context);
        mTypeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mTypeView.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
        mTypeView.setText("听书");
        mTypeView.setPadding(Util.dipToPixel(context, 6), 0, 0, 0);
        mTypeView.setVisibility(GONE);
        nameRow.addView(mTypeView);
        texts.addView(nameRow);

        mDescView = new TextView(context);
        mDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mDescView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        mDescView.setSingleLine(true);
        mDescView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams descLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descLp.topMargin = Util.dipToPixel(context, 8);
        texts.addView(mDescView, descLp);

        mActionView = new TextView(context);
        mActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mActionView.setGravity(Gravity.CENTER);
        int actionPadding = Util.dipToPixel(context, 10);
        mActionView.setPadding(actionPadding, actionPadding / 2, actionPadding, actionPadding / 2);
        addView(mActionView);

        mCheckBox = new CheckBox(context);
        mCheckBox.setVisibility(GONE);
        addView(mCheckBox);

        updateAction();
    }

    public void setBookName(String name) {
        mNameView.setText(name == null ? "" : name);
    }

    public void setBookDesc(String desc) {
        mDescView.setText(desc == null ? "" : desc);
    }

    /** The resource type of the entry (see TYPE_AUDIO_*); audio entries get the badge. */
    public void setType(int type) {
        mType = type;
        mTypeView.setVisibility(isAudio() ? VISIBLE : GONE);
        updateAction();
    }

    public void setIsInBookShelf(boolean inBookShelf) {
        mInBookShelf = inBookShelf;
        updateAction();
    }

    /** Edit mode shows the check box (checked as given) in place of the action button. */
    public void setIsEdit(boolean edit, boolean checked) {
        mCheckBox.setVisibility(edit ? VISIBLE : GONE);
        mCheckBox.setChecked(checked);
        mActionView.setVisibility(edit ? GONE : VISIBLE);
    }

    private boolean isAudio() {
        return mType == TYPE_AUDIO_ALBUM || mType == TYPE_AUDIO_BOOK;
    }

    private void updateAction() {
        if (mInBookShelf) {
            mActionView.setText(isAudio() ? "继续听" : "继续阅读");
            mActionView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        } else {
            mActionView.setText(isAudio() ? "去收听" : "去阅读");
            mActionView.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
        }
    }
}
