/*
 * Holds one note page: its size, a background colour or picture, a base content picture and the
 * stroke pictures drawn over it. It also keeps a list of removed pictures that were stored under a
 * resource name. Mutators keep mHasChanged as a dirty flag and move any replaced or removed
 * picture that has a resName into mDeletedPicRes, while addPic takes a picture with a matching md5
 * back out of that list. PicInfo identifies a picture by id and carries its rectangle, bitmap,
 * optional TextInfo and coordinate orientation. All three types write to a Parcel in a fixed field
 * order that their Parcel constructors read back in the same order.
 */
package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * 一页笔记，由背景图片以及笔迹图片组成
 */
public class NotePage implements Parcelable{
    /**
     * Together with mPageNum this is what equals, hashCode and toString use to identify the page.
     */
    public String mPageName;
    public int mPageNum;

    public int mWidth;
    public int mHeight;
    /**
     * Defaults to white; setBGColor also sets mBackground to null.
     */
    public int mBGColor = Color.WHITE;
    public PicInfo mBackground;

    /**
     * 原图
     */
    public PicInfo mContent;
  /**
     * 在原图上面绘制出来的地方
     */
    public List<PicInfo> mPics;
    /**
     * 记录已删除的图片资源
     */
    public List<PicInfo> mDeletedPicRes;
    public long mCreateTime;
    /**
     * Dirty flag set by the size setters, addPic, removePic, detachPics, setContent and
     * clearContent; it is cleared only through setHasChanged or restored from a Parcel.
     */
    public boolean mHasChanged;
    public String mResName;

    public NotePage() {
    }

    /**
     * A null or empty list gives 0 and entries without a bitmap add nothing, so pictures of 4000
     * and 6000 bytes plus one without a bitmap give 10000.
     */
    public static int countBitmapBytes(List<PicInfo> pics) {
        if (pics == null || pics.isEmpty())
            return 0;

        int bitmapBytes = 0;
        for (int i = 0, size = pics.size(); i < size; ++i) {
            Bitmap bitmap = pics.get(i).bitmap;
            if (bitmap != null) bitmapBytes += bitmap.getByteCount();
        }
        return bitmapBytes;
    }

    /**
     * 将图片坐标系转换到newCoordOri上
     *
     * @param newCoordOri 新方向的坐标系
     */
    public static void convertPicCoord(int bgHeight, int bgWidth, PicInfo pic, int newCoordOri) {
        if (pic.coordOri == newCoordOri) return;//同一方向的坐标系，不做转换
        // The original edges are saved first because each branch overwrites left, top, right and
        // bottom while still needing the old values.
        int origLeft = pic.left, origRight = pic.right, origTop = pic.top, origBottom = pic.bottom;

        // Every pairing of orientations 0, 1 and 2 has a branch; any other value leaves the
        // rectangle as it is and only coordOri is updated.
        switch (newCoordOri) {
            case 0:
                switch (pic.coordOri) {
                    // With bgHeight 100, going from 1 to 0 turns left 10, top 20, right 30, bottom
                    // 50 into left 50, top 10, right 80, bottom 30, so the 20 by 30 rectangle
                    // becomes 30 by 20.
                    case 1:
                        //顺时针旋转90度
                        pic.left = bgHeight - origBottom;
                        pic.top = origLeft;
                        pic.right = bgHeight - origTop;
                        pic.bottom = origRight;
                        break;
                    case 2:
                        //逆时针旋转90度
                        pic.left = origTop;
                        pic.top = bgWidth - origRight;
                        pic.right = origBottom;
                        pic.bottom = bgWidth - origLeft;
                        break;
                }
                break;
            case 1:
                switch (pic.coordOri) {
                    case 0:
                        //逆时针旋转90度
                        pic.left = origTop;
                        pic.top = bgHeight - origRight;
                        pic.right = origBottom;
                        pic.bottom = bgHeight - origLeft;
                        break;
                    case 2:
                        //旋转180度
                        pic.left = bgWidth - origRight;
                        pic.top = bgHeight - origBottom;
                        pic.right = bgWidth - origLeft;
                        pic.bottom = bgHeight - origTop;
                        break;
                }
                break;
            case 2:
                switch (pic.coordOri) {
                    case 0:
                        //顺时针旋转90度
                        pic.left = bgWidth - origBottom;
                        pic.top = origLeft;
                        pic.right = bgWidth - origTop;
                        pic.bottom = origRight;
                        break;
                    case 1:
                        //旋转180度
                        pic.left = bgWidth - origRight;
                        pic.top = bgHeight - origBottom;
                        pic.right = bgWidth - origLeft;
                        pic.bottom = bgHeight - origTop;
                        break;
                }
                break;
        }
        // Recorded last, so a repeat call with the same target returns at the first check.
        pic.coordOri = newCoordOri;
    }

