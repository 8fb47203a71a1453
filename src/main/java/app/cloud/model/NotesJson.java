/*
 * Builds the JSON body comparing local note versions with the server's. It holds the account user
 * name and rights, plus a "versionlist" object with a book id, md5 digests for highlights, percent
 * ideas and bookmarks, and one array of key and time pairs for each kind. MarkJson is the per-note
 * pair that BookNotes produces from its maps.
 */
package app.cloud.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalverel.idea2.JsonConvertible;

public class NotesJson implements JsonConvertible {

    public String userName;
    public String rights;
    public VersionList versionList;

    public static class MarkJson implements JsonConvertible {
        public long markTime;
        public String uniqueCheck;

        @Override
        public JSONObject getJSONObject() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("uniquecheck", uniqueCheck);
            obj.put("marktime", markTime);
            return obj;
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("usr", userName);
            obj.put("rgt", rights);
            // A null versionList still yields an empty "versionlist" object rather than dropping
            // the key.
            obj.put("versionlist", versionList == null ? new JSONObject() : versionList.getJSONObject());
        } catch (Exception e) {
        }
        return obj;
    }

    public static class VersionList implements JsonConvertible {
        public String bookId;
        public String notesMd5;
        public String scaleNotesMd5;
        /**
         * The lists start empty, so by default each version list is sent as an empty array.
         */
        public ArrayList<MarkJson> notesVersions = new ArrayList<MarkJson>();
        public ArrayList<MarkJson> scaleNotesVersions = new ArrayList<MarkJson>();
        public ArrayList<MarkJson> bookmarksVersions = new ArrayList<MarkJson>();
        public String bookmarksMd5;

        public JSONArray toJsonArray(ArrayList<MarkJson> markJsonList) throws JSONException {
            // org.json's put with a null value removes the key, so a list set to null is left out,
            // while an empty list is sent as [].
            if (markJsonList == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (int i =0; i < markJsonList.size();i++) {
                array.put(i, markJsonList.get(i).getJSONObject());
            }
            return array;
        }

        @Override
        public JSONObject getJSONObject() throws JSONException {
            JSONObject obj = new JSONObject();
            try {
                // For the same reason, null string fields such as a missing md5 are omitted from
                // the object.
                obj.put("bookid", bookId);
                obj.put("booknotesmd5", notesMd5);
                obj.put("bookScaleNotesMd5", scaleNotesMd5);
                obj.put("bookmarksmd5", bookmarksMd5);
                obj.put("booknotesVerList", toJsonArray(notesVersions));
                obj.put("bookScaleNotesVerList", toJsonArray(scaleNotesVersions));
                obj.put("bookmarksVerList", toJsonArray(bookmarksVersions));
            } catch (Exception e) {
            }
            return obj;
        }
    }
}
