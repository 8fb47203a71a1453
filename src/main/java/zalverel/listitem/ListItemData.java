package zalverel.listitem;

/**
 * One row of a plain text list in the reader; the row shows its text.
 */
public class ListItemData {

    public String text;

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
