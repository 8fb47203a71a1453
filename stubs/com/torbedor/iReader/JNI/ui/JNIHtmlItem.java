/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * an html page the reader hands the core to lay out (fee and ad pages).
 */
package com.torbedor.iReader.JNI.ui;

public class JNIHtmlItem {
    public String htmlPath;
    public byte[] htmlData;
}
