package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * The page for editing a book list: type 1 edits its name and introduction, type 2 the
 * introduction of one book in it. Cancel and done go to the IBookListClickListener; done passes
 * the texts as typed, a BookListContent for type 1 and a Content for type 2. Under each field a
 * red prompt line, hidden at first, shows why the server refused a text.
 */
public class WindowBookListEdit extends AbsWindow {

    /** The typed introduction. */
    public static class Content {
        public String description;
    }

    /** The typed name and introduction of a book list. */
    public static class BookListContent extends Content {
        public String name;
    }

    public interface IBookListClickListener {
        void onClickCancel();

        void onClickComplete(Content content);
    }

    private static final int NAME_MAX_LENGTH = 30;
    private static final int INTRODUCE_MAX_LENGTH = 500;

    public int mCurrentType = 1;
    public String mBookListName = "";
    public String mIntruduce = "";
    public IBookListClickListener mListener;

    public EditText mNameEdit;
    public EditText mIntruduceEdit;
    public TextView mTitleFilterPromptTv;
    public TextView mContentFilterPromptTv;

    public WindowBookListEdit(Context context) {
        super(context);
    }

    public void setCurrentType(int type) {
        mCurrentType = type;
    }

    public int getCurrentType() {
        return mCurrentType;
    }

    public void setBookListName(String name) {
        mBookListName = name == null ? "" : name;
        if (mNameEdit != null) {
            mNameEdit.setText(mBookListName);
        }
    }

    public void setIntruduce(String intruduce) {
        mIntruduce = intruduce == null ? "" : intruduce;
        if (mIntruduceEdit != null) {
            mIntruduceEdit.setText(mIntruduce);
        }
    }

    public void setIBookListClickListener(IBookListClickListener listener) {
        mListener = listener;
    }

    public TextView getTitlefilterPromptTv() {
        return mTitleFilterPromptTv;
    }

    public TextView getContentfilterPromptTv() {
        return mContentFilterPromptTv;
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        int padding = Util.dipToPixel2(context, 16);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        page.setClickable(true);

        RelativeLayout bar = new RelativeLayout(context);
        TextView cancel = newBarButton("取消");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (mListener != null) {
                    mListener.onClickCancel();
                }
            }
        });
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.addRule(ALIGN_PARENT_LEFT);
        bar.addView(cancel, cancelParams);
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        title.setText(mCurrentType == 1 ? "编辑书单" : "编辑推荐语");
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        bar.addView(title, titleParams);
        TextView complete = newBarButton("完成");
        complete.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
        complete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null || Util.inQuickClick()) {
                    return;
                }
                mTitleFilterPromptTv.setVisibility(GONE);
                mContentFilterPromptTv.setVisibility(GONE);
                Content content;
                if (mCurrentType == 1) {
                    BookListContent bookListContent = new BookListContent();
                    bookListContent.name = mNameEdit.getText().toString();
                    content = bookListContent;
                } else {
                    content = new Content();
                }
                content.description = mIntruduceEdit.getText().toString();
                mListener.onClickComplete(content);
            }
        });
        RelativeLayout.LayoutParams completeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        completeParams.addRule(ALIGN_PARENT_RIGHT);
        bar.addView(complete, completeParams);
        page.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mNameEdit = newEdit("书单名称", NAME_MAX_LENGTH, true);
        mNameEdit.setText(mBookListName);
        mTitleFilterPromptTv = newPrompt();
        mIntruduceEdit = newEdit(mCurrentType == 1 ? "书单简介" : "推荐语", INTRODUCE_MAX_LENGTH, false);
        mIntruduceEdit.setText(mIntruduce);
        mContentFilterPromptTv = newPrompt();
        if (mCurrentType == 1) {
            page.addView(mNameEdit, fieldParams(padding));
            page.addView(mTitleFilterPromptTv, fieldParams(padding));
        }
        page.addView(mIntruduceEdit, fieldParams(padding));
        page.addView(mContentFilterPromptTv, fieldParams(padding));
        addView(page, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView newBarButton(String text) {
        TextView button = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 16);
        button.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        button.setText(text);
        return button;
    }

    private EditText newEdit(String hint, int maxLength, boolean singleLine) {
        EditText edit = new EditText(getContext());
        edit.setHint(hint);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        if (singleLine) {
            edit.setSingleLine();
        } else {
            edit.setGravity(Gravity.TOP | Gravity.LEFT);
            edit.setMinLines(4);
        }
        return edit;
    }

    private TextView newPrompt() {
        TextView prompt = new TextView(getContext());
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        prompt.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
        prompt.setVisibility(GONE);
        return prompt;
    }

    private static LinearLayout.LayoutParams fieldParams(int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin / 2;
        return params;
    }

    @Override
    public void onOpened() {
        super.onOpened();
        final EditText first = mCurrentType == 1 ? mNameEdit : mIntruduceEdit;
        if (first != null) {
            first.requestFocus();
            first.setSelection(first.getText().length());
            first.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(first, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
    }

    @Override
    public void onClosed() {
        hideKeyboard();
        super.onClosed();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
