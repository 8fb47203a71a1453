package zalverel.bookshelf;

/**
 * One place on the shelf: a book (type 1), a folder (type 2), a book in a folder (type 3) or a
 * special entry (4 and up). name is the folder's name, which is the class of the books in it; id
 * is the order on the shelf and position the order inside the folder.
 */
public class BookInfo extends ShelfItemInfo {
}
