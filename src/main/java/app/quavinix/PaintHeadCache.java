/*
 * Keeps, per book ID, an insertion-ordered map from page index to a pending download URL. It
 * persists that map to one text file per book and account user name under the paint-head URL
 * directory, one line of page index, the ### separator and URL per page. putPage, getPage and
 * removePage touch memory only; save writes the map out, and load reads it back while skipping
 * pages whose paint file is already on disk.
 */
package app.quavinix;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import app.util2.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaintHeadCache {
    public static final String SEPARATOR = "###";
    public static PaintHeadCache instance = null;
    public ConcurrentHashMap<String, LinkedHashMap<Integer, String>> cache = new ConcurrentHashMap<>();

    /**
     * The second check runs under the class lock, so two threads racing through the first check
     * still build a single instance.
     */
    public static PaintHeadCache getInstance() {
        if (instance == null) {
            synchronized (PaintHeadCache.class) {
                if (instance == null) {
                    instance = new PaintHeadCache();
                }
            }
        }
        return instance;
    }

    public void removePage(String bookId, int pageIndex) {
        LinkedHashMap<Integer, String> pages;
        if (cache.containsKey(bookId)) {
            pages = cache.get(bookId);
        } else {
            pages = null;
        }
        if (pages != null) {
            pages.remove(Integer.valueOf(pageIndex));
        }
    }

    public void save(String bookId) {
        saveToFile(bookId);
    }

    public void loadFromFile(String bookId) {
        String filePath = PATH.getPaintHeadURLDir() + "icu_" + bookId + "_" + Account.getInstance().getUserName();
        try {
            // A missing file makes FileReader throw, and the empty catch below swallows it, so the
            // cache is left as it was.
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    return;
                }
                if (!StringUtils.isNullString(line)) {
                    // split takes a regex, but ### has no special characters. A line like 3###u
                    // gives [3, u]. A line with an empty URL, or with ### inside the URL, gives a
                    // length other than 2 and is skipped.
                    String[] array = line.split(SEPARATOR);
                    if (array.length == 2) {
                        int pageIndex = Integer.parseInt(array[0]);
                        String pageUrl = array[1];
                        String localPath = PATH.getPaintPath(bookId, String.valueOf(pageIndex));
                        // pages already on disk need no pending URL
                        if (!FILE.isExist(localPath)) {
                            // putPage keeps any existing entry, so loading twice never replaces a
                            // URL already held in memory.
                            putPage(bookId, pageIndex, pageUrl);
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    public void saveToFile(String bookId) {
        String headURLParentPath = PATH.getPaintHeadURLDir();
        String filePath = headURLParentPath + "icu_" + bookId + "_" + Account.getInstance().getUserName();
        if (!FILE.isDirExist(headURLParentPath)) {
            FILE.createDir(headURLParentPath);
        }
        LinkedHashMap<Integer, String> pages = cache.get(bookId);
        // An absent or empty map deletes the file instead of writing an empty one; removeAll
        // relies on this to clear the persisted state.
        if (pages == null || pages.size() <= 0) {
            FILE.delete(filePath);
            return;
        }
        File file = new File(filePath);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            file.createNewFile();
            // Lines come out in the page map's insertion order.
            for (Map.Entry<Integer, String> entry : pages.entrySet()) {
                writer.write(entry.getKey() + SEPARATOR + entry.getValue());
                writer.newLine();
            }
        } catch (IOException e) {
        } finally {
            FILE.close(writer);
        }
    }

    /**
     * Gives an empty string when the book is unknown, but null when the book is known and the page
     * index has no entry.
     */
    public String getPage(String bookId, int pageIndex) {
        if (cache.containsKey(bookId)) {
            return cache.get(bookId).get(pageIndex);
        }
        return "";
    }

    /**
     * Null-string URLs are ignored, and an existing index is never overwritten: the first URL
     * stored wins until removePage drops it.
     */
    public void putPage(String bookId, int pageIndex, String url) {
        if (StringUtils.isNullString(url)) {
            return;
        }
        LinkedHashMap<Integer, String> pages;
        if (!cache.containsKey(bookId)) {
            LinkedHashMap<Integer, String> pages2 = new LinkedHashMap<>();
            pages = pages2;
            cache.put(bookId, pages2);
        } else {
            pages = cache.get(bookId);
        }
        if (!pages.containsKey(pageIndex)) {
            pages.put(pageIndex, url);
        }
    }

    public void load(String bookId) {
        loadFromFile(bookId);
    }

    /**
     * Dropping the map first makes saveToFile find no pages and delete the book's file.
     */
    public void removeAll(String bookId) {
        cache.remove(bookId);
        saveToFile(bookId);
    }

    public LinkedHashMap<Integer, String> getPages(String bookId) {
        return cache.get(bookId);
    }
}
