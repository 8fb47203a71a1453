package com.torbedor.widget.anim;

import java.io.IOException;

/**
 * The native GIF decoder could not open or read the image.
 */
public class GifIOException extends IOException {

    public GifIOException(String message) {
        super(message);
    }
}
