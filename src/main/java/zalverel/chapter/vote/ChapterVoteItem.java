/*
 * A pending vote entry: book id, chapter number and an int voted state.
 */
package zalverel.chapter.vote;

public class ChapterVoteItem {
    public String bookId;
    public int chapter;
    public int isVoted;
}
