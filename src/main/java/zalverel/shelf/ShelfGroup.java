/*
 * Keeps an in-memory copy of the bookshelf, loaded from ShelfManager under a shared lock and
 * reloaded lazily when needsReload is set. It holds top-level entries, books grouped by folder
 * name, and a separate list of special entries. It also keeps per-book reading status strings in
 * BookReadStatusPrefs under MD5 keys from cacheKey; each is '#'-separated and its last field is
 * the label drawn on a cover. Backup compresses the shelf JSON, signs a multipart upload with
 * SHA-256 and posts it with OkHttp. Restore fetches a download target with HttpChannel, asks
 * through RestoreDialog, downloads the backup and merges it with the local shelf before saving,
 * while a SyncCache can park a fetched result until resumeSync shows it.
 */
package zalverel.shelf;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.SimilarityBook;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import app.bookshelf.links.BookShelfRepo;
import app.bookshelf.links.PriceRemindManager;
import app.bookshelf.links.ShelfManager;
import app.util2.CryptoUtil;
import app.util2.StringUtils;
import app.reader.model.BookHolder;
import app.localstore.BookReadStatusPrefs;
import app.localstore.TmpBookPrefs;
import zalverel.cartoon.CartoonBookHelper;
import app.torvenor.RestoreDialog;
import app.hotfix.ShelfDialog;
import zalverel.account.LoginHelper;
import zalverel.bookshelf.BookInfo;
import zalverel.bookshelf.ShelfBookCache;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through getInstance; the loaded lists are swapped wholesale by
 * reloadShelfData, while most readers walk them without taking the lock.
 */
public class ShelfGroup {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    public static ShelfGroup instance;
    /**
     * Starts true so the first refreshIfNeeded loads the shelf; markDirty sets it again and
     * reloadShelfData clears it as its last step inside the lock.
     */
    public volatile boolean needsReload = true;
    /**
     * Serializes reloadShelfData and loadFolder so a store query and the field updates that follow
     * it run one at a time; plain reads of the lists do not take it.
     */
    public Object lock = new Object();
    public ShelfManager store = new ShelfManager();
    /**
     * Top-level shelf entries in display order after BookSHUtil.sortShelf; an entry whose
     * item.type is 2 is a folder whose books live in folderBooks under item.name, any other entry
     * carries its own book. Null until the first reload.
     */
    public volatile CopyOnWriteArrayList<ShelfEntry> bookshelf;
    /**
     * Folder name to the books in that folder, filled by reloadShelfData and extended by
     * loadFolder; mergeShelf takes matched books out of these lists.
     */
    public ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> folderBooks;
    /**
     * Entries from store.getSpecialEntries, counted by getFolderCount and read by getFolderItem;
     * the shelf counts and searches never look at them.
     */
    public volatile CopyOnWriteArrayList<ShelfEntry> shelfItems;
    /**
     * The channel of the most recent download or restore request; each of those methods replaces
     * it, and the progress dialog's cancel listener cancels whichever one is current.
     */
    public HttpChannel httpChannel;
    /**
     * While true, the callbacks of download and restoreBooks return without acting. download and
     * syncInternal reset it; the dialog cancel listener and onLogout set it.
     */
    public volatile boolean cancelled;
    /**
     * A dialog held back by holdDialog while a restore dialog is open; the restore dialog's
     * callback shows it once and then clears the field.
     */
    public ShelfDialog dialog;

    /**
     * Suffix of the SPHelperTemp key, prefixed with the user name and "_", under which a silent
     * backup records the date it ran; syncInternal compares it with today's date.
     */
    public static final String AUTO_SYNC_DATE_KEY = "KEY_AUTO_SYNC_BOOK_DATE";

    public static final int STATE_DONE = 2;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_NONE = 0;
    /**
     * When true, a fetched restore result goes straight to startSync instead of being cached, and
     * a successful restore sends message 10112. resumeSync sets it; resetUploading and onLogout
     * clear it.
     */
    public boolean uploading;
    /**
     * True from the moment a RestoreDialog is shown until the user answers it; holdDialog reads it
     * to decide whether another dialog must wait.
     */
    public boolean syncing;
    /**
     * A fetched restore result kept for later, either set in download or read back from the cache
     * file by loadSyncCache.
     */
    public SyncCache syncCache;

    /**
     * Response code that download handles as an empty backup: nothing is restored, and a toast
     * appears only when the request did not come from the shelf.
     */
    public static final int BOOK_EMPTY_CODE = 110212;

    public static final String SHOW_RESTORE_TIP_KEY = "KEY_SHOW_SYNC_RESTORE_TIP";
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_IDLE = 0;
    public static final String pendingBookIds = "KEY_SHOW_SYNC_TIP";


    /**
     * Placeholder written by initProgress when a book has no status yet; getProgressText turns it
     * into the unplayed or unread label instead of splitting it.
     */
    public static final String EMPTY_PROGRESS = "####";


    /**
     * Double-checked creation: the outer check skips the monitor once the instance exists, and the
     * inner check stops two racing threads from both constructing one.
     */
    public static ShelfGroup getInstance() {
        if (instance == null) {
            synchronized (ShelfGroup.class) {
                if (instance == null) {
                    instance = new ShelfGroup();
                }
            }
        }
        return instance;
    }

    /**
     * One slot of the shelf and of the backup JSON; the JSONField names fix the keys used in both
     * upload and restore. item.type chooses whether book or folderBooks is the meaningful field.
     */
    public static class ShelfEntry {
        @JSONField(name = "item")
        public BookInfo item;

        @JSONField(name = "book")
        public BookHolder book;

        @JSONField(name = "folder")
        public ArrayList<BookHolder> folderBooks;
    }

    /**
     * Records which local folder a book sits in, so mergeShelf can pull that exact holder out of
     * its folder list when a remote entry claims the same id.
     */
    public static class BookLocation {
        public String folderKey;
        public BookHolder bookItem;
    }

    /**
     * A restore result waiting to be shown: body is the download target later passed to
     * restoreBooks and message is the text shown in the dialog. fromCache is not serialized, so it
     * is false after a JSON round-trip until loadSyncCache sets it.
     */
    public static class SyncCache {
        @JSONField(serialize = false)
        public boolean fromCache;
        public String body;
        public String message;
    }

    /**
     * Builds a cover URL from type and id. Types 26 and 27 use the voice cover URL with a type
     * parameter even when the id is 0; any other type with id 0 yields "". Example: type 1, id 100
     * gives URL_COVER_DOWNLOAD + "100" followed by "&p5=" and the LCD type.
     */
    public static String getCoverUrl(int bookType, int bookId) {
        String url;
        if (bookType == 26) {
            url = URL.URL_VOICE_COVER + bookId + "&type=2";
        } else if (bookType == 27) {
            url = URL.URL_VOICE_COVER + bookId + "&type=1";
        } else if (bookId == 0) {
            url = "";
        } else {
            url = URL.URL_COVER_DOWNLOAD + bookId;
        }
        // The LCD type is appended only to a non-empty URL, so the empty case stays "" rather than
        // becoming a bare parameter.
        return !TextUtils.isEmpty(url) ? url + "&p5=" + DeviceInfor.getLCDType() : "";
    }

    /**
     * Reloads only when marked dirty; the price-remind refresh runs after the reload so it sees
     * the new shelf.
     */
    public void refreshIfNeeded() {
        if (needsReload) {
            reloadShelfData();
            PriceRemindManager.getInstance().refreshRemindBooks();
        }
    }

    /**
     * store.reload must run before the getters so all three fields come from the same read;
     * needsReload is cleared last, so a failure part way leaves the shelf marked dirty.
     */
    private void reloadShelfData() {
        synchronized (lock) {
            store.reload();
            bookshelf = store.getShelfEntries();
            // Sorts the list the store handed back in place; other methods rely on this order for
            // positions.
            BookSHUtil.sortShelf(bookshelf);
            folderBooks = store.getFolderBooks();
            shelfItems = store.getSpecialEntries();
            needsReload = false;
        }
    }

    public void markDirty() {
        needsReload = true;
    }

    public boolean isLiteMode() {
        return FreeControl.getInstance().isCurrentLiteMode();
    }

