/*
 * Builds one recommended-book row entirely in code: a rounded cover with an optional dark mask, a
 * one-line name beside a right-aligned rank, a two-line description, and a bottom row holding a
 * completion line and an add-to-shelf label. All sizes and base colours are static fields filled
 * once by the static initializer, so every row shares the same pixel dimensions. Each constructor
 * funnels into the three-argument one, which pads the outer layout and builds the child views.
 * applyState and setAddShelf then recolour those views, and both finish in updateAddButtonAlpha.
 */
package com.torbedor.iReader.chaprec;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.Util;

public class ChapterRecBookLayout extends LinearLayout {

    /**
     * Pixel values converted once from dp and shared by every instance; they are read only while a
     * row is being built, so changing one affects only rows constructed afterwards.
     */
    public static int leftPadding,rightPadding,verticalPadding,coverRightMargin, coverWidth,coverHeight,smallSpacing,horizontalPadding,bookNameColor,descriptionColor,lightBackgroundColor;

    public BookCoverView coverView;
    public View coverMask;
    public TextView bookNameView,rankView,descriptionView,completeView,addShelfButton;
    public RelativeLayout contentLayout;
    public boolean addShelf;
    /**
     * Last values passed to applyState; alphaFactor also decides the add-to-shelf text alpha.
     */
    public int textColor;
    public float alphaFactor;


    public ChapterRecBookLayout(Context context) {
        this(context, null);
    }

