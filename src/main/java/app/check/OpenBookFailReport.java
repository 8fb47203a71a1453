/*
 * Builds a failure report for a book that could not be opened or extended. The constructor reads
 * scene_reason, bookPath, book_id and serialized_epub_mark from the incoming params. prepareExtra
 * then uses the scene to choose which logs and book files to attach. getSeverity uses the same
 * scene, plus the current network state, to pick a severity and a localized reason string. Both
 * switches parse sceneReason again, so the params must carry a numeric scene_reason before either
 * method is called.
 */
package app.check;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import zalverel.drm.DrmPathUtil;
import zalverel.epub.SerializedEpubHelper;
import zalverel.report.ReportBase;
import zalverel.report.SystemUtil;
import app.util2.StringUtils;

import java.io.File;
import java.util.Map;

public class OpenBookFailReport extends ReportBase {

    public static final String KEY_IS_OPEN_BOOK = "isOpenBook";

    // values of the "scene_reason" parameter
    public final static int SCENE_AUTH_FAIL = 1;

    public final static int SCENE_AUTH_NO_USER = 2;

    public final static int SCENE_NO_USER = 2;
    public final static int SCENE_APPEND_CHAP_FAIL = 4;
    public final static int SCENE_DOWNLOAD_NO_USER = 3;
    public final static int SCENE_APPEND_CHAP_ERROR = 5;
    public final static int SCENE_OPEN_FAIL = 6;
    public final static int SCENE_OPEN_CHAP_FAIL = 7;
    public final static int SCENE_SEVERE = 8;

    /**
     * Set once in the constructor and true only when serialized_epub_mark parses to exactly 1; it
     * decides which file set deleteBookFiles attaches and whether chapter_id is read.
     */
    public boolean serializedEpub;

    public String bookPath;
    /**
     * Kept as raw parameter text and parsed with Integer.valueOf in both switches, so it must hold
     * a decimal number; for example "6" selects SCENE_OPEN_FAIL.
     */
    public String sceneReason;

    public static final String KEY_CHAP_PATH = "chapPath";
    public static final String KEY_BOOK_PATH = "bookPath";
    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_CHAPTER_ID = "chapter_id";
    public static final String KEY_RES_TYPE = "res_type";
    public static final String KEY_SERIALIZED_EPUB_MARK = "serialized_epub_mark";

    public String bookId;

