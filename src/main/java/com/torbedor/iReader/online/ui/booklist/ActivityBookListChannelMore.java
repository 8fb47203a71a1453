/*
 * Shows a paged list of book lists fetched from one of two server endpoints, chosen by the
 * "booklist_type" intent extra: 1 posts a class id, any other value posts a tag string. loadData
 * sends a signed POST with the current start and size. parseResponse turns the JSON into
 * BooklistInfo entries, skipping ids already seen, then on the handler advances start, updates the
 * footer and hands the accumulated list to ChannelAdapter. Reaching the bottom of the list or
 * tapping the footer calls loadMore, which fetches only while the loading flag is set. Tapping a
 * row opens a detail screen for a result, and onActivityResult writes the returned collect and
 * like counts back into the tapped entry.
 */
package com.torbedor.iReader.online.ui.booklist;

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
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import zalverel.http2.AbstractHttpClient;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.account.BaseLoginTask;
import zalverel.cloudnav.BookListNavigator;
import app.booklist.BooklistInfo;
import app.player.entry.PlayEntryUtils;
import app.util2.BitmapUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道或标签下的更多书单
 */
public class ActivityBookListChannelMore extends ActivityBase {
    /**
     * Index of the row last tapped; onActivityResult uses it to pick which entry in bookLists
     * receives the returned counts.
     */
    public int clickedPosition;
    public ListView      listView;
    public View footerView;
    public TextView loadMoreText;
    public View progressView;
    public ChannelAdapter adapter;
    public PlayTrendsView playView;
    /**
     * 1-based offset sent as "start"; each parsed page adds size to it, e.g. 1, 11, 21 with size
     * 10. While it is still 1, loadData checks the network and may show the no-network view
     * instead of the list.
     */
    public int start = 1;
    public int size = 10;
    /**
     * Item count reported by the server; compared with start to decide whether another page
     * exists.
     */
    public int total;
    public View noNetView;//无网络视图
    /**
     * Gate for loadMore: set when another page exists or the footer is tapped, and cleared when a
     * request is sent or fails, so repeated bottom-of-list scroll callbacks send one request.
     */
    public boolean loading = false;
    /**
     * Channel name from a type-1 response; when non-empty it replaces the toolbar title.
     */
    public String className = "";

    /**
     * Every entry loaded so far across pages, in arrival order; the adapter receives a clone of
     * it.
     */
    public ArrayList<BooklistInfo> bookLists = new ArrayList<>();
    /**
     * Ids (held in remark) already added to bookLists, so an entry repeated in a later page is not
     * added twice.
     */
    public HashSet<String> bookListIds = new HashSet<>();

    /**
     * Row views cached in the convertView tag; cacheKey records which cover the row currently
     * expects, so a late image callback for a recycled row can be told apart.
     */
    public static class ViewHolder {
        public TextView titleName;
        public TextView moreText;
        public View titleLayout;
        public ImageView picBg;
        public BookListChannelIconView picView;
        public BookListItemTextView itemText;
        public BooklistInfo info;
        public String cacheKey;
    }

    public class ChannelAdapter extends BaseAdapter{

        public ArrayList<BooklistInfo> items = new ArrayList<>();

