/*
 * Trims the blank space a TextView leaves above and below its glyphs. includeFontPadding is turned
 * off. Every text given to setText is copied into a SpannableStringBuilder that carries a
 * LineHeightSpan, and the span narrows each line's font metrics toward the measured glyph bounds.
 */
package com.torbedor.iReader.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.LineHeightSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.abs

class ExcludeFontPaddingTextView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : AppCompatTextView(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null, 0) {
    }

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0) {

    }

    init {
        includeFontPadding = false
    }

    /**
     * 构造去除顶部和底部多余间距的Text
     */
    private fun buildExcludePaddingText(sequence: CharSequence?): SpannableStringBuilder? {
        if (sequence == null) return null
        // The copy gets the span, so the caller's CharSequence is left unchanged. The span covers
        // the whole text, so every line passes through chooseHeight.
        val ssb = SpannableStringBuilder(sequence)
        ssb.setSpan(
            object : LineHeightSpan {
                override fun chooseHeight(
                    text: CharSequence,
                    start: Int,
                    end: Int,
                    spanstartv: Int,
                    lineHeight: Int,
                    fm: Paint.FontMetricsInt
                ) {
                    val textRect = Rect()
                    // Bounds are measured over the whole text, not just start to end, using the
                    // view's paint and textSize at layout time. Every line therefore gets the same
                    // target height.
                    paint.getTextBounds(text.toString(), 0, text.length, textRect)
                    val realHeight: Int = fm.descent - fm.ascent
                    // The text size is a floor on the target height, so short glyphs such as
                    // lowercase letters do not collapse the line.
                    val boundHeight: Int = textSize.toInt().coerceAtLeast(textRect.bottom - textRect.top)
                    val toTop = abs(fm.ascent - textRect.top)
                    val toBottom: Int = fm.descent - textRect.bottom
                    val hasSpace: Int = realHeight - boundHeight
                    val minOffset: Int = toBottom.coerceAtMost(toTop)
                    // Example: ascent -30, descent 8, textSize 30 and bounds -22..2 give
                    // boundHeight 30, hasSpace 8, toTop 8 and toBottom 6. Since 4 < 6, the metrics
                    // become -26..4, a height of 30. Otherwise the line is pinned to the glyph
                    // edge nearer its metric line.
                    when {
                        (hasSpace / 2) < minOffset -> {
                            fm.ascent += (hasSpace / 2)
                            fm.descent -= (hasSpace / 2)
                        }
                        toTop < toBottom -> {
                            fm.ascent = textRect.top
                            fm.descent = fm.ascent + boundHeight
                        }
                        else -> {
                            fm.descent = textRect.bottom
                            fm.ascent = fm.descent - boundHeight
                        }
                    }
                }
            }, 0, sequence.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return ssb
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // A null text stays null. Any other text reaches super as the spanned copy.
        super.setText(buildExcludePaddingText(text), type)
    }


}
