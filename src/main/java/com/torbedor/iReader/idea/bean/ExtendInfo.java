/*
 * Parcelable wrapper around one Quotation. The note and quotation accessors read and write the
 * same field, so both names always agree. The parcel holds only that one nested Parcelable, which
 * may be null, and the reading constructor uses Quotation's class loader to rebuild it.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendInfo implements Parcelable {
    public Quotation note;

    public Quotation getNote() {
        return note;
    }

    public Quotation getQuotation() {
        return note;
    }

    public void setQuotation(Quotation quotation) {
        this.note = quotation;
    }

    public void setNote(Quotation note) {
        this.note = note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.note, flags);
    }

    public ExtendInfo() {
    }

    public ExtendInfo(Parcel in) {
        this.note = in.readParcelable(Quotation.class.getClassLoader());
    }

    public static final Parcelable.Creator<ExtendInfo> CREATOR = new Parcelable.Creator<ExtendInfo>() {
        @Override
        public ExtendInfo createFromParcel(Parcel source) {
            return new ExtendInfo(source);
        }

        @Override
        public ExtendInfo[] newArray(int size) {
            return new ExtendInfo[size];
        }
    };
}
