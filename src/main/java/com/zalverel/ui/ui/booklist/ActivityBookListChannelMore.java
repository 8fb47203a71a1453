/*
 * Shows a paged list of book lists, either for one channel class (intent extra booklist_type 1) or
 * for one tag (any other value), loaded by signed POST requests. requestBookLists sends the page
 * starting at page, parseBookLists turns the JSON into BookListItem objects, skips ids already
 * seen, appends them to bookLists and then hands a copy to BookListAdapter on the handler. The
 * loading flag and the footer view share the paging state: scrolling to the end calls loadMore,
 * which only sends a request while loading is true, and a failed load lets the footer be tapped to
 * retry. Likes and favourite counts changed on the detail screen are written back through
 * onActivityResult.
 */
package com.zalverel.ui.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;
import java.util.HashSet;

import model.BookListItem;

import navigation.BookListNavigator;

import params.UrlParamSigner;

import bitmap.BitmapUtil;

import http.HttpRequest;
import http.HttpRequestImpl;
import http.HttpEventListener;

import theme.ThemeApplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书单频道二级页面
 */
public class ActivityBookListChannelMore extends ActivityBase {

    /**
     * Shown instead of the list when the first page is requested without a network; tapping it
     * checks the network again and retries.
     */
    public View noNetView;
    /**
     * Adapter position of the last tapped row, set in the row click listener; onActivityResult
     * uses it to find which item to update.
     */
    public int clickedPosition;

    public ListView listView;
    public BookListAdapter adapter;

    // 请求的起始位置
    public int page = 1;
    /**
     * Sent as the size parameter and also added to page after each parsed response, so page steps
     * 1, 11, 21 and acts as the start offset of the next request.
     */
    public int pageSize = 10;
    public View footerView;
    // 底部FooterView的progressBar显示效果
    public View footerProgress;
    // 底部FooterView的TextView提示信息
    public TextView footerText;
    /**
     * True only while another page may be fetched and no request is pending; loadMore clears it
     * before requesting, so repeated scroll callbacks send one request.
     */
    public boolean loading = false;
    /**
     * Filled only from channel responses (type 1) and used as the toolbar title when not empty.
     */
    public String className = "";

    /* 数据 */
    public ArrayList<BookListItem> bookLists = new ArrayList<BookListItem>();

    /**
     * Total count reported by the server, compared with page to decide whether another page
     * exists.
     */
    public int total;

    /**
     * Ids of items already added to bookLists; overlapping pages cannot add the same book list
     * twice.
     */
    public HashSet<String> bookIds = new HashSet<String>();
    public PlayTrendsView playTrendsView;

