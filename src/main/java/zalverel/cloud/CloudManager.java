/*
 * Process-wide entry point for cloud work: each public method builds a task with the current
 * Account user name and key and a URL from URL.appendURLParam, attaches any listener and starts
 * it. Several methods do nothing unless the read config's mEnableAutoCloud flag is on. It also
 * keeps a synchronized map from a book path to the chapter paths waiting to sync, which other code
 * fills, reads and clears through the pending-id methods.
 */
package zalverel.cloud;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.cloud.model.NotesCallback;
import app.cloud.model.PagedCallback;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CloudManager
{

    /**
     * Created lazily by getInstance with a double-checked lock on the class.
     */
    public static CloudManager instance;

    /**
     * Keyed by book path and kept in insertion order. Replacing an existing key keeps its first
     * position. All access through the methods below holds the instance lock.
     */
    public LinkedHashMap<String, ArrayList<String>> pendingIds = new LinkedHashMap<>();

    public static CloudManager getInstance()
    {
        if (instance == null)
        {
            synchronized (CloudManager.class)
            {
                if (instance == null)
                    instance = new CloudManager();
            }
        }
        return instance;
    }

    /**
     * Returns the started task so the caller can keep a reference to it.
     */
    public BaseCloudTask restoreBook(String bookPath, NotesCallback listener)
    {
        BaseCloudTask reserveReporter = new ReserveReporter(bookPath,
                URL.appendURLParam(URL.URL_RESTORE), Account.getInstance().getUserName(),
                Account.getInstance().getUserKey());
        reserveReporter.setListener(listener);
        reserveReporter.execute();
        return reserveReporter;
    }

    public synchronized void removePending(String bookPath)
    {
        if (StringUtils.isNullString(bookPath))
            return;
        pendingIds.remove(bookPath);
    }

    /**
     * uploadType is not used; ids are queued only when auto-cloud is on.
     */
    public void queueIdsIfEnabled(String key, int uploadType, ArrayList<String> ids)
    {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud)
            return;
        addPendingIds(key, ids);
    }

    public void fetchBookList(PagedCallback listener, int pageIndex)
    {
        // Type 1 and the page index go into the query string, so pageIndex 3 requests
        // "...?cloudType=1&pageIndex=3".
        CloudBookListRequest mTask = new CloudBookListRequest(listener, 1,
                Account.getInstance().getUserName(), Account.getInstance().getUserKey(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST + "?cloudType=1&pageIndex=" + pageIndex));
        mTask.execute();
    }

    public BaseCloudTask fetchAllBooks(PagedCallback listener, long bindAccountId)
    {
        BaseCloudTask task = new CloudBookListTask(listener, 1,
                Account.getInstance().getUserName(), Account.getInstance().getUserKey(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL));
        task.execute();
        return task;
    }

    /**
     * A bookId of 0 is ignored. Otherwise the single id is wrapped in a one-element list for
     * CloudNoteSync.
     */
    public void backup(long bookId, String unique)
    {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud)
            return;
        if (bookId == 0)
            return;
        ArrayList<Long> array = new ArrayList<>();
        array.add(Long.valueOf(bookId));
        CloudNoteSync mSync = new CloudNoteSync(array, URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(), Account.getInstance().getUserKey(), unique);
        mSync.execute();
    }

    public AlbumListLoader fetchBookIndex(PagedCallback listener, long bindAccountId)
    {
        AlbumListLoader task = new AlbumListLoader(listener, 26,
                Account.getInstance().getUserName(), Account.getInstance().getUserKey(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL));
        // This loader is started with requestPage rather than execute.
        task.requestPage();
        return task;
    }

    public synchronized void addPendingId(String bookPath, String chapterPath)
    {
        if (StringUtils.isNullString(chapterPath))
            return;
        if (pendingIds == null)
            return;
        ArrayList<String> paths = pendingIds.get(bookPath);
        if (paths == null)
            paths = new ArrayList<String>();
        // Duplicates are skipped here, unlike in addPendingIds, which appends the whole list as
        // is.
        if (paths.contains(chapterPath))
            return;
        paths.add(chapterPath);
        // Put is needed only for a newly created list; for an existing one it stores the same
        // object again.
        pendingIds.put(bookPath, paths);
    }

    public BaseCloudTask fetchNotebooks(NotesCallback listener)
    {
        // queryType=2 is appended after appendURLParam has built the URL.
        String urll = URL.appendURLParam(URL.URL_CLOUD_MY_NOTEBOOK) + "&queryType=2";
        BaseCloudTask Bcloud = new NoteBookListRequest(urll, Account
                .getInstance().getUserName(), Account.getInstance().getUserKey());
        Bcloud.setListener(listener);
        Bcloud.execute();
        return Bcloud;
    }

    public void restoreFromCloud(LayoutCore book, long bookId, NotesCallback listener)
    {
        // Restore runs only with auto-cloud on and a nonzero bookId; otherwise the listener is
        // never called.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud)
            return;
        if (bookId == 0)
            return;
        BaseCloudTask task = new BookRestoreTask(book, bookId, URL
                .appendURLParam(URL.URL_RESTORE), Account.getInstance()
                .getUserName(), Account.getInstance().getUserKey());
        task.setListener(listener);
        task.execute();
    }

    /**
     * Has the same auto-cloud check and effect as queueIdsIfEnabled, with the arguments in a
     * different order.
     */
    public void queueIdsUnconditional(int uploadType, String key, ArrayList<String> ids)
    {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud)
            return;
        addPendingIds(key, ids);
    }

    public synchronized void addPendingIds(String bookPath, ArrayList<String> chapterPaths)
    {
        // A blank book path or a null or empty id list leaves the map unchanged.
        if (StringUtils.isNullString(bookPath) || chapterPaths == null || chapterPaths.isEmpty())
            return;
        if (pendingIds == null)
            return;
        ArrayList<String> paths = pendingIds.get(bookPath);
        if (paths == null)
            paths = new ArrayList<String>();
        paths.addAll(chapterPaths);
        pendingIds.put(bookPath, paths);
    }

    // 获取待同步的Id列表
    public synchronized ArrayList<String> getPendingIds(String bookPath)
    {
        if (StringUtils.isNullString(bookPath))
            return null;
        // Returns the stored list itself, not a copy, or null when the path has nothing pending.
        return pendingIds.get(bookPath);
    }

    public BaseCloudTask deleteBooks(int type, String bookIDS, ArrayList<String> uniqueChecks,
            NotesCallback listener)
    {
        // Uses the single-book constructor with the delete URL as its final argument, so bookIDS
        // is sent as one id and uniqueChecks go into that one item.
        BaseCloudTask task = new CloudDeleteRequest(type, bookIDS, uniqueChecks, Account
                .getInstance().getUserName(), Account.getInstance().getUserKey(),
                URL.appendURLParam(URL.URL_CLOUD_DEL));
        task.setListener(listener);
        task.execute();
        return task;
    }

    public void backupNote(NoteBook item, LocalIdeaBean idea, String unique)
    {
        // The task is started but not returned, and no listener is attached.
        new BackupNoteRequest(item, idea, URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(), Account.getInstance().getUserKey(), unique)
                        .execute();
    }

}
