package richtext.markup;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import app.emoticon.EmotSpan;
import app.emoticon.EmoticonSpan;
import zalverel.imgspan.BookSpan;
import zalverel.imgspan.ImageSpan;
import app.util2.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads compact parser text into {@link Spanned}, preserving emoticon, rich-media
 * placeholders, and inline styles.
 *
 * <p><b>Placeholder mapping</b>:
 * <ul>
 *   <li>{@code <zybook>{$书籍N$}</zybook>} → {@link BookSpan} → {@code bookList.get(N-1)}</li>
 *   <li>{@code <zyimg>{$图片N$}</zyimg>} → {@link ImageSpan} → {@code picList.get(N-1)}</li>
 *   <li>{@code <zyemot>...</zyemot>} → {@link EmoticonSpan} in mode 1, else {@link EmotSpan}</li>
 * </ul>
 * When {@code parseInfo} is null, book and picture placeholders stay as plain text.</p>
 */
public class SpanHtmlHandler implements Html.TagHandler, ContentHandler {

    /**
     * These names and values are also written by MarkupConverter when serializing. Changing one
     * changes how existing saved markup is read.
     */
    public static final String BOLD_VALUE = "bold";
    public static final String ITALIC_VALUE = "italic";
    public static final String COLOR_PROPERTY = "color";
    public static final String FONT_WEIGHT_PROPERTY = "font-weight";
    public static final String FONT_STYLE_PROPERTY = "font-style";
    public static final String FONT_SIZE_PROPERTY = "font-size";

    public static final String TAG_EMOT = "zyemot";
    public static final String TAG_BOOK = "zybook";
    public static final String TAG_IMG = "zyimg";

    /** Prefix of a book placeholder, e.g. {@code {$书籍1$}}. */
    public static final String BOOK_PREFIX = "{$书籍";
    /** Suffix after the 1-based index. */
    public static final String ENTRY_END = "$}";

    /** Prefix of a picture placeholder, e.g. {@code {$图片1$}}. */
    public static final String IMG_PREFIX = "{$图片";
    /**
     * Same value as ENTRY_END. Image placeholders are parsed with this constant and book
     * placeholders with ENTRY_END.
     */
    public static final String ENTRY_END_ALT = "$}";

    /** Zero-width marker recording where a {@code zyemot} tag opened. */
    public static class EmotMarker {}

    public static class BookMarker {}

    public static class ImgMarker {}

    /** Whether mode 3 parsing is inside a {@code zyemot} tag. */
    public boolean inEmot;

    /** Emoticon size in px; values of 0 or less keep the default size. */
    public int emotSize;

    /**
     * Parser mode: mode 3 only converts emoticon text and ignores other tags,
     * mode 1 restores {@link EmoticonSpan}s, other modes restore {@link EmotSpan}s.
     */
    public int mode;

    /** Book and picture lists that back the placeholders; may be null. */
    public ParserResultInfo parseInfo;

    /**
     * The default mode is 1, which restores EmoticonSpan.
     */
    public SpanHtmlHandler() {
        this(1);
    }

    /** Build a handler for the given parser mode with the default emoticon size. */
    public SpanHtmlHandler(int mode) {
        this(mode, -1);
    }

    /**
     * Build a handler for a given parser mode and emoticon size.
     *
     * @param mode      parser mode.
     * @param emotSize  explicit emoticon size in px, or -1 to keep the default size.
     */
    public SpanHtmlHandler(int mode, int emotSize) {
        this(mode, emotSize, null);
    }

    /**
     * parserInfo may be null. Book and picture placeholders then stay plain text.
     */
    public SpanHtmlHandler(int mode, int emotSize, ParserResultInfo parserInfo) {
        this.mode = mode;
        this.emotSize = emotSize;
        this.parseInfo = parserInfo;
    }

    /** Current output buffer for parsed body content. */
    public SpannableStringBuilder builder;

    /**
     * Used both as the marker span while a <span> is open and as the set of styles collected for
     * one run during serialization.
     */
    public static class StyleHolder {
        public boolean bold;
        public boolean italic;
        public boolean hasColor;
        public int color;
        public boolean hasSize;
        public int sizePx;
    }

