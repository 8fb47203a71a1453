/*
 * Handles the notebook HTTP response on the callback's thread. For a string result or an error it
 * posts one result task to the loader's main handler: NotebookSuccessTask, ResponseFailTask,
 * JsonFailTask or RequestFailTask. JSON parsing and local database lookups finish before the post,
 * and only the posted tasks touch the presenter and callback. Request codes other than
 * finish-string and error are ignored.
 */
package app.cloud.reserve;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.maintab.recommend.CloudPresenter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response of the personal notebook request.
 */
public class NotebookListener implements HttpEventCallback {
    public final CloudReserveLoader loader;
    public final CloudPresenter presenter;
    public final CloudReserveLoader.NotebookCallback callback;
    /**
     * Passed unchanged to the callback's onLoaded when the notebook list turns out empty.
     */
    public final boolean canSync;

    public NotebookListener(CloudReserveLoader loader, CloudPresenter presenter, CloudReserveLoader.NotebookCallback callback, boolean canSync) {
        this.loader = loader;
        this.presenter = presenter;
        this.callback = callback;
        this.canSync = canSync;
    }

    @Override
    public void onHttpEvent(HttpRequest request, int requestCode, Object result) {
        switch (requestCode) {
            // response received
            case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                // A null or non-string result posts nothing, so the callback hears neither success
                // nor failure.
                if (result != null && result instanceof String) {
                    try {
                        JSONObject entity = new JSONObject((String) result);
                        // A missing code defaults to -1 and counts as failure; only 0 is success.
                        int code = entity.optInt("code", -1);
                        if (0 == code) {
                            CloudReserveLoader.setLoadingNotebooks(loader, true);
                            JSONObject body = entity.optJSONObject("body");
                            String list = body.optString("list");
                            int count = body.optInt("count", 0);
                            // Stores whether the server reports any notebooks, taken from the body
                            // count and not from the parsed list size; for example, count 0 stores
                            // false.
                            SPHelperTemp.getInstance().setBoolean("is_show_notebook", count > 0);
                            List<CloudNotebookBean> nNotebooks = JSON.parseArray(list, CloudNotebookBean.class);
                            if (nNotebooks != null) {
                                for (CloudNotebookBean notebook : nNotebooks) {
                                    if (notebook != null) {
                                        // Each notebook's book id is looked up in the local
                                        // database. A match gets the local book's file path, and
                                        // the others are left unchanged.
                                        BookItem bookItem = DBAdapter.getInstance().queryBookByISBN(notebook.getBookId());
                                        if (bookItem != null) {
                                            notebook.setFilePath(bookItem.mFile);
                                        }
                                    }
                                }
                            }
                            CloudReserveLoader.getMainHandler(loader).post(new NotebookSuccessTask(this, nNotebooks));
                        } else {
                            CloudReserveLoader.getMainHandler(loader).post(new ResponseFailTask(this));
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                        // Parse errors are logged, then reported as a failure.
                        CloudReserveLoader.getMainHandler(loader).post(new JsonFailTask(this));
                    }
                }
                break;
            // request failed
            case PluginRely.HTTP_EVENT_ON_ERROR:
                CloudReserveLoader.getMainHandler(loader).post(new RequestFailTask(this));
                break;
        }
    }
}
