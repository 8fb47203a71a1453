/*
 * Shows a prompt asking the user to fix the phone's date and time, with a "don't show again"
 * checkbox, and reports exposure and clicks as tracking events. maybeShow checks the canShowTip
 * flag, the stored never-show choice and that the main tab page is the only cover fragment, then
 * posts showDialog to the UI thread. showDialog backs off when another global dialog or a queued
 * popup is active, and after showing clears canShowTip so another prompt needs the flag set again.
 * isShowing is set on show and cleared by the dialog's dismiss listener.
 */
package zalverel.timetip;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import zalverel.dialog.PopupManager;

public class TimeTipDialog {
    //是否可以展示弹窗
    public static boolean canShowTip = false;
    //是否正在展示中
    public static boolean isShowing = false;
    //key:设置好了手机时间，不再出现时间设置弹窗
    public static final String NEVER_SHOW_KEY = "phone_time_tip_never";


    public static void maybeShow(BaseFragment f) {
        if (!canShowTip)
            return;
        if (SPHelperTemp.getInstance().getBoolean(NEVER_SHOW_KEY, false))
            return;
        // With no fragment given, falls back to the top cover fragment of the current activity; if
        // the activity is not an ActivityBase or that lookup gives null, nothing is shown.
        if (f == null) {
            Activity a = APP.getCurrActivity();
            if (a instanceof ActivityBase) {
                f = ((ActivityBase) a).getCoverFragmentManager().getTopFragment();
            }
            if (f == null) {
                return;
            }
        }
        // Shows only when the cover stack holds at most one fragment and its top is the main tab
        // page, so the prompt never covers another opened page.
        if (f.getCoverFragmentManager() != null &&
                f.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment
                && f.getCoverFragmentManager().getFragmentCount() <= 1) {

            // Posted to the UI thread because Android views and dialogs must be built there.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });
        }
    }

    public static void showDialog() {
        if (GlobalFieldRely.isShowingGlobalDialog)
            return;
        // When the popup manager is on, a busy or queued popup wins and this prompt is dropped
        // rather than queued; canShowTip stays true so a later maybeShow can retry.
        if (MainTabConfig.isPopupManagerEnabled()) {
            if (PopupManager.getInstance().isBusy() ||
                    PopupManager.getInstance().hasPending())
                return;
        }


        Activity activity = APP.getCurrActivity();
        // A null activity or one that is not an ActivityBase means no dialog and no change to
        // either flag.
        if (activity != null && activity instanceof ActivityBase) {
            AlertDialogController controller = ((ActivityBase) activity).getAlertDialogController();
            ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.alert_phone_time_tip, null);
            Util.applyAlertDialogCenterMargin(view);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The state is written on every toggle, so the last state before dismissal
                    // decides whether the prompt appears again; each toggle also logs a prompt_no
                    // click.
                    SPHelperTemp.getInstance().setBoolean(NEVER_SHOW_KEY, isChecked);
                    trackPromptClick("prompt_no");
                }
            });
            IDefaultFooterListener listener = new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventId, Object data) {
                    switch (eventId) {
                        // Event 11 opens the system date settings screen and event 12 is only
                        // logged as cancel; other ids are ignored.
                        case 11: {
                            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            activity.startActivity(intent);
                            trackPromptClick("set_time");
                        }
                        break;
                        case 12: {
                            trackPromptClick("cancel");
                        }
                        break;
                    }
                }
            };
            // Clears isShowing on any dismissal, whichever button closed the dialog.
            controller.setDismissListener(new IDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    isShowing = false;
                }
            });
            controller.setListenerResult(listener);
            controller.showDialog(activity, view, activity.getString(R.string.ask_tital),
                    activity.getString(R.string.btn_cancel),
                    activity.getString(R.string.phone_time_modify), true, false);
            // Set after showDialog returns: isShowing marks the prompt as visible and clearing
            // canShowTip keeps maybeShow from opening it again.
            isShowing = true;
            canShowTip = false;
            trackExpose();
        }
    }

    /**
     * Forwards to trackClick unchanged and is what every prompt action calls.
     */
    public static void trackPromptClick(String resType) {
        trackClick(resType);
    }

    /**
     * Builds a click event with a fixed page type, block type and block name, varying only the
     * result type, which this class passes as prompt_no, set_time or cancel.
     */
    public static void trackClick(String cli_res_type) {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.cli_res_type = cli_res_type;
        data.block_type = "window";
        data.block_name = "修改时间弹窗";
        Util.clickEvent(data);
    }

    /**
     * Uses the same fixed fields as trackClick with result type expose, sent through
     * Util.showEvent once for each displayed prompt.
     */
    public static void trackExpose() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.cli_res_type = "expose";
        data.block_type = "window";
        data.block_name = "修改时间弹窗";
        Util.showEvent(data);
    }
}