    public int getBGColor() {
        return mBGColor;
    }

    public void setBGColor(int BGColor) {
        // Unlike the size setters, this does not mark the page as changed, and neither does
        // setBackground.
        mBGColor = BGColor;
        mBackground = null;
    }

    public PicInfo getBackground() {
        return mBackground;
    }

    public void setBackground(PicInfo background) {
        mBackground = background;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        // Only a real change marks the page dirty; setting the same width leaves mHasChanged as it
        // was.
        if (mWidth != width) {
            mWidth = width;
            mHasChanged = true;
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        if (mHeight != height) {
            mHeight = height;
            mHasChanged = true;
        }
    }

    public boolean hasChanged() {
        return mHasChanged;
    }

    public void setHasChanged(boolean hasChanged) {
        mHasChanged = hasChanged;
    }

    public void addPic(PicInfo pic) {
        if (pic == null) return;
        if (mPics == null) mPics = new ArrayList<>();

        // 因为内存中图片的MD5可能发生了改变（可能因为某些原因修改了该图片）
        // 所以我们先找到该节点，然后判断md5是否变化，如果变化了则删除后面插入
        int idx = mPics.indexOf(pic);
        // indexOf matches by PicInfo.equals, which compares id only, so a stored entry with this
        // id but another md5 goes through removePic and, if it has a resName, into the deleted
        // list.
        if (idx != -1) {
            PicInfo picInfo = mPics.get(idx);
            if (!picInfo.md5.equals(pic.md5)) {//节点内容意味着对应了图片，但是图片改变了，我们就需要删除该节点下
                removePic(picInfo);
            }
        }
        // 从已删除列表中移除相同md5的图片
        Iterator<PicInfo> deletedItr = mDeletedPicRes == null ? null : mDeletedPicRes.iterator();
        // Matching here is by md5, not id, so any deleted entry holding the same image content is
        // taken back out.
        while (deletedItr != null && deletedItr.hasNext()) {
            PicInfo item = deletedItr.next();
            if (item.md5.equals(pic.md5)) deletedItr.remove();
        }

        // Removing and then appending moves an entry with this id to the end and puts the incoming
        // object in its place, so list order follows the order of last addition.
        mPics.remove(pic);//先移除，然后添加到后面
        mPics.add(pic);
        mHasChanged = true;
    }

    public void removePic(PicInfo pic) {
        // Only pictures with a resName are recorded as deleted, and the page is marked changed
        // even if pic was not in the list.
        if (pic == null) return;
        if (mPics != null) mPics.remove(pic);
        if (!TextUtils.isEmpty(pic.resName)) {
            if (mDeletedPicRes == null) mDeletedPicRes = new ArrayList<>();
            mDeletedPicRes.add(pic);
        }
        mHasChanged = true;
    }

    /**
     * 返回笔迹图列表
     */
    public List<PicInfo> getPics() {
        return mPics;
    }

    /**
     * 记录删除的内容
     */
    public List<PicInfo> getDeletedPicRes() {
        return mDeletedPicRes;
    }

    /**
     * 返回之前的笔迹图列表，然后释放引用，之前的笔迹可被清理
     */
    public List<PicInfo> detachPics() {
        // Returns the same list object, or null when there are none; afterwards getPics returns
        // null until addPic creates a new list, and an empty call leaves mHasChanged untouched.
        List<PicInfo> pics = mPics;
        if (mPics != null) {
            for (PicInfo picInfo : mPics) {
                if (!TextUtils.isEmpty(picInfo.resName)) {
                    if (mDeletedPicRes == null) mDeletedPicRes = new ArrayList<>();
                    mDeletedPicRes.add(picInfo);
                }
            }
            mPics = null;
            mHasChanged = true;
        }
        return pics;
    }

    public PicInfo getContent() {
        return mContent;
    }

    public void setContent(PicInfo content) {
        mHasChanged = true;
        // content must be non-null whenever a content is already set, because its md5 is read. The
        // old content is recorded as deleted only if its md5 differs and it has a resName, so
        // setting the same image again keeps its resource.
        if (mContent != null && !mContent.md5.equals(content.md5) && !TextUtils.isEmpty(mContent.resName)) {
            if (mDeletedPicRes == null) mDeletedPicRes = new ArrayList<>();
            mDeletedPicRes.add(mContent);
        }
        mContent = content;
    }

    public void clearContent() {
        if (mContent != null && !TextUtils.isEmpty(mContent.resName)) {
            if (mDeletedPicRes == null) mDeletedPicRes = new ArrayList<>();
            mDeletedPicRes.add(mContent);
        }
        mContent = null;
        // Also drops every stroke picture, recording each one with a resName as deleted.
        detachPics();
        mHasChanged = true;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match NotePage(Parcel) field for field; a new field has to go in at the
        // same position in both.
        dest.writeString(mPageName);
        dest.writeInt(mPageNum);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mBGColor);
        dest.writeParcelable(mBackground, flags);
        dest.writeParcelable(mContent, flags);
        dest.writeTypedList(mPics);
        dest.writeTypedList(mDeletedPicRes);
        dest.writeByte(mHasChanged ? (byte) 1 : (byte) 0);
        dest.writeString(mResName);
        dest.writeLong(mCreateTime);
    }

