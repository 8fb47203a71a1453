/*
 * Shows the comments of one book list in a paged list and lets the user add to it through the
 * replenish container. The list id, name and add permission come from the launching intent. Server
 * pages arrive in onResponse2, which sets totalCount and appends the parsed comments. totalCount
 * is the shared tally: deletions lower it, updateEmptyState switches to the empty view at zero or
 * below, and finish hands it back to the caller.
 */
package com.zalverel.ui.ui.booklist.Comment;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.zalverel.ui.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.zalverel.ui.ui.booklist.detail.ViewCenterDrawableTV;
import com.zalverel.ui.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;

import booklistcomment.CommentAdapter;
import booklistcomment.CommentInfo;

import commentbase.BaseCommentAdapter;
import commentbase.CommentActionHelper;
import commentbase.CommentJsonParser;

import net.HttpEventListener;

import theme.ThemeApplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityComment extends AbsActivityDetailLoadMore {
    public ViewCenterDrawableTV emptyView;
    public ViewReplenishContainer replenishContainer;
    /**
     * Kept so that result handling can read and edit the shown comments; it is set only in
     * createAdapter.
     */
    public CommentAdapter commentAdapter;
    public String bookListName;
    /**
     * Add permission from the intent; only a case-insensitive "yes" shows the replenish controls
     * in initExtras.
     */
    public String canAdd;

    /**
     * Acts only at zero or below. For example, a count of 1 with one comment deleted becomes 0,
     * and the list (8 is GONE) gives way to the empty view (0 is VISIBLE). Above zero it changes
     * nothing, so it never brings the list back.
     */
    private void updateEmptyState() {
        if (this.totalCount <= 0) {
            this.bookListView.setVisibility(8);
            this.emptyView.setVisibility(0);
            showListEnd();
        }
    }

    @Override
    public BaseCommentAdapter createAdapter() {
        // The adapter gets the list id, name and add permission, so these fields must be filled
        // before this runs.
        this.commentAdapter = new CommentAdapter(this, null, this.listKey, this.bookListName, this.canAdd);
        return this.commentAdapter;
    }

    @Override
    public void onResponse2(Object response) {
        if (response != null) {
            String json = (String) response;
            try {
                JSONObject jo = new JSONObject(json);
                new JSONArray();
                // msg is compared ignoring case. A missing msg or body throws, and the catch below
                // absorbs it, so such a response leaves the screen as it was.
                if ("OK".equalsIgnoreCase(jo.getString("msg"))) {
                    JSONObject body = jo.optJSONObject("body");
                    // totalCount takes the server's total, not the size of this page: for a count
                    // of 25 and a 10-item page, totalCount is 25 while 10 items are appended.
                    this.totalCount = body.optInt("count");
                    JSONArray array = body.optJSONArray("list");
                    if (array != null) {
                        // An empty page marks the list end. If no comments are shown yet, it also
                        // hides the list (8 is GONE) and shows the empty view. runOnUiThread keeps
                        // these view changes on the main thread.
                        if (array.length() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<CommentInfo> shown = ActivityComment.this.commentAdapter.getList();
                                    if (shown == null || shown.isEmpty()) {
                                        ActivityComment.this.bookListView.setVisibility(8);
                                        ActivityComment.this.emptyView.setVisibility(0);
                                    }
                                    ActivityComment.this.showListEnd();
                                }
                            });
                        } else {
                            // Only the visibility change goes to the UI thread; parsing and
                            // appending continue on the calling thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityComment.this.bookListView.setVisibility(0);
                                    ActivityComment.this.emptyView.setVisibility(8);
                                }
                            });
                            ArrayList<CommentInfo> list = CommentJsonParser.parseList(array);
                            if (list != null) {
                                // Items are appended to what is already shown, then onPageLoaded
                                // receives the page size, e.g. 10 for a 10-comment page. A null
                                // parser result adds nothing.
                                appendItems(list);
                                onPageLoaded(list.size());
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCommentAction(int what, HttpEventListener listener) {
        // A new helper sends the request for this list with the given action code, and the
        // listener receives the reply.
        new CommentActionHelper().requestComments(this.listKey, what, listener);
    }

    @Override
    public void initExtras() {
        setContentView(R.layout.booklist_comment);
        this.replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        this.emptyView = (ViewCenterDrawableTV) findViewById(R.id.comment_default_tv);
        // Any other value, null included, hides the replenish controls.
        if ("yes".equalsIgnoreCase(this.canAdd)) {
            this.replenishContainer.setReplenishVisibility(0);
        } else {
            this.replenishContainer.setReplenishVisibility(8);
        }
    }

    @Override
    public void setupScrollListener() {
        super.setupScrollListener();
    }

    public void onCommentDeleted() {
        // Each call lowers the count by one, so two calls for the same comment lower it twice.
        this.totalCount--;
        updateEmptyState();
    }

    @Override
    public void assembleToolbar() {
        // Sets the comment title and immersive mode, then adds a trends view on the right. The
        // view is sized from three dimension resources, given even padding on all sides and tinted
        // with the theme's big title color before ThemeApplier styles it.
        this.mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
        this.mToolbar.setImmersive(true);
        this.trendsView = new PlayTrendsView(this);
        this.trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        this.trendsView.setApplyTheme(false);
        this.trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        this.trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        this.trendsView.setPadding(padding, padding, padding, padding);
        this.mToolbar.addRightView(this.trendsView);
        ThemeApplier.apply(this.trendsView);
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Returns the current total as commentCount with result -1 (Activity.RESULT_OK), so the
        // caller can update its count after deletions made here.
        data.putExtra("commentCount", this.totalCount);
        setResult(-1, data);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean z = false;
        // This check is separate from the request code, so a result code of 1 always passes the
        // data to the replenish container.
        if (resultCode == 1) {
            this.replenishContainer.addBookFromIntent(data);
        }
        switch (requestCode) {
            case 4356:
                if (data != null && data != null) {
                    String commentId = data.getStringExtra("commentId");
                    String isDelete = data.getStringExtra("isDelete");
                    // Finds the first shown comment whose id matches. If none matches, nothing
                    // changes and updateEmptyState is not called.
                    ArrayList<CommentInfo> list = this.commentAdapter.getList();
                    if (list != null) {
                        int i = -1;
                        for (int j = 0; j < list.size(); j++) {
                            if (commentId.equals(list.get(j).commentId)) {
                                i = j;
                                break;
                            }
                        }
                        if (-1 != i) {
                            // Only the exact string "true" deletes. Example: ids [a, b, c] and
                            // commentId b give index 1. With "true", totalCount drops by one and b
                            // is removed; otherwise b takes the returned doLike and commentCount,
                            // each 0 when absent.
                            if ("true".equals(isDelete)) {
                                this.totalCount--;
                                list.remove(i);
                            } else {
                                CommentInfo temp = list.get(i);
                                int commentCount = data.getIntExtra("commentCount", 0);
                                temp.doLike = data.getIntExtra("doLike", 0);
                                temp.commentCount = commentCount;
                            }
                            if (this.commentAdapter != null) {
                                this.commentAdapter.notifyDataSetChanged();
                            }
                            updateEmptyState();
                            break;
                        }
                    }
                }
                break;
            case 28672:
                ViewReplenishContainer viewReplenishContainer = this.replenishContainer;
                // restoreFocus gets true only for result -1 (RESULT_OK).
                if (resultCode == -1) {
                    z = true;
                }
                viewReplenishContainer.restoreFocus(z);
                break;
        }
        // The base class sees every result after the cases above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Extras are read before super.onCreate. After it, replenishContainer is used without a
        // null check, so it must be set by then.
        this.listKey = intent.getStringExtra("bookListId");
        this.bookListName = intent.getStringExtra("bookListName");
        this.canAdd = intent.getStringExtra("canAdd");
        super.onCreate(savedInstanceState);
        this.replenishContainer.setBookListIdAndName(this.listKey, this.bookListName);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindow) {
        super.onCustomMultiWindowChanged(isInMultiWindow);
        if (this.replenishContainer != null) {
            // The multi-window flag is passed on as the keyboard state.
            this.replenishContainer.setKeyboardShown(isInMultiWindow);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden on pause and shown again in onResume. The null checks skip this
        // while the container is unset.
        if (this.replenishContainer != null) {
            this.replenishContainer.hideKeyboard();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.replenishContainer != null) {
            this.replenishContainer.showKeyboard();
        }
    }

    // Keys of the comment JSON fields.
    public class CommentKeys {
        public static final String TITLE = "title";
        public static final String ID = "id";
        public static final String CONTENT = "content";
        public static final String TIME = "time";
        public static final String AVATAR_FRAME = "avatarFrame";
        public static final String AVATAR = "avatar";
        public static final String REPLY = "reply";
        public static final String REPLY_ALL = "reply_all";
        public static final String USER_NICK = "user_nick";
        public static final String USER_NAME = "user_name";
        public static final String AGREE = "agree";
        public static final String ADDITION_BOOKS = "addition_books";
        public static final String PARENT = "parent";
    }
}
