/*
 * Rich-text EditText that keeps bold and red styling, image, book and emoticon spans consistent as
 * text is typed, deleted, cut, copied or pasted. One TextWatcher sends every change through
 * internal handlers first: it cancels image uploads on deletion, applies the pending style to
 * inserted text, widens a backspace into a whole-span delete and forces a newline before block
 * spans. It then forwards the change to an optional external TextChangeListener. The styleFlags
 * bitmask is shared state: the set and clear style methods change it, insertion reads it, and
 * selection changes recompute it from nearby spans when an EditStateListener is attached. Images
 * and books are one placeholder character covered by an EditorSpan that uses a shared listener,
 * lengths are counted span-aware by getLength and MaxLengthFilter, and drafts go through
 * DraftStore under cacheKey.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import app.editor.draft.DraftStore;
import app.emoticon.EmoticonSpan;
import app.emoticon.EmotSpan;
import zalverel.imgspan.BookSpan;
import zalverel.imgspan.EditorSpan;
import zalverel.imgspan.ImageSpan;
import richtext.markup.MarkupConverter;
import app.util2.StringUtils;

/**
 * 支持样式编辑，插图插表情插书的编辑框.
 */
@SuppressLint("AppCompatCustomView")
public class ZyEditText extends EditText {

    /**
     * Image limit that updateImageInsertState compares with the number of ImageSpans currently in
     * the text.
     */
    public static final int MAX_INSERT_IMG = 9;
    /**
     * Book limit that updateBookInsertState compares with the number of BookSpans currently in the
     * text.
     */
    public static final int MAX_INSERT_BOOK = 3;
    /**
     * Bits of styleFlags; they are distinct powers of two so both can be set at once, e.g. bold
     * and red together give 0x03.
     */
    public static final int STYLE_BOLD_FLAG = 0x01;              // 加粗
    public static final int STYLE_COLOR_RED_FLAG = 0x02;         // 字体颜色加深
    /**
     * Single character inserted under each image or book span; the span is drawn in its place, and
     * getLength discounts the width of every EditorSpan.
     */
    public static final String PLACEHOLDER_CHAR = "a";
    public static final int TWO_DP_PIXELS = Util.dipToPixel2(2);
    /**
     * Platform touch slop in pixels, read once from the application context; onTouchEvent compares
     * it squared against the squared move distance.
     */
    public static final int TOUCH_SLOP = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();
    /**
     * Coordinates of the last ACTION_DOWN, the origin for the move-distance check.
     */
    public int[] touchDownPos = new int[2];
    /**
     * Set once a gesture leaves the slop circle; ACTION_UP and long click are then consumed
     * without acting.
     */
    public boolean touchMoved = false;
    /**
     * True when ACTION_DOWN landed on an EditorSpan, so the span rather than the TextView handles
     * the rest of the gesture.
     */
    public boolean touchOnSpan = false;
    public boolean enterKeyDisabled;                            // 屏蔽回车键
    /**
     * Bitmask of styles for the next typed text: set at a caret by setStyleBold/setStyleColorRed,
     * cleared by the clear methods, and recomputed from the selection's spans on selection changes
     * while an EditStateListener is attached.
     */
    public int styleFlags;
    /**
     * Created lazily by getSpanListener and shared by every EditorSpan and by the emoticon redraw
     * callback.
     */
    public EditorSpan.SpanChangeListener spanListener;
    public LongClickCallback longClickCallback;
    public EditStateListener editStateListener;
    public TextChangeListener zyTextWatcher;
    /**
     * Draft key; saveCache and deleteCache do nothing until it is set by setTextFromCache or
     * through this public field.
     */
    public String cacheKey;
    /**
     * Extra draft data carried with the draft: restored by setTextFromCache and written back by
     * saveCache.
     */
    public String mDraftExt;
    /**
     * In the first two callbacks the internal handlers run before the external listener, so
     * zyTextWatcher sees each change only after the editor's own styling and span cleanup for it.
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            onBeforeTextChanged(s, start, count, after);
            if (zyTextWatcher != null) {
                zyTextWatcher.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            handleTextChanged(s, start, before, count);
            if (zyTextWatcher != null) {
                zyTextWatcher.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (zyTextWatcher != null) {
                zyTextWatcher.afterTextChanged(s);
            }
        }
    };

    /**
     * Reusable synthetic backspace events that delEmot feeds to onKeyDown and onKeyUp.
     */
    public KeyEvent deleteKeyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
    public KeyEvent deleteKeyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

    /**
     * Every constructor ends in initListeners, so the watcher and listeners are attached on any
     * inflation path.
     */
    public ZyEditText(Context context) {
        super(context);
        initListeners();
    }

