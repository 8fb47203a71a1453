/*
 * Fetches the message group overview and the paged messages within one group, turning each GET
 * response into an ApiResult through MessageParser. Parse and status-code errors reach onError
 * with their own exception. Transport failures arrive as a fresh NetworkErrorException in place of
 * the one passed in.
 */
package zalverel.message;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

public class MessageGroupApi {
    /**
     * responseCallback is used without a null check and must be given. moduleType is the only
     * caller-supplied parameter, and parse failures are logged before being forwarded.
     */
    public void fetchGroups(String moduleType, final ResponseCallback<ApiResult<MsgBody>> responseCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", moduleType);
        new HttpRequest(HttpRequest.PATH_GROUPS, params).get(new ResponseCallback<String>() {
            @Override
            public void onComplete(String response) {
                try {
                    responseCallback.onComplete(MessageParser.parseGroups(response));
                } catch (Exception e) {
                    LOG.e(e);
                    responseCallback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                responseCallback.onError(new NetworkErrorException());
            }
        });
    }

    /**
     * Asks for PAGE_SIZE items following lastId within the given group. Unlike fetchGroups, this
     * method forwards parse failures without logging them.
     */
    public void fetchListByGroup(String moduleType, String groupType, String lastId, final ResponseCallback<ApiResult<MsgBody>> responseCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", moduleType);
        params.put("groupType", groupType);
        params.put("lastId", lastId);
        params.put("size", HttpRequest.PAGE_SIZE);
        new HttpRequest(HttpRequest.PATH_LIST_BY_GROUP, params).get(new ResponseCallback<String>() {
            @Override
            public void onComplete(String response) {
                try {
                    responseCallback.onComplete(MessageParser.parseMessageList(response));
                } catch (Exception e) {
                    responseCallback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                responseCallback.onError(new NetworkErrorException());
            }
        });
    }
}
