package com.torbedor.iReader.voice.entity;

import android.text.TextUtils;

/**
 * The key to open a book that goes with an audio book, and the button that offers it.
 */
public class ReadSecretKey {
    public String encStr;
    public String btnText;
    public String type;

    public boolean isValid() {
        return !TextUtils.isEmpty(encStr);
    }
}
