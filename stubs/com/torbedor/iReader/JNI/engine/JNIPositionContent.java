/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * a piece of book text with the positions of its first and last character (for speech).
 */
package com.torbedor.iReader.JNI.engine;

public class JNIPositionContent {
    public String content;
    public String posStart;
    public String posEnd;

    public JNIPositionContent(String content, String posStart, String posEnd) {
        this.content = content;
        this.posStart = posStart;
        this.posEnd = posEnd;
    }
}
