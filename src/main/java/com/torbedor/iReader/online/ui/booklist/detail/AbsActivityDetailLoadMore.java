/*
 * Runs a paged list screen where subclasses supply the layout, the adapter, the request for a page
 * and the parsing of each reply. onCreate sets the layout, builds the list with its footer and
 * adapter, and requests the first page. It then attaches the scroll listener, which asks for the
 * next page once the list rests at its bottom. Replies reach onDataResponse through httpListener;
 * subclasses then call appendItems and updateLoadedCount, which move back to the UI thread to add
 * rows, advance pageIndex and decide whether loading may go on. canLoadMore is the shared gate
 * that stops a second request from starting while one is pending.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import zalverel.http2.HttpEventListener;
import zalverel.booklist.BaseListAdapter;

import java.util.ArrayList;

/**
 * 此处应用模板方法模式,实现加载更多的公用逻辑
 *
 * @param <T> 指定每个item对应的数据类型
 */
public abstract class AbsActivityDetailLoadMore<T> extends ActivityBase {

    public BaseListAdapter<T> adapter;
    public PlayTrendsView playTrendsView;
    public View footerView, loadingView, placeholderView;
    public ListView listView;
    public TextView footerText;
    public ArrayList<T> items;   // 最近一次加载的数据
    /**
     * Advances only when appendItems runs, so a failed or unparsed reply leaves it unchanged and a
     * retry asks for the same page.
     */
    public int pageIndex = 1;  // 数据分页,当前开始请求的分页值
    public int totalCount;
    public int loadedCount = 0;
    /**
     * Cleared when a request starts, on error and at the end; set again only by updateLoadedCount
     * when items remain, or by a footer tap.
     */
    public boolean canLoadMore = true;
    public String bookListId;  // 由子类解析而来

    /**
     * 请求特定页码的数据,结果通过listener回调
     */
    public abstract void requestPage(int pageIndex, HttpEventListener listener);

    /**
     * 由子类设置对应的布局
     */
    public abstract void setContentLayout();

    /**
     * 添加加载更多的footer
     */
    private void initFooterView() {
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        loadingView = footerView.findViewById(R.id.load_more_progress);
        // The progress view's background must be an AnimationDrawable or this cast throws; the
        // animation is started once and runs whenever the view is shown.
        AnimationDrawable loadAd = (AnimationDrawable) loadingView.getBackground();
        loadAd.start();
        footerText = footerView.findViewById(R.id.load_more_text);
        // Stays disabled until the error handler enables it, so a tap on the footer only acts as a
        // retry.
        footerView.setEnabled(false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerView.setEnabled(false);
                // Must be set before loadNextPage, which requests nothing while the flag is false,
                // as the error handler left it.
                canLoadMore = true;
                loadingView.setVisibility(View.VISIBLE);
                footerText.setText(getResources().getString(R.string.dealing_tip));
                loadNextPage();
            }
        });
        listView.addFooterView(footerView);
    }

    /**
     * 加载更多数据
     */
    private void loadNextPage() {
        if (canLoadMore) {
            // Cleared before the request, so scroll events that arrive while it is pending do not
            // start a duplicate.
            canLoadMore = false;
            requestPage(pageIndex, httpListener);
        }
    }

    public abstract BaseListAdapter<T> createAdapter();   // 由子类创建不同的数据适配器

    // 处理请求成功返回的数据
    public abstract void onDataResponse(Object data);

    private void initListView() {

        listView = findViewById(R.id.booklist_lv);
        listView.setDrawingCacheEnabled(true);
        initFooterView();

        // Runs inside the base onCreate, so any subclass field the adapter reads must be set
        // before super.onCreate is called.
        adapter = createAdapter();
        listView.setAdapter(adapter);
        loadNextPage();

    }

    public void setupScrollListener() {

        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {

            public int lastVisibleItem;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Subtracts one for the zero-based index and one for the footer row. With 15
                // adapter rows and the footer as the last visible row, first 10 and visible 6 give
                // 14, which equals getCount() - 1.
                lastVisibleItem = firstVisibleItem + visibleItemCount - 1 - 1;

            }

            // Loads only when scrolling has stopped and the last visible adapter row is the final
            // one; the footer-count check needs the footer attached by initFooterView.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LOG.I("LOG", "onScrollStateChanged:" + scrollState);
                // 停止滑动且已到列表底部时加载下一页
                if (scrollState == SCROLL_STATE_IDLE && lastVisibleItem == adapter.getCount() - 1 && listView.getFooterViewsCount() > 0) {
                    loadNextPage();
                }
            }

        });

        listView.setOnItemClickListener(null);

    }

    public HttpEventListener httpListener = new HttpEventListener() {
        @Override
        public void onHttpEvent(int httpEvent, Object data) {
            // 0为请求失败,5为请求成功
            switch (httpEvent) {
                case PluginRely.HTTP_EVENT_ON_ERROR:
                    // The view changes are posted with runOnUiThread, so the error can be reported
                    // from any thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // canLoadMore stays false, so scrolling cannot retry and only a tap on
                            // the now-enabled footer can.
                            footerView.setEnabled(true);
                            canLoadMore = false;
                            loadingView.setVisibility(View.GONE);
                            footerText.setText(getResources().getString(R.string.cloud_note_error));
                        }
                    });
                    break;

                case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                    // Called on the callback's own thread with no posting, so subclasses reach the
                    // views through appendItems and updateLoadedCount.
                    onDataResponse(data);
                    break;
            }
        }
    };

    /**
     * 由子类在解析到数据后调用
     */
    public void appendItems(final ArrayList<T> newItems) {

        // The adapter change and pageIndex++ happen only when the handler runs this post, not when
        // appendItems returns.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                items = newItems;
                adapter.addItems(items);
                adapter.notifyDataSetChanged();
                pageIndex++;
            }

        });

    }

    @SuppressLint("SetTextI18n")
    public void showEndOfList() {
        // Touches views directly, so it must run on the UI thread, as it does when called from
        // updateLoadedCount.
        canLoadMore = false;
        loadingView.setVisibility(View.GONE);
        footerText.setText("END");
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * 累计已加载数量,达到总数时显示结束
     */
    public void updateLoadedCount(final int count) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // With totalCount 20, 12 already loaded and count 8, the sum is 20, which is not
                // below 20, so the end is shown. A count of 0 with fewer loaded just reopens the
                // gate.
                loadedCount += count;
                if (loadedCount < totalCount) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                    showEndOfList();
                }

            }
        });


    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The adapter is told of the new configuration only when the app flag is set and
        // createAdapter has already run.
        if (APP.isInMultiWindowMode && adapter != null) {
            adapter.onMultiWindowChanged(newConfig);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, since initListView finds the list in this layout and
        // setupScrollListener needs the list it stores.
        setContentLayout();   // 布局由子类指定
        initListView();
        setupScrollListener();  // 设置listview的监听器
    }

}
