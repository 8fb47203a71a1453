/*
 * Runs at most one backup and one restore at a time for the settings zip at backupPath, through
 * one lazily created shared instance. backup writes the config into that zip and hands it to a
 * BackupTask; restore hands the same path to a FileDownloadRestore. Both report to one listener,
 * which clears the matching flag, shows a result toast and deletes the zip on success and on error
 * alike.
 */
package zalverel.history;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.FileDownloadRestore;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class BackupRestoreManager {

	/**
	 * Set true as each task starts and false only when its progress dialog is cancelled; the
	 * listener hides the dialog only while it is true.
	 */
	public boolean	busy;

	public boolean	backing;
	public boolean	restoring;

	/**
	 * Created on the first getInstance call.
	 */
	public static BackupRestoreManager	instance;

	/**
	 * Shared by both flows and deleted by the listener after each backup or restore ends, whether
	 * it succeeded or failed.
	 */
	public String					backupPath;
	public DownloadManager			listener;
	public BackupTask				backupTask;
	public FileDownloadRestore		restoreTask;

	public BackupRestoreManager() {
		initListener();
		this.backupPath = PATH.getConfigZipFile_Baidu();
	}

	private void initListener() {
		this.listener = new DownloadManager() {
			@Override public void onSuccess(ChapPackFeeTask type) {
				switch (type) {
					case BACKUP:
						backing = false;
						APP.showToast(APP.getString(R.string.backup_success));
						FILE.delete(backupPath);
						break;
					case RESTORE:
						restoring = false;
						APP.showToast(APP.getString(R.string.restore_success));
						FILE.delete(backupPath);
						break;
					default:
						break;
				}
				if (busy) {
					APP.hideProgressDialog();
				}
			}

			@Override public void onError(ChapPackFeeTask type) {
				switch (type) {
					case BACKUP:
						backing = false;
						APP.showToast(APP.getString(R.string.backup_error));
						FILE.delete(backupPath);
						break;
					case RESTORE:
						restoring = false;
						APP.showToast(APP.getString(R.string.restore_error));
						FILE.delete(backupPath);
						break;
					default:
						break;
				}
				if (busy) {
					APP.hideProgressDialog();
				}
			}
		};
	}

	public static BackupRestoreManager getInstance() {
		if (instance == null) {
			instance = new BackupRestoreManager();
		}
		return instance;
	}

	public void restore(String path) {
		if(restoring){
			APP.showToast(APP.getString(R.string.waiting_restore));
			return;
		}
		restoring = true;
		restoreTask = new FileDownloadRestore();
		restoreTask.init(path, backupPath, 0, true);
		restoreTask.setOnBackupRestoreEventListener(listener);
		APP.showProgressDialog(APP.getString(R.string.online_back_restore), new APP.OnCancelListener() {
			@Override public void onCancel(Object value) {
				busy = false;
			}
		}, restoreTask.toString());
		busy = true;
		restoreTask.start();
	}

	public void backup(String path) {
		if(backing){
			APP.showToast(APP.getString(R.string.waiting_backup));
			return;
		}
		// If saveToZipFile fails, this returns before backing is set, so a later call can try
		// again.
		if (!ConfigMgr.getInstance().saveToZipFile(backupPath)) {
			APP.showToast(APP.getString(R.string.backup_data));
			return;
		}
		backing = true;
		backupTask = new BackupTask();
		backupTask.configure(backupPath, path, "localSet", true);
		backupTask.setListener3(listener);
		APP.showProgressDialog(APP.getString(R.string.online_back_up), new APP.OnCancelListener() {
			@Override public void onCancel(Object value) {
				busy = false;
			}
		}, backupTask.toString());
		busy = true;
		backupTask.start();
	}

	
}
