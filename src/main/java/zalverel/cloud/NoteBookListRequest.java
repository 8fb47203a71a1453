/*
 * Requests the user's cloud notebooks and delivers them to the inherited NotesCallback listener.
 * sendRequest installs a channel listener and calls getIdentity with bookUnique. Response bytes go
 * to parseRestoreResponse, which decrypts them and parses the res array of notebooks. It keeps
 * those with notes and sorts them with CloudBookUtils' update comparator before calling onSuccess.
 */
package zalverel.cloud;

import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import app.cloud.model.NotesCallback;
import app.util2.CryptoUtil;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteBookListRequest extends BookRestoreTask {
    /**
     * Only the URL, book id and token go to BookRestoreTask; the listener is inherited.
     */
    public NoteBookListRequest(String url, String bookid, String token) {
        super(url, bookid, token);
    }

    @Override
    public void parseRestoreResponse(byte[] body) {
        // Decrypt or JSON failures are logged and reported to the listener as an error.
        try {
            body = CryptoUtil.decrypt(body);
            String str = new String(body, "UTF-8");
            JSONObject root = new JSONObject(str);
            // Any status other than "0" is reported to the listener as an error.
            if (root.optString("status", "").equals("0")) {
				JSONArray arr = root.optJSONArray("res");
				int count = arr == null ? 0 : arr.length();
                ArrayList<NoteBook> notebooks = new ArrayList<NoteBook>();
                for(int i = 0; i < count; i++){
					JSONObject item = arr.getJSONObject(i);
                    NoteBook nb = new NoteBook();
                    nb.parser(item);
                    // Notebooks with a total note count of 0 are left out. As a result, onSuccess
                    // may receive an empty list when res is missing or every notebook is empty.
                    if(nb.mTotalNoteNum != 0) {
                        notebooks.add(nb);
                    }
                }

                if(notebooks.size() > 1) {
                    Collections.sort(notebooks, CloudBookUtils.createNoteUpdateComparator());
                }

                if (listener != null) {
                    listener.onSuccess(notebooks);
                }
            } else {
                reportError(0);
            }
        } catch (Exception e) {
            LOG.e(e);
            reportError(0);
        }
    }

    /**
     * Parse failures pass 0 as the tag, while a network error passes the event code itself.
     */
    @Override
    public void reportError(int tag) {
        NotesCallback notesCallback = listener;
        if (notesCallback != null) {
            notesCallback.onError(tag);
        }
    }

    @Override
    public void sendRequest() {
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest channel, int event, Object body) {
                switch(event) {
                case 6:
                	parseRestoreResponse((byte[]) body);
                    break;
                case PluginRely.HTTP_EVENT_ON_ERROR:
                	reportError(event);
                    break;
                }
            }
        });
    	
    	channel.getIdentity(bookUnique);
    }

}
