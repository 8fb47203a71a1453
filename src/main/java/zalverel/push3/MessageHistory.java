/*
 * Keeps up to ten recently seen message ids, newest first, so a repeated message can be detected.
 * The constructor loads the list from the shared manager's string cache as one dash-joined string,
 * and save() writes it back in the same form. Changes made by recordMessage stay in memory only
 * until save() is called.
 */
package zalverel.push3;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.norrevo.NorrevoManager;

public class MessageHistory {

    public static final int MAX_SIZE = 10;
    public static final String SEPARATOR = "-";

    public static MessageHistory instance = new MessageHistory();

    public static MessageHistory getInstance() {
        return instance;
    }

    public List<String> ids = null;

    public MessageHistory() {
        ids = new CopyOnWriteArrayList<>();
        String messIdStr = NorrevoManager.getInstance().getStringCached("key_norrevo_messid_history", "");
        // A missing or blank cached value leaves the list empty instead of holding one empty id.
        if (messIdStr != null && !TextUtils.isEmpty(messIdStr.trim())) {
            ids.clear();
            ids.addAll(Arrays.asList(messIdStr.split(SEPARATOR)));
        }
    }

    public void save() {
        // An empty list is never written, so the stored string keeps its previous value in that
        // case.
        if (ids != null && ids.size() > 0) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i != 0) {
                    buffer.append(SEPARATOR);
                }
                buffer.append(ids.get(i));
            }
            NorrevoManager.getInstance().setStringAndNotify("key_norrevo_messid_history", buffer.toString(), "");
        }
    }

    /**
     * 记录消息ID, 返回true表示此消息之前未被记录过
     */
    public boolean recordMessage(MessageInfo messageInfo) {
        // 此消息之前未被记录过
        boolean isNewMessage = !ids.remove(String.valueOf(messageInfo.getId()));

        // 历史的消息ID列表是否已满
        if (isNewMessage && ids.size() >= MAX_SIZE) {
            // With ten ids held, the oldest at index 9 is dropped before the new id goes to index
            // 0, keeping the size at ten. A repeated id was already removed above, so it never
            // causes an eviction.
            ids.remove(MAX_SIZE - 1);
        }
        ids.add(0, String.valueOf(messageInfo.getId()));
        return isNewMessage;
    }
}
