package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

/**
 * The bubble over selected text. Its buttons report to the OnHighlightClickListener: 11 underline
 * with the current colour, 9 share it with its note, 8 write a note (an idea), 7 copy, 12 search,
 * 0 report an error in the text, 5 delete the highlight (shown with the rubber), 6 mark, 1 to 4 the
 * four colours and 10 install or update the dictionary. With dictionary text, a line shows the
 * selected word with look-ups whose tags "3", "4" and "5" go to the dictionary listener.
 */
public class WindowReadHighlight extends AbsWindow {

    public interface OnHighlightClickListener {
        void onClick(int action);
    }

    /** 0 ready, 1 the dictionary is not installed, 2 it must be updated or switched on. */
    public static int mInstallDictStatus;

    /** The four highlight colours, in the order of actions 1 to 4. */
    private static final int[] COLORS = {-36352, -11093194, -12408335, -6004769};

    public TwoPointF mTwoPointF;
    public boolean mIsOnlineBook;
    public String mBookId;
    public String mBookName;
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;
    public int mType;
    public boolean mDictGuideShown;
    public boolean mShowError = true;
    public boolean mShowRubber;
    public int mPaintColor = COLORS[0];
    public OnHighlightClickListener mListener;
    public View.OnClickListener mDictListener;

    public LinearLayout mBody;
    public LinearLayout mDictLayout;
    public TextView mErrorView;
    public TextView mRubberView;
    public LinearLayout mColorLayout;

    public WindowReadHighlight(Context context, TwoPointF twoPointF, boolean isOnlineBook, String bookId,
                               String bookName, int x, int y, int width, int height, int type) {
        super(context);
        mTwoPointF = twoPointF;
        mIsOnlineBook = isOnlineBook;
        mBookId = bookId;
        mBookName = bookName;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mType = type;
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        int padding = Util.dipToPixel2(context, 6);
        mBody = new LinearLayout(context);
        mBody.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(0x33, 0x33, 0x33));
        background.setCornerRadius(Util.dipToPixel2(context, 6));
        mBody.setBackgroundDrawable(background);
        mBody.setPadding(padding, padding, padding, padding);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(newAction("划线", 11), weight());
        actions.addView(newAction("分享", 9), weight());
        actions.addView(newAction("笔记", 8), weight());
        actions.addView(newAction("复制", 7), weight());
        actions.addView(newAction("搜索", 12), weight());
        mErrorView = newAction("纠错", 0);
        mErrorView.setVisibility(mShowError && mIsOnlineBook ? VISIBLE : GONE);
        actions.addView(mErrorView, weight());
        mBody.addView(actions);

