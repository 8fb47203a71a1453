/*
 * Describes one gallery image or album entry, carried between screens as a Parcelable. Only id,
 * names, cover path, count, image type, thumbnail flag and the two Uris go through the Parcel, so
 * dimensions, orientation, MIME type, album id and position come back at their defaults. Thumbnail
 * sizes are derived from the screen width and the image type, and equality depends only on the
 * album id.
 */
package com.torbedor.iReader.uploadicon;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.app.DeviceInfor;

import app.util2.StringUtils;

public class Album implements Parcelable {
    /**
     * Intent extra key under which an Album is passed to the edit screen.
     */
    public static final String Object = "Album";

    /*
     * 得到图片样式 为1时代表相册界面图片
     */
    public static final int    SHOW_PHOTO_STYLE = 1;

    /*
     * 得到图片样式 为0时代表相册列表界面图片
     */
    public static final int    SHOW_ALUME_STYLE = 0;

    public String              mId;
    public int                 mAlbumId                    = 0;
    public String              mAlbumName                  = "";
    public Uri                 uri;
    public Uri                 uri_Thum;
    public String              mCoverUrl;
    public int                 mNum                        = 1;
    public String              mNamePic;
    public int                 mWidth, mHeight;
    public int                 mOrientation                = 0;
    public int                 mImageType                  = 0;
    public int                 mPosition                   = 0;
    public int                 mPhotoWidth;
    public int                 mPhotoHeight;
    public String              mMimeType;
    public boolean             hasThum;
    /**
     * Reads fields in exactly the order writeToParcel writes them. The Boolean and Uri values are
     * read back with readValue, so that order must stay in step.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        public Album createFromParcel(Parcel source) {
            Album mAlbum = new Album();
            mAlbum.mId = source.readString();
            mAlbum.mAlbumName = source.readString();
            mAlbum.mNamePic = source.readString();
            mAlbum.mCoverUrl = source.readString();
            mAlbum.mNum = source.readInt();
            mAlbum.mImageType = source.readInt();
            mAlbum.hasThum = (Boolean) source.readValue(Album.class.getClassLoader());
            mAlbum.uri = (Uri) source.readValue(Album.class.getClassLoader());
            mAlbum.uri_Thum = (Uri) source.readValue(Album.class.getClassLoader());
            return mAlbum;
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public Album() {
    }

    /**
     * Only this constructor and the three-argument one set mMimeType.
     */
    public Album(String id, String path, String name, String namePic, int imageType, int photoWidth, int photoHeight
            , String mimeType) {
        mId = id;
        mCoverUrl = path;
        mAlbumName = StringUtils.isNullString(name) ? "" : name;
        mNamePic = namePic;
        this.mImageType = imageType;
        mPhotoWidth = photoWidth;
        mPhotoHeight = photoHeight;
        mMimeType = mimeType;

    }

    public Album(String id, String path, String name, String namePic, int imageType) {
        mId = id;
        mCoverUrl = path;
        mAlbumName = StringUtils.isNullString(name) ? "" : name;
        mNamePic = namePic;
        this.mImageType = imageType;

    }

    public Album(String id, int albumId, String name, String coverUrl, int imageType) {
        mId = id;
        mAlbumId = albumId;
        mAlbumName = StringUtils.isNullString(name) ? "" : name;
        mCoverUrl = coverUrl;
        this.mImageType = imageType;
    }

    /**
     * Leaves mAlbumId at 0, as the other constructors without an album id do.
     */
    public Album(String coverUrl, String mimeType, String namePic) {
        this.mCoverUrl = coverUrl;
        this.mMimeType = mimeType;
        this.mNamePic = namePic;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mAlbumName);
        dest.writeString(mNamePic);
        dest.writeString(mCoverUrl);
        dest.writeInt(mNum);
        dest.writeInt(mImageType);
        dest.writeValue(hasThum);
        dest.writeValue(uri);
        dest.writeValue(uri_Thum);
    }

    public void setUriThum(Uri uri) {
        uri_Thum = uri;
    }

    public Uri getUriThum() {
        return uri_Thum;
    }

    /**
     * Parses mCoverUrl again on every call and overwrites uri.
     */
    public Uri getUri() {
        uri = Uri.parse(mCoverUrl);
        return uri;
    }

    /**
     * Album-list items are a third of the screen width, and other items 6/26 of it. For example,
     * 1080 px gives 360 or 249.
     */
    public int getThumbSize() {
        int screenWidth = DeviceInfor.DisplayWidth();
        if (mImageType == SHOW_ALUME_STYLE) {
            return screenWidth / 3;
        }
        return screenWidth * 6 / 26;
    }

    /**
     * The album-list style uses a 4:3 width-to-height ratio, for example 360 wide gives 270 high;
     * other styles are square.
     */
    public int getThumbHeight() {
        if (mImageType == SHOW_ALUME_STYLE)
            return (mWidth * 3) / 4; // w : h = 4 : 3
        else
            return mWidth;
    }

    /**
     * Compares mAlbumId only, so all Albums built without an album id (0) are equal to each other,
     * and hashCode matches that.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof Album))
            return false;
        final Album t = (Album) o;

        return (this.mAlbumId == t.mAlbumId);
    }

    @Override
    public int hashCode() {
        return mAlbumId;
    }

    /*
     * imageType 为SHOW_PHOTO_STYLE时代表相册界面图片
     */
    public boolean isPhotoStyle() {
        return this.mImageType == SHOW_PHOTO_STYLE;
    }
}
