/*
 * Holds a map from shelf class name to class type, and converts class lists to and from a JSON
 * string kept in the general config. saveToConfig writes Chapter entries as a JSON array of
 * name/type objects, and loadClassList reads that string back into new Chapter objects; neither
 * touches the map. The map changes only through putClassType, removeClass and clearAll, all
 * synchronized on the instance.
 */
package app.bookshelf.links;

import android.text.TextUtils;

import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.model.Chapter;
import zalverel.stats.BookShelfStats;

public final class ShelfClassManager {

    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_READ_TIME = 1;
    public static final byte TYPE_LOCAL_BOOK = 2;
    public static final byte TYPE_READ_HISTORY = 3;
    public static final byte TYPE_DEFAULT = TYPE_READ_TIME;
    public static ShelfClassManager instance;
    /**
     * Insertion-ordered, so the remove-then-put in putClassType moves an updated name to the end.
     */
    public LinkedHashMap<String, Integer> classTypes;

    public class ClassKeys {
        public static final String KEY_CLASS_NAME = "className";
        public static final String KEY_CLASS_TYPE = "classType";
    }

    public static ShelfClassManager getInstance() {
        synchronized (ShelfClassManager.class) {
            if (instance == null) {
                instance = new ShelfClassManager();
                return instance;
            }
        }
        return instance;
    }

    public ShelfClassManager() {
        classTypes = new LinkedHashMap<>();
    }

    /**
     * A null or empty list saves "[]". Entries with an empty title are skipped, so two titled
     * entries out of three give a two-element array.
     */
    public void saveToConfig(List<Chapter> list) {
        int i = 0;
        int size = list == null ? 0 : list.size();
        JSONArray array = new JSONArray();
        while (i < size) {
            try {
                Chapter chpt = list.get(i);
                if (!TextUtils.isEmpty(chpt.chapterTitle)) {
                    JSONObject object = new JSONObject();
                    object.put(ClassKeys.KEY_CLASS_NAME, chpt.chapterTitle);
                    object.put(ClassKeys.KEY_CLASS_TYPE, chpt.chapterType);
                    array.put(object);
                }
                i++;
            } catch (Exception ex) {
                // stop at the first failing entry but still save what was collected
                break;
            }
        }
        ConfigMgr.getInstance().getGeneralConfig().changeBookShelfClassList(array.toString());
    }

    public synchronized void removeClass(String str) {
        if (classTypes.containsKey(str))
            classTypes.remove(str);
    }

    public synchronized int getCount() {
        return classTypes.size();
    }

    /**
     * Returns null rather than an empty set. The returned set is a live view of the map's keys and
     * is read without the lock.
     */
    public Set<String> getClassNames() {
        return classTypes.isEmpty() ? null : classTypes.keySet();
    }

    public synchronized void clearAll() {
        if (classTypes == null) {
            return;
        }
        classTypes.clear();
    }

    /**
     * A null type only removes the name. Either way, the resulting map size is reported to
     * BookShelfStats.
     */
    public synchronized void putClassType(String str, Integer num) {
        if (classTypes.containsKey(str))
            classTypes.remove(str);
        if (num != null) {
            classTypes.put(str, num);
        }
        BookShelfStats.getInstance().updateClassCount(classTypes.size());
    }

    /**
     * Names not in the map report TYPE_LOCAL_BOOK (2), not TYPE_NONE or TYPE_DEFAULT.
     */
    public synchronized int getClassType(String str) {
        if (!classTypes.containsKey(str))
            return TYPE_LOCAL_BOOK;
        return classTypes.get(str);
    }

    public List<Chapter> loadClassList() {
        String sort = ConfigMgr.getInstance().getGeneralConfig().mBookShlefClassList;
        ArrayList<Chapter> chapterList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(sort);
            int arrayLen = jsonArray.length();
            for (int i = 0; i < arrayLen; i++) {
                Chapter chpt = new Chapter();
                JSONObject object = (JSONObject) jsonArray.get(i);
                chpt.chapterTitle = object.getString(ClassKeys.KEY_CLASS_NAME);
                // The type is read as a string and parsed as a byte, so a value outside -128..127
                // throws. Any failure ends the loop and returns the entries built so far, and an
                // unparsable config yields an empty list.
                chpt.chapterType = Byte.parseByte(object.getString(ClassKeys.KEY_CLASS_TYPE));
                // chapterIndex comes from the title's hash code, so equal titles share an index.
                chpt.chapterIndex = chpt.chapterTitle.hashCode();
                chapterList.add(chpt);
            }
        } catch (Exception e) {
        }
        return chapterList;
    }

    public synchronized boolean hasClasses() {
        return classTypes.size() > 0;
    }
}
