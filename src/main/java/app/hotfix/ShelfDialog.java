package app.hotfix;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import org.json.JSONArray;
import org.json.JSONException;

import zalverel.shelf.ShelfGroup;

/**
 * The prompt to update the app: the new version and what it brings, with "later" and "update
 * now". While the shelf's restore dialog is open the shelf holds the prompt back and shows it
 * once a restore choice is made.
 */
public class ShelfDialog {

    /** The confirm button of the dialog footer. */
    public static final int BUTTON_CONFIRM = 11;

    /** True from show() until the user answers the prompt. */
    public static boolean showing;

    public final BaseFragment fragment;
    public Activity activity;
    public String content;
    public String title;

    /** fragment is the page the prompt comes from, null when it comes from an activity. */
    public ShelfDialog(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void show(Activity activity, String content, String title) {
        this.activity = activity;
        this.content = lines(content);
        this.title = title;
        if (ShelfGroup.getInstance().holdDialog(this)) {
            show();
        }
    }

    public void showFromActivity(Activity activity, String content, String title) {
        show(activity, content, title);
    }

    /** The notes, stored as the text of a JSON array, one to a line. */
    private static String lines(String notes) {
        try {
            JSONArray array = new JSONArray(notes);
            String[] lines = new String[array.length()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = array.optString(i);
            }
            return TextUtils.join("\n", lines);
        } catch (JSONException e) {
            return notes;
        }
    }

    /** Shows the prompt with what show(...) was given. */
    public void show() {
        showing = true;
        APP.showDialog(title, content, R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                showing = false;
                if (which == BUTTON_CONFIRM) {
                    Context context = activity != null ? activity : APP.getAppContext();
                    SoftUpdateManager.handleUpdateClick(context);
                }
            }
        }, null);
    }
}
