package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import app.editor.draft.EmoticonManager;
import app.emoticon.EmotDrawable;
import app.emoticon.EmotEditor;
import app.emoticon.EmotSpan;
import app.emoticon.EmoticonSpan;
import app.util2.StringUtils;
import richtext.markup.MarkupConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the comment editor: the saved form of stickers, turning saved markup into text,
 * where sticker images are kept, and the keyboard height.
 *
 * <p>A sticker is saved as {@code {$表情packId_emotId_width_height_name$}}, or without the size
 * when sent over a socket; it is shown as {@code [name]} where images cannot be.</p>
 */
public class ZyEditorHelper {

    public static final String EMOT_PREFIX = "{$表情";
    public static final String EMOT_END = "$}";
    public static final String KEY_KEYBOARD_HEIGHT = "zyeditor_keyboard_height";
    /**
     * Parse modes of MarkupConverter: stickers as images, stickers as text.
     */
    public static final int MODE_EMOT_IMAGE = 1;
    public static final int MODE_EMOT_TEXT = 3;

    /**
     * Packs per editor entrance, built from EmoticonManager's packs; dropped when ownership
     * changes.
     */
    public static final SparseArray<List<EmotPackInfo>> packsByEntrance = new SparseArray<>();

    /**
     * What a sticker's saved text stands for. type 0 is a system emoji, inserted as strChar.
     */
    public static class EmotSaveFormat {
        public int type = 1;
        public String strChar;
        public int packId;
        public int emotId;
        public int width;
        public int height;
        public String name;
    }

    /**
     * Called by the editor view's controls.
     */
    public interface IInteractListener {
        void insertBook(ZyEditorView editorView, String text);

        void insertImg(ZyEditorView editorView);

        void submit(ZyEditorView editorView, String text);
    }

    /**
     * Told when the editor opens, with where its top edge is, and when it closes.
     */
    public interface IUIListener {
        void show(int x, int y);

        void hide();
    }

    /**
     * Forwards editor show and hide events to script functions in a WebView. An empty function name
     * turns that event off.
     */
    public static final class WebViewUIListener implements ZyEditorHelper.IUIListener {
        public final String hideFunction;
        public final String showFunction;
        public final WebView webView;

        public WebViewUIListener(String showFunction, WebView webView, String hideFunction) {
            this.showFunction = showFunction;
            this.webView = webView;
            this.hideFunction = hideFunction;
        }

        @Override
        public void show(int x, int y) {
            if (!StringUtils.isNullString(this.showFunction)) {
                // Posted 100 ms later on the application handler. Only y is passed on; x is unused.
                IreaderApplication.getInstance().getHandler().postDelayed(new ShowRunnable(this, y), 100);
            }
        }

        @Override
        public void hide() {
            if (!StringUtils.isNullString(this.hideFunction)) {
                IreaderApplication.getInstance().getHandler().postDelayed(new HideRunnable(this), 100);
            }
        }

        public static class ShowRunnable implements Runnable {
            public final WebViewUIListener listener;
            public final int y;

            public ShowRunnable(WebViewUIListener listener, int y) {
                this.listener = listener;
                this.y = y;
            }

            @Override
            public void run() {
                if (this.listener.webView != null && !StringUtils.isNullString(this.listener.showFunction)) {
                    float density = APP.getResources().getDisplayMetrics().density;
                    int titleBarHeight = 0;
                    // The bar height is read when this runs, after the posted delay, not when show was
                    // called.
                    BaseFragment t = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                    if (t != null && t.mEditorView != null) {
                        titleBarHeight = t.mEditorView.getControlBarHeight();
                    }
                    // y plus the control-bar height is converted from pixels to density units and
                    // truncated. For example, 300 + 60 at density 3.0 gives 120.
                    this.listener.webView.loadUrl("javascript:" + this.listener.showFunction + "(" + ((int) (((float) (this.y + titleBarHeight)) / density)) + ")");
                }
            }
        }

