/*
 * Shared base for the book-list detail and edit-detail screens: it pages the list's books from
 * BookListApi, shares the list, and opens the add-book screen. onCreate calls initAll, which first
 * lets the subclass build its layout, then finds the common views, binds retry, and either shows
 * the no-network view or calls the subclass's loadData. While scrolling, loadMoreListener fetches
 * later pages, parses them with BookListJsonParser and appends them to bookAdapter. The fields
 * page, hasMore, isLoading, loadedCount and totalCount hold the paging state; once paging ends,
 * showReplenish adds the recommended-books footer.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.ListLayoutView;

import zalverel.http2.HttpEventListener;
import zalverel.booklist.BookListApi;
import zalverel.booklist.BookListDetailAdapter;
import zalverel.booklist.BookListJsonParser;
import zalverel.booklist.BookListUtils;
import zalverel.booklist.ReplenishBookAdapter;
import zalverel.share.ShareStatusBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书单详情和编辑详情的公共部分:
 * 详情分页
 * 分享
 * 添加书籍
 */
public abstract class AbsActivityDetail extends ActivityBase {

    /**
     * 普通详情页中下面推荐/补充部分的标题
     */
    public TextView replenishTitleTv;

    /**
     * 热门
     */
    public TextView hotTv;

    public TextView hintTv;

    public TextView nameTv;

    public TextView authorTv;

    public TextView likeTv;

    /**
     * 评论数
     */
    public TextView commentCountTv;

    public TextView descriptionTv;

    public TextView countTv;

    /**
     * 没网的view
     */
    public View noNetView;

    /**
     * 常规列表
     */
    public BookListDetailAdapter bookAdapter;

    // 推荐列表
    public ReplenishBookAdapter replenishAdapter;

    public View emptyView;

    // 书单详情部分
    public ViewLoadMore listView;

    // 推荐列表
    public View replenishView;

    // 推荐书籍列表
    public ListLayoutView replenishListView;

    public TextView moreTv;

    // 分隔线
    public View dividerView;

    public TextView replenishCountTv;

    public TextView replenishMoreTv;

    /**
     * 推荐书籍'加载更多'
     */
    public RelativeLayout loadMoreView;

    // 书单推荐/补充标题区域
    public LinearLayout replenishTitleLl;

    // 空提示
    public ViewCenterDrawableTV replenishEmptyTv;

    public ViewCenterDrawableTV placeholderTv;

    // 总数
    public int totalCount;

    public int state;

    public TextView subtitleTv;

    // 数据层
    public BookListApi dataSource;

    public static final String CAN_SHARE = "canShare";

    /**
     * Checked with >=, so a list that already holds 300 books cannot get more; the test reads the
     * count from mBeanUpdate.getTotalBookCount().
     */
    public static final int MAX_BOOK_COUNT =300;

    /**
     * Non-static inner classes that only group the JSON key names used by the detail responses;
     * they hold nothing but string constants.
     */
    public class BookListDetailKeys {
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String USER_LEVEL = "user_level";
        public static final String USER_NICK = "user_nick";
        public static final String USER_NAME = "user_name";
        public static final String STATUS = "status";
        public static final String CREATE_TIME = "create_time";
        public static final String LIKE = "like";
        public static final String LIKABLE = "likable";
        public static final String COMMENT_NUM = "comment_num";
        public static final String EMPTY_KEY_1 = "";
        public static final String UPDATE_TIME = "update_time";
        public static final String EMPTY_KEY_2 = "";
        public static final String ADDITION_BOOKS = "addition_books";
        public static final String AVATAR = "avatar";
        public static final String FAVORITE_ABLE = "favorite_able";
        public static final String BOOKS = "books";
        public static final String TAGS = "tags";
        public static final String CAN_ADD = "can_add";
        public static final String TYPE = "type";
        public static final String COUNT = "count";
        public static final String IS_PUBLIC = "is_public";
        public static final String TOTAL = "total";
        public static final String TOTAL_COUNT = "total";
    }

