/*
 * Base activity for browsing local files: it shows the current directory path, lets the user move
 * up a level, jump to an ancestor through a path popup, or scan storage for chosen file types, and
 * fills a FileListAdapter from messages posted to the activity's handler. Each directory load
 * creates a DirectoryScanTask bound to getHandler(). The task hands found items back through
 * fileClickListener, which queues message 798 for the progress dialog and 799 to add the item.
 * handleMessage applies these and the other numbered messages to the adapter, the path label and
 * the dialogs. currentPath, searching, fileAdapter and the two task fields are shared by all of
 * these paths. Subclasses must supply scrollToPosition and onFileListLoaded, and nothing in this
 * class assigns fileAdapter, so most paths check it for null first.
 */
package com.torbedor.iReader.local.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.WindowMenu;

import zalverel.fastgrid.FastGridAdapter;
import app.file.DirectoryPickListener;
import app.file.FileItemClickListener;
import app.file.FileListAdapter;
import app.file.OnDoneListener;
import app.filepicker.LocalPathPopup;
import app.filepicker.ScanFilterPopup;
import zalverel.filescan.DirectoryScanTask;
import zalverel.filescan.FileScanTask;
import zalverel.filescan.ListSearchTask;
import zalverel.filescan.ListSortTask;
import zalverel.guide.BasePopupWindow;
import app.util2.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Also serves as the ScanFilterPopup listener (onTypesSelected) and as the OnDoneListener that
 * opens the fast-jump grid.
 */
public abstract class ActivityLocalBase extends ActivityBase implements OnDoneListener, DirectoryPickListener {
    /**
     * The current list sort or search task; stopTasks cancels it and message 806 reads its
     * removedCount.
     */
    public FileScanTask scanTask;
    public LocalListView listView;
    /**
     * Saved scroll position per directory path, read by updateFileList; a path with no entry
     * scrolls to 0.
     */
    public Map<String, Integer> pathPositions;
    /**
     * File filters passed to every plain directory load; onTypesSelected passes its own filter
     * instead.
     */
    public String[] fileFilters;
    public ZYDialog fastDialog;
    public FileItem selectedItem;
    public TextView backButton;
    public FileListAdapter fileAdapter;
    public LinearLayout fastHead;
    /**
     * True while a type scan is running; it blocks path-label updates from message 807 and makes
     * goBack reload the current directory instead of going up.
     */
    public boolean searching;
    /**
     * Created lazily by showMoreMenu and reset to null on dismiss, so the next open builds a new
     * dialog.
     */
    public ZYDialog popupMenu;
    /**
     * Uptime of the last accepted call to fileClickListener, used for the 300 ms debounce.
     */
    public long lastClickTime;
    public ProgressDialogHelper progressHelper;
    public DirectoryScanTask directoryTask;
    public TextView pathView;
    public FastGridAdapter fastAdapter;
    public boolean includeHidden;
    /**
     * Replaced in onCreate by the "openPath" intent extra, so the empty default only holds until
     * then.
     */
    public String currentPath = "";
    /**
     * Posted after each item added by message 799, so notifyDataSetChanged runs as a later handler
     * step rather than inside the add.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            fileAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Handed to each DirectoryScanTask in loadDirectory; every accepted call queues 798 (progress
     * text using the position) and then 799 (add the item).
     */
    public FileItemClickListener fileClickListener = new FileItemClickListener() {
        @Override
        public void onItemClick(FileItem item, int position) {
            long now = SystemClock.uptimeMillis();
            // Only accepted calls update lastClickTime: calls at 1000 and 1200 ms give one accept,
            // since 200 is not above 300, and a call at 1301 is accepted again.
            if (now - lastClickTime > 300) {  // 控制发送快速点击
                setDialogParam(1);

                Message msg = getHandler().obtainMessage();
                msg.arg1 = position;
                msg.what = 798;
                getHandler().sendMessage(msg);
                lastClickTime = now;

                if (fileAdapter != null) {
                    Message update = getHandler().obtainMessage();
                    update.what = 799;
                    update.obj = item;
                    update.arg1 = position;
                    getHandler().sendMessage(update);
                }
            }
        }
    };

    /**
     * Opens a breadcrumb popup listing currentPath and its ancestors, so the user can jump to any
     * of them.
     */
    public View.OnClickListener pathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sdHome = StorageUtil.getSdCardPath();

            View pop = BasePopupWindow.inflate(getApplicationContext(), R.layout.file_local_path_tree);
            final LocalPathPopup picker = new LocalPathPopup(pop, null, getApplication(), includeHidden);

