package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server stand-in's accounts: visitor registration. {@code Account.Regist} ({code, msg, body}:
 * user_id, and name as the other parser reads it, reg_type, nick, zyeid) and {@code Auto.Register}
 * ({Status, Data}: UserName, Rgt, NickName, zyeid) give each device (its imei) one visitor, made
 * on its first registration and given again after. Sign-in is not rebuilt.
 */
final class Accounts {

    /** The registration type of a visitor. */
    static final String VISITOR = "3";

    private final Map<String, String[]> visitors = new ConcurrentHashMap<>();

    private Accounts() {
    }

    static void register(AppServer server) {
        Accounts accounts = new Accounts();
        server.onCa("Account.Regist", request -> {
            String[] visitor = accounts.visitor(request);
            request.envelope(0, "", json("user_id", visitor[0], "name", visitor[0], "reg_type", VISITOR,
                    "nick", visitor[1], "zyeid", visitor[2]));
            return true;
        });
        server.onCa("Auto.Register", request -> {
            String[] visitor = accounts.visitor(request);
            request.json(json("Status", "OK", "Data", json("UserName", visitor[0], "Rgt", VISITOR,
                    "NickName", visitor[1], "zyeid", visitor[2])));
            return true;
        });
    }

    /** The visitor (usr, nick, zyeid) of the requesting device, made on its first registration. */
    private synchronized String[] visitor(AppServer.Request request) {
        String device = String.valueOf(request.param("imei"));
        String[] visitor = visitors.get(device);
        if (visitor == null) {
            int n = 100001 + visitors.size();
            visitor = new String[]{"i" + n, "游客" + n, "e" + n};
            visitors.put(device, visitor);
        }
        return visitor;
    }

    /** A JSON object of name, value pairs. */
    static JSONObject json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