        mColorLayout = new LinearLayout(context);
        mColorLayout.setOrientation(LinearLayout.HORIZONTAL);
        mColorLayout.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < COLORS.length; i++) {
            mColorLayout.addView(newColor(i), new LinearLayout.LayoutParams(0, Util.dipToPixel2(context, 22), 1));
        }
        mColorLayout.addView(newAction("标记", 6), weight());
        mRubberView = newAction("删除", 5);
        mRubberView.setVisibility(mShowRubber ? VISIBLE : GONE);
        mColorLayout.addView(mRubberView, weight());
        mBody.addView(mColorLayout);

        mDictLayout = new LinearLayout(context);
        mDictLayout.setOrientation(LinearLayout.VERTICAL);
        mDictLayout.setVisibility(GONE);
        mBody.addView(mDictLayout);

        addView(mBody, new LayoutParams(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshColors();
        placeBody(mX, mY);
    }

    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    private TextView newAction(String text, final int action) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 8);
        view.setPadding(0, padding, 0, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTextColor(Color.WHITE);
        view.setText(text);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && !Util.inQuickClick()) {
                    mListener.onClick(action);
                }
            }
        });
        return view;
    }

    private View newColor(final int index) {
        View view = new View(getContext());
        view.setMinimumHeight(Util.dipToPixel2(getContext(), 22));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPaintColor(COLORS[index]);
                if (mListener != null) {
                    mListener.onClick(index + 1);
                }
            }
        });
        return view;
    }

    private void refreshColors() {
        if (mColorLayout == null) {
            return;
        }
        int stroke = Util.dipToPixel2(getContext(), 2);
        for (int i = 0; i < COLORS.length; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(COLORS[i]);
            dot.setSize(Util.dipToPixel2(getContext(), 20), Util.dipToPixel2(getContext(), 20));
            // The colour in use is ringed.
            dot.setStroke(stroke, COLORS[i] == mPaintColor ? Color.WHITE : Color.TRANSPARENT);
            View view = mColorLayout.getChildAt(i);
            view.setBackgroundDrawable(dot);
        }
    }

    /** Whether the dictionary guide has been seen; if not, the dictionary line shows a tip once. */
    public void setDictGuide(boolean shown) {
        mDictGuideShown = shown;
    }

    /** Leaves out the error-report button. */
    public void hideError() {
        mShowError = false;
        if (mErrorView != null) {
            mErrorView.setVisibility(GONE);
        }
    }

    /** Shows the delete button, for a selection on an existing highlight. */
    public void setShowRubber(boolean show) {
        mShowRubber = show;
        if (mRubberView != null) {
            mRubberView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void setPaintColor(int color) {
        mPaintColor = color;
        refreshColors();
    }

    public void setListener(OnHighlightClickListener listener) {
        mListener = listener;
    }

    public void setDictListener(View.OnClickListener listener) {
        mDictListener = listener;
    }

    /**
     * Shows the dictionary line for the selected text: the look-ups when the dictionary at
     * dictPath is usable, otherwise a button to install (no path) or update it (disabled).
     */
    public void setDictText(String content, String dictPath, boolean isParticiple, boolean dictDisabled) {
        if (mDictLayout == null || TextUtils.isEmpty(content)) {
            return;
        }
        mDictLayout.removeAllViews();
        if (dictPath == null) {
            mInstallDictStatus = 1;
        } else if (dictDisabled) {
            mInstallDictStatus = 2;
        } else {
            mInstallDictStatus = 0;
        }
        TextView word = new TextView(getContext());
        word.setTextColor(Color.WHITE);
        word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        word.setSingleLine();
        word.setEllipsize(TextUtils.TruncateAt.END);
        word.setText(isParticiple ? content : content.trim());
        mDictLayout.addView(word);
        LinearLayout links = new LinearLayout(getContext());
        links.setOrientation(LinearLayout.HORIZONTAL);
        if (mInstallDictStatus == 0) {
            links.addView(newDictLink("有道词典", "5"), weight());
        } else {
            links.addView(newAction(mInstallDictStatus == 1 ? "安装词典" : "更新词典", 10), weight());
        }
        links.addView(newDictLink("金山词霸", "4"), weight());
        links.addView(newDictLink("百科", "3"), weight());
        mDictLayout.addView(links);
        if (!mDictGuideShown) {
            TextView guide = new TextView(getContext());
            guide.setTextColor(Color.rgb(0xAA, 0xAA, 0xAA));
            guide.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            guide.setText("点击可查看释义");
            mDictLayout.addView(guide);
            mDictGuideShown = true;
            SPHelperTemp.getInstance().setBoolean("guideDict", true);
        }
        mDictLayout.setVisibility(VISIBLE);
    }

    private TextView newDictLink(String text, String tag) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 6);
        view.setPadding(0, padding, 0, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
        view.setText(text);
        view.setTag(tag);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDictListener != null) {
                    mDictListener.onClick(v);
                }
            }
        });
        return view;
    }

    /**
     * Places the bubble over the selection, or under it when there is no room above, centred on
     * it and kept padding away from the sides of the page (pageWidth by pageHeight); space is the
     * gap between the bubble and the selection.
     */
    public void setParams(int x, int y, int width, int height, TwoPointF twoPointF, int pageWidth, int pageHeight,
                          int type, int padding, int space) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mTwoPointF = twoPointF;
        mType = type;
        if (mBody == null) {
            return;
        }
        final int fPageWidth = pageWidth;
        final int fPageHeight = pageHeight;
        final int fPadding = padding;
        final int fSpace = space;
        // The bubble's height is known once it is laid out.
        mBody.post(new Runnable() {
            @Override
            public void run() {
                int bodyHeight = mBody.getHeight() > 0 ? mBody.getHeight() : mHeight;
                int bodyWidth = Math.min(mWidth, fPageWidth - 2 * fPadding);
                float top = mTwoPointF.mPoint1.y - bodyHeight - fSpace;
                if (top < fPadding) {
                    top = Math.min(mTwoPointF.mPoint2.y + fSpace, fPageHeight - bodyHeight - fPadding);
                }
                float center = (mTwoPointF.mPoint1.x + mTwoPointF.mPoint2.x) / 2;
                if (mTwoPointF.mPoint1.y != mTwoPointF.mPoint2.y) {
                    // A selection over several lines is centred on the page.
                    center = fPageWidth / 2f;
                }
                float left = Math.max(fPadding, Math.min(center - bodyWidth / 2f, fPageWidth - bodyWidth - fPadding));
                LayoutParams params = (LayoutParams) mBody.getLayoutParams();
                params.width = bodyWidth;
                mBody.setLayoutParams(params);
                placeBody((int) left, (int) Math.max(0, top));
            }
        });
    }

    private void placeBody(int x, int y) {
        LayoutParams params = (LayoutParams) mBody.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        mBody.setLayoutParams(params);
    }
}
