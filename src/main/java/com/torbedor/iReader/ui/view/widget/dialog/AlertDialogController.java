package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one alert at a time: title, a message or a view, and a footer of one to three buttons.
 * The footer listener is told which button closed the alert (11 right, 12 left, 13 middle, 1
 * back or a touch outside), then the dismiss listener is told of the close. Both listeners and the
 * data stay set for the alert shown next, until it closes. A new alert silently replaces one still
 * showing.
 */
public class AlertDialogController {

    public static final int EVENT_CLOSE = 1;
    public static final int EVENT_RIGHT = 11;
    public static final int EVENT_LEFT = 12;
    public static final int EVENT_MIDDLE = 13;

    public ZYDialog dialog;
    public IDefaultFooterListener listenerResult;
    public IDismissListener dismissListener;
    /**
     * Passed to both listeners.
     */
    public Object data;
    public DialogInterface.OnKeyListener mOnKeyListener;
    public WheelView mWheelView;

    public void setListenerResult(IDefaultFooterListener listener) {
        listenerResult = listener;
    }

    public void setDismissListener(IDismissListener listener) {
        dismissListener = listener;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Sizes the showing alert again, after the screen turned.
     */
    public void requestView() {
        if (isShowing() && dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = getDialogWidth(dialog.getContext());
            dialog.getWindow().setAttributes(lp);
            dialog.getRootView().requestLayout();
        }
    }

    // ---- message alerts ----

    /**
     * One "OK" button.
     */
    public void showDialog(Context context, String message, String title) {
        showDialog(context, DefaultView.getDefaultContent(message, context), title, new String[]{context.getString(R.string.btn_ok)}, true, true);
    }

    public void showDialog(Context context, String message, String title, int btnArrayRes) {
        showDialog(context, DefaultView.getDefaultContent(message, context), title, btnArrayRes, true, true);
    }

    public void showDialog(Context context, String message, String title, String left, String right,
                           boolean outsideCancel, boolean backCancel) {
        showDialog(context, DefaultView.getDefaultContent(message, context), title, new String[]{left, right}, outsideCancel, backCancel);
    }

    /**
     * An empty middle text leaves the middle button out.
     */
    public void showDialog(Context context, String message, String title, String left, String middle, String right,
                           boolean outsideCancel, boolean backCancel) {
        showDialog(context, DefaultView.getDefaultContent(message, context), title, new String[]{left, middle, right}, outsideCancel, backCancel);
    }

    // ---- view alerts ----

    public void showDialog(Context context, View content, String title) {
        showDialog(context, content, title, R.array.alert_btn_d, true, true);
    }

    public void showDialog(Context context, View content, String title, int btnArrayRes) {
        showDialog(context, content, title, btnArrayRes, true, true);
    }

    public void showDialog(Context context, View content, String title, int btnArrayRes,
                           boolean outsideCancel, boolean backCancel) {
        showDialog(context, content, title, context.getResources().getStringArray(btnArrayRes), outsideCancel, backCancel);
    }

    public void showDialog(Context context, View content, String title, String left, String right,
                           boolean outsideCancel, boolean backCancel) {
        showDialog(context, content, title, new String[]{left, right}, outsideCancel, backCancel);
    }

    /**
     * buttons: one is the confirm button (11); two are left (12) and right (11); three add the
     * middle (13). Empty texts are left out.
     */
    public void showDialog(Context context, View content, String title, String[] buttons,
                           boolean outsideCancel, boolean backCancel) {
        show(context, content, title, buttons, outsideCancel, backCancel, Gravity.CENTER, getDialogWidth(context));
    }

    /**
     * A view alert with left, middle and right buttons; an empty text leaves that button out.
     */
    public void showDialogSingle(FragmentActivity activity, ViewGroup content, String title, String left,
                                 String middle, String right, boolean outsideCancel, boolean backCancel) {
        showDialog(activity, content, title, new String[]{left, middle, right}, outsideCancel, backCancel);
    }

    /**
     * A list to pick one entry from on a wheel, starting at selected; the confirm button (11)
     * leaves the choice in getWheelView.
     */
    public void showPickerDialog(Context context, CharSequence title, List<CharSequence> items, int selected,
                                 boolean outsideCancel) {
        WheelView wheel = new WheelView(context);
        String[] values = new String[items == null ? 0 : items.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(items.get(i));
        }
        if (values.length > 0) {
            wheel.setMinValue(0);
            wheel.setMaxValue(values.length - 1);
            wheel.setDisplayedValues(values);
            wheel.setValue(Math.max(0, Math.min(values.length - 1, selected)));
        }
        wheel.setWrapSelectorWheel(false);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mWheelView = wheel;
        showDialog(context, wheel, title == null ? null : title.toString(),
                new String[]{context.getString(R.string.btn_cancel), context.getString(R.string.btn_ok)},
                outsideCancel, true);
    }

    /**
     * The wheel of the picker shown last; null when none was shown.
     */
    public WheelView getWheelView() {
        return mWheelView;
    }

    /**
     * An alert at the bottom of the screen, as wide as it: title, description and the buttons of
     * the string array.
     */
    public void showBottomDialog(Activity activity, String title, String description, int btnArrayRes) {
        show(activity, DefaultView.getDefaultContent(description, activity), title,
                activity.getResources().getStringArray(btnArrayRes), true, true, Gravity.BOTTOM,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Keys pressed while the alert shows; true from the listener consumes the key.
     */
    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mOnKeyListener = listener;
        if (dialog != null) {
            dialog.setOnKeyListener(listener);
        }
    }

    private void show(Context context, View content, String title, String[] buttons, boolean outsideCancel,
                      boolean backCancel, int gravity, int width) {
        if (isShowing()) {
            // Replaced without telling the listeners, which now belong to the new alert.
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = Util.dipToPixel2(context, 20);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(Color.parseColor("#ff222222"));
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(padding, padding, padding, Util.dipToPixel2(context, 10));
            root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            root.setPadding(0, padding, 0, 0);
        }
        if (content != null) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            ViewGroup.LayoutParams params = content.getLayoutParams();
            root.addView(content, params instanceof LinearLayout.LayoutParams ? params
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(buildFooter(context, buttons), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(context, 50)));

        final ZYDialog shown = ZYDialog.newDialog(context)
                .setGravity(gravity)
                .setRootView(root)
                .setWindowWidth(width)
                .setRadius(Util.dipToPixel2(context, 8))
                .setBackgroundResource(android.R.color.white)
                .setCanceledOnTouchOutside(outsideCancel)
                .setCancelable(backCancel)
                .create();
        shown.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listenerResult != null) {
                    listenerResult.onEvent(EVENT_CLOSE, data);
                }
            }
        });
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog != shown) {
                    return;
                }
                IDismissListener listener = dismissListener;
                Object closedData = data;
                dialog = null;
                listenerResult = null;
                dismissListener = null;
                data = null;
                if (listener != null) {
                    listener.onDismiss(d, closedData);
                }
            }
        });
        if (mOnKeyListener != null) {
            shown.setOnKeyListener(mOnKeyListener);
        }
        dialog = shown;
        shown.show();
    }

    private View buildFooter(Context context, String[] buttons) {
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<Integer> events = new ArrayList<>();
        if (buttons.length == 1) {
            texts.add(buttons[0]);
            events.add(EVENT_RIGHT);
        } else {
            int[] order = buttons.length == 2 ? new int[]{EVENT_LEFT, EVENT_RIGHT} : new int[]{EVENT_LEFT, EVENT_MIDDLE, EVENT_RIGHT};
            for (int i = 0; i < order.length && i < buttons.length; i++) {
                if (!TextUtils.isEmpty(buttons[i])) {
                    texts.add(buttons[i]);
                    events.add(order[i]);
                }
            }
        }
        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < texts.size(); i++) {
            final int event = events.get(i);
            TextView button = new TextView(context);
            button.setText(texts.get(i));
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setTextColor(event == EVENT_RIGHT ? Color.parseColor("#ffe8554d") : Color.parseColor("#ff666666"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZYDialog clicked = dialog;
                    if (listenerResult != null) {
                        listenerResult.onEvent(event, data);
                    }
                    // The listener may have shown the next alert in its place.
                    if (clicked != null && clicked == dialog) {
                        clicked.dismiss();
                    }
                }
            });
            footer.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        return footer;
    }

    /**
     * The wheel of a picker alert; getCurrentItem is the entry it stands on.
     */
    public static class WheelView extends NumberPicker {

        public WheelView(Context context) {
            super(context);
        }

        public int getCurrentItem() {
            return getValue();
        }
    }

    /**
     * 85 % of the shorter screen side.
     */
    private static int getDialogWidth(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return (int) (Math.min(width, height) * 0.85f);
    }
}
