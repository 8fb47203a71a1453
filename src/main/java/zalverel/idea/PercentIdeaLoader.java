/*
 * Loads ideas anchored at reading-position percentages for a chapter range, from the server and
 * from local storage. ideaCache counts map each chapter to percent keys, stored as fraction times
 * PERCENT_SCALE, and each key to its idea count. getPageValue and computePageBreaks use these
 * counts to choose which keys make up each page. fetchIdeas resets that paging state on page 1,
 * and its success handler advances subPage, saves the results to ServerIdeaDao and merges them
 * into ideaMap. Every range test treats the start as exclusive and the end as inclusive after
 * scaling.
 */
package zalverel.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import zalverel.idea2.IdeaItem;
import zalverel.idea2.PercentIdeaPage;
import zalverel.idea2.TopicIdea;
import app.idea.db.IdeaDbAdapter;
import app.idea.db.PercentIdeaDao;
import app.idea.db.ServerIdeaDao;
import zalverel.http2.HttpRequest;

public class PercentIdeaLoader extends BaseIdeaLoader<Double> {
    /**
     * Turns a 0–1 fraction into count-map key units, so 0.25 becomes key 25.
     */
    public static final int PERCENT_SCALE = 100;
    public HashMap<Double, ArrayList<TopicIdea>> ideaMap;
    /**
     * Number of percent keys that make up one page.
     */
    public int pageSize = 14;
    /**
     * Counts repeated requests over the same page of keys; (subPage - 1) * chapterContentCount is
     * how many ideas per key have been fetched so far.
     */
    public int subPage = 1;
    /**
     * -1 means the page breaks have not yet been computed for the current range.
     */
    public int pageCount = -1;
    public int currentPage = 1;
    /**
     * One entry per page: the largest idea count among that page's keys.
     */
    public ArrayList<Double> pageBreaks = new ArrayList<>();
    public zalverel.idea2.PercentIdeaIndex counter;
    public ItemListChannel currentRequest;

    public PercentIdeaLoader(BookItem book, TreeSet<String> resourceKeys) {
        super(book, resourceKeys);
        // ownIdeasOnly is later passed to ServerIdeaDao when a range of stored ideas is deleted.
        this.ownIdeasOnly = true;
    }

    @Override
    public String getBaseUrl() {
        return URL.URL_IDEA_NUM_PERCENT;
    }

