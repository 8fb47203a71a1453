/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the core passes these strings with a reader message (positions, paths, selected text).
 */
package com.torbedor.iReader.JNI.ui;

public class JNIMessageStrs {
    public String str1;
    public String str2;
    public String str3;

    public JNIMessageStrs() {
    }

    public JNIMessageStrs(String str1, String str2) {
        this.str1 = str1;
        this.str2 = str2;
    }
}
