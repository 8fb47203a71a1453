package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.bookshelf.ui.ShelfLayoutConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * Builds in code a bookshelf grid cell for a video-reward entry. The cell has a cover image with a
 * title, a number and a unit label laid over its center, and a bold two-line name plus a one-line
 * subtitle below it. ConstraintLayout chains anchor every overlay to the cover, so the overlays
 * follow it if updateCoverSize resizes it. Two pieces of state, mode and enabled, together choose
 * the cover drawable, whether the unit label is visible, the number's text size and the dimming of
 * the lower text. setMode and setAvailable both reapply all of these, so callers change appearance
 * through them and not by editing the views directly.
 */
public class ShelfVideoView extends ConstraintLayout {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_BADGE = 1;
    public static final int MODE_HIDDEN_UNIT = 2;

    private ImageView coverView;
    private TextView coverTitleView;
    private TextView coverNumView;
    private TextView bookNameView;
    private TextView chapterView;
    private TextView unitView;

    private int coverWidth;
    private int coverHeight;
    /**
     * The initial -1 matches no mode case. Until setMode is called, the cover has no image, the
     * unit stays visible and the number keeps its initial size of 20.
     */
    private int mode = -1;
    private boolean enabled = true;

    public ShelfVideoView(Context context) {
        this(context, null);
    }

    public ShelfVideoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setPadding(0, 0, 0, Util.dipToPixel2(7));

        // The cover width is the grid image width minus the shelf's left and right cover padding,
        // and the height is the single-book height. Both are read from global layout values when
        // the view is constructed.
        coverWidth = PluginRely.GRID_VIEW_IMAGE_WIDTH - ShelfLayoutConfig.coverPaddingLeft - ShelfLayoutConfig.coverPaddingRight;
        coverHeight = PluginRely.GRID_VIEW_SINGLE_BOOK_HEIGHT;

        // cover
        ImageView coverView = new ImageView(getContext());
        coverView.setId(R.id.cover_iv);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(coverWidth, coverHeight);
        params.leftToLeft = LayoutParams.PARENT_ID;
        params.rightToRight = LayoutParams.PARENT_ID;
        params.topToTop = LayoutParams.PARENT_ID;
        params.topMargin = PluginRely.GRID_VIEW_ITEM_PADDING_BG_TOP + PluginRely.GRID_VIEW_ITEM_PADDING_TOP;
        coverView.setLayoutParams(params);
        addView(coverView);
        this.coverView = coverView;

        // cover title
        TextView coverTitleView = new TextView(getContext());
        coverTitleView.setId(R.id.cover_title);
        coverTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        coverTitleView.setTextColor(0xfffffbe5);
        coverTitleView.setSingleLine(true);
        coverTitleView.setIncludeFontPadding(false);
        coverTitleView.setText("最高可得");
        params = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftToLeft = coverView.getId();
        params.rightToRight = coverView.getId();
        params.topToTop = coverView.getId();
        // The title and the number form a packed vertical chain bounded by the cover. A bias of
        // 0.25 places the pair in the upper part of the cover instead of its center.
        params.bottomToTop = R.id.cover_num;
        params.verticalChainStyle = LayoutParams.CHAIN_PACKED;
        params.verticalBias = 0.25f;
        coverTitleView.setLayoutParams(params);
        addView(coverTitleView);
        this.coverTitleView = coverTitleView;

        // cover num
        TextView coverNumView = new TextView(getContext());
        coverNumView.setId(R.id.cover_num);
        coverNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        coverNumView.setTextColor(0xfffffbe5);
        coverNumView.setSingleLine(true);
        coverNumView.setIncludeFontPadding(false);
        coverNumView.getPaint().setFakeBoldText(true);
        params = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftToLeft = coverView.getId();
        // The number and the unit form a packed horizontal chain between the cover's edges, so the
        // pair is centered together. When MODE_HIDDEN_UNIT makes the unit GONE, the chain
        // collapses and the number is centered alone.
        params.rightToLeft = R.id.cover_unit;
        params.topToBottom = coverTitleView.getId();
        params.bottomToBottom = coverView.getId();
        params.topMargin = Util.dipToPixel2(2);
        params.horizontalChainStyle = LayoutParams.CHAIN_PACKED;
        coverNumView.setLayoutParams(params);
        addView(coverNumView);
        this.coverNumView = coverNumView;

        // cover unit
        TextView unitView = new TextView(getContext());
        unitView.setId(R.id.cover_unit);
        unitView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        unitView.setTextColor(0xfffffbe5);
        unitView.setSingleLine(true);
        unitView.setText("金币");
        params = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftToRight = coverNumView.getId();
        params.rightToRight = coverView.getId();
        // Baseline alignment keeps the small 8-unit unit text sitting on the same line as the
        // large number.
        params.baselineToBaseline = coverNumView.getId();
        unitView.setLayoutParams(params);
        addView(unitView);
        this.unitView = unitView;

