package com.torbedor.iReader.voice.entity;

import java.util.List;

/**
 * The audio books found in the older store, with their chapters.
 */
public class MediaDataResult {
    public List<MediaBookItem> books;
    public List<MediaChapterItem> chapters;
}
