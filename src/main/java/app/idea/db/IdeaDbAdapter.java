/*
 * Keeps one shared adapter for the idea database, created lazily by getInstance and cleared again
 * by close so that a later getInstance builds a fresh one. initDatabase checks StorageUtil to
 * decide whether the active file sits in the PATH idea directory or in the app's private database
 * path, and deletes any copy at the other location. init builds the helper only while none exists.
 * open runs init first and then asks the helper to open the database.
 */
package app.idea.db;

import android.content.Context;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import app.util2.StorageUtil;

import java.io.File;

public class IdeaDbAdapter extends AbsDBAdapter {

    /**
     * Double-checked creation: the outer test skips the lock once an adapter exists, and the inner
     * test stops two threads that both saw null from each building one.
     */
    public static IdeaDbAdapter getInstance() {
        // double check
        if (null == instance) {
            synchronized (IdeaDbAdapter.class) {
                if (null == instance) {
                    instance = new IdeaDbAdapter();
                }
            }
        }
        return instance;
    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            // Reset only when mDB was set, so the next getInstance returns a new adapter.
            instance = null;
        }
    }

    @Override
    public void init() {
        // A non-null helper means initDatabase already ran, so later calls do nothing.
        if (helper == null) {
            initDatabase(true);
        }
    }

    public void initDatabase(boolean create) {
        Context context = null;
        File actionFile = null;
        File deleFile = null;
        String path = "";
        boolean isExternalStorage = StorageUtil.isUsingExternal(false);
        // External storage keeps the file in the idea directory and deletes the private copy;
        // otherwise the reverse, and path stays empty so the helper gets the bare file name.
        if (isExternalStorage) {
            path = PATH.getIdeaDir();
            actionFile = new File(path + IdeaDbHelper.DB_NAME);
            try {
                context = IreaderApplication.getInstance();
                deleFile = context.getDatabasePath(IdeaDbHelper.DB_NAME);
            } catch (Exception e) {
                LOG.e(e);
            }
        } else {
            context = IreaderApplication.getInstance();
            actionFile = context.getDatabasePath(IdeaDbHelper.DB_NAME);
            deleFile = new File(PATH.getIdeaDir() + IdeaDbHelper.DB_NAME);
        }

        // remove the database file from the location that is not in use
        if (null != deleFile && deleFile.exists()) {
            deleFile.delete();
        }

        synchronized (this) {
            // With create true, which init passes, the helper is always rebuilt; with false, only
            // when no file exists at the active location.
            if (!actionFile.exists() || create) {
                try {
                    helper = new IdeaDbHelper(path);
                    mDB = helper.openDatabase();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
            helper.openDatabase();
        }
    }

    public static IdeaDbAdapter instance;
    public IdeaDbHelper helper;
}
