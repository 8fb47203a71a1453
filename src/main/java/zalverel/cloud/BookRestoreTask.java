/*
 * Restores one book's cloud notes. sendRequest loads the book's local highlights, ideas and
 * bookmarks, sends their item lists with an MD5 of each list's JSON text, and requestRestore
 * encrypts and posts that payload. The reply goes to parseRestoreResponse, which decrypts it. When
 * status is "0" and res holds a bookbase, it hands res, booksById and layout to a CloudNoteParser
 * and passes the parser's result to the listener. booksById is set up by sendRequest and handed to
 * the parser, so the request step comes before parsing.
 */
package zalverel.cloud;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.HttpChannel;

import app.cloud.model.BookNotes;
import app.cloud.model.NotesJson;
import app.util2.CryptoUtil;
import app.util2.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookRestoreTask extends BaseCloudTask {

    /**
     * Rendering core handed unchanged to the note parser; null when the three-argument constructor
     * is used.
     */
    public LayoutCore layout;

    public long bookId;
    /**
     * Loaded book keyed by its bookKey. It is recreated on each sendRequest and holds at most one
     * entry, or none when the book fails to load.
     */
    public LinkedHashMap<String, BookNotes> booksById;

    /**
     * Leaves bookId at 0 and layout null, so sendRequest then loads BookNotes for id 0.
     */
    public BookRestoreTask(String bookUnique, String syncKey, String uniqueId) {
        super(null, syncKey, uniqueId, bookUnique);
    }

    public BookRestoreTask(LayoutCore layout, long bookId, String bookUnique, String syncKey, String uniqueId) {
        super(null, syncKey, uniqueId, bookUnique);
        this.bookId = bookId;
        this.layout = layout;
    }

    /**
     * A blank payload sends nothing. bookUnique, the restore address, forms the start of the
     * request query, followed by book_id. A failed request is dropped without notice.
     */
    public void requestRestore(String payload) {
        if (StringUtils.isBlank(payload)) {
            return;
        }

        try {
            byte[] encrypted = CryptoUtil.encrypt(payload.getBytes("UTF-8"));
            // Example: with bookId 42 the query ends in "&book_id=42".
            String url = bookUnique + "&book_id=" + bookId;
            channel.postWithSignature(url, encrypted, new HttpChannel.ResponseCallback() {
                @Override
                public void onSuccess(ResponseBody body) {
                    try {
                        parseRestoreResponse(body.bytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail() {

                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Returns at once when canProceed is false. Any decryption, charset or JSON error is only
     * logged, with no listener call. A non-"0" status, or a res without bookbase, reports error
     * code 0.
     */
    public void parseRestoreResponse(byte[] rawData) {
        if (!canProceed())
            return;

        byte[] decrypted = CryptoUtil.decrypt(rawData);
        try {
            String json = new String(decrypted, "UTF-8");
            JSONObject root = new JSONObject(json);
            String status = root.optString("status", "");
            boolean success = status.equals("0");
            if (success) {
                // The listener receives a list holding the single parser result.
                ArrayList results = new ArrayList<>();
                JSONObject res = root.optJSONObject("res");
                String from = root.optString("fromType");

                // fromType "ebk" sets the flag the parser gets; any other or missing value gives
                // false.
                boolean fromEbk = "ebk".equals(from);

                JSONObject bookBase = null;
                if (res != null) {
                    bookBase = res.optJSONObject("bookbase");
                }
                if (bookBase != null) {
                    FeeRequest request = new CloudNoteParser();
                    request.parse(booksById, res, fromEbk, layout);
                    results.add(request.result);
                    if (listener != null) {
                        listener.onSuccess(results);
                    }
                } else {
                    reportError(0);
                }
            } else {
                reportError(0);
            }


        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void reportError(int errorCode) {
        if (listener != null) {
            listener.onError(errorCode);
        }
    }

    @Override
    public void sendRequest() {
        // Reset before loading so a map from an earlier call is not handed to the parser.
        booksById = new LinkedHashMap<>();
        try {
            NotesJson json = new NotesJson();
            json.userName = uniqueId;
            json.rights = syncKey;
            BookNotes book = new BookNotes(bookId);
            // When the book fails to load, versionList stays unset and the payload still goes out
            // with only the user name and rights.
            boolean loaded = book.loadBook();
            if (loaded) {
                NotesJson.VersionList versions = new NotesJson.VersionList();
                versions.bookId = String.valueOf(book.bookKey);
                versions.notesVersions = book.getHighlightItems();
                versions.scaleNotesVersions = book.getIdeaItems();
                versions.bookmarksVersions = book.getBookmarkItems();

                // Each MD5 is taken over the JSON text of one list, for highlights, ideas and
                // bookmarks in turn, so a change in any item alters that list's digest.
                JSONArray notesArray = versions.toJsonArray(versions.notesVersions);
                versions.notesMd5 = MD5.getMD5(notesArray.toString());
                JSONArray ideaArray = versions.toJsonArray(versions.scaleNotesVersions);
                versions.scaleNotesMd5 = MD5.getMD5(ideaArray.toString());
                JSONArray bookmarkArray = versions.toJsonArray(versions.bookmarksVersions);
                versions.bookmarksMd5 = MD5.getMD5(bookmarkArray.toString());

                json.versionList = versions;
                booksById.put(book.bookKey, book);
            }

            LOG.I("Cloud", "Restore:" + json.getJSONObject().toString());
            requestRestore(json.getJSONObject().toString());

        } catch (Exception e) {

        }
    }
}
