package com.torbedor.iReader.app;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Where the app keeps its files: directories under the app's own storage (files and cache dirs),
 * each ending in a separator and made when first asked for, and the names of the files in them.
 */
public final class PATH {

    public static final String CHAP_POSTFIX = ".chp";
    public static final String PACK_POSTFIX = ".pck";
    public static final String CHAP_LIST_POSTFIX = ".ctl";
    public static final String COVER_POSTFIX = ".cover";
    public static final String CACHE_POSTFIX = ".cache";
    public static final String OPEN_FAIL_POSTFIX = ".openfail";
    public static final String SERIALIZED_EPUB_POSTFIX = ".zyepub";

    private PATH() {
    }

    private static Context context() {
        return APP.getAppContext();
    }

    /** dir + name + "/", made if missing. */
    private static String dir(String parent, String name) {
        String path = parent + name + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    private static String withSeparator(File file) {
        String path = file.getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    // ---- roots ----

    /** The root of the app's own files. */
    public static String getWorkDir() {
        return dir(withSeparator(context().getFilesDir()), "iReader");
    }

    /** Files that may be dropped when space runs low. */
    public static String getCacheDir() {
        File cache = context().getExternalCacheDir();
        if (cache == null) {
            cache = context().getCacheDir();
        }
        return dir(withSeparator(cache), "iReader");
    }

    /** Cache that stays on internal storage. */
    public static String getCacheDirInternal() {
        return dir(withSeparator(context().getCacheDir()), "iReader");
    }

    /** True for a path that lies in this app's own storage. */
    public static boolean isInternalBook(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String files = context().getFilesDir().getParentFile().getAbsolutePath();
        File ext = context().getExternalFilesDir(null);
        return path.startsWith(files) || (ext != null && path.startsWith(ext.getParentFile().getAbsolutePath()));
    }

    /** A content path that another app shares from its own sandbox (Android/data or data/data). */
    public static boolean isSandBox(String path) {
        return path != null && (path.contains("/Android/data/") || path.contains("/data/data/"));
    }

    // ---- directories under the work dir ----

    public static String getBookDir() {
        return dir(getWorkDir(), "books");
    }

    public static String getCoverDir() {
        return dir(getWorkDir(), "covers");
    }

    public static String getBackupDir() {
        return dir(getWorkDir(), "backup");
    }

    public static String getFontDir() {
        return dir(getWorkDir(), "fonts");
    }

    public static String getSkinDir() {
        return dir(getWorkDir(), "skins");
    }

    public static String getChapDir() {
        return dir(getWorkDir(), "chapters");
    }

    public static String getChapAdvDir() {
        return dir(getWorkDir(), "chapadv");
    }

    public static String getChapGiftDir() {
        return dir(getWorkDir(), "chapgift");
    }

    public static String getChapVoteDir() {
        return dir(getWorkDir(), "chapvote");
    }

    public static String getChapRecBookDir() {
        return dir(getWorkDir(), "chaprec");
    }

    public static String getChapSerialBookDir() {
        return dir(getWorkDir(), "serialbook");
    }

    /** The file of the serial-book recommendation shown after a chapter. */
    public static String getChapSerialBookDir(int chapterIndex) {
        return getChapSerialBookDir() + chapterIndex;
    }

    public static String getMarketDir() {
        return dir(getWorkDir(), "market");
    }

    public static String getDataBaseDir() {
        return dir(getWorkDir(), "databases");
    }

    public static String getAnnotationDrawingDataBaseDir() {
        return dir(getDataBaseDir(), "annotation");
    }

    public static String getSharePrefsDir() {
        return withSeparator(new File(context().getFilesDir().getParentFile(), "shared_prefs"));
    }

    public static String getWebViewCacheDir() {
        return dir(getCacheDirInternal(), "webview");
    }

    public static String getInsidePluginPath() {
        return dir(withSeparator(context().getFilesDir()), "plugins");
    }

    public static String getEditorDraftDir() {
        return dir(getWorkDir(), "drafts");
    }

    public static String getEmotDir() {
        return dir(getWorkDir(), "emot");
    }

    public static String getImageSaveDir() {
        return dir(getWorkDir(), "images");
    }

    public static String getCloudCachePath() {
        return dir(getCacheDir(), "cloud");
    }

    public static String getTWSDataDir() {
        return dir(getWorkDir(), "tws");
    }

    public static String getEinkNotebook() {
        return dir(getWorkDir(), "notebook");
    }

    public static String getNoteBook() {
        return dir(getWorkDir(), "notes");
    }

    public static String getIdeaDir() {
        return dir(getWorkDir(), "idea");
    }

    public static String getLogDir() {
        return dir(getWorkDir(), "log");
    }

    public static String getDRMDir() {
        return dir(getWorkDir(), "drm");
    }

    public static String getDuplicatesDir() {
        return dir(getWorkDir(), "duplicates");
    }

    public static String getPaintHeadURLDir() {
        return dir(getCartoonDir(), "headurl");
    }

    /** The zip of the Baidu speech configuration. */
    public static String getConfigZipFile_Baidu() {
        return getTWSDataDir() + "baidu_config.zip";
    }

    // ---- monitor logs ----

    public static String getMonitorLogPath() {
        return dir(getLogDir(), "monitor");
    }

    public static String getMonitorHttpChannelErrLogPath() {
        return dir(getLogDir(), "httperr");
    }

    // ---- books ----

    /** The book name without the quotation marks that titles are shipped in. */
    public static String getBookNameNoQuotation(String name) {
        if (name == null) {
            return "";
        }
        return name.replace("\"", "").replace("《", "").replace("》", "").replace("“", "").replace("”", "");
    }

    /** The cover file kept for the book at this path. */
    public static String getCoverPathName(String bookPath) {
        return getCoverDir() + new File(bookPath == null ? "" : bookPath).getName() + COVER_POSTFIX;
    }

    public static String getBookCoverPath(String bookPath) {
        return getCoverPathName(bookPath);
    }

    /** The layout cache of the book at this path. */
    public static String getBookCachePathName(String bookPath) {
        return dir(getCacheDir(), "book") + new File(bookPath == null ? "" : bookPath).getName();
    }

    public static String getBookCachePathNamePostfix(String bookPath) {
        return getBookCachePathName(bookPath) + CACHE_POSTFIX;
    }

    /** Marks a book that failed to open. */
    public static String getBookNameCheckOpenFail(String bookPath) {
        return getBookCachePathName(bookPath) + OPEN_FAIL_POSTFIX;
    }

    /** The table of contents of a CHM book. */
    public static String getHHCFilePathName(String bookPath) {
        return getBookCachePathName(bookPath) + ".hhc";
    }

    // ---- online chapters: <chapters>/<bookId>/<bookId>_<chapterId>.chp ----

    public static String getChapPathName(int bookId, int chapterId) {
        return dir(getChapDir(), String.valueOf(bookId)) + bookId + "_" + chapterId + CHAP_POSTFIX;
    }

    public static String getPACKPathName(int bookId, int chapterId) {
        return dir(getChapDir(), String.valueOf(bookId)) + bookId + "_" + chapterId + PACK_POSTFIX;
    }

    public static boolean isChapPathName(String path) {
        return path != null && path.endsWith(CHAP_POSTFIX) && getChapIDByChapPathName(path) >= 0;
    }

    public static int getBookIDByChapPathName(String path) {
        return chapPart(path, 0);
    }

    public static int getChapIDByChapPathName(String path) {
        return chapPart(path, 1);
    }

    private static int chapPart(String path, int index) {
        if (path == null) {
            return -1;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        String[] parts = name.split("_");
        if (parts.length != 2) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getChapListPathName_New(int bookId) {
        return dir(getChapDir(), String.valueOf(bookId)) + bookId + CHAP_LIST_POSTFIX;
    }

    // ---- book recommendations at the end of a book ----

    public static String getBookRecomendPath(String bookPath) {
        return dir(getWorkDir(), "recommend") + new File(bookPath == null ? "" : bookPath).getName() + File.separator;
    }

    /** Name of the entry that holds a recommendation's info. */
    public static String getBookRecomendInfoFileName() {
        return "info";
    }

    public static String getBookRecomendInfoFile(String folder) {
        return folder + getBookRecomendInfoFileName();
    }

    public static String getBookRecomendUpdateFile(String folder) {
        return folder + "update";
    }

    public static String getBookRecomendTmpFile(String bookPath) {
        return getBookRecomendPath(bookPath) + "tmp";
    }

    public static String getBookRecomendDelSignalFile(String bookPath) {
        return getBookRecomendPath(bookPath) + "deleted";
    }

    // ---- serialized epub: <epub>/<bookId>/ ----

    public static String getSerializedEpubRootDir() {
        return dir(getWorkDir(), "epub");
    }

    public static String getSerializedEpubBookDir(int bookId) {
        return dir(getSerializedEpubRootDir(), String.valueOf(bookId));
    }

    public static String getSerializedEpubBookResDir(int bookId) {
        return dir(getSerializedEpubBookDir(bookId), "res");
    }

    public static String getSerializedEpubChapPathName(int bookId, int chapterId) {
        return getSerializedEpubBookDir(bookId) + chapterId + ".zc";
    }

    /** The shared resources of the book in one version. */
    public static String getSerializedEpubResPathName(int bookId, int version) {
        return getSerializedEpubBookResDir(bookId) + "res_" + version + ".zr";
    }

    public static String getSerializedEpubPreResPathName(int bookId) {
        return getSerializedEpubBookResDir(bookId) + "pre.zr";
    }

    /** The book's file name in its serialized epub directory. */
    public static String getRealSerializedepubBookName(String bookName) {
        return getBookNameNoQuotation(bookName) + SERIALIZED_EPUB_POSTFIX;
    }

    // ---- cartoons: <cartoon>/<type>_<bookId>/ ----

    public static String getCartoonCacheDir() {
        return dir(getCacheDir(), "cartoon");
    }

    private static String getCartoonDir() {
        return dir(getWorkDir(), "cartoon");
    }

    public static String getCartoonDir(String bookId) {
        return dir(getCartoonDir(), getCartoonDirNameStart("0") + bookId);
    }

    /** The start of the directory names of cartoons of one type. */
    public static String getCartoonDirNameStart(String type) {
        return "cartoon" + type + "_";
    }

    public static String getPaintPath(String bookId, String paintId) {
        return getCartoonDir(bookId) + paintId;
    }

    public static String getPaintPath(int bookId, String paintId) {
        return getPaintPath(String.valueOf(bookId), paintId);
    }

    public static String getCartoonPaintHeadPath(String bookId, String paintId) {
        return getCartoonDir(bookId) + paintId + ".head";
    }

    public static String getCartoonPaintHeadPath(int bookId, String paintId) {
        return getCartoonPaintHeadPath(String.valueOf(bookId), paintId);
    }

    public static String getPaintListPath(String bookId) {
        return getCartoonDir(bookId) + "list";
    }

    public static String getPaintListPath(int bookId) {
        return getPaintListPath(String.valueOf(bookId));
    }

    public static String getPaintPagePath(String bookId, String chapterId, String page) {
        return dir(getCartoonDir(bookId), chapterId) + page;
    }

    public static String getPaintPagePath(int bookId, String chapterId, String page) {
        return getPaintPagePath(String.valueOf(bookId), chapterId, page);
    }

    // ---- chapter page ads ----

    public static String getChapPageAdvConfPath(int bookId) {
        return dir(getChapAdvDir(), String.valueOf(bookId)) + "conf";
    }

    public static String getChapPageAdvConfPath(String bookId) {
        return dir(getChapAdvDir(), bookId) + "conf";
    }

    public static String getChapPageAdvImagePath(String bookId, String imageName) {
        return dir(getChapAdvDir(), bookId) + imageName;
    }

    public static String getChapPageAdvImagePath(int bookId, String imageName) {
        return getChapPageAdvImagePath(String.valueOf(bookId), imageName);
    }

    public static String getChapPageAdvTemplatePath(String bookId, String adId) {
        return dir(getChapAdvDir(), bookId) + adId + ".tpl";
    }

    public static String getChapPageAdvTemplatePath(int bookId, String adId) {
        return getChapPageAdvTemplatePath(String.valueOf(bookId), adId);
    }

    /** The flags of the downloads, kept across starts. */
    public static String getDownloadAtt() {
        return getWorkDir() + "download.att";
    }

    public static String getChapPageAdvTemplatePath(int bookId, int adId) {
        return getChapPageAdvTemplatePath(String.valueOf(bookId), String.valueOf(adId));
    }

    // ---- users ----

    public static String getUsrHeadPicPath(String user) {
        return dir(getWorkDir(), "head") + user;
    }
}