    public OpenBookFailReport(ReportField reportField, Map<String, String> params) {
        super(reportField, params);
        sceneReason = params.get("scene_reason");
        bookPath = params.get(KEY_BOOK_PATH);
        bookId = params.get(KEY_BOOK_ID);
        String serializedMark = params.get(KEY_SERIALIZED_EPUB_MARK);
        try {
            // Examples: "1" gives true, while "0" or "2" give false; "abc" throws
            // NumberFormatException, which is caught below and also leaves the flag false.
            if (!StringUtils.isNullString(serializedMark) && Integer.parseInt(serializedMark) == 1) {
                serializedEpub = true;
            } else {
                serializedEpub = false;
            }
        } catch (NumberFormatException e) {
            serializedEpub = false;
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public void prepareExtra() {
        // Auth and download scenes attach the monitor log directories and then the book files;
        // append scenes attach the book and chapter files; open scenes attach only the book files.
        // SCENE_SEVERE and unknown values attach nothing.
        switch (Integer.valueOf(sceneReason)) {

            case SCENE_AUTH_FAIL:
            case SCENE_AUTH_NO_USER:
            case SCENE_DOWNLOAD_NO_USER:
                // Each monitor log directory is attached only if it exists, and this happens
                // before the book files are added.
                String reqLogPath = PATH.getMonitorLogPath();
                String errLogPath = PATH.getMonitorHttpChannelErrLogPath();
                if (FILE.isDirExist(reqLogPath))
                    addFile(new File(reqLogPath));
                if (FILE.isDirExist(errLogPath))
                    addFile(new File(errLogPath));
                deleteBookFiles();
                break;
            case SCENE_APPEND_CHAP_FAIL:
            case SCENE_APPEND_CHAP_ERROR:
                // Records the book id and attaches the book file and the chapter file named by
                // chapPath, each only if it exists; this branch sends no DRM files.
                putParam(KEY_BOOK_ID, bookId);
                if (FILE.isExist(bookPath)) {
                    addFile(new File(bookPath));
                }
                String chapPath = params.get(KEY_CHAP_PATH);
                if (FILE.isExist(chapPath)) {
                    addFile(new File(chapPath));
                }
                break;
            case SCENE_OPEN_FAIL:
            case SCENE_OPEN_CHAP_FAIL:
                deleteBookFiles();
                break;
        }
    }

    // attaches the book's files to the report
    private void deleteBookFiles() {
        // book_id is recorded before parsing, so it is reported even when the parse below fails
        // and no file is attached.
        putParam(KEY_BOOK_ID, bookId);
        int bid = 0;
        int chapterId = 0;
        try {
            bid = Integer.parseInt(bookId);
            if (serializedEpub) {
                // Integer.parseInt also throws NumberFormatException for a null chapter_id, so a
                // serialized book with no chapter id stops here too; for non-serialized books
                // chapterId stays 0.
                chapterId = Integer.parseInt(params.get(KEY_CHAPTER_ID));
            }
        } catch (NumberFormatException e) {
            LOG.E("log", e.getMessage());
            return;
        }
        // Example with bookId "123" and chapter_id "5": the resource directory for 123 is added
        // only if SerializedEpubHelper reports resource files; then the chapter list, chapter 5's
        // file, its DRM file and its key file are each added only when they exist.
        if (serializedEpub) {
            String pathname = PATH.getSerializedEpubBookResDir(bid);
            if (SerializedEpubHelper.hasResFiles(bid))
                addFile(new File(pathname));
            pathname = PATH.getChapListPathName_New(bid);
            if (FILE.isExist(pathname))
                addFile(new File(pathname));
            pathname = PATH.getSerializedEpubChapPathName(bid, chapterId);
            if (FILE.isExist(pathname))
                addFile(new File(pathname));
            pathname = DrmPathUtil.getChapDrmPath(bid, chapterId);
            if (FILE.isExist(pathname))
                addFile(new File(pathname));
            pathname = DrmPathUtil.getChapKeyPath(bid, chapterId);
            if (FILE.isExist(pathname))
                addFile(new File(pathname));
        } else {
            // For non-serialized books the DRM path is added whenever it is non-empty, without an
            // existence check.
            String drmPath = DrmPathUtil.getBookDrmPath(Integer.valueOf(bookId));
            if (!StringUtils.isNullString(drmPath))
                addFile(new File(drmPath));
        }

        // The book file itself is attached for both kinds of book, after any DRM files.
        if (FILE.isExist(bookPath)) {
            addFile(new File(bookPath));
        }
    }

    @Override
    public Severity getSeverity() {

        switch (Integer.valueOf(sceneReason)) {
            case SCENE_AUTH_FAIL:
            case SCENE_AUTH_NO_USER:

                // For auth scenes, a failed host ping gives INFO with the no-network reason;
                // otherwise the result is WARNING with the no-authorization reason.
                if (!SystemUtil.canPingHost()) {
                    setReason(APP.getString(R.string.open_book_drm_no_net));
                    return Severity.INFO;
                } else {
                    setReason(APP.getString(R.string.open_book_no_author));
                    return Severity.WARNING;
                }
            case SCENE_DOWNLOAD_NO_USER:
                setReason(APP.getString(R.string.open_book_no_author));
                return Severity.WARNING;

            case SCENE_APPEND_CHAP_FAIL:
            case SCENE_APPEND_CHAP_ERROR:
                // Append and open scenes test hasNetworkConnection instead of pinging; failures
                // while offline are rated INFO.
                if (!SystemUtil.hasNetworkConnection()) {
                    setReason(APP.getString(R.string.open_book_no_sdcard));
                    return Severity.INFO;
                } else {
                    setReason(APP.getString(R.string.append_chap_fail));
                    return Severity.WARNING;
                }
            case SCENE_OPEN_FAIL:
            case SCENE_OPEN_CHAP_FAIL:
                if (!SystemUtil.hasNetworkConnection()) {
                    setReason(APP.getString(R.string.open_book_no_sdcard));
                    return Severity.INFO;
                } else {
                    setReason(APP.getString(R.string.open_book_fail));
                    return Severity.WARNING;
                }
            case SCENE_SEVERE:
                // SCENE_SEVERE and unlisted values return without calling setReason.
                return Severity.ERROR;

            default:
                return Severity.INFO;
        }
    }
}
