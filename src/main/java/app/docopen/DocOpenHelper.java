/*
 * Opens a document file through one process-wide DocOpener and adds unknown files to the bookshelf
 * first. The static opener starts null, so setOpener must run before openBook; until then openBook
 * returns false. setOpener falls back to the default-source opener and always stores its opener
 * behind a DocOpenerWrapper. openBook configures the shared opener, looks the path up in the
 * database, and inserts or reorders the book. It then restores the book's saved position onto the
 * opener, logs a "bk" event and hands the path to openFile.
 */
package app.docopen;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class DocOpenHelper {

    /**
     * The only source createOpener recognizes; any other value gives null.
     */
    public static final int defaultSource = 0;

    public static DocOpener opener = null;

    /**
     * 以默认的书籍来源打开
     * */
    public static boolean openDocument(String filePath) {
        return openBook(filePath, defaultSource);
    }

    /**
     * The parameter shadows the static field, so this null test checks the argument, and a null
     * argument falls back to the default-source opener.
     */
    public static void setOpener(DocOpener opener, Context context) {
        if (opener == null) {
            opener = DocOpenHelper.createOpener(defaultSource, context);
        }
        DocOpenHelper.opener = new DocOpenerWrapper(opener);
    }

    public static DocOpener getOpener() {
        return opener;
    }

    public static DocOpener createOpener(int src, Context context) {
        if (src == defaultSource) {
            return new WpsDocOpener(context);
        }
        return null;
    }

    /**
     * 打开文档，未入库的书籍先加入书架
     *
     * @param filePath 有效的文件路径
     * @param src      书籍来源
     */
    public static boolean openBook(String filePath, int src) {
        // A null opener or an empty path returns false without touching the database.
        if (opener != null && !TextUtils.isEmpty(filePath)) {
            // These settings are applied on every open and overwrite whatever earlier callers set
            // on the shared opener.
            opener.setOpenMode(DocOpener.modeReadMode);
            opener.setSendCloseBroad(true);
            opener.setThirdPackage(APP.getPackageName());
            opener.setAutoJump(true);

            BookItem item = DBAdapter.getInstance().queryBook(filePath);
            // A path not yet in the database becomes a new book in the shelf's current class, and
            // its id comes from the insert.
            if (item == null) {
                item = new BookItem(filePath);
                int type = FileItem.getBookType(FILE.getExt(filePath));
                // 书籍来源
                item.mBookSrc = src;
                // 书籍类型
                item.mType = type;
                item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                item.mID = DBAdapter.getInstance().insertBook(item);
            } else {
                // A known book is moved to the front only when the shelf sorts by time.
                if (BookSHUtil.isTimeSort()) {
                    DBAdapter.getInstance().pushBookToFirstOrder(item.mID);
                }
            }
            // Progress, zoom and offsets must be set before openFile, because openFile reads them
            // when it builds the launch.
            opener.setReadPercent(item.mReadPercent);
            opener.setZoom(item.mReadZoom);
            opener.setOffsetX((int) item.mReadOffsetX);
            opener.setOffsetY((int) item.mReadOffsetY);

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("bid", String.valueOf(item.mBookID));
            params.put("src", String.valueOf(src));
            params.put("bookname", item.mName);
            BEvent.event("bk", params);

            return opener.openFile(filePath);
        } else {
            return false;
        }
    }
}
