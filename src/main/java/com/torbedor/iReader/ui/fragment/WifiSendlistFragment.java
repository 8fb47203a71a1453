package com.torbedor.iReader.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import zalverel.wifi.WifiSendManager;

/**
 * The list of books being sent to the computer over Wi-Fi, with the state of each: waiting,
 * sending with its progress, failed (a tap sends it again) or sent. A waiting or sending book can
 * be taken off the list. The list follows the manager's broadcasts.
 */
public class WifiSendlistFragment extends BaseFragment {

    /** Upload states of FileIndexItem.mUploadStatus. */
    private static final int STATUS_UPLOADING = 1;
    private static final int STATUS_WAITING = 3;
    private static final int STATUS_FAILED = 4;
    private static final int STATUS_DONE = 5;

    public ListView mListView;
    public TextView mEmptyView;
    public SendListAdapter mAdapter;
    /** Progress in percent of the items being sent, by file path. */
    public final HashMap<String, Integer> mProgress = new HashMap<>();

    public final ActionObservable.ActionReceiver mReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_WIFI_SENDING_PROGRESS".equals(intent.getAction())) {
                Serializable item = intent.getSerializableExtra("item");
                if (item instanceof FileIndexItem) {
                    mProgress.put(((FileIndexItem) item).mFilePath, intent.getIntExtra("progress", 0));
                }
            }
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        ZYToolbar toolbar = new ZYToolbar(context);
        toolbar.setId(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        toolbar.setTitle("传输列表");
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mEmptyView = new TextView(context);
        mEmptyView.setText("没有正在传输的书籍");
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        root.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mListView = new ListView(context);
        mAdapter = new SendListAdapter();
        mListView.setAdapter(mAdapter);
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
        filter.addAction("ACTION_WIFI_SENDING_STATUS");
        filter.addAction("ACTION_WIFI_SENDING_PROGRESS");
        filter.addAction("ACTION_WIFI_SENDING");
        ActionManager.registerBroadcastReceiver(mReceiver, filter);
        refresh();
    }

    @Override
    public void onDestroyView() {
        ActionManager.unregisterBroadcastReceiver(mReceiver);
        super.onDestroyView();
    }

    private ArrayList<FileIndexItem> items() {
        return new ArrayList<>(WifiSendManager.getInstance().sendList);
    }

    public void refresh() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        boolean empty = mAdapter.getCount() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private String statusText(FileIndexItem item) {
        switch (item.mUploadStatus) {
            case STATUS_UPLOADING:
                Integer progress = mProgress.get(item.mFilePath);
                return "正在传输 " + (progress == null ? 0 : progress) + "%";
            case STATUS_WAITING:
                return "等待传输";
            case STATUS_FAILED:
                return "传输失败，点击重试";
            case STATUS_DONE:
                return "传输完成";
            default:
                return "";
        }
    }

    public class SendListAdapter extends BaseAdapter {

        private ArrayList<FileIndexItem> mItems = new ArrayList<>();

        @Override
        public void notifyDataSetChanged() {
            mItems = items();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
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
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int padding = Util.dipToPixel2(context, 16);
                row.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView name = new TextView(context);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                name.setTextColor(Color.rgb(0x22, 0x22, 0x22));
                name.setSingleLine();
                texts.addView(name);
                TextView status = new TextView(context);
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                status.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                texts.addView(status);
                row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView action = new TextView(context);
                action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                action.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
                action.setPadding(padding, 0, 0, 0);
                row.addView(action);
            }
            final FileIndexItem item = mItems.get(position);
            LinearLayout texts = (LinearLayout) row.getChildAt(0);
            ((TextView) texts.getChildAt(0)).setText(item.mName);
            ((TextView) texts.getChildAt(1)).setText(statusText(item));
            TextView action = (TextView) row.getChildAt(1);
            boolean cancellable = item.mUploadStatus == STATUS_WAITING || item.mUploadStatus == STATUS_UPLOADING;
            action.setText(cancellable ? "取消" : "");
            action.setOnClickListener(cancellable ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WifiSendManager.getInstance().removeItem(item);
                }
            } : null);
            row.setOnClickListener(item.mUploadStatus == STATUS_FAILED ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<FileIndexItem> retry = new ArrayList<>();
                    item.mSelect = true;
                    retry.add(item);
                    WifiSendManager.getInstance().submitItems(retry, false);
                }
            } : null);
            return row;
        }
    }
}
