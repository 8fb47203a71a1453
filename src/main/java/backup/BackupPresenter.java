package backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.setting.ui.FragmentSettingBackup;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import zalverel.settings.BackupRestoreTask;
import zalverel.shelf.ShelfGroup;

/**
 * Backup and restore settings: the shelf goes to and comes back from the cloud, the database and
 * settings files to and from the backup folder. Each entry asks first which way to go.
 */
public class BackupPresenter extends FragmentPresenter<FragmentSettingBackup> {

    public static final String[] LOCAL_ITEMS = {"备份到本地", "从本地恢复"};
    public static final String[] SHELF_ITEMS = {"备份书架到云端", "从云端恢复书架"};

    public AlertDialog dialog;
    public boolean dialogForShelf;

    public BackupPresenter(FragmentSettingBackup view) {
        super(view);
    }

    public void onLocalBackupClick() {
        showChoice(false);
    }

    public void onShelfBackupClick() {
        showChoice(true);
    }

    /** A window resize lays the open choice out again. */
    public void onConfigurationChanged(Configuration newConfig) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            showChoice(dialogForShelf);
        }
    }

    private void showChoice(final boolean shelf) {
        if (getView() == null || getView().getActivity() == null) {
            return;
        }
        dialogForShelf = shelf;
        dialog = new AlertDialog.Builder(getView().getActivity())
                .setItems(shelf ? SHELF_ITEMS : LOCAL_ITEMS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        boolean backup = which == 0;
                        if (shelf) {
                            if (backup) {
                                ShelfGroup.getInstance().sync(false);
                            } else {
                                ShelfGroup.getInstance().autoSync(false);
                            }
                        } else {
                            new BackupRestoreTask(backup, PATH.getBackupDir(), backup ? "bak" : "restore").start();
                        }
                    }
                })
                .create();
        dialog.show();
    }
}
