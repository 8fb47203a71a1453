/*
 * A TextView that restyles its own text by splitting it into runs of digits and runs of
 * non-digits, then appending the runs back in alternating order. Every run gets a monospace span;
 * digit runs and non-digit runs each get their own size and color. setDigistText gathers both run
 * lists with findAllMatches and uses startsWithDigit to decide which kind goes first. It then
 * interleaves the lists index by index, and appendSpacer optionally adds a sized space after each
 * run. setEnabled and setNonTextColor rebuild the text when the non-digit color changes.
 */
package com.torbedor.iReader.ui.view.mine.personal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitTextView extends TextView
{
    public String           typeface;
    public int              digitTextSize;
    public int              spacerSize;
    public int              digitColor;
    public int              nonDigitTextSize;
    public int              nonDigitColor;
    public static final      String DIGIT_PATTERN     = "[0-9]+";
    public static final      String NON_DIGIT_PATTERN = "[^0-9]+";
    /**
     * Both lists keep the runs in text order; each is null for empty text and holds nothing when
     * its pattern finds no match.
     */
    public ArrayList<String> nonDigitParts;
    public ArrayList<String> digitParts;

    /**
     * No attribute sets this flag, so it must be set before setDigistText runs for the spacers to
     * appear.
     */
    public boolean           appendSpace            = false;

    public DigitTextView(Context context)
    {
        this(context, null);
    }

    public DigitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The attributes are read by index, and a missing one defaults to 0, which means zero size
        // and a fully transparent color.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DigitTextView, 0, 0);
        typeface = typedArray.getString(3);
        digitTextSize = typedArray.getDimensionPixelOffset(1, 0);
        spacerSize = typedArray.getDimensionPixelOffset(2, 0);
        digitColor = typedArray.getColor(0, 0);
        nonDigitTextSize = typedArray.getDimensionPixelOffset(5, 0);
        nonDigitColor = typedArray.getColor(4, 0);
        typedArray.recycle();

        // Runs after the attributes are loaded, so the text set in XML gets the digit and
        // non-digit styling at construction.
        setDigistText(getText().toString());
    }

    private void appendSpacer()
    {
        if (!appendSpace)
        {
            return;
        }
        final SpannableString spacer = new SpannableString(" ");
        // With the true flag, AbsoluteSizeSpan treats spacerSize as dip rather than pixels.
        spacer.setSpan(new AbsoluteSizeSpan(spacerSize, true), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(spacer);
    }

    private void appendDigitPart(int partIndex)
    {
        // An index past the end does nothing, which lets the loop in setDigistText run up to the
        // longer list's size.
        if (digitParts != null && partIndex <= digitParts.size() - 1)
        {
            final String digitPart = digitParts.get(partIndex);
            final SpannableString spannableString = new SpannableString(digitPart);
            final int length = digitPart.length();
            spannableString.setSpan(new TypefaceSpan("monospace"), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With the false flag, digitTextSize is applied as pixels.
            spannableString.setSpan(new AbsoluteSizeSpan(digitTextSize, false), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(digitColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            append(spannableString);

            appendSpacer();
        }
    }

    private void appendNonDigitPart(int partIndex)
    {
        if (nonDigitParts != null && partIndex <= nonDigitParts.size() - 1)
        {
            final String nonDigitPart = nonDigitParts.get(partIndex);
            TextPaint textPaint = getPaint();
            // This sets alignment on the view's own paint, so it affects the whole TextView and
            // not just this run.
            textPaint.setTextAlign(Paint.Align.LEFT);
            final SpannableString spannableString = new SpannableString(nonDigitPart);
            final int length = nonDigitPart.length();
            spannableString.setSpan(new TypefaceSpan("monospace"), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(nonDigitTextSize, false), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(nonDigitColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            append(spannableString);

            appendSpacer();
        }
    }

    /**
     * Returns null for empty text and an empty list when nothing matches; for example, "ab12cd3"
     * with DIGIT_PATTERN gives ["12", "3"].
     */
    private ArrayList<String> findAllMatches(String text, String pattern)
    {
        if (TextUtils.isEmpty(text))
        {
            return null;
        }
        ArrayList<String> parts = new ArrayList<String>();
        final Matcher matcher = Pattern.compile(pattern).matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find())
        {
            final String part = matcher.group();
            sb.append(part);
            parts.add(part);
        }
        return parts;
    }

    private boolean startsWithDigit(String text)
    {
        final String regex = "(\\d+)(.*)";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(text);
        // matches() requires the whole string to fit the pattern, so the result is true only when
        // the text begins with at least one digit.
        return matcher.matches();
    }

    /**
     * set text whose digit and non-digit parts are styled separately.
     *
     * @param text text whose digit parts get their own size and color.
     */
    public void setDigistText(String text)
    {
        if (TextUtils.isEmpty(text))
        {
            // Empty text clears the view and builds no parts.
            super.setText(null);
            return;
        } else
        {
            // The text is cleared first because the append calls below add to whatever text is
            // already there.
            setText(null);
        }
        nonDigitParts = findAllMatches(text, NON_DIGIT_PATTERN);
        digitParts = findAllMatches(text, DIGIT_PATTERN);
        if (nonDigitParts == null && digitParts == null)
        {
            return;
        }
        // The loop runs to the longer list's size. For example, "12ab3" gives digits ["12", "3"]
        // and non-digits ["ab"] and starts with a digit, so i=0 appends "12" and "ab", and i=1
        // appends "3" and skips the missing non-digit run.
        int partsSize = 0;
        if (nonDigitParts != null)
        {
            partsSize = nonDigitParts.size();
        }
        if (digitParts != null)
        {
            partsSize = Math.max(partsSize, digitParts.size());
        }
        final boolean startsWithDigit = startsWithDigit(text);
        for (int i = 0; i < partsSize; i++)
        {
            if (startsWithDigit)
            {
                appendDigitPart(i);
                appendNonDigitPart(i);
            } else
            {
                appendNonDigitPart(i);
                appendDigitPart(i);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (getTextColors() != null && getDrawableState() != null)
        {
            // The color for the current drawable state comes from the text color list (0 if no
            // state matches) and becomes the non-digit color.
            setNonTextColor(getTextColors().getColorForState(getDrawableState(), 0));
        }
    }

    public void setNonTextColor(int color)
    {
        // A rebuild happens only when the color actually changes; the current displayed string is
        // parsed again and all spans are rebuilt with the new color.
        if (nonDigitColor != color)
        {
            nonDigitColor = color;
            if (getText() != null)
            {
                setDigistText(getText().toString());
            }
        }
    }
}
