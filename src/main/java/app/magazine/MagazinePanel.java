/*
 * Runs a slide-in panel for the reader activity that lists the issues of a magazine and lets the
 * user open, download, pause or delete them. Loader callbacks fill allIssues and displayedIssues
 * on the main handler, and both lists are sorted newest-first by numeric vid. switchFilter
 * rebuilds displayedIssues from allIssues as either every issue or only those whose epub exists on
 * disk. show() attaches the view once and wires the title toggle, the order button and the
 * adapter. Cover taps in the adapter branch into opening, buying or toggling a download, and
 * updateItemState redraws the one visible row bound to a file path.
 */
package app.magazine;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.guide.ImageViewSelector;
import com.torbedor.iReader.guide.RotateMagazineImageView;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MagazineView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.bookupdate.ChapterEntry;
import zalverel.bookupdate.IssueListCallback;
import zalverel.bookupdate.MagazineTocLoader;
import app.velvalor.DownloadRestoreManager;
import app.payment2.AutoOrderManager;
import app.chm.reader.BaseBookReader;
import app.util2.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MagazinePanel {

    public BaseBookReader resource;
    public Activity_BookBrowser_TXT activity;
    public MagazineView magazineView;
    public LinearLayout emptyLayout;
    public LinearLayout titleLayout;
    public RotateMagazineImageView arrowView;
    public TextView titleText;
    public TextView orderText;
    public ListView listView;
    public MagazineListAdapter adapter;
    public MagazineTocLoader magazineLoader;
    public LayoutCore layoutCore;

    /**
     * The adapter reads this list directly. It holds either a full copy of allIssues or their
     * downloaded subset, and it shares the same ChapterEntry objects with allIssues, so an isNew
     * change on one entry shows in both lists.
     */
    public ArrayList<ChapterEntry> displayedIssues = new ArrayList<>();
    public ArrayList<ChapterEntry> allIssues = new ArrayList<>();
    /**
     * True while every issue is listed and false in downloaded-only mode; switchFilter stores the
     * inverse of its argument here.
     */
    public boolean showAll = true;

    /**
     * Set when the version callback delivers a non-empty page. While it is true, the delayed
     * scroll in show() and the scroll after switching back to all issues are skipped;
     * clearSelection resets it.
     */
    public boolean pageLoaded;
    /**
     * Number of download tasks for this resource, read each time the view is attached;
     * findCurrentIndex clears the remembered issue only when this is zero or less.
     */
    public int unreadCount;

    /**
     * Per-row state stored as the row view's tag. The click handlers fetch it again from the
     * cover's parent, so they see the values of the row's latest bind.
     */
    public static class MagazineItemHolder {

        public ImageViewSelector coverView;
        public BookCoverDrawable cover;
        public TextView nameView;
        public String coverPath;
        public String filePath;
        /**
         * Whether a file existed at filePath when the row was last bound; current marks the row
         * whose bookId equals the book now open.
         */
        public boolean downloaded;
        public boolean current;
    }

    /**
     * Loading starts here only for a layout core whose book property reports a magazine; otherwise
     * the first show() starts it.
     */
    public MagazinePanel(Activity_BookBrowser_TXT activity, LayoutCore layoutCore, BaseBookReader resource) {
        this.layoutCore = layoutCore;
        this.resource = resource;
        this.activity = activity;

        if (layoutCore != null && layoutCore.getBookProperty() != null && layoutCore.getBookProperty().isZYMagazine()) {
            initLoader();
        }
    }

    /**
     * Creates the loader once, but replaces its callback and calls startLoad on every call, so
     * each show() triggers a fresh load. The first callback installs the initial list, then
     * registers a version callback and calls fetchToc for later pages.
     */
    private void initLoader() {
        if (magazineLoader == null) {
            magazineLoader = new MagazineTocLoader();
        }
        magazineLoader.setCallback(new IssueListCallback() {
            @Override
            public void onIssuesLoaded(String magazineId, int step, final ChapterEntry lastEntry, final ArrayList<ChapterEntry> issues, boolean isFromCache, String error,final boolean isFirstPage) {
                if (issues != null && issues.size() > 0) {
                    // The lists are mutated only inside handler posts so that the adapter sees
                    // changes on the main thread.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            displayedIssues.clear();
                            displayedIssues.addAll(issues);
                            allIssues.clear();
                            allIssues.addAll(issues);
                            sortByOrder(displayedIssues);
                            sortByOrder(allIssues);
                            // In downloaded-only mode, reapplying switchFilter(true) replaces the
                            // full copy just made with the subset whose files exist.
                            if (!showAll) {
                                switchFilter(true);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                // Runs even when no issues arrived. It posts its own runnable behind the one above
                // on the same handler, so it checks the list after the update.
                updateEmptyState();
                // Later pages arrive here. A first page replaces both lists, and any other page is
                // appended with isNew set, so the cover shows its serial marker.
                magazineLoader.setVersionCallback(new IssueListCallback() {
                    @Override
                    public void onIssuesLoaded(String magazineId, int step, final ChapterEntry lastEntry, final ArrayList<ChapterEntry> issues, boolean isFromCache, String error, final boolean isFirstPage) {
                        if (issues != null && issues.size() > 0) {
                            // Set on the callback's thread before the list update is posted.
                            pageLoaded = true;
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if(isFirstPage){
                                        displayedIssues.clear();
                                        allIssues.clear();
                                    }
                                    for (int i = 0; i < issues.size(); i++) {
                                        ChapterEntry entry = issues.get(i);
                                        if (!isFirstPage) {
                                            entry.isNew = true;
                                        }
                                        displayedIssues.add(entry);
                                        allIssues.add(entry);
                                    }

                                    sortByOrder(displayedIssues);
                                    sortByOrder(allIssues);
                                    if (!showAll) {
                                        switchFilter(true);
                                    }
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        updateEmptyState();
                    }
                });
                if (layoutCore != null && layoutCore.getBookProperty() != null && magazineLoader != null) {
                    // Resumes from the vid of the last entry, or 0 when there is none; a non-null
                    // lastEntry must carry a vid that parses as an int.
                    magazineLoader.fetchToc(layoutCore.getBookProperty().getBookMagazineId(), lastEntry == null ? 0 : Integer.parseInt(lastEntry.vid));
                }
            }
        });
        if (layoutCore != null && layoutCore.getBookProperty() != null && magazineLoader != null) {
            magazineLoader.startLoad(layoutCore.getBookProperty().getBookMagazineId());
        }
    }

    /**
     * Sorts in place, largest vid first. For example, vids "12", "3" and "40" end up in the order
     * 40, 12, 3.
     */
    public void sortByOrder(ArrayList<ChapterEntry> issues) {
        Collections.sort(issues, new Comparator<ChapterEntry>() {
            @Override
            public int compare(ChapterEntry a, ChapterEntry b) {

                // If a.vid is not numeric, b is never parsed, so the pair compares as equal. If
                // only b.vid fails to parse, b counts as 0.
                int numA = 0;
                int numB = 0;
                try {
                    numA = Integer.parseInt(a.vid);
                    numB = Integer.parseInt(b.vid);
                } catch (NumberFormatException e) {
                    LOG.e(e);
                }

                // The reversed result puts the larger number first, which gives descending order.
                if (numA > numB) {
                    return -1;
                } else if (numA < numB) {
                    return 1;
                } else {
                    return 0;
                }

            }
        });
    }

    /**
     * Returns true only for the holder bound to the given path; it reloads the download state from
     * the database into the cover and redraws. postInvalidate lets this run off the main thread.
     */
    private boolean refreshHolder(String path, MagazineItemHolder holder) {
        if (holder != null && path.equals(holder.filePath)) {
            holder.cover.progress = DBAdapter.getInstance().initState(path);
            holder.coverView.setImageDrawable(holder.cover);
            holder.coverView.postInvalidate();

            return true;
        }
        return false;
    }


    /**
     * Only swaps the reference; a loader that is already running keeps its own callbacks.
     */
    public void setLayoutCore(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
    }

    /**
     * Stops the loader only; the lists and views stay as they are.
     */
    public void release() {
        if (magazineLoader != null) {
            magazineLoader.cancel();
        }
    }

    /**
     * Always restarts loading. A leftover downloaded-only mode is reset by switchFilter(false), so
     * each show starts with all issues. The view is built and wired only when it is not attached,
     * and a second call while it is showing does nothing more.
     */
    public void show() {
        initLoader();
        if (!showAll) {
            switchFilter(showAll);
        }
        if (magazineView == null) {
            magazineView = (MagazineView) View.inflate(activity, R.layout.magazine_list_view, null);
        }
        // The touch callback detaches the view and nulls magazineView, so a later show inflates a
        // fresh view and rebinds every listener.
        if (magazineView.getParent() == null) {
            LinearLayout magazineLayout = (LinearLayout) magazineView.findViewById(R.id.magazine_ll);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) magazineLayout.getLayoutParams();
            // Panel width is the cover width plus 60dp, with 96dp used when coverWidth is -1. At
            // density 2 with the default, that is 192 + 120 = 312 px.
            params.width = (BookImageView.coverWidth == -1 ? Util.dipToPixel(activity, 96) : BookImageView.coverWidth) + Util.dipToPixel(activity, 60);
            magazineLayout.setLayoutParams(params);
            arrowView = (RotateMagazineImageView) magazineView.findViewById(R.id.rotate_right_arrow);
            titleLayout = (LinearLayout) magazineView.findViewById(R.id.magazine_title_ll);
            emptyLayout = (LinearLayout) magazineView.findViewById(R.id.magazine_list_null_ll);
            titleText = (TextView) magazineView.findViewById(R.id.magazine_title_text);
            orderText = (TextView) magazineView.findViewById(R.id.order_textview);
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing showAll flips the mode: all issues switch to downloaded-only and the
                    // other way round. showAll is updated inside, so the check below sees the new
                    // mode.
                    switchFilter(showAll);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // Back in all-issues mode the list scrolls to the current issue only if no
                    // paged data has arrived; downloaded-only mode always scrolls to it.
                    if (showAll) {
                        if (!pageLoaded) {
                            listView.setSelection(findCurrentIndex());
                        }
                    } else {
                        listView.setSelection(findCurrentIndex());
                    }
                    if (listView != null) {
                        listView.startLayoutAnimation();
                    }
                }
            });

            orderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ordering needs a network. It starts an auto-order session for the resource
                    // and shows a progress dialog whose cancel ends the session it is handed.
                    if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                        APP.showToast(R.string.tip_net_error);
                        return;
                    }
                    // Uses both the open book's id and the magazine id, so resource and layoutCore
                    // must be set here.
                    String url = URL.appendURLParam(URL.URL_MAGAZINE_ORDER + "?" + "Act=magazineOrder" + "&" + "bid=" + resource.getBookItem().mBookID + "&" + "feeUnit=" + "10" + "&" + "magaId=" + layoutCore.getBookProperty().getBookMagazineId() + "&" + "pk="
                            + "client"
                            + "_" + "orderMoreIssues");
                    AutoOrderManager.getInstance().startSession(url, resource.getBookItem().mResourceName, 1);

                    APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.OnDialogCancelListener() {
                        @Override
                        public void onCancel(Object session) {
                            AutoOrderManager.getInstance().endSession((String) session);
                        }
                    }, resource.getBookItem().mResourceName);
                }
            });
            listView = (ListView) magazineView.findViewById(R.id.magazine_listview);
            adapter = new MagazineListAdapter();
            listView.setAdapter(adapter);
            APP.setPauseOnScrollListener(listView);
            // Touching outside detaches the panel, drops the view reference and clears the isNew
            // flags together with pageLoaded.
            magazineView.setOnTouchCallBackListener(new MagazineView.IOnTouchCallBackListener() {
                @Override
                public void OnTouchCallBack() {
                    if (magazineView == null) {
                        return;
                    }
                    ViewParent root = magazineView.getParent();
                    if (root != null) {
                        ((ViewGroup) root).removeView(magazineView);
                        magazineView = null;
                        //退出时清除issue状态
                        clearSelection();
                    }
                }
            });

            FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            activity.addContentView(magazineView, rootParams);
            magazineView.enter();
            // Captured once per attach and used by findCurrentIndex.
            unreadCount = DownloadRestoreManager.getInstance().getTaskCountByResourceId(resource.getBookItem().mResourceId);
            // Scrolls to the current issue 100 ms after attaching, unless paged results have
            // already arrived.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!pageLoaded)//分页的
                    {
                        listView.setSelection(findCurrentIndex());
                    }
                }
            }, 100);
        }
    }

    //刷新空状态
    public void updateEmptyState() {
        // Posted so loader threads can call it; it does nothing until show() has built the views.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (emptyLayout == null || listView == null) {
                    return;
                }
                //如果是空状态需要隐藏数据
                if (displayedIssues == null || displayedIssues.size() <= 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                //如果是有数据，需要显示数据显示，隐藏空状态
                else {
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public boolean isShowing() {
        return magazineView != null && magazineView.getParent() != null;
    }

    /**
     * Returns -1 when nothing matches. An issue whose bookId equals the id remembered in
     * preferences under the resource id wins, even over an earlier match on the open book.
     * Example: remembered 105, open 100, list [100, 105]; index 0 matches the open book first,
     * then index 1 matches the remembered id, so the result is 1.
     */
    public int findCurrentIndex() {
        int currentIndex = -1;
        for (int i = 0; i < displayedIssues.size(); i++) {
            ChapterEntry entry = displayedIssues.get(i);
            if (TextUtils.isEmpty(entry.bookId)) {
                continue;
            }
            if (entry.bookId.equals(String.valueOf(SPHelper.getInstance().getInt(String.valueOf(resource.getBookItem().mResourceId), 0)))) {
                // With no pending downloads the remembered id is cleared, so later calls fall back
                // to the open book.
                if (unreadCount <= 0) {
                    SPHelper.getInstance().setInt(String.valueOf(resource.getBookItem().mResourceId), 0);
                }
                currentIndex = i;
            } else if (entry.bookId.equals(String.valueOf(resource.getBookItem().mBookID)) && currentIndex == -1) {
                currentIndex = i;
            }
        }
        return currentIndex;
    }

    /**
     * Resets paging and clears the isNew marker on every entry in both lists.
     */
    public void clearSelection() {
        pageLoaded = false;
        for (ChapterEntry entry : displayedIssues) {
            entry.isNew = false;
        }
        for (ChapterEntry entry : allIssues) {
            entry.isNew = false;
        }
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void dismiss() {
        if (magazineView != null) {
            magazineView.dismiss();
        }
    }

    /**
     * Item ids are plain positions, since the list is rebuilt in place.
     */
    public class MagazineListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayedIssues.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedIssues.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ChapterEntry entry = displayedIssues.get(position);
            final MagazineItemHolder holder;
            // A new row sizes its cover to the shared cover size, with 96x128dp as the default. It
            // gets one cover drawable, whose title and image every later bind overwrites.
            if (convertView == null) {
                holder = new MagazineItemHolder();
                convertView = View.inflate(activity, R.layout.magazine_list_item, null);
                holder.coverView = (ImageViewSelector) convertView.findViewById(R.id.magazine_icon);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.coverView.getLayoutParams();
                params.width = (BookImageView.coverWidth == -1 ? Util.dipToPixel(activity, 96) : BookImageView.coverWidth);
                params.height = (BookImageView.coverHeight == -1 ? Util.dipToPixel(activity, 128) : BookImageView.coverHeight);
                holder.coverView.setLayoutParams(params);
                holder.nameView = (TextView) convertView.findViewById(R.id.magazine_name);
                convertView.setTag(holder);

                holder.cover = new BookCoverDrawable(activity, entry.name, BitmapUtils.getDefaultCover(5));
                holder.cover.setBoundsAndCenter(0, 0, BookImageView.coverWidth, BookImageView.coverHeight);
            } else {
                holder = (MagazineItemHolder) convertView.getTag();
            }
            if (TextUtils.isEmpty(entry.name)) {
                entry.name = "";
            }
            String name = entry.name;
            // Drops the magazine's name from the issue title; for example, "Foo Issue 12" with
            // resource "Foo" shows " Issue 12".
            if (!TextUtils.isEmpty(resource.getBookItem().mResourceName)) {
                name = name.replace(resource.getBookItem().mResourceName, "");
            }
            holder.nameView.setText(name);

            // Uses the path stored in the database, else the book directory plus bookId and
            // ".epub"; switchFilter resolves paths the same way.
            holder.filePath = DBAdapter.getInstance().queryMagazinePath(entry.bookId);
            if (TextUtils.isEmpty(holder.filePath)) {
                holder.filePath = PATH.getBookDir() + entry.bookId + ".epub";
            }
            holder.downloaded = FILE.isExist(holder.filePath);
            // An issue already on disk no longer counts as new.
            if (holder.downloaded) {
                entry.isNew = false;
            }
            // Clears the previous image so a recycled row does not show another issue's cover
            // while the new one loads.
            holder.cover.setCover(null);
            holder.cover.title = entry.name;
            holder.cover.progress = DBAdapter.getInstance().initState(holder.filePath);
            holder.cover.setDimmed(holder.downloaded);
            // 辨别是否是当前阅读的期刊
            holder.current = entry.bookId.equals(String.valueOf(resource.getBookItem().mBookID));
            holder.cover.setBannerVisible(holder.current);
            holder.cover.setSerialEnabled(entry.isNew);
            holder.coverView.setImageDrawable(holder.cover);
            holder.coverView.invalidate();
            holder.coverPath = FileDownloadConfig.getDownloadFullIconPath(entry.pic);
            // The bitmap is applied only if its cache key still equals the holder's coverPath, so
            // a late response for a row that was since rebound is ignored.
            VolleyLoader.getInstance().get(entry.pic, holder.coverPath, new ImageListener() {

                @Override
                public void onResponse(ImageContainer request, boolean isImmediate) {
                    if (!BitmapUtils.isBitmapInvalid(request.mBitmap) && request.mCacheKey.equals(holder.coverPath)) {
                        holder.cover.setCover(request.mBitmap);
                        holder.coverView.postInvalidate();
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });

            // Long press does nothing on the issue now open, or on one that is neither downloaded
            // nor queued; otherwise it asks before deleting.
            holder.coverView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // The holder is taken from the row view's tag through the cover's parent,
                    // which shadows the one captured at bind.
                    final MagazineItemHolder holder = (MagazineItemHolder) ((View) v.getParent()).getTag();
                    if (holder.current) {
                        return true;
                    }
                    if (!holder.downloaded && !DownloadRestoreManager.getInstance().containsTask(holder.filePath)) {
                        return true;
                    }
                    String message = String.format(APP.getString(R.string.magazine_delete_toast), entry.name);
                    final String path = holder.filePath;
                    APP.showDialog_custom(APP.getString(R.string.public_remove), message, R.array.alert_btn_d, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object Param) {
                            // EVENT_RIGHT is the confirming button. Both choices are logged with tg
                            // 1 or 0.
                            if (which == AlertDialogController.EVENT_RIGHT) {
                                HashMap<String, String> param = new HashMap<>();
                                param.put("bid", entry.bookId);
                                param.put("tg", String.valueOf(1));
                                BEvent.event("press_issue_select", param);
                                // On confirm, the task is cancelled and the next waiting task
                                // started before the file and its database record are removed.
                                DownloadRestoreManager.getInstance().cancelTask(path);
                                DownloadRestoreManager.getInstance().startNextWaiting();
                                FILE.delete(path);
                                DBAdapter.getInstance().deleteBook(path);
                                // In all-issues mode the full list is rebuilt, and the entry stays
                                // because allIssues still holds it; in downloaded-only mode the
                                // entry is just removed.
                                if (showAll) {
                                    switchFilter(false);
                                } else {
                                    displayedIssues.remove(entry);
                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                HashMap<String, String> param = new HashMap<>();
                                param.put("bid", entry.bookId);
                                param.put("tg", String.valueOf(0));
                                BEvent.event("press_issue_select", param);
                            }
                        }
                    }, false, null);
                    return true;
                }
            });

            holder.coverView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final MagazineItemHolder holder = (MagazineItemHolder) ((View) v.getParent()).getTag();
                    if (resource == null || resource.getBookItem() == null)
                        return;
                    // Guards against the list having shrunk since this row was bound.
                    if(position >= displayedIssues.size()) {
                        return;
                    }
                    ChapterEntry temp = displayedIssues.get(position);
                    temp.isNew = false;
                    adapter.notifyDataSetChanged();
                    // Tapping the issue now open only shows a toast, unless that book is a trial.
                    if (entry.bookId.equals(String.valueOf(resource.getBookItem().mBookID)) && !resource.isEpubTrail()) {
                        APP.showToast(APP.getString(R.string.magazine_reading_toast));
                        return;
                    }
                    //初始化下载进度为0的item
                    if ((holder.cover.progress.retryCount == 0)) {
                        Book_Property prop = LayoutCore.getFileBookProperty(holder.filePath);
                        //下载完成且不是试读
                        if (holder.downloaded && prop != null && !prop.isZYEpubTrail() && !entry.bookId.equals(String.valueOf(resource.getBookItem().mBookID))) {
                            //可打开书籍 3.下载完成的期刊，打开指定书籍
                            if (magazineView != null && activity != null) {
                                //点开一个书籍后移除mangazine view
                                magazineView.dismiss();
                                final String bookId = entry.bookId;
                                final String filePath = holder.filePath;
                                activity.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity != null && !activity.isFinishing()) {
                                            Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
                                            intent.putExtra("FilePath", filePath);
                                            activity.startActivity(intent);
                                            activity.finish();
                                            Util.overridePendingTransition(activity, R.anim.anim_magazine_in, R.anim.anim_magazine_out);
                                        }
                                    }
                                }, 300);
                            }
                        } else {
                            //否则重新下载
                            String bid = entry.bookId;
                            // bookId must parse as an int to build the fee URL.
                            int resId = Integer.parseInt(entry.bookId);
                            String url = DownloadRestoreManager.getInstance().buildBookFeeUrl(resId);
                            url = URL.appendURLParam(url + "&" + "pk=" + "MAZ");
                            String filePath = PATH.getBookDir() + bid + ".epub";
                            // prop was read from holder.filePath, while filePath here is always
                            // the default path; the two differ when the database stored another
                            // location.
                            if (FILE.isExist(filePath) && prop != null && !prop.isZYEpubTrail()) {
                                APP.showToast(APP.getString(R.string.txt_tip_bookexits) + entry.name);
                                return;
                            }
                            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                                APP.showToast(R.string.tip_net_error);
                                return;
                            }
                            // Session type 4 is keyed by the file path, which is also the session
                            // the dialog's cancel ends.
                            AutoOrderManager.getInstance().startSession(url, filePath, 4);
                            APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.OnDialogCancelListener() {
                                @Override
                                public void onCancel(Object session) {
                                    AutoOrderManager.getInstance().endSession((String) session);
                                }
                            }, filePath);
                        }
                    } else {
                        //否则控制下载的暂停开始
                        if (resource != null && resource.getBookItem() != null) {
                            if (DownloadRestoreManager.getInstance().containsTask(holder.filePath)) {
                                //未下载的期刊写入这个序号，下次进入直接选中这个序号
                                SPHelper.getInstance().setInt(String.valueOf(resource.getBookItem().mResourceId), Integer.parseInt(entry.bookId));
                            }
                        }
                        // Toggles the queued download, then redraws only the visible row for that
                        // file.
                        DownloadRestoreManager.getInstance().toggleTaskStatus(holder.filePath);
                        updateItemState(holder.filePath);
                    }
                }
            });
            return convertView;

        }

    }

    /**
     * Returns the live list the adapter uses, not a copy.
     */
    public ArrayList<ChapterEntry> getVisibleIssues() {
        return displayedIssues;
    }

    /**
     * Acts only while the list is on screen, and stops at the first visible row bound to the path.
     */
    public void updateItemState(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (listView == null || !listView.isShown()) {
            return;
        }
        int visibleCount = listView.getChildCount();
        for (int i = 0; i < visibleCount; i++) {
            View child = listView.getChildAt(i);
            MagazineItemHolder holder = (MagazineItemHolder) child.getTag();
            if (refreshHolder(path, holder)) {
                break;
            }

        }
    }

    /**
     * true selects downloaded-only mode and false selects all issues. arrowView and titleText must
     * exist, which holds once show() has built the view.
     */
    public void switchFilter(boolean navigateToFirst) {
        showAll = !navigateToFirst;
        if (navigateToFirst) {
            arrowView.showBack();
            titleText.setText(APP.getString(R.string.magazine_download));
            displayedIssues.clear();
            for (ChapterEntry entry : allIssues) {
                String path = DBAdapter.getInstance().queryMagazinePath(entry.bookId);
                if (TextUtils.isEmpty(path)) {
                    path = PATH.getBookDir() + entry.bookId + ".epub";
                }
                // Checks each issue on disk, so an issue shows in downloaded-only mode only while
                // its file exists.
                if (FILE.isExist(path)) {
                    displayedIssues.add(entry);
                }
            }
        } else {
            arrowView.showFront();
            titleText.setText(APP.getString(R.string.magazine_all));
            displayedIssues.clear();
            displayedIssues.addAll(allIssues);
        }
    }
}
