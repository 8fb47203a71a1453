package zalverel.menu;

/**
 * One entry of a pop-up menu: its text and the action code it stands for.
 */
public class MenuItemInfo {

    public String name;
    /** The action code of the entry. */
    public int startOffset;

    public MenuItemInfo(String name, int actionCode) {
        this.name = name;
        this.startOffset = actionCode;
    }
}
