/*
 * Keeps a short file-backed history of push IDs, most recent first, and reports whether an ID is
 * new. Each call reads the dash-joined list, puts the ID at the front, and writes the list back.
 */
package app.push;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushIdFilter {

    public static final String separator = "-";
    public static final int maxHistory = 8;
    public static final String historyFile = PATH.getCacheDirInternal() + ".key_pushid_history";

    public static boolean isNewPushId(String pushId) {
        boolean result;
        List<String> pushIdHistory = new CopyOnWriteArrayList<String>();
        String strData = FILE.readPathContent(historyFile);
        LOG.I("PushMessageFilter", "strData:" + strData + " pushId:" + pushId + " myPid:" + android.os.Process.myPid());
        // A missing or whitespace-only file counts as no history.
        if (strData != null && !TextUtils.isEmpty(strData.trim())) {
            String[] histories = strData.split(separator);
            pushIdHistory.addAll(Arrays.asList(histories));
        }
        // remove returns true for a repeat, so result is false; e.g. history "a-b" and ID "b"
        // gives false and writes "b-a". Only new IDs trim the list, dropping index 7 so that after
        // the prepend it holds at most 8.
        if (result = !pushIdHistory.remove(String.valueOf(pushId))) {
            if (pushIdHistory.size() >= maxHistory) {
                pushIdHistory.remove(maxHistory - 1);
            }
        }
        // String.valueOf turns a null ID into the text "null".
        pushIdHistory.add(0, String.valueOf(pushId));
        StringBuilder historyKey = new StringBuilder();
        for (int i = 0; i < pushIdHistory.size(); i++) {
            if (i != 0) {
                historyKey.append(separator);
            }
            historyKey.append(pushIdHistory.get(i));
        }
        FILE.writePathContent(historyFile, historyKey.toString());
        LOG.I("PushMessageFilter", "historyKey.toString():" + historyKey.toString() + " result:" + result);
        pushIdHistory.clear();
        historyKey.setLength(0);
        return result;
    }

}
