/*
 * Loads a book's ideas chapter by chapter, combining the user's local ideas with remote topic
 * ideas, and keeps a per-chapter cache of fetched highlight data. loadIdeas cancels any in-flight
 * request, builds a batched chapter-range URL from gaps in ideaCache, replaces the stored server
 * ideas in the database, then merges the reply into ideaCache for later counting. getMergedIdeas
 * and getLocalAndRemoteIdeas pass subclass-loaded lists through mergeIdeas, which folds the user's
 * remote copies into matching local ones and orders each group newest first. Subclasses supply
 * URLs, per-position lookups and visibility checks through the abstract methods, keyed by chapter,
 * percent and an extra position value T.
 */
package zalverel.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import zalverel.idea2.HighLightData;
import zalverel.idea2.IdeaItem;
import zalverel.idea2.TopicIdea;
import zalverel.cloud.CloudBookUtils;
import app.idea.db.IdeaDbAdapter;
import app.idea.db.ServerIdeaDao;
import zalverel.http2.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseIdeaLoader<T>
{
    //取当前页的前后范围，一批拉多少页
    public static int startOffset = 1;
    /**
     * Width of the window after the current chapter that buildFetchUrl scans; once every chapter
     * through chapterId + endOffset is cached, no request is built.
     */
    public static int endOffset = 1;
    /**
     * Extra chapters requested past the first uncached one, so one batch covers up to chunkSize +
     * 1 chapters.
     */
    public static int chunkSize = 4;
    public HighLightData ideaCache;
    /**
     * The in-flight fetch, or null; loadIdeas replaces it only after cancelRequest, and both
     * result callbacks reset it to null.
     */
    public ChapterCatalogChannel request;
    public BookItem book;
    /**
     * When true, mergeIdeas keeps the user's remote ideas that have no local match instead of
     * dropping them; it is also passed to the request and to deleteChapters.
     */
    public boolean ownIdeasOnly;
    /**
     * Unique keys of the user's own ideas that removeHiddenIdeas strips from remote lists; may be
     * null.
     */
    public TreeSet<String> excludedKeys;
    /**
     * Chapter ids of the batch being fetched, filled by buildFetchUrl and cleared when the request
     * succeeds or fails.
     */
    public ArrayList<Integer> pendingPages;
    /**
     * When empty, removeHiddenIdeas returns its list untouched.
     */
    public String bookKey;
    /**
     * Sorts by ideaTime in descending order, so the newest idea comes first. Equal times return 0.
     */
    public Comparator ideaTimeComparator = new Comparator<IdeaItem>()
    {
        public int compare(IdeaItem lIdea, IdeaItem rIdea)
        {
            return lIdea.getIdeaTime() > rIdea.getIdeaTime() ? -1
                    : (lIdea.getIdeaTime() < rIdea.getIdeaTime() ? 1 : 0);
        }
    };

    public BaseIdeaLoader(BookItem bookItem, TreeSet<String> list)
    {
        this.book = bookItem;
        ideaCache = new HighLightData();
        pendingPages = new ArrayList<>();
        bookKey = CloudBookUtils.computeBookFingerprint(bookItem);
        excludedKeys = list;
    }

    /**
     * Picks the next uncached chapter range around chapterId, records it in pendingPages and
     * returns the request URL, or null when nothing needs fetching. Example with the default
     * offsets, chapterId 5 and an empty cache: start 4, index 4, end 8, so chapters 4 to 8 are
     * queued.
     */
    private String buildFetchUrl(int chapterId)
    {
        // Begin up to startOffset chapters back, never below 1; if the current chapter is already
        // cached, start just after it.
        int start = Math.max(1, chapterId - startOffset);
        if(ideaCache.containsId(chapterId))
        {
            start = chapterId + 1;
        }

        int end = endOffset + start;
        int index = start;
        // Skip the run of cached chapters at the front; index becomes the first uncached chapter,
        // capped at end + 1.
        for(int flag = start; flag <= end && ideaCache.containsId(flag); flag++)
        {
            index++;
        }

        // Every chapter through chapterId + endOffset is cached, so there is nothing to fetch.
        if(index > chapterId + endOffset)
        {
            return null;
        }

        end = index + chunkSize;
        // Scanning downward leaves end just before the lowest cached chapter in [index, index +
        // chunkSize], so the batch never overlaps the cache. Example: chapterId 5 with only
        // chapter 7 cached gives index 4 and end 6.
        for(int flag = end; flag >= index; flag--)
        {
            if(ideaCache.containsId(flag))
            {
                end = flag - 1;
            }
        }

        // Happens when index itself is cached after the front scan ran past its window.
        if(index > end)
        {
            return null;
        }

        for(int flag = index; flag <= end; flag++)
        {
            pendingPages.add(flag);
        }

        // step counts the chapters after startChapterId, so a batch of 4 to 8 sends
        // startChapterId=4 and step=4.
        String url = URL.appendURLParam(getBaseUrl()) + "&bookId=" + book.mBookID;
        url = url + "&startChapterId=" + index;
        url = url + "&step=" + Math.max(0, end - index);
        url = url + "&usr=" + Account.getInstance().getUserName();
        // fetchData is 1 only when Device.getNetType() returns 3.
        int flag = getDeviceType() == 3 ? 1 : 0;
        url = url + "&fetchData=" + flag;
        return url;
    }

    /**
     * Returns null when both inputs are null; local ideas are updated in place with data from
     * matching remote ideas, and matched or dropped remote ideas are removed from the caller's
     * topicIdeas.
     */
    private ArrayList<IdeaItem> mergeIdeas(ArrayList<LocalIdeaBean> localIdeaBeans,
                                           ArrayList<TopicIdea> topicIdeas)
    {
        if(localIdeaBeans == null && topicIdeas == null)
        {
            return null;
        }

        // Both lists get remarkFormat rendered from their HTML remark before merging.
        if(localIdeaBeans != null)
        {
            Iterator<LocalIdeaBean> localIterator = localIdeaBeans.iterator();

            while(localIterator.hasNext())
            {
                LocalIdeaBean localIdeaBean = localIterator.next();
                localIdeaBean.remarkFormat = ZyEditorHelper.fromHtml(localIdeaBean.remark);
            }
        }

        if(topicIdeas != null)
        {
            Iterator<TopicIdea> remarkIterator = topicIdeas.iterator();

            while(remarkIterator.hasNext())
            {
                TopicIdea remarkIdea = remarkIterator.next();
                remarkIdea.remarkFormat = ZyEditorHelper.fromHtml(remarkIdea.remark);
            }
        }

        ArrayList<IdeaItem> list = new ArrayList<IdeaItem>();
        // Without remote ideas the sorted local list is returned even when empty, whereas the
        // merged path below turns an empty result into null.
        if(topicIdeas == null)
        {
            Collections.sort(localIdeaBeans, ideaTimeComparator);
            list.addAll(localIdeaBeans);
            return list;
        }
        else
        {
            String userName = Account.getInstance().getUserName();
            for(int x = 0; x < topicIdeas.size(); ++x)
            {
                TopicIdea remoteIdea = topicIdeas.get(x);
                String itemUnique = remoteIdea.getUserId();
                // Remote ideas by the current user, compared case-insensitively, or with an empty
                // cycle id are candidates to fold into a local copy.
                if((!TextUtils.isEmpty(itemUnique) && itemUnique.equalsIgnoreCase(userName))
                        || TextUtils.isEmpty(remoteIdea.getCycleId()))
                {
                    // Unless ownIdeasOnly is set, each candidate leaves the remote list whether or
                    // not a local idea shares its unique key; a match only receives its topic,
                    // circle, like and VIP fields.
                    if(!ownIdeasOnly)
                    {
                        topicIdeas.remove(x);
                        // Step back so the element shifted into slot x is not skipped.
                        --x;
                        int size = localIdeaBeans == null ? 0 : localIdeaBeans.size();
                        for(int i = 0; i < size; ++i)
                        {
                            if(localIdeaBeans.get(i).getUnique().equalsIgnoreCase(remoteIdea.getUnique()))
                            {
                                localIdeaBeans.get(i).topic_id = remoteIdea.topic_id;
                                localIdeaBeans.get(i).circle_id = remoteIdea.circle_id;
                                localIdeaBeans.get(i).likeNum = remoteIdea.likeNum;
                                localIdeaBeans.get(i).isAuthor = remoteIdea.isAuthor;
                                localIdeaBeans.get(i).liked = remoteIdea.liked;
                                localIdeaBeans.get(i).is_vip = remoteIdea.is_vip;
                                localIdeaBeans.get(i).level = remoteIdea.level;
                                localIdeaBeans.get(i).userVipStatus = remoteIdea.userVipStatus;
                                break;
                            }
                        }
                        continue;
                    }

                    // With ownIdeasOnly set, a candidate is removed only when a local idea with
                    // the same unique key exists, so unmatched own ideas stay in the remote list.
                    if(localIdeaBeans == null)
                    {
                        continue;
                    }

                    for(int i = 0; i < localIdeaBeans.size(); ++i)
                    {
                        if(localIdeaBeans.get(i).getUnique().equalsIgnoreCase(remoteIdea.getUnique()))
                        {
                            topicIdeas.remove(x);
                            --x;
                            localIdeaBeans.get(i).topic_id = remoteIdea.topic_id;
                            localIdeaBeans.get(i).circle_id = remoteIdea.circle_id;
                            localIdeaBeans.get(i).likeNum = remoteIdea.likeNum;
                            localIdeaBeans.get(i).isAuthor = remoteIdea.isAuthor;
                            localIdeaBeans.get(i).liked = remoteIdea.liked;
                            localIdeaBeans.get(i).is_vip = remoteIdea.is_vip;
                            localIdeaBeans.get(i).level = remoteIdea.level;
                            localIdeaBeans.get(i).userVipStatus = remoteIdea.userVipStatus;
                            break;
                        }
                    }
                }
            }

            if(localIdeaBeans != null)
            {
                Collections.sort(localIdeaBeans, ideaTimeComparator);
                list.addAll(localIdeaBeans);
            }

            // The result lists local ideas first, then the remaining remote ones, each group
            // newest first.
            Collections.sort(topicIdeas, ideaTimeComparator);
            list.addAll(topicIdeas);
        }

        return list.size() == 0 ? null : list;
    }

    private int getDeviceType()
    {
        return Device.getNetType();
    }

    /**
     * Starts an asynchronous batch fetch for chapters around chapterId when the book has a
     * non-zero id; results go to the database and ideaCache, and ideaIdsCallback receives the
     * returned chapter ids.
     */
    public void loadIdeas(int chapterId, IdeaManager.IdeaIdsCallback ideaIdsCallback)
    {
        if(book != null && book.mBookID != 0)
        {
            // Any earlier fetch is cancelled first, even when this call then returns without
            // starting one.
            cancelRequest();

            // Nothing is fetched when the idea switch is off or Device.getNetType() returns -1.
            if(SPHelper.getInstance().isIdeaSwitchOn()
                    && getDeviceType() != -1)
            {
                if(chapterId <= 0)
                {
                    return;
                }

                request = new ChapterCatalogChannel(book, ownIdeasOnly);
                request.setListener(new IdeaLoadCallback<HighLightData>()
                {
                    // Stored server ideas for the returned chapter ids are deleted before the new
                    // highlights are inserted; with no data, deleteChapters receives null ids.
                    public ApiResponse<HighLightData> processResponse(ApiResponse<HighLightData> response)
                    {
                        IdeaDbAdapter.getInstance().initDatabase(false);
                        ServerIdeaDao.getInstance().deleteChapters(book.mBookID, ownIdeasOnly,
                                response.data == null ? null : response.data.getIds());
                        if(response.data != null)
                        {
                            ServerIdeaDao.getInstance().insert(response.data.getHighLights());
                        }
                        return response;
                    }

                    public void onSuccess(ApiResponse<HighLightData> response)
                    {
                        // A merge failure is only logged, so pendingPages is still cleared and the
                        // caller still notified.
                        try
                        {
                            ideaCache.merge(response.data);
                        }
                        catch(Exception e)
                        {
                            LOG.e(e);
                        }

                        pendingPages.clear();
                        if(ideaIdsCallback != null)
                        {
                            ArrayList<Integer> chapterIds = response.data == null ? null : response.data.getIds();
                            ideaIdsCallback.onResult(true, chapterIds);
                        }

                        request = null;
                    }

                    // On failure ideaIdsCallback is not invoked; only the batch state is reset.
                    public void onFail(int code, String msg)
                    {
                        pendingPages.clear();
                        request = null;
                    }

                    public void onHttpEvent(HttpRequest request, int type, Object data)
                    {
                    }
                });
                request.getAsync(buildFetchUrl(chapterId));
            }
        }
    }

    /**
     * Remote ideas supplied by the caller are ignored while the idea switch is off, leaving only
     * local ideas.
     */
    public ArrayList<IdeaItem> getMergedIdeas(int chapterId,
                                              Double percent,
                                              T extra,
                                              ArrayList<TopicIdea> topicIdeas)
    {
        ArrayList<LocalIdeaBean> localIdeaBeans = loadLocalIdeas(chapterId, percent, extra);

        ArrayList<TopicIdea> remoteIdeas;
        if(SPHelper.getInstance().isIdeaSwitchOn())
        {
            remoteIdeas = topicIdeas;
        }
        else
        {
            remoteIdeas = null;
        }

        return mergeIdeas(localIdeaBeans, remoteIdeas);
    }

    /**
     * Returns the list it was given, with the current user's ideas removed when their key is in
     * excludedKeys or the subclass reports them not visible here; other users' ideas and ideas
     * with an empty unique key are kept.
     */
    public ArrayList<TopicIdea> removeHiddenIdeas(int chapterId,
                                                  Double percent,
                                                  ArrayList<TopicIdea> topicIdeas)
    {
        if(topicIdeas == null || TextUtils.isEmpty(bookKey))
        {
            return topicIdeas;
        }

        String userName = Account.getInstance().getUserName();
        for(int i = 0; i < topicIdeas.size(); ++i)
        {
            TopicIdea idea = topicIdeas.get(i);
            String writer = idea.userId;
            String unique = idea.unique;
            if(TextUtils.isEmpty(unique))
            {
                continue;
            }

            if(writer != null && writer.equalsIgnoreCase(userName))
            {
                //the user's own ideas are dropped when excluded or no longer visible
                boolean boo = excludedKeys != null && excludedKeys.contains(idea.getUnique());
                if(boo || !isIdeaVisible(chapterId, percent, unique))
                {
                    topicIdeas.remove(idea);
                    // Step back after removal so the next idea is not skipped.
                    --i;
                }
            }
        }
        return topicIdeas;
    }

    /**
     * Unlike getMergedIdeas, remote ideas come from the subclass; a failure there is logged and
     * the local ideas are still returned.
     */
    public ArrayList<IdeaItem> getLocalAndRemoteIdeas(int chapterId,
                                                      Double percent, T extra)
    {
        ArrayList<LocalIdeaBean> localIdeaBeans = loadLocalIdeas(chapterId, percent, extra);
        ArrayList<TopicIdea> topicIdeas;
        boolean switchOn = SPHelper.getInstance().isIdeaSwitchOn();
        topicIdeas = null;
        if(switchOn)
        {
            try
            {
                topicIdeas = loadRemoteIdeas(chapterId, percent, extra);
            }
            catch(Exception e)
            {
                LOG.e(e);
            }
        }

        return mergeIdeas(localIdeaBeans, topicIdeas);
    }

    /**
     * Sums the subclass lookups in both cached count maps; Math.max with 0 turns a negative sum
     * into 0.
     */
    public int countIdeas(int chapterId, Double percent, T extra)
    {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> otherCounts;
        int maxvalue = 0;
        otherCounts = ideaCache.getOtherCounts();
        int otherCount = countFromMap(otherCounts, chapterId, percent, extra);
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts;
        counts = ideaCache.getCounts();
        int count = countFromMap(counts, chapterId, percent, extra);
        return Math.max(count + otherCount, maxvalue);
    }

    /**
     * Returns an empty string when the subclass gives no page value; a non-null getPageParam
     * replaces the numeric page.
     */
    public String buildPageUrl(int chapterId, Double percent, T extra, int page, int pageSize)
    {
        String url = URL.appendURLParam(getPageUrl());
        String value = getPageValue(chapterId, percent, extra, page, pageSize);
        if(TextUtils.isEmpty(value))
        {
            return "";
        }

        url = url + "&bookId=" + book.mBookID;
        url = url + "&usr=" + Account.getInstance().getUserName();
        url = url + "&chapterId=" + chapterId;
        url = url + "&size=" + pageSize;
        url = url + "&value=" + value;
        String pageParam = getPageParam();
        url = url + "&page=" + (pageParam == null ? page : pageParam);
        return url;
    }

    public HighLightData getIdeaCache()
    {
        return ideaCache;
    }

    /**
     * Cancels the in-flight fetch and clears request so the next loadIdeas starts fresh.
     */
    public void cancelRequest()
    {
        if(request != null)
        {
            request.cancel();
            request = null;
        }
    }

    public void release()
    {
        cancelRequest();
    }

    /**
     * Reads the count for one position from a map of chapter id to percent to count, as held by
     * ideaCache.
     */
    public abstract int countFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts, int chapterId, Double percent, T extra);

    public abstract ArrayList<LocalIdeaBean> loadLocalIdeas(int chapterId, Double percent, T extra);

    public abstract ArrayList<TopicIdea> loadRemoteIdeas(int chapterId, Double percent, T extra);

    public abstract int getIdeaCount(int chapterId, Double percent, T extra);

    /**
     * Used by removeHiddenIdeas; returning false drops the user's own idea from the remote list.
     */
    public abstract boolean isIdeaVisible(int chapterId, Double percent, String unique);

    public abstract ArrayList<TopicIdea> filterIdeas(int chapterId, Double percent, T extra, ArrayList<TopicIdea> topicIdeas);

    public abstract String getPageUrl();

    public abstract String getPageValue(int chapterId, Double percent, T extra, int page, int pageSize);

    public abstract String getPageParam();

    public abstract int getRemarkCount(int chapterId, Double percent, T extra);

    public abstract int getPrivateCount(int chapterId, Double percent, T extra);

    public abstract String getBaseUrl();

    public abstract void fetchIdeas(int chapterId, Double percent, T extra, int origin, int type, String content, IdeaManager.PercentIdeasCallback params);
}
