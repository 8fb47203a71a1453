package com.torbedor.iReader.Plug.Tts;

/**
 * A piece of text to speak, with the position it has in the book (the reader's own object).
 */
public class TTSContent {

    public final Object mPos;
    public final String mContent;

    public TTSContent(Object pos, String content) {
        mPos = pos;
        mContent = content;
    }
}