    /**
     * Cancels and drops the outstanding channel, so a later call finds nothing to cancel.
     */
    public void cancelCurrentRequest() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
    }

    public void setCounter(zalverel.idea2.PercentIdeaIndex counter) {
        this.counter = counter;
    }

    @Override
    public String getPageValue(int chapterIndex, Double endPercent, Double startPercent, int paraIndex, int chapterContentCount) {
        // Returns null, not "", when there are no counts or no end percent.
        if (ideaCache == null || ideaCache.getCounts() == null || endPercent == null) {
            return null;
        }
        //当前章节百分点对应的想法数量 {百分点:想法数量, ...}
        ConcurrentHashMap<Double, Integer> paraMap = ideaCache.getCounts().get(chapterIndex);
        if (paraMap == null) {
            return null;
        }
        // Breaks are computed once per range and reused until fetchIdeas resets pageCount on page
        // 1.
        if (pageCount == -1) {
            pageCount = computePageBreaks(paraMap, endPercent, startPercent);
        }
        // Moves to the next page once every key on this page has been fully fetched. Example with
        // chapterContentCount 10 and a page maximum of 25: subPage 4 gives 30 ≥ 25, so currentPage
        // rises and subPage returns to 1. The size check keeps the get within pageBreaks.
        if (currentPage - 1 < pageBreaks.size() && (subPage - 1) * chapterContentCount >= pageBreaks.get(currentPage - 1)) {
            currentPage++;
            subPage = 1;
        }
        //页码超过了当前有想法的最大页码
        if (currentPage > pageCount) {
            return "";
        }
        // Pages line up with pageBreaks only while paraMap's keys and iteration order stay as they
        // were when computePageBreaks ran.
        Iterator<Double> percentIterator = ((AbstractMap<Double, Integer>) paraMap).keySet().iterator();
        StringBuffer sb = new StringBuffer();
        int index = 0;
        int count = 1;
        while (percentIterator.hasNext() && count <= pageSize) {
            Double mKey = percentIterator.next();
            if (mKey > (startPercent.floatValue() * PERCENT_SCALE) && mKey <= (endPercent * PERCENT_SCALE)) {
                index++;
                //跳过前面各页的百分点
                if (index <= pageSize * (currentPage - 1)) {
                    continue;
                }
                // BigDecimal prints a whole key without a fraction, so 12.0 becomes "12" and not
                // "12.0".
                BigDecimal bigDecimal = new BigDecimal(mKey);
                // Only keys that still have more ideas than already fetched are listed. count
                // still advances for the others, so a page always covers pageSize keys.
                if (paraMap.get(mKey) > (subPage - 1) * chapterContentCount) {
                    sb.append(String.valueOf(bigDecimal));
                    sb.append(",");
                }
                count++;
            }
        }

        // "" means no key on this page has ideas left for this sub-page.
        if (TextUtils.isEmpty(sb.toString())) {
            return "";
        }
        // Drops the trailing comma, giving for example "10.5,15".
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    @Override
    public int getIdeaCount(int chapterIndex, Double endPercent, Double startPercent) {
        int count;
        // With the switch off or no server book ID, only the counter's server count is used.
        if (!SPHelper.getInstance().isIdeaSwitchOn() || book.mBookID == 0) {
            //开关关闭或书籍id为0 只计算服务端的
            count = getRemarkCount(chapterIndex, endPercent, startPercent);
        } else {
            count = countIdeas(chapterIndex, endPercent, startPercent);
            // countIdeas is 0: fall back to the server count. Otherwise the private count is added
            // to the cached count.
            if (count == 0) { //缓存中无想法 = 服务端
                count = getRemarkCount(chapterIndex, endPercent, startPercent);
            } else {    //缓存中有 缓存+本地
                count += getPrivateCount(chapterIndex, endPercent, startPercent);
            }
        }

        return count;
    }

    @Override
    public boolean isIdeaVisible(int ecode, Double paragraph, String idea) {
        // ecode and paragraph are ignored; visibility depends only on PercentIdeaDao holding a
        // record for the idea's unique key.
        return PercentIdeaDao.getShared().existsByUnique(idea);
    }

    /**
     * Splits the in-range keys into pages of pageSize and records each page's highest count.
     * Example with pageSize 14: 30 keys give pages of 14, 14 and 2, so three breaks, and the
     * method returns 3. With 28 keys it returns exactly 2, and with no keys it returns 0, which
     * makes getPageValue return "".
     */
    private int computePageBreaks(ConcurrentHashMap<Double, Integer> paraMap, Double endPercent, Double startPercent) {
        if (paraMap == null) {
            return 0;
        }
        int count = 0;
        Double temp = 0d;
        pageBreaks.clear();
        Iterator<Double> iterator = ((AbstractMap<Double, Integer>) paraMap).keySet().iterator();
        while (iterator.hasNext()) {
            Double mKey = iterator.next();
            if (mKey > (startPercent * PERCENT_SCALE) && mKey <= (endPercent * PERCENT_SCALE)) {
                count++;
                //每页记录最大想法数
                if (temp < paraMap.get(mKey)) {
                    temp = Double.valueOf(paraMap.get(mKey));
                }
                if (count % pageSize == 0) {
                    pageBreaks.add(temp);
                    // Resets the maximum so that the next page starts from zero.
                    temp = 0.0;
                }
            }
        }

        // Adds the partial last page, if there is one.
        if (count % pageSize != 0) {
            pageBreaks.add(temp);
        }
        return pageBreaks.size();
    }

    @Override
    public void fetchIdeas(final int chapterIndex, final Double endPercent, final Double startPercent, final int page, final int chapterContentCount, String sortType, final IdeaManager.PercentIdeasCallback percentIdeasCallback) {
        // A book without a server ID reports an empty, final, successful result without any
        // request.
        if (book == null || book.mBookID == 0) {
            // 服务端id = 0  不请求服务端
            if (percentIdeasCallback != null) {
                percentIdeasCallback.onResult(true, null, page, 0, true);
            }
            return;
        }
        //第一页时重置分页状态
        if (page == 1) {
            subPage = 1;
            currentPage = 1;
            pageCount = -1;
        }
        // 取消上次的请求
        cancelCurrentRequest();
        // 拼接url
        String url = buildPageUrl(chapterIndex, endPercent, startPercent, page, chapterContentCount);
        // url为空 直接返回
        if (TextUtils.isEmpty(url) && percentIdeasCallback != null) {
            percentIdeasCallback.onResult(true, new ArrayList<IdeaItem>(), page, 0, true);
            if (ideaMap != null && ideaMap.size() > 0) {
                ideaCache.setParagraphCounts(chapterIndex, ideaMap, 0);
            }
            return;
        }

        currentRequest = new ItemListChannel(book.mBookID, chapterIndex);
        IdeaLoadCallback<PercentIdeaPage> listener = new IdeaLoadCallback<PercentIdeaPage>() {
            // Drops null keys, removes hidden ideas per key, and saves the rest sorted to the
            // server-idea table.
            @Override
            public ApiResponse<PercentIdeaPage> processResponse(ApiResponse<PercentIdeaPage> response) {
                ArrayList<Double> pageIdx = new ArrayList<>();
                ArrayList<TopicIdea> temp = new ArrayList<>();
                //拼接所有列表数据
                if (response.data != null) {
                    for (Double key : response.data.getIdeasByPercent().keySet()) {
                        if (key == null) {
                            continue;
                        }
                        pageIdx.add(key);
                        ArrayList<TopicIdea> strings = response.data.getIdeasByPercent().get(key);
                        //key 百分点 values list<idea>
                        removeHiddenIdeas(chapterIndex, key, strings);
                        if (strings != null && strings.size() > 0) {
                            temp.addAll(strings);
                        }
                    }
                }
                //初始化数据库
                IdeaDbAdapter.getInstance().initDatabase(false);
                // On page 1 the stored server ideas for this chapter range are deleted first, so
                // the insert replaces them; later pages only append.
                if (page == 1) {
                    //第一页 删除该章该范围数据
                    ServerIdeaDao.getInstance().deleteByGroupRange(book.mBookID, ownIdeasOnly, chapterIndex, startPercent * PERCENT_SCALE, (endPercent * PERCENT_SCALE));
                }
                Util.sortServerIdeaBeanList(temp);
                ServerIdeaDao.getInstance().insert(temp);//保存到服务端想法库
                return response;
            }

            @Override
            public void onSuccess(ApiResponse<PercentIdeaPage> response) {
                //请求成功 子页码加1
                subPage += 1;
                if (page == 1) {
                    //首次加载直接赋值
                    ideaMap = response.data.getIdeasByPercent();
                } else {
                    //查找map中的key 没找到 直接存入新map  找到遍历添加到以有的map中
                    HashMap<Double, ArrayList<TopicIdea>> ideasByPercent = response.data.getIdeasByPercent();
                    for (Double key : ideasByPercent.keySet()) {
                        ArrayList<TopicIdea> list = ideaMap.get(key);//已有的ideaMap

                        ArrayList<TopicIdea> topicIdeas = ideasByPercent.get(key);//新请求到的ideaMap
                        if (list == null && topicIdeas != null) {
                            ideaMap.put(key, topicIdeas);
                        } else {
                            if (list != null && topicIdeas != null) {
                                list.addAll(topicIdeas);
                            }
                        }
                    }
                }
                // Only this response's ideas, not the merged ideaMap, are sorted and handed to
                // getMergedIdeas for the callback.
                Iterator<ArrayList<TopicIdea>> iterator = response.data.getIdeasByPercent().values().iterator();
                ArrayList<TopicIdea> topicIdeaList = new ArrayList<>();
                while (iterator.hasNext()) {
                    ArrayList<TopicIdea> strings = iterator.next();
                    if (strings != null && strings.size() > 0) {
                        topicIdeaList.addAll(strings);
                    }
                }
                if (percentIdeasCallback != null) {
                    //排序
                    Util.sortServerIdeaBeanList(topicIdeaList);
                    //当前页已加载完且没有下一页时为true
                    boolean atLast = (subPage - 1) * chapterContentCount >= pageBreaks.get(currentPage - 1) && (currentPage + 1) > pageCount;
                    percentIdeasCallback.onResult(true, getMergedIdeas(chapterIndex, endPercent, startPercent, topicIdeaList), page, response.data.getTotal(), atLast);
                }
                // Cleared so a later cancelCurrentRequest does not touch a finished request.
                currentRequest = null;
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // subPage is not advanced on failure, so the next request asks for the same
                // sub-page.
                if (percentIdeasCallback != null) {
                    percentIdeasCallback.onResult(false, null, page, 0, false);
                }
                currentRequest = null;
            }

            @Override
            public void onHttpEvent(HttpRequest identity, int event, Object state) {

            }
        };
        currentRequest.setListener(listener);
        currentRequest.getAsync(url);
    }

    @Override
    public int countFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts, int chapterIndex, Double endPercent, Double startPercent) {
        if (counts == null) {
            return 0;
        }
        ConcurrentHashMap<Double, Integer> paragraphCountMap = counts.get(chapterIndex);
        if (paragraphCountMap == null) {
            return 0;
        }
        int total = 0;
        Set<Double> keys = ((AbstractMap<Double, Integer>) paragraphCountMap).keySet();
        for (Double key : keys) {
            if (key != null && key > (startPercent.floatValue() * PERCENT_SCALE) && key <= (endPercent * PERCENT_SCALE)) {
                Integer v = paragraphCountMap.get(key);
                total += (v != null ? v : 0);
            }
        }
        return total;
    }

    @Override
    public int getPrivateCount(int chapterIndex, Double endPercent, Double startPercent) {
        // setCounter must have been called first, because counter starts null; true selects the
        // private count.
        return counter.countInRange(chapterIndex, endPercent, startPercent, true);
    }

    @Override
    public ArrayList<TopicIdea> filterIdeas(int chapterIndex, Double endPercent, Double startPercent, ArrayList<TopicIdea> list) {
        return null;
    }

    @Override
    public ArrayList<TopicIdea> loadRemoteIdeas(int chapterIndex, Double endPercent, Double startPercent) {
        // Uses the same scaled range as the page-1 delete in fetchIdeas.
        return ServerIdeaDao.getInstance().queryByGroupRange(book.mBookID, chapterIndex, startPercent * PERCENT_SCALE, (endPercent * PERCENT_SCALE));
    }

    @Override
    public String getPageParam() {
        // Reports subPage, which onSuccess advances, not the page number passed to fetchIdeas.
        return String.valueOf(subPage);
    }

    @Override
    public String getPageUrl() {
        return URL.URL_IDEA_LIST_PERCENT;
    }

    @Override
    public int getRemarkCount(int chapterIndex, Double endPercent, Double startPercent) {
        // Uses the same counter as getPrivateCount, with false selecting the server-side count.
        return counter.countInRange(chapterIndex, endPercent, startPercent, false);
    }

    @Override
    public ArrayList<LocalIdeaBean> loadLocalIdeas(int chapterIndex, Double endPercent, Double startPercent) {
        ArrayList<LocalIdeaBean> list = null;
        // The query is keyed by book.mID and uses unscaled 0–1 percents, unlike the server-idea
        // queries.
        ArrayList<PercentIdeaBean> ideaBeans = PercentIdeaDao.getShared().findInChapterRange(book.mID, chapterIndex, startPercent, endPercent);
        if (ideaBeans != null) {
            list = new ArrayList<>();
            list.addAll(ideaBeans);
        }

        // Returns null when the DAO returns null, so callers must handle null as well as an empty
        // list.
        return list;
    }

    @Override
    public void release() {
        super.release();
        // Runs after the base release, so the pending channel is cancelled as the last step.
        cancelCurrentRequest();
    }
}
