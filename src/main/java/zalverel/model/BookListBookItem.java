package zalverel.model;

import com.torbedor.iReader.online.ui.booklist.detail.model.BookListDetailModel;

/**
 * A book row of the book-list detail page.
 */
public class BookListBookItem {

    public BookListDetailModel.Book book;
}
