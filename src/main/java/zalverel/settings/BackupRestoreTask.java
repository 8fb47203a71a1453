/*
 * Copies the app database and three shared-preference XML files between the app's private
 * directories and a backup directory on a worker thread, in the direction set by the backup flag.
 * Backup copies the database first, then ReadSetting.xml, theme_user.xml and GeneralSetting.xml,
 * and also the local bookmark database when a plugin is installed. Restore copies the same files
 * back, sets up tables on the replaced database, resets configs whose backup file is absent, and
 * rebuilds shelf items when the restored database has no shelfitem table. Both paths stop at the
 * first failed required copy with a toast; on success they notify the current page handler and
 * show a result toast chosen by the operation string.
 */
package zalverel.settings;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import zalverel.bookshelf.ShelfMigrator;
import zalverel.cartoon.OpenModeDao;
import app.file.FileUtils;
import app.listen.AudioPlayManager;
import app.localstore.TableInitializer;
import zalverel.shelf.ShelfGroup;

import java.io.File;

/**
 * Runs its work in run(), so it is started as a thread and every file copy happens off the UI
 * thread.
 */
public class BackupRestoreTask extends Thread {
    
    /**
     * Bound to the main looper in the constructor, so runnables posted to it run on the UI thread
     * whichever thread created the task.
     */
    public Handler handler;
    public boolean backup;
    /**
     * File names are appended directly, so the value must end with a path separator:
     * "/sdcard/bak/" gives "/sdcard/bak/iReader.db".
     */
    public String backupDir;
    /**
     * Only "bak" and "restore" select toast text; any other value shows no result toast and skips
     * the restore-only steps in onTaskSucceeded.
     */
    public String operation;
    
