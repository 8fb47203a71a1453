package booklist.comment;

import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook;

import java.util.ArrayList;

/**
 * What comments and replies of a book list share: who wrote it, when, the text, its id, and the
 * books the writer added to the list with it.
 */
public class BaseComment {

    public String id;
    public String userName;
    public String userNick;
    public String time;
    public String content;
    public ArrayList<BeanReplenishBook> additionBooks = new ArrayList<>();

    public String getContent() {
        return content;
    }
}
