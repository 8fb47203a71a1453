/*
 * Abstract book model where subclasses supply the name and id, while file path and pinyin default
 * to an empty string and time to zero.
 */
package app.cloud.model;

public abstract class BaseBook {

    public boolean mIsInBookShelf;
    public boolean mSelect;

    public abstract String getBookName();

    public abstract String getBookId();

    public String getFilePath() {
        return "";
    }

    public String getPinYin() {
        return "";
    }

    public long getTime() {
        return 0L;
    }
}
