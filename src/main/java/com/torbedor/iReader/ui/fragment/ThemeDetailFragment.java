/*
 * Shows one theme's detail page: a horizontal gallery of preview images and a single button that
 * downloads or applies the skin. onCreateView reads the title, preview URLs and file path from the
 * arguments, looks up the download record for that path, binds the button and fills the gallery.
 * Progress updates come in through updateDownloadInfor and redraw the button, and once the status
 * reaches 4 they schedule applySkin. applySkin hands the skin path to ThemeManager together with
 * applyCallback, which records the new skin or removes the unpacked file. The shared skinApplying
 * flag stops a second automatic apply from starting while one is running.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;

import image.loader.ImageUtil;
import zalverel.presenter.ThemeDetailPresenter;
import zalverel.download.SingleDownloadTask;
import zalverel.themedetail.GalleryAdapter;
import zalverel.themedetail.GalleryScrollHelper;
import zalverel.themedetail.PlaceholderDrawable;
import zalverel.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Build instances through create or newInstance so a ThemeDetailPresenter is attached. The public
 * fields are shared by the fragment, its DownloadHolder and the anonymous callbacks.
 */
public class ThemeDetailFragment extends BaseFragment<ThemeDetailPresenter> {
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    public static final String KEY_FILE_PATH = "filePath";
    public ArrayList<Drawable> previewDrawables;
    public String title = "";
    public ArrayList<String> previewUrls;
    public GalleryRecyclerView gallery;
    public GalleryAdapter adapter;
    public GalleryScrollHelper galleryHelper = null;
    public String filePath;
    public FileDownloadInfor downloadInfor;
    /**
     * One placeholder instance, built from a light gray color and the logo resource, is reused for
     * every gallery slot that has no bitmap yet.
     */
    public Drawable defaultDrawable = new PlaceholderDrawable(Color.parseColor("#F2F2F2"), BitmapFactory.decodeResource(APP.getResources(), R.drawable.logo));
    public DownloadHolder downloadHolder;
    public String skinName;
    /**
     * Set by applySkin and cleared by both applyCallback methods; updateProgress reads it so a
     * completed download does not post another apply while one is in progress.
     */
    public volatile boolean skinApplying = false;
    /**
     * Reads skinName and downloadInfor when ThemeManager reports back, so applySkin must store
     * skinName before calling setThemeMode.
     */
    public SingleDownloadTask applyCallback = new SingleDownloadTask() {
        @Override
        public void onFailure() {
            // The record is reset, the button redrawn and the toast shown only when the unpacked
            // zy.skin file was actually deleted.
            if (FILE.delete(FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin")) {
                downloadInfor.mDownload_INFO.reset();
                downloadHolder.updateInfor(downloadInfor);
                APP.showToast(APP.getString(R.string.theme_apply_fail));
            }
            skinApplying = false;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess() {
            // The config is updated before the button is redrawn, because setDownloadState marks
            // the button as current by comparing the show name with mReaderSkin.
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);
            downloadHolder.updateInfor(downloadInfor);
            // Posts a message whose what code is 910035 through APP.sendMessage.
            Message msg = Message.obtain();
            msg.what = 910035;
            APP.sendMessage(msg);
            skinApplying = false;
        }
    };

    /**
     * The bundle is expected to hold KEY_TITLE, a string list under KEY_URL and KEY_FILE_PATH;
     * onCreateView reads all three.
     */
    public static ThemeDetailFragment newInstance(Bundle bundle) {
        ThemeDetailFragment f = create();
        f.setArguments(bundle);
        return f;
    }

    /**
     * The presenter is given a reference back to the fragment it serves.
     */
    public static ThemeDetailFragment create() {
        ThemeDetailFragment f = new ThemeDetailFragment();
        ThemeDetailPresenter presenter = new ThemeDetailPresenter(f);
        f.setPresenter(presenter);
        return f;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(title);
        mToolbar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        mToolbar.onThemeChanged(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without arguments, previewUrls and filePath stay null: loadPreviews then shows three
        // placeholders, and getProperty is called with a null path.
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString(KEY_TITLE);
            previewUrls = bundle.getStringArrayList(KEY_URL);
            filePath = bundle.getString(KEY_FILE_PATH);
        }
        View v = inflater.inflate(R.layout.layout_theme_detail, container, false);
        gallery = (GalleryRecyclerView) v.findViewById(R.id.recyclerView);
        // The holder must find its button before updateInfor runs, since updateInfor ends by
        // drawing state on statusButton.
        downloadHolder = new DownloadHolder();
        downloadHolder.initButton(v);
        // When no record exists, updateInfor replaces the null with a built-in record for the
        // default skin.
        downloadInfor = FileDownloadManager.getInstance().getProperty(filePath);
        downloadHolder.updateInfor(downloadInfor);
        initData();
        return v;
    }

    private void initData() {
        previewDrawables = new ArrayList();
        // The adapter wraps previewDrawables itself, so later list edits appear after
        // notifyDataSetChanged.
        adapter = new GalleryAdapter(getActivity(), previewDrawables);
        gallery.setAdapter(adapter);
        LinearLayoutManager ms = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        gallery.setLayoutManager(ms);
        gallery.setAdapter(adapter);
        galleryHelper = new GalleryScrollHelper();
        galleryHelper.setMode(0);
        galleryHelper.attachToRecyclerView(gallery);
        loadPreviews();
    }

    private void loadPreviews() {
        // For example, two URLs fill slots 0 and 1 with a cached bitmap or the placeholder, while
        // zero URLs give three placeholders.
        int size = previewUrls == null ? 0 : previewUrls.size();
        // without preview urls show three placeholders
        if (size == 0) {
            for (int i = 0; i < 3; i++) {
                previewDrawables.add(defaultDrawable);
            }
        }
        for (int i = 0; i < size; i++) {
            // The same key is used for the cache lookup, for the request and to check the
            // response, so a late response for another key is ignored.
            final String cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(String.valueOf(previewUrls.get(i)));
            Bitmap cache = VolleyLoader.getInstance().getCachedBitmap(cacheKey);
            // A cached bitmap is used only when it has not been recycled.
            if (!BitmapUtil.isRecycled(cache)) {
                previewDrawables.add(i, new BitmapDrawable(cache));
            } else {
                previewDrawables.add(i, defaultDrawable);
                // The captured index tells the async response which slot to replace. For example,
                // if URL 1 is not cached, slot 1 holds the placeholder until its bitmap arrives.
                final int index = i;
                VolleyLoader.getInstance().get(previewUrls.get(i), cacheKey, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // Invalid bitmaps are dropped, and errors do nothing, so the placeholder
                        // stays.
                        if (!ImageUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(cacheKey)) {
                            previewDrawables.set(index, new BitmapDrawable(response.getBitmap()));
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
        }
        // A single refresh covers every slot filled in the loop, both cached and placeholder
        // entries.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigationClick(View v) {
        getCoverFragmentManager().finishFragmentWithAnimation(this);
    }

    /**
     * Updates are accepted only for the record with the same filePathName; only its mDownload_INFO
     * is copied before the button is refreshed.
     */
    public void updateDownloadInfor(FileDownloadInfor infor) {
        if (downloadInfor != null && downloadInfor.mDownload_INFO.filePathName.equals(infor.mDownload_INFO.filePathName)) {
            downloadInfor.mDownload_INFO = infor.mDownload_INFO;
            downloadHolder.updateProgress();
        }
    }

    /**
     * skinApplying is set before the check, and a theme change happens only for a non-empty name
     * that differs from the current mReaderSkin. The default-title skin uses mode 0 with no path;
     * any other skin uses mode 4 with skinPath. Each change logs a skin_select event with the name
     * and adds feature task 17.
     */
    public void applySkin(String skinName, String skinPath) {
        skinApplying = true;
        this.skinName = skinName;
        if (!TextUtils.isEmpty(skinName) && !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(skinName)) {
            if (skinName.equals(APP.getString(R.string.theme_default_title))) {
                ThemeManager.getInstance().setThemeMode(0, null, applyCallback);
            } else {
                ThemeManager.getInstance().setThemeMode(4, skinPath, applyCallback);
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("val", skinName);
            BEvent.event("skin_select", map);
            TaskMgr.getInstance().addFeatureTask(17);
        }

    }

    /**
     * Works on the fragment's downloadInfor and needs initButton before updateInfor or
     * updateProgress.
     */
    public class DownloadHolder {

        public UIDownloadRoundTextView statusButton;
        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // A click on the skin that is already current does nothing. A record with status 4
                // whose skin is the default or whose zy.skin file exists is applied; anything else
                // goes to FileDownloadManager.changeStatus.
                if (TextUtils.isEmpty(downloadInfor.mShowName) || !downloadInfor.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                    if (downloadInfor.mDownload_INFO.downloadStatus == 4 && (downloadInfor.mShowName.equals(APP.getString(R.string.theme_default_title)) || FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin"))) {
                        applySkin(downloadInfor.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin");
                    } else {
                        FileDownloadManager.getInstance().changeStatus(downloadInfor.mDownload_INFO.filePathName);
                    }
                }
            }
        };

        public DownloadHolder() {
        }

        private void initButton(View itemView) {
            statusButton = (UIDownloadRoundTextView) itemView.findViewById(R.id.tv_download_item_Status);
            statusButton.setOnClickListener(clickListener);
        }

        private void updateInfor(FileDownloadInfor infor) {
            double progress;
            String downloadText;
            // The substitute record is drawn as status 4 with progress 1 and no size text.
            if (downloadInfor == null) {
                // no download record: fall back to the built-in default skin
                downloadInfor = new FileDownloadInfor(2, null, 2304, null, null, APP.getString(R.string.theme_default_title), "", "1.0", null, null, 0.0, APP.getString(R.string.theme_default_title), false, null, APP.getString(R.string.theme_default_category), null);
                downloadInfor.mDownload_INFO.downloadStatus = 4;
                progress = 1;
                downloadText = "";
            } else {
                progress = downloadInfor.mDownload_INFO.getDownloadProgress();
                downloadText = DOWNLOAD_INFO.createProgressText(downloadInfor.mDownload_INFO.fileTotalSize, downloadInfor.mDownload_INFO.downloadSize);
            }
            // a finished skin whose unpacked file is missing gets a separate status
            if (!TextUtils.isEmpty(downloadInfor.mShowName) && !downloadInfor.mShowName.equals(ITheme.DEFAULT_SKIN_NAME) && !downloadInfor.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && downloadInfor.mDownload_INFO.downloadStatus == 4 && !FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin")) {
                // Because this rewrites the status in the shared record, later clicks take the
                // changeStatus branch instead of applying.
                downloadInfor.mDownload_INFO.downloadStatus = 10000;
            }
            setDownloadState(downloadInfor.mShowName, progress, downloadText, downloadInfor.mDownload_INFO.downloadStatus);
        }


        private void setDownloadState(String showName, double progress, String downloadText, int downloadState) {
            // The last argument marks the button as showing the current reader skin.
            statusButton.setDownload(downloadState, progress, downloadText, showName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));

        }

        private void updateProgress() {
            // Progress and text are recomputed from the total size and the downloaded size each
            // time, not taken from the incoming record.
            double progress = DOWNLOAD_INFO.createDownloadProgress(downloadInfor.mDownload_INFO.fileTotalSize, downloadInfor.mDownload_INFO.downloadSize);
            String downloadText = DOWNLOAD_INFO.createProgressText(downloadInfor.mDownload_INFO.fileTotalSize, downloadInfor.mDownload_INFO.downloadSize);
            // With status 4 the button is not redrawn here. It is marked current only if the name
            // matches mReaderSkin and the unpacked file exists.
            if (downloadInfor.mDownload_INFO.downloadStatus != 4) {
                statusButton.setDownload(downloadInfor.mDownload_INFO.downloadStatus, progress, downloadText, downloadInfor.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin"));
            }
            // apply the skin right after its download finished
            if (downloadInfor.mDownload_INFO.downloadStatus == 4 && isShowing() && !skinApplying) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applySkin(downloadInfor.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin");
                    }
                }, 100);
            }

        }
    }
}
