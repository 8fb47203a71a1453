/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * one sentence of a read-along paragraph: its start and end time.
 */
package com.torbedor.iReader.JNI.engine;

public class JNITwsSentenceData {
    public int startTime;
    public int endTime;

    public JNITwsSentenceData(int startTime, int endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
