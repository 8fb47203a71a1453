/*
 * A text-only list entry whose UI type is always 6.
 */
package zalverel.idea2;

public class UiTextItem implements UiItem{

    public String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int getUIType() {
        return 6;
    }
}
