/*
 * Turns message-API JSON replies into ApiResult objects. Each method reads code with a default of
 * -1, so a reply without a code counts as failure. Any non-zero code throws JSONCodeException
 * before the body is touched. parseMessageList maps body.data entries, with optional ext details,
 * into MsgItemData, and parseGroups maps a body array of groups into the same type. parseResult
 * only checks the status.
 */
package zalverel.message;

import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {
    /**
     * Expects a code-0 reply whose body object holds a data array. Each array entry becomes one
     * MsgItemData, kept in the same order.
     */
    public static ApiResult<MsgBody> parseMessageList(String response) throws JSONException, JSONCodeException {
        // Loop cursor over the data array, declared up front for the while loop below.
        int index = 0;
        ApiResult<MsgBody> apiResult = new ApiResult<>();
        JSONObject root = new JSONObject(response);
        int code = root.optInt("code", -1);
        apiResult.code = code;
        MsgBody msgBody = new MsgBody();
        if (apiResult.code != 0) {
            // msg is read only on failure, so a successful result keeps the default empty msg. For
            // example, {"code":3,"msg":"x"} throws with the text code:3 msg:x.
            apiResult.msg = root.optString("msg");
            throw new JSONCodeException(apiResult.code, "code:" + apiResult.code + " msg:" + apiResult.msg);
        }
        JSONObject body = root.optJSONObject("body");
        JSONArray items = body.optJSONArray("data");
        List<MsgItemData> msgList = new ArrayList<>();
        while (index < items.length()) {
            JSONObject item = items.optJSONObject(index);
            MsgItemData msgItemData = new MsgItemData();
            msgItemData.setId(item.optString("id"));
            msgItemData.setTitle(item.optString("title"));
            msgItemData.setContent(item.optString("content"));
            msgItemData.setIcon(item.optString("icon"));
            msgItemData.setUrl(item.optString("url"));
            msgItemData.setSource(item.optString("source"));
            msgItemData.setIsRead(item.optInt("isRead"));
            msgItemData.setPublishTime(item.optString("publishTime"));
            msgItemData.setType(item.optString("type"));
            msgItemData.setStyle(item.optString("style"));
            // ext is optional. When it is absent, no MsgExt is set on the item.
            JSONObject extJson = item.optJSONObject("ext");
            if (extJson != null) {
                MsgItemData.MsgExt msgExt = new MsgItemData.MsgExt();
                msgExt.bookName = extJson.optString("bookName");
                msgExt.bookId = extJson.optString("bookId");
                // avatarList is created only when the array exists. An empty array yields an empty
                // list, while a missing one leaves the field as MsgExt initialises it.
                JSONArray avatarArray = extJson.optJSONArray("avatarList");
                if (avatarArray != null) {
                    msgExt.avatarList = new ArrayList<>();
                    for (int avatarIndex = 0; avatarIndex < avatarArray.length(); avatarIndex++) {
                        msgExt.avatarList.add(avatarArray.optString(avatarIndex));
                    }
                }
                msgExt.avatar = extJson.optString("avatar");
                msgExt.picUrl = extJson.optString("picUrl");
                msgExt.suffix = extJson.optString("suffix");
                msgExt.prefix = extJson.optString("prefix");
                msgExt.source = extJson.optString("source");
                msgExt.nick = extJson.optString("nick");
                msgExt.authorName = extJson.optString("authorName");
                msgExt.bannerUrl = extJson.optString("bannerUrl");
                msgExt.isAuthor = extJson.optBoolean("isAuthor");
                msgItemData.setExt(msgExt);
            }
            msgList.add(msgItemData);
            index++;
        }
        msgBody.setMsgList(msgList);
        // lastId is read from the body object, next to data. fetchListByGroup sends a lastId
        // parameter with each page request.
        msgBody.setLastId(body.optString("lastId"));
        // The total count is the constant 10, not the number of parsed items.
        msgBody.setTotalCount(10);
        apiResult.data = msgBody;
        return apiResult;
    }

    /**
     * Here body is itself an array of groups rather than an object with a data field.
     */
    public static ApiResult<MsgBody> parseGroups(String response) throws JSONException, JSONCodeException {
        ApiResult<MsgBody> apiResult = new ApiResult<>();
        JSONObject root = new JSONObject(response);
        apiResult.code = root.optInt("code", -1);
        MsgBody msgBody = new MsgBody();
        if (apiResult.code != 0) {
            apiResult.msg = root.optString("msg");
            throw new JSONCodeException(apiResult.code, "code:" + apiResult.code + " msg:" + apiResult.msg);
        }
        JSONArray groups = root.optJSONArray("body");
        List<MsgItemData> msgList = new ArrayList<>();
        int length = groups.length();
        for (int i = 0; i < length; i++) {
            String isRead;
            JSONObject group = groups.optJSONObject(i);
            // Field names shift here. The group's title becomes the item content, and group_name
            // becomes the item title.
            String title = group.optString("title");
            MsgItemData msgItemData = new MsgItemData();
            msgItemData.setTitle(group.optString("group_name"));
            msgItemData.setType(group.optString("group_type"));
            msgItemData.setIcon(group.optString("icon"));
            String timestamp = group.optString("timestamp");
            msgItemData.setPublishTime(timestamp);
            msgItemData.setContent(title);
            // a group whose timestamp is "0" counts as read
            if ("0".equals(timestamp)) {
                isRead = "1";
            } else {
                isRead = "0";
            }
            // parseInt only ever sees "1" or "0" here, so it cannot throw. A missing timestamp
            // reads as an empty string and yields 0.
            msgItemData.setIsRead(Integer.parseInt(isRead));
            // Every group item gets the style msg_group, whereas list items take their style from
            // the reply.
            msgItemData.setStyle("msg_group");
            msgList.add(msgItemData);
        }
        msgBody.setMsgList(msgList);
        // The group list carries no paging cursor, so lastId is set to an empty string.
        msgBody.setLastId("");
        apiResult.data = msgBody;
        return apiResult;
    }

    /**
     * Checks status only. It returns the result with code 0 and the server msg, or throws
     * JSONCodeException whose message is the bare msg without the code: prefix the other parsers
     * add. For example, {"code":0,"msg":"ok"} returns code 0 and msg ok.
     */
    public static ApiResult<Object> parseResult(String response) throws JSONException, JSONCodeException {
        ApiResult<Object> apiResult = new ApiResult<>();
        JSONObject root = new JSONObject(response);
        apiResult.code = root.optInt("code", -1);
        apiResult.msg = root.optString("msg");
        if (apiResult.code == 0) {
            return apiResult;
        }
        throw new JSONCodeException(apiResult.code, apiResult.msg);
    }
}
