/*
 * Drives a message screen that shows either a list of message groups or the messages of one group.
 * It reads title, module and group from the fragment arguments and fetches data through
 * MessageGroupApi. It keeps the loaded rows in msgItems, and selection, read marking, deletion and
 * clearing go through MessageActionApi. Every network callback moves to the UI thread with
 * runOnUiThread and checks isViewAttached before touching the fragment, since the view may be gone
 * by the time a reply arrives. The view's isFooterEnabled picks the mode: the news mode pages
 * through one group with lastId, and the other mode lists group rows followed by a division row.
 */
package app.maintab.recommend;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageBaseFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import zalverel.message.ActionCallback;
import zalverel.message.ApiResult;
import zalverel.message.MessageActionApi;
import zalverel.message.MessageGroupApi;
import zalverel.message.ResponseCallback;
import app.plugin.PageRouter;
import zalverel.push.MsgCenterManager;
import zalverel.push2.BreakPayDialog;
import zalverel.push2.MessageViews;
import zalverel.push2.MsgFormatter;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Presenter for message-related fragments.
 * Handles data loading, state management, and user interactions.
 */
public class MessageBasePresenter extends FragmentPresenter<MessageBaseFragment> {

    public static final String TAG = "MessageBasePresenter";
    /**
     * Refresh type tags that requestList stores on MessageRefreshCallback, which uses them to pick
     * how an error is shown; with any other value onError only hides the loading view.
     */
    public static final String REFRESH_TYPE_BY_USER = "refresh_type_by_user";
    public static final String REFRESH_TYPE_BY_DELETE = "refresh_type_by_delete";
    public static final String KEY_IS_SELECTED = "is_selected";
    /**
     * Request code passed to startFragmentForResult when a group row opens a MessageListFragment
     * in onItemClick.
     */
    public static final int REQUEST_CODE_MESSAGE_LIST = 1000;

    /**
     * One callback instance serves every full refresh, and requestList overwrites its refreshType
     * and msgIds before each request, so a pending reply reads whatever values were set last.
     */
    public MessageRefreshCallback refreshCallback = new MessageRefreshCallback();
    /**
     * Rows behind the list: a full refresh replaces them, loadCallback appends to them, and
     * deletion by id removes from them; each item carries its own selected flag.
     */
    public List<MsgItemData> msgItems = new ArrayList<>();
    /**
     * Null until a load completes or setData runs, which is why getTotalMessages checks for null
     * first.
     */
    public ApiResult<MsgBody> messageResult;
    /**
     * Kept up to date step by step by setItemSelected and setAllSelected rather than counted from
     * the items.
     */
    public int selectedCount;
    public String moduleType;
    public String pageTitle;
    public String groupType;
    /**
     * Once true, loadIfNeeded skips fetching while the badge count for the current group is zero.
     */
    public boolean needReload;
    /**
     * Paging cursor: reloadList passes it to fetchListByGroup to get the next page; an overview
     * refresh sets it to an empty string.
     */
    public String lastId;
    /**
     * Stops reportShow from sending its event more than once until setEventShown(false) clears it.
     */
    public boolean eventShown;
    public int unreadCount;

