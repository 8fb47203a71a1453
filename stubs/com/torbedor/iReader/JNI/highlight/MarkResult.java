/*
 * Stand-in for a class of the native reading core (its library cannot be had here): what the core
 * tells of a highlight it made - whether it merged others, which ones, and its span.
 */
package com.torbedor.iReader.JNI.highlight;

public class MarkResult {
    public boolean merged;
    public long[] delItems = new long[0];
    public String markPosS;
    public String markPosE;
    public int paragraphMarkType = -1;
    public long paragraphMarkID;

    public boolean isMerged() {
        return merged;
    }

    public long[] getDelItems() {
        return delItems;
    }

    public String getMarkPosS() {
        return markPosS;
    }

    public String getMarkPosE() {
        return markPosE;
    }

    public int getParagraphMarkType() {
        return paragraphMarkType;
    }

    public long getParagraphMarkID() {
        return paragraphMarkID;
    }
}
