/*
 * Parcelable record of a quote's source: the book and chapter numbers, the chapter name, the
 * quoted summary and a creation time kept as an unparsed string.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 绑定书，章节 的原始信息
 */
public class Quotation implements Parcelable {
    public int book;
    public int chapter;
    public String chapterName;
    public String summary;
    public String makeTime;

    public Quotation() {
    }

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getChapter() {
        return chapter;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getSummary() {
        return summary;
    }

    public String getMakeTime() {
        return makeTime;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setMakeTime(String makeTime) {
        this.makeTime = makeTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Chapter is written before book, the reverse of the field order, and Quotation(Parcel)
        // also reads chapter first. Both sides must change together, because two ints read in
        // swapped order still succeed but with their values exchanged.
        dest.writeInt(this.chapter);
        dest.writeInt(this.book);
        dest.writeString(this.chapterName);
        dest.writeString(this.summary);
        dest.writeString(this.makeTime);
    }

    public Quotation(Parcel in) {
        this.chapter = in.readInt();
        this.book = in.readInt();
        this.chapterName = in.readString();
        this.summary = in.readString();
        this.makeTime = in.readString();
    }

    public static final Parcelable.Creator<Quotation> CREATOR = new Parcelable.Creator<Quotation>() {
        @Override
        public Quotation createFromParcel(Parcel source) {
            return new Quotation(source);
        }

        @Override
        public Quotation[] newArray(int size) {
            return new Quotation[size];
        }
    };
}
