package zalverel.cloudmodel;

/**
 * Where a cloud note sits in its book: the book id, and one position (type 1, a bookmark) or a
 * start and an end (type 2, a marked passage).
 */
public class NotePosition {
    public String bookId;
    public int type;
    public String startPosition;
    public String endPosition;
}
