/*
 * Builds the pages of a ViewPager that shows bookshelf recommendation cards, one page per
 * ShelfRecBookData entry. Each page is a ShelfRecBookParentView wrapper holding a content view
 * chosen by the entry's view type: a loading, empty or error state, a single-book card, a
 * multi-cover card, or a blank view. The parent's DigestLayout is bound on every page.
 * instantiateItem takes wrappers and content views from viewCache when they are detached, and
 * destroyItem puts them back, so views are recycled each time the pager rebuilds its pages. Clicks
 * and page changes go to the presenter, PluginRely navigation and event reporting.
 */
package com.torbedor.iReader.bookshelf.rec.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.bookshelf.ui.ShelfRecBookParentView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;

import analytics.EventReporter;
import app.maintab.recommend.BookShelfRecPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 推荐图书的适配器
 */
public class ShelfRecBookPagerAdapter extends PagerAdapter {
    /**
     * Detached views kept for reuse, all in this one map keyed by integers. destroyItem stores the
     * wrapper under the entry's rec card type and the content view under its view type.
     * instantiateItem removes an entry when it takes it, so a cached view is handed out at most
     * once until it is destroyed again.
     */
    public ArrayMap<Integer, View> viewCache;
    /**
     * One page per entry; null gives a count of zero. Replaced only through setRecBooks.
     */
    public List<ShelfRecBookData> recBooks;

    public static int sDefaultMode = 1;
    public BookShelfRecPresenter presenter;
    /**
     * Passed to DigestLayout.applyStateFlags on each bind; defaults to 4 and is changed with
     * setVisibleCount.
     */
    public int visibleCount = 4;
    /**
     * When true, the next bind of a visible DigestLayout schedules stopLoading 700 ms later and
     * clears this flag at that time.
     */
    public boolean signPending;
    /**
     * Last page reported by setPrimaryItem. The starting value of -1 matches no page, so the first
     * primary page seen while shown is reported.
     */
    public int currentPosition = -1;

    /**
     * Finds the single-book card's views on each bind. Any of them is null if the inflated layout
     * lacks the id, and bindSingleBook checks each one.
     */
    public static class SingleBookHolder {
        //封面图
        public BookCoverView bookCover;
        //推荐理由
        public TextView reasonView;
        //书名
        public TextView bookNameView;
        //按钮
        public TextView bookReadView;

        public SingleBookHolder(View view) {
            bookCover = view.findViewById(R.id.img_book_cover);
            reasonView = view.findViewById(R.id.tv_rec_reason);
            bookNameView = view.findViewById(R.id.tv_rec_book_name);
            bookReadView = view.findViewById(R.id.tv_rec_book_read);
        }
    }

    /**
     * Finds up to five covers and the reason text in a multi-book layout and turns off the press
     * effect on each cover found; a missing id leaves its field null.
     */
    public static class MoreBooksHolder {
        //封面图
        public CoverView coverFirst;
        public CoverView coverSecond;
        public CoverView coverThird;
        public CoverView coverFourth;
        public CoverView coverFifth;
        //推荐理由
        public TextView reasonView;

        public MoreBooksHolder(View view) {
            coverFirst = view.findViewById(R.id.book_cover_first);
            if (coverFirst != null) {
                coverFirst.setPressEffect(false);
            }
            coverSecond = view.findViewById(R.id.book_cover_second);
            if (coverSecond != null) {
                coverSecond.setPressEffect(false);
            }
            coverThird = view.findViewById(R.id.book_cover_third);
            if (coverThird != null) {
                coverThird.setPressEffect(false);
            }
            coverFourth = view.findViewById(R.id.book_cover_fourth);
            if (coverFourth != null) {
                coverFourth.setPressEffect(false);
            }
            coverFifth = view.findViewById(R.id.book_cover_fifth);
            if (coverFifth != null) {
                coverFifth.setPressEffect(false);
            }
            reasonView = view.findViewById(R.id.tv_rec_reason);
        }
    }

    public static class SignHolder {
        public DigestLayout digestLayout;

        public SignHolder(ShelfRecBookParentView view) {
            digestLayout = view.getDigestLayout();
        }
    }

