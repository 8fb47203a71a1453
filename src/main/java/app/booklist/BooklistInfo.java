package app.booklist;

/**
 * Holds the data for one book list. Every field is public, and only defaultText has a starting
 * value, which is empty.
 */
public class BooklistInfo {

	public String listId;
	public String originId;
	public String coverUrl;
	public String authorName;
	public String bookListName;
	public String tags;
	public String description;
	public boolean isPublic;
	public String nameKey;
	public int sortOrder;
	public int status;
	public String createTime;
	public String updateTime;
	public int bookCount;
	public int viewCount;
	public int collectCount;
	public int favorCount;
	public String ownerAvatar;
	public String ownerName;
	public String shareUrl;
	
	public int privacyLevel;
	
	public String remark ;
	public String detailUrl;
	/**
	 * The list's cover image address ("cover"); the list screens load it and key their image cache
	 * by it.
	 */
	public String lastModified;

    public String defaultText = "";
}
