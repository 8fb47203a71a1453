/*
 * Interprets the server reply for a chapter-pack fee request and hands back either a
 * ChapPackFeeInfo or a failure through the FeeRequest callbacks. The constructor stores the mode
 * and an existing ChapPackFeeInfo. parseResponse then reads the inherited response string. Mode 1
 * fills the stored object in place. Modes 2 and 3 ignore it and build a new object from the nested
 * DownLoadInfo JSON with fastjson. getTaskKey prefixes the base key so these tasks are told apart
 * from other FeeRequest keys.
 */
package zalverel.serializedepub;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import app.core.ResourceStrings;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Parses a pack-fee response in one of two formats chosen by mode; any other mode returns without
 * calling deliverResult or notifyFailure.
 */
public final class ChapPackFeeTask extends FeeRequest {

    /**
     * Filled in place and delivered only by mode 1. Modes 2 and 3 leave it untouched and deliver a
     * freshly parsed object instead.
     */
    public ChapPackFeeInfo feeInfo;

    /**
     * 1 解析打包信息
     * 2,3 统一解析打包下载结果
     */
    public int mode;
    @Override
    public final String getTaskKey() {
        // For a base key K the result is ChapPackFeeTask_K.
        return "ChapPackFeeTask_" + super.getTaskKey();
    }

    public ChapPackFeeTask(String pid, int mode, ChapPackFeeInfo feeProInfo) {
        super(pid);
        this.mode = mode;
        this.feeInfo = feeProInfo;
    }


    /**
     * Every rejection calls notifyFailure and returns. Success runs cleanup before deliverResult. Any
     * parse exception is logged and also ends in notifyFailure.
     */
    @SuppressWarnings("null")
    @Override
    public void parseResponse() {
        try {
            // Modes 2 and 3 expect an envelope with Result and Data, where Data is itself a JSON
            // string that is parsed a second time below.
            if (mode == 3 || mode == 2) {
                JSONObject jsonObjc = new JSONObject(response);
                String result = jsonObjc.optString("Result");
                String data = jsonObjc.optString("Data");
                // Result must equal chapPackDownload ignoring case, so CHAPPACKDOWNLOAD passes. A
                // blank Result or blank Data rejects before Data is parsed.
                if (StringUtils.isNullString(result) || StringUtils.isNullString(data)
                        || (!result.equalsIgnoreCase("chapPackDownload"))) {
                    notifyFailure();
                    return;
                }
                JSONObject jsDataContent = new JSONObject(data);
                JSONObject Charging = jsDataContent.optJSONObject("Charging");
                if (Charging != null) {
                    // A missing status defaults to -1000 and so falls into the reject branch. Only
                    // 0 or -1 count as accepted.
                    int status = Charging.optInt("status", -1000);
                    if (status == 0 || status == -1) {
                        // The toast and message 601 are sent as soon as Charging is accepted,
                        // before DownLoadInfo is checked. They therefore still fire when a missing
                        // DownLoadInfo later ends in notifyFailure.
                        APP.showToast(ResourceStrings.PACK_ACCEPT_SUCCESS);
                        APP.sendEmptyMessage(601);
                    } else {
                        notifyFailure();
                        return;
                    }
                } else {
                    notifyFailure();
                    return;
                }
                String downLoadInfo = jsDataContent.optString("DownLoadInfo");
                if (!StringUtils.isNullString(downLoadInfo)) {
                    // fastjson maps the DownLoadInfo string directly onto a new ChapPackFeeInfo.
                    ChapPackFeeInfo chapPackFeeInfo = JSON.parseObject(downLoadInfo, ChapPackFeeInfo.class);
                    cleanup();;
                    deliverResult(true, chapPackFeeInfo);
                } else {
                    notifyFailure();
                    return;
                }

            } else if (mode == 1) {
                JSONObject jso = new JSONObject(response);
                // A missing code defaults to -1, which rejects.
                int ret = jso.optInt("code", -1);
                JSONObject jsoBody = jso.optJSONObject("body");
                // Without a body object this call throws, and the catch reports the failure.
                int maxChapId = jsoBody.optInt("maxChapId", 0);
                String fileName = jsoBody.optString("fileName", "");
                int type = jsoBody.optInt("type", -1);
                String downLoadUrl = jsoBody.optString("downUrl");
                // Success needs code 0 and a type other than 0. A missing type defaults to -1 and
                // so passes: {code:0, body:{}} is accepted with endIndex 0 and an empty bookName.
                if (ret == 0 && (type != 0)) {
                    String assetInfo = jsoBody.optString("assetInfo");
                    feeInfo.bookName = fileName;
                        feeInfo.downloadURL = downLoadUrl;
                        feeInfo.endIndex = maxChapId;
                        feeInfo.assetInfo = assetInfo;
                    cleanup();;
                    deliverResult(true, feeInfo);
                } else {
                    notifyFailure();
                    return;
                }
            }
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
            notifyFailure();
            return;
        }
    }

    @Override
    public int getTaskId() {
        return super.getTaskId();
    }
    
}
