package com.torbedor.iReader.local.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;

import app.file.LocalImageAdapter;
import app.util2.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import zalverel.filescan.FileScanTask;

/**
 * Picks a picture from the device as the reading background. The reader starts it for a result
 * (request 9) and re-applies its reading config when it returns. Browsing works as on the other
 * local pages (folders, path header, sort menu); applying a picture sets it as the user theme's
 * background image, and un-applying it turns the background image off again. The folder last
 * browsed is remembered for the next visit.
 */
public class ActivityLocalImage extends ActivityLocalBase {

    /** Image files the page lists, by extension. */
    public static final String[] IMAGE_EXTS = {"jpg", "jpeg", "png", "bmp", "webp", "gif"};

    private static final String KEY_LAST_PATH = "local_image_last_path";

    private TextView mEmptyView;
    /** True once a picture was applied or un-applied, so the reader must re-read its config. */
    private boolean mChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContent());
        if (TextUtils.isEmpty(currentPath) || !new File(currentPath).isDirectory()) {
            currentPath = SPHelper.getInstance().getString(KEY_LAST_PATH, null);
        }
        if (TextUtils.isEmpty(currentPath) || !new File(currentPath).isDirectory()) {
            currentPath = StorageUtil.getSdCardPath();
        }
        initViews();
        fileFilters = IMAGE_EXTS;
        fileAdapter = new LocalImageAdapter(this, getHandler(), new ArrayList<FileItem>(), MODE_LIST);
        listView.setAdapter(fileAdapter);
        listView.setSortType(SPHelper.getInstance().getInt("fileSortType", SORT_BY_TIME));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = fileAdapter.getItem(position);
                if (item instanceof FileItem) {
                    onRowClick((FileItem) item, position);
                }
            }
        });
        setDialogParam(1);
        loadDirectory(currentPath, fileFilters, false);
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        ZYToolbar toolbar = new ZYToolbar(this);
        toolbar.setId(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int padding = Util.dipToPixel2(this, 12);
        LinearLayout head = new LinearLayout(this);
        head.setId(R.id.file_local_head_fast);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(padding, padding / 2, padding, padding / 2);
        TextView back = new TextView(this);
        back.setId(R.id.local_back);
        back.setText("..");
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        back.setPadding(0, 0, padding, 0);
        head.addView(back);
        TextView path = new TextView(this);
        path.setId(R.id.local_path);
        path.setSingleLine(true);
        path.setEllipsize(TextUtils.TruncateAt.START);
        path.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        path.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        head.addView(path, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mEmptyView = new TextView(this);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        mEmptyView.setText("没有图片");
        mEmptyView.setVisibility(View.GONE);
        root.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        listView = new LocalListView(this);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private void onRowClick(FileItem item, int position) {
        if (item.isLabel()) {
            return;
        }
        if (item.isDirectory()) {
            pathPositions.put(currentPath, listView.getFirstVisiblePosition());
            loadDirectory(item.getFullPath(), fileFilters, false);
            return;
        }
        // A tap on a picture row does what its apply button does.
        item.mSelected = !item.mSelected;
        fileAdapter.clearSelectionExcept(item.getFullPath());
        fileAdapter.notifyDataSetChanged();
        applyBackground(item.mSelected ? item.getFullPath() : "");
    }

    /** path empty: the background picture is turned off. */
    private void applyBackground(String path) {
        ConfigChanger changer = new ConfigChanger();
        if (TextUtils.isEmpty(path)) {
            changer.useBgImg(false);
        } else if (new File(path).canRead()) {
            changer.bgImgTo(path);
            APP.showToast(R.string.btn_apply_ed);
        } else {
            APP.showToast(R.string.file_no_can_read_dir);
            return;
        }
        mChanged = true;
        setResult(Activity.RESULT_OK);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 808:
                // Sent by the apply button of a row: obj is the picture's path, or "" when the
                // row was un-applied. The plain adapter sends its mode (an Integer) instead.
                if (msg.obj instanceof String) {
                    applyBackground((String) msg.obj);
                    return true;
                }
                break;
            case FileScanTask.MSG_LIST_DONE:
                // The scan of the folder is over; obj may hold the whole list.
                if (msg.obj instanceof ArrayList) {
                    @SuppressWarnings("unchecked")
                    ArrayList<FileItem> items = (ArrayList<FileItem>) msg.obj;
                    updateFileList(items);
                }
                onFileListLoaded();
                return true;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void loadDirectory(String dir, String[] filter, boolean fromPicker) {
        super.loadDirectory(dir, filter, fromPicker);
        if (!fromPicker && dir != null && new File(dir).isDirectory()) {
            SPHelper.getInstance().setString(KEY_LAST_PATH, dir);
        }
    }

    @Override
    public void onFileListLoaded() {
        hideProgress();
        boolean empty = fileAdapter == null || fileAdapter.getCount() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        listView.setSortType(SPHelper.getInstance().getInt("fileSortType", SORT_BY_TIME));
    }

    @Override
    public void onListCountChanged(int count) {
        mEmptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        listView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void scrollToPosition(int position) {
        if (listView == null || fileAdapter == null) {
            return;
        }
        int count = fileAdapter.getCount();
        if (count == 0) {
            return;
        }
        listView.setSelection(Math.max(0, Math.min(position, count - 1)));
    }

    @Override
    public void finish() {
        if (mChanged) {
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }
}
