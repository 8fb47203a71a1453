package zalverel.fee;

import java.util.List;

/**
 * What an order bought: the book and its chapter ids.
 */
public class OrderResult {

    public int bookId;
    public List<Integer> chapterIds;

    public OrderResult(int bookId, List<Integer> chapterIds) {
        this.bookId = bookId;
        this.chapterIds = chapterIds;
    }
}
