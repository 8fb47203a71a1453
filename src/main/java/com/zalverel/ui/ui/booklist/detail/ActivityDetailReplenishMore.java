/*
 * Paged screen of a book list's supplementary books, built on AbsActivityDetailLoadMore. onCreate
 * copies the list id, name, can-add flag and starting total from the Intent, then calls the base
 * class. Pages are requested through CommentActionHelper, and each JSON reply reaches onResponse2,
 * which updates the totals and the adapter's book count and appends the parsed rows.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

import booklist.BaseCommentAdapter;
import booklist.ReplenishBookAdapter;
import booklist.ReplenishPage;
import booklist.CommentActionHelper;
import booklist.CommentJsonParser;

import http.HttpEventListener;

import org.json.JSONObject;

public class ActivityDetailReplenishMore extends AbsActivityDetailLoadMore {
    public String bookListName;
    public String canAdd;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_replenish));
    }

    @Override
    public BaseCommentAdapter createAdapter() {

        return new ReplenishBookAdapter(ActivityDetailReplenishMore.this, null, listKey, bookListName, canAdd);

    }

    @Override
    public void initExtras() {
        setContentView(R.layout.booklist_detail_books_more);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        totalCount = intent.getIntExtra("totalCount", 0);
        listKey = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAdd = intent.getStringExtra("canAdd");
        // Kept last so every field above is already set when the base class's onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResponse2(Object data) {

        if (data != null) {
            String jsonStr = (String) data;
            try {
                JSONObject jsonOb = new JSONObject(jsonStr);
                String msg = jsonOb.getString("msg");
                // Only a reply whose msg is "OK", in any letter case, is used.
                if ("OK".equalsIgnoreCase(msg)) {
                    ReplenishPage result = CommentJsonParser.parseReplenishPage(jsonOb.getJSONObject("body"));
                    // The total covers both groups, e.g. 8 books plus 3 extra entries gives 11.
                    totalCount = result.bookCount + result.extraCount;
                    ((ReplenishBookAdapter) adapter).setBookCount(result.bookCount);
                    // With no books the counts still change, but nothing is appended or reported
                    // as loaded.
                    if (result.books != null) {
                        appendBooks(result.books);
                        onPageLoaded(result.books.size());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void requestPage(int pageNo, HttpEventListener listener) {
        new CommentActionHelper().requestReplenishBooks(listKey, pageNo,
                listener);
    }
}
