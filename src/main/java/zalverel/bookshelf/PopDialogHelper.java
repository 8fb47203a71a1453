package zalverel.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import zalverel.bean.pendant.BuyInfo;

/**
 * The popup dialogs of the shelf and the reader: the buy offer of a book, the free-mode offer on
 * leaving the app, the reward video offer and the free-mode recommendation. Each is a picture
 * (when there is one), a text and buttons; a button tap closes the dialog and goes to the
 * listener with the button as view.
 */
public class PopDialogHelper {

    /** The buy offer of a book; the buy button goes to listener. */
    public static ZYDialog showBuyPopup(Context context, BuyInfo info, View.OnClickListener listener) {
        String button = TextUtils.isEmpty(info.buttonText) ? "立即购买" : info.buttonText;
        return show(context, null, info.title, info.content, new int[]{View.NO_ID}, new String[]{button}, listener);
    }

    /** The buy offer as shown from src (the place that asked for it). */
    public static ZYDialog showBuyPopupWithKey(Context context, BuyInfo info, String src, View.OnClickListener listener) {
        ZYDialog dialog = showBuyPopup(context, info, listener);
        dialog.getRootView().setTag(src);
        return dialog;
    }

    /** Offered on leaving the app: switch to free mode (open_free_bt) or leave. */
    public static ZYDialog showExitDialog(Activity activity, View.OnClickListener listener) {
        return show(activity, null, "开启免费模式", "开启后可免费阅读全部书籍",
                new int[]{R.id.open_free_bt, View.NO_ID}, new String[]{"开启免费模式", "残忍离开"}, listener);
    }

    /** The reward video offer with its picture; the button (open_video_bt) is labelled buttonText. */
    public static ZYDialog showRewardDialog(Activity activity, Bitmap bitmap, String buttonText,
            View.OnClickListener listener) {
        return show(activity, bitmap, null, null, new int[]{R.id.open_video_bt},
                new String[]{TextUtils.isEmpty(buttonText) ? "看视频" : buttonText}, listener);
    }

    /** The free-mode recommendation, on its background picture when there is one. */
    public static ZYDialog show(Activity activity, Bitmap bitmap, View.OnClickListener listener) {
        return show(activity, bitmap, "免费模式", "海量好书免费读", new int[]{R.id.one_bt_open},
                new String[]{"一键开启"}, listener);
    }

    private static ZYDialog show(Context context, Bitmap bitmap, String title, String text, int[] ids,
            String[] buttons, final View.OnClickListener listener) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setBackgroundColor(Color.WHITE);
        int padding = Util.dipToPixel2(16);
        content.setPadding(padding, padding, padding, padding);
        if (bitmap != null) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER);
            content.addView(titleView);
        }
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setGravity(Gravity.CENTER);
            content.addView(textView);
        }
        final ZYDialog dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.CENTER)
                .setContent(content)
                .setWindowWidth(Util.dipToPixel2(300))
                .create();
        for (int i = 0; i < buttons.length; i++) {
            Button button = new Button(context);
            button.setId(ids[i]);
            button.setText(buttons[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
            content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.show();
        return dialog;
    }
}
