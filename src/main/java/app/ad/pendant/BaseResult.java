/*
 * Base fields of a server reply; code defaults to -1, so a reply without a code field is not a
 * success.
 */
package app.ad.pendant;

import com.alibaba.fastjson.annotation.JSONField;

public class BaseResult {

    public static final int CODE_OK = 0;
    public static final int CODE_FAILED = 1;

    @JSONField(name = "code")
    public int code = -1;
    @JSONField(name = "msg")
    public String msg = "";

    public boolean isSuccess() {
        return CODE_OK == code;
    }
}
