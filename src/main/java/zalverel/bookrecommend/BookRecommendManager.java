/*
 * Loads per-book cover-page recommendation data, reports each recommended position to a listener,
 * and starts a background download of newer data. update first chooses a source: a freshly
 * downloaded temp archive is unpacked into a folder named by its version and applied; otherwise
 * the highest version folder already on disk is applied. applyVersion reads that folder's info
 * JSON and calls PositionListener once for each offset of each listed file. The static
 * pendingFiles list, shared by every instance, marks books with a request in flight. The mark is
 * set before a request starts and cleared by the ShareSource callback on success or error, so
 * while it is set update neither consumes the temp archive nor starts another download.
 */
package zalverel.bookrecommend;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import zalverel.task.TaskExecutor;
import app.util2.CryptoUtil;
import zalverel.history.BookInfoUploader;
import zalverel.history.MagazineRequest;
import zalverel.history.ShareSource;
import app.chm.reader.ChapterPatchData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 封面页推荐管理类
 */
public class BookRecommendManager {

    /**
     * Sentinel for "no usable version"; it is what readVersion returns on any failure and what the
     * downloaders receive as maxVer when nothing could be applied.
     */
    public static final int NO_VERSION = -1;

    /**
     * Book file paths with a request in flight. addPending does not check for duplicates, and
     * List.remove drops only the first matching entry per call.
     */
    public static List<String> pendingFiles = new ArrayList<>();

    /**
     * Minimum number of days between CPS recommendation requests for one book; the constructor
     * reads it from preferences, defaulting to 1.
     */
    public int updateDelay = 1;
    public PositionListener positionListener;
    /**
     * Clears the pending mark for the reported book path whether the request succeeded or failed,
     * so a later update can consume the downloaded temp archive or request again.
     */
    public ShareSource.Listener callback = new ShareSource.Listener() {

        @Override
        public void onSuccess(String bookPath) {
            unmarkPending(bookPath);
        }

        @Override
        public void onError(String bookPath) {
            unmarkPending(bookPath);
        }
    };

    /**
     * Receives the html path (version folder plus file name from the info JSON), one offset from
     * that file's position array, and an id built in applyVersion.
     */
    public interface PositionListener {
        void onPosition(String htmlName, int position, int id);
    }

    public BookRecommendManager() {
        updateDelay = SPHelper.getInstance().getInt("BookRecommendUpdateDelay", 1);
    }

    /**
     * 更新推荐参数.
     *
     * @param book     图书对象
     * @param features 特征数据
     * @param count    章节数
     */
    public void update(BookItem book, ArrayList<String> features, int count) {
        if (book == null) {
            return;
        }
        // Computed once, so the same value gates both consuming the temp archive and starting a
        // download, even if a request finishes during this call.
        final boolean pending = isPending(book.mFile);
        final String bookRecommendFolder = PATH.getBookRecomendPath(book.mFile);
        final String bookRecommendTmpFile = PATH.getBookRecomendTmpFile(book.mFile);
        // 删掉服务器返回的内容直接应用的结果
        if (FILE.isExist(PATH.getBookRecomendDelSignalFile(book.mFile))) {
            FILE.deleteDirectory(new File(bookRecommendFolder));
        }
        // The newest version already on disk; it is replaced below if a temp archive is consumed.
        int version = FILE.getMaxVersion(bookRecommendFolder);
        final String verFolder = FILE.getMaxVersionDir(bookRecommendFolder);

        boolean verResult = false;

        // 优先采用最新的下载内容
        if (FILE.isExist(bookRecommendTmpFile) && !pending) {
            // The version comes from the info entry inside the archive, and the archive is
            // unpacked into bookRecommendFolder + version + "/"; for example, version 7 lands in
            // "<folder>7/".
            version = readVersion(bookRecommendTmpFile);
            if (version != NO_VERSION) {
                final String dstBookRecommendFolder = bookRecommendFolder + version + "/";
                FILE.createDir(dstBookRecommendFolder);
                new CryptoUtil().unzip(bookRecommendTmpFile, dstBookRecommendFolder, true);
                verResult = applyVersion(version, dstBookRecommendFolder);
            }
            // The temp archive is deleted whether or not its version could be read or applied. An
            // unreadable version leaves version at NO_VERSION and verResult false.
            FILE.delete(bookRecommendTmpFile);
        } else if (!TextUtils.isEmpty(verFolder)) {
            verResult = applyVersion(version, verFolder);
        }
        // After a failed apply, the downloader receives NO_VERSION as maxVer instead of the
        // on-disk maximum. Older folders are removed only after a successful apply.
        if (!verResult) {
            // 应用失败，更新失败
            version = NO_VERSION;
        } else {
            // 清理旧版本
            deleteOldVersions(bookRecommendFolder);
        }
        // Magazines go through MagazineRequest with no throttle; other books go through
        // BookInfoUploader, which downloadCpsRecommend throttles by updateDelay.
        if (!pending) {
            if (book.isMagazine()) {
                downloadMagazineRecommend(book, bookRecommendFolder, bookRecommendTmpFile, version);
            } else {
                downloadCpsRecommend(book, features, count, bookRecommendFolder, bookRecommendTmpFile, version);
            }
        }
    }

