package com.torbedor.iReader.ui.view.widget.editor.bean;

import java.util.ArrayList;

import zalverel.imgspan.BookSpan;
import zalverel.imgspan.ImageSpan;

/**
 * Editor text in its saved form: markup content, with the books and pictures its placeholders
 * ({$书籍N$}, {$图片N$}) point to, 1-based. Also the form of a saved draft.
 */
public class ParserResultInfo {

    public String content;
    public String draftExt;
    public ArrayList<BookInsertInfo> bookList;
    public ArrayList<ImgInsertInfo> picList;
    /**
     * Where the markup is written while the text is serialized; not saved.
     */
    public transient StringBuilder contentBuilder = new StringBuilder();

    /**
     * @return the book's 1-based index, 0 when the span holds no book
     */
    public int addBook(BookSpan span) {
        BookInsertInfo info = span.getBookInfo();
        if (info == null) {
            return 0;
        }
        if (bookList == null) {
            bookList = new ArrayList<>();
        }
        bookList.add(info);
        return bookList.size();
    }

    /**
     * @return the picture's 1-based index, 0 when the span holds no picture
     */
    public int addImg(ImageSpan span) {
        ImgInsertInfo info = span.getImgInfo();
        if (info == null) {
            return 0;
        }
        if (picList == null) {
            picList = new ArrayList<>();
        }
        picList.add(info);
        return picList.size();
    }
}
