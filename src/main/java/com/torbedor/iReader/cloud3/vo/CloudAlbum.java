package com.torbedor.iReader.cloud3.vo;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import app.cloud.model.BaseBook;

/**
 * An audio album kept in the user's cloud shelf: id, type, name, author, reader (player), cover,
 * when it was last listened to, and whether it was deleted (flagDel) or is owned (flagAsset).
 */
public class CloudAlbum extends BaseBook {

    public int id;
    public int type;
    public String name;
    public String author;
    public String player;
    public long downloadTime;
    public String cover;
    public int flagDel;
    public int flagAsset;
    public String pinYin;

    private String pinYinAll;

    @Override
    public String getBookName() {
        return name;
    }

    @Override
    public String getBookId() {
        return String.valueOf(id);
    }

    @Override
    public String getPinYin() {
        if (pinYin == null) {
            pinYin = TextUtils.isEmpty(name) ? "" : core.getPinYinStr(name);
        }
        return pinYin;
    }

    public String getPinYinALL() {
        if (pinYinAll == null) {
            pinYinAll = SearchLocalBookUtil.getPinYin(name);
        }
        return pinYinAll;
    }

    public void setPinYinAll(String pinYinAll) {
        this.pinYinAll = pinYinAll;
    }

    @Override
    public long getTime() {
        return downloadTime;
    }

    /**
     * Same album when the ids match.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CloudAlbum && ((CloudAlbum) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