    public void setPositionListener(PositionListener l) {
        positionListener = l;
    }

    /**
     * 获取目录version.
     */
    private int readVersion(String infoFolder) {
        // Reads the info entry named by PATH.getBookRecomendInfoFileName from the archive at this
        // path (update passes the temp archive) and returns its integer "version". A missing file,
        // an empty entry, bad JSON or a missing key all give NO_VERSION.
        if (!FILE.isExist(infoFolder)) {
            return NO_VERSION;
        }
        CryptoUtil cu = new CryptoUtil();
        String jsonStr = cu.readEntry(infoFolder, PATH
                .getBookRecomendInfoFileName());

        if (TextUtils.isEmpty(jsonStr)) {
            return NO_VERSION;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            return jsonObject.getInt("version");
        } catch (Exception e) {
            return NO_VERSION;
        }
    }

    /**
     * 下载期刊封面页推荐数据.
     *
     * @param book              图书对象
     * @param bookRecommendPath 推荐数据目录
     * @param tmpPath           临时文件
     * @param maxVer            最大版本号
     */
    private void downloadMagazineRecommend(final BookItem book, final String bookRecommendPath
            , final String tmpPath, final int maxVer) {
        // Runs on TaskExecutor. It writes the two-byte marker file that the CPS path uses for
        // throttling, then marks the book pending before loading; if anything throws, the mark is
        // cleared so later updates are not blocked.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tmpFile = PATH.getBookRecomendUpdateFile(bookRecommendPath);
                    FILE.createDir(bookRecommendPath);
                    FILE.writeFile(new byte[]{0, 0}, tmpFile);
                    markPending(book.mFile);
                    MagazineRequest dd = new MagazineRequest(URL.URL_MAGAZINE_BOOK_RECOMEND);
                    dd.setListener(getCallback());
                    dd.load(book, tmpPath, maxVer);
                } catch (Exception e) {
                    e.printStackTrace();
                    unmarkPending(book.mFile);
                }
            }
        });
    }

    /**
     * 下载推荐数据.
     *
     * @param book              给目对象
     * @param features          特征数据
     * @param count             章节数
     * @param bookRecommendPath 推荐数据目录
     * @param tmpPath           临时文件
     * @param maxVer            最大版本号
     */
    private void downloadCpsRecommend(final BookItem book, final
    ArrayList<String> features, final int count, final String bookRecommendPath, final String tmpPath, final
                                      int maxVer) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tmpFile = PATH.getBookRecomendUpdateFile(bookRecommendPath);
                    long modifyTime = FILE.getLastModified(tmpFile);
                    long delta = System.currentTimeMillis() - modifyTime;
                    // Skips the request if the marker was rewritten less than updateDelay days
                    // ago; with the default of 1, the limit is 1 * 24 * 3600 * 1000 = 86,400,000
                    // ms.
                    if (delta < getUpdateDelay() * 24 * 3600 * 1000) {
                        return;
                    }
                    FILE.createDir(bookRecommendPath);
                    // The marker is rewritten before the request, so the next throttle check
                    // measures from this attempt even if the attempt fails.
                    FILE.writeFile(new byte[]{0, 0}, tmpFile);
                    markPending(book.mFile);
                    BookInfoUploader dd = new BookInfoUploader(URL.URL_CPS_BOOK_RECOMEND);
                    dd.setListener(getCallback());
                    dd.setChapterCount(count);
                    dd.setFeatures(features);
                    dd.load(book, tmpPath, maxVer);
                } catch (Exception e) {
                    e.printStackTrace();
                    unmarkPending(book.mFile);
                }
            }
        });
    }

    private ShareSource.Listener getCallback() {
        return callback;
    }

    /**
     * 删除老旧版本
     */
    private void deleteOldVersions(String parentDir) {
        // Removes each version folder that FILE reports as below the maximum, skipping empty names
        // and folders that no longer exist.
        for (String verDir : FILE.getVersionDirBelowMax(parentDir)) {
            if (!TextUtils.isEmpty(verDir) && FILE.isDirExist(verDir)) {
                FILE.deleteDirectory(new File(verDir));
            }
        }
    }

    private int getUpdateDelay() {
        return updateDelay;
    }

    /**
     * 应用版本数据.
     *
     * @param verFolder 用哪个版本的推荐数据
     * @return true表示应用成功，false表示应用失败
     */
    private boolean applyVersion(int version, String verFolder) {
        final String infoPath = PATH.getBookRecomendInfoFile(verFolder);
        // A version folder without its info file is unusable, so it is deleted and false is
        // returned; update then passes NO_VERSION to the downloader.
        if (!FILE.isExist(infoPath)) {
            FILE.deleteDirectory(new File(verFolder));
            return false;
        }
        // idx counts delivered positions across all files of this version, so ids stay distinct
        // within it; for example, the fifth position of version 3 gets 3 * 1000 + 4 = 3004. idx
        // advances only while a listener is set.
        int idx = 0;
        for (ChapterPatchData cd : parseFileList(verFolder, infoPath)) {
            if (cd == null) {
                continue;
            }
            for (int pos : cd.offsets) {
                if (positionListener != null) {
                    positionListener.onPosition(cd.label, pos, version * 1000 + idx);
                    idx++;
                }
            }
        }

        // True whenever the info file exists, even if parsing produced no entries or no listener
        // was set.
        return true;
    }

    /**
     * 解析JSON文件列表.
     *
     * @param path     书籍文件
     * @param jsonPath 索引文件
     * @return 文件列表
     */
    private List<ChapterPatchData> parseFileList(String path, String jsonPath) {
        // Expects {"files":[{"html":name,"position":[ints]},...]}, and each label is the folder
        // path plus the html name. On any parse error the entries built so far are returned, so
        // one bad entry cuts off the rest instead of failing the apply.
        final List<ChapterPatchData> data = new ArrayList<>();
        String json = Util.readJson(jsonPath);
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray files = jsonObject.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                ChapterPatchData c = new ChapterPatchData();
                JSONObject ff = (JSONObject) files.get(i);
                final String labelName = ff.getString("html");
                c.label = path + labelName;
                JSONArray positions = ff.getJSONArray("position");
                c.offsets = new int[positions.length()];
                for (int j = 0; j < positions.length(); j++) {
                    c.offsets[j] = positions.getInt(j);
                }

                data.add(c);
            }
        } catch (Exception e) {
            return data;
        }
        return data;
    }

    /**
     * An empty or null id counts as pending, so for a book without a file path update neither
     * consumes a temp archive nor starts a download.
     */
    public static synchronized boolean isPending(String id) {
        return TextUtils.isEmpty(id) || pendingFiles.contains(id);
    }

    public static void markPending(String file) {
        addPending(file);
    }

    public static void unmarkPending(String file) {
        removePending(file);
    }

    public static synchronized void addPending(String file) {
        // Empty paths are never stored; isPending already treats them as pending.
        if (!TextUtils.isEmpty(file)) {
            pendingFiles.add(file);
        }
    }

    public static synchronized void removePending(String file) {
        if (!TextUtils.isEmpty(file)) {
            pendingFiles.remove(file);
        }
    }
}
