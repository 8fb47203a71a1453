package com.torbedor.iReader.online.ui.booklist;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.booklist2.BookListApi;
import app.booklist.BooklistInfo;
import app.booklist2.PagedResult;
import zalverel.cloudnav.BookListNavigator;
import zalverel.http2.AbstractHttpClient;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;

/**
 * The user's book lists: the own ones, then the favourites. A tap opens the list.
 */
public class ActivityMyBookList extends ActivityBase {

    /**
     * Set when a list was added to or removed from the favourites elsewhere; the page loads again
     * when shown.
     */
    public static boolean needRefresh = false;

    private static final int TYPE_FAVORITE = 1;
    private static final int TYPE_OWN = 2;
    private static final int PAGE_SIZE = 50;

    private final List<BooklistInfo> mOwnLists = new ArrayList<>();
    private final List<BooklistInfo> mFavoriteLists = new ArrayList<>();
    private final List<BooklistInfo> mItems = new ArrayList<>();
    private ListAdapter mAdapter;
    private TextView mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        mEmptyView = new TextView(this);
        mEmptyView.setGravity(android.view.Gravity.CENTER);
        mEmptyView.setText("暂无书单");
        mEmptyView.setVisibility(View.GONE);
        root.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(this, 80)));
        ListView listView = new ListView(this);
        mAdapter = new ListAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookListNavigator.openBookList(ActivityMyBookList.this, mItems.get(position).remark);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            load();
        }
    }

    private void load() {
        load(TYPE_OWN, mOwnLists);
        load(TYPE_FAVORITE, mFavoriteLists);
    }

    private void load(int type, final List<BooklistInfo> target) {
        final String userName = Account.getInstance().getUserName();
        AbstractHttpClient client = new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int what, Object msg) {
                if (what != PluginRely.HTTP_EVENT_ON_FINISH_STRING || !(msg instanceof String)) {
                    return;
                }
                final PagedResult<BooklistInfo[]> page = new BookListApi().parseUserBookListsResponse((String) msg, userName);
                if (page == null || page.code != 0) {
                    return;
                }
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        target.clear();
                        if (page.data != null) {
                            Collections.addAll(target, page.data);
                        }
                        showLists();
                    }
                });
            }
        });
        client.postAsync(BookListApi.getUserBookListUrl(type), BookListApi.buildPagedUserParams(1, PAGE_SIZE));
    }

    private void showLists() {
        mItems.clear();
        mItems.addAll(mOwnLists);
        mItems.addAll(mFavoriteLists);
        mEmptyView.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private class ListAdapter extends BaseAdapter {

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
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            int padding = Util.dipToPixel(parent.getContext(), 16);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setTextColor(Color.parseColor("#ff222222"));
            BooklistInfo info = mItems.get(position);
            view.setText(info.detailUrl + "（" + info.status + "本）");
            return view;
        }
    }
}
