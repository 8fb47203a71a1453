/*
 * Tracks per-book auto-order flags in the book database and the download sessions tied to
 * ordering, keyed by task id. Static helpers query and update the autoorder column of booklist.
 * The singleton keeps two maps, sessions and listeners, both keyed by task id, plus currentPath
 * naming the active session, which every getCurrent* and set* method works on. startSession stores
 * a ChapterDownloader and, for channels other than 3 and 7, makes it current. A choice recorded by
 * setPendingAutoOrder reaches the database through flushPendingBookId, which saveIfDirty calls
 * once markDirty has flagged a current session.
 */
package app.payment2;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtils;
import zalverel.cartoon.BookPayInfo;
import app.velvalor.ChapterDownloadManager;
import app.velvalor.DownloadRestoreManager;
import app.velvalor.PackageDownloadManager;
import app.magazine.ImageStateRegistry;
import app.quavinix.CartoonHeadManager;
import zalverel.history.HistoryManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 章节自动订阅管理器（单例）
 */
public class AutoOrderManager {
    public static AutoOrderManager instance;
    public HashMap<String, BookPayInfo> listeners;
    /**
     * Keyed by task id; currentPath selects the entry that getCurrentSession returns.
     */
    public HashMap<String, ChapterDownloader> sessions;
    /**
     * Task id of the active session; set only by startSession, and reset to empty rather than null
     * by clearCurrentState.
     */
    public String currentPath;
    public String payKey;
    public String payAccount;
    /**
     * Book whose auto-order choice still has to be written; 0 means none, which both
     * flushPendingBookId and hasPendingAutoOrder test.
     */
    public int pendingBookId;
    public boolean autoOrder;
    /**
     * Set by markDirty only while a current session exists; cleared by saveIfDirty and
     * clearCurrentState.
     */
    public boolean dirty;
    public boolean checkedFlag;
    public int status;

    /**
     * 单例获取
     */
    public static AutoOrderManager getInstance() {
        if (instance == null) {
            synchronized (AutoOrderManager.class) {
                // Checked again inside the lock so two threads that both passed the first check
                // create only one instance.
                if (instance == null) {
                    instance = new AutoOrderManager();
                }
            }
        }
        return instance;
    }

    /**
     * 构造 — 初始化内部 map
     */
    public AutoOrderManager() {
        initMaps();
    }

    /**
     * Each map is created only when it is null, so a repeat call keeps existing entries;
     * currentPath is reset only together with a new sessions map.
     */
    public void initMaps() {
        if (listeners == null) {
            listeners = new HashMap<String, BookPayInfo>();
        }
        if (sessions == null) {
            sessions = new HashMap<String, ChapterDownloader>();
            currentPath = "";
        }
    }