    public class BookListUserKeys {
        public static final String BOOK_ID = "book_id";
        public static final String NICK_NAME = "nick_name";
        public static final String NAME = "name";
        public static final String LIKE_NUM = "like_num";
        public static final String EMPTY_KEY = "";
        public static final String AUTHOR = "author";
    }

    public class BookInfoKeys {
        public static final String DESCRIPTION = "description";
        public static final String EMPTY_KEY_1 = "";
        public static final String COPYRIGHT = "copyright";
        public static final String NAME = "name";
        public static final String EMPTY_KEY_2 = "";
        public static final String AUTHOR = "author";
        public static final String IS_REMOVED = "is_removed";
        public static final String BOOK_TYPE = "book_type";
        public static final String COVER = "cover";
        public static final String EMPTY_KEY_3 = "";
        public static final String LIKABLE = "likable";
        public static final String LIKE = "like";
        public static final String READABLE = "readable";
        public static final String CAN_ADD_BOOKSHELF = "can_add_bookshelf";
    }

    //第一页标记
    public static final int FIRST_PAGE = 1;

    public static final int STATE_ERROR = 2;

    //当前加载页码
    public int page = 1;

    //是否仍然有更多数据
    public boolean hasMore = true;

    //加载中标记,避免重复加载
    public boolean isLoading;

    /**
     * 详情数据
     */
    public BeanDetail beanDetail;

    /**
     * 书单id
     */
    public String bookListId;

    /**
     * 子类获取请求参数
     */
    public abstract String getRequestParam();


    //清除加载中标记
    public static void onLoadFailed(AbsActivityDetail activity) {
        activity.clearLoadingFlag();
    }


