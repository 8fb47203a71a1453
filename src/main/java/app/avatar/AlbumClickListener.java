/*
 * Handles a tap on a gallery cell whose view is a RelativeLayout tagged with an Album. It builds a
 * progress dialog held in a static field and records the album's position in
 * UploadIconUtil.selectedPosition. It then branches on the album's image type. Type 1 is forwarded
 * through APP.sendMessage with code 8102. Type 0 posts work to the current activity's handler,
 * which queries that bucket's images and sends them back as message 10010.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

public class AlbumClickListener implements View.OnClickListener {
    /**
     * Static so that code outside this listener can reach and dismiss the dialog; each handled
     * click replaces it with a new one.
     */
    @SuppressLint("StaticFieldLeak")
    public static ProgressDialogHelper mProgressDialog;
    public static int clickedPosition;

    public void setClickedPosition(int position) {
        clickedPosition = position;
    }

    public ItemClickCallback callback;

    public interface ItemClickCallback {
        public void onItemClick(ImageView imageView, int position, Album album);
    }

    public void setCallback(ItemClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Taps on other view types are ignored before any dialog is created.
        if (!(v instanceof RelativeLayout)) {
            return;
        }

        if (!(v.getTag() instanceof Album)) {
            return;
        }

        RelativeLayout layout = (RelativeLayout) v;
        mProgressDialog = new ProgressDialogHelper(APP.getCurrActivity());

        mProgressDialog.buildDialog("", false, null);
        // The dialog is built on every handled click but shown only while the slice-upload flag,
        // set from the web request in UploadIconUtil.handleUploadRequest, is on.
        if (UploadIconUtil.isSliceUpload) {
            mProgressDialog.show(APP.getString(R.string.dealing_tip));
        }

        final Album album = (Album) layout.getTag();
        UploadIconUtil.selectedPosition = album.mPosition;
        // Any image type other than 0 or 1 sends nothing, leaving the dialog built but unused.
        switch (album.mImageType) {
            case 1:

                Message msg = new Message();
                msg.what = 8102;
                msg.obj = album;
                APP.sendMessage(msg);
                break;
            case 0:
                // load the images of the selected bucket
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the thread that owns the current handler; the list, empty if no
                        // image passes the filters, goes back through that same handler.
                        final ArrayList<Album> photos = UploadIconUtil.queryImagesInBucket(album.mAlbumId, APP.getCurrActivity());
                        Message message = APP.getCurrHandler().obtainMessage();
                        message.what = 10010;
                        message.obj = photos;
                        APP.getCurrHandler().sendMessage(message);
                    }
                });
                break;
        }
    }

}
