/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * a paragraph of text with its positions and read-along timing.
 */
package com.torbedor.iReader.JNI.engine;

public class JNITwsContent {
    public String content;
    public String posStart;
    public String posEnd;
    public int audioBid;
    public int audioChapId;
    public int startTime;
    public int endTime;
    public int paraId;
}
