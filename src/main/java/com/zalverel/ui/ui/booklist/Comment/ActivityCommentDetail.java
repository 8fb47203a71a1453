/*
 * Shows one book-list comment with its paged replies, and lets the user like, reply to or delete
 * it. onCreate reads the comment and book-list identifiers from the launching intent, initExtras
 * inflates the layout and binds the views, and loadPage requests reply pages whose JSON is handled
 * in onResponse2. onResponse2 fills the header through bindComment and appends replies to the
 * list. ReplyInputState records whether the input editor targets the main comment or one reply,
 * and the editor container is given the matching parent id. Like and delete results update the
 * shared comment object and isDelete, and finish returns the counts and the delete flag to the
 * caller.
 */
package com.zalverel.ui.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.zalverel.ui.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.zalverel.ui.ui.booklist.detail.BeanReplenishBook;
import com.zalverel.ui.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import java.util.ArrayList;
import java.util.Map;

import bookcomment.CommentReplyAdapter;
import bookcomment.CommentInfo;
import bookcomment.ReplyItem;

import booklistcore.BaseCommentAdapter;
import booklistcore.CommentActionHelper;
import booklistcore.CommentJsonParser;
import booklistcore.TextUtil;

import booklistnav.BookListNavigator;

import imageutil.BitmapUtil;