    /**
     * True when the path matches the bookPath of a top-level book or of any book in a folder.
     * Folders are looked up by name in folderBooks, so a folder not yet loaded there is skipped. A
     * null or empty path is false, and so is an unloaded shelf.
     */
    public boolean containsPath(String path) {
        if (StringUtils.isNullString(path)) return false;
        if (bookshelf != null && bookshelf.size() > 0) {
            int len = bookshelf.size();
            for (int i = 0; i < len; i++) {
                ShelfEntry item = bookshelf.get(i);
                BookInfo shelfItem = item.item;
                if (shelfItem != null && shelfItem.type == 2) {
                    String folderName = shelfItem.name;
                    CopyOnWriteArrayList<BookHolder> folderItem = getFolderBooks(folderName);
                    if (folderItem != null && folderItem.size() > 0) {
                        for (int j = 0; j < folderItem.size(); j++) {
                            BookHolder bookHolder = folderItem.get(j);
                            if (bookHolder != null && path.equals(bookHolder.bookPath)) {
                                return true;
                            }
                        }
                    }
                } else {
                    if (item.book != null && path.equals(item.book.bookPath)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null both when no folders are loaded and when the name is unknown; callers treat both as an
     * empty folder.
     */
    public CopyOnWriteArrayList<BookHolder> getFolderBooks(String key) {
        return folderBooks == null ? null : folderBooks.get(key);
    }

    /**
     * Queries the folder from the store under the lock and caches it; if folderBooks is still null
     * the result is returned but not cached, so the next call queries again.
     */
    public CopyOnWriteArrayList<BookHolder> loadFolder(String folderName) {
        synchronized (lock) {
            CopyOnWriteArrayList<BookHolder> items = store
                    .queryBooksByClass(folderName);
            if (folderBooks != null) {
                folderBooks.put(folderName, items);
            }
            return items;
        }
    }

    /**
     * Folder entries are those whose item.type is 2; a null entry or item counts as not a folder.
     */
    public static boolean isFolder(ShelfEntry entry) {
        return entry != null && entry.item != null && entry.item.type == 2;
    }

    /**
     * Accepts exactly twelve type codes: 1, 2, 5, 8, 9, 10, 23, 24, 25, 26, 27 and 28.
     * getCoverPath returns "" for any other non-zero type.
     */
    public boolean isSupportedType(int bookType) {
        return bookType == 1 || bookType == 5 || bookType == 8 ||bookType == 9|| bookType == 10 || bookType == 23
                || bookType == 24 || bookType == 26 || bookType == 27 || bookType == 25 || bookType == 2 || bookType == 28;
    }

    /**
     * True only for types 26 and 27; getCoverPath uses it to key status by book id instead of by
     * path.
     */
    public boolean isBookType(int bookType) {
        return bookType == 26 || bookType == 27;
    }

    /**
     * Removes at most one entry per call: the last entry in shelf order whose item.type is 6,
     * found in a full pass before the removal.
     */
    public void removeTemp() {
        if (bookshelf != null) {
            ShelfEntry target = null;
            for (ShelfEntry item : bookshelf) {
                if (item != null
                        && item.item != null) {
                    if (item.item != null&& 6 == item.item.type) {
                        target = item;
                    }
                }
            }
            if (target != null) {
                bookshelf.remove(target);
            }
        }
    }

    /**
     * Returns the last '#'-field of the stored status. Example: "30#4#0.25#false#X" gives "X".
     * String.split drops trailing empty strings, so "a#b#" gives "b", not "". The placeholder
     * "####" is checked first because splitting it yields no fields at all.
     */
    private String getProgressText(String key, boolean isBookType) {
        if (StringUtils.isNullString(key)) return "";
        String percentStr = BookReadStatusPrefs.getInstance().getString(cacheKey(key), "");
        if (!StringUtils.isNullString(percentStr)) {
            if (EMPTY_PROGRESS.equals(percentStr)) {
                return isBookType ? BookImageView.UNPLAYED_TEXT : BookImageView.UNREAD_TEXT;
            }
            String[] values = percentStr.split("#");
            if (values.length > 0) {
                return values[values.length - 1];
            }
        }
        return "";

    }

    /**
     * Cover label for a book, or "" when the theme is not the default, the book is null or its
     * type is unsupported. Types 26 and 27 always use the stored text; others show the unread
     * label when nothing has been read, and only then fall back to the stored text.
     */
    public String getCoverPath(BookHolder book) {
        if (!isDefaultTheme()) {
            return "";
        }
        if (book != null) {
            int bookType = book.bookType;
            boolean isBookType = getInstance().isBookType(bookType);

            String bookPath = book.bookPath;
            int bookId = book.bookId;

            if (bookType != 0 && !getInstance().isSupportedType(bookType)) {
                return "";
            }
            // For these two types isBookType is true, so the status key is the book id as a string
            // rather than the path.
            if (bookType == 27 || bookType == 26) {
                return getProgressText(isBookType ? String.valueOf(bookId) : bookPath, isBookType);
            }
            // For books with a complete mark, progress comes from the open position: no position,
            // or a parsed first element of 0, means unread.
            if (CartoonBookHelper.isCompleteMark(book.downTotalSize)) {
                if (StringUtils.isNullString(book.readPosition)) {
                    return BookImageView.UNREAD_TEXT;
                }

                if (CartoonBookHelper.parseOpenPosition(book.readPosition)[0] == 0) {
                    return BookImageView.UNREAD_TEXT;
                }

            } else if (parseFloatSafe(book.readPercent) == 0 && StringUtils.isNullString(book.readPosition)) {
                return BookImageView.UNREAD_TEXT;
            }
            return getProgressText(isBookType ? String.valueOf(bookId) : bookPath, isBookType);
        }
        return "";
    }

    /**
     * Null, empty or unparsable text all give 0, so callers cannot tell a bad value from real zero
     * progress.
     */
    private float parseFloatSafe(String s) {
        if (StringUtils.isNullString(s)) {
            return 0;
        }
        try {
            return Float.parseFloat(s);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Updates a status written by saveChapters, "total#recent#label", when the chapter total
     * grows. For type 26 the label is recomputed from total minus recent; for other types the
     * digits of the old label grow by the new chapters. Example: "10#4#…6…" with total 13 gives 6
     * + 3 = 9 unread. A missing status, a non-positive id or a label without digits (parseInt
     * throws and is logged) leave the stored text unchanged.
     */
    public void updateChapterProgress(int bookId, int total,int type) {
        if (bookId <= 0) {
            return;
        }
        String key = cacheKey(String.valueOf(bookId));
        String percentStr = BookReadStatusPrefs.getInstance().getString(key, "");
        if (!StringUtils.isNullString(percentStr)) {
            try {
                String values[] = percentStr.split("#");
                int oldTotal = Integer.parseInt(values[0]);
                int recent = Integer.parseInt(values[1]);
                // An equal or smaller total keeps the old text, so a shorter chapter list never
                // lowers the count.
                if(total <= oldTotal) return;
                StringBuilder sb = new StringBuilder();
                sb.append(total).append("#").append(recent).append("#");
                if(type ==26){
                    if(recent >= total){
                        sb.append(BookImageView.NO_UPDATE_TEXT);
                    }else{
                        sb.append(String.format(BookImageView.UNREAD_CHAPTERS_FORMAT, total - recent));
                    }
                }else{
                    int startIndex =0;
                    String progress = values[2];
                    // The no-update label counts as zero unread chapters, so only the newly added
                    // chapters are counted.
                    if(!BookImageView.NO_UPDATE_TEXT.equals(progress)){
                        startIndex = Integer.parseInt(progress.replaceAll("[^0-9]", ""));
                    }
                    int currentIndex = startIndex +(total-oldTotal);
                    sb.append(String.format(BookImageView.UNREAD_CHAPTERS_FORMAT, currentIndex));
                }
                BookReadStatusPrefs.getInstance().putString(key, sb.toString());
            } catch (Exception e) {
                LOG.e(e.getMessage());
            }
        }
    }

    /**
     * Applies a server progress value only when it is larger than the first stored field; with
     * nothing stored, a non-positive id, an empty path or excludeFineBook set, it does nothing.
     * Voice books are rewritten by saveProgressPage with remotePercent as the total and the second
     * field as the index; others go through saveProgress reusing the stored third field.
     */
    public void applyRemoteProgress(int bookId, String bookPath, int remotePercent, boolean isVoice,
                                  boolean excludeFineBook) {
        if (StringUtils.isNullString(bookPath)) return;
        if (bookId <= 0) return;
        if (excludeFineBook) return;
        String key = cacheKey(bookPath);
        String percentStr = BookReadStatusPrefs.getInstance().getString(key, "");

        if(!StringUtils.isNullString(percentStr)){
            try {
                String values[] = percentStr.split("#");
                int oldPercent = Integer.parseInt(values[0]);
                if (remotePercent <= oldPercent) return;
                int chapterTotalSize = Integer.parseInt(values[1]);
                if (isVoice) {
                    saveProgressPage(bookPath, remotePercent, chapterTotalSize);
                } else {
                    // Books whose layout property marks them as fine and not from ebk are left
                    // alone, so their local status is never replaced by the remote value.
                    Book_Property mBook_Property = LayoutCore.getFileBookProperty(bookPath);
                    if (mBook_Property != null && mBook_Property.isFineBookNotFromEbk)
                        return;
                    float lastProgress = Float.parseFloat(values[2]);
                    saveProgress(bookId, bookPath, remotePercent, chapterTotalSize,
                            lastProgress, false, false,false);

                }
            }catch (Exception e){
                LOG.e(e.getMessage());
            }
        }
    }

    /**
     * Writes "percent#total#lastProgress#isCompleted#label" under the path key. With reset or id 0
     * the label is finished or a formatted percent; otherwise a completed book gets finished or
     * latest by isPageMode, and an open one gets CHAPTER_FORMAT of total+1. Example: id 5, percent
     * 30, total 4, lastProgress 0.25 gives "30#4#0.25#false#" plus CHAPTER_FORMAT(5).
     */
    public void saveProgress(int bookId, String bookPath, int percent, int total,
                             float lastProgress, boolean isCompleted,
                             boolean isReset, boolean isPageMode) {
        if (StringUtils.isNullString(bookPath))
            return;
        String percentStr = "";
        percentStr = percent+"#"+total+"#"+lastProgress+"#"+isCompleted+"#";
        String percentText;
        if(isReset || bookId == 0){
            percentText = isCompleted?BookImageView.READ_FINISHED_TEXT :formatProgress(lastProgress,isPageMode,bookId == 0) ;
        }else{
            if(isCompleted){
                percentText = isPageMode? BookImageView.READ_FINISHED_TEXT :BookImageView.READ_LATEST_TEXT;
            }else{
                // A total at or above 858993458 shows the unread label instead of a chapter
                // number.
                if(total>= 858993458){
                    percentText = BookImageView.UNREAD_TEXT;
                }else{
                    percentText = String.format(BookImageView.CHAPTER_FORMAT,total+1);
                }
            }
        }
        percentStr += percentText;
        String key = cacheKey(bookPath);
        BookReadStatusPrefs.getInstance().putString(key, percentStr);
    }

    /**
     * Writes the placeholder only when nothing is stored yet, so an existing status is never
     * replaced.
     */
    public void initProgress(String bookPath){
        if(StringUtils.isNullString(bookPath)) return;
        String key = cacheKey(String.valueOf(bookPath));
        if(StringUtils.isNullString(BookReadStatusPrefs.getInstance().getString(key,""))){
            BookReadStatusPrefs.getInstance().putString(key, EMPTY_PROGRESS);
        }
    }

    /**
     * Empty names are ignored, so the last saved name stays. Id 0 keys by "chapterNameKey" plus
     * the hashed path, other ids by "chapterNameKey" plus the id; getReadToText reads with the
     * same choice.
     */
    public void saveChapterName(int bookId,String chapterName,String bookPath){
        if(!TextUtils.isEmpty(chapterName)){
            if(bookId == 0){
                String key = cacheKey(bookPath);
                BookReadStatusPrefs.getInstance().putString("chapterNameKey"+key, chapterName);
            }else{
                BookReadStatusPrefs.getInstance().putString("chapterNameKey"+bookId, chapterName);
            }

        }
    }

    /**
     * Looks the name up by id only in TmpBookPrefs and turns an empty result into null, so callers
     * test for null alone.
     */
    public String getChapterName(BookHolder book){
        if(book != null){
            int bookId = book.bookId;
            String chapterName = TmpBookPrefs.getInstance().getString("chapterNameKey"+bookId, "");
            if(TextUtils.isEmpty(chapterName)){
                return null;
            }
            return chapterName;
        }
        return null;
    }

    /**
     * Uses the same key choice as saveChapterName and prefixes the "read to" text; null when the
     * book is null or no name is stored.
     */
    public String getReadToText(BookHolder book){
        if(book != null){
            int bookId = book.bookId;
            String chapterName = "";
            if(bookId == 0){
                String key = cacheKey(book.bookPath);
                chapterName = BookReadStatusPrefs.getInstance().getString("chapterNameKey"+key, "");
            }else{
                chapterName = BookReadStatusPrefs.getInstance().getString("chapterNameKey"+bookId, "");
            }

            if(TextUtils.isEmpty(chapterName)){
                return null;
            }
            return "已读至 "+chapterName;
        }
        return null;

    }
    /**
     * Stores "size#useChapterIndex#label" under the id key, and does nothing for a null or empty
     * list. Other types find the list position whose mChapterId equals useChapterIndex: with 10
     * chapters and a match at position 6 the label counts 3 unread, and the last position gives
     * no-update. Type 26 treats useChapterIndex as a count: size 10 and index 4 give 6, and an
     * index of 10 or more gives no-update.
     */
    public void saveChapters(int bookId,int type, int useChapterIndex, List<ChapterBean> list){
        if(list!=null && !list.isEmpty()){
            StringBuilder sb = new StringBuilder();
            String key = cacheKey(String.valueOf(bookId));
            sb.append(list.size()).append("#").append(useChapterIndex).append("#");
            if(type!= 26){
                // 未找到当前章节时按第一章处理
                int readIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    if(list.get(i) != null && useChapterIndex == list.get(i).mChapterId){
                        readIndex = i;
                        break;
                    }
                }

                if(readIndex == list.size()-1){
                    sb.append(BookImageView.NO_UPDATE_TEXT);
                }else{
                    sb.append(String.format(BookImageView.UNREAD_CHAPTERS_FORMAT,list.size()-readIndex-1));
                }
            }else{
                if(useChapterIndex>=list.size()){
                    sb.append(BookImageView.NO_UPDATE_TEXT);
                }else{
                    sb.append(String.format(BookImageView.UNREAD_CHAPTERS_FORMAT,list.size()-useChapterIndex));
                }
            }
            BookReadStatusPrefs.getInstance().putString(key, sb.toString());
        }
    }
    /**
     * Writes "total#useIndex#label" under the path key: the latest label when useIndex has reached
     * total, otherwise the remaining count. Example: total 20, useIndex 15 gives
     * REMAINING_PAGES_FORMAT of 5.
     */
    public void saveProgressPage(String bookPath,int total,int useIndex) {
        if (StringUtils.isNullString(bookPath))
            return;

        String percentStr = total+"#"+useIndex+"#";
        String percentText;

        if(useIndex>=total){
            percentText = BookImageView.READ_LATEST_TEXT;
        }else{
            percentText = String.format(BookImageView.REMAINING_PAGES_FORMAT,total-useIndex);
        }

        percentStr += percentText;
        String key = cacheKey(String.valueOf(bookPath));

        BookReadStatusPrefs.getInstance().putString(key, percentStr);
    }

    /**
     * Counts the special entries, not the folders inside bookshelf; 0 before the first load.
     */
    public int getFolderCount() {
        return shelfItems != null ? shelfItems.size() : 0;
    }

    /**
     * Out-of-range or unloaded gives null instead of throwing, so adapters can ask for any
     * position.
     */
    public ShelfEntry getShelfItem(int index) {
        if (bookshelf == null || index < 0 || index >= bookshelf.size())
            return null;
        return bookshelf.get(index);
    }

    public ShelfEntry getFolderItem(int index) {
        if (shelfItems == null || index < 0 || index >= shelfItems.size())
            return null;
        return shelfItems.get(index);
    }

    public int getBookshelfSize() {
        return bookshelf != null ? bookshelf.size() : 0;
    }


    /**
     * Drops any parked restore result on every launcher start, then starts a silent download
     * unless the launch came through CloudSync.
     */
    public void onLauncherStart(LauncherByType launcherByType) {
        clearSyncCache();
        if (launcherByType != LauncherByType.CloudSync) {
            autoSync(true);
        }
    }


    /**
     * Ensures a login through LoginHelper and then runs download with isSilent as its from-shelf
     * flag; a silent run therefore caches a result instead of opening a dialog while uploading is
     * false.
     */
    public void autoSync(final boolean isSilent) {

        LoginHelper.runOrLogin(APP.getCurrActivity(), new Runnable() {
            @Override
            public void run() {
                download(isSilent);
            }
        }, 0, 500, false,
                LauncherByType.CloudSync);
    }

    /**
     * 同步,上传
     */
    public void sync(boolean isSilent) {
        // Tip toasts are always requested; silent calls still pass the daily-date and book-count
        // checks in syncInternal.
        syncInternal(isSilent, true);
    }

    /**
     * Same effect as clearSyncCache: the parked result and its file are both dropped.
     */
    public void clearCache() {
        clearSyncCache();
    }

    public boolean needsReload() {
        return needsReload;
    }

    /**
     * Sets playingVoice on every book in the store list: true only where the id matches and
     * playingVoice is true, false elsewhere, so turning one book on turns all others off.
     */
    public void updatePlayingVoice(int bookId, boolean playingVoice) {
        CopyOnWriteArrayList<BookHolder> books = store.getBooks();
        if (books == null)
            return;

        for (int i = 0; i < books.size(); i++) {
            BookHolder book = books.get(i);
            book.playingVoice = ((bookId == book.bookId) && playingVoice);
        }
    }

    /**
     * Copies the file and cover path of the first book with a matching id, searching top-level
     * type-1 entries first and then every folder, and stops after one update. Both bookshelf and
     * folderBooks must already be loaded.
     */
    public void updateBookInfo(BookItem bookItem) {
        for (ShelfEntry item : bookshelf) {
            if (item.item.type == 1
                    && bookItem.mBookID == item.book.bookId) {
                item.book.bookPath = bookItem.mFile;
                item.book.coverPath = bookItem.mCoverPath;
                return;
            }
        }
        for (CopyOnWriteArrayList<BookHolder> books : folderBooks.values()) {
            for (BookHolder item : books) {
                if (bookItem.mBookID == item.bookId) {
                    item.bookPath = bookItem.mFile;
                    item.coverPath = bookItem.mCoverPath;
                    return;
                }
            }
        }
    }

    /**
     * Excludes null books, books whose id is unset, shelf recommendations and type 27; the
     * similar-book lists and getAllSimilarBooks apply this filter.
     */
    public boolean isVisibleBook(BookHolder book) {
        return book != null && !book.isBookIdUnset() && !book.shelfRecommend && book.bookType != 27;
    }

    /**
     * A folder adds the size of its loaded list, type-5 entries add nothing and every other entry
     * adds one. Example: a book, a folder holding 3 and a type-5 entry count 4.
     */
    public int countBooks() {
        if (bookshelf == null) {
            return 0;
        }
        int total = 0;
        for (ShelfEntry item : bookshelf) {
            if (item != null && item.item != null) {
                int type = item.item.type;
                if (type == 2) {
                    CopyOnWriteArrayList<BookHolder> folderItem = getFolderBooks(item.item.name);
                    if (folderItem != null)
                        total += folderItem.size();
                } else if (type != 5) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * True as soon as a status string exists for the path, even if the book left the shelf;
     * otherwise falls back to a shelf search.
     */
    public boolean hasProgress(String bookPath) {
        if (!StringUtils.isNullString(BookReadStatusPrefs.getInstance().getString(cacheKey(bookPath), ""))) {
            return true;
        }
        return containsPath(bookPath);
    }

    /**
     * Returns true at the first book, top-level or inside a loaded folder, whose id is set;
     * folders not loaded are skipped, and an empty shelf gives false.
     */
    public boolean hasUnread() {
        if (bookshelf == null)
            return false;
        for (ShelfEntry entity : bookshelf) {
            if (entity != null && entity.item != null) {
                int entityType = entity.item.type;
                if (entityType == 2) {
                    CopyOnWriteArrayList<BookHolder> books = getFolderBooks(entity.item.name);
                    if (books == null)
                        continue;
                    for (BookHolder bookHolder : books) {
                        if (!bookHolder.isBookIdUnset()) {
                            return true;
                        }
                    }
                } else if (!entity.book.isBookIdUnset()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads ShelfBookCache rather than bookshelf, so order follows the map and position is left
     * unset. Returns null, not an empty list, when the cache holds no books.
     */
    public List<SimilarityBook> getAllSimilarBooks() {
        if (ShelfBookCache.getInstance().countBooks() <= 0) {
            return null;
        }
        ConcurrentHashMap<Long, BookHolder> itemMap = ShelfBookCache.getInstance().getBooksMap();
        List<SimilarityBook> similarBooks = new ArrayList<SimilarityBook>();
        for (BookHolder book : itemMap.values()) {
            if (!isVisibleBook(book)) continue;
            SimilarityBook similarBook = new SimilarityBook();
            similarBook.bookId = book.bookId;
            similarBook.bookName = book.bookName;
            similarBook.bookAuthor = book.author;
            similarBook.bookCoverPath = book.coverPath;
            similarBook.bookType = book.bookType;
            similarBooks.add(similarBook);
        }
        return similarBooks;
    }

    /**
     * Walks the shelf in order with folders expanded in place, numbering visible books by a
     * running position and stopping once maxCount are collected. Example: maxCount 3 over [A,
     * folder {B, C, D}] gives A, B, C at positions 0 to 2.
     */
    public List<SimilarityBook> getSimilarBooks(int maxCount) {
        List<SimilarityBook> similarBooks = new ArrayList<SimilarityBook>();
        if (bookshelf == null || bookshelf.size() <= 0) {
            return similarBooks;
        }
        int max = maxCount;
        int len = bookshelf.size();
        int visibleIndex = 0;
        for (int i = 0; i < len; i++) {
            if (visibleIndex >= max)
                return similarBooks;
            ShelfEntry item = bookshelf.get(i);
            BookInfo bookInfo = item.item;
            if (bookInfo != null && bookInfo.type == 2) {
                CopyOnWriteArrayList<BookHolder> folderBooks = getFolderBooks(bookInfo.name);
                if (folderBooks != null && folderBooks.size() > 0) {
                    for (int j = 0; j < folderBooks.size(); j++) {
                        if (visibleIndex >= max)
                            return similarBooks;
                        BookHolder book = folderBooks.get(j);
                        if (isVisibleBook(book)) {
                            SimilarityBook similarBook = new SimilarityBook();
                            similarBook.bookId = book.bookId;
                            similarBook.bookName = book.bookName;
                            similarBook.bookAuthor = book.author;
                            similarBook.bookCoverPath = book.coverPath;
                            similarBook.position = visibleIndex++;
                            similarBook.bookType = book.bookType;
                            similarBooks.add(similarBook);
                        }
                    }
                }
            } else if (isVisibleBook(item.book)) {
                SimilarityBook similarBook = new SimilarityBook();
                similarBook.bookId = item.book.bookId;
                similarBook.bookName = item.book.bookName;
                similarBook.bookAuthor = item.book.author;
                similarBook.bookCoverPath = item.book.coverPath;
                similarBook.position = visibleIndex++;
                similarBook.bookType = item.book.bookType;
                similarBooks.add(similarBook);
            }
        }

        return similarBooks;
    }

    /**
     * Builds the whole visible list as getSimilarBooks does, noting where bookId falls, then cuts
     * a window around it. If the id is absent the target stays 0 and the first window is returned.
     * A list no longer than maxCount comes back whole.
     */
    public List<SimilarityBook> getSimilarPage(int maxCount, int bookId) {
        List<SimilarityBook> similarBooks = new ArrayList<SimilarityBook>();
        int targetIndex = 0;
        int visibleIndex = 0;
        if (bookshelf != null && bookshelf.size() > 0) {
            int len = bookshelf.size();
            for (int i = 0; i < len; i++) {
                ShelfEntry item = bookshelf.get(i);
                BookInfo bookItem = item.item;
                if (bookItem != null && bookItem.type == 2) {
                    CopyOnWriteArrayList<BookHolder> folderBooks = getFolderBooks(bookItem.name);
                    if (folderBooks != null && folderBooks.size() > 0) {
                        for (int j = 0; j < folderBooks.size(); j++) {
                            BookHolder book = folderBooks.get(j);
                            if (isVisibleBook(book)) {
                                SimilarityBook similarBook = new SimilarityBook();
                                similarBook.bookId = book.bookId;
                                similarBook.bookName = book.bookName;
                                similarBook.bookAuthor = book.author;
                                similarBook.bookCoverPath = book.coverPath;
                                similarBook.position = visibleIndex++;
                                similarBook.bookType = book.bookType;
                                if (book.bookId == bookId) {
                                    targetIndex = similarBooks.size();
                                }
                                similarBooks.add(similarBook);
                            }
                        }
                    }
                } else if (isVisibleBook(item.book)) {
                    SimilarityBook similarBook = new SimilarityBook();
                    similarBook.bookId = item.book.bookId;
                    similarBook.bookName = item.book.bookName;
                    similarBook.bookAuthor = item.book.author;
                    similarBook.bookCoverPath = item.book.coverPath;
                    similarBook.position = visibleIndex++;
                    similarBook.bookType = item.book.bookType;
                    if (item.book.bookId == bookId) {
                        targetIndex = similarBooks.size();
                    }
                    similarBooks.add(similarBook);
                }
            }
        }

        if (similarBooks.size() <= maxCount)
            return similarBooks;
        int start = 0;
        int end = maxCount;
        // Example with maxCount 10 (halfMax 4) over 30 books: target 2 keeps 0..10; target 12
        // gives 8..17, nine books; target 27 pushes end past 30, so the window becomes 20..30.
        int halfMax = maxCount / 2 - 1;
        if (targetIndex > halfMax - 1) {
            end = targetIndex + halfMax + 1;
            if (end >= similarBooks.size()) {
                end = similarBooks.size();
                start = similarBooks.size() - maxCount;
            } else {
                start = targetIndex - halfMax;
                if (start < 0) {
                    start = 0;
                }
                if (end >= similarBooks.size()) {
                    end = similarBooks.size();
                }
            }
        }
        // The sublist is copied so the result does not depend on the full list built above.
        return new ArrayList<SimilarityBook>(similarBooks.subList(start, end));
    }

    /**
     * With restoreType 1 the deduplicated remote list replaces the shelf as is. Otherwise remote
     * order comes first: remote holders are swapped for matching local objects, and local books
     * and folders the backup lacks are appended after it. Returns the current shelf when the
     * remote list is empty or the shelf is not loaded.
     */
    private List<ShelfEntry> mergeShelf(List<ShelfEntry> body, int restoreType) {
        if (body != null && !body.isEmpty()) {
            removeDuplicates(body);
        }
        if (restoreType == 1) {
            return body;
        }
        if (body == null || body.size() == 0 || bookshelf == null)
            return bookshelf;
        HashMap<String, ArrayList<BookHolder>> folderLocation = new HashMap<String, ArrayList<BookHolder>>();

        // Walking backwards lets remove(i) and remove(j) drop items without shifting the ones
        // still to visit. Items with bookType above 27 are dropped, and so are folders left empty
        // by that.
        for (int i = body.size() - 1; i >= 0; i--) {
            ShelfEntry item = body.get(i);
            if (item.item.type == 2) {
                ArrayList<BookHolder> bookItems = item.folderBooks;
                for (int j = bookItems.size() - 1; j >= 0; j--) {
                    BookHolder dd = bookItems.get(j);
                    if (dd.bookType > 27) {
                        bookItems.remove(j);
                    }
                }
                if (bookItems.size() > 0) {
                    // The same list object stays inside the remote entry, so books added to it
                    // later land in that remote folder.
                    folderLocation.put(item.item.name, bookItems);
                } else {
                    body.remove(i);
                }
            } else if (item.book.bookType > 27) {
                body.remove(i);
            }
        }

        // Local top-level books by id; id 0 is left out so unsynced books never match remote ones.
        SparseArray<ShelfEntry> oldBooks = new SparseArray<ShelfEntry>(bookshelf.size());

        // Local folder books by id, with their folder name, for books with a positive id; the
        // capacity is only a starting size.
        SparseArray<BookLocation> folderIndex = new SparseArray<BookLocation>(
                folderBooks.size() * 2);

        for (ShelfEntry item : bookshelf) {
            if (item.item.type == 1) {
                int bookId = item.book.bookId;
                if (bookId != 0) {
                    oldBooks.put(bookId, item);
                }

            }
        }

        // The cast makes the call resolve to AbstractMap.keySet, returning a plain Set rather than
        // ConcurrentHashMap's own key-set view type.
        for (String folderKey : ((AbstractMap<String, CopyOnWriteArrayList<BookHolder>>) folderBooks).keySet()) {
            for (BookHolder dd : folderBooks.get(folderKey)) {
                if (dd.bookId > 0) {
                    BookLocation location = new BookLocation();
                    location.folderKey = folderKey;
                    location.bookItem = dd;
                    folderIndex.put(dd.bookId, location);
                }
            }
        }

        int processedIdx = 0;
        int bodySize = body.size();
        // The loop ends early once both lookups are empty, since no later remote item could match
        // anything local.
        for (int i = 0; i < bodySize && (oldBooks.size() > 0 || folderIndex.size() > 0); i++) {
            ShelfEntry item = body.get(i);

            if (item.item.type == 2) {
                ArrayList<BookHolder> bookItems = item.folderBooks;
                for (int j = 0; j < bookItems.size(); j++) {
                    BookHolder dd = bookItems.get(j);

                    int bookIdx = oldBooks.indexOfKey(dd.bookId);

                    if (bookIdx >= 0) {
                        ShelfEntry entry = oldBooks.valueAt(bookIdx);
                        // Removing the local entry from bookshelf keeps the final append loop from
                        // adding it a second time.
                        bookshelf.remove(entry);

                        // Inserting at j and removing j + 1 replaces the remote holder with the
                        // local one in the same position.
                        bookItems.add(j, entry.book);
                        bookItems.remove(j + 1);
                    } else {

                        bookIdx = folderIndex.indexOfKey(dd.bookId);

                        if (bookIdx >= 0) {
                            BookLocation location = folderIndex
                                    .valueAt(bookIdx);

                            // The book leaves both the lookup and its local folder list, so
                            // copyList in the final loop no longer sees it.
                            folderIndex.remove(dd.bookId);
                            this.folderBooks.get(location.folderKey).remove(location.bookItem);

                            bookItems.add(j, location.bookItem);
                            bookItems.remove(j + 1);

                        }
                    }
                }
            } else {
                int bookIdx = oldBooks.indexOfKey(item.book.bookId);
                if (bookIdx >= 0) {
                    ShelfEntry entry = oldBooks
                            .valueAt(bookIdx);
                    // The local entry object replaces the remote one at position i, keeping the
                    // local holder with its paths.
                    bookshelf.remove(entry);
                    body.add(i, entry);
                    body.remove(i + 1);
                } else {
                    // A remote top-level book found inside a local folder is taken out of that
                    // folder and wrapped in a new type-1 entry at the remote position.
                    bookIdx = folderIndex.indexOfKey(item.book.bookId);
                    if (bookIdx >= 0) {
                        BookLocation location = folderIndex
                                .valueAt(bookIdx);
                        this.folderBooks.get(location.folderKey).remove(location.bookItem);

                        ShelfEntry entry = new ShelfEntry();
                        entry.book = location.bookItem;
                        entry.item = new BookInfo();
                        entry.item.type = 1;

                        body.add(i, entry);
                        body.remove(i + 1);
                    }
                }
            }

        }

        // processedIdx starts at 0 here, so every local entry still in bookshelf is appended after
        // the remote ones. Type-1 books are added as they are. A folder gets a copy of its current
        // local list: merged into a remote folder of the same name, or appended when non-empty.
        // Entries of other types are not carried over.
        for (; processedIdx < bookshelf.size(); processedIdx++) {
            ShelfEntry entry = bookshelf
                    .get(processedIdx);
            BookInfo entryInfo = entry.item;
            if (entryInfo.type == 1) {
                body.add(entry);
            } else if (entryInfo.type == 2) {

                entry.folderBooks = copyList(this.folderBooks.get(entryInfo.name));
                if (folderLocation.containsKey(entry.item.name)) {
                    folderLocation.get(entry.item.name)
                            .addAll(entry.folderBooks);
                } else if (entry.folderBooks.size() > 0) {
                    body.add(entry);
                }
            }
        }
        return body;
    }

    /**
     * Keeps the first occurrence of each book id across top-level entries and folders, in list
     * order, and removes later ones. Null entries and null folder books are dropped, and a folder
     * emptied by this is dropped too. The id list is scanned linearly, so the cost grows with the
     * square of the book count.
     */
    private void removeDuplicates(List<ShelfEntry> body) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Iterator<ShelfEntry> entryIt = body.iterator();
        while (entryIt.hasNext()) {
            ShelfEntry entry = entryIt.next();
            if (entry == null) {
                entryIt.remove();
                continue;
            }
            if (entry.item.type == 2) {
                ArrayList<BookHolder> items = entry.folderBooks;
                Iterator<BookHolder> bookIt = items.iterator();
                while (bookIt.hasNext()) {
                    BookHolder dd = bookIt.next();
                    if (dd == null) {
                        bookIt.remove();
                        continue;
                    }
                    if (ids.contains(dd.bookId)) {
                        bookIt.remove();
                    } else {
                        ids.add(dd.bookId);
                    }
                }
                if (items.isEmpty()) {
                    entryIt.remove();
                }
            } else {
                if (ids.contains(entry.book.bookId)) {
                    entryIt.remove();
                } else {
                    ids.add(entry.book.bookId);
                }
            }
        }
    }

    /**
     * A shallow copy: the new ArrayList holds the same BookHolder objects. Null in gives null out.
     */
    private ArrayList<BookHolder> copyList(CopyOnWriteArrayList<BookHolder> list) {
        if (list == null)
            return null;
        ArrayList<BookHolder> newList = new ArrayList<BookHolder>();
        for (BookHolder dd : list) {
            newList.add(dd);
        }
        return newList;
    }


    /**
     * Uploads the shelf in the background. With no books it stops, showing a toast only for a
     * manual backup. The encoded JSON is compressed and posted as form part "file" named "a.gzip",
     * with signature headers. Manual calls log begin and finish events and show result toasts when
     * showTip is set.
     */
    private void backupToCloud(final boolean isSilent, final boolean showTip) {
        if (store.getBooks().size() == 0) {
            if (!isSilent) {//图书为空用户手动备份书架
                APP.showToast(R.string.bookshelf_sync_book_empty);
            }
            return;
        }
        if (!isSilent) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "backup");
            map.put("cli_res_type", "backup");
            map.put("status", "begin");
            BEvent.clickEvent(map, true, null);
        }
        // Null means no book had a non-zero id, so nothing is uploaded and no message appears.
        String raw = buildUploadJson();
        if (raw == null)
            return;
        byte[] bytes = null;
        try {
            bytes = CryptoUtil.compress(raw.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.E("log", e.getMessage());
        }

        String url = URL.appendURLParam(URL.URL_BOOKSHELF_UPLOAD) + ENABLE_SYNC_PARAM;

        LOG.D("ShelfDataManager", url);
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "a.gzip",
                        body)
                .build();


        // The MD5 of the compressed bytes is only checked for emptiness; without a hash or a user
        // name nothing is sent and no toast appears.
        String hash = MD5.fileMD5(new ByteArrayInputStream(bytes));
        String token = Account.getInstance().getUserName();
        if (TextUtils.isEmpty(hash) || TextUtils.isEmpty(token))
            return;
        // The multipart body is written once into a buffer so its MD5 can go into the signed
        // string; the same built body object is then posted.
        Buffer buffer = new Buffer();
        try {
            requestBody.writeTo(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] multipart = buffer.readByteArray();

        long timestamp = System.currentTimeMillis();

        // The signed text is: MD5 of the multipart bytes, "&", sorted query parameters and "&"
        // when present, URL path and "&" when present, then the timestamp and a device constant.
        // Its SHA-256 hex goes into X-SIG-Sign, and the same timestamp goes into X-SIG-Timestamp.
        StringBuilder sb = new StringBuilder();

        Uri uri = Uri.parse(url);

        String path = uri.getPath();
        sb.append(MD5.getMD5(multipart));
        sb.append("&");

        Map<String, String> params = queryParams(uri);
        String headParams = Util.getSortedParamStr(params);
        if (!TextUtils.isEmpty(headParams)) {
            sb.append(headParams);
            sb.append("&");
        }

        if (!TextUtils.isEmpty(path)) {
            sb.append(path);
            sb.append("&");
        }

        sb.append(timestamp);
        sb.append(Device.SIGN_SECRET);
        String sign = sb.toString();
        String signature = sha256(sign);

        Request request = new Request.Builder().addHeader("X-SIG-Sign", signature)
                .addHeader("X-SIG-Alg", "SHA256")
                .addHeader("X-AppId", Device.APP_ID)
                .addHeader("X-SIG-Timestamp", String.valueOf(timestamp)).url(url).post(requestBody).build();

        // A new client per upload, with 30-second connect and write timeouts; the call is
        // enqueued, so the method returns before any response.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30
                , TimeUnit.SECONDS).build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isSilent) {
                    APP.hideProgressDialog();
                    if (showTip) {
                        APP.showToast(R.string.backup_error_try);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a manual backup the progress dialog is hidden, and with showTip the toast
                // reports success for code 0 or the server's msg otherwise. A body that is not
                // JSON is only logged, and the finish event is still sent.
                if (!isSilent) {

                    try {
                        APP.hideProgressDialog();
                        JSONObject json = new JSONObject(response.body().string());
                        int errCode = json.optInt("code");
                        if (showTip) {
                            if (errCode == 0) {
                                APP.showToast(R.string.bookshelf_sync_backup_success);
                            } else {
                                APP.showToast(json.optString("msg"));
                            }
                        }
                    } catch (JSONException e) {
                        LOG.E("log", e.getMessage());
                    }


                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "backup");
                    map.put("cli_res_type", "backup");
                    map.put("status", "finish");
                    BEvent.clickEvent(map, true, null);
                } else {// 静默备份后记录当天日期
                    SPHelperTemp.getInstance().setString(Account.getInstance().getUserName() + "_" + AUTO_SYNC_DATE_KEY, DATE.getDateYMD());
                }
            }
        });

        // Shown right after enqueuing, before any result is known.
        if (!isSilent && showTip) {
            APP.showToast(APP.getString(R.string.bookshelf_sync_backuping));
        }

    }

    /**
     * Parameters without a value are skipped; for repeated names getQueryParameter supplies the
     * first value.
     */
    private Map<String, String> queryParams(Uri uri) {
        Map<String, String> map = new HashMap<>();
        Set<String> names = uri.getQueryParameterNames();
        if (names == null || names.isEmpty()) return map;
        for (String name : names) {
            String value = uri.getQueryParameter(name);
            if (value == null) continue;
            map.put(name, value);
        }
        return map;
    }

    /**
     * Hashes the text's bytes in the platform default charset and returns lowercase hex via
     * sha256BytesToHex, or "" when SHA-256 is unavailable.
     */
    private String sha256(String unHash) {
        String result = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digester.update(unHash.getBytes());
            result = com.torbedor.iReader.cache.glide.util.Util.sha256BytesToHex(digester.digest());
        } catch (NoSuchAlgorithmException e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * 云同步
     *
     * @param isfromShelf 标记是否来自书架菜单
     */
    private void download(final boolean isfromShelf) {
        // Non-shelf calls show a cancellable progress dialog whose cancel sets the flag and
        // cancels the current channel; shelf-started calls run without it.
        cancelled = false;
        if (!isfromShelf) {
            APP.showProgressDialog("", new APP.OnDialogCancelListener() {
                @Override
                public void onCancel(Object o) {
                    cancelled = true;
                    httpChannel.cancel();
                }
            });
        }

        httpChannel = new HttpChannel();
        httpChannel.setHttpEventCallback(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest transaction, int event, Object o) {
                // After a cancel, late events are ignored so no toast or dialog appears.
                if (cancelled) {
                    return;
                }
                switch (event) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        int code = -1;
                        String body = null;
                        String msg = null;
                        APP.hideProgressDialog();
                        try {
                            // A body that fails to parse leaves code at -1, which falls into the
                            // failure branch.
                            JSONObject object = new JSONObject((String) o);
                            code = object.optInt("code");
                            body = object.optString("body");
                            msg = object.optString("msg");
                        } catch (JSONException e) {
                            LOG.E("log", e.getMessage());
                        }
                        if (code == BOOK_EMPTY_CODE) {
                            // 备份文件数据为空不直接提示。用户自主点击手动恢复时再提示
                            if (!isfromShelf) {
                                APP.showToast(R.string.bookshelf_sync_restore_book_empty);
                            }
                        } else if (code == 0) {
                            // 静默同步时先缓存结果，稍后再弹出恢复弹窗
                            if (isfromShelf && !uploading) {
                                syncCache = new SyncCache();
                                syncCache.body = body;
                                syncCache.message = msg;
                                saveSyncCache();
                            } else {
                                startSync(msg, body, false, isfromShelf);
                            }

                        } else {
                            if (!isfromShelf) {
                                APP.showToast( APP.getString(R.string.bookshelf_sync_restore_fail));
                            }
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        APP.hideProgressDialog();
                        if (!isfromShelf) {
                            APP.showToast( R.string.online_net_error_tip);
                        }
                        break;
                }
            }
        });
        // The sync flag is appended after the common URL parameters; the two boolean flags are
        // passed to sendRequest as they are.
        String url = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD) + ENABLE_SYNC_PARAM;
        httpChannel.sendRequest(url, null, true, true);
    }

    /**
     * Clears both the in-memory result and its file so neither a later resumeSync nor
     * loadSyncCache finds it.
     */
    public void clearSyncCache() {
        syncCache = null;
        FILE.delete(PATH.getCloudCachePath());
    }

    /**
     * Sets uploading, which stays set until resetUploading or onLogout, then shows any parked
     * result as a shelf-started sync and discards it.
     */
    public void resumeSync() {
        uploading = true;
        if (syncCache != null) {
            startSync(syncCache.message, syncCache.body, syncCache.fromCache, true);
            clearSyncCache();
        }
    }

    /**
     * Reads the cache file, passes it through Util.encrypt as saveSyncCache did when writing, and
     * parses it; a loaded result is marked fromCache and the file is deleted. Any failure,
     * including a missing file, is logged, and with no result a silent sync runs instead.
     */
    public void loadSyncCache() {
        try {
            syncCache = JSON.parseObject(Util.encrypt(FILE.read(PATH.getCloudCachePath())),
                    SyncCache.class);
            if (syncCache != null) {
                syncCache.fromCache = true;
            }
            FILE.delete(PATH.getCloudCachePath());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        if (syncCache == null) {
            sync(true);
        }
    }

    /**
     * Creates the parent directories first, since the cache path may not exist yet; fromCache is
     * not written.
     */
    public void saveSyncCache() {
        if (syncCache != null) {
            File file = new File(PATH.getCloudCachePath());
            file.getParentFile().mkdirs();
            String json = JSON.toJSONString(syncCache);
            String str_res_content = Util.encrypt(json);
            FILE.writeFile(str_res_content.getBytes(), PATH.getCloudCachePath());
        }
    }

    public void resetUploading() {
        this.uploading = false;
    }

    /** The books of a folder, read from the store when not held yet. */
    public CopyOnWriteArrayList<BookHolder> getFolderItems(String folderName) {
        CopyOnWriteArrayList<BookHolder> books = getFolderBooks(folderName);
        return books != null ? books : loadFolder(folderName);
    }

    public int getBookCount() {
        return countBooks();
    }

    /** Books on the shelf; with reload, the shelf is read first when it is not loaded. */
    public int countShelfBooks(boolean reload) {
        return reload ? countBooksFresh(true) : countBooks();
    }

    /** All visible books of the shelf, folders expanded, for the user to pick from. */
    public List<SimilarityBook> getSelectedBooks() {
        return getSimilarBooks(Integer.MAX_VALUE);
    }

    /** Drops the sync state of the user who logged out. */
    public void onLogout() {
        cancelled = true;
        uploading = false;
        clearSyncCache();
    }

    /**
     * Returns true when the caller may show its dialog now; while a restore dialog is open it
     * keeps the dialog, replacing any held earlier, and returns false.
     */
    public boolean holdDialog(ShelfDialog dialog) {
        if (!syncing) {
            return true;
        }
        this.dialog = dialog;
        return false;
    }

    /**
     * Collects top-level books with a non-zero id and folders with at least one such book, then
     * serializes them and passes the JSON through Util.encrypt. Returns null when nothing
     * qualifies.
     */
    private String buildUploadJson() {
        List<ShelfEntry> entries = new ArrayList<>();
        for (int i = 0; i < bookshelf.size(); i++) {
            ShelfEntry item = bookshelf.get(i);
            if (item == null) {
                continue;
            }
            if (item.item.type == 2) {
                CopyOnWriteArrayList<BookHolder> books = folderBooks.get(item.item.name);
                if (books != null) {
                    List<BookHolder> folder = new ArrayList<>();
                    for (int j = 0; j < books.size(); j++) {
                        BookHolder book = books.get(j);
                        if (book.bookId != 0) {
                            folder.add(books.get(j));
                        }
                    }
                    if (folder.size() > 0) {
                        // The filtered list is written into the live shelf entry itself, so that
                        // entry's folderBooks field keeps it after the upload.
                        item.folderBooks = (ArrayList<BookHolder>) folder;
                        entries.add(item);
                    }
                }
            } else if (item.book.bookId != 0) {
                entries.add(item);
            }

        }
        if (entries.size() == 0)
            return null;
        String content = JSON.toJSONString(entries);
        return Util.encrypt(content);
    }

    public void removeReadStatus(String bookPath) {
        BookReadStatusPrefs.getInstance().remove(cacheKey(bookPath));
    }

    /**
     * Both path and id strings go through here, so every status key is the MD5 of "read_status_"
     * plus that text; a null path hashes "read_status_null".
     */
    private String cacheKey(String bookPath) {
        String key = "read_status_" + bookPath;
        return MD5.md5(key);
    }

    /**
     * Progress of 1 or more gives finished, or latest for non-fine, non-voice books; 0 or less
     * gives unread. Values between are clamped to 0.001..0.999 and floored to tenths of a percent:
     * 0.4567 gives 45.6, 0.0004 gives 0.1 and 0.9996 gives 99.9. Locale.CHINA fixes '.' as the
     * decimal mark.
     */
    private String formatProgress(float progress, boolean isFine, boolean isVoice) {
        if (progress >= 1) {
            if (isVoice) {
                return BookImageView.READ_FINISHED_TEXT;
            }
            return isFine ? BookImageView.READ_FINISHED_TEXT : BookImageView.READ_LATEST_TEXT;
        } else if (progress <= 0) {
            return BookImageView.UNREAD_TEXT;
        }
        if (progress < 0.001f) {
            progress = 0.001f;
        }
        if (progress > 0.999f) {
            progress = 0.999f;
        }
        float percent = (float) (Math.floor(progress * 1000) / 10.0);
        String str = String.format(Locale.CHINA, "%.1f", percent);
        return String.format(BookImageView.PERCENT_FORMAT, str) + "%";
    }

    public boolean isDefaultTheme() {
        return ThemeManager.getInstance().isDefaultTheme();
    }

    /**
     * Logs how long the layout property lookup took; false when the file has no property.
     */
    public boolean isFineBook(String path) {
        long currentTime = System.currentTimeMillis();
        Book_Property mProperty = LayoutCore.getFileBookProperty(path);
        LOG.E("isFineBook", "耗时 " + (System.currentTimeMillis() - currentTime));
        if (mProperty != null) {
            return mProperty.isFineBookNotFromEbk;
        }
        return false;
    }

    /**
     * Reloads only when the shelf is null or empty, then counts as countBooks does.
     */
    public int countBooksFresh(boolean flag) {
        if (bookshelf == null || bookshelf.size() == 0)
            reloadShelfData();
        return countBooks();
    }

    /**
     * A manual call asks for a login if needed and then backs up. A silent call backs up only when
     * the user is logged in, today differs from the last recorded silent backup, and the store
     * holds at least the threshold number of books. Example: threshold 20 and 25 books backs up
     * once per day.
     */
    public void syncInternal(final boolean isSilent, final boolean showTip) {
        cancelled = false;
        if (bookshelf == null || bookshelf.size() == 0)
            reloadShelfData();

        int bookNum = 1;

        if (isSilent) {
            String date = DATE.getDateYMD();
            String hisDate = SPHelperTemp.getInstance().getString(Account.getInstance().getUserName() + "_" + AUTO_SYNC_DATE_KEY, "");
            int canUploadNum = SPHelper.getInstance().getInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", Integer.MAX_VALUE);
            // A stored 0 counts as no threshold; with Integer.MAX_VALUE a silent backup needs that
            // many books in the store.
            if (canUploadNum == 0) {
                canUploadNum = Integer.MAX_VALUE;
            }
            bookNum = !date.equals(hisDate) && store.getBooks().size() >= canUploadNum ? 1 : 0;
        }
        if (bookNum != 0) {
            if (!isSilent) {
                LoginHelper.runOrLogin(APP.getCurrActivity(), new Runnable() {
                    @Override
                    public void run() {
                        backupToCloud(isSilent, showTip);
                    }
                }, 0, 500, false,
                        LauncherByType.CloudSync);
            } else if (Account.getInstance().isLoggedIn()) {
                backupToCloud(isSilent, showTip);
            }
        }
    }

    /**
     * With an empty local shelf, a shelf-started sync shows the single-choice dialog, where result
     * 3 replaces the shelf; any other start restores at once. With books present, the two-choice
     * dialog merges on 2 and replaces on 3. Answers that restore nothing trigger a silent sync for
     * cached results. Each answer logs a click, clears syncing and shows any held dialog.
     */
    private void startSync(final String message, final String body, final boolean fromCache,
                           final boolean isfromShelf) {
        if (bookshelf == null || bookshelf.size() == 0)
            reloadShelfData();
        RestoreDialog restoreDialog = new RestoreDialog();
        String pageName ="书架";
        if (bookshelf == null || bookshelf.size() == 0) {
            if (isfromShelf) {
                syncing = true;
                GlobalFieldRely.isShowShelfSync = true;
                restoreDialog.showRestoreDialog(false, message, new RestoreDialog.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        String resultText = "";
                        boolean shouldSkip = false;
                        if (result == 3) {
                            restoreBooks(body, 1, fromCache, isfromShelf);
                            resultText = "recovery";
                            shouldSkip = true;
                        } else if (result == 1) {
                            resultText = "cancel";
                        }
                        if (!shouldSkip && fromCache) {
                            sync(true);
                        }
                        report(isfromShelf, resultText,"同步书籍备份弹窗2");

                        syncing = false;
                        GlobalFieldRely.isShowShelfSync = false;
                        if (dialog != null) {
                            dialog.show();
                            dialog = null;
                        }
                    }
                }, null);

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type",  isfromShelf? "bookshelf-" + pageName :"backup_set-" + "书籍备份设置页面");
                map.put("page_name",isfromShelf ? "书架" : "书籍备份设置页面");
                map.put("cli_res_type", "expose");
                map.put("block_type", "window");
                map.put("block_name", "同步书籍备份弹窗2");
                BEvent.showEvent(map, true, null);
            } else {
                restoreBooks(body, 1, fromCache, isfromShelf);
            }
        } else {

            syncing = true;
            GlobalFieldRely.isShowShelfSync=true;
            restoreDialog.showRestoreDialog(true,message,new RestoreDialog.ResultCallback() {
                @Override
                public void onResult(int result) {
                    String resultText = "";
                    boolean shouldSkip = false;
                    if (result == 2) {
                        restoreBooks(body, 0, fromCache, isfromShelf);
                        resultText = "hold";
                        shouldSkip = true;
                    } else if (result == 3) {
                        restoreBooks(body, 1, fromCache, isfromShelf);
                        resultText = "empty";
                        shouldSkip = true;
                    } else if (result == 1) {
                        resultText = "cancel";
                    }
                    if (!shouldSkip && fromCache) {
                        sync(true);
                    }
                    report(isfromShelf, resultText, "同步书籍备份弹窗1");
                    syncing = false;
                    GlobalFieldRely.isShowShelfSync = false;
                    if (dialog != null) {
                        dialog.show();
                        dialog = null;
                    }
                }
            }, null);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type",  isfromShelf? "bookshelf-" + pageName :"backup_set-" + "书籍备份设置页面");
            map.put("page_name",isfromShelf ? "书架" : "书籍备份设置页面");
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "同步书籍备份弹窗1");
            BEvent.showEvent(map, true, null);
        }
        // Runs right after the dialog is shown, before the user answers; the callbacks use the
        // captured message and body, so they still work.
        clearSyncCache();
    }

    /**
     * Downloads the backup bytes from body, then decompresses them, decodes UTF-8, passes the text
     * through Util.encrypt, parses the entries and merges them. The merged shelf is saved to the
     * store, the repository rebuilt and memory reloaded, in that order, so the reload reads the
     * saved data.
     */
    private void restoreBooks(final String body, final int restoreType, final boolean fromCache,
                              final boolean isfromShelf) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "recovery");
        map.put("cli_res_type", "recovery");
        map.put("status", "begin");
        BEvent.clickEvent(map, true, null);
        APP.showToast( R.string.bookshelf_sync_restoring);

        httpChannel = new HttpChannel();
        httpChannel.setHttpEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest transaction, int event, Object o) {
                if (cancelled) {
                    return;
                }
                switch (event) {
                    // Any failure in decoding, parsing, merging or saving lands in the catch below
                    // and shows the failure toast for the request's origin.
                    case 6:
                        try {
                            byte[] btData = (byte[]) o;
                            byte[] bytes = CryptoUtil.decompress(btData);
                            o = new String(bytes ,"UTF-8");
                            List<ShelfEntry> shelfEntries = JSON.parseArray(Util.encrypt((String) o),
                                    ShelfEntry.class);
                            shelfEntries = mergeShelf(shelfEntries, restoreType);
                            store.saveShelf(shelfEntries);
                            BookShelfRepo.getInstance().rebuildShelfItems();
                            reloadShelfData();
                            APP.hideProgressDialog();

                            if (isfromShelf) {
                                APP.showToast( R.string.bookshelf_sync_restore_success_tip2);
                            } else {
                                APP.showToast( R.string.bookshelf_sync_restore_success);
                            }
                            // Only while uploading is set is message 10112 sent after a successful
                            // restore.
                            if (uploading) {
                                APP.sendEmptyMessage(10112);
                            }
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "recovery");
                            map.put("cli_res_type", "recovery");
                            map.put("status", "finish");
                            BEvent.clickEvent(map, true, null);
                            // A restore that came from a parked result is followed by a silent
                            // backup of the merged shelf.
                            if (fromCache) {
                                sync(true);
                            }
                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                            APP.showToast(
                                    !isfromShelf ? R.string.bookshelf_sync_restore_fail
                                            : R.string.bookshelf_sync_restore_bookshelf_fail);
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        APP.showToast(
                                !isfromShelf ? R.string.bookshelf_sync_restore_fail
                                        : R.string.bookshelf_sync_restore_bookshelf_fail);
                        break;
                }

            }
        });
        httpChannel.downloadBytes(body);
    }

    /**
     * Logs the user's answer to a restore dialog, keyed by the dialog's block name and by whether
     * it was opened from the shelf or the backup settings page.
     */
    private void report(boolean isfromShelf, String cli_res_id,String blockName) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("cli_res_type", cli_res_id);
        map.put("page_type",  isfromShelf?  "bookshelf-书架" :"backup_set-书籍备份设置页面");
        map.put("page_name", isfromShelf ? "书架" : "书籍备份设置页面");
        map.put("block_type", "window");
        map.put("block_name",blockName);
        BEvent.clickEvent(map, true, null);
    }

    /**
     * Appended to both the upload and the download URL after the common parameters.
     */
    public static final String ENABLE_SYNC_PARAM = "&enableSync=1";
}