    private void clearLoadingFlag() {
        // Posted through runOnUiThread so the flag is written on the UI thread, as in the success
        // branches of the load-more callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
            }
        });
    }


    /**
     * Running total of books added by load-more pages; compared with totalCount and reset to 0 by
     * resetState.
     */
    public int loadedCount = 0;

    //点击事件
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every view that gets this listener (retry view, load-more row) is routed to the
            // subclass's onViewClick, which must tell them apart by the view.
            onViewClick(v);
        }
    };

    /**
     * 子类处理点击事件
     * @param v
     */
    public abstract void onViewClick(View v);

    /**
     * 子类初始化布局
     */
    public abstract void initLayout();

    /**
     * 子类加载数据
     */
    public abstract void loadData();

    /**
     * 显示无网络视图
     */
    public void showNoNetView() {
    }

    public void appendBooks(ArrayList books) {
        // Runs on the activity handler so the adapter changes happen there; page advances only
        // when bookAdapter exists, so without an adapter the same page would be asked for again.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bookAdapter != null) {
                    bookAdapter.addItems(books);
                    bookAdapter.notifyDataSetChanged();
                    page++;
                }
            }
        });
    }


    /**
     * 绑定重试事件
     */
    public void bindRetryListener() {
        // Needs noNetView, which initReplenishViews sets, so this must run after it (initAll keeps
        // that order).
        noNetView.setOnClickListener(clickListener);
    }
    //加载更多监听
    public ViewLoadMore.LoadMoreListener loadMoreListener = new ViewLoadMore.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Both guards return before isLoading is set, so a repeat scroll event during a
            // request or after the last page sends nothing.
            if (!hasMore) return;
            if (isLoading) return;
            isLoading = true;
            dataSource.getBookListDetailPage(bookListId, page, getRequestParam(), new HttpEventListener() {
                        @Override
                        public void onHttpEvent(int eventType, Object obj) {
                            switch (eventType) {
                                case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                                    if (obj == null) {
                                        onLoadFailed(AbsActivityDetail.this);
                                    } else {
                                        String result = (String) obj;
                                        try {
                                            JSONObject resultJs = new JSONObject(result);
                                            JSONArray detail = new JSONArray();
                                            String msg = resultJs.getString("msg");
                                            // A msg that isn't blank counts as a failed page: the
                                            // flag is cleared and nothing is appended.
                                            if (!"".equalsIgnoreCase(msg)) {
                                                onLoadFailed(AbsActivityDetail.this);
                                                return;
                                            }
                                            detail = resultJs.getJSONArray("body");
                                            if (detail != null) {
                                                // An empty body means no more pages: paging stops,
                                                // the recommendation footer is shown, and the flag
                                                // is cleared, all in one UI-thread step.
                                                if (detail.length() == 0) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hasMore = false;
                                                            showReplenish();
                                                            isLoading = false;
                                                        }
                                                    });
                                                } else {
                                                    // A non-empty body that parses to no books is
                                                    // treated as a failure, not as the end, so hasMore
                                                    // stays true and the same page can be retried.
                                                    final ArrayList books = BookListJsonParser.parseBookDetails(detail);
                                                    if (books != null && books.size() > 0) {
                                                        appendBooks(books);
                                                        // Counted after appendBooks has been queued;
                                                        // updateLoadedCount may end paging and call
                                                        // showReplenish.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                updateLoadedCount(books.size());
                                                                isLoading = false;
                                                            }
                                                        });
                                                    } else {
                                                        onLoadFailed(AbsActivityDetail.this);
                                                    }
                                                }
                                            } else {
                                                onLoadFailed(AbsActivityDetail.this);
                                            }
                                        } catch (Exception ex) {
                                            // Any JSON or cast exception from the body lands here
                                            // and only clears the flag.
                                            onLoadFailed(AbsActivityDetail.this);
                                        }
                                    }
                                    break;
                                case PluginRely.HTTP_EVENT_ON_ERROR:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A network error shows the list's no-network state;
                                            // hasMore is untouched, so a later scroll tries the
                                            // same page again.
                                            listView.setNoNet();
                                            isLoading = false;
                                        }
                                    });
                                    break;
                            }
                        }
                    }
            );
        }
    };

    /**
     * 统计已加载的数据数量
     *
     * @param count 本次加载的数量
     */
    public void updateLoadedCount(int count) {
        // Once paging has ended, later counts are ignored, so showReplenish is reached at most
        // once through this method.
        if (!hasMore) {
            return;
        }
        // Example: totalCount 50, batches of 20 give 20, 40 (more remains), then 60 >= 50, which
        // ends paging and shows the footer. With totalCount left at 0, the first batch ends
        // paging.
        this.loadedCount += count;
        if (this.loadedCount < this.totalCount) {
            hasMore = true;
        } else {
            hasMore = false;
            //全部加载完成后补充
            showReplenish();
        }
    }

    /**
     * 分享
     */
    public void share() {
        // The share event is logged before any check, so it is recorded even when sharing is
        // refused below.
        ArrayMap<String, String> arg = new ArrayMap<>();
        arg.put("", bookListId);
        arg.put("pos", "bklist");
        BEvent.event("share", arg);

        // Returns without sharing when BookListUtils.checkNetAndTip reports true.
        if (BookListUtils.checkNetAndTip()) return;

        // A list whose status is "check" cannot be shared yet; a prompt is shown instead.
        if (beanDetail != null && "check".equalsIgnoreCase(beanDetail.mStatus)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
            return;
        }

        // Only lists whose mIsPublic is "public" can be shared.
        if (beanDetail != null && !"public".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
            return;
        }


        // Sharing needs at least one book, because the first book's cover becomes the share image.
        if ((beanDetail != null && beanDetail.mDetailBookList != null && beanDetail.mDetailBookList.size() > 0)) {
            BeanDetailBook bookBean = (BeanDetailBook) beanDetail.mDetailBookList.get(0);
            if (bookBean != null) {
                String link = URL.URL_BOOKLIST_SHARE + beanDetail.mBeanUpdate.mId + "" + beanDetail.mBeanUpdate.mId + "&act=share";
                JSONObject json = BookListUtils.buildBookShopJson(APP.getString(R.string.my_booklist_my) + "" + beanDetail.mBeanUpdate.mName, beanDetail.mBeanUpdate.mDescription, URL.appendURLParam(link), bookBean.mBookCoverUrl);
                Share.getInstance().shareWeb(this, json, new ShareStatusBase());
            } else {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        } else {
            // No detail loaded shows the network-error tip; a loaded detail with no books shows
            // the cannot-share tip.
            if (beanDetail == null) {
                APP.showToast(R.string.tip_net_error);
            } else if (beanDetail != null && (beanDetail.mDetailBookList == null || beanDetail.mDetailBookList.size() == 0)) {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        }
    }

    /**
     * 初始化所有view和数据
     */
    public final void initAll() {
        // Order matters: the subclass layout comes first, then initReplenishViews assigns listView
        // and noNetView, which bindRetryListener and checkNetwork then use; initLayout therefore
        // cannot rely on listView or noNetView being set.
        initLayout();
        initReplenishViews();
        bindRetryListener();
        checkNetwork();
    }


    public RelativeLayout addLoadMoreView(ViewGroup parent, int count) {
        // Builds one 45dp-high, full-width row whose text comes from the load-more string and
        // count, appends it to parent, and sends its clicks to onViewClick.
        RelativeLayout loadMoreView = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.booklist_detail_item_load_more, null);
        TextView tv = (TextView) loadMoreView.findViewById(R.id.click_load_more_tv);
        String str = IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_load_more), count);
        tv.setText(str);
        parent.addView(loadMoreView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel2(APP.getAppContext(), 45)));
        loadMoreView.setOnClickListener(clickListener);
        return loadMoreView;
    }
    /**
     * Returns paging to page 1 with no loaded books, then runs the whole initAll sequence again,
     * so views are looked up again and data is reloaded or the no-network view is shown.
     */
    public void resetState() {
        this.page = FIRST_PAGE;
        this.hasMore = true;
        this.loadedCount = 0;
        this.totalCount = 0;
        this.isLoading = false;
        initAll();
    }

    public void startAddBook(int from, int requestCode) {
        // Each guard shows its own tip or returns: network check, detail not yet loaded, then the
        // 300-book limit.
        if (BookListUtils.checkNetAndTip()) return;
        if (beanDetail == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        if (isBookLimitReached()){
            return;
        }

        Intent intent = new Intent(AbsActivityDetail.this, ActivityBookListAddBook.class);
        int id = 0;
        try {
            // A bookListId that is not an integer is logged and sent as 0.
            id = Integer.parseInt(bookListId);
        } catch (Exception ex) {
            LOG.e(ex);
        }
        intent.putExtra("BOOK_LIST_ID", id);
        intent.putExtra("FROM_SOURCE", from);
        intent.putExtra("BOOK_LIST_NAME", beanDetail.mBeanUpdate.mName);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", beanDetail.mBeanUpdate.getTotalBookCount());
        // The request code is the caller's, so the subclass that started the screen handles the
        // result.
        startActivityForResult(intent, requestCode);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /*
     * 书单书籍是否已达上限
     * true 已达上限
     * false 没达上限
     */
    public boolean isBookLimitReached(){
        // Reads beanDetail without a null check, so callers must have a loaded detail first, as
        // startAddBook ensures; with no detail book list it reports false without checking the
        // count.
        if (beanDetail.mDetailBookList==null)
            return false;
        if (beanDetail.mBeanUpdate.getTotalBookCount()>=MAX_BOOK_COUNT) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Slides right on close, the reverse of the push-left animation used when opening the
        // add-book screen.
        Util.overridePendingTransition(AbsActivityDetail.this, R.anim.push_right_in, R.anim.push_right_out);
    }
    /**
     * 网络检测
     */
    public void checkNetwork() {
        int netType = DeviceInfor.getNetType(APP.getAppContext());
        // A net type of -1 shows the no-network view and the subclass hook instead of calling
        // loadData.
        if (netType == -1) {
            noNetView.setVisibility(View.VISIBLE);
            showNoNetView();
        } else {
            loadData();
        }
    }

    public void initReplenishViews() {
        listView = (ViewLoadMore) findViewById(R.id.listView_lv);
        // The recommendation part is inflated separately and only added to listView as a footer
        // later, in showReplenish.
        replenishView = View.inflate(getApplicationContext(), R.layout.booklist_detail_replenish_part, null);
        replenishMoreTv = (TextView) replenishView.findViewById(R.id.common_right_content_tv);
        replenishTitleLl = (LinearLayout) replenishView.findViewById(R.id.replenish_title_ll);
        replenishListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
        replenishTitleTv = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
        hotTv = (TextView) replenishView.findViewById(R.id.hot_tv);
        dividerView = replenishView.findViewById(R.id.divide_line);
        replenishEmptyTv = (ViewCenterDrawableTV) replenishView.findViewById(R.id.replenish_default_tv);
        replenishTitleTv.setText(APP.getString(R.string.booklist_detail_repenish));
        noNetView = findViewById(R.id.booklist_channel_no_net);
        // The edit screen drops the title padding and shows the divider; the plain detail screen
        // keeps the layout's defaults.
        if (this instanceof ActivityDetailEdit) {
            replenishTitleLl.setPadding(0, 0, 0, 0);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    public void showReplenish() {
        if (beanDetail == null) return;
        if (beanDetail.mReplenishBookList != null && beanDetail.mReplenishBookList.size() > 0) {
            // The adapter gets the list id, name and mCanAdd, so recommended books can be added to
            // this list from the footer.
            replenishAdapter = new ReplenishBookAdapter(AbsActivityDetail.this, beanDetail.mReplenishBookList, bookListId, beanDetail.mBeanUpdate.mName, beanDetail.mBeanUpdate.mCanAdd);
            replenishListView.setAdapter(replenishAdapter);
            replenishAdapter.notifyDataSetChanged();
            int total = beanDetail.mBeanUpdate.mTotalRepNum;
            // More recommendations than the three in view adds a load-more row: a total of 5 adds
            // one, a total of 3 does not.
            if (total > 3) {
                loadMoreView = addLoadMoreView(replenishListView, total);
            }
            // Any footer added earlier is removed before the recommendation part is added, so the
            // list shows one footer.
            listView.removeAddedFooter();
            replenishEmptyTv.setVisibility(View.GONE);
            listView.addFooterView(replenishView);
            listView.setHasAddBooksFootView(true);
        } else {
            // With no recommendations, only the edit screen shows the part, with its empty hint
            // visible; the plain detail screen adds no footer.
            if (this instanceof ActivityDetailEdit) {
                listView.removeAddedFooter();
                replenishEmptyTv.setVisibility(View.VISIBLE);
                listView.addFooterView(replenishView);
            }
        }

    }

    @SuppressLint("")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4355 && data != null && beanDetail != null) {
            // Defaults to the current count, so a result without the extra leaves mCommentNum
            // unchanged.
            int newCount = data.getIntExtra("commentCount", beanDetail.mCommentNum);
            beanDetail.mCommentNum = newCount;
            // The count is stored for both screens, but only the edit screen refreshes
            // commentCountTv here.
            if (this instanceof ActivityDetailEdit && commentCountTv != null) {
                commentCountTv.setText(beanDetail.mCommentNum + "");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs right after super.onCreate; the subclass's initLayout must set the content
        // view that holds listView and the no-network view.
        initAll();
    }
}
