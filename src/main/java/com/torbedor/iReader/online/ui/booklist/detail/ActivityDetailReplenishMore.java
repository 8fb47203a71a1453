/*
 * Lists a book list's supplementary books page by page on top of the load-more base. onCreate
 * reads the total, list id, name and add flag from the Intent before calling the base onCreate,
 * because the base builds the adapter from those fields there. A reply is used only when its msg
 * is OK in any case. It then replaces totalCount and the adapter's rank count, and its items are
 * appended and counted toward the end check.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

import zalverel.http2.HttpEventListener;
import zalverel.booklist.BaseListAdapter;
import zalverel.booklist.BookListApi;
import zalverel.booklist.BookListJsonParser;
import zalverel.booklist.ReplenishBookAdapter2;
import zalverel.booklist.ReplenishBookList;

import org.json.JSONObject;

/**
 * 此类展示该书单的更多补充书籍列表
 */
public class ActivityDetailReplenishMore extends AbsActivityDetailLoadMore {

    public String bookListName;
    public String canAdd;

    @Override
    public void requestPage(int pageIndex, HttpEventListener listener) {
        // pageIndex comes from the base class, starting at 1 and rising by one after each appended
        // page.
        new BookListApi().getSuppositionalBooksMore(bookListId, pageIndex, listener);
    }

    @Override
    public void setContentLayout() {
        setContentView(R.layout.booklist_detail_books_more);
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new ReplenishBookAdapter2(this, null, bookListId, bookListName, canAdd);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_replenish));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent; each OK reply overwrites it before the loaded
        // count is checked.
        totalCount = intent.getIntExtra("totalCount", 0);
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAdd = intent.getStringExtra("canAdd");

        // Called last so that the adapter built inside the base onCreate sees bookListId,
        // bookListName and canAdd.
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDataResponse(Object data) {
        if (data != null) {
            String ret = (String) data;
            try {
                JSONObject json = new JSONObject(ret);
                // A reply whose msg is not OK neither appends nor counts anything, so canLoadMore
                // stays as loadNextPage left it.
                if ("OK".equalsIgnoreCase(json.getString("msg"))) {
                    JSONObject body = json.getJSONObject("body");
                    ReplenishBookList books = BookListJsonParser.parseNewAndHotPage(body);

                    // Replaced on each page. For example, hotCount 8 and newCount 12 give 20,
                    // and loading ends once 20 items are counted.
                    totalCount = books.hotCount + books.newCount;

                    ((ReplenishBookAdapter2) adapter).setRankCount(books.hotCount);

                    // A page with null items changes only totalCount and the rank count.
                    if (books.items != null) {

                        appendItems(books.items);
                        updateLoadedCount(books.items.size());
                    }

                }

            } catch (Exception e) {
                // Any parse or cast error ends handling here with the same outcome as a non-OK
                // reply.
                return;
            }
        }

    }

}
