package richtext.markup;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;

import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import app.emoticon.EmotSpan;
import app.emoticon.EmoticonSpan;
import zalverel.imgspan.BookSpan;
import zalverel.imgspan.ImageSpan;

/**
 * Converts between {@link ParserResultInfo} content and {@link Spanned} text.
 *
 * <p>Parsing wraps the saved markup in a {@code zybody} root and hands it to
 * {@link Html#fromHtml} with a {@link SpanHtmlHandler}. Serialization writes inline
 * styles as {@code span} tags and emoticons, books and images as compact tags.</p>
 */
public class MarkupConverter {

    /** Wraps editor HTML or plain text with {@code zybody} root. */
    public static String wrapInBody(String content) {
        String safe = (content == null) ? "" : content;
        // The zybody root is a tag Html does not know, so it reaches the handler's handleTag. A
        // null content becomes an empty body. &quot; is turned back into a quote before parsing.
        return "<zybody>" + safe.replaceAll("&quot;", "\"") + "</zybody>";
    }

    /** Escapes {@code <} and {@code >} for safe HTML serialization. */
    public static void appendEscaped(StringBuilder sb, CharSequence cs, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = cs.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else {
                sb.append(c);
            }
        }
    }

    /**
     * Serializes one line: placeholder spans are written as compact tags instead of their text,
     * styled runs as {@code span} tags, followed by one {@code <br>} per trailing newline.
     */
    public static void appendSpanRun(ParserResultInfo info, Spanned text, int start, int end,
                                     int newlineCount) {
        int runStart = start;
        while (runStart < end) {
            // Each run ends where any CharacterStyle span starts or ends, so every character in a
            // run carries the same set of spans.
            int runEnd = text.nextSpanTransition(runStart, end, CharacterStyle.class);
            CharacterStyle[] spans = text.getSpans(runStart, runEnd, CharacterStyle.class);

            boolean hasHandledStyle = false;
            boolean needsPlainText = false;
            SpanHtmlHandler.StyleHolder style = new SpanHtmlHandler.StyleHolder();

            for (int i = 0; i < spans.length; i++) {
                if (spans[i] instanceof StyleSpan) {
                    int flags = ((StyleSpan) spans[i]).getStyle();
                    if ((flags & Typeface.BOLD) != 0) {
                        style.bold = true;
                        needsPlainText = true;
                    }
                    if ((flags & Typeface.ITALIC) != 0) {
                        style.italic = true;
                        needsPlainText = true;
                    }
                } else if (spans[i] instanceof ForegroundColorSpan) {
                    style.hasColor = true;
                    style.color = ((ForegroundColorSpan) spans[i]).getForegroundColor();
                    needsPlainText = true;
                } else if (spans[i] instanceof AbsoluteSizeSpan) {
                    style.hasSize = true;
                    style.sizePx = ((AbsoluteSizeSpan) spans[i]).getSize();
                    needsPlainText = true;
                } else if (spans[i] instanceof EmoticonSpan) {
                    hasHandledStyle = true;
                    needsPlainText = true;
                    info.contentBuilder.append("<zyemot>");
                    info.contentBuilder.append(((EmoticonSpan) spans[i]).getSource());
                    info.contentBuilder.append("</zyemot>");
                } else if (spans[i] instanceof EmotSpan) {
                    hasHandledStyle = true;
                    needsPlainText = true;
                    info.contentBuilder.append("<zyemot>");
                    info.contentBuilder.append(((EmotSpan) spans[i]).getCode());
                    info.contentBuilder.append("</zyemot>");
                } else if (spans[i] instanceof BookSpan) {
                    hasHandledStyle = true;
                    needsPlainText = true;
                    BookSpan bookSpan = (BookSpan) spans[i];
                    int bookIndex = info.addBook(bookSpan);
                    // Only a positive index from addBook is written. Otherwise the run produces no
                    // output at all.
                    if (bookIndex > 0) {
                        info.contentBuilder.append("<zybook>");
                        info.contentBuilder.append(SpanHtmlHandler.BOOK_PREFIX);
                        info.contentBuilder.append(bookIndex);
                        info.contentBuilder.append(SpanHtmlHandler.ENTRY_END);
                        info.contentBuilder.append("</zybook>");
                    }
                } else if (spans[i] instanceof ImageSpan) {
                    hasHandledStyle = true;
                    needsPlainText = true;
                    ImageSpan imageSpan = (ImageSpan) spans[i];
                    int picIndex = info.addImg(imageSpan);
                    if (picIndex > 0) {
                        info.contentBuilder.append("<zyimg>");
                        info.contentBuilder.append(SpanHtmlHandler.IMG_PREFIX);
                        info.contentBuilder.append(picIndex);
                        info.contentBuilder.append(SpanHtmlHandler.ENTRY_END);
                        info.contentBuilder.append("</zyimg>");
                    }
                }
            }

            // A run that holds a placeholder span writes only its tag. The run's own text, and any
            // bold, italic, color or size spans on it, are not written.
            if (hasHandledStyle) {
                runStart = runEnd;
                continue;
            }

            if (needsPlainText) {
                info.contentBuilder.append("<span style=\"");
                StringBuilder css = new StringBuilder();
                if (style.bold) {
                    css.append(SpanHtmlHandler.FONT_WEIGHT_PROPERTY)
                            .append(":")
                            .append(SpanHtmlHandler.BOLD_VALUE)
                            .append(";");
                }
                if (style.italic) {
                    css.append(SpanHtmlHandler.FONT_STYLE_PROPERTY)
                            .append(":")
                            .append(SpanHtmlHandler.ITALIC_VALUE)
                            .append(";");
                }
                if (style.hasColor) {
                    // Adding 0x01000000 drops an opaque alpha byte through overflow.
                    int rgb = style.color + 0x01000000;
                    String colorValue = Integer.toHexString(rgb);
                    // Pads to at least six hex digits. For example, opaque blue 0xFF0000FF plus
                    // 0x01000000 gives 0x000000FF, which prints as "ff" and is padded to "0000ff".
                    while (colorValue.length() < 6) {
                        colorValue = "0" + colorValue;
                    }
                    css.append(SpanHtmlHandler.COLOR_PROPERTY)
                            .append(":#")
                            .append(colorValue)
                            .append(";");
                }
                if (style.hasSize) {
                    int rgb = style.color + 0x01000000;
                    String colorValue = Integer.toHexString(rgb);
                    while (colorValue.length() < 6) {
                        colorValue = "0" + colorValue;
                    }
                    css.append(SpanHtmlHandler.FONT_SIZE_PROPERTY)
                            .append(":")
                            .append(style.sizePx)
                            .append("px;");
                }
                String cssText = css.toString();
                // Removes the trailing ';'. needsPlainText is only set together with at least one
                // property, so css is never empty here.
                cssText = cssText.substring(0, cssText.length() - 1);
                info.contentBuilder.append(cssText);
                info.contentBuilder.append("\">");
            }

            // The handler's characters() turns &lt; and &gt; back into angle brackets when the
            // text is parsed.
            appendEscaped(info.contentBuilder, text, runStart, runEnd);

            if (needsPlainText && !hasHandledStyle) {
                info.contentBuilder.append("</span>");
            }
            runStart = runEnd;
        }
        // Newlines are never written as text; each one becomes a <br>.
        for (int i = 0; i < newlineCount; i++) {
            info.contentBuilder.append("<br>");
        }
    }

    /** Splits a paragraph into lines, counting the newlines that follow each line. */
    public static void appendLines(ParserResultInfo info, Spanned text, int start, int end) {
        int index = start;
        while (index < end) {
            int lineEnd = TextUtils.indexOf(text, '\n', index, end);
            if (lineEnd < 0) {
                lineEnd = end;
            }
            int newlineCount = 0;
            int tail = lineEnd;
            // A run of newlines is counted together, so "a\n\nb" serializes as "a<br><br>b". A
            // line that starts with '\n' yields an empty run plus its <br> tags.
            while (tail < end && text.charAt(tail) == '\n') {
                newlineCount++;
                tail++;
            }
            appendSpanRun(info, text, index, lineEnd, newlineCount);
            index = tail;
        }
    }

    public static void appendParagraphs(ParserResultInfo info, Spanned text) {
        int start = 0;
        while (start < text.length()) {
            // Splits at ParagraphStyle boundaries. Text without paragraph spans is handled in a
            // single pass, and empty text writes nothing.
            int end = text.nextSpanTransition(start, text.length(), ParagraphStyle.class);
            appendLines(info, text, start, end);
            start = end;
        }
    }

    /**
     * Parse the content of a {@link ParserResultInfo} into editor {@link Spanned}.
     *
     * @param parseInfo parser info whose {@code content} is parsed and whose book and picture
     *                  lists back the {@link BookSpan}/{@link ImageSpan} placeholders; may be null.
     * @param mode      parser mode ({@link SpanHtmlHandler#mode}).
     * @param emotSize  emoticon size in px, or -1 to keep the default size.
     */
    public static Spanned toSpanned(ParserResultInfo parseInfo, int mode, int emotSize) {
        // With a null parseInfo the content is empty, and book and picture placeholders cannot be
        // resolved.
        String content = (parseInfo != null) ? parseInfo.content : "";
        return Html.fromHtml(wrapInBody(content), null, new SpanHtmlHandler(mode, emotSize, parseInfo));
    }

    /** Parse saved markup into {@link Spanned} without book or picture lists. */
    public static Spanned parseHtml(String savedContent, int mode, int emotSize) {
        return Html.fromHtml(wrapInBody(savedContent), null, new SpanHtmlHandler(mode, emotSize));
    }

    /** Serialize editor span content into parser info with compact tags. */
    public static ParserResultInfo toParserInfo(Spanned spanned) {
        // A fresh info is used, so book and picture indices come only from spans in this text.
        ParserResultInfo info = new ParserResultInfo();
        appendParagraphs(info, spanned);
        info.content = info.contentBuilder.toString();
        return info;
    }
}
