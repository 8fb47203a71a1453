/*
 * Feeds cartoon pages to a scrolling list as CartoonPageView items. Real pages may sit between a
 * head sentinel and a tail sentinel whose ids are MIN_SENTINEL and MAX_SENTINEL. Prepend and
 * append insert inside the sentinels when they are present. The first and last chapter ids are
 * read from the pages next to the sentinels, and the sentinel views are given those ids minus or
 * plus one. Binding a real page also asks the paint callback to cache its image.
 */
package zalverel.cartoon2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonPaintHead.Page;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.Util;

import zalverel.paint.PaintCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class PageAdapter extends BaseAdapter implements PageDataSource {

    public Context context;
    public List<Page> pages;
    public CartoonPageView.ReloadListener reloadListener;
    public PaintCallback pageCallback;
    /**
     * Created once and reused, so resetSentinels always inserts these same two objects.
     */
    public Page headSentinel;
    public Page tailSentinel;

    /**
     * Set before views are created; each CartoonPageView is registered only when it is first
     * built, so views made earlier are never added.
     */
    public Observable observable;

    public void setObservable(Observable observable) {
        this.observable = observable;
    }

    /**
     * The page list starts empty, without sentinels, until resetSentinels is called.
     */
    public PageAdapter(Context mContext, PaintCallback paintCallback,
                       CartoonPageView.ReloadListener reloadListener) {
        this.context = mContext;
        this.pageCallback = paintCallback;
        this.reloadListener = reloadListener;
        pages = new ArrayList<Page>();
        headSentinel = new Page(null);
        headSentinel.pageId = MIN_SENTINEL;
        tailSentinel = new Page(null);
        tailSentinel.pageId = MAX_SENTINEL;

    }

    /**
     * Skips a leading head sentinel and returns -1 when no real page with an owner is found.
     * Example: with [head, tail] the candidate is the tail, so the result is -1.
     */
    public int getFirstChapterId() {
        if (pages != null && pages.size() > 0) {
            Page page = pages.get(0);
            if (page.pageId == MIN_SENTINEL && pages.size() > 1) {
                page = pages.get(1);
            }
            if (page.pageId != MIN_SENTINEL && page.pageId != MAX_SENTINEL && page.owner != null) {
                return page.owner.mChapID;
            }
        }
        return -1;
    }

    public void removeHead() {
        if (pages != null && pages.size() > 0 && pages.get(0).pageId == MIN_SENTINEL) {
            pages.remove(0);
        }
    }

    /**
     * Clears all pages and leaves exactly [head, tail], the state prepend and append expect.
     */
    public void resetSentinels() {
        if (pages == null) {
            pages = new ArrayList<Page>();
        }
        pages.clear();
        pages.add(headSentinel);
        pages.add(tailSentinel);
    }

    public void setPageCallback(PaintCallback callback) {
        this.pageCallback = callback;
    }

    public int getLastChapterId() {
        if (pages != null && pages.size() > 0) {
            Page page = pages.get(pages.size() - 1);
            if (page.pageId == MAX_SENTINEL && pages.size() > 1) {
                page = pages.get(pages.size() - 2);
            }
            if (page.pageId != MIN_SENTINEL && page.pageId != MAX_SENTINEL && page.owner != null) {
                return page.owner.mChapID;
            }
        }
        return -1;
    }

    /**
     * Inserts after the head sentinel when it is first. When the current list is empty, nothing is
     * added.
     */
    public void prependPages(List<Page> pages) {
        if (pages == null) {
            return;
        }
        if (this.pages != null && this.pages.size() > 0) {
            if (this.pages.get(0).pageId == MIN_SENTINEL) {
                this.pages.addAll(1, pages);
            } else {
                this.pages.addAll(0, pages);
            }
        }
    }

    /**
     * Keeps the caller's list itself, and does not add sentinels.
     */
    public void setPages(List<Page> pages) {
        if (pages == null) {
            return;
        }
        this.pages = pages;
    }

    /**
     * Removes the sentinels as well, so a later prepend or append has no effect until
     * resetSentinels runs.
     */
    public void clearData() {
        if (pages != null && pages.size() > 0) {
            pages.clear();
        }
    }

    @Override
    public void appendPages(List<Page> pages) {
        if (pages == null) {
            return;
        }
        if (this.pages != null && this.pages.size() > 0) {
            if (this.pages.get(this.pages.size() - 1).pageId == MAX_SENTINEL) {
                this.pages.addAll(this.pages.size() - 1, pages);
            } else {
                this.pages.addAll(pages);
            }
        }
    }

    @Override
    public void removeTail() {
        if (pages != null && pages.size() > 0) {
            if (pages.get(pages.size() - 1).pageId == MAX_SENTINEL) {
                pages.remove(pages.size() - 1);
            }
        }
    }

    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    /**
     * Returns null for an index outside 0 to size-1 instead of throwing.
     */
    @Override
    public Page get(int index) {
        int count = getSize();
        Page page = null;
        if (index >= 0 && index < count) {
            page = pages.get(index);
        }
        return page;
    }

    @Override
    public List<Page> getData() {
        return pages;
    }

    public int getSize() {
        return this.pages == null ? 0 : this.pages.size();
    }

    public Object getItem(int position) {
        Object obj = null;
        if (position >= 0 && position < getCount()) {
            obj = pages.get(position);
        }
        return obj;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reused views keep their reload listener and observer registration from when they were
     * created; only the page binding is redone.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        CartoonPageView item = null;
        boolean showDivider = false;
        if (convertView == null) {
            item = new CartoonPageView(context);
            item.setReloadListener(reloadListener);
            item.setGestureEnable(false);
            if (observable != null)
                observable.addObserver(item);
        } else {
            item = (CartoonPageView) convertView;
        }

        Page temp = pages.get(position);
        ViewGroup.LayoutParams params = item.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            item.setLayoutParams(params);
        }
        item.setTag(R.id.tag_key, temp);

        // The head view gets the id of the chapter before the first one, at full screen size.
        // Example: first chapter 12 gives 11, and no real pages gives -2.
        if (temp.pageId == MIN_SENTINEL) {//头部哨兵
            item.setPosition(getFirstChapterId() - 1);
            params.width = DeviceInfor.DisplayWidth(context);
            params.height = DeviceInfor.DisplayHeight(context);
            return item;
        }

        // The tail takes the parent's current height so it fills the visible list, falling back to
        // screen height without a parent.
        if (temp.pageId == MAX_SENTINEL) {//尾部哨兵
            item.setPosition(getLastChapterId() + 1);
            params.width = DeviceInfor.DisplayWidth(context);
            if (parent != null) {
                params.height = parent.getHeight();
            } else {
                params.height = DeviceInfor.DisplayHeight(context);
            }
            return item;
        }

        //业务页
        params.width = temp.pageHeightValue;
        params.height = temp.pageSize;
        // A chapter's first page gets 8dp extra height for the divider, except at list position 0.
        if (temp.pageId == 1 && position != 0) {// 章节首页留出分隔空间
            params.height = params.height + Util.dipToPixel2(context, 8);
            showDivider = true;
        }

        item.setPageInfo(temp, showDivider);
        // Requested on every bind, including rebinding a reused view.
        pageCallback.cachePaint(temp, 11);// 绘制任务
        ZoomImageView zoomImageView = (ZoomImageView) item.getImageView();
        zoomImageView.setRenderer(temp.getRenderer());
        return item;
    }

    /**
     * Linear scan returning the first page whose id and owning chapter both match, or -1. A page
     * matches only when its owner is non-null.
     */
    @Override
    public int findPosition(int chapId, int pageId) {
        if (pages != null && pages.size() > 0) {
            int size = pages.size();
            for (int i = 0; i < size; i++) {
                Page page = pages.get(i);
                if (page.pageId == pageId
                        && null != page.owner
                        && page.owner.mChapID == chapId) {
                    return i;
                }
            }
        }
        return -1;
    }


}
