/*
 * Declares one method that returns book update items for a caller-given maximum size.
 */
package zalverel.bookupdate;

import com.torbedor.iReader.read.chap.BookUpdateItem;

import java.util.ArrayList;

public interface BookUpdateProvider {
    public ArrayList<BookUpdateItem> getBookUpdates(int maxSize);

}
