/*
 * Shows a paged list of comments on one book list. onCreate reads the list id, its name and the
 * canAdd flag from the launching intent before the base class is created, and replenishContainer
 * is already bound once super.onCreate returns. Each page is fetched through BookListApi in
 * requestPage; onDataResponse parses the JSON reply, stores the server's total in totalCount and
 * appends the parsed rows. onActivityResult patches or removes a loaded row from the extras
 * another screen sends back, and finish hands totalCount back to the caller.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.ViewCenterDrawableTV;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import booklist.comment.CommentAdapter;
import booklist.comment.CommentItem;
import zalverel.http2.HttpEventListener;
import zalverel.booklist.BaseListAdapter;
import zalverel.booklist.BookListApi;
import zalverel.booklist.BookListJsonParser;
import app.player.entry.PlayEntryUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity，展示「评论」列表
 */
public class ActivityComment extends AbsActivityDetailLoadMore {

    /**
     * Kept as the raw intent string: only a case-insensitive "yes" shows the replenish area, and
     * the same value is passed to the adapter.
     */
    public String canAdd;
    public String bookListName;
    public ViewReplenishContainer replenishContainer;
    public CommentAdapter commentAdapter;
    public ViewCenterDrawableTV emptyView;

    /**
     * pageIndex goes to the API unchanged; the id is the one read from the intent in onCreate.
     */
    @Override
    public void requestPage(int pageIndex, HttpEventListener listener) {
        new BookListApi().getCommentList(bookListId, pageIndex, listener);
    }

    @Override
    public void setContentLayout() {
        setContentView(R.layout.booklist_comment);
        replenishContainer = (ViewReplenishContainer) findViewById(R.id.replenish_container_ll);
        emptyView = (ViewCenterDrawableTV) findViewById(R.id.comment_default_tv);

        // The literal is the receiver, so a null canAdd hides the area instead of throwing.
        if ("yes".equalsIgnoreCase(canAdd)) {
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        } else {
            replenishContainer.setReplenishVisibility(View.GONE);
        }
    }

    @Override
    public BaseListAdapter createAdapter() {
        // The adapter is kept in commentAdapter so onActivityResult can reach the loaded rows.
        commentAdapter = new CommentAdapter(this, null, bookListId, bookListName, canAdd);
        return commentAdapter;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
        mToolbar.setImmersive(true);

        //增加声音水波纹
        playTrendsView = new PlayTrendsView(this);
        // The three dimension lookups are in pixels and set the size and spacing of the wave bars.
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addActionView(playTrendsView);
        PlayEntryUtils.addView(playTrendsView);
    }

