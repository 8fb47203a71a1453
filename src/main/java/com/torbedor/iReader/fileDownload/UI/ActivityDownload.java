/*
 * Lists the downloads of type 6 in an expandable list split into a downloading group and a done
 * group, and lets the user pause, resume, cancel, delete, install or open each entry.
 * loadDownloadList pulls the entries from FileDownloadManager and files each one into a
 * DownloadGroup through DownloadListAdapter, keyed by whether its status is 4. Each child row
 * keeps a DownloadItemHolder in its view tag, and refreshItem and refreshAllItems reach holders
 * only through those tags, so only rows on screen are refreshed. After any change to group
 * contents, refreshListState must run to expand the non-empty groups and swap between the list and
 * the empty view.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.torbedor.iReader.tools.FILE;

import app.util2.BitmapUtils;
import app.util2.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityDownload extends ActivityPluginBase {
    public ExpandableListView listView;
    public DownloadListAdapter adapter;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_list_apk_download_manager);
        initViews();
        listView = (ExpandableListView) findViewById(R.id.apkList);
        // The adapter is created and attached before loadDownloadList runs, because that method
        // files entries straight into it and then expands groups on listView.
        adapter = new DownloadListAdapter();
        listView.setAdapter(adapter);
        loadDownloadList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads progress and status for the rows on screen each time the activity resumes,
        // which can also move a finished row into the done group through refreshProgress.
        refreshAllItems();
    }

    /**
     * Walks only the attached child views of the list, not the whole data set; rows scrolled off
     * screen are brought up to date when getChildView binds them again.
     */
    public void refreshAllItems() {
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            Object obj = listView.getChildAt(i).getTag();
            // Group header views are never given a tag, so they are skipped here; only child rows
            // hold a DownloadItemHolder.
            if (obj == null) {
                continue;
            }
            DownloadItemHolder item = (DownloadItemHolder) obj;
            item.refreshProgress();
        }
    }

    private void loadDownloadList() {
        // type 6: apk downloads
        ArrayList<FileDownloadInfor> files = FileDownloadManager.getInstance().getFileNoneAutoDownloadPropertys
                (6);
        // A null result is treated as an empty list, which leaves both groups absent and lets
        // refreshListState show the empty view.
        int size = files == null ? 0 : files.size();
        FileDownloadInfor infor;
        for (int i = 0; i < size; i++) {
            infor = files.get(i);
            // Status 4 is the only value treated as finished; every other status goes into the
            // downloading group.
            if (infor.mDownload_INFO.downloadStatus == 4) {
                adapter.addInforToGroup(DownloadGroup.TYPE_DONE, getString(R.string.download_text_downloaded), infor);
            } else {
                adapter.addInforToGroup(DownloadGroup.TYPE_DOWNLOADING, getString(R.string
                        .download_text_downloading), infor);
            }
        }
        refreshListState();
    }

    private void refreshListState() {
        // findGroupIndexByType returns -1 when a group does not exist; getChildrenCount then
        // catches the IndexOutOfBoundsException from groups.get(-1) and reports 0, so a missing
        // group counts as empty and is never expanded.
        int downloadGroup = adapter.findGroupIndexByType(DownloadGroup.TYPE_DONE);
        int downloadingGroup = adapter.findGroupIndexByType(DownloadGroup.TYPE_DOWNLOADING);

        int downloadingSize = adapter.getChildrenCount(downloadingGroup);
        int downloadSize = adapter.getChildrenCount(downloadGroup);

        // Example: two downloading entries and none done give downloadingSize 2 and downloadSize
        // 0, so only the second branch runs and expands group 0, the only group present.
        if (downloadingSize != 0 && downloadSize != 0) {
            //都有展开
            listView.expandGroup(downloadingGroup);
            listView.expandGroup(downloadGroup);
        } else if (downloadingSize != 0 && downloadSize == 0) {
            //只有正在下载
            listView.expandGroup(downloadingGroup);
        } else if (downloadingSize == 0 && downloadSize != 0) {
            //只有已下载
            listView.expandGroup(downloadGroup);
        }

        // With both groups empty the placeholder view replaces the list; otherwise the adapter is
        // notified so added or removed rows are drawn.
        if (downloadSize == 0 && downloadingSize == 0) {
            findViewById(R.id.download_task_is_none).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.download_task_is_none).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves an entry into the group matching its current status; addInforToGroup first removes any
     * entry with the same file path, so repeated calls never duplicate a row.
     */
    private void placeInGroup(FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }
        if (infor.mDownload_INFO.downloadStatus == 4) {
            //in done group
            adapter.addInforToGroup(DownloadGroup.TYPE_DONE, getString(R.string.download_text_downloaded), infor);
            // Only the move into the done group refreshes list state here, which also notifies the
            // adapter; the downloading branch does not notify, and the click handler calls
            // notifyDataSetChanged itself after using it.
            refreshListState();
        } else {
            //otherwise, in downloading group
            adapter.addInforToGroup(DownloadGroup.TYPE_DOWNLOADING, getString(R.string
                    .download_text_downloading), infor);
        }
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(getString(R.string.market_manage));
    }


    @Override
    public void finish() {
        Intent intent = new Intent();
        super.finish();
    }

    @Override
    public void cancelDownload(FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }
        // Only statuses 0 to 3 are cancelled; any other status, including the finished status 4,
        // matches no case and nothing happens.
        switch (infor.mDownload_INFO.downloadStatus) {
            case 0:
            case 1:
            case 2:
            case 3:
                // The manager is told first, the row is removed next, and refreshListState runs
                // afterwards so group headers and the empty view reflect the removal.
                FileDownloadManager.getInstance().cancel(infor.getFilePath(), true);
                adapter.removeInfor(infor);
                // Each analytics event in this class sends the entry's show name plus the same
                // fixed position label.
                ArrayMap<String, String> args = new ArrayMap<String, String>();
                args.put("app_name", infor.mShowName);
                args.put("pos", "\u4e0b\u8f7d\u7ba1\u7406/\u6e38\u620f\u4e2d\u5fc3");
                BEvent.event("cancel_down", args);
                refreshListState();
                break;
        }
    }

    @Override
    public void deleteDownload(FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }
        // Only entries of type 6 are deleted; for other types the call does nothing. The download
        // is cancelled before the file at its path is deleted.
        if (infor.mType == 6) {
            FileDownloadManager.getInstance().cancel(infor.getFilePath(), true);
            FILE.delete(infor.getFilePath());
            adapter.removeInfor(infor);
            refreshListState();
            ArrayMap<String, String> args = new ArrayMap<String, String>();
            args.put("app_name", infor.mShowName);
            args.put("pos", "\u4e0b\u8f7d\u7ba1\u7406/\u6e38\u620f\u4e2d\u5fc3");
            BEvent.event("delete_file", args);
        }
    }

    @Override
    public void refreshItem(FileDownloadInfor infor) {
        // Finds the visible row bound to the same file as infor and refreshes only that row; rows
        // not on screen are left to getChildView.
        int vCount = listView.getChildCount();
        int i;
        for (i = 0; i < vCount; i++) {
            Object tag = listView.getChildAt(i).getTag();
            if (tag == null) {
                continue;
            }
            DownloadItemHolder item = (DownloadItemHolder) tag;
            // A null infor stops the search at the first tagged row without refreshing anything.
            if (infor == null) {
                break;
            }
            // Rows are matched by filePathName, not by object identity, so a different
            // FileDownloadInfor instance for the same file still matches.
            if (infor.mDownload_INFO.filePathName.equals(item.infor.mDownload_INFO.filePathName)) {
                item.refreshProgress();
                break;
            }
        }
    }

    /**
     * One holder per child row view, kept in the view's tag and reused when the list recycles the
     * view; its listeners read the infor field at click time, so they act on whatever entry the
     * row currently shows.
     */
    public class DownloadItemHolder {
        public View.OnClickListener clickListener;
        public View.OnLongClickListener longClickListener;
        public ImageView iconView;
        public TextView nameView;
        public TextView sizeView;

        public UIDownloadStatuTextView statusView;
        public FileDownloadInfor infor;

        public DownloadItemHolder() {
            this.longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long-press event is logged before onItemLongClick receives the entry;
                    // returning true consumes the press so no click follows it.
                    ArrayMap<String, String> args = new ArrayMap<String, String>();
                    args.put("app_name", infor.mShowName);
                    args.put("pos", "\u4e0b\u8f7d\u7ba1\u7406/\u6e38\u620f\u4e2d\u5fc3");
                    BEvent.event("press_app", args);
                    ActivityDownload.this.onItemLongClick(infor);
                    return true;
                }
            };
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id;
                    // For a finished entry the click opens, installs or re-downloads depending on
                    // the device state; with no mFileInforExt the click does nothing.
                    if (infor.mDownload_INFO.downloadStatus == 4) {
                        Context context = getApplicationContext();
                        if (infor.mFileInforExt != null) {
                            String packageName =  infor.mFileInforExt.getApkPackageName();
                            int versionCode =  infor.mFileInforExt.getVersionCode();
                            // An installed package whose version is at least the entry's
                            // versionCode is launched rather than installed again.
                            if (PackageUtils.isVersionAtLeast(context, packageName, versionCode)) {
                                ArrayMap<String, String> args = new ArrayMap<String, String>();
                                args.put("app_name", infor.mShowName);
                                args.put("pos", "\u4e0b\u8f7d\u7ba1\u7406/\u6e38\u620f\u4e2d\u5fc3");
                                BEvent.event("open_app", args);
                                PackageUtils.launchApp(context, packageName);
                            } else if (PackageUtils.isArchiveValid(getApplicationContext(), infor
                                    .mDownload_INFO.filePathName)) {
                                ArrayMap<String, String> args = new ArrayMap<String, String>();
                                args.put("app_name", infor.mShowName);
                                args.put("pos", "\u4e0b\u8f7d\u7ba1\u7406/\u6e38\u620f\u4e2d\u5fc3");
                                BEvent.event("install_app", args);
                                // Reached only when the package is not installed at that version
                                // and the archive at the download path passes isArchiveValid.
                                PackageUtils.installApkFile(getApplicationContext(), infor.mDownload_INFO.filePathName);
                            } else {
                                // A finished entry whose archive fails the check is reset and
                                // started again, re-placed by placeInGroup according to its status
                                // after the reset, and the adapter is notified so the row redraws
                                // before the error toast.
                                infor.mDownload_INFO.reset();
                                FileDownloadManager.getInstance().start(infor.mDownload_INFO.filePathName);
                                placeInGroup(infor);
                                adapter.notifyDataSetChanged();
                                APP.showToast(R.string.market_install_file_error);
                            }
                        }
                    } else {
                        // The event id is chosen from the status before changeStatus runs: status
                        // 1 is logged as a suspend, any other unfinished status as a continue.
                        if (infor.mDownload_INFO.downloadStatus == 1)
                            id =  "suspend_down_app";
                        else
                            id =  "continue_down_app";

                        FileDownloadManager.getInstance().changeStatus(infor.mDownload_INFO.filePathName);
                        ArrayMap<String, String> args = new ArrayMap<String, String>();
                        args.put("app_name", infor.mShowName);
                        args.put("pos", "\u4e0b\u8f7d\u7ba1\u7406/\u6e38\u620f\u4e2d\u5fc3");
                        BEvent.event(id, args);
                    }
                }
            };
        }

        /**
         * Runs on every getChildView call, recycled views included, so it resets the icon to the
         * default drawable before setInfor loads the real one, and attaches the same click
         * listener to both the status view and the whole row.
         */
        private void bindViews(View convertView) {
            iconView = (ImageView) convertView.findViewById(R.id.download_item_Icon);
            nameView = (TextView) convertView.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView) convertView.findViewById(R.id.tv_download_item_Status);
            sizeView = (TextView) convertView.findViewById(R.id.download_item_Size);
            iconView.setBackgroundResource(R.drawable.download_defult_icon);
            iconView.setImageResource(R.drawable.download_defult_icon);
            statusView.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(longClickListener);
            convertView.findViewById(R.id.download_point_layout).setVisibility(View.GONE);
            // The status view is given labels for statuses 4, 6 and 10000; 6 is the value setInfor
            // substitutes when the package is already installed.
            statusView.setStatusText(4, getString(R.string
                    .market_install));
            statusView.setStatusText(6, getString(R.string.market_open));
            statusView.setStatusText(10000, getString(R.string.plugin_down));
        }

        /**
         * Recomputes progress from fileTotalSize and downloadSize and pushes it to the status
         * view; once the status is 4 the entry is moved into the done group, which also refreshes
         * list state. Unlike setInfor, it does not substitute status 6 for installed packages.
         */
        private void refreshProgress() {
            double downloadProgress = DOWNLOAD_INFO.createDownloadProgress(infor.mDownload_INFO.fileTotalSize, infor
                    .mDownload_INFO.downloadSize);
            statusView.setDownload(infor.mDownload_INFO.downloadStatus, downloadProgress, false);
            if (infor.mDownload_INFO.downloadStatus == 4)
                placeInGroup(infor);

        }

        /**
         * Binds an entry to the row: name and size text, an icon fetched by VolleyLoader from
         * mIConURL with the local icon path as its key, and the status view.
         */
        private void setInfor(FileDownloadInfor infor) {
            this.infor = infor;
            if (infor == null)
                return;
            sizeView.setVisibility(View.VISIBLE);
            final String iconPath = FileDownloadConfig.getDownloadFullIconPath(this.infor.mFileName);
            nameView.setText(this.infor.mShowName);
            sizeView.setText(this.infor.mShowSize);
            VolleyLoader.getInstance().get(infor.mIConURL, iconPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // The callback can arrive after the view was recycled for another entry, so
                    // the icon path is recomputed from the holder's current infor and the bitmap
                    // is shown only when its cache key matches that path.
                    String currName = DownloadItemHolder.this.infor.mFileName;
                    String currPATH = FileDownloadConfig.getDownloadFullIconPath(currName);
                    if (BitmapUtils.isBitmapInvalid(response.mBitmap))
                        // 图片无效，或者不是这个任务的TAG
                        return;
                    if (response.mCacheKey.equals(currPATH)) {
                        DownloadItemHolder.this.iconView.setImageBitmap(response.mBitmap);
                        DownloadItemHolder.this.iconView.postInvalidate();
                    }
                }
            });

            //设置百分比
            double downloadProgress = DOWNLOAD_INFO.createDownloadProgress(infor.mDownload_INFO.fileTotalSize, infor
                    .mDownload_INFO.downloadSize);

            // A finished entry whose package is installed at versionCode or newer is shown with
            // status 6 instead of 4, for example versionCode 12 with 13 installed; the stored
            // downloadStatus is left unchanged.
            int currStatus = infor.mDownload_INFO.downloadStatus;
            if (infor.mDownload_INFO.downloadStatus == 4) {
                if (infor.mFileInforExt != null) {
                    String packageName =  infor.mFileInforExt.getApkPackageName();
                    int versionCode = infor.mFileInforExt.getVersionCode();
                    if (PackageUtils.isVersionAtLeast(getApplicationContext(), packageName, versionCode)) {
                        // already installed: show the "open" state
                        currStatus = 6;
                    }
                }
            }
            statusView.setDownload(currStatus, downloadProgress, false);
        }


    }

    /**
     * Keeps an ordered list of DownloadGroup objects, and every change to entries goes through
     * addInforToGroup and removeInfor; neither notifies the list, so the activity calls
     * refreshListState or notifyDataSetChanged afterwards.
     */
    public class DownloadListAdapter extends BaseExpandableListAdapter {
        public ArrayList<DownloadGroup> groups = null;

        public DownloadListAdapter() {
            groups = new ArrayList<DownloadGroup>();
        }

        private void addGroup(DownloadGroup group) {
            groups.add(group);
            // Groups are re-sorted on each add by type, and addInforToGroup creates at most one
            // group per type, so TYPE_DOWNLOADING (1) sits before TYPE_DONE (2); adding the done
            // group first and the downloading group second leaves downloading at index 0.
            Collections.sort(groups, new Comparator<DownloadGroup>() {
                @Override
                public int compare(DownloadGroup lh, DownloadGroup rh) {
                    return DownloadGroup.getType(lh) > DownloadGroup.getType(rh) ? 1 : -1;
                }

            });
        }

        /**
         * An index past the end is ignored instead of throwing.
         */
        private void removeGroup(int index) {
            if (index >= getGroupCount())
                return;
            groups.remove(index);
        }

        /**
         * Returns the first group with the given type, or -1 when none exists; callers pass -1 on
         * to getChildrenCount, which maps it to 0.
         */
        private int findGroupIndexByType(int type) {
            int size = getGroupCount();
            for (int i = 0; i < size; i++) {
                if (type == DownloadGroup.getType(groups.get(i))) {
                    return i;
                }
            }
            return -1;
        }


        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Out-of-range group or child positions, a -1 group index among them, yield null
            // instead of throwing.
            Object result = null;
            try {
                ArrayList<FileDownloadInfor> f = DownloadGroup.getInfors(groups.get(groupPosition));
                if (f != null) {
                    result = f.get(childPosition);
                }
            } catch (IndexOutOfBoundsException e) {

            }
            return result;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions and hasStableIds is false, so an entry's id changes when it
            // moves between groups.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup
                parent) {
            DownloadItemHolder holder = null;
            // A new view gets a new holder; a recycled view reuses the holder in its tag, and both
            // are rebound below.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                holder = new DownloadItemHolder();
            } else {
                holder = (DownloadItemHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            holder.bindViews(convertView);
            FileDownloadInfor infor = (FileDownloadInfor) getChild(groupPosition, childPosition);
            if (infor != null)
                holder.setInfor(infor);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int result = 0;
            try {
                ArrayList<FileDownloadInfor> f = DownloadGroup.getInfors(groups.get(groupPosition));
                if (f != null) {
                    result = f.size();
                }
            } catch (IndexOutOfBoundsException e) {
            }
            return result;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (groupPosition >= getGroupCount()) ? null : groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.plugin_download_apk_list_group, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.apk_download_tv);
            DownloadGroup item = (DownloadGroup) getGroup(groupPosition);
            if (item != null)
                tv.setText(DownloadGroup.getTitle(item));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Removes the first entry with the same file path across all groups, then removes the
         * groups left with no entries so their headers disappear.
         */
        private void removeInfor(FileDownloadInfor infor) {
            int size = getGroupCount();
            for (int i = 0; i < size; i++) {
                if (DownloadGroup.removeInforFrom((DownloadGroup) getGroup(i), infor)) {
                    break;
                }
            }
            // drop groups left without items
            ArrayList<Integer> emptyGroupIndex = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (getChildrenCount(i) == 0) {
                    emptyGroupIndex.add(Integer.valueOf(i));
                }
            }

            int len = emptyGroupIndex.size();
            for (int i = 0; i < len; i++) {
                removeGroup(emptyGroupIndex.get(i));
            }
        }

        /**
         * Removing first means an entry changing status is moved rather than duplicated; the
         * target group is created on first use with the given title.
         */
        private void addInforToGroup(int groupType, String groupTitle, FileDownloadInfor infor) {
            removeInfor(infor);

            DownloadGroup group = null;

            int size = getGroupCount();
            int index = -1;
            for (int i = 0; i < size; i++) {
                if (DownloadGroup.getType((DownloadGroup) getGroup(i)) == groupType) {
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                group = new DownloadGroup(groupTitle, groupType);
                addGroup(group);
            } else {
                group = (DownloadGroup) getGroup(index);
            }
            // Within the group, entries stay sorted with the latest start time first.
            DownloadGroup.addInfor(group, infor);
        }



    }

    /**
     * Data for one section of the list: a title, a type constant and its entries; the static
     * helpers delegate to the instance fields and private methods.
     */
    public static class DownloadGroup {
        public static final int TYPE_DOWNLOADING = 1;
        public static final int TYPE_DONE = 2;
        public String title;
        public ArrayList<FileDownloadInfor> infors;
        public int type;

        public DownloadGroup(String title, int type) {
            this.type = type;
            this.title = title;
            infors = new ArrayList<FileDownloadInfor>();
        }

        public static String getTitle(DownloadGroup group) {
            return group.title;
        }

        public static ArrayList<FileDownloadInfor> getInfors(DownloadGroup group) {
            return group.infors;
        }

        public static boolean removeInforFrom(DownloadGroup group, FileDownloadInfor infor) {
            return group.removeInfor(infor);
        }


        public static void addInfor(DownloadGroup group, FileDownloadInfor infor) {
            group.insertInfor(infor);
        }

        public static int getType(DownloadGroup group) {
            return group.type;
        }

        private void insertInfor(FileDownloadInfor infor) {
            infors.add(infor);
            if (infors != null && infors.size() > 1) {
                // Sorted by mStartDownloadTime in descending order: with times 100 and 200,
                // comparing (100, 200) returns 1, so the entry with 200 comes first.
                Collections.sort(infors, new Comparator<FileDownloadInfor>() {
                    @Override
                    public int compare(FileDownloadInfor lh, FileDownloadInfor rh) {
                        return lh.mStartDownloadTime < rh.mStartDownloadTime ? 1 : -1;
                    }
                });
            }
        }

        /**
         * Matches by filePathName and removes only the first match; returns false when no entry
         * has that path, which lets the adapter keep searching other groups.
         */
        private boolean removeInfor(FileDownloadInfor infor) {
            int size = infors.size();
            int pos = -1;
            for (int i = 0; i < size; i++) {
                if (infors.get(i).mDownload_INFO.filePathName.equals(infor.mDownload_INFO.filePathName)) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                if (infors.remove(pos) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
