/*
 * Maps one timing record from JSON via fastjson; unlike TwsParagraph, paraId here is a long and
 * chapterId is included.
 */
package app.download;

import com.alibaba.fastjson.annotation.JSONField;

public class TwsSegment {
    @JSONField(name = "chapter_id")
    public int chapterId;
    @JSONField(name = "para_id")
    public long paraId;
    @JSONField(name = "para_index")
    public int paraIndex;
    @JSONField(name = "start_time")
    public int startTime;
    @JSONField(name = "end_time")
    public int endTime;
}
