/*
 * Holds one entry of a local book file index: its path, derived name and pinyin, size, upload and
 * selection flags, and a numeric book type that the is-format checks test against fixed codes.
 * Fastjson is told to skip every field except mName and to skip most getters, so JSON output is
 * mainly the name. updateFile rewrites the path-derived fields together. mUIType marks whether a
 * row is a group title or a content row, and mTitle supplies the group label that the index list
 * view draws.
 */
package com.torbedor.iReader.local.fileindex;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.reader.model.BookFile;

import java.io.File;
import java.io.Serializable;

public final class FileIndexItem implements Serializable, BookFile {
    /**
     * Row kinds for mUIType; isTitle tests for the title kind. These and the other transient
     * fields are also left out of Java serialization.
     */
    @JSONField(serialize = false)
    public static final transient int UI_TYPE_CONTENT = 0;

    @JSONField(serialize = false)
    public static final transient int UI_TYPE_TITLE = 1;

    @JSONField(serialize = false)
    public static final long serialVersionUID = 6684529284334181044L;

    @JSONField(serialize = false)
    public int mBookType;
    /**
     * Group label key read by the list view: values 1 to 4 are mapped to a name through
     * FileFormatUtils, and any other value is shown as the character itself.
     */
    @JSONField(serialize = false)
    public transient char mTitle;
    @JSONField(serialize = false)
    public long mCreateTime;
    @JSONField(serialize = false)
    public String mFilePath = "";
    @JSONField(serialize = false)
    public String mPY;
    @JSONField(serialize = false)
    public transient int mUIType = UI_TYPE_CONTENT;

    public FileIndexItem() {

    }

    /**
     * Among the fields, this is the only one fastjson writes, under the key "name".
     */
    @JSONField(name = "name")
    public String mName;

    @JSONField(serialize = false)
    public long mFileSize;
    @JSONField(serialize = false)
    public transient String mFileName;

    @JSONField(serialize = false)
    public transient boolean mSelect;
    @JSONField(serialize = false)
    public transient boolean mIsSended;
    @JSONField(serialize = false)
    public transient boolean mIsImport;
    @JSONField(serialize = false)
    public transient boolean mIsInServer;
    @JSONField(serialize = false)
    public long mUploadSize;
    @JSONField(serialize = false)
    public int mUploadStatus;
    @JSONField(serialize = false)
    public long mTotalSize;


    @JSONField(serialize = false)
    public String getDirName() {
        // Keeps the trailing slash, e.g. "/sdcard/books/a.txt" gives "/sdcard/books/"; a path with
        // no slash gives lastIndexOf -1, so the result is "".
        return mFilePath.substring(0, mFilePath.lastIndexOf("/") + 1);
    }

    @JSONField(serialize = false)
    public File getFile() {
        if (mFilePath.endsWith(".zyepub")) { // 路径以.zyepub结尾时取父目录
            return new File(mFilePath).getParentFile();
        }
        return new File(mFilePath);
    }

    @Override
    @JSONField(serialize = false)
    public boolean isPDF() {
        return mBookType == 12;
    }

    @Override
    @JSONField(serialize = false)
    public boolean isCHM() {
        return mBookType == 3;
    }

    @Override
    @JSONField(serialize = false)
    public boolean isHTML() {
        return mBookType == 4;
    }

    @Override
    @JSONField(serialize = false)
    public boolean isHWN() {
        return mBookType == 29;
    }

    @Override
    @JSONField(serialize = false)
    public boolean isOffice() {
        // @formatter:off
		if (mBookType == 14 || mBookType == 15 || mBookType == 16
				|| mBookType == 17 || mBookType == 18 || mBookType == 19
				|| mBookType == 20 || mBookType == 21 || mBookType == 22)
			return true;
		else
			return false;
		// @formatter:on
    }

    @Override
	@JSONField(serialize = false)
    public String getAbsolutePath() {
        return mFilePath;
    }

    @Override
    @JSONField(serialize = false)
    public String getFullPath() {
        return mFilePath;
    }

    @Override
    @JSONField(serialize = false)
    public int getBookType() {
        return mBookType;
    }

    @JSONField(serialize = false)
    public int getViewMode() {
        // The view mode is the book type code itself, not a separate setting.
        return mBookType;
    }

    @JSONField(serialize = false)
    public boolean isTitle() {
        return mUIType == UI_TYPE_TITLE;
    }

    @JSONField(serialize = false)
    public boolean isImport() {
        return mIsImport;
    }

    public String getFileType(){

        if(!TextUtils.isEmpty(mFilePath)){
            // Text after the last dot, upper-cased: "/a/b.txt" gives "TXT". With no dot,
            // lastIndexOf is -1, so the whole path is returned upper-cased.
            return  mFilePath.substring(mFilePath.lastIndexOf(".")+1).toUpperCase();
        }

        return "";
    }

    @JSONField(serialize = false)
    public void updateFile(File file) {
        // A null file is ignored and the previous path, name and pinyin stay as they were.
        if (file == null)
            return;
        try {
            // The path is assigned before the name and pinyin are derived, so if either later step
            // throws, the catch logs it and leaves the new path paired with the old name and
            // pinyin.
            mFilePath = file.getAbsolutePath();
            mFileName = FILE.getNameNoPostfix(mFilePath);
            mPY = core.getPinYinStr(mFileName);
        } catch (Exception e) {
            LOG.e(e);
        }
    }


}
