package zalverel.drm;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import org.json.JSONObject;

import java.io.File;

/**
 * Where the DRM files of a book live: one dir per book under the DRM dir, holding the book's
 * token file, one token file per chapter (JSON {token, msgtype, vipCode}), the decoded token
 * bytes and the tokens of comic paints.
 */
public class DrmPathHelper {

    public static final String TOKEN_KEY = "token";

    /** The dir of a book's DRM files, ending in a separator. */
    public static String getDrmDir(int bookId) {
        return PATH.getDRMDir() + bookId + File.separator;
    }

    // ---- whole book ----

    /** The book's token file (JSON). */
    public static String getBookDrmPath(int bookId) {
        return getDrmDir(bookId) + bookId + ".drm";
    }

    public static String getDrmPath(int bookId) {
        return getBookDrmPath(bookId);
    }

    public static String getDrmFilePath(int bookId) {
        return getBookDrmPath(bookId);
    }

    /** The book's token, decoded to bytes. */
    public static String getBookDrmTokenPath(int bookId) {
        return getDrmDir(bookId) + bookId + ".token";
    }

    /** What the book's DRM reports besides the token (its kind and the user's VIP code). */
    public static String getDrmInfoPath(int bookId) {
        return getDrmDir(bookId) + bookId + ".info";
    }

    // ---- chapters ----

    /** A chapter's token file (JSON). */
    public static String getChapterDrmPath(int bookId, int chapterId) {
        return getDrmDir(bookId) + chapterId + ".drm";
    }

    public static String getDrmChapPath(int bookId, int chapterId) {
        return getChapterDrmPath(bookId, chapterId);
    }

    public static String getChapDrmPath(int bookId, int chapterId) {
        return getChapterDrmPath(bookId, chapterId);
    }

    public static String getTokenPath(int bookId, int chapterId) {
        return getChapterDrmPath(bookId, chapterId);
    }

    /** A chapter's token, decoded to bytes. */
    public static String getChapterDrmBytePath(int bookId, int chapterId) {
        return getDrmDir(bookId) + chapterId + ".token";
    }

    public static String getChapKeyPath(int bookId, int chapterId) {
        return getChapterDrmBytePath(bookId, chapterId);
    }

    /** The token kept for a chapter, "" when there is none. */
    public static String getDrmToken(int bookId, int chapterId) {
        String path = getChapterDrmPath(bookId, chapterId);
        if (!FILE.isExist(path)) {
            return "";
        }
        try {
            return new JSONObject(FILE.read(path)).optString(TOKEN_KEY);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- comic paints ----

    /** The name a paint's token is kept under. */
    public static String getPaintKey(int bookId, int paintId) {
        return bookId + "_" + paintId;
    }

    public static String getPaintFilePath(int bookId, int paintId) {
        return getDrmDir(bookId) + "paint_" + getPaintKey(bookId, paintId) + ".drm";
    }
}
