/*
 * Static helpers behind avatar upload. They query MediaStore for image buckets and for the images
 * inside one bucket, filtering each row with isValidImage. They also build and cache thumbnails
 * and compress a chosen photo into the cache directory. Uploads go through UploadTask, which
 * reports back to the activity's handler. The upload parameters that a web page sends are kept in
 * static fields by handleUploadRequest and read later by uploadIcon callers and
 * AlbumClickListener. These fields are shared, unsynchronized state, so each new request
 * overwrites the previous one.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.Album;

import app.backup.UploadListener;
import app.backup.UploadTask;
import app.util2.StorageUtil;
import zalverel.slide.SlideManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 上传头像辅助类
 */
public class UploadIconUtil {
    /**
     * Files under 5 * 1024 = 5120 bytes are rejected by isValidImage; the thumbnail size defaults
     * to 160x120 until initThumbSize runs.
     */
    public static int MIN_IMAGE_SIZE = 5 * 1024, thumbWidth = 160, thumbHeight = 120;  //图片最小值
    /**
     * Maps a MediaStore image id to the path of its system thumbnail, filled by loadThumbnailMap
     * and read by getAlbumThumb and getThumbPath.
     */
    public static HashMap<String, String> thumbnailCache = new HashMap<>();
    public static boolean hasPendingUpload = false;
    public static String pendingTitle = "";
    /**
     * 0xba is 186; the camera and crop request codes below follow it as 187 and 188.
     */
    public final static int REQUEST_ALBUM = 0xba;

    public static String CACHE_DIR_NAME = "cache";
    public static int selectedPosition;

    public static String uploadUrl = "", uploadCallback = "";
    public static boolean isSliceUpload = true;

    public static final String FILE_PATH_KEY = "filePath";
    public static boolean useFilePath = false;

    /**
     * Tablets get 240x180 thumbnails, and phones with at least 1,024,000 pixels get 200x150. For
     * example, 1280x800 is exactly 1,024,000 and qualifies; smaller phones keep 160x120.
     */
    public static void initThumbSize() {
        DeviceInfor.ScreenType deviceType = DeviceInfor.mScreenType;
        int pixel = DeviceInfor.DisplayHeight() * DeviceInfor.DisplayWidth();
        if (deviceType == DeviceInfor.ScreenType.PAD) {
            thumbWidth = 240;
            thumbHeight = 180;
        } else if (deviceType == DeviceInfor.ScreenType.PHONE && pixel >= 1024000) {
            thumbWidth = 200;
            thumbHeight = 150;
        }
    }

    /**
     * A row passes when its path is non-empty, its size is at least 5120 bytes or unknown (zero or
     * negative), it lies outside the work directory and outside the storage base path followed by
     * ".", and its bucket is not named "cache".
     */
    public static boolean isValidImage(Cursor cursor, String pathDir, String iReaderPack) {
        int fileSize = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        final String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        return !TextUtils.isEmpty(path) && (fileSize >= MIN_IMAGE_SIZE || fileSize <= 0) && !path.startsWith(pathDir) && !path.startsWith(iReaderPack) && !CACHE_DIR_NAME.equals(bucket);
    }