    /**
     * Load-more callback used only by reloadList: it appends the next page rather than replacing
     * the list, and it adds no division row.
     */
    public ResponseCallback<ApiResult<MsgBody>> loadCallback = new ResponseCallback<ApiResult<MsgBody>>() {
        @Override
        public void onError(Exception e) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().onLoadMoreFailed(e);
                }
            });
        }

        @Override
        public void onComplete(ApiResult<MsgBody> result) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    // Zeroes the badge for the group key from getCurrentGroup, because the user
                    // has now loaded that group's messages.
                    MsgCenterManager.getInstance().setMsgNum(0, getCurrentGroup());
                    messageResult = result;
                    List<MsgItemData> messages = messageResult.data.getMsgList();
                    lastId = messageResult.data.getLastId();
                    if (messages != null) {
                        MsgFormatter.formatMessages(messages);
                        // addAll keeps earlier pages, so msgItems grows with each page that loads
                        // successfully.
                        msgItems.addAll(messages);
                    }
                    getView().onRefreshed(messageResult);
                }
            });
        }
    };

    public MessageBasePresenter(MessageBaseFragment view) {
        super(view);
    }

    /**
     * The key used for badge counts in MsgCenterManager: groupType in news mode, otherwise
     * moduleType.
     */
    public String getCurrentGroup() {
        String currentGroup;
        if (isNewsPage()) {
            currentGroup = getGroupType();
        } else {
            currentGroup = getModuleType();
        }
        return currentGroup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isViewAttached()) {
            return;
        }
        // These arguments are the same keys onItemClick puts in the Bundle for
        // MessageListFragment; with no Bundle the three fields stay null.
        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            pageTitle = bundle.getString("title");
            moduleType = bundle.getString("moduleType");
            groupType = bundle.getString("groupType");
        }
    }

    /**
     * Reads from the view without an attach check, so callers must run while the view is attached.
     */
    private int getPageType() {
        return getView().getTabType();
    }

    /**
     * Resets the badge only when the fragment sits inside a parent fragment; a top-level fragment
     * keeps its count.
     */
    private void clearMsgNum() {
        if (!isViewAttached()) {
            return;
        }
        if (getView().getParentFragment() != null) {
            MsgCenterManager.getInstance().setMsgNum(0, getCurrentGroup());
        }
    }

    /**
     * Builds a click event for the tapped row. Outside news mode, group rows report their type and
     * title as the id and name, and other rows report the message id with an empty name. News mode
     * reports the page title and groupType instead.
     */
    private void reportItemClick(MsgItemData msgData) {
        if (msgData == null) {
            return;
        }
        EventMapData eventData = new EventMapData();
        if (!isNewsPage()) {
            eventData.page_type = "message";
            eventData.page_name = "消息中心";
            eventData.cli_res_type = "news";
            if ("msg_group".equals(msgData.getStyle())) {
                eventData.cli_res_id = msgData.getType();
                eventData.cli_res_name = msgData.getTitle();
            } else {
                eventData.cli_res_id = msgData.getId();
                eventData.cli_res_name = "";
            }
            eventData.block_type = "tab";
            if (isViewAttached()) {
                eventData.block_name = getView().getGroupKey();
            } else {
                eventData.block_name = "";
            }
            SimpleArrayMap<String, String> extMap = new ArrayMap<>();
            // An empty string is stored when the time is missing, so the ext map always has a
            // "time" key.
            if (!TextUtils.isEmpty(msgData.getPublishTime())) {
                extMap.put("time", msgData.getPublishTime());
            } else {
                extMap.put("time", "");
            }
            eventData.ext = extMap;
        } else {
            eventData.page_type = "news";
            eventData.page_name = pageTitle;
            eventData.page_key = groupType;
            eventData.cli_res_type = "news";
            eventData.cli_res_id = msgData.getId();
            eventData.cli_res_name = "";
        }
        Util.clickEvent(eventData);
    }

    /**
     * Sends the show event once. Outside news mode, push_open is "1" only when the first row's
     * style name is "notification_switch", so this must run after msgItems is filled.
     */
    private void reportShow() {
        if (eventShown) {
            return;
        }
        EventMapData eventData = new EventMapData();
        if (!isNewsPage()) {
            eventData.page_type = "message";
            eventData.page_name = "消息中心";
            eventData.cli_res_type = "show";
            eventData.block_type = "tab";
            SimpleArrayMap<String, String> extMap = new ArrayMap<>();
            if (msgItems != null
                    && !msgItems.isEmpty()
                    && "notification_switch".equals(msgItems.get(0).getStyleName())) {
                extMap.put("push_open", "1");
            } else {
                extMap.put("push_open", "0");
            }
            eventData.ext = extMap;
            if (isViewAttached()) {
                eventData.block_name = getView().getGroupKey();
            } else {
                eventData.block_name = "";
            }
        } else {
            eventData.page_type = "news";
            eventData.page_name = pageTitle;
            eventData.page_key = groupType;
            eventData.cli_res_type = "show";
        }
        Util.showEvent(eventData);
        eventShown = true;
    }

    public ApiResult<MsgBody> getMessageResult() {
        return messageResult;
    }

    /**
     * Joins the ids of the selected rows into a comma-separated string. For example, ids 5
     * (selected), 7 and 9 (selected) build "5,9,", and the trailing comma is then dropped to give
     * "5,9".
     */
    public void deleteSelectedMessages() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < msgItems.size(); i++) {
            MsgItemData item = msgItems.get(i);
            if (item.isSelected()) {
                builder.append(item.getId());
                builder.append(",");
            }
        }
        // Nothing selected means an empty builder, so no request is sent.
        if (TextUtils.isEmpty(builder.toString())) {
            return;
        }
        // drop the trailing comma
        final String msgIds = builder.substring(0, builder.length() - 1);
        clearMsgNum();
        Map<String, String> params = new HashMap<>();
        params.put("msgIds", msgIds);
        new MessageActionApi().request("?ca=ClientApi_Message.DelBatch", params, new ActionCallback<Object>() {
            @Override
            public void onActionFailed(Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().onCheckedDeleteFailed();
                    }
                });
            }

            @Override
            public void onActionSuccess(final Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        // A delivered reply can still hold a non-zero code, and that case is shown
                        // as a failed delete. On code 0 the selection count resets and the view
                        // removes the rows by id.
                        if (((ApiResult) result).code == 0) {
                            setSelectedCount(0);
                            getView().deleteByType(msgIds);
                        } else {
                            getView().onCheckedDeleteFailed();
                        }
                    }
                });
            }
        });
    }

    public int getMsgCount() {
        return msgItems.size();
    }

    public String getGroupType() {
        return groupType;
    }

    public String getTitle() {
        return pageTitle;
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    public void setEventShown(boolean eventShown) {
        this.eventShown = eventShown;
    }

    public boolean isEventShown() {
        return eventShown;
    }

    /**
     * Returns the index of the last row in the leading run of "msg_group" rows and stops at the
     * first other row. Styles [msg_group, msg_group, division] give 1. A single group row at index
     * 0 and a list with no group rows both give 0.
     */
    public int getGroupEndIndex() {
        int flag = 0;
        if (msgItems != null) {
            for (int i = 0; i < msgItems.size(); i++) {
                MsgItemData item = msgItems.get(i);
                if ("msg_group".equals(item.getStyleName())) {
                    flag = i;
                } else {
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Mode switch for the whole presenter: a true result selects news-mode behaviour everywhere.
     * It calls getView without an attach check.
     */
    private boolean isNewsPage() {
        return getView().isFooterEnabled();
    }

    private String getModuleType() {
        return moduleType;
    }

    /**
     * Sends the setRead request; ViewUpdateCallback changes the row's read state at position only
     * when the request succeeds.
     */
    private void markAsRead(final int position, String msgIds, final int isRead) {
        MessageActionApi api = new MessageActionApi();
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        params.put("msgIds", msgIds);
        ViewUpdateCallback callback = new ViewUpdateCallback(this, position, isRead);
        api.request("/zybk/api/message/setRead", params, callback);
    }

    /**
     * Removes every row whose id matches an id in the comma list, so duplicate ids all go. The
     * inner loop runs backwards so a removal does not shift rows not yet visited; "5,9" removes
     * every row with id 5 or 9.
     */
    private void removeItemsByIds(String msgIds) {
        if (TextUtils.isEmpty(msgIds)) {
            return;
        }
        String[] idArray = msgIds.split(",");
        if (idArray.length < 1) {
            return;
        }
        for (String oneId : idArray) {
            for (int i = msgItems.size() - 1; i >= 0; i--) {
                if (oneId.equals(String.valueOf(msgItems.get(i).getId()))) {
                    msgItems.remove(i);
                }
            }
        }
    }

    /**
     * Starts a full refresh: the overview mode fetches the groups for the module, and news mode
     * fetches the first page of the group with an empty cursor. The refresh type and ids are
     * stored on the shared callback before the request so its reply can read them.
     */
    public void requestList(String refreshType, String msgIds) {
        if (!isViewAttached()) {
            return;
        }
        clearMsgNum();
        // Only the tab whose title equals the tab_reminder string calls MessageViews.initMessage.
        if (!TextUtils.isEmpty(getTitle()) && getTitle().equals(APP.getString(R.string.tab_reminder))) {
            MessageViews.initMessage();
        }
        Map<String, String> eventExt = new ArrayMap<>();
        eventExt.put("type", String.valueOf(getPageType()));
        BEvent.event("news_pulldown", eventExt);
        MessageGroupApi api = new MessageGroupApi();
        refreshCallback.setRefreshType(refreshType);
        refreshCallback.setMsgIds(msgIds);
        if (!isNewsPage()) {
            api.fetchGroups(getModuleType(), refreshCallback);
        } else {
            api.fetchListByGroup(getModuleType(), getGroupType(), "", refreshCallback);
        }
    }

    public void refreshByUser() {
        requestList(REFRESH_TYPE_BY_USER, "");
    }

    /**
     * Loads the next page after lastId into loadCallback and logs a news_refresh event with the
     * page type.
     */
    public void reloadList() {
        clearMsgNum();
        Map<String, String> eventExt = new HashMap<>();
        eventExt.put("type", String.valueOf(getPageType()));
        BEvent.event("news_refresh", eventExt);
        new MessageGroupApi().fetchListByGroup(getModuleType(), getGroupType(), lastId, loadCallback);
    }

    /**
     * Flips the selected flag at position; positions outside the list are ignored.
     */
    public void toggleSelect(int position) {
        if (msgItems != null) {
            if (position < msgItems.size() && position >= 0) {
                boolean isSelected = msgItems.get(position).isSelected();
                setItemSelected(position, !isSelected);
            }
        }
    }


    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int count) {
        selectedCount = count;
    }

    /**
     * Deletes one message and shows a progress dialog. Position is captured when the call is made,
     * so success removes the row at that index and failure reports that same index.
     */
    public void deleteMessages(final int position, final String msgIds) {
        clearMsgNum();
        String progressMsg = APP.getString(R.string.message_delete_process);
        APP.showProgressDialog(progressMsg);
        MessageActionApi api = new MessageActionApi();
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        params.put("msgIds", msgIds);
        ActionCallback<Object> callback = new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().removeItem(position);
                    }
                });
            }

            @Override
            public void onActionFailed(Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().onSingleDeleteFailed(position);
                    }
                });
            }
        };
        api.request("/zybk/api/message/delete", params, callback);
    }

    /**
     * 0 before any response exists; otherwise the server's total, which may differ from
     * msgItems.size().
     */
    public int getTotalMessages() {
        if (messageResult == null) {
            return 0;
        }
        return messageResult.data.getTotalCount();
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void deselectAll() {
        setAllSelected(false);
    }

    /**
     * Sends the delete-all request with no parameters. On success the view resets its list for the
     * current group with the raw result. On failure the progress dialog is hidden and a toast is
     * shown.
     */
    public void clearAllMessages() {
        clearMsgNum();
        String progressMsg = APP.getString(R.string.message_clear_process);
        APP.showProgressDialog(progressMsg);
        Map<String, String> eventExt = new HashMap<>();
        eventExt.put("type", getPageType() + "");
        BEvent.event("newsEmpty", eventExt);
        MessageActionApi api = new MessageActionApi();
        api.request("?ca=ClientApi_Message.DelAll", null, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().resetList(getCurrentGroup(), result);
                    }
                });
            }

            @Override
            public void onActionFailed(Object result) {
                APP.hideProgressDialog();
                String failMsg = APP.getString(R.string.message_clear_fail);
                APP.showToast(failMsg);
            }
        });
    }

    /**
     * Marks every message in the module and group as read. Code 0 updates the rows locally; any
     * other code, or a failed request, calls onMarkReadFailed.
     */
    public void markAllRead() {
        clearMsgNum();
        MessageActionApi api = new MessageActionApi();
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        ActionCallback<Object> callback = new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        ApiResult<Object> apiResult = (ApiResult<Object>) result;
                        if (apiResult.code == 0) {
                            getView().markAllReadLocal();
                        } else {
                            getView().onMarkReadFailed();
                        }
                    }
                });
            }

            @Override
            public void onActionFailed(Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().onMarkReadFailed();
                    }
                });
            }
        };
        api.request("/zybk/api/message/setReadAll", params, callback);
    }

    /**
     * Replaces the rows with those in msgBody without formatting them. msgBody and its list must
     * be non-null for addAll. needReload is set so loadIfNeeded will not fetch again while the
     * badge is zero.
     */
    public void setData(MsgBody msgBody) {
        messageResult = new ApiResult<>();
        messageResult.data = msgBody;
        msgItems.clear();
        msgItems.addAll(msgBody.getMsgList());
        lastId = msgBody.getLastId();
        needReload = true;
    }

    /**
     * 0 when detached; otherwise the count the view reports, not msgItems.size().
     */
    public int getViewCount() {
        if (isViewAttached()) {
            return getView().getDisplayedCount();
        }
        return 0;
    }

    /**
     * Opens the row menu only for an index inside msgItems while the view is attached.
     */
    public void onItemTouch(View view, int position, int left, int type) {
        if (position >= 0 && position < msgItems.size() && isViewAttached()) {
            getView().showMoreMenu(view, position, left, type);
        }
    }

    /**
     * Only the upper bound of index is checked. Group rows open a MessageListFragment for that
     * group; other rows are marked read if unread and their URL is opened.
     */
    public void onItemClick(View v, int index) {
        clearMsgNum();
        if (index < msgItems.size()) {
            MsgItemData msgData = msgItems.get(index);
            String msgId = msgData.getId();
            int isRead = msgData.getIsRead();
            String url = msgData.getUrl();
            // A row of type "off_more" marks the break-pay dialog as shown before anything else
            // happens.
            boolean isBreakPay = "off_more".equals(msgData.getType());
            if (isBreakPay) {
                BreakPayDialog.markShown();
            }
            reportItemClick(msgData);
            if ("msg_group".equals(msgData.getStyle())) {
                if (isViewAttached()) {
                    try {
                        // A publish time that is missing or not a number throws here and is
                        // ignored, so no time is saved but the group still opens.
                        long publishTime = Long.parseLong(msgData.getPublishTime());
                        MsgCenterManager.getInstance().saveMsgNumTimeFor(publishTime, msgData.getType());
                    } catch (Exception ignore) {
                    }
                    Bundle args = new Bundle();
                    args.putString("title", msgData.getTitle());
                    args.putString("moduleType", getModuleType());
                    args.putString("groupType", msgData.getType());
                    MessageListFragment fragment = new MessageListFragment();
                    fragment.setArguments(args);
                    // The row's type becomes the child's groupType, so the child fragment runs in
                    // news mode for that one group.
                    getView().getCoverFragmentManager().startFragmentForResult(fragment, REQUEST_CODE_MESSAGE_LIST);
                    // Marks the group row read locally right away, without a server request.
                    getView().setReadState(index, 1);
                }
            } else {
                // Rows with isRead 1 are not sent again.
                if (isRead == 0) {
                    markAsRead(index, msgId, 1);
                }
                if (StringUtils.isNullString(url)) {
                    return;
                }
                // Adds tracking parameters with the right separator. "a/b" becomes
                // "a/b?pk=client_news&tab=2" and "a/b?x=1" becomes "a/b?x=1&pk=client_news&tab=2"
                // for page type 2; after this a '?' is always present, so the subscribe suffix can
                // start with '&'.
                if (url.indexOf('?') >= 0) {
                    url = url + "&pk=client_news&tab=" + getPageType();
                } else {
                    url = url + "?pk=client_news&tab=" + getPageType();
                }
                if ("subscribe".equals(msgData.getStyleName())) {
                    url = url + "&source=author_push";
                }
                // The launch=outside check ignores case and sends the URL to the external browser;
                // any other URL goes through PageRouter inside the app.
                if (url.toLowerCase().contains("launch=outside")) {
                    APP.openURLByBrowser(url);
                } else {
                    PageRouter.openUrl(getView().getActivity(), url, null);
                }
            }
        }
    }

    /**
     * Sets the flag on every entry, including a division row if one is present, and sets the count
     * to msgItems.size() or 0.
     */
    private void setAllSelected(boolean selected) {
        for (int i = 0; i < msgItems.size(); ++i) {
            MsgItemData item = msgItems.get(i);
            item.setSelected(selected);
        }
        if (selected) {
            setSelectedCount(msgItems.size());
        } else {
            setSelectedCount(0);
        }
    }

    /**
     * Changes the count by one on each call without checking the previous flag; toggleSelect keeps
     * flag and count in step by always passing the opposite of the current flag.
     */
    public void setItemSelected(int position, boolean selected) {
        if (msgItems != null) {
            if (position < msgItems.size() && position >= 0) {
                MsgItemData item = msgItems.get(position);
                item.setSelected(selected);
                if (selected) {
                    setSelectedCount(getSelectedCount() + 1);
                } else {
                    setSelectedCount(getSelectedCount() - 1);
                }
            }
        }
    }

    /**
     * Saves the publish time of each leading "msg_group" row under its type, then stops at the
     * first other row. A time that cannot be parsed skips only that row.
     */
    public void recordGroupTimes() {
        if (msgItems == null) {
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        for (int i = 0; i < msgItems.size(); ++i) {
            MsgItemData item = msgItems.get(i);
            if ("msg_group".equals(item.getStyleName())) {
                try {
                    MsgCenterManager.getInstance().saveMsgNumTimeFor(
                            Long.valueOf(item.getPublishTime()),
                            item.getType()
                    );
                } catch (Exception ignore) {
                }
            } else {
                break;
            }
        }
    }

    /**
     * A tip shown once: every condition must hold, namely the view is attached, the argument flag
     * is set, the stored flag is not yet set, and the community tip time is positive. A true
     * result stores HasShowCloseTipHint, so later calls return false.
     */
    public boolean shouldShowCloseTip() {
        boolean shouldShow = isViewAttached()
                && getView().getArguments() != null
                && getView().getArguments().getBoolean("showCloseTipHint")
                && !SPHelper.getInstance().getBoolean("HasShowCloseTipHint", false)
                && MsgCenterManager.getInstance().getShowTipTime("community") > 0;
        if (shouldShow) {
            SPHelper.getInstance().setBoolean("HasShowCloseTipHint", true);
        }
        return shouldShow;
    }

    public void setUnreadCount(int unreadCount) {
        // Negative counts are clamped to 0.
        this.unreadCount = unreadCount < 0 ? 0 : unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Reads the raw reply as JSON. Code 0 takes body.<groupType>.num, so
     * {"code":0,"body":{"g":{"num":3}}} with "g" sets 3 and calls onPageShown. Another code, a
     * missing body or group object (the null access is caught below), a parse error or a failed
     * request all set 0 and call onListChanged.
     */
    public void checkHasNew(final String groupType) {
        MessageActionApi api = new MessageActionApi();
        ActionCallback<String> callback = new ActionCallback<String>() {
            @Override
            public void onActionSuccess(final String result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            int code = json.optInt("code", -1);
                            if (code == 0) {
                                JSONObject data = json.optJSONObject("body");
                                JSONObject group = data.optJSONObject(groupType);
                                int num = group.optInt("num", 0);
                                setUnreadCount(num);
                                getView().onPageShown();
                            } else {
                                setUnreadCount(0);
                                getView().onListChanged();
                            }
                        } catch (Exception e) {
                            String errorMsg = e.getMessage();
                            LOG.E("log", errorMsg);
                            setUnreadCount(0);
                            getView().onListChanged();
                        }
                    }
                });
            }

            @Override
            public void onActionFailed(String result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        setUnreadCount(0);
                        getView().onListChanged();
                    }
                });
            }
        };
        api.requestText("/zybk/api/message/hasNew", callback);
    }

    /**
     * Skips the fetch only after an earlier load set needReload and the badge for the current
     * group is zero; otherwise it shows loading and starts a user refresh.
     */
    public void loadIfNeeded() {
        if (!isViewAttached()) {
            return;
        }
        // already loaded once and nothing new for this group
        if (needReload && MsgCenterManager.getInstance().getMsgNum(getCurrentGroup()) == 0) {
            return;
        }
        getView().showLoading();
        refreshByUser();
        // Set after the refresh starts, so later calls skip while the badge stays at zero.
        needReload = true;
    }

    /**
     * Full-refresh callback: it replaces msgItems with the formatted reply, and in overview mode
     * adds a division row after a non-empty list. It sets lastId from the reply in news mode or to
     * an empty string otherwise, then reports the show event.
     */
    public class MessageRefreshCallback implements ResponseCallback<ApiResult<MsgBody>> {

        public String msgIds;
        public String refreshType = REFRESH_TYPE_BY_USER;

        @Override
        public void onError(Exception e) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    // A user refresh reports the error. A refresh after a delete still drops the
                    // given ids from msgItems before the view reports the delete error.
                    if (REFRESH_TYPE_BY_USER.equals(refreshType)) {
                        getView().onRefreshFailed(e);
                    } else if (REFRESH_TYPE_BY_DELETE.equals(refreshType)) {
                        removeItemsByIds(msgIds);
                        getView().onCheckedDeleteError();
                    }
                    getView().hideLoading();
                }
            });
        }

        @Override
        public void onComplete(ApiResult<MsgBody> result) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    messageResult = result;
                    msgItems.clear();
                    List<MsgItemData> itemList = messageResult.data.getMsgList();
                    if (itemList != null) {
                        MsgFormatter.formatMessages(itemList);
                        msgItems.addAll(itemList);
                        // The division row is a bare MsgItemData with only a style, so it has no
                        // id, title or time.
                        if (!isNewsPage() && itemList.size() > 0) {
                            MsgItemData breakItem = new MsgItemData();
                            breakItem.setStyle("division");
                            msgItems.add(breakItem);
                        }
                    }
                    if (isNewsPage()) {
                        lastId = messageResult.data.getLastId();
                        getView().onMessagesLoaded(result, msgItems, refreshType, true);
                    } else {
                        lastId = "";
                        getView().onMessagesLoaded(result, msgItems, refreshType, true);
                        // Runs after the view receives the list so the times of the leading group
                        // rows are saved from the new data.
                        recordGroupTimes();
                    }
                    // Runs after msgItems is filled because reportShow reads the first row's style
                    // name.
                    reportShow();
                    getView().hideLoading();
                }
            });
        }

        public void setRefreshType(String refreshType) {
            this.refreshType = refreshType;
        }

        public String getRefreshType() {
            return refreshType;
        }

        public void setMsgIds(String msgIds) {
            this.msgIds = msgIds;
        }
    }

    /**
     * View更新回调
     */
    public static class ViewUpdateCallback implements ActionCallback<Object> {
        /**
         * Keeps the presenter, row position and target read state for markAsRead; a failed request
         * is ignored, so the row keeps its current state.
         */
        public final MessageBasePresenter presenter;
        public final int position;
        public final int readState;

        public ViewUpdateCallback(MessageBasePresenter messageBasePresenter, int pos, int readState) {
            this.presenter = messageBasePresenter;
            this.position = pos;
            this.readState = readState;
        }

        @Override
        public void onActionFailed(Object obj) {
        }

        @Override
        public void onActionSuccess(Object obj) {
            // Checks attachment before posting and again inside the runnable, because the view can
            // detach between the two.
            if (!this.presenter.isViewAttached()) {
                return;
            }
            IreaderApplication.getInstance().runOnUiThread(new ViewUpdateRunnable(this));
        }

        /**
         * View更新回调
         */
        public static class ViewUpdateRunnable implements Runnable {
            /**
             * Posted to the UI thread to apply the stored read state to the stored position once
             * the view is still attached.
             */
            public final ViewUpdateCallback callback;

            public ViewUpdateRunnable(ViewUpdateCallback viewUpdateCallback) {
                this.callback = viewUpdateCallback;
            }

            @Override
            public void run() {
                if (!this.callback.presenter.isViewAttached()) {
                    return;
                }
                this.callback.presenter.getView().setReadState(this.callback.position, this.callback.readState);
            }
        }
    }
}