        /**
         * Takes a shallow clone, so later additions to the activity's list don't reach the adapter
         * until the next call; null is ignored and keeps the current items.
         */
        public void setItems(ArrayList<BooklistInfo> items){
            if (items != null){
                this.items = (ArrayList<BooklistInfo>) items.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the entry; the data itself is read from items.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            BooklistInfo info = items.get(position);
            // Child views are looked up once per inflated row; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ActivityBookListChannelMore.this, R.layout.booklist_channel_item, null);
                holder.picBg = (ImageView) convertView.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = convertView.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) convertView.findViewById(R.id.booklist_title_name);
                holder.moreText = (TextView) convertView.findViewById(R.id.booklist_title_more);
                holder.picView = (BookListChannelIconView) convertView.findViewById(R.id.booklist_pic);
                holder.itemText = (BookListItemTextView) convertView.findViewById(R.id.booklist_item_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.info = info;
            // The title bar in the shared item layout is hidden in this list.
            holder.titleLayout.setVisibility(View.GONE);
            holder.picBg.setImageResource(ActivityBookListChannel.getIconBg(position));
            final ViewHolder finalHolder = holder;
            // The cover URL is kept in lastModified; its hash is the key for both the memory-cache
            // lookup and the network load.
            holder.cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(info.lastModified);
            Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(holder.cacheKey, ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);
            // On a cache miss, clear the picture first so a recycled row doesn't keep showing the
            // previous cover, then fetch it asynchronously.
            if (BitmapUtils.isBitmapInvalid(bmp)){
                finalHolder.picView.reset();
                VolleyLoader.getInstance().get(info.lastModified, holder.cacheKey, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                            return;
                        }
                        // The holder may have been rebound to another row while the image loaded;
                        // the bitmap is applied only if the key still matches.
                        if (response.mCacheKey.equals(finalHolder.cacheKey)) {
                            finalHolder.picView.setBitmapAnim(response.mBitmap);
                            finalHolder.picView.postInvalidate();
                        }
                    }

                    // A failed load leaves the cleared picture in place.
                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                }, ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);
            } else {
                holder.picView.setBitmap(bmp);
            }

            // Fields are used under other names: detailUrl holds the list name, shareUrl the user
            // nick, defaultText the joined tags, status the book count, sortOrder the user level,
            // and collectCount and viewCount the fav and like counts (see parseResponse).
            holder.itemText.setText(info.detailUrl, info.shareUrl, "标签：" + info.defaultText, info.tags, info.status + "本", "LV" + info.sortOrder, String.valueOf(info.collectCount), String.valueOf(info.viewCount));