    /** Dispatch an opening tag in the current parser mode. */
    private void openTag(String tag, Attributes attributes) {
        // Mode 3 only tracks whether it is inside zyemot. All other tags add nothing, and their
        // text is appended unstyled.
        if (3 == mode) {
            if (tag.equalsIgnoreCase(TAG_EMOT)) {
                inEmot = true;
            }
        } else if (!tag.equalsIgnoreCase("br")) {
            if (tag.equalsIgnoreCase("p")) {
                appendBlockBreak(builder);
            } else if (tag.equalsIgnoreCase("div")) {
                appendBlockBreak(builder);
            } else if (tag.equalsIgnoreCase("span")) {
                openSpan(builder, attributes);
            } else if (tag.equalsIgnoreCase(TAG_EMOT)) {
                appendMarker(builder, new EmotMarker());
            } else if (tag.equalsIgnoreCase(TAG_BOOK)) {
                appendMarker(builder, new BookMarker());
            } else if (tag.equalsIgnoreCase(TAG_IMG)) {
                appendMarker(builder, new ImgMarker());
            }
        }
    }

    /** Append a zero-width marker so the next span records its start offset. */
    public static void appendMarker(SpannableStringBuilder builder, Object marker) {
        // A zero-width SPAN_MARK_MARK span stays at its offset while text is appended after it.
        // getSpanStart can then give where the tag opened.
        int len = builder.length();
        builder.setSpan(marker, len, len, Spanned.SPAN_MARK_MARK);
    }

    /** Close a tag and apply the corresponding style or placeholder span. */
    private void closeTag(String tag) {
        if (3 == mode) {
            if (tag.equalsIgnoreCase(TAG_EMOT)) {
                inEmot = false;
            }
        } else if (tag.equalsIgnoreCase("br")) {
            appendNewline(builder);
        } else if (tag.equalsIgnoreCase("p")) {
            appendBlockBreak(builder);
        } else if (tag.equalsIgnoreCase("div")) {
            appendBlockBreak(builder);
        } else if (tag.equalsIgnoreCase("span")) {
            finishStyle(builder);
        } else if (tag.equalsIgnoreCase(TAG_EMOT)) {
            finishEmot(builder, mode, emotSize);
        } else if (tag.equalsIgnoreCase(TAG_BOOK)) {
            finishBook(builder, parseInfo);
        } else if (tag.equalsIgnoreCase(TAG_IMG)) {
            finishImg(builder, parseInfo);
        }
    }

    /** Append a single newline. */
    public static void appendNewline(SpannableStringBuilder builder) {
        builder.append("\n");
    }

    /**
     * Append paragraph separation: avoid more than two consecutive newlines
     * and skip an empty first paragraph.
     */
    public static void appendBlockBreak(SpannableStringBuilder builder) {
        // For example, "a" becomes "a\n\n", "a\n" becomes "a\n\n", and "a\n\n" is left as is. An
        // empty builder gets nothing, so a leading block adds no blank lines.
        int len = builder.length();
        if (len >= 1 && builder.charAt(len - 1) == '\n') {
            if (len >= 2 && builder.charAt(len - 2) == '\n') {
                return;
            }
            builder.append("\n");
        } else if (len != 0) {
            builder.append("\n\n");
        }
    }