            File curr = new File(currentPath);
            boolean isExists = curr.exists();
            // Each item's type is its offset: the current directory gets 1, its parent 0, the
            // grandparent -1, and so on.
            int offset = 1;
            int maxOffset = 0;
            // 从当前目录逐级向上收集路径，直到根目录或 SD 卡目录
            while (isExists) {
                String currPath = curr.getAbsolutePath();
                // getAbsolutePath has no trailing slash except for the root, so one is added to
                // match the "/" test and the sdHome comparison.
                if (!currPath.endsWith("/")) {
                    currPath += "/";
                }
                // The root itself is never added as an item.
                if (currPath.equals("/")) break;
                LocalPathPopup.PathItem item = new LocalPathPopup.PathItem();
                item.isSdCard = false;
                item.title = curr.getName();
                item.type = offset;
                item.path = currPath;
                picker.addItem(item, true);

                curr = curr.getParentFile();
                isExists = curr != null && curr.exists();
                offset--;

                // The walk stops after adding the SD card entry, matched as an exact string,
                // trailing slash included. For /sd/Books/a with sdHome "/sd/": items a(1),
                // Books(0), sd(-1), and maxOffset ends at -2.
                if (currPath.equals(sdHome)) {
                    maxOffset = offset;
                    break;
                }
                maxOffset = offset;
            }

