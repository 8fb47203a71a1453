/*
 * Keeps a process-wide, ordered list of string records without duplicates, and stores it as one
 * comma-joined, gzip-compressed file. The file path is built from the app package, the user and
 * the device, so each account on a device has its own file. load merges that file's pieces into
 * the list through add, and save writes the joined list back. If the list is empty, save deletes
 * the file instead. Mutators and join lock the shared instance, but getRecords returns the live
 * list itself.
 */
package zalverel.slide;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import app.util2.PackageUtils;
import app.util2.StringUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class PredCache {

    public static final String PRED_SUFFIX = ".pred";
    public static PredCache instance;
    /**
     * Insertion-ordered, and add keeps out duplicates. An entry holding a comma would come back as
     * separate entries after a save and a load.
     */
    public LinkedList<String> records;

    public PredCache() {
        this.records = new LinkedList<>();
    }

    public static final String getSignatureMd5() {
        // Hashes the app's package name; getFilePath uses the result as the file-name prefix.
        return MD5.getMD5(PackageUtils.getPackageName(APP.getAppContext()));
    }

    private synchronized String join(LinkedList<String> linkedList) {
        if (linkedList == null) {
            return null;
        }
        // An empty list deletes the stored file and returns "". save treats that as blank and
        // writes nothing, so saving with no records removes the file.
        if (linkedList.size() == 0) {
            FILE.delete(getFilePath());
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Iterator<String> it = linkedList.iterator();
        while (it.hasNext()) {
            builder.append(it.next() + ",");
        }
        // Drops the trailing comma. For example, records a and b build "a,b," and then "a,b".
        builder.deleteCharAt(builder.lastIndexOf(","));
        return builder.toString();
    }

    public static final String getUserDeviceKey() {
        String userName = Account.getInstance().getUserName();
        // A blank user name becomes empty, so a logged-out key is "&" followed by the device id.
        if (StringUtils.isBlank(userName)) {
            userName = "";
        }
        return userName + "&" + Device.deviceId;
    }

    public static PredCache getInstance() {
        if (instance == null) {
            synchronized (PredCache.class) {
                if (instance == null) {
                    PredCache predCache = new PredCache();
                    instance = predCache;
                    return predCache;
                }
            }
        }
        return instance;
    }

    public synchronized LinkedList<String> getRecords() {
        return this.records;
    }

    public String getFilePath() {
        return PATH.getBackupDir() + getSignatureMd5() + getUserDeviceKey() + PRED_SUFFIX;
    }

    public synchronized boolean contains(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // A comma-joined argument matches if any one piece is recorded. For example, "x,y" returns
        // true when only "y" is present.
        if (str.contains(",")) {
            String[] split = str.split(",");
            for (int i = 0; i < split.length; i++) {
                if (this.records.contains(split[i])) {
                    return true;
                }
            }
        } else if (this.records.contains(str)) {
            return true;
        }
        return false;
    }

    public synchronized void remove(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        // Removes each comma-separated piece on its own and skips pieces that are not present.
        if (str.contains(",")) {
            String[] split = str.split(",");
            for (int i = 0; i < split.length; i++) {
                if (this.records.contains(split[i])) {
                    this.records.remove(split[i]);
                }
            }
        } else {
            this.records.remove(str);
        }
    }

    public synchronized void add(String str) {
        if (!this.records.contains(str)) {
            this.records.add(str);
        }
    }

    /**
     * Merges the file into the current records rather than replacing them. For example, file
     * content "a,b" with records [b] gives [b, a].
     */
    public void load() {
        String readContent = readContent();
        if (!TextUtils.isEmpty(readContent)) {
            if (readContent.contains(",")) {
                String[] split = readContent.split(",");
                for (String str : split) {
                    add(str);
                }
                return;
            }
            add(readContent);
        }
    }

    public synchronized void save() {
        String join = join(this.records);
        // A blank join comes from an empty list, whose file join has already deleted, or from a
        // null list.
        if (StringUtils.isBlank(join)) {
            return;
        }
        Util.saveGzipData(getFilePath(), join);
    }

    public synchronized String readContent() {
        return Util.readGzipData(getFilePath());
    }
}
