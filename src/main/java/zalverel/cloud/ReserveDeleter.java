/*
 * Sends a delete request for reserved books to the cloud endpoint and reports the HTTP event code,
 * book ids and extra string through DeleteCallback. cancel stops a request in flight and drops the
 * channel.
 */
package zalverel.cloud;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

public class ReserveDeleter {

	public String bookIds;
	public String isbn;
	public HttpChannel mChannel;
	
	public String extra;
	public DeleteCallback callback;
	
	public ReserveDeleter(String bookId, String isbn, String extraJson) {
		bookIds = bookId;
		this.isbn = isbn;
		extra = extraJson;
	}
	
	public void cancel() {
		if (mChannel != null) {
			mChannel.cancel();
		}
		mChannel = null;
	}

	public void delete(DeleteCallback callback) {
		this.callback = callback;
		LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);
		// With null or empty ids no request is made and the callback gets status 0 at once.
		if (bookIds != null && bookIds.length() != 0) {
			mChannel = new HttpChannel();			
			mChannel.setOnHttpEventListener(new HttpEventCallback() {
				@Override
				public void onHttpEvent(HttpRequest httpRequest, int msg,
				        Object param) {
					switch (msg) {
					case 0:
						// The callback is read from the field at event time, so a later delete
						// call changes who receives this request's result.
						if (ReserveDeleter.this.callback != null) {
							ReserveDeleter.this.callback.onDeleteResult(0, bookIds, extra);
						}
						break;
					case 5:
						if (ReserveDeleter.this.callback != null) {
							ReserveDeleter.this.callback.onDeleteResult(5, bookIds, extra);
						}
						break;
					default:
						break;
					}
				}
			});
			
			StringBuffer sb = new StringBuffer();
			sb.append("bookId=" + bookIds);
			sb.append("&isbn=" + isbn);
			try {
				// The body is UTF-8 form text, e.g. "bookId=12&isbn=978"; a null isbn is sent as
				// "isbn=null", and any failure here is only logged.
				mChannel.postData(URL.appendURLParam(URL.URL_CLOUD_DELRESERVE), sb.toString().getBytes("UTF-8"));
			} catch (Exception e) {
				LOG.e(e);
			}
		} else {
			if (callback != null) {
				callback.onDeleteResult(0, bookIds, extra);
			}
		}
	}

	public interface DeleteCallback {
		public abstract void onDeleteResult(int status, String bookIds, String extra);
	}
}
