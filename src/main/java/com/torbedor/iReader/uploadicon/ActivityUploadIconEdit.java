/*
 * Lets the user frame a photo and upload it as the account's head picture. A photo arrives as an
 * Album or Uri extra, or from the camera, and is decoded with its EXIF rotation and a sample size
 * based on available memory. It is then shown scaled to cover the border frame. On confirm, the
 * photo is cropped to the frame, scaled to a square JPEG kept under a byte limit and uploaded;
 * when slice upload is off, the original file path is uploaded instead. Upload result messages
 * store the head picture, set the activity result and finish, and bitmaps are recycled on back,
 * finish and destroy.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.avatar.AlbumClickListener;
import app.avatar.UploadIconUtil;
import zalverel.listener.OnViewActionListener;
import zalverel.menu.MenuItemInfo;
import app.backup.UploadTask;
import zalverel.util.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityUploadIconEdit extends ActivityBase {

    public static final  int    REQUEST_CODE_ICON_EDIT = 156;
    /**
     * Returned through setResult once a crop or upload has been started, so the caller can tell
     * the user confirmed.
     */
    public static final  int    RESULT_ICON_EDITED = 157;
    /**
     * Side length in pixels of the square icon the cropped region is scaled to.
     */
    public static final  int    ICON_SIZE = 300;
    /** 上传图片大小限制  */
    public static final  int    MAX_ICON_FILE_SIZE = 100000;
    /**
     * Compared against File.length(), so the unit is bytes.
     */
    public static final  int    ICON_CROP_SIZE = 300;
    /**
     * Intent extra key for the upload state string returned with RESULT_OK.
     */
    public static final  String KEY_UPLOAD_STATE = "upload_state";
    /**
     * Cropped icon file that is uploaded with deletion enabled; it is also deleted here when the
     * upload fails.
     */
    public String mIconCachePath = PATH.getCacheDir() + "icon_cache.jpg";
    /**
     * Second copy of the cropped icon, which saveUserHeadPic moves to the user's head picture path
     * after a successful upload.
     */
    public String mHeadPicCachePath = PATH.getCacheDir() + "icon_cache2.jpg";
    /**
     * Written by isMemoryEnough and read by decodeAlbumBitmap right after it, so both calls must
     * stay in that order.
     */
    public int                    mSampleSize = 1;
    public UploadIconImageView    mPhotoView;
    public AlbumBorderView        mBorderView;
    public Bitmap                 mSourceBitmap;
    public AliquotLinearLayout_EX mEnterMenu;
    public AliquotLinearLayout_EX mExitMenu;
    public Rect                   mFrameRect;
    public Bitmap                 mIconBitmap;
    public float                  mCenterX, mCenterY;
    public UploadTask mUploadTask;
    /** 用户是否编辑过头图   默认为0，未编辑过 */
    public int                    mResultCode = 0;
    public String                 mImagePath;

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    /**
     * Returns null when the estimated pixel memory exceeds what is available. Otherwise it decodes
     * as ARGB_8888 at mSampleSize and rotates by the EXIF angle.
     */
    private Bitmap decodeAlbumBitmap(Album album) {
        Bitmap ret = null;
        File file = new File(album.mCoverUrl);
        // Fills in the pixel dimensions and orientation, which the memory check below needs;
        // albums coming from a Parcel carry none of them.
        album = readExifInfo(album);
        if (!isMemoryEnough(this, album)) {
            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
            return ret;
        } else {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            option.inSampleSize = mSampleSize;
            ret = BitmapFactory.decodeFile(file.getPath(), option);
            int angle = album.mOrientation;
            if (angle != 0) {
                ret = rotateBitmap(ret, angle);
            }
        }
        return ret;
    }

    /**
     * 读取图片的旋转角度和尺寸
     */
    private Album readExifInfo(Album album) {
        // Orientation values other than 90, 180 and 270, such as flips, leave angle at 0. On
        // IOException the width, height and angle are all stored as 0.
        int angle = 0;
        int width = 0;
        int height;
        try {
            ExifInterface exif = new ExifInterface(album.mCoverUrl);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (IOException e) {
            LOG.E("log", e.getMessage());
            height = 0;
        }
        album.mOrientation = angle;
        album.mPhotoWidth = width;
        album.mPhotoHeight = height;
        return album;
    }

    /**
     * Estimates decoded size as 4 bytes per pixel in whole megabytes. For example, 4000x3000 gives
     * 48,000,000 bytes, which is 45 MB, so mSampleSize becomes 45/6 = 7. Images under 1 MB give 0,
     * which BitmapFactory treats like 1.
     */
    public boolean isMemoryEnough(Context context, Album album) {
        int memory = UploadIconUtil.getAvailableMemoryMb(context);// Mb
        int width = album.mPhotoWidth;
        int height = album.mPhotoHeight;
        String minType = album.mMimeType;

        int size = width * height * 4 / (1024 * 1024);// Mb
        mSampleSize = Math.round(size / 6);

        return size <= memory;
    }

    /**
     * Runs only once a drawable is set, because getMinScale reads its intrinsic size; getMinScale
     * also sets mCenterX/mCenterY before they are passed on.
     */
    private void initImagePosition() {
        if (mPhotoView.getDrawable() != null) {
            mFrameRect = mBorderView.getFrameRect();
            mPhotoView.setInitalScale(getMinScale());
            mPhotoView.setBorderRect(mBorderView.getFrameRect());
            mPhotoView.setStartingPosition(mCenterX, mCenterY);
        }
    }

    /**
     * Scales the shorter image side to the matching frame side, so the image covers the frame. For
     * example, a 1200x800 bitmap in a 600x600 frame uses 600/800 = 0.75, giving 900x600.
     */
    private float getMinScale() {
        mCenterX = mFrameRect.exactCenterX();
        mCenterY = mFrameRect.exactCenterY();
        float minScale;
        float y = mFrameRect.height();
        float x = mFrameRect.width();
        float bitmapedX = mPhotoView.getDrawable().getIntrinsicWidth();
        float bitmapedY = mPhotoView.getDrawable().getIntrinsicHeight();
        if (bitmapedX >= bitmapedY) {
            minScale = y / bitmapedY;
        } else {
            minScale = x / bitmapedX;
        }
        return minScale;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.upload_icon_lcd);

        mPhotoView = (UploadIconImageView) findViewById(R.id.iv_photo);
        Intent intent = getIntent();
        // A Uri extra is decoded directly, while an Album extra is decoded only when it yields a
        // Uri from its cover path.
        if (intent != null && intent.getExtras() != null) {
            Parcelable info = intent.getParcelableExtra(Album.Object);
            if (info instanceof Uri) {
                String path = info.toString();
                mImagePath = path;
                mSourceBitmap = decodeAlbumBitmap(new Album(path, FILE.getExt(path), FILE.getNameNoPostfix(path)));
                mPhotoView.setImageBitmap(mSourceBitmap);
            } else if (info instanceof Album) {// 载入相册图片
                Album album = (Album) info;
                mImagePath = album.mCoverUrl;
                if (album.getUri() != null) {
                    mSourceBitmap = decodeAlbumBitmap(album);
                    mPhotoView.setImageBitmap(mSourceBitmap);
                }
            }
        }

        mBorderView = (AlbumBorderView) findViewById(R.id.viewfinder_view);
        // Without slice upload there is no crop frame to show, so the plain mask background is
        // used instead.
        if (!UploadIconUtil.isSliceUpload) {
            mBorderView.setVisibility(View.GONE);
            findViewById(R.id.fl_upload_edit_layout).setBackgroundResource(R.color.barcode_viewfinder_mask_color);
        }

        mEnterMenu = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_enter);
        mEnterMenu.initMenu(IMenu.initIconEditEnter(), 0, false);
        mEnterMenu.setListener_Module(mMenuListener);

        mExitMenu = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_exit);
        mExitMenu.initMenu(IMenu.initIconEditReelect(), 0, false);
        mExitMenu.setListener_Module(mMenuListener);

        // Needs mBorderView, found above, to have its frame rect available.
        initImagePosition();
        super.onCreate(savedInstanceState);

        // Hides a progress dialog that the album click handler may have left open.
        if (AlbumClickListener.mProgressDialog != null) {
            AlbumClickListener.mProgressDialog.hide();
        }
    }

    /**
     * If rotation throws an Error such as running out of memory, the unrotated bitmap is returned.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int orientationDegree) {
        Bitmap ret = bitmap;
        try {
            Matrix m = new Matrix();
            m.setRotate(orientationDegree);
            ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        } catch (Error e) {
            LOG.E("log", e.getMessage());
        }
        return ret;
    }

    /**
     * 编辑菜单回调
     */
    public OnViewActionListener mMenuListener = new OnViewActionListener() {
        // startOffset 0 either returns to the caller (when the album click position is 1) or
        // retakes a photo with the camera; startOffset 1 crops and uploads.
        public void onViewAction(View view, MenuItemInfo selection) {
            switch (selection.startOffset) {
                case 0:
                    if (AlbumClickListener.clickedPosition == 1) {
                        ActivityUploadIconEdit.this.setResult(mResultCode);
                        finish();
                    } else {
                        // 跳至照相机
                        zalverel.permission.PermissionUtils.requestCameraPermissionTip(new Runnable() {
                            public void run() {
                                Intent intent = UploadIconUtil.createCameraIntent();
                                // Request 186 is handled in onActivityResult.
                                startActivityForResult(intent, 186);
                            }
                        });
                    }
                    break;
                case 1:
                    Bitmap bitmap = mPhotoView.getCurrentBitmap();
                    if (bitmap == null) {
                        APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                        return;
                    }
                    // The frame rect is used directly as pixel coordinates in the view's current
                    // bitmap; a negative origin or size is rejected before cropping.
                    if (UploadIconUtil.isSliceUpload) {
                        Rect frame = mBorderView.getFrameRect();
                        final int top = frame.top;
                        if (top < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }

                        final int left = frame.left;
                        if (left < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }

                        if ((frame.right - left) < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                        if ((frame.bottom - top) < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }

                        int width = frame.right - left;
                        int height = frame.bottom - top;
                        try {
                            // createBitmap throws IllegalArgumentException when the frame reaches
                            // past the bitmap's edge. In multi-window mode a dedicated hint is
                            // shown for this case.
                            bitmap = Bitmap.createBitmap(bitmap, left, top, width, height, null, true);
                            // 进行缩放
                            mIconBitmap = Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, true);
                        } catch (IllegalArgumentException e) {
                            LOG.E("log", e.getMessage());
                            if (APP.isInMultiWindowMode) {
                                APP.showToast(APP.getString(R.string.tip_mulitwindow_mode_limit_m));
                            } else {
                                APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            }
                            return;
                        }

                        // Both copies are written because the first may be deleted by the upload
                        // while the second is kept for saveUserHeadPic.
                        saveBitmapToFile(mIconBitmap, mIconCachePath, 100);
                        saveBitmapToFile(mIconBitmap, mHeadPicCachePath, 100);
                        showUploadDialog(mIconCachePath, true);
                    } else {
                        if (!TextUtils.isEmpty(mImagePath)) {
                            showUploadDialog(mImagePath, false);
                        }
                    }
                    // Set after the upload is started; the early returns above leave the result
                    // code unchanged.
                    mResultCode = RESULT_ICON_EDITED;
                    break;
            }
        }
    };

    /**
     * Stores the task in a field so the dialog's cancel listener can cancel that same task.
     */
    public void showUploadDialog(String filePath, boolean deleteFile) {
        mUploadTask = UploadIconUtil.uploadIcon(this, filePath, deleteFile);
        setDialogListener(new APP.OnDialogCancelListener() {
            @Override
            public void onCancel(Object dialog) {
                mUploadTask.cancel();
            }
        }, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Decodes whatever is at the camera Uri and re-centres it in the frame.
            case 186:
                String path = UploadIconUtil.getCameraUri().toString();
                Album album = new Album(path, FILE.getExt(path), FILE.getNameNoPostfix(path));
                mSourceBitmap = decodeAlbumBitmap(album);
                mPhotoView.setImageBitmap(mSourceBitmap);
                initImagePosition();
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            // 8100 marks success: the success toast is shown only when uploadUrl is empty, and the
            // head picture is stored before finish recycles mIconBitmap.
            case 8100:
                ret = true;
                String uploadState = (String) msg.obj;
                APP.hideProgressDialog();
                if (TextUtils.isEmpty(UploadIconUtil.uploadUrl)) {
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                }
                saveUserHeadPic();
                Intent intent = new Intent();
                if(!TextUtils.isEmpty(uploadState))
                    intent.putExtra(KEY_UPLOAD_STATE, uploadState);
                ActivityUploadIconEdit.this.setResult(RESULT_OK, intent);
                finish();
                break;
            // 8101 marks failure: the activity stays open so the user can retry, and the cropped
            // upload file is removed.
            case 8101:
                ret = true;
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                FILE.delete(mIconCachePath);
                break;
        }
        // Messages not handled here are passed to the base class.
        if (ret || super.handleMessage(msg)) {
            return true;
        }
        return false;
    }

    /**
     * 存储用户头像至File + LRUCache中
     */
    public void saveUserHeadPic() {
        // Replaces any existing head picture file for the current user name, then removes the
        // cache copy.
        String path = PATH.getUsrHeadPicPath(Account.getInstance().getUserName());
        FILE.delete(path);
        FILE.copy(mHeadPicCachePath, path);
        FILE.delete(mHeadPicCachePath);
        if (!BitmapUtil.isRecycled(mIconBitmap)) {
            // A copy is cached because finish recycles mIconBitmap right after this call in
            // handleMessage.
            VolleyLoader.getInstance().addCache(path, mIconBitmap.copy(mIconBitmap.getConfig(), false));
        }
    }

    /**
     * @param quality 质量   0~100
     */
    public void saveBitmapToFile(Bitmap bitmap, String path, int quality) {
        // Any existing file is replaced. Write errors are only logged, and the size check still
        // runs on whatever file length results.
        File imageFile = new File(path);
        try {
            if (imageFile.exists()) {
                imageFile.delete();
            }
            imageFile.createNewFile();

            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

        /** 大于预期大小，递归再次处理 */
        if (imageFile.length() > MAX_ICON_FILE_SIZE) {
            // Each pass lowers JPEG quality by 20, so from 100 the tries are 80, 60, 40, 20 and 0
            // until the file fits MAX_ICON_FILE_SIZE.
            quality -= 20;//降低图片质量
            saveBitmapToFile(bitmap, path, quality);
        }
    }

    /**
     * Back returns mResultCode, so it reports RESULT_ICON_EDITED if an upload was started and 0
     * otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                recycleBitmaps();
                setResult(mResultCode);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The null and isRecycled checks make repeat calls from back, finish and onDestroy do nothing
     * after the first.
     */
    private void recycleBitmaps() {
        if (mIconBitmap != null && !mIconBitmap.isRecycled()) {
            mIconBitmap.recycle();
        }
        if (mSourceBitmap != null && !mSourceBitmap.isRecycled()) {
            mSourceBitmap.recycle();
        }
    }

    @Override
    public void finish() {
        recycleBitmaps();
        super.finish();
    }

    @Override
    public void onDestroy() {
        recycleBitmaps();
        super.onDestroy();
    }

}
