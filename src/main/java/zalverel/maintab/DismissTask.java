/*
 * Delayed task that only calls the manager's dismissTip when it runs; the tip type is passed only
 * to the base task.
 */
package zalverel.maintab;

public class DismissTask extends MainTabTipManager.DelayedTipTask {
    public final MainTabTipManager manager;

    public DismissTask(MainTabTipManager manager, int tipType) {
        manager.super(tipType);

        this.manager = manager;
    }

    @Override
    public void run() {
        manager.dismissTip();
    }
}
