/*
 * Plain holder for a book, chapter, token, media type and URL.
 */
package audio.fee;

public class TaskInfo {
    public int bookId;
    public int chapterId;
    public String token;
    public String mediaType;
    public String url;

}
