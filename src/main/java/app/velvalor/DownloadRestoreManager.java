/*
 * Restores unfinished book downloads when the instance is built, and starts new ones one at a
 * time. init reads books with a non-zero book id and a non-zero download status, most recently
 * read first. Each becomes a task with status 2: rows of type 24 go to the serialized EPUB backup
 * manager, all others become BookDownloadTask entries here. The start methods register a task and
 * then either start it, open a fee session, or leave it idle. startTask and restartTask put a task
 * on hold with waitTask while the running count is at the limit of one. toggleTaskStatus and
 * getTaskInfo also consult the serialized EPUB backup manager.
 */
package app.velvalor;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownload;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.backup.DownloadManager;
import app.core.ResourceStrings;
import app.payment2.AutoOrderManager;

import java.util.HashMap;

/**
 * 启动时恢复未完成的各种图书下载，不包括 章节下载
 *
 */
public class DownloadRestoreManager extends DownloadManager
{
    public static final int TYPE_NONE = 0;

    public static final int TYPE_DEFAULT = 1;

    /**
     * Created on first use by getInstance, and that creation runs the database restore in init.
     */
    public static DownloadRestoreManager instance;

    public boolean restoring;

    public DownloadRestoreManager() {
        super();
        init();
    }

    /**恢复已经下载的图书下载
     * 
     * 恢复失败的图书下载
     */
    @Override
    public void init() {

        super.init();

        // 恢复下载
        Cursor cursor = DBAdapter.getInstance().queryBooks("bookid != 0 and downstatus <> 0 ", "readlasttime desc", null);
        // A null cursor counts as zero rows; the cursor is closed before the early return.
        int count = (null == cursor ? 0 : cursor.getCount());
        if (count <= 0) {
            Util.close(cursor);
            return;
        }
        
        cursor.moveToFirst();
        for (int i = 0; i < count; ++i) {
            int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));

			String sourceUrl = cursor.getString(cursor
					.getColumnIndex("downurl"));
            String pathName = cursor.getString(cursor.getColumnIndex("path"));
            int totalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
            
            HashMap<String, Object> extMap = new HashMap<String, Object>();
            // Every restored entry is marked with getDRMAuth false.
            extMap.put("getDRMAuth", false); 
            
            Cursor catalog = null;
            // The catalog lookup uses the row's _id; on an exception it is logged and the restore
            // goes on without the resource keys, and the catalog cursor is closed in finally.
            try{
	            catalog = DBAdapter.getInstance().queryCatalogItemById(
						cursor.getLong(cursor.getColumnIndex("_id")));
				if (catalog != null && catalog.moveToFirst()) {
					extMap.put("resourceName", catalog
							.getString(catalog
									.getColumnIndex("resource_name")));
					extMap.put("resourceId", catalog
							.getInt(catalog.getColumnIndex("resource_id")));
					extMap.put(
							"resourceType",
							catalog.getInt(catalog
									.getColumnIndex("resource_type")));
					extMap.put("resourceVersion",
							catalog.getInt(catalog.getColumnIndex("resource_version")));
                }
            }catch(Exception e){
            	LOG.E("log", e.getMessage());
            }finally{
            	Util.close(catalog);
            }
		
            // Type 24 rows get a SerializedEpubDownload with status set directly to 2; all others
            // pass through addDownloadTask with status 2.
            if(type == 24){
            	Download download = new SerializedEpubDownload(false);
            	download.init(URL.appendURLParam(sourceUrl), pathName, totalSize, true);
            	download.mDownloadInfo.downloadStatus = 2;
            	zalverel.serializedepub.DownloadManager.getInstance().getBackupManager().addTask(download);
            }else{
                addDownloadTask(bookId, sourceUrl, pathName, totalSize, 2, extMap);
            }

