/*
 * Handles the server reply to a like request. Only a finished-string event with a non-null body is
 * handled. A "msg" of OK, in any case, shows a success toast and posts a LikeCountUpdater to the
 * row's count view. Other replies are checked for one error code, and JSON failures show the
 * already-liked toast.
 */
package zalverel.booklist;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import zalverel.http2.HttpEventListener;

import org.json.JSONObject;

public class LikeHttpCallback implements HttpEventListener {
    public final LikeClickListener listener;

    public LikeHttpCallback(LikeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onHttpEvent(int eventType, Object retObj) {
        if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
            if (retObj != null) {
                String responseJson = (String) retObj;
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if ("OK".equalsIgnoreCase(jsonObject.getString("msg"))) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                        // View.post runs the count update on the view's UI thread, whatever thread
                        // delivers this callback.
                        listener.holder.likeCountView.post(new LikeCountUpdater(this));
                    } else {
                        // Only code "31201" shows the already-liked toast; any other failed reply
                        // shows nothing.
                        if (jsonObject.getString("code").equalsIgnoreCase("31201")) {
                            APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                        }
                    }
                } catch (Exception e) {
                    // getString throws if "msg" or "code" is missing, and a malformed body fails
                    // in the JSONObject constructor; both land here.
                    APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                }
            }
        }
    }
}
