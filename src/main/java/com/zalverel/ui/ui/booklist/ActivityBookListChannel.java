/*
 * Shows a channel of book lists grouped by class, plus a panel of search tag groups, all fetched
 * over HTTP. loadChannels fetches the grouped first screen, and parseClassBookLists flattens every
 * group into the shared `books` list. It also records the last group's classId and start offset,
 * so that scrolling to the end, or tapping the footer, calls loadMoreBooks to page through that
 * one group via parseBookLists. Responses are parsed on the listener's callback thread and every
 * view change is posted to the handler. The adapter keeps its own copy of `books`, and updateBooks
 * replaces that copy whenever the master list changes.
 */
package com.zalverel.ui.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import model.BookListItem;

import navigation.BookListNavigator;

import signing.UrlParamSigner;

import bitmap.BitmapUtil;

import http.HttpRequest;
import http.HttpRequestImpl;
import http.HttpEventListener;

import theme.ThemeApplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity with three entry points for loading: onCreate starts the channel load, the no-net views
 * retry their load, and the footer or scrolling pages the last group.
 */
public class ActivityBookListChannel extends ActivityBase {
    public static final String EXTRA_CLASS_ID = "booklist_class_id";
    /**
     * Sent under EXTRA_TYPE to ActivityBookListChannelMore. TYPE_CLASS goes with EXTRA_CLASS_ID
     * (the "more" link on a group header) and TYPE_TAG goes with EXTRA_TAG_STR (a tapped search
     * tag).
     */
    public static final int TYPE_CLASS = 1, TYPE_TAG = 2;
    public static final String EXTRA_TYPE = "booklist_type", EXTRA_TAG_STR = "booklist_tag_str";
    public static final String EXTRA_ENTRY_TYPE = "entry_type";//打开channel的入口类型，1默认，2搜索
    public static final int ENTRY_TYPE_DEFAULT = 1, ENTRY_TYPE_SEARCH = 2;

    public BookListChannelLayout channelLayout;
    public View searchLoadingView, searchNoNetView, channelNoNetView, loadingIcon, progressView, footerView;
    public ListView listView;
    public TextView footerText;
    public LinearLayout searchTagsLayout;
    public PlayTrendsView playTrendsView;

    public BookListAdapter adapter;
    /**
     * Gate that keeps at most one page request in flight. loadMoreBooks clears it before sending,
     * and it is set again only by a successful channel or page parse or by a footer tap.
     */
    public boolean canLoadMore = false;
    /**
     * LinkedHashMap keeps the server's group order, so renderTags adds the tag groups in the order
     * they arrived.
     */
    public LinkedHashMap<String, ArrayList<String>> tagGroups = new LinkedHashMap();
    /**
     * hasMore is the last group's "has_more" string, which is compared against "yes"; classId is
     * the id of that last group, the only one paged here.
     */
    public String hasMore, classId;
    /**
     * nextStart is the 1-based start sent to the paging endpoint. It begins at the last group's
     * size + 1 and grows by pageSize after each page; e.g. size 6 gives 7, then 17, and with total
     * 15 paging stops. currentPosition is the row last tapped.
     */
    public int total, nextStart = 1, pageSize = 10, currentPosition;
    /**
     * Ids already listed for the paged (last) group, so items repeated across pages are added only
     * once.
     */
    public HashSet<String> bookIds = new HashSet<>();
    /**
     * Master list of rows in display order; the adapter only ever receives clones of it.
     */
    public ArrayList<BookListItem> books = new ArrayList();

    /**
     * Row icon backgrounds, cycled by row position through getIconBackground.
     */
    public static final Integer ICON_BACKGROUNDS[] = {
            R.drawable.booklist_channel_item_icon_bg1,
            R.drawable.booklist_channel_item_icon_bg2,
            R.drawable.booklist_channel_item_icon_bg3,
            R.drawable.booklist_channel_item_icon_bg4,
            R.drawable.booklist_channel_item_icon_bg5
    };

