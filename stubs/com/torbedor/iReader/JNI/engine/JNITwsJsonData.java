/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the timing of one paragraph of a read-along (text with audio) chapter.
 */
package com.torbedor.iReader.JNI.engine;

import java.util.List;

public class JNITwsJsonData {
    public int audioBid;
    public int audioChapId;
    public int startTime;
    public int endTime;
    public int paraId;
    public int paraIndex;
    public List<JNITwsSentenceData> sentence_node_list;
}
