/*
 * Feeds CartoonPageView pages to a ViewPager from a list of Page entries, which may be framed by a
 * head sentinel (pageId Integer.MIN_VALUE) and a tail sentinel (pageId Integer.MAX_VALUE).
 * prependPages and appendPages insert inside those sentinels, and the first and last chapter ids
 * skip them. instantiateItem reuses views that destroyItem has pushed onto recycledViews. It binds
 * real pages to their data and gives sentinel views the position of the neighboring chapter.
 * setPrimaryItem turns zoom on only for the current page. A view is registered with the observable
 * only when it is created, so setObservable must be called before views are made.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cartoon.CartoonPaintHead.Page;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;

import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon2.PageDataSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class CartoonPagerAdaper extends PagerAdapter implements PageDataSource{
    /**
     * Used as a stack: destroyItem pushes to the front and instantiateItem polls from the front,
     * so the view removed last is reused first.
     */
    public LinkedList<View> recycledViews = new LinkedList<View>();
    /**
     * 指向封面的哨兵
     */
    public Page headSentinel;
    /**
     * 表示末尾的哨兵
     */
    
    public Page tailSentinel;
    
    /**
     * Holds pages, not chapters. setPages replaces this reference with the caller's list, without
     * copying it.
     */
    public List<Page> chapters;
    public Context context;
    public CartoonPageView currentView;
    public CartoonPageView.ReloadListener reloadListener;
    public CartoonBookController callback;
    
    public Observable observable;

    public CartoonPagerAdaper( Context context, CartoonBookController callback, CartoonPageView.ReloadListener reloadListener) {
        super();
        this.context = context;
        this.reloadListener = reloadListener;
        this.callback = callback;
        chapters = new ArrayList<Page>();
        // Sentinels are recognized only by these extreme pageId values, so any page with either
        // value is handled as a sentinel.
        headSentinel = new Page(null);
        headSentinel.pageId = Integer.MIN_VALUE;
        tailSentinel = new Page(null);
        tailSentinel.pageId = Integer.MAX_VALUE;
    }

    /**
     * Skips a leading head sentinel. For [head, page of chapter 5, ..., tail] this returns 5. For
     * [head, tail], or when the page has no owner, it returns -1.
     */
    @Override
    public int getFirstChapterId() {
        if (chapters != null && chapters.size() > 0) {
            Page head = chapters.get(0);
            if (head.pageId == Integer.MIN_VALUE && chapters.size() > 1) {
                head = chapters.get(1);
            }
            if (head.pageId != Integer.MIN_VALUE && head.pageId != Integer.MAX_VALUE) {
                return head.owner == null ? -1 : head.owner.mChapID;
            }
        }
        return -1;
    }

    @Override
    public void removeHead() {
        if (chapters != null && chapters.size() > 0) {
            if (chapters.get(0).pageId == Integer.MIN_VALUE) {
                chapters.remove(0);
            }
        }
    }

    @Override
    public void resetSentinels() {
        if (chapters == null) {
            chapters = new ArrayList<Page>();
        }
        // Clears the list in place, so a list that was handed in through setPages is emptied as
        // well.
        chapters.clear();
        chapters.add(headSentinel);
        chapters.add(tailSentinel);
    }

    /**
     * Mirrors getFirstChapterId from the end of the list. For [head, ..., page of chapter 7, tail]
     * it returns 7.
     */
    @Override
    public int getLastChapterId() {
        if (chapters != null && chapters.size() > 0) {
            Page tail = chapters.get(chapters.size() - 1);
            if (tail.pageId == Integer.MAX_VALUE && chapters.size() > 1) {
                tail = chapters.get(chapters.size() - 2);
            }
            if (tail.pageId != Integer.MIN_VALUE && tail.pageId != Integer.MAX_VALUE) {
                return tail.owner == null ? -1 : tail.owner.mChapID;
            }
        }
        return -1;
    }
    public void setObservable(Observable observable) {
        this.observable = observable;
    }    
    @Override
    public void setPages(List<Page> chapters) {
        if(chapters==null){
            return ;
        }
        this.chapters = chapters;
    }
    @Override
    public void clearData() {
        // Also removes the sentinels. After this, prependPages and appendPages do nothing until
        // resetSentinels or setPages puts entries back.
        if (chapters != null && chapters.size() > 0) {
            chapters.clear();
        }
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        
        View v = (View) object;
        // Guards against the list having shrunk since the view was created, before releasing the
        // danmu of the page at that position.
        if (getCount() > position && chapters.get(position) != null) {
            chapters.get(position).releaseDanmu();
        }
        if(v instanceof CartoonPageView){
            CartoonPageView pv = (CartoonPageView) v;
            // Zoom is reset before the view is recycled, so a reused view starts unzoomed.
            pv.restoreZoom();
        }
        container.removeView(v);
        recycledViews.push(v);
    }

    @Override
    public void prependPages(List<Page> chapters) {
        if (chapters == null) {
            return;
        }
        
        // An empty list ignores the call. For [head, A, tail], prepending [X, Y] gives [head, X,
        // Y, A, tail].
        if (this.chapters != null && this.chapters.size() > 0) {
            if (this.chapters.get(0).pageId == Integer.MIN_VALUE) {
                this.chapters.addAll(1,chapters);
            } else {
                this.chapters.addAll(0,chapters);
            }
        }
    }

    @Override
    public Page get(int position) {
        int size = getSize();
        
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < size ? chapters.get(position) : null;
    }
        
    @Override
    public int getCount() {
        return chapters == null ? 0 : chapters.size();
    }

    @Override
    public List<Page> getData(){
        return chapters;
    }

    @Override
    public int getSize() {
        return chapters == null ? 0 : chapters.size();
    }
    
    /**
     * Rebinds a view that still shows an invalid page; returns true when that page was the tail sentinel
     */
    public boolean handleItemChanged(int pos, Object v) {
        if (v == null) {
            return false;
        }
        // Assumes every object passed in is a CartoonPageView.
        final CartoonPageView view = (CartoonPageView) v;

        Page tmp = (Page) view.getTag(R.id.tag_key);
        if (CartoonBookHelper.isInvalidPaint(tmp)) {
            int size = getCount();
            // The last index is excluded; it normally holds the tail sentinel.
            if (pos >= 0 && pos < size - 1) {
           
                Page p = chapters.get(pos);
                if (p != null && p.owner != null) {
                    view.setPageInfo(p,false);
                    view.setTag(R.id.tag_key, p);
                    // Rebinding also asks the controller to cache the new page, just as
                    // instantiateItem does.
                    callback.cachePaint(p, 11);
                }
            }
            if (tmp != null) {
                // True only when the stale view showed the tail sentinel; a stale head sentinel or
                // a real page yields false.
                return tmp.pageId == Integer.MAX_VALUE;
            }
        }
        
        return false;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // poll returns null when the stack is empty, and only then is a new view created and
        // registered as an observer.
        CartoonPageView v=(CartoonPageView) recycledViews.poll();
        if(v==null){
            v = new CartoonPageView(context);
            v.setReloadListener(reloadListener);
            if(observable!=null){
                observable.addObserver(v);
            }
        }
        final Page p = chapters.get(position);
        v.setTag(R.id.tag_key, p);
        // A head view gets the chapter before the first one: a first chapter of 5 gives 4, and no
        // chapter gives -2. A tail view gets the last chapter plus one. Both return before any
        // page data is bound.
        if (p.pageId == Integer.MIN_VALUE) {
            v.setPosition(getFirstChapterId() - 1);
            container.addView(v);
            return v;
        }else if (p.pageId == Integer.MAX_VALUE) {
            v.setPosition(getLastChapterId() + 1);
            container.addView(v);
            return v;
        }
        v.setPageInfo(p,false);
        container.addView(v);
        callback.cachePaint(p, 11);
        // Zoom stays off until setPrimaryItem makes this view the current one.
        v.setZoomEnabled(false);
        bindPage(p, v);
        return v;
    }

    /**
     * Bind page data to page view
     */
    public void bindPage(Page p, CartoonPageView v) {
        if(p==null){
            return ;
        }else if(v==null){
            return ;
        }
        // Assumes the page view's image is a ZoomImageView. The renderer is attached before the
        // fetch, so the fetched danmu data has a place to draw.
        ZoomImageView image = (ZoomImageView) v.getImageView();
        image.setRenderer(p.getDanmuData());
        p.fetchDanmuData(
                ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
    }

    @Override
    public int findPosition(int chapterId, int pageIndex) {
        if (chapters != null && chapters.size() > 0) {
            int size = chapters.size();
            Page p = null;
            // Linear scan that matches pageIndex against pageId and the owner's chapter id. It
            // returns the first match, or -1 when nothing matches or the list is empty.
            for (int i = 0; i < size; i++) {
                p = chapters.get(i);
                if (p.pageId == pageIndex && p.owner != null) {
                    if (p.owner.mChapID == chapterId) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    @Override
    public   void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();

    };
  
    @Override
    public void appendPages(List<Page> chapters) {
        if (chapters == null) {
            return;
        }
        if (this.chapters != null && this.chapters.size() > 0) {
            // For [A, tail], appending [X, Y] gives [A, X, Y, tail]. Without a tail sentinel the
            // pages go to the very end, and an empty list ignores the call.
            if (this.chapters.get(this.chapters.size() - 1).pageId == Integer.MAX_VALUE) {
                this.chapters.addAll(this.chapters.size() - 1, chapters);
            } else {
                this.chapters.addAll(chapters);
            }
        }
    }

    /**
     * Positions inside the data stay unchanged, all others are reported as gone
     */
    public int resolveItemPosition(int position, Object object) {
        // Any position inside the current data is reported unchanged; positions outside it are
        // reported as removed.
        int count = getCount();
        if (position >= 0 && position < count) {
            return POSITION_UNCHANGED;
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        final CartoonPageView view;
        // An object that is not a page view is treated as no current view.
        if (object instanceof CartoonPageView) {
            view = (CartoonPageView) object;
        } else {
            view = null;
        }
        if (view != currentView) {
            if (currentView != null) {
                // When the container is not shown the zoom flags are left alone, but currentView
                // is still updated below.
                if (container.isShown()) {
                    currentView.setZoomEnabled(false);
                }
            }

            if (view != null) {
                if (container.isShown()) {
                    view.setZoomEnabled(true);
                }
            }
            currentView = view;
        }
    }
    
    @Override
    public void removeTail() {
        if (chapters != null && chapters.size() > 0) {
            // Removes the last entry only when it is the tail sentinel.
            if (chapters.get(chapters.size() - 1).pageId == Integer.MAX_VALUE) {
                chapters.remove(chapters.size() - 1);
            }
        }
    }


    public CartoonPageView getCurrentView(){
        return currentView;
    }
    public void setCallback(CartoonBookController callback) {
        this.callback = callback;
    }

    /**
     * instantiateItem returns the view itself as the key, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }



}
