package com.torbedor.iReader.bookshelf.item;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * A file in the local file lists, with the kind of book it is (the book types of the shelf:
 * 1 txt, 2 umd, 3 chm, 4 html, 5 epub, 6 mobi, 8 ebk2, 9 ebk3, 11 hwn, 12 pdf, 14-22 office
 * documents, 24 zyepub; 0 not a book).
 */
public class FileItem implements Serializable {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_TXT = 1;
    public static final int TYPE_UMD = 2;
    public static final int TYPE_CHM = 3;
    public static final int TYPE_HTML = 4;
    public static final int TYPE_EPUB = 5;
    public static final int TYPE_MOBI = 6;
    public static final int TYPE_EBK2 = 8;
    public static final int TYPE_EBK3 = 9;
    public static final int TYPE_HWN = 11;
    public static final int TYPE_PDF = 12;
    public static final int TYPE_DOC = 14;
    public static final int TYPE_DOCX = 15;
    public static final int TYPE_WPS = 16;
    public static final int TYPE_XLS = 17;
    public static final int TYPE_XLSX = 18;
    public static final int TYPE_ET = 19;
    public static final int TYPE_PPT = 20;
    public static final int TYPE_PPTX = 21;
    public static final int TYPE_DPS = 22;
    public static final int TYPE_ZYEPUB = 24;

    public File mFile;
    public String mFileName;
    /**
     * The extension, as shown beside the name.
     */
    public String mStrType;
    public int mBookType;
    /**
     * Bytes of a file, or the number of entries of a folder.
     */
    public long mFileSize;
    public boolean mSelected;
    /**
     * The book is on the shelf already.
     */
    public boolean mImport;

    public FileItem(File file) {
        setFile(file, null);
    }

    /**
     * Points the item at file, shown as name (the file's name when null).
     */
    public void setFile(File file, String name) {
        mFile = file;
        mFileName = name != null ? name : file == null ? "" : file.getName();
        if (file == null) {
            mStrType = "";
            mBookType = TYPE_NONE;
            mFileSize = 0;
            mImport = false;
            return;
        }
        mStrType = FILE.getExt(file.getName());
        if (mStrType == null) {
            mStrType = "";
        }
        mBookType = file.isDirectory() ? TYPE_NONE : getBookType(mStrType);
        if (file.isDirectory()) {
            String[] children = file.list();
            mFileSize = children == null ? 0 : children.length;
        } else {
            mFileSize = file.length();
        }
        mImport = mBookType != TYPE_NONE && DBAdapter.getInstance().queryBook(file.getAbsolutePath()) != null;
    }

    public static int getBookType(String ext) {
        if (ext == null) {
            return TYPE_NONE;
        }
        switch (ext.toLowerCase(Locale.US)) {
            case "txt":
                return TYPE_TXT;
            case "umd":
                return TYPE_UMD;
            case "chm":
                return TYPE_CHM;
            case "htm":
            case "html":
                return TYPE_HTML;
            case "epub":
                return TYPE_EPUB;
            case "mobi":
                return TYPE_MOBI;
            case "ebk2":
                return TYPE_EBK2;
            case "ebk3":
                return TYPE_EBK3;
            case "hwn":
                return TYPE_HWN;
            case "pdf":
                return TYPE_PDF;
            case "doc":
                return TYPE_DOC;
            case "docx":
                return TYPE_DOCX;
            case "wps":
                return TYPE_WPS;
            case "xls":
                return TYPE_XLS;
            case "xlsx":
                return TYPE_XLSX;
            case "et":
                return TYPE_ET;
            case "ppt":
                return TYPE_PPT;
            case "pptx":
                return TYPE_PPTX;
            case "dps":
                return TYPE_DPS;
            case "zyepub":
                return TYPE_ZYEPUB;
            default:
                return TYPE_NONE;
        }
    }

    /**
     * The book type of the file at path, by its extension.
     */
    public static int getInitBookType(String path) {
        return getBookType(FILE.getExt(path));
    }

    public static boolean isCHM(int type) {
        return type == TYPE_CHM;
    }

    public static boolean isHTML(int type) {
        return type == TYPE_HTML;
    }

    public static boolean isPDF(int type) {
        return type == TYPE_PDF;
    }

    public static boolean isOffice(int type) {
        return type >= TYPE_DOC && type <= TYPE_DPS;
    }

    public boolean isCHM() {
        return isCHM(mBookType);
    }

    public boolean isHTML() {
        return isHTML(mBookType);
    }

    public boolean isPDF() {
        return isPDF(mBookType);
    }

    public boolean isOffice() {
        return isOffice(mBookType);
    }

    public boolean isEpub() {
        return mBookType == TYPE_EPUB;
    }

    public boolean isHWN() {
        return mBookType == TYPE_HWN;
    }

    public boolean isDirectory() {
        return mFile != null && mFile.isDirectory();
    }

    /**
     * A heading between the files of a list (e.g. a letter), not a file.
     */
    public boolean isLabel() {
        return mFile == null;
    }

    /**
     * A book file that can be put on the shelf.
     */
    public boolean canImport() {
        return !isLabel() && !isDirectory() && mBookType != TYPE_NONE;
    }

    public String getFullPath() {
        return mFile == null ? "" : mFile.getAbsolutePath();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileItem && getFullPath().equals(((FileItem) obj).getFullPath());
    }

    @Override
    public int hashCode() {
        return getFullPath().hashCode();
    }

    /**
     * Folders first, then by name.
     */
    public static class NameComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.mFileName.compareToIgnoreCase(b.mFileName);
        }
    }

    /**
     * Folders first, then the newest first.
     */
    public static class TimeComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            long ta = a.mFile == null ? 0 : a.mFile.lastModified();
            long tb = b.mFile == null ? 0 : b.mFile.lastModified();
            return Long.compare(tb, ta);
        }
    }

    /**
     * Folders first, then the largest first.
     */
    public static class SizeComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return Long.compare(b.mFileSize, a.mFileSize);
        }
    }
}
