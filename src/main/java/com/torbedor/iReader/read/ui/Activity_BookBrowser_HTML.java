/*
 * Shows a CHM book in a WebView as a reading screen, with a slide-in menu bar, a chapter and
 * bookmark list, and brightness and zoom panels. onCreate builds the book reader from the FilePath
 * extra and sets up the WebView. onResume starts parsing when the book is not yet open, and
 * handler messages 400 to 403 then show a progress dialog, load the page given by a LayoutSpec, or
 * close the screen on failure. Pages load through loadPage, which stores a scroll target that
 * ProgressChromeClient applies once loading reaches 100 percent. Panels are shown through mControl
 * under the ids 900000000 (menu bar) and 900000001 (brightness, zoom), and the reading position is
 * pushed to the book on pause, on focus loss and on finish.
 */
package com.torbedor.iReader.read.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowHTMLZoom;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import zalverel.cartoon2.SimpleCallback;
import zalverel.chm.ChmChapter;
import zalverel.layout.LayoutSpec;
import zalverel.listener.OnCheckListener;
import app.magazine.ReadMoreMenuHelper;
import app.chm.reader.AbstractChmBook;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChmBook;
import app.plugin.PageRouter;
import app.util2.CartoonConfig;
import zalverel.wonderfulnotes.BookmarkListItem;
import zalverel.wonderfulnotes.IdeaListBaseAdapter;
import zalverel.wonderfulnotes.ChapterItemActionListener;
import zalverel.wonderfulnotes.ChapterListAdapter;
import zalverel.wonderfulnotes.ChapterMenuController;
import zalverel.wonderfulnotes.SimpleChapterAdapter;

import java.util.ArrayList;

/**
 * Serves as the SimpleCallback whose onComplete hides the navigation bar when no panel is up. Most
 * state sits in public fields that the inner listener classes below read and write directly.
 */
public class Activity_BookBrowser_HTML extends ActivityBase implements SimpleCallback {

    /**
     * Content view R.id.bookview; every page load, scroll, zoom and bookmark lookup goes through
     * it.
     */
    public BookView_Web webView;
    public WebSettings webSettings;
    public ProgressChromeClient chromeClient;
    public ZoomAwareWebViewClient webViewClient;
    public ChapterMenuController chapterPanel;
    public View overlayView;

    public NightShadowFrameLayout rootLayout;
    public NightShadowFrameLayout nightAnimLayout;
    public LinearLayout containerLayout;
    public Bundle savedState;
    public PageLocation pageLocation;

    public ConfigChanger configChanger;
    /**
     * Set in onCreate only when the reader built for the file is an AbstractChmBook. Many methods
     * below cast it to ChmBook.
     */
    public AbstractChmBook bookController;

    /**
     * Each of these three panel fields is non-null only while its panel is shown. The onClosed
     * callbacks reset them to null, and getBottomView reads them.
     */
    public AbsWindow brightWindow;
    public WindowMenu_Bar menuBar;
    public AbsWindow zoomWindow;

    public boolean resultSent;
    /**
     * System screen-off timeout, read in startRestMindTimer before the screen is kept on.
     */
    public int savedScreenTimeout;
    public SystemBarTintManager systemBarTint;
    /**
     * Pending scroll target for the page being loaded. loadPage writes it, and
     * ProgressChromeClient applies it and then zeroes it.
     */
    public float scrollX;
    public float scrollY;
    /**
     * System brightness scaled to 0..1 in onResume; for example, a setting of 128 gives 128/255 ≈
     * 0.50.
     */
    public float systemBrightness;
    /**
     * Created only when message 401 arrives, so touches before the first page load skip gesture
     * handling.
     */
    public GestureDetector gestureDetector;
    public View.OnKeyListener keyListener;
    public GuideUI guideUi;
    public ReadDuration readDuration;

