package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.backup.BackupListener;
import app.backup.OperationType;

/**
 * Downloads the user's backed-up settings (a zip) and restores them; the listener hears the
 * outcome on the main thread.
 */
public class FileDownloadRestore extends Download {

    private BackupListener mListener;

    public void setOnBackupRestoreEventListener(BackupListener listener) {
        mListener = listener;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        final boolean restored = ConfigMgr.getInstance().restoreFromZipFile(mDownloadInfo.filePathName);
        notifyListener(restored);
    }

    @Override
    public void onError() {
        super.onError();
        notifyListener(false);
    }

    private void notifyListener(final boolean success) {
        final BackupListener listener = mListener;
        if (listener == null) {
            return;
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onSuccess(OperationType.RESTORE);
                } else {
                    listener.onFailure(OperationType.RESTORE);
                }
            }
        });
    }
}
