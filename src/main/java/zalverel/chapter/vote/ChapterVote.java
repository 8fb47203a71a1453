/*
 * Plain record of one chapter's vote count, display flag, expiry and voted state.
 */
package zalverel.chapter.vote;

public class ChapterVote {
    public long startTime;
    public int chapIndex = 0;
    public int voteCount;
    public int expire;
    public int isShow = 0;
    public String bookId;
    public boolean isVoted;
}