    /**
     * Undoes the FLAG_FORCE_NOT_FULLSCREEN that toggleMenu sets while the menu is open, so the
     * window can go back to fullscreen.
     */
    private void clearForceNotFullscreen() {
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
    
    /**
     * Opens the brightness panel under id 900000001, seeded from the active day or night settings.
     * Its slider and system switch write through configChanger and apply the result to this window
     * at once.
     */
    private void showBrightnessWindow() {
        final WindowReadBright readBright = new WindowReadBright(this);
        brightWindow = readBright;
        readBright.isImmersive = isEnableImmersive();
        readBright.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int animationDuration) {
            }

            @Override
            public void onClosed(int animationDuration) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                brightWindow = null;
            }
        });
        
        
        // Night mode and day mode keep separate auto-brightness flags and levels, and the slider
        // starts from whichever set is active.
        boolean enableSysBrightness=false;
        float brightness=0;
        if(ConfigMgr.getInstance().getReadConfig().isNightMode()){
        	enableSysBrightness=ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
        	brightness=ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        	
		}else{
			enableSysBrightness=ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
			brightness=ConfigMgr.getInstance().getReadConfig().mBrightness;
		}
        
        	
        // The stored level is a 0..1 fraction and the slider works in whole percent, so a level of
        // 0.45 starts the slider at 45.
        readBright.init(100, 10, (int) (brightness * 100), 1, enableSysBrightness);
		// Night state is derived from the theme name prefix and pushed to the general config. The
		// reading style record is updated only in day mode.
		boolean isNight=ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
		ConfigMgr.getInstance().getGeneralConfig().changeNight(isNight);
		if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
		}
		readBright.setListenerBright(new ListenerBright() {
           
			@Override
			public void onChangeBright(float brightness) {
				// Moving the slider means a manual level, so the panel's system switch is turned
				// off. If auto brightness was on, it is also turned off in the config. The percent
				// goes back to a fraction, so 45 becomes 0.45.
				readBright.setEnableSysBright(false);
				configChanger.brightnessTo(brightness / 100);
				
				if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
					configChanger.enableAutoBrightness(!ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
					readBright.onChangeSysSwitchPDF(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
				}
				applyReadBrightness();
				
			}

			@Override
			public void onSwitchSys(boolean isOpen) {
				
					// The switch is saved first; the config value is then read back to choose
					// between the system level and the stored reading level.
					configChanger.enableAutoBrightness(isOpen);
				if(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness)
						applySystemBrightness();
				else
					applyReadBrightness();	
			}

			@Override
			public void onSwitchNight(boolean isOpen) {
				
			}
        });
        
        // Brightness and zoom share id 900000001, which hideNavigationBarIfIdle and the menu's
        // onClosed check.
        mControl.show(900000001, readBright);
        readBright.goneNight();
        readBright.showPDFSystemLight();
    }

    /**
     * Returns the raw system brightness setting (0..255 on standard Android), or 0 when it can't
     * be read. onResume divides the result by 255.
     */
    private int readSystemBrightness() {
        ContentResolver resolver = getContentResolver();
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(resolver, "screen_brightness");
        } catch (Exception e) {
            LOG.e(e);
        }

        return brightness;
    }

    /**
     * Finds the WebView and root layout, hooks in the zoom-aware client and progress client, and
     * configures loading so each page is read fresh from the book.
     */
    private void initWebView() {
        webView = (BookView_Web) findViewById(R.id.bookview);
        rootLayout = (NightShadowFrameLayout) findViewById(R.id.brower_html_id);

        // Window insets are delivered through this listener only from API 20. It copies the right,
        // left and bottom system insets into static Config_Read fields, and stores zeros when no
        // insets are given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    if (windowInsets != null) {
                        Config_Read.mSystemWindowInsetRight = windowInsets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = windowInsets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = windowInsets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }

                    return windowInsets;
                }
            });
        }

         webView.setLongClickable(true);
        webViewClient = new ZoomAwareWebViewClient();
        chromeClient = new ProgressChromeClient();

        // JavaScript runs in the pages, but scripts cannot open windows by themselves.
        webSettings = webView.getSettings();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // With no cache mode and the cache cleared, every load reads the page from the book again
        // instead of a stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSavePassword(false);
        
       
        webView.clearCache(true);
        webView.setHapticFeedbackEnabled(false);
    }

    /**
     * Shows the chapter and bookmark panel. Chapter clicks load pages or expand and collapse
     * directories in place, and bookmark rows jump to their saved position.
     */
    private void showChapterList() {
        if (chapterPanel == null) {
            chapterPanel = new ChapterMenuController(this);
        }

        chapterPanel.setWindowStatusListener(new ListenerWindowStatus() {
            @Override
            public void onOpened(int animationDuration) {
            }

            @Override
            public void onClosed(int animationDuration) {
                // Closing resets every expanded directory so that the next list starts collapsed.
                // A null chapter list counts as empty.
                ArrayList<ChapterItem> chapters = bookController.getChapters(true);
                int count = (chapters == null) ? 0 : chapters.size();
                for (int i = 0; i < count; i++) {
                    ChmChapter chapter = (ChmChapter) chapters.get(i);
                    if (chapter.isExpanded()) {
                        chapter.setExpanded(false);
                    }
                }
                chapterPanel = null;
            }
        });
        chapterPanel.setChapListener(new ChapterItemActionListener() {
            @Override
            public void onItemClick(Object item, Object adapter, int position) {
                // Clicks from any adapter other than SimpleChapterAdapter are handled only for
                // bookmark rows, which load the bookmarked position with no scroll offset.
                ChmBook book = (ChmBook)bookController;
                if (!(adapter instanceof SimpleChapterAdapter)) {
                    if (adapter instanceof BookmarkListItem) {
                        BookMark mark = (BookMark) item;
                        loadPage(book.toLocalUrl(mark.mPositon), 0, 0, -1);
                    }

                    return;
                }

                IdeaListBaseAdapter listAdapter = (IdeaListBaseAdapter) adapter;
                ChmChapter clickedChapter = (ChmChapter) item;
                // A plain chapter loads its page at the top; a directory instead changes which
                // rows the list shows.
                if (!clickedChapter.isDirectory()) {
                    loadPage(book.toLocalUrl(clickedChapter.getPath()), 0, 0, -1);
                } else if (clickedChapter.isDirectory()) {
                    int subLevel = clickedChapter.mLevel + 1;
                    if (!clickedChapter.isExpanded()) {
                        // expand: insert the direct children right after the clicked item
                        int start = bookController.getChapters(true).indexOf(clickedChapter) + 1;
                        // For example, take a level-1 directory at row 3. Each level-2 entry after
                        // it in the full list is inserted at rows 4, 5 and so on. Level-3 entries
                        // are skipped, and the scan stops at the next entry of level 1 or less.
                        int subPos = 0;
                        for (int p = start; p < bookController.getChapters(true).size(); p++) {
                            ChmChapter sub = (ChmChapter) bookController.getChapters(true).get(p);
                            if (sub.mLevel == subLevel) {
                                subPos++;
                                // Inserted children start collapsed, so their own children are not
                                // assumed to be on screen.
                                sub.setExpanded(false);
                                listAdapter.getItems().add(position + subPos, sub);
                            } else if (sub.mLevel <= clickedChapter.mLevel) {
                                break;
                            }
                        }
                    } else {
                        // collapse: remove everything shown below the clicked item up to its next sibling
                        ArrayList<Object> rm = new ArrayList<Object>();
                        // Every visible row deeper than the clicked directory goes, including rows
                        // of expanded subdirectories, until a row on the same or a shallower level
                        // is reached.
                        for (int p = position + 1; p < listAdapter.getCount(); p++) {
                            ChapterItem c = (ChmChapter) listAdapter.getItem(p);
                            if (c.mLevel <= clickedChapter.mLevel) {
                                break;
                            }
                            rm.add(c);
                        }
                        // Rows are gathered first and removed together, so the loop above never
                        // indexes a list that is shrinking.
                        listAdapter.getItems().removeAll(rm);
                    }

                    // The flag flips after the rows change, so it records the state the list now
                    // shows.
                    clickedChapter.setExpanded(!clickedChapter.isExpanded());
                    listAdapter.notifyDataSetChanged();
                }
            }

			@Override
			public void onItemLongClick(Object item, Object adapter,
					int position) {
				// Long presses act only on bookmark rows, which open the bookmark menu.
				if (!(adapter instanceof ChapterListAdapter)) {
                    if (adapter instanceof BookmarkListItem) {
                        chapterPanel.showMarkMenu(Activity_BookBrowser_HTML.this, item);
                    }
                }
				
			}
        });

        // The list opens at the chapter of the page now in the WebView. Its width and height come
        // from nightAnimLayout, or are 0 when that layout is null.
        ChmChapter chapter = (ChmChapter) ((ChmBook) bookController).getCurrentChapter(webView);
        chapterPanel.showMarkWindow(mControl, bookController, chapter,
                (nightAnimLayout != null) ? nightAnimLayout.getWidth() : 0,
                (nightAnimLayout != null) ? nightAnimLayout.getHeight() : 0);
    }

    /**
     * Names the bookmark after the page title. It falls back to the current chapter's name, then
     * to an empty string, and returns whatever the book's addBookmark reports.
     */
    private boolean addCurrentBookmark() {
        ChmBook book = (ChmBook) bookController;
        String title = webView.getTitle();
        if ((title == null) || title.equals("")) {
            ChapterItem chapter = (ChmChapter) book.getCurrentChapter(webView);
            if (chapter == null) {
                title = "";
            } else {
                title = chapter.mName;
            }
        }

        return book.addBookmark(webView, title);
    }

    /**
     * Source code of the open book for readDuration, or -1 when no book or book item is known.
     */
    private int getBookSrc() {
        if (bookController != null) {
            BookItem bookItem = bookController.getBookItem();
            if (bookItem != null) {
                return bookItem.mBookSrc;
            }
        }
        return -1;
    }

    /**
     * Cancels a pending rest reminder, which is message 451.
     */
    private void removeRestMindMessage() {
        getHandler().removeMessages(451);
    }

    /**
     * The installed listener declines every key, so onKeyDown and onKeyUp always fall through to
     * their later steps.
     */
    private void initKeyListener() {
        keyListener = new EmptyKeyListener();
    }

    /**
     * Routes touches to TapAreaGestureListener through dispatchTouchEvent.
     */
    private void initGestureDetector() {
        gestureDetector = new ReaderGestureDetector(this, new TapAreaGestureListener());
    }

    /**
     * Book id for readDuration, or 0 when no book or book item is known.
     */
    private int getBookId() {
        if (bookController != null) {
            BookItem bookItem = bookController.getBookItem();
            if (bookItem != null) {
                return bookItem.mBookID;
            }
        }
        return 0;
    }

    /**
     * Opens the zoom panel under id 900000001. Its buttons step the WebView zoom, and its check
     * box turns two-finger zoom on or off.
     */
    private void showZoomWindow() {
        WindowHTMLZoom zoom = new WindowHTMLZoom(this);
        zoomWindow = zoom;
        zoom.isImmersive = isEnableImmersive();
        zoom.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int animationDuration) {
            }

            @Override
            public void onClosed(int animationDuration) {
                SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                zoomWindow = null;
            }
        });
        zoom.setZoomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button carries its step in its tag: 1 zooms in, -1 zooms out, and any other
                // tag does nothing.
                int tag = (Integer) v.getTag();
                switch (tag) {
                    case 1:
                        webView.zoomIn();
                        break;

                    case -1:
                        webView.zoomOut();
                        break;
                }
            }
        });
        zoom.setListenerCheck(new OnCheckListener() {
            
            @Override
            public void onCheck(View v, boolean isChecked) {
            	// The check stores the two-finger zoom option and applies it to the WebView at
            	// once, the same way onResume does on every resume.
            	configChanger.enableChmZoom(isChecked);

                webSettings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
                webSettings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);

                // The content description records the new state as on or off for accessibility
                // tools.
                Util.setContentDesc(v, "zoom_two_finger_disable/" + (isChecked?"on":"off"));
            }
        });
        
        mControl.show(900000001, zoom);
    }

    /**
     * Called from finish. It pushes the current scroll position to the book and closes the book
     * when one exists, then sets result 4 unless resultSent is true.
     */
    private void saveReadingState() {
        if (bookController != null) {
            bookController.onSelectionChanged(webView, webView.getCurrentX(),
                    webView.getCurrentY());
            bookController.onBookClosed();
        }
        if (!resultSent) {
            setResult(4);
            resultSent = false;
        }
    }

    /**
     * Restarts the rest reminder. Any pending 451 message is dropped, and a new one is posted
     * after mRestMindTime minutes; for example, 30 gives 1,800,000 ms. The long type keeps the
     * product from overflowing an int, and a value of 0 or less posts nothing.
     */
    private void startRestMindTimer() {
    	getHandler().removeMessages(451);
        long delay = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (delay > 0) {
            getHandler().sendEmptyMessageDelayed(451, delay * 60000);
        }
        // The current screen-off timeout is saved before restScreenOn changes how the screen stays
        // on. A missing setting is only logged.
        try {
        	savedScreenTimeout = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        	restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
        	LOG.e(e);
        }
    }

    /**
     * Returns early for a null bar or window. When the decor view spans at least the display
     * width, the bar is padded by the status bar height. A narrower decor view, as in a split
     * window, gets no padding and turns the tinted system bar off.
     */
    private void applyMenuBarPadding(WindowMenu_Bar bar) {
        if (bar == null){
            return;
        }
        if (getWindow() == null){
            return;
        }

        if (getWindow().getDecorView().getWidth() >= DeviceInfor.DisplayWidth()) {
            int statusbarh = getStatusBarHeight(this);
            bar.setBarPadding(statusbarh);
        } else {
            SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
            bar.setBarPadding(0);
        }
    }

    /**
     * Removes the bookmark on the current page through the book and returns its result; menu
     * action 16 calls it.
     */
    private boolean turnToNextPage() {
        ChmBook book = (ChmBook) bookController;
        return book.removeBookmark(webView);
    }

    /**
     * Leaves the navigation bar up while the menu (900000000) or a brightness or zoom panel
     * (900000001) is showing, and hides it otherwise.
     */
    public void hideNavigationBarIfIdle() {
        if (mControl.isShowing(900000001)
                || mControl.isShowing(900000000)) {
            return;
        }

        SystemBarUtil.closeNavigationBar(this);
    }

    /**
     * Uses the system level when auto brightness is on, and the stored reading level otherwise.
     * Values below 0.03 are raised to 0.03, so 0.01 becomes 0.03.
     */
    private void applyReadBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? systemBrightness : ConfigMgr.getInstance().getReadConfig().mBrightness;
        if (brightness < 0.03f) {
            lp.screenBrightness = 0.03f;
        } else {
            lp.screenBrightness = brightness;
        }
        window.setAttributes(lp);
    }

    /**
     * Applies the same 0.03 floor as applyReadBrightness, but also writes the raised value back
     * into systemBrightness.
     */
    private void applySystemBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        if (systemBrightness < 0.03f) {
            systemBrightness = 0.03f;
        }
        lp.screenBrightness = systemBrightness;
        window.setAttributes(lp);
    }

    /**
     * Stores the scroll target for ProgressChromeClient, then applies a zoom percent only when it
     * is positive; callers pass -1 to keep the current zoom. The book's charset becomes the
     * default encoding when it is known, and the URL is loaded last. bookController must already
     * be set.
     */
    private void loadPage(String url, float scrollX, float scrollY, int zoom) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;

        BookItem bookItem = bookController.getBookItem();
        if (zoom > 0) {
            webView.setZoom(zoom);
        }
        String charset = bookItem.mCharset;
        if (charset != null) {
            webSettings.setDefaultTextEncodingName(charset);
        }

        webView.loadUrl(url);
    }

    /**
     * Leads to one of three outcomes: a shown guide is dismissed, a closable menu is closed, or a
     * new menu bar is built and shown when mControl allows one.
     */
    private void toggleMenu() {
    	LOG.I("LOG", "-------onMenuOpened---------");
    	if (guideUi != null && guideUi.isShowing()) {
            guideUi.dismiss();
        } else if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
        } else {
            if (!mControl.canOpenMenu()) {
                return;
            }
            final WindowMenu_Bar menu = new WindowMenu_Bar(this);
            menuBar = menu;
            menu.isImmersive = isEnableImmersive();
            // When system bars are normally hidden, they are shown and forced out of fullscreen
            // while the menu is open, and the bar is padded to clear them. The menu's onClosed
            // reverses this.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                SystemBarUtil.setSystemBarEnabled(systemBarTint, true);

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                if (!APP.isInMultiWindowMode) {
                    menu.setBarPadding(IMenu.MENU_HEAD_HEI);
                } else {
                    applyMenuBarPadding(menu);
                }
            }
            menu.setMenus(IMenu.initReadHTMLMenu());
            menu.setListenerMenuBar(new ListenerMenuBar() {
                @Override
                public void onMenuBar(final int type, final int iChild, int id, int index) {
                    // iChild selects the action, and any value not listed here does nothing.
                    switch (iChild) {
                        case 1:
                            // Exit action: the menu closes first and the activity finishes 200 ms
                            // later.
                            BEvent.event("bkmu01");
                            mControl.dissmiss(type);
                            getHandler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									finish();								}
							}, 200);
							
                            break;

                        // Adds a bookmark only when the page has none. It then records feature
                        // task 7 and hides the navigation bar.
                        case 3:
                            if (!bookController.hasBookmark(webView)) {
                                if (!addCurrentBookmark()) {
                                    APP.showToast(getResources().getString(
                                            R.string.toast_read_add_mark_fail));
                                }
                            } else {
                                APP.showToast(getResources().getString(
                                        R.string.toast_read_add_mark_fail));
                            }
                            TaskMgr.getInstance().addFeatureTask(7);
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;

                        case 4:
                            // The more-menu is sized at 130 dp, converted to pixels for this
                            // screen.
                            int size = Util.dipToPixel(APP.getAppContext(), 130);
                            ReadMoreMenuHelper readMoreMenuHelper = new ReadMoreMenuHelper(bookController);
        					readMoreMenuHelper.showMenuSimple(Activity_BookBrowser_HTML.this, mControl, this, false, false,
        							false, false, index, size, bookController.hasBookmark(webView), false, false);
                            break;

                        case 19:
                            // The new night state is the inverse of the general config flag. The
                            // animation starts before configChanger applies the change.
                            boolean night = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                            nightAnimLayout.startNightAnim(night);
                            configChanger.enableNightMode(night, false);
                            break;

                        case 5:
                            // Toggles eye protection to the opposite of the stored flag, then
                            // redraws the menu's eye-protection icon.
                            boolean isProtect = !ConfigMgr.getInstance().getReadConfig().mProtectEyes;
                            Util.changeProtectEyesMIUILocal(isProtect);
                            menu.refreshEyeProtectImage();
                            break;

                        // The menu closes before the eye-protection settings screen opens with a
                        // slide-in animation.
                        case 7:
                        	mControl.dissmiss(type);
                            APP.startActivity(new Intent(Activity_BookBrowser_HTML.this, ActivitySettingProtectEyes.class));
                            Util.overridePendingTransition(Activity_BookBrowser_HTML.this,
    								R.anim.push_left_in, R.anim.push_left_out);
                            break;

                        case 11:
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;

                        // The plugin page opens only if the login check runs the runnable.
                        case 44:
                            Util.checkLoginOrExecute(Activity_BookBrowser_HTML.this,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            PageRouter.openUrlWebOption(Activity_BookBrowser_HTML.this,
                                                    "plugin://pluginwebdiff_social/DriftBottleListFragment",
                                                    null, -1, true);
                                        }
                                    });
                            break;

                        case 16:
                            turnToNextPage();
                            TaskMgr.getInstance().addFeatureTask(7);
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                            break;
                    }
                }
            });
            menu.setIWindowMenu(new IWindowMenu() {
                @Override
                public void onClickItem(MenuItem item, View contentView) {
                    // Handles the grid items of the menu; null items are ignored.
                    if (item == null) {
                        return;
                    }
                    switch (item.mId) {
                        case 7:
                            // The reader settings open after 300 ms with the setting type chm.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                  Intent mIntent=new Intent(Activity_BookBrowser_HTML.this,
                						ActivityReaderSetting.class);
                  				mIntent.putExtra("setting_type", "chm");
                  				startActivity(mIntent);
                                  Util.overridePendingTransition(Activity_BookBrowser_HTML.this,
      									R.anim.push_left_in, R.anim.push_left_out);
                                }
                            }, 300);

                            break;

                        case 5:
                            SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);

                            // The chapter list opens 200 ms after the navigation bar is closed.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showChapterList();
                                }
                            }, 200);
                            break;

                        case 3:
                            showBrightnessWindow();
                            break;

                        case 10:
                            // Jumps to the book's default page at the top with the current zoom.
                            ChmBook book = (ChmBook) bookController;
                            loadPage(book.toLocalUrl(book.getDefaultPage()), 0, 0, -1);
                            break;

                        case 13:
                            showZoomWindow();
                            break;

                        case 12:
                            loadNextChapter();
                            break;

                        case 9:
                            toggleOrientation();
                            break;
                        case 11:
                        	// Keeps the current zoom for the previous page, so a scale of 1.5
                        	// becomes an initial scale of 150 before goBack.
                        	int  newZoom = (int) (webView.getScale() * 100);
                        	webView.setInitialScale(newZoom);
                        	webView.goBack();
                            break;
                    }
                }
                
                @Override
                public void onLongClickItem(MenuItem item, View contentView) {
                    
                }
            });

            // On close, the system-bar changes made on open are undone. The navigation bar is
            // hidden unless a brightness or zoom panel is still up, and menuBar is cleared.
            menu.setListenerWindowStatus(new ListenerWindowStatus() {

                @Override
                public void onOpened(int animationDuration) {
                }

                @Override
                public void onClosed(int animationDuration) {
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        SystemBarUtil.setSystemBarEnabled(systemBarTint, false);

                        clearForceNotFullscreen();
                    }
                    if (!mControl.isShowing(900000001)) {
                        SystemBarUtil.closeNavigationBar(Activity_BookBrowser_HTML.this);
                    }
                    menuBar = null;
                }
            });

            SystemBarUtil.openNavigationBar(Activity_BookBrowser_HTML.this);

            // The menu shows after 100 ms in immersive mode and at once otherwise. The runnable
            // checks mControl again because another toggle may have opened or closed a menu during
            // the delay.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(900000000);
                        return;
                    }
                    if (!mControl.canOpenMenu()) {
                        return;
                    }
                    mControl.show(900000000, menu);
                    menu.GonePackOrder();
                    bookController.getBookItem();
                    menu.goneTTS();
                }
            }, (menu.isImmersive) ?100:0);


        }

    }

    /**
     * Does nothing unless some window is shown. It lays out the open windows again for the new
     * window mode and, when system bars are normally hidden, pads an open menu bar the same way
     * toggleMenu does.
     */
    private void relayoutForMultiWindow() {
        if (mControl == null || !mControl.hasShowWindow()) {
            return ;
        }

        mControl.resetByMultiWindow(isEnableImmersive());

        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            if (menuBar != null) {
                if (!APP.isInMultiWindowMode) {
                    SystemBarUtil.setSystemBarEnabled(systemBarTint, true);
                    showSystemStatusBar();
                    menuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                } else {
                    applyMenuBarPadding(menuBar);
                }
            }
        }
    }

    /**
     * Blocked with a toast in multi-window mode. Otherwise the current requested orientation goes
     * to the config, and the landscape request passes through setRequestedOrientation, which
     * replaces it with the configured direction.
     */
    private void toggleOrientation() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
            return;
        }

        int ori = getRequestedOrientation();
        configChanger.screenDirectionTo(ori);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Loads the chapter after the current one in the full chapter list at the top of the page, and
     * does nothing when there is no list or no next chapter.
     */
    private void loadNextChapter() {
    	ChmBook book = (ChmBook) bookController;
        ChmChapter current = (ChmChapter) book.getCurrentChapter(webView);
        ArrayList<ChapterItem> chapters = bookController.getChapters(true);
        if (chapters == null) {
            return;
        }

        int count = chapters.size();
        // indexOf gives -1 for a chapter that is not in the list, so idx 0 loads the first
        // chapter. At the last chapter, for example index 9 of 10, idx becomes 10 and nothing
        // loads.
        int idx = chapters.indexOf(current) + 1;
        if (idx >= count) {
            idx = -1;
        }
        if (idx < 0) {
            return;
        }

        ChmChapter item = (ChmChapter) chapters.get(idx);
        loadPage(book.toLocalUrl(item.getPath()), 0, 0, -1);
    }

    /**
     * Skipped while a menu is shown, because the menu controls the fullscreen flags until it
     * closes. Otherwise it switches the window to fullscreen or to non-fullscreen to match
     * mEnableShowSysBar.
     */
    private void applyFullscreenMode() {
        if (mControl.hasShowMenu())
            return;

        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            systemBarTint = SystemBarUtil.getSystemBar(this, false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            SystemBarUtil.setSystemBarNoFull(this);
        }
    }

    /**
     * Redraws the eye-protection icon only when the current menu window is a WindowMenu_Bar.
     */
    private void refreshEyeProtectImage() {
        AbsWindow currentWindow = mControl.getMenuWindows();
        if (currentWindow == null) {
            return ;
        }
        if (!(currentWindow instanceof WindowMenu_Bar)) {
            return;
        }
        ((WindowMenu_Bar)currentWindow).refreshEyeProtectImage();
    }

    /**
     * Every key press keeps the screen on. With the menu open in immersive mode, back closes the
     * menu and finishes the activity 100 ms later, consuming the key. Other keys go to the open
     * windows first and to the default handling after that.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            restScreenOn();
        }

        if (mControl.isShowing(900000000) && isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mControl.dissmiss(900000000);
            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
            							finish();								}
            						}, 100);
        	return true;
        }
        
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }
    
    /**
     * Every touch-down keeps the screen on, and a shown guide is dismissed and swallows the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            restScreenOn();
        }
        
        if (guideUi!=null&&guideUi.isShowing()) {
        	guideUi.dismiss();
            return true;
        }
        // TapAreaGestureListener.onDown returns false on every path, so a tap that toggles the
        // menu still reaches the WebView.
        if (gestureDetector != null) {
            boolean gesture = gestureDetector.onTouchEvent(event);
            if (gesture) {
                return gesture;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The reading state is saved before the activity goes away, whichever path called finish.
     */
    @Override
    public void finish() {
        saveReadingState();
        super.finish();
    }

    @Override
    public void onComplete() {
        hideNavigationBarIfIdle();
    }

    /**
     * Collects the bottom views of the open menu, zoom and brightness panels, and returns null
     * rather than an empty list when none are open.
     */
    @Override
    public ArrayList<View> getBottomView() {
    	ArrayList<View> subList = new ArrayList<View>(2);
        WindowBase bar = menuBar;
        if (bar != null && bar.getBottomView() != null) {
            subList.add(menuBar.getBottomView());
        }
        if (zoomWindow != null && zoomWindow.getBottomView() != null) {
            subList.add(zoomWindow.getBottomView());
        }
        if (brightWindow != null && brightWindow.getBottomView() != null) {
            subList.add(brightWindow.getBottomView());
        }
        if (subList.size() == 0){
            return null;
        }
        return subList;
    }

    /**
     * Looks up the platform status_bar_height dimension and returns 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Handles the opening messages, the rest reminder and the navigation-bar refresh. Any message
     * it does not claim goes to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // 400 shows the opening dialog; cancelling the dialog finishes the activity through
            // FinishOnCancelCallback.
            case 400:
                showProgressDialog(getResources().getString(R.string.opening_tip),
                        new FinishOnCancelCallback(), null);
                hideNavigationBarIfIdle();
                
                handled = true;
                break;

            // 401 ends the opening phase. A LayoutSpec in msg.obj gives the URL, the scroll
            // offsets and, from the book item, the zoom. Gestures and keys are enabled only from
            // here on.
            case 401:
                hideProgressDialog();
                LayoutSpec laySpec = (LayoutSpec) msg.obj;
                if (laySpec != null) {
                    loadPage(laySpec.unit, laySpec.scale, laySpec.spacing, bookController.getBookItem().mReadZoom);
                }
                initGestureDetector();
                initKeyListener();

                handled = true;
                break;

            // 402 and 403 are open failures: each shows its own toast and closes the reader.
            case 402:
                hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail);
                finish();

                handled = true;
                break;

            case 403:
                hideProgressDialog();
                APP.showToast(R.string.tip_openbook_fail_nosupport);
                finish();

                handled = true;
                break;

            // 451 opens the rest reminder with the book name and id when known, then posts itself
            // again after the same interval so the reminder repeats.
            case 451:
                Intent intent = new Intent();
                intent.setClass(this, Activity_RestMinder.class);
                if (bookController != null && bookController.getBookItem() != null) {
                    intent.putExtra("bname", bookController.getBookItem().mName);
                    intent.putExtra("bid", bookController.getBookItem().mBookID);
                }
                startActivity(intent);

                removeRestMindMessage();
                long rest = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (rest > 0) {
                	getHandler().sendEmptyMessageDelayed(451, rest * 60000);
                }
                handled = true;
                break;

            case 920008:
                hideNavigationBarIfIdle();
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.handleMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (APP.isInMultiWindowMode && chapterPanel != null) {
            chapterPanel.onConfigChanged(newConfig);
        }
        if (mControl != null && rootLayout != null) {
            rootLayout.setPadding(0, CartoonConfig.getStatusBarPadding(), 0, 0);
        }
    }

    /**
     * Builds the book reader before any other setup. A missing or empty path, or a file that is
     * not a CHM book, ends in finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        String path= "";
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_html);

        // bookController is null on a fresh instance. It is built from the FilePath extra and kept
        // only when the reader is an AbstractChmBook.
        if (bookController == null) {
            path = getIntent().getStringExtra("FilePath");
            if (path == null || "".equals(path)) {
                finish();
            }
            BaseBookReader textReader = BaseBookReader.createForFile(path);
            if (textReader instanceof AbstractChmBook){
                bookController = (AbstractChmBook) textReader;
            }
        }

        // Goes through the overridden setRequestedOrientation, so the configured direction wins
        // over landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        restScreenOn();
        if (bookController == null) {
            APP.showToast(R.string.tip_openbook_fail);
            finish();
            return ;
        }

        configChanger = new ConfigChanger();
        initWebView();
        resultSent = false;

        // Resets the static chapter-list state to tab index 1 with bookmark and note positions at
        // the start.
        WindowUIChapList.gTabIndex = 1;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        
        // Reading time is tracked as a chm read; start and pause are called from onResume and
        // onPause.
        readDuration = ReadDuration.create().setReadType("read").setBookType("chm");
        readDuration.setBookHash(String.valueOf(getBookId()), path);
        readDuration.setBookHash("0", path);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);

        relayoutForMultiWindow();
    }

    /**
     * Keeps the eye-protection control of an open menu in place after layout changes.
     */
    @Override
    public void onGlobalLayoutChanged(View fullDecorView) {
        super.onGlobalLayoutChanged(fullDecorView);

        if (menuBar != null) {
            menuBar.fixProtectEyePosition();
        }
    }

    /**
     * While the guide is shown, back dismisses it and the volume keys are swallowed so they
     * neither page nor change volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (guideUi!=null&&guideUi.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	guideUi.dismiss();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        if (this.keyListener != null) {
            boolean key = this.keyListener.onKey(null, keyCode, event);
            if (key) {
                return key;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.keyListener != null) {
            boolean key = this.keyListener.onKey(null, keyCode, event);
            if (key) {
                return key;
            }
        }

        // The menu key toggles the menu on release, after the key listener has declined it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Saves the scroll position to the book and stops the rest reminder before pausing the reading
     * timer. bookController must be set here.
     */
    @Override
    public void onPause() {
        bookController.onSelectionChanged(webView, webView.getCurrentX(),
                webView.getCurrentY());
        removeRestMindMessage();
        super.onPause();
        
        readDuration.pause();
    }

    /**
     * Reapplies every setting that may have changed while away: padding, font minimum, brightness,
     * zoom option, fullscreen mode and the eye-protection icon. It also starts parsing if needed
     * and resumes the reading timer.
     */
    @Override
    public void onResume() {
        super.onResume();

        rootLayout.setPadding(0, CartoonConfig.getStatusBarPadding(), 0, 0);
        webSettings.setMinimumLogicalFontSize(16);
        // The system level is read on every resume, so a change made outside the app is picked up.
        this.systemBrightness = readSystemBrightness() / 255f;

        // Parsing starts only when the book is not open yet, and it is given this activity's
        // handler.
        if (!this.bookController.isOpen()){
            bookController.startParsing(getHandler());
        }

        webSettings.setBuiltInZoomControls(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
        webSettings.setSupportZoom(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);

        // The reminder restarts at its full interval, since onPause cancelled any pending one.
        startRestMindTimer();
        applyReadBrightness();
        applyFullscreenMode();
        refreshEyeProtectImage();

        hideNavigationBarIfIdle();
        
        // Book id and source are set again here because the book item may only be known after
        // parsing.
        readDuration.setBookId(String.valueOf(getBookId())).setBookSrc(getBookSrc());
        readDuration.start();
    }

	@Override
	public void onStop() {
		super.onStop();
		readDuration.event(false);
	}

    /**
     * Losing focus saves the scroll position, for example when a dialog or another app covers the
     * screen. Regaining focus lays out open windows again for the current window mode.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (bookController != null && webView != null && !hasFocus) {
            bookController.onSelectionChanged(webView, webView.getCurrentX(),
                    webView.getCurrentY());
        }

        if (!hasFocus) {
            return ;
        }

        relayoutForMultiWindow();
    }

    /**
     * The configured screen direction overrides every request: 0 forces portrait, 1 forces
     * landscape, and any other value keeps the requested orientation.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        switch (ConfigMgr.getInstance().getReadConfig().mScreenDirection) {
            case 0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case 1:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

        }

        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * The base activity's edge gesture and translucent bar are turned off, and the screen reports
     * itself as a reading page.
     */
    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    /**
     * Declines every key so that keyDown and keyUp handling continues.
     */
    public class EmptyKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }
    }

    /**
     * Cancelling the opening dialog closes the reader.
     */
    public class FinishOnCancelCallback implements APP.OnCancelListener {
        @Override
        public void onCancel(Object dialog) {
            finish();
        }
    }

    /**
     * Waits for a page to finish loading and then scrolls it to the target stored by loadPage.
     */
    public class ProgressChromeClient extends WebChromeClient {
        public boolean pendingRestore = false;

        // scrolls to the position saved by loadPage once the content has a height
        private void restoreScrollPosition() {
            float x = scrollX;
            float y = scrollY;
            
            int contentHeight = webView.getContentHeight();
            if (contentHeight <= 0) {
                return ;
            }

            webView.scrollToPosition(x, y);
            // The target is cleared only if the content height did not change during the scroll.
            // If the content grew meanwhile, the target stays for a later call.
            if (contentHeight == webView.getContentHeight()) {
                scrollX = 0.0F;
                scrollY = 0.0F;
            }
        }

        @Override
        public void onProgressChanged(WebView view, int pr) {
            // Only completion triggers the restore, and earlier progress steps are ignored.
            if (pr >= 100) {
                pendingRestore = false;

                restoreScrollPosition();
            }
        }
    }

    /**
     * Holds a page URL with an x and y position.
     */
    public class PageLocation {
        public float y;
        public String url;
        public float x;
    }

    /**
     * Passes every touch straight to GestureDetector.
     */
    public class ReaderGestureDetector extends GestureDetector {
        public ReaderGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
            super(context, listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Toggles the menu on a touch-down in the area GestureArea reports as Nine_Five, unless the
     * touch lands on the shown menu bar or on a hit target in the page.
     */
    public class TapAreaGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if ((menuBar != null) && menuBar.isShown()
                    && menuBar.contains(e.getX(), e.getY())) {
                return false;
            }

            GestureArea.Area area = GestureArea.getArea(GestureArea.AreaType.Nine, webView.getWidth(),
                    webView.getHeight(), (int) e.getX(), (int) e.getY());
            switch (area) {
                case Nine_Five:
                    WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                    // When there is no hit result, the tap toggles the menu.
                    if (hitTestResult == null) {
                        toggleMenu();
                        return false;
                    }

                    // taps on links, images and other hit targets do not open the menu
                    int type = hitTestResult.getType();
                    if ((type != 1) && (type != 6) && (type != 7) && (type != 8)) {
                        toggleMenu();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Records zoom changes into the book view and keeps every link inside this WebView.
     */
    public class ZoomAwareWebViewClient extends WebViewClient {
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);

            // The new scale is kept as a whole percent, so 1.25 becomes 125, the same unit that
            // loadPage passes to setZoom.
            webView.setZoom((int) (newScale * 100));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A load still in progress is stopped before the link loads in the same view.
            // Returning true keeps the URL from being handed to another app.
            if (view.getProgress() < 100) {
                view.stopLoading();
            }
            view.loadUrl(url);
            return true;
        }
    }
}
