/*
 * Fetches a signed recommendation of related books for the open book, validates the JSON reply,
 * and when at least two books come back fills a text template with titles, covers and shelf state,
 * writes it to a per-chapter file and asks LayoutCore to insert it as a temporary chapter.
 * bindReader should supply the reader, layout core and chapter index before a reply arrives,
 * because parsing immediately triggers rendering. Both the HTTP listener and the cache checker run
 * parseResponse, so either path updates the shared fields bookCount, seriesUrl and bookBean. The
 * tempChapterInserted flag limits insertion to once until removeTempChapter or a new bindReader
 * clears it.
 */
package zalverel.serialbook;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapserialbook.SerialBookBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.account.BaseLoginTask;
import zalverel.http2.CacheChecker;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.chm.reader.BaseBookReader;
import app.util2.StringUtils;
import app.util2.TemplateRenderer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerialBookRecommender {
    public static final String LOG_TAG = "CSBP";
    public static final int TYPE_TWO_BOOKS = 2;
    public static final int TYPE_THREE_BOOKS = 3;
    public static final int TYPE_ONE_BOOK = 1;
    public static final int TYPE_FOUR_BOOKS = 4;
    public static final int DEFAULT_LIMIT = 80;
    /**
     * The cache check uses 3 * 3,600,000 = 10,800,000 ms, a three-hour window.
     */
    public static final int ONE_HOUR_MS = 3600000;
    /**
     * Preference key holding the time of the last successful reply; 0 marks any cached reply as
     * unusable.
     */
    public static final String EXPIRE_TIMESTAMP_KEY = "expire_timestamp";
    public static final String RECOMMEND_URL = PluginRely.URL_BASE_PHP_WEB_ROOT + "/zybk/api/recommend/set?";

    public BookBrowserFragment bookBrowser;
    public BaseBookReader readerState;
    public LayoutCore layoutCore;
    public int chapterIndex;
    public RenderConfig renderConfig;
    public boolean tempChapterInserted;

    /**
     * bookCount, seriesUrl and bookBean are written together by parseResponse and cleared together
     * by resetState; bookCount picks the template and gates display.
     */
    public int bookCount = 0;
    public String seriesUrl;
    public SerialBookBean bookBean;
    /**
     * refreshPending debounces scheduleRefresh; fetching is only stored and read back through its
     * accessors.
     */
    public boolean refreshPending = false;
    public boolean fetching = false;


    /**
     * Only string-finish events with non-null data are handled; other events leave the stored
     * timestamp unchanged.
     */
    public HttpEventCallback httpListener = new HttpEventCallback() {
        @Override
        public void onHttpEvent(HttpRequest request, int event, Object data) {
            if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                if (data != null) {
                    boolean success = parseResponse((String) data);
                    if (success) {
                        // Stamping now starts the three-hour window that cacheValidator checks.
                        SPHelperTemp.getInstance().setLong(EXPIRE_TIMESTAMP_KEY, System.currentTimeMillis());
                    } else {
                        LOG.E(LOG_TAG, "onHttpEvent error: " + data);
                        // Resetting to 0 makes the next cache check see an elapsed time far above
                        // three hours, so the cached copy is refused.
                        SPHelperTemp.getInstance().setLong(EXPIRE_TIMESTAMP_KEY, 0);
                    }
                }
            }
        }
    };

    public CacheChecker cacheValidator = new CacheChecker() {
        @Override
        public boolean isCacheAvailable(String cached) {
            if (cached == null) {
                return false;
            }

            // With the default 0 the elapsed value is the whole current epoch time, so a
            // never-stamped cache fails the age test.
            long cacheTime = SPHelperTemp.getInstance().getLong(EXPIRE_TIMESTAMP_KEY, 0);
            // parseResponse runs before the age test, so a well-formed cached reply still fills
            // the fields and renders the page even when then reported stale; e.g. stamped four
            // hours ago gives 14,400,000 > 10,800,000 and false.
            long elapsed = System.currentTimeMillis() - cacheTime;

            // 缓存有效期 3 小时
            boolean response = parseResponse(cached) && elapsed <= 3 * ONE_HOUR_MS;

            LOG.D(LOG_TAG, "isCacheAvailable " + response);

            return response;
        }
    };

    /**
     * Posted by scheduleRefresh; clearing refreshPending afterwards lets the next call schedule
     * again.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (layoutCore != null) {
                layoutCore.onRefreshPage(true);
            }
            refreshPending = false;
        }
    };

    /**
     * Parameters are signed through BaseLoginTask.signParams and appended after an explicit bookId
     * query parameter; the timestamp changes the signed parameters from call to call.
     */
    public void requestSeriesBooks(int bookId) {
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("bookId", String.valueOf(bookId));

        BaseLoginTask.signParams(params);

        String url = RECOMMEND_URL + "bookId=" + bookId + "&" + Util.getUrledParamStr(params);

        // Clearing earlier results first means canShowSeries reports false until the new reply,
        // fresh or cached, is parsed.
        resetState();

        HttpChannel http = new HttpChannel();
        http.init();
        http.setOnHttpEventListener(httpListener);
        // The cache checker judges cached content and the listener handles finished requests; both
        // feed parseResponse.
        http.setCacheChecker(cacheValidator);
        http.request(URL.appendURLParamNoSign(url), 13, 1);
    }

    private void resetState() {
        bookCount = 0;
        bookBean = null;
        seriesUrl = null;
    }

    /**
     * Gives 2 when the reader reports isFineBook and 1 otherwise, including for null; the value is
     * passed as the position argument of insertTempChapter and added to chapterIndex to form the
     * temporary chapter id.
     */
    private int getPagesPerScreen(BaseBookReader reader) {
        boolean twoSheets = reader != null && reader.isFineBook();
        return twoSheets ? 2 : 1;
    }

    /**
     * Warms the cover cache for at most the first three books, the same number buildTemplateVars
     * shows.
     */
    private void prefetchCovers(List<SerialBookBean.BodyBean.BookBean> books) {
        if (books == null) {
            return;
        }

        int count = Math.min(3, books.size());
        for (int i = 0; i < count; i++) {
            String imageUrl = books.get(i).getPic();
            CoverImageCache.cacheCover(imageUrl);
        }
    }

    /**
     * Style selects a length limit that depends on density (1.5 or less counts as compact) and,
     * for subtitles, display width; longer text keeps limit - 1 characters plus "...". For
     * example, a 12-character title with TYPE_ONE_BOOK on a dense screen has limit 10 and becomes
     * 9 characters followed by "...".
     */
    private String truncateText(String text, int style) {
        if (StringUtils.isNullString(text)) {
            return text;
        }

        boolean compactScreen = APP.getAppContext().getResources().getDisplayMetrics().density <= 1.5;
        int textLimit = 0;

        switch (style) {
            case TYPE_ONE_BOOK:
                textLimit = compactScreen ? 8 : 10;
                break;
            case TYPE_TWO_BOOKS:
                boolean smallScreen = PluginRely.getDisplayWidth() <= 480;
                // Subtitle limits: 15 for compact screens at width 480 or less, 40 for other
                // compact screens, 52 otherwise.
                textLimit = compactScreen ? (smallScreen ? 15 : 40) : 52;
                break;
            case TYPE_THREE_BOOKS:
                textLimit = compactScreen ? 8 : 16;
                break;
            case TYPE_FOUR_BOOKS:
                textLimit = compactScreen ? 7 : 14;
                break;
            default:
                break;
        }

        if (text.length() > textLimit) {
            return text.substring(0, textLimit - 1) + "...";
        }
        return text;
    }

    /**
     * A reply counts only when it parses, code is 0 and the book list has at least two entries;
     * then the fields are replaced, covers prefetched and the page rendered, and true is returned
     * whatever renderSeriesPage returns. A reply failing the checks leaves earlier fields
     * untouched.
     */
    private boolean parseResponse(String json) {
        SerialBookBean bean = JSON.parseObject(json, SerialBookBean.class);

        boolean valid = bean != null
                && bean.getCode() == 0
                && bean.getBody() != null
                && bean.getBody().getBookList() != null
                && bean.getBody().getBookList().size() >= TYPE_TWO_BOOKS;

        if (valid) {
            bookCount = bean.getBody().getBookList().size();
            seriesUrl = bean.getBody().getUrl();
            bookBean = bean;

            prefetchCovers(bean.getBody().getBookList());
            renderSeriesPage();
            return true;
        }

        return false;
    }

    /**
     * Two books use the count2 template; three use count4 when a series URL exists and count3
     * otherwise; any other count opens nothing and yields null. Density of 1.5 or less, or width
     * of 720 or less, selects the hdpi variant.
     */
    private String readTemplate() {
        InputStream in = null;
        String template = null;

        boolean smallScreen = APP.getAppContext().getResources().getDisplayMetrics().density <= 1.5
                || PluginRely.getDisplayWidth() <= 720;

        try {
            if (bookCount == TYPE_TWO_BOOKS) {
                int resId = smallScreen ? R.raw.serial_book_count2_template_hdpi
                        : R.raw.serial_book_count2_template_xxhdpi;
                in = APP.getAppContext().getResources().openRawResource(resId);
            } else if (bookCount == TYPE_THREE_BOOKS) {
                if (!StringUtils.isNullString(seriesUrl)) {
                    int resId = smallScreen ? R.raw.serial_book_count4_template_hdpi
                            : R.raw.serial_book_count4_template_xxhdpi;
                    in = APP.getAppContext().getResources().openRawResource(resId);
                } else {
                    int resId = smallScreen ? R.raw.serial_book_count3_template_hdpi
                            : R.raw.serial_book_count3_template_xxhdpi;
                    in = APP.getAppContext().getResources().openRawResource(resId);
                }
            }

            if (in != null) {
                template = Util.readString(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally also covers the failure path, where the exception is printed and
            // template stays null.
            Util.close(in);
        }

        return template;
    }

    /**
     * Needs the rendered file on disk and a layout core; the flag blocks a second insertion until
     * removeTempChapter, bindReader or setTempChapterInserted(false) clears it.
     */
    private boolean insertTempChapterFile(String path, int chapterIndex, int chapId) {
        if (!FILE.isExist(path)) {
            return false;
        }

        LOG.D(LOG_TAG, "insertTempChapter chapterIndex " + chapterIndex
                + ", chapID" + chapId + ", filePath " + path);

        if (layoutCore != null && !tempChapterInserted) {
            layoutCore.insertTempChapter(path, chapterIndex, chapId);
            tempChapterInserted = true;
            return true;
        }

        return false;
    }

    /**
     * Fills template placeholders: icon paths, title and subtitle, text colours, an optional title
     * margin, and per-book name, author, shelf button and cover keys suffixed 1 to 3. Without
     * bookBean or its body only the three icon keys are set.
     */
    private Map<String, String> buildTemplateVars() {
        Map<String, String> vars = new HashMap<>();

        vars.put("icon_serial_books_right", PATH.getChapSerialBookDir() + "icon_serial_book_right");
        vars.put("icon_serial_books_left", PATH.getChapSerialBookDir() + "icon_serial_book_left");
        vars.put("icon_serial_books_bottom_left", PATH.getChapSerialBookDir() + "icon_serial_book_bottom_left");

        if (bookBean != null && bookBean.getBody() != null) {
            String title = bookBean.getBody().getTitle();
            String subtitle = bookBean.getBody().getIntro();

            if (!StringUtils.isNullString(title)) {
                vars.put("text_serial_book_title", truncateText(title, TYPE_ONE_BOOK));
            } else {
                vars.put("text_serial_book_title", "");
            }

            if (!StringUtils.isNullString(subtitle)) {
                vars.put("text_serial_book_subtitle", truncateText(subtitle, TYPE_TWO_BOOKS));
            } else {
                vars.put("text_serial_book_subtitle", "系列经典，一起看更过瘾。");
            }

            if (renderConfig != null) {
                // Integer.toHexString turns e.g. 0xFF333333 into "ff333333", giving "#ff333333";
                // the light colour passes the same hex to Util.colorChangeAlpha with "A6".
                String color = Integer.toHexString(renderConfig.getFontColor());
                String colorStyle = "#" + color;
                String lightColorStyle = "#" + Util.colorChangeAlpha(color, "A6");
                vars.put("txt_color_style", colorStyle);
                vars.put("txt_light_color_style", lightColorStyle);
            } else {
                vars.put("txt_color_style", "#000");
                vars.put("txt_light_color_style", "#6F6551");
            }

            boolean smallScreen = APP.getAppContext().getResources().getDisplayMetrics().density <= 1.5
                    || PluginRely.getDisplayWidth() <= 720;

            // The title margin key is set only for three-book layouts on small screens; otherwise
            // the template gets no value for it.
            if (bookCount == TYPE_THREE_BOOKS) {
                boolean veryCompact = PluginRely.getDisplayWidth() <= 480;
                if (smallScreen) {
                    String margin;
                    if (StringUtils.isNullString(seriesUrl)) {
                        margin = veryCompact ? "48px auto 0" : "96px auto 0";
                    } else {
                        margin = veryCompact ? "48px auto 0" : "96px auto 0";
                    }
                    vars.put("margin_top_serial_book_title", margin);
                }
            }

            if (bookBean.getBody().getBookList() != null && bookBean.getBody().getBookList().size() >= TYPE_TWO_BOOKS) {
                List<SerialBookBean.BodyBean.BookBean> books = bookBean.getBody().getBookList();
                // Books past the third are not shown, and a null entry leaves its numbered keys
                // unset.
                int maxBooks = Math.min(books.size(), 3);

                for (int i = 0; i < maxBooks; i++) {
                    String nameKey = "text_serial_book_name" + (i + 1);
                    String authorKey = "text_serial_book_author" + (i + 1);
                    String addShelfKey = "text_serial_book_add_shelf" + (i + 1);
                    String coverKey = "img_serial_books_cover" + (i + 1);
                    String btnKey = "bookShelfButtonStyle" + (i + 1);

                    SerialBookBean.BodyBean.BookBean book = books.get(i);
                    if (book != null) {
                        vars.put(nameKey, truncateText(book.getName(), TYPE_THREE_BOOKS));
                        vars.put(authorKey, truncateText(book.getAuthor(), TYPE_FOUR_BOOKS));

                        int bookId = book.getId();
                        boolean onShelf = PluginRely.isExistInBookshelf(bookId);
                        // The open book counts as not on the shelf while it is loaded but still
                        // needs importing, so its button keeps the add label and the border.
                        boolean importing = bookBrowser != null
                                && bookBrowser.bookController != null
                                && bookBrowser.bookController.getBookItem() != null
                                && bookBrowser.bookController.getBookItem().mBookID == bookId
                                && !bookBrowser.isBookOpeningState()
                                && bookBrowser.isBookImportNeeded();

                        onShelf = onShelf && !importing;

                        String btnText = onShelf ? "已加入" : "加入书架";
                        String btnStyle = onShelf ? "none" : "1px solid #000";

                        vars.put(btnKey, btnStyle);
                        vars.put(addShelfKey, btnText);

                        // Covers fall back to the default image when the URL is empty or the
                        // prefetched file is not yet on disk, so building variables does not wait
                        // on the network.
                        if (!StringUtils.isNullString(book.getPic())) {
                            String cachedPath = CoverImageCache.getCoverPath(book.getPic());
                            if (FILE.isExist(cachedPath)) {
                                vars.put(coverKey, cachedPath);
                            } else {
                                vars.put(coverKey, PATH.getChapSerialBookDir() + "icon_serial_book_default_cover");
                            }
                        } else {
                            vars.put(coverKey, PATH.getChapSerialBookDir() + "icon_serial_book_default_cover");
                        }
                    }
                }
            }
        }

        return vars;
    }

    /**
     * Order matters: eligibility, then template, then variables, then the file at the chapter's
     * path is replaced and handed to insertTempChapterFile. The id is chapterIndex plus pages per
     * screen, e.g. chapter 5 with two pages gives 7, and removeTempChapter computes the same id.
     */
    private boolean renderSeriesPage() {
        if (!canShowSeries()) {
            return false;
        }

        String template = readTemplate();
        if (TextUtils.isEmpty(template)) {
            return false;
        }

        Map<String, String> vars = buildTemplateVars();
        String savePath = PATH.getChapSerialBookDir(chapterIndex);

        if (vars != null) {
            String rendered = TemplateRenderer.render(template, vars);
            try {
                // An existing file is deleted before writing so the new render replaces it; write
                // errors are only logged.
                if (!FILE.isExist(savePath)) {
                    FILE.writeFile(rendered.getBytes("utf-8"), savePath);
                } else {
                    FILE.delete(savePath);
                    FILE.writeFile(rendered.getBytes("utf-8"), savePath);
                }
            } catch (Exception e) {
                LOG.E(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
        } else {
            LOG.E(LOG_TAG, "写入文件出错 map=null");
            if (FILE.isExist(savePath)) {
                FILE.delete(savePath);
            }
        }

        int pages = getPagesPerScreen(readerState);
        return insertTempChapterFile(savePath, pages, chapterIndex + pages);
    }

    /**
     * Requires a bound reader whose book id is above 0, mScreenDirection other than 1, a
     * non-vertical layout and at least two recommended books.
     */
    private boolean canShowSeries() {
        if (readerState == null || readerState.getBookItem() == null) {
            return false;
        }

        if (readerState.getBookItem().mBookID <= 0) {
            return false;
        }

        boolean landscape = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean twoPages = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;

        if (landscape) {
            return false;
        }

        if (readerState.useVerticalLayout()) {
            return false;
        }

        return bookCount >= TYPE_TWO_BOOKS;
    }

    /**
     * Rendering reads these fields, so binding should precede the reply; rebinding resets the
     * insertion flag so the new layout core can receive the temporary chapter.
     */
    public void bindReader(BookBrowserFragment fragment,
                           BaseBookReader reader,
                           LayoutCore core,
                           int currentChapter) {
        bookBrowser = fragment;
        readerState = reader;
        layoutCore = core;
        chapterIndex = currentChapter;
        tempChapterInserted = false;
    }

    /**
     * Re-renders only after setRenderConfig has supplied colours; until then nothing happens.
     */
    public void refreshIfConfigured() {
        if (renderConfig == null) {
            return;
        }
        reloadChapter();
    }

    public boolean isTempChapterInserted() {
        return tempChapterInserted;
    }

    public void setTempChapterInserted(boolean value) {
        tempChapterInserted = value;
    }

    /**
     * Results belong to the chapter bound in bindReader; any other index gives null.
     */
    public List<SerialBookBean.BodyBean.BookBean> getBookList(int chapIndex) {
        if (chapterIndex == chapIndex && bookBean != null
                && bookBean.getBody() != null
                && bookBean.getBody().getBookList() != null) {
            return bookBean.getBody().getBookList();
        }
        return null;
    }

    public boolean isTempChapterReady(int leftChap, int rightChap) {
        return tempChapterInserted;
    }

    public void setFetching(boolean fetching) {
        this.fetching = fetching;
    }

    /**
     * Same chapter check as getBookList, and an empty URL also gives null.
     */
    public String getSeriesUrl(int chapIndex) {
        if (chapterIndex == chapIndex && bookBean != null
                && bookBean.getBody() != null
                && !StringUtils.isNullString(bookBean.getBody().getUrl())) {
            return bookBean.getBody().getUrl();
        }
        return null;
    }

    /**
     * Sends a show event through Util.showEvent, with chapterIndex carried in the ext map.
     */
    public void reportShow() {
        EventMapData event = new EventMapData();
        event.page_type = "series_book";
        event.page_key = "";
        event.page_name = "系列书插页";
        event.cli_res_type = "show";
        event.station_uid = "S156871795911391";

        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("bookid", String.valueOf(chapterIndex));
        event.ext = ext;

        Util.showEvent(event, false);
    }

    public boolean isFetching() {
        return fetching;
    }

    /**
     * While a refresh is pending further calls return at once; the runnable fires 200 ms later on
     * the current handler, redrawing the page and clearing the flag.
     */
    public void scheduleRefresh() {
        if (refreshPending) {
            return;
        }
        refreshPending = true;
        APP.getCurrHandler().removeCallbacks(refreshRunnable);
        APP.getCurrHandler().postDelayed(refreshRunnable, 200);
    }

    /**
     * The id is recomputed exactly as in renderSeriesPage so the inserted chapter is the one
     * removed; the flag is cleared so a later render can insert again.
     */
    public void removeTempChapter() {
        if (tempChapterInserted && layoutCore != null && readerState != null) {
            int pages = getPagesPerScreen(readerState);
            int chapId = chapterIndex + pages;
            layoutCore.removeTempChapter(chapId);
            tempChapterInserted = false;
            LOG.D(LOG_TAG, "removeTempChapter " + chapId);
        }
    }

    public void setRenderConfig(RenderConfig config) {
        renderConfig = config;
    }

    /**
     * While the chapter is inserted a re-render only rewrites its file; reloadPage and
     * onRefreshPage follow unless LayoutCore reports isPatchPageCur.
     */
    public void reloadChapter() {
        renderSeriesPage();
        if (layoutCore != null && !layoutCore.isPatchPageCur()) {
            layoutCore.reloadPage();
            layoutCore.onRefreshPage(true);
        }
    }

    public void release() {
    }
}
