/*
 * Shows a white dialog with no system title, built entirely in code. It has an optional title, an
 * optional message and a row of text buttons. Callers set content with setTitle, setMessage and
 * setItems, and may set the width, height, gravity and windowAnimations fields. The views are
 * built only in show(), which throws away the old view tree and rebuilds it from those fields on
 * each call. A click on a button passes the id stored in its tag to the DialogInterface listener
 * as the which argument.
 */
package adview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceUtils;

public class ChoiceDialog extends Dialog {

    public String message;
    public String title;
    public TextView messageView;
    public TextView titleView;
    public LinearLayout buttonLayout;
    public LinearLayout messageLayout;
    public LinearLayout titleLayout;
    public LinearLayout rootLayout;
    public String[] itemTexts;
    public int[] itemIds;
    public Context context;
    /**
     * Window width and height in pixels. 0 means show() picks a default.
     */
    public int width;
    public int height;
    public int windowAnimations;
    /**
     * Window gravity, set to CENTER in init. It also decides the default width.
     */
    public int gravity;
    /**
     * Both start false, so the title and message sections stay hidden until setTitle or setMessage
     * gets non-empty text.
     */
    public boolean hasTitle;
    public boolean hasMessage;

    public DialogInterface.OnClickListener clickListener;

    /**
     * Only views tagged with an Integer are passed on. The buttons made in buildViews carry their
     * item id there.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                if (clickListener != null) {
                    clickListener.onClick(ChoiceDialog.this, (int) tag);
                }
            }
        }
    };

    public ChoiceDialog(Context context) {
        super(context);
        init(context);
    }

    public ChoiceDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    /**
     * Creates new child views on every call and attaches them to rootLayout, which show() empties
     * first. The texts and items come from the fields as they are at that moment.
     */
    @SuppressLint("RtlHardcoded")
    public void buildViews(Context context) {

        titleLayout = new LinearLayout(context);
        buttonLayout = new LinearLayout(context);
        messageLayout = new LinearLayout(context);
        titleView = new TextView(context);
        messageView = new TextView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams0.gravity = Gravity.CENTER;
        layoutParams1.gravity = Gravity.CENTER;

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp1 = layoutParams;
        // The LinearLayout.LayoutParams copy constructor is used only on KITKAT and later, so each
        // view gets its own params. On older versions the same layoutParams object is reused and
        // changed for the title, the message and the buttons.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            lp1 = new LinearLayout.LayoutParams(layoutParams);
        }

        lp1.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lp1.leftMargin = DeviceUtils.dpToPxInt(context, 10);

        titleView.setLayoutParams(lp1);
        titleView.setPadding(0, DeviceUtils.dpToPxInt(context, 8), 0, DeviceUtils.dpToPxInt(context, 8));
        titleView.setSingleLine();
        titleView.setTextColor(0xffe8554d);
        titleView.setTextSize(16);
        titleView.setText(TextUtils.isEmpty(title) ? "" : title);

        lp1 = layoutParams;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            lp1 = new LinearLayout.LayoutParams(layoutParams);

        lp1.gravity = Gravity.CENTER;
        lp1.leftMargin = lp1.rightMargin = DeviceUtils.dpToPxInt(context, 20);

        messageView.setLayoutParams(lp1);
        messageView.setPadding(0, DeviceUtils.dpToPxInt(context, 10), 0, DeviceUtils.dpToPxInt(context, 10));
        messageView.setTextColor(0xff333333);
        messageView.setTextSize(16);
        messageView.setText(TextUtils.isEmpty(message) ? "" : message);

        lp1 = layoutParams;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            lp1 = new LinearLayout.LayoutParams(layoutParams);

        lp1.gravity = Gravity.CENTER;
        // All buttons share these params with weight 1, so they split the row evenly.
        lp1.weight = 1;
        lp1.leftMargin = lp1.rightMargin = DeviceUtils.dpToPxInt(context, 10);

        if (itemIds != null && itemTexts != null) {
            // Stops at the shorter array: 3 ids and 2 texts give at most 2 buttons. A null or
            // empty text skips its index without shifting the rest, so each button keeps the id at
            // its own index.
            for (int i = 0; i < itemIds.length; i++) {

                if (i >= itemTexts.length)
                    break;

                if (TextUtils.isEmpty(itemTexts[i]))
                    continue;

                TextView textView = new TextView(context);
                textView.setLayoutParams(lp1);
                textView.setText(itemTexts[i]);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, DeviceUtils.dpToPxInt(context, 10), 0, DeviceUtils.dpToPxInt(context, 10));
                textView.setTag(itemIds[i]);
                textView.setTextColor(0xff333333);
                if (itemClickListener != null) {
                    textView.setOnClickListener(itemClickListener);
                }

                buttonLayout.addView(textView);
            }
        }

        titleLayout.addView(titleView);
        messageLayout.addView(messageView);

        rootLayout.addView(titleLayout);
        rootLayout.addView(messageLayout);
        rootLayout.addView(buttonLayout);
        rootLayout.setBackgroundColor(Color.WHITE);

        // Hidden sections are still built, so a later setTitle or setMessage can show them without
        // a rebuild.
        if (!hasTitle) {
            titleLayout.setVisibility(View.GONE);
        }

        if (!hasMessage) {
            messageLayout.setVisibility(View.GONE);
        }
    }

    public void setClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Runs from both constructors. requestWindowFeature must come before addContentView, because
     * Android refuses feature requests once content has been added. The root is 280dp wide and as
     * tall as its content.
     */
    public void init(Context context) {
        gravity = Gravity.CENTER;
        this.context = context;
        try {
            setCanceledOnTouchOutside(true);
        } catch (Exception e) {
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPxInt(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(rootLayout, layoutParams);
    }

    /**
     * 设置按钮
     *
     * @param itemIds
     * @param itemTexts
     */
    public void setItems(int[] itemIds, String[] itemTexts) {
        // The arrays are stored as given and are read at the next show().
        this.itemIds = itemIds;
        this.itemTexts = itemTexts;
    }

    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
        // Null or empty text leaves the earlier title and visibility as they were. The views are
        // updated only once they exist. The stored title keeps only the plain text.
        if (!TextUtils.isEmpty(text)) {
            title = text.toString();
            hasTitle = true;
            if (titleLayout != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
                titleView.setText(text);
            }
        }
    }

    @Override
    public void show() {
        // Rebuilding on every call picks up the items, title and message set since the last show.
        // removeAllViews keeps the old children from piling up under the new ones.
        rootLayout.removeAllViews();
        buildViews(context);

        // Window attributes are set only while the dialog is not on screen. Calling show() again
        // while it is visible rebuilds the content but keeps the earlier size, gravity and
        // animation.
        if (!isShowing()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            if (width != 0) {
                lp.width = width;
            } else {
                // With no width set, a centered dialog is as wide as its content. Any other
                // gravity, such as BOTTOM, makes it fill the full width.
                lp.width = gravity == Gravity.CENTER ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            }

            if (height != 0) {
                lp.height = height;
            } else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            lp.gravity = gravity;
            getWindow().setAttributes(lp);

            try {
                if (windowAnimations != 0) {
                    getWindow().setWindowAnimations(windowAnimations);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.show();
    }

    public void setMessage(String message) {
        // An empty message is ignored. Before show() only the fields change, and buildViews reads
        // them later.
        if (!TextUtils.isEmpty(message)) {
            this.message = message;
            hasMessage = true;
            if (messageLayout != null) {
                messageLayout.setVisibility(View.VISIBLE);
            }

            if (messageView != null) {
                messageView.setText(message);
            }
        }
    }
}
