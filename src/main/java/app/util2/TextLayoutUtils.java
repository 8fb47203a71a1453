/*
 * Wraps text to a pixel width and draws or counts the resulting lines. Text is first split at
 * newlines. Each piece is then cut repeatedly at the index findBreakIndex returns, found by
 * measuring ever longer prefixes with the TextPaint. splitLines returns the pieces. countLines
 * repeats the same loop and returns only the count. drawMultiLineText draws splitLines' output one
 * line height apart.
 */
package app.util2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class TextLayoutUtils {

    public static int countLines(String string, int maxWidth, TextPaint textPaint) {
        String[] rawLines;
        // split drops trailing empty strings, so "a\n\n" gives one raw line, while "a\n\nb" keeps
        // an empty middle line that is counted.
        if (string.indexOf("\n") != -1) {
            rawLines = string.split("\n");
        } else {
            rawLines = new String[]{string};
        }

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rawLines.length; i++) {
            String s = rawLines[i];

            while (true) {
                int n = findBreakIndex(s, maxWidth, textPaint);
                // Zero comes back for blank input, and -1 when even the first character is too
                // wide. In both cases the rest of the string is kept as one line.
                if (n <= 0) {
                    lines.add(s);
                    break;
                } else {
                    // A break at the last index means the whole remainder fits, and the length
                    // check below then ends the loop.
                    if (n == s.length() - 1) {
                        lines.add(s);
                    } else {
                        lines.add(s.substring(0, n + 1));
                    }
                }
                if (s.length() > n + 1) {
                    s = s.substring(n + 1);
                } else {
                    break;
                }
            }
        }

        return lines.size();
    }


    /**
     * Finds the index at which a long paragraph should be broken to fit maxWidth
     */
    public static int findBreakIndex(String string, int maxWidth, TextPaint textPaint) {
        // Blank is judged by StringUtils.isBlank; the 0 returned here is what callers treat as
        // keep the string whole.
        if (StringUtils.isBlank(string)) {
            return 0;
        }
        float length = 0f;
        int res = 0;

        for (int i = 0; i < string.length(); i++) {

            // Each pass measures the prefix up to and including i. Example at 10 px per character
            // and maxWidth 35: "abcd" measures 40 at i = 3, so res = 2 and "abc" is the part that
            // fits.
            if ((length = textPaint.measureText(string.substring(0, i + 1))) > maxWidth) {
                res = i - 1;
                break;
            } else if (length == maxWidth) {
                res = i;
                break;
            }

        }

        // 0 also marks no break. So when nothing overflows, or when only the first character fits
        // (overflow at i = 1 gives res = 0), the whole string is returned as fitting.
        if (res == 0) {
            res = string.length() - 1;
        }

        return res;
    }

    public static int drawMultiLineText(Canvas canvas, String string, int maxWidth, TextPaint textPaint, int x, int y) {
        if (StringUtils.isBlank(string)) {
            // Blank text draws nothing but still reports one line.
            return 1;
        }
        List<String> lines = splitLines(string, maxWidth, textPaint);
        String s;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so descent - ascent is the full glyph height; 2 px are added as
        // spacing between lines.
        int lineHeight = (int) Math.ceil(fm.descent - fm.ascent) + 2;
        for (int i = 0; i < lines.size(); i++) {
            s = lines.get(i);

            // Example with lineHeight 20 and y 100: baselines fall at 110, 130 and 150, so y sits
            // half a line above the first baseline.
            int baseline = lineHeight / 2 + y + lineHeight * i;

            canvas.drawText(s, x, baseline, textPaint);
        }

        return lines.size();
    }

    public static List<String> splitLines(String string, int maxWidth, TextPaint textPaint) {
        String[] rawLines;
        if (string.indexOf("\n") != -1) {
            rawLines = string.split("\n");
        } else {
            rawLines = new String[]{string};
        }

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rawLines.length; i++) {
            String s = rawLines[i];

            while (true) {
                int n = findBreakIndex(s, maxWidth, textPaint);
                if (n <= 0) {
                    lines.add(s);
                    break;
                } else {
                    if (n == s.length() - 1) {
                        lines.add(s);
                    } else {
                        lines.add(s.substring(0, n + 1));
                    }
                }
                if (s.length() > n + 1) {
                    s = s.substring(n + 1);
                } else {
                    break;
                }
            }
        }
        return lines;
    }

    public static float measureWidth(String str, TextPaint paint) {
        return paint.measureText(str);
    }


    /**
     * 获取文字的总长
     */
    public static float getDesiredWidth(String str, TextPaint paint) {

        // Layout.getDesiredWidth gives the width of the widest paragraph when the text is laid out
        // one line per paragraph. measureWidth measures the string as a single run.
        return Layout.getDesiredWidth(str, paint);
    }
}
