/*
 * Holds one paragraph's audio timing entry, mapped by fastjson from the snake_case keys named in
 * each @JSONField.
 */
package app.download;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class TwsParagraph {
    @JSONField(name = "para_index")
    public int paraIndex;       // 段落编号

    @JSONField(name = "start_time")
    public int startTime;           // 开始时间

    @JSONField(name = "end_time")
    public int endTime;             // 结束时间

    @JSONField(name = "audio_chap_id")
    public int audioChapId;     // 音频章节ID

    @JSONField(name = "audio_bid")
    public String audioBid;         // 音频书籍ID

    @JSONField(name = "para_id")
    public String paraId;              // 段落ID
    /**
     * Each entry is an Integer array whose length and meaning come from the JSON; nothing here
     * checks them.
     */
    @JSONField(name = "sentence_list")
    public List<Integer[]> sentenceList;// 句子列表
}
