/*
 * Bottom bar of a book list's comment area, built from an inflated layout with two comment
 * editors, each with its own submit button, and a row that shows books attached to the comment.
 * Taps and focus on either editor go through showCommentEditor. It records which editor is wanted
 * and hands cached focus and no-network runnables to NetworkChecker. Submitting serializes the
 * attached books and sends them with the text and parentId through CommentActionHelper.
 * CommentSubmitCallback handles the reply, stamps the books with the new comment id and reports to
 * SubmitListener. The bookListId, set through setBookListIdAndName, gates event logging and is
 * sent with every submission.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.zalverel.ui.ui.ActivityOnline;
import com.zalverel.ui.ui.booklist.ActivityBookListAddBook;
import com.zalverel.ui.ui.booklist.Comment.ActivityComment;
import com.zalverel.ui.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.ViewSoftKeyboard;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

import helper.CommentActionHelper;
import helper.TextUtil;

import network.NetworkChecker;

import image.BitmapUtil;

import http.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 输入评论或切换补书
 */
public class ViewReplenishContainer extends LinearLayout {

    /**
     * Row holding the add-books entry; it is shown while no book is attached and hidden once one
     * is.
     */
    public LinearLayout replenishBottomLl;
    public TextView replenishTv, bookNameTv;
    public EditText commentEt, commentEt2;
    public Button submitBt, submitBt2;
    /**
     * Row showing the newest attached book's cover and name with a delete icon; its visibility is
     * always the opposite of replenishBottomLl.
     */
    public LinearLayout selectItemNewLl;
    /**
     * Books attached to the pending comment, newest first because addBookFromIntent inserts at
     * index 0.
     */
    public ArrayList<BeanReplenishBook> replenishBooks = new ArrayList<BeanReplenishBook>();
    public ImageView coverIv, deleteIv;
    public Activity activity;
    public BaseFragment fragment;
    public ProgressDialogHelper progressDialog;
    public String parentId = "";//二层评论
    /**
     * After a submit starts this holds FLAG_SUBMITTING alone (0x01) for plain text, or
     * FLAG_BOOK_LIST_SUBMITTING (0x11) when books are attached; the value is passed to
     * onSubmitSuccess.
     */
    public int submitFlags = 0;//0 初始化，FLAG_BOOK_LIST 带补书，FLAG_SUBMITTING 已提交

    /**
     * Computed once when the class loads, from the application context rather than this view's
     * context.
     */
    public static final int submitPaddingPx = Util.dipToPixel2(APP.getAppContext(), 15);

    /**
     * Bit flags combined with OR in submitComment: 0x10 | 0x01 gives 0x11, which is why
     * FLAG_BOOK_LIST_SUBMITTING has that value.
     */
    public static final int FLAG_SUBMITTING = 0x01;
    public static final int FLAG_BOOK_LIST = 0x10;
    public static final int FLAG_BOOK_LIST_SUBMITTING = 0x11;
    /**
     * Keys of the objects built by booksToJsonArray and handed to SubmitListener; the request body
     * uses different keys, built in booksToJsonString.
     */
    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_NICK_NAME = "nick_name";
    public static final String KEY_CMNT_ID = "cmnt_id";

    /**
     * 提交评论的回调接口
     */
    public interface SubmitListener {
        /**
         * Called on the UI thread with the parsed reply, the current submitFlags and the attached
         * books, which by then carry the new comment id and the account nickname.
         */
        void onSubmitSuccess(JSONObject body, int flag, JSONArray array);

        /**
         * Called when the request fails or the server returns a non-zero code, so the host can
         * undo any state it set for the submission.
         */
        void onSubmitCancel();
    }

    public SubmitListener submitListener;

    public void setISumbitListener(SubmitListener listener) {
        submitListener = listener;
    }

    public String bookListId;//书单id
    public String bookListName;//书单名