    /**
     * Views of the shared state layout. Unlike the other holders it does not check for null, so
     * the layout must contain the progress, error and empty ids.
     */
    public static class StateHolder {

        public MaterialProgressBar progressBar;
        public final View rootView;
        public View errorView;
        public View emptyView;

        public StateHolder(View rootView) {
            this.rootView = rootView;
            progressBar = rootView.findViewById(R.id.progress);
            progressBar.setCircleBackgroundEnabled(true);
            progressBar.setCircleBackGroundColor(0xfffcfcfc);
            errorView = rootView.findViewById(R.id.error);
            emptyView = rootView.findViewById(R.id.empty);
        }
    }

    /**
     * The presenter may be null; the click handlers and the error retry check it before use.
     */
    public ShelfRecBookPagerAdapter(Context context, BookShelfRecPresenter presenter) {
        this.presenter = presenter;
        viewCache = new ArrayMap<>();
    }

    @Override
    public int getCount() {
        return recBooks != null ? recBooks.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the wrapper view itself as the page key, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // setALLType(position) runs before the card type and view type are read here, and
        // destroyItem calls it again with the position before using them as cache keys.
        ShelfRecBookData itemData = recBooks.get(position);
        itemData.setALLType(position);
        View parentView = viewCache.get(itemData.getRecCardType());
        LOG.e("ShelfRecBookPagerAdapter" + "+positon" + position);
        LOG.e("ShelfRecBookPagerAdapter" + "+RecCardType" + itemData.getRecCardType());
        // A cached wrapper is reused only if it has no parent and is a ShelfRecBookParentView;
        // otherwise a new one is made. A reused wrapper leaves the cache and is reset to left 0
        // and full opacity.
        if (parentView == null || parentView.getParent() != null || !(parentView instanceof ShelfRecBookParentView)) {
            parentView = new ShelfRecBookParentView(container.getContext());
            LOG.e("ShelfRecBookPagerAdapter" + "重新生成父布局");
        } else {
            LOG.e("ShelfRecBookPagerAdapter" + "复用父布局");
            viewCache.remove(itemData.getRecCardType());
            parentView.setLeft(0);
            parentView.setAlpha(1.0f);
        }
        ShelfRecBookParentView shelfRecBookParentView = (ShelfRecBookParentView) parentView;
        // The wrapper adjusts its own children for the card type before the content view is bound.
        shelfRecBookParentView.updateVisibility(itemData.getRecCardType());
        // Content views come from the same cache, keyed by view type. Each branch reuses a cached
        // view only when it has no parent and removes it from the cache; otherwise it inflates
        // that branch's layout.
        View contentView = viewCache.get(itemData.getViewType());
        // 2222/1111/5555: error, loading and empty states share one layout
        if (itemData.getViewType() == 2222 || itemData.getViewType() == 1111 || itemData.getViewType() == 5555) {
            if (contentView == null || contentView.getParent() != null) {
                LOG.e("ShelfRecBookPagerAdapter" + "重新生成子布局error");
                contentView = LayoutInflater.from(container.getContext()).inflate(R.layout.shelf_rec_book_error, null);
            } else {
                LOG.e("ShelfRecBookPagerAdapter" + "复用子布局error");
                viewCache.remove(itemData.getViewType());
            }
            bindErrorView(itemData, new StateHolder(contentView));
        } else if (itemData.getViewType() == 1) {
            if (contentView == null || contentView.getParent() != null) {
                LOG.e("ShelfRecBookPagerAdapter" + "重新生成子布局TYPE_SINGLE_BOOK_NO_SIGN");
                contentView = LayoutInflater.from(container.getContext()).inflate(R.layout.shelf_rec_single_book_no_sign, null);
            } else {
                LOG.e("ShelfRecBookPagerAdapter" + "复用子布局TYPE_SINGLE_BOOK_NO_SIGN");
                viewCache.remove(itemData.getViewType());
            }
            bindSingleBook(itemData, new SingleBookHolder(contentView));
        } else if (itemData.getViewType() == 2) {
            if (contentView == null || contentView.getParent() != null) {
                LOG.e("ShelfRecBookPagerAdapter" + "重新生成子布局TYPE_SINGLE_BOOK");
                contentView = LayoutInflater.from(container.getContext()).inflate(R.layout.shelf_rec_single_book_no_sign, null);
            } else {
                LOG.e("ShelfRecBookPagerAdapter" + "复用子布局TYPE_SINGLE_BOOK");
                viewCache.remove(itemData.getViewType());
            }
            bindSingleBook(itemData, new SingleBookHolder(contentView));
        } else if (itemData.getViewType() == 4) {
            if (contentView == null || contentView.getParent() != null) {
                LOG.e("ShelfRecBookPagerAdapter" + "重新生成子布局TYPE_MORE_BOOK_NO_SIGN");
                contentView = LayoutInflater.from(container.getContext()).inflate(R.layout.shelf_rec_more_book_no_sign, null);
            } else {
                LOG.e("ShelfRecBookPagerAdapter" + "复用子布局TYPE_MORE_BOOK_NO_SIGN");
                viewCache.remove(itemData.getViewType());
            }
            bindMoreBooks(itemData, new MoreBooksHolder(contentView));
        } else if (itemData.getViewType() == 3) {
            if (contentView == null || contentView.getParent() != null) {
                LOG.e("ShelfRecBookPagerAdapter" + "重新生成子布局TYPE_MORE_BOOK_NO_SIGN");
                contentView = LayoutInflater.from(container.getContext()).inflate(R.layout.shelf_rec_more_book, null);
            } else {
                LOG.e("ShelfRecBookPagerAdapter" + "复用子布局TYPE_MORE_BOOK_NO_SIGN");
                viewCache.remove(itemData.getViewType());
            }
            bindMoreBooks(itemData, new MoreBooksHolder(contentView));
        } else {
            // Any other view type gets a blank View. The page still gets content and a click
            // listener, but the listener does nothing for this type.
            contentView = new View(container.getContext());
        }
        // Runs for every view type, after the content holder is bound.
        bindSignData(itemData, new SignHolder(shelfRecBookParentView));
        shelfRecBookParentView.bindContentView(contentView);
        // The listener reads itemData at click time, so a later change of view type takes effect,
        // such as the error retry setting it to 1111. Types 3 and 4 open the card's url and types
        // 1 and 2 open the first book's url. Quick repeat clicks and a detached presenter view are
        // ignored.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PluginRely.inQuickClick()) {
                    if (presenter != null && presenter.isViewAttached()) {
                        if (itemData.getViewType() == 3 || itemData.getViewType() == 4) {
                            PluginRely.startActivityOrFragment(presenter.getView().getActivity(), itemData.getUrl(), null);
                            EventReporter.reportMoreBookClick(itemData);
                        } else if (itemData.getViewType() == 2 || itemData.getViewType() == 1) {
                            if (itemData.getBooks() != null && itemData.getBooks().size() > 0 && itemData.getBooks().get(0) != null) {
                                PluginRely.startActivityOrFragment(presenter.getView().getActivity(), itemData.getBooks().get(0).getUrl(), null);
                                EventReporter.reportBookClick(itemData.getBooks().get(0));
                            }
                        }
                    }
                }
            }
        });
        // Position, data and card type are stored as tags on the wrapper; destroyItem reads the
        // data tag back to find the cache keys.
        if (parentView != null) {
            parentView.setTag(R.id.viewpager_item_pos, position);
            parentView.setTag(R.id.viewpager_item_data, itemData);
            parentView.setTag(R.id.viewpager_item_status, itemData.getRecCardType());
            // With two int arguments this is width and height, so the page fills the container.
            container.addView(parentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return parentView;
    }

    /**
     * Only a present DigestLayout that is not GONE is updated. With signPending set, stopLoading
     * runs 700 ms later and signPending is cleared only then, so another page bound within that
     * window also schedules a stop.
     */
    private void bindSignData(ShelfRecBookData itemData, SignHolder holder) {
        if (holder == null) {
            return;
        }
        if (holder.digestLayout != null && holder.digestLayout.getVisibility() != View.GONE) {
            holder.digestLayout.applyStateFlags(visibleCount);
            if (signPending) {
                holder.digestLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.digestLayout.stopLoading();
                        signPending = false;
                    }
                }, 700);
            }
            LOG.e("shelfRecBook + 绑定签到数据了");
        } else {
            LOG.e("shelfRecBook + 没有绑定签到数据");
        }
    }

    /**
     * Read by the next bindSignData, which schedules stopLoading on the DigestLayout and then
     * clears this flag.
     */
    public void setSignPending(boolean signPending) {
        this.signPending = signPending;
    }

    public boolean isSignPending() {
        return signPending;
    }

    public void setVisibleCount(int count) {
        visibleCount = count;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    /**
     * A null book list is replaced with an empty list on the data itself, so later reads get a
     * list. Cover n is set only when there are at least n books. For example, three books fill the
     * first three covers and leave the fourth and fifth showing whatever they held before, which
     * matters when the view came from the cache.
     */
    private void bindMoreBooks(ShelfRecBookData itemData, MoreBooksHolder holder) {
        if (holder == null || itemData == null) {
            return;
        }
        if (itemData.getBooks() == null) {
            itemData.setBooks(new ArrayList<>());
        }
        if (holder.coverFirst != null && itemData.getBooks().size() > 0) {
            Util.setCover(holder.coverFirst, itemData.getBooks().get(0).getPicUrl());
        }
        if (holder.coverSecond != null && itemData.getBooks().size() > 1) {
            Util.setCover(holder.coverSecond, itemData.getBooks().get(1).getPicUrl());
        }
        if (holder.coverThird != null && itemData.getBooks().size() > 2) {
            Util.setCover(holder.coverThird, itemData.getBooks().get(2).getPicUrl());
        }
        if (holder.coverFourth != null && itemData.getBooks().size() > 3) {
            Util.setCover(holder.coverFourth, itemData.getBooks().get(3).getPicUrl());
        }
        if (holder.coverFifth != null && itemData.getBooks().size() > 4) {
            Util.setCover(holder.coverFifth, itemData.getBooks().get(4).getPicUrl());
        }
        if (holder.reasonView != null) {
            holder.reasonView.setText(itemData.getRecommend());
        }
        // Type 3 clips the left edge of the second and third covers by 16 dp. Type 4 clips covers
        // two to five, alternating right and left edges. These casts require the covers in the
        // layout to be BookCoverView instances.
        if (itemData.getViewType() == 3) {
            if (holder.coverSecond != null) {
                ((BookCoverView) holder.coverSecond).setLeftClip(Util.dipToPixel2(16));
            }
            if (holder.coverThird != null) {
                ((BookCoverView) holder.coverThird).setLeftClip(Util.dipToPixel2(16));
            }
        } else if (itemData.getViewType() == 4) {
            if (holder.coverSecond != null) {
                ((BookCoverView) holder.coverSecond).setRightClip((int) Util.dipToPixel4(10.7f));
            }
            if (holder.coverThird != null) {
                ((BookCoverView) holder.coverThird).setLeftClip((int) Util.dipToPixel4(10.0f));
            }
            if (holder.coverFourth != null) {
                ((BookCoverView) holder.coverFourth).setRightClip((int) Util.dipToPixel4(11.7f));
            }
            if (holder.coverFifth != null) {
                ((BookCoverView) holder.coverFifth).setLeftClip((int) Util.dipToPixel4(11.0f));
            }
        }
    }

    /**
     * Uses only the first book. get(0) is called without checking the list, so the card must carry
     * at least one book; a null first book leaves the views unbound.
     */
    private void bindSingleBook(ShelfRecBookData itemData, SingleBookHolder holder) {
        if (holder == null) {
            return;
        }
        ShelfRecBookData.BooksBean book = itemData.getBooks().get(0);
        if (book == null) {
            return;
        }
        if (holder.bookCover != null) {
            // Cover styling is set again on each bind: no press effect, no standard ratio, no
            // shadow, and a 4 dp corner radius.
            holder.bookCover.setPressEffect(false);
            holder.bookCover.setUseStandardRatio(false);
            holder.bookCover.setShadow(false, false, false, false);
            holder.bookCover.setRadius(true, Util.dipToPixel2(4));
            Util.setCover(holder.bookCover, book.getPicUrl());
        }
        // 推荐理由
        if (holder.reasonView != null) {
            holder.reasonView.setText(itemData.getRecommend());
        }
        // 书名
        if (holder.bookNameView != null) {
            holder.bookNameView.setText(book.getName());
        }
        if (holder.bookReadView != null) {
            // The read button only calls parseBookENC and reports the click; it opens no page
            // itself.
            holder.bookReadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    book.parseBookENC();
                    EventReporter.reportReadClick(book);
                }
            });
        }
    }

    /**
     * 1111 shows only the progress bar, 5555 only the empty view, and any other type only the
     * error view.
     */
    private void bindErrorView(ShelfRecBookData data, StateHolder holder) {
        if (data.getViewType() == 1111) {
            holder.errorView.setVisibility(View.GONE);
            holder.emptyView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.invalidate();
        } else if (data.getViewType() == 5555) {
            holder.emptyView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.progressBar.invalidate();

        } else {
            holder.errorView.setVisibility(View.VISIBLE);
            holder.emptyView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.invalidate();
        }
        // Tapping the error view changes the data to 1111 in place and starts the progress
        // animation before the presenter reloads, so a page rebuilt before the result arrives
        // binds as loading. The status tag goes on the state layout's root view.
        holder.errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.setViewType(1111);
                holder.rootView.setTag(R.id.viewpager_item_status, data.getViewType());
                holder.errorView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.startProgressAnim();
                if (presenter != null) {
                    presenter.loadRecommend(false);
                }
            }
        });


    }

    /**
     * books must be non-null because its size is logged. Since getItemPosition returns
     * POSITION_NONE, notifyDataSetChanged makes the pager destroy and rebuild every page, and
     * their views pass through viewCache.
     */
    public void setRecBooks(List<ShelfRecBookData> books) {
        recBooks = books;
        notifyDataSetChanged();
        LOG.e("ShelfRecBookPagerAdapter" + "刷新了数据" + books.size());
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Exposure is reported only while the pager is shown and only when the primary page changes.
     * For example, moving from page 1 to page 2 reports once, and later calls for page 2 report
     * nothing. Disappearing children are cleared on every call, whether the pager is shown or not.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (container.isShown()) {
            if (currentPosition != position) {
                reportExposure(position);
                currentPosition = position;
            }
        }
        container.clearDisappearingChildren();
    }

    /**
     * Reports only the first book's id. It is skipped when the position is out of range or the
     * card has no books or a null first book.
     */
    private void reportExposure(int position) {
        if (recBooks != null && recBooks.size() > position
                && recBooks.get(position) != null && recBooks.get(position).getBooks() != null
                && recBooks.get(position).getBooks().size() > 0 && recBooks.get(position).getBooks().get(0) != null) {
            // The id is sent under res_id as a one-element JSON array.
            JSONArray array = new JSONArray();
            HashMap map = new HashMap<>();
            array.add(recBooks.get(position).getBooks().get(0).getId());
            map.put("res_id", array);
            EventMapData mapData = new EventMapData();
            mapData.page_type = "bookshelf";
            mapData.page_name = "书架";
            mapData.cli_res_type = "bk_expose";
            mapData.block_name = "顶部banner";
            mapData.ext = map;
            mapData.station_uid = "S161787211290928";
            Util.showEvent(mapData, true);
        }
    }

    /**
     * Lets callers change the last reported page. A value that matches no page, such as -1, makes
     * the next shown primary page report again.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * The wrapper and its content view return to viewCache under the keys instantiateItem looks
     * up. A later put with the same key replaces the view stored earlier.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ShelfRecBookParentView view = (ShelfRecBookParentView) object;
        container.removeView(view);
        ShelfRecBookData itemData = (ShelfRecBookData) view.getTag(R.id.viewpager_item_data);
        itemData.setALLType(position);
        viewCache.put(itemData.getRecCardType(), view);
        viewCache.put(itemData.getViewType(), view.getContentView());
    }
}
