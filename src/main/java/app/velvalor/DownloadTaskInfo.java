/*
 * Mutable holder for one download's path, URL, status, progress, size and book identifiers.
 */
package app.velvalor;

public class DownloadTaskInfo {
    public String pathName;

    public String url;

    public int status;

    public int progress;

    public int totalSize;

    public int type;
    
    public int chapterId;
    
    public int bookId;
}
