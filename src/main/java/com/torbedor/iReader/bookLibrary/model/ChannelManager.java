/*
 * Keeps the reader's channel navigation as a process-wide singleton: a "my" list, a "more" list
 * and an activity list, built from a ChannelConfig whose url, id and name fields carry those lists
 * serialized and whose type field carries the ordered id list. The config comes from the local DAO
 * cache, falling back to the bundled channel.txt asset, and fetchChannelData refreshes it from the
 * network, merging the fetched config with the cached one before rebuilding the lists. User
 * reorderings go through changeChannelPosition, which stores a new config in the DAO and uploads
 * it. Shared state (dbData, finalData, the query and merge flags) is cleared by resetData and
 * rebuilt lazily by getFinalData or getNavList, while mKeyMap hides channel ids from the built
 * lists.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.content.res.AssetManager;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;

import zalverel.channel.ChannelConfig;
import zalverel.channel2.ChannelDao;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.navigation.ChannelManager2;
import zalverel.dispatch.DispatchConfig;
import zalverel.fragment.FragmentClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager
{
    /**
     * Created eagerly at class load; getInstance and saveChannels both use this object.
     */
    public static ChannelManager instance = new ChannelManager();
    /**
     * Config last built into finalData by a network fetch or by getNavList; its type field is what
     * getNavList returns.
     */
    public ChannelConfig         finalChannelJson;
    public Map<String, ArrayList<Channel>>  finalData;
    /**
     * Cached DAO config, or the asset default when getFinalData finds none; generateFinalData
     * reads its title as the previous activity list.
     */
    public ChannelConfig         dbData;
    public static final String CARTOON_FIX_FLAG = "cartoon_fix_flag";
    /**
     * Set when mergeChannel or insertCartoon changed the lists; it makes generateFinalData write
     * the lists back into the config and lets syncData upload it, which then clears it.
     */
    public boolean      mHasMergedData;
    /**
     * Seconds (7200), matching the second-based timestamps compared in isLocalTimeReal.
     */
    public static final long   TIME_DELTA        = 2 * 60 * 60;
    /**
     * Guards getDataFromDB so the DAO is queried once until resetData clears the flag.
     */
    public boolean      isQueryDB;
    public String       mPresenerceKey;

    public static final String   KEY_CHANNEL_MY       = "channel_my";

    public static final String KEY_CHANNEL_MORE     = "channel_more";

    public static final String KEY_CHANNEL_ACTIVITY = "channel_activity";

    /**
     * True while the current fetch started with a non-empty type; it stops syncData from uploading
     * and generateFinalData from overwriting mPresenerceKey. Static, so shared by every instance.
     */
    public static boolean mIsFirstFetchData;
    /**
     * Channel ids mapped to true are stripped from the my and more lists in generateFinalData; the
     * activity list keeps them.
     */
    public ArrayMap<String, Boolean> mKeyMap = new ArrayMap();

    public ChannelManager()
    {
        // Outside free mode the ch_earclub channel starts hidden; resetKeyMap can change this
        // later.
        if (!FreeControl.getInstance().isCurrentFreeMode())
        {
            mKeyMap.put("ch_earclub", true);
        }
    }

    public static ChannelManager getInstance()
    {
        return instance;
    }

    public void fetchChannelData(String type)
    {
        fetchChannelData(type, null, null);
    }

    /**
     * Two phases: with a non-empty type it first rebuilds the lists from the cache and may post
     * message 910041 carrying the channel and tab index of that preference; then it always
     * requests the navigation config, and on success merges, rebuilds, stores and runs succeed,
     * while on error it runs fail. Either callback may be null.
     */
    public void fetchChannelData(String type, final Runnable succeed, final Runnable fail)
    {
        mIsFirstFetchData = !TextUtils.isEmpty(type);
        if (mIsFirstFetchData)
        {
            // An unknown type gives an empty key, which skips the whole local rebuild below.
            mPresenerceKey = getPreferenceKey(type);
            if (!TextUtils.isEmpty(mPresenerceKey))
            {
                // clear data before set currentTabIndex
                resetData();
                // Rebuilds finalData from the DAO or the asset so that getChannelIndex below
                // searches fresh lists.
                getFinalData();
                int tabIndex = getTabIndex(mPresenerceKey);
                // No message when offline, or when a dispatched tab is set and the current tab is
                // not the one this key maps to; e.g. key PR2689 maps to tab 0, so with a
                // dispatched tab the message goes out only while tab 0 is current.
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE
                    || (isDispatchedTab() && !isSameTabPosition(tabIndex))
                    )
                {
                }
                else
                {
                    Message msg = APP.getCurrHandler().obtainMessage();
                    msg.what = 910041;
                    msg.arg1 = getChannelIndex(mPresenerceKey);
                    msg.arg2 = tabIndex;
                    APP.sendMessage(msg);
                    // Records today's day of month whenever the preference message is posted.
                    SPHelper.getInstance().
                            setInt("key_to_store_day_of_month", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                }
            }
        }

        ChannelManager2.getInstance().fetchChannelNav(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventType, Object obj) {
                switch (eventType) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        // success: obj is the channel json
                        String json = (String) obj;
                        ChannelConfig serverData = ChannelManager2.getInstance().parseChannelData(json);
                        // The server's extra becomes the preference key only when none was set
                        // locally, and it is persisted per user name so getMainTabDefaultPosition
                        // can read it later.
                        if (serverData != null && TextUtils.isEmpty(mPresenerceKey)) {
                            LOG.E("preferences", "upload serverData.preferenceKey: " + serverData.extra);
                            mPresenerceKey = serverData.extra;
                            SPHelper.getInstance().
                                    setString("PresenerceKey_" + Account.getInstance().getUserName(), mPresenerceKey);
                        }

                        // contains also matches female_lite, so both lite gender keys post a bare
                        // 910041 message, unless a dispatched tab is set and tab 1 is not current.
                        if (!TextUtils.isEmpty(mPresenerceKey) && mPresenerceKey.contains("male_lite")
                                && (!isDispatchedTab() || isSameTabPosition(1))) {
                            Message myMsg = APP.getCurrHandler().obtainMessage();
                            myMsg.what = 910041;
                            APP.sendMessage(myMsg);
                        }

                        // Must run before mergeChannel, which reads the dbData field; after a
                        // reset this queries the DAO again, otherwise it returns the cached value.
                        dbData = getDataFromDB();
                        // The fetched config is passed as mergeChannel's client argument and the
                        // cached one as server; a null fetch yields the asset default.
                        final ChannelConfig tempData = mergeChannel(serverData, dbData);
                        finalChannelJson = tempData;
                        generateFinalData(finalChannelJson);

                        // Runs after the lists are built because generateFinalData may write
                        // merged lists back into tempData.
                        syncData(tempData);
                        if (succeed != null)
                            succeed.run();
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        // error
                        if (fail != null)
                            fail.run();
                        break;
                }
            }
        }, type);
    }

    /**
     * Stores tempData in the DAO unless it is null, in which case the DAO delete is called
     * instead. An upload happens only outside a first fetch, when there is no cache, the my-list
     * string differs from the cache, or data was merged, and only if time differs from
     * lastSupportVersion; e.g. a config with both stamps equal is stored but not uploaded.
     */
    public void syncData(ChannelConfig tempData)
    {
        if (tempData == null)
        {
            ChannelDao.getInstance().delete(tempData);
            return;
        }

        if (dbData == null || !tempData.url.equals(dbData.url) || mHasMergedData)
        {
            if (!mIsFirstFetchData)
            {
                if (tempData.time == tempData.lastSupportVersion)
                {

                }
                else
                {
                    // Cleared before uploading so the next build neither re-serializes nor
                    // re-uploads the same merge.
                    mHasMergedData = false;
                    doSyncData(tempData);
                }

            }
        }
        ChannelDao.getInstance().insert(tempData);
    }

    /**
     * Stamps time in seconds on the same object before uploading, so the DAO copy inserted
     * afterwards carries the new time; the upload callback ignores every event.
     */
    private void doSyncData(ChannelConfig tempData)
    {
        tempData.time = System.currentTimeMillis() / 1000;
        ChannelManager2.getInstance().saveChannelList(tempData, new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventType, Object obj) {

            }
        });
    }

    /**
     * 得到频道主动请求下来的最终数据
     */
    public synchronized Map<String, ArrayList<Channel>> getFinalData()
    {
        // Lazy build: the first call after resetData reads the DAO, falls back to the asset
        // config, and builds the lists, while later calls return the same map. If both sources
        // give null, finalData stays null.
        if (finalData == null)
        {
            dbData = getDataFromDB();
            if (dbData == null)
            {
                dbData = getDefaultChannel(mPresenerceKey);
            }
            generateFinalData(dbData);
        }
        return finalData;
    }

    /**
     * Builds the three lists from data and reads the previous activity list from dbData.title. In
     * order it promotes a more channel if my list is empty, places new activity channels into my
     * list, returns old activity channels to more, drops hidden ids, applies the one-time cartoon
     * move, drops hidden ids from more, and writes lists back when merged. A null data empties any
     * existing map.
     */
    private synchronized void generateFinalData(ChannelConfig data)
    {
        if (data == null)
        {
            if (finalData != null)
            {
                finalData.clear();
            }
            return;
        }

        ArrayList<Channel> navData = ChannelManager2.parseChannels(data.url, 0);
        ArrayList<Channel> moreNavData = ChannelManager2.parseChannels(data.id, 1);
        ArrayList<Channel> actNavData = ChannelManager2.parseChannels(data.name, 2);
        ArrayList<Channel> actDataOld = new ArrayList<Channel>();

        if (dbData != null)
        {
            actDataOld = ChannelManager2.parseChannels(dbData.title, 2);
        }

        ArrayList<String> navParam = ChannelManager2.parseChannelIds(data.type);

        // Keeps my list non-empty: e.g. my [] and more [A,B] become my [A] and more [B].
        if (navData.size() == 0)
        {
            if (moreNavData.size() > 0)
            {
                Channel firstItem = moreNavData.get(0);
                if (firstItem != null)
                {
                    navData.add(0, firstItem);
                    moreNavData.remove(0);
                }
            }
        }
        for (int i = 0; i < actNavData.size(); i++)
        {// 过滤活动频道
            Channel tmpChannel = actNavData.get(i);
            // Only activity channels that are new since the stored previous activity list and not
            // already in my list are placed.
            if (!actDataOld.contains(tmpChannel) && !navData.contains(tmpChannel))
            {
                // 服务器活动频道移动到 频道一
                if (navParam.contains(tmpChannel.id))
                {
                    // The position comes from the ordered id list in data.type; e.g. ids [a,b,x]
                    // put channel x at index 2 when my list has at least 2 entries, and any
                    // sortIndex outside 0..size appends instead.
                    tmpChannel.sortIndex = navParam.indexOf(tmpChannel.id);
                }
                if (navData.size() >= tmpChannel.sortIndex && tmpChannel.sortIndex >= 0)
                {
                    navData.add(tmpChannel.sortIndex, tmpChannel);
                }
                else
                {
                    navData.add(tmpChannel);
                }
            }
        }

        if (actDataOld != null)
        {
            // Previous activity channels end up in more, so they stay reachable after leaving my
            // list.
            for (int i = 0; i < actDataOld.size(); i++)
            {// 过滤全部频道，删除的活动频道
                Channel tmpChannel = actDataOld.get(i);
                if (!moreNavData.contains(tmpChannel))
                {// 原更多频道列表中不同的，添加至更多频道
                    moreNavData.add(tmpChannel);
                }
            }
        }
        // Walks backwards so removing an entry does not skip the next one.
        for (int i = navData.size() - 1; i >= 0; i--)
        {
            Channel currentChannel = navData.get(i);
            if (mKeyMap.get(currentChannel.id) != null && mKeyMap.get(currentChannel.id))
            {
                navData.remove(i);
            }
        }

        // One-time cartoon placement; the flag is saved only when data is a different object from
        // dbData, so builds straight from the cache can repeat it.
        if (!SPHelper.getInstance().getBoolean(CARTOON_FIX_FLAG, false))
        {
            insertCartoon(navData, moreNavData);
            if (data != dbData)
            {
                SPHelper.getInstance().setBoolean(CARTOON_FIX_FLAG, true);
            }
        }

        for (int i = moreNavData.size() - 1; i >= 0; i--)
        {
            Channel currentChannel = moreNavData.get(i);
            if (mKeyMap.get(currentChannel.id) != null && mKeyMap.get(currentChannel.id))
            {
                moreNavData.remove(i);
            }
        }
        // Serializes the adjusted lists back into data so the later DAO insert and upload store
        // this layout.
        if (mHasMergedData)
        {
            data.url = ChannelManager2.serializeChannels(navData, 0);
            data.id = ChannelManager2.serializeChannels(moreNavData, 1);
        }

        // The map object is created once and reused; resetData nulls it.
        if (finalData == null)
        {
            finalData = new ConcurrentHashMap<String, ArrayList<Channel>>();
        }
        finalData.put(KEY_CHANNEL_MY, navData);
        finalData.put(KEY_CHANNEL_MORE, moreNavData);
        finalData.put(KEY_CHANNEL_ACTIVITY, actNavData);

        // Outside a first fetch, the preference key follows the config's extra field.
        if (!mIsFirstFetchData)
        {
            mPresenerceKey = data.extra;
        }

    }

    /**
     * Moves the native cartoon channel from more into my list only when more holds it and my list
     * does not, judged by Channel equality; otherwise nothing changes. It goes to index 3 when my
     * list has more than 4 entries, else to the end: e.g. size 6 gives index 3 and size 4 gives
     * index 4.
     */
    private void insertCartoon(ArrayList<Channel> navData, ArrayList<Channel> moreNavData)
    {
        Channel cartoon = new Channel();
        cartoon.isNative = true;
        cartoon.isEditable = true;
        cartoon.id = "ch_cartoon";
        cartoon.name = "漫画";
        cartoon.url = URL.URL_CHANNEL_CARTOON;

        if (navData != null && !navData.contains(cartoon))
        {
            if (moreNavData.contains(cartoon))
            {
                navData.add(navData.size() > 4 ? 3 : navData.size(), cartoon);
                moreNavData.remove(cartoon);
                mHasMergedData = true;
                return;
            }
        }
    }

    /**
     * Maps three legacy channel keys to current ids; any other value, null included, is returned
     * unchanged.
     */
    private String modifyOldKey(String type)
    {
        if ("ch_readClub".equals(type))
        {
            type = "ch_earclub";
        }
        else if ("ch_male".equals(type))
        {
            type = "PR2689";
        }
        else if ("ch_female".equals(type))
        {
            type = "PR2690";
        }
        return type;
    }

    /**
     * 取频道 缓存json
     */
    private ChannelConfig getDataFromDB()
    {
        // Returns dbData after the first query, even when that query gave null, until resetData
        // clears isQueryDB.
        if (!isQueryDB)
        {
            isQueryDB = true;
            dbData = ChannelDao.getInstance().findByUserId();
        }
        return dbData;
    }

    /**
     * Position of the channel in my list after legacy key mapping; it is 0 when the key is empty,
     * the lists are not built or the id is absent, which cannot be told apart from a real first
     * position. E.g. my [PR2689, ch_vip] with type ch_male gives 0.
     */
    public synchronized int getChannelIndex(String type)
    {
        type = modifyOldKey(type);
        int result = 0;
        if (!TextUtils.isEmpty(type) && finalData != null)
        {
            ArrayList<Channel> channels = finalData.get(KEY_CHANNEL_MY);
            if (channels != null)
            {
                for (int i = 0, size = channels.size(); i < size; i++)
                {
                    if (type.equals(channels.get(i).id))
                    {
                        result = i;
                        break;
                    }
                }
            }
        }
        LOG.E("preferences", "getChannelIndex  key: " + type + " index: " + result);
        return result;
    }

    public int getPreferenceIndex()
    {
        return getChannelIndex(mPresenerceKey);
    }

    /**
     * Only ch_vip (2) and ch_earclub or ch_readClub (3) have their own tabs; every other key gives
     * 0.
     */
    public synchronized int getTabIndex(String type)
    {
        type = modifyOldKey(type);
        int result = 0;
        if ("ch_vip".equals(type))
        {
            result = 2;
        }
        else if ("ch_earclub".equals(type))
        {
            result = 3;
        }
        return result;
    }

    /**
     * Reads the per-user stored key when none is in memory, then maps tab 0 to 1; e.g. ch_vip
     * gives 2 and PR2690 gives 1.
     */
    public synchronized int getMainTabDefaultPosition()
    {
        if (TextUtils.isEmpty(mPresenerceKey))
        {
            String key = "PresenerceKey_" + Account.getInstance().getUserName();
            mPresenerceKey = SPHelper.getInstance().getString(key, "");
        }
        int index = getTabIndex(mPresenerceKey);
        return index == 0 ? 1 : index;
    }

    /**
     * 获取频道json
     */
    private ChannelConfig getDefaultChannel(String key)
    {
        // 本地缺省数据
        StringBuilder jsonString = new StringBuilder();
        // Lines of the bundled channel.txt asset are joined without separators; on a read error
        // the buffer is emptied, so an empty string is parsed.
        AssetManager manager = APP.getAppContext().getAssets();
        BufferedReader bf;
        try
        {
            bf = new BufferedReader(new InputStreamReader(manager.open("channel.txt")));
            String line;
            while ((line = bf.readLine()) != null)
            {
                jsonString.append(line);
            }
        }
        catch (IOException e)
        {
            LOG.e(e);
            jsonString.delete(0, jsonString.length());
        }

        return ChannelManager2.getInstance().parseChannelData(jsonString.toString().trim());
    }

    /**
     * 合并两份频道数据
     */
    private ChannelConfig mergeChannel(ChannelConfig client, ChannelConfig server)
    {
        // Here client is the freshly fetched config and server the cached one, as fetchChannelData
        // passes them. A null client falls back to the asset default and a null server keeps
        // client.
        if (client == null)
        {
            return getDefaultChannel(mPresenerceKey);
        }
        if (server == null)
        {
            return client;
        }
        else
        {
            // Copies the cached previous activity list onto the fetched config, so even unmerged
            // results keep it.
            client.title = server.title;
        }
        // 本地时间不准，或第一次且无缓存时不合并
        if (!isLocalTimeReal(client.lastSupportVersion) ||
                (client.time == client.lastSupportVersion && dbData == null))
        {
            return client;
        }
        // Also skips merging when there is no cache, or when the fetched time is not older than
        // the cached one and the cached activity list is empty or "[]".
        if (dbData == null
                || (client.time >= server.time && (TextUtils.isEmpty(dbData.title) || dbData.title.equals("[]"))))
        {
            return client;
        }
        // Keeps only those previous activity channels still in the current activity list, and
        // stores both lists on the cached config that will be returned.
        ArrayList<Channel> actDataA = ChannelManager2.parseChannels(server.title, 2);
        ArrayList<Channel> actDataCName = ChannelManager2.parseChannels(client.name, 2);
        actDataA.retainAll(actDataCName);
        server.name = ChannelManager2.serializeChannels(actDataCName, 2);
        server.title = ChannelManager2.serializeChannels(actDataA, 2);

        ArrayList<Channel> channelsAllCloud = new ArrayList<Channel>();
        ArrayList<Channel> channelsAll = new ArrayList<Channel>();
        ArrayList<Channel> channelsCloudX = ChannelManager2.parseChannels(server.url, 0);
        ArrayList<Channel> channelsCloudY = ChannelManager2.parseChannels(server.id, 1);
        ArrayList<Channel> channelsCityX = ChannelManager2.parseChannels(client.url, 0);
        ArrayList<Channel> channelsCityY = ChannelManager2.parseChannels(client.id, 1);
        channelsAllCloud.addAll(channelsCloudX);
        channelsAllCloud.addAll(channelsCloudY);
        channelsAll.addAll(channelsCityX);
        channelsAll.addAll(channelsCityY);

        // The cached my and more lists lose channels the fetched config no longer offers, keeping
        // the cached order.
        channelsCloudX.retainAll(channelsAll);
        channelsCloudY.retainAll(channelsAll);

        // Builds the new more list: channels only the fetched config has, then cached more
        // channels still offered, then remaining previous activity channels. E.g. cached my [A]
        // and more [B] with fetched my [A,C] and more [B]: my stays [A] and more becomes [C,B].
        channelsAll.removeAll(channelsAllCloud);
        channelsAll.addAll(channelsCloudY);
        actDataA.removeAll(channelsAll);
        channelsAll.addAll(actDataA);

        ArrayList<String> channelIds = ChannelManager2.parseChannelIds(client.type);
        // New activity channels named in the fetched id order are inserted into my list at their
        // position, or appended when out of range.
        for (int i = 0; i < actDataCName.size(); i++)
        {
            Channel channel = actDataCName.get(i);
            if (channelIds.contains(channel.id) && !actDataA.contains(channel))
            {
                channel.sortIndex = channelIds.indexOf(channel.id);
                if (channelsCloudX.size() >= channel.sortIndex && channel.sortIndex >= 0)
                {
                    channelsCloudX.add(channel.sortIndex, channel);
                }
                else
                {
                    channelsCloudX.add(channel);
                }
            }
        }

        // Takes isNative and url from the fetched my-list entry with the same id, so the fetched
        // links win while the cached order stays.
        for (int i = 0; i < channelsCloudX.size(); i++)
        {
            Channel channel = channelsCloudX.get(i);
            if (channel != null)
            {
                for (int j = 0; j < channelsCityX.size(); j++)
                {
                    if (!TextUtils.isEmpty(channelsCityX.get(j).id) && channelsCityX.get(j).id.equals(channel.id))
                    {
                        channel.isNative = channelsCityX.get(j).isNative;
                        channel.url = channelsCityX.get(j).url;

                    }
                }
            }
        }

        // The cached object is returned carrying the merged lists plus the fetched ordered ids and
        // extra; mHasMergedData makes generateFinalData and syncData treat it as changed.
        server.url = ChannelManager2.serializeChannels(channelsCloudX, 0);
        server.id = ChannelManager2.serializeChannels(channelsAll, 1);
        server.type = client.type;
        server.extra = client.extra;
        mHasMergedData = true;
        return server;
    }

    // 与系统时间相差不超过 TIME_DELTA 秒视为准确
    private boolean isLocalTimeReal(long lastSupportVersion)
    {
        // Both values are seconds; e.g. lastSupportVersion one hour ahead of now gives true, 8000
        // seconds behind gives false.
        long delta = lastSupportVersion - System.currentTimeMillis() / 1000;
        if (Math.abs(delta) < TIME_DELTA)
            return true;
        return false;
    }

    /**
     * Moves the channel with id type to pos in my list, taking it from more if needed; pos must be
     * a valid ArrayList.add index after any removal, or add throws. Returns false when the id is
     * in neither list or already sits at pos. A change ends first-fetch mode and persists the
     * lists.
     */
    public synchronized boolean changeChannelPosition(String type, int pos)
    {
        if (getFinalData() == null || TextUtils.isEmpty(type))
            return false;

        boolean result = false;
        ArrayList<Channel> datakeyMy = finalData.get(KEY_CHANNEL_MY);
        int size = datakeyMy.size();
        for (int i = 0; i < size; i++)
        {
            Channel c = datakeyMy.get(i);
            if (type.equals(c.id))
            {
                if (i == pos)
                {
                    return false;
                }
                datakeyMy.remove(c);
                datakeyMy.add(pos, c);
                result = true;
                break;
            }
        }
        if (result == false)
        {
            ArrayList<Channel> datakeyMore = finalData.get(KEY_CHANNEL_MORE);
            for (int i = 0; i < datakeyMore.size(); i++)
            {
                Channel c = datakeyMore.get(i);
                if (type.equals(c.id))
                {
                    datakeyMy.add(pos, c);
                    datakeyMore.remove(c);
                    result = true;
                    break;
                }
            }
        }
        if (result)
        {
            if (mIsFirstFetchData)
            {
                mIsFirstFetchData = false;
            }
            saveChannels();
        }
        return result;
    }

    private synchronized void saveChannels()
    {
        // Builds a fresh config from the live lists rather than from dbData: my list and its id
        // order, all activity channels, the activity channels sitting in more as the previous
        // activity list, and more. It is uploaded, which stamps time, and then stored in the DAO.
        ArrayList<Channel> chnMy = getInstance().getFinalData().get(KEY_CHANNEL_MY);
        ArrayList<Channel> chnAct = getInstance().getFinalData().get(KEY_CHANNEL_ACTIVITY);
        ArrayList<Channel> chnMore = getInstance().getFinalData().get(KEY_CHANNEL_MORE);
        ChannelConfig tempData = new ChannelConfig();
        ArrayList<Channel> tempMy = new ArrayList<Channel>(chnMy);

        tempData.url = ChannelManager2.serializeChannels(tempMy, 0);
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < tempMy.size(); i++)
        {
            ids.add(tempMy.get(i).id);
        }
        tempData.type = ChannelManager2.buildNavParam(ids);

        ArrayList<Channel> tempDataAct = new ArrayList<Channel>(chnAct);
        tempDataAct.retainAll(chnMore);
        tempData.name = ChannelManager2.serializeChannels(chnAct, 2);
        tempData.title = ChannelManager2.serializeChannels(tempDataAct, 2);
        tempData.id = ChannelManager2.serializeChannels(chnMore, 1);
        tempData.lastSupportVersion = System.currentTimeMillis() / 1000;
        doSyncData(tempData);
        ChannelDao.getInstance().insert(tempData);
    }

    public synchronized void resetData()
    {
        // Tears down the fragments of every listed channel before dropping the lists, and forces
        // the next getDataFromDB to query the DAO.
        isQueryDB = false;
        dbData = null;
        if (finalData != null)
        {
            clearChannelData(finalData.get(KEY_CHANNEL_MY));
            clearChannelData(finalData.get(KEY_CHANNEL_MORE));
            clearChannelData(finalData.get(KEY_CHANNEL_ACTIVITY));
        }
        finalData = null;
    }

    private void clearChannelData(ArrayList<Channel> list)
    {
        // Drives the fragment callbacks by hand in teardown order after removing the WebView
        // scroll listener; the client reference is cleared only when a fragment exists. A null
        // list counts as empty.
        int count = list != null ? list.size() : 0;
        for (int i = 0; i < count; i++)
        {
            Channel c = list.get(i);
            FragmentClient cl = c.mFragmentClient;
            if (cl != null)
            {
                if (cl.getFragment() != null && cl.getFragment() instanceof WebFragment
                        && ((WebFragment) cl.getFragment()).getWebView() != null)
                {
                    ((WebFragment) cl.getFragment()).getWebView().clearScrollContainersListener();
                }

                if (cl.getFragment() != null)
                {
                    cl.getFragment().onDetach();
                    cl.getFragment().onPause();
                    cl.getFragment().onStop();
                    cl.getFragment().onDestroyView();
                    cl.getFragment().onDestroy();
                    c.mFragmentClient = null;
                }
            }

        }
    }

    private String getPreferenceKey(String type)
    {
        // Lite mode uses its own key set. A type containing a comma maps to the feature key;
        // otherwise only the exact category strings match and anything else gives an empty key.
        // type must be non-null here.
        if(FreeControl.getInstance().isCurrentLiteMode())
        {
            return getLitePreferenceKey(type);
        }

        String key = "";
        if (type.contains(","))
        {
            key = "ch_feature";
        }
        else
            switch (type)
            {
                case "&categories=2":
                    key = "PR2690";
                    break;
                case "&categories=1":
                    key = "PR2689";
                    break;
                case "&categories=4":
                    key = "ch_cartoon";
                    break;
                case "&categories=5":
                    key = "ch_earclub";
                    break;
                case "&categories=3":
                    key = "ch_publish";
                    break;
                default:
                    break;
            }
        return key;
    }

    private String getLitePreferenceKey(String type)
    {
        String key = "";
        if (type.contains(","))
        {
            key = "feature_lite";
        }
        else
            switch (type)
            {
                case "&categories=2":
                    key = "female_lite";
                    break;
                case "&categories=1":
                    key = "male_lite";
                    break;
                case "&categories=4":
                    key = "ch_cartoon";
                    break;
                case "&categories=5":
                    key = "listen_feature_lite";
                    break;
                case "&categories=3":
                    key = "publish_lite";
                    break;
                default:
                    break;
            }
        return key;
    }

    public synchronized String getNavList()
    {
        // Lazy like getFinalData but keyed on finalChannelJson; building here also replaces
        // finalData. Returns the ordered id string.
        if (finalChannelJson == null)
        {
            finalChannelJson = getDataFromDB();
            if (finalChannelJson == null)
            {
                finalChannelJson = getDefaultChannel(mPresenerceKey);
            }
            generateFinalData(finalChannelJson);
        }
        return finalChannelJson.type;
    }

    public void resetKeyMap(boolean showChannels)
    {
        // true shows every channel, false hides only ch_earclub; the change takes effect at the
        // next generateFinalData.
        if (showChannels)
        {
            mKeyMap.clear();
        }
        else
        {
            mKeyMap.clear();
            mKeyMap.put("ch_earclub", true);
        }
    }

    public boolean isSameTabPosition(int index)
    {
        return  MainTabConfig.currentTabIndex == index;
    }

    public boolean isDispatchedTab()
    {
        // Any non-empty flag other than "0" counts as a dispatched tab.
        String dispatchedTabFlag = DispatchConfig.getInstance().getDispatchedTabFlag();
        return !TextUtils.isEmpty(dispatchedTabFlag) && !"0".equals(dispatchedTabFlag);
    }
}
