/*
 * Plain Parcelable record of paging state: the current page, page size, page count and record
 * count. It does no checks and derives nothing, so total_page holds whatever value was set and is
 * not recomputed from total_record and page_size.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NotePageInfo implements Parcelable {
    public int current_page;
    public int page_size;
    public int total_page;
    public int total_record;

    public NotePageInfo() {
    }

    public void setCurrentPage(int currentPage) {
        this.current_page = currentPage;
    }

    public int getCurrentPage() {
        return current_page;
    }

    public void setPageSize(int pageSize) {
        this.page_size = pageSize;
    }

    public int getPageSize() {
        return page_size;
    }

    public void setTotalPage(int totalPage) {
        this.total_page = totalPage;
    }

    public int getTotalPage() {
        return total_page;
    }

    public void setTotalRecord(int totalRecord) {
        this.total_record = totalRecord;
    }

    public int getTotalRecord() {
        return total_record;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Four ints written in the order current page, page size, total pages, total records.
        // NotePageInfo(Parcel) reads them back in that same order, and reordering only one side
        // silently swaps the values.
        dest.writeInt(this.current_page);
        dest.writeInt(this.page_size);
        dest.writeInt(this.total_page);
        dest.writeInt(this.total_record);
    }

    public NotePageInfo(Parcel in) {
        this.current_page = in.readInt();
        this.page_size = in.readInt();
        this.total_page = in.readInt();
        this.total_record = in.readInt();
    }

    public static final Parcelable.Creator<NotePageInfo> CREATOR = new Parcelable.Creator<NotePageInfo>() {
        @Override
        public NotePageInfo createFromParcel(Parcel source) {
            return new NotePageInfo(source);
        }

        @Override
        public NotePageInfo[] newArray(int size) {
            return new NotePageInfo[size];
        }
    };
}
