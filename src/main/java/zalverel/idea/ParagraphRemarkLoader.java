/*
 * Loads, counts and merges paragraph remarks for one book by joining the reader's own highlight
 * notes with remarks fetched from the server. fetchIdeas posts a paged request through
 * IdeaPageParser. Its processResponse step adds the user's public local remarks that the server
 * left out (via filterIdeas), clears the stored group on page 1, drops hidden ideas and stores the
 * rest through ServerIdeaDao. onSuccess then gathers the pages in ideas and hands merged results
 * to the callback. highLightManager is shared state set by setHighLightManager, which
 * hasSavedIdea, filterIdeas, getIdeaCount and isIdeaVisible read.
 */
package zalverel.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.idea.db.IdeaDbAdapter;
import app.idea.db.ServerIdeaDao;
import zalverel.http2.HttpRequest;
import zalverel.idea2.HighLightManager;
import zalverel.idea2.HighLightManager2;
import zalverel.idea2.IdeaItem;
import zalverel.idea2.IdeaPage;
import zalverel.idea2.TopicIdea;
import zalverel.cloud.CloudBookUtils;

/**
 * 段评
 */
public class ParagraphRemarkLoader extends BaseIdeaLoader<BookHighLight> {

    /**
     * Server ideas for the paragraph last fetched: page 1 replaces the list, later pages append to
     * it, and it goes to ideaCache once the last page has arrived.
     */
    public ArrayList<TopicIdea> ideas;
    /**
     * The one request in progress, or null when none is pending.
     */
    public IdeaPageParser pageRequest;
    public HighLightManager highLightManager;

    public ParagraphRemarkLoader(BookItem book, TreeSet<String> ignoreIdSet) {
        super(book, ignoreIdSet);

        // Passed to deleteByGroupId when page 1 clears the stored ideas of a paragraph.
        this.ownIdeasOnly = false;
    }

    /**
     * True only when a manager is set, it has highlights for this paragraph, and bean is the first
     * of them. A null manager or paragraph gives false.
     */
    private boolean hasSavedIdea(int chapterIndex, Double paragraphIndex, BookHighLight bean) {
        HighLightManager2 manager2 = null;
        if(highLightManager != null){
            manager2 = highLightManager.getParagraphHighLights(chapterIndex, paragraphIndex);
        }

        return manager2 != null && manager2.isFirstHighLight(bean);
    }

    @Override
    public int getRemarkCount(int chapterIndex, Double paragraphIndex, BookHighLight bean) {
        // At most 1, because a single highlight carries at most one remark.
        return bean != null && !TextUtils.isEmpty(bean.remark) ? 1 : 0;
    }

    @Override
    public int getPrivateCount(int chapterIndex, Double paragraphIndex, BookHighLight bean) {
        // Like getRemarkCount, but only remarks marked private are counted.
        return (bean != null && !TextUtils.isEmpty(bean.remark) && bean.isPrivate()) ? 1 : 0;
    }

    @Override
    public ArrayList<TopicIdea> loadRemoteIdeas(int chapterIndex, Double paragraphIndex, BookHighLight bean) {
        if (bean != null && bean.mIdea != null) {
            // The idea's own paragraphId replaces the passed index. Only the first highlight of
            // that paragraph queries the server group; any other highlight gets null.
            paragraphIndex = Double.valueOf(bean.mIdea.paragraphId);

            if (!hasSavedIdea(chapterIndex, paragraphIndex, bean)) {
                return null;
            }
        }

        return ServerIdeaDao.getInstance().queryByGroup(book.mBookID, chapterIndex, paragraphIndex);
    }

    @Override
    public ArrayList<LocalIdeaBean> loadLocalIdeas(int chapterIndex, Double paragraphIndex, BookHighLight bean) {
        // Returns null for a null bean. Otherwise it returns a one-element list holding the bean
        // itself, after its unique key has been overwritten.
        ArrayList<LocalIdeaBean> result = null;
        if (bean != null) {
            // The key is built from the book fingerprint and the highlight's start and end
            // positions. It must match the unique compared in filterIdeas.
            bean.unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(book),
                    bean.positionS, bean.positionE);

            result = new ArrayList<>();
            result.add(bean);
        }

