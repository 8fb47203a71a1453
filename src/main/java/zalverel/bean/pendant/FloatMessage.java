package zalverel.bean.pendant;

/**
 * A floating message among a book's pendants, shown at the reading page's top right; action tells
 * what a tap does (full_h5, half_h5, api_command, ...).
 */
public class FloatMessage {

    public String text;
    public String url;
    public String type;
    public String action;
    public int adItemId;
}
