package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The server stand-in's shelf head: {@code Sign.Data} answers a user's (usr) sign-in state of the
 * day as SignInManager.parseSignData reads it (signed today or not, the days signed in a row, one
 * button whose empty text leaves the app its own label), and {@code Bookshelf.DigestReadtime} the
 * user's reading minutes of the day and week as ReadActivityInfo.parse reads them. The days signed
 * and the minutes read are this server's state per user; sign-in itself is an H5 page, which is
 * not served, and the reader never sends its reading time (Upload.ReadTime's payload can't be
 * built), so a visitor is not signed and has read no minutes here.
 */
final class ShelfHead {

    private final Map<String, Set<LocalDate>> signed = new HashMap<>();
    private final Map<String, Map<LocalDate, Integer>> minutes = new HashMap<>();

    private ShelfHead() {
    }

    static void register(AppServer server) {
        ShelfHead head = new ShelfHead();
        server.onCa("Sign.Data", request -> {
            head.sign(request);
            return true;
        });
        server.onCa("Bookshelf.DigestReadtime", request -> {
            head.readTime(request);
            return true;
        });
    }

    private synchronized void sign(AppServer.Request request) throws IOException {
        Set<LocalDate> days = signed.computeIfAbsent(String.valueOf(request.param("usr")), k -> new HashSet<>());
        LocalDate day = LocalDate.now();
        int row = days.contains(day) ? 0 : -1;
        while (days.contains(day.minusDays(row + 1))) {
            row++;
        }
        try {
            JSONObject button = new JSONObject().put("desc", "").put("icon", "").put("text", "").put("url", "")
                    .put("tip", new JSONObject().put("title", "已连续签到" + (row + 1) + "天").put("desc", ""));
            request.envelope(0, "ok", new JSONObject().put("isSigned", days.contains(day) ? 1 : 0)
                    .put("currentTs", System.currentTimeMillis() / 1000).put("cacheTime", 0)
                    .put("tip", new JSONArray()).put("button", new JSONArray().put(button)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized void readTime(AppServer.Request request) throws IOException {
        Map<LocalDate, Integer> days = minutes.computeIfAbsent(String.valueOf(request.param("usr")), k -> new HashMap<>());
        LocalDate today = LocalDate.now();
        int week = 0;
        for (int i = 0; i < today.getDayOfWeek().getValue(); i++) {
            week += days.getOrDefault(today.minusDays(i), 0);
        }
        try {
            request.envelope(0, "ok", new JSONObject().put("activityId", "readtime").put("jumpUrl", "")
                    .put("readingTime", week).put("totalTime", -1)
                    .put("weekTimelong", new JSONObject().put("read", week).put("listen", 0))
                    .put("todayTimelong", new JSONObject().put("read", days.getOrDefault(today, 0))));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