    public static int getAvailableMemoryMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // availMem is in bytes; for example 1,610,612,736 bytes gives 1536 MB, with the remainder
        // truncated.
        return (int) (memoryInfo.availMem / 1024 / 1024);
    }

    public static String getCompressedIconPath(String path) {
        return compressImage(path, "icon_photo_cache.jpg");
    }


    /**
     * Decodes the full image through the content resolver and then cuts a center-cropped thumbnail
     * of the current thumb size. The full bitmap is recycled by OPTIONS_RECYCLE_INPUT. A missing
     * file or a read error returns null.
     */
    public static Bitmap loadThumbnail(Context context, Uri uri) {
        if (context == null || uri == null)
            return null;

        Bitmap bitmap = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();

            bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    public static Bitmap loadAlbumThumb(Album item) {
        return loadScaledBitmap(item.getUri());
    }

    /**
     * Prefers the system thumbnail file when loadThumbnailMap has an entry for the album id, and
     * records that choice in hasThum; otherwise it decodes and scales the image file itself.
     */
    public static Bitmap getAlbumThumb(Album album, Context context) {
        if (thumbnailCache != null && thumbnailCache.get(album.mId) != null) {
            album.hasThum = (true);
            return BitmapFactory.decodeFile(thumbnailCache.get(album.mId));
        } else {
            album.hasThum = (false);
            return loadAlbumThumb(album);
        }
    }

    public static ArrayList<Album> queryImagesInBucket(final int iBucketId, final Context context) {
        final ArrayList<Album> imagesMap = new ArrayList<>();


        ContentResolver contentResolver = context.getContentResolver();
        // The bucket id is an int, so it is concatenated straight into the selection; rows come
        // newest first by DATE_ADDED.
        String selection = MediaStore.Images.Media.BUCKET_ID + " = " + iBucketId;
        String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.MIME_TYPE};
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            final String pathDir = PATH.getWorkDir();

            // Paths under the storage base path followed by a dot are excluded by isValidImage,
            // like those under the work directory.
            final String iReaderPack = StorageUtil.getBasePath() + ".";

            while (cursor.moveToNext()) {
                if (!isValidImage(cursor, pathDir, iReaderPack))
                    continue;

                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String bucketDisplayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                // Each photo becomes an Album whose id is the MediaStore _ID as a string, so
                // thumbnail lookups by mId match loadThumbnailMap keys.
                Album one = new Album("" + id, path, bucketDisplayName, title, 1, 0, 0, mimeType);
                UploadIconUtil.setAlbumUri(one);

                imagesMap.add(one);
            }

            cursor.close();
        }
        return imagesMap;
    }

    /**
     * Shows a progress dialog, then starts an UploadTask to the static uploadUrl using the form
     * field "upfile". Event 5 hides the dialog, sends the result's string form to the activity as
     * message 8100 and sets the slide manager's PDF-updating flag. Event 0 hides the dialog and
     * sends 8101. Any other event leaves the dialog showing.
     */
    public static UploadTask uploadIcon(final ActivityBase activity, String filePath, boolean isSliceUpload) {
        APP.showProgressDialog(APP.getString(R.string.upload_icon_msg_wait));
        UploadTask task = new UploadTask();
        task.setListener(new UploadListener() {

            @Override
            public void onUploadEvent(int event, Object data) {
                switch (event) {
                    case 5:
                        APP.hideProgressDialog();
                        Message msg = new Message();
                        msg.what = 8100;
                        msg.obj = data.toString();
                        activity.getHandler().sendMessage(msg);
                        SlideManager.getInstance().setPdfUpdating(true);
                        break;
                    case 0:
                        APP.hideProgressDialog();
                        activity.getHandler().sendEmptyMessage(8101);
                        break;
                }
            }

        });

        task.configure(filePath, uploadUrl, "upfile", isSliceUpload);
        task.upload();
        return task;
    }

    public static int dpToPx(int dp) {
        // Adding 1.0 before truncation rounds the result up. For example, 10 dp at density 1.5 is
        // 15.0 + 1.0, which gives 16 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, APP.getAppContext().getResources().getDisplayMetrics()) + 1.0F);
    }

    @SuppressLint("NewApi")
    public static Bitmap loadScaledBitmap(Uri uri) {
        Bitmap bitmap = null;
        // Reads the file directly from the URI's path component, so it needs a file-path URI
        // rather than a content URI.
        bitmap = BitmapFactory.decodeFile(uri.getPath());
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // The check is a safeguard: when extractThumbnail returns a different bitmap, the
        // full-size decode is freed immediately if still alive.
        if (bitmap != null && bitmap != thumb && !bitmap.isRecycled())
            bitmap.recycle();
        return thumb;
    }

    public static void loadThumbnailMap(Context context) {
        Cursor thumbnails = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] thumbColumns = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
            thumbnails = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);

            // Walks every thumbnail row once from the first position; later rows with the same
            // image id overwrite earlier cache entries.
            if (thumbnails != null && thumbnails.getCount() > 0) {
                thumbnails.moveToFirst();
                int m = thumbnails.getCount();
                for (int i = 0; i < m; i++) {
                    String IMG_ID = thumbnails.getString(thumbnails.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                    String PATH = thumbnails.getString(thumbnails.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                    thumbnailCache.put(IMG_ID, PATH);
                    thumbnails.moveToNext();
                }
            }
        } finally {
            if (thumbnails != null)
                thumbnails.close();
        }
    }

    public static String getThumbPath(Album item) {
        return thumbnailCache.get(item.mId);
    }

    /**
     * Replaces any existing file with a quality-100 JPEG; failures are only logged, so callers
     * cannot tell whether the file was written.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String _file) {
        File myCaptureFile = new File(_file);
        try {
            if (myCaptureFile.exists()) {
                myCaptureFile.delete();
            }
            myCaptureFile.createNewFile();
            FileOutputStream bos = new FileOutputStream(myCaptureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Stores the page's upload URL, JS callback, slice flag and file-path flag in the static
     * fields before routing. So even ActivityUploadIcon, which returns right away, still gets the
     * new values. Online activities and CustomWebView fragments handle the URL and position
     * directly. Any other activity is treated as ActivityBase, and the request is posted to its
     * top cover fragment.
     */
    public static void handleUploadRequest(Activity activity, final AbsDownloadWebView webview, JSONObject detail) {
        final String url = detail.optString("uploadUrl");
        String jsCallback = detail.optString("uploadCallback");
        boolean isSlice = detail.optBoolean("isSlice", true);
        final int pos = detail.optInt("pos", 0);
        // Defaults: slice upload on, position 0, file-path mode off when the keys are absent.
        boolean hasFilePath = detail.optBoolean(FILE_PATH_KEY, false);

        UploadIconUtil.uploadUrl = url;
        UploadIconUtil.uploadCallback = jsCallback;
        UploadIconUtil.isSliceUpload = isSlice;
        UploadIconUtil.useFilePath = hasFilePath;


        if (activity instanceof ActivityUploadIcon) {
            return;
        } else if (activity instanceof ActivityOnlineBase) {
            ((ActivityOnlineBase) activity).showDialog(url, pos);
        } else if (webview != null && webview instanceof CustomWebView) {
            ((CustomWebView) (webview)).getFragment().handleUploadUrl(url, pos);
        } else {
            // The cover manager is read now, but the fragment lookup runs later on the application
            // handler, by which time the fragment stack may have changed.
            final CoverFragmentManager coverManager = ((ActivityBase) activity).getCoverFragmentManager();
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    CoverFragmentManager coverFragmentManager;
                    if (coverManager != null) {
                        // skip the login page when it is on top
                        int showLogin = coverManager.getFragmentByLastIndex(0) instanceof LoginFragment ? 1 : 0;
                        // When the top fragment is a LoginFragment, index 1 picks the fragment
                        // beneath it. The message with code 910028 is sent only if that fragment
                        // exists and has a handler; otherwise the request is dropped.
                        if (coverManager.getFragmentByLastIndex(showLogin) != null && coverManager.getFragmentByLastIndex(showLogin).getHandler() != null) {
                            Message msg = Message.obtain();
                            Bundle b = new Bundle();
                            b.putString("uploadUrl", url);
                            b.putInt("position", pos);
                            msg.what = 910028;
                            msg.setData(b);

                            coverFragmentManager = coverManager;
                            coverFragmentManager.getFragmentByLastIndex(showLogin).getHandler().sendMessage(msg);
                        }
                    }

                }
            });

        }
    }

    public static ArrayList<Album> queryAlbums(Context context) {
        // BUCKET_ID is listed twice; the cursor still resolves it by name through getColumnIndex.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.SIZE};
        ContentResolver contentResolver = context.getContentResolver();
        // Rows are ordered by DATE_TAKEN, newest first, so the first valid image seen for each
        // album becomes its stored entry.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        ArrayList<Album> itemList = new ArrayList<>();
        if (cursor == null) {
            return itemList;
        }

        try {
            final String pathDir = PATH.getWorkDir();

            final String pack = StorageUtil.getBasePath() + ".";

            while (cursor.moveToNext()) {

                if (!isValidImage(cursor, pathDir, pack))
                    continue;

                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                Album item = new Album(id, albumId, albumName, path, 0);
                UploadIconUtil.setAlbumUri(item);
                // Deduplication relies on Album.equals. A row matching an item already in the list
                // only increments that item's mNum, so the list holds one entry per match with a
                // count of the rest.
                if (!itemList.contains(item))
                    itemList.add(item);
                else {
                    Album album = itemList.get(itemList.indexOf(item));
                    album.mNum = album.mNum + 1;
                }
            }
        } finally {
            Util.close(cursor);
        }

        return itemList;
    }

    public static void setAlbumUri(Album album) {
        // Only when Util.isGreaterAndroidP() is true does the album get a content URI. It is built
        // from the images content URI plus the id, for example ".../images/media/42" for id 42.
        if (Util.isGreaterAndroidP()) {
            String str = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + File.separator + album.mId;
            album.setUriThum(Uri.parse(str));
        }

    }

    /**
     * A single fixed file in the cache directory, so each capture overwrites the previous photo.
     */
    public static String cameraImagePath = PATH.getCacheDir() + "user_carame.jpg";

    public static final int REQUEST_CAMERA = REQUEST_ALBUM + 1;
    public static final int REQUEST_CROP = REQUEST_ALBUM + 2;

    public static Uri getCameraUri() {
        return Uri.parse(cameraImagePath);
    }

    /**
     * Registers an existing JPEG path in the MediaStore images table through the current
     * activity's resolver; the returned row URI is discarded.
     */
    public static void insertImageToGallery(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "save image ---");
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

        Activity activity = APP.getCurrActivity();
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Updates the shared upload URL for every activity type. Only online activities are also told
     * directly; an ActivityUploadIcon or ActivityBookShelf caller gets nothing beyond the static
     * field.
     */
    public static void setUploadUrl(Activity activity, String uploadUrl) {
        UploadIconUtil.uploadUrl = uploadUrl;

        if (activity instanceof ActivityUploadIcon) {
            return;
        } else if (activity instanceof ActivityOnlineBase) {
            ((ActivityOnlineBase) activity).setUploadUrl(uploadUrl);
        } else if (activity instanceof ActivityBookShelf) {

        }
    }


    public static String compressImage(String path, String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first decode only fills outWidth and outHeight into options; no pixels are kept.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The sample size is the square root of the full decode in MB at 4 bytes per pixel. For
        // example, a 4000x3000 photo gives 48,000,000 bytes, which is 45 MB after integer
        // division, and sqrt(45) truncates to 6. A 500x500 image gives 0, so it is decoded at full
        // size.
        int bit = (int) Math.sqrt((long) options.outWidth * options.outHeight * 4L / 1024L / 1024L);
        options.inSampleSize = bit;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        // The output name is appended directly to the cache directory path, and an existing file
        // with that name is replaced.
        String full = PATH.getCacheDir() + name;
        saveBitmapToFile(bitmap, full);
        return full;

    }

    public static Intent createCameraIntent() {
        File cameraImageFile = new File(cameraImagePath);
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera app is asked to write into cameraImagePath through a URL built by
        // Util.getFileUrl, which is where later code reads the captured photo from.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getFileUrl(APP.getAppContext(), cameraImageFile));
        return cameraIntent;
    }
}
