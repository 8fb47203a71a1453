package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * Callbacks of an image request. onResponse may come twice: first at once with an empty container
 * (immediate true) while the image loads, then with the bitmap.
 */
public interface ImageListener {

    void onResponse(ImageContainer response, boolean immediate);

    void onErrorResponse(ErrorVolley error);
}
