/*
 * Shows the bookshelf's one-time cloud sync guide as a centered translucent dialog, queued through
 * the BasePopupWindow enqueue and dequeue calls with priority 2. canShow allows it only while
 * enableGuide has set shouldShowGuide and the KEY_CLOUD_SYNC_GUIDE preference is still false. show
 * builds the dialog lazily and reuses it until dismiss clears the references. Leaving the dialog
 * calls dequeue, which resumes bookshelf sync while the guide is still wanted. A dismissal with
 * shouldShowGuide set records the preference, so the guide is not offered again.
 */
package app.torvenor;

import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.bookshelf.links.BookshelfSyncManager;
import zalverel.dialog.BasePopupWindow;

public class CloudSyncGuidePresenter extends BasePopupWindow<BookShelfFragment>
{
    public static boolean cloudEnabled = false;
    public static final String NEW_USER_TAG_KEY = "cloud_new_user_tag";
    /**
     * 标记用户是否新安装
     */
    public static void setNewUserTag(boolean isNewUser)
    {
        // Only a true value is written; passing false leaves any stored tag untouched.
        if (isNewUser)
        {
            SPHelper.getInstance().setBoolean(NEW_USER_TAG_KEY, true);
        }
    }
    public ZYDialog dialog;
    public View contentView;
    public ImageView cloudImage;
    public TextView knowButton;
    public ImageView closeButton;
    public ViewGroup bookRootLayout;
    public TextView hintBackupText;
    public static boolean guideShownThisSession = false;
    public boolean shouldShowGuide;

    public CloudSyncGuidePresenter(BookShelfFragment fragment)
    {
        super(fragment);
    }


    @Override
    public void enqueue()
    {
        super.enqueue();
    }
    public void hideGuide()
    {
        dequeue();
    }
    /**
     * shouldShowGuide is cleared before dismissing, so the dismiss listener neither resumes sync
     * nor marks the guide as shown. canShow can then pass again after a later enableGuide.
     */
    public void cancelGuide()
    {
        shouldShowGuide = false;
        dismiss();
    }

    @Override
    public void dismiss()
    {
        // The dialog views are dropped even when the dialog was not showing, so the next show
        // inflates and wires a fresh dialog.
        if (isShowing())
        {
            dialog.dismiss();
        }
        dialog = null;
        contentView = null;
        cloudImage = null;
        knowButton = null;
        closeButton = null;
    }

    public void enableGuide()
    {
        shouldShowGuide = true;
    }

    @Override
    public boolean isShowing()
    {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void dequeue()
    {
        // Sync resumes only while the guide is wanted; super.dequeue runs either way.
        if (shouldShowGuide)
        {
            BookshelfSyncManager.getInstance().resumeSync();
        }
        super.dequeue();
    }

    @Override
    public boolean canShow()
    {
        // The stored flag makes the guide one-time across launches, and a missing fragment also
        // blocks showing.
        boolean hasShown = SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false);
        if (hasShown || !shouldShowGuide)
        {
            return false;
        }
        return getFragment() != null;
    }

    @Override
    public void show()
    {
        Fragment fragment = getFragment();
        if (fragment == null) return;

        // The dialog is built only when none exists; later show calls just redisplay it if it is
        // hidden.
        if (dialog == null)
        {

            contentView = View.inflate(fragment.getActivity(), R.layout.cloud_window, null);
            cloudImage = (ImageView) contentView.findViewById(R.id.cloud_image);
            knowButton = (TextView) contentView.findViewById(R.id.cloud_btn_know);
            closeButton = (ImageView) contentView.findViewById(R.id.cloud_close);
            bookRootLayout = (ViewGroup) contentView.findViewById(R.id.cloud_book_root);
            hintBackupText = (TextView) contentView.findViewById(R.id.cloud_hint_backup);
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The know button and the close area both leave the queue, and only the close
                    // area also logs a cldButton event with tg set to 0.
                    if (view.getId() == R.id.cloud_btn_know)
                    {
                        dequeue();
                    }
                    else if (view.getId() == R.id.cloud_close_layout)
                    {
                        dequeue();
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("tg", "0");
                        BEvent.event("cldButton", map);
                    }
                }
            };
            contentView.findViewById(R.id.cloud_close_layout).setOnClickListener(listener);
            knowButton.setOnClickListener(listener);

            dialog = ZYDialog.newDialog(fragment.getActivity())
                    .setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setGravity(Gravity.CENTER)
                    .setTransparent(true)
                    .setRootView(contentView)
                    .create();
            // Every dismissal, however it is triggered, passes through here, so the shown flag is
            // written only when the guide ended while it was still wanted.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                	dequeue();
                	if (shouldShowGuide)
                	{
                        SPHelper.getInstance().setBoolean("KEY_CLOUD_SYNC_GUIDE", true);
                	}
                }
            });
        }

        if (!isShowing())
        {
            boolean enableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            dialog.show();
        }
    }

    @Override
    public int getPriority()
    {
        // Fixed priority of 2, reported to the base popup queue.
        return 2;
    }


}
