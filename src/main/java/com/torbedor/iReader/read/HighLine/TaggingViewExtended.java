package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * The text of a note popup, which may carry links (html); it tells its size once laid out, and
 * its links go to the listener instead of a browser.
 */
public class TaggingViewExtended extends TextView {

    public interface OnClickLinkListener {
        void onClickLink(String url);
    }

    public interface OnLoadListener {
        void onLoad(int contentWidth, int contentHeight);
    }

    public String mNote;
    public int mViewWidth;
    public OnClickLinkListener mOnClickLinkListener;
    public OnLoadListener mOnLoadListener;

    public TaggingViewExtended(Context context, String note, int viewWidth, int padding, int verticalPadding) {
        super(context);
        mNote = note;
        mViewWidth = viewWidth;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setTextColor(TaggingLayout.textColor());
        setMaxWidth(viewWidth);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnClickLinkListener(OnClickLinkListener listener) {
        mOnClickLinkListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /** Sets the note's text, lays it out to the width and tells the listener its size. */
    public void load() {
        Spanned html = Html.fromHtml(mNote == null ? "" : mNote);
        SpannableStringBuilder text = new SpannableStringBuilder(html);
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (mOnClickLinkListener != null) {
                        mOnClickLinkListener.onClickLink(span.getURL());
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        post(new Runnable() {
            @Override
            public void run() {
                measure(View.MeasureSpec.makeMeasureSpec(mViewWidth, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if (mOnLoadListener != null) {
                    mOnLoadListener.onLoad(getMeasuredWidth(), getMeasuredHeight());
                }
            }
        });
    }
}
