/*
 * Data holder for one note as shown in a list, together with its author, circle and quoted book
 * excerpt, that can be passed between components as a Parcelable. setContent keeps the raw content
 * and a Spanned copy parsed by ZyEditorHelper.fromHtml in step, while the other setters only
 * assign fields. getTitleInfo takes the chapter name from the nested ExtendInfo and Quotation for
 * use as a heading.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import zalverel.idea2.UiItem;
import app.util2.StringUtils;

/**
 * is_author 是否是发布者
 * liked 原来推文是否被点赞
 * rel 代表原推文
 */
public class Note implements UiItem,Parcelable {
    public static final int NOTE_TYPE_FIRST  = 1;
    public static final int NOTE_TYPE_NORMAL = 0;

    public int              is_author;
    public int              reply_num;
    public int              type     = NOTE_TYPE_NORMAL;                   //// type=“0”是普通推文，“1”是划线推文
    public String           name;
    public int              like_num;
    public int              id;
    public boolean          liked;
    public String           ts;

    public String           rel;
    public String           content;

    public User             user;

    public NoteCircle       circle;

    public ExtendInfo       ext;

    /**
     * Derived from content by setContent. It is not parcelled, so a Note rebuilt from a Parcel has
     * this field null.
     */
    public Spanned          remarkFormat;

    public Note() {
    }

    /**
     * Title of a list of notes: the chapter the quoted text is from.
     */
    public static class TitleInfo {
        public final String title;

        public TitleInfo(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public TitleInfo getTitleInfo() {
        // Returns null, not a title with null text, when either the extension or its quotation is
        // missing; the chapter name itself can still be null.
        if (ext == null || ext.note == null) {
            return null;
        }
        return new TitleInfo(ext.note.getChapterName());
    }

    /**
     * Writes the same field as setTs.
     */
    public void setTime(String time) {
        this.ts = time;
    }

    /**
     * Writes the same field as setExt.
     */
    public void setExtendInfo(ExtendInfo extendInfo) {
        this.ext = extendInfo;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public ExtendInfo getExt() {
        return ext;
    }

    public void setExt(ExtendInfo ext) {
        this.ext = ext;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setIsAuthor(int is_author) {
        this.is_author = is_author;
    }

    public boolean isAuthor() {
        // Only the value 1 counts as author; 0, 2 or any other value gives false.
        return is_author == 1;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isLiked() {
        return liked;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public NoteCircle getCircle() {
        return circle;
    }

    public void setCircle(NoteCircle circle) {
        this.circle = circle;
    }

    public void setLikeNum(int like_num) {
        this.like_num = like_num;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getLikeNum() {
        return like_num;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReplyNum() {
        return reply_num;
    }

    public void setReplyNum(int reply_num) {
        this.reply_num = reply_num;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // Content that StringUtils.isNullString rejects sets remarkFormat to null, and any other
        // content is parsed. Assigning the content field directly would leave the two fields out
        // of step.
        this.remarkFormat = StringUtils.isNullString(content) ? null : ZyEditorHelper.fromHtml(content);
    }

    @Override
    public int getUIType() {
        // Returns the same fixed view type for every Note.
        return 5;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Note(Parcel) constructor reads back one for
        // one. Adding or moving a field means changing both places in the same way, or every later
        // value is read from the wrong slot.
        dest.writeInt(this.id);
        // The boolean is stored as a single byte, 1 or 0, and read back as true for any nonzero
        // byte.
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.reply_num);
        dest.writeInt(this.like_num);
        dest.writeInt(this.is_author);
        dest.writeString(this.name);
        dest.writeString(this.ts);
        dest.writeString(this.content);
        dest.writeParcelable(this.circle, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.ext, flags);
        dest.writeString(this.rel);
        dest.writeInt(this.type);
    }

    public Note(Parcel in) {
        this.id = in.readInt();
        this.liked = in.readByte() != 0;
        this.reply_num = in.readInt();
        this.like_num = in.readInt();
        this.is_author = in.readInt();
        this.name = in.readString();
        this.ts = in.readString();
        // Read straight into the field rather than through setContent, so remarkFormat stays null
        // on this path.
        this.content = in.readString();
        this.circle = in.readParcelable(NoteCircle.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
        this.ext = in.readParcelable(ExtendInfo.class.getClassLoader());
        this.rel = in.readString();
        this.type = in.readInt();
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel source) {
            return new Note(source);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
}