    public BackupRestoreTask(boolean backup, String backupDir, String operation) {
        this.backup = backup;
        this.backupDir = backupDir;
        this.operation = operation;
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Opens the file read-only and counts sqlite_master rows for a table named shelfitem; any
     * exception, such as a missing file, is logged and leaves count at -1, so the result is false.
     */
    private synchronized boolean hasShelfTable(String dbPath) {
        int count = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery(
                    "select count(*) from sqlite_master where type == ? and name == ?",
                    new String[] { "table", "shelfitem" });
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return count > 0;
    }

    @Override
    public void run() {
        FileUtils fu = new FileUtils();
        File from = null;
        File to = null;
        // Points at the backup copy, and it is read only after a restore to check what the
        // restored database contains.
        String dbPath = backupDir + "iReader.db";
        
        if (backup) {
            // backup database
            from = new File(PATH.getDataBaseDir() + "iReader.db");
            to = new File(backupDir + "iReader.db");
            // The database copy is required: failure aborts the whole backup with the backup-fail
            // toast whatever the operation string is.
            boolean ret = fu.copyFile(from, to);
            if (!ret) {
                // 失败
                APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_fail));
                return;
            }
            // backup ReadSetting.xml
            from = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            to = new File(backupDir + "ReadSetting.xml");
            if (from.exists()) {
                ret = fu.copyFile(from, to);
                if (!ret) {
                    showFailToast();
                    return;
                }
            }
            // With no local file, any older copy in the backup directory is deleted, so a later
            // restore sees it absent and takes the no-file path instead of bringing back stale
            // settings.
            if (!from.exists()) {
                fu.deleteFileTree(to);
            }
            // backup theme_user.xml
            from = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            to = new File(backupDir + "theme_user.xml");
            if (from.exists()) {
                ret = fu.copyFile(from, to);
                if (!ret) {
                    showFailToast();
                    return;
                }
            }
            if (!from.exists()) {
                fu.deleteFileTree(to);
            }
            // backup GeneralSetting.xml
            from = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            to = new File(backupDir + "GeneralSetting.xml");
            if (from.exists()) {
                ret = fu.copyFile(from, to);
                if (!ret) {
                    showFailToast();
                    return;
                }
            }
            if (!from.exists()) {
                fu.deleteFileTree(to);
            }
            // Only done when the plugin is installed; the copy result is not checked, so a failure
            // here does not stop the task.
            if (PluginManager.isInstall("pluginwebdiff_pdf")) {
                from = new File(PATH.getDataBaseDir() + "db_local_bookmarks");
                to = new File(backupDir + "db_local_bookmarks");
                fu.copyFile(from, to);
            }
            
            // A message goes out only when a page handler is currently registered.
            Handler page = APP.getCurrHandler();
            if (page != null) {
                page.sendEmptyMessage(2005);
            }
            onTaskSucceeded();
        } else {
            // restore database
            from = new File(backupDir + "iReader.db");
            to = new File(PATH.getDataBaseDir() + "iReader.db");
            
            // Overwrites the live database with the backup copy; nothing after this runs if the
            // copy fails.
            boolean ret = fu.copyFile(from, to);
            if (!ret) {
                // 失败
                showFailToast();
                return;
            }
            
            // These calls come after the copy, so the table setup acts on the restored database
            // file.
            TableInitializer.resetFlags();
            TableInitializer.createSignTable();
            TableInitializer.createIdeaTable();
            TableInitializer.createPercentIdeaTable();
            OpenModeDao.getInstance().createTableIfNeeded();
            
            // restore ReadSetting.xml
            from = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            to = new File(backupDir + "ReadSetting.xml");
            if (to.exists()) {
                ret = fu.copyFile(to, from);
                if (!ret) {
                    showFailToast();
                    return;
                }
            }
            // A backup without ReadSetting.xml resets the read config rather than keeping the
            // current values.
            if (!to.exists()) {
                ConfigMgr.getInstance().getReadConfig().reset();
            }
             // restore theme_user.xml
            from = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            to = new File(backupDir + "theme_user.xml");
            if (to.exists()) {
                ret = fu.copyFile(to, from);
                if (!ret) {
                    showFailToast();
                    return;
                }
            }
            // A backup without theme_user.xml resets the general config.
            if (!to.exists()) {
                ConfigMgr.getInstance().getGeneralConfig().reset();
            }
            // restore GeneralSetting.xml
            from = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            to = new File(backupDir + "GeneralSetting.xml");
            // GeneralSetting.xml has no reset branch, so when the backup lacks it the live file
            // stays as it is.
            if (to.exists()) {
                ret = fu.copyFile(to, from);
                if (!ret) {
                    showFailToast();
                    return;
                }
            }

            if (PluginManager.isInstall("pluginwebdiff_pdf")) {
                from = new File(backupDir + "db_local_bookmarks");
                to = new File(PATH.getDataBaseDir() + "db_local_bookmarks");
                fu.copyFile(from, to);
            }
            
            ShelfGroup.getInstance().markDirty();
            // rebuild shelf items when the backup database has no shelfitem table
            if (!hasShelfTable(dbPath)) {
                new ShelfMigrator().buildShelfItems();
            }
            
            Handler page = APP.getCurrHandler();
            if (page != null) {
                page.sendEmptyMessage(2004);
            }
            onTaskSucceeded();
            // If audio is playing a chapter whose book id and type are found in the restored
            // database, playback is stopped through the main-thread handler.
            ChapterBean currentBean = AudioPlayManager.getInstance().currentChapter;
            if (currentBean != null && DBAdapter.getInstance().queryBookID(currentBean.mBookId, currentBean.mType) != null) {
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        AudioPlayManager.getInstance().stop();
                    }
                });
            }
        }
    }
    
    /**
     * Picks the failure message from the operation string; any other value shows nothing.
     */
    private void showFailToast() {
        if (operation.equals("bak")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_fail));
        } else if (operation.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.restore_data_fail));
        }
    }
    
    /**
     * Called from the worker thread. For a restore it also calls addOtherMagazine, closes the
     * current ActivityMySetting with a slide animation, and sends message 910037 through APP.
     */
    private void onTaskSucceeded() {
        if (operation.equals("bak")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_succ));
        } else if (operation.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.restore_data_succ));
            DBAdapter.getInstance().addOtherMagazine();
            Activity act = APP.getCurrActivity();
            if (act != null && act instanceof ActivityMySetting) {
                act.finish();
                Util.overridePendingTransition(act, R.anim.push_right_in, R.anim.push_right_out);
            }
            Message msg = Message.obtain();
            msg.what = 910037;
            APP.sendMessage(msg);
        }
    }
}
