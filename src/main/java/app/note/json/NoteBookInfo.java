package app.note.json;

/**
 * Summary of a notebook file: who made it, when, and how many pages it has.
 */
public class NoteBookInfo {
    public int version;
    public String id;
    public String noteName;
    public String author;
    public String creator;
    /** The ISBN of the book the notes belong to; null for a plain notebook. */
    public String isbn;
    public long creTime;
    public long lmTime;
    public int pageCount;
}