    /**
     * Returns RESULT_OK on every exit, including back, so the caller always receives the current
     * total, with any deletions made here, under "commentCount".
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("commentCount", totalCount);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This check does not depend on requestCode and runs before the switch, so a result code
        // of 1 adds a book whatever request produced it.
        if (resultCode == 1) {
            replenishContainer.addBookFromIntent(intent);
        }
        switch (requestCode) {
            case PluginRely.CODE_LOGIN_ACTIVITY:
                // The login screen's outcome reaches the container as a boolean: true only for
                // RESULT_OK.
                replenishContainer.onLoginResult(resultCode == Activity.RESULT_OK);
                break;
            case 4356:
                if (intent == null && intent == null) {
                    break;
                }
                // Both extras may be absent; isDelete then counts as "not a delete".
                String commentId = intent.getStringExtra("commentId");
                String isDelete = intent.getStringExtra("isDelete");

                ArrayList<CommentItem> commentItems = commentAdapter.getItems();
                if (commentItems == null) {
                    break;
                }

                // Linear search for the first loaded row whose id equals commentId; if none
                // matches, index stays -1 and nothing is changed or redrawn.
                int index = -1;
                for (int i = 0; i < commentItems.size(); i++) {
                    CommentItem commentItem = commentItems.get(i);
                    if (commentId.equals(commentItem.id)) {
                        index = i;
                        break;
                    }
                }
                if (-1 != index) {
                    // Only the exact string "true" deletes. Otherwise the row takes its counts
                    // from the extras, each defaulting to 0: for doLike=5 and commentCount=2 the
                    // row shows 5 likes and 2 replies.
                    if ("true".equals(isDelete)) {
                        totalCount--;
                        commentItems.remove(index);
                    } else {
                        CommentItem commentByIndex = commentItems.get(index);
                        int commentCount = intent.getIntExtra("commentCount", 0);
                        commentByIndex.likeCount = intent.getIntExtra("doLike", 0);
                        commentByIndex.replyCount = commentCount;
                    }
                    if (null != commentAdapter) {
                        commentAdapter.notifyDataSetChanged();
                    }
                    // After a deletion that brings the total to zero, this swaps the list for the
                    // empty view.
                    updateEmptyState();
                }
                break;
            default:
                break;
        }
        // Called after the local handling, so the base class also sees every result.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only ever switches to the empty view, never back. Example: totalCount 1, one delete makes it
     * 0, so the list is hidden, the empty text shown and the end of the list marked.
     */
    private void updateEmptyState() {
        if (totalCount <= 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            showEndOfList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Read before super.onCreate because setContentLayout and createAdapter use these fields.
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAdd = intent.getStringExtra("canAdd");

        super.onCreate(savedInstanceState);
        replenishContainer.setBookListIdAndName(bookListId, bookListName);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        // The container's soft keyboard is enabled only while in multi-window mode.
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        if (replenishContainer != null) {
            replenishContainer.setSoftKeyboardEnabled(isInMultiWindowMode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (replenishContainer != null) {
            // Null checks guard lifecycle calls that may come before the layout has been set.
            replenishContainer.suspendSoftKeyboard();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (replenishContainer != null) {
            replenishContainer.resumeSoftKeyboard();
        }
    }

    @Override
    public void onDataResponse(Object object) {
        // A null response is dropped without changing any state.
        if (object == null) return;
        String jsonString = (String) object;
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONObject body;
            JSONArray array = new JSONArray();
            // A missing "msg" throws JSONException, which the catch below swallows; any value
            // other than "OK" leaves everything unchanged.
            String msg = json.getString("msg");
            if ("OK".equalsIgnoreCase(msg)) {
                body = json.optJSONObject("body");
                // get count
                totalCount = body.optInt("count");
                // get items
                array = body.optJSONArray("list");
                if (null != array) {
                    // An empty list ends paging, and shows the empty view if no comment is shown
                    // yet. A missing "list" changes nothing except totalCount.
                    if (array.length() == 0) {
                        // View changes go through runOnUiThread, so they run on the main thread
                        // whichever thread delivers the response.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<CommentItem> shown = commentAdapter.getItems();
                                if (shown == null || shown.isEmpty()) {
                                    listView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                showEndOfList();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                        });
                        // The loaded count grows by the number of parsed rows, not by the raw
                        // array length.
                        ArrayList<CommentItem> commentList = BookListJsonParser.parseCommentList(array);
                        if (null != commentList) {
                            appendItems(commentList);
                            updateLoadedCount(commentList.size());
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // malformed response is ignored
        }
    }

    /**
     * API配置的JSON字段
     */
    public class CommentJsonKeys {
        /**
         * Names of the fields in a comment object of the API's JSON, reachable as
         * ActivityComment.CommentJsonKeys constants.
         */
        public static final String ID = "id";
        public static final String CONTENT = "content";
        public static final String USER_NAME = "user_name";
        public static final String USER_NICK = "user_nick";
        public static final String AVATAR = "avatar";
        public static final String AVATAR_FRAME = "avatarFrame";
        public static final String TIME = "time";
        public static final String AGREE = "agree";
        public static final String REPLY = "reply";
        public static final String PARENT = "parent";
        public static final String REPLY_ALL = "reply_all";
        public static final String TITLE = "title";
        public static final String ADDITION_BOOKS = "addition_books";
    }

    /**
     * Adjusts only the counter and the empty state; it does not remove the row from the adapter.
     */
    public void onCommentDeleted() {
        totalCount--;
        updateEmptyState();
    }
}
