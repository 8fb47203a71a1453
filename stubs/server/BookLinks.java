package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The server stand-in's answer to the app's own book link (ireader://book/readbook?bookid=, for a
 * book not on the shelf): {@code Buttoninfo.Index&bid=} gives the commands of a catalogue book,
 * {code, body: [{cmd}]}, of which the app runs the first: the book read online from its chapter 1
 * (weixin_read, as a shared page's link gives it), its chapters then fetched as {@link Books} sends
 * them.
 */
final class BookLinks {

    private BookLinks() {
    }

    static void register(AppServer server) {
        server.onCa("Buttoninfo.Index", request -> {
            Catalog.Book book = Catalog.book(Integer.parseInt(request.param("bid")));
            if (book == null) {
                request.envelope(1, "书籍不存在", null);
                return true;
            }
            try {
                JSONObject read = new JSONObject().put("Action", "weixin_read").put("Data", new JSONObject()
                        .put("FileName", book.name + ".ebk3").put("FileId", book.id).put("Type", 2).put("ChapterId", 1)
                        .put("DownloadURL", request.base() + "/zybook3/app/app.php?ca=Chap.Download&bid=" + book.id + "&cp=1"));
                request.envelope(0, "OK", new JSONArray().put(new JSONObject().put("cmd", read.toString())));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return true;
        });
    }
}