    /**
     * 获取所有自动订阅的书列表
     */
    public static JSONArray getAutoOrderBooks() {
        JSONArray books = new JSONArray();
        Cursor c = null;
        try {
            // Only rows with autoorder set to 1, most recently read first; any exception,
            // including a null cursor, ends the loop and the rows read so far are returned.
            c = DBAdapter.getInstance().queryBooks("autoorder == 1", "readlasttime desc", null);
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("bookid"));
                String name = c.getString(c.getColumnIndex("name"));
                int type = c.getInt(c.getColumnIndex("type"));
                // 对听书(26)和大咖开讲(27)添加特定后缀
                if (type == 26 && !StringUtils.isBlank(name)) {
                    if (!name.startsWith("《")) {
                        name = "《" + name + "》";
                    }
                    name += "  (听书)";
                } else if (type == 27 && !StringUtils.isBlank(name)) {
                    if (!name.startsWith("《")) {
                        name = "《" + name + "》";
                    }
                    name += "  (大咖开讲)";
                }
                JSONObject item = new JSONObject();
                item.put("BookId", id);
                item.put("BookName", name);
                books.put(item);
            }
        } catch (Exception e) {
            // 异常被忽略，返回已读取的部分
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return books;
    }

    /**
     * 设置书的自动订阅状态
     * @param bookId 书ID
     * @param autoOrder 是否自动订阅
     */
    public static void setAutoOrder(int bookId, boolean autoOrder) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book == null) {
            LOG.E("ireader2", "updateAutoOrder null");
            return;
        }
        int value = autoOrder ? 1 : 0;
        // The database is written only when the stored flag differs, so repeating the same value
        // costs just the lookup.
        if (book.mAutoOrder != value) {
            book.mAutoOrder = value;
            DBAdapter.getInstance().updateBook(book);
        }
    }

    /**
     * 分页获取自动订阅书的 ID，以 | 分隔
     */
    public static String getAutoOrderBookIds(int pageSize, int page) {
        StringBuilder result = new StringBuilder("");
        Cursor c = DBAdapter.getInstance().queryBooks("autoorder == 1", "readlasttime desc", null);
        // Pages are 1-based: pageSize 10 and page 3 give offset 20 and limit 30, so rows 20 to 29
        // are joined; page 0 or below clamps the offset to 0.
        int offset = (page - 1) * pageSize;
        if (offset < 0) {
            offset = 0;
        }
        int limit = pageSize + offset;
        int seq = 0;
        // seq counts rows read; the first offset rows are skipped, and a | goes before every id
        // except the first one appended, e.g. 5|9|12.
        while (c.moveToNext() && seq < limit) {
            if (seq < offset) {
                seq++;
                continue;
            }
            int bookId = c.getInt(c.getColumnIndex("bookid"));
            if (seq > offset) {
                result.append("|");
            }
            result.append("" + bookId);
            seq++;
        }
        c.close();
        return result.toString();
    }

    /**
     * 判断某本书是否启用了自动订阅
     * @param bookId 书ID
     * @param format 格式
     */
    public static boolean isAutoOrderForBook(int bookId, int format) {
        // Unlike isAutoOrderForBookId this lookup also uses the format; a missing book counts as
        // not auto-ordered.
        BookItem book = DBAdapter.getInstance().queryBookID(bookId, format);
        return book != null && book.mAutoOrder == 1;
    }

    /**
     * 重置所有书的自动订阅标记
     */
    public static void resetAutoOrder() {
        // Clears the flag on every row in one statement.
        DBAdapter.getInstance().execSQL("update booklist set autoorder = 0");
    }

    /**
     * 判断某本书是否启用了自动订阅
     */
    public static boolean isAutoOrderForBookId(int bookId) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        return book != null && book.mAutoOrder == 1;
    }

    // ============================================================
    // 会话管理
    // ============================================================

    /**
     * 开始下载会话
     */
    public void startSession(String downloadUrl, String taskId, int channel) {
        ChapterDownloader session = new ChapterDownloader();
        // A session already stored under the same task id is replaced in the map without being
        // completed or cancelled.
        sessions.put(taskId, session);
        session.startDownload(downloadUrl, taskId, channel);
        // Sessions on channels 3 and 7 run in the map without becoming current, so getCurrent*
        // calls keep pointing at the previous session.
        if (channel != 3 && channel != 7) {
            currentPath = taskId;
        }
    }
    /**
     * 完成当前会话（更新自动订阅状态 + 清理）
     */
    public void saveIfDirty() {
        // Guards the finish sequence: the current session is completed and removed first, then any
        // pending auto-order choice is written.
        if (!dirty) {
            return;
        }
        dirty = false;
        finishCurrentSession();
        flushPendingBookId();
    }

    public void stopSession(String taskId) {
        ChapterDownloader session = sessions.get(taskId);
        if (session == null) {
            return;
        }
        // Completes and removes the named session but leaves currentPath, even when it names this
        // task.
        session.complete();
        removeSession(taskId);
    }

    public void clearPendingBookId() {
        pendingBookId = 0;
    }

    public void finishCurrentSession() {
        ChapterDownloader session = getCurrentSession();
        // No current session means nothing happens; otherwise the session is completed, its file
        // id cleared, and both map entries removed.
        if (session != null) {
            session.complete();
            session.clearFileId();
            clearCurrentState();
        }
    }
    public boolean isCurrentRunning() {
        if (currentPath == null) {
            return false;
        }
        Download download;
        // The current channel type chooses the manager: 1 uses DownloadRestoreManager, 6
        // PackageDownloadManager, any other value, including 0 for no session,
        // ChapterDownloadManager.
        if (getCurrentChannelType() == 1) {
            download = DownloadRestoreManager.getInstance().getTask(currentPath);
        } else if (getCurrentChannelType() == 6) {
            download = PackageDownloadManager.getInstance().getTask(currentPath);
        } else {
            download = ChapterDownloadManager.getInstance().getTask(currentPath);
        }
        return download != null ? download.isRunning() : false;
    }
    public boolean isDirty() {
        return dirty;
    }

    /**
     * 标记当前会话需要保存
     */
    public void markDirty() {
        // Without a current session saveIfDirty would have nothing to finish, so the flag stays
        // unset.
        if (getCurrentSession() == null) {
            return;
        }

        dirty = true;
    }
    public void removeSession(String taskId) {
        // Leaves currentPath as is; if it named this task, getCurrentSession then returns null.
        sessions.remove(taskId);
        listeners.remove(taskId);
    }

    public int getPendingBookId() {
        return pendingBookId;
    }

    /**
     * True when an auto-order choice was made for the book (setPendingAutoOrder) this session.
     */
    public boolean hasAutoOrder(int bookId) {
        // Reads the per-book registry entry written by setPendingAutoOrder; flushPendingBookId
        // does not touch the registry.
        return ImageStateRegistry.getInstance().hasFlag(bookId);
    }

    /**
     * The auto-order choice made for the book this session; false without one.
     */
    public boolean isAutoOrder(int bookId) {
        return ImageStateRegistry.getInstance().hasFlag(bookId) && ImageStateRegistry.getInstance().getFlag(bookId);
    }
    public void notifySessionChanged() {
        // An empty currentPath, as left by clearCurrentState, skips the cancel.
        if (currentPath != null && currentPath.length() > 0) {
            CartoonHeadManager.getInstance().cancelTask(currentPath);
        }
    }

    public boolean hasPendingAutoOrder() {
        // True only when a book is waiting and the choice is to enable; a pending disable returns
        // false.
        return pendingBookId != 0 && autoOrder;
    }

    public boolean hasPayQuery() {
        ChapterDownloader session = getCurrentSession();
        return session != null && session.hasFileId();
    }

    public void cancelSession(String taskId) {
        // Acts on the current session, not on the one named by taskId; taskId is handed over as
        // the session's new download url.
        ChapterDownloader session = getCurrentSession();
        if (session != null) {
            session.setDownloadUrl(taskId);
        }
    }

    public void clearPayKeys() {
        payKey = "";
        payAccount = "";
    }


    public void registerListener(String taskId, BookPayInfo listener) {
        if (listeners == null) {
            listeners = new HashMap<String, BookPayInfo>();
        }
        listeners.put(taskId, listener);
    }

    public String getCurrentOrderId() {
        ChapterDownloader session = getCurrentSession();
        return session != null ? session.getExtraInfo() : null;
    }

    public String getCurrentCpId() {
        ChapterDownloader session = getCurrentSession();
        return session != null ? session.getLocalPath() : null;
    }

    public int getCurrentChannelType() {
        ChapterDownloader session = getCurrentSession();
        return session != null ? session.getTaskType() : 0;
    }

    public boolean isAutoOrder() {
        return autoOrder;
    }

    /**
     * 将参数注入当前会话对象
     */
    public void putSessionParams(HashMap<String, Object> params) {
        ChapterDownloader session = getCurrentSession();
        if (session == null) {
            return;
        }
        session.putParams(params);
    }

    /**
     * 设置支付密钥
     */
    public void setPayKeys(String key, String account) {
        payKey = key;
        payAccount = account;
    }

    /**
     * 设置当前任务信息（orderId / cpId / channelType ）
     */
    public void setCurrentTaskInfo(int channelType, String orderId, String cpId) {
        ChapterDownloader session = getCurrentSession();
        if (session == null) {
            return;
        }

        session.setTaskInfo(channelType, orderId, cpId);
    }

    public ChapterDownloader getCurrentSession() {
        // Null when the map is null or nothing is stored under currentPath.
        return sessions != null ? sessions.get(currentPath) : null;
    }

    /**
     * 将待保存的自动订阅状态写入数据库
     */
    public void flushPendingBookId() {
        // After writing, pendingBookId returns to 0 so a second call does nothing, while autoOrder
        // keeps its value.
        if (pendingBookId == 0) {
            return;
        }
        setAutoOrder(pendingBookId, autoOrder);
        pendingBookId = 0;
    }

    /**
     * 构建支付查询字符串
     */
    public String buildPayQuery() {
        StringBuilder sb = new StringBuilder();
        // Example: key a and account b give &pk=a&pca=b; empty or null parts are skipped. The keys
        // are cleared afterwards, so a second call returns an empty string until setPayKeys runs
        // again.
        if (!TextUtils.isEmpty(payKey)) {
            sb.append("&pk=").append(payKey);
        }
        if (!TextUtils.isEmpty(payAccount)) {
            sb.append("&pca=").append(payAccount);
        }
        clearPayKeys();
        return sb.toString();
    }

    public void clearCurrentState() {
        // Removes the current entries from both maps; currentPath becomes empty, not null, so the
        // null checks in isCurrentRunning and cancelCurrentDownload still pass.
        sessions.remove(currentPath);
        listeners.remove(currentPath);
        currentPath = "";
        dirty = false;

    }

    public void setPendingAutoOrder(int bookId, boolean autoOrder) {
        pendingBookId = bookId;
        // Qualified to reach the field past the parameter of the same name.
        AutoOrderManager.this.autoOrder = autoOrder;
        // Also kept per book in the registry so hasAutoOrder and isAutoOrder answer for any book,
        // not only the pending one.
        ImageStateRegistry.getInstance().putFlag(bookId, autoOrder);
    }

    public void clearCurrent() {
        ChapterDownloader session = getCurrentSession();
        if (session != null) {
            // The session is cancelled before its map entries are dropped.
            session.cancel();
        }
        clearCurrentState();
    }

    public void openBookFromChapterPath() {
        // Only a path recognised as a chapter path yields a book id, and ids of 0 or below are not
        // added to history.
        if (PATH.isChapPathName(currentPath)) {
            int bookId = PATH.getBookIDByChapPathName(currentPath);
            if (bookId > 0) {
                HistoryManager.getInstance().addToHistory(bookId);
            }
        }
    }

    public BookPayInfo getListener() {
        return listeners != null ? listeners.get(currentPath) : null;
    }

    /**
     * 取消当前正在运行的下载任务
     */
    public void cancelCurrentDownload() {
        if (currentPath == null) {
            return;
        }
        // Same channel-type rule as isCurrentRunning; the session is then cancelled and dropped
        // through clearCurrent.
        if (getCurrentChannelType() == 1) {
            DownloadRestoreManager.getInstance().cancelTask(currentPath);
        } else if (getCurrentChannelType() == 6) {
            PackageDownloadManager.getInstance().cancelTask(currentPath);
        } else {
            ChapterDownloadManager.getInstance().cancelTask(currentPath);
        }
        clearCurrent();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void endSession(String taskId) {
        ChapterDownloader session = sessions.get(taskId);
        // Unlike stopSession this cancels rather than completes, and it clears the current state
        // as well when the task is the current one.
        if (session != null) {
            session.cancel();
        }
        sessions.remove(taskId);
        listeners.remove(taskId);
        if (taskId != null && taskId.equals(currentPath)) {
            clearCurrentState();
        }
    }

}
