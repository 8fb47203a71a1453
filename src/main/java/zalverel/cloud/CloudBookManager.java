/*
 * Gives the rest of the app access to the cloud-book database held by CloudBookDao: loading,
 * searching, paging, counting, saving and marking cloud books. reload prepares the database. If
 * cloud.db lacks its table, reload backs the file up to external storage and restores it from
 * there, then purges old hidden rows and switches the search template to newest-first order.
 * Several queries exclude rows with status 1, and getNotInBookshelf combines this data with the
 * local booklist table. release closes the database and drops the singleton, so the next
 * getInstance builds a new manager.
 */
package zalverel.cloud;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.cloud.dao.CloudBookDao;
import app.file.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 知书云Manager对象
 */
public class CloudBookManager {

    public static CloudBookManager instance;


    /**
     * 单例获取
     *
     * @return CloudBookManager 单例对象
     */
    public static CloudBookManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (CloudBookManager.class) {
                if (instance == null) {
                    instance = new CloudBookManager();
                }
            }
        }
        return instance;
    }

    /**
     * This is a String.format template with five %s slots, where %% produces a literal %, so each
     * slot becomes a LIKE substring match. Example: key ab gives author like '%ab%', and the fifth
     * slot gets only a, so a full-pinyin match also needs the short pinyin to contain the first
     * character.
     */
    public String searchQuery = "select * from "
            + CloudBookDao.getTableName()
            + " where status <> 1 and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%'))";

    /**
     * 把数据库文件备份到外部目录，然后删除cloud.db
     */
    private void backupDatabase(File file) {
        // The backup goes under the backup directory, at the path CloudBookDao derives from its
        // current user-id suffix.
        File newFile = new File(PATH.getBackupDir()
                + CloudBookDao.dbPathFor(CloudBookDao.obtain().getUserIdSuffix()));
        // The database is closed before it is copied and deleted, so the file is not in use.
        CloudBookDao.obtain().close();
        FileUtils utils = new FileUtils();
        utils.copyTree(file, newFile);
        //删除DB文件夹下的cloud.db文件
        APP.getAppContext().deleteDatabase("cloud.db");
    }

    /**
     * 从外部备份目录恢复数据库（恢复后若表仍不存在，则删除cloud.db和备份文件）
     */
    private void restoreFromBackup(File file) {
        File newFile = new File(PATH.getBackupDir()
                + CloudBookDao.dbPathFor(Account.getInstance().getUserName()));
        // Without a backup on disk nothing happens, and cloud.db stays absent or as it was.
        if (newFile.exists()) {
            FileUtils utils = new FileUtils();
            boolean success = utils.copyTree(newFile, file);
            if (success) {
                boolean b = CloudBookDao.obtain().tableExists(CloudBookDao.getTableName());
                // A restored file that still lacks the table is of no use, so both it and the
                // backup are deleted, and a later reload finds no backup.
                if (!b) {
                    CloudBookDao.obtain().close();
                    APP.getAppContext().deleteDatabase("cloud.db");
                    newFile.delete();
                }
            }
        }
    }

    /**
     * 关闭数据库并释放单例
     */
    public void release() {
        CloudBookDao.obtain().close();
        instance = null;
    }


    /**
     * 加载所有书籍
     */
    public List<CloudBook> loadAllBooks() {
        List<CloudBook> results = null;
        Cursor cursor = CloudBookDao.obtain().queryAllBooks();
        // Returns null rather than an empty list when there are no rows.
        if (cursor != null && cursor.getCount() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
            Date date = new Date();
            results = new ArrayList<CloudBook>(cursor.getCount());
            while (cursor.moveToNext()) {
                CloudBook book = CloudBookDao.cursorToBook(cursor);
                date.setTime(book.mUpdateTime);
                results.add(book);
            }
        }
        Util.close(cursor);
        return results;
    }

    /**
     * 搜索
     *
     * @param key 搜索的关键字
     * @return 搜索的书籍
     */
    public List<CloudBook> searchBooks(String key) {
        // A null or empty key returns null without running a query.
        if (key == null || "".equals(key)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // 转义单引号，避免拼接的SQL出错
            String escapedKey = key.replace("'", "''");
            String format = String.format(searchQuery, escapedKey, escapedKey, escapedKey, escapedKey,
                    String.valueOf(key.charAt(0)).replace("'", "''"));
            cursor = CloudBookDao.obtain().execRawQuery(format);
            List<CloudBook> books = CloudBookDao.cursorToBookList(cursor);
            // No matches and any query error both return null.
            if (books != null && books.size() > 0) {
                return books;
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    /**
     * 获取书籍列表
     *
     * @return 书籍列表
     */
    public List<CloudBook> getBookList() {
        return CloudBookDao.obtain().queryBooksByPinyin();
    }

    /**
     * 加载某种类型资产的数据信息数组
     */
    public List<CloudBook> loadBooksByState(boolean type) {
        Cursor cursor = CloudBookDao.obtain().queryBooksByAsset(type);
        List<CloudBook> books = null;
        // A null cursor counts as zero rows and gives null.
        int count = cursor != null ? cursor.getCount() : 0;
        if (count > 0) {
            books = new ArrayList<CloudBook>(cursor.getCount());
            for (int i = 0; i < count; i++) {
                // Rows are read by absolute position instead of with moveToNext.
                cursor.moveToPosition(i);
                CloudBook book = CloudBookDao.cursorToBook(cursor);
                books.add(book);
            }
        }
        Util.close(cursor);
        return books;
    }

    /**
     * 保存书籍信息
     */
    public void saveBooks(List<CloudBook> books) {
        CloudBookDao.obtain().saveBooks(books);
    }

    /**
     * 检查云书籍数据库，必要时备份并从备份恢复，然后更新搜索语句
     */
    public void reload() {
        File file = new File(PATH.getDataBaseDir() + "cloud.db");
        if (file.exists()) {//判断是否已经存在相关数据,如果不存在就考虑从备份的数据信息
            boolean tableExists = CloudBookDao.obtain().tableExists(CloudBookDao.getTableName());
            if (!tableExists) {
                backupDatabase(file);
                restoreFromBackup(file);
            }
        } else {
            restoreFromBackup(file);
        }
        // Runs on every reload, whichever branch was taken above.
        CloudBookDao.obtain().deleteOldHidden();
        // Same as the field's starting value plus order by updatetime desc, so searches after
        // reload list the newest books first.
        searchQuery = "select * from "
                + CloudBookDao.getTableName()
                + " where status <> 1 and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%')) order by updatetime desc";
    }

    /**
     * 删除书籍
     *
     * @param ids 书籍id字符串
     * @return 删除结果
     */
    public boolean isBookExist(String ids) {
        // Marks the books with the given ids as deleted through the DAO and returns the DAO's
        // result.
        return CloudBookDao.obtain().markBooksDeleted(ids);
    }


    /**
     * 获取不在书架上的知书云书籍
     */
    public List<CloudBook> getNotInBookshelf() {
        Cursor cursor = null;
        List<CloudBook> books = null;
        try {
            // Starts from every cloud book and removes those whose id appears in the local
            // booklist table.
            books = CloudBookManager.getInstance().loadAllBooks();
            cursor = DBAdapter.getInstance().execRawQuery("select bookid from booklist");
            // If the shelf is empty, the full list is returned; on an exception, books is returned
            // as it stood at that point.
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<CloudBook> resultList = new ArrayList<CloudBook>();
                while (cursor.moveToNext()) {
                    // Each shelf id is wrapped in a bare CloudBook so removeAll can match it;
                    // removeAll compares with CloudBook.equals, so the result depends on that
                    // method.
                    CloudBook book = new CloudBook();
                    int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                    book.mBookId = bookId;
                    resultList.add(book);
                }
                if (books != null) {
                    books.removeAll(resultList);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return books;
    }

    /**
     * 获取所有书籍的游标
     */
    public Cursor getAllBooksCursor() {
        // The caller gets an open cursor and must close it.
        return CloudBookDao.obtain().queryAllBooks();
    }

    /**
     * 分页获取书籍信息
     *
     * @param page 页数
     * @param pageSize 每页的数量
     */
    public List<CloudBook> getBooksPage(int page, int pageSize) {
        return CloudBookDao.obtain().queryBooksPage(page, pageSize);
    }

    /**
     * 获取状态不为1的书籍数量
     */
    public int countBooks() {
        Cursor cursor = null;
        try {
            // Uses the same status filter as the search query; 0 is returned on failure or when no
            // row comes back.
            String query = "select count(*) from " + CloudBookDao.getTableName() + " where status <> 1";
            cursor = CloudBookDao.obtain().execRawQuery(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return 0;
    }
}
