/*
 * Parcelable holder for the profile of a user attached to a Note: name, avatar, nickname, level,
 * VIP flag and avatar frame, all set by plain setters with no checks.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    public String name;
    public String avatar;
    public String nick;
    public int level;
    public boolean is_vip;
    public String avatarFrame;

    public User() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isVip() {
        return is_vip;
    }

    public void setVip(boolean vip) {
        is_vip = vip;
    }

    public String getAvatarFrame() {
        return avatarFrame;
    }

    public void setAvatarFrame(String avatarFrame) {
        this.avatarFrame = avatarFrame;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (name, avatar, nick, level, VIP byte, frame) must match the User(Parcel)
        // constructor exactly, or values land in the wrong fields.
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.nick);
        dest.writeInt(this.level);
        // The boolean is packed into one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte(this.is_vip ? (byte) 1 : (byte) 0);
        dest.writeString(this.avatarFrame);
    }

    public User(Parcel in) {
        this.name = in.readString();
        this.avatar = in.readString();
        this.nick = in.readString();
        this.level = in.readInt();
        this.is_vip = in.readByte() != 0;
        this.avatarFrame = in.readString();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
