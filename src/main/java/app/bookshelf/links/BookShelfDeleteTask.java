/*
 * Deletes shelf books on a background thread, working through the map returned by
 * ShelfManager.copyBooks(). All per-book work runs inside one DBAdapter transaction while holding
 * the DBAdapter instance lock. Each book's downloads, caches and related records are cleaned up by
 * the branch its type selects, and deleteCache decides whether files on disk are removed too. The
 * handler gets message 201 before the loop, 204 after each fully processed book and 202 at the
 * very end. After the transaction, the collected ids feed an analytics event, the idea and
 * relation DAOs, and a server notification; startDeleting begins the run and cancel stops it
 * between books.
 */
package app.bookshelf.links;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.reader.model.BookHolder;
import app.chm.reader.BaseBookReader;
import app.listen.AudioPlayManager;
import app.idea.db.ServerIdeaDao;
import zalverel.idea.LocalIdeaDao;
import app.relation.RelationDao;
import app.voice.download.DownloadMigrator;
import app.util2.BitmapUtils;
import app.localstore.TmpBookPrefs;
import app.quavinix.CartoonDownloadManager;
import app.quavinix.PaintHeadCache;
import app.velvalor.DownloadRestoreManager;
import app.velvalor.PackageDownloadManager;
import zalverel.notebitmap.NotePageBitmapUtil;
import zalverel.bookshelf.ShelfManager;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.OpenModeDao;
import zalverel.drm.DrmPathHelper;
import zalverel.epub.SerializedEpubHelper;
import zalverel.chapter.vote.ChapVoteDao;
import zalverel.chapteradv.LannoRiaHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 删除书架书籍的任务
 */
public class BookShelfDeleteTask extends Thread {
    /**
     * Read once at the top of each loop pass, so a cancel lets the current book finish before
     * stopping.
     */
    public boolean cancelled = false;
    /**
     * When false, files on disk such as book files, covers, cartoon images and note folders are
     * kept. Records, tasks and shelf entries are still removed.
     */
    public boolean deleteCache = false;
    /**
     * Receives the progress messages 201, 204 and 202, and runs the posted playback stop.
     */
    public Handler mHandler;

    /**
     * The flag is stored as deleteCache for the whole run.
     */
    public BookShelfDeleteTask(Handler mHandler, boolean flag) {
        this.mHandler = mHandler;
        this.deleteCache = flag;
    }

    /**
     * 清除章节缓存
     *
     * @param bitId
     */
    private void clearChapterCache(long bitId) {
        // Only reached for books outside type 24 whose file is not the network marker and when
        // deleteCache is set.
        FILE.clearVelvaLor(bitId);
    }

