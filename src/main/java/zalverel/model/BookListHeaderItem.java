package zalverel.model;

import com.torbedor.iReader.online.ui.booklist.detail.model.BookListDetailModel;

/**
 * The head row of the book-list detail page: the list, its author, and whether its description
 * is shown in full (kept here so a recycled view restores it).
 */
public class BookListHeaderItem {

    public BookListDetailModel.Info info;
    public BookListDetailModel.User user;
    public boolean expanded;
}
