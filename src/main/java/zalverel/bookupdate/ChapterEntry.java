package zalverel.bookupdate;

/**
 * Chapter list entry. chapterCount is kept as text; BookUpdateChecker parses it and treats null or
 * empty as 0.
 */
public class ChapterEntry {
	
	public String chapterId;
	public String bookId;
	public String chapterName;
	public String title;
	public boolean free;
	public String chapterCount;
	public String url;
}
