package com.torbedor.iReader.ui.view.widget.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;

import app.emoticon.EmotLayoutUtil;

/**
 * The comment editor's panel: a control bar (with its own text field for short input such as
 * bullet comments, or working on a text field of the page), a sticker button that swaps the soft
 * keyboard for the sticker panel, and a send button.
 */
public class ZyEditorView extends LinearLayout {

    /**
     * Bullet comment on a comic page: the bar holds its own one-line field.
     */
    public static final int TYPE_DANMU = 3;
    /**
     * Idea on a book passage: the page gives the field.
     */
    public static final int TYPE_IDEA = 4;

    public int type;
    public int maxLength;
    public ZyEditText editText;
    public TextView tintText;
    public LinearLayout controlBar;
    public TextView emotButton;
    public TextView submitButton;
    public ZyEditorEmotView emotView;
    public ZyEditorHelper.IInteractListener interactListener;
    public ZyEditorHelper.IUIListener uiListener;
    public boolean inMultiWindow;
    public boolean keyboardWasShown;
    public String bookId;
    public String bookName;

    public ZyEditorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ZyEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * A bar with its own text field of at most maxLength characters.
     */
    public void initControlBar(int type, int maxLength, ZyEditorHelper.IInteractListener listener) {
        ZyEditText field = new ZyEditText(getContext());
        field.setSingleLine(true);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        initControlBar(type, field, maxLength, null, listener, true);
    }

    /**
     * @param field     the text field written in; when it has no parent it goes into the bar
     * @param tintText  shows the length against maxLength, may be null
     * @param showEmot  whether the sticker button is offered
     */
    public void initControlBar(int type, ZyEditText field, int maxLength, TextView tintText,
                               ZyEditorHelper.IInteractListener listener, boolean showEmot) {
        this.type = type;
        this.maxLength = maxLength;
        this.editText = field;
        this.tintText = tintText;
        this.interactListener = listener;
        removeAllViews();
        Context context = getContext();
        controlBar = new LinearLayout(context);
        controlBar.setOrientation(HORIZONTAL);
        controlBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel2(context, 12);
        controlBar.setPadding(padding, 0, padding, 0);
        controlBar.setBackgroundColor(Color.WHITE);
        if (field.getParent() == null) {
            controlBar.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        } else {
            controlBar.addView(new View(context), new LayoutParams(0, 1, 1));
        }
        emotButton = new TextView(context);
        emotButton.setText("表情");
        emotButton.setGravity(Gravity.CENTER);
        emotButton.setVisibility(showEmot ? VISIBLE : GONE);
        emotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmotPanel();
            }
        });
        int size = Util.dipToPixel2(context, 40);
        controlBar.addView(emotButton, new LayoutParams(LayoutParams.WRAP_CONTENT, size));
        submitButton = new TextView(context);
        submitButton.setText("发送");
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setPadding(padding, 0, 0, 0);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactListener != null && !Util.inQuickClick()) {
                    interactListener.submit(ZyEditorView.this, editText.getTextFormated());
                }
            }
        });
        controlBar.addView(submitButton, new LayoutParams(LayoutParams.WRAP_CONTENT, size));
        addView(controlBar, new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(context, 48)));

        emotView = new ZyEditorEmotView(context);
        emotView.setEntrance(type);
        emotView.setVisibility(GONE);
        addView(emotView, new LayoutParams(LayoutParams.MATCH_PARENT, getPanelHeight()));

        editText.setMaxLength(maxLength, "字数已达上限");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTint();
            }
        });
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing on the field brings the keyboard back in place of the stickers.
                if (emotView.getVisibility() == VISIBLE) {
                    emotView.setVisibility(GONE);
                }
            }
        });
        updateTint();
    }

    private void updateTint() {
        if (tintText != null && editText != null) {
            tintText.setText(editText.getLengthFormated() + "/" + maxLength);
        }
    }

    /**
     * The sticker panel takes the keyboard's height, or a default before the keyboard was seen.
     */
    private int getPanelHeight() {
        int height = ZyEditorHelper.getKeyboardHeight();
        return height > 0 ? height : EmotLayoutUtil.DEFAULT_KEYBOARD_HEIGHT;
    }

    /**
     * Book and editor type for the sticker panel's reports.
     */
    public void initBEvent(String bookId, String bookName, int type) {
        this.bookId = bookId;
        this.bookName = bookName;
        if (emotView != null) {
            emotView.setSource(bookId, bookName, type);
        }
    }

    public void setUIListener(ZyEditorHelper.IUIListener listener) {
        uiListener = listener;
    }

    public void updateEditTextHint(String text, String hint) {
        editText.setText(text);
        editText.setHint(hint);
    }

    public int getControlBarHeight() {
        return controlBar == null ? 0 : controlBar.getHeight();
    }

    public void toggleEmotPanel() {
        if (emotView.getVisibility() == VISIBLE) {
            emotView.setVisibility(GONE);
            showKeyboard();
        } else {
            hideKeyboard();
            emotView.getLayoutParams().height = getPanelHeight();
            emotView.setVisibility(VISIBLE);
            emotView.showPlaceholder();
            emotView.updateView();
        }
    }

    public void inputEmot(ZyEditorHelper.EmotSaveFormat format) {
        editText.inputEmot(format);
    }

    public void delEmot() {
        editText.delEmot();
    }

    public boolean isIdeaInBook() {
        return type == TYPE_IDEA;
    }

    public boolean isInMultiWindowMode() {
        return inMultiWindow;
    }

    public boolean isModeFullScreen() {
        Context context = getContext();
        return context instanceof Activity && (((Activity) context).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Closes keyboard and stickers and hides the editor.
     */
    public void disapear() {
        hideKeyboard();
        if (emotView != null) {
            emotView.setVisibility(GONE);
        }
        setVisibility(INVISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        int old = getVisibility();
        super.setVisibility(visibility);
        if (uiListener == null || old == visibility) {
            return;
        }
        if (visibility == VISIBLE) {
            post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    getLocationOnScreen(location);
                    if (uiListener != null) {
                        uiListener.show(location[0], location[1]);
                    }
                }
            });
        } else {
            uiListener.hide();
        }
    }

    public void onPause() {
        keyboardWasShown = editText != null && editText.hasFocus() && (emotView == null || emotView.getVisibility() != VISIBLE);
        hideKeyboard();
    }

    public void onResume() {
        if (keyboardWasShown && getVisibility() == VISIBLE) {
            showKeyboard();
        }
        keyboardWasShown = false;
    }

    /**
     * The sticker pages are cut again for the new screen.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (emotView != null && emotView.getVisibility() == VISIBLE) {
            emotView.getLayoutParams().height = getPanelHeight();
            emotView.loadData();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        inMultiWindow = isInMultiWindowMode;
        if (emotView != null && emotView.getVisibility() == VISIBLE) {
            emotView.loadData();
        }
    }

    private void showKeyboard() {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
