/*
 * Singleton front for cartoon open-mode records: each method hands its arguments straight to
 * DBAdapter, and the instance makes sure the openmode table exists when it is first created.
 */
package zalverel.cartoon;

import com.torbedor.iReader.DB.DBAdapter;

/**
 * 漫画阅读模式数据库数据操作类
 *
 */
public class OpenModeDao {
    public static OpenModeDao instance;

    public static OpenModeDao getInstance() {
        // The first call builds the instance and creates the openmode table if DBAdapter reports
        // it absent; later calls return the same object.
        if (instance == null) {
            synchronized (OpenModeDao.class) {
                instance = new OpenModeDao();
                instance.createTableIfNeeded();
            }
        }
        return instance;
    }

    public OpenModeRecord queryOpenType(String bookId, boolean isVerticalBook) {
        return DBAdapter.getInstance().queryCartoonOpenType(bookId, isVerticalBook);
    }

    public void deleteOpenType(String bookId) {
        DBAdapter.getInstance().deleteOpenType(bookId);
    }

    public void clearAll() {
        DBAdapter.getInstance().clearOpenModeAC();
    }

    public void createTableIfNeeded() {
        if (!DBAdapter.getInstance().isTBExist("openmode")) {
            DBAdapter.getInstance().createOpenModeTB();
        }
    }

    public void insertOpenMode(OpenModeRecord record) {
        DBAdapter.getInstance().insertOpenModeAC(record);
    }
}
