package zalverel.bookupdate;

/**
 * An issue in a magazine's list: the book id of the issue, its name and display name, its
 * volume number vid, its date and cover picture. vid is kept as text; BookUpdateChecker parses it
 * and treats null or empty as 0. isNew marks an issue the reader has not opened yet.
 */
public class ChapterEntry {
	
	public String vid;
	public String bookId;
	public String name;
	public String displayName;
	public boolean isNew;
	public String dt;
	public String pic;
}
