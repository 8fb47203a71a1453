/*
 * Describes one reading record: the book, the account, the format, the resource type and the time
 * spent, plus an encoded copy of the duration. The encoding and decoding go through
 * ReadTaskUploader.xorInt and xorString. Constructors that take account data route through init,
 * which resets the book name and path and derives the encoded duration when none is given.
 * Accessors fall back to derived values: the formatted date when no dateText is set, and the
 * encoded readTime when no encoded duration is stored.
 */
package zalverel.readtask;

import android.text.TextUtils;

import app.util.StringUtils;

import java.util.Date;

public class ReadTask extends DatedItem {
    public String bookId;
    public String bookName;
    public String bookPath;
    /**
     * When this is non-empty, getDateText returns it instead of the formatted date.
     */
    public String dateText;
    public String account;
    public String format;
    public String resType;                //书籍类型
    /**
     * Decimal duration text passed through ReadTaskUploader.xorString; getInitDuration reverses
     * it.
     */
    public String encryDuration;
    /**
     * Plain read time, sent as-is in the "time" field of an upload record.
     */
    public int readTime;

    public ReadTask() {

    }

    /**
     * Leaves every other field null; only the date is set.
     */
    public ReadTask(Date date) {
        this.date = date;
    }

    public ReadTask(Date date, String bookName, String bookPath) {
        this(date);
        this.bookName = bookName;
        this.bookPath = bookPath;
    }

    public ReadTask(Date date, String account, String bookId, String resType, String format, int readTime) {
        this(date);
        // Derives the encoded duration from readTime, so getInitDuration returns readTime again,
        // since xorString applied twice restores the text.
        init(account, bookId, resType, format, readTime, ReadTaskUploader.xorInt(readTime));
    }

    public ReadTask(Date date, String account, String bookId, String resType, String format, int readTime, String encryDuration) {
        this(date);
        init(account, bookId, resType, format, readTime, encryDuration);
    }

    public void setAccount(String mAccount) {
        this.account = mAccount;
    }

    /**
     * Overwrites bookName and bookPath with empty strings, so call it before setting them, not
     * after.
     */
    public void init(String account, String bookId, String resType, String format, int readTime, String encryDuration) {
        this.account = account;
        this.bookId = bookId;
        this.resType = resType;
        this.readTime = readTime;
        // The format is kept only when bookId is non-empty; otherwise it becomes "".
        this.format = StringUtils.isEmpty(bookId) ? "" : format;
        this.bookName = "";
        this.bookPath = "";
        this.encryDuration = encryDuration;
    }

    public String getBookName() {
        return bookName;
    }

    public void setEncryDuration(String encryDuration) {
        this.encryDuration = encryDuration;
    }

    public int getReadTime() {
        return readTime;
    }

    public String getFormat() {
        return format;
    }

    public String getResType() {
        return resType;
    }

    /**
     * Decodes encryDuration and parses it as an int. A null value (which makes xorString throw),
     * text that is not a number, or an overflowing number all yield 0.
     */
    public int getInitDuration() {
        int res = 0;
        try {
            String initVale = ReadTaskUploader.xorString(encryDuration);
            res = Integer.parseInt(initVale);
        } catch (Throwable e) {
            res = 0;
        }
        return res;
    }

    /**
     * Prefers the stored encoded duration. Otherwise it encodes readTime on the fly, except that a
     * readTime of 0 gives "" rather than the encoding of "0".
     */
    public String getDuration() {
        if (TextUtils.isEmpty(encryDuration))
            return readTime == 0 ? "" : ReadTaskUploader.xorInt(readTime);
        else {
            return encryDuration;
        }
    }

    public String getAccount() {
        return account;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getBookId() {
        return bookId;
    }

    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    public String getBookPath() {
        return bookPath;
    }

    /**
     * Falls back to getDateString, which is "" when date is null.
     */
    public String getDateText() {
        return TextUtils.isEmpty(dateText) ? getDateString() : dateText;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        // The decoded duration shown in the output; it stays the literal "null" when decoding
        // throws, for example when encryDuration is null.
        String result = "null";
        try {
            String initVale = ReadTaskUploader.xorString(encryDuration);
            result = initVale;
        } catch (Throwable e) {
            result = "null";
        }
        return "ReadTask{" +
                "mAccount='" + account + "'" +
                ", mBookId='" + bookId + "'" +
                ", mReadTime=" + readTime +
                ", mFormat='" + format + "'" +
                ", mEncryDuration='" + encryDuration + "'" +
                ", Duration='" + result + "'" +
                ", mBookName='" + bookName + "'" +
                ", mBookPath='" + bookPath + "'" +
                ", mResType='" + resType + "'" +
                '}';
    }
}
