/*
 * Builds the URL query string for audio fee requests from a task type, a book id and chapter ids.
 * The chapter ids are joined with commas. A cache query sends only programId. Other queries add
 * device, user and id fields for types 27 and 26, pass the map to signParams, and then add
 * programId.
 */
package audio.fee;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import zalverel.account.BaseLoginTask;

import java.util.ArrayList;
import java.util.Map;

/**
 * 拼接请求的 URL 参数
 */
public class UrlParams {

    /**
     * Wraps one chapter in a list and builds non-cache params with redirect -1, so no
     * redirectChapterId is sent.
     */
    public static String buildSingleChapterParams(int taskType, int bookId, int chapterId, int quality) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(chapterId);
        return buildParams(taskType, bookId, ids, false, -1, quality);
    }

    public static String buildParams(int taskType, int bookId, final ArrayList<Integer> chapterIds, boolean isCacheQuery, int redirectChapterId, int quality) {
        StringBuilder builder = new StringBuilder();
        // [5,8,9] becomes "5,8,9" and an empty list becomes the empty string; a null list throws.
        for (int i = 0; i < chapterIds.size(); i++) {
            builder.append(chapterIds.get(i));
            if (i < chapterIds.size() - 1) {
                builder.append(",");
            }
        }

        Map<String, String> params = new ArrayMap<>();
        if (isCacheQuery) {
            params.put("programId", builder.toString()); // 缓存版不需要其余参数
        } else {
            if (taskType == 27) { // 专辑
                params.put("devId", DeviceInfor.getOriginIMEI());
                params.put("albumId", String.valueOf(bookId));
                params.put("programId", builder.toString());
                params.put("usrName", Account.getInstance().getUserName());
            }else if (taskType == 26) { // 书籍章节
                params.put("devId", DeviceInfor.getOriginIMEI());
                params.put("bookId", String.valueOf(bookId));
                params.put("chapterId", builder.toString());
                params.put("usrName", Account.getInstance().getUserName());
                params.put("quality", String.valueOf(quality));
                // Any value below zero means no redirect, and the parameter is omitted.
                if (redirectChapterId > -1) {
                    params.put("redirectChapterId", String.valueOf(redirectChapterId));
                }
            }
            // signParams runs before programId is put, so the map it receives lacks programId; for
            // task types other than 26 and 27 it receives an empty map.
            BaseLoginTask.signParams(params);
            params.put("programId", builder.toString());
        }
        return Util.getUrledParamStr(params);
    }

}
