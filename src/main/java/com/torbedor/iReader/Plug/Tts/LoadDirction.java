package com.torbedor.iReader.Plug.Tts;

/**
 * Which way to take more text for speech from a position; the ordinal is what the layout core
 * takes: 0 the text before it, 1 the text after it, 2 the text from it on.
 */
public enum LoadDirction {
    pre,
    next,
    next_here
}
