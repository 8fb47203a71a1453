/*
 * A text view that, when its last line is ellipsized, replaces its text with the visible prefix
 * plus its own ellipsis suffix. It restores the full text once the screen orientation differs from
 * the one the cut was made in. setText remembers the uncut text in originalText, skips the cut
 * version, and ignores repeats of the same text. onMeasure does the cutting and restoring and uses
 * restoringText to push a repeat past that check.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public class ZyTextView extends TextView {
    /**
     * Orientation recorded when the last cut was made; onMeasure compares it to detect a rotation.
     */
    public boolean               wasLandscape;

    public CharSequence          originalText;

    /**
     * Holds the cut text; setText compares against it so that the cut text never overwrites
     * originalText.
     */
    public SpannableStringBuilder ellipsisBuffer;

    /**
     * Stays false until the first setText, so that first call is never skipped as a duplicate.
     */
    public boolean               textApplied;

    /**
     * Set just before originalText is restored, so setText applies it even though it equals the
     * stored text.
     */
    public boolean               restoringText;

    /**
     * Posted after a restore, so layout runs again with the full text and onMeasure can cut it
     * anew for the new orientation.
     */
    public Runnable              relayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public ZyTextView(Context context) {
        super(context);
        initBuffer();
    }

    private void initBuffer() {
        ellipsisBuffer = new SpannableStringBuilder();
        textApplied = false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int lineCount = getLineCount();
        // 观察最后一行是否有截断
        if (lineCount > 0 && getLayout() != null) {
            Layout layout = getLayout();
            int ellipsisStart = layout.getEllipsisStart(lineCount - 1);
            // 有截断，用自定义的省略号替换截断部分
            if (ellipsisStart > 0) {
                // getEllipsisStart is relative to the line, so adding the line's start gives the
                // cut position in the whole text. For example, a last line starting at 40 with the
                // ellipsis at 12 keeps the first 52 characters.
                int ellipsisEnd = ellipsisStart + getLayout().getLineStart(lineCount - 1);
                ellipsisBuffer.clear();
                ellipsisBuffer.append(getText().subSequence(0, ellipsisEnd));
                ellipsisBuffer.append("...\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff\ufeff");
                // Since the text passed here is ellipsisBuffer itself, setText sees a match and
                // leaves originalText holding the full text.
                setText(ellipsisBuffer);
                // 记录当前用的横竖屏标记
                wasLandscape = ZyEditorHelper.isLandscape();
            } else {
                // 当横竖屏状态切换时恢复原文本并重新布局
                if (ellipsisBuffer != null && ellipsisBuffer.length() > 0
                        && ZyEditorHelper.isLandscape() != wasLandscape) {
                    ellipsisBuffer.clear();
                    restoringText = true;
                    // restoringText lets this through the duplicate check, which would otherwise
                    // skip it because originalText equals itself.
                    setText(originalText);
                    post(relayoutRunnable);
                }
            }
        }
    }

    public ZyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initBuffer();
    }

    public ZyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBuffer();
    }

    @TargetApi(21)
    public ZyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBuffer();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Compared against when no original text has been stored yet.
        String textOld = "";
        String textNew = text == null ? "" : text.toString();
        if (restoringText) {
            restoringText = false;
        }
        // 如果新旧文本相同且已设置过，直接返回
        else if ((originalText != null ? originalText.toString() : textOld).equals(textNew) && textApplied) {
            return;
        }
        // 设置的是省略后的文本时不覆盖原文本
        if (ellipsisBuffer == null || !ellipsisBuffer.toString().equals(textNew)) {
            // Only text other than the current cut text becomes the new full text.
            originalText = text;
        }
        super.setText(text, type);
        textApplied = true;
        // Runs for every applied text, including cut and restored ones.
        ZyEditorHelper.initEmotDrawableCallback(text, this);
    }

}
