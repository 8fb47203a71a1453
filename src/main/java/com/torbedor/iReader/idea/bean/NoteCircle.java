/*
 * Parcelable holder for the circle a note belongs to, with the circle code serving as its id.
 * Several setter pairs write the same field (setType and setCircleType, setName and setCircleName,
 * setCode and setCircleCode, setDesc and setCircleDesc), so either name of a pair may be used.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteCircle implements Parcelable {
    public String circle_type;
    public String image;
    public String circle_desc;
    public String circle_name;
    public String circle_code;

    public NoteCircle() {
    }

    /**
     * The circle's id is its code.
     */
    public String getId() {
        return circle_code;
    }

    public void setType(String type) {
        this.circle_type = type;
    }

    public void setDesc(String desc) {
        this.circle_desc = desc;
    }

    public void setName(String name) {
        this.circle_name = name;
    }

    public void setCode(String code) {
        this.circle_code = code;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCircleType() {
        return circle_type;
    }

    public void setCircleType(String circleType) {
        this.circle_type = circleType;
    }

    public String getCircleName() {
        return circle_name;
    }

    public void setCircleName(String circleName) {
        this.circle_name = circleName;
    }

    public void setCircleCode(String circleCode) {
        this.circle_code = circleCode;
    }

    public String getCircleCode() {
        return this.circle_code;
    }

    public void setCircleDesc(String circleDesc) {
        this.circle_desc = circleDesc;
    }

    public String getCircleDesc() {
        return this.circle_desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Image is written first, not in field declaration order. NoteCircle(Parcel) must read in
        // this same order (image, type, desc, name, code), or each string lands in the wrong field
        // without any error.
        dest.writeString(this.image);
        dest.writeString(this.circle_type);
        dest.writeString(this.circle_desc);
        dest.writeString(this.circle_name);
        dest.writeString(this.circle_code);
    }

    public NoteCircle(Parcel in) {
        this.image = in.readString();
        this.circle_type = in.readString();
        this.circle_desc = in.readString();
        this.circle_name = in.readString();
        this.circle_code = in.readString();
    }

    public static final Parcelable.Creator<NoteCircle> CREATOR = new Parcelable.Creator<NoteCircle>() {
        @Override
        public NoteCircle createFromParcel(Parcel source) {
            return new NoteCircle(source);
        }

        @Override
        public NoteCircle[] newArray(int size) {
            return new NoteCircle[size];
        }
    };
}
