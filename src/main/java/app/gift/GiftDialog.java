/*
 * A dialog that shows a gift bitmap with an action button and a close button. The constructor
 * stores its inputs and then calls initView and bindListeners. initView inflates the layout and
 * loads the image, and bindListeners wires the views that initView created. Closing the dialog
 * saves a per-user flag under CLOSE_KEY_PREFIX plus the user name, and showing it saves the show
 * time under REQUEST_TIME_KEY plus the user name. Both show and dismiss swallow any Throwable from
 * the base Dialog.
 */
package app.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class GiftDialog extends Dialog {
    public Activity activity;
    public View contentView;
    public ImageView giftImage;
    public TextView giftButton;
    public ImageView closeButton;
    public View.OnClickListener buttonListener;
    public GiftInfo gift;
    public Bitmap bitmap;

    public GiftDialog(Activity activity, GiftInfo gift, Bitmap bitmap, View.OnClickListener listener) {
        super(activity, R.style.book_list__dialog_default);
        this.activity = activity;
        this.gift = gift;
        this.bitmap = bitmap;
        this.buttonListener = listener;
        // initView must come first because bindListeners dereferences closeButton and giftButton,
        // which are only assigned during inflation.
        initView();
        bindListeners();
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                String name = Account.getInstance().getUserName();
                // The flag is keyed by user name, so a user named "amy" writes "gift_close_amy"
                // and other accounts on the device keep their own state.
                SPHelper.getInstance().setBoolean(GiftInfo.CLOSE_KEY_PREFIX + name, true);
                BEvent.event("close_pop_gift");
            }
        });

        // The caller's listener is attached as is, so tapping the gift button does not dismiss the
        // dialog or set the close flag by itself.
        giftButton.setOnClickListener(buttonListener);
    }

    @SuppressLint("InflateParams")
    private void initView() {
        WindowManager.LayoutParams wmLP = getWindow().getAttributes();
        wmLP.windowAnimations = R.style.dialogWindowAnim;
        wmLP.gravity = Gravity.CENTER;
        // Outside taps do not close the dialog, so tapping outside never records the close flag
        // that the close button writes.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // The layout is inflated with a null parent, so its root layout params are replaced by the
        // full-width, wrap-height params passed to setContentView.
        contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_user_gift, null);
        giftImage = (ImageView) contentView.findViewById(R.id.user_gift_img);
        giftButton = (TextView) contentView.findViewById(R.id.user_gift_btn);
        closeButton = (ImageView) contentView.findViewById(R.id.user_gift_close);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadImage();
    }

    private void loadImage() {
        // In night mode the bitmap is wrapped in a drawable and the colour filter is set on that
        // drawable, so the Bitmap object itself is not filtered.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            Drawable background = new BitmapDrawable(bitmap);
            background.setColorFilter(Util.getNightModeColorFilter());
            giftImage.setImageDrawable(background);
        } else
            giftImage.setImageBitmap(bitmap);
    }

    @Override
    public void dismiss() {
        // Any Throwable from the base dismiss is swallowed, so a failed dismiss is silent to
        // callers.
        try {
            super.dismiss();
        } catch (Throwable e) {
        }
    }

    @Override
    public void show() {
        try {
            super.show();
            APP.sendEmptyMessage(1800000);
            String name = Account.getInstance().getUserName();
            // The timestamp and event come after super.show in the same try, so they are skipped
            // if showing throws.
            SPHelper.getInstance().setLong(GiftInfo.REQUEST_TIME_KEY + name, System.currentTimeMillis());
            BEvent.event("auto_pop_gift");
        } catch (Throwable e) {
        }
    }

}
