/*
 * Builds the JSON body for uploading book reading state and notes. Each BookEntry wraps one book
 * row with optional bookmarks, highlights, percent-based ideas and deleted ids. It serialises a
 * "bookbase" summary plus one array for each non-empty list. The outer payload adds the account
 * user name and rights and an array of all entries. Errors during serialisation are swallowed, so
 * callers get whatever was put before the failure.
 */
package app.cloud.model;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import zalverel.cloud.CloudBookUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import zalverel.idea2.JsonConvertible;

public class BookSyncPayload implements JsonConvertible {

    public ArrayList<BookEntry> books;

    public static class BookEntry implements JsonConvertible {

        public BookItem book;
        public ArrayList<BookMark> bookmarks;
        public ArrayList<BookHighLight> notes;
        public ArrayList<PercentIdeaBean> scaleNotes;
        public ArrayList<String> deletedIds;


        public void setDelList(ArrayList<String> delList) {
            deletedIds = delList;
        }

        /**
         * Replaces any existing list with a new one holding only this idea, unlike setScaleNotes,
         * which keeps the caller's list.
         */
        public void addScaleNote(PercentIdeaBean ideaBean) {
            scaleNotes = new ArrayList<>();
            scaleNotes.add(ideaBean);
        }

        /**
         * As with addScaleNote, each call leaves exactly one bookmark in the list.
         */
        public void addBookmark(BookMark bookmark) {
            bookmarks = new ArrayList<>();
            bookmarks.add(bookmark);
        }

        public void setScaleNotes(ArrayList<PercentIdeaBean> ideaList) {
            scaleNotes = ideaList;
        }

        public void setBookmarks(ArrayList<BookMark> bookMarks) {
            bookmarks = bookMarks;
        }

        /**
         * Each call leaves exactly one highlight in the list, replacing any set earlier.
         */
        public void addNote(BookHighLight highLight) {
            notes = new ArrayList<>();
            notes.add(highLight);
        }

        public void setNotes(ArrayList<BookHighLight> highLights) {
            notes = highLights;
        }

        public BookEntry(BookItem book) {
            this.book = book;
        }

        @Override
        public JSONObject getJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                // With a null book the "bookbase" object is omitted entirely, but the note arrays
                // are still written.
                if (book != null) {
                    JSONObject baseObject = new JSONObject();
                    baseObject.put("name", book.mName);
                    baseObject.put("type", book.mType);
                    baseObject.put("read_position", book.mReadPosition);
                    baseObject.put("read_percent", book.mReadPercent);
                    baseObject.put("book_id", CloudBookUtils.computeBookFingerprint(book));
                    baseObject.put("updatetime", book.mReadTime);
                    // Brand and model are joined with no separator between them.
                    baseObject.put("device_name", DeviceInfor.mBrand + DeviceInfor.mModelNumber);
                    // Counts are read from the current lists, so the lists must be set before
                    // serialising; a null list counts as zero.
                    baseObject.put("marknum", bookmarks == null? 0 : bookmarks.size());
                    baseObject.put("notenum", notes == null? 0 : notes.size());
                    obj.put("bookbase", baseObject);
                }
                // Arrays are added only for non-empty lists, so an empty list and a null one give
                // the same JSON, with the key absent.
                if (bookmarks != null && bookmarks.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < bookmarks.size(); i++) {
                        array.put(i, bookmarks.get(i).getJSONObject());
                    }
                    obj.put("bookmarks", array);
                }
                if (notes != null && notes.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < notes.size(); i++) {
                        array.put(i, notes.get(i).getJSONObject());
                    }
                    obj.put("booknotes", array);
                }
                if (scaleNotes != null && scaleNotes.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < scaleNotes.size(); i++) {
                        array.put(i, scaleNotes.get(i).getJSONObject());
                    }
                    obj.put("bookScaleNotes", array);
                }
                if (deletedIds != null && deletedIds.size() > 0) {
                    // The deleted ids are written as a plain string array under "delList".
                    JSONArray array = new JSONArray(deletedIds);
                    obj.put("delList", array);
                }
            } catch (Exception e) {
            }
            return obj;
        }
    }

    /**
     * Replaces the books list with one holding only this entry; use setBooks to send several.
     */
    public void addBook(BookEntry entry) {
        books = new ArrayList<BookEntry>();
        books.add(entry);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // Account values are read at serialisation time, so the payload reflects whoever is
            // signed in when getJSONObject is called.
            obj.put("usr", Account.getInstance().getUserName());
            obj.put("rgt", Account.getInstance().getRights());
            // A null books list leaves out the "books" key, while an empty list gives an empty
            // array.
            if (books != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < books.size(); i++) {
                    array.put(i, books.get(i).getJSONObject());
                }
                obj.put("books", array);
            }
        } catch (Exception e) {

        }

        return obj;
    }

    public void setBooks(ArrayList<BookEntry> entries) {
        books = entries;
    }
}
