/*
 * Builds a JSON delete request for one book or for a list of books, encrypts it and posts it
 * through the channel inherited from BaseCloudTask. sendRequest picks single or batch mode from
 * which constructor fields are set, then assembles the body from nested string builders:
 * wrapDelItems around buildItemJson around buildUniqueChecksJson. The channel listener hands
 * response bytes to handleResponse, which turns the server's status field into a success or error
 * callback. The JSON text is built by hand, not with JSONObject.
 */
package zalverel.cloud;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.CryptoUtil;
import app.util2.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 云端删除请求
 */
public class CloudDeleteRequest extends BaseCloudTask {

    // 删除类型
    public int type;
    // book id
    public String bookId;
    // 多条删除使用book id列表
    public ArrayList<String> bookIds;
    // 唯一标识
    public ArrayList<String> uniqueChecks;

    /**
     * Single-book form: bookIds is null, so sendRequest takes the single path whenever bookId is
     * not blank.
     */
    public CloudDeleteRequest(int type, String bookId, ArrayList<String> uniqueChecks, String account,
                              String key, String unique) {
        super(null, account, key, unique);
        this.uniqueChecks = uniqueChecks;
        this.type = type;
        this.bookId = bookId;
        this.bookIds = null;
    }

    /**
     * Batch form: bookId is empty and uniqueChecks is null, so every item in the batch body gets
     * an empty uniquecheks array.
     */
    public CloudDeleteRequest(int type, ArrayList<String> bookIds, String account, String key,
                              String unique) {
        super(null, account, key, unique);
        this.type = type;
        this.bookIds = bookIds;
        this.bookId = "";
        this.uniqueChecks = null;
    }

    @Override
    public void sendRequest() {
        // Exactly one mode must hold. If bookId and a non-empty bookIds are both set, or neither
        // is, json stays empty and the method returns at the blank check without calling the
        // listener.
        boolean single = !StringUtils.isBlank(this.bookId) && (bookIds == null ? 0 : bookIds.size()) == 0;
        boolean batch = StringUtils.isBlank(this.bookId) && (bookIds == null ? 0 : bookIds.size()) != 0;
        String json = "";
        if (single) {
            json = buildSingleDeleteBody(bookId);
        }
        else if (batch) {
            json = buildBatchBody();
        }
        LOG.I("Cloud", "Delete:" + json);
        if (StringUtils.isBlank(json)) {
            return;
        }
        try {
            // The UTF-8 body is encrypted before the listener is attached and the bytes are
            // posted. Any exception here is swallowed, so the listener never hears about it.
            byte[] cipherBytes = CryptoUtil.encrypt(json.getBytes("UTF-8"));
            channel.setListener2(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest req, int event, Object data) {
                    switch (event) {
                        case PluginRely.HTTP_EVENT_ON_ERROR:
                            // Transport errors pass the event code itself to onError, while
                            // server-side failures in handleResponse pass 0.
                            if (listener != null) {
                                listener.onError(event);
                            }
                            break;
                        case 6:
                            // Event code 6 carries the response body as a byte array, which is
                            // routed to handleResponse.
                            CloudDeleteRequest.dispatchResponse(CloudDeleteRequest.this, (byte[]) data);
                            break;
                        default:
                            break;
                    }
                }
            });
            channel.postBytesIdentity(bookUnique, cipherBytes);
        } catch (Exception ignored) {
        }
    }

    private String buildSingleDeleteBody(String bookIdValue) {
        return wrapDelItems(buildItemJson(bookIdValue));
    }

    /**
     * For example, type 1 with bookIds ["a","b"] gives delItems
     * [{"type":1,"bookid":"a","uniquecheks":[]},{"type":1,"bookid":"b","uniquecheks":[]}].
     */
    private String buildBatchBody() {
        StringBuilder itemsBuilder = new StringBuilder();
        int count = bookIds == null ? 0 : bookIds.size();
        int index = 0;
        while (index < count) {
            itemsBuilder.append(buildItemJson(bookIds.get(index)));
            // A comma is added after every item except the last, so the result is a valid JSON
            // array body.
            if (index < count - 1) {
                itemsBuilder.append(',');
            }
            index++;
        }
        return wrapDelItems(itemsBuilder.toString());
    }

    private String wrapDelItems(String itemsJson) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // The inherited uniqueId and syncKey are written as the top-level "usr" and "rgt" strings,
        // quoted but not escaped.
        builder.append("\"usr\":\"").append(uniqueId).append("\"").append(',');
        builder.append("\"rgt\":\"").append(syncKey).append("\"").append(',');
        builder.append("\"delItems\":[").append(itemsJson).append(']');
        builder.append("}");
        return builder.toString();
    }

    private String buildItemJson(String bookIdValue) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"type\":").append(type).append(',');
        builder.append("\"bookid\":\"").append(bookIdValue).append("\"").append(',');
        // Every item repeats the same uniqueChecks array, because the list belongs to the request
        // and not to any one book.
        builder.append("\"uniquecheks\":").append(buildUniqueChecksJson());
        builder.append("}");
        return builder.toString();
    }

    private String buildUniqueChecksJson() {
        StringBuilder builder = new StringBuilder();
        int count = uniqueChecks == null ? 0 : uniqueChecks.size();
        builder.append('[');
        int index = 0;
        while (index < count) {
            builder.append("\"").append(uniqueChecks.get(index)).append("\"");
            if (index < count - 1) {
                builder.append(',');
            }
            index++;
        }
        builder.append(']');
        return builder.toString();
    }

    private void handleResponse(byte[] payload) {
        try {
            String jsonString = new String(payload, "UTF-8");
            // 解析json
            JSONObject root = new JSONObject(jsonString);
            String status = root.optString("status", "");
            root.optString("msg", "");
            // Only a status of exactly "0" counts as success. A missing status defaults to "",
            // which is reported as onError(0). If the payload cannot be decoded or parsed, no
            // callback fires.
            if (status.equals("0")) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            } else {
                if (listener != null) {
                    listener.onError(0);
                }
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * The static entry point lets the anonymous callback reach the private handleResponse of the
     * enclosing request.
     */
    public static void dispatchResponse(CloudDeleteRequest request, byte[] payload) {
        request.handleResponse(payload);
    }
}
