/*
 * Shows a grid of reader themes: on creation it builds a list from locally known download entries
 * that pass an apply-version threshold, puts a built-in default entry first, and displays it. It
 * then requests the online list and rebuilds the grid when that list arrives. Each rebuild checks
 * whether the skin name stored in the general config matches any entry; if none does, it switches
 * the theme mode back and, on success, records the default title as the reader skin. Tapping an
 * item opens a detail fragment. That fragment is kept in a field so that download-info changes and
 * multi-window switches can reach it.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

import app.download2.ThemeListAdapter;
import app.download2.ThemeListLoader;
import zalverel.download.SingleDownloadTask;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivitySkin extends ActivityPluginBase
{
    public static final String SKIN_POS = "skin_pos";
    public ArrayList<FileDownloadInfor> fileList = new ArrayList<>();
    public RecyclerView recyclerView;
    public ThemeListAdapter adapter;
    public final String defaultTitle = APP.getString(R.string.theme_default_title);
    public final String previewUrl1 = "http://img.example/group61/M00/E4/E6/CmQUOF0Uk_CEVCk6AAAAAHfkZig836044139.jpg?v=6kCONxZG&t=CmQUOF0Uk_A.";
    public final String previewUrl2 = "http://img.example/group61/M00/E4/E1/CmQUOV0UlCWEf-RJAAAAAH6qsZM617377419.jpg?v=4TsCIove&t=CmQUOV0UlCU.";
    public final String previewUrl3 = "http://img.example/group61/M00/E4/EB/CmQUOF0UlD6EENBxAAAAAO2c2VM655840703.jpg?v=qyWTvC8Z&t=CmQUOF0UlD4.";
    /**
     * Parsed as a BigDecimal in filterThemes, so the exponent form compares numerically; entries
     * whose mApplyVer is below it are dropped.
     */
    public final String minVersion = "1.6000003E7";
    private ThemeListLoader themeRequest;
    /**
     * 主题展示界面
     **/
    public ThemeDetailFragment themeDetailFragment;
    /**
     * Opens the detail view for a tapped item unless the app is in multi-window mode, then sends a
     * click event with fixed page fields and the item's show name.
     */
    public ThemeListAdapter.OnItemClickListener itemClickListener = new ThemeListAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(View view, int pos, FileDownloadInfor fileDownloadInfor)
        {
            if (APP.isInMultiWindowMode)
            {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                return;
            }
            Bundle args = new Bundle();
            // pos is passed so that the default entry, which sits at index 0 and has no preview
            // data, still gets the three built-in preview URLs.
            ArrayList<String> previewUrls = parsePreviewImages(fileDownloadInfor.mPreviewImg, pos);
            args.putString("title", fileDownloadInfor.mShowName);
            args.putStringArrayList("url", previewUrls);
            DOWNLOAD_INFO download_info = fileDownloadInfor.mDownload_INFO;
            // Entries without download info get no filePath argument.
            if (download_info != null)
            {
                args.putString("filePath", download_info.filePathName);
            }

            // Stored in the field so onInfoChanged and onCustomMultiWindowChanged can update or
            // close it later.
            themeDetailFragment = ThemeDetailFragment.newInstance(args);
            getCoverFragmentManager().startFragment(themeDetailFragment);
            ArrayMap<String, String> click_map = new ArrayMap();
            click_map.put("page_type", "theme_setting");
            click_map.put("page_name", "主题设置");
            click_map.put("cli_res_type", "theme");
            click_map.put("cli_res_name", fileDownloadInfor.mShowName);
            BEvent.clickEvent(click_map, true, null);
        }
    };

    /**
     * 解析主题预览图
     *
     * @param previewImg 从后台获取到的预览图信息，为空的时候代表为默认主题
     */
    private ArrayList<String> parsePreviewImages(String previewImg, int pos)
    {
        // An empty value gives the three fixed URLs only at position 0 and null at any other
        // position; a non-empty value is read as a JSON array of strings.
        if (TextUtils.isEmpty(previewImg))
        {
            if (pos == 0)
            {
                ArrayList<String> urls = new ArrayList<>();
                urls.add(previewUrl1);
                urls.add(previewUrl2);
                urls.add(previewUrl3);
                return urls;
            }
            return null;
        }
        ArrayList<String> urls = new ArrayList<>();
        try
        {
            JSONArray data = new JSONArray(previewImg);
            int len = data.length();
            for (int i = 0; i < len; i++)
            {
                String url = data.optString(i);
                urls.add(url);
            }
        } catch (JSONException e)
        {
            // A malformed string fails in the JSONArray constructor before anything is added, so
            // the caller gets an empty list rather than null.
            LOG.e("previewImg json exception");
        }

        return urls;
    }

    private ArrayList<FileDownloadInfor> filterThemes()
    {
        // Returns null when the manager has no entries, which buildThemeList treats the same as an
        // empty list.
        ArrayList<FileDownloadInfor> tempList = FileDownloadManager.getInstance().getFilePropertys(2);
        if (tempList == null || tempList.size() == 0)
        {
            return null;
        }
        ArrayList<FileDownloadInfor> filterResult = new ArrayList<>();
        BigDecimal currentVersion = new BigDecimal(minVersion);
        for (int i = 0; i < tempList.size(); i++)
        {
            if (tempList.get(i) != null)
            {
                if (tempList.get(i).mApplyVer == null)
                {//没有适用版本的不显示
                    continue;
                }
                // mApplyVer must be a number BigDecimal can parse; a version equal to minVersion
                // passes, because only a negative comparison skips the entry.
                BigDecimal applyVersion = new BigDecimal(tempList.get(i).mApplyVer);
                if (applyVersion.compareTo(currentVersion) < 0)
                {
                    continue;
                }
                filterResult.add(tempList.get(i));
            }
        }
        return filterResult;
    }

    /**
     * main says whether the caller is already on the UI thread; callers off it pass false so the
     * adapter is only touched inside runOnUiThread.
     */
    private void showThemeList(boolean main, final ArrayList<FileDownloadInfor> infors)
    {
        if (main)
        {
            updateAdapter(infors);
        } else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateAdapter(infors);
                }
            });
        }
    }

    /**
     * Rebuilds the shared fileList from scratch, so each call replaces the previous contents
     * rather than appending to them.
     */
    private ArrayList<FileDownloadInfor> buildThemeList(ArrayList<FileDownloadInfor> infors)
    {
        fileList.clear();
        // 将默认主题构建出来放在第一个位置
        FileDownloadInfor defaultInfor = new FileDownloadInfor(2, null,
                2304,
                null, null, defaultTitle, "", "1.0", null,
                null, 0.0, defaultTitle, false, null, APP.getString(R.string.theme_default_category), null);
        // The default entry always ends up at index 0 of the returned list, which the click
        // handler relies on through pos.
        fileList.add(0, defaultInfor);
        if (infors != null && infors.size() > 0)
        {
            fileList.addAll(infors);
        }
        ArrayList<FileDownloadInfor> formatList = new ArrayList<>();
        boolean isExistSelect = false;
        for (int i = 0, size = fileList.size(); i < size; i++)
        {
            FileDownloadInfor fileDownloadInfor = fileList.get(i);
            String category = fileDownloadInfor.mCategory;
            if (TextUtils.isEmpty(category))
            {
                // Sets the category on the shared entry object itself, not on a copy.
                fileDownloadInfor.mCategory = APP.getString(R.string.theme_other_category);
            }
            formatList.add(fileDownloadInfor);
            // Matching is by show name against the stored reader skin; the default entry's show
            // name is defaultTitle, so a stored defaultTitle counts as selected.
            if (!TextUtils.isEmpty(fileDownloadInfor.mShowName) && fileDownloadInfor.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin))
            {
                isExistSelect = true;
            }
        }
        // Posted to the UI thread because this method also runs from the loader callback; the
        // config only changes to defaultTitle once the theme change reports success through
        // skinChangeCallback.
        if (!isExistSelect)
        {
            // 当前皮肤不在列表中时切回默认主题
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ThemeManager.getInstance().setThemeMode(0, null, skinChangeCallback);
                }
            });
        }
        return formatList;
    }

    private void initView()
    {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_list);
        adapter = new ThemeListAdapter(this);
        // Tablets get three columns and other devices two.
        GridLayoutManager layoutManager = new GridLayoutManager(this,
                DeviceInfor.isTabletDevice() ? 3 : 2,//phone2列
                GridLayoutManager.VERTICAL, false);
        adapter.setListener(itemClickListener);//设置点击事件
        recyclerView.setLayoutManager(layoutManager);//layout管理器
        recyclerView.setAdapter(adapter);
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    private void updateAdapter(ArrayList<FileDownloadInfor> infors)
    {
        adapter.setItems(infors);
        adapter.notifyDataSetChanged();
    }

    private void loadOnlineThemes()
    {
        // The dialog's cancel action cancels whatever loader is in themeRequest at that moment.
        APP.showProgressDialog(getString(R.string.dealing_tip), new APP.OnDialogCancelListener()
        {
            @Override
            public void onCancel(Object obj)
            {
                if (themeRequest != null)
                {
                    themeRequest.cancel();
                }
            }
        }, null);
        this.themeRequest = new ThemeListLoader(loadListener);
        themeRequest.loadList(URL.URL_THEME, 2);
    }

    /**
     * Only onSuccess acts; start and error are ignored, so a failed switch leaves the stored
     * reader skin unchanged.
     */
    public SingleDownloadTask skinChangeCallback = new SingleDownloadTask()
    {
        @Override
        public void onStart()
        {
        }

        @Override
        public void onError()
        {
        }

        @Override
        public void onSuccess()
        {
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(defaultTitle);
        }
    };

    public ThemeListLoader.LoadCallback loadListener = new ThemeListLoader.LoadCallback()
    {
        @Override
        public void onLoadFinish(int code, final ArrayList<FileDownloadInfor> data)
        {
            // Code 0 only reports a network error and keeps the locally built list; code 5
            // rebuilds from the online data and posts the update; any other code is ignored here.
            if (code == 0)
            {
                APP.showToast(R.string.tip_net_error);
                APP.hideProgressDialog();
            } else if (code == 5)
            {
                APP.showToast(R.string.theme_list_over);
                showThemeList(false, buildThemeList(data));
                APP.hideProgressDialog();
            }
        }
    };

    @Override
    public void assembleToolbar()
    {
        mToolbar.setTitle(APP.getString(R.string.theme_title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_theme_list);
        initView();
        // Local entries are shown first and synchronously; the online request then replaces them
        // when it finishes with code 5.
        ArrayList<FileDownloadInfor> existInfors = filterThemes();
        showThemeList(true, buildThemeList(existInfors));
        loadOnlineThemes();
    }

    @Override
    public void onInfoChanged(FileDownloadInfor info)
    {
        // Forwards download info only while a detail fragment is open; the grid itself is
        // refreshed in handleMessage.
        if (themeDetailFragment != null)
        {
            themeDetailFragment.updateDownloadInfor(info);
        }
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isMultiMode)
    {
        // Entering multi-window mode closes an open detail fragment and clears the field, matching
        // the tap handler, which refuses to open one in that mode.
        super.onCustomMultiWindowChanged(isMultiMode);
        //自定义多窗口状态切换
        if (isMultiMode && themeDetailFragment != null)
        {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            getCoverFragmentManager().finishFragmentWithAnimation(themeDetailFragment);
            themeDetailFragment = null;
        }
    }


    @Override
    public boolean handleMessage(Message msg)
    {
        boolean handled = false;
        switch (msg.what)
        {
        case 910035:
            handled = true;
            adapter.notifyDataSetChanged();
            break;
        case 910036:
            handled = true;
            APP.showToast(R.string.download_net_error_tips);
            break;
        }
        // Messages handled here return true without reaching the base class; others fall through
        // to super.
        return handled || super.handleMessage(msg);
    }
}