    public ViewSoftKeyboard softKeyboard;

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * True while a background color is set through setBackgroundColor; onTouchEvent then consumes
     * every touch that reaches this view.
     */
    public boolean hasCustomBackground = false;

    public ViewReplenishContainer(Context context) {
        super(context);
        init(context);
    }

    public ViewReplenishContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewReplenishContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Request listener bound to the editor that was submitted, so that the result clears the right
     * editor and logs only for the first one.
     */
    public static class CommentSubmitCallback implements HttpEventListener {
        private final ViewReplenishContainer outer;
        private final EditText editText;

        public CommentSubmitCallback(ViewReplenishContainer outer, EditText editText) {
            this.outer = outer;
            this.editText = editText;
        }

        @Override
        public void onHttpEvent(int what, Object httpEvent) {
            // 0: 请求失败
            if (what == 0) {
                // On failure the progress dialog is closed and the listener is told to cancel; the
                // editor text is left in place so it can be resent.
                outer.progressDialog.dismissDialog();
                outer.cancelSubmit();
                APP.showToast(APP.getString(R.string.booklist_detail_sumbit_fail));
                return;
            }
            // 5: 请求完成
            if (what == 5) {
                try {
                    // Waits 600 ms before the dialog is dismissed; this runs on whatever thread
                    // delivers the event.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                outer.progressDialog.dismissDialog();
                // With a null payload only the dialog is dismissed and neither listener callback
                // runs.
                if (httpEvent != null) {
                    String json = (String) httpEvent;
                    try {
                        final JSONObject jebj = new JSONObject(json);
                        int code = jebj.getInt("code");
                        if (code == 0) {
                            // The submit event is logged only for the first editor; the page value
                            // is 0, 1 or 2 by host activity, and is left out for any other
                            // context.
                            if (editText != outer.commentEt2 && editText == outer.commentEt) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                if (outer.getContext() instanceof ActivityOnline) {
                                    map.put("page", "0");
                                } else if (outer.getContext() instanceof ActivityComment) {
                                    map.put("page", "1");
                                } else if (outer.getContext() instanceof ActivityCommentDetail) {
                                    map.put("page", "2");
                                }
                                map.put("isok", "1");
                                BEvent.event("cmt_submit", map);
                            }
                            APP.showToast(APP.getString(R.string.booklist_detail_sumbit_send));
                            JSONObject jebjBody = jebj.getJSONObject("body");
                            // A body without an id throws JSONException here, so neither the toast
                            // nor the listener path below runs beyond this point.
                            final String id = jebjBody.getString("id");
                            // Posted to the view so the listener call and the text changes run on
                            // the UI thread.
                            outer.post(new Runnable() {
                                public void run() {
                                    if (outer.submitListener != null) {
                                        // Must run before booksToJsonArray so that each object in
                                        // the array carries the new cmnt_id and nick_name.
                                        outer.setCommentIdForBooks(id);
                                        outer.submitListener.onSubmitSuccess(jebj, outer.submitFlags, outer.booksToJsonArray(outer.replenishBooks));
                                    }
                                    if (editText == outer.commentEt2) {
                                        editText.setText("");
                                        // Only a submit from the second editor also drops the
                                        // attached books and restores the add-books row.
                                        outer.clearBooks();
                                    } else if (editText == outer.commentEt) {
                                        editText.setText("");
                                    }
                                }
                            });
                        } else {
                            if (editText != outer.commentEt2 && editText == outer.commentEt) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                if (outer.getContext() instanceof ActivityOnline) {
                                    map.put("page", "0");
                                } else if (outer.getContext() instanceof ActivityComment) {
                                    map.put("page", "1");
                                } else if (outer.getContext() instanceof ActivityCommentDetail) {
                                    map.put("page", "2");
                                }
                                map.put("isok", "0");
                                BEvent.event("cmt_submit", map);
                            }

                            // A non-zero code shows the server's msg as the toast and then
                            // cancels, leaving the text and books in place.
                            String msg = jebj.getString("msg");
                            APP.showToast(msg);
                            outer.cancelSubmit();
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged; the dialog has already been dismissed
                        // at this point.
                        com.torbedor.iReader.tools.LOG.E("log", e.getMessage());
                    }
                }
            }
        }
    }