    /**
     * Sends the comma-joined ids as the "bookId" form field with "set" fixed to "0". The listener
     * ignores the reply and an encoding failure is only printed, so the result never reaches the
     * caller.
     */
    private void postDeletedBookIds(StringBuffer strBuf) {
        if (strBuf == null) {
            return;
        }

        String postUrlStr = URL.URL_CHANGE_UPDATE_NOTIFY;

        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int mark, Object message, Object... args) {
                String.valueOf(message);
            }
        };

        Map<String, String> map = new ArrayMap<>();
        map.put("bookId", strBuf.toString());
        map.put("set", "0");

        try {
            String param = Util.getUrledParamStr(map);
            PluginRely.postUrlString(false, PluginRely.appendURLParam(postUrlStr), httpListener, null, param);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any earlier cancel before starting. Thread.start can only succeed once per instance,
     * so each task object runs a single time.
     */
    public void startDeleting() {
        cancelled = false;
        this.start();
    }

    /**
     * Books already handled before the break stay deleted, because setTransactionSuccessful still
     * runs after the loop exits.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();

        // 开始删除
        mHandler.sendEmptyMessage(201);

        // If the map is null or empty, the loop and both reports are skipped, but 201 and 202 are
        // still sent.
        ConcurrentHashMap<Long, BookHolder> map = ShelfManager.getInstance().copyBooks();
        if (map != null && map.size() > 0) {
            StringBuffer bidStrBuf = new StringBuffer();
            StringBuffer srcStrBuf = new StringBuffer();
            StringBuffer nameStrBuf = new StringBuffer();
            StringBuffer typeStrBuf = new StringBuffer();
            StringBuffer syncStrBuf = new StringBuffer();
            int count = 0;
            // The lock and transaction cover the whole loop. If an exception escapes it,
            // setTransactionSuccessful is skipped and the finally block still ends the
            // transaction.
            synchronized (DBAdapter.getInstance()) {
                DBAdapter.getInstance().beginTransaction();
                try {
                for (Map.Entry<Long, BookHolder> entry : map.entrySet()) {
                    Long bookId = entry.getKey();
                    BookHolder bookHolder = entry.getValue();
                    if (cancelled) {
                        break;
                    }

                    // Drops any 204 still queued from the previous book before this one is
                    // processed.
                    mHandler.removeMessages(204);

                    BookItem bookItem = DBAdapter.getInstance().queryBook(bookId);

                    // A book with no database row only has its shelf entry, its class (unless
                    // folder-type) and its ShelfManager entry removed. It is not counted and
                    // appears in no report.
                    if (bookItem == null) {
                        String shelfClass = DBAdapter.getInstance().queryShelfItemClassById(bookId);
                        DBAdapter.getInstance().deleteShelfItemBookById(bookId);
                        if (!DBAdapter.isFolderTypeBookShelf(shelfClass)) {/* 非文件类型书架,删除class */
                            LinkedList<String> list = new LinkedList<String>();
                            list.add(shelfClass);
                            DBAdapter.getInstance().clearInvalidClass(list);
                        }
                        ShelfManager.getInstance().removeBookById(bookId);
                        continue;
                    } else {
                        bidStrBuf.append(bookItem.mBookID + ",");
                        srcStrBuf.append(bookItem.mBookSrc + ",");
                        nameStrBuf.append(bookItem.mName + ",");
                        // Type 26 is reported as "2" and every other type as "1". For example,
                        // books of types 26 then 10 give "2,1,".
                        typeStrBuf.append((bookItem.mType == 26 ? "2" : "1") + ",");
                    }

                    count++;

                    FileDownloadManager.getInstance().removeRecommedData(bookHolder);

                    String bookFile = bookItem.mFile;
                    // This check on downTotalSize comes before any type check, so a cartoon-marked
                    // book never enters the type 26, 27, 24 or 29 branches.
                    if (CartoonBookHelper.isCompleteMark(bookHolder.downTotalSize)){//漫画
                        CartoonDownloadManager.getInstance().pauseTask(String.valueOf(bookHolder.bookId));


                        String path = PATH.getCartoonDir(String.valueOf(bookHolder.bookId));
                        if (deleteCache) {
                            FILE.deleteDirectorySafe(new File(path));

                            // 删除图片缓存
                            ArrayList<String> imageList = CartoonHelper.getImageCachePaths(bookHolder.bookId);
                            int size = imageList == null ? 0 : imageList.size();
                            for (int i = 0; i < size; i++) {
                                FILE.deleteFileSafe(imageList.get(i));
                            }

                            // 删除解码后图片
                            ArrayList<String> images = CartoonHelper.getDecodedImagePaths(bookHolder.bookId);
                            int len = images == null ? 0 : images.size();
                            for (int i = 0; i < len; i++) {
                                FILE.deleteFileSafe(images.get(i));
                            }


                            FILE.deleteDirectorySafe(new File(DrmPathHelper.getDrmDir(bookHolder.bookId)));
                        }
                        // Memory cache entries are removed whether or not deleteCache is set.
                        PaintHeadCache.getInstance().removeAll(String.valueOf(bookHolder.bookId));    //删除内存缓存
                        // Only cartoons whose mBookOverStatus is not 1 are added to the server
                        // notification list.
                        if (bookItem.mBookOverStatus != 1){
                            syncStrBuf.append(bookItem.mBookID + ",");
                        }
                    }else if (bookItem.mType == 26
                            || bookItem.mType == 27) {// 听书类型为有声书

                        // The album is deleted regardless of deleteCache.
                        DownloadMigrator.getInstance().getFileManager(bookItem.mType).deleteAlbum(String.valueOf(bookItem.mBookID));

                        // 如果删除的书包含正在播放的章节
                        ChapterBean chapter = AudioPlayManager.getInstance().getCurrentChapter();
                        if (chapter != null
                                && bookItem.mBookID == chapter.mBookId
                                && chapter.mType == bookItem.mType) {
                            // The stop is posted to the handler, so it runs on the handler's
                            // thread rather than on this worker thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 停止播放
                                    AudioPlayManager.getInstance().stop();
                                }
                            });
                        }
                    } else {
                        if (bookItem.mType == 24) {
                            // Type 24 books always join the server notification list after
                            // recoverBookId runs on the item.
                            BaseBookReader.recoverBookId(bookItem);
                            syncStrBuf.append(bookItem.mBookID + ",");
                        } else if (bookItem.mType == 29) {
                            // Type 29 is dropped from DownloadRestoreManager by file path, and
                            // also cancelled when mDownStatus is not 0.
                            DownloadRestoreManager.getInstance().removeTask(bookFile);
                            if (bookItem.mDownStatus != 0) {
                                DownloadRestoreManager.getInstance().cancelTask(bookItem.mFile);
                            }

                            //删除笔记所在的文件夹
                            if (deleteCache) {
                                NotePageBitmapUtil.deleteNoteFolder(bookFile, true);
                            }
                        }
                    }

                    // Runs for every book that reaches this point, whatever branch was taken
                    // above.
                    DownloadRestoreManager.getInstance().cancelTask(bookFile);

                    // Books whose file equals this marker skip everything below. That includes the
                    // row deletion, the ShelfManager removal and the 204 message.
                    if (!bookFile.equals("Net_Book_Path")) {
                        String cachePathName = PATH.getBookCachePathName(bookFile);
                        // The suffix is appended to the derived name, so a cache path of "/a/b"
                        // deletes "/a/b.cache".
                        cachePathName += ".cache";
                        FILE.deleteFileSafe(cachePathName);

                        if (bookItem.mDownStatus != 0) {
                            DownloadRestoreManager.getInstance().removeTask(bookItem.mFile);
                        }

                        if (deleteCache && null != bookItem) {
                            FILE.deleteFileSafe(PATH.getChapListPathName_New(bookItem.mBookID));
                            FILE.deleteFileSafe(bookItem.mCoverPath);
                            // 回收缓存的封面图
                            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(bookItem.mCoverPath, BookImageView.COVER_WIDTH, BookImageView.COVER_HEIGHT);
                            if (!BitmapUtils.isBitmapInvalid(bitmap)) {
                                bitmap.recycle();
                            }

                            // Type 24 books are stored as a directory, so their download tasks are
                            // stopped before the whole directory is removed. Other types delete
                            // the single file, its temp download file and the DRM files.
                            if (bookItem.mType == 24) {
                                zalverel.serializedepub.DownloadManager.getInstance().getTaskManager().cancelTask(bookItem.mFile);
                                SerializedEpubHelper.stopDownloadTasks(bookItem.mBookID);
                                String dir = PATH.getSerializedEpubBookDir(bookItem.mBookID);
                                FILE.deleteDirectorySafe(new File(dir));
                            } else {
                                FILE.deleteFileSafe(bookFile);
                                FILE.deleteFileSafe(DOWNLOAD_INFO.createTmpPathName(bookFile));

                                FILE.deleteFileSafe(DrmPathHelper.getDrmFilePath(bookItem.mBookID));
                                FILE.deleteFileSafe(DrmPathHelper.getDrmInfoPath(bookItem.mBookID));
                                clearChapterCache(bookItem.mBookID);
                            }
                        }

                        // A failing row delete is only logged, so the remaining cleanup for this
                        // book and the later books still runs.
                        try {
                            DBAdapter.getInstance().deleteBook(bookItem.mID);
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                        ShelfManager.getInstance().removeBookById(bookId);
                        File fileReco = new File(PATH.getBookRecomendPath(bookItem.mFile));
                        if (fileReco.exists() && fileReco.isDirectory()) {
                            FILE.deleteDirectorySafe(fileReco);
                        }
                        LannoRiaHelper.clearAdDir(String.valueOf(bookItem.mBookID));
                        ChapVoteDao.deleteVotesForBook(String.valueOf(bookItem.mBookID));

                        if (deleteCache) {
                            // The stored open mode is kept unless deleteCache is set, while
                            // TmpBookPrefs and the package task below are always cleared.
                            OpenModeDao.getInstance().deleteOpenType(String.valueOf(bookItem.mBookID));
                        }
                        TmpBookPrefs.getInstance().remove(String.valueOf(bookItem.mBookID));
                        PackageDownloadManager.getInstance().removeTask(bookFile);

                        // 删除进度
                        mHandler.sendEmptyMessage(204);
                    }

                }
                DBAdapter.getInstance().setTransactionSuccessful();
                } finally {
                    DBAdapter.getInstance().endTransaction();
                }
            }

            // 删除本地书籍后发送删除
            if (bidStrBuf.length() > 0) {
                // The four buffers are appended together for each book, so once bidStrBuf is
                // non-empty each of them ends with a comma. Removing the last comma turns "12,34,"
                // into "12,34".
                bidStrBuf.deleteCharAt(bidStrBuf.lastIndexOf(","));
                srcStrBuf.deleteCharAt(srcStrBuf.lastIndexOf(","));
                nameStrBuf.deleteCharAt(nameStrBuf.lastIndexOf(","));
                typeStrBuf.deleteCharAt(typeStrBuf.lastIndexOf(","));

                ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                // count rises once per appended id, so "num" matches the number of entries in the
                // comma lists.
                arrayMap.put("num", String.valueOf(count));
                arrayMap.put("bid", bidStrBuf.toString());
                arrayMap.put("src", srcStrBuf.toString());
                arrayMap.put("bookname", nameStrBuf.toString());
                arrayMap.put("ct", typeStrBuf.toString());
                arrayMap.put("ti", String.valueOf(System.currentTimeMillis()));
                arrayMap.put("uid", Account.getInstance().getUserName());
                BEvent.event("ps05", arrayMap);

                //删除想法和关系
                ServerIdeaDao.getInstance().deleteByBookIds(bidStrBuf.toString());
                LocalIdeaDao.getInstance().deleteLocalIdeas(bidStrBuf.toString());
                RelationDao.getInstance().deleteByBookIds(bidStrBuf.toString());
            }

            // 删除网络书籍后通知服务器
            if (syncStrBuf.length() > 0) {
                // Filled only by cartoons with mBookOverStatus other than 1 and by type 24 books.
                syncStrBuf.deleteCharAt(syncStrBuf.lastIndexOf(","));
                postDeletedBookIds(syncStrBuf);
            }
        }
        // The map is cleared after both reports are sent, whether the loop finished or was
        // cancelled.
        if (map != null) {
            map.clear();
        }
        // 删除完成
        mHandler.sendEmptyMessage(202);
    }
}
