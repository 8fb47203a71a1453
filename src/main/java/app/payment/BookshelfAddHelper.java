package app.payment;

import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

import java.util.HashMap;

import app.velvalor.DownloadRestoreManager;
import zalverel.serializedepub.OrderFeeDispatcher;

/**
 * Runs a book command the store sends ({"Action", "Data"}). A command flagged
 * jsonClientAddToBookshelfOnly only puts the book on the shelf, downloading its file when the
 * command gives its DownloadUrl; any other goes to the order dispatcher, which downloads or opens
 * the book.
 */
public class BookshelfAddHelper {

    public static final String KEY_ADD_ONLY = "jsonClientAddToBookshelfOnly";

    /**
     * showTip tells the user a book was added; refreshShelf redraws the shelf (message 10111);
     * startShelfWhenClosed opens the shelf when a dispatched book is closed.
     */
    public static void executeCommand(JSONObject command, boolean showTip, boolean refreshShelf,
                                      boolean startShelfWhenClosed) {
        if (command == null) {
            return;
        }
        if (command.optBoolean(KEY_ADD_ONLY, false)) {
            addToShelf(command, showTip, refreshShelf);
            return;
        }
        try {
            command.put("startShelef", startShelfWhenClosed);
        } catch (Exception e) {
            LOG.e(e);
        }
        OrderFeeDispatcher.getInstance().handleActionJson(command);
    }

    /** Puts the book of the command's DownloadInfo on the shelf, with its file when it has a DownloadUrl. */
    private static void addToShelf(JSONObject command, boolean showTip, boolean refreshShelf) {
        JSONObject data = command.optJSONObject("Data");
        JSONObject info = data == null ? null : data.optJSONObject("DownloadInfo");
        int bookId = info == null ? 0 : info.optInt("FileId", 0);
        String fileName = info == null ? "" : info.optString("FileName", "");
        if (bookId <= 0 || TextUtils.isEmpty(fileName)) {
            CloudCommandResult.notifyAddResult(bookId, false);
            return;
        }
        String path = PATH.getBookDir() + Util.getLegalFileName(fileName);
        if (CloudCommandResult.needsDownload(info) && !FILE.isExist(path)) {
            // the book's file is downloaded onto the shelf; DownloadInfo's NoToast keeps its toast back
            HashMap<String, Object> args = new HashMap<>();
            args.put("notShowToast", info.optInt("NoToast", 0) == 1);
            DownloadRestoreManager.getInstance().startDownloadWithUrl(bookId, path, 0, "", info.optString("DownloadUrl"), args);
        } else if (!DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
            BookItem book = new BookItem(path);
            book.mBookID = bookId;
            book.mType = FileItem.getInitBookType(path);
            DBAdapter.getInstance().insertBook(book);
        }
        CloudCommandResult.notifyAddResult(bookId, true);
        APP.sendMessage(PluginRely.MSG_ADD_BOOKSHELF_SUCCESS, bookId, 0);
        if (refreshShelf) {
            APP.sendEmptyMessage(10111);
        }
        if (showTip) {
            APP.showToast(R.string.add_bookshelf_succ);
        }
    }
}