import httpevent.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommentDetail extends AbsActivityDetailLoadMore {

    /**
     * Written into listKey once the comment turns out to be missing or has been deleted, and
     * passed on to the editor container, so later actions carry this marker instead of the real
     * book-list id.
     */
    public static final String INVALID_MARKER = "invalidate";

    public class CommentKeys {
        public static final String CMNT_ID    = "cmnt_id";
        public static final String AUTHOR     = "author";
        public static final String BOOK_NAME  = "book_name";
        public static final String BOOK_ID    = "book_id";
        public static final String NICK_NAME  = "nick_name";
    }

    /**
     * A non-static inner class, so reset can read the outer commentId. MODE_COMMENT aims the
     * editor at the main comment and MODE_REPLY at the reply stored in parentId and replyPosition.
     */
    public class ReplyInputState {
        public static final int MODE_COMMENT = 1;
        public static final int MODE_REPLY   = 2;

        public int    mode          = MODE_COMMENT;
        public int    replyPosition;
        public String parentId;

        /**
         * Returns to top-level commenting: the parent becomes the comment itself, and the reply
         * position goes back to 0.
         */
        public void reset() {
            parentId      = commentId;
            mode          = MODE_COMMENT;
            replyPosition = 0;
        }
    }

    public String commentId;
    /**
     * Compared case-insensitively with "yes" in bindViews. Any other value, including a missing
     * extra (null), hides the add-book area.
     */
    public String canAdd;
    public CommentInfo comment;

    public AvatartFrameView avatarView;
    public TextView nameView;
    public TextView timeView;
    public TextView contentView;
    public TextView commentCountView;
    public TextView likeCountView;
    public TextView fromBookListView;
    public TextView defaultView;

    public LinearLayout itemLayout;
    public LinearLayout headTopLayout;
    public ViewReplenishContainer replenishContainer;
    public ReplyInputState replyState;
    public String bookListName;
    /**
     * Overwritten in onCreate by the "isShowTitle" extra, which may be null. Only a
     * case-insensitive "true" shows the source book-list line.
     */
    public String showTitle = "false";
    /**
     * Kept as the text "true" or "false", not a boolean, and sent back in finish under "isDelete".
     * It becomes "true" only after a successful delete response.
     */
    public String isDelete = "false";

    /**
     * Unlike showCommentInput, this also clears the typed text and restores the default hint, so
     * no leftover reply text or "reply to" hint stays in the editor.
     */
    private void resetReplyInput() {
        replyState.reset();
        replenishContainer.setEtvText("");
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_input_comment));
    }

    /**
     * Opens the editor for a top-level comment. replyState and the container both get commentId as
     * parent, so a post made afterwards replies to the main comment, not to a reply chosen
     * earlier.
     */
    private void showCommentInput() {
        replenishContainer.showCommentEditor(true, true);
        replyState.parentId = commentId;
        replenishContainer.setParentId(commentId);
        replyState.mode = ReplyInputState.MODE_COMMENT;
    }

    /**
     * Reads listKey, bookListName and canAdd, so these must already be set when initExtras calls
     * this, which is why onCreate fills them before super.onCreate.
     */
    private void bindViews() {
        avatarView = (AvatartFrameView) findViewById(R.id.comment_avatar_iv);
        avatarView.setImageResource(R.drawable.profile_default_avatar);
        nameView = (TextView) findViewById(R.id.comment_name_tv);
        timeView = (TextView) findViewById(R.id.comment_time_tv);
        contentView = (TextView) findViewById(R.id.comment_content_tv);
        commentCountView = (TextView) findViewById(R.id.comment_num_tv);
        likeCountView = (TextView) findViewById(R.id.comment_like_num_tv);
        fromBookListView = (TextView) findViewById(R.id.from_booklist_name_tv);
        headerView = findViewById(R.id.booklist_channel_no_net);
        defaultView = (TextView) findViewById(R.id.default_tv);
        itemLayout = (LinearLayout) findViewById(R.id.booklist_comment_detail_item);
        headTopLayout = (LinearLayout) findViewById(R.id.comment_detail_head_top_ll);
        replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        replenishContainer.setBookListIdAndName(listKey, bookListName);

        if ("yes".equalsIgnoreCase(canAdd)) {
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        } else {
            replenishContainer.setReplenishVisibility(View.GONE);
        }
        itemLayout.setBackgroundColor(APP.getResources().getColor(R.color.color_common_window_background));
    }

    /**
     * Posts all view updates through runOnUiThread, because it is called from onResponse2 while
     * handling a network result. A null comment leaves the header unchanged.
     */
    private void bindComment(final CommentInfo comment) {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (comment != null) {
                    // For example, "TRUE" shows the line "<from label>:<book-list name>", and
                    // tapping it opens that book list by listKey.
                    if ("true".equalsIgnoreCase(showTitle)) {
                        fromBookListView.setVisibility(View.VISIBLE);
                        fromBookListView.setText(APP.getString(R.string.booklist_detail_from) + ":" + bookListName);
                        fromBookListView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BookListNavigator.openBookList(ActivityCommentDetail.this, listKey);
                            }
                        });
                    }
                    nameView.setText(comment.nickName);
                    timeView.setText(TextUtil.formatTime(comment.time));
                    contentView.setText(comment.content());
                    commentCountView.setText("" + comment.commentCount);
                    likeCountView.setText("" + comment.likeCount);

                    // The local save path also serves as the expected cache key. It is stored in
                    // the view's tag, and the response is checked against that tag before its
                    // bitmap is used.
                    String saveUrl = PATH.getImageSaveDir() + comment.avatarUrl;
                    avatarView.setTag(R.id.bitmap_str_key, saveUrl);
                    VolleyLoader.getInstance().get(comment.avatarUrl, saveUrl, new ImageListener() {
                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // only apply the bitmap if the view still expects this image
                            if (!BitmapUtil.isEmpty(response.mBitmap) && response.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key))) {
                                avatarView.setImageBitmap(response.mBitmap);
                            }
                        }

                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                        }
                    });
                    // The avatar frame is applied straight away and does not wait for the image
                    // download.
                    avatarView.setFrame(comment.frame);
                }
            }
        });
    }

    @Override
    public BaseCommentAdapter createAdapter() {
        // Kept in the inherited adapter field. onResponse2 casts this field back to
        // CommentReplyAdapter, so it must stay of that type.
        adapter = new CommentReplyAdapter(this, null, "", listKey);
        return adapter;
    }

    @Override
    public void onResponse2(Object ret) {
        // Only a reply whose "msg" is "OK" in any case is used. A different msg, a parse failure
        // or a missing field ends in the empty catch and leaves the screen as it was.
        if (ret != null) {
            try {
                JSONObject jobj = new JSONObject((String) ret);
                String msg = jobj.getString("msg");
                if ("OK".equalsIgnoreCase(msg)) {
                    JSONObject data = jobj.optJSONObject("body");
                    JSONObject cmnt = data.optJSONObject("cmnt");
                    comment = CommentJsonParser.parseComment(cmnt);
                    // A null parsed comment is shown as "no comment": listKey becomes
                    // INVALID_MARKER, the header and list are cleared and hidden, and the
                    // placeholder view shows the no-comment text.
                    if (comment == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listKey = INVALID_MARKER;
                                bookListName = "";
                                itemLayout.removeAllViews();
                                bookListView.setAdapter(null);
                                bookListView.setVisibility(View.GONE);
                                defaultView.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                                headerView.setVisibility(View.VISIBLE);
                                replenishContainer.setBookListIdAndName(listKey, bookListName);
                            }
                        });
                    } else {
                        // The reply total comes from the comment's own commentCount, which the
                        // load-more base presumably uses to know when paging ends.
                        totalCount = comment.commentCount;

                        bindComment(comment);

                        // An absent "reply_list" changes nothing in the list. An empty one marks
                        // the end of the list. A non-empty one is parsed from the whole body
                        // object, not from the array, then appended. For example, 10 parsed
                        // replies lead to appendBooks with 10 items and onPageLoaded(10).
                        JSONArray list = data.optJSONArray("reply_list");
                        if (list != null) {
                            if (list.length() == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showListEnd();
                                    }
                                });
                            } else {
                                ReplyItem result = CommentJsonParser.parseReplies(data);
                                ArrayList<ReplyItem> books = result.replies;
                                ((CommentReplyAdapter) adapter).bindReplies(result);
                                if (books != null) {
                                    appendBooks(books);
                                    onPageLoaded(books.size());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void loadPage(int page, HttpEventListener listener) {
        // Fetches the given page of replies for this comment. The response reaches the listener,
        // and its content is processed in onResponse2.
        new CommentActionHelper().loadCommentReplies(commentId, page, listener);
    }

    @Override
    public void initExtras() {
        setContentView(R.layout.booklist_comment_detail);
        bindViews();
    }

    @Override
    public void setupScrollListener() {
        super.setupScrollListener();
        commentCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentInput();
            }
        });
        headTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentInput();
            }
        });
        likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the like request for this comment in this book list. Only event 5 with a
                // non-null snapshot is handled, and every other event is ignored without a
                // message.
                new CommentActionHelper().likeComment(listKey, commentId, new HttpEventListener() {
                    @Override
                    public void onHttpEvent(int event, Object snapshot) {
                        if (event == 5 && snapshot != null) {
                            try {
                                JSONObject jobj=new JSONObject((String)snapshot);
                                String msg = jobj.getString("msg");
                                if ("OK".equalsIgnoreCase(msg)) {
                                    APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                                    // Posted to the view so that the count change runs on the UI
                                    // thread, because the HTTP callback may arrive on another
                                    // thread.
                                    likeCountView.post(new Runnable() {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void run() {
                                            if (comment != null) {
                                                // Adds one to the stored count before showing it.
                                                // For example, 4 becomes 5, and finish later returns
                                                // 5 under "doLike".
                                                comment.likeCount = ++comment.likeCount;
                                                likeCountView.setText("" + comment.likeCount);
                                            }
                                        }
                                    });
                                }else{
                                    String code = jobj.getString("code");
                                    // server code for "already liked"
                                    if (code.equalsIgnoreCase("31201")) {
                                        APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                    }
                                }
                            }catch (Exception e){
                                APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                            }
                        }
                    }
                });
            }
        });
        // Always returns true, so the long press is consumed. The delete dialog appears only when
        // the comment has loaded and its userId matches the signed-in account's user name.
        headTopLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (comment == null) return true;
                if (TextUtil.isSameUser(comment.userId, Account.getInstance().getUserName())) {
                    showDeleteDialog(comment);
                }
                return true;
            }
        });
    }

    /**
     * Needs the comment to have at least one attached book. It sends the first book's id with
     * listKey, and with a null or empty book list no request is made.
     */
    public void deleteComment(CommentInfo comment) {
        if (comment != null) {
            final ArrayList<BeanReplenishBook> books = comment.books;
            if (books != null && books.size() > 0) {
                String bookId = books.get(0).mBookId;
                new CommentActionHelper().requestDelete(listKey, bookId, new HttpEventListener() {
                    @Override
                    public void onHttpEvent(int event, Object snapshot) {
                        switch (event) {
                            // Event 0 shows the delete-failed toast. Event 5 is parsed, and any
                            // other event is ignored.
                            case 0:
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                                break;

                            case 5:
                                if (snapshot != null) {
                                    try {
                                        JSONObject jobj = new JSONObject((String) snapshot);
                                        int code = jobj.getInt("code");
                                        // Code 0 counts as success. Any other code shows the
                                        // server's "msg" text, and a missing field falls into the
                                        // JSONException branch with the generic failure toast.
                                        if (code == 0) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                            isDelete = "true";
                                            // Runs the same reset as the missing-comment case in
                                            // onResponse2, posted to the current handler so it
                                            // happens on the UI thread after isDelete has been
                                            // set.
                                            APP.getCurrHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listKey = INVALID_MARKER;
                                                    bookListName = "";
                                                    itemLayout.removeAllViews();
                                                    bookListView.setAdapter(null);
                                                    bookListView.setVisibility(View.GONE);
                                                    defaultView.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                                                    headerView.setVisibility(View.VISIBLE);
                                                    replenishContainer.setBookListIdAndName(listKey, bookListName);
                                                }
                                            });
                                        } else {
                                            String msg = jobj.getString("msg");
                                            APP.showToast(msg);
                                        }
                                    } catch (JSONException e) {
                                        LOG.e(e);
                                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }

    }

    /**
     * 更新评论的评论个数
     */
    public void decrementLikeCount() {
        // Lowers commentCount (not the like count) by one on the UI thread, floored at zero. For
        // example, 3 becomes 2, and 0 stays 0.
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (comment != null) {
                    comment.commentCount = comment.commentCount - 1 < 0 ? 0 : comment.commentCount - 1;
                    commentCountView.setText("" + comment.commentCount);
                }
            }
        });
    }

    /**
     * Switches the input to reply mode for the given reply.
     */
    public void startReplyTo(ReplyItem reply, int position) {

        // Switches replyState to MODE_REPLY aimed at this reply's id and list position, and gives
        // the container the same parent id so the next post goes under that reply.
        replyState.parentId = reply.id;
        replyState.mode = ReplyInputState.MODE_REPLY;
        replyState.replyPosition = position;

        replenishContainer.setParentId(reply.id);
        // The hint becomes the reply label followed by the reply author's nickname.
        // resetReplyInput puts the default hint back.
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_comment_reply) + " " + reply.nickName);
        replenishContainer.showCommentEditor(true, true);
    }

    public void showDeleteDialog(final CommentInfo c) {
        // The dialog has a single entry keyed 1. Deletion runs only when the clicked item's id,
        // cast to int, equals 1.
        Map<Integer, String> content = new ArrayMap<Integer, String>();
        content.put(1, APP.getString(R.string.local_item_delete));

        mListDialogHelper = new ListDialogHelper(this, content);

        OnZYItemClickListener clickListener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                int code = (int) id;
                if (code == 1) {
                    deleteComment(c);
                }
            }
        };
        mListDialogHelper.buildDialogSys(ActivityCommentDetail.this, clickListener).show();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
    }

    @Override
    public void finish() {
        // A result is set only once a comment has loaded. Otherwise the caller receives the
        // default cancelled result with no extras.
        if (comment != null) {
            Intent intent = new Intent();
            intent.putExtra("commentCount", comment.commentCount);
            intent.putExtra("doLike", comment.likeCount);
            intent.putExtra("commentId", comment.commentId);
            intent.putExtra("isDelete", isDelete);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two checks are independent. resultCode 1 adds the returned book to the editor
        // whatever the request code, and request 28672 restores focus, passing whether the result
        // was RESULT_OK.
        if (resultCode == 1) {
            replenishContainer.addBookFromIntent(data);
        }
        if (requestCode == 28672) {
            replenishContainer.restoreFocus(resultCode == Activity.RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The extras are read before super.onCreate because bindViews, reached through initExtras,
        // needs listKey, bookListName and canAdd.
        commentId = intent.getStringExtra("commentId");
        bookListName = intent.getStringExtra("bookListName");
        listKey = intent.getStringExtra("bookListId");
        canAdd = intent.getStringExtra("canAdd");
        showTitle = intent.getStringExtra("isShowTitle");
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, and replenishContainer is used right after it, so the
        // views are already bound by then. The editor starts out aimed at the main comment.
        replyState = new ReplyInputState();
        replyState.parentId = commentId;
        replenishContainer.setParentId(commentId);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindow) {
        super.onCustomMultiWindowChanged(isInMultiWindow);
        // The null check covers calls that come before bindViews has set the container.
        if (replenishContainer != null) {
            replenishContainer.setKeyboardShown(isInMultiWindow);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (replenishContainer != null) {
            replenishContainer.hideKeyboard();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (replenishContainer != null) {
            // The keyboard is shown on every resume and hidden in onPause, so it follows whether
            // the screen is in the foreground.
            replenishContainer.showKeyboard();
        }
    }
}
