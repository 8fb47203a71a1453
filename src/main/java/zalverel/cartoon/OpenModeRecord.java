/*
 * Record of one book's cartoon open settings, exchanged with OpenModeDao.
 */
package zalverel.cartoon;

/**
 * 漫画阅读模式数据库记录
 *
 */
public class OpenModeRecord {
    public String bookId;
    public int chapterId;
    public int openType;

    public int mode;

    public int flag;
}