            final ViewHolder clickHolder = holder;

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Remember the row so onActivityResult can update it; the detail screen is
                        // opened with the id kept in remark.
                        clickedPosition = position;
                        BookListNavigator.openBookListForResult(ActivityBookListChannelMore.this, clickHolder.info.remark);
                    }catch (Exception e){
                        return;
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    public void assembleToolbar() {
        // Adds an audio play indicator to the end of the toolbar, with fixed colors instead of
        // theme-applied ones, and registers it with PlayEntryUtils.
        playView = new PlayTrendsView(this);
        playView.setViewCustom(
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playView.setApplyTheme(false);
        playView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playView.setPadding(padding, padding, padding, padding);
        mToolbar.addEndView(playView);

        PlayEntryUtils.addView(playView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel_more);
        // Views, footer and adapter must exist before loadData, since its callbacks update them.
        initView();
        loadData();
    }

    private void initView(){
        noNetView = findViewById(R.id.booklist_channel_no_net);
        // Retry from the no-network screen; with no connection it only shows a toast.
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1: no network
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE){
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }

                loadData();
            }
        });

        listView = (ListView) findViewById(R.id.booklist_channel_more_listview);
        // The footer acts as both progress indicator and retry button; it starts disabled and
        // showLoadFailed is what enables it.
        footerView = View.inflate(this,R.layout.booklist_channel_footerview, null);
        progressView = footerView.findViewById(R.id.load_more_progress);
        ((AnimationDrawable)progressView.getBackground()).start();

        loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable the footer so it can't be tapped again during the retry, and set loading
                // so the following loadMore call goes through.
                footerView.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
                loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                loading = true;
                loadMore();
            }
        });
        footerView.setEnabled(false);
        // Added before setAdapter, as older ListView versions require for footers.
        listView.addFooterView(footerView);
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);

        // Fires loadMore whenever the last row, footer included, is visible, e.g. first 3 +
        // visible 8 == total 11 for 10 items plus the footer; the loading flag limits this to one
        // request per page.
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    /**
     * Clears the flag before fetching, so further bottom-of-list callbacks do nothing until
     * parseResponse or a footer tap sets it again.
     */
    public void loadMore(){
        if (loading) {
            loading = false;
            loadData();
        }
    }

    public void loadData(){
        // The network check applies to the first page; later pages are posted regardless and a
        // failure arrives as the error event.
        if (start == 1){
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE ){
                noNetView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                return;
            } else {
                noNetView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        AbstractHttpClient httpClient = new CacheHttpClient(new HttpEventListener() {

            @Override
            public void onHttpEvent(int what, Object msg) {
                switch (what) {
                    // request failed
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        showLoadFailed();
                        break;
                    // request finished
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        // A finish event without a body is ignored, leaving the footer as it was.
                        if (msg == null) {
                            return;
                        }
                        String bookLists = (String) msg;
                        parseResponse(bookLists);
                        break;
                    default:
                        break;
                }
            }

        });
        // Type 1 queries a channel by class id; any other value queries by tag, which also becomes
        // the toolbar title when present.
        if (getIntent().getIntExtra("booklist_type", 0) == 1){
            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            String classId = getIntent().getStringExtra("booklist_class_id");
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("user_name", Account.getInstance().getUserName());
            map.put("class_id", classId);
            map.put("start", String.valueOf(start));
            map.put("size", String.valueOf(size));
            // The parameter map is signed before the POST, while the URL gets no signature of its
            // own.
            BaseLoginTask.signParams(map);
            httpClient.postAsync(URL.appendURLParamNoSign(url), map);

        } else {
            String url = URL.URL_BOOKLIST_TAG_MORE;
            String tagStr = getIntent().getStringExtra("booklist_tag_str");
            if (!TextUtils.isEmpty(tagStr)) {
                mToolbar.setTitle(tagStr);
            }
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("user_name", Account.getInstance().getUserName());
            map.put("tag", tagStr);
            map.put("start", String.valueOf(start));
            map.put("size", String.valueOf(size));
            BaseLoginTask.signParams(map);
            httpClient.postAsync(URL.appendURLParamNoSign(url), map);

        }
    }

    /**
     * Both response shapes map to BooklistInfo identically: type 1 nests the data under
     * body.booklist_info and also reads class_name, type 2 reads it straight from body. Any other
     * type adds nothing, yet the handler step below still advances paging.
     */
    private void parseResponse(String response) {
        try {
            JSONObject objects = new JSONObject(response);
            JSONObject objBodys;
            JSONArray listJsonArray = null;
            String tags = "";
            if (getIntent().getIntExtra("booklist_type", 0) == 1){
                objBodys = objects.optJSONObject("body");
                className = objBodys.optString("class_name");
                objBodys = objBodys.optJSONObject("booklist_info");
                total = objBodys.optInt("total");
                listJsonArray = objBodys.optJSONArray("book_lists");
                for (int i = 0; i < listJsonArray.length(); i++) {
                    JSONObject objBook = listJsonArray.optJSONObject(i);
                    BooklistInfo info = new BooklistInfo();
                    tags = objBook.optString("description");
                    info.tags = tags;
                    info.bookCount = objBook.optInt("comment_num");
                    info.createTime = objBook.optString("create_time");
                    info.shareUrl = objBook.optString("user_nick");
                    info.remark = objBook.optString("id");
                    info.detailUrl = objBook.optString("name");
                    info.status = objBook.optInt("count");
                    info.viewCount = objBook.optInt("like");
                    info.lastModified = objBook.optString("cover");
                    info.sortOrder = objBook.optInt("user_level");
                    info.listId = objBook.optString("type");
                    info.collectCount = objBook.optInt("fav_num");
                    JSONArray tagArray = objBook.optJSONArray("tags");
                    // Tags are joined with "、" and the final separator is cut off, e.g. [a, b]
                    // appends "a、b、", which then loses its last character.
                    for (int j = 0; j < tagArray.length(); j++){
                        info.defaultText += tagArray.optString(j) + "、";
                    }
                    if (tagArray.length() > 0) {
                        info.defaultText = info.defaultText.substring(0, info.defaultText.length() - 1);
                    }
                    // Dedupe by id so overlapping pages don't produce repeated rows.
                    if (!bookListIds.contains(info.remark)){
                        bookListIds.add(info.remark);
                        bookLists.add(info);
                    }
                }
            } else if (getIntent().getIntExtra("booklist_type", 0) == 2){
                JSONObject body = objects.optJSONObject("body");
                total = body.optInt("total");
                listJsonArray = body.optJSONArray("book_lists");
                for (int i = 0; i < listJsonArray.length(); i++) {
                    JSONObject objBook = listJsonArray.optJSONObject(i);
                    BooklistInfo info = new BooklistInfo();
                    tags = objBook.optString("description");
                    info.tags = tags;
                    info.bookCount = objBook.optInt("comment_num");
                    info.createTime = objBook.optString("create_time");
                    info.shareUrl = objBook.optString("user_nick");
                    info.remark = objBook.optString("id");
                    info.detailUrl = objBook.optString("name");
                    info.status = objBook.optInt("count");
                    info.viewCount = objBook.optInt("like");
                    info.lastModified = objBook.optString("cover");
                    info.sortOrder = objBook.optInt("user_level");
                    info.listId = objBook.optString("type");
                    info.collectCount = objBook.optInt("fav_num");
                    JSONArray tagArray = objBook.optJSONArray("tags");
                    for (int j = 0; j < tagArray.length(); j++){
                        info.defaultText += tagArray.optString(j) + "、";
                    }
                    if (tagArray.length() > 0) {
                        info.defaultText = info.defaultText.substring(0, info.defaultText.length() - 1);
                    }
                    if (!bookListIds.contains(info.remark)){
                        bookListIds.add(info.remark);
                        bookLists.add(info);
                    }
                }

            }
            // If parsing throws, such as when "body" or "tags" is missing, this never runs, so
            // start does not advance and the list stays unchanged; the footer offers a retry.
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // E.g. start 1, size 10, total 25: start becomes 11, which is <= 25, so
                    // another page is expected; after the third page start is 31 and the footer
                    // shows END.
                    start += size;
                    if (start <= total){
                        loading = true;
                        loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                        progressView.setVisibility(View.VISIBLE);
                    } else {
                        loading = false;
                        loadMoreText.setText("END");
                        progressView.setVisibility(View.GONE);
                        // If everything fit in one page, the footer is removed entirely.
                        if (total <= size){
                            listView.removeFooterView(footerView);
                        }
                    }
                    if (!TextUtils.isEmpty(className)){
                        mToolbar.setTitle(className);
                    }
                    if (adapter != null){
                        adapter.setItems(bookLists);
                    }
                }
            });
        } catch (Exception e) {
            LOG.e(e);
            showLoadFailed();
        }
    }

    /**
     * Turns the footer into a retry button and clears loading, so scrolling can't fire the request
     * again until the footer is tapped.
     */
    private void showLoadFailed() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                footerView.setEnabled(true);
                loading = false;
                progressView.setVisibility(View.GONE);
                loadMoreText.setText(getResources().getString(R.string.cloud_note_error));
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Slide-out animation applied after finishing.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 0x1101 and data are handled; a missing extra reads as -1
        // and leaves that count unchanged.
        if (requestCode == 0x1101 && data != null){
            int collect = data.getIntExtra("collect", -1);
            int like =  data.getIntExtra("doLike", -1);

            if (bookLists != null){
                // clickedPosition indexes bookLists directly, which matches adapter positions
                // because the adapter holds a clone in the same order.
                BooklistInfo info = bookLists.get(clickedPosition);
                if (info == null || adapter == null){
                    return;
                }

                if(collect != -1){
                    info.collectCount = collect;
                }
                if (like != -1){
                    info.viewCount = like;
                }
                // Passing the list again makes the adapter clone it and redraw the updated counts.
                adapter.setItems(bookLists);
            }
        }
    }
}