    /**
     * Adds a PlayTrendsView sized from dimension resources to the right side of the toolbar,
     * tinted with the theme title color, then passes it to ThemeApplier.
     */
    @Override
    public void assembleToolbar() {
        playTrendsView = new PlayTrendsView(this);
        int length = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long);
        int itemPadding = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad);
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf);
        playTrendsView.setViewCustom(length, itemPadding, itemWidth);
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addRightView(playTrendsView);
        ThemeApplier.apply(playTrendsView);
    }

    /**
     * Caches the row's views so recycled rows skip findViewById, and keeps the item and icon cache
     * key currently bound to the row.
     */
    public static class BookListItemHolder {

        /**
         * Cache key of the cover this row should show; async image callbacks compare against it
         * before drawing.
         */
        public String iconKey;

        public BookListItem bookList;

        public ImageView bgImage;

        public BookListChannelIconView icon;

        public View titleLayout;

        public TextView titleMore;

        public TextView titleName;

        public BookListItemTextView itemText;

    }

    /**
     * Shows a snapshot of the book lists; getItem and getItemId both return the position itself.
     */
    public class BookListAdapter extends BaseAdapter {
        public ArrayList<BookListItem> items = new ArrayList<BookListItem>();

        /**
         * ArrayList.clone is shallow, so the adapter gets its own list while sharing the
         * BookListItem objects; a null argument leaves the current data and skips the refresh.
         */
        public void setData(ArrayList<BookListItem> items) {
            if (items != null) {
                this.items = (ArrayList<BookListItem>) items.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates or recycles a row, binds the item's text, background and cover, and sets a
         * click listener that opens the book list detail.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookListItem item = items.get(position);
            View view;
            final BookListItemHolder holder;
            if (convertView == null) {
                holder = new BookListItemHolder();
                view = View.inflate(ActivityBookListChannelMore.this, R.layout.booklist_channel_item, null);
                holder.bgImage = (ImageView) view.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = view.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) view.findViewById(R.id.booklist_title_name);
                holder.titleMore = (TextView) view.findViewById(R.id.booklist_title_more);
                holder.icon = (BookListChannelIconView) view.findViewById(R.id.booklist_pic);
                holder.itemText = (BookListItemTextView) view.findViewById(R.id.booklist_item_textview);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (BookListItemHolder) convertView.getTag();
            }
            // Rebound on every call so the click listener reads the item now shown, not the one
            // the recycled view first held.
            holder.bookList = item;
            holder.titleLayout.setVisibility(View.GONE);
            // The background is chosen by position through ActivityBookListChannel, so it depends
            // on where the row sits, not on the item.
            holder.bgImage.setImageResource(ActivityBookListChannel.getIconBackground(position));
            // The key is derived from the cover URL and stored before the request, so a later
            // response can be matched to this row.
            holder.iconKey = FileDownloadConfig.getDownloadFullIconPathHashCode(item.cover);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.iconKey, ActivityBookListChannel.ITEM_WIDTH, ActivityBookListChannel.ITEM_HEIGHT);
            // A cached bitmap at the item size is drawn at once; otherwise the icon is reset and
            // the cover is fetched asynchronously.
            if (BitmapUtil.isInvalid(bitmap)) {
                holder.icon.reset();
                VolleyLoader.getInstance().get(item.cover, holder.iconKey, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley arg0) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean arg1) {
                        if (BitmapUtil.isInvalid(response.mBitmap))
                            return;
                        // The view may have been recycled for another item while loading; the
                        // bitmap is drawn only if the response key still equals the row's current
                        // key.
                        if (response.mCacheKey.equals(holder.iconKey)) {
                            holder.icon.setBitmapAnim(response.mBitmap);
                            holder.icon.postInvalidate();
                        }
                    }
                }, ActivityBookListChannel.ITEM_WIDTH, ActivityBookListChannel.ITEM_HEIGHT);
            } else {
                holder.icon.setBitmap(bitmap);
            }
            // Count is shown with the 本 suffix and the user level with an LV prefix, e.g. count 12
            // and level 3 become "12本" and "LV3".
            holder.itemText.setText(item.name, item.userNick, ("标签：" + item.tags), item.description, item.count + "本",
                    "LV" + item.userLevel, String.valueOf(item.favNum), String.valueOf(item.like));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Stored before opening the detail screen so the result can be applied to
                        // this item.
                        clickedPosition = position;
                        BookListNavigator.openBookListDetail(ActivityBookListChannelMore.this, holder.bookList.id);
                    } catch (Exception e) {

                    }
                }
            });
            return view;
        }

    }

    /**
     * Both branches read the same item fields; only where total and book_lists sit differs.
     * Missing objects or arrays make optJSONObject or optJSONArray return null, the dereference
     * throws, and the catch reports a load failure.
     */
    private void parseBookLists(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // Type 1 responses carry class_name and a nested booklist_info holding total and
            // book_lists.
            if (getIntent().getIntExtra("booklist_type", 0) == 1) {
                //书单频道更多 更多书单
                JSONObject body = jsonObj.optJSONObject("body");
                className = body.optString("class_name");
                JSONObject booklist_info = body.optJSONObject("booklist_info");
                total = booklist_info.optInt("total");
                JSONArray book_lists = booklist_info.optJSONArray("book_lists");
                for (int i = 0; i < book_lists.length(); i++) {
                    JSONObject book_list = book_lists.optJSONObject(i);
                    BookListItem item = new BookListItem();
                    item.description = book_list.optString("description");
                    item.commentNum = book_list.optInt("comment_num");
                    item.createTime = book_list.optString("create_time");
                    item.userNick = book_list.optString("user_nick");
                    item.id = book_list.optString("id");
                    item.name = book_list.optString("name");
                    item.count = book_list.optInt("count");
                    item.like = book_list.optInt("like");
                    item.cover = book_list.optString("cover");
                    item.userLevel = book_list.optInt("user_level");
                    item.type = book_list.optString("type");
                    item.favNum = book_list.optInt("fav_num");
                    JSONArray tags = book_list.optJSONArray("tags");
                    // Tags are appended with a 、 after each one and the last separator is then cut
                    // off, e.g. ["a","b"] gives "a、b、" then "a、b".
                    for (int tagcount = 0; tagcount < tags.length(); tagcount++) {
                        item.tags = item.tags + tags.optString(tagcount) + "、";
                    }
                    if (tags.length() > 0) {
                        item.tags = item.tags.substring(0, item.tags.length() - 1);
                    }
                    // Items whose id was already seen are dropped, so bookLists keeps the first
                    // copy of each id.
                    if (!bookIds.contains(item.id)) {
                        bookIds.add(item.id);
                        bookLists.add(item);
                    }
                }
            } else if (getIntent().getIntExtra("booklist_type", 0) == 2) {
                //书单更多标签页面 更多标签
                JSONObject body = jsonObj.optJSONObject("body");
                // Type 2 responses hold total and book_lists directly in body.
                total = body.optInt("total");
                JSONArray book_lists = body.optJSONArray("book_lists");
                for (int i = 0; i < book_lists.length(); i++) {
                    JSONObject book_list = book_lists.optJSONObject(i);
                    BookListItem item = new BookListItem();
                    item.description = book_list.optString("description");
                    item.commentNum = book_list.optInt("comment_num");
                    item.createTime = book_list.optString("create_time");
                    item.userNick = book_list.optString("user_nick");
                    item.id = book_list.optString("id");
                    item.name = book_list.optString("name");
                    item.count = book_list.optInt("count");
                    item.like = book_list.optInt("like");
                    item.cover = book_list.optString("cover");
                    item.userLevel = book_list.optInt("user_level");
                    item.type = book_list.optString("type");
                    item.favNum = book_list.optInt("fav_num");
                    JSONArray tags = book_list.optJSONArray("tags");
                    for (int tagcount = 0; tagcount < tags.length(); tagcount++) {
                        item.tags = item.tags + tags.optString(tagcount) + "、";
                    }
                    if (tags.length() > 0) {
                        item.tags = item.tags.substring(0, item.tags.length() - 1);
                    }
                    if (!bookIds.contains(item.id)) {
                        bookIds.add(item.id);
                        bookLists.add(item);
                    }
                }
            }

            // Paging state, footer and adapter are updated inside a Runnable posted to the
            // activity handler.
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // Example with total 25: after the first page, page is 11, 11 ≤ 25 so loading
                    // becomes true; after the third page, page is 31 and the footer shows END.
                    page = page + pageSize;
                    // 还有下一页
                    if (page <= total) {
                        loading = true;
                        footerText.setText(getResources().getString(R.string.dealing_tip));
                        footerProgress.setVisibility(View.VISIBLE);
                    } else {
                        loading = false;
                        footerText.setText("END");
                        footerProgress.setVisibility(View.GONE);
                        // When everything fits in one page, e.g. total 8, the footer is removed
                        // instead of showing END.
                        if (total <= pageSize) {
                            listView.removeFooterView(footerView);
                        }
                    }

                    if (!TextUtils.isEmpty(className)) {
                        mToolbar.setTitle(className);
                    }

                    if (adapter != null) {
                        adapter.setData(bookLists);
                    }

                }
            });
        } catch (Exception e) {
            // Any parsing error is logged and shown in the footer as a failed load.
            LOG.e(e);
            showLoadFailed();
        }
    }

    /**
     * Re-enables the footer so a tap can retry, and clears loading so scrolling no longer triggers
     * requests until then.
     */
    private void showLoadFailed() {
        getHandler().post(new Runnable() {
            public void run() {
                footerView.setEnabled(true);
                loading = false;
                footerProgress.setVisibility(View.GONE);
                footerText.setText(getResources().getString(R.string.cloud_note_error));
            }
        });
    }

    /**
     * Wires the no-network view, the list, the footer and the scroll listener; the footer starts
     * disabled and is only enabled after a failure.
     */
    private void initView() {
        noNetView = findViewById(R.id.booklist_channel_no_net);
        noNetView.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                // Device.getNetType() returning -1 is treated as no network: a toast is shown and
                // no request is made.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                requestBookLists();
            }
        });
        listView = ((ListView) findViewById(R.id.booklist_channel_more_listview));
        //初始化footerview
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        footerProgress = footerView.findViewById(R.id.load_more_progress);
        // footerProgress加载动画开始
        AnimationDrawable drawable = (AnimationDrawable) footerProgress.getBackground();
        drawable.start();
        footerText = (TextView) footerView.findViewById(R.id.load_more_text);
        // Tapping the footer after a failure sets loading back to true and calls loadMore, which
        // sends the same page again because page was not advanced.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                footerView.setEnabled(false);
                footerProgress.setVisibility(View.VISIBLE);
                footerText.setText(getResources().getString(R.string.dealing_tip));
                loading = true;
                loadMore();
            }
        });
        footerView.setEnabled(false);
        listView.addFooterView(footerView);
        adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible position reaches the adapter count including the
                // footer, so it also fires when the list is shorter than the screen.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    /**
     * Builds the request for the current page; the response is handled by parseBookLists and
     * errors by showLoadFailed.
     */
    public void requestBookLists() {
        // The network check only applies to the first page; later pages report failures through
        // the footer instead.
        if (page == 1) {
            if (Device.getNetType() == -1) {
                noNetView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                return;
            } else {
                noNetView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
        HttpRequest request = new HttpRequestImpl(new HttpEventListener() {
            @Override
            public void onHttpEvent(int event, Object arg1) {
                // Event 0 is handled as an error and event 5 carries the response text; a null
                // response returns without changing the footer.
                switch (event) {
                    case 0:
                        // onError
                        showLoadFailed();
                        break;
                    case 5:
                        if (arg1 == null)
                            return;
                        String response = (String) arg1;
                        parseBookLists(response);
                        break;
                    default:
                        break;
                }

            }
        });

        // Type 1 sends booklist_class_id as class_id; every other value sends booklist_tag_str as
        // tag, with start set to page and size to pageSize.
        if (getIntent().getIntExtra("booklist_type", 0) == 1) {
            //书单频道更多 更多书单
            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            String classId = getIntent().getStringExtra("booklist_class_id");
            ArrayMap<String, String> paramsMap = new ArrayMap<>();
            paramsMap.put("user_name", Account.getInstance().getUserName());
            paramsMap.put("class_id", classId);
            paramsMap.put("start", String.valueOf(page));
            paramsMap.put("size", String.valueOf(pageSize));
            // Parameters are signed into the map before the POST, and the URL gets the common
            // parameters without its own signature.
            UrlParamSigner.signParams(paramsMap);
            url = URL.appendURLParamNoSign(url);
            request.post(url, paramsMap);
        } else {
            //书单更多标签页面 更多标签
            String url = URL.URL_BOOKLIST_TAG_MORE;
            // For the tag page the toolbar title is the tag from the intent, set again on every
            // request.
            String tag = getIntent().getStringExtra("booklist_tag_str");
            if (!TextUtils.isEmpty(tag)) {
                mToolbar.setTitle(tag);
            }
            ArrayMap<String, String> paramsMap = new ArrayMap<>();
            paramsMap.put("user_name", Account.getInstance().getUserName());
            paramsMap.put("tag", tag);
            paramsMap.put("start", String.valueOf(page));
            paramsMap.put("size", String.valueOf(pageSize));
            UrlParamSigner.signParams(paramsMap);
            url = URL.appendURLParamNoSign(url);
            request.post(url, paramsMap);
        }

    }

    /**
     * Clearing loading before the request means later calls do nothing until parseBookLists finds
     * another page or the footer is tapped.
     */
    public void loadMore() {
        if (loading) {
            loading = false;
            requestBookLists();
        }
    }

    /**
     * Applies the right-push transition animations after super.finish().
     */
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * For request code 4353 with data, the collect and doLike extras replace favNum and like of
     * the item at clickedPosition; -1 means the value is left as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4353) {
            if (data != null) {
                int collect = data.getIntExtra("collect", -1);
                int doLike = data.getIntExtra("doLike", -1);
                if (bookLists != null) {
                    // clickedPosition is an adapter position, which matches bookLists because the
                    // adapter holds a copy in the same order.
                    BookListItem b = bookLists.get(clickedPosition);
                    if (b != null && adapter != null) {
                        if (collect != -1) {
                            b.favNum = collect;
                        }
                        if (doLike != -1) {
                            b.like = doLike;
                        }
                        adapter.setData(bookLists);
                    }
                }
            }
        }

    }

    /**
     * The views must exist before the first request, because requestBookLists and the posted
     * updates use noNetView, listView and the footer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel_more);
        initView();
        requestBookLists();
    }
}
