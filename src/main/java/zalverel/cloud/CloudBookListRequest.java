/*
 * Fetches one page of the cloud book list and hands the decoded result to a PagedCallback.
 * sendRequest installs a listener on the inherited channel and then calls getIdentity with
 * bookUnique. The response bytes are decrypted and parsed as JSON, then turned into BookFile
 * entries. These are sorted with CloudBookUtils' time comparator and passed to onLoaded with the
 * page number and totals.
 */
package zalverel.cloud;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import app.cloud.model.BookFile;
import app.cloud.model.PagedCallback;
import app.util2.CryptoUtil;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudBookListRequest extends BaseCloudTask {

    public PagedCallback pagedCallback;
    public int page;
    public int totalPages;

    /**
     * page is not passed to the base task; in this class it is only echoed back to the callback in
     * onLoaded.
     */
    public CloudBookListRequest(PagedCallback pagedCallback, int page, String url
		, String bookid, String token){
        super(null, url, bookid, token);
        this.page = page;
        this.pagedCallback = pagedCallback;
    }

    public void setListener(PagedCallback pagedCallback) {
        this.pagedCallback = pagedCallback;
    }

    @Override
    public void sendRequest(){
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest channel, int event, Object body) {
                switch(event) {
                case 6:
                    handleResponse((byte[]) body);
                    break;
                case PluginRely.HTTP_EVENT_ON_ERROR:
                    if(pagedCallback != null) {
                        pagedCallback.onError("");
                    }
                    break;
                }
            }
        });
    	channel.getIdentity(bookUnique);
    }

    /**
     * Returns without any callback when canProceed is false. A missing res object, totalPages or
     * total, or a decrypt or JSON failure, is logged and falls through to onError, as does a null
     * or empty body.
     */
    private void handleResponse(byte[] body) {
        if(!canProceed()) {
            return;
        }

        ArrayList<BookFile> out = new ArrayList<BookFile>();
        if(body != null && body.length > 0) {
            try {
                body = CryptoUtil.decrypt(body);
                String responseStr = new String(body, "UTF-8");
                LOG.I("Cloud", responseStr);
				JSONObject root = new JSONObject(responseStr);
				JSONObject data = root.optJSONObject("res");

				int totalPages = data.getInt("totalPages");
                this.totalPages = totalPages;

                int totalBooks = data.getInt("total");
				JSONArray bookArray = data.getJSONArray("bookList");
                
				int count = bookArray == null ? 0 : bookArray.length();
                LOG.I("LOG", "size:" + count);
                if(count > 0) {
                    for(int i = 0; i < count; i++) {
						JSONObject item = bookArray.getJSONObject(i);
                        // Items that parseBookInfo returns as null are skipped, so the list can be
                        // shorter than bookList.
                        BookFile b = CloudBookUtils.parseBookInfo(item);
                        if(b != null) {
                            out.add(b);
                        }
                    }

                    if(out.size() > 1) {
                        Collections.sort(out, CloudBookUtils.createBookFileTimeComparator());
                    }
                }

                // onLoaded fires even when bookList is empty, passing an empty list.
                if(pagedCallback != null) {
                    pagedCallback.onLoaded(page, out, totalPages, totalBooks);
                }
                return;
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        if(pagedCallback != null) {
            pagedCallback.onError("云端书籍列表获取失败");
        }
    }

}
