package com.torbedor.iReader.Plug.Tts;

/**
 * How far a piece of text is spoken, from 0 to 1.
 */
public interface ITtsPlayProgressListener {

    void onSpeakProgress(TTSContent content, float progress);
}
