package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Share.ShareLayout;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;

import app.file2.ShareStyleDrawable;

/**
 * One page of the note share card: the sharer (or, for a comment, its stars), the passage, the
 * reader's idea, then the book with its cover and a QR code. The background is a
 * ShareStyleDrawable of the page's style (0 to 3). The views are found by the R.id names the card
 * binds.
 */
public class SharePageView extends ShareLayout {
    public LinearLayout userInfoLayout;
    public LinearLayout ideaLayout;
    public TextView digestView;
    public StarView starView;
    public ScrollView scrollLayout;
    public ShareStyleDrawable styleDrawable;

    public SharePageView(Context context) {
        super(context);
        init(context);
    }

    public SharePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int padding = Util.dipToPixel(context, 24);

        scrollLayout = new ScrollView(context);
        scrollLayout.setId(R.id.share_book_scroll_layout);
        scrollLayout.setVerticalScrollBarEnabled(false);
        scrollLayout.setPadding(padding, padding, padding, padding);
        addView(scrollLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        scrollLayout.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // sharer: avatar, name and date
        userInfoLayout = new LinearLayout(context);
        userInfoLayout.setOrientation(HORIZONTAL);
        userInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
        MultiShapeView userCover = new MultiShapeView(context);
        userCover.setId(R.id.id_user_cover);
        userCover.shape = MultiShapeView.SHAPE_CIRCLE;
        int avatarSize = Util.dipToPixel(context, 36);
        userInfoLayout.addView(userCover, new LayoutParams(avatarSize, avatarSize));
        LinearLayout nameLayout = new LinearLayout(context);
        nameLayout.setOrientation(VERTICAL);
        nameLayout.setPadding(Util.dipToPixel(context, 10), 0, 0, 0);
        nameLayout.addView(newText(context, R.id.id_user_name, 14));
        nameLayout.addView(newText(context, R.id.id_share_time, 11));
        userInfoLayout.addView(nameLayout);
        content.addView(userInfoLayout);

        // a comment's stars
        starView = new StarView(context);
        starView.setId(R.id.id_share_comment);
        starView.setVisibility(GONE);
        content.addView(starView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel(context, 16)));

        digestView = newText(context, View.NO_ID, 16);
        digestView.setLineSpacing(Util.dipToPixel(context, 6), 1f);
        LayoutParams digestParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        digestParams.topMargin = Util.dipToPixel(context, 20);
        content.addView(digestView, digestParams);

        ideaLayout = new LinearLayout(context);
        ideaLayout.setOrientation(VERTICAL);
        DashTextView ideaView = new DashTextView(context);
        ideaView.setId(R.id.id_book_idea);
        ideaView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ideaView.setLineSpacing(Util.dipToPixel(context, 6), 1f);
        ideaLayout.addView(ideaView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams ideaParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ideaParams.topMargin = Util.dipToPixel(context, 16);
        content.addView(ideaLayout, ideaParams);

        // the book: cover, name and author, QR code
        LinearLayout bookLayout = new LinearLayout(context);
        bookLayout.setOrientation(HORIZONTAL);
        bookLayout.setGravity(Gravity.CENTER_VERTICAL);
        MultiShapeView bookCover = new MultiShapeView(context);
        bookCover.setId(R.id.id_book);
        bookLayout.addView(bookCover, new LayoutParams(Util.dipToPixel(context, 45), Util.dipToPixel(context, 60)));
        LinearLayout bookInfo = new LinearLayout(context);
        bookInfo.setOrientation(VERTICAL);
        bookInfo.setPadding(Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10), 0);
        TextView bookName = newText(context, R.id.id_book_name, 14);
        bookName.setTypeface(Typeface.DEFAULT_BOLD);
        bookName.setSingleLine();
        bookInfo.addView(bookName);
        TextView author = newText(context, R.id.id_book_author, 12);
        author.setSingleLine();
        bookInfo.addView(author);
        bookLayout.addView(bookInfo, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView qrCode = new ImageView(context);
        qrCode.setId(R.id.id_iv_qr_code);
        int qrSize = Util.dipToPixel(context, 52);
        bookLayout.addView(qrCode, new LayoutParams(qrSize, qrSize));
        LayoutParams bookParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bookParams.topMargin = Util.dipToPixel(context, 24);
        content.addView(bookLayout, bookParams);

        styleDrawable = new ShareStyleDrawable(context);
        setBackground(styleDrawable);
    }

    private static TextView newText(Context context, int id, int sizeDip) {
        TextView textView = new TextView(context);
        textView.setId(id);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDip);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    /**
     * Sets the page up for a style. forShare is the page drawn into the share image, which gets a
     * thin frame; a comment page shows its stars in place of the sharer; night dims the page.
     * Styles 2 (cover) and 3 (dark) take light text.
     */
    public void configure(boolean forShare, boolean comment, boolean night, int style) {
        styleDrawable.setStyle(style);
        if (style == 1) {
            styleDrawable.setTopLineHeight(Util.dipToPixel(getContext(), 10));
        }
        int textColor = (style == 2 || style == 3) ? Color.WHITE : getResources().getColor(R.color.item_h1_text_color);
        setTextColor(this, textColor);
        starView.setVisibility(comment ? VISIBLE : GONE);
        userInfoLayout.setVisibility(comment ? GONE : VISIBLE);
        setBorder(forShare ? Util.dipToPixel(getContext(), 1) : 0, getResources().getColor(R.color.item_share_pressed));
        setForeground(night ? new ColorDrawable(0x66000000) : null);
    }

    private static void setTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColor(group.getChildAt(i), color);
            }
        }
    }

    @Override
    public ShareStyleDrawable getBackground() {
        return (ShareStyleDrawable) super.getBackground();
    }
}
