/*
 * Runs background maintenance on an IntentService worker thread, which handles queued intents one
 * at a time. Every intent does the same three steps in a fixed order: the local PDF plugin check,
 * the SlideManager check, then the once-a-day extra book info sync. The only state kept between
 * runs is the date stored under EXTRA_TIME_KEY through SPHelper.
 */
package com.torbedor.iReader.service;

import android.app.IntentService;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import dict.plugin.PluginInstallManager;
import zalverel.slide.SlideManager;
import zalverel.util.BookIdDiff;
import app.util2.StringUtils;

import java.util.List;

public class SyncIntentService extends IntentService {

    /**
     * Holds the DATE.getDateYMD string of the last extra-info sync; an empty value means no sync
     * has been recorded yet.
     */
    public static final String EXTRA_TIME_KEY = "book_extra_time";

    public SyncIntentService() {
        // The name passed to super is used for the worker thread.
        super("ExtraSync");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        checkPdfPlugin();
        SlideManager.getInstance().checkPdfPlugin();
        syncExtraIfDue();
    }

    /**
     * Looks up the download record for the "plugin_pdf" path and returns early when none exists.
     * It acts only when the record's mType is 17: statuses 0 to 3 cancel the download, status 4
     * uninstalls the plugin with progress, and any other status is left alone.
     */
    private void checkPdfPlugin() {
        try {
            String id = "plugin_pdf";
            FileDownloadInfor downloadInfor = FileDownloadManager.getInstance().getProperty(FileDownloadConfig.getDownloadFullPath(id));
            if (downloadInfor == null) {
                return;
            }
            AbsPlugin absPlugin = PluginFactory.createPlugin(id);
            // 检查PDF插件
            if (downloadInfor.mType == 17) {
                switch (downloadInfor.mDownload_INFO.downloadStatus) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        FileDownloadManager.getInstance().cancel(downloadInfor.getFilePath(), true);
                        break;
                    case 4:
                        PluginInstallManager.getInstance().uninstallPluginWithProgress(absPlugin, downloadInfor, false);
                        break;
                }
            }

        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Finds book ids that lack extra info and fetches them in a single comma-separated request.
     */
    private void syncExtraBookInfo() {
        List<Integer> extraIdList = null;
        if (!DBAdapter.getInstance().tableIsExist("extra")) {
            // When the table has just been created, extraIdList stays null and is passed to
            // diffBookIds as null.
            DBAdapter.getInstance().execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());
        } else {
            extraIdList = DBAdapter.getInstance().getAllExtraBookid();
        }
        List<Integer> bookidList = DBAdapter.getInstance().getAllBookid();
        List<Integer> diffidList = BookIdDiff.diffBookIds(bookidList, extraIdList);
        // A null or empty diff makes no fetch call.
        if (diffidList != null && diffidList.size() > 0) {
            StringBuilder alldiffSB = new StringBuilder();
            int diffid;
            for (int i = 0; i < diffidList.size(); i++) {
                diffid = diffidList.get(i);
                // Non-positive ids are skipped. For example, [3, 0, 7] gives "3," then skips 0,
                // then appends "7", producing "3,7".
                if (diffid > 0) {
                    if (i == diffidList.size() - 1) {
                        alldiffSB.append(diffid);
                    } else {
                        alldiffSB.append(diffid).append(",");
                    }
                }
            }
            APP.fetchBooksExtraInfo(alldiffSB.toString());
        }
    }

    /**
     * Does nothing without a network or a logged-in account. Otherwise it syncs when no date is
     * stored or the stored date differs from today, and then stores today.
     */
    private void syncExtraIfDue() {
        boolean isNetValid = (Device.getNetType() != DeviceInfor.NET_TYPE_NONE);
        boolean loginResult = isNetValid && Account.getInstance().isLoggedIn();
        if (!isNetValid || !loginResult)
            return;

        String timeStr = SPHelper.getInstance().getString(EXTRA_TIME_KEY, "");
        if (StringUtils.isNullString(timeStr)) {
            syncExtraBookInfo();
            // The date is written only after syncExtraBookInfo returns, so if that call throws,
            // the next run tries again.
            SPHelper.getInstance().setString(EXTRA_TIME_KEY, DATE.getDateYMD());
        } else {
            String arroundDate = DATE.getDateYMD();
            int gap = DATE.compareYMD(arroundDate, timeStr);
            // For example, if the stored date is yesterday's, compareYMD returns a non-zero value,
            // so the sync runs and today's date replaces it; a second run on the same day gets 0
            // and skips.
            if (gap != 0) {
                syncExtraBookInfo();
                SPHelper.getInstance().setString(EXTRA_TIME_KEY, DATE.getDateYMD());
            }
        }
    }
}