        // book name
        TextView bookNameView = new TextView(getContext());
        bookNameView.setId(R.id.book_name_tv);
        bookNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        bookNameView.setTextColor(0xff222222);
        bookNameView.getPaint().setFakeBoldText(true);
        bookNameView.setLines(2);
        bookNameView.setText("看视频领红包");
        bookNameView.setEllipsize(TextUtils.TruncateAt.END);
        // Negative extra line spacing pulls the two name lines closer together.
        bookNameView.setLineSpacing(-Util.dipToPixel2(1),1.0f);
        params = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftToLeft = coverView.getId();
        params.rightToRight = coverView.getId();
        params.topToBottom = coverView.getId();
        params.topMargin = Util.dipToPixel2(4);
        // A bias of zero together with constrainedWidth left-aligns the text and caps its width at
        // the cover width, so the end ellipsis takes effect instead of the text overflowing the
        // cell.
        params.horizontalBias = 0.0f;
        params.constrainedWidth = true;
        bookNameView.setLayoutParams(params);
        addView(bookNameView);
        this.bookNameView = bookNameView;

        // chapter
        TextView chapterView = new TextView(getContext());
        chapterView.setId(R.id.book_chap);
        chapterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        // The subtitle color is a semi-transparent gray. setMode swaps it for a more transparent
        // one when the cell is disabled.
        chapterView.setTextColor(0x80333333);
        chapterView.setSingleLine(true);
        chapterView.setText("福利活动");
        chapterView.setEllipsize(TextUtils.TruncateAt.END);
        params = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftToLeft = coverView.getId();
        params.rightToRight = coverView.getId();
        params.topToBottom = bookNameView.getId();
        params.topMargin = Util.dipToPixel2(5);
        params.horizontalBias = 0.0f;
        params.constrainedWidth = true;
        chapterView.setLayoutParams(params);
        addView(chapterView);
        this.chapterView = chapterView;
    }

    public void setCoverTitle(String title) {
        coverTitleView.setText(title);
    }

    public boolean isAvailable() {
        return enabled;
    }

    public void updateCoverSize() {
        // The sizes are recomputed only when one of them was not positive at construction, for
        // example because the global grid values were still unset then. Once both are positive,
        // later calls do nothing.
        if ((coverWidth <= 0 || coverHeight <= 0)) {
            ViewGroup.LayoutParams params = coverView.getLayoutParams();
            coverWidth = PluginRely.GRID_VIEW_IMAGE_WIDTH - ShelfLayoutConfig.coverPaddingLeft - ShelfLayoutConfig.coverPaddingRight;
            coverHeight = PluginRely.GRID_VIEW_SINGLE_BOOK_HEIGHT;
            params.width = coverWidth;
            params.height = coverHeight;
            coverView.setLayoutParams(params);
        }
    }

    public void setBookName(String text) {
        bookNameView.setText(text);
    }

    public void setChapterName(String text) {
        this.chapterView.setText(text);
    }

    public void setCoverNum(String coverNum) {
        this.coverNumView.setText(coverNum);
        updateNumTextSize();
    }

    /**
     * The text size is chosen from mode and text length. Hidden-unit mode always uses 18. Default
     * and badge modes use 20 for more than four characters, so "12345" gets 20, and 22 otherwise,
     * so "888" or an empty string gets 22. Any other mode value leaves the size unchanged.
     */
    public void updateNumTextSize() {
        String coverNum = coverNumView.getText().toString();
        int len = TextUtils.isEmpty(coverNum) ? 0 : coverNum.length();
        switch (mode) {
            case MODE_DEFAULT:
            case MODE_HIDDEN_UNIT:
                if (mode == MODE_HIDDEN_UNIT) {
                    coverNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                } else {
                    if (len > 4) {
                        coverNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    } else {
                        coverNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                    }
                }
                break;
            case MODE_BADGE:
                if (len > 4) {
                    coverNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                } else {
                    coverNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                }
                break;

        }
    }

    /**
     * setMode runs again with the stored mode so the cover drawable and text colors pick up the
     * new flag. While mode is still -1, only the text colors change.
     */
    public void setAvailable(boolean available) {
        enabled = available;
        setMode(mode);
    }

    /**
     * The number is resized before anything else, then the unit visibility and the enabled or
     * disabled cover drawable are picked for the mode. An unknown mode skips both, but the text
     * colors below are always applied.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateNumTextSize();
        switch (mode) {
            case MODE_DEFAULT:
            case MODE_HIDDEN_UNIT:
                if (mode == MODE_HIDDEN_UNIT) {
                    unitView.setVisibility(GONE);
                } else {
                    unitView.setVisibility(VISIBLE);
                }
                if (enabled) {
                    coverView.setImageResource(R.drawable.book_shelf_video);
                } else {
                    coverView.setImageResource(R.drawable.book_shelf_video_disable);
                }
                break;
            case MODE_BADGE:
                unitView.setVisibility(VISIBLE);
                if (enabled) {
                    coverView.setImageResource(R.drawable.book_shelf_video_m);
                } else {
                    coverView.setImageResource(R.drawable.book_shelf_video_m_disable);
                }
                break;
        }

        if (enabled) {
            bookNameView.setTextColor(0xff222222);
            chapterView.setTextColor(0x80333333);
        } else {
            bookNameView.setTextColor(0x80333333);
            chapterView.setTextColor(0x4D333333);
        }
    }

    /**
     * This overrides the visibility chosen by mode only until the next setMode or setAvailable
     * call, which resets it for modes 0 to 2.
     */
    public void setUnitVisibility(int visibility) {
        unitView.setVisibility(visibility);
    }

}
