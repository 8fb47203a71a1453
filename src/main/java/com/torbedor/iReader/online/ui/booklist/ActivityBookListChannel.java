/*
 * Shows a channel of book lists grouped into classes, along with a panel of search tags. onCreate
 * builds the views and then starts two separate async requests, one for the channel page and one
 * for the tag list. Each response is parsed in its listener callback, and the view changes are
 * posted to the activity handler. The last class on the channel page keeps paging:
 * parseChannelPage sets lastClassId and start, loadMore asks for the next page, and parseBookLists
 * appends rows and moves start forward, with the loading flag letting only one page request
 * through at a time. Tapping a row opens that book list for a result, and onActivityResult writes
 * the returned collect and like counts back into the tapped entry.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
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
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.LimitGridView;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import zalverel.http2.AbstractHttpClient;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import app.booklist.BooklistInfo;
import zalverel.cloudnav.BookListNavigator;
import app.player.entry.PlayEntryUtils;
import zalverel.account.BaseLoginTask;
import app.util2.BitmapUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity, the callbacks and the adapter all share the public fields below; every view change
 * is made either directly in UI callbacks or through getHandler().post.
 */
public class ActivityBookListChannel extends ActivityBase
{
    public ListView           listView;
    /**
     * Toggled open and closed from onCreate and onKeyDown; its state value 11 is the one that
     * makes the back key close it.
     */
    public BookListChannelLayout channelLayout;
    /**
     * Default for EXTRA_ENTRY_TYPE when the launching intent has no such extra, so a plain launch
     * does not open the channel layout.
     */
    public static final int    ENTRY_TYPE_NORMAL = 1;
    public static final String EXTRA_ENTRY_TYPE = "entry_type";
    /**
     * Extras read by ActivityBookListChannelMore: the type decides whether the class id or the tag
     * string goes with it.
     */
    public static final String EXTRA_BOOKLIST_TYPE = "booklist_type";
    public static final String EXTRA_BOOKLIST_CLASS_ID = "booklist_class_id";
    public static final String EXTRA_BOOKLIST_TAG_STR = "booklist_tag_str";
    /**
     * BOOKLIST_TYPE_TAG and BOOKLIST_TYPE_SEARCH are both 2, so an entry type of 2 passes the
     * check in onCreate.
     */
    public static final int BOOKLIST_TYPE_CLASS = 1;
    public static final int BOOKLIST_TYPE_TAG   = 2;
    public static final int  BOOKLIST_TYPE_SEARCH = 2;
    /**
     * Total number of lists in the last class, as reported by the latest load-more response and
     * compared against start.
     */
    public int                total;
    /**
     * One-based index of the next list to request for the last class: parseChannelPage sets it to
     * the server "size" plus one, and each page adds size.
     */
    public int                start             = 1;
    /**
     * Page size sent as "size" and also the step added to start after each page.
     */
    public int                size              = 10;
    /**
     * Gate for loadMore: true means one more page may be requested. loadMore clears it before
     * sending, so repeated scroll events cannot start a second request until a response or a
     * footer tap sets it again.
     */
    public boolean            loading           = false;
    /**
     * Ids (stored in BooklistInfo.remark) of lists already added for the last class, used to drop
     * duplicates when pages overlap.
     */
    public HashSet<String>    bookIds           = new HashSet<String>();
    /**
     * Rows in display order; the adapter receives a copy through updateData, and clickedPosition
     * indexes into this list.
     */
    public ArrayList<BooklistInfo> bookLists    = new ArrayList<BooklistInfo>();
    public View footerView;
    public View loadMoreProgress;
    public TextView loadMoreText;
    public PlayTrendsView playTrendsView;
    /**
     * Id of the last class on the channel page, sent as class_id by loadMore.
     */
    public String             lastClassId;
    /**
     * Raw "has_more" of the last class; only the exact value "yes" keeps the footer and enables
     * paging.
     */
    public String             hasMore;
    public BookListAdapter adapter;
    
    public LinearLayout tagsContainer;
    /**
     * Tag group name to its tag strings; LinkedHashMap keeps the response order, so renderTags
     * draws groups in that order.
     */
    public LinkedHashMap<String,ArrayList<String>> tagMap = new LinkedHashMap<String, ArrayList<String>>();
    
    public View searchLoadingView;
    public View searchLoadingIcon;
    public View searchNoNetView;
    public View noNetView;
    
    /**
     * Cover background drawables, picked per row by getIconBg in a repeating cycle of five.
     */
    public static final Integer[] ICON_BG_RES = new Integer[]{
            R.drawable.booklist_channel_item_icon_bg1,
            R.drawable.booklist_channel_item_icon_bg2,
            R.drawable.booklist_channel_item_icon_bg3,
            R.drawable.booklist_channel_item_icon_bg4,
            R.drawable.booklist_channel_item_icon_bg5,
    };
    
