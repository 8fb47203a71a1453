package zalverel.bookshelf;

import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

/**
 * One place on the shelf: a book (type 1), a folder (type 2), a book in a folder (type 3) or a
 * special entry. name is the folder's name, which is the class of the books in it.
 */
public class BookInfo {

    /** 1 book, 2 folder, 3 book in a folder, 4 and up special entries. */
    public int type;
    /** The order on the shelf. */
    public int id;
    /** The order inside the folder. */
    public int position;
    public String name;

    /** The pinyin of the name, for sorting by name. */
    public String getPinyin() {
        return name == null ? "" : SearchLocalBookUtil.getPinYin(name);
    }
}
