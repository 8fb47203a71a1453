/*
 * Requests DRM tokens for a set of chapters of one book and stores each chapter's token in its own
 * JSON file. execute builds and signs the parameters and posts them through an HttpChannel. The
 * channel's callback passes the reply to handleResponse, which creates the token directory and
 * writes one file per returned chapter under a lock shared with DrmTokenTask. The task reports
 * finished only when parsing succeeds.
 */
package zalverel.serializedepub;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.account.BaseLoginTask;
import zalverel.drm.DrmPathHelper;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DrmPackTokenTask extends SerializedEpubTask {

    // 请求参数相关的属性
    public int bookId;
    public String chapterIds; //章节Id
    public final String tokenKey = "token";
    public final String msgTypeKey = "msgtype";
    public final String vipCodeKey = "vipCode";

    public final String bookIdKey = "book_id";
    public final String deviceIdKey = "device_id";
    public final String userIdKey = "user_id";
    public final String chapterIdsKey = "chapter_ids";
    public final String schemeIdKey = "scheme_id";
    public final String versionKey = "version";
    public final String channelIdKey = "channel_id";


    public HttpChannel httpChannel;

    public DrmPackTokenTask(int bookId, String chapIds) {
        this.bookId = bookId;
        this.chapterIds = chapIds;
    }

    @Override
    public void execute() {
        super.execute();

        // With net type -1 the task fails at once, before any parameters are built or a channel is
        // created.
        if (Device.getNetType() == -1) {
            notifyFailed();
            return;
        }
        // 异步请求接口
        Map<String, String> params = buildParams();
        httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest msg, int event, Object obj) {
                // Event 0 is treated as a request failure and event 5 as a received response body;
                // any other event value is ignored, leaving the task unfinished until one of these
                // two arrives.
                switch (event) {
                    case 0:
                        LOG.E("DRM_PACK", obj == null ? "" : (String) obj);
                        notifyFailed();
                        break;
                    case 5:
                        // Finished is reported only when handleResponse saw code 0; a non-zero
                        // code or a parse error leads to failure.
                        if (handleResponse((String) obj)) {
                            notifyFinished();
                        } else {
                            notifyFailed();
                        }
                        break;
                }
            }
        });
        String url = URL.appendURLParamNoSign(URL.URL_DRM_PACK_TOKEN_DOWNLOAD);
        try {
            String body = Util.getSortedParamStr(params);
            // 发起请求
            httpChannel.sendRequest(url, body.getBytes("UTF-8"), true, true);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    private final Map<String, String> buildParams() {
        Map<String, String> params = new ArrayMap<>();
        params.put(bookIdKey, String.valueOf(bookId));
        params.put(deviceIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
        params.put(chapterIdsKey, String.valueOf(chapterIds));
        params.put(userIdKey, Account.getInstance().getUserName());
        // Signing runs after book_id, device_id, chapter_ids and user_id are in the map and before
        // scheme_id, version and channel_id are added, so those last three were not present when
        // the signing call ran.
        BaseLoginTask.signParams(params);
        params.put(schemeIdKey, String.valueOf(81));
        params.put(versionKey, Device.getAppVersion());
        params.put(channelIdKey, Device.getChannelId());

        return params;
    }
    private void createDrmDir() {
        String tokenPath = DrmPathHelper.getTokenPath(bookId, 0);
        // Chapter 0's token path is used only to find the directory: everything after the last
        // separator is cut off and the rest is created.
        String dir = tokenPath.substring(0, tokenPath.lastIndexOf(File.separator));
        FILE.createDir(dir);
    }


    private void writeTokenFile(int chapterId, String token, int msgType, String vipCode) {
        try {
            // 1 构造 json 对象
            JSONObject json = new JSONObject();
            json.putOpt(tokenKey, token);
            json.putOpt(msgTypeKey, msgType);
            json.putOpt(vipCodeKey, vipCode);

            // 2 往对应章节的 token 文件写 json
            String tokenPath = DrmPathHelper.getTokenPath(bookId, chapterId);
            // The lock is shared with DrmTokenTask for the same book and chapter; when it comes
            // back null the token for that chapter is not written at all.
            Object lock = DrmTokenTask.getLock(bookId, chapterId);
            if (lock != null) {
                synchronized (lock) {
                    FILE.writeFile(json.toString().getBytes(), tokenPath);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("DRM_PACK", "writeDrmFile");
        }
    }

    // 解析数据，写入各章节的 token 文件
    private boolean handleResponse(String response) {
        Boolean parseSuccess = false;
        try {
            JSONObject responseJson = new JSONObject(response);
            // Only code 0 counts as success; any other code leaves parseSuccess false. A missing
            // body array gives length 0, so success is still reported with no files written.
            switch (responseJson.optInt("code")) {
                case 0:// "访问成功"
                    JSONArray body = responseJson.optJSONArray("body");
                    createDrmDir();
                    int length = (body == null) ? 0 : body.length();
                    for (int i = 0; i < length; i++) {
                        // A non-object element throws ClassCastException, caught below; files for
                        // earlier chapters stay written but the whole call returns false.
                        JSONObject obj = (JSONObject) body.opt(i);
                        int chapterId = obj.optInt("chapterId");
                        String token = obj.optString("token");
                        int msgType = obj.optInt("type");
                        String vipCode = obj.optString("vipCode");
                        writeTokenFile(chapterId, token, msgType, vipCode);
                    }
                    parseSuccess = true;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("DRM_PACK", "parseDRMPackToken: " + e.getMessage());
        }
        return parseSuccess;
    }

    @Override
    public int getTaskId() {
        return bookId;
    }

    @Override
    public String getTaskKey() {
        // For bookId 12 and chapterIds "5" the key is DrmPackTokenTask_12_DRM_5, which separates
        // tasks for the same book that getTaskId alone cannot.
        return "DrmPackTokenTask_" + bookId + "_DRM_" + chapterIds;
    }


}
