/*
 * Manages one progress dialog that shows a spinner and a message, builds it on first use and
 * reuses it, and restyles it when the night setting changes. Callers go through show, which either
 * updates the text of a dialog already on screen or falls through to showDialog. showDialog builds
 * the dialog with buildDialog and then calls itself again, so that the reuse branch configures it
 * and shows it. A cancel callback and its parameter, set by setDialogListener, fire at most once
 * per setting and are cleared on dismiss or release, and a lock guards the cancel and release
 * paths. dismissDialog drops the dialog so that the next show builds a fresh one.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.concurrent.locks.ReentrantLock;

public class ProgressDialogHelper {

    /**
     * Callback run on cancel with dialogParam; it is cleared after it runs, on any dismiss, and by
     * release.
     */
    public APP.OnCancelCallback dialogListener;
    public Object             dialogParam;
    public ZYDialog           dialog;
    public TextView           progressText;
    public Context            mContext;
    /**
     * Guards dialogListener and dialogParam between the cancel handler and release.
     */
    public ReentrantLock      lock            = null;

    public ProgressDialogHelper(Context context) {
        mContext = context;
        lock = new ReentrantLock();
    }

    private void showMessage(String str) {
        showOrUpdate(str, null);
    }

    /**
     * Inflates the spinner-and-text layout and picks the night or day shadow background from the
     * current config. It tints the spinner and the text through Util.getNightColor and stores the
     * text view in progressText, which showOrUpdate and showDialog later write to.
     */
    private ViewGroup buildContentView(String str) {
        LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.base_text_progress, null);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            layout.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        } else {
            layout.setBackgroundResource(R.drawable.pop_list_shadow);
        }
        MaterialProgressBar progressBar = (MaterialProgressBar) layout.findViewById(R.id.alert_progressBar_id);
        int color = ThemeManager.getInstance().getColor(R.color.theme_color_font);
        progressBar.setProgressColor(Util.getNightColor(color));

        progressText = (TextView) layout.findViewById(R.id.alert_text_show_id);
        progressText.setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_tertiary)));
        progressText.setText(str);
        return layout;
    }

    /**
     * While the dialog is on screen, only the text and the pending dismiss listener change and the
     * cancelable flag is left as it was. Otherwise a cancelable dialog is shown that follows the
     * hideNavigationBar field.
     */
    private void showOrUpdate(String str, DialogInterface.OnDismissListener listener) {
        if (dialog != null && dialog.isShowing()) {
            progressText.setText(str);
            dismissListener = listener;
        } else {
            showDialog(str, true, listener, hideNavigationBar);
        }
    }

    /**
     * Listener called by the dismiss wrapper installed in showDialog; it is replaced on every show
     * or update.
     */
    public DialogInterface.OnDismissListener dismissListener;
    /**
     * Night setting the content view was last styled with; showDialog compares it with the config
     * to decide whether to restyle.
     */
    public boolean                           nightMode      = false;
    public boolean hideNavigationBar = false;

    /**
     * Builds only when no dialog exists; a later call returns the existing dialog unchanged and
     * ignores every argument, str included.
     */
    public ZYDialog buildDialog(String str, boolean Cancelable, DialogInterface.OnDismissListener listener, boolean forceShowNavigationBar) {
        if (dialog == null) {
            dialog = ZYDialog.newDialog(mContext)
                    .setTheme(com.qq.e.R.style.DialogFullScreen)
                    .setGravity(Gravity.CENTER)
                    .setUseAnimation(false)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setBackgroundResource(R.color.transparent)
                    .setRadius(APP.getResources().getDimensionPixelSize(R.dimen.dialog_circle_radius))
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(Cancelable)
                    .setRootView(buildContentView(str))
                    .setOnDismissListener(listener)
                    .setHideNavigationBar(forceShowNavigationBar)
                    .create();
            // Exceptions while attaching the listeners are swallowed, so the dialog is still
            // returned.
            try {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            // Held while reading and clearing the callback, so release cannot
                            // clear it halfway through.
                            lock.lock();
                            if (dialogListener != null) {
                                dialogListener.onCancel(dialogParam);
                                // Cleared after the call, so a second cancel before
                                // setDialogListener is called again does nothing.
                                dialogListener = null;
                            }
                            lock.unlock();
                        } catch (Exception e) {
                        }
                    }
                });
                // The back key cancels through the cancel listener above, so the callback still
                // fires; only the key-down event is consumed.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                         if (dialog != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            dialog.cancel();
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
            }
        }
        return dialog;
    }

    public void cancel() {
        if (dialog == null)
            return;
        dialog.cancel();
    }

    /**
     * Unlike hide and release, this nulls the field, so the next show builds a new dialog with a
     * new content view.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public APP.OnCancelCallback getDialogListener() {
        return dialogListener;
    }

    public Object getDialogParam() {
        return dialogParam;
    }

    /**
     * Keeps the dialog object for reuse and posts an app-wide message after dismissing.
     */
    public void hide() {
        if (dialog == null)
            return;
        dialog.dismiss();
        APP.sendEmptyMessage(920008);
    }

    public boolean isDialogProgressShown() {
        if (dialog != null) {
            return dialog.isShowing();
        } else
            return false;
    }

    /**
     * Dismisses the dialog and clears the callback under the lock, but keeps the dialog object;
     * exceptions are swallowed.
     */
    public void release() {
        if (dialog == null)
            return;
        try {
            lock.lock();
            dialog.dismiss();
            dialogListener = null;
            dialogParam = null;
            lock.unlock();
        } catch (Exception e) {
        }
    }

    public void setDialogListener(APP.OnCancelCallback callback, Object param) {
        dialogListener = callback;
        dialogParam = param;
    }

    public void setHideNavigationBar(boolean hideNavigationBar) {
        this.hideNavigationBar = hideNavigationBar;
    }

    public void show(String message) {
        show(message, null);
    }

    public void showDialog(String message, boolean cancelable, DialogInterface.OnDismissListener listener, boolean forceShowNavigationBar) {
        // Stored before the branch, so both the reuse path and the second call made after building
        // read it.
        dismissListener = listener;
        if (dialog != null) {
            // This wrapper is installed on every show, including right after a fresh build, so the
            // dismiss always resets the weight and callback.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogListener = null;
                    if(mContext instanceof ActivityBase) {
                        ((ActivityBase) mContext).setProgressDialogWeight(0);
                    }
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                }
            });
            dialog.setCancelable(cancelable);
            progressText.setText(message);

            // Restyles only when the night setting changed since the last styling. For example, if
            // the dialog was built in day mode (nightMode false) and night mode was turned on
            // later, true differs from false, so the background and spinner color are swapped and
            // nightMode becomes true.
            if (nightMode != ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

                View rootView = dialog.getRootView();
                if (rootView != null) {
                    if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                        rootView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
                    } else {
                        rootView.setBackgroundResource(R.drawable.pop_list_shadow);
                    }
                    MaterialProgressBar progressBar = (MaterialProgressBar) rootView.findViewById(R.id.alert_progressBar_id);
                    int color = ThemeManager.getInstance().getColor(R.color.theme_color_font);
                    progressBar.setProgressColor(Util.getNightColor(color));
                }
            }
            // Applied on every show, so a reused dialog follows the latest flag.
            dialog.setHideNavigationBar(forceShowNavigationBar);
        } else {
            // Records the mode the new content view is styled with, so the restyle check does not
            // redo it on the second pass.
            nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            dialog = buildDialog(message, cancelable, dismissListener, forceShowNavigationBar);
            // The second pass takes the dialog != null branch, which installs the dismiss wrapper
            // and calls show; the return keeps show from running twice.
            showDialog(message, cancelable, listener, forceShowNavigationBar);
            return;
        }
        dialog.show();
    }

    /**
     * A null or empty message falls back to the loading string, and any exception is swallowed so
     * that it never reaches the caller.
     */
    public void show(String message, DialogInterface.OnDismissListener listener) {
        try {
            if (message != null && !message.equals(""))
                showOrUpdate(message, listener);
            else {
                showOrUpdate(APP.getString(R.string.tip_loading), listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as the four-argument form with the navigation-bar flag false.
     */
    public ZYDialog buildDialog(String str, boolean Cancelable, DialogInterface.OnDismissListener listener) {
        return buildDialog(str, Cancelable, listener, false);
    }

    public void showDialog(String message, boolean cancelable, DialogInterface.OnDismissListener listener) {
        showDialog(message, cancelable, listener, false);
    }

    public void showDialog(String message, DialogInterface.OnDismissListener listener) {
        showDialog(message, true, listener);
    }
}
