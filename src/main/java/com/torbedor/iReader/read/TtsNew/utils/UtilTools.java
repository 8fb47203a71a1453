package com.torbedor.iReader.read.TtsNew.utils;

import app.chm.reader.BaseBookReader;

/**
 * Helpers of the read-aloud entry in the reading menu.
 */
public class UtilTools {

    /** The listen entry shows for an open book whose text may be read aloud. */
    public static boolean isShowListen(BaseBookReader reader) {
        return reader != null && reader.getBookItem() != null
                && (reader.bookProperty == null || reader.bookProperty.canTextToSpeach());
    }
}
