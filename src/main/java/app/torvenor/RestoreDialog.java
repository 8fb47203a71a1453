/*
 * Shows a modal choice between cancelling and restoring cloud books, with an optional choice to
 * keep the books already present, and reports the pick as one of three integer results through
 * ResultCallback. showRestoreDialog builds the view and its listeners on the calling thread. It
 * then creates and shows the dialog on the current activity's UI thread and stores it in the
 * dialog field, which the button handler later dismisses. The keep choice is read from
 * keepCheckBox's selected state at the moment restore is pressed.
 */
package app.torvenor;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

public class RestoreDialog {
    /**
     * These are the values passed to ResultCallback.onResult; the restore button gives MERGE or
     * OVERWRITE depending on the keep option.
     */
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_MERGE = 2;
    public static final int RESULT_OVERWRITE = 3;
    public ZYDialog dialog;
    public ImageView keepCheckBox;
    public View unionView;

    public void showRestoreDialog(boolean isMergeBook, String msgText,
                                  final ResultCallback resultCallback,
                                  final DialogInterface.OnDismissListener dismissListener) {
        // Without a current activity nothing is shown and the callback is never called.
        final Activity currActivity = APP.getCurrActivity();
        if (currActivity != null) {
            final View dialogView = View.inflate(currActivity, R.layout.cloud_restore_window, null);
            TextView msgView = (TextView) dialogView.findViewById(R.id.cloud_msg);
            msgView.setText(msgText);
            unionView = dialogView.findViewById(R.id.cloud_union);
            keepCheckBox = (ImageView) dialogView.findViewById(R.id.cloud_keep_cur_books);
            // The keep option starts selected, and tapping anywhere on the union row toggles it;
            // the ImageView's selected state carries the choice, and its image only mirrors it.
            if (isMergeBook) {
                keepCheckBox.setSelected(true);
                keepCheckBox.setImageResource(R.drawable.button_check_selected);
                unionView.setVisibility(View.VISIBLE);
                unionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (keepCheckBox.isSelected()) {
                            keepCheckBox.setSelected(false);
                            keepCheckBox.setImageResource(R.drawable.button_check_default);
                        } else {
                            keepCheckBox.setSelected(true);
                            keepCheckBox.setImageResource(R.drawable.button_check_selected);
                        }

                    }
                });
            } else {
                // Hiding the row also forces OVERWRITE, because the restore handler requires the
                // row to be visible.
                unionView.setVisibility(View.GONE);
            }
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.cloud_cancel: {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (resultCallback != null) {
                                resultCallback.onResult(RESULT_CANCEL);
                            }
                            break;
                        }
                        case R.id.cloud_restore: {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (resultCallback != null) {
                                boolean isMerged = false;
                                if (unionView != null && keepCheckBox != null) {
                                    // For example, if merge is offered and the box is left ticked
                                    // the result is RESULT_MERGE (2); if the box is cleared or the
                                    // row is hidden it is RESULT_OVERWRITE (3).
                                    isMerged = unionView.getVisibility() == View.VISIBLE && keepCheckBox.isSelected();
                                }
                                resultCallback.onResult(isMerged ? RESULT_MERGE : RESULT_OVERWRITE);
                            }
                            break;
                        }
                    }
                }
            };
            TextView cancelText = (TextView) dialogView.findViewById(R.id.cloud_cancel);
            TextView cloudRestoreView = (TextView) dialogView.findViewById(R.id.cloud_restore);
            cancelText.setOnClickListener(clickListener);
            cloudRestoreView.setOnClickListener(clickListener);

            final int dp8 = Util.dipToPixel2(8);
            // 两个按钮共用同一个透明的常态背景
            ColorDrawable normalDrawable = new ColorDrawable(0);
            cancelText.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normalDrawable, Util.getShapeRoundBg(0, 0, new float[]{0f, 0f, 0f, 0f, 0f, 0f, dp8, dp8}, 0x1A222222)));
            cloudRestoreView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normalDrawable, Util.getShapeRoundBg(0, 0, new float[]{0f, 0f, 0f, 0f, dp8, dp8, 0f, 0f}, 0x1A222222)));
            // Creation is posted to the UI thread, and dialog stays null until this runs; that is
            // why the click handler checks it before dismissing.
            currActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currActivity == null) {
                        return;
                    }

                    dialog = ZYDialog.newDialog(currActivity).setTheme(R.style.search_Dialog).setWindowFormat(PixelFormat.TRANSLUCENT)
                            .setGravity(Gravity.CENTER)
                            .setTransparent(true).setRootView(dialogView).setCancelable(false).create();
                    dialog.setOnDismissListener(dismissListener);
                    dialog.show();
                }
            });
        }
    }

    public interface ResultCallback {
        void onResult(int option);
    }
}