            picker.setOnPathClickListener(new LocalPathPopup.OnPathClickListener() {
                @Override
                public void onPathClick(LocalPathPopup.PathItem pathItem) {
                    // A chosen directory that no longer exists falls back to the book directory;
                    // currentPath and the label are updated before the load starts.
                    picker.dismiss();
                    String path = pathItem.path;
                    if (!new File(path).exists()) {
                        path = PATH.getBookDir();  // 如果目录不存在强制设置为预设本地书目录
                    }

                    currentPath = path;
                    pathView.setText(path);
                    pathView.invalidate();
                    loadDirectory(path, fileFilters, false);
                }
            });
            picker.loadItems();
            picker.setScrollOffset(maxOffset);
            picker.showAsDropDown(fastHead);
        }
    };

    /**
     * Static accessors let the anonymous listeners read and clear popupMenu.
     */
    public static ZYDialog getPopupMenu(ActivityLocalBase activity) {
        return activity.popupMenu;
    }

    /**
     * If mControl cannot show a menu, the call dismisses the menu with this id instead, so a
     * second press closes it.
     */
    private void showSortMenu() {
        if (!mControl.canShowMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }
        WindowMenu windowMenu = new WindowMenu(getApplicationContext());
        windowMenu.setCol(4);
        windowMenu.setMenus(IMenu.initLoaclMenu());

        windowMenu.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem menuItem, View view) {
                if (menuItem == null) return;
                // Menu ids 1, 2 and 3 map to name, time and size sorting; any other id does
                // nothing.
                switch (menuItem.mId) {
                    case 1:
                        listView.setSortType(SORT_BY_NAME);
                        sortFiles(SORT_BY_NAME);
                        break;
                    case 2:
                        listView.setSortType(SORT_BY_TIME);
                        sortFiles(SORT_BY_TIME);
                        break;
                    case 3:
                        listView.setSortType(SORT_BY_SIZE);
                        sortFiles(SORT_BY_SIZE);
                        break;
                }
            }

            @Override
            public void onLongClickItem(MenuItem menuItem, View view) {
            }
        });

        mControl.show(900000000, windowMenu);
    }

    /**
     * A new ScanFilterPopup is built on every call, but its view is only used when popupMenu is
     * null; otherwise the existing dialog is shown with its first content.
     */
    private void showMoreMenu() {
        ScanFilterPopup filterPopup = new ScanFilterPopup(getApplicationContext(), includeHidden);
        filterPopup.setListener(this);

        if (popupMenu == null) {
            popupMenu = ZYDialog.newDialog(this).setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setAnimationId(R.style.pop_top_in_animation)
                    .setGravity(Gravity.RIGHT | Gravity.TOP)
                    .setTransparent(true).setDimAmount(0.5f)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContent(filterPopup.getContentView())
                    .setOffsetX(Util.dipToPixel2(this, 8))
                    .setOffsetY(getResources().getDimensionPixelSize(R.dimen.general_titlebar_height))
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog zyDialog, int key, KeyEvent event) {
                            // A MENU key release closes the popup and is consumed; other keys pass
                            // through.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                                ZYDialog mPopupShare = getPopupMenu(ActivityLocalBase.this);
                                mPopupShare.dismiss();
                                return true;
                            }
                            return false;
                        }
                    }).create();
            popupMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setPopupMenu(ActivityLocalBase.this, null);
                }
            });
        }

        popupMenu.show();
    }

    /**
     * Builds the fast-jump grid view for onDone, with 5 dp spacing and the adapter attached.
     */
    private View createFastGridView(FastGridAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.file_grid_fast, null);
        int padding = Util.dipToPixel(this, 5);
        GridView view = (GridView) root.findViewById(R.id.gridview_label);
        view.setVerticalSpacing(padding);
        view.setHorizontalSpacing(padding);
        view.setGravity(Gravity.CENTER);
        view.setVerticalScrollBarEnabled(false);
        //设置adapter
        view.setAdapter(adapter);
        // Seven columns in landscape and four in portrait; any other orientation keeps the
        // layout's own column count.
        if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setNumColumns(7);
        } else if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.setNumColumns(4);
        }
        ZYDialog.setTagOnZYItemClick(view);
        return root;
    }

    public static ZYDialog setPopupMenu(ActivityLocalBase activity, ZYDialog dialog) {
        activity.popupMenu = dialog;
        return dialog;
    }

    public static void clearTasks(ActivityLocalBase activity) {
        activity.stopTasks();
    }

    /**
     * Cancels both tasks but keeps their references.
     */
    private void stopTasks() {
        LOG.I("LOG", "------------clearThread----------------");
        if (null != scanTask) {
            scanTask.cancel();
        }
        if (null != directoryTask) {
            directoryTask.cancel();
        }
    }

    /**
     * Reloads currentPath with the current filters.
     */
    public void refresh() {
        setDialogParam(1);
        loadDirectory(currentPath, fileFilters, false);
    }

    /**
     * Replaces the list, clears any selection, then restores the saved scroll position for
     * currentPath, or 0 if none is saved.
     */
    public void updateFileList(ArrayList<FileItem> items) {
        setDialogParam(1);
        if (fileAdapter != null) {
            fileAdapter.setItems(items);
            fileAdapter.clearSelection();
            fileAdapter.notifyDataSetChanged();
        }
        Integer i = pathPositions.get(currentPath);
        scrollToPosition(i == null ? 0 : i);
    }

    /**
     * Dismissing this progress dialog cancels the running tasks through clearTasks.
     */
    public void showHtmlMessage(CharSequence msg) {
        progressHelper.showDialog(msg.toString(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearTasks(ActivityLocalBase.this);
            }
        });
    }

    /**
     * Starts an asynchronous scan of dir. currentPath is not changed here, and nothing happens
     * beyond a toast when storage is unmounted or dir is missing or unreadable.
     */
    public void loadDirectory(String dir, String[] filter, boolean fromPicker) {
        // Pending MSG_LIST_DONE and 799 messages are removed so items queued for the previous
        // directory are not added to the new list.
        getHandler().removeMessages(FileScanTask.MSG_LIST_DONE);
        getHandler().removeMessages(799);
        if (directoryTask != null) {
            directoryTask.cancel();
        }
        File current = new File(dir);
        // On this early return the old list, tasks and currentPath stay as they were.
        if (!StorageUtil.isSdCardMounted() || !current.exists() || !current.canRead()) {
            APP.showToast(R.string.file_no_can_read_dir);
            return;
        }
        // The list is emptied before the new scan; the list task reference is dropped and
        // directoryTask is replaced.
        clearFileList();
        scanTask = null;
        directoryTask = null;
        directoryTask = new DirectoryScanTask(dir, getHandler(), filter, fromPicker);
        directoryTask.setItemClickListener(fileClickListener);
        // The scan uses the saved sort type, with time order as the default.
        directoryTask.setSortType(SPHelper.getInstance().getInt("fileSortType", SORT_BY_TIME));
    }

    public void hideProgress() {
        progressHelper.dismissDialog();
    }

    public void clearFileList() {
        if (fileAdapter != null) {
            fileAdapter.setItems(null);
        }
    }

    /**
     * Needs the content view to be set and currentPath to be read by onCreate, since the label
     * starts with currentPath.
     */
    public void initViews() {
        fastHead = (LinearLayout) findViewById(R.id.file_local_head_fast);

        pathView = (TextView) findViewById(R.id.local_path);
        pathView.setText(currentPath);

        backButton = (TextView) findViewById(R.id.local_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        pathView.setOnClickListener(pathClickListener);
    }

    public void dismissProgress() {
        progressHelper.dismissDialog();
    }

    /**
     * Name and size sorts drop the adapter's labels and always re-sort. A time sort keeps labels
     * and returns early when the saved type is already time: stored 2 and chosen 2 does nothing,
     * while stored 1 and chosen 2 sorts and saves 2. An unknown type sorts nothing but is still
     * saved.
     */
    public synchronized void sortFiles(int sortType) {
        if (fileAdapter == null) return;
        switch (sortType) {
            case SORT_BY_NAME:
                fileAdapter.removeLabels();
                ArrayList<FileItem> items = fileAdapter.getItems();
                if (items != null) {
                    Collections.sort(items, new FileItem.NameComparator());
                }
                break;
            case SORT_BY_TIME:
                int oldSelectType = SPHelper.getInstance().getInt("fileSortType", SORT_BY_TIME);
                if (oldSelectType == sortType) return;
                ArrayList<FileItem> items1 = fileAdapter.getItems();
                if (items1 != null) {
                    Collections.sort(items1, new FileItem.TimeComparator());
                }
                break;
            case SORT_BY_SIZE:
                fileAdapter.removeLabels();
                ArrayList<FileItem> items2 = fileAdapter.getItems();
                if (items2 != null) {
                    Collections.sort(items2, new FileItem.SizeComparator());
                }
                break;
        }
        fileAdapter.notifyDataSetChanged();
        SPHelper.getInstance().setInt("fileSortType", sortType);
    }

    /**
     * Called by updateFileList with a saved position and by the fast-jump grid with an item index.
     */
    public abstract void scrollToPosition(int position);

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.file_title_manager);
        mToolbar.inflateMenu(R.menu.menu_local_image);
    }

    /** The scan filter popup's choice: scan the storage for files of these types. */
    @Override
    public void onTypesSelected(String[] dirs) {
        // The popup is closed first, so it closes even when no types were chosen.
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        if (dirs == null || dirs.length == 0) return;

        // The selected types are used as the filter for a scan from the SD card root, with
        // fromPicker set.
        String path = StorageUtil.getSdCardPath();
        loadDirectory(path, dirs, true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl gets the key first; the activity only sees keys it does not consume.
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // Pending messages with what 3 are dropped so none arrive after the activity finishes.
        getHandler().removeMessages(3);
        super.finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 798: {
                // The image-browsing subclass uses its own progress string; either way msg.arg1 is
                // formatted into the text.
                if (this instanceof ActivityLocalImage) {
                    showHtmlMessage(Html.fromHtml(String.format(APP.getString(R.string.file_search_curr_image), msg.arg1)));
                } else {
                    showHtmlMessage(Html.fromHtml(String.format(APP.getString(R.string.file_search_curr), msg.arg1)));
                }
                result = true;
                break;
            }
            case 799: {
                // Adds one scanned item, then posts refreshRunnable for the redraw.
                FileItem item = (FileItem) msg.obj;
                fileAdapter.addItem(item);
                getHandler().post(refreshRunnable);
                result = true;
                break;
            }
            case 803: {
                // Adds the file at msg.obj as an unselected item.
                String path = (String) msg.obj;
                FileItem item = new FileItem(new File(path));
                item.mSelected = false;
                if (fileAdapter != null) {
                    fileAdapter.addItem(item);
                    fileAdapter.notifyDataSetChanged();
                }
                result = true;
                break;
            }
            case 804: {
                // Removes the list element that equals a new FileItem built from the path in
                // msg.obj.
                String path = (String) msg.obj;
                FileItem item = new FileItem(new File(path));
                if (fileAdapter != null) {
                    if (fileAdapter.getItems() != null) {
                        fileAdapter.getItems().remove(item);
                    }
                    fileAdapter.notifyDataSetChanged();
                }
                result = true;
                break;
            }
            case 805: {
                // Shows how many items were added to the shelf (msg.arg1) and closes the progress
                // dialog.
                APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.file_tip_add2shelf), msg.arg1)));
                progressHelper.dismissDialog();
                result = true;
                break;
            }
            case 806: {
                // Reduces the selected count by the number the list task removed.
                fileAdapter.subtractSelected(scanTask.removedCount);
                fileAdapter.notifyDataSetChanged();
                progressHelper.dismissDialog();
                result = true;
                break;
            }
            case 807: {
                // While searching, scanned paths are not shown as the current directory and
                // currentPath is kept.
                if (!searching) {
                    String path = (String) msg.obj;
                    currentPath = path;
                    pathView.setText(path);
                    pathView.invalidate();
                }
                result = true;
                break;
            }
            case 809: {
                String msgText = (String) msg.obj;
                int tp = msg.arg1;
                // arg1 of 1 enters search mode and shows the image-search dialog, returning at
                // once; any other value shows the text in msg.obj.
                if (tp == 1) {
                    searching = true;
                    showHtmlMessage(getResources().getString(R.string.tip_serch_image));
                    return true;
                }
                showMessage(msgText);
                result = true;
                break;
            }
            case 810: {
                fileAdapter.notifyDataSetChanged();
                result = true;
                break;
            }
            // Consumed with no action.
            case 813:
                result = true;
                break;
        }
        // Messages not handled here go to the base class.
        if (result) {
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onDone() {
        if (fastDialog != null && fastDialog.isShowing()) {
            return;
        }
        if (fastDialog == null) {
            fastAdapter = new FastGridAdapter(APP.getAppContext());
            fastAdapter.bindAdapter(fileAdapter);

            View view = createFastGridView(fastAdapter);
            fastDialog = ZYDialog.newDialog(this).setBackgroundResource(R.color.transparent).setGravity(Gravity.CENTER)
                    .setContent(view).setOnZYItemClickListener(new OnZYItemClickListener() {
                        @Override
                        public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
                            // The tapped entry is a string; its index from fastAdapter is the list
                            // position to scroll to after the dialog closes.
                            String item = (String) fastAdapter.getItem(position);
                            int index = fastAdapter.indexOfItem(item);
                            fastDialog.dismiss();
                            scrollToPosition(index);
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            fastDialog = null;
                            fastAdapter = null;
                        }
                    }).setCanceledOnTouchOutside(true).create();
            fastDialog.show();
        }
    }

    /**
     * fileAdapter must be non-null here, since its items are passed to the new task.
     */
    public void startFileSort() {
        // Pending MSG_LIST_DONE messages are removed before the task is replaced. The new task
        // uses the saved sort type.
        getHandler().removeMessages(FileScanTask.MSG_LIST_DONE);
        scanTask = null;
        scanTask = new ListSortTask(fileAdapter.getItems(), getHandler());
        scanTask.setSortType(SPHelper.getInstance().getInt("fileSortType", SORT_BY_TIME));
    }

    /**
     * Same setup as startFileSort but with a ListSearchTask over the current items.
     */
    public void startFileSearch() {
        getHandler().removeMessages(FileScanTask.MSG_LIST_DONE);
        scanTask = null;
        scanTask = new ListSearchTask(fileAdapter.getItems(), getHandler());
        scanTask.setSortType(SPHelper.getInstance().getInt("fileSortType", SORT_BY_TIME));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pathPositions = new HashMap<>();
        Intent intent = getIntent();
        if (intent != null) {
            currentPath = intent.getStringExtra("openPath");
        }
        includeHidden = false;
        progressHelper = new ProgressDialogHelper(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single item gives the options menu something to open, which leads to onMenuOpened.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware back key closes the activity at once, while the toolbar navigation and
            // the on-screen back button go up one level through goBack.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        showSortMenu();
        return false;
    }

    @Override
    public void onNavigationClick(View v) {
        goBack();
    }

    @Override
    public boolean onToolMenuItemClick(android.view.MenuItem item) {
        // Rapid repeated taps are consumed without acting.
        if (Util.inQuickClick()) return true;
        int id = item.getItemId();
        if (id == R.id.menu_local_image_scan_more_id) {
            showMoreMenu();
        }
        return true;
    }

    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

    /**
     * Returns null when currentPath has no parent or the parent is missing or unreadable.
     */
    public synchronized String getParentPath() {
        String parentPath = null;
        File current = new File(currentPath);
        File parent = current.getParentFile();

        if (parent != null && parent.exists() && parent.canRead()) {
            parentPath = parent.getAbsolutePath();
        }

        return parentPath;
    }

    /**
     * /sd/Books loads /sd, while /sd has "/" as its parent and so finishes the activity; during a
     * search the current directory is reloaded and search mode ends.
     */
    public void goBack() {
        String parent = getParentPath();
        if (searching) {
            loadDirectory(currentPath, fileFilters, false);
            searching = false;
        } else if (parent != null && !parent.equals("") && !parent.equals("/")) {
            loadDirectory(parent, fileFilters, false);
        } else {
            finish();
        }
    }

    /**
     * Plain-text form of showHtmlMessage; dismissing it also cancels the running tasks.
     */
    public void showMessage(String msg) {
        progressHelper.showDialog(msg, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearTasks(ActivityLocalBase.this);
            }
        });
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onListCountChanged(int count) {
    }

    public abstract void onFileListLoaded();

    public static final int MODE_LIST = 1;
    public static final int MODE_GRID = 2;

    /**
     * Sort type values saved under "fileSortType" and used by sortFiles and the task setup.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_TIME = 2;
    public static final int SORT_BY_SIZE = 3;

    public static final String BOOKSHELF_KEY = "ireader_torbedor_bookShelf";
}