        return result;
    }

    @Override
    public String getBaseUrl() {
        return URL.URL_IDEA_NUM_PARAGRAPH;
    }

    @Override
    public String getPageUrl() {
        return URL.URL_IDEA_LIST_PARAGRAPH_V720;
    }

    @Override
    public String getPageParam() {
        // No separate page parameter name is used for paragraph remarks.
        return null;
    }

    @Override
    public String getPageValue(int chapterIndex, Double paragraphIndex, BookHighLight bean, int page, int pageSize) {
        // BigDecimal(double) prints the exact value of the double, so 3.0 is sent as "3" and 2.5
        // as "2.5". A null paragraphIndex throws here.
        return String.valueOf(new BigDecimal(paragraphIndex.doubleValue()));
    }

    @Override
    public ArrayList<TopicIdea> filterIdeas(int chapterIndex, Double paragraphIndex, BookHighLight bean, ArrayList<TopicIdea> serverAddItems) {

        String userName = Account.getInstance().getUserName();

        // Returns null when there is no manager, no signed-in user, or no highlights in the
        // paragraph.
        if (highLightManager != null && !TextUtils.isEmpty(userName)) {
            HighLightManager2 manager2 = highLightManager.getParagraphHighLights(chapterIndex, paragraphIndex);
            if (manager2 == null) return null;

            Collection<BookHighLight> highLights = manager2.getHighLights().values();
            Iterator<BookHighLight> it = highLights.iterator();
            ArrayList<TopicIdea> remarks = new ArrayList<>();
            while (it.hasNext()) {
                BookHighLight lh = it.next();
                if (TextUtils.isEmpty(lh.unique)) {
                    //补全段评笔记的唯一标识
                    lh.unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(book), lh.positionS, lh.positionE);
                }

                if (lh.isPrivate() || TextUtils.isEmpty(lh.remark)) continue; //本地私密段评笔记or无段评内容，则跳过
                // A public remark counts as covered only when a server item has both this user's
                // id and the same unique key. For example, highlight A (public remark) returned by
                // the server and B (private) give an empty list.
                boolean contain = false;
                if(serverAddItems!=null){
                    for (int i = 0; i < serverAddItems.size(); i++) {
                        TopicIdea ideaBean = serverAddItems.get(i);
                        //判断server有没有返回该段评
                        if (ideaBean.userId.equals(userName) && ideaBean.unique.equals(lh.unique)) {
                            contain = true;
                            break;
                        }
                    }
                }
                if (!contain) {
                    //server没有该段评笔记,则加入结果列表
                    TopicIdea ideaBean = new TopicIdea();
                    // The added item carries only the unique key. getMergedIdeas or other code
                    // must fill in the rest.
                    ideaBean.unique = lh.unique;
                    remarks.add(ideaBean);
                }
            }
            return remarks;
        }

        return null;
    }

    @Override
    public boolean isIdeaVisible(int chapterIndex, Double paragraphIndex, String unique) {
        // Assumes setHighLightManager was called. A null highLightManager throws here.
        return highLightManager.findHighLightByText(chapterIndex, paragraphIndex, unique) != null;
    }

    @Override
    public int countFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> ideaInfo, int chapterIndex, Double paragraphIndex, BookHighLight bean) {
        // A missing map, chapter or paragraph gives 0.
        if (ideaInfo == null) return 0;

        int value = 0;
        ConcurrentHashMap chapterdata = ideaInfo.get(chapterIndex);
        // The raw chapter map is looked up with a boxed Double, which matches the Double keys it
        // was filled with.
        Integer obj = chapterdata != null ? (Integer) chapterdata.get(paragraphIndex.doubleValue()) : null;
        if (obj != null) value = obj.intValue();

        return value;
    }

    public void cancelPageRequest() {
        if (pageRequest != null) {
            pageRequest.cancel();
            pageRequest = null;
        }
    }

    @Override
    public void fetchIdeas(final int chapterIndex, final Double paragraphIndex, final BookHighLight bean,
                         final int page, final int pageSize, final String uuids, final IdeaManager.PercentIdeasCallback callback) {
        // Without a book id no request is made. The callback gets success with no items and ended
        // true.
        if (book == null || book.mBookID == 0) {
            if (callback != null) {
                callback.onResult(true, null, page, 0, true);
            }
            return;
        }

        // Only one page request is kept at a time. pageRequest is cleared again on success or
        // failure.
        cancelPageRequest();

        pageRequest = new IdeaPageParser(book.mBookID, chapterIndex, paragraphIndex);
        IdeaLoadCallback<IdeaPage> listener = new IdeaLoadCallback<IdeaPage>() {

            @Override
            public ApiResponse<IdeaPage> processResponse(ApiResponse<IdeaPage> response) {

                ArrayList<TopicIdea> ij2item = filterIdeas(chapterIndex, paragraphIndex, bean, response.data.getItems());
                // Items are added when the server list is null or filtering produced a list. A
                // null filter result next to server items adds nothing.
                if(response.data.getItems() ==null || ij2item != null ){
                    response.data.addItems(ij2item);
                }

                IdeaDbAdapter.getInstance().initDatabase(false);
                // Page 1 wipes the stored group first, so the database mirrors the new listing,
                // and later pages append to it.
                if (page == 1) {
                    ServerIdeaDao.getInstance().deleteByGroupId(book.mBookID, ownIdeasOnly, chapterIndex, paragraphIndex);
                }
                // Hidden ideas are left out of the database only. The returned response still
                // contains them.
                ArrayList<TopicIdea> itemsRes = removeHiddenIdeas(chapterIndex, paragraphIndex, response.data.getItems());

                ServerIdeaDao.getInstance().insert(itemsRes);

                return response;
            }

            @Override
            public void onSuccess(ApiResponse<IdeaPage> response) {
                if (page == 1) {
                    ideas = response.data.getItems();
                } else {
                    if (ideas == null) ideas = new ArrayList<>();

                    ideas.addAll(response.data.getItems());
                }

                final HashMap<Double, ArrayList<TopicIdea>> tmpitems = new HashMap<>();
                tmpitems.put(paragraphIndex, ideas);

                // With pageSize 20 and total 35, page 1 reaches 20 and is not last, while page 2
                // reaches 40 ≥ 35, so counts are cached and ended is true.
                if (page * pageSize >= response.data.getTotal()) {
                    ideaCache.setParagraphCounts(chapterIndex, tmpitems, response.data.getTotal());
                }

                boolean ended = page * pageSize >= response.data.getTotal();
                if (callback != null) {
                    // Only this page's items are merged and passed on, not the whole ideas list.
                    ArrayList<IdeaItem> p = getMergedIdeas(chapterIndex, paragraphIndex, bean, response.data.getItems());
                    callback.onResult(true, p, page, response.data.getTotal(), ended);
                }

                pageRequest = null;
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                if (callback != null) {
                    // A failure reports no items and ended false, so the caller can ask for the
                    // same page again.
                    callback.onResult(false, null, page, 0, false);
                }

                pageRequest = null;
            }

            @Override
            public void onHttpEvent(HttpRequest task, int event, Object data) {
            }

        };
        pageRequest.setListener(listener);

        String value = getPageValue(chapterIndex, paragraphIndex, bean, page, pageSize);
        // The form body is built by hand. uuids goes only with the first page.
        StringBuffer buf = new StringBuffer();
        buf.append("bookId=" + book.mBookID);
        buf.append("&usr=" + Account.getInstance().getUserName());
        buf.append("&chapterId=" + chapterIndex);
        buf.append("&size=" + pageSize);
        buf.append("&value=" + value);
        buf.append("&page=" + page);
        if (page == 1) {
            buf.append("&uuids=" + uuids);
        }
        try {
            pageRequest.postBytes(URL.appendURLParam(getPageUrl()), buf.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    @Override
    public int getIdeaCount(int chapterIndex, Double paragraphIndex, BookHighLight bean) {
        // When the idea switch is off or the book has no id, only the bean's own remark is
        // counted.
        if (!SPHelper.getInstance().isIdeaSwitchOn() || book.mBookID == 0) return getRemarkCount(chapterIndex, paragraphIndex, bean);

        // Without a bean, the cached count for the paragraph is returned as is.
        if (bean == null) return countIdeas(chapterIndex, paragraphIndex, bean);

        int total = countIdeas(chapterIndex, paragraphIndex, bean);
        int remark = getRemarkCount(chapterIndex, paragraphIndex, bean);

        HighLightManager2 manager2 = null;
        if(highLightManager != null){
            manager2 = highLightManager.getParagraphHighLights(chapterIndex, paragraphIndex);
        }

        // hasSavedIdea being true guarantees manager2 is non-null here. Notes already counted
        // locally are taken off the server total.
        if(hasSavedIdea(chapterIndex, paragraphIndex, bean)){
            total = total - manager2.countNotes();
        }else{
            // A highlight that is not first in its paragraph shows only its own remark.
            return remark;
        }

        // With countIdeas 5, countNotes 2 and remark 1, total becomes 3 and the result is 4. With
        // countIdeas 0 and countNotes 2, total is -2 and max keeps the result at 1.
        return Math.max(remark, total + remark);
    }

    @Override
    public void release() {
        // Cancels any outstanding page request after the base release, so a late response is not
        // delivered to a released loader.
        super.release();

        cancelPageRequest();
    }

    /**
     * This must be called before isIdeaVisible. Until then, hasSavedIdea and filterIdeas treat the
     * paragraph as having no highlights.
     */
    public void setHighLightManager(HighLightManager highLightManager) {
        this.highLightManager = highLightManager;
    }
}
