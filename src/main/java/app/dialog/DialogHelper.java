/*
 * Shows a single bottom-anchored ZYDialog at a time and tracks it in static state that every
 * caller shares. show works as a toggle: if the tracked dialog is already showing, the call
 * dismisses it instead of opening a new one. The dismiss listener is stored in a static field
 * before the dialog is built. When it fires, it clears the shown flag, forwards to the caller's
 * callback and then clears itself. The dialog is held through a WeakReference, so dismissDialog
 * and later show calls can reach it without the static field keeping it alive.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.lang.ref.WeakReference;

public class DialogHelper {
    public static DialogInterface.OnDismissListener dismissListener;
    public static WeakReference<ZYDialog> dialog;
    public static boolean shown =false;

    public static void show(Context context, View view, DialogInterface.OnDismissListener dismissCallback) {

        // A call made while the dialog is visible acts as a close: it dismisses the dialog, drops
        // the reference and returns without building a new one, even if a different view was
        // passed.
        if( dialog!=null&&dialog.get()!=null && dialog.get().isShowing()){
            dialog.get().dismiss();
            dialog = null;
            return;
        }

        if (context == null || view == null) {
            return;
        }

        Configuration configuration = view.getResources().getConfiguration();
        // Portrait height is 70% of the display height, truncated; for example, a 1920-pixel
        // display gives 1344. In landscape it is the display width minus the status bar height.
        int contentHeight = (int) (DeviceInfor.DisplayHeight()*0.7);
        if (configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentHeight = DeviceInfor.DisplayWidth() - Util.getStatusBarHeight();
        }
        // This must run before the builder below, which reads the static dismissListener field.
        // The listener clears itself after forwarding, so a stale callback is not kept.
        setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setShown(false);
                if (dismissCallback!=null){
                    dismissCallback.onDismiss(dialog);
                }
                setDismissListener(null);
            }
        });
        final ZYDialog dialog = ZYDialog.newDialog(context).setGravity(Gravity.BOTTOM).setContent(view).setContentHeight(contentHeight).
                setOnDismissListener(dismissListener).create();
        dialog.show();
        setShown(true);
        // The first ImageView found in the content (see findFirstImage) becomes a tap target that
        // closes the dialog.
        View tapBackground = findFirstImage(view);
        if (tapBackground!=null){
            tapBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        // The name is qualified because the local variable shadows the static field.
        DialogHelper.dialog = new WeakReference<ZYDialog>(dialog);
    }

    /**
     * Returns the view itself if it is an ImageView. Otherwise it scans the children in order and
     * returns the first ImageView child; at the first child that is a ViewGroup, it returns
     * whatever the recursive search inside that child yields, so later siblings are not checked.
     * Returns null for other views.
     */
    public static View findFirstImage(View view) {

        if (view instanceof ImageView ){
            return view;
        }
        if (view instanceof ViewGroup){
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i) instanceof ImageView){
                    return ((ViewGroup) view).getChildAt(i);
                }else if (((ViewGroup) view).getChildAt(i) instanceof ViewGroup){
                    return findFirstImage(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    public static boolean isShown() {
        return shown;
    }

    public static boolean setShown(boolean shown) {
        DialogHelper.shown = shown;
        return shown;
    }

    /**
     * The reference is cleared only when the dialog is showing; the shown flag is reset by the
     * dismiss listener, not here.
     */
    public static void dismissDialog() {
        if (dialog!=null&&dialog.get()!=null){
            if (dialog.get().isShowing()){
                dialog.get().dismiss();
                dialog = null;
            }
        }
    }

    public static DialogInterface.OnDismissListener setDismissListener(DialogInterface.OnDismissListener dismissCallback) {
        DialogHelper.dismissListener = dismissCallback;
        return dismissCallback;
    }
}
