/*
 * Callback told which of three numbered bottom actions was clicked.
 */
package zalverel.wonderfulnotes;

public interface BottomClickListener {
    int ACTION_FIRST = 1;
    int ACTION_SECOND = 2;
    int ACTION_THIRD = 3;

    void onBottomClick(int action);
}
