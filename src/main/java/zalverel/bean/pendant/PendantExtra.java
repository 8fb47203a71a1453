package zalverel.bean.pendant;

/**
 * Extra pendant offer of a book with its text, description and link, valid until expireTime /
 * endTime (seconds since 1970).
 */
public class PendantExtra {

    public String text;
    public String desc;
    public String url;
    public long expireTime;
    public long endTime;
}
