/*
 * Base list adapter for shelf views. It registers itself for price-reminder callbacks when
 * constructed and redraws when reminder books arrive. It also has a helper that sends a one-block
 * exposure event for a shelf book. Subclasses supply the rows: a FolderGridAdapter instance is
 * refreshed through onRefresh, and any other subclass through notifyDataSetChanged.
 */
package zalverel.bookshelf;

import android.widget.BaseAdapter;

import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.links.PriceRemindManager;
import app.reader.model.BookHolder;
import analytics.EventReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架模块基类 Adapter。
 * 提供定价提醒回调处理和 Block 曝光上报。
 */
public abstract class ShelfBaseAdapter extends BaseAdapter implements
        PriceRemindManager.PriceRemindCallback {
    public ShelfBaseAdapter() {
        // Registration runs in every subclass constructor, so each adapter instance receives
        // onBooksLoaded from the shared manager.
        PriceRemindManager.getInstance().addCallback(this);
    }

    /**
     * 上报 Block 曝光事件。
     *
     * @param book     书籍信息
     * @param position 在列表中的位置
     */
    public void reportExposure(BookHolder book, int position) {
        if (book == null) {
            return;
        }
        // The event holds exactly one block, built from this book and its list position.
        EventMapData data = new EventMapData();
        data.page_type = "bookshelf";
        data.page_name = "书架页";
        data.cli_res_type = "expose";
        data.blocks = new ArrayList<ExposeBlock>();
        ExposeBlock block = new ExposeBlock();
        block.type = "bk";
        block.id = String.valueOf(book.bookId);
        block.name = book.bookName;
        block.pos = String.valueOf(position);
        ArrayList<BlockRes> resList = new ArrayList<BlockRes>();
        BlockRes res = new BlockRes();
        // The single resource entry carries only a type, which EventReporter maps from the book's
        // source.
        res.type = EventReporter.resolveResType(book.bookSrc);
        resList.add(res);
        block.res = resList;
        data.blocks.add(block);
        Util.showEvent(data, false);
    }

    @Override
    public void onBooksLoaded(List<PriceRemindBook> books, String extend) {
        // The view update is posted to the UI thread because adapter notifications must run there.
        // The books and extend arguments are not read.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ShelfBaseAdapter.this instanceof FolderGridAdapter) {
                    ShelfBaseAdapter.this.onRefresh();
                } else {
                    ShelfBaseAdapter.this.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * No-op hook. FolderGridAdapter reaches it from onBooksLoaded instead of notifyDataSetChanged,
     * so an override there decides how that grid redraws.
     */
    public void onRefresh() {

    }

    @Override
    public void onError() {

    }
}
