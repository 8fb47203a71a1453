/*
 * Shelf entry for one book, holding display, reading-progress, download and ordering state in
 * public mutable fields. Fastjson serializes only seven fields under short keys: bookName as
 * "bName", author, readTime, bookId as "bId", resourceName as "rName", bookType as "bType" and
 * downTotalSize as "totalSize". Every other field and every getter is marked serialize=false. The
 * two pinyin getters and getOrCreateBookPath fill their backing field on first use and cache it
 * there. Identity for equals and hashCode rests on bookPath, bookType and uniqueId alone, so
 * changing any of them while the object sits in a hash-based collection makes it unfindable there.
 */
package app.reader.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.util.UUID;

public class BookHolder {

    /**
     * One of the three identity fields in equals and hashCode; it is excluded from JSON output.
     */
    @JSONField(serialize = false)
    public long uniqueId;
    //name
    @JSONField(name = "bName")
    public String bookName = "";
    //cover path
    @JSONField(serialize = false)
    public String coverPath = "";
    //book path
    @JSONField(serialize = false)
    public String bookPath = "";

    @JSONField(name = "author")
    public String author = "";

    @JSONField(serialize = false)
    public String readSummary = "";
    //Pin Yin
    @JSONField(serialize = false)
    public String pinYin = "";
    //FULL Pin Yin
    @JSONField(serialize = false)
    public String quanPin = "";
    //book source
    @JSONField(serialize = false)
    public int bookSrc = 0;
    //read position
    @JSONField(serialize = false)
    public String readPosition = "";
    //read percent
    @JSONField(serialize = false)
    public String readPercent = "";

    //the latest read time
    @JSONField(name = "readTime")
    public String readTime;
    @JSONField(serialize = false)
    public long shelfOrder = 100000000L;
    @JSONField(serialize = false)
    public long folderOrder = 100000000L;
    @JSONField(serialize = false)
    public boolean shelfRecommend = false;
    @JSONField(name = "bId")
    public int bookId;

    @JSONField(name = "rName")
    public String resourceName;

    @JSONField(name = "bType")
    public int bookType;

    @JSONField(name = "totalSize")
    public int downTotalSize;

    //book class
    @JSONField(serialize = false)
    public String bookClass;

    @JSONField(serialize = false)
    public int resourceId;
    @JSONField(serialize = false)
    public int resourceVersion;
    @JSONField(serialize = false)
    public int resourceType;

    @JSONField(serialize = false)
    public boolean updateCover;

    //downloadId
    @JSONField(serialize = false)
    public int downloadId;

    @JSONField(serialize = false)
    public String note;

    // new chapter
    @JSONField(serialize = false)
    public boolean newChapter;
    @JSONField(serialize = false)
    public byte bookEditType;
    @JSONField(serialize = false)
    public boolean showRemindTag = false;

    @JSONField(serialize = false)
    public boolean playingVoice;
    @JSONField(serialize = false)
    public int chapterTotal;
    @JSONField(serialize = false)
    public String charset;
    @JSONField(serialize = false)
    public int readZoom;
    @JSONField(serialize = false)
    public String readOffsetX;
    @JSONField(serialize = false)
    public String readOffsetY;

    @JSONField(serialize = false)
    public int downStatus;
    /**
     * Null until assigned, in which case toString prints "bookStatus=null".
     */
    @JSONField(serialize = false)
    public DownloadStatus2 bookStatus;
    @JSONField(serialize = false)
    public String downUrl;
    @JSONField(serialize = false)
    public boolean deleteable;

    @JSONField(serialize = false)
    public int shelfOrderWeight;
    @JSONField(serialize = false)
    public boolean shelfHide;

    @JSONField(serialize = false)
    public int autoOrder;

    @JSONField(serialize = false)
    public int bookOverStatus;

    @JSONField(serialize = false)
    public int readTotalTime;

    @JSONField(serialize = false)
    public String lastUploadDate;

    @JSONField(serialize = false)
    public String lastRestoreDate;

    @JSONField(serialize = false)
    public long lastUpdateDate;

    @JSONField(serialize = false)
    public int newChapterCount;

    @JSONField(serialize = false)
    public String drmToken;

    @JSONField(serialize = false)
    public String tags;

    @JSONField(serialize = false)
    public String remark;

    @JSONField(serialize = false)
    public String cacheKey;

    @JSONField(serialize = false)
    public String isbn;

    @JSONField(serialize = false)
    public String publisher;

    /**
     * Computes full pinyin through SearchLocalBookUtil.getPinYin only when quanPin is null or
     * empty, then caches it. A later empty result is recomputed on every call. The serialize=false
     * marker keeps fastjson from emitting this getter as a property.
     */
    @JSONField(serialize = false)
    public String getQuanPin() {
        if (TextUtils.isEmpty(quanPin)) {
            quanPin = SearchLocalBookUtil.getPinYin(bookName);
        }
        return quanPin;
    }

