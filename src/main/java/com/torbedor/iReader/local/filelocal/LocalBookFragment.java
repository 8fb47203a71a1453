package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.file.BaseFileFilter;
import app.util2.StorageUtil;
import zalverel.wifi.WifiSendManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Local books: tab 0 scans the device storage for book files, tab 1 browses its folders. Books
 * are ticked and added to the bookshelf (those already on it are marked and cannot be ticked).
 *
 * Arguments: "tab" (0 or 1) opens that tab; "Path" (a book file) opens the folder browser at the
 * book's folder with the book shown; "BookName" is only shown in the title then.
 * "IS_FROM_WIFISENDBOOK" with "WIFI_SERVER_URL" (the address a computer's transfer page showed as
 * a QR code) makes the page send the ticked books to that computer instead: the page connects to
 * it, queues the books with WifiSendManager and opens the transfer list. Otherwise the title bar's
 * "WiFi传书" opens the Wi-Fi transfer page, where a computer's browser sends books to the shelf.
 */
public class LocalBookFragment extends BaseFragment {

    public static final String ARG_TAB = "tab";
    public static final String ARG_PATH = "Path";
    public static final String ARG_BOOK_NAME = "BookName";
    public static final String ARG_FROM_WIFI = "IS_FROM_WIFISENDBOOK";
    public static final String ARG_WIFI_URL = "WIFI_SERVER_URL";

    public static final int TAB_SCAN = 0;
    public static final int TAB_BROWSE = 1;

    /** Folders deeper than this below the storage root are not scanned. */
    private static final int SCAN_MAX_DEPTH = 8;
    /** Files smaller than this are skipped by the scan (empty or broken books). */
    private static final long SCAN_MIN_SIZE = 1024;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private int mTab = TAB_SCAN;
    private boolean mWifiMode;
    private String mWifiUrl;
    private String mLocatePath;
    private String mBookName;

    private TextView[] mTabViews = new TextView[2];
    private TextView mPathView;
    private TextView mEmptyView;
    private ListView mListView;
    private TextView mSelectAllView;
    private TextView mActionView;
    private final Entries mAdapter = new Entries();

    /** The folder tab 1 shows. */
    private String mCurrentDir;
    /** Results of the last storage scan; null until a scan finished. */
    private ArrayList<Entry> mScanResult;
    private volatile ScanThread mScanThread;
    /** Paths ticked, kept across tabs and folders. */
    private final Set<String> mSelected = new HashSet<>();
    /** Paths of books on the bookshelf, read when the page opens and after an import. */
    private final Set<String> mOnShelf = new HashSet<>();

