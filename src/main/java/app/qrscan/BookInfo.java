package app.qrscan;

import org.json.JSONObject;

/**
 * A book of a promotion QR code, as QrUtils.parseBookList reads it: what to download and the
 * catalog it came from.
 */
public class BookInfo {
    /** The book's entry as the server sent it. */
    public JSONObject json;
    public int bookId;
    public String bookName;
    public String downloadUrl;
    public String fileName;
    public int type;
    /** Where the book comes from; type 1 from source 5 opens the book's order page. */
    public int source;
    /** The order data handed to the order page. */
    public JSONObject data;
    public int bookType;
    public int catalogType;
    public String genreName;
    public int genreId;
    public int orderId;
}