    public ChapterRecBookLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChapterRecBookLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        // The outer layout adds 15dp on both sides, and contentLayout adds its own 8dp left, 0dp
        // right and 12dp top and bottom padding inside that.
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
        buildLayout(context);
    }

    private void updateAddButtonAlpha() {
        // Picks one of two alphas by a strict threshold: 0.8 gives 0.65, so (int)(0.65*255)=165;
        // 0.65 itself or lower gives 0.35, so (int)89.25=89. withAlpha keeps the current colour
        // and replaces only its alpha.
        float alpha = alphaFactor > 0.65f?0.65f:0.35f;
        addShelfButton.setTextColor(addShelfButton.getTextColors().withAlpha((int) (alpha*255)));
    }


    private void buildLayout(Context context) {
        Resources resources = getResources();
        // contentLayout is still null on the constructor's call, and the check prevents a second
        // set of children from being added if this runs again.
        if (contentLayout == null) {
            contentLayout = new RelativeLayout(context);
            // Clipping is off so children can draw past their own bounds and into the padding.
            contentLayout.setClipChildren(false);
            contentLayout.setClipToPadding(false);
            contentLayout.setPadding(leftPadding,verticalPadding,rightPadding,verticalPadding);
            addView(contentLayout,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            {
                // cover
                RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(coverWidth,coverHeight);
                // The cover and the mask share this one params object, so the mask covers exactly
                // the cover's area.
                coverLayoutParams.rightMargin = coverRightMargin;
                coverView = new BookCoverView(context);
                coverView.setId(R.id.id_book_cover);
                coverView.setNeedShadowBg(true);
                coverView.setRadius(true, Util.dipToPixel2(6));
                contentLayout.addView(coverView,coverLayoutParams);
                coverMask = new View(context);
                coverMask.setBackgroundColor(0xA5000000);
                // Replaces the flat background set just before with a shape using the same 6dp
                // corner radius as the cover.
                coverMask.setBackground(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(6), Color.parseColor("#A5000000")));
                // INVISIBLE rather than GONE keeps the mask laid out; applyState toggles it.
                coverMask.setVisibility(View.INVISIBLE);
                contentLayout.addView(coverMask,coverLayoutParams);
            }
            {
                // rank, aligned to the right edge
                rankView = new TextView(context);
                // The id must be set before the name's LEFT_OF rule reads rankView.getId().
                rankView.setId(R.id.tv_rank);
                rankView.setMaxLines(1);
                rankView.setEllipsize(TextUtils.TruncateAt.END);
                rankView.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                rankView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                RelativeLayout.LayoutParams rankLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rankLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                contentLayout.addView(rankView,rankLayoutParams);
            }
            {
                // book name
                bookNameView = new TextView(context);
                bookNameView.setId(R.id.id_tv_book_name);
                bookNameView.setMaxLines(1);
                bookNameView.setEllipsize(TextUtils.TruncateAt.END);
                bookNameView.setTextColor(bookNameColor);
                bookNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Places the name between the cover and the rank, with a 5dp gap before the rank
                // so a long name ellipsizes instead of overlapping it.
                nameLayoutParams.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
                nameLayoutParams.addRule(RelativeLayout.LEFT_OF, rankView.getId());
                nameLayoutParams.rightMargin = Util.dipToPixel2(5);
                contentLayout.addView(bookNameView,nameLayoutParams);
            }
            {
                // book description
                descriptionView = new TextView(context);
                descriptionView.setId(R.id.id_book_desc);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                descriptionView.setTextColor(descriptionColor);
                descriptionView.setMaxLines(2);
                descriptionView.setLineSpacing(0, 1.3f);
                descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                RelativeLayout.LayoutParams descLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only left and top rules are set, so the description's width runs to the parent's
                // right edge and it wraps to at most two lines.
                descLayoutParams.addRule(RelativeLayout.BELOW, bookNameView.getId());
                descLayoutParams.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
                descLayoutParams.topMargin = Util.dipToPixel(context,5);
                contentLayout.addView(descriptionView,descLayoutParams);
            }
            {
                // add-to-shelf button and completion status, aligned to the cover's bottom
                addShelfButton = new TextView(context);
                addShelfButton.setId(R.id.add_book);
                addShelfButton.setText("加入书架");
                addShelfButton.setTextColor(getResources().getColor(R.color.colorAccent));
                addShelfButton.setPadding(Util.dipToPixel2(10),0,Util.dipToPixel2(10),0);
                addShelfButton.setGravity(Gravity.CENTER);
                // A fixed 22dp height; applyState gives it an 11dp corner radius, half of that
                // height, which fully rounds the ends.
                RelativeLayout.LayoutParams shelfParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(22));
                shelfParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                shelfParams.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
                shelfParams.leftMargin  = Util.dipToPixel2(2);
                contentLayout.addView(addShelfButton,shelfParams);

                completeView = new TextView(context);
                completeView.setId(R.id.iv_complete);
                completeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                completeView.setTextColor(resources.getColor(R.color.color_59181A22));
                completeView.setEllipsize(TextUtils.TruncateAt.END);
                completeView.setMaxLines(1);
                RelativeLayout.LayoutParams compLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(22));
                compLayoutParams.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
                compLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
                // Fills the space between the cover and the button; it has the same 22dp height
                // and bottom alignment, so both sit on the cover's bottom edge.
                compLayoutParams.addRule(RelativeLayout.LEFT_OF,addShelfButton.getId());
                contentLayout.addView(completeView,compLayoutParams);
            }
        }
    }

    static{
        // Runs once when the class is initialised, before any constructor reads these fields; the
        // cover is 80dp by 107dp.
        leftPadding = Util.dipToPixel2(8);
        rightPadding = Util.dipToPixel2(0);
        verticalPadding = Util.dipToPixel2(12);
        coverRightMargin = Util.dipToPixel2(12);
        coverWidth = Util.dipToPixel2(80);
        coverHeight = Util.dipToPixel2(107);
        smallSpacing = Util.dipToPixel2(3);
        horizontalPadding = Util.dipToPixel2(15);
        bookNameColor = 0xFF181A22;
        // Same RGB as the name colour but with alpha 0x59, so the description appears as a faded
        // version of it.
        descriptionColor = 0x59181A22;
        lightBackgroundColor = 0xFFF36A11;
    }

    /**
     * Expects alphaFactor between 0 and 1. The name uses textColor as given, while the description
     * and completion lines use it at 0.65 alpha. The rank alpha is 255*alphaFactor, so 0.5 gives
     * 127.
     */
    public void applyState(boolean showMask,float alphaFactor,int textColor){
        this.textColor = textColor;
        this.alphaFactor = alphaFactor;

        bookNameView.setTextColor(textColor);
        descriptionView.setTextColor(Util.getAlphaColor(0.65f, textColor));
        completeView.setTextColor(Util.getAlphaColor(0.65f, textColor));
        rankView.setTextColor(rankView.getTextColors().withAlpha((int) (255 * alphaFactor)));
        // An exact match with 1 selects a black-tinted translucent pill, and any other value, even
        // 0.99, selects a white-tinted one.
        if (alphaFactor == 1) {
            addShelfButton.setBackgroundDrawable(Util.getShapeRoundBg(1, Color.parseColor("#0D000000"), Util.dipToPixel2(11), Color.parseColor("#05000000")));
        }else{
            addShelfButton.setBackgroundDrawable(Util.getShapeRoundBg(1, Color.parseColor("#0DFFFFFF"), Util.dipToPixel2(11), Color.parseColor("#08FFFFFF")));
        }
        // The mask darkens the cover only while showMask is true.
        if(showMask){
            coverMask.setVisibility(VISIBLE);
        }else{
            coverMask.setVisibility(INVISIBLE);
        }
        // Runs last so the button alpha follows the alphaFactor stored above.
        updateAddButtonAlpha();
    }

    /**
     * Stores the flag and re-applies the button alpha from the current alphaFactor, which is 0
     * until applyState sets it.
     */
    public void setAddShelf(boolean val){
        this.addShelf = val;
        updateAddButtonAlpha();
    }

}
