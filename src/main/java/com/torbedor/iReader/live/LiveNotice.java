/*
 * Holds one live-stream notice read by fastjson; each JSONField name gives the JSON key, so "pic"
 * fills picUrl and "avatar" fills avatarUrl.
 */
package com.torbedor.iReader.live;

import com.alibaba.fastjson.annotation.JSONField;

public class LiveNotice {

    @JSONField(name = "userName")
    public String userName;
    @JSONField(name = "roomId")
    public String roomId;
    @JSONField(name = "timestamp")
    public long timestamp;

    @JSONField(name = "title")
    public String title;
    @JSONField(name = "pic")
    public String picUrl;

    @JSONField(name = "avatar")
    public String avatarUrl;
    @JSONField(name = "nickName")
    public String nickName;
}
