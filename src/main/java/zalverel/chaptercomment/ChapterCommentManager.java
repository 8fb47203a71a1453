package zalverel.chaptercomment;

/**
 * The comments of chapters that the reader shows: the reader screen registers when it opens a
 * book, so comment changes are passed on while it is open.
 */
public class ChapterCommentManager {

    private static final ChapterCommentManager INSTANCE = new ChapterCommentManager();

    /** True once a reader screen has registered. */
    public boolean listening;

    public static ChapterCommentManager getInstance() {
        return INSTANCE;
    }

    public void registerListener() {
        listening = true;
    }
}
