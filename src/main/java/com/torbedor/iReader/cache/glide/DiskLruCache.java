package com.torbedor.iReader.cache.glide;

import java.io.File;
import java.io.IOException;

/**
 * A size-bounded cache of files on disk, over the image library's DiskLruCache: each entry holds
 * valueCount values, written through an Editor and read as a Value.
 */
public final class DiskLruCache {

    public final com.bumptech.glide.disklrucache.DiskLruCache mCache;

    private DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache cache) {
        mCache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache.open(directory, appVersion, valueCount,
                maxSize));
    }

    /**
     * The entry, or null when there is none.
     */
    public Value get(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Value value = mCache.get(key);
        return value == null ? null : new Value(value);
    }

    /**
     * An editor for the entry, or null while another edit is open.
     */
    public Editor edit(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Editor editor = mCache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    public boolean remove(String key) throws IOException {
        return mCache.remove(key);
    }

    public void flush() throws IOException {
        mCache.flush();
    }

    public void close() throws IOException {
        mCache.close();
    }

    /**
     * When the entry was last written, or 0 when there is none.
     */
    public long getCacheTime(String key) {
        try {
            com.bumptech.glide.disklrucache.DiskLruCache.Value value = mCache.get(key);
            return value == null ? 0 : value.getFile(0).lastModified();
        } catch (IOException e) {
            return 0;
        }
    }

    public static final class Value {
        public final com.bumptech.glide.disklrucache.DiskLruCache.Value mValue;

        Value(com.bumptech.glide.disklrucache.DiskLruCache.Value value) {
            mValue = value;
        }

        public String getString(int index) throws IOException {
            return mValue.getString(index);
        }

        public File getFile(int index) {
            return mValue.getFile(index);
        }

        public long getLength(int index) {
            return mValue.getLength(index);
        }
    }

    public static final class Editor {
        public final com.bumptech.glide.disklrucache.DiskLruCache.Editor mEditor;

        Editor(com.bumptech.glide.disklrucache.DiskLruCache.Editor editor) {
            mEditor = editor;
        }

        public void set(int index, String value) throws IOException {
            mEditor.set(index, value);
        }

        public File getFile(int index) throws IOException {
            return mEditor.getFile(index);
        }

        public void commit() throws IOException {
            mEditor.commit();
        }

        public void abort() throws IOException {
            mEditor.abort();
        }
    }
}
