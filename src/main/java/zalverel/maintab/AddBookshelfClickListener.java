/*
 * Handles a tap on the add-to-bookshelf button of the recommended-books popup. It closes the tip
 * and stores each suggested book that is not yet in the local database. It registers each such
 * book on the shelf, then reports one click event listing only the IDs it actually added. The
 * owning RecBookPopupTask supplies the suggestion list and the page type.
 */
package zalverel.maintab;

import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.UUID;

public class AddBookshelfClickListener implements View.OnClickListener {
    public final RecBookPopupTask owner;

    public AddBookshelfClickListener(RecBookPopupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The popup is dismissed before any database work, so it closes even if a later step
        // throws.
        owner.manager.dismissTip();
        //加入书架
        try {
            // Any exception in this block is swallowed silently, so books inserted before a
            // failure stay inserted and no toast or event follows.
            JSONArray bookids = new JSONArray();
            for (int i = 0; i < owner.guess.list.size(); i++) {
                int mBookID = owner.guess.list.get(i).id;
                BookItem exist = DBAdapter.getInstance().queryBookID(mBookID);
                // Books already in the database are skipped, so they are neither re-inserted nor
                // listed. For example, three suggestions of which one already exists leave two IDs
                // in bookids.
                if (exist == null) {
                    BookItem item = new BookItem();
                    item.mName = owner.guess.list.get(i).name;
                    item.mBookID = mBookID;
                    // The file field gets a random UUID, so each inserted row gets a distinct
                    // value.
                    item.mFile = UUID.randomUUID().toString();

                    DBAdapter.getInstance().insertBook(item);
                    PluginRely.addToBookShelf(mBookID, true);

                    bookids.add(mBookID);
                    AnalyticsTracker.trackAddBookShelf(String.valueOf(mBookID), item.mName, "书城猜你喜欢推书添加");
                }
            }
            // The success toast shows even when every book was already present and nothing was
            // added.
            APP.showToast(R.string.add_bookshelf_succ);

            EventMapData data = new EventMapData();
            data.page_type = owner.pageType;
            data.cli_res_type = "join_bookshelf";
            data.cli_res_name = "继续阅读弹窗推书点击加入书架";

            HashMap<String, Object> ext = new HashMap<>();
            ext.put("bookid", bookids);
            data.ext = ext;

            // Only these two page types set a station ID and a page name; any other value leaves
            // both unset.
            if ("freq".equals(owner.pageType)) {
                data.station_uid = "S162481238807558";
                data.page_name = "书城页";
            } else if ("bookshelf".equals(owner.pageType)) {
                data.station_uid = "S162481155335611";
                data.page_name = "书架";
            }
            data.block_name = "继续阅读弹窗推书";
            Util.clickEvent(data);
        } catch (Exception ignored) {
        }
    }
}