    private void init(Context context) {
        // The cast requires the view to be created with an Activity context; other contexts throw
        // ClassCastException here.
        activity = (Activity) context;
        initViews(context);
        bindListeners();
        // Starts with no pending focus request, so restoreFocus does nothing until
        // showCommentEditor is called.
        hasPendingFocus = false;
    }

    private void initViews(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.booklist_detail_bottom_replenish, this);
        replenishBottomLl = (LinearLayout) findViewById(R.id.replenish_bottom_ll);
        commentEt = (EditText) findViewById(R.id.booklist_comment_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        replenishTv = (TextView) findViewById(R.id.booklist_replenish_tv);
        commentEt2 = (EditText) findViewById(R.id.booklist_comment_et2);
        submitBt2 = (Button) findViewById(R.id.submit_bt2);
        selectItemNewLl = (LinearLayout) findViewById(R.id.booklist_select_item_new_ll);
        coverIv = (ImageView) findViewById(R.id.cover_iv);
        bookNameTv = (TextView) findViewById(R.id.book_name_tv);
        deleteIv = (ImageView) findViewById(R.id.delete_iv);
        coverIv.setImageResource(R.drawable.cover_default_share);
        // The submit button starts disabled; the text watcher on commentEt enables it later.
        setSubmitEnabled(false);
        // Built from the Activity because the dialog needs a window.
        progressDialog = new ProgressDialogHelper(activity);
        softKeyboard = (ViewSoftKeyboard) findViewById(R.id.booklist_view_softkeyboard);
    }

    public OnClickListener clickListener = new OnClickListener() {

        public void onClick(View v) {

            if (v == replenishTv) {
                // At most five books can be attached; the sixth attempt only shows a toast and
                // does not open the picker.
                if (replenishBooks != null && replenishBooks.size() >= 5) {
                    APP.showToast(APP.getString(R.string.booklist_detail_most_5_books));
                    return;
                }
                Intent intent = new Intent(activity, ActivityBookListAddBook.class);
                // A null or non-numeric bookListId, such as "invalidate", leaves the id sent to
                // the picker at 0.
                int bookListIdInt = 0;
                try {
                    bookListIdInt = Integer.parseInt(bookListId);
                } catch (Exception e) {
                }
                intent.putExtra("BOOK_LIST_ID", bookListIdInt);
                intent.putExtra("FROM_SOURCE", 1);
                intent.putExtra("BOOK_LIST_NAME", bookListName);
                // Starting from the fragment when one is set routes the result, request code 1, to
                // that fragment instead of the activity.
                if (fragment == null) {
                    activity.startActivityForResult(intent, 1);
                } else {
                    fragment.startActivityForResult(intent, 1);
                }
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            } else if (v == submitBt) {
                submitComment(commentEt);
            } else if (v == submitBt2) {
                submitComment(commentEt2);
            }

        }
    };

