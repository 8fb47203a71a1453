/*
 * Loads the signed-in user's cloud book list one page at a time over the inherited channel and
 * gives the collected CloudBook entries to a PagedCallback. sendRequest registers the HTTP
 * listener and sends a signed form carrying the current page. A successful reply advances
 * sCurrentPage and goes to parseBookList, which appends the page to sBooks and then either calls
 * sendRequest again or reports the whole list. sCurrentPage and sBooks persist across calls, so
 * another sendRequest on the same task continues from the next page and adds to the same list.
 */
package zalverel.cloud;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.cloud.model.PagedCallback;
import app.util2.CryptoUtil;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudBookListTask extends BaseCloudTask {
    /**
     * Receives onError or onLoaded with the accumulated list. It may be null, and each use checks
     * for that.
     */
    public PagedCallback sPagedCallback;

    /**
     * Page number sent with the next request. It starts at 1 and grows by one on each successful
     * reply, before that reply is parsed.
     */
    public int sCurrentPage = 1;
    public int sTotalCount;
    public int sBookType = CloudBookUtils.TYPE_1;

    public static final int MAX_COUNT = 100;
    /**
     * Returned unchanged in onLoaded so the caller can tell which request finished.
     */
    public int sRequestCode;

    /**
     * Books from every page received so far, in arrival order.
     */
    public ArrayList<CloudBook> sBooks = new ArrayList<>();

    public CloudBookListTask(PagedCallback pagedCallback, int requestCode, String usr, String randomKey, String cookieStr) {
        super(null, usr, randomKey, cookieStr);
        this.sRequestCode = requestCode;
        this.sPagedCallback = pagedCallback;

    }

    public void setListener(PagedCallback paramPagedCallback) {
        this.sPagedCallback = paramPagedCallback;
    }

    @Override
    public void sendRequest() {
        // The listener is set again on every call, including the page-to-page calls from
        // parseBookList. Event 0 reports failure with an empty message, and event 5 carries the
        // response text.
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request,
                                    int event, Object body) {
                switch (event) {
                    case 0:
                        if (sPagedCallback != null)
                            sPagedCallback.onError("");
                        break;
                    case 5:
                        // Incremented before parsing, so a sendRequest made from inside
                        // parseBookList asks for the following page.
                        sCurrentPage++;
                        CloudBookListTask.this.parseBookList((String) body);
                        break;
                }
            }
        });
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("bookType", String.valueOf(sBookType));
        params.put("page", String.valueOf(sCurrentPage));
        // Signing runs after all three fields, including the current page, are in the map.
        zalverel.account.BaseLoginTask.signParams(params);
        String url = Util.getUrledParamStr(params, CloudBookUtils.KEY_USR);
        try {
            // An encoding failure is only logged, and no callback fires in that case.
            channel.sendRequest(bookUnique, url.getBytes("UTF-8"), true, true);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    private void handleBookListResponse(byte[] data) {
        if (!canProceed()) {
            return;
        }
        try {
            if (data != null && data.length > 0) {
                data = CryptoUtil.decrypt(data);
                String jsonStr = new String(data, "UTF-8");
                LOG.I(CloudBookUtils.TAG_CLOUD, jsonStr);
                JSONObject response = new JSONObject(jsonStr);
                JSONObject body = response.optJSONObject(CloudBookUtils.KEY_RES);
                JSONArray array = body.getJSONArray(CloudBookUtils.KEY_BOOK_LIST);
                int count = 0;
                if (array != null) {
                    count = array.length();
                }
                LOG.I("LOG", "size:" + count);
                ArrayList<CloudBook> books = null;
                if (count > 0) {
                    books = CloudBookUtils.parseCloudBooks(array);
                }
                if (sPagedCallback != null) {
                    sPagedCallback.onLoaded(sRequestCode, books, 0, 0);
                }
                return;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        if (sPagedCallback != null) {
            sPagedCallback.onError("云端书籍列表获取失败");
        }
    }

    private void parseBookList(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject body = jsonObj.getJSONObject(CloudBookUtils.KEY_BODY);
            JSONArray array = body.getJSONArray(CloudBookUtils.KEY_LIST);
            int count = array == null ? 0 : array.length();
            if (count > 0) {
                sBooks.addAll(CloudBookUtils.parseCloudBooks(array));
            }
            // Keep paging while the server reports more books than collected so far
            if (body.optInt(CloudBookUtils.KEY_TOTAL_COUNT) > sBooks.size() && count != 0) {
                // Example: with totalCount 45 and pages of 20, 20 and 5 books, sBooks reaches 20
                // and then 40, and each time another page is requested. At 45 the loop ends. A
                // page with no books also ends it, even when the total has not been reached.
                sendRequest();
            } else {
                if (sPagedCallback != null)
                    sPagedCallback.onLoaded(sRequestCode, sBooks, 0, 0);
            }
        } catch (JSONException e) {
            // Malformed JSON, including a missing body or list key, is reported as a normal
            // onLoaded with the pages collected so far, not as onError.
            if (sPagedCallback != null)
                sPagedCallback.onLoaded(sRequestCode, sBooks, 0, 0);
            e.printStackTrace();
        }
    }

}
