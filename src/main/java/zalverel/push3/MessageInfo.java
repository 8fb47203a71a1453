/*
 * Holds one push message and converts it to and from a binary stream, JSON and a debug string.
 * readFromStream and writeToStream use the same field order, and a boolean flag selects either
 * compressed content bytes or plain UTF-8 content bytes. A message read in compressed form keeps
 * its compressed bytes, so writing it again re-emits them unchanged. The tag helpers sort each tag
 * into exactly one of three kinds: empty, the at marker, or a regular tag.
 */
package zalverel.push3;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import zalverel.protocol.MessageReader;
import zalverel.protocol.MessageWriter;
import app.util2.CryptoUtil;

/**
 * 消息实体
 */
public class MessageInfo {

    public static final int DEFAULT_DURATION = 60;

    public long id;
    public byte type;

    public long jobId;

    /**
     * 消息Tag: "", 普通Tag 或 At消息:"@"
     */
    public String tag;

    public String title;
    public String content;

    public long createTs;
    public long expireTs;

    /**
     * transient keeps these bytes out of Java serialization; when non-null, writeToStream sends
     * them in place of content.
     */
    public transient byte[] compressedContent;

    public MessageInfo() { }

    /**
     * jobId is not set here and stays 0 unless setJobId is chained afterwards.
     */
    public MessageInfo(long id, byte type, String tag, String title, String content, long createTs, long expireTs) {
        this.id = id;
        this.type = type;
        this.tag = tag;
        this.title = title;
        this.content = content;
        this.createTs = createTs;
        this.expireTs = expireTs;
    }

    public MessageInfo setJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public void setExpireTs(long expireTs) {
        this.expireTs = expireTs;
    }

    /**
     * Must read fields in exactly the order writeToStream writes them: id, type, jobId, tag,
     * title, flagged content, createTs, expireTs.
     */
    public void readFromStream(MessageReader in) {
        id = in.readLong();
        type = in.readByte();
        jobId = in.readLong();
        tag = in.readString();
        title = in.readString();
        if (in.readBoolean()) {
            compressedContent = in.readBytes();
            // Content is decoded at once from the compressed bytes, and compressedContent is kept
            // for later writes.
            decompressContent();
        } else {
            content = new String(in.readBytes(), HttpConfig.CHARSET);
        }
        createTs = in.readLong();
        expireTs = in.readLong();
    }

    public void writeToStream(MessageWriter out) {
        out.writeLong(id);
        out.writeByte(type);
        out.writeLong(jobId);
        out.writeString(tag);
        out.writeString(title);
        // When compressed bytes are present, the current content string is not written, even if it
        // was changed later through setContent.
        if (compressedContent != null) {
            out.writeBoolean(true);
            out.writeBytes(compressedContent);
        } else {
            out.writeBoolean(false);
            // On this branch content must be non-null, otherwise getBytes throws a
            // NullPointerException.
            out.writeBytes(content.getBytes(HttpConfig.CHARSET));
        }
        out.writeLong(createTs);
        out.writeLong(expireTs);
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public byte getType() {
        return type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public long getJobId() {
        return jobId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTs() {
        return createTs;
    }

    public long getExpireTs() {
        return expireTs;
    }

    /**
     * Requires compressedContent to be set; the decompressed bytes are decoded with the shared
     * UTF-8 charset.
     */
    public void decompressContent() {
        this.content = new String(CryptoUtil.decompress(compressedContent), HttpConfig.CHARSET);
    }

    public boolean isAtTag() {
        // tag must be non-null here and in the other tag helpers. fillFromJson always leaves tag
        // non-null, because optString returns an empty string for a missing key.
        return tag.equals(HttpConfig.AT_SEPARATOR);
    }

    public boolean isTagEmpty() {
        return tag.isEmpty();
    }

    /**
     * Missing keys fall back to 0 or an empty string, so partial JSON never throws. type is
     * narrowed to a byte, so 300 becomes 44.
     */
    public void fillFromJson(JSONObject json) {
        id = json.optLong("id");
        type = (byte) json.optInt("type");
        jobId = json.optLong("job_id");
        tag = json.optString("tag");
        title = json.optString("title");
        content = json.optString("content");
        createTs = json.optLong("create_ts");
        expireTs = json.optLong("expire_ts");
    }

    public boolean isRegularTag() {
        // For a non-null tag exactly one helper is true: "" is empty, "@" is the at tag, and
        // anything else is regular.
        return !tag.isEmpty() && !tag.equals(HttpConfig.AT_SEPARATOR);
    }

    /**
     * Uses the same keys as fillFromJson, so the two round-trip. compressedContent is not
     * included; only the decoded content is.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", type);
            json.put("job_id", jobId);
            json.put("tag", tag);
            json.put("title", title);
            json.put("content", content);
            json.put("create_ts", createTs);
            json.put("expire_ts", expireTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        return "MessageInfo{" +
                "id=" + id +
                ", type=" + type +
                ", jobId=" + jobId +
                ", tag='" + tag + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", createTs=" + createTs +
                ", expireTs=" + expireTs +
                ", compressedContent=" + Arrays.toString(compressedContent) +
                '}';
    }
}
