package com.torbedor.iReader.bookLibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import zalverel.fragment.FragmentClient;

/**
 * One book store channel (a tab of the book library). ChannelManager2 reads and writes the
 * JSON keys; two channels are the same channel when their ids match. The page fragment the
 * channel shows (mFragmentClient) is not parcelled.
 */
public class Channel implements Parcelable {

    public String  id;
    public String  name;
    public String  url;
    public boolean isEditable;
    public boolean showNewIcon;
    /** Position wanted in the my list, for activity channels; -1 when the server gives none. */
    public int     sortIndex;
    public int     preference;
    public boolean isNative;
    public String  pic;
    public String  ext;

    public FragmentClient mFragmentClient;

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {

        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public Channel() {
    }

    public Channel(Parcel source) {
        // Same order as writeToParcel.
        id = source.readString();
        name = source.readString();
        url = source.readString();
        isEditable = source.readInt() == 1;
        showNewIcon = source.readInt() == 1;
        sortIndex = source.readInt();
        preference = source.readInt();
        isNative = source.readInt() == 1;
        pic = source.readString();
        ext = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(isEditable ? 1 : 0);
        dest.writeInt(showNewIcon ? 1 : 0);
        dest.writeInt(sortIndex);
        dest.writeInt(preference);
        dest.writeInt(isNative ? 1 : 0);
        dest.writeString(pic);
        dest.writeString(ext);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Channel)) {
            return false;
        }
        Channel other = (Channel) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