    private void bindListeners() {
        // One listener serves both submit buttons and the add-books entry, dispatching on the
        // clicked view.
        submitBt.setOnClickListener(clickListener);
        submitBt2.setOnClickListener(clickListener);
        replenishTv.setOnClickListener(clickListener);
        OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus by any means, not only by touch, opens the first editor
                    // through the network check.
                    showCommentEditor(true, true);
                }

            }
        };
        commentEt.setOnFocusChangeListener(focusChangeListener);
        OnTouchListener touchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is handled; later events in the gesture return false.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // Without a book list id the touch falls through to the EditText's own handling,
                // with no event logged.
                if (TextUtils.isEmpty(bookListId)) {
                    return false;
                }
                HashMap<String, String> map = new HashMap<String, String>();
                if (getContext() instanceof ActivityOnline) {
                    map.put("page", "0");
                } else if (getContext() instanceof ActivityComment) {
                    map.put("page", "1");
                } else if (getContext() instanceof ActivityCommentDetail) {
                    map.put("page", "2");
                }
                map.put("bklist", bookListId);
                BEvent.event("cmt_write", map);
                showCommentEditor(true, true);
                // Consuming the down event stops the EditText's default touch handling, so focus
                // and the keyboard come only from showCommentEditor.
                return true;
            }

        };
        commentEt.setOnTouchListener(touchListener);


        TextWatcher textWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                updateSubmitButton();
                // Warns once the first editor holds 300 or more characters while it has focus; the
                // count is formatted into the resource string and rendered as HTML.
                if (s.length() >= 300 && commentEt.isFocused()) {
                    APP.showToast(Html.fromHtml(String.format(
                            APP.getString(R.string.booklist_detail_add_most_number), 300)));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

        };

        // The watcher is attached to the first editor only, so typing in commentEt2 never changes
        // the submit button state.
        commentEt.addTextChangedListener(textWatcher);

        // Setting a listener makes the row clickable, so taps on it are consumed here instead of
        // passing to this container.
        selectItemNewLl.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

            }
        });

        commentEt2.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Without a book list id, focus on the second editor neither opens it nor logs
                    // an event.
                    if (TextUtils.isEmpty(bookListId)) {
                        return;
                    }
                    showCommentEditor(false, true);
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (getContext() instanceof ActivityOnline) {
                        map.put("page", "0");
                    } else if (getContext() instanceof ActivityComment) {
                        map.put("page", "1");
                    } else if (getContext() instanceof ActivityCommentDetail) {
                        map.put("page", "2");
                    }
                    map.put("bklist", bookListId);
                    BEvent.event("cmt_write", map);

                }
            }
        });

        commentEt2.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                showCommentEditor(false, true);
                // The second editor always consumes ACTION_DOWN, whatever bookListId holds.
                return true;
            }
        });

    }

    /**
     * Enables submit when the trimmed text is non-empty or at least one book is attached: "   "
     * with no books disables it, the same text with one book enables it.
     */
    private void updateSubmitButton() {
        String content = commentEt.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            setSubmitEnabled(true);
        } else {
            if (replenishBooks == null || replenishBooks.size() == 0) {
                setSubmitEnabled(false);
            } else {
                setSubmitEnabled(true);
            }
        }
    }

    private void setSubmitEnabled(boolean enabled) {
        if (enabled) {
            submitBt.setEnabled(true);
            submitBt.setBackgroundResource(R.drawable.booklist_submit_selector);
        } else {
            submitBt.setEnabled(false);
            submitBt.setBackgroundResource(R.drawable.booklist_submit_unable);
        }
        // Setting a background resource replaces the padding with the drawable's own, so the 15 dp
        // horizontal padding is applied again after each switch.
        submitBt.setPadding(submitPaddingPx, 0, submitPaddingPx, 0);
    }

    /**
     * State shared by showCommentEditor, restoreFocus and the cached runnables: which editor is
     * wanted, whether the keyboard is wanted, and whether a request is still waiting to run.
     */
    public boolean commentEditorFocused;
    public boolean keyboardWanted;
    public boolean hasPendingFocus;
    public Runnable focusRunnable;
    public Runnable noNetRunnable;

    /**
     * Records the request in fields before running the network check, because the cached runnables
     * read these fields rather than taking arguments.
     */
    public void showCommentEditor(boolean commentEditorFocused, boolean keyboardWanted) {
        this.commentEditorFocused = commentEditorFocused;
        this.keyboardWanted = keyboardWanted;
        // Stays true until one of the runnables runs or restoreFocus consumes it.
        hasPendingFocus = true;
        NetworkChecker.runWithNetwork("booklist",
                getFocusRunnable(), getNoNetRunnable(), "", "", "", null);
    }

    public String getCommentText() {
        return this.commentEt.getText().toString();
    }

    /**
     * Acts only when a request is still pending: it clears the flag, then reissues the request for
     * the remembered editor with the keyboard forced on; the parameter shadows the field of the
     * same name.
     */
    public void restoreFocus(boolean keyboardWanted) {
        if (hasPendingFocus) {
            hasPendingFocus = false;
            if (keyboardWanted) {
                showCommentEditor(commentEditorFocused, true);
            }
        }
    }

    /**
     * Created once and reused, so each network check receives the same instance.
     */
    private Runnable getNoNetRunnable() {
        if (noNetRunnable == null) {
            noNetRunnable = new Runnable() {

                public void run() {
                    hasPendingFocus = false;
                    // Clears focus from whichever editor was requested and then shows the
                    // no-network toast.
                    if (commentEditorFocused && commentEt != null) {
                        commentEt.clearFocus();
                    } else if (!commentEditorFocused && commentEt2 != null) {
                        commentEt2.clearFocus();
                    }
                    APP.showToast(R.string.open_book_drm_no_net);
                }
            };
        }
        return noNetRunnable;
    }

    /**
     * Created once and reused; it reads commentEditorFocused and keyboardWanted as they stand when
     * it runs.
     */
    private Runnable getFocusRunnable() {
        if (focusRunnable == null) {
            focusRunnable = new Runnable() {

                public void run() {
                    hasPendingFocus = false;
                    // The first editor is focused whether or not the keyboard was wanted, while
                    // the second one is focused only when keyboardWanted is true.
                    if (commentEditorFocused && commentEt != null) {
                        focusEditor(commentEt);
                    } else if (!commentEditorFocused && commentEt2 != null && keyboardWanted) {
                        focusEditor(commentEt2);
                    }
                }
            };
        }
        return focusRunnable;
    }

    public void hideKeyboard() {
        if (softKeyboard != null) {
            softKeyboard.hideKeyboard();
        }
    }

    public void setKeyboardShown(boolean keyboardShown) {
        if (softKeyboard != null) {
            softKeyboard.setKeyboardShown(keyboardShown);
        }
    }


    public void showKeyboard() {
        if (softKeyboard != null) {
            softKeyboard.showKeyboard();
        }
    }

    /**
     * Resets to the no-books state; passing a null drawable also clears hasCustomBackground, so
     * touches pass through the container again.
     */
    public void clearBooks() {
        if (replenishBooks != null) {
            replenishBooks.clear();
        }
        bookNameTv.setText("");
        replenishBottomLl.setVisibility(View.VISIBLE);
        selectItemNewLl.setVisibility(GONE);
        setBackgroundDrawable(null);
    }

    /**
     * Reads the extras bookName, bookAuthor, bookId and coverUrl; the five-book cap is checked
     * before the picker opens, not here.
     */
    public void addBookFromIntent(Intent data) {
        try {
            BeanReplenishBook bookBean = new BeanReplenishBook();
            bookBean.mBookName = data
                    .getStringExtra("bookName");
            bookBean.mAuthor = data
                    .getStringExtra("bookAuthor");
            bookBean.mBookId = data.getStringExtra("bookId");
            bookBean.mCoverUrl = data.getStringExtra("coverUrl");
            if (replenishBooks != null) {
                for (BeanReplenishBook book : replenishBooks) {
                    // A book whose id is already attached is ignored and the view is left
                    // unchanged.
                    if (book != null && book.mBookId.equals(bookBean.mBookId)) {
                        return;
                    }
                }
            }
            // Inserting at the front makes the newest book the one whose name and cover are shown.
            replenishBooks.add(0, bookBean);
            selectItemNewLl.setVisibility(View.VISIBLE);
            replenishBottomLl.setVisibility(GONE);
            bookNameTv.setText(replenishBooks.get(0).mBookName);
            // When no cover URL is given, the cover download URL for the book id is used with the
            // URL parameters added.
            String url = TextUtils.isEmpty(bookBean.mCoverUrl) ? URL.appendURLParam(URL.URL_COVER_DOWNLOAD
                    + bookBean.mBookId) : bookBean.mCoverUrl;
            // Cache file path in the cover directory, named by the MD5 of the book name followed
            // by the book id.
            String cacheKey = PATH.getCoverDir()
                    + MD5.md5(bookBean.mBookName + bookBean.mBookId) + ".jpg";
            // The tag marks which load the image view is waiting for; responses for an older key
            // are dropped, so a later add cannot be overwritten by an earlier, slower load.
            coverIv.setTag(R.id.bitmap_str_key, cacheKey);
            VolleyLoader.getInstance().get(url, cacheKey, new ImageListener() {
                public void onErrorResponse(ErrorVolley error) {
                    if (error != null
                            && error.mCacheKey.equals(coverIv
                            .getTag(R.id.bitmap_str_key))) {
                        Bitmap bmp = VolleyLoader.getInstance().get(coverIv.getContext(),
                                R.drawable.book_cover_default);
                        coverIv.setImageBitmap(bmp);
                    }
                }

                public void onResponse(ImageContainer response,
                                       boolean isImmediate) {
                    // Invalid bitmaps are ignored, leaving whatever cover is already shown.
                    if (!BitmapUtil.isInvalid(response.mBitmap)) {
                        if (response.mCacheKey.equals(coverIv
                                .getTag(R.id.bitmap_str_key))) {
                            coverIv.setImageBitmap(response.mBitmap);
                        }
                    }
                }
            });

            deleteIv.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // Deleting removes every attached book, not only the one displayed.
                    clearBooks();
                }
            });
            // Setting a color makes hasCustomBackground true, so from here on the container
            // consumes touches that reach it.
            setBackgroundColor(APP.getResources().getColor(R.color.book_list_replenish_bg));

        } catch (Exception e) {
            // Any exception, for example from a null intent, is only logged.
            com.torbedor.iReader.tools.LOG.E("log", e.getMessage());
        }
    }

    public void focusEditor(EditText editText) {
        if (softKeyboard != null) {
            softKeyboard.setEditText(editText);
            softKeyboard.open();
        }
        // Made focusable in touch mode first, since requestFocus has no effect in touch mode on a
        // view that is not focusable there.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft input is requested directly as well, whether or not the custom keyboard view is
        // present.
        imm.showSoftInput(editText, 0);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a custom background is set, every touch that reaches this view is consumed instead
        // of passing to the default handling.
        if (hasCustomBackground) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        hasCustomBackground = true;
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        hasCustomBackground = false;
    }

    /**
     * 补书的评论是没有id的，提交成功后取到id，绑定到书上
     */
    private void setCommentIdForBooks(String commentId) {
        // Every attached book gets the same comment id and the current account nickname.
        for (BeanReplenishBook book : replenishBooks) {
            book.mCommentId = commentId;
            book.mNickName = Account.getInstance().getNickName();
        }
    }

    /**
     * 将补书的信息转换成Json字符串
     */
    private String booksToJsonString(ArrayList<BeanReplenishBook> beans) {
        try {
            JSONArray JSONArray = new JSONArray();
            for (AbsBeanDetail bean : beans) {
                BeanReplenishBook book = (BeanReplenishBook) bean;
                JSONObject JSONObject = new JSONObject();
                JSONObject.put("book_id", book.mBookId);
                JSONObject.put("book_name", book.mBookName);
                JSONObject.put("book_author", book.mAuthor);
                JSONArray.put(JSONObject);
            }
            return JSONArray.toString();
        } catch (Exception e) {
            com.torbedor.iReader.tools.LOG.E("log", e.getMessage());
        }
        return "";
    }

    /**
     * 将一个评论对应的补书信息的列表转换成Json数组
     */
    private JSONArray booksToJsonArray(ArrayList<BeanReplenishBook> beans) {
        try {
            JSONArray JSONArray = new JSONArray();
            for (BeanReplenishBook book : beans) {
                JSONObject JSONObject = new JSONObject();
                JSONObject.put(KEY_BOOK_ID, book.mBookId);
                JSONObject.put(KEY_NAME, book.mBookName);
                JSONObject.put(KEY_AUTHOR, book.mAuthor);
                JSONObject.put(KEY_CMNT_ID, book.mCommentId);
                JSONObject.put(KEY_NICK_NAME, book.mNickName);
                JSONArray.put(JSONObject);
            }
            return JSONArray;
        } catch (Exception e) {
            com.torbedor.iReader.tools.LOG.E("log", e.getMessage());
        }
        return null;
    }

    private void cancelSubmit() {
        if (submitListener != null) {
            submitListener.onSubmitCancel();
        }
    }

    /**
     * Sends the text of the given editor together with every attached book, whichever editor the
     * submit came from.
     */
    private void submitComment(EditText editText) {
        if (TextUtil.isFastClick()) {
            return;
        }
        // The id "invalidate" marks a book list that can no longer take comments; the submit stops
        // with a toast.
        if ("invalidate".equals(bookListId)) {
            APP.showToast(APP.getString(R.string.booklist_detail_comment_has_delete));
            return;
        }
        String content = editText.getText().toString().trim();
        String books = "";
        // Reset on every submit, so flags from an earlier submission never carry over.
        submitFlags = 0;
        if (replenishBooks != null && replenishBooks.size() > 0) {
            books = booksToJsonString(replenishBooks);
            submitFlags = FLAG_BOOK_LIST;
        }
        // Empty text is accepted when books are attached: with one book and blank text the comment
        // is sent with content "".
        if (submitFlags == 0 && TextUtils.isEmpty(content)) {
            APP.showToast(APP.getString(R.string.booklist_detail_comment_can_not_empty));
            return;
        }
        submitFlags |= FLAG_SUBMITTING;
        progressDialog.showDialog(APP.getString(R.string.booklist_detail_sumbit), null);
        HashMap<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(content)) {
            // Event value tg is 1 when there is text and 0 otherwise, and num is the number of
            // attached books.
            map.put("tg", String.valueOf(1));
        } else {
            map.put("tg", String.valueOf(0));
        }
        if (replenishBooks != null) {
            map.put("num", String.valueOf(replenishBooks.size()));
        } else {
            map.put("num", String.valueOf(0));
        }
        BEvent.event("bookAdd_submit", map);
        CommentActionHelper commentActionHelper = new CommentActionHelper();
        // parentId stays "" for a top-level comment unless setParentId was called for a reply.
        commentActionHelper
                .submitComment(bookListId, content, books, parentId,
                        new CommentSubmitCallback(ViewReplenishContainer.this, editText));
    }

    public void setBookListIdAndName(String bookListId, String bookListName) {
        this.bookListName = bookListName;
        this.bookListId = bookListId;
    }

    public void setEditHit(String string) {
        commentEt.setHint(string);
    }

    public void setEtvText(String string) {
        commentEt.setText(string);
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * A hidden entry gives the first editor a 15 dp left margin and a visible one 10 dp; INVISIBLE
     * leaves the margin as it was.
     */
    public void setReplenishVisibility(int visibility) {
        replenishTv.setVisibility(visibility);
        // The cast needs commentEt's parent to be a LinearLayout, since LayoutParams here resolves
        // to LinearLayout.LayoutParams.
        LayoutParams lp = (LayoutParams) commentEt.getLayoutParams();
        if (visibility == View.GONE) {
            lp.leftMargin = Util.dipToPixel2(getContext(), 15);
        } else if (visibility == View.VISIBLE) {
            lp.leftMargin = Util.dipToPixel2(getContext(), 10);
        }
        commentEt.setLayoutParams(lp);
    }


}
