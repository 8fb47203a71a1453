/*
 * Holds one span of text together with its character offset and length, a start and end time, a
 * paragraph id and an arbitrary tag. All fields are public and also reachable through plain
 * getters and setters, so callers may change a segment in place. isSameAs is the only logic: it
 * compares the position, timing and paragraph fields, and the text only in one direction.
 */
package app.tts;

import android.text.TextUtils;

public class TextSegment {

    /**
     * Never read by isSameAs or toString, so two segments with different tags can still count as
     * the same.
     */
    public Object tag;
    public String content;
    public int offset;
    public int length;

    public int startTime;
    public int endTime;
    public int paraId;

    public TextSegment(Object tag, String content, int offset, int length, int startTime, int endTime, int paraId) {
        this.tag = tag;
        this.content = content;
        this.offset = offset;
        this.length = length;
        this.startTime = startTime;
        this.endTime = endTime;
        this.paraId = paraId;
    }

    public void setEndTime(int end) {
        this.endTime = end;
    }

    public int getLength() {
        return length;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public Object getTag() {
        return tag;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }


    public String getContent() {
        return content;
    }

    public void setParaId(int paraId) {
        this.paraId = paraId;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getParaId() {
        return paraId;
    }

    /**
     * Returns false for null. The text check runs only when this segment's content is non-empty,
     * so a segment with null or "" content matches any content with equal numbers, while the
     * reverse call can fail. For example, with content "" here and "abc" there, this returns true
     * but the other call returns false.
     */
    public boolean isSameAs(TextSegment segment) {
        if (segment == null) {
            return false;
        }

        if (!TextUtils.isEmpty(content) && !content.equals(segment.content)) return false;
        return offset == segment.offset &&
                length == segment.length &&
                startTime == segment.startTime &&
                endTime == segment.endTime &&
                paraId == segment.paraId;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        // Leaves out tag, offset and length, so two segments that print alike may still differ.
        return "mContent = " + content +
                " ,  mStartTime = " + startTime +
                " ,  mEndTime = " + endTime +
                " ,  mParaId = " + paraId;

    }
}
