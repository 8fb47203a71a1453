package com.torbedor.iReader.cache;

public interface ImageListener {
    void onResponse(ImageContainer response, boolean immediate);

    void onErrorResponse(com.torbedor.iReader.cache.base.ErrorVolley error);
}
