/*
 * Lets a list entry report an integer type code.
 */
package zalverel.idea2;

public interface UiItem {
    int getUIType();
}
