/*
 * Final data holder for one chapter's title, index, type and word count.
 */
package app.reader.model;

public final class Chapter {
    public int wordCount;
    public String chapterTitle;
    public int chapterIndex;
    public byte chapterType;
}