    /**
     * Null or "" is replaced by a random UUID string, and later calls return that same string.
     * Because bookPath feeds hashCode, the first call on an unset holder changes its hash, so call
     * it before the holder goes into a HashSet or HashMap.
     */
    @JSONField(serialize = false)
    public String getOrCreateBookPath() {
        if (TextUtils.isEmpty(bookPath))
            bookPath = UUID.randomUUID().toString();

        return bookPath;
    }

    /**
     * The classes must match exactly, so an instance of a subclass never equals a BookHolder. A
     * null bookPath equals only a null bookPath, and "" does not equal null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (BookHolder.class != obj.getClass()) {
            return false;
        }
        BookHolder other = (BookHolder) obj;
        if (bookPath == null) {
            if (other.bookPath != null) {
                return false;
            }
        } else if (!bookPath.equals(other.bookPath)) {
            return false;
        }
        if (bookType != other.bookType || uniqueId != other.uniqueId) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same three fields as equals, so objects that are equal always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bookPath == null) ? 0 : bookPath.hashCode());
        result = prime * result + bookType;
        // Folds the long into an int by XOR of its halves. For example, uniqueId 4294967297
        // (0x100000001) gives 0x100000001 ^ 1 = 0x100000000, which casts to 0.
        result = prime * result + (int) (uniqueId ^ (uniqueId >>> 32));
        return result;
    }

    /**
     * Same lazy caching pattern as getQuanPin, but this one derives its value through
     * core.getPinYinStr.
     */
    @JSONField(serialize = false)
    public String getPinYin() {
        if (TextUtils.isEmpty(pinYin)) {
            pinYin = core.getPinYinStr(bookName);
        }
        return pinYin;
    }

    /**
     * Zero is the int default, so a holder whose bookId was never assigned reports unset.
     */
    @JSONField(serialize = false)
    public boolean isBookIdUnset() {
        return this.bookId == 0;
    }

    /**
     * Prints the raw fields rather than calling the getters, so pinYin and quanPin show "" until
     * their getters have run.
     */
    @Override
    public String toString() {
        return "BookHolder{" +
                "mID=" + uniqueId +
                ", mBookName='" + bookName + '\'' +
                ", mCoverPath='" + coverPath + '\'' +
                ", mBookPath='" + bookPath + '\'' +
                ", bookStatus=" + bookStatus +
                ", mIsUpdateCover=" + updateCover +
                ", mBookType=" + bookType +
                ", mdownloadId=" + downloadId +
                ", mBookId=" + bookId +
                ", mNewChapter=" + newChapter +
                ", mBookEditType=" + bookEditType +
                ", mAuthor='" + author + '\'' +
                ", mReadsummary='" + readSummary + '\'' +
                ", mPinYin='" + pinYin + '\'' +
                ", mQuanPin='" + quanPin + '\'' +
                ", mBookSrc=" + bookSrc +
                ", mReadPosition='" + readPosition + '\'' +
                ", mReadPercent='" + readPercent + '\'' +
                ", mResourceName='" + resourceName + '\'' +
                ", mResourceType=" + resourceType +
                ", mResourceId=" + resourceId +
                ", mResourceVersion=" + resourceVersion +
                ", mBookClass='" + bookClass + '\'' +
                ", mDownTotalSize=" + downTotalSize +
                ", mShelfOrder=" + shelfOrder +
                ", mFolderOrder=" + folderOrder +
                ", mIsShelfRecommend=" + shelfRecommend +
                ", mIsPlayingVoice=" + playingVoice +
                ", mChapterCount=" + chapterTotal +
                ", mCharset='" + charset + '\'' +
                ", mReadTime='" + readTime + '\'' +
                ", mReadZoom=" + readZoom +
                ", mReadOffsetX='" + readOffsetX + '\'' +
                ", mReadOffsetY='" + readOffsetY + '\'' +
                ", mISBN='" + isbn + '\'' +
                ", mPublisher='" + publisher + '\'' +
                ", mDRMToken='" + drmToken + '\'' +
                ", mTags='" + tags + '\'' +
                ", mDownStatus=" + downStatus +
                ", mDownUrl='" + downUrl + '\'' +
                ", mIsDeleteable=" + deleteable +
                ", mShelfOrderWeight=" + shelfOrderWeight +
                ", mShelfHide=" + shelfHide +
                ", mAutoOrder=" + autoOrder +
                ", mBookOverStatus=" + bookOverStatus +
                ", mReadTotalTime=" + readTotalTime +
                ", mLastUploadDate='" + lastUploadDate + '\'' +
                ", mLastRestoreDate='" + lastRestoreDate + '\'' +
                ", mLastUpdateDate=" + lastUpdateDate +
                ", mNewChapCount=" + newChapterCount +
                ", mIsShowRemindTag=" + showRemindTag +
                '}';
    }
}