            cursor.moveToNext();
        }

        cursor.close();
    }

    public static DownloadRestoreManager getInstance() {
        synchronized (DownloadRestoreManager.class) {
            return instance != null ? instance : (instance = new DownloadRestoreManager());
        }
    }

    /**
     * Registers a non-sync task with no temporary path.
     */
    private String addDownloadTask(int bookId, String orderURL, String pathName, int bookSize,
            int statusUpdateDb, HashMap<String, Object> extMap) {
        return enqueueDownload(bookId, orderURL, pathName, bookSize, statusUpdateDb, extMap, false,
                null);
    }

    /**
     * Registers with status 0.
     */
    private String addSimpleDownloadTask(int bookId, String sourceUrl, String pathName, int bookSize,
            HashMap<String, Object> extMap) {
        return addDownloadTask(bookId, sourceUrl, pathName, bookSize, 0, extMap);
    }

    /**
     * Builds and registers the task without starting it; statusUpdateDb is stored as the task's
     * downloadStatus.
     */
    private String enqueueDownload(int bookId, String orderURL, String pathName, int bookSize,
            int statusUpdateDb, HashMap<String, Object> extMap, boolean isDownloadSyncBook,
            String tmpLoPath) {

        BookDownloadTask task = new BookDownloadTask();
        task.mIsDownloadSyncBook = isDownloadSyncBook;
        task.mCloudTmpPath = tmpLoPath;
        task.initTask(bookId, orderURL, pathName, bookSize, extMap);
        task.mDownloadInfo.downloadStatus = statusUpdateDb;
        addTask(task);
        return pathName;
    }

    public String startSimpleDownload(int bookId, String pathName, int bookSize, String sourceUrl,
            boolean isAutoOpen, HashMap<String, Object> extMap) {
        return startSyncDownload(bookId, pathName, bookSize, sourceUrl, isAutoOpen, extMap, false, null);
    }

    /**
     * Returns at once if a task already exists for the path. A sync download calls the base
     * class's startTask rather than this class's override; a non-sync download without auto-open
     * is registered and persisted but not started.
     */
    public String startSyncDownload(int bookId, String pathName, int bookSize, String sourceUrl,
            boolean isAutoOpen, HashMap<String, Object> extMap,boolean isDownloadSyncBook, String tmpPathName) {

        if (containsTask(pathName)) {
            return pathName;
        }
        enqueueDownload(bookId, sourceUrl, pathName, bookSize, 2,
                extMap, isDownloadSyncBook, tmpPathName);
        persistTask(pathName);

        if(isDownloadSyncBook){
            super.startTask(pathName);
        }else if (isAutoOpen) {
            startTask(pathName);
        }
        return pathName;
    }

    /**
     * Removes then adds, so the given download replaces any task registered under the path.
     */
    public void attachDownload(String pathName, String sourceUrl, Download download) {
        removeTask(pathName);
        addTask(download);
    }

    /**
     * Registers with status 0. A non-empty order URL opens a fee session of kind 1; otherwise the
     * task is persisted and started.
     */
    public String startDownloadWithUrl(int bookId, String pathName, int bookSize,
            String orderURL, String sourceUrl, HashMap<String, Object> extMap) {

        if (containsTask(pathName)) {
            return pathName;
        }

        addSimpleDownloadTask(bookId, sourceUrl, pathName, bookSize, extMap);
        if (orderURL != null && orderURL.length() > 0) {
            AutoOrderManager.getInstance().startSession(URL.appendURLParam(orderURL), pathName, 1);
        } else {
            persistTask(pathName);
            startTask(pathName);
        }

        return pathName;
    }

    @Override
    public int getMaxConcurrent() {
        // restartTask checks getDownloadingCount against this limit.
        return 1;
    }

    @Override
    public void startTask(String pathname) {
        // Every start passes through restartTask, and with it the one-at-a-time check.
        restartTask(pathname, null);
    }

    /**
     * 如果有别的也在下载，才添加进去
     * 
     * @param pathName
     * @param originUrl
     */
    @Override
    public void restartTask(String pathName, String originUrl) {
        // Example: with one download running, 1 >= 1, so the URL is updated when non-empty and the
        // task waits; otherwise the base restart runs.
        if (getDownloadingCount() >= getMaxConcurrent()) {
            if (originUrl != null && originUrl.length() > 0) {
                updateUrl(pathName, originUrl);
            }
            waitTask(pathName);
        } else {
            super.restartTask(pathName, originUrl);
        }
    }

    @Override
    public void toggleTaskStatus(String pathName) {
        // The path may belong to either manager, so both are toggled.
        super.toggleTaskStatus(pathName);
        zalverel.serializedepub.DownloadManager manager = zalverel.serializedepub.DownloadManager.getInstance();
        manager.getBackupManager().toggleTaskStatus(pathName);
    }

    @Override
    public DOWNLOAD_INFO getTaskInfo(String pathName) {
        DOWNLOAD_INFO info = super.getTaskInfo(pathName);
        zalverel.serializedepub.DownloadManager manager = zalverel.serializedepub.DownloadManager.getInstance();
        Download download = manager.getBackupManager().getTask(pathName);
        // The serialized EPUB manager's info is used when this manager has none, or when its
        // download has status 1.
        if(info == null || (download != null && download.mDownloadInfo.downloadStatus == 1)){
            info = manager.getBackupManager().getTaskInfo(pathName);
        }
        return info;
    }

    public static void showOpeningProgress(final String tip, final String key) {
        // The dialog always shows ResourceStrings.OPENING_TIP; on cancel the returned object is
        // cast to a path and cancelled on this manager.
        APP.showProgressDialog(ResourceStrings.OPENING_TIP, new APP.OnCancelListener() {
            @Override
            public void onCancel(Object object) {
                DownloadRestoreManager.getInstance().cancelTask((String)object);
            }
        }, key);
    }

    public String buildBookFeeUrl(int bookId) {
        // Like buildChapFeeUrl but without cp, the pay query or save_assets.
        return URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&rt=3");
    }

    /**
     * @param restoring the restoring to set
     */
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    /**
     * @return the restoring
     */
    public boolean getRestoring() {
        return restoring;
    }

}