    public static final Parcelable.Creator<NotePage> CREATOR = new Creator<NotePage>() {
        @Override
        public NotePage createFromParcel(Parcel in) {
            return new NotePage(in);
        }

        @Override
        public NotePage[] newArray(int size) {
            return new NotePage[size];
        }
    };

    public NotePage(Parcel in) {
        mPageName = in.readString();
        mPageNum = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mBGColor = in.readInt();
        mBackground = in.readParcelable(PicInfo.class.getClassLoader());
        mContent = in.readParcelable(PicInfo.class.getClassLoader());
        // createTypedArrayList gives null when a null list was written, so null lists stay null
        // after the round trip.
        mPics = in.createTypedArrayList(PicInfo.CREATOR);
        mDeletedPicRes = in.createTypedArrayList(PicInfo.CREATOR);
        mHasChanged = in.readByte() != 0;
        mResName = in.readString();
        mCreateTime = in.readLong();
    }

    /**
     * Identity is the id alone: equals and hashCode ignore md5, rectangle and bitmap, so two
     * versions of one image compare equal.
     */
    public static class PicInfo implements Parcelable {
        /**
         * 唯一编号，用于判断是否为同一图片
         */
        public long id;
        /**
         * 该图片资源对应的MD5
         */
        public String md5;
        /**
         * 保存该图片的名称
         */
        public String resName;
        /**
         * 该图片在x轴方向的起始和结束坐标
         */
        public int left, right;
        /**
         * 该图片在y轴方向的起始和终点坐标
         */
        public int top, bottom;
        /**
         * 内存中的图片
         */
        public Bitmap bitmap;
        /**
         * 文字笔迹的一些配置信息
         */
        public TextInfo textInfo;
        public int picOri;
        /**
         * 图片坐标系相对于笔记坐标系的信息，用于旋转的时候，我们对图片坐标系进行更新
         */
        public int coordOri;

        public PicInfo() {
        }

        public boolean hasTextInfo() {
            return textInfo != null;
        }

        public void copyFrom(PicInfo picInfo) {
            // A null source is ignored; the bitmap and textInfo references are assigned, so both
            // pictures then point to the same objects.
            if (picInfo == null) return;
            id = picInfo.id;
            md5 = picInfo.md5;
            left = picInfo.left;
            top = picInfo.top;
            right = picInfo.right;
            bottom = picInfo.bottom;
            bitmap = picInfo.bitmap;
            textInfo = picInfo.textInfo;
            resName = picInfo.resName;
            picOri = picInfo.picOri;
            coordOri = picInfo.coordOri;

        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || PicInfo.class != o.getClass()) return false;

