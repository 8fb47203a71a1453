package com.torbedor.iReader.cloud3.vo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.cloud.model.BaseBook;

/**
 * A notebook in the user's cloud (parsed with fastjson): the book it is about (bookId is its ISBN),
 * the notes, the file that holds it and its size, when it changed and its format version. A
 * version above 2 cannot be opened by this app. mDownStatus is its download state in the list
 * (4 done).
 */
public class CloudNotebookBean extends BaseBook {

    /**
     * One note of a notebook.
     */
    public static class NoteEntry {
        private String noteId;
        private String desc;
        private String con;
        private String createTime;

        public String getNoteId() {
            return noteId;
        }

        public void setNoteId(String noteId) {
            this.noteId = noteId;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getCon() {
            return con;
        }

        public void setCon(String con) {
            this.con = con;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }
    }

    public int mDownStatus;

    private String id;
    private String bookId;
    private String bookName;
    private String bookUrl;
    private String html;
    private int position;
    private int readRate;
    private long fileSize;
    private long updateTime;
    private int version;
    private String filePath;
    private List<NoteEntry> noteList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    /**
     * The title shown for the notebook: its book's name.
     */
    public String getName() {
        return bookName;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getReadRate() {
        return readRate;
    }

    public void setReadRate(int readRate) {
        this.readRate = readRate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The change time as "yyyy-MM-dd HH:mm".
     */
    public String getUpdateTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(updateTime));
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List<NoteEntry> getNoteList() {
        return noteList;
    }

    public void setNoteList(List<NoteEntry> noteList) {
        this.noteList = noteList;
    }

    @Override
    public long getTime() {
        return updateTime;
    }
}
