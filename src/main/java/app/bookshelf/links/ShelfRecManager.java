/*
 * Fetches pages of recommended books for the shelf and handles download and removal of shelf
 * books. loadRecBooks signs the page request and fetches it through PluginRely. It reports success
 * or failure to the single registered ShelfRecCallback by posting onto the application's handler.
 * downloadBook queues a cloud download in DownloadRestoreManager. removeUnfoundBook drops a
 * pending download or, when there is none, asks the user before deleting the book's record and
 * notes.
 */
package app.bookshelf.links;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.core.download.CloudDownload;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.velvalor.DownloadRestoreManager;
import app.reader.model.BookHolder;
import zalverel.backup.DownloadManager;
import zalverel.account.BaseLoginTask;
import zalverel.notebitmap.NotePageBitmapUtil;

public class ShelfRecManager {

    /**
     * Set through setCallback. While it is null, results are dropped, since every branch checks it
     * before posting.
     */
    public ShelfRecCallback callback;

    public static ShelfRecCallback getCallback(ShelfRecManager manager) {
        return manager.callback;
    }

    public interface ShelfRecCallback {
        void onSuccess(ArrayList<ShelfRecBookData> books);

        void onEmpty();

        void onFail();
    }

    /**
     * Requests one page of ten books for the current user, with page sent as given. signParams
     * runs before the map becomes the query string, so anything it adds to the map ends up in the
     * URL.
     */
    public void loadRecBooks(int page) {

        Map<String, String> map = new HashMap<>();
        map.put("usr", Account.getInstance().getUserName());
        map.put("size", "10");
        map.put("page", String.valueOf(page));

        BaseLoginTask.signParams(map);
        String params = Util.getUrledParamStr(map);
        String url = URL.URL_FREE_SHELF_REC_BOOK + "?" + params;

        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int event, Object data, Object... params) {

                // Only the error event and the string-finish event are handled; other events are
                // ignored.
                switch (event) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        if (callback != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFail();
                                }
                            });
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        try {
                            // Parsing and reading the code happen in the listener, and the
                            // callback runs later on the application handler. A body that is not
                            // JSON or lacks an integer code falls to the catch and reports onFail.
                            final JSONObject json = new JSONObject(String.valueOf(data));
                            final int code = json.getInt("code");
                            if (callback != null) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Code 0 is success. A missing body yields
                                        // onSuccess(null); otherwise each entry of body.list is
                                        // converted to ShelfRecBookData, and a list that parses to
                                        // null yields an empty list. Any other code reports
                                        // onFail.
                                        if (code == 0) {
                                            JSONObject body = json.optJSONObject("body");
                                            if (body == null) {
                                                callback.onSuccess(null);
                                            } else {
                                                JSONArray array = body.optJSONArray("list");
                                                ArrayList<ShelfRecBookData.BooksBean> bookAlika = (ArrayList<ShelfRecBookData.BooksBean>) JSON.parseArray(array.toString(), ShelfRecBookData.BooksBean.class);
                                                ArrayList<ShelfRecBookData> shelfRecBookDatas = new ArrayList<>();
                                                if (bookAlika != null) {
                                                    for (int i = 0; i < bookAlika.size(); i++) {
                                                        shelfRecBookDatas.add(bookAlika.get(i).toShelfRecBookData());
                                                    }
                                                }
                                                callback.onSuccess(shelfRecBookDatas);
                                            }
                                        } else {
                                            callback.onFail();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            LOG.e(e.getMessage());
                            if (callback != null) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFail();
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    /**
     * Wraps the book in a CloudDownload and registers it with DownloadRestoreManager, then toggles
     * that manager's task status keyed by the book's path.
     */
    public void downloadBook(BookHolder bookHolder) {
        CloudDownload download = new CloudDownload(bookHolder);
        DownloadRestoreManager.getInstance().addTask(download);
        DownloadRestoreManager.getInstance().toggleTaskStatus(bookHolder.getOrCreateBookPath());
    }

    /**
     * When the download manager knows a task for this book, only that task is removed and no
     * dialog appears. Otherwise the user is asked to confirm. The path is read before the dialog,
     * so the listener captures a fixed value.
     */
    public void removeUnfoundBook(BookHolder bookHolder) {
        final String bookPath = DownloadManager.getInstance().findTaskId(bookHolder);
        if (!TextUtils.isEmpty(bookPath)) {
            DownloadManager.getInstance().removeTask(bookPath);
        } else {
            final String localBookPath = bookHolder.getOrCreateBookPath();
            APP.showDialog(
                    APP.getString(R.string.remove_book),
                    APP.getString(R.string.bookshelf_sync_unfound_book),
                    R.array.alert_btn_d,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int event, Object msg) {
                            // EVENT_RIGHT: confirm button
                            if (event == AlertDialogController.EVENT_RIGHT) {
                                // On confirm the note directory is deleted asynchronously, then
                                // the database record, and then message 920024 is sent to the app.
                                NotePageBitmapUtil.deleteNoteDirAsync(localBookPath);
                                DBAdapter.getInstance().deleteBook(localBookPath);
                                APP.sendEmptyMessage(920024);
                            }
                        }
                    },
                    null);
        }
    }

    public void setCallback(ShelfRecCallback callback) {
        this.callback = callback;
    }
}
