package com.torbedor.iReader.tools;

/**
 * Builds a new apk from the old one and a binary diff, through the native bspatch library.
 */
public class PatchUtil {

    public static final String LIBRARY = "bspatch";

    public static boolean sLoaded;

    static {
        try {
            System.loadLibrary(LIBRARY);
            sLoaded = true;
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Writes newPath from oldPath and the diff at patchPath; 0 when it worked, -1 when the library
     * is missing or the patch failed.
     */
    public static int patch(String oldPath, String newPath, String patchPath) {
        if (!sLoaded) {
            return -1;
        }
        try {
            return bspatch(oldPath, newPath, patchPath);
        } catch (Throwable e) {
            LOG.e(e);
            return -1;
        }
    }

    public static native int bspatch(String oldPath, String newPath, String patchPath);
}
