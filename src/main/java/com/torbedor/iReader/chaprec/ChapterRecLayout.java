/*
 * Builds a reading-page panel that recommends books: a title row, a stack of three book rows, a
 * refresh button and a "find more" link, laid out differently in portrait and landscape. setBooks
 * stores the list and the page identifiers, then bindBooks fills the rows starting at an index,
 * tracks each shown book and ends by calling applyTheme. The refresh button moves that index
 * forward by one page, wrapping around the list. applyTheme colours every part from the reader's
 * render config and runs again on each theme change. The books list is only set in setBooks, so
 * refresh clicks and onBookAdded rely on setBooks having run first.
 */
package com.torbedor.iReader.chaprec;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;

import app.plugin.PageRouter;
import app.util2.StringUtils;
import analytics.AnalyticsTracker;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.c7JatnSX4O.AutoReadRecorder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChapterRecLayout extends RelativeLayout implements OnThemeChangedListener {

    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView refreshView;
    private TextView findMoreView;
    private LinearLayout bookContainer;
    private ViewGroup refreshContainer;

    /**
     * Full recommendation list; the rows show a window of it that starts at currentIndex and wraps
     * past the end.
     */
    private List<ChapterRec.LocalBookRecommendBean.BooksBean> books;
    /**
     * Index into books of the book in the first row; bindBooks sets it and onBookAdded uses it to
     * map rows back to books.
     */
    private int currentIndex;
    private ChapterRecController.ChapterRecListener listener;
    private String pageId;
    private String pageName;

    public ChapterRecLayout(Context context, ChapterRecController.ChapterRecListener listener) {
        super(context, null, 0);
        this.listener = listener;
        initViews(context);
    }

    /**
     * Creates the whole view tree once; text and icon colours are left to applyTheme, which
     * bindBooks calls after each bind.
     */
    private void initViews(Context context) {
        // In landscape the panel gets 80dp of padding on both sides and keeps its title, rows and
        // link on fewer lines.
        if (!APP.isScreenPortrait) {
            setPadding(Util.dipToPixel2(80), 0, Util.dipToPixel2(80), 0);
        }

        contentLayout = new LinearLayout(context);
        // An id is needed so that the portrait "find more" link can be placed BELOW this layout by
        // a RelativeLayout rule.
        contentLayout.setId(com.maplehaze.adsdk.R.id.content_layout);
        RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams touchLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        touchLp.leftMargin = Util.dipToPixel2(25);

        LinearLayout titleLayout = new LinearLayout(context);
        titleView = new TextView(context);
        titleView.setText("提前囤书，告别书荒");
        titleView.setId(R.id.id_tv_title);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        titleLayout.addView(titleView);
        contentLayout.addView(titleLayout, touchLp);

        bookContainer = new LinearLayout(context);
        LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerLp.topMargin = (Util.dipToPixel2(APP.isScreenPortrait ? 14 : 28));
        bookContainer.setOrientation(LinearLayout.VERTICAL);

        // Always three rows, whatever the list size; bindBooks hides any row that has no book, and
        // in landscape every row after the first.
        for (int i = 0; i < 3; i++) {
            ChapterRecBookLayout chapterRecBookLayout = new ChapterRecBookLayout(getContext());
            bookContainer.addView(chapterRecBookLayout);
        }
        contentLayout.addView(bookContainer, containerLp);

        refreshContainer = new FrameLayout(context);
        final LinearLayout.LayoutParams addContaienrLp = new LinearLayout.LayoutParams(APP.isScreenPortrait ? Util.dipToPixel2(200) : LayoutParams.MATCH_PARENT, Util.dipToPixel2(38));
        addContaienrLp.gravity = Gravity.CENTER_HORIZONTAL;
        addContaienrLp.topMargin = (Util.dipToPixel2(APP.isScreenPortrait ? 14 : 28));
        // The whole rounded container takes the click, not just the label, so the full 200dp (or
        // full-width) button area is tappable.
        refreshContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        });
        contentLayout.addView(refreshContainer, addContaienrLp);

        refreshView = new TextView(context);
        refreshView.setText("换一换");
        refreshView.setId(R.id.id_chapter_item_title_more);
        refreshView.setMaxLines(1);
        refreshView.setEllipsize(TextUtils.TruncateAt.END);
        refreshView.setTextSize(14);
        refreshView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams refreshViewLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        refreshViewLp.gravity = Gravity.CENTER;
        refreshContainer.addView(refreshView, refreshViewLp);
        addView(contentLayout, lp);

        findMoreView = new TextView(context);
        findMoreView.setText("找更多免费小说");
        findMoreView.setId(R.id.id_chapter_item_title_more);
        findMoreView.setMaxLines(1);
        findMoreView.setEllipsize(TextUtils.TruncateAt.END);
        findMoreView.setTextSize(14);
        findMoreView.setGravity(Gravity.CENTER);
        findMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action here is skipped when there is no current activity, since the jump
                // to the main page needs one.
                if (APP.getCurrActivity() != null) {
                    listener.onFindMore();
                    BookShelfFragment.isFirstShow = false;
                    // Opens the main page at tab index 1 after clearing the bookshelf fragment's
                    // first-show flag.
                    PluginRely.jumpToMainPage(APP.getCurrActivity(), 1);
                    AutoReadRecorder.onFindMoreClick(pageId, pageName);
                    // JSONObject.put declares a checked JSONException, hence the try block; a
                    // failure only loses the analytics event.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("content", "readMachineClickFindMoreBook");
                        AnalyticsTracker.track("buttonClick", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Portrait puts the link at the bottom centre under the content; landscape appends it to
        // the title row instead.
        if (APP.isScreenPortrait) {
            LayoutParams findMoreLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            findMoreLp.addRule(ALIGN_PARENT_BOTTOM);
            findMoreLp.addRule(CENTER_HORIZONTAL);
            findMoreLp.addRule(RelativeLayout.BELOW, contentLayout.getId());
            findMoreLp.topMargin = (Util.dipToPixel2(10));
            findMoreLp.bottomMargin = (Util.dipToPixel2(10));
            addView(findMoreView, findMoreLp);
        } else {
            View stretchView = new View(getContext());
            // A zero-width view with weight 1 takes the row's free space, pushing the link to the
            // right end of the title row.
            titleLayout.addView(stretchView, new LinearLayout.LayoutParams(0, 1, 1));
            titleLayout.addView(findMoreView);
        }
    }

    private void showNextPage() {
        // Advances by one page and wraps. With 7 books in portrait (page size 3), the start goes
        // 0, 3, 6, then (6 + 3) % 7 = 2.
        currentIndex = (currentIndex + getPageSize()) % books.size();
        bindBooks(bookContainer, books, currentIndex);
        AutoReadRecorder.onRefreshClick(pageId, pageName);
    }

    /**
     * Matches how many rows bindBooks leaves visible: three in portrait, one in landscape.
     */
    private int getPageSize() {
        return APP.isScreenPortrait ? 3 : 1;
    }

    private void applyTheme() {
        RenderConfig renderConfig = PluginRely.getRenderConfig();
        int bgColor = renderConfig.getBgColor();
        // When the page background is an image that loads, its average colour replaces the plain
        // background colour for the brightness test.
        if (renderConfig.isUseBgImgPath() && !TextUtils.isEmpty(renderConfig.getBgImgPath())) {
            //背景为图片时，通过获取图片平均色来判断亮暗
            Bitmap bgBitmap = VolleyLoader.getInstance().get(getContext(), renderConfig.getBgImgPath());
            if (bgBitmap != null)
                bgColor = Util.getAverageColor(bgBitmap);
        }

        double[] lab = new double[3];
        // The first LAB entry is lightness on a 0 to 100 scale; a value below 50 counts as a dark
        // (night) background.
        ColorUtils.colorToLAB(bgColor, lab);
        lab = Util.upperLuminanceColor(lab);
        boolean isNight = lab[0] < 50;

        titleView.setTextColor(renderConfig.getFontColor());

        // Secondary text and icons use the font colour at 0.65 alpha, so they read weaker than the
        // title in every theme.
        refreshView.setTextColor(Util.getAlphaColor(0.65f, renderConfig.getFontColor()));
        Drawable refreshDrawable = getResources().getDrawable(R.drawable.ic_refresh);
        refreshDrawable.setColorFilter(Util.getAlphaColor(0.65f, renderConfig.getFontColor()), PorterDuff.Mode.SRC_IN);
        // Bounds must be set by hand because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, uses the drawable's bounds as given.
        refreshDrawable.setBounds(0, 0, refreshDrawable.getMinimumWidth(), refreshDrawable.getMinimumHeight());
        refreshView.setCompoundDrawablePadding(Util.dipToPixel2(7));
        refreshView.setCompoundDrawables(refreshDrawable, null, null, null);

        findMoreView.setTextColor(Util.getAlphaColor(0.65f, renderConfig.getFontColor()));
        Drawable drawable = getResources().getDrawable(R.drawable.arrow_next);
        drawable.setColorFilter(Util.getAlphaColor(0.65f, renderConfig.getFontColor()), PorterDuff.Mode.SRC_IN);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        findMoreView.setCompoundDrawablePadding(Util.dipToPixel2(6));
        findMoreView.setCompoundDrawables(null, null, drawable, null);

        // Three bands by lightness: below 15 gives row alpha 0.35; 15 up to 50 keeps 0.65 with the
        // same button colours; 50 and over gives 1.0 with the other colour pair. A lightness of 30
        // therefore lands in the middle band.
        float alpha = 0.65f;
        if (lab[0] < 15) {
            alpha = 0.35f;
            refreshContainer.setBackgroundDrawable(Util.getShapeRoundBg(1, Color.parseColor("#0DFFFFFF"), Util.dipToPixel2(19), Color.parseColor("#08FFFFFF")));
        } else if (isNight) {
            refreshContainer.setBackgroundDrawable(Util.getShapeRoundBg(1, Color.parseColor("#0DFFFFFF"), Util.dipToPixel2(19), Color.parseColor("#08FFFFFF")));
        } else {
            alpha = 1.0f;
            refreshContainer.setBackgroundDrawable(Util.getShapeRoundBg(1, Color.parseColor("#0D000000"), Util.dipToPixel2(19), Color.parseColor("#05000000")));
        }

        // Each row gets the night flag, the alpha picked above and the font colour to style its
        // own views.
        for (int i = 0; i < bookContainer.getChildCount(); i++) {
            ChapterRecBookLayout child = (ChapterRecBookLayout) bookContainer.getChildAt(i);
            child.applyState(isNight, alpha, renderConfig.getFontColor());
        }

    }

    private void addToShelf(final int bookId, final ChapterRecBookLayout bookLayout) {
        // With no network only a toast is shown and nothing is added; the button label is not
        // changed here but by updateAddShelfState.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.online_net_error_add_shelf);
        } else {
            PluginRely.addToBookShelf(bookId, true);
        }
    }

    private void bindBooks(ViewGroup parent, List<ChapterRec.LocalBookRecommendBean.BooksBean> books, int startIndex) {
        // A null or empty list leaves the rows, currentIndex and theme as they were, and reports
        // no books shown.
        if (books == null || books.size() == 0) {
            return;
        }
        currentIndex = startIndex;
        JSONArray bookIds = new JSONArray();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final ChapterRecBookLayout child = (ChapterRecBookLayout) parent.getChildAt(i);
            // The tag is cleared first so a row hidden below keeps no book id from an earlier
            // bind.
            child.setTag(null);
            // With fewer books than rows the extra rows are hidden, so no book shows twice; with 2
            // books the third row is GONE.
            if (i >= books.size()) {
                child.setVisibility(GONE);
                continue;
            }
            // Row i shows the book at (startIndex + i) mod size; with 5 books and a start of 4,
            // rows show books 4, 0 and 1.
            final ChapterRec.LocalBookRecommendBean.BooksBean bean = books.get((startIndex + i) % books.size());
            if (bean == null) {
                child.setVisibility(GONE);
                continue;
            }
            // Ids of every bound book are collected for the show report sent at the end.
            bookIds.add(bean.getId());
            child.setVisibility(VISIBLE);
            final String title = bean.getTitle();
            String status = bean.getStatus();
            String introduce = bean.getDesc();
            List<ChapterRec.LocalBookRecommendBean.BooksBean.TagsBean> tags = bean.getTag();
            final String localUrl = bean.getUrlDetail();
            final String bookCoverUrl = bean.getUrlCover();

            child.setTag(bean.getId());
            child.bookNameView.setText(title);
            child.descriptionView.setText(introduce);
            child.rankView.setText(bean.getScore());

            child.addShelfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AutoReadRecorder.onAddShelfClick(pageId, pageName, String.valueOf(bean.getId()));
                    // The flag read here is the one updateAddShelfState stored on the bean, so a
                    // book already on the shelf only gets a toast.
                    if (bean.isAddShelf()) {
                        APP.showToast(getResources().getString(R.string.toast_add_bookshelf_success));
                    } else {
                        addToShelf(bean.getId(), child);
                        AnalyticsTracker.trackAddBookShelf(String.valueOf(bean.getId()), title, "章节末添加");
                    }
                }
            });

            String tagDesc = "";
            if (tags != null) {
                // At most the first two tag titles are used, each followed by a dot, and the
                // status text goes last.
                if (tags.size() >= 2) {
                    tagDesc = tags.get(0).getTitle() + "·" + tags.get(1).getTitle() + "·";
                } else if (tags.size() >= 1) {
                    tagDesc = tags.get(0).getTitle() + "·";
                }
            }
            child.completeView.setText(tagDesc + status);
            updateAddShelfState(child, bean);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the detail URL is not opened as a book detail page, it is opened in a
                    // web page instead.
                    if (!Util.isGoToReadDetail(localUrl, APP.getCurrActivity(), Util.getMoreJson("章末推荐"))) {
                        PageRouter.openUrlWebOption(APP.getCurrActivity(), localUrl, null, -1, true);
                    }
                    AutoReadRecorder.onBookClick(pageId, pageName, String.valueOf(bean.getId()));
                    Util.bookClick2SensorData(null, "" + bean.getId(), bean.getTitle(), null, null, null, null, bean.getAuthor(), "章末推荐");
                }
            });

            // The default cover is set first so a row reused from an earlier bind never shows the
            // previous book's cover while the new one loads.
            child.coverView.setImageBitmap(VolleyLoader.getInstance().get(child.getContext(), R.drawable.cover_default_2), false);
            if (!StringUtils.isNullString(bookCoverUrl)) {
                ZyImageLoader.getInstance().get(bookCoverUrl, new ZyImageLoaderListener() {
                    @Override
                    public void onResponse(Bitmap response, String router, boolean isCache) {
                        if (response != null && !response.isRecycled()) {
                            // The second argument is true only when the image did not come from
                            // the cache.
                            child.coverView.setImageBitmap(response, !isCache);
                        }
                    }

                    @Override
                    public void onError(Exception error, String router, Drawable drawable) {
                        child.coverView.setImageBitmap(VolleyLoader.getInstance().get(child.getContext(), R.drawable.cover_default_2), false);
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
            // Landscape shows one book per page, so every row after the first is hidden even
            // though it was bound.
            if (!APP.isScreenPortrait) {
                if (i > 0)
                    child.setVisibility(GONE);
            }
            Util.bookShow2SensorData(null, "" + bean.getId(), bean.getTitle(), null, null, null, null, bean.getAuthor(), "章末推荐", null, null);
        }
        // Colours are applied after binding so rows made visible in this pass get the current
        // theme too.
        applyTheme();

        HashMap<String, Object> contentInfo = new HashMap<>();
        contentInfo.put("res_id", bookIds);
        AutoReadRecorder.onBooksShow(pageId, pageName, contentInfo);
    }

    /**
     * Finds the rows now showing the given book, using the same index mapping as bindBooks, and
     * refreshes their shelf state from the database.
     */
    public void onBookAdded(int bookId) {
        for (int i = 0; i < bookContainer.getChildCount(); i++) {
            final ChapterRecBookLayout child = (ChapterRecBookLayout) bookContainer.getChildAt(i);
            ChapterRec.LocalBookRecommendBean.BooksBean bean = books.get((currentIndex + i) % books.size());
            if (bean.getId() == bookId) {
                updateAddShelfState(child, bean);
                // The toast is shown once per matching row, and not at all when the book is not on
                // the current page.
                APP.showToast(R.string.toast_add_bookshelf_success);
            }
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        applyTheme();
    }

    /**
     * Page id and name are stored before binding because bindBooks and its click handlers report
     * with them.
     */
    public void setBooks(List<ChapterRec.LocalBookRecommendBean.BooksBean> books, int index, String pageId, String pageName) {
        this.books = books;
        this.pageId = pageId;
        this.pageName = pageName;
        bindBooks(bookContainer, books, index);
        AutoReadRecorder.onShow(pageId, pageName);
    }

    /**
     * 根据书籍是否添加到书架更新书籍的加入书架状态
     *
     * @param bookLayout ChapterRecBookLayout
     * @param booksBean  ChapterRec.LocalBookRecommendBean.BooksBean
     */
    private void updateAddShelfState(ChapterRecBookLayout bookLayout, ChapterRec.LocalBookRecommendBean.BooksBean booksBean) {
        boolean addShelf;
        // A relation id of 0 means no related book, so only the book's own id is checked;
        // otherwise either id being on the shelf counts.
        if (booksBean.getRelationBookId() == 0) {
            //没有关联书籍，则查询自身ID是否已经加入到书架中
            addShelf = DBAdapter.getInstance().queryBookIDIsExist(booksBean.getId());
        } else {
            //有关联书籍，则查询自身及关联书籍ID是否已经加入到书架中
            addShelf = DBAdapter.getInstance().queryBookIDIsExist(booksBean.getRelationBookId()) || DBAdapter.getInstance().queryBookIDIsExist(booksBean.getId());
        }

        // The result is stored on the bean too, so the add button's click handler can read it
        // without a new query.
        booksBean.setAddShelf(addShelf);
        bookLayout.setAddShelf(addShelf);
        bookLayout.addShelfButton.setText(addShelf ? getResources().getString(R.string.toast_add_bookshelf_success) : getResources().getText(R.string.add_to_bookshelf));
    }
}
