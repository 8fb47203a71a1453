/*
 * Stand-in for the native core's font registry (its library cannot be had here): it keeps the
 * font files the app adds and, for the core's missing font names, finds one whose file name matches.
 */
package com.torbedor.iReader.JNI.reflect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TypefaceManager {

    private static TypefaceManager sInstance;

    public final List<String> mFontFiles = new ArrayList<String>();

    public static synchronized TypefaceManager getInstance() {
        if (sInstance == null) {
            sInstance = new TypefaceManager();
        }
        return sInstance;
    }

    public synchronized void addNewFont(String path) {
        if (path != null && new File(path).isFile() && !mFontFiles.contains(path)) {
            mFontFiles.add(path);
        }
    }

    /** Replaces each name that a known font file carries in its file name by that file's path. */
    public synchronized void fixZYFontName(String[] names) {
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            for (String path : mFontFiles) {
                if (names[i] != null && new File(path).getName().contains(names[i])) {
                    names[i] = path;
                    break;
                }
            }
        }
    }
}
