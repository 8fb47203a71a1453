/*
 * Static helpers for serialized epub books covering the database record, the bookshelf entry,
 * files on disk and opening the reader. After a download, extractEpub unpacks the zip into the
 * per-book directory. saveDownloadedBook then swaps an older trial or related record for the new
 * one, through addSerializedBook or a direct insert. syncDownloadItem then replaces the matching
 * shelf entry. The file checks and chapter-pack task keys tell callers whether a download is
 * needed or already queued. tryOpenLocalBook decides whether a local copy can be opened and hands
 * off to openBookInReader, which posts an open-book message to the app.
 */
package zalverel.epub;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.TwsInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.serializedepub.DownloadManager;
import zalverel.bookshelf.ShelfManager;
import app.velvalor.DownloadRestoreManager;
import zalverel.util.StringTool;
import app.reader.model.BookHolder;
import app.chm.reader.BaseBookReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SerializedEpubHelper {

    /**
     * Throws on construction, so the class is used only through its static members.
     */
    public SerializedEpubHelper() {
        throw new AssertionError();
    }

    public static final String TAG = "SERIALIZEDEPUB";

    /**
     * 新增一个连载书籍到书架
     *
     * @param bookCatalog 书籍目录结构
     * @param bookItem 需在书架中替换的旧bookItem
     * @param bookName 书籍文件路径
     * @param bookId 书籍id
     * @param chapterId 章节号，从1开始计数
     */
    public static boolean addSerializedBook(BookCatalog bookCatalog, BookItem bookItem, String bookName, int bookId, int chapterId) {
        // Builds a type-24 record, inserts it, and swaps it for the given old item on the shelf.
        // Any throwable is reported and turned into false, so callers see only success or failure.
        try {
            BookItem mBookItem = new BookItem();
            mBookItem.mFile = bookName;
            mBookItem.mName = FILE.getNameNoPostfix(bookName);
            mBookItem.mName = PATH.getBookNameNoQuotation(mBookItem.mName);
            String coverPath = PATH.getCoverPathName(bookName);
            mBookItem.mCoverPath = coverPath;
            mBookItem.mBookID = bookId;
            StringBuffer p3Builder = new StringBuffer();
            p3Builder.append("&p3=" + Device.APP_UPDATE_VERSION);
            p3Builder.append("&user_id=" + Account.getInstance().getUserName());
            // The URL is the download header plus the id and two query pieces. For bookId 123 it
            // is the header, then "123&p3=<version>&user_id=<user>", before appendURLParam adds
            // its parameters.
            mBookItem.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bookId + p3Builder.toString());
            // 添加至书架的时间
            mBookItem.mReadTime = System.currentTimeMillis();
            mBookItem.mType = 24;
            mBookItem.mDownStatus = 0;
            mBookItem.mDownTotalSize = 0;
            // 设置阅读位置，开通章节-1
            int contentIndex = chapterId - 1;
            // Chapter ids count from 1. Chapter 5 gives content index 4, and chapter 1, 0 or a
            // negative id all clamp to index 0.
            if (contentIndex <= 0){
                contentIndex = 0;
            }
            mBookItem.mReadPosition = core.createPosition(contentIndex, 0, false);
            // 数据库表结构添加目录相关信息
            mBookItem.mResourceId = bookCatalog != null ? bookCatalog.catalogResInfo.resourceId : 0;
            mBookItem.mResourceName = bookCatalog != null ? bookCatalog.catalogResInfo.resourceName : "";
            mBookItem.mResourceType = bookCatalog != null ? bookCatalog.catalogResInfo.resourceType : 0;
            mBookItem.mResourceVersion = bookCatalog != null ? bookCatalog.catalogResInfo.resourceVersion : 0;
            // An insert result of -1 is treated as failure below. The old shelf entry is then
            // removed without adding a replacement.
            mBookItem.mID = DBAdapter.getInstance().insertBook(mBookItem);
            if (bookItem != null) {
                // 旧item 在书架集合中替换为新item
                SerializedEpubHelper.syncDownloadItem(bookItem.mID,mBookItem.mID == -1 ? null :mBookItem);
            }
            return true;
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
            return false;
        }
    }

    /**
     * Task keys follow ChapPackDownloadTask_<contentId>_<n> for n from 1 to 5. For example,
     * contentId "42" with n 1 gives "ChapPackDownloadTask_42_1".
     */
    public static String getChapPackTaskKey1(String contentId) {
        return "ChapPackDownloadTask_" + contentId + "_1";
    }

    public static String getChapPackTaskKey2(String contentId) {
        return "ChapPackDownloadTask_" + contentId + "_2";
    }

    public static String getChapPackTaskKey3(String contentId) {
        return "ChapPackDownloadTask_" + contentId + "_3";
    }

    public static String getChapPackTaskKey4(String contentId) {
        return "ChapPackDownloadTask_" + contentId + "_4";
    }

    public static String getChapPackTaskKey5(String contentId) {
        return "ChapPackDownloadTask_" + contentId + "_5";
    }

    /**
     * 是否存在该书籍的章节包下载任务
     */
    public static boolean hasChapPackTask(int bookId) {
        // Checks the five keys in the order 5, 1, 4, 2, 3 and returns at the first one registered.
        // The order changes only how many lookups run, not the answer.
        String contentId = "" + bookId;
        String key5 = getChapPackTaskKey5(contentId);
        if (DownloadManager.getInstance().hasTask(key5)) {
            return true;
        }
        String key1 = getChapPackTaskKey1(contentId);
        if (DownloadManager.getInstance().hasTask(key1)) {
            return true;
        }
        String key4 = getChapPackTaskKey4(contentId);
        if (DownloadManager.getInstance().hasTask(key4)) {
            return true;
        }
        String key2 = getChapPackTaskKey2(contentId);
        if (DownloadManager.getInstance().hasTask(key2)) {
            return true;
        }
        String key3 = getChapPackTaskKey3(contentId);
        return DownloadManager.getInstance().hasTask(key3);
    }

    public static boolean isSerializedBookExist(String realBookName, int bookId) {
        // The name is first normalized by PATH, then looked up directly inside the per-book
        // serialized directory.
        String name = PATH.getRealSerializedepubBookName(realBookName);
        String serPath = PATH.getSerializedEpubBookDir(bookId) + name;
        return FILE.isExist(serPath);
    }

    /**
     * 校验书籍是否需要下载
     * @param realBookName 书名
     * @param bookId 书籍id
     */
    public static boolean needsDownload(String realBookName, int bookId) {
        // A blank name or a non-positive id is answered with "no download needed" rather than an
        // error.
        if (StringTool.isNullString(realBookName) || bookId <= 0) {
            return false;
        }
        // Any one of resource files, a chapter list or the book file counts as already present, so
        // the download is skipped.
        if (hasResFiles(bookId) || hasChapList(bookId) || isSerializedBookExist(realBookName, bookId)) {
            return false;
        }
        return true;
    }

    public static boolean hasResFiles(int bookId) {
        String path = PATH.getSerializedEpubBookResDir(bookId);
        File resFile = new File(path);
        if (FILE.isDirExist(path)) {
            // list() returns null on an I/O error, and that case counts as empty like a directory
            // with no entries.
            String[] fileLists = resFile.list();
            if (fileLists != null && fileLists.length > 0) {//如果目录下有文件
                return true;
            }
        }
        return false;
    }

    public static boolean hasZycpFiles(int bookId) {
        String path = PATH.getSerializedEpubBookDir(bookId);
        File resFile = new File(path);
        if (FILE.isDirExist(path)) {
            // Matches names ending in "zycp", with or without a preceding dot, directly in the
            // book directory only. Subdirectories are not searched.
            File[] files = resFile.listFiles(new FilenameFilter() {//取出*.zycp文件
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("zycp");
                }
            });
            if (files != null && files.length > 0) {//如果目录下有文件
                return true;
            }
        }
        return false;
    }

    public static boolean hasChapList(int bookId) {
        return FILE.isExist(PATH.getChapListPathName_New(bookId));
    }

    /**
     * 解压下载的zip，替换为新获得的zyepub
     *
     * @param idFileName     下载的zip文件路径
     * @param zyepubFilePath zyepub文件的保存路径
     */
    public static boolean extractEpub(int bookId, String idFileName, String zyepubFilePath) {
        // Unpacks the zip into the per-book directory and routes catalog and zyepub entries to
        // fixed targets. It returns false on any exception, and the zip is deleted either way.
        if (idFileName == null) {
            return false;
        }
        ZipFile zipFile = null;
        try {
            String serizedEpubDir = PATH.getSerializedEpubBookDir(bookId);
            File tar = new File(serizedEpubDir);
            // The target directory must exist before the canonical-path checks and file creation
            // below.
            if (!tar.exists()) {
                tar.mkdirs();
            }

            zipFile = new ZipFile(idFileName);
            Enumeration e = zipFile.entries();
            ZipEntry zipEntry = null;
            String fileName = null;
            while (e.hasMoreElements()) {
                zipEntry = (ZipEntry) e.nextElement();
                fileName = zipEntry.getName();
                // 跳过包含上级目录的条目
                if (fileName == null || !fileName.contains("../")) {
                    InputStream unZipInputStream = null;//解压后的输入流
                    FileOutputStream unzipOutputStream = null;
                    unZipInputStream = zipFile.getInputStream(zipEntry);
                    if (zipEntry.isDirectory()) {// 文件路径为文件夹
                        File unZipDirFile = new File(serizedEpubDir + fileName);
                        // The canonical check also drops entries that resolve outside the book
                        // directory by other means, such as absolute names.
                        if (!isInsideDir(serizedEpubDir, unZipDirFile)) {
                            unZipInputStream.close();
                            continue;
                        }
                        unZipDirFile.setReadable(true);
                        unZipDirFile.setWritable(true);
                        if (!unZipDirFile.exists()) {
                            unZipDirFile.mkdir();// 创建文件夹
                        }
                    } else {
                        String tmpFileName = "";
                        // Entries are routed by suffix alone. For example, "x/a.catalog" goes to
                        // the chapter-list path and "x/b.zyepub" goes to zyepubFilePath, whatever
                        // folder they sit in. Only other entries keep their relative path under
                        // the book directory.
                        if(fileName.endsWith(".catalog")){
                            tmpFileName =PATH.getChapListPathName_New(bookId);
                        }else if(fileName.endsWith(".zyepub")){
                            tmpFileName =zyepubFilePath;
                        }else{
                            tmpFileName =serizedEpubDir + fileName;
                            if (!isInsideDir(serizedEpubDir, new File(tmpFileName))) {
                                unZipInputStream.close();
                                continue;
                            }
                        }
                        File unzipFile = new File(tmpFileName);
                        // Files that already exist are left untouched, so extracting again never
                        // overwrites earlier content.
                        if (!unzipFile.exists()) {// 文件不存在
                            unzipFile.createNewFile();
                            unzipFile.setReadable(true);
                            unzipFile.setWritable(true);
                            byte[] buffer = new byte[1024 * 1024];
                            int len = 0;
                            unzipOutputStream = new FileOutputStream(unzipFile);
                            // Copies in 1 MiB chunks until read reports no more bytes.
                            while ((len = unZipInputStream.read(buffer)) > 0) {
                                unzipOutputStream.write(buffer, 0, len);
                            }
                            unZipInputStream.close();
                            unzipOutputStream.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is reported and false returned, and the finally block still closes the zip
            // and deletes it.
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
            return false;
        }
        finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
            // The downloaded zip is removed on success and on failure alike, so a failed
            // extraction cannot be retried from the same file.
            FILE.delete(idFileName);//删除下载的zip
        }
        return true;
    }

    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        // Canonical paths resolve ".." segments and links. The separator suffix stops a sibling
        // such as "/books/12x" from matching the base "/books/12".
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * 保存下载成功的书籍信息到DB
     *
     * @param bookCatalog 书籍文件夹结构
     * @param info 下载任务数据
     * @param bookItem 下载失败的bookItem
     */
    public static boolean saveDownloadedBook(BookCatalog bookCatalog, DownloadInfo info, BookItem bookItem) {

        if (info == null)
            return false;

        // Records a finished download in the database, replacing either an old trial epub or a
        // related book of type 9 or 10, and swaps the shelf entry. A missing info, or a book
        // already in the database, gives false with nothing changed.
        int bookId = info.bookId;
        int chapterId = info.chapterId;
        String realBookName = PATH.getRealSerializedepubBookName(info.bookName);
        String bookName = PATH.getSerializedEpubBookDir(bookId) + realBookName;
        // 查询是否已经存在
        BookItem queryBook = DBAdapter.getInstance().queryBook(bookName);
        //数据库有该书 返回
        if (queryBook != null) {
            return false;
        }

        // Derives the old trial path by swapping the extension for "epub". For example,
        // "Title.zyepub" becomes "Title.epub" under the general book directory.
        String oldEpubFormat = realBookName.replace(FILE.getExt(realBookName), "epub");
        String oldBookName = PATH.getBookDir() + oldEpubFormat;

        // 查询是否有老的试读书存在
        BookItem oldBookItem = DBAdapter.getInstance().queryBook(oldBookName, String.valueOf(bookId));

        if (oldBookItem != null) {
            int mType = oldBookItem.mType;
            // For a non-serialized record, the database's own file path is used when it differs
            // from the derived one.
            if(mType != 24) {
                if(!TextUtils.equals(oldBookName, oldBookItem.mFile))
                    oldBookName = oldBookItem.mFile;
            }
        }

        boolean added = false;
        if (FILE.isExist(oldBookName)) {

            // Only a type-5 record whose file reports itself as a trial is replaced. Its id is
            // kept before deletion so the shelf entry can be swapped.
            if (oldBookItem != null && oldBookItem.mType == 5) {
                // 校验是否为试读本
                Book_Property trialMD5 = LayoutCore.getFileBookProperty(oldBookName);
                if (trialMD5 != null && trialMD5.isZYEpubTrail()) {

                    long uniqueId = oldBookItem.mID;
                    BaseBookReader.deleteBook(oldBookItem);

                    // Without a caller item, a fresh record is built from the catalog. Otherwise
                    // the given item is re-inserted and gets a new id.
                    if(bookItem == null) {
                        added = addSerializedBook(bookCatalog, oldBookItem, bookName, bookId, chapterId);
                    } else {
                        bookItem.mID =  DBAdapter.getInstance().insertBook(bookItem);
                        syncDownloadItem(uniqueId,bookItem.mID == -1 ? null :bookItem);
                    }
                }
            }
        }

        int relBookId = bookCatalog != null ? bookCatalog.relBookId : 0;
        // When the catalog names a related book, the result comes from this branch and not from
        // added above.
        if (bookCatalog != null && relBookId > 0) {

            BookItem item = DBAdapter.getInstance().queryBookID(relBookId);

            if (item != null) {
                int type = item.mType;
                // Only a related record of type 9 or 10 is deleted. It is replaced only when
                // nothing was added in the trial step.
                if (type == 9 || type == 10) {
                    long uniqueId = item.mID;
                    BaseBookReader.deleteBook(item);
                    if (!added) {
                        if(bookItem != null) {
                            bookItem.mID =  DBAdapter.getInstance().insertBook(bookItem);
                            syncDownloadItem(uniqueId,bookItem.mID == -1 ? null :bookItem);
                            return true;
                        }
                        return addSerializedBook(bookCatalog, item, bookName, bookId, chapterId);
                    }
                }
            }
            return false;
        }
        return added;
    }

    /**
     * Removes every key that hasChapPackTask checks, so no chapter-pack task for the book is left
     * registered.
     */
    public static void removeAllChapPackTasks(int bookId) {
        String key1 = SerializedEpubHelper.getChapPackTaskKey1("" + bookId);
        DownloadManager.getInstance().removeTask(key1);
        String key4 = SerializedEpubHelper.getChapPackTaskKey4("" + bookId);
        DownloadManager.getInstance().removeTask(key4);

        String key2 = SerializedEpubHelper.getChapPackTaskKey2("" + bookId);
        DownloadManager.getInstance().removeTask(key2);
        String key3 = SerializedEpubHelper.getChapPackTaskKey3("" + bookId);
        DownloadManager.getInstance().removeTask(key3);
        String key5 = SerializedEpubHelper.getChapPackTaskKey5("" + bookId);
        DownloadManager.getInstance().removeTask(key5);
    }

    /**
     * 从指定章节启动正式阅读页面
     *
     * @param bookName 路径
     * @param number     0为开始阅读
     * @param onlineRead 是否是在线阅读
     */
    public static void openBookAtChapter(String bookName, int number, boolean onlineRead) {
        // Opens with book id 0 and marks the open as not coming from the shelf.
        openBookInReader(bookName, 0, number, onlineRead, false);
    }

    /**
     * 启动正式阅读页面
     *
     * @param bookName 路径
     * @param number     0为开始阅读
     * @param onlineRead 是否是在线阅读
     * @param startShelf   是否从书架启动
     */
    public static void openBookInReader(String bookName, int bookId, int number, boolean onlineRead, boolean startShelf) {
        openBookInReader(bookName, bookId, number, onlineRead, startShelf, null);
    }

    /**
     * 启动正式阅读页面
     *
     * @param bookName 路径
     * @param number     0为开始阅读
     * @param onlineRead 是否是在线阅读
     * @param startShelf   是否从书架启动
     */
    public static void openBookInReader(String bookName, int bookId, int number, boolean onlineRead, boolean startShelf, TwsInfo audioInfo) {
        // Stops quietly when the app refuses the path. Otherwise it marks the book as current
        // before posting the open message.
        if (!APP.canBookOpen(bookName)) {
            return;
        }
        APP.setCurrBook(bookName, 3);
        Message mes = new Message();
        mes.what = APP.MSG_OPEN_BOOK;
        Bundle bl = new Bundle();
        bl.putString("BookPathName", bookName);
        // The reader gets a zero-based chapter. Number 3 gives 2, and 0 or a negative number gives
        // 0.
        bl.putInt("ChapID", number > 0 ? number - 1 : 0);
        bl.putInt("BookId", bookId);
        bl.putBoolean("FromWeb", true);
        bl.putBoolean("OnlineRead", onlineRead);
        bl.putBoolean("startShelef", startShelf);
        // Audio extras are added only when entering that mode is requested. The two JSON extras
        // are added independently whenever they are present.
        if (audioInfo != null && audioInfo.enterTws) {
            bl.putBoolean(Activity_BookBrowser_TXT.EXTRA_ENTER_TWS, true);
            bl.putInt(Activity_BookBrowser_TXT.EXTRA_AUDIO_ID, audioInfo.audioId);
            bl.putInt(Activity_BookBrowser_TXT.EXTRA_CHAPTER_ID, audioInfo.chapterId);
            bl.putString(Activity_BookBrowser_TXT.EXTRA_RELATION_BOOK_ID, audioInfo.mRelationBookId);
            bl.putInt(Activity_BookBrowser_TXT.EXTRA_AUDIO_TYPE, audioInfo.mAudioType);
        }
        if (audioInfo != null && audioInfo.mExtJson != null){
            bl.putString(Activity_BookBrowser_TXT.EXTRA_EXT_JSON, audioInfo.mExtJson);
        }
        if (audioInfo != null && audioInfo.mExtJsonMore != null){
            bl.putString(Activity_BookBrowser_TXT.EXTRA_EXT_JSON_MORE, audioInfo.mExtJsonMore);
        }
        mes.setData(bl);
        APP.sendMessage(mes);
    }

    public static void syncDownloadItem(long bookItemId, BookItem addItem) {
        // Does nothing unless the old id is on the shelf. A null addItem removes the old entry
        // without adding a new one.
        if(ShelfManager.getInstance().containsBook(bookItemId)){
            ShelfManager.getInstance().loaded = true;
            ShelfManager.getInstance().removeBookById(bookItemId);
            if(addItem != null){
                //转换成新的bookItem
                BookHolder items = new BookHolder();
                items.uniqueId = addItem.mID;
                items.bookName = addItem.mName;
                items.bookType = addItem.mType;

                items.updateCover = addItem.mIsUserDefCover;
                items.coverPath = addItem.mCoverPath;
                items.bookPath = addItem.mFile;
                items.bookId = addItem.mBookID;
                // The new-chapter flag is set when the record's new-chapter count is above zero.
                items.newChapter = addItem.mNewChapCount > 0;
                items.author = addItem.mAuthor;

                items.readSummary = addItem.mReadSumary;
                items.readPosition = addItem.mReadPosition;
                items.readPercent= String.valueOf(addItem.mReadPercent);
                items.chapterTotal = addItem.mChapterCount;

                ShelfManager.getInstance().addBook(items);
            }
        }
    }

    /**
     * 打开一本本地书籍
     * @param actType 打开类型
     * @param chapterNumber 章节号，从1开始计数
     * @param bookName 书名（需带后缀)
     * @param startShelf 是否从书架启动
     * @return 是否成功打开本地书籍
     */
    public static boolean tryOpenLocalBook(int actType, int chapterNumber, String bookName, int bookId, boolean startShelf, TwsInfo tswInfo) {
        // Tries to open a downloaded non-trial epub in the reader, or to report a download state.
        // It returns true when the request was handled here.
        if (APP.getCurrActivity() == null || StringTool.isNullString(bookName)) {
            return false;
        }

        //如果已经在TXB阅读画面，禁止再次打开
        if(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
            return false;
        }

        if(APP.getCurrActivity() instanceof ActivityFee) {
            ActivityFee pActivity = (ActivityFee) APP.getCurrActivity();
            if (pActivity.getStartFrom() == 1) {
                return false;
            }
        }

        String epubName = bookName;
        //替换为epub后缀的书名
        epubName = epubName.replace(FILE.getExt(epubName), "epub");
        String bookPathName = PATH.getBookDir() + epubName;

        BookItem queryBook = DBAdapter.getInstance().queryBook(bookPathName, String.valueOf(bookId));
        String name = queryBook != null ? queryBook.mFile : null;

        // A non-serialized record uses its stored file path. A type-24 record, or no record at
        // all, falls back to the derived path.
        if (queryBook != null && queryBook.mType != 24) {
            if (!TextUtils.equals(bookPathName, queryBook.mFile))
                name = queryBook.mFile;
        } else {
            name = bookPathName;
        }

        // A path without a dot is refused before any file check.
        if (!name.contains(".")) {
            return false;
        }
        //书籍存在
        if (FILE.isExist(name)) {
            Book_Property fileBookProperty = LayoutCore.getFileBookProperty(name);
            // Trial files fall through to false, so they are never opened here.
            if (fileBookProperty != null && !fileBookProperty.isZYEpubTrail()) {
                // Act types 3 and -1 open the reader, after setting the fee dispatcher busy and
                // sending message 607.
                if (actType == 3 || actType == -1) {

                    OrderFeeDispatcher.getInstance().setBusy(true);
                    APP.sendEmptyMessage(607);

                    //续读，更新阅读位置
                    if (queryBook != null && actType == -1 && chapterNumber > 0) {

                        queryBook.mReadPosition= core.createPosition(chapterNumber - 1, 0, false);
                        DBAdapter.getInstance().updateBook(queryBook);
                    }

                    SerializedEpubHelper.openBookInReader(name, 0, chapterNumber, true, startShelf, tswInfo);

                    return true;
                }
                // Other act types succeed only when a record exists. Type 4 also hides the
                // progress dialog and shows the exit hint.
                if (queryBook != null) {
                    if (actType == 4) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.bookshelf_exit_tip));
                    }

                    return true;
                }
            }
        } else if (queryBook != null && queryBook.mType != 24) {

            int downStatus = queryBook.mDownStatus;
            // When the file is missing but a non-serialized record has a download status other
            // than 0 or 4, the user sees a notice and the restore task for that path is toggled.
            if (downStatus != 0 && downStatus != 4) {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.book_download_complete_tip));

                DownloadRestoreManager.getInstance().toggleTaskStatus(name);
                return true;
            }
        }

        return false;
    }

    public static void stopDownloadTasks(int bookId) {
        // Delegates to the chapter-pack download manager for every task of this book.
        DownloadManager.getInstance().stopTasks(bookId);
    }
}