            PicInfo picInfo = (PicInfo) o;

            return id == picInfo.id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XOR of its high and low halves, consistent with
            // equals comparing only id.
            return (int) (id ^ (id >>> 32));
        }

        public int getHeight() {
            return bottom - top;
        }

        public int getWidth() {
            return right - left;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(md5);
            dest.writeInt(left);
            dest.writeInt(top);
            dest.writeInt(right);
            dest.writeInt(bottom);
            // bitmap and textInfo may be null, in which case writeParcelable writes a null marker
            // that readParcelable turns back into null.
            dest.writeParcelable(bitmap, flags);
            dest.writeParcelable(textInfo, flags);
            dest.writeString(resName);
            dest.writeInt(picOri);
            dest.writeInt(coordOri);
        }

        public static final Parcelable.Creator<PicInfo> CREATOR = new Creator<PicInfo>() {
            @Override
            public PicInfo createFromParcel(Parcel in) {
                return new PicInfo(in);
            }

            @Override
            public PicInfo[] newArray(int size) {
                return new PicInfo[size];
            }
        };

        public PicInfo(Parcel in) {
            id = in.readLong();
            md5 = in.readString();
            left = in.readInt();
            top = in.readInt();
            right = in.readInt();
            bottom = in.readInt();
            bitmap = in.readParcelable(Bitmap.class.getClassLoader());
            textInfo = in.readParcelable(TextInfo.class.getClassLoader());
            resName = in.readString();
            picOri = in.readInt();
            coordOri = in.readInt();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || NotePage.class != o.getClass()) return false;

        NotePage page = (NotePage) o;

        // java.util.Objects exists from KitKat on, so newer systems compare name and number, while
        // older ones compare the name alone and treat a null name as unequal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return mPageNum == page.mPageNum && Objects.equals(mPageName, page.mPageName);
        }
        return mPageName != null && mPageName.equals(page.mPageName);
    }

    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(mPageName, mPageNum);
        }
        // On older systems only the name is hashed, in line with equals there, and mPageName must
        // be non-null because its hashCode is called directly.
        return mPageName.hashCode();
    }

    @Override
    public String toString() {
        // A page named chapter with number 2 prints as chapter_2.
        return mPageName + "_" + mPageNum;
    }

    /**
     * Text and layout settings carried by a PicInfo; hasTextInfo reports whether one is set, and
     * it is parcelled along with its PicInfo.
     */
    public static class TextInfo implements Parcelable {
        public int color;
        public float fontSize;
        public float lineSpacing;
        public float lineSpacingExtra;
        public float lineHeight;
        public int paddingLeft, paddingRight, paddingTop, paddingBottom;
        public int gravity;
        public String text;

        public TextInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // text goes first and gravity comes before the paddings, unlike the field order;
            // TextInfo(Parcel) reads in this same order.
            dest.writeString(this.text);
            dest.writeInt(this.color);
            dest.writeFloat(this.fontSize);
            dest.writeFloat(this.lineSpacing);
            dest.writeFloat(this.lineSpacingExtra);
            dest.writeFloat(this.lineHeight);
            dest.writeInt(this.gravity);
            dest.writeInt(this.paddingLeft);
            dest.writeInt(this.paddingRight);
            dest.writeInt(this.paddingTop);
            dest.writeInt(this.paddingBottom);
        }

        public TextInfo(Parcel in) {
            this.text = in.readString();
            this.color = in.readInt();
            this.fontSize = in.readFloat();
            this.lineSpacing = in.readFloat();
            this.lineSpacingExtra = in.readFloat();
            this.lineHeight = in.readFloat();
            this.gravity = in.readInt();
            this.paddingLeft = in.readInt();
            this.paddingRight = in.readInt();
            this.paddingTop = in.readInt();
            this.paddingBottom = in.readInt();
        }

        public static final Parcelable.Creator<TextInfo> CREATOR = new Parcelable.Creator<TextInfo>() {
            @Override
            public TextInfo createFromParcel(Parcel source) {
                return new TextInfo(source);
            }

            @Override
            public TextInfo[] newArray(int size) {
                return new TextInfo[size];
            }
        };
    }
}
