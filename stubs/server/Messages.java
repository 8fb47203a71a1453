package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The server stand-in's message centre: messages in modules ("notice", "message") and their
 * groups, kept while the server runs, newest first. It answers the groups of a module that hold
 * messages, a group's messages after a lastId, marking read (one, or all of a group or of the 消息
 * tab), deleting (some or all) and the time of the last visit (/zybk/api/message/*,
 * ClientApi_Message.DelAll and DelBatch).
 */
final class Messages {

    /** A message of a module's group. */
    private static final class Message {
        final int id;
        final String module;
        final String group;
        final String title;
        final String content;
        final long time;
        boolean read;

        Message(int id, String module, String group, String title, String content) {
            this.id = id;
            this.module = module;
            this.group = group;
            this.title = title;
            this.content = content;
            this.time = System.currentTimeMillis() / 1000 - 3600 * id;
        }
    }

    /** The groups, with their names: the "message" module's, then the "notice" module's. */
    private static final String[][] GROUPS = {{"reply", "评论回复"}, {"like", "点赞"}, {"system", "系统通知"}};

    /** The group type of the centre's 消息 tab (MessageFragment), which lists all the module's groups. */
    private static final String TAB = "community";

    private final List<Message> messages = new ArrayList<>();

    private Messages() {
        messages.add(new Message(1, "message", "reply", "书友乙回复了你", "同意，山门记尤其好看"));
        messages.add(new Message(2, "message", "reply", "书友甲回复了你", "这份书单很适合入门"));
        messages.add(new Message(3, "message", "like", "书友小林赞了你的评论", "这份书单很适合入门"));
        messages.add(new Message(4, "notice", "system", "欢迎来到书城", "书单频道上新了三份书单"));
    }

    static void register(AppServer server) {
        Messages state = new Messages();
        server.onPath("/zybk/api/message/groups", request -> state.groups(request));
        server.onPath("/zybk/api/message/listByGroup", request -> state.list(request));
        server.onPath("/zybk/api/message/setRead", request -> state.change(request, true, false));
        server.onPath("/zybk/api/message/setReadAll", request -> state.change(request, true, true));
        server.onPath("/zybk/api/message/delete", request -> state.change(request, false, false));
        server.onCa("ClientApi_Message.DelBatch", request -> state.change(request, false, false));
        server.onCa("ClientApi_Message.DelAll", request -> state.change(request, false, true));
        server.onPath("/zybk/api/message/hasNew", request -> state.unread(request));
        server.onPath("/zybk/api/message/init", request -> state.now(request));
    }

    /** The module's groups that hold messages: each with its newest one, and its time while one is unread. */
    private synchronized boolean groups(AppServer.Request request) throws IOException {
        JSONArray groups = new JSONArray();
        try {
            for (String[] group : GROUPS) {
                Message newest = null;
                long unread = 0;
                for (Message message : of(request.param("moduleType"), group[0])) {
                    newest = newest == null ? message : newest;
                    unread = unread == 0 && !message.read ? message.time : unread;
                }
                if (newest != null) {
                    groups.put(new JSONObject().put("group_type", group[0]).put("group_name", group[1])
                            .put("title", newest.title).put("timestamp", String.valueOf(unread)));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        request.envelope(0, "OK", groups);
        return true;
    }

    /** A page of a group's messages older than lastId (newer messages have lower ids). */
    private synchronized boolean list(AppServer.Request request) throws IOException {
        int after = number(request.param("lastId"), 0);
        int size = number(request.param("size"), 20);
        JSONArray data = new JSONArray();
        String last = "";
        try {
            for (Message message : of(request.param("moduleType"), request.param("groupType"))) {
                if (message.id > after && data.length() < size) {
                    data.put(new JSONObject().put("id", String.valueOf(message.id)).put("title", message.title)
                            .put("content", message.content).put("isRead", message.read ? 1 : 0)
                            .put("publishTime", String.valueOf(message.time)).put("type", message.group));
                    last = String.valueOf(message.id);
                }
            }
            request.envelope(0, "OK", new JSONObject().put("lastId", last).put("data", data));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    /**
     * Marks read or deletes the messages of msgIds, or with all, every message of the module's
     * group (of every group without one, or for the 消息 tab's), of every module without one.
     */
    private synchronized boolean change(AppServer.Request request, boolean read, boolean all) throws IOException {
        List<String> ids = Arrays.asList(String.valueOf(request.param("msgIds")).split(","));
        String module = request.param("moduleType");
        String group = request.param("groupType");
        for (Message message : new ArrayList<>(messages)) {
            if (all ? (module == null || module.equals(message.module))
                    && (group == null || TAB.equals(group) || group.equals(message.group))
                    : ids.contains(String.valueOf(message.id))) {
                if (read) {
                    message.read = true;
                } else {
                    messages.remove(message);
                }
            }
        }
        request.envelope(0, "OK", null);
        return true;
    }

    private synchronized boolean unread(AppServer.Request request) throws IOException {
        int unread = 0;
        for (Message message : messages) {
            unread += message.read ? 0 : 1;
        }
        request.envelope(0, "OK", unread);
        return true;
    }

    private boolean now(AppServer.Request request) throws IOException {
        request.envelope(0, "OK", String.valueOf(System.currentTimeMillis() / 1000));
        return true;
    }

    private List<Message> of(String module, String group) {
        List<Message> of = new ArrayList<>();
        for (Message message : messages) {
            if (message.module.equals(module) && (group == null || message.group.equals(group))) {
                of.add(message);
            }
        }
        return of;
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
