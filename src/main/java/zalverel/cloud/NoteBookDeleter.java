/*
 * Deletes one cloud notepad by posting its id to the notebook delete URL. The outcome goes back
 * through Callback2, with 0 for an error or empty id and 5 for a finished response.
 */
package zalverel.cloud;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

public class NoteBookDeleter {

	public HttpChannel channel;
	public Callback2 callback;
	public String notepadName;
	public String notepadId;

	public static interface Callback2 {
		/**
		 * @param which result code, 0 or 5
		 */
		void onResult(int which, String notepadId, String notepadName);
	}

	public NoteBookDeleter(String notepadId, String notepadName) {
		this.notepadId = notepadId;
		this.notepadName = notepadName;
	}

	/**
	 * Cancels any request in flight and drops the channel; the stored callback is left in place.
	 */
	public void cancel() {
		HttpRequest request = channel;
		if (request != null) {
			request.cancel();
		}
		channel = null;
	}

	public void deleteNotepad(Callback2 delCallback) {
		callback = delCallback;
		// An empty or null id is reported as result 0 at once, without any request.
		if (TextUtils.isEmpty(notepadId)) {
			if (callback != null) {
				callback.onResult(0, notepadId, notepadName);
			}
			return;
		}
		channel = new HttpChannel();
		channel.setListener2(new HttpEventCallback() {
			@Override
			public void onHttpEvent(HttpRequest channel, int eventType, Object data) {
				switch (eventType) {
				case PluginRely.HTTP_EVENT_ON_ERROR:
					if (callback != null) {
						callback.onResult(0, notepadId, notepadName);
					}
					break;
				case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
					if (callback != null) {
						callback.onResult(5, notepadId, notepadName);
					}
					break;
				}
			}
		});

		// The body is the raw pair notepadId=<id>, encoded as UTF-8 without URL-encoding the id.
		// If posting throws, the error is only logged and the callback is not called.
		StringBuilder cfg = new StringBuilder();
		cfg.append("notepadId=").append(notepadId);
		try {
			channel.postBytes(URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK_DEL), cfg.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			LOG.e(e);
		}
	}

}
