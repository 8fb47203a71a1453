package app.hotfix;

/**
 * A dialog the shelf holds back while its restore dialog is open, and shows once the restore
 * result is chosen.
 */
public interface ShelfDialog {
    void show();
}
