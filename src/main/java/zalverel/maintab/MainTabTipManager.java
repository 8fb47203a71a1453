/*
 * Shows tips over the main tab fragment's content view and makes the network calls those tips
 * need. There are four kinds of tip: a community message label, a welfare bubble, a
 * recommended-book popup and a read-history popup. The network calls fetch pop-up book data and
 * post chapter updates. Each public entry point builds a TipState holding the anchor, type and
 * text. It then shows that tip at once, drops it, or parks it in pendingTips until
 * onVisibilityChanged(true) replays it. No path draws directly: each one unposts the previous
 * pendingTask and posts a new runnable to the content view, and currentTip records what is on
 * screen so dismissTip can remove it. The nested classes parse the pop-book response body into
 * PopData.
 */
package zalverel.maintab;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.annotation.JSONField;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.history.bean.ReadHistoryInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.BaseLoginTask;
import zalverel.push.MsgCenterManager;
import app.bookshelf.links.BookShelfNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabTipManager
{
    /**
     * Tip type codes, used as TipState.type, as pendingTips keys and as DelayedTipTask.type.
     * showTipByType acts only on TYPE_WELFARE and TYPE_COMMUNITY. showCommunityTip compares
     * TYPE_MAIN_TAB against MainTabConfig.currentTabIndex.
     */
    public static final int TYPE_COMMUNITY = 2;
    public static final int TYPE_HISTORY = 3;
    public static final int TYPE_MAIN_TAB = 4;
    public static final int TYPE_WELFARE = 1;

    /**
     * The tip on screen. Posted tasks set it through setCurrentTip and dismissTip clears it.
     * Whether its view or its popup is set decides how dismissTip removes it.
     */
    public TipState currentTip;
    public final MainTabFragment mainTabFragment;
    /**
     * The runnable most recently posted to show a tip. Every show path unposts it before posting a
     * replacement, so only the latest request runs.
     */
    public DelayedTipTask pendingTask;
    /**
     * The runnable posted by postTipDelayed. cancelPendingTip unposts it and sets the field to
     * null.
     */
    public DelayedTipTask delayedTask;
    /**
     * Tips deferred while the tab was covered or hidden, holding at most one per type. It stays
     * null until the first store and is reset to null in showPendingTips once it is empty.
     */
    public HashMap<Integer, TipState> pendingTips;

    public MainTabTipManager(MainTabFragment paramMainTabFragment)
    {
        this.mainTabFragment = paramMainTabFragment;
    }

    /**
     * Opens the saved chapter of the history entry. With no network it only shows an error toast.
     * Any exception is logged rather than thrown, so a bad entry cannot crash the caller.
     */
    private void addHistoryBook(ReadHistoryInfo paramReadHistoryInfo)
    {
        try
        {
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE)
            {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            BookShelfNavigator.openChapter(paramReadHistoryInfo.mBookId, paramReadHistoryInfo.getChapterNum(), paramReadHistoryInfo.mResType);
        }
        catch (Exception localException)
        {
            LOG.e(localException);
        }
    }

    /**
     * The type argument is not consulted: whatever delayed task exists is unposted and forgotten,
     * so its timer no longer fires after a new tip is scheduled.
     */
    private void cancelPendingTip(View paramView, int paramInt)
    {
        if (this.delayedTask != null)
        {
            paramView.removeCallbacks(this.delayedTask);
            this.delayedTask = null;
        }
    }

    private String loadBookShelfIds()
    {
        // Returns the bookshelf ids from the database as one string; fetchPopBook sends it as the
        // bookshelfIds parameter.
        return DBAdapter.getInstance().getBookShelfIds(50);
    }

    /**
     * Null when there is no fragment or its view does not exist yet. Every show and dismiss path
     * returns early on null.
     */
    private View getContentView()
    {
        if (this.mainTabFragment == null)
            return null;
        return this.mainTabFragment.getView();
    }

    /**
     * True when no tip may show: there is no fragment, the fragment is finishing, there is no
     * cover manager, or another fragment is on top. showOrStoreTip stores the tip in this case,
     * while showTip and showHistoryTip drop it.
     */
    private boolean isBlocked()
    {
        if (this.mainTabFragment == null)
            return true;
        if (this.mainTabFragment.isFinishing())
            return true;
        CoverFragmentManager localCoverFragmentManager = this.mainTabFragment.getCoverFragmentManager();
        if (localCoverFragmentManager == null)
            return true;
        return localCoverFragmentManager.getTopFragment() != this.mainTabFragment;
    }

    private boolean isTabVisible()
    {
        return (this.mainTabFragment != null) && (this.mainTabFragment.isShowing());
    }

    /**
     * Resizes an existing label, centres it over the anchor and sets its text. It acts only when
     * the label is a ViewGroup whose second child is a TextView, the shape createTipView builds,
     * and the text is non-empty. Any Throwable is swallowed, so a layout problem never reaches the
     * caller.
     */
    private void positionTipLabel(View paramView1, View paramView2, String paramString)
    {
        try
        {
            if (((paramView1 instanceof ViewGroup)) && (!TextUtils.isEmpty(paramString)))
            {
                ViewGroup localViewGroup = (ViewGroup)paramView1;
                if ((localViewGroup.getChildCount() > 1) && ((localViewGroup.getChildAt(1) instanceof TextView)))
                {
                    TextView localTextView = (TextView)localViewGroup.getChildAt(1);
                    int i = measureTipWidth(paramString);
                    if (localViewGroup.getLayoutParams() != null)
                        localViewGroup.getLayoutParams().width = i;
                    // Example: an anchor measured at 120 px wide and a two-character text of 64dp,
                    // say 128 px, give (120-128)/2 = -4. The label then starts 4 px left of the
                    // anchor's x. The offset is negative whenever the label is wider than the
                    // anchor.
                    int j = (paramView2.getMeasuredWidth() - i) / 2;
                    localViewGroup.setX(paramView2.getX() + j);
                    localTextView.setText(paramString);
                }
            }
            return;
        }
        catch (Throwable localThrowable)
        {
        }
    }

    /**
     * paramInt1 is the tip type handed to DismissTask, and paramInt2 is the postDelayed delay in
     * milliseconds.
     */
    private void postTipDelayed(View paramView, int paramInt1, int paramInt2)
    {
        this.delayedTask = new DismissTask(this, paramInt1);
        paramView.postDelayed(this.delayedTask, paramInt2);
    }

    /**
     * Drops any stored tip of this type, so a tip that was handled directly is not replayed later.
     */
    private void removePendingTip(int paramInt)
    {
        if (this.pendingTips != null)
            this.pendingTips.remove(Integer.valueOf(paramInt));
    }

    /**
     * Sends an expose analytics event for a floating block on the tab bar. The event has an empty
     * id and takes its position from the current tab index as a string.
     */
    private void reportMineExpose()
    {
        EventMapData localEventMapData = new EventMapData();
        localEventMapData.page_type = "tab_bar";
        localEventMapData.cli_res_type = "expose";
        ArrayList localArrayList = new ArrayList();
        ExposeBlock localExposeBlock = new ExposeBlock();
        localExposeBlock.id = "";
        localExposeBlock.name = "我的";
        localExposeBlock.type = "float";
        localExposeBlock.pos = (MainTabConfig.currentTabIndex + "");
        localArrayList.add(localExposeBlock);
        localEventMapData.blocks = localArrayList;
        Util.showEvent(localEventMapData);
    }

    /**
     * The width steps with text length: one character gives 54dp, two give 64dp, and any other
     * length, empty included, gives 72dp. The result is in pixels. positionTipLabel calls this
     * only with non-empty text.
     */
    private int measureTipWidth(String paramString)
    {
        int i = paramString.length();
        if (i == 1)
            return Util.dipToPixel2(54);
        if (i == 2)
            return Util.dipToPixel2(64);
        return Util.dipToPixel2(72);
    }

    /**
     * Posts a RecBookPopupTask carrying the guess section and extra string. The old pendingTask is
     * unposted before the duplicate check. So if the same type already has a popup on the same
     * anchor, the queued task is cancelled and nothing new is posted.
     */
    private void scheduleTip(TipState paramTipState, GuessSection paramGuessSection, String paramString)
    {
        View localView = getContentView();
        if ((localView == null) || (paramTipState.anchor == null))
            return;
        ViewGroup localViewGroup = (ViewGroup)localView;
        if (this.pendingTask != null)
            localViewGroup.removeCallbacks(this.pendingTask);
        if ((this.currentTip != null) && (this.currentTip.type == paramTipState.type) && (this.currentTip.popup != null) && (this.currentTip.anchor == paramTipState.anchor) && (!TextUtils.isEmpty(paramTipState.text)))
            return;
        cancelPendingTip(localViewGroup, paramTipState.type);
        this.pendingTask = new RecBookPopupTask(this, paramTipState.type, paramTipState, paramGuessSection, paramString);
        localViewGroup.post(this.pendingTask);
    }

    // Shows the community message tip once the interval has passed and newer messages arrived than the last shown tip.
    private void showCommunityTip(TipState paramTipState)
    {
        View localView = getContentView();
        if ((localView == null) || (paramTipState.anchor == null))
            return;
        if (!isTabVisible())
            return;
        // Shows no community label while the current tab index equals TYPE_MAIN_TAB (4).
        if (MainTabConfig.currentTabIndex == MainTabTipManager.TYPE_MAIN_TAB)
            return;
        // The time of the latest community message. Zero or below means there are no messages, so
        // nothing shows.
        long l1 = MsgCenterManager.getInstance().getMsgNumTime("community");
        if (l1 <= 0L)
            return;
        long l2 = MsgCenterManager.getInstance().getShowTipTime("community");
        long l3 = MsgCenterManager.getInstance().getShowTipMsgTimestamp("community");
        long l4 = MsgCenterManager.getInstance().getCommunityTipInterval();
        // Needs both a full interval since the last tip and a message newer than the last one
        // shown. Example: with an interval of 60000 ms and a last tip 30000 ms ago, 30000 < 60000,
        // so the method returns.
        if ((System.currentTimeMillis() - l2 < l4) || (l1 <= l3))
            return;
        // A second tip is never added while one is on screen. Only a visible community label is
        // re-centred and relabelled, with its message time recorded; a tip of any other type
        // blocks the community label.
        if (this.currentTip != null)
        {
            if ((this.currentTip.type == paramTipState.type) && (this.currentTip.view != null) && (this.currentTip.view.getVisibility() == View.VISIBLE))
            {
                positionTipLabel(this.currentTip.view, paramTipState.anchor, paramTipState.text);
                MsgCenterManager.getInstance().setShowTipMsgTimestamp(l1, "community");
            }
            return;
        }
        // Builds the label view once and keeps it on the TipState for reuse; if no context is
        // available it stays null and the method returns.
        if (paramTipState.view == null)
            paramTipState.view = createTipView(paramTipState.text);
        if (paramTipState.view == null)
            return;
        ViewGroup localViewGroup = (ViewGroup)localView;
        // A queued task of another type takes priority; a community request replaces only a queued
        // community task.
        if (this.pendingTask != null)
        {
            if (this.pendingTask.type != TYPE_COMMUNITY)
                return;
            localViewGroup.removeCallbacks(this.pendingTask);
        }
        cancelPendingTip(localViewGroup, paramTipState.type);
        // Hands the message time l1 to the task together with the label and its container.
        this.pendingTask = new PositionViewTask(this, paramTipState.type, paramTipState, paramTipState.view, localViewGroup, l1);
        localViewGroup.post(this.pendingTask);
    }

    /**
     * Replays stored tips once a content view exists. Only the community entry is read, so other
     * stored types remain. The map is set to null only when that removal leaves it empty.
     */
    public void showPendingTips()
    {
        if ((this.pendingTips == null) || (getContentView() == null))
            return;
        TipState localTipState = this.pendingTips.get(Integer.valueOf(TYPE_COMMUNITY));
        if (localTipState != null)
            showTipByType(TYPE_COMMUNITY, localTipState);
        if (this.pendingTips.isEmpty())
            this.pendingTips = null;
    }

    /**
     * Removes the stored entry first, so the tip is not replayed even when the checks below stop
     * it from showing. A welfare tip also needs FreeControl to allow welfare; other types are only
     * removed.
     */
    private void showTipByType(int paramInt, TipState paramTipState)
    {
        removePendingTip(paramInt);
        if (paramInt == TYPE_WELFARE)
        {
            if (FreeControl.getInstance().isShowWelfare())
                showWelfareTip(paramTipState);
        }
        else if (paramInt == TYPE_COMMUNITY)
        {
            showCommunityTip(paramTipState);
        }
    }

    /**
     * Creates the map lazily. A newer tip of the same type replaces the older one.
     */
    private void storePendingTip(TipState paramTipState)
    {
        if (this.pendingTips == null)
            this.pendingTips = new HashMap(2);
        this.pendingTips.put(Integer.valueOf(paramTipState.type), paramTipState);
    }

    /**
     * Turns the direct children white: ImageViews through a colour filter and TextViews through
     * their text colour. Nested children are left as they are. The cast means paramView must be a
     * ViewGroup.
     */
    private void tintTipViews(View paramView)
    {
        int i = paramView.getResources().getColor(R.color.white);
        ViewGroup localViewGroup = (ViewGroup)paramView;
        for (int j = 0; ; j++)
        {
            if (j >= localViewGroup.getChildCount())
                return;
            View localView = localViewGroup.getChildAt(j);
            if ((localView instanceof ImageView))
                ((ImageView)localView).setColorFilter(i);
            else if ((localView instanceof TextView))
                ((TextView)localView).setTextColor(i);
        }
    }

    // Static accessors to private members.
    public static TipState setCurrentTip(MainTabTipManager paramManager, TipState paramTipState)
    {
        paramManager.currentTip = paramTipState;
        return paramTipState;
    }

    public static void addHistoryBookFor(MainTabTipManager paramManager, ReadHistoryInfo paramReadHistoryInfo)
    {
        paramManager.addHistoryBook(paramReadHistoryInfo);
    }

    public static void reportMineExposeFor(MainTabTipManager paramManager)
    {
        paramManager.reportMineExpose();
    }

    public static int measureTipWidthFor(MainTabTipManager paramManager, String paramString)
    {
        return paramManager.measureTipWidth(paramString);
    }

    public static boolean isBlockedFor(MainTabTipManager paramManager)
    {
        return paramManager.isBlocked();
    }

    public static void tintTipViewsFor(MainTabTipManager paramManager, View paramView)
    {
        paramManager.tintTipViews(paramView);
    }

    public static MainTabFragment getFragment(MainTabTipManager paramManager)
    {
        return paramManager.mainTabFragment;
    }

    public static void postTipDelayedFor(MainTabTipManager paramManager, View paramView, int paramInt1, int paramInt2)
    {
        paramManager.postTipDelayed(paramView, paramInt1, paramInt2);
    }

    public static DelayedTipTask setPendingTask(MainTabTipManager paramManager, DelayedTipTask paramDelayedTipTask)
    {
        paramManager.pendingTask = paramDelayedTipTask;
        return paramDelayedTipTask;
    }

    /**
     * Unposts the queued show task only. The field keeps its reference, and currentTip and any
     * visible tip are untouched.
     */
    public void cancelTip()
    {
        View localView = getContentView();
        if (localView == null)
            return;
        if (this.pendingTask != null)
        {
            localView.removeCallbacks(this.pendingTask);
        }
    }

    /**
     * Builds the community label: a LinearLayout holding a 14 by 14.4dp icon and 13dp white text,
     * with padding around them. The TextView at child index 1 is what positionTipLabel finds
     * later. Returns null without a fragment or context.
     */
    private View createTipView(String paramString)
    {
        if (this.mainTabFragment == null)
            return null;
        Context localContext = this.mainTabFragment.getContext();
        if (localContext == null)
            return null;
        LinearLayout localLinearLayout = new LinearLayout(localContext);
        localLinearLayout.setBackgroundResource(R.drawable.community_msg_tip);
        localLinearLayout.setGravity(Gravity.CENTER);
        ImageView localImageView = new ImageView(localContext);
        localImageView.setImageBitmap(VolleyLoader.getInstance().get(localContext, R.drawable.community_msg_icon));
        localImageView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel2(14), (int)Util.dipToPixel4(14.4F)));
        TextView localTextView = new TextView(localContext);
        localTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0F);
        localTextView.setTextColor(localContext.getResources().getColor(R.color.white));
        localTextView.setText(paramString);
        localTextView.setIncludeFontPadding(false);
        localTextView.setPadding(Util.dipToPixel2(3), 0, 0, 0);
        localLinearLayout.addView(localImageView);
        localLinearLayout.addView(localTextView);
        int i = Util.dipToPixel2(15);
        localLinearLayout.setPadding(i, Util.dipToPixel2(7), i, Util.dipToPixel2(15));
        localLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramView)
            {
                // A click resets the total message count to zero and, when a cover manager exists,
                // opens MessageFragment. The click event is logged even if no fragment could be
                // opened.
                MsgCenterManager.getInstance().setTotalMsgNum(0);
                if ((MainTabTipManager.this.mainTabFragment != null) && (MainTabTipManager.this.mainTabFragment.getCoverFragmentManager() != null))
                    MainTabTipManager.this.mainTabFragment.getCoverFragmentManager().startFragment(new MessageFragment());
                EventMapData localEventMapData = new EventMapData();
                localEventMapData.page_type = "tab_bar";
                localEventMapData.cli_res_type = "news";
                localEventMapData.cli_res_name = "互动消息";
                Util.clickEvent(localEventMapData);
            }
        });
        localLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return localLinearLayout;
    }

    public void dismissTip()
    {
        View localView = getContentView();
        if (localView == null)
            return;
        if (this.currentTip != null)
        {
            ViewGroup localViewGroup = (ViewGroup)localView;
            // A visible view tip is hidden and detached from the content view; otherwise the
            // popup, if any, is dismissed.
            if ((this.currentTip.view != null) && (this.currentTip.view.getVisibility() != View.GONE))
            {
                this.currentTip.view.setVisibility(View.GONE);
                if (localViewGroup.indexOfChild(this.currentTip.view) >= 0)
                    localViewGroup.removeView(this.currentTip.view);
            }
            else
            {
                if (this.currentTip.popup != null)
                    this.currentTip.popup.dismiss();
            }
            // Cleared in every branch, even when the tip had neither a visible view nor a popup.
            this.currentTip = null;
        }
    }

    /**
     * Does nothing unless the tip on screen has the given type.
     */
    public void dismissTipOfType(int paramInt)
    {
        if (this.currentTip == null)
            return;
        if (this.currentTip.type == paramInt)
            dismissTip();
    }

    /**
     * Posts a form request for pop-up book data and reports the result through the callback, which
     * may be null. An empty paramString leaves out bookId, bookshelfIds and days, the day count
     * paramInt sent as text. A success code delivers PopData parsed from "body". An error event,
     * another code, a parse failure or a failure while building the request calls onFailure. Other
     * HTTP events are ignored.
     */
    public void fetchPopBook(String paramString, final int paramInt, String paramType, final PopCallback paramPopCallback)
    {
        HttpChannel localHttpChannel = new HttpChannel();
        BaseLoginTask.signParams(new HashMap());
        localHttpChannel.setListener(new HttpEventCallback()
        {
            @Override
            public void onHttpEvent(HttpRequest paramAnonymousHttpRequest, int paramAnonymousInt, Object paramAnonymousObject)
            {
                if (paramAnonymousInt == PluginRely.HTTP_EVENT_ON_ERROR)
                {
                    if (paramPopCallback != null)
                        paramPopCallback.onFailure();
                    return;
                }
                if (paramAnonymousInt != PluginRely.HTTP_EVENT_ON_FINISH_STRING)
                    return;
                String str = (String)paramAnonymousObject;
                try
                {
                    JSONObject responseJson = new JSONObject(str);
                    // The code defaults to -1, so a response without a code counts as a failure.
                    int k = responseJson.optInt("code", -1);
                    responseJson.optString("msg", "");
                    if (k == 0)
                    {
                        JSONObject bodyJson = responseJson.optJSONObject("body");
                        MainTabTipManager.PopData localPopData = new MainTabTipManager.PopData();
                        // A missing body makes optJSONObject return null. Parsing null then
                        // throws, and the catch below reports onFailure.
                        localPopData.parseJson(bodyJson);
                        if (paramPopCallback != null)
                            paramPopCallback.onSuccess(localPopData);
                        return;
                    }
                    if (paramPopCallback != null)
                        paramPopCallback.onFailure();
                    return;
                }
                catch (Exception localException)
                {
                    if (paramPopCallback != null)
                    {
                        paramPopCallback.onFailure();
                        return;
                    }
                }
            }
        });
        try
        {
            HashMap params = new HashMap();
            params.put("usr", Account.getInstance().getUserName());
            params.put("type", paramType);
            BaseLoginTask.signParams(params);
            if (!TextUtils.isEmpty(paramString))
            {
                params.put("bookId", paramString);
                params.put("bookshelfIds", loadBookShelfIds());
                params.put("days", paramInt + "");
            }
            localHttpChannel.postFormAsync(URL.appendURLParam(URL.URL_POP_BOOK), params);
            return;
        }
        catch (Exception localException)
        {
            if (paramPopCallback != null)
            {
                paramPopCallback.onFailure();
                return;
            }
        }
    }

    /**
     * Posts raw bytes with the given listener. An exception from postBytes returns silently; any
     * other Throwable is logged.
     */
    public void httpPostBytes(String paramString, byte[] paramArrayOfByte, HttpEventCallback paramHttpEventCallback)
    {
        try
        {
            HttpChannel localHttpChannel = new HttpChannel();
            localHttpChannel.setListener(paramHttpEventCallback);
            try
            {
                localHttpChannel.postBytes(paramString, paramArrayOfByte);
                return;
            }
            catch (Exception localException)
            {
                return;
            }
        }
        catch (Throwable localThrowable)
        {
            LOG.e(localThrowable);
        }
    }

    /**
     * Only becoming visible matters: it replays stored tips. Hiding does nothing.
     */
    public void onVisibilityChanged(boolean paramBoolean)
    {
        if (paramBoolean)
            showPendingTips();
    }

    /**
     * Skips null or empty bodies. Otherwise it posts the text as UTF-8 bytes to the chapter update
     * URL with the common parameters appended.
     */
    public void sendChapterUpdate(String paramString, HttpEventCallback paramHttpEventCallback)
    {
        if (TextUtils.isEmpty(paramString))
            return;
        try
        {
            String str = URL.appendURLParam(URL.URL_CHAPTER_UPDATE);
            byte[] arrayOfByte = paramString.getBytes("UTF-8");
            httpPostBytes(str, arrayOfByte, paramHttpEventCallback);
            return;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * The text is always "tip". When the tab is covered or hidden the request is dropped, not
     * stored; otherwise any stored tip of this type is cleared before showing.
     */
    public void showHistoryTip(View paramView, int paramInt, ReadHistoryInfo paramReadHistoryInfo, String paramString)
    {
        if (paramView == null)
            return;
        TipState localTipState = new TipState();
        localTipState.anchor = paramView;
        localTipState.type = paramInt;
        localTipState.text = "tip";
        if ((isBlocked()) || (!isTabVisible()))
            return;
        removePendingTip(paramInt);
        showHistoryTipView(localTipState, paramReadHistoryInfo, paramString);
    }

    /**
     * If the same type already has a popup on the same anchor, the popup's text is updated and the
     * new state adopts it as currentTip without posting a task. Otherwise a ReadHistoryPopupTask
     * is posted.
     */
    public void showHistoryTipView(TipState paramTipState, ReadHistoryInfo paramReadHistoryInfo, String paramString)
    {
        View localView = getContentView();
        if ((localView == null) || (paramTipState.anchor == null))
            return;
        ViewGroup localViewGroup = (ViewGroup)localView;
        if (this.pendingTask != null)
            localViewGroup.removeCallbacks(this.pendingTask);
        if ((this.currentTip != null) && (this.currentTip.type == paramTipState.type) && (this.currentTip.popup != null) && (this.currentTip.anchor == paramTipState.anchor) && (!TextUtils.isEmpty(paramTipState.text)))
        {
            this.currentTip.popup.updateText(paramTipState.text);
            paramTipState.popup = this.currentTip.popup;
            this.currentTip = paramTipState;
            return;
        }
        cancelPendingTip(localViewGroup, paramTipState.type);
        this.pendingTask = new ReadHistoryPopupTask(this, paramTipState.type, paramTipState, paramReadHistoryInfo, paramString, localViewGroup);
        localViewGroup.post(this.pendingTask);
    }

    /**
     * When paramBoolean is true, a covered or hidden tab stores the tip for later. When it is
     * false, the tip goes straight to showTipByType, where only the community path checks
     * visibility again.
     */
    public void showOrStoreTip(boolean paramBoolean, View paramView, int paramInt, String paramString)
    {
        if (paramView == null)
            return;
        TipState localTipState = new TipState();
        localTipState.anchor = paramView;
        localTipState.type = paramInt;
        localTipState.text = paramString;
        if ((paramBoolean) && ((isBlocked()) || (!isTabVisible())))
        {
            storePendingTip(localTipState);
            return;
        }
        showTipByType(paramInt, localTipState);
    }

    /**
     * Works like showHistoryTip but schedules the guess-section popup; a request made while
     * covered or hidden is dropped.
     */
    public void showTip(View paramView, int paramInt, GuessSection paramGuessSection, String paramString)
    {
        if (paramView == null)
            return;
        TipState localTipState = new TipState();
        localTipState.anchor = paramView;
        localTipState.type = paramInt;
        localTipState.text = "tip";
        if ((isBlocked()) || (!isTabVisible()))
            return;
        removePendingTip(paramInt);
        scheduleTip(localTipState, paramGuessSection, paramString);
    }

    /**
     * Reuses an existing welfare popup on the same anchor by updating its text. Otherwise it posts
     * a BubblePopupTask.
     */
    public void showWelfareTip(TipState paramTipState)
    {
        View localView = getContentView();
        if ((localView == null) || (paramTipState.anchor == null))
            return;
        ViewGroup localViewGroup = (ViewGroup)localView;
        if (this.pendingTask != null)
            localViewGroup.removeCallbacks(this.pendingTask);
        if ((this.currentTip != null) && (this.currentTip.type == paramTipState.type) && (this.currentTip.popup != null) && (this.currentTip.anchor == paramTipState.anchor) && (!TextUtils.isEmpty(paramTipState.text)))
        {
            this.currentTip.popup.updateText(paramTipState.text);
            paramTipState.popup = this.currentTip.popup;
            this.currentTip = paramTipState;
            return;
        }
        cancelPendingTip(localViewGroup, paramTipState.type);
        this.pendingTask = new BubblePopupTask(this, paramTipState.type, paramTipState, localViewGroup);
        localViewGroup.post(this.pendingTask);
    }

    /**
     * The base type of the posted tasks. Its stored type lets showCommunityTip tell which kind of
     * tip is queued.
     */
    public class DelayedTipTask
        implements Runnable
    {
        public int type;

        public DelayedTipTask(int paramInt)
        {
            this.type = paramInt;
        }

        public void run()
        {
        }
    }

    /**
     * One recommended book. The JSON field annotations name its keys, but parseJson fills the
     * fields from org.json by hand.
     */
    public class BookInfo
    {
        @JSONField(name="author")
        public String author;
        @JSONField(name="desc")
        public String desc;
        @JSONField(name="id")
        public int id;
        @JSONField(name="name")
        public String name;
        @JSONField(name="pic")
        public String pic;
        @JSONField(name="score")
        public String score;
        @JSONField(name="tagList")
        public ArrayList<String> tagList;
        @JSONField(name="url")
        public String url;

        public BookInfo()
        {
        }

        /**
         * id, author, name, pic and url are required. A missing one throws JSONException, which is
         * printed and leaves the later fields unset. score and desc default to empty strings.
         * tagList stays null when the array is absent or empty.
         */
        public void parseJson(JSONObject paramJSONObject)
        {
            try
            {
                this.id = paramJSONObject.getInt("id");
                this.author = paramJSONObject.getString("author");
                this.name = paramJSONObject.getString("name");
                this.pic = paramJSONObject.getString("pic");
                this.url = paramJSONObject.getString("url");
                this.score = paramJSONObject.optString("score");
                this.desc = paramJSONObject.optString("desc");
                JSONArray localJSONArray = paramJSONObject.optJSONArray("tagList");
                if ((localJSONArray != null) && (localJSONArray.length() > 0))
                {
                    this.tagList = new ArrayList();
                    for (int i = 0; ; i++)
                    {
                        if (i >= localJSONArray.length())
                            return;
                        this.tagList.add((String)localJSONArray.get(i));
                    }
                }
            }
            catch (JSONException localJSONException)
            {
                localJSONException.printStackTrace();
            }
        }
    }

    public class BookshelfSection
    {
        @JSONField(name="book")
        public MainTabTipManager.BookInfo book;
        @JSONField(name="title")
        public String title;

        public BookshelfSection()
        {
        }

        /**
         * book is created only when a "book" object is present; title defaults to an empty string.
         */
        public void parseJson(JSONObject paramJSONObject)
        {
            JSONObject localJSONObject = paramJSONObject.optJSONObject("book");
            this.title = paramJSONObject.optString("title");
            if (localJSONObject != null)
            {
                this.book = new BookInfo();
                this.book.parseJson(localJSONObject);
            }
        }
    }

    public class GuessSection
    {
        @JSONField(name="list")
        public List<MainTabTipManager.BookInfo> list;
        @JSONField(name="title")
        public String title;

        public GuessSection()
        {
        }

        /**
         * list is never null after parsing; it is empty when "list" is missing.
         */
        public void parseJson(JSONObject paramJSONObject)
        {
            this.list = new ArrayList();
            JSONArray localJSONArray = paramJSONObject.optJSONArray("list");
            this.title = paramJSONObject.optString("title");
            int i = localJSONArray == null ? 0 : localJSONArray.length();
            for (int j = 0; j < i; j++)
            {
                JSONObject localJSONObject = localJSONArray.optJSONObject(j);
                MainTabTipManager.BookInfo localBookInfo = new BookInfo();
                localBookInfo.parseJson(localJSONObject);
                this.list.add(localBookInfo);
            }
        }
    }

    public class PopData
    {
        public MainTabTipManager.GuessSection guess;
        public MainTabTipManager.BookshelfSection bookshelf;

        public PopData()
        {
        }

        /**
         * Each section stays null when its key is absent, so callers must check both.
         */
        public void parseJson(JSONObject paramJSONObject)
        {
            JSONObject bookshelfJson = paramJSONObject.optJSONObject("bookshelf");
            if (bookshelfJson != null)
            {
                this.bookshelf = new BookshelfSection();
                this.bookshelf.parseJson(bookshelfJson);
            }
            JSONObject guessJson = paramJSONObject.optJSONObject("guess");
            if (guessJson != null)
            {
                this.guess = new GuessSection();
                this.guess.parseJson(guessJson);
            }
        }
    }

    /**
     * Receives the fetchPopBook result: exactly one method per request, when the callback is
     * non-null.
     */
    public static abstract interface PopCallback
    {
        public abstract void onFailure();

        public abstract void onSuccess(MainTabTipManager.PopData paramPopData);
    }

    /**
     * Per-request tip data. The anchor is the view the tip aligns to, and text is the label text.
     * popup or view holds what was actually shown, and dismissTip uses it to remove the tip.
     */
    public class TipState
    {
        public View anchor;
        public TipPopupWindow popup;
        public String text;
        public int type;
        public View view;

        public TipState()
        {
        }
    }
}
