package zalverel.bean.pendant;

/**
 * The pendant widget of a book page as a whole: its id and kind, where it leads and its picture.
 */
public class PendantData {

    public int id;
    public String type;
    public String picUrl;
    public String jumpUrl;
}
