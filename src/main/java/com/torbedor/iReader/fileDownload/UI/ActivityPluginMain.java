/*
 * Lists downloadable plugins from a SlideRow (taken from the intent or from SlideManager) and lets
 * the user download, upgrade, install or remove each one. PluginAdapter binds each
 * SlideRowChildren to a PluginViewHolder, whose setChildren and updateStatus look up the matching
 * FileDownloadInfor in FileDownloadManager and turn it into a status for UIDownloadStatuTextView.
 * Clicks go through clickListener, then confirmThenDownload (network and prompt checks), then
 * doStartDownload. onCreate also walks the inherited pluginPaths to register existing packages or
 * restart downloads. Last-known versions of three plugins are kept in SPHelperTemp and drive the
 * row's point indicator. The static wifiConfirmMap holds per-plugin prompt choices.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideRow;
import com.torbedor.iReader.Slide.SlideRowChildren;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import util.BitmapUtil;
import dict.plugin.DictPlugin;
import dict.plugin.PluginInstallManager;
import zalverel.slide.SlideChannel;
import zalverel.slide.SlideManager;
import app.hotfix.SoftUpdateManager;
import zalverel.voucher.VoucherItem;

import java.io.File;
import java.util.ArrayList;

public class ActivityPluginMain extends ActivityPluginBase
{
    /**
     * Stays null when loadPluginList finds no plugin row; onResume and handleMessage check for
     * that before refreshing.
     */
    public PluginAdapter pluginAdapter;
    /**
     * Static, so it is shared by every instance of this activity and lives as long as the class
     * stays loaded. It is created lazily in confirmThenDownload, keyed by plugin file name. A true
     * value skips the download prompt for that plugin.
     */
    public static ArrayMap<String, Boolean> wifiConfirmMap;
    /**
     * SPHelperTemp keys holding the last saved version of the PDF, dictionary and TTS plugins as
     * floats. resolveStatus compares them with the row's version to set the point flag, and
     * savePluginVersion writes them.
     */
    public static final String PDF_PLUG_VERSION = "pdf_new_plug_version";
    public static final String DICT2_PLUG_VERSION = "dict2_plug_version";
    public static final String TTS_PLUG_VERSION = "tts_plug_version";
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Added before loadPluginList, whose setAdapter call is posted. On older Android versions
        // a ListView header had to be added before an adapter was set.
        addHeaderSpacer();

        loadPluginList();
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // If the dictionary plugin holds a cached dictionary but its plugin directory no longer
        // has plugin.meta, its state is reset and the cache dropped before the rows are redrawn.
        DictPlugin plugDict = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (plugDict != null && plugDict.cachedDict != null)
        {
            if(!FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta"))
            {
                plugDict.resetState(null);
                plugDict.clearCachedDict();
            }
        }
        if (pluginAdapter != null)
        {
            // Rebinding runs setChildren and updateStatus again for visible rows, so status
            // changes made while the activity was in the background show up.
            pluginAdapter.notifyDataSetChanged();
        }
    }

    private void addHeaderSpacer()
    {
        Context context = this.getApplicationContext();
        Util.dipToPixel2(context, 15);
        View header = new View(this.getApplicationContext());
        // A blank header 8dp tall converted to pixels. It has no tag, which refreshItemView relies
        // on to skip it.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 8)));
        listView.addHeaderView(header);
    }

    private void loadPluginList()
    {
        Intent intent = getIntent();
        SlideRow pluginRow;
        // A row passed in the intent takes precedence over the one from SlideManager. The cast
        // fails if the extra under this key is not a SlideRow.
        if (intent != null && intent.hasExtra("SliedeRow"))
        {
            pluginRow = (SlideRow) intent.getSerializableExtra("SliedeRow");
        }
        else
        {
            pluginRow = SlideManager.getInstance().getPluginRow();
        }

        // Without a row no adapter is set, the list stays empty and pluginPaths is not processed.
        if (pluginRow == null)
        {
            return;
        }

        pluginAdapter = new PluginAdapter();
        // The adapter keeps a reference to the row's own list, not a copy made here.
        pluginAdapter.setChildList(pluginRow.mArrayList);
        // setAdapter is posted to the handler, so it runs after onCreate returns. The loop below
        // already reads pluginAdapter.childList directly.
        getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setAdapter(pluginAdapter);
            }
        });

        // pluginPaths comes from the base class. When it is null the loop runs zero times.
        int initCount = 0;
        if (pluginPaths != null)
        {
            initCount = pluginPaths.length;
        }

        for (int i = 0; i < initCount; i++)
        {
            final String filePath = pluginPaths[i];
            SlideRowChildren child = null;
            int count = pluginAdapter.getCount();
            // Linear search for the child whose download path equals this path exactly.
            for (int ii = 0; ii < count; ii++)
            {
                SlideRowChildren candidate = pluginAdapter.childList.get(ii);
                if (FileDownloadConfig.getDownloadFullPath(candidate.mName).equals(filePath))
                {
                    child = candidate;
                    break;
                }
            }
            // A path with no matching child ends the whole method, so later entries in pluginPaths
            // are not handled.
            if (child == null)
            {
                return;
            }
            // A null result means FileDownloadManager has no task registered for this path.
            FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(filePath);
            if (infor == null)
            {
                try
                {
                    // The text after the last separator, e.g. "/a/b/name" gives "name". With no
                    // separator, lastIndexOf returns -1 and the whole path is used. A package left
                    // at the old-version location is moved here only when nothing exists at the
                    // new path.
                    String zipFile = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                    if (!FILE.isExist(filePath) && FILE.isExist(PluginUtil.getOldVersionZipPath(zipFile)))
                    {
                        String targetPath = filePath;
                        FILE.rename(PluginUtil.getOldVersionZipPath(zipFile), targetPath);
                    }
                }
                catch (IndexOutOfBoundsException e)
                {
                    LOG.e(e);
                }
                // A package already on disk is registered as a status 4 task without downloading.
                // A missing package gets a fresh task whose download is started through
                // confirmThenDownload.
                if (FILE.isExist(FileDownloadConfig.getDownloadFullPath(child.mName)))
                {
                    final FileDownloadInfor fileDownloadInfor = addDownloadTask(child);

                    if (fileDownloadInfor != null)
                    {
                        // The status is set on the info object and also passed to add, so both
                        // agree on 4.
                        fileDownloadInfor.mDownload_INFO.downloadStatus = 4;
                        FileDownloadManager.getInstance().add(fileDownloadInfor, 4);
                    }
                }
                else
                {
                    final FileDownloadInfor fileDownloadInfor = addDownloadTask(child);
                    //更新版本号
                    if (fileDownloadInfor != null && "plugin_dict2".equals(fileDownloadInfor.mFileName))
                    {
                        SPHelperTemp.getInstance().seFloat(DICT2_PLUG_VERSION, (float) fileDownloadInfor.mVersion);
                    }
                    // With a null holder, doStartDownload just starts the download, saving no
                    // version and logging no event.
                    confirmThenDownload(fileDownloadInfor, true, -1.0, null);
                }
            }
            else
            {
                //原来的版本升级
                AbsPlugin plugin = PluginFactory.createPlugin(infor.mFileName);
                // An existing task is replaced only if its status is 0, or if it is 4 and the
                // plugin reports an update against the newest known version. Any other status
                // leaves the task untouched.
                int status = infor.mDownload_INFO.downloadStatus;
                if (status == 0
                        || (status == 4 && plugin != null && plugin.hasUpdate(PluginUtil
                        .getPluginNewestVersion(infor.mFileName))))//升级插件
                {
                    // The old task is cancelled before addDownloadTask registers a new one for the
                    // same path.
                    FileDownloadManager.getInstance().cancel(filePath, true);
                    FileDownloadInfor fileDownloadInfor = addDownloadTask(child);
                    //更新版本号
                    if (fileDownloadInfor != null && "plugin_dict2".equals(fileDownloadInfor.mFileName))
                    {
                        SPHelperTemp.getInstance().seFloat(DICT2_PLUG_VERSION, (float) fileDownloadInfor.mVersion);
                    }
                    confirmThenDownload(fileDownloadInfor, true, -1.0, null);
                }
            }
        }
    }

    /**
     * Checks run in this order: no network (type -1) shows a toast and stops; status 1 proceeds;
     * network type 3 proceeds; a true entry in wifiConfirmMap proceeds; otherwise the dialog asks
     * first. Example: type 2, status 0, no map entry leads to the dialog. start, version and
     * holder are only passed through to doStartDownload.
     */
    private void confirmThenDownload(final FileDownloadInfor infor, final boolean start, final double version, final PluginViewHolder holder)
    {
        // addDownloadTask can return null, and callers pass its result straight here.
        if (infor == null)
        {
            return;
        }
        boolean download = false;
        int netType = DeviceInfor.getNetType(APP.getAppContext());
        if(-1 == netType)
        {
            APP.showToast(APP.getString(R.string.tip_net_error));
            return;
        }
        int downloadStatus = infor.mDownload_INFO.downloadStatus;
        boolean isProgressBarStatus = downloadStatus == 1;
        if(isProgressBarStatus)
        {//下载中的任务不再提示
            download = true; 
        }
        if (!download)
        {
            //不在WIFI网络就要提示
            download = 3 == netType;
        }
        if (!download)
        {
            if (wifiConfirmMap == null)
            {
                wifiConfirmMap = new ArrayMap<>();
            }
            // get returns a Boolean that is unboxed for the comparison. containsKey guards the
            // lookup so a missing key never reaches the unboxing.
            if (wifiConfirmMap.containsKey(infor.mFileName) && wifiConfirmMap.get(infor.mFileName) == true)
            {
                download = true;
            }
        }
        if (download)
        {
            doStartDownload(infor, start, version, holder);
        }
        else
        {
            String str = APP.getString(R.string.voice_network_not_wifi);
            // The listener captures the final parameters, so the download that runs after the
            // dialog uses the same info, start flag, version and holder.
            APP.showDialog_custom(APP.getString(R.string.download_tip), str, R.array.alert_voice_btn_d, //跟语音下载共用一个提示弹窗
                    new IDefaultFooterListener()
                    {
                        @Override
                        public void onEvent(int eventCode, Object msg)
                        {
                            // EVENT_CLOSE dismisses without downloading. EVENT_RIGHT downloads this
                            // time only. Any other code also remembers the choice for this file
                            // name.
                            if (eventCode == AlertDialogController.EVENT_CLOSE)
                            {
                                return;
                            }
                            if (eventCode != AlertDialogController.EVENT_RIGHT)
                            {
                                //永远允许
                                wifiConfirmMap.put(infor.mFileName, true);
                            }
                            doStartDownload(infor, start, version, holder);
                        }
                    }, true, null);
        }
    }

    /**
     * With no holder the download simply starts. With start true it also saves a positive version
     * or logs "down_plugin". With start false it logs an event chosen from the status before the
     * change, then hands the holder's path to changeStatus.
     */
    private void doStartDownload(FileDownloadInfor infor, boolean start, double version, PluginViewHolder holder)
    {
        if(holder == null)
        {
            FileDownloadManager.getInstance().start(infor.getFilePath());
        }
        else if (start)
        {
            FileDownloadManager.getInstance().start(infor.getFilePath());
            // Only a positive version is saved. The -1.0 passed for most plugins skips saving and
            // logs the download event instead.
            if(version >0)
            {
                holder.savePluginVersion(infor.mFileName, version);
                // Notifying the adapter rebinds the rows, so the point reset below lands on this
                // holder's current layout.
                pluginAdapter.notifyDataSetChanged();
                holder.pointLayout.setPoint(0);
            }
            else if(holder.children != null)
            {
                BEvent.event("down_plugin", holder.children.mShowName);
            }
        }
        else
        {
            // The status is read before changeStatus runs. Example: a click on a status 1 row logs
            // "suspend_down_plugin", a status 0 row logs "down_plugin", and any other status logs
            // "continue_down_plugin".
            int downloadStatus = infor.mDownload_INFO.downloadStatus;
            if (downloadStatus == 1)
            {
                ArrayMap<String, String> eventMap = new ArrayMap<>();
                eventMap.put("pluginID", infor.mShowName);
                BEvent.event("suspend_down_plugin", eventMap);
            }
            else if (downloadStatus == 0)
            {
                ArrayMap<String, String> eventMap = new ArrayMap<>();
                eventMap.put("pluginID", infor.mShowName);
                BEvent.event("down_plugin", eventMap);
            }
            else
            {
                ArrayMap<String, String> eventMap = new ArrayMap<>();
                eventMap.put("pluginID", infor.mShowName);
                BEvent.event("continue_down_plugin", eventMap);
            }
            // Uses the holder's path, not infor.getFilePath(); both come from the row's mName when
            // the info was built by addDownloadTask.
            FileDownloadManager.getInstance().changeStatus(holder.filePath);
        }
    }

    /**
     * @Description: 点击后开始下载的包裹视图
     */
    public class PluginViewHolder
    {
        public SlideRowChildren children;
        public UIDownloadStatuTextView statusView;
        public ImageView iconView;
        public TextView nameView;
        /**
         * Set in setChildren from children.mName; it is the key used to look this row's task up in
         * FileDownloadManager.
         */
        public String filePath;
        /**
         * Holds the row's point indicator. setPoint(0) resets it, and a VoucherItem sets its flag.
         */
        public UIPointFrameLayout pointLayout;

        public PluginViewHolder()
        {

        }
        /**
         * The same listener instance is attached to the status view and to the whole row, so both
         * kinds of tap take the same path. Long press is attached only to the row.
         */
        private void findViews(View convertView)
        {
            iconView = (ImageView)convertView.findViewById(R.id.download_item_Icon);
            nameView  =(TextView)convertView.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView)convertView.findViewById(R.id.tv_download_item_Status);
            pointLayout = (UIPointFrameLayout) convertView.findViewById(R.id.download_point_layout);
            statusView.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(longClickListener);
        }
        
        /**
         * Runs several gates in order: app version against the row's apply version, then the
         * dictionary switch. After that the action depends on whether a task exists and on its
         * status: no task, 5, 0, 4, or any other status.
         */
        public View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Device.APP_UPDATE_VERSION is parsed outside the try block below.
                int current = Integer.parseInt(Device.APP_UPDATE_VERSION);
                try
                {
                    // An empty apply version leaves target at 0, so the gate passes. Any exception
                    // inside the try, such as a bad number, is swallowed and the click goes on.
                    // Example: current 700 and mApplyVersion "720" show the update toast, start
                    // the update check, clear the point, save the version and stop.
                    int target = 0;
                    if(!TextUtils.isEmpty(children.mApplyVersion))
                    {
                        //适用版本不为空
                        target = Integer.parseInt(children.mApplyVersion);   
                    }
                    if(current < target)
                    {
                        APP.showToast(R.string.plugin_update_software);
                        SoftUpdateManager.checkForUpdate();
                        pointLayout.setPoint(0);
                        savePluginVersion(children.mName, Double.parseDouble(children.mVersion));
                        return;
                    }
                }
                catch (Exception e)
                {

                }
                // With the dictionary switch off (it defaults to true), clicks on the dictionary
                // plugin show only a toast; the network check only chooses which toast.
                if(!SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true) && "plugin_dict2".equals(children.mName))
                {
                    if(-1 == DeviceInfor.getNetType(APP.getAppContext()))
                    {
                        APP.showToast(APP.getString(R.string.tip_net_error));
                    }
                    else
                    {
                            APP.showToast("词典功能暂不可用");
                    }
                    return;
                }


                FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(filePath);
                // No task yet: create one, make sure the plugin directory exists, then go through
                // the prompt checks.
                if (infor == null)
                {
                    if (-1 == DeviceInfor.getNetType(APP.getAppContext()))
                    {
                        APP.showToast(APP.getString(R.string.tip_net_error));
                        return;
                    }
                    FileDownloadInfor fileDownloadInfor = addDownloadTask(children);
                    if (fileDownloadInfor == null)
                    {
                        return;
                    }
                    // The download starts only after the plugin directory exists; createPluginDir
                    // returns whether it exists afterwards.
                    if (createPluginDir(fileDownloadInfor.mFileName))
                    {
                        if ("plugin_dict2".equals(children.mName))
                        {
                            // Only the dictionary plugin passes its row version, so
                            // doStartDownload saves it under DICT2_PLUG_VERSION once the download
                            // starts.
                            confirmThenDownload(fileDownloadInfor, true, Double.parseDouble(children.mVersion), PluginViewHolder.this);
                        }
                        else
                        {
                            confirmThenDownload(fileDownloadInfor, true, -1.0, PluginViewHolder.this);
                        }
                    }
                    else
                    {
                        APP.showToast(R.string.create_folder_fail);
                    }
                }
                else
                {
                    // Status 5 ignores clicks.
                    if (infor.mDownload_INFO.downloadStatus == 5)
                    {
                        return;
                    }
                    else if (infor.mDownload_INFO.downloadStatus == 0)
                    {
                        if (-1 == DeviceInfor.getNetType(APP.getAppContext()))
                        {
                            APP.showToast(APP.getString(R.string.tip_net_error));
                            return;
                        }
                        if(createPluginDir(infor.mFileName))
                        {
                            confirmThenDownload(infor, false, -1.0, PluginViewHolder.this);
                        }
                        else
                        {
                            APP.showToast(R.string.create_folder_fail);
                        }
                    }
                    else if (infor.mDownload_INFO.downloadStatus == 4)
                    {
                        // Status 4: an installed plugin with an update is re-downloaded; an
                        // uninstalled type 4 plugin is installed from the existing package; an
                        // installed plugin without an update does nothing. A missing plugin object
                        // shows the install-failed toast.
                        AbsPlugin plug = PluginFactory.createPlugin(infor.mFileName);
                        if (plug != null)
                        {
                            if (plug.isInstall(0.0, false))
                            {
                                // An empty or unparsable row version stays -1.0 and is still
                                // passed to hasUpdate.
                                double version = -1.0;
                                try
                                {
                                    if (!TextUtils.isEmpty(children.mVersion))
                                    {
                                        version = Double.parseDouble(children.mVersion);
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                }
                                if (plug.hasUpdate(version))
                                {
                                    FileDownloadManager.getInstance().cancel(filePath, true);
                                    FileDownloadInfor fileDownloadInfor = addDownloadTask(children);
                                    if (fileDownloadInfor != null)
                                    {
                                        // Setting status 7 before confirmThenDownload keeps the
                                        // status 1 shortcut from applying, so the network prompt
                                        // rules decide. A null task makes confirmThenDownload
                                        // return at once.
                                        fileDownloadInfor.mDownload_INFO.downloadStatus = 7;
                                    }
                                    confirmThenDownload(fileDownloadInfor, true, version, PluginViewHolder.this);
                                }
                            }
                            else if (plug.getType() == 4)
                            {
                                //自动安装
                                PluginInstallManager.getInstance().installPlugin(plug, infor);
                            }
                        }
                        else
                        {
                            APP.showToast(APP.getString(R.string.install_fail_and_update));
                        }
                    }
                    else
                    {
                        // Every other status is handled the same way as status 0.
                        if (-1 == DeviceInfor.getNetType(APP.getAppContext()))
                        {
                            APP.showToast(APP.getString(R.string.tip_net_error));
                            return;
                        }
                        if(createPluginDir(infor.mFileName))
                        {
                            confirmThenDownload(infor, false, -1.0, PluginViewHolder.this);
                        }
                        else 
                        {
                            APP.showToast(R.string.create_folder_fail);
                        }
                    }
                }
            }
        };
        /**
         * Always returns true, consuming the long press even when no menu is shown.
         */
        public View.OnLongClickListener longClickListener = new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(filePath);
                if (infor == null)
                {
                    return true;
                }
                AbsPlugin plugin = PluginFactory.createPlugin(children.mName);
                // For type 4 plugins that are not installed, statuses 4 and 0 show no menu. An
                // installed type 4 plugin has its status forced to 4 before the check below.
                if(plugin != null && plugin.getType() == 4)
                {
                    if(!plugin.isInstall(0.0, false))
                    {
                        if(infor.mDownload_INFO.downloadStatus == 4
                                || infor.mDownload_INFO.downloadStatus == 0)
                        {
                            return true;
                        }
                    }
                    if(plugin.isInstall(0.0, false))
                    {
                        infor.mDownload_INFO.downloadStatus = 4;
                    }
                }

                // Status 5 gets no long-press menu. Every other status opens onItemLongPress and
                // logs "press_plugin".
                if (infor.mDownload_INFO.downloadStatus != 5)
                {
                    ActivityPluginMain.this.onItemLongPress(infor);
                    ArrayMap<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("pluginID", infor.mShowName);
                    BEvent.event("press_plugin", eventMap);
                }
                return true;
            }
        };
        
        /**
         * A null argument keeps the previous children and filePath, so the row is redrawn for its
         * last item. Names are matched ignoring case to pick a built-in icon, e.g. "plugin_tts"
         * gives module_tts; any other name gives module_lack.
         */
        private void setChildren(SlideRowChildren add)
        {
            if(add != null)
            {
                children = add;
                this.filePath = FileDownloadConfig.getDownloadFullPath(add.mName);
            }
            int iconRes = children.mName.equalsIgnoreCase("pluginwebdiff_pdf") ? R.drawable.module_pdf
                    : children.mName.equalsIgnoreCase("plugin_tts") ? R.drawable.module_tts
                    : children.mName.equalsIgnoreCase("plugin_dict2") ? R.drawable.module_dict
                    : children.mName.equalsIgnoreCase("plugin_office") ? R.drawable.module_office
                    : R.drawable.module_lack;
            // Clearing the bitmap first stops a reused row from showing the previous item's
            // downloaded icon until the new one arrives.
            iconView.setImageBitmap(null);
            iconView.setBackgroundResource(iconRes);
            nameView.setText(children.mShowName);
            VolleyLoader loader = VolleyLoader.getInstance();
            String iconUrl = children.mIconURL;
            // The response can arrive after this holder has been bound to a different item. The
            // cache-key check against the current children's icon path drops icons meant for
            // another row.
            loader.get(iconUrl, FileDownloadConfig.getDownloadFullIconByUrlPath(iconUrl), new ImageListener()
            {
                @Override
                public void onResponse(ImageContainer container, boolean isImmediate)
                {
                    //只显示当前条目对应的图标
                    if (!BitmapUtil.isRecycle(container.mBitmap)
                            && container.mCacheKey.equals(FileDownloadConfig.getDownloadFullIconByUrlPath(children.mIconURL)))
                    {
                        // The bitmap density comes from the activity's density field times 240
                        // before the bitmap is shown.
                        container.mBitmap.setDensity((int) (ActivityPluginMain.this.density * 240.0F));
                        iconView.setImageBitmap(container.mBitmap);
                        iconView.postInvalidate();
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error)
                {
                }
            });
            updateStatus(FileDownloadManager.getInstance().getProperty(filePath));
        }

        /**
         * With no task, it may create one with status 4 when the plugin is installed or its
         * package is on disk; the dictionary plugin has its own rules. With a task, percent comes
         * from the total and downloaded sizes, and statuses 4 and 5 go through resolveStatus. An
         * installed type 4 plugin always shows 6.
         */
        private void updateStatus(FileDownloadInfor infor)
        {
            pointLayout.setPoint(0);
            double percent = 0;
            int status = 0;
            if(infor == null)
            {
                // Moves a package left at the old-version location to the current path when
                // nothing exists there yet.
                if (!FILE.isExist(filePath) && FILE.isExist(PluginUtil.getOldVersionZipPath(children.mName)))
                {
                    FILE.rename(PluginUtil.getOldVersionZipPath(children.mName), filePath);
                }
                AbsPlugin plug = PluginFactory.createPlugin(children.mName);
                if (plug != null)
                {     
                    if("plugin_dict2".equals(children.mName))
                    {
                        AbsPlugin plugDict = PluginFactory.createPlugin("plugin_dict");
                        // The older plugin_dict being installed, or its package being present,
                        // shows status 7 without creating a task. percent stays 0 because infor is
                        // still null.
                        if((FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && plugDict.isInstall(0.0, false)) 
                                || FILE.isExist(FileDownloadConfig.getDownloadFullPath("plugin_dict")))
                        {
                            float version = SPHelperTemp.getInstance().getFloat(DICT2_PLUG_VERSION, 0.0F);
                            VoucherItem item = new VoucherItem();
                            // A saved version equal to 0.0 (never saved, by the default) sets flag
                            // 0; any other value sets -1.
                            if(Float.compare(version, 0.0F) == 0)//小数比较不能用==
                            {
                                item.flag = 0;
                            }
                            else
                            {
                                item.flag = -1;
                            }
                            pointLayout.setPoint(item);
                            status = 7;
                        }
                        else
                        {
                            if((plug.isInstall(0.0, false) && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")) 
                                    || ( FILE.isExist(filePath) && FILE.getSize(filePath) > 1024L))//插件已安装，或者插件包已下载且大于1k
                            {
                                infor = addDownloadTask(children);
                                if (infor != null)
                                {
                                    infor.mDownload_INFO.downloadStatus = 4;
                                    FileDownloadManager.getInstance().add(infor, 4);
                                }
                            }

                        }
                    }
                    else
                    {
                        // For other plugins, being installed or having any file at the path is
                        // enough; there is no size check.
                        if(plug.isInstall(0.0, false) || FILE.isExist(filePath))
                        {
                            infor = addDownloadTask(children);
                            if (infor != null)
                            {
                                infor.mDownload_INFO.downloadStatus = 4;
                                FileDownloadManager.getInstance().add(infor, 4);
                            }
                        }
                    }
                }
            }

            if (infor != null)
            {
                // Percent is taken before resolveStatus runs, so it reflects the sizes as they
                // were before any reset there.
                percent = DOWNLOAD_INFO.createDownloadProgress(infor.mDownload_INFO.fileTotalSize, infor.mDownload_INFO.downloadSize);
                status = infor.mDownload_INFO.downloadStatus;
                if (status == 4 || status == 5)
                {
                    status = resolveStatus(infor);
                }
                AbsPlugin plug = PluginFactory.createPlugin(children.mName);
                if(plug != null)
                {
                    if(plug.getType() == 4 && plug.isInstall(0.0, false))
                    {
                        status = 6;
                    }
                }
            }
            statusView.setDownload(status, percent, false);
        }
        
        /**
         * Looks the task up again by path, so the row shows whatever FileDownloadManager holds
         * right now.
         */
        private void refreshStatus()
        {
            FileDownloadInfor task = FileDownloadManager.getInstance().getProperty(filePath);
            updateStatus(task);
        }
        
        /**
         * Returns 0 unless the task passes isCRC and the plugin object exists. If an update is
         * available, the result is 5 while installing and 7 otherwise. With no update: 6 when
         * installed; 4 for a type 4 plugin whose package exists; 5 after starting an install for
         * other types; otherwise the task is reset.
         */
        private int resolveStatus(FileDownloadInfor infor)
        {
            int status = 0;
            double version = -1.0;
            try
            {
                if (!TextUtils.isEmpty(children.mVersion))
                {
                    // An empty or unparsable row version stays -1.0.
                    version = Double.parseDouble(children.mVersion);
                }
            }
            catch (NumberFormatException e)
            {
            }
            if (infor != null && infor.isCRC())
            {
                AbsPlugin plug = PluginFactory.createPlugin(infor.mFileName);
                if (plug != null)
                {
                    if (plug.hasUpdate(version))
                    {
                        markDownloading(infor);
                        if(PluginInstallManager.getInstance().isInstalling(plug))
                        {
                            status = 5;
                        }
                        else
                        {
                            //版本升级检测;
                            float plugVersion = 0.0F;
                            if(infor.mFileName.equalsIgnoreCase("pluginwebdiff_pdf"))
                            {
                                plugVersion = SPHelperTemp.getInstance().getFloat(PDF_PLUG_VERSION, 0.0F);
                            }
                            else if(infor.mFileName.equalsIgnoreCase("plugin_dict2"))
                            {
                                plugVersion = SPHelperTemp.getInstance().getFloat(DICT2_PLUG_VERSION, 0.0F);
                            }
                            else if (infor.mFileName.equalsIgnoreCase("plugin_tts"))
                            {
                                plugVersion = SPHelperTemp.getInstance().getFloat(TTS_PLUG_VERSION, 0.0F);
                            }
                            status = 7;
                            VoucherItem item = new VoucherItem();
                            // Example: saved 1.2 and row version "1.5" give 1.2 < 1.5, so flag 0
                            // is set and, for the PDF plugin, the update flag is saved as true. A
                            // saved version at or above the row's sets flag -1.
                            if(plugVersion < (float) version)
                            {
                                item.flag = 0;
                                pointLayout.setPoint(item);
                                if ("pluginwebdiff_pdf".equalsIgnoreCase(children.mName))
                                {
                                    SlideManager.getInstance().savePdfUpdateFlag(true);
                            	} 
                            }
                            else
                            {
                                item.flag = -1;
                                pointLayout.setPoint(item);
                            }
                        }

                    }
                    else
                    {
                        if ("pluginwebdiff_pdf".equalsIgnoreCase(children.mName))
                        {
                            SlideManager.getInstance().savePdfUpdateFlag(false);
                    	}
                        if (plug.isInstall(0.0, false))
                        {
                            markDownloading(infor);
                            status = 6;
                        }
                        else
                        {
                            // This local path is built from the task's file name and hides the
                            // holder's field of the same name within this block.
                            String filePath = FileDownloadConfig.getDownloadFullPath(infor.mFileName);
                            if (FILE.isExist(filePath))
                            {
                                if(plug.getType() == 4)
                                {
                                    status = 4;
                                }
                                else
                                {
                                    PluginInstallManager.getInstance().installPlugin(plug, infor);
                                    status = 5;
                                }
                            }
                            else
                            {
                                //(文件不存在，任务未删除)任务异常，转为初始，先修复任务，在更新UI
                                infor.mDownload_INFO.reset();
                                updateStatus(infor);
                            }
                        }
                    }
                }
            }
            
            return status;
        }
        
        /**
         * Sets status 4 and re-adds the task only when the status differs, so repeated binds do
         * not re-add an unchanged task.
         */
        private void markDownloading(FileDownloadInfor infor)
        {
            if (infor == null)
                return;
            if (infor.mDownload_INFO.downloadStatus != 4)
            {
                infor.mDownload_INFO.downloadStatus = 4;
                FileDownloadManager.getInstance().add(infor);
            }
        }
        
        /**
         * Matches the name ignoring case; names other than the three plugins are ignored. The
         * double version is narrowed to float before saving.
         */
        private void savePluginVersion(String plugName, double plugVersion)
        {
			if("pluginwebdiff_pdf".equalsIgnoreCase(plugName))//PDF升级的时候保存版本号
			{
				SPHelperTemp.getInstance().seFloat(PDF_PLUG_VERSION, (float) plugVersion);
			}
			else if("plugin_dict2".equalsIgnoreCase(plugName))//词典升级保存词典版本号
			{
				SPHelperTemp.getInstance().seFloat(DICT2_PLUG_VERSION, (float) plugVersion);
			}
			else if ("plugin_tts".equalsIgnoreCase(plugName))//TTS升级保存版本号
			{
			    SPHelperTemp.getInstance().seFloat(TTS_PLUG_VERSION, (float) plugVersion);
			}
		}
        /**
         * An empty name returns false without touching the file system. A directory that already
         * exists also returns true.
         */
        private boolean createPluginDir(String fileName)
        {
            if (TextUtils.isEmpty(fileName))
            {
                return false;
            }
            String plugPath = PluginUtil.getPlugDir(fileName);
            FILE.createDir(plugPath);
            return FILE.isDirExist(plugPath);
        }
    }

    /**
     * @Description: 控制使用哪个视图显示
     */
    public class PluginAdapter extends BaseAdapter
    {
        /**
         * The same list object as the SlideRow's mArrayList, set by setChildList.
         */
        public ArrayList<SlideRowChildren> childList;

        public PluginAdapter()
        {
        }

        private void setChildList(ArrayList<SlideRowChildren> add)
        {
            this.childList = add;
        }
        @Override
        public int getCount()
        {
            // A null list counts as zero rows, so getView is never asked for a position.
            return childList == null? 0: childList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return childList == null? null: childList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            //使用ViewHolder方式
            PluginViewHolder holder;
            // Holder pattern: a new row inflates the layout and stores its holder in the tag; a
            // reused row takes the holder from its tag. refreshItemView reads that same tag.
            if (null == convertView)
            {
                convertView = View.inflate(ActivityPluginMain.this.getApplicationContext(), R.layout.download_list_status_item_layout, null);
                holder = new PluginViewHolder();
                holder.findViews(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (PluginViewHolder) convertView.getTag();
            }
            holder.setChildren((SlideRowChildren) this.getItem(position));
            // Only the last row hides its bottom divider. The reused-view branch sets it visible
            // again for the others.
            if (position == childList.size()-1) {
                convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.GONE);
            }else{
                convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    @Override
    public void assembleToolbar()
    {
        setTitle(APP.getString(R.string.title_skin_plugin));
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        int what = msg.what;
        boolean flag = false;
        switch (what)
        {
            // Message 10000 rebinds all rows. Because flag becomes true, the || short-circuits and
            // the base handler is not called for it.
            case 10000:
                 if(pluginAdapter != null)
                {
                    pluginAdapter.notifyDataSetChanged();
                }
                flag = true ;
        }
        return flag || super.handleMessage(msg);
    }

    @Override
    public void refreshItemView(FileDownloadInfor task)
    {
        // Tasks of any type other than 17 are ignored. A null task goes on to the loop but matches
        // no row.
        if(task != null)
        {
            if (task.mType != 17)
                return;
        }
        // 遍历可视区域的item
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++)
        {
            // Only visible children are scanned. The header spacer has no tag and is skipped.
            Object tag = listView.getChildAt(i).getTag();
            if(tag == null)
                continue;
            PluginViewHolder holder = (PluginViewHolder)tag;
            if(holder.children != null)
            {
                // Only the first row whose path equals the task's path is refreshed, then the
                // method returns.
                if(task != null && holder.filePath.equals(task.mDownload_INFO.filePathName))
                {
                    holder.refreshStatus();
                    return;
                }
            }
        }
    }

    @Override
    public void onPluginUnload(final FileDownloadInfor infor)
    {
        // Only type 17 tasks with status 4 are uninstalled and logged; everything else is ignored.
        if (infor.mType == 17)
        {
            int downloadStatus = infor.mDownload_INFO.downloadStatus;
            if (downloadStatus == 4)
            {
                AbsPlugin plug = PluginFactory.createPlugin(infor.mFileName);
                PluginInstallManager.getInstance().uninstallPlugin(plug, infor);
                ArrayMap<String, String> eventMap = new ArrayMap<>();
                eventMap.put("pluginID", infor.mShowName);
                BEvent.event("unload_plugin", eventMap);
            }
        }
    }

    @Override
    public void onDownloadUndo(FileDownloadInfor infor)
    {
        if(infor == null)
        {
           return;
        }
        
        int downloadStatus = infor.mDownload_INFO.downloadStatus;
        // Only statuses 0 to 3 are undone. An installed plugin whose download was an update goes
        // back to a status 4 task, so the row keeps offering the update. Otherwise the task is
        // cancelled with true.
        if (downloadStatus == 0 || downloadStatus == 1
                || downloadStatus == 2 || downloadStatus == 3)
        {
            //更新的取消继续显示
            AbsPlugin plugin = PluginFactory.createPlugin(infor.mFileName);
            if (plugin != null && plugin.isInstall(0.0, false))
            {
                if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(infor.mFileName)))
                {
                    FileDownloadManager.getInstance().cancel(infor.getFilePath());
                    infor.mDownload_INFO.downloadStatus = 4;
                    FileDownloadManager.getInstance().add(infor);
                }
            }
            else
            {
                FileDownloadManager.getInstance().cancel(infor.getFilePath(), true);
            }
            ArrayMap<String, String> eventMap = new ArrayMap<>();
            eventMap.put("pluginID", infor.mShowName);
            BEvent.event("down_plugin_undo", eventMap);
            pluginAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans channels and their rows in order and returns the first row whose isPlugin() is true. A
     * null list, or one with no such row, returns null; null channels are skipped.
     */
    public SlideRow findPluginRow(ArrayList<SlideChannel> slideChannelList)
    {
        int channelSize = 0;
        if (slideChannelList != null)
        {
            channelSize = slideChannelList.size();
        }
        for (int i = 0; i < channelSize; i++)
        {
            SlideChannel slideChannel = slideChannelList.get(i);
            int rowSize = 0;
            if (slideChannel != null)
            {
                rowSize = slideChannel.rows.size();
            }
            for (int j = 0; j < rowSize; j++)
            {
                SlideRow slideRow = slideChannel.rows.get(j);
                if (slideRow.isPlugin())
                {
                    return slideRow;
                }
            }
        }

        return null;
    }

    /**
     * Builds a type 17 download entry from the row: its download path, URL, icon, name, apply
     * version, CRC, version and display name. It registers the entry with FileDownloadManager and
     * returns the entry held by the returned task. Any exception, such as a non-numeric mVersion,
     * makes it return null, as does a null task.
     */
    private FileDownloadInfor addDownloadTask(SlideRowChildren c)
    {
        FileDownloadInfor fileProperty = null;
        FileDownload task = null;
        try
        {
            double version = Double.parseDouble(c.mVersion);
            fileProperty = new FileDownloadInfor(17,
                    FileDownloadConfig.getDownloadFullPath(c.mName),
                    0,
                    c.mURL,
                    c.mIconURL,
                    c.mName,
                    "",
                    c.mApplyVersion,
                    c.mCRC,
                    "",
                    version,
                    c.mShowName,
                    true,
                    null);
            fileProperty.mCRC = c.mCRC;
            task = FileDownloadManager.getInstance().add(fileProperty);
            if (task != null)
            {
                // Returns the info held by the manager's task rather than the local fileProperty;
                // callers change status on this returned object.
                return task.mFileProperty;
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }
}
