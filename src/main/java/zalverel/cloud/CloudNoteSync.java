/*
 * Backs up the local notes of several books against the server's version lists. sendRequest calls
 * loadVersions, which loads each book, records it in bookVersions and bookNames, and requests
 * versions for the comma-joined book keys. The binary reply travels through forwardBytes and
 * handleEncryptedResponse to handleBackupResponse. That method either merges each server entry
 * with mergeRemoteNotes, dropping local items the server has at the same or a newer time, or takes
 * every loaded book whole when the server lists none. buildBackupList turns the rest into payload
 * entries, and uploadBackup posts them encrypted, with the status reply going to ignoreResponse.
 */
package zalverel.cloud;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import app.cloud.model.BookNotes;
import app.cloud.model.BookSyncPayload;
import app.cloud.model.NoteEntry;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.CryptoUtil;
import app.util2.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudNoteSync extends BaseCloudTask {

    /**
     * Passed to every BookSyncBuilder this task creates.
     */
    public String userId;
    /**
     * Filled by loadVersions with book key to row id and version. mergeRemoteNotes uses it to skip
     * server entries for books not sent, and the empty-res path loads notes for each of its
     * values.
     */
    public LinkedHashMap<String, BookVersion> bookVersions;
    /**
     * Row id to book key, the reverse lookup of bookVersions, also filled by loadVersions.
     */
    public LinkedHashMap<Long, String> bookNames;

    public CloudNoteSync(ArrayList<Long> bookIds, String bookUnique, String syncKey, String uniqueId, String userId)
    {
        super(bookIds, syncKey, uniqueId, bookUnique);
        this.userId = userId;
    }

    /**
     * Clears the pending-change marks for every book in ids. It is not called at present.
     * bookNames must already be filled by loadVersions, and an
     * id missing from it gives a null key.
     */
    private String buildBookIdList()
    {
        int count = ids == null ? 0 : ids.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            long bookId = ids.get(i);
            BookSyncBuilder builder = new BookSyncBuilder(userId);
            String bookKey = bookNames.get(bookId);
            if (i < count - 1)
                sb.append(",");
            CloudManager.getInstance().removePending(bookKey);
        }
        return sb.toString();
    }

    /**
     * Entry point the upload callback uses to hand the status reply to ignoreResponse.
     */
    public static void forwardStatusResponse(CloudNoteSync task, String json) {
        task.ignoreResponse(json);
    }

    /**
     * Reads status and msg of the upload reply but acts on neither; malformed JSON is swallowed.
     */
    private void ignoreResponse(String responseJson) {
        if (!canProceed())
        {
            return;
        }

        try
        {
            JSONObject root = new JSONObject(responseJson);
            String status = root.optString("status", "");
            String msg = root.optString("msg", "");
            boolean success = status.equals("0");
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Entry point the version request's listener uses for the raw reply bytes.
     */
    public static void forwardBytes(CloudNoteSync task, byte[] data) {
        task.handleEncryptedResponse(data);
    }

    /**
     * Skips all work when canProceed is false. Decryption and UTF-8 decoding errors are logged,
     * and nothing is uploaded.
     */
    private void handleEncryptedResponse(byte[] data) {
        if (!canProceed())
        {
            return;
        }

        try
        {
            byte[] decrypted = CryptoUtil.decrypt(data);
            String json = new String(decrypted, "UTF-8");
            handleBackupResponse(json);
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * Status "0" is the only success value. With an empty or missing "res", all local notes of
     * the loaded books are passed to uploadBackup.
     */
    private void handleBackupResponse(String json) {
        try
        {
            JSONObject root = new JSONObject(json);
            String status = root.optString("status", "");
            JSONArray resArray = root.optJSONArray("res");
            boolean success = status.equals("0");
            // Any status other than "0" ends the sync with no upload and no listener call.
            if ( success)
            {
                // A missing res array counts as empty, which leads to the full backup branch.
                int resCount = resArray == null ? 0 : resArray.length();
                ArrayList<BookSyncPayload.BookEntry> backupEntries = null;
                if (resCount <= 0)
                {
                    ArrayList<BookNotes> allNotes = new ArrayList<>();
                    // Only books that loaded in loadVersions are in bookVersions. Each is reloaded
                    // here, and a book that now fails to load is left out.
                    for (BookVersion version : bookVersions.values()) {
                        BookNotes bookNotes = new BookNotes(version.bookId);
                        if (bookNotes.loadBook())
                        {
                            allNotes.add(bookNotes);
                        }
                    }
                    backupEntries = buildBackupList(allNotes);
                }
                else
                {
                    ArrayList<BookNotes> notesList = new ArrayList<>();
                    for (int i = 0; i < resCount; i++) {
                        JSONObject bookJson = resArray.optJSONObject(i);
                        BookNotes bookNotes = mergeRemoteNotes(bookJson);
                        if (bookNotes != null)
                        {
                            notesList.add(bookNotes);
                        }
                        // Rebuilt after every server entry, so after the last pass backupEntries
                        // covers all merged books. Entries whose book key is unknown add nothing.
                        backupEntries = buildBackupList(notesList);
                    }
                }

                // When res lists entries but none matches a loaded book, backupEntries is an empty
                // list and a payload with no books is still built and posted.
                BookSyncPayload payload = new BookSyncPayload();
                payload.setBooks(backupEntries);
                JSONObject payloadJson = payload.getJSONObject();
                uploadBackup(payloadJson.toString());
            }
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * The payload is logged before the checks, so skipped uploads still appear in the log. A blank
     * uniqueId or payload sends nothing, and errors while encrypting or posting are dropped.
     */
    private void uploadBackup(String payloadJson) {
        LOG.I("Cloud", "BackUp:" + payloadJson);
        if (StringUtils.isBlank(uniqueId) || StringUtils.isBlank(payloadJson))
        {
            return;
        }
        try
        {
            byte[] encrypted = CryptoUtil.encrypt(payloadJson.getBytes("UTF-8"));
            // Unlike the restore task, the URL is bookUnique alone with no added query.
            channel.postWithSignature(bookUnique, encrypted, new HttpChannel.ResponseCallback() {
                @Override
                public void onSuccess(ResponseBody body) {
                    try {
                        forwardStatusResponse(CloudNoteSync.this, body.string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail() {

                }
            });
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Does nothing with no ids. A book that fails to load is left out of the key list and both
     * maps, and if none loads no request is made.
     */
    private void loadVersions() {
        int bookCount = ids == null ? 0 : ids.size();
        if (bookCount == 0)
            return;

        StringBuilder bookKeysBuilder = new StringBuilder();
        bookVersions = new LinkedHashMap<>();
        bookNames = new LinkedHashMap<>();

        for (int i = 0; i < bookCount; i++) {
            long bookId = ids.get(i);
            BookNotes notes = new BookNotes(bookId);
            if (notes.loadBook())
            {
                String bookKey = notes.bookKey;
                bookKeysBuilder.append(bookKey);
                // The comma depends on the position in ids, not on how many books loaded; when all
                // load, keys a, b, c give "a,b,c".
                if (i < bookCount - 1) {
                    bookKeysBuilder.append(",");
                }

                BookVersion ver = new BookVersion();
                // versionNumber comes from bookIdNum, while bookId holds the row id later passed
                // to BookNotes.
                ver.versionNumber = String.valueOf(notes.bookIdNum);
                ver.bookId = notes.bookRowId;
                bookVersions.put(notes.bookKey, ver);
                bookNames.put(ver.bookId, notes.bookKey);
            }
        }

        String bookKeys = bookKeysBuilder.toString();
        if (StringUtils.isBlank(bookKeys))
        {
            return;
        }

        // A fresh channel is used here rather than the inherited one, and every event other than 6
        // is ignored.
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest sender, int evt, Object result)
            {
                // 6: binary response body received
                if (evt == 6)
                {
                    forwardBytes(CloudNoteSync.this, (byte[]) result);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_VERSION + "?bookids=" + bookKeys));
    }

    /**
     * Returns null when bookid names a book not in bookVersions, so the caller skips it. Otherwise
     * it returns the reloaded local notes of that book with the items the server already holds
     * removed.
     */
    private BookNotes mergeRemoteNotes(JSONObject bookJson) {
        String bookKey = bookJson.optString("bookid", "");
        JSONArray noteVersions = bookJson.optJSONArray("booknotesVerList");
        JSONArray bookmarkVersions = bookJson.optJSONArray("bookmarksVerList");
        JSONArray ideaVersions = bookJson.optJSONArray("bookScaleNotesVerList");
        int bookmarkCount = bookmarkVersions == null ? 0 : bookmarkVersions.length();
        int noteCount = noteVersions == null ? 0 : noteVersions.length();
        int ideaCount = ideaVersions == null ? 0 : ideaVersions.length();

        BookVersion version = bookVersions.get(bookKey);
        if (version == null) {
            return null;
        }

        LinkedHashMap<String, Long> remoteBookmarks = new LinkedHashMap<>();
        LinkedHashMap<String, Long> remoteNotes = new LinkedHashMap<>();
        LinkedHashMap<String, Long> remoteIdeas = new LinkedHashMap<>();

        // Each server list maps uniquecheck to marktime; a repeated key keeps its last time and a
        // missing marktime counts as 0.
        for (int i = 0; i < bookmarkCount; i++) {
            JSONObject item = bookmarkVersions.optJSONObject(i);
            String key = item.optString("uniquecheck", "");
            long time = item.optLong("marktime", 0L);
            remoteBookmarks.put(key, time);
        }

        for (int i = 0; i < noteCount; i++) {
            JSONObject item = noteVersions.optJSONObject(i);
            String key = item.optString("uniquecheck", "");
            long time = item.optLong("marktime", 0L);
            remoteNotes.put(key, time);
        }

        for (int i = 0; i < ideaCount; i++) {
            JSONObject item = ideaVersions.optJSONObject(i);
            String key = item.optString("uniquecheck", "");
            long time = item.optLong("marktime", 0L);
            remoteIdeas.put(key, time);
        }

        BookNotes bookNotes = new BookNotes(version.bookId);
        bookNotes.loadBook();

        ArrayList<String> duplicateBookmarks = new ArrayList<>();
        ArrayList<String> duplicateNotes = new ArrayList<>();
        ArrayList<String> duplicateIdeas = new ArrayList<>();

        // 本地变动
        ArrayList<String> localChanges = CloudManager.getInstance().getPendingIds(bookNotes.bookKey);
        // localChanges is this book's pending-id list, and each key found in the local maps below
        // is removed from it.
        int localChangeCount = localChanges == null ? 0 : localChanges.size();

        // 比对处理
        LinkedHashMap<String, NoteEntry> localBookmarks = bookNotes.bookmarkMap;
        if (localBookmarks != null) {
            Iterator<Map.Entry<String, NoteEntry>> iterator = localBookmarks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, NoteEntry> entry = iterator.next();
                String key = entry.getKey();

                if (localChanges != null)
                    localChanges.remove(key);
                Long remoteTime = remoteBookmarks.get(key);
                // Example: with local time 1500, a server marktime of 1700 or 1500 marks the
                // bookmark as already on the server. A local time of 1800 keeps it for upload, and
                // a key the server lacks is always kept.
                if (remoteTime != null && remoteTime >= entry.getValue().time) {
                    duplicateBookmarks.add(key);
                }
            }
        }

        LinkedHashMap<String, NoteEntry> localNotes = bookNotes.highlightMap;
        if (localNotes != null) {
            Iterator<Map.Entry<String, NoteEntry>> iterator = localNotes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, NoteEntry> entry = iterator.next();
                String key = entry.getKey();

                if (localChanges != null)
                    localChanges.remove(key);
                Long remoteTime = remoteNotes.get(key);
                if (remoteTime != null && remoteTime >= entry.getValue().time) {
                    duplicateNotes.add(key);
                }
            }
        }

        LinkedHashMap<String, NoteEntry> localIdeas = bookNotes.ideaMap;
        if (localIdeas != null) {
            Iterator<Map.Entry<String, NoteEntry>> iterator = localIdeas.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, NoteEntry> entry = iterator.next();
                String key = entry.getKey();

                if (localChanges != null)
                    localChanges.remove(key);
                Long remoteTime = remoteIdeas.get(key);
                if (remoteTime != null && remoteTime >= entry.getValue().time) {
                    duplicateIdeas.add(key);
                }
            }
        }

        // 移除服务端已经存在的
        int bookmarkDupCount = duplicateBookmarks.size();
        int noteDupCount = duplicateNotes.size();
        int ideaDupCount = duplicateIdeas.size();

        // Removal happens after the scans so the maps are not changed while being iterated.
        // preIndex only offsets the loop ranges, and each list is still read from index 0. For
        // example, with 2 bookmark and 3 note duplicates the note loop runs i from 2 to 4 and
        // reads indices 0 to 2.
        int preIndex = 0;
        for (int i = 0; i < bookmarkDupCount; i++) {
            String key = duplicateBookmarks.get(i);
            bookNotes.bookmarkMap.remove(key);
        }
        preIndex += bookmarkDupCount;

        for (int i = preIndex; i < preIndex + noteDupCount; i++) {
            String key = duplicateNotes.get(i - preIndex);
            bookNotes.highlightMap.remove(key);
        }
        preIndex += noteDupCount;

        for (int i = preIndex; i < preIndex + ideaDupCount; i++) {
            String key = duplicateIdeas.get(i - preIndex);
            bookNotes.ideaMap.remove(key);
        }

        return bookNotes;
    }

    /**
     * Makes one payload entry per book from the ids of the items left in its bookmark, highlight
     * and idea maps, then clears that book's pending marks. A book with empty or null maps still
     * passes three empty id lists to the builder.
     */
    private ArrayList<BookSyncPayload.BookEntry> buildBackupList(ArrayList<BookNotes> notesList) {
        int count = notesList == null ? 0 : notesList.size();
        ArrayList<BookSyncPayload.BookEntry> resultList = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            BookNotes notes = notesList.get(i);

            ArrayList<Long> highlightIds = new ArrayList<>();
            ArrayList<Long> bookmarkIds = new ArrayList<>();
            ArrayList<Long> ideaIds = new ArrayList<>();

            BookSyncBuilder builder = new BookSyncBuilder(userId);
            LinkedHashMap<String, NoteEntry> bookmarkMap = notes.bookmarkMap;
            if (bookmarkMap != null) {
                Iterator<Map.Entry<String, NoteEntry>> iterator = bookmarkMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, NoteEntry> pair = iterator.next();
                    NoteEntry noteEntry = pair.getValue();
                    bookmarkIds.add(Long.valueOf(noteEntry.id));
                }
            }

            LinkedHashMap<String, NoteEntry> highlightMap = notes.highlightMap;
            if (highlightMap != null) {
                Iterator<Map.Entry<String, NoteEntry>> iterator = highlightMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, NoteEntry> pair = iterator.next();
                    NoteEntry noteEntry = pair.getValue();
                    highlightIds.add(Long.valueOf(noteEntry.id));
                }
            }

            LinkedHashMap<String, NoteEntry> ideaMap = notes.ideaMap;
            if (ideaMap != null) {
                Iterator<Map.Entry<String, NoteEntry>> iterator = ideaMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, NoteEntry> pair = iterator.next();
                    NoteEntry noteEntry = pair.getValue();
                    ideaIds.add(Long.valueOf(noteEntry.id));
                }
            }

            // Argument order is highlights, bookmarks, ideas, which differs from the order the
            // maps are read in.
            BookSyncPayload.BookEntry entry = builder.buildSyncDataByIds(highlightIds, bookmarkIds, ideaIds, notes.bookRowId, notes.bookKey);
            resultList.add(entry);
            CloudManager.getInstance().removePending(notes.bookKey);
        }

        return resultList;
    }

    /**
     * Only starts the version request; all later steps run from its callback.
     */
    @Override
    public void sendRequest()
    {
        loadVersions();
    }

    private void handleResponse(String response) {}

    /**
     * Per-book data kept between the version request and the merge: the local row id and a version
     * string made from bookIdNum.
     */
    public class BookVersion {
        public long bookId;
        public String versionNumber;
    }
}
