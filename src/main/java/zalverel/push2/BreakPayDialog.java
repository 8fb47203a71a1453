/*
 * Shows a one-time dialog built from JSON saved in the app-private "push" directory, when the
 * bookshelf or the book store page asks for it. saveDialogInfo stores title, content and url, and
 * showDialogIfAllowed checks the page and the shown flag. It then reads the saved JSON back
 * through readDialogInfo and lets the dialog open the url. After a dialog is shown, markShown
 * creates an empty flag file. While that file exists, isTargetPage refuses every page, so the
 * dialog appears at most once.
 */
package zalverel.push2;

import android.content.Context;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.plugin.PageRouter;
import app.util2.StringUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BreakPayDialog {
    public static final String DIALOG_TITLE_KEY = "JSON_KEY_DIALOG_TITLE";
    public static final String DIALOG_CONTENT_KEY = "JSON_KEY_DIALOG_CONTENT";
    public static final String DIALOG_URL_KEY = "JSON_KEY_DIALOG_URL";

    /**
     * Returns null when the file yields no text, and logs and returns null when the content is not
     * valid JSON.
     */
    public static JSONObject readDialogInfo() {
        String path = getDialogInfoPath();
        String json = FILE.read(path);
        if (!StringUtils.isNullString(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
        }
        return null;
    }

    public static void showDialogIfAllowed(String className) {
        if (!isTargetPage(className)) {
            return;
        }
        JSONObject obj = readDialogInfo();
        if (obj == null) {
            return;
        }
        String title = obj.optString(DIALOG_TITLE_KEY);
        String content = obj.optString(DIALOG_CONTENT_KEY);
        String url = obj.optString(DIALOG_URL_KEY);
        // optString yields "" for a missing key, so a saved record lacking content or url never
        // produces a dialog.
        if ("".equals(content) || "".equals(url)) {
            return;
        }
        String dialogTitle = APP.getString(R.string.breakpay_dialog_title);
        if (!TextUtils.isEmpty(title)) {
            dialogTitle = title;
        }
        APP.showDialog_custom(dialogTitle, content, R.array.break_pay, new IDefaultFooterListener() {
            @Override
            public void onEvent(int code, Object object) {
                switch (code) {
                    // Only footer event code 11 opens the saved url, and only when a current
                    // activity exists; other codes do nothing.
                    case 11:
                        if (APP.getCurrActivity() != null) {
                            PageRouter.openUrl(APP.getCurrActivity(), url, null);
                        }
                        break;
                }
            }
        }, false, null);
        markShown();
    }

    public static void saveDialogInfo(String content, String url, String title) {
        if (StringUtils.isNullString(content) || StringUtils.isNullString(url)) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            // A null title makes put drop the key, so the dialog later falls back to the
            // string-resource title.
            object.put(DIALOG_TITLE_KEY, title);
            object.put(DIALOG_CONTENT_KEY, content);
            object.put(DIALOG_URL_KEY, url);
            String filePath = getDialogInfoPath();
            String tmpPath = filePath + "_tmp";
            FILE.writeFile(object.toString().getBytes(), tmpPath);
            FILE.rename(tmpPath, filePath);
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
    }

    public static String getShowFlagPath() {
        return getPushDir() + "push_breakpay_show_notification";
    }

    public static void markShown() {
        if (isShown()) {
            return;
        }
        File file = new File(getShowFlagPath());
        if (!file.exists()) {
            try {
                // If creating the flag fails, the failure is only logged and the dialog can be
                // offered again on the next call.
                file.createNewFile();
            } catch (IOException e) {
                LOG.E("log", e.getMessage());
            }
        }
    }

    public static boolean isShown() {
        return FILE.isExist(getShowFlagPath());
    }

    public static boolean isTargetPage(String page) {
        if (isShown()) {
            return false;
        }
        return page != null && (BookShelfFragment.class.getSimpleName().equals(page) || "BookStoreFragment".equals(page));
    }

    public static String getPushDir() {
        // getDir returns the app's private "push" directory, creating it if needed; the trailing
        // separator lets callers append a bare file name.
        File dir = APP.getAppContext().getDir("push", Context.MODE_PRIVATE);
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getDialogInfoPath() {
        return getPushDir() + "push_breakpay_dialog_info";
    }
}
