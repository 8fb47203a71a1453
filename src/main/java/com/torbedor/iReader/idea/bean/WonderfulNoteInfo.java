/*
 * Carries one page of notes, with a rel string, a note count and paging info, and lets Android
 * move it across a Parcel. writeToParcel and the Parcel constructor must handle the fields in the
 * same order: list, rel, noteCount, then pageInfo. getNotes and getList return the same field.
 * setNotes stores a copy of the caller's list, while setList stores the caller's own LinkedList.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class WonderfulNoteInfo implements Parcelable {

    public LinkedList<Note> list;
    public String rel;
    public int    noteCount;
    public NotePageInfo pageInfo;

    public NotePageInfo getPageInfo() {

        return pageInfo;
    }

    /**
     * The Parcel framework calls this to rebuild an instance through the Parcel constructor, and
     * to size arrays of them.
     */
    public static final Creator<WonderfulNoteInfo> CREATOR = new Creator<WonderfulNoteInfo>() {

        public WonderfulNoteInfo createFromParcel(Parcel source) {

            return new WonderfulNoteInfo(source);
        }

        public WonderfulNoteInfo[] newArray(int size) {

            return new WonderfulNoteInfo[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeList(list);
        dest.writeString(rel);
        dest.writeInt(noteCount);
        dest.writeParcelable(pageInfo, flags);
        
    }

    public WonderfulNoteInfo(Parcel source) {

        // readList fills an existing list, so the list has to be created before the read.
        list = new LinkedList<Note>();
        source.readList(list, Note.class.getClassLoader());
        rel = source.readString();
        noteCount = source.readInt();
        pageInfo=source.readParcelable(NotePageInfo.class.getClassLoader());
    }
    public WonderfulNoteInfo(){
        
    }
    public void setRel(String rel) {
    
        this.rel = rel;
    }
    public void setNoteCount(int noteCount) {
    
        this.noteCount = noteCount;
    }
    public LinkedList<Note> getNotes() {
        return list;
    }

    public void setNotes(List<Note> notes) {
        // A null argument stays null; otherwise the elements go into a new LinkedList, so later
        // changes to the caller's list are not seen here.
        this.list = notes == null ? null : new LinkedList<Note>(notes);
    }

    public LinkedList<Note> getList() {
    
        return list;
    }
    public void setPageInfo(NotePageInfo pageInfo) {
    
        this.pageInfo = pageInfo;
    }
    public int getNoteCount() {
    
        return noteCount;
    }
    public String getRel() {
    
        return rel;
    }
    public void setList(LinkedList<Note> list) {
    
        this.list = list;
    }



    
}
