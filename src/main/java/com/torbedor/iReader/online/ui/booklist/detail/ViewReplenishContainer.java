/*
 * A bottom input bar for a book list detail page that posts a comment, optionally with up to five
 * recommended books. It inflates two comment fields with submit buttons and a chip for the
 * selected book. Touching or focusing a field calls openReplenishInput, which hands LoginHelper
 * two cached runnables: one focuses the field and shows the keyboard, the other clears focus and
 * shows a toast; onLoginResult retries a pending request. addBookFromIntent reads a returned
 * Intent into selectedBooks and swaps the bar for the chip. submit builds the request from the
 * trimmed text, the books JSON and the submitState flags.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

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
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.ViewSoftKeyboard;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;

import zalverel.account.LoginHelper;
import app.util2.BitmapUtils;
import zalverel.booklist.BookListUtils;
import zalverel.booklist.BookListApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewReplenishContainer extends LinearLayout
{
    /**
     * Bit flags combined in submit: STATE_BOOKS_SUBMITTING (17) equals STATE_BOOKS_SET (16) with
     * the STATE_SUBMITTING bit (1) set.
     */
    public static final int STATE_SUBMITTING = 1;       // 提交书评
    public static final int STATE_BOOKS_SET = 16;       // 设置推荐书籍
    public static final int STATE_BOOKS_SUBMITTING = 17;// 提交推荐书籍

    /**
     * These keys match the JSON keys that toBookJsonArray writes, although that method uses string
     * literals rather than these constants.
     */
    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_COMMENT_ID = "cmnt_id";
    public static final String KEY_NICK_NAME = "nick_name";

    /**
     * mainEditFocused records which field asked for input (true means commentEditText); both
     * runnables read it. keyboardPending stays true from openReplenishInput until a runnable runs
     * or onLoginResult consumes it.
     */
    public boolean mainEditFocused;
    public boolean showSoftKeyboard;
    public boolean keyboardPending;
    public Runnable mainEditRunnable;
    public Runnable clearFocusRunnable;

    /**
     * Computed once from the application context (15dp). setSubmitEnabled reapplies it after every
     * background change, because setting a background resource can replace the view's padding.
     */
    public static final int BUTTON_PADDING = Util.dipToPixel2(APP.getAppContext(), 15);
    public Activity activity;
    public BaseFragment fragment;
    public String bookListId;
    public String bookListName;
    public LinearLayout bottomLayout;
    public TextView replenishTextView;
    public EditText commentEditText;
    public Button submitButton;
    public EditText commentEditText2;
    public Button submitButton2;
    public LinearLayout selectBookLayout;
    public ImageView coverImageView;
    public ImageView deleteImageView;
    public TextView bookNameTextView;
    public ReplenishSubmitListener submitListener;
    public ProgressDialogHelper progressDialog;
    /**
     * Newest book is kept at index 0. The click handler caps the list at five, and
     * addBookFromIntent rejects duplicate book ids.
     */
    public ArrayList<BeanReplenishBook> selectedBooks = new ArrayList<BeanReplenishBook>();
    public ViewSoftKeyboard softKeyboard;
    /**
     * Passed as the parent argument of submitReply; it stays empty unless setParentId is called.
     */
    public String parentId = "";
    /**
     * Reset to 0 at the start of every submit, then built from the STATE_* flags.
     */
    public int submitState = 0;
    /**
     * Set by setBackgroundColor and cleared by setBackgroundDrawable; onTouchEvent reads it to
     * decide whether to consume touches.
     */
    public boolean hasCustomBackground = false;

    public ViewReplenishContainer(Context context)
    {
        super(context);
        init(context);
    }

    public ViewReplenishContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ViewReplenishContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context must be an Activity, or the cast throws. activity is assigned first because
     * initView uses it for the progress dialog, and initView must run before initListeners, which
     * attach to the views it finds.
     */
    private void init(Context context)
    {
        activity = (Activity) context;
        initView(context);
        initListeners();
        keyboardPending = false;
    }

    /**
     * Dispatches by view identity; both submit buttons share submit and differ only in which
     * field's text is sent.
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == replenishTextView)
            {
                // Refuses a sixth book before opening the picker, so the list cannot grow past
                // five through this path.
                if (selectedBooks != null && selectedBooks.size() >= 5)
                {
                    // 最多只能推荐5本书
                    APP.showToast(APP.getString(R.string.booklist_detail_most_5_books));
                    return;
                }

                Intent intent = new Intent(activity, ActivityBookListAddBook.class);
                // Falls back to 0 when bookListId is null or not numeric; for example,
                // "invalidate" fails to parse and sends 0.
                int id = 0;
                try
                {
                    id = Integer.parseInt(bookListId);
                }
                catch (Exception e)
                {

                }

                intent.putExtra("BOOK_LIST_ID", id);
                intent.putExtra("FROM_SOURCE", 1);
                intent.putExtra("BOOK_LIST_NAME", bookListName);
                // With a fragment set, the result (request code 1) goes to that fragment rather
                // than to the activity.
                if (fragment == null)
                {
                    activity.startActivityForResult(intent, 1);
                }
                else
                {
                    fragment.startActivityForResult(intent, 1);
                }
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
            else if (v == submitButton)
            {
                // 提交书单的评论或推荐书籍
                submit(commentEditText);
            }
            else if (v == submitButton2)
            {
                submit(commentEditText2);
            }
        }
    };

    private void initListeners()
    {
        submitButton.setOnClickListener(clickListener);
        submitButton2.setOnClickListener(clickListener);
        replenishTextView.setOnClickListener(clickListener);
        commentEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Gaining focus on the main field goes through the login check before the keyboard
                // opens.
                if (hasFocus)
                {
                    openReplenishInput(true, true);
                }
            }
        });

        commentEditText.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only ACTION_DOWN is handled. With no book list id the touch returns false and
                // the EditText behaves normally. Otherwise the touch is consumed, and focus comes
                // later from the runnable that LoginHelper calls.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (TextUtils.isEmpty(bookListId)) {
                        return false;
                    }

                    //行为事件打点，打开评论输入框
                    HashMap<String,String> args = new HashMap<>();
                    // Page code 0, 1 or 2 by host activity; for any other host the "page" key is
                    // left out of the event.
                    if (getContext() instanceof ActivityOnline) {
                        args.put("page", String.valueOf(0));
                    }else if(getContext() instanceof ActivityComment){
                        args.put("page", String.valueOf(1));
                    }else if(getContext() instanceof ActivityCommentDetail){
                        args.put("page", String.valueOf(2));
                    }
                    args.put("bklist",bookListId);
                    BEvent.event("cmt_write", args);

                    openReplenishInput(true, true);
                    return true;
                }

                return false;
            }
        });
        commentEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Re-evaluated on every edit so the button tracks both the text and the selected
                // books.
                refreshSubmitState();

                // 达到300字时提示
                if (s.length() >= 300)
                {
                    if (commentEditText.isFocused())
                    {
                        APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.booklist_detail_add_most_number), 300)));
                    }
                }
            }
        });
        // Consumes clicks on the chip area so they do not reach views behind it.
        selectBookLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 仅拦截点击事件
            }
        });
        // Unlike the main field, an empty book list id skips both the login check and the event
        // here; the event is logged after the input is opened.
        commentEditText2.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (TextUtils.isEmpty(bookListId)) {
                        return;
                    }
                    openReplenishInput(false, true);

                    //行为事件打点，打开评论输入框
                    HashMap<String,String> args = new HashMap<>();
                    if (getContext() instanceof ActivityOnline) {
                        args.put("page", String.valueOf(0));
                    }else if(getContext() instanceof ActivityComment){
                        args.put("page", String.valueOf(1));
                    }else if(getContext() instanceof ActivityCommentDetail){
                        args.put("page", String.valueOf(2));
                    }
                    args.put("bklist",bookListId);
                    BEvent.event("cmt_write", args);
                }
            }
        });
        // This touch path opens input without checking bookListId and logs no event.
        commentEditText2.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    openReplenishInput(false, true);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 选择的书籍信息json格式
     */
    public JSONArray toBookJsonArray(ArrayList<BeanReplenishBook> booksInfo)
    {
        try
        {
            JSONArray array = new JSONArray();
            for (BeanReplenishBook bean : booksInfo)
            {
                JSONObject object = new JSONObject();
                object.put("book_id", bean.mBookId);
                object.put("name", bean.mBookName);
                object.put("author", bean.mAuthor);

                // 因为此接口是 评论再推荐书籍
                object.put("cmnt_id", bean.mCommentId);
                object.put("nick_name", bean.mNickName);

                array.put(object);
            }
            return array;
        }
        catch (Exception e)
        {
            LOG.E("log", e.getMessage());
            return null;
        }
    }

    /**
     * 选择的书籍信息json格式,只要书名、书ID、作者名
     */
    private String toBookJsonString(ArrayList<BeanReplenishBook> booksInfo)
    {
        try
        {
            JSONArray array = new JSONArray();
            for (BeanReplenishBook bean : booksInfo)
            {
                JSONObject object = new JSONObject();
                object.put("book_id", bean.mBookId);
                object.put("book_name", bean.mBookName);
                object.put("book_author", bean.mAuthor);

                array.put(object);
            }
            return array.toString();
        }
        catch (Exception e)
        {
            LOG.E("log", e.getMessage());
            return "";
        }
    }

    /**
     * Created once and reused on every call; passed to LoginHelper as the second runnable. It
     * clears focus from whichever field made the request and shows the no-network string.
     */
    private Runnable getClearFocusRunnable()
    {
        if (clearFocusRunnable == null)
        {
            clearFocusRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardPending = false;
                    if (mainEditFocused && commentEditText != null)
                    {
                        commentEditText.clearFocus();
                    }
                    else if (!mainEditFocused && commentEditText2 != null)
                    {
                        commentEditText2.clearFocus();
                    }
                    APP.showToast(R.string.open_book_drm_no_net);
                }
            };
        }

        return clearFocusRunnable;
    }

    /**
     * Steps in order: stop if BookListUtils.checkNetAndTip returns true, stop if the list id is
     * the "invalidate" marker, then build state. Example: one book and blank text gives 16, then
     * 17 after the OR; text and no books gives 1; neither shows a toast and sends nothing.
     */
    private void submit(EditText editText)
    {

        if (BookListUtils.checkNetAndTip())
        {
            return;
        }

        if("invalidate".equals(bookListId))
        {
            APP.showToast(APP.getString(R.string.booklist_detail_comment_has_delete));
            return;
        }

        String comment = editText.getText().toString().trim();
        String bookNames = "";
        submitState = 0;

        if (selectedBooks != null && selectedBooks.size() > 0)
        {
            bookNames = toBookJsonString(selectedBooks);
            submitState = STATE_BOOKS_SET;
        }

        // 推荐书籍和 评论 不能同时为空
        if (submitState == 0 && TextUtils.isEmpty(comment))
        {
            APP.showToast(APP.getString(R.string.booklist_detail_comment_can_not_empty));
            return;
        }
        // The submitting bit is added only after the empty check, so a rejected submit leaves
        // submitState at 0.
        submitState |= STATE_SUBMITTING;

        // 显示等待
        progressDialog.showDialog(APP.getString(R.string.booklist_detail_sumbit), null);

        //提交点击事件打点
        HashMap<String, String> map = new HashMap<String,String>();
        // "tg" records whether text was present (1 or 0), and "num" records the number of selected
        // books.
        if(!TextUtils.isEmpty(comment)){
            map.put("tg",String.valueOf(1));
        }else {
            map.put("tg",String.valueOf(0));
        }
        // A local alias of the field. Since the field is initialised at declaration, the null
        // branch only matters if it is later set to null.
        ArrayList<BeanReplenishBook> selectedBooks = this.selectedBooks;
        if(selectedBooks !=null){
            map.put("num",String.valueOf(selectedBooks.size()));
        }else {
            map.put("num",String.valueOf(0));
        }
        BEvent.event("bookAdd_submit",map);
        // The listener receives this view and the field whose text was sent, so the response
        // handler can reach both.
        new BookListApi().submitReply(bookListId, comment, bookNames, parentId, new SubmitHttpListener(this, editText));
    }

    /**
     * Stamps every selected book with the given comment id and the current account nickname, so a
     * later toBookJsonArray carries them.
     */
    public void setBooksCommentId(String commentId)
    {
        for (BeanReplenishBook bean : selectedBooks)
        {
            bean.mCommentId = commentId;
            bean.mNickName = Account.getInstance().getNickName();
        }
    }

    /**
     * 设置按钮是否使用
     */
    private void setSubmitEnabled(boolean enable)
    {
        if (enable)
        {
            submitButton.setEnabled(true);
            submitButton.setBackgroundResource(R.drawable.booklist_submit_selector);
        }
        else
        {
            submitButton.setEnabled(false);
            submitButton.setBackgroundResource(R.drawable.booklist_submit_unable);
        }
        submitButton.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);
    }

    /**
     * Enabled when the trimmed main text is non-empty or at least one book is selected. For
     * example, "   " with no books disables it, while "   " with one book enables it. The second
     * field's text is not consulted.
     */
    private void refreshSubmitState()
    {
        if (!TextUtils.isEmpty(commentEditText.getText().toString().trim()))
        {
            setSubmitEnabled(true);
        }
        else
        {
            // 如果为空，查看有没推荐书籍，如果有也要点亮提交
            if (selectedBooks == null || selectedBooks.size() == 0)
            {
                setSubmitEnabled(false);
            }
            else
            {
                setSubmitEnabled(true);
            }

        }
    }

    private void initView(Context context)
    {
        // Inflates with this view as the root, so the lookups below search the inflated children.
        LayoutInflater infaInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        infaInflater.inflate(R.layout.booklist_detail_bottom_replenish, this);
        bottomLayout = (LinearLayout) findViewById(R.id.replenish_bottom_ll);
        commentEditText = (EditText) findViewById(R.id.booklist_comment_et);
        submitButton = (Button) findViewById(R.id.submit_bt);
        replenishTextView = (TextView) findViewById(R.id.booklist_replenish_tv);
        commentEditText2 = (EditText) findViewById(R.id.booklist_comment_et2);
        submitButton2 = (Button) findViewById(R.id.submit_bt2);
        selectBookLayout = (LinearLayout) findViewById(R.id.booklist_select_item_new_ll);
        coverImageView = (ImageView) findViewById(R.id.cover_iv);
        bookNameTextView = (TextView) findViewById(R.id.book_name_tv);
        deleteImageView = (ImageView) findViewById(R.id.delete_iv);

        // Starts with the default cover and a disabled submit button until text or a book arrives.
        coverImageView.setImageResource(R.drawable.cover_default_share);
        setSubmitEnabled(false);
        progressDialog = new ProgressDialogHelper(activity);
        // May be null if the layout lacks this view, which is why every softKeyboard use checks
        // for null.
        softKeyboard = ((ViewSoftKeyboard) findViewById(R.id.booklist_view_softkeyboard));
    }

    // ====================================对外接口==========================

    /**
     * 设置推荐和评论对外接口
     */
    public void setFragment(BaseFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * 获取输入框的text
     */
    public String getCommentText()
    {
        // Returns the raw text without trimming, unlike what submit sends.
        return commentEditText.getText().toString();
    }

    /**
     * 选中推荐书籍
     */
    public void addBookFromIntent(Intent data)
    {
        // All work is inside a try block, so a missing extra or view error is only logged. A book
        // whose id is already present returns before any view changes.
        try
        {
            // 保存书籍信息
            BeanReplenishBook bean = new BeanReplenishBook();
            bean.mBookName = data.getStringExtra("bookName");
            bean.mAuthor = data.getStringExtra("bookAuthor");
            bean.mBookId = data.getStringExtra("bookId");
            bean.mCoverUrl = data.getStringExtra("coverUrl");
            if (selectedBooks != null)
                for (BeanReplenishBook bookTemp : selectedBooks)
                {
                    if (bookTemp != null && bookTemp.mBookId.equals(bean.mBookId))
                    {
                        return;
                    }
                }

            // Inserted at index 0 so the chip below shows the book just added.
            selectedBooks.add(0, bean);
            selectBookLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);

            // 介绍信息
            bookNameTextView.setText(selectedBooks.get(0).mBookName);

            // 下载图片
            String url = "";
            // Uses the supplied cover URL when present; otherwise it builds the cover download URL
            // from the book id.
            if (!TextUtils.isEmpty(bean.mCoverUrl))
            {
                url = bean.mCoverUrl;
            }
            else
            {
                url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bean.mBookId);
            }
            // The cache path (MD5 of name plus id) also serves as the view tag, so callbacks for a
            // previously added book, whose key no longer matches, are ignored.
            String path = PATH.getCoverDir() + MD5.md5(bean.mBookName + bean.mBookId) + ".jpg";
            coverImageView.setTag(R.id.bitmap_str_key, path);
            VolleyLoader.getInstance().get(url, path, new ImageListener()
            {

                @Override
                public void onErrorResponse(ErrorVolley error)
                {
                    // A null error or an error for another key leaves the image unchanged;
                    // otherwise the default cover is shown.
                    if (error == null || !(error.mCacheKey.equals(coverImageView.getTag(R.id.bitmap_str_key))))
                    {
                        return;
                    }
                    Bitmap defaultBm = VolleyLoader.getInstance().get(coverImageView.getContext(), R.drawable.book_cover_default);
                    coverImageView.setImageBitmap(defaultBm);
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate)
                {
                    // Skips an invalid bitmap and any response whose cache key is no longer the
                    // current tag.
                    if (BitmapUtils.isBitmapInvalid(response.mBitmap) || !(response.mCacheKey.equals(coverImageView.getTag(R.id.bitmap_str_key))))
                    {
                        return;
                    }

                    coverImageView.setImageBitmap(response.mBitmap);
                }
            });

            // 点击把推荐的书籍清除
            deleteImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 推荐的书清掉
                    clearBooks();
                }
            });
            // Goes through the override below, which sets hasCustomBackground, so the bar consumes
            // touches while the chip is showing.
            setBackgroundColor(APP.getResources().getColor(R.color.book_list_replenish_bg));
        }
        catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 清除数据
     */
    public void clearBooks()
    {
        if (selectedBooks != null)
        {
            selectedBooks.clear();
        }
        bookNameTextView.setText("");
        bottomLayout.setVisibility(View.VISIBLE);
        selectBookLayout.setVisibility(View.GONE);
        setBackgroundDrawable(null);
    }

    /**
     * 提交评论后的监听接口
     */
    public void setISumbitListener(ReplenishSubmitListener listener)
    {
        submitListener = listener;
    }

    /**
     * 提交评论后的监听接口
     */
    public static interface ReplenishSubmitListener
    {
        void onSubmitSuccess(JSONObject response, int type, JSONArray bookInfo);

        void onCleared();
    }

    public void notifyCleared()
    {
        if (submitListener != null)
        {
            submitListener.onCleared();
        }
    }

    /**
     * Forwards the flag to the keyboard view's multi-window setting when that view exists.
     */
    public void setSoftKeyboardEnabled(boolean enabled)
    {
        if (softKeyboard != null)
        {
            softKeyboard.setInMultiWindow(enabled);
        }
    }

    /**
     * 挂起软键盘监听
     */
    public void suspendSoftKeyboard()
    {
        if (softKeyboard != null)
        {
            softKeyboard.suspendKeyboard();
        }
    }

    /**
     * resume软键盘监听
     */
    public void resumeSoftKeyboard()
    {
        if (softKeyboard != null)
        {
            softKeyboard.resumeKeyboard();
        }
    }

    /**
     * Must be set before touches matter: an empty id makes the main field's touch fall through,
     * and submit sends this id.
     */
    public void setBookListIdAndName(String bookListId, String bookListName)
    {
        this.bookListName = bookListName;
        this.bookListId = bookListId;
    }

    public void setEditHit(String hint)
    {
        this.commentEditText.setHint(hint);
    }

    public void setEtvText(String text)
    {
        this.commentEditText.setText(text);
    }

    /**
     * Records the target field and marks a request pending, then lets LoginHelper choose between
     * the two cached runnables. isCheckLogin is stored as showSoftKeyboard, which gates only the
     * second field.
     */
    public void openReplenishInput(boolean main, boolean isCheckLogin)
    {
        mainEditFocused = main;
        showSoftKeyboard = isCheckLogin;
        keyboardPending = true;
        LoginHelper.checkAndSubmitTopic("booklist", getMainEditRunnable(), getClearFocusRunnable(), "", "", "", null);
    }

    /**
     * Acts only while a request is pending and clears the flag first, so a repeated call does
     * nothing. After a successful login it reopens input for the same field.
     */
    public void onLoginResult(boolean isLogin)
    {
        if (keyboardPending)
        {
            keyboardPending = false;
            if (isLogin)
            {
                openReplenishInput(mainEditFocused, true);
            }
        }
    }

    /**
     * Created once and reused on every call. The main field is focused whenever it was the target;
     * the second field is focused only when showSoftKeyboard is true.
     */
    private Runnable getMainEditRunnable()
    {
        if (mainEditRunnable == null)
        {
            mainEditRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardPending = false;
                    if (mainEditFocused && commentEditText != null)
                    {
                        focusEditText(commentEditText);
                    }
                    else if (!mainEditFocused && commentEditText2 != null && showSoftKeyboard)
                    {
                        focusEditText(commentEditText2);
                    }
                }
            };
        }
        return mainEditRunnable;
    }

    public void focusEditText(EditText editText)
    {
        // The keyboard view is pointed at the field before focus is requested, so its state
        // refresh applies to that field.
        if (softKeyboard != null)
        {
            softKeyboard.setEditText(editText);
            softKeyboard.refreshKeyboardState();
        }
        // Made focusable in touch mode first, because requestFocus fails on a view that cannot
        // take focus in touch mode; showSoftInput is then called with no flags.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
    }

    /**
     * While a custom background color is set, every touch is consumed so it does not reach views
     * behind the bar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // 设置了背景色时拦截触摸事件
        return hasCustomBackground || super.onTouchEvent(event);
    }

    @Override
    public void setBackgroundColor(int color)
    {
        // Any color, including a transparent one, marks the background as custom.
        super.setBackgroundColor(color);
        hasCustomBackground = true;
    }

    @Override
    public void setBackgroundDrawable(Drawable d)
    {
        // Any drawable, including null, clears the flag; clearBooks relies on this to stop
        // consuming touches.
        super.setBackgroundDrawable(d);
        hasCustomBackground = false;
    }

    /**
     * The field's left margin is 15dp when the replenish text is GONE and 10dp when it is VISIBLE.
     * INVISIBLE leaves the margin unchanged. The cast requires the field's parent to be a
     * LinearLayout.
     */
    public void setReplenishVisibility(int visibility)
    {
        replenishTextView.setVisibility(visibility);
        LayoutParams parpams = (LayoutParams) commentEditText.getLayoutParams();
        if (visibility == View.GONE)
        {
            parpams.leftMargin = Util.dipToPixel2(getContext(), 15);
        }
        else if (visibility == View.VISIBLE)
        {
            parpams.leftMargin = Util.dipToPixel2(getContext(), 10);
        }
        commentEditText.setLayoutParams(parpams);
    }

    /**
     * Stored for the next submit; it is not reset after a submit.
     */
    public void setParentId(String id)
    {
        parentId = id;
    }
}