    /**
     * Cover size in pixels, fixed when the class loads. The same size is used for the cache lookup
     * and for the network request, so both refer to the same scaled bitmap.
     */
    public static final int ITEM_WIDTH = Util.dipToPixel(APP.getAppContext(), 90),
            ITEM_HEIGHT = Util.dipToPixel(APP.getAppContext(), 120);

    /**
     * Binds the views and wires the listeners; it uses findViewById, so it must run after
     * setContentView.
     */
    private void initView() {
        searchLoadingView = findViewById(R.id.booklist_search_loadding);
        loadingIcon = findViewById(R.id.booklist_search_loadding_iv);

        channelNoNetView = findViewById(R.id.booklist_channel_no_net);
        channelNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A net type of -1 is treated as offline: a toast is shown and no request is made.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadChannels();
                }
            }
        });

        searchNoNetView = findViewById(R.id.booklist_search_no_net);
        searchNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadSearchTags();
                }
            }
        });

        findViewById(R.id.booklist_channel_search_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelSearch.class);
                startActivity(intent);
                // Zero animation resources turn off the transition when the search screen opens.
                Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);

                BEvent.event("bklistSearch");
            }
        });

        channelLayout = (BookListChannelLayout) findViewById(R.id.channel_layout);
        searchTagsLayout = (LinearLayout) findViewById(R.id.booklist_channel_search_tags_ll);

        listView = (ListView) findViewById(R.id.booklist_channel_listview);
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        progressView = footerView.findViewById(R.id.load_more_progress);
        ((AnimationDrawable) progressView.getBackground()).start();
        footerText = (TextView) footerView.findViewById(R.id.load_more_text);
        // The footer acts as a retry button after a failed page. The failure path leaves
        // canLoadMore false, so the tap must set it back to true, or loadMoreBooks would do
        // nothing.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerView.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
                footerText.setText(getResources().getString(R.string.dealing_tip));
                canLoadMore = true;
                loadMoreBooks();
            }
        });
        // Disabled until a page request fails, so ordinary taps on the footer do nothing while
        // paging runs by scrolling.
        footerView.setEnabled(false);

        listView.addFooterView(footerView);
        adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last adapter row, the footer included, is on screen. This fires on
                // many scroll events, but loadMoreBooks sends a request only while canLoadMore is
                // set, so at most one page is in flight.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMoreBooks();
                }
            }
        });
    }

    /**
     * Fetches the tag groups for the search panel. While offline it shows only the retry view;
     * otherwise it shows the animated loading view until parseTagGroups or the failure branch
     * hides it.
     */
    public void loadSearchTags() {
        if (Device.getNetType() == -1) {
            searchNoNetView.setVisibility(View.VISIBLE);
        } else {
            searchNoNetView.setVisibility(View.GONE);
            searchLoadingView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) loadingIcon.getBackground()).start();

            HttpRequest httpRequest = new HttpRequestImpl(new HttpEventListener() {
                @Override
                public void onHttpEvent(int i, final Object o) {
                    switch (i) {
                        // Event 5 carries the response body as a String. It is parsed right here,
                        // and parseTagGroups posts its own UI work.
                        case 5:
                            if (o == null) {
                                return;
                            }
                            String content = (String) o;
                            parseTagGroups(content);
                            break;
                        // Event 0 is handled as failure. The loading view is removed from
                        // searchTagsLayout entirely, not just hidden, and the retry view is shown.
                        case 0:
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    searchTagsLayout.removeView(searchLoadingView);
                                    searchTagsLayout.invalidate();
                                    searchNoNetView.setVisibility(View.VISIBLE);
                                }
                            });
                            break;
                    }
                }
            });

            String url = URL.URL_BOOKLIST_SEARCH_TAG;
            Map<String, String> map = new ArrayMap<>();
            // Parameters are signed into the map by UrlParamSigner, which onCreate initialises
            // first. The URL is then built with appendURLParamNoSign.
            UrlParamSigner.sign(map);
            httpRequest.sendRequest(URL.appendURLParamNoSign(url), map);
        }
    }

    /**
     * Fetches the grouped first screen of book lists. While offline it hides the list with
     * INVISIBLE, so the list keeps its layout space, and shows the retry view instead.
     */
    public void loadChannels() {
        if (Device.getNetType() == -1) {
            channelNoNetView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            channelNoNetView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            HttpRequest httpRequest = new HttpRequestImpl(new HttpEventListener() {
                @Override
                public void onHttpEvent(int i, final Object o) {
                    switch (i) {
                        // A non-null body goes to parseClassBookLists on this callback thread;
                        // that method posts its own view updates.
                        case 5:
                            if (o == null) {
                                return;
                            }
                            String content = (String) o;
                            parseClassBookLists(content);
                            break;
                        // Failure gives the same view state as the offline branch above, so
                        // tapping channelNoNetView retries.
                        case 0:
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    channelNoNetView.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.INVISIBLE);
                                }
                            });
                            break;
                    }
                }
            });

            String url = URL.URL_BOOKLIST_CHANNEL;
            Map<String, String> map = new ArrayMap<>();
            map.put("user_name", Account.getInstance().getUserName());
            UrlParamSigner.sign(map);
            httpRequest.sendRequest(URL.appendURLParamNoSign(url), map);
        }
    }

    /**
     * Requests the next page of the last group, starting at nextStart. With canLoadMore false this
     * is a no-op, so repeated scroll events are harmless.
     */
    public void loadMoreBooks() {
        if (canLoadMore) {
            // Cleared before sending so that scroll events arriving during the request cannot
            // start a second one.
            canLoadMore = false;

            HttpRequest httpRequest = new HttpRequestImpl(new HttpEventListener() {
                @Override
                public void onHttpEvent(int i, final Object o) {
                    switch (i) {
                        case 5:
                            if (o == null) {
                                return;
                            }
                            String content = (String) o;
                            parseBookLists(content);
                            break;
                        case 0:
                            // On failure the footer becomes a tappable error message. canLoadMore
                            // stays false, so scrolling no longer pages, and only a footer tap
                            // resumes.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    footerView.setEnabled(true);
                                    canLoadMore = false;
                                    progressView.setVisibility(View.GONE);
                                    footerText.setText(getResources().getString(R.string.cloud_note_error));
                                }
                            });
                            break;
                    }
                }
            });

            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            Map<String, String> map = new ArrayMap<>();
            map.put("user_name", Account.getInstance().getUserName());
            // classId, nextStart and pageSize all come from the last parse, so the first page
            // request continues right after the items the channel response already gave.
            map.put("class_id", classId);
            map.put("start", String.valueOf(nextStart));
            map.put("size", String.valueOf(pageSize));
            UrlParamSigner.sign(map);
            httpRequest.sendRequest(URL.appendURLParamNoSign(url), map);
        }
    }

    /**
     * Builds tagGroups from body[].name and body[].values. A missing "body" or "values" array
     * makes optJSONArray return null and throws; the catch then shows the retry view.
     */
    private void parseTagGroups(String content) {
        try {
            // Cleared first, so a retry replaces the groups instead of adding to them.
            tagGroups.clear();
            JSONObject jsonObject = new JSONObject(content);
            JSONArray jsonArray = jsonObject.optJSONArray("body");
            JSONArray values;
            JSONObject classObj;
            String tag;
            ArrayList<String> arrayList;
            for (int i = 0; i < jsonArray.length(); i++) {
                classObj = jsonArray.optJSONObject(i);
                values = classObj.optJSONArray("values");
                tag = classObj.optString("name");
                arrayList = new ArrayList<>();
                for (int j = 0; j < values.length(); j++) {
                    arrayList.add(values.getString(j));
                }
                tagGroups.put(tag, arrayList);
            }
            // Posted because this runs on the HTTP callback thread. The loading view is hidden
            // before renderTags adds the group views below it.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    searchLoadingView.setVisibility(View.GONE);
                    searchTagsLayout.invalidate();
                    renderTags();
                }
            });
        } catch (Exception e) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    searchLoadingView.setVisibility(View.GONE);
                    searchTagsLayout.invalidate();
                    searchNoNetView.setVisibility(View.VISIBLE);
                }
            });
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Flattens every class group into `books`. The first item of each group carries that group's
     * header data (groupId, hasMore, total, size), and the adapter draws a header only where
     * groupId is set. The last group alone sets the paging state and has its ids recorded in
     * bookIds.
     */
    private void parseClassBookLists(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray jsonArray = jsonObject.optJSONArray("body");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject classObj = jsonArray.optJSONObject(i);
                // This local shadows the field, which is assigned only for the last group below.
                final String hasMore = classObj.optString("has_more");
                String className = classObj.optString("class_name");
                String groupId = classObj.optString("id");
                int groupSize = classObj.optInt("size");
                JSONObject infoObj = classObj.optJSONObject("booklist_info");
                JSONArray bookListsObj = infoObj.optJSONArray("book_lists");
                int groupTotal = infoObj.optInt("total");
                // Only the last group is paged later. Its shown size becomes the offset: e.g. a
                // last group with size 6 gives nextStart 7, so the first page request starts at
                // item 7.
                if (i == jsonArray.length() - 1) {
                    this.hasMore = hasMore;
                    classId = groupId;
                    nextStart = groupSize + 1;
                }
                for (int j = 0; j < bookListsObj.length(); j++) {
                    JSONObject bookObj = bookListsObj.optJSONObject(j);
                    BookListItem bookListItem = new BookListItem();
                    //第一条数据的时候添加各分组及更多信息
                    if (j == 0) {
                        bookListItem.hasMore = hasMore;
                        bookListItem.groupId = groupId;
                        bookListItem.groupTotal = groupTotal;
                        bookListItem.groupSize = groupSize;
                    }

                    bookListItem.className = className;
                    bookListItem.description = bookObj.optString("description");
                    bookListItem.commentNum = bookObj.optInt("comment_num");
                    bookListItem.createTime = bookObj.optString("create_time");
                    bookListItem.userNick = bookObj.optString("user_nick");
                    bookListItem.id = bookObj.optString("id");
                    bookListItem.name = bookObj.optString("name");
                    bookListItem.count = bookObj.optInt("count");
                    bookListItem.like = bookObj.optInt("like");
                    bookListItem.cover = bookObj.optString("cover");
                    bookListItem.userLevel = bookObj.optInt("user_level");
                    bookListItem.type = bookObj.optString("type");
                    bookListItem.favNum = bookObj.optInt("fav_num");
                    JSONArray tagsObj = bookObj.optJSONArray("tags");
                    // Each tag is appended with a trailing "、"; when there is at least one tag,
                    // the substring below cuts the final separator. A missing "tags" array makes
                    // optJSONArray return null and throws into the catch.
                    for (int k = 0; k < tagsObj.length(); k++) {
                        bookListItem.tagText += tagsObj.optString(k) + "、";
                    }
                    if (tagsObj.length() > 0) {
                        bookListItem.tagText = bookListItem.tagText.substring(0, bookListItem.tagText.length() - 1);
                    }
                    // Ids of the last group go into bookIds, so a later page repeating one of them
                    // is skipped in parseBookLists. Items of the other groups are added without
                    // that check.
                    if (i == jsonArray.length() - 1) {
                        if (!bookIds.contains(bookListItem.id)) {
                            bookIds.add(bookListItem.id);
                            books.add(bookListItem);
                        }
                    } else {
                        books.add(bookListItem);
                    }
                }
            }
            // Back on the UI thread: without "yes" in the last group's has_more, the footer is
            // removed and paging stays off. Otherwise canLoadMore turns on, so scrolling to the
            // end fetches the next page.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!"yes".equals(hasMore)) {
                        listView.removeFooterView(footerView);
                    } else {
                        canLoadMore = true;
                    }
                    // An empty result still removes the footer (posted once more), so an empty
                    // list never shows a loading footer.
                    if (null != adapter && null != books && books.size() > 0) {
                        adapter.updateBooks(books);
                    } else {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listView.removeFooterView(footerView);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Any parse failure, such as malformed JSON or a missing array, is shown the same way
            // as a network failure, with the list hidden and the retry view visible.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    channelNoNetView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            });
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Parses one page of the last group from body.booklist_info. It updates total, appends only
     * unseen ids to `books`, then advances nextStart and decides on the UI thread whether another
     * page may be requested.
     */
    private void parseBookLists(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONObject infoObj = jsonObject.optJSONObject("body").optJSONObject("booklist_info");
            // total is the size of the whole group, which is compared with nextStart below to
            // detect the end.
            total = infoObj.optInt("total");
            JSONArray bookListsObj = infoObj.optJSONArray("book_lists");
            for (int j = 0; j < bookListsObj.length(); j++) {
                JSONObject bookObj = bookListsObj.optJSONObject(j);
                BookListItem bookListItem = new BookListItem();
                bookListItem.description = bookObj.optString("description");
                bookListItem.commentNum = bookObj.optInt("comment_num");
                bookListItem.createTime = bookObj.optString("create_time");
                bookListItem.userNick = bookObj.optString("user_nick");
                bookListItem.id = bookObj.optString("id");
                bookListItem.name = bookObj.optString("name");
                bookListItem.count = bookObj.optInt("count");
                bookListItem.like = bookObj.optInt("like");
                bookListItem.cover = bookObj.optString("cover");
                bookListItem.userLevel = bookObj.optInt("user_level");
                bookListItem.type = bookObj.optString("type");
                bookListItem.favNum = bookObj.optInt("fav_num");
                JSONArray tagsObj = bookObj.optJSONArray("tags");
                for (int k = 0; k < tagsObj.length(); k++) {
                    bookListItem.tagText += tagsObj.optString(k) + "、";
                }
                if (tagsObj.length() > 0) {
                    bookListItem.tagText = bookListItem.tagText.substring(0, bookListItem.tagText.length() - 1);
                }
                // Duplicates, for example items already given in the channel response, are skipped
                // by id, so each book list appears once.
                if (!bookIds.contains(bookListItem.id)) {
                    bookIds.add(bookListItem.id);
                    books.add(bookListItem);
                }
            }
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // nextStart advances by one page whether or not new items were added. E.g. 7 +
                    // 10 = 17; with total 20 paging continues, and with total 15 the footer shows
                    // END and canLoadMore stays false.
                    nextStart += pageSize;
                    if (nextStart <= total) {
                        canLoadMore = true;
                        footerText.setText(getResources().getString(R.string.dealing_tip));
                        progressView.setVisibility(View.VISIBLE);
                    } else {
                        canLoadMore = false;
                        footerText.setText("END");
                        progressView.setVisibility(View.GONE);
                    }
                    if (null != adapter) {
                        adapter.updateBooks(books);
                    }
                }
            });
        } catch (Exception e) {
            // A parse failure is only logged, and canLoadMore keeps the value loadMoreBooks gave
            // it.
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Adds one inflated view per tag group to searchTagsLayout, in tagGroups order. Each group
     * shows its name over a LimitGridView of tag chips; tapping a chip opens the "more" screen for
     * that tag.
     */
    private void renderTags() {
        Iterator entries = tagGroups.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String tagGroup = (String) entry.getKey();
            final ArrayList<String> tags = (ArrayList) entry.getValue();

            View tagsView = View.inflate(this, R.layout.booklist_channel_tag_item, null);
            ((TextView) tagsView.findViewById(R.id.booklist_tags_name)).setText(tagGroup);
            LimitGridView tagsLimitV = ((LimitGridView) tagsView.findViewById(R.id.booklist_tags_limit));
            tagsLimitV.setGridViewMode(1);
            tagsLimitV.setFixedLineCount(4);
            tagsLimitV.setMaxRowCount((tags.size() / 4) + 1);
            tagsLimitV.setMinSpacingX(Util.dipToPixel(this, 7.5f));
            tagsLimitV.setMinSpacingY(Util.dipToPixel(this, 7.5f));
            tagsLimitV.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens the tag variant of the "more" screen: the tag text goes under
                    // EXTRA_TAG_STR and TYPE_TAG under EXTRA_TYPE, then a "tagClick" event records
                    // the tag.
                    Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                    intent.putExtra(EXTRA_TAG_STR, tags.get(position));
                    intent.putExtra(EXTRA_TYPE, TYPE_TAG);
                    startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);

                    ArrayMap map = new ArrayMap();
                    map.put("tag", tags.get(position));
                    BEvent.event("tagClick", map);
                }
            });
            tagsLimitV.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return tags.size();
                }

                @Override
                public Object getItem(int position) {
                    return tags.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each chip is inflated fresh with its own rounded background. It has a light
                    // frame, and its pressed state is a slightly darker fill and frame, combined
                    // through UiUtil.getPressedStatesDrawable.
                    View v = LayoutInflater.from(ActivityBookListChannel.this).
                            inflate(R.layout.booklist_channel_general_text_view, parent,
                                    false);
                    TextView search_general__text_view_text = (TextView) v.
                            findViewById(R.id.search_general__text_view_text);
                    RoundRectDrawable bgNormal = new RoundRectDrawable(Color.rgb(248,
                            248,
                            248));
                    bgNormal.setFrameColor(Color.rgb(238, 238, 238));
                    bgNormal.setHasFrame(true);
                    RoundRectDrawable bgPress = new RoundRectDrawable(Color.rgb(240, 240,
                            240));
                    bgPress.setFrameColor(Color.rgb(230, 230, 230));
                    bgPress.setHasFrame(true);

                    Drawable drawable = UiUtil.getPressedStatesDrawable(bgNormal, bgPress);

                    search_general__text_view_text.setBackgroundDrawable(drawable);
                    search_general__text_view_text.setText(tags.get(position));
                    return v;
                }
            });
            tagsLimitV.getAdapter().notifyDataSetChanged();
            searchTagsLayout.addView(tagsView);
        }
    }

    /**
     * Picks a background by cycling through the five entries; e.g. position 7 gives index 2, the
     * third background.
     */
    public static int getIconBackground(int id) {
        return ICON_BACKGROUNDS[id % 5];
    }

    /**
     * Adapter over a private copy of the master list. Rows whose item has a groupId start a group
     * and show a title bar; every row shows a cover, its text and a clickable body that opens the
     * detail screen.
     */
    public class BookListAdapter extends BaseAdapter {

        public ArrayList<BookListItem> books = new ArrayList<>();

        /**
         * A null argument is ignored. Otherwise the list is replaced by a shallow clone, so the
         * rows share BookListItem objects with `books`, and edits to those items show after the
         * next refresh.
         */
        public void updateBooks(ArrayList<BookListItem> booksP) {
            if (null != booksP) {
                books = (ArrayList) booksP.clone();
                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookListItem book = books.get(position);
            BookListViewHolder viewHolder;
            View view;
            if (null == convertView) {
                viewHolder = new BookListViewHolder();
                view = View.inflate(ActivityBookListChannel.this, R.layout.booklist_channel_item, null);
                viewHolder.setItemText((BookListItemTextView) view.findViewById(R.id.booklist_item_textview));
                viewHolder.setPicBg((ImageView) view.findViewById(R.id.booklist_pic_bg));
                viewHolder.setBottomLayout(view.findViewById(R.id.booklist_bottom_ll));
                viewHolder.setTitleBg(view.findViewById(R.id.booklist_channel_title_bg));
                viewHolder.setTitleLayout(view.findViewById(R.id.booklist_title_ll));
                viewHolder.setTitleName(((TextView) view.findViewById(R.id.booklist_title_name)));
                viewHolder.setTitleMore(((TextView) view.findViewById(R.id.booklist_title_more)));
                viewHolder.setPic((BookListChannelIconView) view.findViewById(R.id.booklist_pic));
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (BookListViewHolder) view.getTag();
            }
            // Reset first, because a recycled row may still show the title background of the item
            // it held before.
            viewHolder.getTitleBg().setVisibility(View.GONE);
            viewHolder.setBook(book);
            if (!TextUtils.isEmpty(book.groupId)) {
                viewHolder.getTitleLayout().setVisibility(View.VISIBLE);
                // The "more" link appears only when the server says has_more is "yes" and the
                // group total exceeds the items shown; e.g. total 30 with size 6 shows it, while
                // total 6 with size 6 does not.
                if ("yes".equals(book.hasMore) && book.groupTotal > book.groupSize) {
                    viewHolder.getTitleMore().setVisibility(View.VISIBLE);
                    // The listener reads the book through the holder at click time, so a recycled
                    // row opens the group it currently shows.
                    final BookListViewHolder finalViewHolder = viewHolder;
                    viewHolder.getTitleMore().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayMap map = new ArrayMap();
                            map.put("block", finalViewHolder.getBook().className);
                            BEvent.event("bklist_more", map);

                            Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                            intent.putExtra(EXTRA_CLASS_ID, finalViewHolder.getBook().groupId);
                            intent.putExtra(EXTRA_TYPE, TYPE_CLASS);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                                    R.anim.push_left_out);
                        }
                    });
                } else {
                    viewHolder.getTitleMore().setVisibility(View.GONE);
                }
                viewHolder.getTitleName().setText(book.className);
                // The title background appears on every group header except the first row of the
                // list.
                if (position != 0) {
                    viewHolder.getTitleBg().setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.getTitleLayout().setVisibility(View.GONE);
            }

            viewHolder.getPicBg().setImageResource(getIconBackground(position));

            // The cache key is stored on the holder so that the async image callback can check
            // that the row still expects this cover.
            viewHolder.setCacheKey(FileDownloadConfig.getDownloadFullIconPathHashCode(book.cover));

            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(viewHolder.getCacheKey(),
                    ITEM_WIDTH, ITEM_HEIGHT);
            // A missing or recycled cached bitmap counts as a cache miss: the icon is reset and
            // the cover is fetched at the same size used for the lookup.
            if (BitmapUtil.isRecycled(bitmap)) {
                viewHolder.getPic().reset();
                final BookListViewHolder finalViewHolder1 = viewHolder;
                VolleyLoader.getInstance().get(book.cover, finalViewHolder1.getCacheKey(),
                        new ImageListener() {
                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                // The keys are compared because the row may have been recycled for
                                // another book while the image loaded. Without this check, a late
                                // response could show the wrong cover.
                                if (!BitmapUtil.isRecycled(response.mBitmap) &&
                                        response.mCacheKey.equals(finalViewHolder1.getCacheKey())) {
                                    finalViewHolder1.getPic().setBitmapAnim(response.mBitmap);
                                }
                            }

                            @Override
                            public void onErrorResponse(ErrorVolley error) {

                            }
                        }, ITEM_WIDTH, ITEM_HEIGHT);
            } else {
                viewHolder.getPic().setBitmap(bitmap);
            }

            // The row text is assembled here: the tags prefixed with "标签：", the count suffixed
            // with "本", and the user level prefixed with "LV".
            viewHolder.getItemText().setText(book.name, book.userNick,
                    "标签：" + book.tagText, book.description, book.count + "本",
                    "LV" + book.userLevel,
                    String.valueOf(book.favNum), String.valueOf(book.like));

            final BookListViewHolder finalViewHolder = viewHolder;
            viewHolder.getBottomLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // currentPosition is saved before opening the detail screen, so that
                        // onActivityResult knows which row's counts to update.
                        currentPosition = position;
                        BookListNavigator.openDetail(ActivityBookListChannel.this, finalViewHolder.getBook().id);
                        ArrayMap map = new ArrayMap();
                        map.put("rec_pos", finalViewHolder.getBook().className + "_" + position);
                        map.put("bklist", finalViewHolder.getBook().id);
                        BEvent.event("bkChannel_view", map);
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                }
            });

            return view;
        }
    }


    /**
     * Holds a row's child views, its current book, and the cover cache key that the image callback
     * compares against.
     */
    public static class BookListViewHolder {
        public BookListItemTextView itemText;
        public ImageView picBg;
        public View bottomLayout, titleBg, titleLayout;
        public TextView titleName, titleMore;
        public BookListItem book;
        public BookListChannelIconView pic;
        public String cacheKey;//pic cacheKey

        public BookListItemTextView getItemText() {
            return itemText;
        }

        public void setItemText(BookListItemTextView itemText) {
            this.itemText = itemText;
        }

        public ImageView getPicBg() {
            return picBg;
        }

        public void setPicBg(ImageView picBg) {
            this.picBg = picBg;
        }

        public void setBottomLayout(View bottomLayout) {
            this.bottomLayout = bottomLayout;
        }

        public View getBottomLayout() {
            return bottomLayout;
        }

        public View getTitleBg() {
            return titleBg;
        }

        public void setTitleBg(View titleBg) {
            this.titleBg = titleBg;
        }

        public View getTitleLayout() {
            return titleLayout;
        }

        public void setTitleLayout(View titleLayout) {
            this.titleLayout = titleLayout;
        }

        public TextView getTitleName() {
            return titleName;
        }

        public void setTitleName(TextView titleName) {
            this.titleName = titleName;
        }

        public TextView getTitleMore() {
            return titleMore;
        }

        public void setTitleMore(TextView titleMore) {
            this.titleMore = titleMore;
        }

        public BookListItem getBook() {
            return book;
        }

        public void setBook(BookListItem book) {
            this.book = book;
        }

        public BookListChannelIconView getPic() {
            return pic;
        }

        public void setPic(BookListChannelIconView pic) {
            this.pic = pic;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public void setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
        }
    }

    /**
     * Builds the toolbar. Its menu opens either the user's own book lists or the search plugin
     * limited to book lists, and clicks always return true. An audio play-trend view, with colours
     * taken from resources and the theme, is added as a custom view.
     */
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.booklist_channel_title);
        mToolbar.inflateMenu(R.menu.menu_booklist_channel);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_booklist_channel_my_bklist:
                        Intent intent = new Intent(ActivityBookListChannel.this, ActivityMyBookList.class);
                        startActivity(intent);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in,
                                R.anim.push_left_out);
                        break;
                    case R.id.menu_booklist_channel_search:
                        try {
                            ArrayMap arrayMap = new ArrayMap();
                            arrayMap.put("pos", "bkchannel");
                            BEvent.event("search", arrayMap);
                            // The plugin gets the action "searchResult" and a JSON-like data
                            // string that sets the search type to "bkList". A failure to launch is
                            // only logged.
                            Bundle output = new Bundle();
                            output.putString("action", "searchResult");
                            output.putString("data", "{'type':'bkList'}");
                            PluginFactory.launchSearchPlugin(ActivityBookListChannel.this, output, 0);
                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                        }
                        break;
                }
                return true;
            }
        });
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int playPadding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(playPadding, playPadding, playPadding, playPadding);
        mToolbar.addCustomView(playTrendsView);
        ThemeApplier.apply(playTrendsView);
    }

    /**
     * Order matters here: the layout must exist before initView looks up views, and the signer is
     * initialised before loadChannels signs its request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel);

        UrlParamSigner.init();
        initView();
        loadChannels();
        // When the entry type is ENTRY_TYPE_SEARCH, channelLayout is toggled after a 300 ms delay,
        // once the first layout pass has had time to run.
        if (getIntent().getIntExtra(EXTRA_ENTRY_TYPE, ENTRY_TYPE_DEFAULT) == ENTRY_TYPE_SEARCH) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelLayout.animateToggle();
                }
            }, 300);
        }
    }

    /**
     * Applies the push_right animations when leaving; opening the screens reached from here uses
     * push_left.
     */
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Copies the favourite and like counts returned with request code 4353 into the row last
     * opened. A value of -1 is the default for a missing extra, so that count is left unchanged.
     * The adapter then gets a fresh clone so the row redraws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //修改收藏喜欢数
        if (requestCode == 4353 && data != null) {

            int collect = data.getIntExtra("collect", -1), doLike = data.getIntExtra("doLike", -1);
            if (books != null) {
                // currentPosition indexes `books` directly, which works because the adapter's list
                // is a clone in the same order and the footer comes after all the items.
                BookListItem item = books.get(currentPosition);
                if (item != null && adapter != null) {
                    if (collect != -1) {
                        item.favNum = collect;
                    }
                    if (doLike != -1) {
                        item.like = doLike;
                    }
                    adapter.updateBooks(books);
                }
            }
        }
    }

    /**
     * Back first toggles channelLayout when its state is 11 and consumes the key; in any other
     * state the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (channelLayout.state == 11) {
                channelLayout.animateToggle();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
