package com.torbedor.iReader.cache.glide;

public class ZyImageLoader {
    public static ZyImageLoader getInstance() { return null; }
}