    // ---- page ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTab = args.getInt(ARG_TAB, TAB_SCAN) == TAB_BROWSE ? TAB_BROWSE : TAB_SCAN;
            mLocatePath = args.getString(ARG_PATH);
            mBookName = args.getString(ARG_BOOK_NAME);
            mWifiMode = args.getBoolean(ARG_FROM_WIFI, false);
            mWifiUrl = args.getString(ARG_WIFI_URL);
        }
        if (!TextUtils.isEmpty(mLocatePath)) {
            mTab = TAB_BROWSE;
            File parent = new File(mLocatePath).getParentFile();
            mCurrentDir = parent == null ? null : parent.getAbsolutePath();
            mSelected.clear();
        }
        if (TextUtils.isEmpty(mCurrentDir) || !new File(mCurrentDir).isDirectory()) {
            mCurrentDir = StorageUtil.getSdCardPath();
        }
        if (mWifiMode && !TextUtils.isEmpty(mWifiUrl)) {
            final String url = mWifiUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WifiSendManager.getInstance().connect(url);
                }
            }, "wifi-send-connect").start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = Util.dipToPixel2(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        ZYToolbar toolbar = new ZYToolbar(context);
        toolbar.setId(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        toolbar.setTitle(mWifiMode ? "选择要传到电脑的书" : "本地书籍");
        if (!TextUtils.isEmpty(mBookName)) {
            toolbar.setSubtitle(mBookName);
        }
        if (!mWifiMode) {
            // books sent from a computer's browser over Wi-Fi land on the shelf as well
            TextView wifi = new TextView(context);
            wifi.setText(R.string.bookshelf_wifi_transfer);
            wifi.setPadding(padding, 0, padding, 0);
            wifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), WifiSendActivity.class));
                }
            });
            toolbar.addView(wifi, new Toolbar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
        }
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        String[] titles = {"智能扫描", "手机目录"};
        for (int i = 0; i < 2; i++) {
            TextView tab = new TextView(context);
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(0, padding / 2, 0, padding / 2);
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            mTabViews[i] = tab;
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mPathView = new TextView(context);
        mPathView.setSingleLine(true);
        mPathView.setEllipsize(TextUtils.TruncateAt.START);
        mPathView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mPathView.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        mPathView.setPadding(padding, padding / 4, padding, padding / 4);
        mPathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUp();
            }
        });
        root.addView(mPathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mEmptyView = new TextView(context);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        root.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(mAdapter.getItem(position));
            }
        });
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(padding, padding / 2, padding, padding / 2);
        mSelectAllView = new TextView(context);
        mSelectAllView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mSelectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
        bottom.addView(mSelectAllView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mActionView = new TextView(context);
        mActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mActionView.setTextColor(Color.WHITE);
        mActionView.setBackgroundColor(Color.rgb(0xE8, 0x55, 0x4D));
        mActionView.setGravity(Gravity.CENTER);
        mActionView.setPadding(padding, padding / 2, padding, padding / 2);
        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        bottom.addView(mActionView);
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadShelfPaths();
        selectTab(mTab);
    }

    @Override
    public void onDestroyView() {
        ScanThread scan = mScanThread;
        if (scan != null) {
            scan.cancelled = true;
        }
        mScanThread = null;
        mMainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPress() {
        if (mTab == TAB_BROWSE && canGoUp()) {
            goUp();
            return true;
        }
        return super.onBackPress();
    }

    // ---- tabs and lists ----

    public void selectTab(int tab) {
        mTab = tab;
        for (int i = 0; i < mTabViews.length; i++) {
            mTabViews[i].setTextColor(i == tab ? Color.rgb(0xE8, 0x55, 0x4D) : Color.rgb(0x33, 0x33, 0x33));
        }
        if (tab == TAB_BROWSE) {
            mPathView.setVisibility(View.VISIBLE);
            showDirectory(mCurrentDir);
        } else {
            mPathView.setVisibility(View.GONE);
            if (mScanResult == null) {
                startScan();
            } else {
                mAdapter.setEntries(mScanResult);
                refreshState();
            }
        }
    }

    private void startScan() {
        mAdapter.setEntries(new ArrayList<Entry>());
        mEmptyView.setText("正在扫描书籍…");
        mEmptyView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        ScanThread old = mScanThread;
        if (old != null) {
            old.cancelled = true;
        }
        ScanThread scan = new ScanThread(StorageUtil.getSdCardPath());
        mScanThread = scan;
        scan.start();
    }

    private void onScanDone(ScanThread scan, ArrayList<Entry> found) {
        if (scan != mScanThread || scan.cancelled) {
            return;
        }
        mScanThread = null;
        mScanResult = found;
        if (mTab == TAB_SCAN && mListView != null) {
            mAdapter.setEntries(found);
            refreshState();
        }
    }

    private void showDirectory(String dir) {
        File folder = dir == null ? null : new File(dir);
        if (folder == null || !folder.isDirectory() || !folder.canRead()) {
            APP.showToast(R.string.file_no_can_read_dir);
            folder = new File(StorageUtil.getSdCardPath());
        }
        mCurrentDir = folder.getAbsolutePath();
        mPathView.setText(canGoUp() ? ".. /  " + mCurrentDir : mCurrentDir);
        ArrayList<Entry> dirs = new ArrayList<>();
        ArrayList<Entry> books = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isHidden()) {
                    continue;
                }
                if (f.isDirectory()) {
                    dirs.add(new Entry(f, true));
                } else if (isBookFile(f.getName())) {
                    books.add(new Entry(f, false));
                }
            }
        }
        Comparator<Entry> byName = new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        };
        Collections.sort(dirs, byName);
        Collections.sort(books, byName);
        dirs.addAll(books);
        mAdapter.setEntries(dirs);
        refreshState();
        if (!TextUtils.isEmpty(mLocatePath)) {
            for (int i = 0; i < dirs.size(); i++) {
                if (dirs.get(i).path.equals(mLocatePath)) {
                    mAdapter.highlight = mLocatePath;
                    mListView.setSelection(Math.max(0, i - 2));
                    break;
                }
            }
            mLocatePath = null;
        }
    }

    private boolean canGoUp() {
        if (mCurrentDir == null) {
            return false;
        }
        File parent = new File(mCurrentDir).getParentFile();
        return parent != null && parent.canRead() && !"/".equals(parent.getAbsolutePath());
    }

    private void goUp() {
        if (canGoUp()) {
            showDirectory(new File(mCurrentDir).getParent());
        }
    }

    private void onEntryClick(Entry entry) {
        if (entry == null) {
            return;
        }
        if (entry.directory) {
            showDirectory(entry.path);
            return;
        }
        if (!mWifiMode && mOnShelf.contains(entry.path)) {
            APP.showToast("已在书架");
            return;
        }
        if (!mSelected.remove(entry.path)) {
            mSelected.add(entry.path);
        }
        refreshState();
    }

    private ArrayList<Entry> selectableEntries() {
        ArrayList<Entry> list = new ArrayList<>();
        for (Entry e : mAdapter.entries) {
            if (!e.directory && (mWifiMode || !mOnShelf.contains(e.path))) {
                list.add(e);
            }
        }
        return list;
    }

    private void toggleSelectAll() {
        ArrayList<Entry> selectable = selectableEntries();
        boolean allSelected = !selectable.isEmpty();
        for (Entry e : selectable) {
            if (!mSelected.contains(e.path)) {
                allSelected = false;
                break;
            }
        }
        for (Entry e : selectable) {
            if (allSelected) {
                mSelected.remove(e.path);
            } else {
                mSelected.add(e.path);
            }
        }
        refreshState();
    }

    private void refreshState() {
        if (mListView == null) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        boolean empty = mAdapter.getCount() == 0;
        if (empty) {
            mEmptyView.setText(mTab == TAB_SCAN ? "没有找到书籍" : "此目录下没有书籍");
        }
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        ArrayList<Entry> selectable = selectableEntries();
        int selectedHere = 0;
        for (Entry e : selectable) {
            if (mSelected.contains(e.path)) {
                selectedHere++;
            }
        }
        mSelectAllView.setText(selectable.size() > 0 && selectedHere == selectable.size() ? "取消全选" : "全选");
        mSelectAllView.setEnabled(selectable.size() > 0);
        String action = mWifiMode ? "传到电脑" : "加入书架";
        mActionView.setText(mSelected.isEmpty() ? action : action + "(" + mSelected.size() + ")");
        mActionView.setEnabled(!mSelected.isEmpty());
    }

    // ---- actions ----

    private void onAction() {
        if (mSelected.isEmpty()) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>(mSelected);
        if (mWifiMode) {
            sendToComputer(paths);
        } else {
            addToShelf(paths);
        }
    }

    /** Adds the files as local books, as opening a file from outside the app does. */
    private void addToShelf(final ArrayList<String> paths) {
        showProgressDialog("正在导入…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int added = 0;
                DBAdapter db = DBAdapter.getInstance();
                for (String path : paths) {
                    try {
                        if (!new File(path).isFile() || db.queryBook(path) != null) {
                            continue;
                        }
                        BookItem item = new BookItem(path);
                        item.mType = FileItem.getBookType(FILE.getExt(path));
                        item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                        item.mID = db.insertBook(item);
                        if (item.mID > 0) {
                            added++;
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                final int count = added;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        mSelected.clear();
                        loadShelfPaths();
                        refreshState();
                        APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.file_tip_add2shelf), count)));
                    }
                });
            }
        }, "local-book-import").start();
    }

    private void sendToComputer(ArrayList<String> paths) {
        ArrayList<FileIndexItem> items = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            if (!file.isFile()) {
                continue;
            }
            FileIndexItem item = new FileIndexItem();
            item.mFilePath = path;
            item.mName = file.getName();
            item.mFileName = file.getName();
            item.mFileSize = file.length();
            item.mTotalSize = file.length();
            item.mCreateTime = file.lastModified();
            item.mBookType = FileItem.getBookType(FILE.getExt(path));
            item.mSelect = true;
            items.add(item);
        }
        if (items.isEmpty()) {
            return;
        }
        WifiSendManager.getInstance().submitItems(items, false);
        mSelected.clear();
        refreshState();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().startFragment(new WifiSendlistFragment());
        }
    }

    private void loadShelfPaths() {
        mOnShelf.clear();
        for (Entry e : mAdapter.entries) {
            if (!e.directory && DBAdapter.getInstance().queryBook(e.path) != null) {
                mOnShelf.add(e.path);
            }
        }
        if (mScanResult != null) {
            for (Entry e : mScanResult) {
                if (DBAdapter.getInstance().queryBook(e.path) != null) {
                    mOnShelf.add(e.path);
                }
            }
        }
    }

    static boolean isBookFile(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return false;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        return Arrays.asList(BaseFileFilter.scanTypes).contains(ext);
    }

    // ---- scan ----

    /** Walks the storage below root for book files, skipping hidden folders and the app's data. */
    private class ScanThread extends Thread {
        final String root;
        volatile boolean cancelled;

        ScanThread(String root) {
            super("local-book-scan");
            this.root = root;
        }

        @Override
        public void run() {
            final ArrayList<Entry> found = new ArrayList<>();
            if (!TextUtils.isEmpty(root)) {
                walk(new File(root), 0, found);
            }
            Collections.sort(found, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    return a.name.compareToIgnoreCase(b.name);
                }
            });
            final Set<String> onShelf = new HashSet<>();
            DBAdapter db = DBAdapter.getInstance();
            for (Entry e : found) {
                if (db.queryBook(e.path) != null) {
                    onShelf.add(e.path);
                }
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnShelf.addAll(onShelf);
                    onScanDone(ScanThread.this, found);
                }
            });
        }

        private void walk(File dir, int depth, ArrayList<Entry> found) {
            if (cancelled || depth > SCAN_MAX_DEPTH) {
                return;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (cancelled) {
                    return;
                }
                String name = f.getName();
                if (name.startsWith(".")) {
                    continue;
                }
                if (f.isDirectory()) {
                    if (depth == 0 && "Android".equals(name)) {
                        continue;
                    }
                    walk(f, depth + 1, found);
                } else if (isBookFile(name) && f.length() >= SCAN_MIN_SIZE) {
                    found.add(new Entry(f, false));
                }
            }
        }
    }

    // ---- list ----

    private static class Entry {
        final String path;
        final String name;
        final boolean directory;
        final long size;

        Entry(File file, boolean directory) {
            this.path = file.getAbsolutePath();
            this.name = file.getName();
            this.directory = directory;
            this.size = directory ? 0 : file.length();
        }
    }

    private class Entries extends BaseAdapter {
        ArrayList<Entry> entries = new ArrayList<>();
        String highlight;

        void setEntries(ArrayList<Entry> list) {
            entries = list == null ? new ArrayList<Entry>() : list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Entry getItem(int position) {
            return position >= 0 && position < entries.size() ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row;
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
            } else {
                int padding = Util.dipToPixel2(context, 16);
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView name = new TextView(context);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                name.setTextColor(Color.rgb(0x22, 0x22, 0x22));
                name.setSingleLine();
                name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                texts.addView(name);
                TextView info = new TextView(context);
                info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                info.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                texts.addView(info);
                row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                CheckBox box = new CheckBox(context);
                box.setClickable(false);
                box.setFocusable(false);
                row.addView(box);
            }
            Entry entry = entries.get(position);
            LinearLayout texts = (LinearLayout) row.getChildAt(0);
            TextView name = (TextView) texts.getChildAt(0);
            TextView info = (TextView) texts.getChildAt(1);
            CheckBox box = (CheckBox) row.getChildAt(1);
            name.setText(entry.directory ? entry.name + "/" : entry.name);
            row.setBackgroundColor(entry.path.equals(highlight) ? Color.rgb(0xFF, 0xF4, 0xE5) : Color.TRANSPARENT);
            if (entry.directory) {
                info.setVisibility(View.GONE);
                box.setVisibility(View.INVISIBLE);
            } else {
                info.setVisibility(View.VISIBLE);
                String ext = FILE.getExt(entry.path);
                String text = (ext == null ? "" : ext.toUpperCase(Locale.US) + "  ") + formatSize(entry.size);
                if (mTab == TAB_SCAN) {
                    String parentDir = new File(entry.path).getParent();
                    text = text + "  " + (parentDir == null ? "" : parentDir);
                }
                boolean onShelf = mOnShelf.contains(entry.path);
                if (onShelf && !mWifiMode) {
                    text = text + "  已导入";
                }
                info.setText(text);
                box.setVisibility(onShelf && !mWifiMode ? View.INVISIBLE : View.VISIBLE);
                box.setChecked(mSelected.contains(entry.path));
            }
            return row;
        }
    }

    static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        return String.format(Locale.US, "%.1fMB", kb / 1024.0);
    }
}
