/*
 * Stand-in for the native directory scanner (its library cannot be had here): counts and deletes
 * the files of a folder.
 */
package com.torbedor.iReader.JNI.util;

import java.io.File;

public class ScanTool {

    public static int getFileCountInDir(String dir) {
        File[] files = new File(dir).listFiles();
        int count = 0;
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    public static void delFilesInDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }
}
