package com.torbedor.iReader.guide;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * A first-use guide: the guide picture named after its key (drawable "guide9" for the key
 * "guide9") over a dimmed screen, at a view or a point or in the middle. A tap closes it. Once
 * shown, the guide is recorded and does not come again.
 */
public class GuideUI {

    /**
     * How many guides are on screen.
     */
    public static int mShowCount;

    /**
     * The number of keys without one.
     */
    public static final int NO_SN = 9527;

    public PopupWindow popupWindow;
    public String tag;
    public DismissListener mIDismissListener;

    public interface DismissListener {
        void onDismiss(String tag);
    }

    public void setmIDismissListener(DismissListener listener) {
        mIDismissListener = listener;
    }

    /**
     * The guide's number, from the digits its key ends with ("guideOld19" is 19).
     */
    public int getGuideSN() {
        if (tag == null) {
            return NO_SN;
        }
        int end = tag.length();
        int start = end;
        while (start > 0 && Character.isDigit(tag.charAt(start - 1))) {
            start--;
        }
        return start < end ? Integer.parseInt(tag.substring(start, end)) : NO_SN;
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Shows the guide under anchor once anchor is laid out.
     */
    public void postShow(final Activity activity, final View anchor, final String key) {
        if (activity == null || anchor == null) {
            return;
        }
        anchor.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                anchor.getLocationInWindow(location);
                location[0] += anchor.getWidth() / 2;
                location[1] += anchor.getHeight();
                show(activity, anchor, location, key);
            }
        });
    }

    /**
     * Shows the guide with its top centre at location, in window coordinates.
     */
    public void postShow(final Activity activity, final View parent, final int[] location, final String key) {
        if (activity == null || parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                show(activity, parent, location, key);
            }
        });
    }

    /**
     * Shows the guide in the middle of the screen.
     */
    public void showGuideReaderCenter(Activity activity, String key) {
        if (activity == null) {
            return;
        }
        show(activity, activity.getWindow().getDecorView(), null, key);
    }

    private void show(Activity activity, View parent, int[] location, String key) {
        if (activity.isFinishing() || isShowing() || parent.getWindowToken() == null) {
            return;
        }
        tag = key;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0x99000000);
        int imageId = activity.getResources().getIdentifier(key, "drawable", activity.getPackageName());
        if (imageId != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(imageId);
            FrameLayout.LayoutParams lp;
            if (location == null) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            } else {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int width = image.getDrawable().getIntrinsicWidth();
                lp.leftMargin = Math.max(0, location[0] - width / 2);
                lp.topMargin = Math.max(0, location[1]);
            }
            root.addView(image, lp);
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mShowCount = Math.max(0, mShowCount - 1);
                if (mIDismissListener != null) {
                    mIDismissListener.onDismiss(tag);
                }
            }
        });
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        mShowCount++;
        GuideUtil.setGuideShown(key);
    }

    public void dismiss() {
        if (isShowing()) {
            popupWindow.dismiss();
        }
    }
}
