/*
 * Plain data holder for one synced note: book id, unique key, note type and extra text.
 */
package app.cloud.model;

public class SyncItem {

    public String bookId;
    public String uniqueKey;
    public int noteType;
    public String extra;
}
