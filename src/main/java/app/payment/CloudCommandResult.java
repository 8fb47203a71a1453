package app.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import org.json.JSONObject;

/**
 * The outcome of a book command from the store or the cloud (add to the shelf, download), told to
 * whoever waits for it (the store page) by a broadcast with the book id and whether it worked.
 */
public class CloudCommandResult {

    public static final String ACTION_RESULT = "com.torbedor.iReader.cloud.command.result";
    public static final String ACTION_ADD_RESULT = "com.torbedor.iReader.cloud.command.addResult";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_SUCCESS = "success";

    private static void send(String action, int bookId, boolean success) {
        Intent intent = new Intent(action);
        intent.setPackage(APP.getAppContext().getPackageName());
        intent.putExtra(KEY_BOOK_ID, bookId);
        intent.putExtra(KEY_SUCCESS, success);
        APP.getAppContext().sendBroadcast(intent);
    }

    /** The command for the book ended. */
    public static void notifyResult(int bookId, boolean success) {
        send(ACTION_RESULT, bookId, success);
    }

    public static void report(int bookId, boolean success) {
        notifyResult(bookId, success);
    }

    public static void reportFailure(int bookId, boolean success) {
        notifyResult(bookId, success);
    }

    public static void recordResult(int bookId, boolean success) {
        notifyResult(bookId, success);
    }

    /** The book was, or was not, added to the shelf. */
    public static void notifyAddResult(int bookId, boolean success) {
        send(ACTION_ADD_RESULT, bookId, success);
    }

    /** True when the command's DownloadInfo carries a file to download. */
    public static boolean needsDownload(JSONObject downloadInfo) {
        return downloadInfo != null && !TextUtils.isEmpty(downloadInfo.optString("DownloadUrl"));
    }

    /**
     * Passes a book download broadcast (see WebJsBridge.sendDownloadStatusBroadcast) on to the
     * page, through the progress callback it registered: {"Id": book id, "Status": the status
     * code of the broadcast, "Progress": percent}.
     */
    public void handleDownloadEvent(CustomWebView webView, String action, Bundle bundle) {
        AbsDownloadWebView.ApkMethod callbackJs = webView.getRegisterApkMethod();
        if (callbackJs == null || !callbackJs.isEnabled() || TextUtils.isEmpty(action)) {
            return;
        }
        int status = 0;
        if (action.equals("com.torbedor.iReader.download.Start")) {
            status = -2;
        } else if (action.equals("com.torbedor.iReader.download.Error")) {
            status = -1;
        } else if (action.equals("com.torbedor.iReader.download.Change")) {
            status = 1;
        } else if (action.equals("com.torbedor.iReader.download.Pause")) {
            status = 2;
        } else if (action.equals("com.torbedor.iReader.download.Wait")) {
            status = 3;
        } else if (action.equals("com.torbedor.iReader.download.Finish")) {
            status = 4;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(WebDownloadBridge.AppStatusInfo.KEY_ID, bundle.getInt("bookid"));
            json.put(WebDownloadBridge.AppStatusInfo.KEY_STATUS, status);
            json.put(WebDownloadBridge.AppStatusInfo.KEY_PROGRESS, bundle.getFloat("percent"));
            WebJsBridge.callJsWithString(webView, callbackJs.callback, json.toString());
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
