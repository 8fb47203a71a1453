package zalverel.cloud;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import app.util2.CryptoUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up one edited note of a cloud notebook, in the form CloudNoteSync backs up a book: the
 * notebook's base data and the note, a percent idea under "bookScaleNotes", any other note under
 * "booknotes". The note is sent under the given unique key. The reply is only logged.
 */
public class BackupNoteRequest extends BaseCloudTask {

    public NoteBook noteBook;
    public LocalIdeaBean idea;
    public String noteUnique;

    public BackupNoteRequest(NoteBook noteBook, LocalIdeaBean idea, String url, String userName, String userKey,
                             String unique) {
        super(null, userName, userKey, url);
        this.noteBook = noteBook;
        this.idea = idea;
        this.noteUnique = unique;
    }

    public JSONObject buildPayload() throws Exception {
        JSONObject base = new JSONObject();
        base.put("name", noteBook.mBookName);
        base.put("type", noteBook.mBookType);
        base.put("read_position", noteBook.mReadpostion);
        base.put("read_percent", noteBook.mReadpercent);
        base.put("book_id", noteBook.mUnique);
        base.put("updatetime", System.currentTimeMillis());
        base.put("device_name", DeviceInfor.mBrand + DeviceInfor.mModelNumber);
        base.put("marknum", noteBook.mMarknums);
        base.put("notenum", noteBook.mNotenums);

        idea.unique = noteUnique;
        JSONArray notes = new JSONArray();
        notes.put(idea.getJSONObject());

        JSONObject book = new JSONObject();
        book.put(CloudBookUtils.KEY_BOOKBASE, base);
        book.put(idea instanceof PercentIdeaBean ? CloudBookUtils.KEY_BOOK_SCALE_NOTES : CloudBookUtils.KEY_BOOKNOTES, notes);

        JSONArray books = new JSONArray();
        books.put(book);
        JSONObject payload = new JSONObject();
        payload.put("usr", Account.getInstance().getUserName());
        payload.put("rgt", Account.getInstance().getRights());
        payload.put(CloudBookUtils.KEY_BOOKS, books);
        return payload;
    }

    @Override
    public void sendRequest() {
        if (noteBook == null || idea == null) {
            return;
        }
        try {
            byte[] encrypted = CryptoUtil.encrypt(buildPayload().toString().getBytes("UTF-8"));
            channel.postWithSignature(bookUnique, encrypted, new HttpChannel.ResponseCallback() {
                @Override
                public void onSuccess(ResponseBody body) {
                    try {
                        LOG.I(CloudBookUtils.TAG_CLOUD, "BackUp note:" + body.string());
                    } catch (IOException e) {
                        LOG.e(e);
                    }
                }

                @Override
                public void onFail() {
                    LOG.I(CloudBookUtils.TAG_CLOUD, "BackUp note failed");
                }
            });
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
