/*
 * Loads the discover tab's item list from DISCOVER_URL through an HttpChannel, with this presenter
 * as both event callback and cache checker. Cached text goes through isCacheAvailable and network
 * text through onHttpEvent, and both are parsed by parseDiscover, which renders on the UI thread.
 * The loading and loaded flags keep only one request in flight and stop refetching after a network
 * response has parsed. An account change clears loaded and empties the view, so the next
 * requestData fetches again. Red-point state for each item is kept in SPHelper as the last seen
 * focus styleId.
 */
package app.maintab.recommend;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.HttpChannel;

import app.plugin.PageRouter;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.CacheChecker;
import zalverel.http2.HttpRequest;
import zalverel.discover.DiscoverItems;
import zalverel.discover.DiscoverUrls;

import java.util.Map;

import org.json.JSONException;

/**
 * @Description: 发现页Presenter
 */
public class DiscoverPresenter extends FragmentPresenter<DiscoverFragment> implements HttpEventCallback, CacheChecker {
    public static final String TAG = "DiscoverPresenter";

    /**
     * True while a request is in flight and cleared on error or finish, so requestData can't start
     * a second one.
     */
    public boolean loading;
    /**
     * Set only by network data that parses without exception, even when it has no items; cached
     * data never sets it.
     */
    public boolean loaded;
    public Activity activity;
    public HttpChannel httpChannel;
    public DiscoverItems discoverData;

    public DiscoverPresenter(DiscoverFragment view) {
        super(view);
    }

    /**
     * Renders an empty DiscoverItems, which blanks the list before real data arrives or after an
     * account change.
     */
    private void refreshView() {
        DiscoverItems bindData = new DiscoverItems();
        getView().renderData(bindData);
    }

    public static void refreshDiscover(DiscoverPresenter presenter) {
        presenter.refreshView();
    }

    /**
     * Returns true only when the data parses and has at least one item; isCacheAvailable uses this
     * as its verdict on the cache. If parsing throws, discoverData keeps its previous value.
     */
    private boolean parseDiscover(String data, boolean isCache) {
        boolean success = false;
        try {
            discoverData = new DiscoverItems(data);

            if (!isCache) {
                loaded = true;
            }

            if (discoverData.items.size() != 0) {
                // Rendering is posted to the UI thread and attachment is checked inside the
                // runnable, since the view may detach before it runs.
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().renderData(discoverData);
                        }
                    }
                });
                success = true;
            }

        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        } catch (JSONCodeException e) {
            LOG.E("log", e.getMessage());
            // Server error messages are toasted only for network data, so a stale cache never
            // raises a toast.
            if (!isCache) {
                APP.showToast(e.getMessage());
            }
        }
        return success;
    }

    public void requestData() {
        // loaded is checked first, so after a successful load neither resume nor the tab message
        // sends another request.
        if (loaded) return;
        if (loading) return;

        loading = true;
        httpChannel = new HttpChannel();
        httpChannel.setHttpEventCallback(this);
        httpChannel.setCacheChecker(this);
        httpChannel.fetchString(URL.appendURLParamNoSign(DiscoverUrls.DISCOVER_URL), 11, 1);
    }

    public void onItemClicked(LineItemData item) {
        String url = item.url;
        if (TextUtils.isEmpty(url)) return;

        String newUrl = Util.pinUrlParam(url, "pca=discovery");
        openUrl(newUrl);

        // Saving the current styleId makes shouldShowRedPoint return false for this item until the
        // server sends a different styleId. For example, after storing 3, a later styleId of 4
        // shows the dot again.
        if (item.focus.selected) {
            SPHelper.getInstance().setInt(redPointKey(item), item.focus.styleId);
        }
    }

    public void openUrl(String url) {
        PageRouter.openUrl(activity, URL.appendURLParamNoSign(url), null);
    }

    public boolean shouldShowRedPoint(String itemId, LineItemData.Focus focus) {
        if (!focus.selected)
            return false;
        // itemId is used directly as the key, so callers must pass redPointKey(item) to match the
        // value saved on click. Because the default is 0, a focus with styleId 0 never shows a
        // dot.
        int preStyle = SPHelper.getInstance().getInt(itemId, 0);
        return (preStyle != focus.styleId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 910030:
                // Only when attached does the list scroll to top, refetch (a no-op once loaded)
                // and log the tab click; otherwise the message goes to super.
                if (isViewAttached()) {
                    result = true;
                    getView().scrollToTop();

                    requestData();

                    Map<String, String> action = new ArrayMap<>();
                    action.put("page_type", "tab_bar");
                    action.put("cli_res_type", "fn_tab");
                    action.put("cli_res_id", "2");
                    action.put("act_type", "top");
                    BEvent.clickEvent(action, true, null);
                }
                break;
        }
        // Unhandled messages, and this one when the view is detached, fall through to the
        // superclass.
        return result ? result : super.handleMessage(msg);
    }

    @Override
    public boolean isCacheAvailable(String data) {
        return parseDiscover(data, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getView().getActivity();
        // Registered here and removed in onDestroy, so the listener lives only for the presenter's
        // lifetime.
        Account.getInstance().addAccountChangeCallback(accountListener);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeAccountChangeCallback(accountListener);
        super.onDestroy();
    }

    @Override
    public void onHttpEvent(HttpRequest task, int event, Object data) {
        switch (event) {
            case PluginRely.HTTP_EVENT_ON_ERROR:
                // loaded stays false on error, so the next onResume or tab message retries the
                // fetch.
                loading = false;
                break;
            case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                loading = false;
                parseDiscover((String) data, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        requestData();
        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Clears the list first; if a network load already finished, the kept data is shown again,
        // and requestData then does nothing.
        refreshView();
        if (loaded) {
            getView().renderData(discoverData);
        }
        requestData();
    }

    public String redPointKey(LineItemData item) {
        return "discover_red_point_" + item.id;
    }

    public IAccountChangeCallback accountListener = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String type, String result) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String type, String result) {
            // Clearing loaded lets the next requestData fetch data for the new account, and the
            // view is blanked on the UI thread meanwhile.
            loaded = false;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        refreshDiscover(DiscoverPresenter.this);
                    }
                }
            });
            return false;
        }
    };
}
