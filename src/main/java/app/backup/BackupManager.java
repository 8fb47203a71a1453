/*
 * Runs one online backup and one online restore of the app configuration, both through a single
 * local zip path, behind a lazily created shared instance. startBackup first writes the
 * configuration into that zip and then hands it to an upload task. startRestore downloads into the
 * same path. Both tasks report to one shared listener. The listener clears the matching running
 * flag, shows a toast, deletes the zip, and hides the progress dialog unless the user already
 * cancelled it. Each running flag makes a second start of the same operation show a waiting toast
 * and return.
 */
package app.backup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.FileDownloadRestore;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

import app.core.ResourceStrings;

public class BackupManager {
	public static BackupManager instance;
	public BackupUploadTask backupTask;
	public FileDownloadRestore restoreTask;
	public BackupListener listener;
	public boolean backupRunning;
	public boolean restoreRunning;
	/**
	 * True while the dialog opened by a start method is up; the cancel callbacks set it false so
	 * the listener does not hide a dialog that is already gone.
	 */
	public boolean progressShowing;
	public String configZipPath;

	public BackupManager() {
		initListener();
		configZipPath = PATH.getConfigZipFile_Baidu();
	}

	private void initListener() {
		// The same listener instance is given to every backup and restore task, so it tells them
		// apart only by the OperationType passed in.
		listener = new BackupListener() {

			@Override
			public void onFailure(OperationType operationType) {
				switch (operationType) {
				case BACKUP:
					backupRunning = false;
					APP.showToast(ResourceStrings.BACKUP_ERROR);
					// The zip is deleted on both failure and success, so the local copy exists
					// only for the length of one operation.
					FILE.delete(configZipPath);
					break;
				case RESTORE:
					restoreRunning = false;
					APP.showToast(ResourceStrings.RESTORE_ERROR);
					FILE.delete(configZipPath);
					break;
				default:
					break;
				}
				if (progressShowing) {
					APP.hideProgressDialog();
				}
			}

			@Override
			public void onSuccess(OperationType operationType) {
				switch (operationType) {
				case BACKUP:
					backupRunning = false;
					APP.showToast(ResourceStrings.BACKUP_SUCCESS);
					FILE.delete(configZipPath);
					break;
				case RESTORE:
					restoreRunning = false;
					APP.showToast(ResourceStrings.RESTORE_SUCCESS);
					FILE.delete(configZipPath);
					break;
				default:
					break;
				}
				if (progressShowing) {
					APP.hideProgressDialog();
				}
			}
		};
	}

	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static BackupManager getInstance() {
		if (instance == null) {
			instance = new BackupManager();
		}
		return instance;
	}

	public void startRestore(String fileUrl) {
		if (restoreRunning) {
			APP.showToast(ResourceStrings.WAITING_RESTORE);
			return;
		}
		restoreRunning = true;
		restoreTask = new FileDownloadRestore();
		restoreTask.init(fileUrl, configZipPath, 0, true);
		restoreTask.setOnBackupRestoreEventListener(listener);
		APP.showProgressDialog(ResourceStrings.ONLINE_RESTORE,
				new APP.ProgressCancelListener() {

					@Override
					public void onCancel(Object obj) {
						progressShowing = false;
					}
				}, restoreTask.toString());
		// Set after the dialog is shown and before the task starts, so a completion callback sees
		// it as true unless the user cancelled in between.
		progressShowing = true;
		restoreTask.start();
	}

	public void startBackup(String refreshToken) {
		if (backupRunning) {
			APP.showToast(ResourceStrings.WAITING_BACKUP);
			return;
		}
		// If writing the zip fails, no task is created and backupRunning stays false, so the user
		// can simply try again.
		boolean saveSuccess = ConfigMgr.getInstance().saveToZipFile(
				configZipPath);
		if (!saveSuccess) {
			APP.showToast(ResourceStrings.BACKUP_DATA);
			return;
		}
		backupRunning = true;
		backupTask = new BackupUploadTask();
		backupTask.configure(configZipPath, refreshToken, "localSet", true);
		backupTask.setCallback(listener);
		APP.showProgressDialog(ResourceStrings.ONLINE_BACKUP,
				new APP.ProgressCancelListener() {

					@Override
					public void onCancel(Object obj) {
						progressShowing = false;
					}
				}, backupTask.toString());
		progressShowing = true;
		backupTask.upload();
	}

}
