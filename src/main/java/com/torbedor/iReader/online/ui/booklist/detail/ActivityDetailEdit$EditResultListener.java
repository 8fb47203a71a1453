/*
 * Handles the server reply to a book list edit. A string reply is parsed as JSON: a nonzero code
 * clears submitting and passes the message to the edit window on the UI thread, while code 0
 * applies the edit there. A null reply, a parse failure or an HTTP error clears submitting and
 * shows a failure toast. Every event that reaches the end of the method, including event codes not
 * handled by the switch, then calls enableGestureAndDismiss; the nonzero-code branch returns early
 * and skips it.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.window.WindowBookListEdit;

import zalverel.http2.HttpEventListener;

import org.json.JSONObject;

public class ActivityDetailEdit$EditResultListener implements HttpEventListener {

    public final ActivityDetailEdit activity;
    public final String bookListId;
    public final String content;

    public ActivityDetailEdit$EditResultListener(ActivityDetailEdit activity, String bookListId, String content) {
        this.activity = activity;
        this.bookListId = bookListId;
        this.content = content;
    }


    @Override
    public void onHttpEvent(int code, Object data) {

        switch (code) {

            case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                try {
                    if (data != null) {

                        String ret = (String) data;
                        JSONObject json = new JSONObject(ret);
                        // getInt and getString throw when a key is missing or has the wrong type,
                        // which sends control to the catch below.
                        int i = json.getInt("code");
                        if (i != 0) {
                            String msg = json.getString("msg");
                            ActivityDetailEdit.setSubmitting(activity, false);
                            // The window is looked up by a fixed id and cast; a lookup that is not
                            // a WindowBookListEdit throws here and also lands in the catch.
                            WindowBookListEdit window = (WindowBookListEdit) ActivityDetailEdit.getControl(activity).getWindow(900000010);
                            activity.runOnUiThread(new ActivityDetailEdit$EditResultListener$ErrorToastRunnable(this, i, window, msg));
                            return;
                        }
                        // Code 0 path: the list update and the clearing of submitting both happen
                        // inside RefreshRunnable on the UI thread.
                        activity.runOnUiThread(new ActivityDetailEdit$EditResultListener$RefreshRunnable(this));
                    } else {
                        ActivityDetailEdit.setSubmitting(activity, false);
                        APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                    }
                } catch (Exception e) {
                    // On this path enableGestureAndDismiss is called here and again after the
                    // switch.
                    ActivityDetailEdit.enableGestureAndDismiss(activity);
                    ActivityDetailEdit.setSubmitting(activity, false);
                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                }
                break;

            case PluginRely.HTTP_EVENT_ON_ERROR:
                ActivityDetailEdit.setSubmitting(activity, false);
                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                break;

        }

        ActivityDetailEdit.enableGestureAndDismiss(activity);

    }
}