    /**
     * Row index of the last tapped list, read back in onActivityResult to find the entry to
     * update.
     */
    public int clickedPosition;
    
    /**
     * Cover size in pixels (90 by 120 dp), computed once when the class loads and passed to both
     * the cache lookup and the network image load.
     */
    public static final int COVER_WIDTH = Util.dipToPixel(APP.getAppContext(),90);
    public static final int COVER_HEIGHT = Util.dipToPixel(APP.getAppContext(),120);
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel);
        BaseLoginTask.checkRegistration();
        // initView must run before both loads, because they touch noNetView, listView,
        // searchNoNetView and the adapter set up there.
        initView();
        loadChannelData();
        loadSearchTags();
        
        Intent intent = getIntent();
        int entryType = intent.getIntExtra(EXTRA_ENTRY_TYPE,ENTRY_TYPE_NORMAL);
        // An entry type of 2 opens the channel layout automatically, posted with a 300 ms delay on
        // the activity handler instead of running inside onCreate.
        if(entryType == BOOKLIST_TYPE_SEARCH)
        {
            getHandler().postDelayed(new Runnable() 
            {
                @Override
                public void run() 
                {
                    channelLayout.toggle();
                }
            },300);
        }
    }
    
    private void initView()
    {
        searchLoadingView = findViewById(R.id.booklist_search_loadding);
        searchLoadingIcon = findViewById(R.id.booklist_search_loadding_iv);
        
        noNetView = findViewById(R.id.booklist_channel_no_net);
        // The retry view checks connectivity first and only shows a toast while offline, so a tap
        // without a network never sends a request.
        noNetView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE)
                {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                loadChannelData();
            }
        });
        searchNoNetView = findViewById(R.id.booklist_search_no_net);
        // Same offline check as noNetView, but it retries only the tag request.
        searchNoNetView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE)
                {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                loadSearchTags();
            }
        });
        
        // 搜索框
        findViewById(R.id.booklist_channel_search_ll).setOnClickListener(
                new View.OnClickListener() {
                    // Opens the search screen with no transition animation and records a search
                    // event.
                    public void onClick(View v) 
                    {
                        Intent intent = new Intent(ActivityBookListChannel.this,
                                ActivityBookListChannelSearch.class);
                        startActivity(intent);
                        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                        BEvent.event("bklistSearch");
                    }
                });
        
        channelLayout = (BookListChannelLayout) findViewById(R.id.channel_layout);
        tagsContainer = (LinearLayout) findViewById(R.id.booklist_channel_search_tags_ll);
        
        //booklist_channel_listview
        listView = (ListView) findViewById(R.id.booklist_channel_listview);
        // The footer is inflated without a parent and attached to the list below; its progress
        // animation is started once here and keeps running while the view is visible.
        footerView = View.inflate(this, R.layout.booklist_channel_footerview,
                null);
        loadMoreProgress = footerView.findViewById(R.id.load_more_progress);
        AnimationDrawable loadMoreDrawable = (AnimationDrawable) loadMoreProgress
                .getBackground();
        loadMoreDrawable.start();
        loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);
        footerView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // A footer tap acts as the retry after a failed page load: it disables the footer
                // against double taps and sets loading so loadMore passes its gate.
                footerView.setEnabled(false);
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                loading = true;
                loadMore();
            }
        });
        // Starts disabled; only the failure branch of loadMore enables it.
        footerView.setEnabled(false);
        // The footer is added before setAdapter; older Android versions reject addFooterView once
        // an adapter is set.
        listView.addFooterView(footerView);
        adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() 
        {
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) 
            {
                // totalItemCount includes the footer, so this is true once the footer is on
                // screen. Example: 10 rows plus the footer give 11, and first 5 plus 6 visible is
                // 11. It also fires when the whole list fits, but loadMore acts only while loading
                // is set.
                if (firstVisibleItem + visibleItemCount == totalItemCount)
                {
                    loadMore();
                }
            }
        });
    }

    
    // 加载更多
    public void loadMore() 
    {
        // Runs only when loading is set, by parseChannelPage for has_more "yes", by a page that
        // still leaves start at or below total, or by a footer tap.
        if (loading) 
        {
            // Cleared before the request goes out, so further scroll callbacks fall through until
            // the response decides whether more pages remain.
            loading = false;
            AbstractHttpClient httpClient = new CacheHttpClient(
                    new HttpEventListener() {
                        @Override
                        public void onHttpEvent(int requestId,
                                Object responseObject) 
                        {
                            switch (requestId) 
                            {
                                // Listener id 5 carries the body string, which is parsed into
                                // rows; a null body returns without any UI change.
                                case 5:
                                {
                                    if (null == responseObject) {
                                        return;
                                    }
                                    String responseString = (String) responseObject;
                                    parseBookLists(responseString);
                                    break;
                                }
                                case 0:
                                {
                                    // The branch for listener id 0 re-enables the footer as a
                                    // retry button and shows the error text; loading stays false,
                                    // so scrolling alone does not retry.
                                    getHandler().post(
                                    new Runnable() {
                                            @Override
                                            public void run() 
                                            {
                                                footerView.setEnabled(true);
                                                loading = false;
                                                loadMoreProgress.setVisibility(View.GONE);
                                                loadMoreText.setText(getResources().getString(
                                                        R.string.cloud_note_error));
                                            }
                                        });
                                    break;
                                }
                            }
                        }
                    });
            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            Map<String, String> params = new ArrayMap<String, String>();
            params.put("user_name", Account.getInstance().getUserName());
            // lastClassId comes from parseChannelPage, which runs before loading is first set to
            // true, so paging continues the last class of the channel page.
            params.put("class_id", lastClassId);
            params.put("start", String.valueOf(start));
            params.put("size", String.valueOf(size));
            // Called after every parameter is in the map, so it sees the full set.
            BaseLoginTask.signParams(params);
            httpClient.postAsync(URL.appendURLParamNoSign(url), params);
        }
    }

    // 解析加载更多数据
    private void parseBookLists(String responseString) 
    {
        try 
        {
            // The response is read as body.booklist_info, with "total" and a "book_lists" array;
            // any missing level throws and lands in the catch below.
            JSONObject json = new JSONObject(responseString);
            JSONObject body = json.optJSONObject("body");
            JSONObject bookListObj = body.optJSONObject("booklist_info");
            total = bookListObj.optInt("total");
            JSONArray bookLists = bookListObj.optJSONArray("book_lists");
            for (int i = 0; i < bookLists.length(); i++) 
            {
                JSONObject bookList = bookLists.optJSONObject(i);
                BooklistInfo bookListInfo = new BooklistInfo();
                // Server keys are kept in BooklistInfo fields under other names, and getView reads
                // them back: name in detailUrl, user_nick in shareUrl, id in remark, count in
                // status, like in viewCount, cover in lastModified, user_level in sortOrder and
                // fav_num in collectCount.
                bookListInfo.tags = bookList.optString("description");
                bookListInfo.bookCount = bookList.optInt("comment_num");
                bookListInfo.createTime = bookList.optString("create_time");
                bookListInfo.shareUrl = bookList.optString("user_nick");
                bookListInfo.remark = bookList.optString("id");
                bookListInfo.detailUrl = bookList.optString("name");
                bookListInfo.status = bookList.optInt("count");
                bookListInfo.viewCount = bookList.optInt("like");
                bookListInfo.lastModified = bookList.optString("cover");
                bookListInfo.sortOrder = bookList.optInt("user_level");
                bookListInfo.listId = bookList.optString("type");
                bookListInfo.collectCount = bookList.optInt("fav_num");

                // Each tag is appended to defaultText with a trailing "、", and the last separator
                // is cut off when there is at least one tag; tags "a" and "b" add "a、b".
                JSONArray tags = bookList.optJSONArray("tags");
                for (int index = 0; index < tags.length(); index++) 
                {
                    bookListInfo.defaultText = bookListInfo.defaultText + tags.optString(index) + "、"; 
                }
                if(tags.length() > 0)
                {
                    bookListInfo.defaultText = bookListInfo.defaultText.substring(0,bookListInfo.defaultText.length()-1);
                }

                // Lists whose id was already seen are skipped, so an overlapping page does not
                // show the same list twice.
                if (!bookIds.contains(bookListInfo.remark)) 
                {
                    bookIds.add(bookListInfo.remark);
                    this.bookLists.add(bookListInfo);
                }
            }

            // Paging state and the adapter change together on the handler, after the new rows are
            // in bookLists.
            getHandler().post(new Runnable() 
            {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() 
                {
                    // Worked case: the channel page reported size 3, so start is 4; this page adds
                    // 10, giving 14, and if total is 10 then 14 > 10, so the footer shows END and
                    // loading stays false.
                    start += size;
                    if (start <= total) 
                    {
                        // Setting loading lets the next time the footer scrolls into view call
                        // loadMore again.
                        loading = true;
                        loadMoreText.setText(getResources().getString(
                                R.string.dealing_tip));
                        loadMoreProgress.setVisibility(View.VISIBLE);
                    } 
                    else 
                    {
                        loading = false;
                        loadMoreText.setText("END");
                        loadMoreProgress.setVisibility(View.GONE);
                    }
                    
                    if (adapter != null)
                        adapter.updateData(ActivityBookListChannel.this.bookLists);
                }
            });
        } 
        catch (Exception e) 
        {
            // A parse failure is only logged; loading stays false and the footer keeps its current
            // text.
            LOG.E("log", e.getMessage());
        }
    }
    
    
    public void loadSearchTags() 
    {
        // While offline, only the retry view is shown and no request is made; the loading view is
        // left as it is.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE)
        {
            searchNoNetView.setVisibility(View.VISIBLE);
            return;
        }
        searchNoNetView.setVisibility(View.GONE);
        searchLoadingView.setVisibility(View.VISIBLE);
        // Starts the frame animation on the loading icon's background; it is never stopped here,
        // and the loading view is only hidden or removed later.
        AnimationDrawable loadMoreDrawable = (AnimationDrawable) searchLoadingIcon
                .getBackground();
        loadMoreDrawable.start();
        
        AbstractHttpClient httpClient = new CacheHttpClient(
                new HttpEventListener() {
                    @Override
                    public void onHttpEvent(int requestId,
                            Object responseObject) {
                        switch (requestId) 
                        {
                            // Listener id 5 parses the tag body; a null body returns and leaves
                            // the loading view showing.
                            case 5:
                                if (null == responseObject) {
                                    return;
                                }
                                String responseString = (String) responseObject;
                                parseTagList(responseString);
                                break;
                            case 0:
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() 
                                    {
                                        // On the id 0 branch the loading view is removed from the
                                        // container rather than hidden, so later success or
                                        // failure paths change only the visibility of a view that
                                        // is no longer attached.
                                        tagsContainer.removeView(searchLoadingView);
                                        tagsContainer.invalidate();
                                        searchNoNetView.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                        }
                    }
                });
        String url = URL.URL_BOOKLIST_SEARCH_TAG;
        Map<String, String> params = new ArrayMap<String, String>();
        // The tag request has no parameters of its own; the map is signed and sent as it is.
        BaseLoginTask.signParams(params);
        httpClient.postAsync(URL.appendURLParamNoSign(url), params);
    }
    
 
    // 解析标签列表
    private void parseTagList(String responseString) {
        try 
        {
            // Clears earlier groups so a retry rebuilds the map from this response alone.
            tagMap.clear();
            JSONObject tagObj = new JSONObject(responseString);
            // "body" is an array of objects, each with a group "name" and a "values" array of tag
            // strings.
            JSONArray tagArray = tagObj.optJSONArray("body");
            for (int i = 0; i < tagArray.length(); i++) 
            {
                JSONObject item = tagArray.optJSONObject(i);
                JSONArray values = item.optJSONArray("values");
                String name = item.optString("name");
                
                ArrayList<String> subTags = new ArrayList<String>();
                for (int j = 0; j < values.length(); j++) 
                {
                    // getString throws when a value is missing, which sends control to the catch
                    // and shows the retry view.
                    subTags.add(values.getString(j));
                }
                tagMap.put(name, subTags);
            }
            getHandler().post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    searchLoadingView.setVisibility(View.GONE);
                    tagsContainer.invalidate();
                    // Runs on the handler after the map is complete, so renderTags sees every
                    // group.
                    renderTags();
                }
            });
        } 
        catch (Exception e) 
        {
            // Any parse failure hides the loading view and shows the tag retry view on the
            // handler.
            getHandler().post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    searchLoadingView.setVisibility(View.GONE);
                    tagsContainer.invalidate();
                    searchNoNetView.setVisibility(View.VISIBLE);
                }
            });
            LOG.E("log", e.getMessage());
        }
    }

    // 渲染标签列表
    private void renderTags() 
    {
        // Walks groups in insertion order; each group inflates one row that is appended to
        // tagsContainer, and rows added earlier are not removed.
        Iterator iterator = tagMap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            String name = (String) entry.getKey();
            final ArrayList<String> values = (ArrayList<String>) entry
                    .getValue();

            View tagsItem = View.inflate(this,
                    R.layout.booklist_channel_tag_item, null);
            TextView tagsName = (TextView) tagsItem
                    .findViewById(R.id.booklist_tags_name);
            tagsName.setText(name);
            LimitGridView limitGridView = (LimitGridView) tagsItem
                    .findViewById(R.id.booklist_tags_limit);

            // Four tags per line. The row limit is the count divided by four plus one: 8 tags give
            // 3 rows and 5 tags give 2, so every tag fits.
            limitGridView.setGridViewMode(1);
            limitGridView.setFixedLineCount(4);
            limitGridView.setMaxRowCount(values.size()/4 + 1);
            limitGridView.setMinSpacingX(Util.dipToPixel(this, 7.5f));
            limitGridView.setMinSpacingY(Util.dipToPixel(this, 7.5f));
            limitGridView
                    .setItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            Intent intent = new Intent(
                                    ActivityBookListChannel.this,
                                    ActivityBookListChannelMore.class);
                            intent.putExtra(EXTRA_BOOKLIST_TAG_STR,
                                    values.get(position));
                            intent.putExtra(EXTRA_BOOKLIST_TYPE,
                                    BOOKLIST_TYPE_TAG);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(),
                                    R.anim.push_left_in, R.anim.push_left_out);
                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                            map.put("tag", values.get(position));
                            BEvent.event("tagClick", map);
                        }
                    });

            // Adapter over the captured values list of this group; the item id is simply the
            // position.
            limitGridView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount()
                {
                    return values.size();
                }

                @Override
                public Object getItem(int position)
                {
                    return values.get(position);
                }

                @Override
                public long getItemId(int position)
                {
                    return position;
                }

                @Override
                public View getView(int position, View convertView,
                        ViewGroup parent)
                {
                    // Inflates a new cell for each call and gives it its own normal and pressed
                    // rounded backgrounds, light grey with a slightly darker frame.
                    View gridItemView = LayoutInflater.from(
                                    ActivityBookListChannel.this)
                            .inflate(R.layout.booklist_channel_general_text_view,
                                    parent, false);
                    TextView textView = (TextView) gridItemView
                            .findViewById(R.id.search_general__text_view_text);
                    
                    RoundRectDrawable normalBg = new RoundRectDrawable(Color.rgb(248, 248, 248));
                    normalBg.setFrameColor(Color.rgb(238, 238, 238));
                    normalBg.setHasFrame(true);
                    
                    RoundRectDrawable pressedBg = new RoundRectDrawable(Color.rgb(240, 240, 240));
                    pressedBg.setFrameColor(Color.rgb(230, 230, 230));
                    pressedBg.setHasFrame(true);
                    
                    textView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normalBg, pressedBg));
                    
                    textView.setText(values.get(position));
                    return gridItemView;
                }
            });

            // Asks the grid to draw from the new adapter before the row is added to the container.
            limitGridView.getAdapter().notifyDataSetChanged();
            tagsContainer.addView(tagsItem);
        }
    }
    
    
    public void loadChannelData() 
    {
        // While offline, the list is made invisible (keeping its space) and the retry view is
        // shown instead; no request is sent.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE)
        {
            noNetView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            return;
        }
        noNetView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        
        AbstractHttpClient httpClient = new CacheHttpClient(
                new HttpEventListener() {
                    @Override
                    public void onHttpEvent(int requestId,
                            Object responseObject) {
                        switch (requestId) {
                            // Listener id 5 parses the channel page; a null body returns and
                            // leaves the list visible but empty.
                            case 5:
                                if (null == responseObject) {
                                    return;
                                }
                                String responseString = (String) responseObject;
                                parseChannelPage(responseString);
                                break;
                            // The branch for listener id 0 shows the same no-network view as the
                            // offline case, whose tap calls this method again.
                            case 0:
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() 
                                    {
                                        noNetView.setVisibility(View.VISIBLE);
                                        listView.setVisibility(View.INVISIBLE);
                                    }
                                });
                                break;
                        }
                    }
                });
        String url = URL.URL_BOOKLIST_CHANNEL;
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        BaseLoginTask.signParams(params);
        httpClient.postAsync(URL.appendURLParamNoSign(url), params);
    }

    // 解析栏目信息数据
    private void parseChannelPage(String responseString) {
        try {
            JSONObject json = new JSONObject(responseString);
            // "body" is an array of classes, each with header values and a booklist_info holding
            // that class's lists.
            JSONArray bodyArray = json.optJSONArray("body");
            for (int i = 0; i < bodyArray.length(); i++) 
            {
                JSONObject bodyObj = bodyArray.optJSONObject(i);
                // Header values for the class: has_more, class_name, id, "size" (stored as
                // favorCount) and booklist_info.total (stored as privacyLevel).
                String hasMore = bodyObj.optString("has_more");
                String className = bodyObj.optString("class_name");
                String classId = bodyObj.optString("id");
                int favorCount = bodyObj.optInt("size");
                JSONObject bookListObj = bodyObj.optJSONObject("booklist_info");
                JSONArray bookLists = bookListObj.optJSONArray("book_lists");
                int privacyLevel = bookListObj.optInt("total");
                
                // the last class is the one continued by load more
                if(i == bodyArray.length() - 1)
                {
                    this.hasMore = hasMore;
                    this.lastClassId = classId;
                    // Paging resumes right after the lists already returned for the last class: a
                    // size of 3 makes the first load-more request start at 4.
                    this.start = favorCount + 1;
                }
                
                for (int j = 0; j < bookLists.length(); j++) 
                {
                    JSONObject bookList = bookLists.optJSONObject(j);
                    BooklistInfo bookListInfo = new BooklistInfo();
                    // Only the first list of each class carries the header values, so getView
                    // draws the class title and the More link above that row alone.
                    if(j == 0)
                    {
                        bookListInfo.bookListName = hasMore;
                        bookListInfo.coverUrl = classId;
                        bookListInfo.privacyLevel = privacyLevel;
                        bookListInfo.favorCount = favorCount;
                        
                    }
                    // Every row keeps its class name, which the More link and the row click send
                    // in analytics events.
                    bookListInfo.nameKey = className;
                    bookListInfo.tags = bookList.optString("description");
                    bookListInfo.bookCount = bookList.optInt("comment_num");
                    bookListInfo.createTime = bookList.optString("create_time");
                    bookListInfo.shareUrl = bookList.optString("user_nick");
                    bookListInfo.remark = bookList.optString("id");
                    bookListInfo.detailUrl = bookList.optString("name");
                    bookListInfo.status = bookList.optInt("count");
                    bookListInfo.viewCount = bookList.optInt("like");
                    bookListInfo.lastModified = bookList.optString("cover");
                    bookListInfo.sortOrder = bookList.optInt("user_level");
                    bookListInfo.listId = bookList.optString("type");
                    bookListInfo.collectCount = bookList.optInt("fav_num");
                    JSONArray tags = bookList.optJSONArray("tags");
                    for (int index = 0; index < tags.length(); index++) 
                    {
                        bookListInfo.defaultText = bookListInfo.defaultText + tags.optString(index) + "、"; 
                    }
                    if(tags.length() > 0)
                    {
                        bookListInfo.defaultText = bookListInfo.defaultText.substring(0,bookListInfo.defaultText.length()-1);
                    }
                    
                    // Only rows of the last class are recorded in bookIds, since only that class
                    // is extended by loadMore; rows of earlier classes are added without a
                    // duplicate check.
                    if(i == bodyArray.length() - 1)
                    {
                        if (!bookIds.contains(bookListInfo.remark)) 
                        {
                            bookIds.add(bookListInfo.remark);
                            this.bookLists.add(bookListInfo);
                        }
                    }
                    else
                    {
                        this.bookLists.add(bookListInfo);
                    }
                }
            }
            getHandler().post(new Runnable() {
                @Override
                public void run() 
                {
                    // Inside this runnable, hasMore and bookLists are the activity fields, because
                    // the locals with those names belong to the loop above. Any value other than
                    // "yes" removes the footer, so paging never starts.
                    if(!"yes".equals(hasMore))
                    {
                        listView.removeFooterView(footerView);
                    }
                    else
                    {
                        // Lets the first time the footer scrolls into view trigger loadMore.
                        loading = true;
                    }
                    
                    // With no rows at all, the footer is removed in a further post instead of
                    // showing an empty list with a footer.
                    if (adapter != null && bookLists!=null && bookLists.size()>0)
                        adapter.updateData(bookLists);
                    else
                    {
                        getHandler().post(new Runnable() 
                        {
                            @Override
                            public void run()
                            {
                                listView.removeFooterView(footerView);
                            }
                        });
                    }
                }
            });
        } 
        catch (Exception e) 
        {
            // A malformed channel page is shown as the no-network state, so a tap on it retries
            // the whole request.
            getHandler().post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    noNetView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            });
            LOG.E("log", e.getMessage());
        }
    }
    
    
    @Override
    public void assembleToolbar() 
    {
        // Sets the title and menu, and adds a play-state indicator as a custom toolbar view.
        mToolbar.setTitle(R.string.booklist_channel_title);
        mToolbar.inflateMenu(R.menu.menu_booklist_channel);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() 
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int menuId = item.getItemId();
                switch (menuId)
                {
                    // Opens the user's own book lists with a left-push transition.
                    case R.id.menu_booklist_channel_my_bklist:
                    {
                        // 我的书单
                        Intent intent = new Intent(ActivityBookListChannel.this, ActivityMyBookList.class);
                        startActivity(intent);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                                R.anim.push_left_out);
                        
                    }
                        break;
                    // Records a search event from this channel and launches the search plugin with
                    // a bundle asking for book-list results; any failure is only logged.
                    case R.id.menu_booklist_channel_search:
                        try
                        {
                            ArrayMap<String, String> map =
                                    new ArrayMap<String, String>();
                            map.put("pos", "bkchannel");
                            BEvent.event("search", map);
                            
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "searchResult");
                            bundle.putString("data", "{'type':'bkList'}");
                            PluginFactory.launchSearchPlugin(
                                ActivityBookListChannel.this,
                                bundle, 0);
                        } 
                        catch (Exception e)
                        {
                            LOG.E("log", e.getMessage());
                        }
                    default:
                        break;
                }
                return true;
            }
        });
        
        // Sized from dimension resources, tinted with the theme title color, and registered with
        // PlayEntryUtils after it is added to the toolbar.
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addCustomView(playTrendsView);
        PlayEntryUtils.addView(playTrendsView);            
    }
    
    @Override
    public void finish()
    {
        super.finish();
        // The transition is set after super.finish, so closing plays the right-push animation.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from request code 4353 are handled here, and a result without data changes
        // nothing.
        if(requestCode == 4353)
        {
            if(data != null)
            {
                // -1 marks a count the result did not include, so only the counts that were
                // returned overwrite the entry.
                int collect = data.getIntExtra("collect", -1);
                int doLike = data.getIntExtra("doLike", -1);
                if(bookLists != null)
                {
                    // clickedPosition was set on the row tap that opened the list, so this is the
                    // entry that was viewed.
                    BooklistInfo info = bookLists.get(clickedPosition);
                    if(info != null && adapter != null)
                    {
                        if(collect != -1)
                        {
                            info.collectCount = collect ;
                        }
                        if(doLike != -1)
                        {
                            // The returned like count goes into viewCount, the field getView shows
                            // as the like number, since parsing stores "like" there.
                            info.viewCount = doLike;
                        }
                        // The adapter holds a copy of the list but the same BooklistInfo objects,
                        // so this refresh draws the changed counts.
                        adapter.updateData(bookLists);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // While the channel layout is in state 11, back toggles it instead of closing the
            // activity.
            if(channelLayout.state == 11)
            {
                channelLayout.toggle();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public class BookListAdapter extends BaseAdapter
    {
        /**
         * Copy of the activity's list; it changes only through updateData, so the list view never
         * sees a half-updated list.
         */
        public ArrayList<BooklistInfo> items = new ArrayList<BooklistInfo>();
        public BookListAdapter() 
        {
        }
        
        public void updateData(ArrayList<BooklistInfo> items)
        {
            if (items != null)
            {
                // clone copies the list, not the BooklistInfo objects, so changes made to an entry
                // still show after the next refresh.
                this.items = (ArrayList<BooklistInfo>) items.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() 
        {
            return items.size();
        }

        /**
         * Returns the position rather than the entry; callers that need the data use items
         * directly.
         */
        @Override
        public Object getItem(int position) 
        {
            return position;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
            View v = null;
            final BooklistInfo bl = items.get(position);
            final ViewHolder holder;
            // New rows inflate the layout and cache their child views in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) 
            {
                holder = new ViewHolder();
                v = View.inflate(ActivityBookListChannel.this,
                        R.layout.booklist_channel_item, null);
                holder.itemText = (BookListItemTextView) v.findViewById(R.id.booklist_item_textview);
                holder.picBg = (ImageView) v.findViewById(R.id.booklist_pic_bg);
                holder.bottomLayout = v.findViewById(R.id.booklist_bottom_ll);
                holder.titleBg = v.findViewById(R.id.booklist_channel_title_bg);
                holder.titleLayout = v.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) v.findViewById(R.id.booklist_title_name);
                holder.titleMore = (TextView) v.findViewById(R.id.booklist_title_more);
                holder.pic = (BookListChannelIconView) v.findViewById(R.id.booklist_pic);
                v.setTag(holder);
            } 
            else 
            {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }
            
            // Recycled rows may carry title state from another position, so the divider is hidden
            // and each branch below sets the title views again.
            holder.titleBg.setVisibility(View.GONE);
            holder.booklistInfo = bl;
            // A non-empty coverUrl, which holds the class id here, marks the first row of a class
            // and shows the class title.
            if(!TextUtils.isEmpty(bl.coverUrl))
            {
                holder.titleLayout.setVisibility(View.VISIBLE);
                // More shows when the class has has_more "yes" and its total exceeds the lists
                // returned: total 25 with size 3 shows it, and total 3 with size 3 hides it.
                if("yes".equals(bl.bookListName) && bl.privacyLevel > bl.favorCount)
                {
                    holder.titleMore.setVisibility(View.VISIBLE);
                    holder.titleMore.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) 
                        {
                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                            map.put("block", holder.booklistInfo.nameKey);
                            BEvent.event("bklist_more", map);
                            
                            Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                            // The class id stored in coverUrl is passed so the More screen can
                            // load this class.
                            intent.putExtra(EXTRA_BOOKLIST_CLASS_ID,holder.booklistInfo.coverUrl);
                            intent.putExtra(EXTRA_BOOKLIST_TYPE,BOOKLIST_TYPE_CLASS);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(),R.anim.push_left_in,
                                    R.anim.push_left_out);
                        }
                    });
                }
                else
                {
                    holder.titleMore.setVisibility(View.GONE);
                }
                holder.titleName.setText(bl.nameKey);
                // The divider above a class title is shown on every title row except the very
                // first.
                if (position != 0) 
                    holder.titleBg.setVisibility(View.VISIBLE);
                
            }
            else
            {
                holder.titleLayout.setVisibility(View.GONE);
            }
            
            // Position 7 gives 7 % 5 = 2, the third background.
            holder.picBg.setImageResource(getIconBg(position));
            // The cache key comes from the cover URL, which is stored in lastModified.
            holder.coverKey = FileDownloadConfig.getDownloadFullIconPathHashCode(bl.lastModified);
            final Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(
                    holder.coverKey, COVER_WIDTH, COVER_HEIGHT);
            // On a cache miss the icon is reset first, so a recycled row does not keep showing the
            // previous cover while the new one loads.
            if (BitmapUtils.isBitmapInvalid(cachedBitmap)) {
                holder.pic.reset();
                VolleyLoader.getInstance().get(bl.lastModified, holder.coverKey,
                        new ImageListener() 
                        {
                            @Override
                            public void onErrorResponse(ErrorVolley error) 
                            {
                            }

                            @Override
                            public void onResponse(
                                    ImageContainer response,
                                    boolean isImmediate) 
                            {
                                // The key check drops responses meant for a cover this recycled
                                // row no longer shows.
                                if (!BitmapUtils.isBitmapInvalid(response.mBitmap)
                                        && response.mCacheKey.equals(holder.coverKey))
                                {
                                    holder.pic.setBitmapAnim(response.mBitmap);
                                }
                            }
                        }, COVER_WIDTH, COVER_HEIGHT);
            } 
            else 
            {
                // A cached bitmap is set directly, without the fade used for network loads.
                holder.pic.setBitmap(cachedBitmap);
            }
            
            // Arguments in order: list name, creator nick, joined tags, description, book count
            // with "本", level with "LV", collect count and like count.
            holder.itemText.setText(bl.detailUrl,
                                    bl.shareUrl,
                                    "标签：" + bl.defaultText,
                                    bl.tags,
                                    bl.status + "本",
                                    "LV"+ bl.sortOrder,
                                    String.valueOf(bl.collectCount),
                                    String.valueOf(bl.viewCount));
            holder.bottomLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    try 
                    {
                        // Recorded before opening the list, so onActivityResult updates the entry
                        // that was tapped.
                        clickedPosition = position;
                        BookListNavigator.openBookListForResult(ActivityBookListChannel.this, holder.booklistInfo.remark);
                        
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        // rec_pos joins the class name and the row position, such as a class name
                        // followed by "_4".
                        map.put("rec_pos", holder.booklistInfo.nameKey+"_"+position);
                        map.put("bklist", holder.booklistInfo.remark);
                        BEvent.event("bkChannel_view",map);
                    } 
                    catch (Exception e) 
                    {
                        LOG.E("log", e.getMessage());
                    }
                }
            });
            return v;
        }
    }   
    
    /**
     * Cycles through the five backgrounds by position modulo the array length.
     */
    public static int getIconBg(int postiton)
    {
        return ICON_BG_RES[postiton % ICON_BG_RES.length];
    }
    
    /**
     * Cached child views of one channel row, plus the entry and cover key it currently shows.
     */
    public static class ViewHolder 
    {
        public BooklistInfo booklistInfo;
        /**
         * Key of the cover this row expects; an async image response is applied only when its
         * cache key matches this value.
         */
        public String coverKey;
        public ImageView picBg;
        public BookListChannelIconView pic;
        public BookListItemTextView itemText;
        public View titleBg;
        public View titleLayout;
        public TextView titleName;
        public TextView titleMore;
        public View bottomLayout;
    }




}