    /** Apply any inline span recorded on the builder when {@code <span>} closes. */
    public static void finishStyle(SpannableStringBuilder builder) {
        // Takes the last StyleHolder returned by getSpans as the one opened by the matching
        // <span>.
        Object last = findLastSpan(builder, StyleHolder.class);
        if (null == last) {
            return;
        }
        int start = builder.getSpanStart(last);
        int end = builder.length();
        // The marker is removed before spans are applied, so a later findLastSpan does not return
        // this holder again.
        builder.removeSpan(last);
        // When no text was added since the marker, nothing is applied.
        if (start < 0 || end <= start) {
            return;
        }
        StyleHolder holder = (StyleHolder) last;
        if (holder.bold) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (holder.italic) {
            builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (holder.hasColor) {
            builder.setSpan(new ForegroundColorSpan(holder.color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (holder.hasSize) {
            builder.setSpan(new AbsoluteSizeSpan(holder.sizePx), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Restore an emoticon span when {@code </zyemot>} is read.
     *
     * <p>The emoticon source is taken from the text inside the marker span. Mode 1 creates an
     * {@link EmoticonSpan}, sized when {@code emotSize} is positive; other modes create an
     * {@link EmotSpan}.</p>
     */
    public static void finishEmot(SpannableStringBuilder builder, int mode, int emotSize) {
        Object last = findLastSpan(builder, EmotMarker.class);
        if (null == last) {
            return;
        }
        int start = builder.getSpanStart(last);
        int end = builder.length();
        if (start < 0 || end <= start) {
            return;
        }
        builder.removeSpan(last);

        // The text read between the zyemot tags is used as the emoticon code, and the span covers
        // exactly that text.
        CharSequence marked = builder.subSequence(start, end);
        String code = marked.toString();
        if (1 == mode) {
            EmoticonSpan emoticonSpan = new EmoticonSpan(code);
            if (emotSize > 0) {
                emoticonSpan.setSize(emotSize);
            }
            builder.setSpan(emoticonSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            EmotSpan emotSpan = new EmotSpan(code);
            builder.setSpan(emotSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Create a BookSpan for a {@code {$书籍N$}} placeholder.
     *
     * <p>Uses the 1-based index to find a {@link BookInsertInfo} in
     * {@link ParserResultInfo#bookList}. Returns null for malformed markup or missing info.</p>
     */
    public static BookSpan createBookSpan(String markedString, ParserResultInfo parserInfo) {
        if (null == parserInfo || null == parserInfo.bookList || parserInfo.bookList.size() <= 0) {
            return null;
        }
        if (StringUtils.isNullString(markedString)) {
            return null;
        }
        try {
            // For example, "{$书籍3$}" cuts out "3" between the 4-character prefix and "$}" and
            // reads bookList.get(2). A missing "$}", a non-number, 0 or an index past the list end
            // throws and ends up as null.
            String index = markedString.substring(BOOK_PREFIX.length(),
                    markedString.indexOf(ENTRY_END));
            int bookIndex = Integer.parseInt(index);
            BookInsertInfo info = parserInfo.bookList.get(bookIndex - 1);
            if (info == null) {
                return null;
            }
            return new BookSpan(info);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Restore a BookSpan when {@code </zybook>} is read.
     *
     * <p>When no matching {@link BookInsertInfo} is found, the marker is removed and the
     * placeholder text stays as plain text.</p>
     */
    public static void finishBook(SpannableStringBuilder builder, ParserResultInfo parserInfo) {
        Object last = findLastSpan(builder, BookMarker.class);
        if (null == last) {
            return;
        }
        int start = builder.getSpanStart(last);
        int end = builder.length();
        if (start < 0 || end <= start) {
            return;
        }
        builder.removeSpan(last);

        CharSequence marked = builder.subSequence(start, end);
        BookSpan bookSpan = createBookSpan(marked.toString(), parserInfo);
        if (null != bookSpan) {
            builder.setSpan(bookSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Create an ImageSpan for a {@code {$图片N$}} placeholder.
     *
     * <p>Uses the 1-based index to find an {@link ImgInsertInfo} in
     * {@link ParserResultInfo#picList}. Returns null for malformed markup or missing info.</p>
     */
    public static ImageSpan createImgSpan(String markedString, ParserResultInfo parserInfo) {
        if (null == parserInfo || null == parserInfo.picList || parserInfo.picList.size() <= 0) {
            return null;
        }
        if (StringUtils.isNullString(markedString)) {
            return null;
        }
        try {
            // For example, "{$图片2$}" reads picList.get(1). Malformed text or an out-of-range index
            // is caught and returns null.
            String index = markedString.substring(IMG_PREFIX.length(),
                    markedString.indexOf(ENTRY_END_ALT));
            int imgIndex = Integer.parseInt(index);
            ImgInsertInfo info = parserInfo.picList.get(imgIndex - 1);
            if (info == null) {
                return null;
            }
            return new ImageSpan(info);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Restore an ImageSpan when {@code </zyimg>} is read.
     *
     * <p>When no matching {@link ImgInsertInfo} is found, the marker is removed and the
     * placeholder text stays as plain text.</p>
     */
    public static void finishImg(SpannableStringBuilder builder, ParserResultInfo parserInfo) {
        Object last = findLastSpan(builder, ImgMarker.class);
        if (null == last) {
            return;
        }
        int start = builder.getSpanStart(last);
        int end = builder.length();
        if (start < 0 || end <= start) {
            return;
        }
        builder.removeSpan(last);

        CharSequence marked = builder.subSequence(start, end);
        ImageSpan imageSpan = createImgSpan(marked.toString(), parserInfo);
        if (null != imageSpan) {
            builder.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Parse {@code style="font-weight:bold;color:#ff0000;font-size:18px"} into a marker span. */
    public static void openSpan(SpannableStringBuilder builder, Attributes attributes) {
        String style = attributes.getValue("style");
        // Without a style attribute, an empty marker is set so that </span> closes this span.
        if (StringUtils.isNullString(style)) {
            appendMarker(builder, new StyleHolder());
            return;
        }
        String[] properties = style.split(";");
        StyleHolder holder = new StyleHolder();
        for (String property : properties) {
            // Only "name:value" pairs with exactly one colon are used. For example,
            // "font-size:18px" gives sizePx 18.
            String[] metaAndValue = property.split(":");
            if (metaAndValue.length != 2) {
                continue;
            }
            String meta = metaAndValue[0].trim();
            String value = metaAndValue[1].trim();

            if (FONT_WEIGHT_PROPERTY.equalsIgnoreCase(meta)) {
                if (BOLD_VALUE.equalsIgnoreCase(value)) {
                    holder.bold = true;
                }
            } else if (FONT_STYLE_PROPERTY.equalsIgnoreCase(meta)) {
                if (ITALIC_VALUE.equalsIgnoreCase(value)) {
                    holder.italic = true;
                }
            } else if (FONT_SIZE_PROPERTY.equalsIgnoreCase(meta)) {
                if (value.endsWith("px")) {
                    try {
                        holder.sizePx = Integer.parseInt(value.substring(0, value.length() - 2));
                        holder.hasSize = true;
                    } catch (Exception e) {
                    }
                }
            } else if (COLOR_PROPERTY.equalsIgnoreCase(meta)) {
                if (value.startsWith("#")) {
                    try {
                        // Color.parseColor accepts #RRGGBB and #AARRGGBB and throws
                        // IllegalArgumentException on anything else. That exception is caught
                        // here.
                        holder.color = Color.parseColor(value);
                        holder.hasColor = true;
                    } catch (Exception e) {
                    }
                }
            }
        }

        int len = builder.length();
        // The holder itself serves as the zero-width marker that finishStyle looks up when </span>
        // is read.
        builder.setSpan(holder, len, len, Spanned.SPAN_MARK_MARK);
    }

    /** Return the most recent span of {@code kind} on {@code text}, or null. */
    public static Object findLastSpan(Spanned text, Class kind) {
        // Searches the whole text. When no span of kind exists, null is returned.
        Object[] spans = text.getSpans(0, text.length(), kind);
        if (spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1];
    }

    /** XML character event; in mode 3 text inside {@code zyemot} goes through {@link ZyEditorHelper#getEmotSimpleFormat}. */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ch[i + start]);
        }
        if (3 == mode && inEmot) {
            builder.append(ZyEditorHelper.getEmotSimpleFormat(sb.toString()));
        } else {
            // Reverses the escaping done by appendEscaped. In mode 3, text inside zyemot skips
            // this step.
            String formatedString = sb.toString().replaceAll("&lt;", "<").replaceAll("&gt;", ">");
            builder.append(formatedString);
        }
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Tags are dispatched by localName, matched without regard to case.
        closeTag(localName);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Called by {@link Html#fromHtml} for the unknown root tag; installs this handler as the
     * reader's content handler so it receives all following SAX events.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Html.fromHtml passes its SpannableStringBuilder as the Editable.
        builder = (SpannableStringBuilder) output;
        // From here on, every SAX event, including the closing zybody, goes to this handler
        // instead of Html's own converter. Html's built-in tags such as b or i are then handled
        // only as the openTag and closeTag methods allow.
        xmlReader.setContentHandler(this);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        openTag(localName, attributes);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
    }
}