    public ZyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initListeners();
    }

    private void initListeners() {
        enterKeyDisabled = false;
        addTextChangedListener(textWatcher);
        // Consumes only events carrying KEYCODE_ENTER while enter is disabled; IME actions that
        // arrive with a null event fall through to default handling.
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 屏蔽回车键时消费回车事件
                return enterKeyDisabled && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        // Returning touchMoved consumes the long click after a drag, so neither the callback nor
        // the default long-click behaviour runs; without a drag the callback is told and false
        // lets default handling continue.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!touchMoved && longClickCallback != null) {
                    longClickCallback.onLongClick(v);
                }
                return touchMoved;
            }
        });
    }

    /**
     * Applies to the current selection only; at a bare caret the range is empty.
     */
    private void clearStyleSpans(int flag) {
        int startPos = this.getSelectionStart();
        int endPos = this.getSelectionEnd();
        clearStyleInRange(flag, startPos, endPos);
    }

    /**
     * Runs for every text change in a fixed order: style inserted text, refresh insert states on
     * net deletion, drop a typed newline when enter is disabled, widen a one-character backspace
     * into a whole-span delete, and force a newline before a span that now follows new text.
     * Several steps edit the text again, which re-enters this method for the nested change.
     */
    private void handleTextChanged(CharSequence s, int start, int before, int count) {
        // 为新输入内容应用当前样式
        applyStyleToInserted(s, start, before, count);
        if (count < before) { // 当前是删除操作
            updateBookInsertState();
            updateImageInsertState();
        }

        // 屏蔽回车键
        if (enterKeyDisabled && count == 1 && before == 0 && s != null) {
            String cc = s.toString();
            String sub = (String) cc.subSequence(start, start + 1);
            if ("\n".equals(sub)) {
                // Only a single typed character is checked, so newlines inside a larger insert
                // pass here; pasteText strips those separately. The delete re-enters the watcher
                // as a one-character deletion.
                getEditableText().delete(start, start + 1);
            }
        }

        // A net loss of exactly one character, as from a backspace. After it, a ReplacementSpan
        // that lost its last character now ends exactly at start. Example: a span standing for 12
        // source characters loses one and covers 11; 11 is under 12, so the remaining 11 are
        // deleted too and one backspace removes the whole span.
        if ((before - count) == 1) { // 执行删除操作
            // 查找待删除的位置是否有span
            ReplacementSpan span = findReplacementSpanEndingAt(start);
            if (span != null) {
                int endPos = getEditableText().getSpanEnd(span);
                // 需要删除span内容
                if (start == endPos) {
                    int startPos = getEditableText().getSpanStart(span);
                    if (isSpanPartiallyCovered(span, startPos, endPos)) {
                        getEditableText().delete(startPos, endPos);
                    }
                }
            }
        }

        // When text is inserted directly before an EditorSpan, a newline is placed between them so
        // the span keeps its own line. The lone-newline exclusion stops the newline inserted here
        // from triggering the same rule when the watcher re-enters; the caret is then put at the
        // end of the typed text, before the new newline.
        if (count > 0) { // 新增内容
            if (s.toString().length() >= start + count
                    && (count != 1 || !"\n".equals(s.toString().subSequence(start, start + count)))
                    && hasSpanStartingAt(start + count)) {
                int endPos = start + count;
                getEditableText().insert(endPos, "\n");
                setSelection(endPos);
            }
        }
    }

    /**
     * Called after setText to reconnect spans parsed from stored content: the caret moves to the
     * end, every EditorSpan gets the shared listener, insert states are recomputed, and each
     * EmoticonSpan gets a callback that routes drawable redraw requests to onSpanChanged.
     */
    private void refreshSpans() {
        setSelection(getEditableText().length());
        Editable editable = getEditableText();
        EditorSpan[] subSpans = editable.getSpans(0, getEditableText().length(), EditorSpan.class);
        if (subSpans != null && subSpans.length > 0) {
            for (EditorSpan span : subSpans) {
                span.setSpanListener(getSpanListener());
            }
        }

        // 插图
        updateImageInsertState();
        // 插书
        updateBookInsertState();
        EmoticonSpan[] moticonSpanSpans = getEditableText().getSpans(0, getEditableText().length(), EmoticonSpan.class);
        if (moticonSpanSpans != null && moticonSpanSpans.length > 0) {
            EmoticonSpan.ReportUploadCallback callback = new EmoticonSpan.ReportUploadCallback() {
                @Override
                public void invalidateDrawable(@NonNull Drawable who) {
                    getSpanListener().onSpanChanged(null);
                }
            };
            for (EmoticonSpan span : moticonSpanSpans) {
                span.setCallback(callback);
            }
        }
    }

    /**
     * Built on first use and cached, so every span shares one listener bound to this view.
     */
    private EditorSpan.SpanChangeListener getSpanListener() {
        if (spanListener == null) {
            spanListener = new EditorSpan.SpanChangeListener() {

                @Override
                public void onSpanChanged(EditorSpan span) {
                    // Span changes are answered by clearing the text shadow with setShadowLayer, a
                    // TextView setter that also invalidates the view.
                    clearShadowLayer();
                }

                @Override
                public void onSpanRemoved(EditorSpan span) {
                    // Deleting the span's whole character range also removes the span. The caret
                    // offset is read after the delete and re-applied in a posted Runnable, so it
                    // is set again after the current event and the selection changes it causes.
                    int startPos = getEditableText().getSpanStart(span);
                    int endPos = getEditableText().getSpanEnd(span);
                    getEditableText().delete(startPos, endPos);

                    clearShadowLayer();

                    final int pos = getSelectionStart();
                    ZyEditText.this.post(new Runnable() {
                        @Override
                        public void run() {
                            ZyEditText.this.setSelection(pos);
                        }
                    });
                }
            };
        }
        return spanListener;
    }

    private void clearShadowLayer() {
        this.setShadowLayer(0, 0, 0, 0);
    }

    public void updateCursor(boolean forceRedraw) {
    }

    /**
     * Runs before the text changes, while the spans in the affected range still exist: each
     * ImageSpan in a range that is about to shrink has its upload cancelled. A replacement that
     * keeps or grows the length is skipped.
     */
    private void onBeforeTextChanged(CharSequence s, int start, int count, int after) {
        if (count > after) {
            // 当删除文本的时候，取消监听上传状态
            ImageSpan[] imageSpans = getEditableText().getSpans(start, start + count, ImageSpan.class);
            if (imageSpans != null && imageSpans.length > 0) {
                for (ImageSpan imageSpan : imageSpans) {
                    imageSpan.cancelUpload();
                }
            }
        }
    }

    /**
     * 标记完全位于选中区域内的span为选中状态
     */
    private void updateSpanSelectionState() {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        EditorSpan[] allSpans = getEditableText().getSpans(0, getEditableText().length(), EditorSpan.class);
        if (allSpans != null && allSpans.length > 0) {
            // A range marks every span lying wholly inside it as selected and clears the flag on
            // spans that overlap only partly or lie outside.
            for (EditorSpan span : allSpans) {
                int spanStart = getEditableText().getSpanStart(span);
                int spanEnd = getEditableText().getSpanEnd(span);
                if (spanStart >= selectionStart && spanEnd <= selectionEnd) {
                    span.setSelectedState(true);
                } else {
                    span.setSelectedState(false);
                }
            }
        }
    }

    /**
     * Maps view coordinates to layout coordinates by removing padding and adding scroll, finds the
     * character offset under the point, and asks the last EditorSpan reported at that offset
     * either to handle a click (hitSpringOut) or only to report a hit. The span receives the
     * adjusted layout coordinates.
     */
    private boolean hitTestSpan(int x, int y, boolean hitSpringOut) {
        x -= getTotalPaddingLeft();
        y -= getTotalPaddingTop();
        x += getScrollX();
        y += getScrollY();

        Layout layout = getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        EditorSpan[] spans = getEditableText().getSpans(off, off, EditorSpan.class);

        if (spans != null && spans.length > 0) {
            if (hitSpringOut) {
                return spans[spans.length - 1].onClick(x, y);
            } else {
                return spans[spans.length - 1].hitTest(x, y);
            }
        }

        return false;
    }

    /**
     * 获取剪切板中的文本
     */
    private CharSequence getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // Takes the last item of the primary clip; getText is null for items without text, and
            // pasteText then pastes nothing.
            return clip.getItemAt(clip.getItemCount() - 1).getText();
        }
        return null;
    }

    /**
     * 粘贴问题
     */
    private void pasteText() {
        // Without focus the whole text is the target range, so a paste replaces everything; with
        // focus the selection is normalised because its ends may be reversed. Example: selection
        // 8..3 gives startPos 3 and endPos 8.
        int startPos = 0;
        int endPos = length();
        if (isFocused()) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();

            startPos = Math.max(0, Math.min(selStart, selEnd));
            endPos = Math.max(0, Math.max(selStart, selEnd));
        }

        setSelection(endPos);
        CharSequence selectedText = getClipboardText();
        if (selectedText != null) {
            String selectionContent = selectedText.toString();
            // Newlines are stripped here because handleTextChanged only removes a single typed
            // newline, not newlines inside a larger insert.
            if (enterKeyDisabled) {
                //替换剪切板中的回车
                selectionContent = selectionContent.replaceAll("\n", "");
            }
            getEditableText().replace(startPos, endPos, selectionContent);
        }
    }

    /**
     * 清除指定区域内的样式信息
     */
    private void clearStyleInRange(int style, int startPos, int endPos) {

        // An inverted range clears nothing.
        if (endPos < startPos) {
            return;
        }

        Class cls = null;
        // Any other style value does nothing.
        if ((STYLE_BOLD_FLAG == style)) {
            cls = StyleSpan.class;
        } else if (STYLE_COLOR_RED_FLAG == style) {
            cls = ForegroundColorSpan.class;
        }

        if (null == cls) {
            return;
        }

        // Each overlapping span is removed and the parts outside the range are re-created as new
        // spans, so one span that covers the range on both sides is split in two. Example: bold
        // over 0..10 cleared for 3..6 leaves bold on 0..3 and 6..10. Re-created colour spans
        // always use Color.RED.
        Object[] targets = getEditableText().getSpans(startPos, endPos, cls);
        if (targets != null && targets.length > 0) {
            for (Object o : targets) {
                // StyleSpans that are not bold, such as italic ones, are left untouched.
                if (STYLE_BOLD_FLAG == style && ((StyleSpan) o).getStyle() != android.graphics.Typeface.BOLD) {
                    continue;
                }

                int spanStart = getEditableText().getSpanStart(o);
                int spanEnd = getEditableText().getSpanEnd(o);
                getEditableText().removeSpan(o);
                if (spanStart < startPos) {
                    CharacterStyle spanStyle = null;
                    if (STYLE_BOLD_FLAG == style) {
                        spanStyle = new StyleSpan(Typeface.BOLD);
                    } else if (STYLE_COLOR_RED_FLAG == style) {
                        spanStyle = new ForegroundColorSpan(Color.RED);
                    }
                    getEditableText().setSpan(spanStyle, spanStart, startPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                if (spanEnd > endPos) {
                    CharacterStyle spanStyle = null;
                    if ((STYLE_BOLD_FLAG == style)) {
                        spanStyle = new StyleSpan(Typeface.BOLD);
                    } else if (STYLE_COLOR_RED_FLAG == style) {
                        spanStyle = new ForegroundColorSpan(Color.RED);
                    }
                    getEditableText().setSpan(spanStyle, endPos, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Clears bold from the selected text and from the pending style for the next typed text.
     */
    public void clearStyleBold() {
        clearStyleSpans(STYLE_BOLD_FLAG);
        styleFlags = styleFlags & ~STYLE_BOLD_FLAG;
        updateCursor(false);
    }

    public void clearStyleColorRed() {
        clearStyleSpans(STYLE_COLOR_RED_FLAG);
        styleFlags = styleFlags & ~STYLE_COLOR_RED_FLAG;
        updateCursor(false);
    }

    /**
     * 删除表情
     */
    public void delEmot() {
        // Simulated key events go through the normal backspace path, so handleTextChanged treats
        // the deletion exactly like a typed backspace, including its whole-span deletion.
        onKeyDown(KeyEvent.KEYCODE_DEL, deleteKeyDown);
        onKeyUp(KeyEvent.KEYCODE_DEL, deleteKeyUp);
    }

    /**
     * Removes the stored draft and forgets the key, so later saveCache calls do nothing until a
     * key is set again.
     */
    public void deleteCache(int type) {
        if (!StringUtils.isNullString(cacheKey)) {
            DraftStore.deleteDraft(type, cacheKey);
            cacheKey = null;
        }
    }

    public void disableKeyEventEnter() {
        enterKeyDisabled = true;
    }

    /**
     * True when there are no images; false as soon as any ImageSpan has no info or info that
     * reports itself invalid.
     */
    public boolean checkImgSpanValid() {
        ImageSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), ImageSpan.class);
        if (spans != null && spans.length > 0) {
            for (ImageSpan span : spans) {
                if (span.getImgInfo() == null || !span.getImgInfo().isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void updateImageInsertState() {
        if (editStateListener != null) {
            ImageSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), ImageSpan.class);
            int usedCount = (spans == null ? 0 : spans.length);
            if (usedCount >= MAX_INSERT_IMG) {
                editStateListener.setImgInsertEnabled(true);
            } else {
                editStateListener.setImgInsertEnabled(false);
            }
        }
    }

    private void updateBookInsertState() {
        if (editStateListener != null) {
            BookSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), BookSpan.class);
            int usedCount = (spans == null ? 0 : spans.length);
            if (usedCount >= MAX_INSERT_BOOK) {
                editStateListener.setBookInsertEnabled(true);
            } else {
                editStateListener.setBookInsertEnabled(false);
            }
        }
    }

    /**
     * Span-aware length of the current text from getLength, not the raw character count.
     */
    public int getLengthFormated() {
        return getLength(getEditableText());
    }

    /**
     * 获取已插入书籍的id, 以逗号分隔
     */
    public String getBookIds() {
        // Ids are joined in getSpans order and spans without book info are skipped; the result is
        // empty when none remain.
        StringBuilder str = new StringBuilder();
        BookSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), BookSpan.class);
        if (spans != null && spans.length > 0) {
            for (BookSpan span : spans) {
                if (span.getBookInfo() != null) {
                    if (str.length() > 0) {
                        str.append(",");
                    }
                    str.append(span.getBookInfo().bookId);
                }
            }
        }
        return str.toString();
    }

    /**
     * Converts the whole styled text, spans included, into the markup form used for drafts and by
     * getTextFormated.
     */
    public ParserResultInfo getParserResultInfo() {
        return MarkupConverter.toParserInfo(getEditableText());
    }

    public String getTextFormated() {
        return getParserResultInfo().content;
    }

    /**
     * The book becomes one placeholder character covered by an EXCLUSIVE_EXCLUSIVE span, so text
     * typed on either side never joins the span. A null item inserts nothing.
     */
    public void inputBookItem(BookInsertInfo bookItem) {
        if (bookItem == null) {
            return;
        }
        int startPos = getSelectionStart();
        // 创建BookSpan
        EditorSpan imgSpan = new BookSpan(bookItem);
        imgSpan.setSpanListener(getSpanListener());
        // 插入一个占位符
        getEditableText().insert(startPos, PLACEHOLDER_CHAR);
        // 将选择的书籍append到当前位置
        getEditableText().setSpan(imgSpan, startPos, startPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        moveCursorTo(startPos);
        updateBookInsertState();
        // The insert fired the watcher before the span existed, so afterTextChanged is sent again
        // once the span is in place.
        if (zyTextWatcher != null) {
            zyTextWatcher.afterTextChanged(getEditableText());
        }
    }

    public void inputEmot(ZyEditorHelper.EmotSaveFormat emotFormat) {
        inputEmot(emotFormat, false);
    }

    /**
     * 输入表情
     */
    public void inputEmot(ZyEditorHelper.EmotSaveFormat emotFormat, boolean sendBySocket) {
        int startPos = getSelectionStart();
        if (emotFormat.type == 0) { // 系统表情
            getEditableText().insert(startPos, emotFormat.strChar);
        } else {
            // Other emoticons are inserted in their save format and covered by an EmoticonSpan.
            // The length check detects an InputFilter such as MaxLengthFilter trimming or
            // rejecting the insert; in that case no span is set and the listener is not told
            // again. Example: a 14-character save format inserted into 100 characters must give
            // exactly 114.
            String emotText = ZyEditorHelper.getStrSaveFormat(emotFormat, sendBySocket);
            int tmpLen = getEditableText().length();
            getEditableText().insert(startPos, emotText);
            int afterLen = getEditableText().length();
            if (afterLen == tmpLen + emotText.length()) {
                getEditableText().setSpan(new EmoticonSpan(emotText), startPos,
                        startPos + emotText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (zyTextWatcher != null) {
                    zyTextWatcher.afterTextChanged(getEditableText());
                }
            }
        }
    }

    /**
     * An empty URL inserts nothing; otherwise the same placeholder scheme as inputBookItem is
     * used, and the image insert state is refreshed.
     */
    public void inputImg(String strUrl, String imgPath) {
        if (StringUtils.isNullString(strUrl)) {
            return;
        }

        int startPos = getSelectionStart();
        // 创建ImageSpan
        EditorSpan imgSpan = new ImageSpan(strUrl, imgPath);
        imgSpan.setSpanListener(getSpanListener());
        // 插入一个占位符
        getEditableText().insert(startPos, PLACEHOLDER_CHAR);
        // 将选择的图片append到当前位置
        getEditableText().setSpan(imgSpan, startPos, startPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        moveCursorTo(startPos);
        updateImageInsertState();
        if (zyTextWatcher != null) {
            zyTextWatcher.afterTextChanged(getEditableText());
        }
    }

    private void moveCursorTo(int pos) {
    }

    /**
     * Reports the pending style for the next typed text, not the style of existing text.
     */
    public boolean isCurCursorBold() {
        return (styleFlags & STYLE_BOLD_FLAG) > 0;
    }

    public boolean isCurCursorRed() {
        return (styleFlags & STYLE_COLOR_RED_FLAG) > 0;
    }

    /**
     * Only the first bold StyleSpan found decides. At a caret the span must start strictly before
     * it, so a caret at the very start of bold text reads as not bold and one at its end reads as
     * bold; a range must lie wholly inside the span. Example: bold over 4..9 with caret 4 gives
     * false, with caret 9 true.
     */
    private boolean isSelectionBold() {
        boolean result = false;
        int startPos = getSelectionStart();
        int endPos = getSelectionEnd();
        if (startPos <= endPos) {
            StyleSpan[] spans = getEditableText().getSpans(startPos, endPos, StyleSpan.class);
            if (spans != null && spans.length > 0)
                for (StyleSpan span : spans) {
                    if (span.getStyle() == android.graphics.Typeface.BOLD) {
                        int start = getEditableText().getSpanStart(span);
                        int end = getEditableText().getSpanEnd(span);
                        if (startPos == endPos) {
                            result = (start < startPos && end >= endPos);
                        } else {
                            result = (start <= startPos && end >= endPos);
                        }
                        break;
                    }
                }
        }
        return result;
    }

    /**
     * Same rules as isSelectionBold, but only the first ForegroundColorSpan found is checked,
     * whatever its colour.
     */
    private boolean isSelectionRed() {
        boolean result = false;
        int startPos = getSelectionStart();
        int endPos = getSelectionEnd();
        if (startPos <= endPos) {
            ForegroundColorSpan[] spans = getEditableText().getSpans(startPos, endPos, ForegroundColorSpan.class);
            if (spans != null && spans.length > 0) {
                int start = getEditableText().getSpanStart(spans[0]);
                int end = getEditableText().getSpanEnd(spans[0]);
                if (startPos == endPos) {
                    result = (start < startPos && end >= endPos);
                } else {
                    result = (start <= startPos && end >= endPos);
                }
            }
        }
        return result;
    }

    /**
     * 根据当前选中区域的样式更新样式标记
     */
    private void updateStyleFlags() {
        // Rebuilds both bits from the text at the selection, so moving the caret discards a style
        // that was picked at a caret and not yet typed.
        if (isSelectionBold()) {
            styleFlags |= STYLE_BOLD_FLAG;
        } else {
            styleFlags &= ~STYLE_BOLD_FLAG;
        }
        if (isSelectionRed()) {
            styleFlags |= STYLE_COLOR_RED_FLAG;
        } else {
            styleFlags &= ~STYLE_COLOR_RED_FLAG;
        }
        updateCursor(true);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Runs only with a listener attached: recomputes the pending styles and the span selection
        // state, then pushes the bold and red states to the listener.
        if (editStateListener != null) {
            updateStyleFlags();
            updateSpanSelectionState();
            boolean bold = (styleFlags & STYLE_BOLD_FLAG) > 0;
            boolean red = (styleFlags & STYLE_COLOR_RED_FLAG) > 0;
            editStateListener.setBoldState(bold);
            editStateListener.setColorRedState(red);
        }
    }

    /**
     * 内容超出可见区域且仍可滚动
     */
    private boolean isContentScrollable() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        int scrollY = getScrollY();
        // scrollRange is the layout height minus the visible text height. Example: a 1200-pixel
        // layout in a 500-pixel view with 20 top and 20 bottom padding gives 740, and the text
        // counts as scrollable when scrolled below the top or when scrollY is under 739.
        int scrollRange = layout.getHeight() - (getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
        if (scrollRange == 0) {
            return false;
        }
        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the text can scroll, the parent is asked not to intercept this gesture, so a drag
        // scrolls the editor instead of an enclosing container.
        if (isContentScrollable()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap on a span is kept from the TextView: DOWN on a span is consumed, small moves stay
        // consumed, and UP without a move lets the span handle the click. A move beyond the slop
        // gives the gesture back, and its UP is then consumed so TextView's own UP handling is
        // skipped. Example: slop 8 gives 64; a move of (5, 7) gives 74, which counts as moved.
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownPos[0] = x;
                touchDownPos[1] = y;
                touchMoved = false;
                touchOnSpan = hitTestSpan(x, y, false);
                if (touchOnSpan) { // 点击在span就消费
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (touchMoved) {
                    return true;
                }

                if (touchOnSpan) {
                    // If the span declines the click, the UP falls through to TextView handling.
                    if (hitTestSpan(x, y, true)) { // 点击在span就消费
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int diffX = x - touchDownPos[0];
                int diffY = y - touchDownPos[1];
                if (diffX * diffX + diffY * diffY > TOUCH_SLOP * TOUCH_SLOP) {
                    touchMoved = true;
                } else if (touchOnSpan) {
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Cut and copy use the span-aware path and fall back to TextView's own handling if it
        // throws; paste always uses pasteText and reports the item handled.
        switch (id) {
            case android.R.id.cut:
                try {
                    cutOrCopySelection(false);
                } catch (Exception e) {
                    return super.onTextContextMenuItem(id);
                }
                return true;
            case android.R.id.copy:
                try {
                    cutOrCopySelection(true);
                } catch (Exception e) {
                    return super.onTextContextMenuItem(id);
                }
                return true;
            case android.R.id.paste:
                pasteText();
                return true;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * 剪切或拷贝选中文本
     */
    private void cutOrCopySelection(boolean copyOnly) {
        // Same range rules as pasteText: the whole text without focus, the normalised selection
        // with it.
        int selStart = 0;
        int selEnd = length();
        if (isFocused()) {
            int start = getSelectionStart();
            int end = getSelectionEnd();

            selStart = Math.max(0, Math.min(start, end));
            selEnd = Math.max(0, Math.max(start, end));
        }

        // 先缓存再删除
        Editable extractedEdit = (Editable) getEditableText().subSequence(selStart, selEnd);
        ReplacementSpan[] spans = extractedEdit.getSpans(0, extractedEdit.length(), ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            for (int i = spans.length - 1; i >= 0; i--) {
                int startPos = extractedEdit.getSpanStart(spans[i]);
                int endPos = extractedEdit.getSpanEnd(spans[i]);
                if (spans[i] instanceof EmoticonSpan || spans[i] instanceof EmotSpan) {
                    String sourceFormat = extractedEdit.toString().substring(startPos, endPos);
                    String emotStr = ZyEditorHelper.getEmotSimpleFormat(sourceFormat);
                    extractedEdit.insert(endPos, emotStr);
                }
                extractedEdit.delete(startPos, endPos);
            }
        }
        String extracted = extractedEdit.toString();
        copyToClipboard(extracted);
        // The caret moves to the end of the range before a cut deletes the range.
        setSelection(selEnd);

        if (copyOnly == false) {
            getEditableText().delete(selStart, selEnd);
        }
    }

    /**
     * 拷贝到剪切板中
     */
    private void copyToClipboard(CharSequence content) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, content);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Compares the span's current width with the length of the text it stands for; a smaller width
     * means part of it was already deleted. Emoticon spans use their code or source string, an
     * EditorSpan wider than one character uses the fixed 7, and any other span, any exception or a
     * one-character EditorSpan gives 0, which never counts as partial.
     */
    private boolean isSpanPartiallyCovered(ReplacementSpan replacementSpan, int spanStart, int spanEnd) {
        int sourceLength = 0;
        try {
            if (replacementSpan != null) {
                if (replacementSpan instanceof EmotSpan) {
                    String src = ((EmotSpan) replacementSpan).getCode();
                    sourceLength = src.length();
                } else if (replacementSpan instanceof EmoticonSpan) {
                    String src = ((EmoticonSpan) replacementSpan).getSource();
                    sourceLength = src.length();
                } else if (replacementSpan instanceof EditorSpan && (spanEnd - spanStart) != 1) {
                    sourceLength = 7;
                } else {
                    sourceLength = 0;
                }
            }
        } catch (Exception e) {
            sourceLength = 0;
        }

        return (spanEnd - spanStart) < sourceLength;
    }

    /**
     * 判断是否有span起始于offset处
     */
    private boolean hasSpanStartingAt(int offset) {
        // An offset at or past the end cannot start a span; spans from offset to the end are
        // narrowed to those whose start is exactly offset.
        int len = getEditableText().length();
        if (offset >= len) {
            return false;
        }
        EditorSpan[] spans = getEditableText().getSpans(offset, len, EditorSpan.class);
        for (EditorSpan span : spans) {
            if (getEditableText().getSpanStart(span) == offset) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找文档中是否存在尾部位于pos的span
     */
    private ReplacementSpan findReplacementSpanEndingAt(int pos) {

        // Scans the spans touching 0..pos from the last in getSpans order backwards and returns
        // the first whose end is exactly pos, or null.
        ReplacementSpan[] spans = getEditableText().getSpans(0, pos, ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            int i = spans.length - 1;
            for (; i >= 0; i--) {
                if (getEditableText().getSpanEnd(spans[i]) == pos) {
                    break;
                }
            }
            if (i >= 0) {
                return spans[i];
            }
        }
        return null;
    }

    /**
     * 设置输入内容的加粗状态
     */
    public void setStyleBold() {
        // At a caret only the pending flag changes, so the next typed text becomes bold. With a
        // range, existing bold there is cleared first so spans do not stack, then one bold span
        // covers the range; the pending flag is left for the next selection change to recompute.
        int startPos = getSelectionStart();
        int endPos = getSelectionEnd();
        if (startPos <= endPos) {
            if (startPos == endPos) {  // 光标 修改光标标记为
                styleFlags |= STYLE_BOLD_FLAG;
                updateCursor(false);
            } else {
                clearStyleInRange(STYLE_BOLD_FLAG, startPos, endPos);
                getEditableText().setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * 设置输入内容字体颜色加深状态
     */
    public void setStyleColorRed() {
        // Same as setStyleBold, using a red ForegroundColorSpan and the red flag.
        int startPos = getSelectionStart();
        int endPos = getSelectionEnd();
        if (startPos <= endPos) {
            if (startPos == endPos) {  // 光标 修改光标标记为
                styleFlags |= STYLE_COLOR_RED_FLAG;
                updateCursor(false);
            } else {
                // 修改
                clearStyleInRange(STYLE_COLOR_RED_FLAG, startPos, endPos);
                getEditableText().setSpan(new ForegroundColorSpan(Color.RED), startPos, endPos,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * 输入框已有内容的样式修复
     */
    private void applyStyleToInserted(CharSequence s, int start, int before, int count) {
        // For a net insertion the pending flags decide the inserted range. With bold pending, a
        // bold span is added unless a bold one already overlaps it; without it, the first bold
        // span found that started earlier is cut back to end at start. Example: typing two
        // characters at 3 with bold pending and no bold nearby adds bold over 3..5.
        if (count > before) { // 新增内容
            Editable editable = getEditableText();
            StyleSpan[] spans = editable.getSpans(start, start + count, StyleSpan.class);
            if ((styleFlags & STYLE_BOLD_FLAG) > 0) {
                boolean needFix = true;
                if (spans != null && spans.length > 0) {
                    for (StyleSpan span : spans) {
                        if (span.getStyle() == android.graphics.Typeface.BOLD) {
                            needFix = false;
                            break;
                        }
                    }
                }
                if (needFix) {
                    getEditableText().setSpan(new StyleSpan(Typeface.BOLD), start, start + count,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } else { // 如果非加粗，但是当前字符前一个已经是加粗的
                if (spans != null && spans.length > 0) {
                    for (StyleSpan span : spans) {
                        if (span.getStyle() == android.graphics.Typeface.BOLD) {
                            int spanStartPos = getEditableText().getSpanStart(span);
                            if (spanStartPos < start) {
                                getEditableText().removeSpan(span);
                                getEditableText().setSpan(span, spanStartPos, start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            break;
                        }
                    }
                }
            }

            // 字体颜色深  红色
            ForegroundColorSpan[] spansRed = getEditableText().getSpans(start, start + count, ForegroundColorSpan.class);
            // Red follows the same scheme, but any overlapping ForegroundColorSpan counts as
            // present, and only the first one found is cut back.
            if ((styleFlags & STYLE_COLOR_RED_FLAG) > 0) {
                if (spansRed == null || spansRed.length == 0) {
                    getEditableText().setSpan(new ForegroundColorSpan(Color.RED), start, start + count,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } else {
                if (spansRed != null && spansRed.length > 0) {
                    int spanStartPos = getEditableText().getSpanStart(spansRed[0]);
                    if (spanStartPos < start) {
                        getEditableText().removeSpan(spansRed[0]);
                        getEditableText().setSpan(spansRed[0], spanStartPos, start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } else if (count == 0) {
            // A pure deletion can leave styles shrunk to zero width at start; those are removed so
            // they do not linger at that point.
            CharacterStyle[] spans = getEditableText().getSpans(start, start, CharacterStyle.class);
            if (spans != null && spans.length > 0) {
                for (CharacterStyle span : spans) {
                    int startPos = getEditableText().getSpanStart(span);
                    int endPos = getEditableText().getSpanEnd(span);
                    if (startPos == start && endPos == start) {
                        getEditableText().removeSpan(span);
                    }
                }
            }
        }
    }

    /**
     * Limits text to maxLength as counted by getLength, so placeholders under image and book spans
     * are free and other spans count by their own rule. Inserts that getInsertedLength recognises
     * are accepted or rejected whole; plain inserts are truncated to fit.
     */
    public static class MaxLengthFilter implements InputFilter {
        public final int maxLength;
        public final String toastText;

        public MaxLengthFilter(int max) {
            this(max, "");
        }

        public MaxLengthFilter(int max, final String toastText) {
            maxLength = max;
            this.toastText = toastText;
        }

        /**
         * Returns -1 when the insert needs no special counting: styled source whose span-aware
         * length equals its raw length, or plain text of 8 characters or fewer, 200 or more, or
         * not parsed as an emoticon. A parsed emoticon counts as its name length plus 2.
         */
        private int getInsertedLength(CharSequence source, int start, int end) {
            int insertedLength = -1;

            if (source instanceof Spanned) {
                CharSequence sub = source.subSequence(start, end);
                insertedLength = getLength((Spanned) sub);
                if (sub.length() == insertedLength) {
                    insertedLength = -1;
                }
            } else { // 新插入的是非span字符
                // 长度不超过8的输入不做表情解析
                if (end - start > 8) {
                    String sub = source.subSequence(start, end).toString();
                    if (sub.length() < 200) {
                        ZyEditorHelper.EmotSaveFormat emotSaveFormat = ZyEditorHelper.getEmotSaveFormat(sub);
                        if (emotSaveFormat != null) {
                            insertedLength = emotSaveFormat.name.length() + 2;
                        }
                    }
                }
            }

            return insertedLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // keep is the room left: the limit minus the span-aware length of dest plus the raw
            // width being replaced. Example: limit 100, dest counting 95 and nothing replaced
            // gives 5; an 8-character plain insert is then cut to its first 5 characters.
            int keep = maxLength - (getLength(dest) - (dend - dstart));
            int insertedLength = getInsertedLength(source, start, end);
            if (insertedLength > 0) {// 新增内容有样式span
                if (keep >= insertedLength) { // 未超过剩余可输入字数限制
                    return null;
                } else { // 超出最大限制
                    if (!StringUtils.isNullString(toastText)) {
                        APP.showToast(toastText);
                    }
                    return "";
                }
            }

            if (keep <= 0) {   // 已经超过最大字数, 不能新增
                if (!StringUtils.isNullString(toastText)) {
                    APP.showToast(toastText);
                }
                return "";
            } else if (keep >= (end - start)) {  //没有超过最大字数, 可新增
                return null;
            } else { // 可新增的长度小于新输入框的所有长度, 就截断再输入
                // keep becomes an index into source. If the cut would end right after a high
                // surrogate it backs off one, so a surrogate pair is never split; if that leaves
                // nothing, the insert is dropped. The toast appears only when characters were
                // actually cut.
                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                if (keep < end && !StringUtils.isNullString(toastText)) {
                    APP.showToast(toastText);
                }
                return source.subSequence(start, keep);
            }
        }

        public int getMaxLength() {
            return maxLength;
        }

    }

    /**
     * 返回实际长度，span所占长度需重新计算
     */
    public static int getLength(Spanned spanned) {

        // Starts from the raw length and adjusts each ReplacementSpan: EditorSpans count zero,
        // others count the characters from their start up to the first "_" at or after it, plus 2.
        // Example: a span over 5..15 with the first "_" at 8 counts 8 - 5 + 2 = 5 instead of 10.
        if (spanned == null) {
            return 0;
        }

        int length = spanned.length();
        ReplacementSpan[] spans = spanned.getSpans(0, length, ReplacementSpan.class);
        if (spans != null && spans.length > 0) {

            String spanned_str = spanned.toString();
            for (ReplacementSpan span : spans) {
                int startPos = spanned.getSpanStart(span);
                int endPos = spanned.getSpanEnd(span);
                if (span instanceof EditorSpan) { // 插图, 插书不计长度
                    length -= (endPos - startPos);
                } else {  // 其他span按到"_"为止的长度再加2计算
                    int next = spanned_str.indexOf("_", startPos);
                    length = length - (endPos - startPos) + (next - startPos + 2);
                }
            }
        }

        return length;
    }

    public void setMaxLength(int maxLength) {
        // setFilters replaces the whole filter array, so any InputFilter set earlier is dropped.
        this.setFilters(new InputFilter[]{new MaxLengthFilter(maxLength)});
    }

    public void setMaxLength(int maxLength, String text) {
        this.setFilters(new InputFilter[]{new MaxLengthFilter(maxLength, text)});
    }

    public void setZyUIUpdateListener(EditStateListener listener) {
        editStateListener = listener;
    }

    public void setZyOnLongClickListener(LongClickCallback listener) {
        longClickCallback = listener;
    }

    public void setZyTextWatcher(TextChangeListener textWatcher) {
        this.zyTextWatcher = textWatcher;
    }

    public void saveCache(int type) {
        // Saves the current markup with mDraftExt attached under cacheKey; nothing is saved before
        // a key is set.
        if (!StringUtils.isNullString(cacheKey)) {
            ParserResultInfo info = getParserResultInfo();
            info.draftExt = mDraftExt;
            DraftStore.saveDraft(type, cacheKey, info);
        }
    }
    
    public void setTextFormated(String content) {
        // setText alone does not reconnect span listeners or insert states; refreshSpans does that
        // for the parsed spans.
        setText(ZyEditorHelper.fromHtml(content));
        refreshSpans();
    }

    public void setTextFormated(ParserResultInfo parserResultInfo) {
        setText(ZyEditorHelper.fromHtml(parserResultInfo));
        refreshSpans();
    }

    public void setTextFromCache(int type, String cacheKey) {
        // The key is kept even when no draft is found, so a later saveCache still writes under it;
        // mDraftExt is restored only when a draft loads.
        this.cacheKey = cacheKey;
        ParserResultInfo info = DraftStore.loadDraft(type, cacheKey);
        if (info != null) {
            setTextFormated(info);
            mDraftExt = info.draftExt;
        }
    }

    /**
     * Receives long clicks that were not part of a drag.
     */
    public static interface LongClickCallback {
        public boolean onLongClick(View view);
    }

    /**
     * Receives editor state: the insert-limit results from the update methods, and the bold and
     * red states on each selection change.
     */
    public static interface EditStateListener {
        public void setImgInsertEnabled(boolean inserted);

        public void setColorRedState(boolean bChecked);

        public void setBoldState(boolean bChecked);

        public void setBookInsertEnabled(boolean inserted);

    }

    /**
     * Mirrors TextWatcher so an outside listener sees each change after the editor's own handling;
     * afterTextChanged is also sent directly after image, book and emoticon inserts.
     */
    public interface TextChangeListener {

        public void beforeTextChanged(CharSequence s, int start, int count, int after);

        public void onTextChanged(CharSequence s, int start, int before, int count);

        public void afterTextChanged(Editable s);
    }

}