        public static class HideRunnable implements Runnable {
            public final WebViewUIListener listener;

            public HideRunnable(WebViewUIListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                if (this.listener.webView != null && !StringUtils.isNullString(this.listener.hideFunction)) {
                    // The hide function is called with no arguments. Nothing runs if the WebView is null
                    // or the name is empty.
                    this.listener.webView.loadUrl("javascript:" + this.listener.hideFunction + "()");
                }
            }
        }
    }

    // ---- the saved form of stickers ----

    public static String getStrSaveFormat(EmotSaveFormat format, boolean sendBySocket) {
        StringBuilder sb = new StringBuilder(EMOT_PREFIX);
        sb.append(format.packId).append('_').append(format.emotId).append('_');
        if (!sendBySocket) {
            sb.append(format.width).append('_').append(format.height).append('_');
        }
        sb.append(format.name).append(EMOT_END);
        return sb.toString();
    }

    /**
     * @return null when code is not a saved sticker
     */
    public static EmotSaveFormat getEmotSaveFormat(String code) {
        if (code == null || !code.startsWith(EMOT_PREFIX) || !code.endsWith(EMOT_END)) {
            return null;
        }
        String[] parts = code.substring(EMOT_PREFIX.length(), code.length() - EMOT_END.length()).split("_", 5);
        try {
            EmotSaveFormat format = new EmotSaveFormat();
            format.packId = Integer.parseInt(parts[0]);
            format.emotId = Integer.parseInt(parts[1]);
            if (parts.length == 5) {
                format.width = Integer.parseInt(parts[2]);
                format.height = Integer.parseInt(parts[3]);
                format.name = parts[4];
            } else if (parts.length == 3) {
                format.name = parts[2];
            } else {
                return null;
            }
            return format;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "[name]" for a saved sticker; any other text is returned as it is.
     */
    public static String getEmotSimpleFormat(String code) {
        EmotSaveFormat format = getEmotSaveFormat(code);
        return format == null ? code : "[" + format.name + "]";
    }

    // ---- markup to text ----

    /**
     * Saved markup as shown text, stickers as images.
     */
    public static Spanned fromHtml(String content) {
        return MarkupConverter.parseHtml(content, MODE_EMOT_IMAGE, -1);
    }

    /**
     * A saved draft as shown text, with its books and pictures.
     */
    public static Spanned fromHtml(ParserResultInfo info) {
        return MarkupConverter.toSpanned(info, MODE_EMOT_IMAGE, -1);
    }

    /**
     * @param mode a MarkupConverter parse mode, MODE_EMOT_TEXT for plain text
     */
    public static Spanned fromHtml(String content, int mode) {
        return MarkupConverter.parseHtml(content, mode, -1);
    }

    /**
     * Stickers as images of imageSize pixels, the text in textColor.
     */
    public static Spanned fromHtml(String content, int imageSize, int textColor) {
        SpannableStringBuilder text = new SpannableStringBuilder(MarkupConverter.parseHtml(content, MODE_EMOT_IMAGE, imageSize));
        text.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Saved markup as plain text, stickers as [name].
     */
    public static String fromHtmlOnlyHandleEmot(String content) {
        return fromHtml(content, MODE_EMOT_TEXT).toString();
    }

    /**
     * Text to copy: stickers become [name], books and pictures are left out.
     */
    public static String getClipTextFromSpanned(CharSequence text) {
        if (!(text instanceof Spanned)) {
            return text == null ? "" : text.toString();
        }
        SpannableStringBuilder copy = new SpannableStringBuilder(text);
        ReplacementSpan[] spans = copy.getSpans(0, copy.length(), ReplacementSpan.class);
        for (int i = spans.length - 1; i >= 0; i--) {
            int start = copy.getSpanStart(spans[i]);
            int end = copy.getSpanEnd(spans[i]);
            if (start < 0) {
                continue;
            }
            if (spans[i] instanceof EmoticonSpan || spans[i] instanceof EmotSpan) {
                copy.insert(end, getEmotSimpleFormat(copy.subSequence(start, end).toString()));
            }
            copy.delete(start, end);
        }
        return copy.toString();
    }

    /**
     * Makes the view redraw when a sticker image of the text has loaded.
     */
    public static void initEmotDrawableCallback(CharSequence text, final View view) {
        if (!(text instanceof Spanned) || view == null) {
            return;
        }
        Spanned spanned = (Spanned) text;
        DynamicDrawableSpan[] spans = spanned.getSpans(0, spanned.length(), DynamicDrawableSpan.class);
        for (DynamicDrawableSpan span : spans) {
            Drawable drawable = span.getDrawable();
            if (drawable instanceof EmotDrawable) {
                ((EmotDrawable) drawable).setCallback(new EmotEditor.DrawableHost() {
                    @Override
                    public void invalidateDrawable(Drawable who) {
                        view.invalidate();
                    }
                });
            }
        }
    }

    // ---- packs and their files ----

    /**
     * The packs shown at an editor entrance, in their order.
     */
    public static List<EmotPackInfo> getLstEmot(int entrance) {
        List<EmotPackInfo> list = packsByEntrance.get(entrance);
        if (list != null) {
            return list;
        }
        list = new ArrayList<>();
        List<EmotPackInfo> all = EmoticonManager.packs;
        if (all == null) {
            all = EmoticonManager.loadPacks();
            EmoticonManager.packs = all;
        }
        if (all != null) {
            String key = String.valueOf(entrance);
            for (EmotPackInfo pack : all) {
                if (TextUtils.isEmpty(pack.support_entrace) || ("," + pack.support_entrace + ",").contains("," + key + ",")) {
                    list.add(pack);
                }
            }
        }
        if (!list.isEmpty()) {
            packsByEntrance.put(entrance, list);
        }
        return list;
    }

    /**
     * Ownership of the packs changed: lists are built again on next use.
     */
    public static void updateAssetFinish() {
        packsByEntrance.clear();
    }

    /**
     * A paid pack the user does not own.
     */
    public static boolean isNeedBuy(EmotPackInfo pack) {
        return pack != null && pack.is_free == 0 && pack.own == 0;
    }

    public static String getPackIconZipPath(int packId) {
        return PATH.getEmotDir() + "pack_" + packId + ".zip";
    }

    public static String getPackIconPath(int packId) {
        return PATH.getEmotDir() + "pack_" + packId + ".png";
    }

    public static String getEmotIconPath(int emotId) {
        return PATH.getEmotDir() + "emot_" + emotId + ".png";
    }

    /**
     * Shows a pack (isEmot false) or sticker icon: from its file, else downloaded from url into
     * it.
     */
    public static void setBitmap(final ImageView imageView, boolean isEmot, int id, String url) {
        final String path = isEmot ? getEmotIconPath(id) : getPackIconPath(id);
        imageView.setTag(path);
        Bitmap bitmap = VolleyLoader.getInstance().get(imageView.getContext(), path);
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageBitmap(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        VolleyLoader.getInstance().get(url, path, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // The view may have been reused for another icon meanwhile.
                if (response.mBitmap != null && !response.mBitmap.isRecycled() && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(response.mBitmap);
                }
            }
        });
    }

    // ---- screen ----

    public static boolean isLandscape() {
        return APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The last soft keyboard height measured, 0 before any.
     */
    public static int getKeyboardHeight() {
        return SPHelper.getInstance().getInt(KEY_KEYBOARD_HEIGHT, 0);
    }

    public static void setKeyboardHeight(int height) {
        SPHelper.getInstance().setInt(KEY_KEYBOARD_HEIGHT, height);
    }

    public static int getNavigationHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
