/*
 * Accepts a path only when it is non-null, names an existing file of nonzero size, and its
 * extension is ebk3, ebk2, epub or zyepub.
 */
package app.check;

import com.torbedor.iReader.tools.FILE;

public class BookFileChecker {
    public static boolean isBookFile(String path) {
        boolean result = false;
        if (path != null && FILE.isExist(path) && FILE.getSize(path) > 0) {

            String ext = FILE.getExt(path);
            if ("ebk3".equals(ext) || "ebk2".equals(ext) || "epub".equals(ext) || "zyepub".equals(ext)) {
                result = true;
            }
        }
        return result;
    }
}
