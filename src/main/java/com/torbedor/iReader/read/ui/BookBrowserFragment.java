package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFontList;
import com.torbedor.iReader.voice.entity.Relation;
import zalverel.browser.BrowserState;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import zalverel.layout.Marker;
import zalverel.notes.NoteController;
import zalverel.pagead.PageAdCache;
import zalverel.pagead.PageAdConfig;
import zalverel.pagead.PageAdController;
import app.magazine.PageAdListener;
import zalverel.pagead.PageAdLoader;
import zalverel.pagead.PageAdRenderer;
import zalverel.pagead.PageAdTracker;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.readtask.ReadTaskManager;
import zalverel.readtask.ReadTaskReporter;
import zalverel.readtime.ReadTimeTracker;
import zalverel.serialbook.SerialBookRecommender;
import zalverel.tts.TtsPlaybackController;
import zalverel.wonderfulnotes.ChapterMenuController;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import android.text.TextUtils;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import analytics.AnalyticsTracker;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import app.chm.reader.BaseBookReader;
import app.magazine.ActionHandler;
import app.magazine.MagazinePanel;
import app.popup.AnimationStateListener;
import app.popup.HtmlCallback;
import app.popup.StringCallback;
import app.popup.WebViewCallback;
import app.popup.WindowManager2;
import zalverel.listener.StyleItemListener;
import app.reader.SortableItem;
import app.util2.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.controler.PageView;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIAdItemCallback;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.WindowSite;
import zalverel.cache.CacheThread;
import app.idea.db.PercentIdeaDao;
import app.magazine.BookAudioController;
import android.view.KeyEvent;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.task.TaskMgr;
import app.knowledge.KnowledgeEntityHelper;
import app.localstore.TmpBookPrefs;
import zalverel.idea2.IdeaItem;
import java.io.File;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ViewParent;
import android.widget.HeaderViewListAdapter;
import android.widget.RelativeLayout;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.window.WindowIdea;
import com.torbedor.iReader.ui.window.WindowReadType;
import app.velvalor.BookPackDownloader;
import zalverel.cloud.CloudManager;
import zalverel.serializedepub.DrmTokenTask;
import app.freemode.TryUsePrivilegeManager;
import app.util2.ListHeightCalc;
import zalverel.progress.ReadProgressManager;
import app.chm.reader.ChapterFooterProvider;
import zalverel.epub.SerializedEpubHelper;
import app.reader.model.BookRecord;
import zalverel.chapter.vote.ChapVoteManager;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.widget.ImageView;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import zalverel.drm.DrmCallback;
import app.magazine.ImagePopupViewer;
import app.chm.reader.ReadingAnnotator;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.plugin.modules.driftbottle.Utils;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.ui.window.WindowGravity;
import app.magazine.VideoPlayer;
import app.magazine.BookMarkController;
import app.tts.SleepTimerHelper;
import java.util.Map;
import android.content.IntentFilter;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import app.lannoria.LannoRiaLoader;
import zalverel.cloudnav.OnlineNavigator;
import dict.plugin.DictPlugin;
import zalverel.util.ScreenUtils;
import android.provider.Settings;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import app.velvalor.ChapterDownloadManager;
import zalverel.cloud.CloudBookUtils;
import dict.plugin.DictPluginInstaller;
import zalverel.footer.FooterMenu;
import zalverel.gift.GiftStatistics;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.core.ResourceStrings;
import app.plugin.PageRouter;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import app.check.OpenBookFailUploader;
import app.magazine.MenuCallback;
import android.os.Build;
import android.view.ViewConfiguration;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.statistic.ReadTimeBean;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import app.ad.pendant.AdManager;
import zalverel.fee.FeeOrderInfo;
import dratera.ProxyCommands;
import zalverel.readtime.ReadTimeDataSource;
import zalverel.resource.ResStrings;
import zalverel.task.Task;
import zalverel.task.TaskCallback;
import java.util.List;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import zalverel.serializedepub.DownloadManager;
import zalverel.listener.SeekChangeListener;
import app.reader.PageLayoutSettings;
import app.reader.ReadStyle;
import android.os.Handler;
import android.support.v4.util.SimpleArrayMap;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.account.Account;
import android.content.SharedPreferences;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import app.util2.BitmapUtils;
import analytics.EventTracker;
import com.torbedor.iReader.knowledge.ui.ActivityKnowledge;
import com.torbedor.iReader.module.idriver.Callback;
import zalverel.browser.BrowserHelper;
import zalverel.readtool.ReadToolHelper;
import android.graphics.Bitmap;
import android.graphics.Path;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import zalverel.read.ReadHelper;
import zalverel.url.UrlConfig;
import web.WebLauncher;
import java.lang.reflect.Field;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.ActivityInfo;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.net.HttpChannel;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.chm.reader.ChapterCatalog;
import zalverel.readpage.PageAdDialog;
import zalverel.readpage.PageAdHelper;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.WindowReadBright;
import zalverel.task.TaskExecutor;
import android.net.Uri;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.module.proxy.Proxy;
import com.torbedor.iReader.online.ui.ActivityFee;
import analytics.AdEventReporter;
import analytics.EventReporter;
import app.localstore.ServerPrefs;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Core.RenderConfig;
import app.payment2.AutoOrderManager;
import zalverel.wonderfulnotes.BookStateTracker;
import zalverel.wonderfulnotes.BookmarkListItem;
import zalverel.wonderfulnotes.ChapterItemActionListener;
import java.util.UUID;
import android.view.Gravity;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import zalverel.status.ReaderStatus;
import android.content.DialogInterface;
import android.widget.AdapterView;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.module.idriver.ad.LifecycleAdItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.report.report.ReportField;
import app.check.BookFileChecker;
import zalverel.report.ReportSender;
import android.graphics.PixelFormat;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import app.bookshelf.links.BookshelfSyncManager;
import app.chm.reader.Ebk3VelvaLor;
import zalverel.serializedepub.ChapPackDownloadTask;
import java.net.URLEncoder;
import android.graphics.PointF;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.ui.window.WindowBackConfirm;
import zalverel.quit.QuitReadStat;
import android.view.SurfaceHolder;
import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.tools.BASE64;
import app.tts.TtsTimeoutHandler;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import android.graphics.drawable.ColorDrawable;
import android.widget.AbsListView;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import zalverel.c7JatnSX4O.ColorUtils2;
import zalverel.reader.ReaderPanel;
import zalverel.reader.ReaderPanelController;
import app.util2.CartoonConfig;
import java.math.BigDecimal;
import android.content.res.Configuration;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import zalverel.chapter.ChapterHelper;
import zalverel.download.BatchDownloadTask;
import zalverel.menu.MenuHelper;
import zalverel.reader.ReaderHelper;
import com.torbedor.iReader.ui.window.WindowReadFlipMode;
import app.dialog.DialogHelper;
import zalverel.extension.ReadExtension;
import app.idea.db.ServerIdeaDao;
import zalverel.insertad.PageAdManager;
import zalverel.listen.ListenState;
import app.tws.callback.TtsPlayerListener;
import zalverel.book.PendantListLoader;
import app.reader.DayThemeSettings;
import app.reader.ThemeSettings;
import zalverel.bean.PendantListHolder;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import app.cloud.model.BookNoteCollector;
import zalverel.idea.BaseIdeaLoader;
import zalverel.idea.IdeaCache;
import zalverel.page.PageController;
import zalverel.panel.ReadPanelController;
import zalverel.record.ReadEventRecorder;
import app.velvalor.DownloadRestoreManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import zalverel.gift.GiftResponse;
import dict.plugin.PluginInstaller;
import org.json.JSONArray;
import android.widget.CheckBox;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.window.WindowTTSVoice;
import app.popup.DismissCallback;
import zalverel.tts.TtsListener;
import java.io.FilenameFilter;
import app.tws.callback.TtsCallback;
import zalverel.cartoon.CartoonBookController;
import zalverel.book.PlayInfoBean;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import app.player.entry.BookOpener;
import android.support.v4.app.FragmentActivity;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import app.velvalor.PackageDownloadManager;
import zalverel.history.HistoryManager;
import android.graphics.Point;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.serializedEpub.bean.ChargingInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.FeePreInfo;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.ui.window.WindowControl;
import zalverel.cache.AdCache;
import zalverel.notify.FeeNotifier;
import zalverel.ttscheck.TtsStartChecker;
import zalverel.util.StringUtil;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import app.magazine.ReadMoreMenuHelper;
import zalverel.push.PushDispatcher;
import com.torbedor.iReader.tools.DATE;
import zalverel.config.FeatureSwitch;
import zalverel.knowledge.KnowledgeManager;
import zalverel.overlay.ReadOverlay;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.window.WindowReadMenu;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import android.graphics.PorterDuff;
import android.webkit.WebView;
import app.chm.reader.EpubBook;
import zalverel.cache.CacheManager;
import zalverel.component.ReaderComponent;
import zalverel.insertview.InsertViewProvider;
import app.listen.AudioPlayManager;
import zalverel.pendant.AdTimerManager;
import zalverel.reader.ReaderStateHolder;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import zalverel.color.BackgroundUtil;
import zalverel.ad.PushAdController;
import zalverel.db.IDBManager;
import zalverel.fee.BookPayManager;
import android.widget.BaseAdapter;
import zalverel.listitem.ListItemData;
import com.torbedor.iReader.ui.view.DrawableCover;
import app.avatar.AvatarFrameManager;
import app.avatar.ExpiringValue;
import android.content.res.Resources;
import zalverel.vip.VipViewUtil;

/**
 * Reading-screen fragment that implements the engine's event, token-loader and chapter-graph
 * callbacks, the page-ad listener and the EPUB font-switch observer, so both the native layout
 * core and the ad pipeline call back into it.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    /**
     * Holds the fragment only weakly, so a pending idea-ids request does not keep a closed reader
     * alive. Once the fragment is collected, the result is dropped.
     */
    public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeCallbackHolder(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(boolean success, ArrayList<Integer> bookIds) {
            // A result is applied only while the fragment and its layout core still exist;
            // otherwise it is ignored.
            WeakReference<BookBrowserFragment> ref = fragmentRef;
            // Re-apply the layout config when the current book is among the returned ids
            if (ref != null && ref.get() != null && fragmentRef.get().layoutCore != null
                    && bookIds.contains(BookBrowserFragment.getBookIdOf(fragmentRef.get()))) {
                fragmentRef.get().layoutCore.applyConfigChange();
            }
        }
    }

    public class DelayedRefreshTask implements Runnable {
        @Override
        public void run() {
            // Only raises delayedTaskFlag; the refresh itself is left to code that reads the flag.
            // As an inner class it references the fragment for as long as it stays queued.
            BookBrowserFragment.setDelayedTaskFlag(BookBrowserFragment.this, true);
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment.
     */
    public static boolean sIsDebugMode;
    /**
     * 60 * 1000 = 60,000 ms.
     */
    public static final long ONE_MINUTE_MILLIS = 60 * 1000;
    /**
     * Static, so the value is shared by all instances and outlives any single fragment for the
     * life of the process. It starts at -1.
     */
    public static long lastBookId = -1L;
    /**
     * 90 * 1000 = 90,000 ms.
     */
    public static final long NINETY_SECONDS_MILLIS = 90 * 1000;
    /**
     * Static, so it is shared by every instance of this fragment.
     */
    public static boolean isFirstLaunch;
    public static final String DICT_FILE = "dict.utf8.xdb";
    public static final String DICT_DIR_NAME = "dict";
    public String bookPath;
    public boolean isBookLoading;
    public JNIDividePageCallback dividePageCallback;
    public BookHighLight bookHighLight;
    public AdFrameLayout adFrameLayout;
    public ViewGroup contentContainer;
    public boolean isWaiting;
    public boolean isChapterEnd;
    public Searcher searcher;
    public boolean isDownloading;
    public float brightness;
    public WindowBase currentWindow;
    public CountDownTimer countDownTimer;
    public VideoDrawingCacheEntity drawingCache;
    public IdeaDialog ideaDialog;
    public boolean hasChapterMark;
    public AbsWindow activeWindow;
    public boolean isAutoScrolling;
    public GalleryManager galleryManager;
    public HighLighter highLighter;
    public BroadcastReceiver receiver;
    public boolean isTtsRunning;
    public ReadMenu_Bar readMenuBar;
    public String bookTitle;
    public boolean isChapterFeeShown;
    public String bookId;
    public String sourcePage;
    public boolean hasTtsRelation;
    public String selectedText;
    public int chapterCount;
    public boolean copyAllowed;
    public boolean needsLayout;
    public boolean isAutoFlip;
    public boolean scrollEnabled;
    public LayoutCore layoutCore;
    public boolean isInitialized;
    public WindowBase secondaryWindow;
    public boolean isOpeningBook;
    public ChapterMenuController chapterController;
    public GuideUI guideUI;
    public ConfigChangeCallbackHolder ideaIdsCallback;
    public InsertPageAdContainerFrameLayout insertPageAdContainer;
    public RectF adImageRect;
    public boolean mIsLayoutDone;
    public Rect pageRect;
    public boolean isTapConsumed;
    public PageAdRenderer pageAdRenderer;
    public boolean needsReload;
    public boolean dictEnabled;
    public PageAdCache pageAdCache;
    public String mPendingUrl;
    public AbsWindow popupWindow;
    public CommonWindow commonWindow;
    public boolean hasHighLightState;
    public boolean hasPendingBook;
    public int pageLayoutIndex;
    public AdProxy adProxy;
    public TtsPlaybackController ttsController;
    public float mScrollOffset;
    public WindowWebView mWebWindow;
    public String adId;
    public boolean isBarShowing;
    public boolean isIdeaListLoading;
    public AbsWindow dialogWindow;
    public BookView bookView;
    public IReadWidget readWidget;
    public boolean fullscreenMode;
    public boolean autoSwitch;
    public ReadTaskManager readTaskManager;
    public IdeaManager ideaManager;
    public boolean delayedTaskFlag;
    public DelayedRefreshTask delayedRefreshTask;
    public PageAdConfig pageAdConfig;
    public GestureDetector gestureDetector;
    public SystemBarTintManager systemBarTintManager;
    public IAdPosManager adPosManager;
    public Activity_BookBrowser_TXT bookBrowserActivity;
    public boolean isTtsShown;
    public PageAdTracker pageAdTracker;
    public boolean exitSaved;
    public SerialBookRecommender serialBookRecommender;
    public WindowReadFontList fontListWindow;
    public boolean exitPending;
    public WindowCustomBackgroundTheme backgroundThemeWindow;
    public int adPosition;
    public boolean isAdVisible;
    public int fontType;
    public boolean destroyed;
    public IAdPosManager adPosManager2;
    public AbsWindow floatWindow;
    public Dialog dialog;
    public boolean isLannoRiaInserted;
    public PageAdLoader pageAdLoader;
    public boolean chapterCheckEnabled;
    public TWSManager twsManager;
    public ReadDuration readDuration;
    public boolean hasRequestedPortrait;
    public KnowledgeFloatView knowledgeFloatView;
    public BookBrowserAudioLayout audioLayout;
    public VIPBookToastView mVipToastView;
    public boolean audioShown;
    public boolean isVerticalLayout;
    public ConfigChanger configChanger;
    public FrameLayout rootLayout;
    public boolean isBookOpening;
    public Relation relation;
    public int chapterIndex;
    public String mUrl;
    public String pageLocation;
    public boolean chapterGraphLoaded;
    public String bookDetailData;
    public boolean scrollingDisabled;
    public int pageWidth;
    public int pendingChapterIndex;
    public ReadTimeTracker readTimeTracker;
    public boolean isCustomDistanceShowing;
    public long lastVideoFrameTime;
    public View.OnKeyListener keyListener;
    public ChapterRecController chapterRecController;
    public NoteController noteController;
    public ChapterMenuController chapterMenuController;
    public int bottomInfoBarOffset;
    public IAdView adView;
    public boolean isAutoFlipping;
    public boolean hasChapterEnd;
    public boolean isScrollMode;
    public LayoutInflater layoutInflater;
    public ReadDuration listenDuration;
    public int lastPageId;
    public FrameLayout adContainer;
    public IAdView bottomAdView;
    public PageAdController pageAdController;
    public ReadTaskReporter readTaskReporter;
    public boolean hasOpened;
    public LinearLayout mRootLayout;
    public boolean isPaused;
    public float fontScale;
    public Paint mPaint;
    public boolean adNotifyEnabled;
    public Marker marker;
    public JNINavigationCallback navigationCallback;
    public boolean isPageTurning;
    public ChapterRecController chapterDrawController;
    public boolean isBookReady;
    public boolean isBottomAdShown;
    public IAdPosManager adPosManager3;
    public IAdPosManager adPosManager4;
    public long lastReadTime;
    public int displayMode = 0;
    public int pendingPageIndex = -10;
    public int pendingChapterOffset = -10;
    public String adReadStartKey = "ad_read_start";
    public String adInsertPageKey = "ad_insert_page_new";
    public int lastChapterIndex = -1;
    public int lastPageIndex = -1;
    /**
     * A single Time object is created per fragment and reused.
     */
    public Time currentTime = new Time();
    public boolean isTouchHandled = false;
    public MotionEvent mDownEvent = null;
    public MotionEvent mMoveEvent = null;
    public MotionEvent mUpEvent = null;
    public boolean flipEnabled = true;
    public boolean isLongPressed = false;
    public BrowserState browserState = new BrowserState();
    public boolean isFirstShow = true;
    public boolean mIsBookOpened = false;
    public String bookType = "";
    public ArrayMap<String, String> extraParams = new ArrayMap<>();
    public boolean mIsFullScreen = false;
    public int ideaRequestPage = 1;
    public int lastLayoutIndex = -1;
    public int lastSubPageIndex = -1;
    public boolean hasMagazineAccess = false;
    public boolean isFirstOpen = false;
    public int lastValidIndex = -1;
    public int[] baseMargins = {0, 0, 0, 0};
    /**
     * Converted once when the fragment is constructed; a later change in display density does not
     * update it.
     */
    public int mDefaultMargin = Util.dipToPixel2(6);
    public boolean isMarginChanged = false;
    public boolean canOpenBook = true;
    public int adPosIndex = -1;
    public int pageAdInterval = 2;
    public boolean adShowing = false;
    public boolean adNotifyFlag = false;
    /**
     * Flags 3 is ANTI_ALIAS_FLAG (1) plus FILTER_BITMAP_FLAG (2), and 0 clears nothing. One final
     * instance can be shared by every draw call instead of being allocated per draw.
     */
    public final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 3);
    public boolean shouldRefresh = true;
    public boolean isExitPending = false;
    // Reloads the bottom ad once the network becomes available again
    public BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null
                    && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. getActivity() must
                // be non-null here, so the receiver has to be unregistered before the fragment
                // detaches.
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) BookBrowserFragment.this.getActivity()
                        .getSystemService("connectivity")).getActiveNetworkInfo();
                // Acts only when a network is both active and available; a lost connection is
                // ignored.
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The pending check runs when the posted task executes on the UI
                            // thread, not at broadcast time, so the ad is reloaded only if it is
                            // still waiting then.
                            if (BookBrowserFragment.isBottomAdPending(BookBrowserFragment.this)) {
                                LOG.D("zy_bottom_ad", "\u7f51\u7edc\u5df2\u8fde\u63a5\uff01");
                                BookBrowserFragment.reloadBottomAd(BookBrowserFragment.this);
                            }
                        }
                    });
                }
            }
        }
    };
    // Refreshes chapter patch pages and pendant data when ads are switched off
    public BroadcastReceiver mFreeAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if ("com.torbedor.iReader.free.FreeAdBroadCast".equals(action)) {
                    if ("FROM_AD_WORD_LINK".equals(intent.getStringExtra("com.torbedor.iReader.free.AdBroadCast.from"))) {
                        // The chapter patch is reloaded 200 ms later. The activity check drops the
                        // work if the fragment was detached in the meantime, and any exception is
                        // swallowed so a failed reload cannot crash reading.
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (BookBrowserFragment.this.getActivity() != null) {
                                    try {
                                        BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                        BookBrowserFragment.this.refreshChapterPatch();
                                        BookBrowserFragment.refreshAdState(BookBrowserFragment.this);
                                    } catch (Exception e) {}
                                }
                            }
                        }, 200L);
                    }
                    // Runs for every free-ad broadcast, whatever its source, and runs at once,
                    // before the delayed patch reload.
                    BookBrowserFragment.handleFreeAdChange(BookBrowserFragment.this);
                    // When the menu bar is visible, pendant data is fetched through it so the
                    // visible bar gets the result; otherwise it is loaded straight into
                    // PendantManager.
                    if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null
                            && BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isShown()) {
                        BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this)
                                .getPendantData(BookBrowserFragment.this.getPendantKey());
                    } else {
                        AdManager.getInstance().requestPendantData(BookBrowserFragment.this.getPendantKey());
                    }
                } else if ("action_no_ad_gift".equals(action)) {
                    core core1 = BookBrowserFragment.this.layoutCore;
                    // layoutCore may be null, in which case the removal is skipped. The delayed
                    // task below depends on its catch for the same case.
                    if (core1 != null) {
                        core1.removeCurtPatchPage();
                    }
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (BookBrowserFragment.this.getActivity() != null) {
                                try {
                                    BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                    BookBrowserFragment.this.refreshChapterPatch();
                                } catch (Exception e) {}
                            }
                        }
                    }, 200L);
                }
            }
        }
    };
    public boolean isAdLoaded = false;
    public ZYDialog confirmDialog = null;
    /**
     * isRefreshPending is cleared only after onRefreshPage returns, so it stays true while the
     * refresh is queued or running.
     */
    public Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            BookBrowserFragment.this.layoutCore.onRefreshPage(true);
            BookBrowserFragment.this.isRefreshPending = false;
        }
    };
    public boolean isRefreshPending = false;
    public boolean hasPendingUpdate = false;
    public boolean adRequestPending;
    public ActionHandler actionHandler;
    public BaseBookReader bookController;
    public int lastAdPosition = -10;
    public MotionEvent lastMotionEvent = null;
    public MotionEvent firstFingerDownEvent = null;
    public boolean adFlipPending = false;
    public boolean adShown = false;

    public StyleItemListener mThemeSelectListener = new StyleItemListener() {
        @Override
        public void onStyleSelected(SortableItem item, int type) {
            if (item == null) {
                return;
            }
            // type 1: background theme, type 2: spacing style
            switch (type) {
                case 1:
                    runWithBitmapTransition(BookBrowserFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            if (item.path.equalsIgnoreCase("theme_user")) {
                                forRefreshReadView(BookBrowserFragment.this);

                                EventMapData info = new EventMapData();
                                info.page_type = "reading";
                                info.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                                info.page_key = getBookItemIdString();
                                info.cli_res_type = "background";
                                Util.clickEvent(info);
                            } else {
                                configChanger.themeTo(item.path);
                                if (item.path.startsWith("theme_bg_yejian")) {
                                    ConfigMgr.getInstance().getReadConfig().changeReadNight(item.path);
                                    ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                } else {
                                    ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                    ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                }
                                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                    applyNightMode(BookBrowserFragment.this, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
                                    getReadMenuBar(BookBrowserFragment.this).setNightCheck(isBookPaid(BookBrowserFragment.this));
                                    getReadMenuBar(BookBrowserFragment.this).refreshWhenNightChanged();
                                    getReadMenuBar(BookBrowserFragment.this).setReadTheme();
                                }

                                refreshReadView();
                                dispatchPostLayout(BookBrowserFragment.this);
                                reloadChapter(-2);
                                layoutCore.reloadChapterPatchItem(false);
                                handleBookClose(BookBrowserFragment.this);
                                AutoReadRecorder.logBackgroundChoose(getBookItemIdString(), getCurrentBookName());
                                AnalyticsTracker.trackButtonClick("\u9605\u8bfb\u5668", "readMachineClickBackground", "");
                            }
                        }
                    });
                    break;
                case 2:

                    if (item.path.equalsIgnoreCase("theme_user")) {
                        updateRecord(BookBrowserFragment.this, item);

                        EventMapData info = new EventMapData();
                        info.page_type = "reading";
                        info.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                        info.page_key = getBookItemIdString();
                        info.cli_res_type = "distance";
                        Util.clickEvent(info);
                    } else {
                        configChanger.styleTo(item.path);
                        SortableItem font = getFontManagerFor(BookBrowserFragment.this, item.path);
                        if (font != null) {
                            configChanger.layoutTo(font.path, 0, isChapterLoaded(BookBrowserFragment.this), isBookReady());
                        }
                        reloadChapter(-2);
                        AutoReadRecorder.recordSpaceChoose(getBookItemIdString(), getCurrentBookName());
                        AnalyticsTracker.trackButtonClick("\u9605\u8bfb\u5668", "readMachineChooseSpace", "");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ListenerFont mFontListener = new ListenerFont() {
        @Override
        public boolean changeHVLayout(boolean isVer) {
            if (bookController != null && bookController.getLayoutType() != 0) {
                APP.showToast(R.string.book_forbiden_layout_type_change);
                return false;
            }
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("tg", String.valueOf(isVer ? 0 : 1));
            BEvent.event("verTyp", param);

            configChanger.changeHVLayout(isVer);
            applyLayoutDirection(BookBrowserFragment.this, isVer);
            if (isVer) {
                refreshLayoutInternal(BookBrowserFragment.this);
            }

            if (getHighLighter(BookBrowserFragment.this) != null) {
                getHighLighter(BookBrowserFragment.this).setIsVertical(readLoadingFlag(BookBrowserFragment.this));
            }
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                layoutCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                layoutCore.reloadTurnEffect();
            }

            if (getSearcher(BookBrowserFragment.this) != null) {
                getSearcher(BookBrowserFragment.this).reset();
            }
            return true;
        }

        @Override
        public boolean changeLanguage(boolean isTC) {
            if (bookController != null && !bookController.canCopy()) {
                APP.showToast(R.string.book_forbiden_fjc);
                return false;
            }
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("bid", String.valueOf(bookController.getBookItem().mBookID));
            param.put("tg", String.valueOf(isTC ? 0 : 1));
            BEvent.event("bkmu060302", param);

            configChanger.changeLauguage(isTC);
            if (getSearcher(BookBrowserFragment.this) != null) {
                getSearcher(BookBrowserFragment.this).reset();
            }
            return true;
        }

        @Override
        public void tryLoadFont() {
            mControl.dissmiss(900000001);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BEvent.event("more_fonts", 2);
                    setFontListWindow(BookBrowserFragment.this, new WindowReadFontList(getContext()));
                    getFontListWindow(BookBrowserFragment.this).setOnFontFamilyChangedListener(new WindowReadFontList.OnFontFamilyChangedListener() {

                        @Override
                        public void onFontFamilyChanged(String path, int scr) {
                            configChanger.fontFamilyTo(path, scr);
                            if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                getReadMenuBar(BookBrowserFragment.this).onFontFamilyChanged();
                            }
                        }
                    });

                    getFontListWindow(BookBrowserFragment.this).setListenerWindowStatus(new ListenerWindowStatus() {

                        @Override
                        public void onOpened(int control) {
                        }

                        @Override
                        public void onClosed(int control) {
                            if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                getReadMenuBar(BookBrowserFragment.this).showBottomLayout(View.VISIBLE);
                            }
                        }
                    });
                    mControl.show(900000001, getFontListWindow(BookBrowserFragment.this));
                    if (getReadMenuBar(BookBrowserFragment.this) != null) {
                        getReadMenuBar(BookBrowserFragment.this).showBottomLayout(View.GONE);
                    }
                }
            }, 300L);
        }

        @Override
        public void onChangeFontSize(int size) {
            configChanger.sizeTo(size);
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("val", String.valueOf(size));
            BEvent.event("bkmu0501", param);

            if (!(ttsController != null && ttsController.isActive()) && getReadingTracker(BookBrowserFragment.this) != null) {
                int idx = bookController.convertChapterIndex(layoutCore.getChapIndexCur());
                getReadingTracker(BookBrowserFragment.this).onPageRead(idx,
                        0,
                        !layoutCore.hasNextChap(),
                        layoutCore.getPageMinPercentInChapter(),
                        layoutCore.getPageMaxPercentInChapter());
            }
        }

        @Override
        public void onChangeFont(String name) {
            configChanger.fontFamilyTo(name, 0);
            BEvent.event("bkmu0502", name);
        }

        @Override
        public void gotoSettings() {
            mControl.dissmiss(900000001);
            openSettings(BookBrowserFragment.this);
        }
    };

    public Runnable mOpenLocalImageTask = new Runnable() {
        @Override
        public void run() {
            dismissPopups();
            Intent intent = new Intent(getActivity(), ActivityLocalImage.class);
            intent.putExtra("BookPath", "");
            startActivityForResult(intent, 9);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    };

    public HtmlCallback mUrlCallback = new HtmlCallback() {
        @Override
        public void onHtml(String result) {
            try {
                JSONObject json = new JSONObject(result);
                setPendingChapterId(BookBrowserFragment.this, json.optString("url", ""));
                if (TextUtils.isEmpty(getBookPath(BookBrowserFragment.this))) {
                    setPageTurnEnabled(BookBrowserFragment.this, false);
                    setAdLoading(BookBrowserFragment.this, false);
                } else {
                    setAdLoading(BookBrowserFragment.this, true);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    };

    public AnimationStateListener animationListener = new AnimationStateListener() {
        @Override
        public void onAnimationState(int state) {
            if (getCommonWindow(BookBrowserFragment.this) == null)
                return;
            // 1: open start, 2: open end, 3: close end, 4: close start
            switch (state) {
                case 1:
                    getCommonWindow(BookBrowserFragment.this).setVisibility(View.VISIBLE);
                    getCommonWindow(BookBrowserFragment.this).setShowTitleBar(true);
                    getCommonWindow(BookBrowserFragment.this).setMaskArea(getWebView(BookBrowserFragment.this).getTop());
                    break;
                case 2:
                    if (getCommonWindow(BookBrowserFragment.this).isTransparentEnabled()) {
                        getCommonWindow(BookBrowserFragment.this).setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                    }
                    break;
                case 3:
                    if (getCommonWindow(BookBrowserFragment.this) != null && getCommonWindow(BookBrowserFragment.this).isTransparentEnabled()) {
                        getCommonWindow(BookBrowserFragment.this).setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                    }
                    break;
                case 4:
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAfterLayout(BookBrowserFragment.this);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    public StringCallback mJsCallListener = new StringCallback() {

        @Override
        public void onResult(String result) {
            if (APP.getCurrActivity() == null)
                return;
            APP.getCurrActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getCommonWindow(BookBrowserFragment.this) == null || getWebView(BookBrowserFragment.this) == null)
                        return;

                    try {
                        JSONObject reselt = new JSONObject(result);

                        String callback = reselt.optString("callback", null);
                        String data = reselt.optString("data", "");
                        String before_close = reselt.optString("before_close", "");
                        String location = reselt.optString("location", "");

                        if (!StringUtils.isBlank(before_close) && !StringUtils.isBlank(data)) {
                            getWebView(BookBrowserFragment.this).loadUrl("javascript:" + before_close + "(" + data + ")");
                        } else if (!StringUtils.isBlank(before_close)) {
                            getWebView(BookBrowserFragment.this).loadUrl("javascript:" + before_close + "()");
                        }

                        WindowManager2.getInstance().removeWindow(4, getCommonWindow(BookBrowserFragment.this));

                        if (!StringUtils.isBlank(location)) {
                            getWebView(BookBrowserFragment.this).loadUrl(location);// 跳转网页
                        } else if (!StringUtils.isBlank(callback) && !StringUtils.isBlank(data)) {
                            getWebView(BookBrowserFragment.this).loadUrl("javascript:" + callback + "(" + data + ")");
                        } else if (!StringUtils.isBlank(callback)) {
                            getWebView(BookBrowserFragment.this).loadUrl("javascript:" + callback + "()");
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            });
        }
    };

    public WebViewCallback mWebViewListener = new WebViewCallback() {

        @Override
        public void onWebEvent(WindowWebView webview, int type, final Object data) {
            if (type == 2) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (getCommonWindow(BookBrowserFragment.this) != null) {
                            getCommonWindow(BookBrowserFragment.this).setShowTitle(true, (String) data);
                        }
                    }
                });
            }
        }
    };
    public BookAudioController chapterCache;

    public boolean openFailed;
    public boolean relationChanged;
    public boolean adShowing2;

    public boolean hasVideoAd = false;

    public ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle extras = intent == null ? null : intent.getExtras();
            // Ignores intents without extras and broadcasts for other books.
            if (extras == null) {
                return;
            }

            final int bid = extras.getInt("bookid");
            if (bid != bookController.getBookItem().mBookID)
                return;

            // The broadcast is aborted before the deletion is queued. The lookup and delete then
            // run later on the fragment's handler.
            getTextState(BookBrowserFragment.this).abortBroadcastImp();
            final String uniquechek = extras.getString("uniquechek");
            final boolean type = extras.getBoolean("type");

            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    LocalIdeaBean ib = null;
                    // true looks the idea up in the highlight table by book id and unique key;
                    // false looks it up in the percent-idea table by unique key alone.
                    if (type) {
                        ib = DBAdapter.getInstance().queryHighLightByUnique(bid, uniquechek);
                    } else {
                        ib = PercentIdeaDao.getShared().findByUnique(uniquechek);
                    }
                    bookController.deleteIdea(ib);
                    handleBookClose(BookBrowserFragment.this);
                }
            });
        }
    };

    public JNIAdItemCallback adItemCallback = new JNIAdItemCallback() {
        @Override
        public void onShow(JNIAdItem adItem) {
            // Only between-page ads are handled. Each ad type goes to its own position manager,
            // and onDestory and onHide route the same types the same way.
            if (adItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                if (AdIdSpec.getAdType(adItem.adId) == 50331648) {
                    AdUtil.notifyAdShow(getSecondAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                    LOG.E("JTY", "onShow");
                } else if (AdIdSpec.getAdType(adItem.adId) == 67108864) {
                    AdUtil.notifyAdShow(getAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                    LOG.E("JTY", "onShow");
                    if (!isChapterPaid(BookBrowserFragment.this)) {
                        showReadMenu();
                    }
                    setFooterVisible(BookBrowserFragment.this, true);
                } else {
                    AdUtil.notifyAdShow(getDefaultAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                    // For this type the ad receives the name of the next chapter, the current
                    // catalog index plus one.
                    if (AdIdSpec.getAdType(adItem.adId) == 33554432) {
                        int index = bookController.getCurrentCatalogIndex();
                        String chapNameNext = getChapterName(index + 1);
                        LOG.E("JTY", "章节名称：" + chapNameNext);
                        AdUtil.notifyNextChapName2Ad(getDefaultAdPosManager(BookBrowserFragment.this), adItem.adId, chapNameNext);
                    }
                }
            }
        }

        @Override
        public void onDestory(final JNIAdItem adItem) {
            // 通知移除广告
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (adItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                        if (AdIdSpec.getAdType(adItem.adId) == 50331648) {
                            AdUtil.notifyAdDestroy(getSecondAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                        } else if (AdIdSpec.getAdType(adItem.adId) == 67108864) {
                            AdUtil.notifyAdDestroy(getAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                        } else if (AdIdSpec.getAdType(adItem.adId) == 117440512) {
                            // These two types belong to adProvider rather than to a position
                            // manager.
                            chapterRecController.clearRecLayout();
                        } else if (AdIdSpec.getAdType(adItem.adId) == 150994944) {
                            chapterRecController.releaseViews();
                        } else {
                            AdUtil.notifyAdDestroy(getDefaultAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                        }
                    }
                }
            });
        }

        @Override
        public void onHide(JNIAdItem adItem) {
            if (adItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                if (AdIdSpec.getAdType(adItem.adId) == 67108864) {
                    AdUtil.notifyAdHide(getAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                } else if (AdIdSpec.getAdType(adItem.adId) == 50331648) {
                    AdUtil.notifyAdHide(getSecondAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                } else {
                    AdUtil.notifyAdHide(getDefaultAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId);
                }
            }
        }

        @Override
        public void onManageDetailPage() {
        }
    };

    public BookOpener.RelationCallback relationListener = new BookOpener.RelationCallback() {
        @Override
        public void onRelation(Relation relation) {
            BookBrowserFragment.setRelation(BookBrowserFragment.this, relation);
            BookBrowserFragment.this.relationChanged = true;
        }
    };

    public boolean mDeleteDialogShowing = false;

    public ArrayMap<String, String> adParamMap = new ArrayMap<String, String>();
    public ArrayMap<String, RectF> adRectMap = new ArrayMap<String, RectF>();

    /**
     * Integer.MIN_VALUE marks nothing drawn and no error recorded yet; pendingPageIndex uses -1
     * for none.
     */
    public int lastDrawnPage = Integer.MIN_VALUE;
    public int lastError = Integer.MIN_VALUE;
    public final PageView.AdPageVideoBitmapCallback videoBitmapCallback = new PageView.AdPageVideoBitmapCallback() {
        @Override
        public boolean drawVideoBitmap(Canvas canvas, int pageIndex) {
            // Draws only when a cache exists and has either a default rect or a video bitmap.
            // Otherwise it returns false and draws nothing.
            if (BookBrowserFragment.getDrawingCache(BookBrowserFragment.this) != null
                    && (BookBrowserFragment.getDrawingCache(BookBrowserFragment.this).isDrawDefaultRect()
                    || BookBrowserFragment.getDrawingCache(BookBrowserFragment.this).getVideoBitmap() != null)) {
                return BookBrowserFragment.drawVideoCache(BookBrowserFragment.this, canvas,
                        BookBrowserFragment.getDrawingCache(BookBrowserFragment.this));
            }
            return false;
        }

        @Override
        public boolean isNeedDrawVideoBitmap(int pageIndex) {
            boolean videoFlag = false;
            // Only effect mode 1 draws video bitmaps. The first between-page ad on the page
            // decides the result, even when its cache is null. As a side effect the drawing cache
            // is replaced, and drawVideoBitmap reads it afterwards.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 1) {
                if (layoutCore != null && layoutCore.getPageAdList(pageIndex) != null && layoutCore.getPageAdList(pageIndex).length > 0) {

                    for (JNIAdItem adItem : layoutCore.getPageAdList(pageIndex)) {
                        if (adItem != null && adItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                            if (AdIdSpec.getAdType(adItem.adId) == 50331648) {
                                BookBrowserFragment.setDrawingCache(BookBrowserFragment.this,
                                        AdUtil.getAdVideoDrawingCache(getSecondAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId));
                            } else if (AdIdSpec.getAdType(adItem.adId) == 150994944) {
                                ChapterRecController provider = chapterRecController;
                                if (provider != null) {
                                    BookBrowserFragment.setDrawingCache(BookBrowserFragment.this, provider.getVideoCacheEntity(adItem.adId));
                                }
                            } else {
                                BookBrowserFragment.setDrawingCache(BookBrowserFragment.this,
                                        AdUtil.getAdVideoDrawingCache(getDefaultAdPosManager(BookBrowserFragment.this), getActivity(), adItem.adId));
                            }
                            videoFlag = BookBrowserFragment.getDrawingCache(BookBrowserFragment.this) != null
                                    && (BookBrowserFragment.getDrawingCache(BookBrowserFragment.this).isDrawDefaultRect()
                                    || BookBrowserFragment.getDrawingCache(BookBrowserFragment.this).getVideoBitmap() != null);
                            return videoFlag;
                        }
                    }
                }
            }
            return videoFlag;
        }
    };
    public boolean mIsLongClick;
    public boolean mIsReaderSelect;
    public String readerLocation;
    public String chapterID;
    public boolean hasBookRelation;
    public String bookDetailTag;
    public IAdPosManager pagePatchAdPosManager;
    public IAdPosManager bookDetailAdPosManager;
    public ReadTimeTracker mSuspendMaker;
    public IAdPosManager prefaceAdPosManager;
    public IAdPosManager quitReadAdPosManager;
    public boolean bookAdOpenCost = false;
    public boolean chapterLoaded = false;
    public int detailPositionChangeCount = -1;
  public ReadTimeTracker readingTracker;
  public String bookFilePath;
  public boolean keepOpen;
  public int pendingIndex = -1;
    public boolean isRestoring;
    public boolean hasPendingJump;
    public WindowBase flipModeWindow;
    public ImagePopupViewer bookStyleRelation;
    public int touchSlop;
    public boolean chapterLoaded2;
    public ReadDuration altReadDuration;
    public float lastTouchX;
    public int retryCount = 0;
    public boolean isExiting = false;
    public boolean pageLoaded;
    public boolean batchOrdering;
    public BookMarkController chapterPackInfo;
    public boolean settingsChanged;
    public VideoPlayer keyEventHandler;
    public ReadTimeTracker listeningTracker;
    public int chapterIndex3;
    public IAdView adView2;
    public boolean positionChanged;
    public boolean chapterAdsShown = false;
    public int lastChapterIndex3 = -1;
    public boolean chapterTailPending = false;
    public boolean chapterTailShown = false;
    public int restorePosition = Integer.MIN_VALUE;
    public boolean touchConsumed;
    public boolean restoreRequested;
    public boolean resumeHandled;
    public int pageHeight = -1;

    public DictPlugin dictPlugin2;
    public boolean isFirstLoad;
    public String openPosition;
    public String targetPosition;
    public int lastOrientation;
    public boolean isOpened;
    public boolean isReadingPageShown;
    public boolean isChapterChanged;
    public FooterMenu footerMenu;
    public DictPluginInstaller dictPlugin;
    public boolean isAddedToShelf;
    public boolean isMenuShown;
    public FrameLayout popupContainer;
    public DictPlugin newDictPlugin;
    public boolean isAdHidden;
    public boolean feeDialogShown = false;
    public RectF activeAdImageRect;

    public int adPosition2 = 0;
    /**
     * 标记是否正在加载序列化章节
     * -1代表没有进行章节序列化请求
     */
    public int pendingChapIndex = -1;
    public boolean mIsRefreshScheduled = false;

    public int lastCatalogIndex;
    public AbsWindow      customDistanceWindow;
    public  boolean                   pendingRefresh;
    public static boolean sIsReadingActive;
    public boolean flagKoa;
    public RectF touchRect;
    public boolean needAutoRead;
    public VideoPlayer videoPlayer;
    public boolean isAutoReading;
    public ImagePopupViewer imagePopupViewer;
    public boolean isMenuShowing;
    public BookAudioController audioController;
    public boolean isFirstResume;
    public MotionEvent downMotionEvent = null;
    public boolean chapterSlideDone = false;
    public int savedPosition = Integer.MIN_VALUE;
    public boolean flagSelectedMenu = false;
    public ArrayMap<String, RectF> rectMap = new ArrayMap<>();
    public AbsWindow window;
    public int mLastPageOffset;
    public Marker mAdCache                                 = new Marker();
    public AbsWindow brightnessWindow;
    public Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            // The scheduled flag is cleared only after the refresh has run.
            mIsRefreshScheduled = false;
        }
    };
    public BrowserHelper browserHelper;
    public boolean isFirstLayout;
    public ReadToolHelper readToolHelper;

    public String drmBookPath;
    private static final String GUIDE_SHOW_KEY = "guideOld19";
    public static long lastOpenTime = -1L;
    public BookMarkController bookMarkController;
    public PageAdHelper pageAdHelper;
    public boolean adRewardPending;
    public PageAdDialog pageAdDialog;
    public boolean reloadFlag;
    public boolean pageAdShowing = false;

    public long highlightId;
    public boolean showDetailReadPreface = true;
    public boolean chapterIndexReset;
    public boolean tipNeedJump;
	public boolean timeRefreshPending;
	public boolean hasResumed;
	public int turnPageCount;
	public boolean isReadingStarted;
	public boolean isGuideShown;
	public boolean footClickDisabled;
	public boolean isMenuOpened;
	public boolean footerVisible;
	public long highlightKeyId;
	public boolean highlightStateDirty = false;
    /** 书籍来源 */
    public String bookSource;
    public int adChapterIndex = -10;
    public ViewGroup readContainer;
    public boolean mIsResumed;
    public boolean mIsInReadMode;
    public ReadHelper readHelper;
    public boolean isCatalogLoaded;
    public boolean hasVideoCache = false;
	public boolean autoAdvanceEnabled;
	public IAdView readAdView;
	public boolean readStarted;
	public boolean feeLoaded = false;
    public static boolean sNeedsReload;
    public boolean isViewReady;
    public boolean isFromCloud;
    public boolean isRelation;
    public MagazinePanel magazinePanel;
    public int openChapterIndex;
    public boolean nightModeSwitching;
    public int pageTurnCount;
    public long lastClickTime;
    public AbsWindow readTtsWindow;
    public boolean isLayoutChanged;
    public IAdPosManager secondAdPosManager;
    public boolean isPageIdeaWindow;
    public ReaderPanel readerPanel;
    public ReaderPanelController panelController;
    public boolean autoScrollPaused;
    public ReaderHelper readerHelper;
    public MenuHelper menuHelper;
    public ChapterHelper chapterHelper;
    public AbsWindow menuWindow;
    /**
     * Static, so it is shared by all instances. -1 means no stop has been recorded yet.
     */
    public static long lastTtsStopTime = -1L;
    public int savedPageIndex;
    public boolean needsRefresh;
    public boolean firstLayoutDone;
    public FrameLayout contentFrame;
    public PageAdManager pageAdManager;
    public boolean turnPageLocked;
    public int turnIndex = -1;
    public long chapterLoadTime;

    public boolean turnPageEnablePending;
    public boolean isAutoFlip2 = false;
    public boolean isChapterLoading;
    public boolean isKnowledgeEnabled;
    public boolean isLayoutReady;
    public float lastTouchY;
    public int readMode = 0;
    public int lastChapterId = -10;

    public BookMarkController mChapterPackInfo;

    public BookNoteCollector bookNoteCollector;
    public String mChapterName;
    public boolean mIsReadMenuShown;
    public boolean mIsNightMode;
    public float mTouchDownY;
    public int mPageTotal;
    public boolean isOpenCancel;
    public boolean mHasLoading;
    public String mFilePath;
    public ReadPanelController mReadPanelController;
    public PageController mPageController;
    public boolean mIsFirstGotoBottom;
    public ReadEventRecorder mReadEventRecorder = new ReadEventRecorder();
    public boolean mCanTurnPage = true;
    public boolean mIsScrolling = false;
    public ArrayMap<String, String> mEventParams = new ArrayMap<>();
    public int mFlipMode = 2;
    public int mLastProgress = Integer.MIN_VALUE;
    public String pendingBookUrl;
    public int mContentEffectMode = 0;
    public boolean hasRealPersonVoice;
    public boolean hasPresetVoice;
    public int voiceType;
    /**
     * The flag is cleared only after the refresh, so another refresh cannot be scheduled while
     * this one is pending.
     */
    public Runnable refreshCallback = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            mIsRefreshScheduled = false;
        }
    };
    public boolean hasMoved;
    public boolean adDataInited;
    public String pendingKey;
    public boolean mFixBottomViewOffset;
    public int mState = 0;
    public String reFeeUrl;
    public String chapterDirPath;
    public boolean hasOpenedReaderActivity;
    public boolean menuLocked;
    public RectF highlightRect;
    public boolean needRefreshOnResume;
    public int downChapRetryCount;
    public zalverel.note.NoteBubbleController noteBubbleController;
    public boolean skipNextTtsTimeout;
    public boolean pageAdVisible;
    public String bookName;
    public zalverel.patch.PatchAdManager adPatchManager;
    public boolean needReloadOnResume;
    public boolean pendingExit;
    public zalverel.widget.ReaderPlugin readerPlugin;
    public int lastReportedChapter = -10;
    public int viewWidth = -1;
    public int viewHeight = -1;
    public AdCache adCache = new AdCache();
    public ArrayMap<String, String> chapterExtras = new ArrayMap<>();
    public int downloadingChapterId = -1;
    public boolean tokenRequested = false;
    public boolean isInBookshelf = false;
    public boolean hasJumped = false;
    public boolean mIsShuzhaiMode;
    public boolean mEnableShowSysBarTemp;
    public int mDrawIndx;
    public boolean mInit;
    public boolean isGiftShown;
    public boolean isMagazine;
    public FrameLayout mPopRootlayout;
    public boolean mReadPaused;
    public int mLastIndex = -1;
    public ReadOverlay readOverlay;
    public boolean firstOpenArg = false;
    public String extraInfo;
    public boolean needReload;
    public IAdPosManager pageAdPosManager;
    public IAdPosManager extraAdPosManager;
    public InsertViewProvider insertViewProvider;
    public ReaderComponent readerComponent;
    public IAdView chapterEndAdView;
    public IAdView bannerAdView;
    public IAdPosManager videoAdPosManager;
    public int ideaCallbackId = -1;
	public IAdPosManager bottomAdPosManager;
	public boolean skipFooterRefresh;
	public boolean pageSelected;
	public int savedChapterIndex;
	public IAdPosManager chapterEndAdPosManager;
	public static final String TAG_DICT = "dict";
	public boolean isLoaded;
	public float touchY;
	public boolean pageVisible;
	public int startIndex = -1;
	public int endIndex = -1;
	public MotionEvent lastEvent = null;
	public int pageIndex = -1;
    public BookStateTracker stateTracker;
    public ReadExtension readExtension;
    public ViewGroup ideaComposer;
    public DownloadCallback feeCallback;
    public ListDialogHelper mListDialogHelper;

    public BookBrowserFragment() {
        setPresenter(new BookBrowserFeePresenter(this));
    }

    // Resets the auto-scroll / top info bar state unless a menu has been shown
    private void applyAutoScrollConfig() {
        if (mControl != null && mControl.hasShowMenu())
            return;

        boolean enableAutoScroll = ConfigMgr.getInstance().getReadConfig().mEnableAutoScroll;
        if (enableAutoScroll) {
            mPresenter.removeMessageView();
        } else {
            mPresenter.pendingPendantShow = true;
            if (ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar && isAlwaysEnabled()) {
                mPresenter.checkPendantShow();
                mPresenter.showCoinCountDownView(getBookIdOrDefault(), getCurrentBookName());
            } else {
                mPresenter.removeMessageView();
            }
        }
    }

    private void setOpenFailResult(int errorCode, String errorMessage, String internalMessage) {
        // Result code is 4, or 0 in full-screen mode. The error is also kept on mAdCache and
        // openFailed is set before handleOpenError runs.
        int resultCode = 4;
        if (mIsFullScreen) {
            resultCode = 0;
        }
        Intent intent = new Intent();
        intent.putExtra("OpenFailCode", errorCode);
        intent.putExtra("OpenFailMessage", errorMessage);
        setResult(resultCode, intent);
        mAdCache.code = errorCode;
        mAdCache.name = errorMessage;
        this.openFailed = true;
        handleOpenError(internalMessage);
    }

    private void hideVideoAdIfNeeded() {
        // Sends a hide only when the second ad is flagged as showing and the page has no ad of its
        // own.
        if (adShowing2 && !hasPageAd()) {
            AdUtil.notifyAdHide(adPosManager2, getActivity(), 67108864);
        }
    }

    private void showFooterLoadFail(ListView list, View v, String txt) {
        // Footer views are only touched when the list actually has a footer attached.
        if (list.getFooterViewsCount() > 0) {
            v.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView txtFail = (TextView) v.findViewById(R.id.idea_list_view_foot_fail_txt);
            txtFail.setVisibility(View.VISIBLE);
            txtFail.setText(txt);
        }
    }

    private void scheduleRestReminder() {
        if (copyAllowed)
            return;

        // Drops any pending reminder first so at most one message 451 is queued.
        getHandler().removeMessages(451);

        long delay = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // A configured time of zero or less disables the reminder, and none is scheduled while the
        // TTS player exists. The time is in minutes, e.g. 30 gives 1,800,000 ms.
        if (delay > 0 && !ttsController.hasPlayer()) {
            getHandler().sendEmptyMessageDelayed(451, delay * 60 * 1000);
        }
    }

    private final void refreshIdeaPanel() {
        if (bookController != null) {
            // The layout core is attached before either branch. An unopened book is opened, and
            // listeners are installed only once it is open.
            bookController.setLayoutCore(layoutCore);
            if (!bookController.isBookOpened()) {
                bookController.ensureOpen();
            } else {
                setupTouchListener();
                initKeyListener();
            }
        }
    }

    private void nextPage() {
        // Passes a point 100 px in from the bottom-right corner, e.g. 980, 1820 on a 1080x1920
        // view. It falls back to 100, 100 when the view is missing or not yet measured. Auto-read
        // is recorded only in the measured case.
        if (bookView == null || bookView.getWidth() == 0 || bookView.getHeight() == 0) {
            layoutCore.onNextPage(100, 100);
        } else {
            layoutCore.onNextPage(bookView.getWidth() - 100, bookView.getHeight() - 100);
            if (hasPageAd()) {
                AutoReadRecorder.recordAutoRead(getBookItemIdString(), getCurrentBookName());
            }
        }
    }

    private final void showTagPopup(String tag, Rect displayRect,
                                    View.OnClickListener listener) {
        final int win_w = bookView.getMeasuredWidth();
        final int win_h = bookView.getMeasuredHeight();
        int tagging_margin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int mPadding = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // Tag width limit is the display width minus four margins, e.g. 1080 - 4 * 45 = 900. Text
        // taller than the capped height scrolls inside the ScrollView.
        int max_width = DeviceInfor.DisplayWidth(getActivity()) - tagging_margin * 4;

        TaggingLayout taggingLayout = new TaggingLayout(getActivity());

        TaggingView mTaggingView = new TaggingView(getActivity().getApplicationContext(), tag, max_width);
        int mTaggingWidth = mTaggingView.mWidth + tagging_margin * 2;
        int mTaggingHeight = mTaggingView.mHeight + mPadding * 2 + taggingLayout.getTriangleHeight();

        // Centres the popup over the selection and places it 5 px above it. Example: left 100,
        // right 300, width 120 gives x = 100 + 100 - 60 = 140.
        int x = displayRect.left + (displayRect.right - displayRect.left) / 2 - mTaggingWidth / 2;
        int y = displayRect.top - mTaggingHeight - 5;

        int dy = 5;// px

        int triangleLeft = x;
        int triangleWidth = taggingLayout.getTriangleWidth();
        // Keeps the popup inside the view, tagging_margin from either edge. This value, not x,
        // becomes the window left at 362.
        if (x < 0) {
            triangleLeft = tagging_margin;
        } else if ((x + mTaggingWidth) > win_w) {
            triangleLeft = win_w - mTaggingWidth - tagging_margin;
        }

        float p = 1;
        int triangleLeft2 = displayRect.left + (displayRect.right - displayRect.left) / 2;
        // Offset of the selection centre from the triangle's centre, so the arrow still points at
        // the selection after the popup is shifted by the clamping below.
        int attrX = triangleLeft2 - (triangleLeft + triangleWidth / 2);
        taggingLayout.setTriangle(attrX, true);
        // No room above the selection. Space above (h) is compared with space below (h2), with the
        // larger side chosen. Below: the triangle points up, p becomes 0 and the height is capped
        // at h2. Above: the height is capped at h and y is recomputed so the popup ends at the
        // selection top.
        if (y < 0) {
            int h = displayRect.top - dy;
            y = displayRect.bottom;
            int h2 = win_h - dy - y;
            if (h < h2) {// 三角形向上
                taggingLayout.setTriangle(attrX, false);
                p = 0;
                mTaggingHeight = (h2 <= mTaggingHeight) ? h2 : mTaggingHeight;

            } else {// 三角形向下
                mTaggingHeight = (h > mTaggingHeight) ? mTaggingHeight : h;
                y = displayRect.top - mTaggingHeight;
            }
        }

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new WindowManager.LayoutParams(max_width, WindowManager.LayoutParams.WRAP_CONTENT));
        scrollView.addView(mTaggingView);
        scrollView.setVerticalScrollBarEnabled(false);
        taggingLayout.addView(scrollView);

        taggingLayout.setBackgroundColor(Color.TRANSPARENT);
        taggingLayout.setPadding(tagging_margin, mPadding, tagging_margin, mPadding);

        if (listener != null) {
            mTaggingView.setOnClickListener(listener);
        }

        WindowSite site = new WindowSite(getActivity().getApplicationContext(), triangleLeft, y, mTaggingWidth, mTaggingHeight);
        triangleLeft2 = displayRect.left + (displayRect.right - displayRect.left) / 2;
        // Fraction of the popup width where the selection centre falls, passed as the horizontal
        // pivot with p as the vertical one. Example: centre 200, left 140, width 120 gives 60 /
        // 120 = 0.5.
        float attrX2 = triangleLeft2 - triangleLeft;

        attrX2 = attrX2 / mTaggingWidth;

        site.setWindowPivotY(p, attrX2);
        site.setBodyView(taggingLayout);

        mControl.show(900000002, site);
    }

    private void dismissWindow(int windowId) {
        mControl.dissmiss(windowId);
        // Any guide window is shown again after another window is dismissed.
        if (magazinePanel != null) {
            magazinePanel.show();
        }
    }

    /**
     * Static forwarders let other classes with a fragment reference reach these instance members.
     */
    public static void callPostRunnable(BookBrowserFragment fragment, Runnable runnable) {
        fragment.postRunnable(runnable);
    }

    public static void callStartAutoReading(BookBrowserFragment fragment, WindowBase window) {
        fragment.startAutoReading(window);
    }

    public static void callSetBookInfo(BookBrowserFragment fragment, String bookid, String strAuthor, boolean isAppend) {
        fragment.setBookInfo(bookid, strAuthor, isAppend);
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void callUpdateReadView(BookBrowserFragment fragment) {
        fragment.updateReadView();
    }

    public static void callRefreshReadPage(BookBrowserFragment fragment) {
        fragment.refreshReadPage();
    }

    public static FragmentPresenter accessPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean isOpeningBookOf(BookBrowserFragment fragment) {
        return fragment.isOpeningBook;
    }

    public class ExtraKeys {
        /** 数据 key */
        public static final String DATA = "data";
        /** 回调 key */
        public static final String CALLBACK = "callback";
        /** 关闭回调 key */
        public static final String BEFORE_CLOSE = "before_close";
        /** 定位 key */
        public static final String LOCATION = "location";
    }

    public interface FootRetryCallback {
        void onRefresh();

        void onListReady(ListView lvNotes, ArrayList<IdeaItem> notes);
    }

    public class ExitCancelListener implements APP.OnCancelListener {
        @Override // com.torbedor.iReader.app.APP.OnCancelListener
        public void onCancel(Object obj) {
            // Turn mode 2 is applied before the activity finishes.
            BookBrowserFragment.applyTurnMode(BookBrowserFragment.this, 2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    public class ReaderKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // While a window is shown, volume keys return false so they are left unhandled here
            // and are not passed to the layout core.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return false;
                    default:
                        break;
                }
            }
            // The incoming keyCode is only used for the volume check above. The core gets codes
            // converted from the event itself.
            keyCode = Util.getJNIKeyEventCode(event);

            int action = Util.getJNIKeyEventAction(event);

            return layoutCore.onKey(keyCode, action);
        }
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ConfigChangeCallbackHolder getConfigChangeCallback(BookBrowserFragment fragment) {
        return fragment.ideaIdsCallback;
    }

    public static boolean setReaderSelect(BookBrowserFragment fragment, boolean readerSelect) {
        // These static setters return the value they store so callers can use them inside an
        // expression.
        fragment.mIsReaderSelect = readerSelect;
        return readerSelect;
    }

    public static String setChapterId(BookBrowserFragment fragment, String id) {
        fragment.chapterID = id;
        return id;
    }

    private void enablePreload(boolean preload) {
        // The flag makes this run once: it is set before the null check, so if layoutCore is still
        // null the preload setting is never applied and later calls return early.
        if (isChapterFeeShown) {
            return;
        }
        isChapterFeeShown = true;
        if (layoutCore != null) {
            layoutCore.setEnablePreload(preload);
        }
    }

    private void syncAutoOrder() {
        if (bookController == null) {
            return;
        }
        BookItem book = bookController.getBookItem();
        if (book == null) {
            return;
        }
        // Only books with an entry in AutoOrderManager are synced. The flag is stored as 1 or 0,
        // and the book state is saved only when that value changed.
        if (AutoOrderManager.getInstance().hasAutoOrder(book.mBookID)) {
            int auto = AutoOrderManager.getInstance().isAutoOrder(book.mBookID) ? 1 : 0;
            if (auto != book.mAutoOrder) {
                book.mAutoOrder = auto;
                bookController.saveBookState(0.0F, 0.0F);
            }
        }
    }

    public static String setReaderLocation(BookBrowserFragment fragment, String location) {
        fragment.readerLocation = location;
        return location;
    }

    public static boolean setBookAdOpenCost(BookBrowserFragment fragment, boolean value) {
        fragment.bookAdOpenCost = value;
        return value;
    }

    public static boolean canShowPageEffectOf(BookBrowserFragment fragment) {
        return fragment.canShowPageEffect();
    }

    public static BookHighLight getBookHighLight(BookBrowserFragment fragment) {
        return fragment.bookHighLight;
    }

    private boolean canShowBookRelation() {
        // Checked in order: a TTS relation wins over adVisible, which wins over hasBookRelation.
        // Each counter is per book, starts at 0 when unset, and hides the relation once it reaches
        // 2.
        boolean result = true;
        if (hasTtsRelation) {
            int ttsCount = TmpBookPrefs.getInstance().getInt("bookRelation_tts" + bookId, 0);
            int aiCount = TmpBookPrefs.getInstance().getInt("bookRelation_AI" + bookId, 0);
            result = (ttsCount < 2 && aiCount < 2);
        } else if (isAdVisible) {
            int ttsCount = TmpBookPrefs.getInstance().getInt("bookRelation_tts" + bookId, 0);
            int player = TmpBookPrefs.getInstance().getInt("bookRelation_player" + bookId, 0);
            result = (ttsCount < 2 && player < 2);
        } else if (hasBookRelation) {
            int count = TmpBookPrefs.getInstance().getInt("bookRelation" + bookId, 0);
            if (count >= 2) {
                result = false;
            }
        } else {
            // With no relation flag set, nothing is shown.
            result = false;
        }

        return result;
    }

    // Adds a highlight in the saved color when no highlight is selected
    private void addDefaultHighlight() {
        if (bookHighLight == null) {
            // The saved color is used, or -36352 if none was saved. The color is also sent in the
            // event below.
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            long highlightId = bookController.addHighlight(null, color);
            // The feature task is recorded whether or not the highlight was added.
            TaskMgr.getInstance().addFeatureTask(16);
            // A negative id means the highlight already exists, so a toast is shown instead of the
            // event.
            if (highlightId < 0L) {
                APP.showToast(R.string.add_bookNote_isExist);
            } else {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("color", String.valueOf(color));
                map.put("tg", "pan");
                BEvent.event("ps_color", map);
            }
            // Runs on both branches, so the selection state is cleared even when adding failed.
            clearHighLight();
        }
    }

    // Counts up to three position changes while a book detail tag is set
    private void updateDetailPosition(int chapterIndex, int pageIndex) {
        // The counter starts at -1 and the last indices start at Integer.MIN_VALUE, so the first
        // position always counts. For example, four different positions take the counter from -1
        // to 3, and after that it stops.
        if (!TextUtils.isEmpty(bookDetailTag) && detailPositionChangeCount < 3
                && (chapterIndex != lastChapterIndex || lastPageIndex != pageIndex)) {
            lastChapterIndex = chapterIndex;
            lastPageIndex = pageIndex;
            detailPositionChangeCount++;
        }
    }

    public static void callHandleTransactCommand(BookBrowserFragment fragment, Bundle bundle, Object[] args) {
        fragment.handleTransactCommand(bundle, args);
    }

    // Describes the state of both files around a rename; paths are only included before it
    private String describeRenameFiles(String oldPath, String newPath, boolean before) {
        StringBuilder builder = new StringBuilder();
        builder.append(before ? "Rename Before, " : "Rename After, ");
        // The File checks run when this is called, so the "after" text shows the result of the
        // rename. The paths are written only in the "before" text.
        File oldFile = new File(oldPath);
        builder.append("fileZero=");
        if (before) {
            builder.append(oldPath);
        }
        builder.append(", isHidden=");
        builder.append(oldFile.isHidden());
        builder.append(", exists=");
        builder.append(oldFile.exists());
        builder.append(", canRead=");
        builder.append(oldFile.canRead());
        builder.append(", canWrite=");
        builder.append(oldFile.canWrite());
        File newFile = new File(newPath);
        builder.append(" \uff1b fileNew=");
        if (before) {
            builder.append(newPath);
        }
        return builder.append(", isHidden=").append(newFile.isHidden()).append(", exists=").append(newFile.exists())
                .append(", canRead=").append(newFile.canRead()).append(", canWrite=").append(newFile.canWrite()).toString();
    }

    private void initSuspendMarker() {
        // Built only once, and only after layoutCore exists. bookController must be non-null by
        // then to map the current chapter index to an id.
        if (mSuspendMaker == null) {
            core coreRef = layoutCore;
            if (coreRef != null) {
                int chapterId = bookController.getChapterIdAt(coreRef.getChapIndexCur());
                mSuspendMaker = new ReadTimeTracker(1, getBookItemId(), chapterId, 0,
                        layoutCore.getPageMinPercentInChapter(), layoutCore.getPageMaxPercentInChapter());
            }
        }
    }

    private final void exitWithResult(boolean success) {
        // The turn mode depends on success and is applied before finish().
        applyTurnMode(success ? 4 : 1);
        finish();
    }

    private void initAdPosManager() {
        // The proxy is created once and reused, but all four position managers are rebuilt on
        // every call.
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }
        prefaceAdPosManager = AdUtil.getAdPosManager(adProxy, getActivity(), "AD_POS_READ_PREFACE", getHandler());
        pagePatchAdPosManager = AdUtil.getAdPosManager(adProxy, getActivity(), "AD_POS_PAGE_PATCH", getHandler());
        bookDetailAdPosManager = AdUtil.getBookDetailPosManager(adProxy, getActivity(), "AD_POS_BOOK_DETAIL_PREFACE",
                getHandler(), bookDetailTag, bookDetailData);
        quitReadAdPosManager = AdUtil.getAdPosManager(adProxy, getActivity(), "QUIT_READ", getHandler());
        LOG.E("JTY", "initAdPosManager");
    }

    public static void callOnChapterDownloadFinished(BookBrowserFragment fragment, int index, int count, boolean finished) {
        fragment.onChapterDownloadFinished(index, count, finished);
    }

    // True in free mode when the current chapter's token never expires
    private boolean isFreeTokenPermanent() {
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            core coreRef = layoutCore;
            // An expire time of -1 counts as permanent. In free mode layoutCore must already be
            // non-null here.
            if (coreRef.getTokenExpireTime(coreRef.getChapIndexCur()) == -1L) {
                return true;
            }
        }
        return false;
    }

    private void unregisterFreeAdReceiver() {
        PluginRely.unregisterReceiverLocalBroadCast(mFreeAdReceiver);
    }

    private void stopReadTimeTracker() {
        ReadTimeTracker tracker = readTimeTracker;
        // Stops only a running tracker, so calling this twice is harmless.
        if (tracker != null && !tracker.closed) {
            readTimeTracker.onPause();
        }
    }

    private final void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    public static WindowBase setCurrentWindow(BookBrowserFragment fragment, WindowBase window) {
        fragment.currentWindow = window;
        return window;
    }

    public static BookBrowserAudioLayout getAudioLayout(BookBrowserFragment fragment) {
        return fragment.audioLayout;
    }

    public static void callShowNoteDialog(BookBrowserFragment fragment, ArrayList list, boolean flag, String text, int start, int count) {
        fragment.showNoteDialog(list, flag, text, start, count);
    }

    public static boolean setChapterLoaded(BookBrowserFragment fragment, boolean loaded) {
        fragment.chapterLoaded = loaded;
        return loaded;
    }

    private final void onGraphKeywordClick(int index) {
        if (layoutCore != null && bookController != null && !TextUtils.isEmpty(bookId)) {
            // With the knowledge feature off, a tap only leaves highlight mode and opens nothing.
            if (!KnowledgeEntityHelper.getInstance().isEntityEnabled()) {
                core coreRef = layoutCore;
                if (coreRef != null) {
                    coreRef.exitHighlight();
                }
                return;
            }
            String graphKeywordContent = layoutCore.getGraphKeywordContent(index);
            // A keyword index with no content does nothing and logs no event.
            if (TextUtils.isEmpty(graphKeywordContent)) {
                return;
            }
            // The chapter id is passed as a string.
            openKnowledgeActivity(false, bookId, "" + bookController.getCurrentChapterId(), graphKeywordContent);
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            // Falls back to an empty page name when the book item is missing.
            data.page_name = bookController.getBookItem() != null ? bookController.getBookItem().mName : "";
            data.page_key = bookId;
            data.cli_res_type = "bt";
            data.cli_res_name = graphKeywordContent;
            data.cli_res_pos = layoutCore.getChapterNameCur();
            data.block_type = "kws";
            data.block_name = "\u5b9e\u4f53\u8bcd\u533a";
            data.station_uid = "S156522787854147";
            Util.clickEvent(data);
        }
    }

    public static void callScheduleRefreshPage(BookBrowserFragment fragment) {
        fragment.scheduleRefreshPage();
    }

    public static FragmentPresenter accessPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

  public static void refreshViews(BookBrowserFragment fragment) {
    fragment.checkAudioVisibility();
  }

  public static boolean readVerticalLayoutFlag(BookBrowserFragment fragment) {
    return fragment.isVerticalLayout;
  }

  public static boolean readWaitingFlag(BookBrowserFragment fragment) {
    return fragment.isWaiting;
  }

  public static BookHighLight setBookHighLight(BookBrowserFragment fragment, BookHighLight light) {
    fragment.bookHighLight = light;
    return light;
  }

  /**
   * Teardown order matters. The stats event, chapter name and progress all read layoutCore, so
   * they run before layoutCore.close(). Any exception in the try block is only logged, so the vote
   * upload, session upload, download stop and finish() always run.
   */
  private void exitReader() {
    if (mPresenter != null) {
      mPresenter.sendPluginMessage(4, null);
    }
    APP.clearBookStatus();
    try {
      ArrayMap<String, String> parameter = new ArrayMap<>();
      String id = String.valueOf(bookController.getBookItem().mBookID);
      // For resource type 1 the book ID is reported as "cid" and mResourceId as "bid". Other types
      // report the chapter at the current position as "cid".
      if (bookController.getBookItem().mResourceType == 1) {
        parameter.put("bid", String.valueOf(bookController.getBookItem().mResourceId));
        parameter.put("cid", id);
      } else {
        parameter.put("bid", id);
        parameter.put("cid", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition())));
      }
      BEvent.event("bk01", parameter);
      exitSaved = false;
      adShowing = false;
      URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
      boolean hasNextChapter = true;
      if (bookController != null) {
        // When the book is not being opened, hasNextChapter stays true, so no similarity float is
        // requested.
        hasNextChapter = isOpeningBook ? bookController.hasNextChapter() : hasNextChapter;
        String currentChapter ="";
        if (isOpeningBook && layoutCore.isBookOpened()) {
          // Falls back to a 1-based chapter label. For example, chapter index 4 is formatted as 5.
          currentChapter = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
              String.format(APP.getString(R.string.idea_from_chapter), (bookController.getCurrentChapterIndex() + 1)) : layoutCore.getChapterNameCur();
        }
        bookController.onTouch(0.0F, 0.0F);
        layoutCore.cancelOpen();
        if (bookController instanceof ChapterFooterProvider) {
          ((ChapterFooterProvider) bookController).finishChapterStat();
          ((ChapterFooterProvider) bookController).flushChapterStat();
        }
        if (bookController.getBookItem() != null && ReadProgressManager.getInstance().hasProgress(bookController.getBookItem().mFile)
            && ReadProgressManager.getInstance().isSupportedType(bookController.getBookItem().mType)) {
          // Any non-zero progress mode turns on serial full progress before the progress is read
          // and saved.
          if (ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode != 0) {
            layoutCore.setEnableSerialFullProgress(true);
          }
          ReadProgressManager.getInstance().saveProgress(
              bookController.getBookItem().mBookID,
              bookController.getBookItem().mFile,
              bookController.getPageIndex(),
              bookController.toValidCatalogIndex(layoutCore.getChapIndexCur()),
              layoutCore.getPositionPercent(),
              (layoutCore.isChapTailPageCur() && isLastCatalogPage() && layoutCore.getPositionPercent() > 0F) || adNotifyEnabled, isBookReady(), bookController.getBookItem().isEnd());
          ReadProgressManager.getInstance().saveChapterName(bookController.getBookItem().mBookID, currentChapter, bookFilePath);

        }
      }
      if (highLighter != null) {
        highLighter.recycle();
      }
      if (layoutCore != null) {
        layoutCore.close();
      }
      // Normal exit returns result 4 with the over-status flag. In full-screen or keep-open mode,
      // result 20 is set only when the book has no next chapter. The result is set on both the
      // fragment and its activity.
      if (mIsFullScreen == false && keepOpen == false) {
        Intent mIntent = new Intent();
        mIntent.putExtra("isOverStatus", shouldReportOverStatus());
        if (getBookId() > 0 && shouldReportOverStatus()) {
          mIntent.putExtra("isShowSimilarityFloat", !hasNextChapter);
          mIntent.putExtra("bookId", getBookId());
          mIntent.putExtra("bookName", getBookName());
        }
        setResult(4, mIntent);
        getActivity().setResult(4, mIntent);
        mIsFullScreen = false;
      } else if (getBookId() > 0 && !hasNextChapter && shouldReportOverStatus()) {
        Intent mIntent = new Intent();
        mIntent.putExtra("isShowSimilarityFloat", true);
        mIntent.putExtra("bookId", getBookId());
        mIntent.putExtra("bookName", getBookName());
        setResult(20, mIntent);
        getActivity().setResult(20, mIntent);
      }
      BookItem book = bookController.getBookItem();
      CloudManager.getInstance().backup(book.mID,
          DeviceInfor.mBrand + DeviceInfor.mModelNumber);
      BookPackDownloader.getInstance().cancelPack(book.mFile);
      if (magazinePanel != null) {
        magazinePanel.release();
      }
      if (APP.mBookShelfHandler != null) {
        BookRecord record = new BookRecord();
        record.bookType = book.mResourceType;
        record.bookPath = book.mFile;
        record.coverPath = book.mCoverPath;
        record.chapterCount = book.mType;
        record.title = book.mName;
        record.bookId = book.mBookID;
        record.updated = DBAdapter.isFolderTypeBookShelf(book.mClass);
        Message msg = Message.obtain();
        msg.what = 1111115;
        msg.obj = record;
        APP.mBookShelfHandler.sendMessage(msg);
      }
      if (readWidget != null) {
        readWidget.finish();
      }
    } catch (Exception e) {
      LOG.I("LOG", "===iReader Browser exitReader sava book===");
    }
    // Runs even when the save steps above threw.
    ChapVoteManager.uploadPendingVotes();
    if (readingTracker != null) {
      readingTracker.upload(true, false);
    }
    SerializedEpubHelper.stopDownloadTasks(getBookId());
    DrmTokenTask.clearLocks();
    getActivity().finish();
    Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
  }

  /**
   * Recommendations load in two cases: mode 5 with book ID 0, or a non-lite mode with a non-zero
   * book ID. Every other case returns early. The controller is created once and reused.
   */
  private void setupOverlay() {
    if (FreeControl.getInstance().getCurrentMode() != 5 && bookController.getBookItem().mBookID == 0) {
      return;
    }
    if (FreeControl.getInstance().isCurrentLiteMode() && bookController.getBookItem().mBookID != 0) {
      return;
    }
    if (chapterRecController == null) {
      chapterRecController = new ChapterRecController();
    }
    chapterRecController.loadCachedRecommend(bookController, layoutCore);
    chapterRecController.onBookOpened(bookController, layoutCore);
  }

  private void applyHighlightColor(int idx, boolean isUpdate) {
    setHighlightColor(idx, isUpdate);
  }

  private void setupScreenMenu(WindowReadType menu) {
    // "current" is true in portrait or free mode, and it picks the label for switching to the
    // other orientation.
    boolean current = bookBrowserActivity.isScreenPortrait() || isFreeModeActive();
    menu.setAdjustScreenStatus(current,
        (!TryUsePrivilegeManager.getInstance().hasPrivilege("type_all")) ? R.drawable.menu_screen_icon_h_disable : R.drawable.menu_screen_icon_h,
        APP.getString(current ? R.string.dialog_menu_read_screen_H : R.string.dialog_menu_read_screen_V));
    // Without the "type_all" privilege, page effect mode 3 is shown as mode 1. Other modes are
    // shown unchanged.
    menu.setPageItemSelector((TryUsePrivilegeManager.getInstance().hasPrivilege("type_all") || ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3) ?
        ConfigMgr.getInstance().getReadConfig().mBookEffectMode : 1);
  }

  public static FragmentPresenter getPresenterRef(BookBrowserFragment fragment) {
    return fragment.mPresenter;
  }

  /**
   * Resizes the open idea dialog to fit its list. With back_or_open it grows downward from a fixed
   * top margin; otherwise it grows upward. Synchronized so two resizes do not interleave
   * layout-param changes.
   */
  private synchronized void resizeIdeaDialog(
      final ListView listView, final boolean back_or_open) {
    int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
    int padding_top = getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
    ChapterListAdapter adapter = null;
    // The adapter is wrapped in HeaderViewListAdapter once the list has header or footer views.
    if (listView.getAdapter() instanceof ChapterListAdapter) {
      adapter = (ChapterListAdapter) listView.getAdapter();
    } else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
      adapter = (ChapterListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    }
    final int dialog_min_height = Util.dipToPixel(getActivity(), 54);
    // An empty or missing adapter gives the 54dp minimum, so the offset below is 0. The width
    // argument is twice the book view width minus the margin. For example, (720 - 40) << 1 = 1360.
    int listViewHeight = adapter == null || adapter.getCount() == 0 ? dialog_min_height : ListHeightCalc.calcListHeight(listView, adapter, 3, ((bookView.getMeasuredWidth() - padding_top) << 1));

    if (mControl.isShowing(900000002)) {
      AbsWindow window = mControl.getWindow(900000002);
      if (window != null && window instanceof WindowIdea) {
        final View parent = ((WindowIdea) window).getChildAt(0);
        final View contextView = parent.findViewById(R.id.idea_dialog_bg_context_view);
        View outListLayout = contextView.findViewById(R.id.idea_dialog_out_list_control);

        int heightOffset = listViewHeight - dialog_min_height;

        // keep the grown dialog inside the book view
        if (back_or_open) {
          // Caps the offset so the bottom stays within the book view height. For example, top 600
          // + height 300 + offset 200 >= 1000 gives offset 100.
          int maxHeight = bookView.getMeasuredHeight();
          if (((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) parent.getLayoutParams()).height + heightOffset >= maxHeight) {
            heightOffset = maxHeight - (((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) parent.getLayoutParams()).height);
          }
        } else if (heightOffset > ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin) {
          // Growing upward is capped at the current top margin so the top margin never goes below
          // 0. For example, top margin 120 with offset 200 gives offset 120 and a new top margin
          // of 0.
          heightOffset = ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin;
        }

        // growing downwards keeps the top margin, otherwise the dialog moves up by the offset
        final int curTopMargin = back_or_open ? ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin : ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin - heightOffset;

        RelativeLayout.LayoutParams contextlp = new RelativeLayout.LayoutParams(parent.getWidth(), parent.getHeight() + heightOffset);
        contextlp.leftMargin = ((RelativeLayout.LayoutParams) parent.getLayoutParams()).leftMargin;
        contextlp.topMargin = curTopMargin;
        parent.setLayoutParams(contextlp);

        // The dialog, its content view and the list all grow by the same offset so their heights
        // stay consistent. The outer list layout changes only when growing upward.
        contextView.setLayoutParams(new RelativeLayout.LayoutParams(contextView.getWidth(), contextView.getHeight() + heightOffset));
        if (!back_or_open && outListLayout != null) {
          outListLayout.setLayoutParams(new RelativeLayout.LayoutParams(outListLayout.getWidth(), outListLayout.getHeight() + heightOffset));
        }

        ViewGroup.LayoutParams listP = listView.getLayoutParams();
        listP.height = listView.getHeight() + heightOffset;
        listView.setLayoutParams(listP);

        if (back_or_open) {
          View sclip_A = contextView.findViewById(R.id.idea_dialog_bottom_click_layout_up);
          if (contextView != null && sclip_A != null) {
            // Animates the content height and the bottom click layout's top margin from their old
            // values to the offset values over 300 ms.
            this.animateViewFrames(
                new View[]{contextView, sclip_A},
                new int[]{contextView.getHeight(), 0},
                new int[]{contextView.getHeight() + heightOffset, 0},
                new int[]{0, ((RelativeLayout.LayoutParams) sclip_A.getLayoutParams()).topMargin},
                new int[]{0, ((RelativeLayout.LayoutParams) sclip_A.getLayoutParams()).topMargin + heightOffset},
                300);
          }
        } else {
          View sclip_B = contextView.findViewById(R.id.idea_dialog_bottom_click_layout_down);
          if (contextView != null && sclip_B != null && outListLayout != null) {
            this.animateViewFrames(
                new View[]{contextView, sclip_B, outListLayout},
                new int[]{contextView.getHeight(), 0, outListLayout.getHeight()},
                new int[]{contextView.getHeight() + heightOffset, 0, outListLayout.getHeight() + heightOffset},
                new int[]{((RelativeLayout.LayoutParams) contextView.getLayoutParams()).topMargin + heightOffset + padding, ((RelativeLayout.LayoutParams) sclip_B.getLayoutParams()).topMargin, 0},
                new int[]{((RelativeLayout.LayoutParams) contextView.getLayoutParams()).topMargin + padding, ((RelativeLayout.LayoutParams) sclip_B.getLayoutParams()).topMargin + heightOffset, 0},
                300);
          }
        }
      }
    }
  }

  /**
   * Detaches the audio layout from any previous parent before returning it. Android throws if a
   * view that already has a parent is added to another. It may still be null if initAudioLayout
   * does not create it.
   */
  private View takeAudioLayout() {
    if (audioLayout == null) {
      initAudioLayout();
    }
    if (audioLayout != null) {
      ViewParent parent = audioLayout.getParent();
      if (parent != null) {
        ((ViewGroup) parent).removeView(audioLayout);
      }
    }
    return audioLayout;
  }

  private void cancelReopen() {
    // With no handler there is nothing queued to remove.
    if (getHandler() == null) {
      return;
    }
    getHandler().removeCallbacks(delayedRefreshTask);
  }

  private void copySummary() {
    // Prefers the stored highlight's summary. Otherwise it copies the core's current highlight
    // content.
    String text = (bookHighLight != null ? bookHighLight.summary : layoutCore.getHighlightContent(-1, 0));
    if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
      text = core.convertStrFanJian(text, 1);
    }
    // Clipboard failures are only logged, so the highlight is cleared either way.
    try {
      ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext()
          .getSystemService(Context.CLIPBOARD_SERVICE);
      cmb.setText(text);
      APP.showToast(getResources().getString(R.string.content_copy));
    } catch (Throwable e) {
      LOG.e(e);
    }
    clearHighLight();
  }

  private void showFootRetry(ListView listView, final View footView, final FootRetryCallback callback) {
    // Acts only when the list has a footer. Tapping the fail text retries through the callback, or
    // hides the footer when no callback was given.
    if (listView.getFooterViewsCount() > 0) {
      footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
      TextView tvFailTxt = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
      tvFailTxt.setVisibility(View.VISIBLE);
      tvFailTxt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (callback != null) {
            callback.onRefresh();
          } else {
            footView.setVisibility(View.GONE);
          }
        }
      });
    }
  }

  private final void showLongPressTip() {
    // Shows the tip at most three times. Stored counts 0 to 2 show it and save 1 to 3. From a
    // stored 3 on, nothing is shown or written.
    int tip = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0)
        + 1;
    if (tip <= 3) {
      APP.showToast(R.string.tip_no_longpress_on_scroll);
      SPHelperTemp.getInstance().setInt("SCROLL_LONG",
          tip);
    }
  }

    public static class ViewHolder {
        public TextView likeTipText;
        public AnimateCircleImageView avatarView;
        public TextView levelView;
        public TextView likeCountText;
        public TextView remarkView;
        public ImageView authorIcon;
        public ViewGroup actionContainer;
        public ImageView vipIcon;
        public View dividerView;
        public TextView nickNameView;
        public ImageView privateIcon;
        public String tagText;
        public ImageView likeIcon;

        public ViewHolder() {
        }
    }

    /**
     * Animates each view's top margin and height from its start to its end value over duration
     * milliseconds. The four int arrays are read in step with targetViews and must be at least as
     * long. Each view's layout params must be RelativeLayout.LayoutParams. A null targetViews
     * array does nothing.
     */
    private void animateViewFrames(final View[] targetViews, final int[] startHeights, final int[] endHeights, final int[] startTopMargins, final int[] endTopMargins, int duration) {
        if (targetViews != null) {
            // View.setFrame is not public, so it is reached through reflection
            final Method setFrameMethod = Util.getMethod(View.class, "setFrame", new Class[]{int.class, int.class, int.class, int.class});
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                @TargetApi(11)
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = ((Float) animation.getAnimatedValue()).floatValue();
                    for (int i = 0; i < targetViews.length; i++) {
                        View view = targetViews[i];
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        float deltaTop;
                        // A start and end of both zero means this view's top margin is left as it
                        // is. The current topMargin is still used for the frame below.
                        if (!(startTopMargins[i] == 0 && endTopMargins[i] == 0)) {
                            // For example, margins 10 to 30 at value 0.33 give a delta of 6.6.
                            // Rounding up makes it 7.6, and the cast then gives a margin of 17. At
                            // value 0.25 the delta is exactly 5, so the margin is 15.
                            deltaTop = ((float) (endTopMargins[i] - startTopMargins[i])) * value;
                            // round a partial positive step up
                            if (deltaTop > 0.0f && deltaTop % 1.0f != 0.0f) {
                                deltaTop += 1.0f;
                            }
                            params.topMargin = (int) (deltaTop + ((float) startTopMargins[i]));
                        }
                        // The same zero/zero rule and rounding apply to the height.
                        if (!(startHeights[i] == 0 && endHeights[i] == 0)) {
                            float dh = ((float) (endHeights[i] - startHeights[i])) * value;
                            if (dh > 0.0f && dh % 1.0f != 0.0f) {
                                dh += 1.0f;
                            }
                            params.height = (int) (dh + ((float) startHeights[i]));
                        }
                        // setFrame places the view at once, keeping left and right and using the
                        // new margin and height as top and bottom. The changed params take effect
                        // at the next layout pass. If the method lookup returned null, only the
                        // params change.
                        try {
                            if (setFrameMethod != null) {
                                setFrameMethod.invoke(view, new Object[]{Integer.valueOf(view.getLeft()), Integer.valueOf(params.topMargin), Integer.valueOf(view.getRight()), Integer.valueOf(params.topMargin + params.height)});
                            }
                        } catch (IllegalAccessException e) {
                            LOG.e(e);
                        } catch (InvocationTargetException e) {
                            LOG.e(e);
                        }
                    }
                }
            });
            valueAnimator.setDuration((long) duration).start();
        }
    }

    /**
     * Returns null unless there is book detail data, an open book, and a live, non-finishing
     * activity. Callers must handle null.
     */
    private Bundle buildPageBundle(int chapterIndex, int catalogIndex, int pageIndex, int pageCount, boolean isChapterLastPage, boolean isNextFlip) {
        if (!(this.bookDetailData == null || this.layoutCore == null || !this.layoutCore.isBookOpened() || getActivity() == null || getActivity().isFinishing())) {
            Bundle bundle = new Bundle();
            bundle.putInt("catalog_index", catalogIndex);
            bundle.putInt("chapter_index", chapterIndex);
            if (this.layoutCore != null) {
                bundle.putInt("catalog_first_chapter_num", this.layoutCore.getChapterCountByCatalogIndexThreadSafety(-1));
                bundle.putBoolean("is_catalog_tail", this.layoutCore.isCatalogTailThreadSafety(catalogIndex, chapterIndex));
                bundle.putBoolean("is_catalog_first", this.layoutCore.isCatalogFirstThreadSafety(catalogIndex, chapterIndex));
                bundle.putInt("is_chapter_sub_index", this.layoutCore.getChapterSubIndexThreadSafety(catalogIndex, chapterIndex));
            }
            bundle.putInt("page_index", pageIndex);
            bundle.putBoolean("is_chapter_last_page", isChapterLastPage);
            bundle.putBoolean("is_next_flip", isNextFlip);
            bundle.putInt("page_count", pageCount);
            bundle.putString("book_detail_data", this.bookDetailData);
            if (this.bookView != null) {
                bundle.putInt("book_measure_width", this.bookView.getMeasuredWidth());
                bundle.putInt("book_measure_height", this.bookView.getMeasuredHeight());
                bundle.putBoolean("book_enable_show_system_bar", ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook) {
                    if (this.configChanger != null) {
                        bundle.putInt("book_edge_width", this.configChanger.getBookSideWidth());
                    }
                }
            }
            // Every bundle built here is marked as a patch.
            bundle.putBoolean("isPatch", true);
            int bookEffectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
            int screenDuration = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
            // layoutCore is known to be non-null here because of the guard at the top.
            bundle.putBoolean("is_auto_scrolling", this.layoutCore.mIsAutoScrolling);
            bundle.putInt("book_effect_mode", bookEffectMode);
            bundle.putInt("screen_duration", screenDuration);
            bundle.putBoolean("is_playing_tts", this.ttsController != null && this.ttsController.isActive());
            bundle.putBoolean("is_vlayout", isVerticalLayout());
            return bundle;
        }
        return null;
    }

    /**
     * Removes the patch page of every ad on the current page, except ads of the two types listed,
     * which are kept. A null or empty list and null entries are skipped.
     */
    private void removePatchAds() {
        if (this.layoutCore != null) {
            JNIAdItem[] adItems = this.layoutCore.getCurtPageAdList();
            if (adItems != null && adItems.length > 0) {
                for (JNIAdItem jniAdItem : adItems) {
                    if (!(jniAdItem == null || AdIdSpec.getAdType(jniAdItem.adId) == 117440512 || AdIdSpec.getAdType(jniAdItem.adId) == 150994944)) {
                        this.layoutCore.removePatchPage(jniAdItem.adId);
                    }
                }
            }
        }
    }

    public static ImagePopupViewer setEventHandler(BookBrowserFragment fragment, ImagePopupViewer bookStyleRelation) {
        fragment.bookStyleRelation = bookStyleRelation;
        return bookStyleRelation;
    }

    public static ReadDuration getReadDuration(BookBrowserFragment fragment) {
        return fragment.readDuration;
    }

    public static ReadDuration getSectionReadDuration(BookBrowserFragment fragment) {
        return fragment.altReadDuration;
    }

    /**
     * Returns isFreeTokenExpired(), not a separate enabled flag.
     */
    public static boolean isEnabled(BookBrowserFragment this2) {
        return this2.isFreeTokenExpired();
    }

    /**
     * Opens the idea dialog. With isHighlight it targets one paragraph; otherwise it targets the
     * whole current page and always creates a new idea.
     */
    private void showNoteDialog(ArrayList<IdeaItem> ideaItems, final boolean isHighlight, String content, int paraIndex, int ideaType) {
        String highlightContent;
        String ideaText;
        boolean createIdea;
        boolean mEnableSendIdeaOnlyForself;
        ArrayMap<String, String> args;
        if (isHighlight) {
            // For type 1, paraIndex arrives as a highlight key id and is turned into that
            // highlight's group id. If no highlight is found, the first idea item's group id is
            // used, and -1 if there are none. Type -3 keeps paraIndex as given; any other type
            // uses -1.
            if (ideaType == 1) {
                BookHighLight hl = DBAdapter.getInstance().queryHighLightByKeyID(paraIndex);
                if (hl != null) {
                    paraIndex = (int) hl.getGroupId();
                } else if (ideaItems != null && ideaItems.size() > 0) {
                    paraIndex = (int) ideaItems.get(0).getGroupId();
                } else {
                    paraIndex = -1;
                }
            } else if (ideaType != -3) {
                paraIndex = -1;
            }
            this.layoutCore.highlightParagraph(paraIndex);
            highlightContent = this.layoutCore.getHighlightContent(-1, 0);
            // The chapter index from the core is offset by one before the idea lookup.
            int chapterIndex = this.layoutCore.getHighlightParagraphChapterIndex() + 1;
            ideaText = this.ideaManager.getIdeaText(chapterIndex, paraIndex);
            // No stored idea text for this chapter and paragraph means the dialog creates an idea
            // rather than editing one.
            createIdea = TextUtils.isEmpty(ideaText);
            mEnableSendIdeaOnlyForself = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            args = new ArrayMap<>();
            args.put("way", "1");
            BEvent.event("ps_note", args);
        } else {
            highlightContent = this.layoutCore.getPageContent();
            mEnableSendIdeaOnlyForself = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            args = new ArrayMap<>();
            args.put("way", "1");
            BEvent.event("bkmu_idea", args);
            ideaText = "";
            paraIndex = -1;
            createIdea = true;
        }
        // The last flag is true only when a book item with a positive book id exists.
        Bundle createHintArguments = IdeaDialog.createHintArguments(highlightContent, content, ideaText, mEnableSendIdeaOnlyForself, this.bookController != null && this.bookController.getBookItem() != null && this.bookController.getBookItem().mBookID > 0);
        saveBookInfoToBundle(createHintArguments);
        final int finalParaIndex = paraIndex;
        final boolean finalEnableSelf = mEnableSendIdeaOnlyForself;
        final boolean finalIsNewIdea = createIdea;
        this.ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.SubmitListener() {
            @Override
            public void onSubmit(String content, String remark, boolean isPublic) {
                // The idea is saved first, on every submit, before any highlight work.
                BookBrowserFragment.saveIdea(BookBrowserFragment.this, content, remark, isPublic);
                if (isHighlight) {
                    int defValue = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    BaseBookReader reader = bookController;
                    boolean hasNote = false;
                    long id;
                    // Annotating readers re-highlight the chosen paragraph and add a highlight in
                    // the stored colour.
                    if (reader instanceof ReadingAnnotator) {
                        layoutCore.highlightParagraph(finalParaIndex);
                        BookBrowserFragment.setHighLight(BookBrowserFragment.this, ((ReadingAnnotator) bookController).addHighlight(null, defValue, false));
                        hasNote = BookBrowserFragment.getHighLight(BookBrowserFragment.this) != null && BookBrowserFragment.getHighLight(BookBrowserFragment.this).hasRemark;
                        id = BookBrowserFragment.setChapterLoadTime(BookBrowserFragment.this, BookBrowserFragment.getHighLight(BookBrowserFragment.this).id);
                        // An id of -1 means no new record id was produced. The existing record is
                        // then looked up by the key bookId + "_" + start + end, where the two
                        // positions are joined with no separator. Its id and remark are adopted
                        // and the record is written back.
                        if (id == -1) {
                            LocalIdeaBean ideaBean = DBAdapter.getInstance().queryHighLightByUnique(bookController.getBookItem().mBookID, bookController.getBookItem().mBookID + "_" + layoutCore.getHighlightPosition(true) + layoutCore.getHighlightPosition(false));
                            if (ideaBean != null) {
                                id = BookBrowserFragment.getHighLight(BookBrowserFragment.this).id = ideaBean.id;
                                if (BookBrowserFragment.getHighLight(BookBrowserFragment.this) != null) {
                                    BookBrowserFragment.getHighLight(BookBrowserFragment.this).remark = ideaBean.remark;
                                }
                                DBAdapter.getInstance().updateHighLight(BookBrowserFragment.getHighLight(BookBrowserFragment.this));
                            }
                        }
                    } else {
                        id = BookBrowserFragment.setChapterLoadTime(BookBrowserFragment.this, reader.getPositionOffset(content, defValue));
                    }
                    BookBrowserFragment.applyWebState(BookBrowserFragment.this, true);
                    TaskMgr.getInstance().addFeatureTask(16);
                    // The highlight is reloaded from the database and the note attached only when
                    // an id was resolved. A highlight that already had a remark gets a non-empty
                    // marker remark.
                    if (id != -1) {
                        BookBrowserFragment.setHighLight(BookBrowserFragment.this, DBAdapter.getInstance().queryHighLightByKeyID(id));
                        if (hasNote && BookBrowserFragment.getHighLight(BookBrowserFragment.this) != null) {
                            BookBrowserFragment.getHighLight(BookBrowserFragment.this).remark = "remark";
                        }
                        BookBrowserFragment.setHighlightNote(BookBrowserFragment.this, content, isPublic, remark, finalEnableSelf, finalIsNewIdea);
                    }
                } else if (!TextUtils.isEmpty(content)) {
                    BookBrowserFragment.updateRemarkFor(BookBrowserFragment.this, content, remark, isPublic);
                }
            }
        }, createHintArguments);
        this.ideaDialog.show();
        mControl.dissmiss(900000002);
        ArrayMap<String, String> needMapParams = new ArrayMap<>();
        needMapParams.put("page_type", "reading");
        needMapParams.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
        // bookController and its book item must be non-null here; they are dereferenced without a
        // check.
        needMapParams.put("page_key", String.valueOf(this.bookController.getBookItem().mBookID));
        needMapParams.put("cli_res_type", "take_note");
        needMapParams.put("cli_res_name", "\u5199\u60f3\u6cd5");
        needMapParams.put("block_type", "window");
        needMapParams.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
        BEvent.clickEvent(needMapParams, true, null);
    }

    public static void refreshPage(BookBrowserFragment fragment) {
        fragment.showErrorDialog();
    }

    public static CommonWindow getCommonWindow(BookBrowserFragment fragment) {
        return fragment.commonWindow;
    }

    public static void sendBundle(BookBrowserFragment fragment, Bundle bundle) {
        fragment.saveBookInfoToBundle(bundle);
    }

    /**
     * Requests a DRM timestamp. With no network it reports the reason to verifyTimeStamp and sends
     * no request. With dictEnabled it switches turn mode and posts a message instead. Otherwise
     * the request is asynchronous.
     */
    private final void downloadDrmTimestamp() {
        LOG.E("LOG", "down DRM TimeStamp");
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            verifyTimeStamp(null, "NET_TYPE_INVALID=true");
            return;
        }
        if (dictEnabled) {
            applyTurnMode(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper mDrmHelper = new DRMHelper();
        mDrmHelper.setListener(new DrmCallback() {
            @Override
            public void onComplete(final String result) {
                // Callbacks arrive off the UI thread, so their handling is posted to it.
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result of the file check on the completed response is stored through
                        // setLastChapterPending.
                        BookBrowserFragment.setLastChapterPending(BookBrowserFragment.this, BookBrowserFragment.isSameBookFile(BookBrowserFragment.this, result, "onComplete"));
                    }
                });
            }

            @Override
            public void onError(final String result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty error result is ignored. A longer one is cut to its first 500
                        // characters before being passed on.
                        if (!TextUtils.isEmpty(result)) {
                            String str = result;
                            if (result.length() > 500) {
                                str = result.substring(0, 500);
                            }
                            BookBrowserFragment.isSameBookFile(BookBrowserFragment.this, null, "onError=" + str);
                        }
                    }
                });
            }
        });
        mDrmHelper.requestTimeStamp();
    }

    /**
     * True only for a non-empty string that starts with the exact, case-sensitive prefix
     * "JsonParam:". Null gives false.
     */
    private boolean isJsonParam(String param) {
        return !TextUtils.isEmpty(param) && param.startsWith("JsonParam:");
    }

    private void openMoreSettings() {
        // Opening is deferred 300 ms. prepareForSettings runs inside the delayed task, just before
        // the activity starts.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment.this.prepareForSettings();
                Intent intent = new Intent(BookBrowserFragment.this.getActivity(), ActivityReaderSetting.class);
                intent.putExtra("free_type", BookBrowserFragment.this.isFreeModeActive());
                intent.putExtra("is_fine_book", BookBrowserFragment.this.isBookReady());
                intent.putExtra("title", "更多设置");
                intent.putExtra("setting_type", "default");
                BaseBookReader controller = BookBrowserFragment.this.bookController;
                // A book counts as local only when mBookID is 0. A missing controller or book item
                // reports false.
                boolean isNative = controller != null && controller.getBookItem() != null && BookBrowserFragment.this.bookController.getBookItem().mBookID == 0;
                intent.putExtra("setting_local_book", isNative);
                // Request code 17 must match the handling of this setting screen's result.
                BookBrowserFragment.this.startActivityForResult(intent, 17);
                Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                AutoReadRecorder.recordSettingOpen(BookBrowserFragment.this.getBookItemIdString(), BookBrowserFragment.this.getCurrentBookName());
            }
        }, 300);
    }

    public static void callUpdateReaderState(BookBrowserFragment fragment) {
        fragment.updateReaderState();
    }

    public static SerialBookRecommender getAdDialog(BookBrowserFragment fragment) {
        return fragment.serialBookRecommender;
    }

    private void releaseFontLoader() {
        // Playback is stopped before the reference is dropped, so a second call is a no-op.
        if (this.chapterCache != null) this.chapterCache.stopPlayback();
        this.chapterCache = null;
    }

    public final void onChapterReady(boolean bookChanged) {
        pageLoaded = true;
        if (this.isRefreshPending) {
            this.sendDelayedRefresh();
        }
        // Sticky flag: a true bookChanged sets it, and this method never clears it.
        positionChanged |= bookChanged;
        // Copying is turned off again for every newly ready page.
        copyAllowed = false;
        if (this.navigationCallback != null) {
            this.navigationCallback.onNavigationSuccess();
        }
        if (this.ttsController.hasPlayer()) {
            this.ttsController.updateNotification();
        }
        if (this.galleryManager != null) {
            this.galleryManager.reset();
        }
        boolean isNLs = this.bookController instanceof ChapterFooterProvider;
        if (isNLs) {
            ((ChapterFooterProvider)this.bookController).recordChapterEnd();
        }
        int chapIndexCur = this.lastChapterIndex;
        // lastChapterIndex holds the 1-based chapter number. Its initial -1 can never equal
        // getChapIndexCur() + 1 for a valid index, so the first chapter always refreshes ideas.
        int curChapter = this.layoutCore.getChapIndexCur() + 1;
        if (chapIndexCur != curChapter) {
            int refreshChapter = this.layoutCore.getChapIndexCur() + 1;
            this.lastChapterIndex = refreshChapter;
            this.ideaManager.refreshIdeas(refreshChapter, this.ideaIdsCallback);
            if (this.readWidget != null) {
                this.readWidget.refresh(getCurrentPosition());
            }
        }
        int currentChapterIndex = this.bookController.getCurrentChapterIndex();
        if (this.lastChapterIndex3 != currentChapterIndex) {
            int prevChapter = this.chapterIndex3;
            // A remembered chapterIndex3 survives only if it is the chapter right after the
            // current one. Otherwise it is reset to -1.
            if (prevChapter > -1 && prevChapter != currentChapterIndex + 1) {
                this.chapterIndex3 = -1;
            }
            this.lastChapterIndex3 = currentChapterIndex;
            this.downloadChapter(currentChapterIndex);
            if (this.twsManager != null && SleepTimerHelper.isRunning()) {
                this.twsManager.setCurrentChapterId(this.getCurrentChapterIndex());
                if (this.twsManager.isPlaying()) {
                    this.twsManager.loadCurAndNextAudio(this.getCurrentChapterIndex());
                }
            }
        }
        if (this.ttsController != null && this.ttsController.isActive()) {
            this.altReadDuration.appendChapter(String.valueOf(this.getCurrentChapterIndex()));
        } else {
            this.readDuration.appendChapter(String.valueOf(this.getCurrentChapterIndex()));
        }
        // The exposure event is sent only when the current page is an HTML fee page.
        if (this.layoutCore.isHtmlFeePageCur()) {
            Map<String, String> page = new ArrayMap<>();
            page.put("page_type", "reading");
            page.put("page_name", String.valueOf(bookController.getBookItem().mName));
            page.put("page_key", String.valueOf(bookController.getBookItem().mBookID));

            page.put("cli_res_type","show");
            page.put("block_type", "inset_page");
            page.put("block_name", "章节插页");

            BEvent.showEvent(page, true, null);
        }
        // The tail-page check runs one second later, after the page has settled. It reads
        // layoutCore again at that time rather than using the state at this call.
        this.getHandler().postDelayed(new Runnable() {
            public void run() {
                boolean loadFlag = layoutCore.isChapTailPageCur();
                // By Java precedence this reads (loadFlag && !restrainDriftBottle) ||
                // chapterTailShown || chapterTailPending. So after leaving a tail page that was
                // handled, the action runs once more with loadFlag false, and chapterTailShown
                // then drops back to false.
                if (loadFlag && !Utils.restrainDriftBottle || chapterTailShown || chapterTailPending) {
                    if (bookController != null) {
                        int chapterIndex = bookController.getCurrentChapterIndex();
                        handleMenuAction(BookBrowserFragment.this, chapterIndex, 1, loadFlag, null);
                        chapterTailPending = false;
                        chapterTailShown = loadFlag;
                    }
                }
                // restrainDriftBottle is one-shot: it suppresses at most one delayed check and is
                // cleared whether or not the action ran.
                Utils.restrainDriftBottle = false;
            }
        }, 1000);
        // Auto-scroll settings are reapplied only when the page effect mode is 0.
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 0) {
            this.applyAutoScrollConfig();
        }
        boolean loadFlag = ttsController != null && ttsController.isActive();
        ReadTimeTracker localManager;
        // During TTS, progress goes to the TTS-specific tracker and duration. Otherwise it goes to
        // the ordinary reading ones, so the two kinds of reading time are never mixed.
        if (loadFlag) {
            this.initReadTimeTracker();
            localManager = this.listeningTracker;
        } else {
            localManager = this.readingTracker;
        }

        if (localManager != null) {
            int chapterIndex = this.bookController.convertChapterIndex(this.layoutCore.getChapIndexCur());
            boolean isLastChapter = !layoutCore.hasNextChap();
            localManager.onPageRead(chapterIndex, 0, isLastChapter, layoutCore.getPageMinPercentInChapter(), layoutCore.getPageMaxPercentInChapter());
        }
        if(this.mPresenter != null) {
            this.mPresenter.sendPluginMessage(6, null);
        }
        updateUnlockAndAd();
    }

    private Bundle buildReadPageAdBundle() {
        // Returns null when the book is not open or the activity is gone or finishing, so callers
        // must handle null.
        if (layoutCore == null || !layoutCore.isBookOpened() || getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        boolean isGuideShowing = isGuideShowing();
        String bookId = getBookItemIdString();
        String chapName = getCurrentBookName();
        int chapIndex = this.bookController.toValidCatalogIndex(this.layoutCore.getChapIndexCur());
        float percentOfChapter = this.layoutCore.getPageMinPercentInChapter();
        boolean hasPrevChap = this.layoutCore.hasPrevChap();
        boolean mIsAutoScrolling = this.layoutCore.mIsAutoScrolling;
        boolean mIsChapterBottom = this.layoutCore.isChapTailPageCur();
        int mBookEffectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        int mScreenDirection = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
        boolean hasFreeRecord = this.mPresenter.hasFreeRecord();
        boolean isAsset = false;
        boolean isTimeFree = false;
        if (this.mPresenter.freeBookRecord != null) {
            isAsset = this.mPresenter.freeBookRecord.isAsset();
            isTimeFree = this.mPresenter.freeBookRecord.isTimeFree();
        }
        boolean mEnableVolumeKey = ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey;
        boolean isBookReady = isBookReady();

        boolean isTtsActive = ttsController != null && ttsController.isActive();
        boolean isBookFree = isBookFree();
        // Always true here, marking the bundle as built from this reader.
        boolean bookBrowser = true;
        return AdUtil.getReadPageAdBundle(isGuideShowing, bookId, chapName, chapIndex, "", percentOfChapter, hasPrevChap,
                mIsAutoScrolling, mEnableVolumeKey, mIsChapterBottom, mBookEffectMode, isBookReady,
                mScreenDirection, isTtsActive, isBookFree, isTimeFree, bookBrowser, hasFreeRecord,
                isAsset, isVerticalLayout(), needsFreeAd(), hasBottomAd());
    }

    /**
     * Returns the assigned event so the call can stand in an expression.
     */
    public static MotionEvent setFirstFingerDownEvent(BookBrowserFragment fragment, MotionEvent motionEvent) {
        fragment.firstFingerDownEvent = motionEvent;
        return motionEvent;
    }

    private void postDelayedTask(Runnable runnable) {
        // Removing the same Runnable first collapses calls within 200 ms into a single run,
        // measured from the last call.
        getHandler().removeCallbacks(runnable);
        getHandler().postDelayed(runnable, 200);
    }

    public static VideoPlayer setKeyEventHandler(BookBrowserFragment fragment, VideoPlayer handler) {
        fragment.keyEventHandler = handler;
        return handler;
    }

    // Re-evaluates unlock video exposure and bottom ad visibility when the page or ad state changed.
    private void updateUnlockAndAd() {
        // lastPageId and lastAdPosition start at -10, so the first call always evaluates. After
        // that, repeated calls for the same page and adPosition do nothing.
        if (!(this.lastPageId == getCurrentPosition() && this.lastAdPosition == adPosition)) {
            LOG.D("UnlockVideo", "检测是否要曝光章节解锁激励视频 和 隐藏底通广告 : " + getCurrentPosition() + " , " + this.bookController.getPageIndex() + " , " + this.adPosition);
            // The unlock video only applies when adPosition is exactly 0. Any other non-negative
            // value re-enables the bottom ad, and a negative value leaves the ad state untouched.
            if (this.mPresenter != null && this.mPresenter.canUnlockVideo(getCurrentPosition(), this.bookController.getPageIndex()) && adPosition == 0) {
                AdUtil.hideBottomAd(adView2);
                this.mPresenter.setUnlockProgress(getCurrentPosition());
            } else if (adPosition >= 0) {
                AdUtil.setBottomAdCanShow(this.adView2);
            }
            this.lastAdPosition = adPosition;
            lastPageId = getCurrentPosition();
        }
    }

    private void adjustScrollSpeed(int i) {
        // The sum is clamped to 1..100 before it is written to both the config and the layout
        // core, so they always agree.
        int tempSpeed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed + i;
        if (tempSpeed > 100) {
            tempSpeed = 100;
        }
        if (tempSpeed < 1) {
            tempSpeed = 1;
        }
        configChanger.autoScrollSpeedTo(tempSpeed);
        layoutCore.setConfigScrollSpeed(tempSpeed);
        // Stored speed and displayed speed run in opposite directions: the toast shows 101 -
        // speed. For example, 99 + 5 = 104 clamps to 100 and shows 1, while 3 - 5 = -2 clamps to 1
        // and shows 100.
        APP.showToast(APP.getString(R.string.tip_scroll_speed) + (101 - tempSpeed));
    }

    private void clearHighLight() {
        // The highlight is cleared before the view update so the redraw no longer shows it.
        bookHighLight = null;
        updateHighLightView(true);
    }

    private void showLostFontsDialog(String[] strArr) {
        if (strArr == null) {
            return;
        }
        // The tip is skipped while any of these popups is present or another window is showing.
        if (this.bookStyleRelation == null && this.keyEventHandler == null && this.chapterCache == null) {
            SPHelperTemp instance = SPHelperTemp.getInstance();
            // The lost-fonts tip shows at most once per day. The stored date is written only when
            // the window is actually shown.
            if (!Util.isToday(instance.getInt("showLostFonts", 0))) {
                boolean isPop = false;
                int length = strArr.length;

                // One non-empty font name is enough to show the tip. An empty or all-blank array
                // shows nothing.
                for(int i = 0; i < length; ++i) {
                    if (!TextUtils.isEmpty(strArr[i])) {
                        isPop = true;
                        break;
                    }
                }

                if (isPop && !this.mControl.hasShowWindow()) {
                    SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
                    WindowGravity gravity = new WindowGravity(getActivity().getApplicationContext());
                    View title = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.read_fonts_download, null);
                    gravity.setBodyView(title);
                    // The tip sits at the bottom edge.
                    gravity.setBodyGravity(Gravity.BOTTOM);
                    title.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The id must match the one passed to show below, or the tip stays
                            // open. The font screen opens 300 ms after dismissal.
                            mControl.dissmiss(900000004);
                            getHandler().postDelayed(new Runnable() {
                                public void run() {
                                    Plugin.startFont(BookBrowserFragment.this.getActivity(), null, 18);
                                }
                            }, 300);
                        }
                    });
                    gravity.setButtomBackground(R.drawable.bg_bar_buttom);
                    this.mControl.show(900000004, gravity);
                }

            }
        }
    }

    public static boolean setBookOpened(BookBrowserFragment fragment, boolean bookOpened) {
        fragment.mIsBookOpened = bookOpened;
        return bookOpened;
    }

    public static void callUpdateReaderLayout(BookBrowserFragment fragment) {
        fragment.updateReaderLayout();
    }

    public static FragmentPresenter obtainPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void callAddNote(BookBrowserFragment fragment, String content, String remark, int noteType) {
        fragment.addNote(content, remark, noteType);
    }

    private RectF toRectF(VideoDrawingCacheEntity videoDrawingCacheEntity) {
        // Coordinates are copied as given: left/top from the left point and right/bottom from the
        // right point, with no reordering.
        RectF from = new RectF();
        from.left = videoDrawingCacheEntity.getLeftX();
        from.top = videoDrawingCacheEntity.getLeftY();
        from.right = videoDrawingCacheEntity.getRightX();
        from.bottom = videoDrawingCacheEntity.getRightY();
        return from;
    }

    private void initKeyListener() {
        keyListener = new ReaderKeyListener();
    }

    /**
     * Builds the highlight popup for the selection at twoPointF and shows it. When keepHighlight
     * is false the current bookHighLight is dropped, so the selection is treated as new. When
     * withFocus is true, closing the popup clears the picture and leaves highlight mode.
     */
    private final void showHighlightMenu(TwoPointF twoPointF, boolean withFocus, boolean keepHighlight) {
        if (!keepHighlight) {
            bookHighLight = null;
        }
        int width = bookView.getMeasuredWidth();
        int height = bookView.getMeasuredHeight();
        int space = Util.dipToPixel(getActivity().getApplicationContext(), 10);
        int windowHeight = Util.dipToPixel(getActivity().getApplicationContext(), 60);
        int padding = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        float windowX = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        // The half height is integer division before the float cast: 60dp at density 2 gives
        // 120px, so the popup anchor is mPoint1.y + 60.
        float windowY = twoPointF.mPoint1.y + ((float) (windowHeight / 2));
        if (Util.dipToPixel(getActivity().getApplicationContext(), 350) <= width) {
            Util.dipToPixel(getActivity().getApplicationContext(), 350);
        }
        int screenWidth = ScreenUtils.getScreenSize()[0];
        int windowWidth = Util.dipToPixel(getActivity().getApplicationContext(),290);

        ArrayMap<String, String> params1 = new ArrayMap<>();
        // "tg" is sent as "1" when an existing highlight is kept and "0" otherwise.
        params1.put("tg", keepHighlight ? "1" : "0");
        BEvent.event("ps_menu",params1);

        // These stay empty when there is no book item, and the popup's boolean flag is true only
        // for a positive mBookID.
        String bookID = "";
        String bookName = "";
        if (bookController != null && bookController.getBookItem() != null) {
            bookID = String.valueOf(bookController.getBookItem().mBookID);
            bookName = bookController.getBookItem().mName;
        }

        WindowReadHighlight windowReadHighlight = new WindowReadHighlight(getActivity().getApplicationContext(), twoPointF, (bookController != null && bookController.getBookItem() != null && bookController.
                getBookItem().mBookID > 0), bookID, bookName, (int) windowX, (int) windowY, windowWidth, windowHeight, 0);
        windowReadHighlight.noPaddingTop = true;
        windowReadHighlight.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        if (bookController.isBookIdMissing()) {
            windowReadHighlight.hideError();
        }
        int paintColor;
        // An existing highlight always shows the rubber and keeps its own colour. A fresh
        // selection shows the rubber only if the core reports overlap for index 0 or 1, and uses
        // the saved colour preference, defaulting to -36352.
        if (bookHighLight != null) {
            windowReadHighlight.setShowRubber(true);
            paintColor = bookHighLight.color;
        } else {
            if (layoutCore.isHighlightOverlap(0) || layoutCore.isHighlightOverlap(1)) {
                windowReadHighlight.setShowRubber(true);
            }
            paintColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
        }
        windowReadHighlight.setPaintColor(paintColor);
        if (withFocus) {
            windowReadHighlight.enableFocus();
        } else {
            windowReadHighlight.disableFocus();
        }

        windowReadHighlight.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int i) {
            }

            @Override
            public void onClosed(int i) {
                // onClosed is reported for any window id, so only this popup's own close is
                // handled here.
                if (i == windowReadHighlight.getId()) {
                    if (withFocus) {
                        getHighLighter(BookBrowserFragment.this).clearPicture();
                        layoutCore.exitHighlight();
                    }
                    if (getGuideUI(BookBrowserFragment.this) != null && getGuideUI(BookBrowserFragment.this).getGuideSN() == 9527) {
                        getGuideUI(BookBrowserFragment.this).dismiss();
                    }
                }
            }
        });
        // Final copy of the colour chosen above, so the click listener can pass it in case 11.
        final int highlightColor = paintColor;
        windowReadHighlight.setListener(new WindowReadHighlight.OnHighlightClickListener() {
            @Override
            public void onClick(int i) {
                String highlightContent;
                String highlightContent2;
                int noteType = -1;
                String remark = "";
                // Cases 1 to 4 pass fixed values to updateFragmentIndex, and case 1 uses the same
                // value as the default colour preference.
                switch (i) {
                case 0:
                    runPendingRefresh(BookBrowserFragment.this);
                    return;
                case 1:
                    updateFragmentIndex(BookBrowserFragment.this, -36352);
                    return;
                case 2:
                    updateFragmentIndex(BookBrowserFragment.this, -11093194);
                    return;
                case 3:
                    updateFragmentIndex(BookBrowserFragment.this, -12408335);
                    return;
                case 4:
                    updateFragmentIndex(BookBrowserFragment.this, -6004769);
                    return;
                case 5:
                    BEvent.event("ps_delete");
                    deleteHighlight(BookBrowserFragment.this);
                    AutoReadRecorder.logAction(getBookItemIdString(), getCurrentBookName());
                    return;
                case 6:
                    toggleHighlightMark(BookBrowserFragment.this);
                    AutoReadRecorder.logMarkAction(getBookItemIdString(), getCurrentBookName());
                    return;
                case 7:
                    // When the layout is not ready, copying is refused with a toast and no copy
                    // action is recorded.
                    if (bookController != null && !bookController.isLayoutReady()) {
                        APP.showToast(R.string.book_forbiden_copy);
                        dispatchBookInit(BookBrowserFragment.this);
                        return;
                    }
                    copyHighlight(BookBrowserFragment.this);
                    AutoReadRecorder.logCopyAction(getBookItemIdString(), getCurrentBookName());
                    return;
                case 8:
                    showHighlightNote(BookBrowserFragment.this);
                    AutoReadRecorder.logNoteAction(getBookItemIdString(), getCurrentBookName());
                    return;
                case 9:
                    if (getBookHighLight(BookBrowserFragment.this) != null) {
                        highlightContent = getBookHighLight(BookBrowserFragment.this).summary;
                        noteType = getBookHighLight(BookBrowserFragment.this).mIdea.noteType;
                        remark = getBookHighLight(BookBrowserFragment.this).remark;
                    } else {
                        highlightContent = layoutCore.getHighlightContent(-1, 0);
                    }
                    // With the mLanguage option on, the text goes through convertStrFanJian mode 1
                    // before the idea editor opens.
                    if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                        highlightContent = core.convertStrFanJian(highlightContent, 1);
                    }
                    openIdeaEditor(BookBrowserFragment.this, highlightContent, remark, noteType);
                    return;
                case 10:
                    int installStatus = WindowReadHighlight.mInstallDictStatus;
                    // Status 2 or 3 opens the update dialog and status 1 starts the plugin
                    // download; any other status does neither. Every path still dispatches book
                    // init and stores the newest plugin version.
                    if (installStatus != 3 && installStatus != 2) {
                        if (installStatus == 1) {
                            downloadDictPlugin(BookBrowserFragment.this);
                        }
                    } else {
                        showTtsUpdateDialog();
                    }
                    dispatchBookInit(BookBrowserFragment.this);
                    double pluginNewestVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
                    SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) pluginNewestVersion);
                    BEvent.event("dict");
                    return;
                case 11:
                    jumpToPage(BookBrowserFragment.this, highlightColor, false);
                    AutoReadRecorder.logAction(getBookItemIdString(), getCurrentBookName());
                    return;
                case 12:
                    if (getBookHighLight(BookBrowserFragment.this) != null) {
                        highlightContent2 = getBookHighLight(BookBrowserFragment.this).summary;
                    } else {
                        highlightContent2 = layoutCore.getHighlightContent(-1, 0);
                    }
                    if (!TextUtils.isEmpty(highlightContent2)) {
                        // The search text is capped at 100 characters, so a 250-character
                        // selection sends its first 100. The event below records the same
                        // truncated text.
                        if (highlightContent2.length() > 100) {
                            highlightContent2 = highlightContent2.substring(0, 100);
                        }
                        searchHighlightText(BookBrowserFragment.this, false, getPageKey(BookBrowserFragment.this), ""+bookController.getCurrentChapterIndex(), highlightContent2);

                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_key = getPageKey(BookBrowserFragment.this);
                        // remark is never set in this case, so without a book item the page name
                        // is an empty string.
                        mapData.page_name = bookController.getBookItem() != null ? bookController.getBookItem().mName : remark;
                        mapData.cli_res_type = "search";
                        mapData.cli_res_name = highlightContent2;
                        mapData.block_type = "window";
                        mapData.block_name = "划线主题弹窗";
                        mapData.station_uid = "S156522805597359";
                        Util.clickEvent(mapData);
                    }

                    return;
                default:
                    return;
                }
            }
        });
        // The popup is fully configured before this check. With no content, the highlight is
        // cleared and the popup is never shown.
        String highlightContent = bookHighLight != null ? bookHighLight.summary : layoutCore.getHighlightContent(-1, 0);
        if (StringUtils.isNullString(highlightContent)) {
            clearHighLight();
            return;
        }
        String selectedText = highlightContent;
        windowReadHighlight.setDictListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                String url = null;
                // Views without a tag are ignored. The tag must be an integer string, otherwise
                // Integer.parseInt throws NumberFormatException.
                if (tag == null) {
                    return;
                }
                String text = selectedText == null ? "" : selectedText;
                int index = Integer.parseInt(view.getTag().toString());
                // Index 5 uses the plugin's search URL only when the plugin and its dictionary
                // path both exist, and falls back to the Baike search otherwise.
                if (index == 5) {
                    if (getDictPlugin(BookBrowserFragment.this) == null || getDictPlugin(BookBrowserFragment.this).getDictPath() == null) {
                        BEvent.event("baike_inquiry");
                        url = DictWrapper.generateBaikeSearchUrl(text);
                    } else {
                        BEvent.event("youdao_inquiry");
                        url = DictPlugin.buildSearchUrl(text);
                    }
                } else if (index == 4) {
                    url = DictWrapper.generateIcibaSearchUrl(text);
                } else if (index == 3) {
                    BEvent.event("baike_inquiry");
                    url = DictWrapper.generateBaikeSearchUrl(text);
                }
                OnlineNavigator.openOnlineUrlWithShelf(BookBrowserFragment.this.getActivity(), url, false);
                Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.options_panel_enter, 0);
            }
        });
        mControl.show(900000003, windowReadHighlight);
        // Participle detection runs on the text as selected, before the lower-casing below.
        boolean isStringParticiple = layoutCore.isStringParticiple(highlightContent);
        if (isDictAvailable() || isDictSupported()) {
            try {
                // If lower-casing throws, the original text is kept.
                highlightContent = highlightContent.toLowerCase();
            } catch (Throwable ignored) {
            }
            // The dictionary counts as enabled when the switch was never stored.
            boolean dictDisabled = !SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true);
            // dictionary plugins older than version 4 are treated as disabled
            if (!dictDisabled && dictPlugin2 != null && dictPlugin2.getManifest() != null && dictPlugin2.getManifest().getVersion() < 4.0) {
                dictDisabled = true;
            }
            DictPlugin dictPlugin = dictPlugin2;
            windowReadHighlight.setDictText(highlightContent, dictPlugin != null ? dictPlugin.getDictPath() : null, isStringParticiple, dictDisabled);
        }
        windowReadHighlight.setParams((int) windowX, (int) windowY, windowWidth, windowHeight, twoPointF, width, height, 0, padding, space);
    }

    /**
     * Listens through the local broadcast manager, so the three actions reach freeAdReceiver only
     * when sent through that channel.
     */
    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeAdBroadCast");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("action_no_ad_gift");
        PluginRely.registerReceiverLocalBroadCast(mFreeAdReceiver, filter);
    }

    public static void refreshHighlightState(BookBrowserFragment bookBrowserFragment) {
        bookBrowserFragment.postDelayedRefresh();
    }

    public static void applyTtsConfig(BookBrowserFragment bookBrowserFragment, WindowReadTTS windowReadTTS, Config_Read config_Read) {
        bookBrowserFragment.prepareTtsMode(windowReadTTS, config_Read);
    }

    /**
     * Static accessors let other window and menu classes reach this fragment's non-public members.
     */
    public static FragmentPresenter getPresenterForWindow(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    public static boolean isFullscreenMode(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.fullscreenMode;
    }

    public static ReadMenu_Bar getReadMenuBar(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.readMenuBar;
    }

    public static void handleMenuAction(BookBrowserFragment bookBrowserFragment, int chapterIndex, int type, boolean tailPage, Bundle bundle) {
        bookBrowserFragment.dispatchMenuAction(chapterIndex, type, tailPage, bundle);
    }

    public static FragmentPresenter getPresenterForTitle(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    private void updateFullscreenBackground() {

        // landscape outside free mode, or a screen at least 1.89 times as tall as wide
        if (!bookBrowserActivity.isScreenPortrait()
                && !isFreeModeActive()
                || pageHeight * 1.0F / pageWidth >= 1.89F) {
            layoutCore.setForceFullscreenBgContainLayout(true);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(false);
        }

    }

    /**
     * An opened book's own layout choice wins over the global read config.
     */
    private boolean isVerticalLayout() {
        if (bookController != null && bookController.isBookOpened()) {
            return bookController.useVerticalLayout();
        }
        return ConfigMgr.getInstance().getReadConfig().mIsVLayout;
    }

    public static FragmentPresenter getPresenterForMenu(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    /**
     * Chapter ads load at most once per fragment. The flag is set before loading, so later calls
     * only log, even if that load produced nothing. A book item is required.
     */
    private void insertChapterPageAd() {
        LOG.D("chapad2", "insertChapPageAdv mIsChapPageAdvInserted: " + isLannoRiaInserted);
        if (!isLannoRiaInserted && bookController != null && bookController.getBookItem() != null) {
            isLannoRiaInserted = true;
            LannoRiaLoader loader = new LannoRiaLoader(layoutCore, bookController.getBookItem().mBookID);
            loader.loadChapterAds();
        } else {
            LOG.D("chapad2", "insertChapPageAdv not valid, so return");
        }
    }

    public static class RecommendHolder extends ViewHolder {

        public TextView titleView;

        public RecommendHolder() {
        }
    }

    public class DownloadCancelListener implements APP.OnCancelListener {
        @Override // com.torbedor.iReader.app.APP.OnCancelListener
        public void onCancel(Object obj) {
            // The cancel payload must be the task key as a String. Auto scroll is stopped after
            // the cancel, and the core is told the download ended without success.
            ChapterDownloadManager.getInstance().cancelTask((String) obj);
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    /**
     * Detaches the window only if it has a parent. Both window references and the string callback
     * are always cleared, so calling this again is harmless.
     */
    private void removeCommonWindow() {
        if (commonWindow != null) {
            ViewGroup view = (ViewGroup) commonWindow.getParent();
            if (view != null) {
                view.removeView(commonWindow);
            }
        }
        commonWindow = null;
        mWebWindow = null;
        WindowManager2.getInstance().setStringCallback(null);
    }

    /**
     * Returns the argument so the assignment can be used inside an expression.
     */
    public static boolean setBookLoading(BookBrowserFragment fragment, boolean z) {
        fragment.isBookLoading = z;
        return z;
    }

    /**
     * The rest reminder is scheduled before the setting is read, so it runs even if the read
     * fails. Any failure, such as a missing setting or a detached fragment, is only logged and the
     * previous timeout stays.
     */
    private void restoreScreenTimeout() {
        scheduleRestReminder();
        try {
            bookBrowserActivity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(), "screen_off_timeout");
            bookBrowserActivity.restScreenOn();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Any pending task is released before a new player replaces keyEventHandler. The reading
     * pendant stays hidden while the popup is open and comes back on cancel. Only str1 of the
     * message is used.
     */
    private final void showHighLightPopup(JNIMessageStrs strs, Rect rect) {
        releasePendingTask();
        keyEventHandler = new VideoPlayer(getActivity(), bookController, popupContainer, rect);
        keyEventHandler.setPlaybackListener(new MenuCallback() {
            @Override
            public void onCancel() {
                BookBrowserFragment.setFontTask(BookBrowserFragment.this, null);
                if (BookBrowserFragment.getReadWidget(BookBrowserFragment.this) != null) {
                    BookBrowserFragment.getReadWidget(BookBrowserFragment.this).showReadingPendantView();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
            }
        });
        if (readWidget != null) {
            readWidget.hideReadingPendantView();
        }
        keyEventHandler.openVideo(strs.str1);
    }

    /**
     * layoutCore supplies the current chapter, so no request is made without it. The chapter is
     * clamped to a valid catalog index before it goes into the bundle.
     */
    private void requestAd() {
        if (layoutCore == null) {
            return;
        }

        if (adPosManager != null) {
            Bundle bundle = new Bundle();
            bundle.putString("book_id", getBookItemIdString());
            bundle.putBoolean("is_finebook", isFineBook());
            bundle.putInt("chapter_index", bookController.toValidCatalogIndex(layoutCore.getChapIndexCur()));
            bundle.putBoolean("is_tokenExpireTime", isTokenExpireTime());
            bundle.putBoolean("is_RejectADSettingsClose", isRejectADSettingsClose());
            adPosManager.loadAd(getActivity(), bundle);
        }
    }

    /**
     * Runs only for the special book type and only when the order dispatcher can start. exitSaved
     * is set before the download, and the progress dialog is hidden first on both success and
     * failure.
     */
    private void tryStartSerializedEpubOrder(boolean orderByBook, int i) {
        if (isSpecialBookType() && OrderFeeDispatcher.getInstance().isOrderPending()) {
            exitSaved = true;
            OrderFeeDispatcher.getInstance().resetState();
            APP.showProgressDialog(ResourceStrings.OPENING_TIP, new OrderFeeDispatcher.ProgressCancelListener());
            DownloadManager.getInstance().startDownload(new DownloadCallback() {
                @Override
                public void onResult(ChapterTask chapterTask, boolean z, Object obj) {
                    APP.hideProgressDialog();
                    if (z) {
                        // On success there are three routes. With the menu hidden, the deferred
                        // action runs. With no per-book order or no loaded book item, the page is
                        // refreshed at chapter i and the chapter reloaded with -1. Otherwise the
                        // error log is reset and the book is reopened at chapter i.
                        if (!BookBrowserFragment.isMenuVisible(BookBrowserFragment.this)) {
                            BookBrowserFragment.invokeDpzAction(BookBrowserFragment.this);
                        } else if (!orderByBook || bookController == null || bookController.getBookItem() == null) {
                            BookBrowserFragment.setPendingBookKey(BookBrowserFragment.this, "tryStartSerializedEpubOrderTask");
                            BookBrowserFragment.refreshPage(BookBrowserFragment.this, BookBrowserFragment.this.getIntBookId(), i, false);
                            BookBrowserFragment.this.reloadChapter(-1);
                        } else {
                            OpenBookFailUploader.getInstance().clearErrorLog();
                            OpenBookFailUploader.getInstance().appendError("chapFee,tryStartSerializedEpubOrderTask,bookId=" + bookController.getBookItem().mBookID + ",chapter=" + i);
                            BookBrowserFragment.startSerializedEpubTask(BookBrowserFragment.this, bookController.getBookItem().mBookID, i, true);
                        }
                    } else {
                        // On failure, auto-scroll stops and the core is told the chapter download
                        // did not finish, so it does not keep waiting.
                        BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            });
        }
    }

    private final void logVisibility(boolean z) {
        LOG.E("LOG", "setVisibility:" + z);
    }

    private void checkAudioVisibility() {
        if (shouldShowImportDialog()) {
            updateBookStatistics();
        }
        exitReader();
    }

    private void postCheckShowAudio() {
        LOG.D("READING_postCheckShowAudio", "postCheckShowAudio");
        if (!isAddedToShelf && rootLayout != null) {
            if (canShowPageEffect() || canShowReadAd()) {
                // isAddedToShelf acts as a once-only latch. It is set before posting, so repeated
                // calls inside the 200 ms delay post nothing further.
                isAddedToShelf = true;
                rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (BookBrowserFragment.isRelationPending(BookBrowserFragment.this)) {
                            BookBrowserFragment.applyTurnPageState(BookBrowserFragment.this, true);
                        }
                        BookBrowserFragment.updateChapterState(BookBrowserFragment.this, false, false);
                        BookBrowserFragment.setSwitchPending(BookBrowserFragment.this, false);
                    }
                }, 200L);
            }
        }
    }

    public static void refreshReadingState(BookBrowserFragment fragment) {
        fragment.openBbsDelayed();
    }

    public static boolean getAdHiddenFlag(BookBrowserFragment fragment) {
        return fragment.isAdHidden;
    }

    public static void openTtsMode(BookBrowserFragment fragment) {
        fragment.startTtsPlugin();
    }

    public static void refreshPageState(BookBrowserFragment fragment) {
        fragment.showFontWindow();
    }

    public static ReadMenu_Bar setReadMenuBar(BookBrowserFragment fragment, ReadMenu_Bar readMenu_Bar) {
        fragment.readMenuBar = readMenu_Bar;
        return readMenu_Bar;
    }

    public static void refreshPendingState(BookBrowserFragment fragment) {
        fragment.copySummary();
    }

    public static String buildDownloadUrl(BookBrowserFragment fragment, String first, String second, boolean flag) {
        return fragment.buildRenameLog(first, second, flag);
    }

    public static boolean drawVideoCache(BookBrowserFragment fragment, Canvas canvas, VideoDrawingCacheEntity entity) {
        return fragment.drawVideoEntity(canvas, entity);
    }

    /**
     * No-op without a layout core. The second log records the inverted value, meaning the page is
     * locked when touch is disabled.
     */
    private void setKeyTouchEnabled(boolean z) {
        if (layoutCore == null) {
            return;
        }

        LOG.E("JTY", "setConfigEnableKeyTouchEvent = " + z);
        LOG.I("驻停", "引擎锁定阅读页 = " + !z);
        layoutCore.setConfigEnableKeyTouchEvent(z);
    }

    /**
     * Returns lastChapterIndex, which is -1 until it is set.
     */
    public static int getBookIdOf(BookBrowserFragment fragment) {
        return fragment.lastChapterIndex;
    }

    public static IdeaDialog setIdeaDialog(BookBrowserFragment fragment, IdeaDialog ideaDialog) {
        fragment.ideaDialog = ideaDialog;
        return ideaDialog;
    }

    private void openSendGiftFragment() {
        Bundle bundle = new Bundle();
        // When there is no controller or book item, the bundle stays empty but is still
        // dispatched.
        if (!(bookController == null || bookController.getBookItem() == null || bookController.getBookItem() == null)) {
            bundle.putString("id", String.valueOf(bookController.getBookItem().mBookID));
            bundle.putInt("chapterId", bookController.getCurrentChapterIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", bookController.getBookItem().mName);
            GiftStatistics.logGiftOpen(String.valueOf(bookController.getBookItem().mBookID), bookController.getBookItem().mName);
        }
        // Dispatch happens only while attached to an activity.
        if (getActivity() != null) {
            PageRouter.dispatchUrl(true, getActivity(), PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment", bundle, 8457, true);
        }
    }

    public static void applyWebState(BookBrowserFragment fragment, boolean z) {
        fragment.updateWebWindow(z);
    }

    /**
     * Expects bookController to be non-null on both branches. clearHighLight always runs last,
     * whether or not a highlight existed.
     */
    private void saveHighLightNote() {
        if (bookHighLight != null) {
            bookController.deleteIdea(bookHighLight);
            // the highlight may have been cleared while its idea was deleted
            if (bookHighLight != null) {
                // The cloud key is queued with type 2 only when the book fingerprint is not blank.
                // The highlight field is cleared either way.
                String computeBookFingerprint = CloudBookUtils.computeBookFingerprint(bookController.getBookItem());
                if (!StringUtils.isBlank(computeBookFingerprint)) {
                    String buildKey = CloudBookUtils.buildKey(computeBookFingerprint, bookHighLight.positionS, bookHighLight.positionE);
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(buildKey);
                    CloudManager.getInstance().queueIdsUnconditional(2, computeBookFingerprint, arrayList);
                }
                bookHighLight = null;
            }
        } else {
            bookController.refreshLayout();
        }
        clearHighLight();
    }

    public static FragmentPresenter getFragmentPresenter2(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void startSerializedEpubTask(BookBrowserFragment fragment, int i, int i2, boolean z) {
        fragment.openBookInternal(i, i2, z);
    }

    public static FragmentPresenter getPresenterRef2(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void updateChapterState(BookBrowserFragment fragment, boolean z, boolean z2) {
        fragment.onLegacyFlagChanged(z, z2);
    }

    /**
     * Writes the destroyed flag and returns the value passed in.
     */
    public static boolean setAdLoading(BookBrowserFragment fragment, boolean z) {
        fragment.destroyed = z;
        return z;
    }

    public static void applyHighLightList(BookBrowserFragment fragment, ArrayList arrayList) {
        fragment.saveBookMarks(arrayList);
    }

    public static Runnable getPendingRunnable(BookBrowserFragment fragment) {
        return fragment.mOpenLocalImageTask;
    }

    public static int getReadingProgress(BookBrowserFragment fragment) {
        return fragment.getCurrentPosition();
    }

    /**
     * The layout is hidden only when it is currently visible.
     */
    private void hideAudioLayout() {
        if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setVisibility(View.GONE);
        }
    }

    public static IAdPosManager getSecondAdPosManager(BookBrowserFragment fragment) {
        return fragment.adPosManager3;
    }

    /**
     * When the decor view is at least as wide as the display, the bar is padded by the status bar
     * height. A narrower window turns the tint off and uses zero padding.
     */
    private void applyBarPadding(ReadMenu_Bar readMenu_Bar) {
        if (readMenu_Bar != null) {
            // Nothing is changed while detached from an activity or before a window exists.
            if (getActivity() == null || getActivity().getWindow() == null) {
                return;
            }
            if (getActivity().getWindow().getDecorView().getWidth() >= DeviceInfor.DisplayWidth()) {
                readMenu_Bar.setBarPadding(getStatusBarHeight(getActivity()));
            } else {
                SystemBarUtil.setSystemBarEnabled(systemBarTintManager, false);
                readMenu_Bar.setBarPadding(0);
            }
        }
    }

    private boolean isGuideShowing() {
        return guideUI != null && guideUI.isShowing();
    }

    /**
     * Event 12 refreshes views and records a shelf add, event 11 records a removal, and any other
     * event is ignored. The menu-shown record is written right after show, not on an event.
     */
    private void showFooterMenu(int i, int i2) {
        new FooterMenu().show(getContext(), i, i2, new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object obj) {
                if (event == 12) {
                    BookBrowserFragment.refreshViews(BookBrowserFragment.this);
                    AutoReadRecorder.recordShelfAdd(getBookItemIdString(), getCurrentBookName());
                } else if (event == 11) {
                    AutoReadRecorder.recordShelfRemove(getBookItemIdString(), getCurrentBookName());
                }
            }
        });
        AutoReadRecorder.recordMenuShown(getBookItemIdString(), getCurrentBookName());
    }

    /**
     * plugin_dict2 is preferred. plugin_dict is created only when the newer plugin is not ready,
     * and its dictionary loads only if it is installed.
     */
    private void initDictPlugins() {
        newDictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDictPluginReady()) {
            newDictPlugin.initDictionary();
        } else {
            dictPlugin = (DictPluginInstaller) PluginFactory.createPlugin("plugin_dict");
            if (isDictPluginInstalled()) {
                DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                // The file name is appended with no separator, so the plugin directory string has
                // to end with one.
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + "dict.utf8.xdb");
            }
        }
    }

    public static boolean setSwitchPending(BookBrowserFragment bookBrowserFragment, boolean z) {
        bookBrowserFragment.isAddedToShelf = z;
        return z;
    }

    /**
     * Turns to the chapter after chapIndex. A local file is used directly; otherwise it is
     * downloaded. When isOpeningBook is false, the book is opened instead of reloading one
     * chapter.
     */
    private void onSerializedEpubJNITurnChap(int bookId, int chapIndex, boolean silent, final TtsCallback callback) {
        int nextChapIndex = chapIndex + 1;
        if (FILE.isExist(PATH.getSerializedEpubChapPathName(bookId, nextChapIndex))) {
            if (!isOpeningBook) {
                openBook();
            } else {
                bookTitle = "onSerializedEpubJNITurnChap.isExist";
                onChapterDownloadFinished(bookId, nextChapIndex, false);
                reloadChapter(nextChapIndex);
            }
        } else {
            OpenBookFailUploader.getInstance().clearErrorLog();
            OpenBookFailUploader.getInstance()
                    .appendError("chapFee,onSerializedEpubJNITurnChap,bookId=" + bookId + ",chapter=" + nextChapIndex);
            // Marks a chapter request as in flight. Both the download callback and the cancel
            // listener reset it to -1.
            pendingChapIndex = nextChapIndex;
            OrderFeeDispatcher.getInstance().requestChapFee(bookId, nextChapIndex, new DownloadCallback() {
                @Override
                public void onResult(ChapterTask task, boolean finished, Object data) {
                    // Runs on every outcome, so the pending index is cleared and the progress
                    // dialog hidden before success or failure is handled.
                    BookBrowserFragment.setPendingChapIndex(BookBrowserFragment.this, -1);
                    APP.hideProgressDialog();
                    boolean exist;
                    if (finished) {
                        // Success of the task alone is not trusted: the chapter file is checked
                        // again, and a missing file falls through to the failure path below.
                        exist = FILE.isExist(PATH.getSerializedEpubChapPathName(bookId, chapIndex + 1));
                        if (exist) {
                            if (!BookBrowserFragment.isBookOpening(BookBrowserFragment.this)) {
                                BookBrowserFragment.callOpenBook(BookBrowserFragment.this);
                            } else {
                                BookBrowserFragment.setBookTitle(BookBrowserFragment.this,
                                        "onSerializedEpubJNITurnChap.chapFee");
                                BookBrowserFragment.callChapterDownloadFinished(BookBrowserFragment.this, bookId,
                                        chapIndex + 1, false);
                                BookBrowserFragment.this.reloadChapter(chapIndex + 1);
                            }
                        }
                    } else {
                        // This branch always sets exist to false, so an unfinished task is treated
                        // like a missing file.
                        exist = finished;
                    }
                    if (!exist) {
                        // A listening reader that asked for the chapter is told it failed.
                        if (callback != null) {
                            callback.execute();
                        }
                        // The book is not open yet, so a failed chapter cannot be shown and the
                        // fragment finishes. Error 9 is reported only while isLoadingDone is
                        // false.
                        if (!BookBrowserFragment.isBookOpening(BookBrowserFragment.this)) {
                            if (!BookBrowserFragment.isLoadingDone(BookBrowserFragment.this)) {
                                String message = "on onSerializedEpubJNITurnChap -- taskFinish=" + finished;
                                String detail = !finished
                                        ? new StringBuilder().append(message).append(", data=")
                                        .append(data == null ? "null" : data.toString()).toString() : message;
                                BookBrowserFragment.reportOpenError(BookBrowserFragment.this, 9, null, detail + "::");
                            }
                            BookBrowserFragment.this.finish();
                        } else {
                            APP.showToast(BookBrowserFragment.this.getResources()
                                    .getString(R.string.chapter_accept_fail));
                            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                        }
                        if (BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this) != null
                                && BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).isShown()) {
                            BookBrowserFragment.getReadMenuBar(BookBrowserFragment.this).refreshChapUI();
                        }
                    }
                }
            }, silent);
            // Silent downloads show no progress dialog, so they have no cancel path.
            if (silent) {
                return;
            }
            showProgressDialog(ResStrings.LOADING, new OrderFeeDispatcher.ProgressCancelListener() {
                @Override
                public void onCancel(Object o) {
                    // Cancelling does the same as a failure on an open book: stop auto scroll,
                    // report the failed download and clear the pending index.
                    BookBrowserFragment.setProgressCanceled(BookBrowserFragment.this, true);
                    super.onCancel(o);
                    BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                    BookBrowserFragment.setPendingChapIndex(BookBrowserFragment.this, -1);
                }
            }, null);
        }
    }

    public static boolean setCustomDistanceShowing(BookBrowserFragment bookBrowserFragment, boolean z) {
        bookBrowserFragment.isCustomDistanceShowing = z;
        return z;
    }

    public static IReadWidget getReadWidget2(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.readWidget;
    }

    /**
     * Does nothing without a handler. The task runs after the system long-press timeout, and a
     * single instance is reused so one pending post can be found by reference.
     */
    private void scheduleLongPress() {
        if (getHandler() == null) {
            return;
        }
        if (delayedRefreshTask == null) {
            delayedRefreshTask = new DelayedRefreshTask();
        }
        getHandler().postDelayed(delayedRefreshTask, ViewConfiguration.getLongPressTimeout());
    }

    public static boolean isScrollSuspended(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mIsBookOpened;
    }

    /**
     * Returns true only when the exit reward footer was shown; the caller then knows it was
     * handled.
     */
    private boolean checkExitTaskReward() {
        if (!isOpeningBook) return false;
        if (isExitBlocked()) return false;
        ReadTimeDataSource dataSource = ReadTimeDataSource.getInstance();
        ReadTimeBean readTimeBean = dataSource.getReadTimeBean();
        // Stored time for today plus the time of the current session.
        int todayTime = readTimeBean.getTodayReadTime() + readTimeBean.getCurReadTime();
        Bundle taskInfo = ProxyCommands.getReadTaskInfo();
        int i = -1;
        int i2;
        if (taskInfo != null) {
            i = taskInfo.getInt("param_cur_task_coin", -1);
            i2 = taskInfo.getInt("param_cur_task_time", -1);
        } else {
            i2 = -1;
        }
        LOG.E("退出阅读", "金币数 " + i);
        LOG.E("退出阅读", "今天阅读时长 " + todayTime);
        LOG.E("退出阅读", "阅读任务完成时间 " + i2);
        // Needs more than one minute since lastVideoFrameTime and a positive task time and coin
        // count; a missing bundle leaves both at -1 and fails. It fires within 5 units of the
        // target, e.g. target 30 and today 26 gives 31 >= 30 and passes 4 as the remainder. Past
        // the target the remainder is negative, e.g. 40 gives -10.
        if (System.currentTimeMillis() - this.lastVideoFrameTime > 60000L && i2 > 0 && i > 0 && todayTime + 5 >= i2) {
            showFooterMenu(i2 - todayTime, i);
            return true;
        }
        return false;
    }

    private void saveBookMarks(ArrayList<BookMark> arrayList) {
        String computeBookFingerprint;
        // Book types 3 and 4 and books without a fingerprint never sync bookmarks.
        if (bookController.getBookItem().mType == 3) {
            return;
        }
        if (bookController.getBookItem().mType == 4) {
            return;
        }

        if (StringUtils.isBlank(computeBookFingerprint = CloudBookUtils.computeBookFingerprint(bookController.getBookItem()))) {
            return;
        }
        ArrayList<String> pairKeys = new ArrayList<>();
        // A null list is treated as empty, so command 1 is still sent with no keys.
        int size = arrayList == null ? 0 : arrayList.size();
        for (int i = 0; i < size; i++) {
            pairKeys.add(CloudBookUtils.buildPairKey(computeBookFingerprint, arrayList.get(i).mPositon));
        }
        CloudManager.getInstance().queueIdsUnconditional(1, computeBookFingerprint, pairKeys);

    }

    public static boolean isLoadingDone(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.isBookLoading;
    }

    /**
     * Null or empty input gives null, not an empty array. Each element is trimmed and must be
     * non-null. Text that cannot be parsed becomes -1, so {" 3", "x"} gives {3, -1} and a literal
     * "-1" cannot be told apart from an error.
     */
    public static int[] parseIntArray(String[] strArr) {
        if (strArr == null || strArr.length == 0) {
            return null;
        }
        int[] iArr = new int[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            try {
                iArr[i] = Integer.parseInt(strArr[i].trim());
            } catch (NumberFormatException unused) {
                iArr[i] = -1;
            }
        }
        return iArr;
    }

    private boolean refreshCatalog() {
        if (layoutCore == null) {
            return false;
        }
        List chapterItems = bookController.getChapters(false);
        if (chapterItems != null) {
            int size = chapterItems.size();
            // An empty chapter list returns before clearCatalogList, so the catalog already in the
            // layout core is kept.
            if (size <= 0) {
                return false;
            }
            layoutCore.clearCatalogList();
            layoutCore.addCatalogStart(bookController.getCatalogType(), bookController.getErrorCode());
            for (int i = 0; i < size; i++) {
                ChapterItem chapterItem = (ChapterItem) chapterItems.get(i);
                // Only EBK3ChapterItem entries reach the catalog; other items are skipped between
                // the start and over calls.
                if (chapterItem != null && (chapterItem instanceof EBK3ChapterItem)) {
                    EBK3ChapterItem eBK3ChapterItem = (EBK3ChapterItem) chapterItem;
                    layoutCore.addCatalogItem(eBK3ChapterItem.mName, eBK3ChapterItem.mWordCount, eBK3ChapterItem.getChapIndex(), eBK3ChapterItem.getEditVersion(), eBK3ChapterItem.isDeleted());
                }
            }

            layoutCore.addCatalogOver();
            return true;
        }

        return false;
    }

    public static ReadTimeTracker getReadingTracker(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.readingTracker;
    }

    private final void showPopupAt(JNIMessageStrs jNIMessageStrs, int i, Rect rect, boolean z) {
        // No popup over an HTML fee page or while a popup tip is set.
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        if (!TextUtils.isEmpty(getPopupTip())) {
            return;
        }
        // Works on a copy so that the caller's rect is never shifted.
        Rect popupRect = new Rect(rect);
        // API 19 以下显示状态栏时，弹窗区域按状态栏高度下移
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            int statusBarHeight = Util.getStatusBarHeight();
            popupRect.top += statusBarHeight;
            popupRect.bottom += statusBarHeight;
        }
        bookStyleRelation = new ImagePopupViewer(getActivity(), popupContainer, popupRect,
                new PinchImageView.onImageViewStateChangeListener() {
                    @Override
                    public void onImageViewDismiss() {
                        // Dismissing the image viewer clears the event handler.
                        BookBrowserFragment.setEventHandler(BookBrowserFragment.this, null);
                    }

                    @Override
                    public void onImageViewShow() {
                    }

                    @Override
                    public void onShareHide() {
                    }

                    @Override
                    public void onShareShow() {
                    }
                });
        bookStyleRelation.show(layoutCore, jNIMessageStrs.str1, jNIMessageStrs.str2, z, false);
    }

    private void sendDelayedRefresh() {
        getHandler().sendEmptyMessageDelayed(200004, 200L);// 200 毫秒.
    }

    /** Case 11 of the highlight menu (划线): the selection is highlighted in the colour in use. */
    public static void jumpToPage(BookBrowserFragment bookBrowserFragment, int i, boolean z) {
        bookBrowserFragment.setHighlightColor(i, z);
    }

    private boolean canShowReadAd() {
        // layoutCore is checked first, so the calls after it never run on null. Every condition
        // must hold; the last accepts either free mode or the AdManager check.
        return layoutCore != null //
                && layoutCore.isBookOpened() //
                && !layoutCore.mIsAutoScrolling //
                && !layoutCore.isHtmlFeePageCur() //
                && needsFreeAd() //
                && (FreeControl.getInstance().isCurrentFreeMode() //
                || AdManager.getInstance().isReadingModeBlocked(ttsController, layoutCore, needsFreeAd()));
    }

    public static String getBookPath(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.bookPath;
    }

    public static void refreshFromFragment(BookBrowserFragment bookBrowserFragment) {
        bookBrowserFragment.downloadRemainingChapters();
    }

    public static boolean isFeeDialogShown(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.feeDialogShown;
    }

    public static void rebuildViews(BookBrowserFragment bookBrowserFragment) {
        bookBrowserFragment.jumpToOrder();
    }

    private boolean isSpecialBookType() {
        if (bookController != null && bookController.getBookItem() != null) {
            // Only type 24 counts. A missing controller or book item gives false.
            if (bookController.getBookItem().mType == 24) return true;
        }
        return false;
    }

    public static void applyBrightness(BookBrowserFragment bookBrowserFragment, boolean z) {
        bookBrowserFragment.showContentList(z);
    }

    public static FragmentPresenter getPresenter3(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    public static FragmentPresenter getPresenter4(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    private void saveCurrentPosition() {
        // The chapter index is mapped to a valid catalog index; the sub page index is stored as it
        // is.
        lastCatalogIndex = bookController.toValidCatalogIndex(layoutCore.getChapIndexCur());
        lastSubPageIndex = layoutCore.getChapSubPageIndexCur();
    }

    public static KnowledgeFloatView getKnowledgeView(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.knowledgeFloatView;
    }

    private void applyTurnMode(int i) {
        showTitledDialog(i, null);
    }

    private void toggleNightMode() {
        runAfterReformation(new Runnable() {
            @Override
            public void run() {
                // The isBookPaid value drives the night state here, and custom distance showing is
                // set to its inverse.
                BookBrowserFragment fragment = BookBrowserFragment.this;
                setCustomDistanceShowing(fragment, !isBookPaid(fragment));
                if (getHighLighter(BookBrowserFragment.this) != null) {
                    getHighLighter(BookBrowserFragment.this).setNightMode(isBookPaid(BookBrowserFragment.this));
                }

                configChanger.enableNightMode(isBookPaid(BookBrowserFragment.this), bookController.isFineBook());
                // The menu bar is refreshed after enableNightMode, so it reads the general config
                // after that call.
                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                    getReadMenuBar(BookBrowserFragment.this).setNightCheck(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
                    getReadMenuBar(BookBrowserFragment.this).refreshWhenNightChanged();
                    getReadMenuBar(BookBrowserFragment.this).setReadTheme();
                }
                refreshReadView();
                dispatchPostLayout(BookBrowserFragment.this);
                getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
                AutoReadRecorder.recordNightMode(getBookItemIdString(), getCurrentBookName(), isBookPaid(BookBrowserFragment.this));
                AnalyticsTracker.trackButtonClick("阅读器", "readMachineDayNightMode", (isBookPaid(BookBrowserFragment.this) ? "1" : "0"));
                reloadChapter(-2);
                layoutCore.reloadChapterPatchItem(false);
                handleBookClose(BookBrowserFragment.this);
            }
        });
    }

    private boolean isPopupShowing() {
        return bookStyleRelation != null && bookStyleRelation.isShowing();
    }

    public static Relation getRelation(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.relation;
    }

    // 阅读器广告开关
    private IAdView getReadEndAdView(AdProxy read, String position, ViewGroup container) {
        // Returns null when the ad switch is off or no view is made. Only READ_END gets the bottom
        // id and is added to the container; other positions are returned unattached.
        IAdView readEndAdView = null;
        if (AdUtil.isSwitchAd(read, position)) {
            readEndAdView = read.getAdView(position, getActivity(), getHandler());
            if (readEndAdView != null) {
                if ("READ_END".equals(position)) {
                    View _view;
                    _view = ((View) readEndAdView);
                    _view.setId(R.id.id_ad_type_read_bottom);
                    container.addView(_view);
                }
            }
        }
        return readEndAdView;
    }

    private void jumpToOrder() {
        FreeControl.getInstance().jump2Order(getActivity());
    }

    /**
     * Opens the reading progress window and wires its seek, step and chapter buttons to the book
     * controller.
     */
    private void showReadProgress() {
        final boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;

        final WindowReadProgress rp = new WindowReadProgress(getActivity().getApplicationContext());
        // The last argument is the number of pages one step covers: 2 in two-page layout,
        // otherwise 1.
        rp.init(layoutCore, showPositionByPage, 0, layoutCore.isTwoPage() ? 2 : 1);
        // The position is captured when the window opens. Every seek and chapter jump stores it as
        // the current path first, so "Reset" can return to where the reader was.
        final String position = layoutCore.getPosition();

        rp.setListenerChangeSeek(new SeekChangeListener() {

            @Override
            public void onSeekChanged(View v, float seekCount) {
                setContainerVisible(false);
                bookController.setCurrentPath(position);
                if (showPositionByPage) {
                    bookController.gotoPage((int) seekCount);
                } else {

                    // Non-page mode passes seekCount in hundredths of a percent, so 10000 is the
                    // end of the book and 2500 becomes 0.25.
                    bookController.gotoPercent(seekCount / 10000);
                }
                BEvent.event("bkmu1002", (int) seekCount);

            }
        });

        rp.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int max, int dir, boolean end, boolean first) {
                setContainerVisible(false);
                bookController.setCurrentPath(position);
                // For type 10 books, "end" is checked before "first" and moves to the next
                // chapter. Other types check "first" first, and "end" only turns one page.
                if (bookController.getBookItem().mType == 10) {
                    if (end) {
                        bookController.nextChapter();
                    } else if (first) {
                        bookController.prevPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            bookController.gotoPage(max + dir);
                        } else {
                            if (dir > 0) {
                                bookController.nextPage(0, 0);
                            } else if (dir < 0) {
                                bookController.prevPage(0, 0);
                            }
                        }
                    }
                } else {

                    if (first) {
                        bookController.prevPage(0, 0);
                    } else if (end) {
                        bookController.nextPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            bookController.gotoPage(max + dir);
                        } else {
                            if (dir > 0) {
                                bookController.nextPage(0, 0);
                            } else if (dir < 0) {
                                bookController.prevPage(0, 0);
                            }
                        }
                    }
                }
            }
        });
        rp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setContainerVisible(false);
                String tag = (String) v.getTag();
                // Button tags are compared ignoring case. Any other tag only hides the container.
                if (tag.equalsIgnoreCase("Reset")) {
                    String p = bookController.getCurrentPath();
                    if (null != p) {
                        bookController.gotoPosition(p);
                    }
                } else if (tag.equalsIgnoreCase("Pre")) {
                    BEvent.event("bkmu1001", String.valueOf(0));
                    bookController.setCurrentPath(position);
                    if (!bookController.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        bookController.prevChapter();
                    }
                } else if (tag.equalsIgnoreCase("Next")) {
                    bookController.setCurrentPath(position);
                    BEvent.event("bkmu1001", String.valueOf(1));
                    if (!bookController.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        bookController.nextChapter();
                    }
                }

            }
        });
        // Page-count progress is only needed when positions are shown by page. Status 99 tells the
        // window that division has finished.
        if (showPositionByPage) {
            dividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    rp.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int status) {
                    rp.onChangeDivideStatus(status);
                }
            };
        } else {
            dividePageCallback = null;
        }

        // A finished navigation also reports status 99, so the progress window leaves its dividing
        // state even without a divide callback.
        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                rp.onChangeDivideStatus(99);

            }
        };
        mControl.show(900000001, rp);
    }

    /**
     * Opens the custom spacing window, preset from the style and layout currently in use.
     */
    private void showCustomDistance(final SortableItem currStyle) {
        if (GuideUtil.needShowGuide("guideOld19") == true) {
            Message m = Message.obtain();
            m.what = 910034;
            APP.sendMessage(m);
        }
        final WindowReadCustomDistance distanceWindow = new WindowReadCustomDistance(getActivity().getApplicationContext());
        customDistanceWindow = distanceWindow;
        distanceWindow.isImmersive = isImmersiveMode();
        distanceWindow.setCustomSummary(currStyle);
        distanceWindow.setListenerSeek(new ListenerSeek() {

            @Override
            public void onSeek(View v, int max, int dir) {

            }

            @Override
            public void adjust(View v, int f, int d) {
                // The chosen custom style and its layout are reapplied before the single spacing
                // change, so the adjustment lands on that style.
                SortableItem p = distanceWindow.getCustomSummary();
                if (p != null) {
                    configChanger.styleTo(p.name);
                    configChanger.layoutTo(p.name, 0, isChapterLoaded(BookBrowserFragment.this), isBookReady());
                }
                if (distanceWindow.mDuanLine_SeekBar == v) {
                    // Spacing seek bars work in tenths. A value of 15 gives a spacing of 1.5.
                    configChanger.sectSpaceTo(f / 10.0f);
                } else if (distanceWindow.mLineLine_SeekBar == v) {
                    configChanger.lineSpaceTo(f / 10.0f);
                } else if (distanceWindow.mUpLine_SeekBar == v) {
                    // Padding seek bars work in hundredths of an inch. A value of 25 becomes 0.25
                    // in, converted to pixels for this device.
                    int upPadding = Util.inToPixel(getActivity().getApplicationContext(), f / 100.0f);
                    configChanger.paddingTopTo(upPadding, isBookReady());
                } else if (distanceWindow.mBottomLine_SeekBar == v) {
                    int bottomPadding = Util.inToPixel(getActivity().getApplicationContext(), f / 100.0f);
                    configChanger.paddingBottomTo(bottomPadding, isBookReady());
                } else if (distanceWindow.mLRLine_SeekBar == v) {
                    int lrPadding = Util.inToPixel(getActivity().getApplicationContext(), f / 100.0f);
                    configChanger.paddingLRTo(lrPadding, isBookReady());
                }

                WindowReadFont font = (WindowReadFont) mControl.getWindow(900000001);
                if(font != null){
                    font.changeStyleSelected(p);
                }

                BEvent.event("bkmu0605");
                // Each adjustment re-lays out the chapter so the change shows at once.
                BookBrowserFragment.this.reloadChapter(-2);

            }
        });
        distanceWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int style) {

            }

            @Override
            public void onClosed(int style) {
                // Clears the fragment's current window reference once this window closes.
                setWindow(BookBrowserFragment.this, null);

            }
        });
        distanceWindow.setOnResetListener(new Runnable() {

            @Override
            public void run() {
                SortableItem p = distanceWindow.getCustomSummary();
                if (p != null) {
                    configChanger.styleTo(p.name);
                    WindowReadFont font = (WindowReadFont) mControl.getWindow(900000001);
                    // Reset maps the style name to its paired layout name, whereas adjust passes
                    // the style name straight to layoutTo.
                    String layoutStyle = font.getStyle2Layout(p.name).name;
                    configChanger.layoutTo(layoutStyle, 0, isChapterLoaded(BookBrowserFragment.this), isBookReady());
                }
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = "书籍阅读页";
                data.page_key = getBookItemIdString();
                data.cli_res_type = "recovery";
                data.block_type = "distance";
                data.block_name = "自定义间距";
                Util.clickEvent(data);

            }
        });
        mControl.show(900000002, distanceWindow);

        ReadStyle rs = ReadStyle.loadStyle(ConfigMgr.getInstance().getReadConfig().mUseStyle);
        PageLayoutSettings ps = PageLayoutSettings.load(ConfigMgr.getInstance().getReadConfig().mUseLayout, 0);

        // Stored paddings are scaled to the seek bar units (×100) and rounded. A paddingTop of
        // 0.15 becomes 15.
        float f = ps.paddingTop * 100;
        float d = ps.paddingBottom * 100;
        float s = ps.paddingLeft * 100;

        int paddingTop = (int) Math.rint(f);
        int paddingBottom = (int) Math.rint(d);
        int paddingLeft = (int) Math.rint(s);

        // Line and section spacing use ×10 units, so 1.5 becomes 15.
        f = rs.lineSpace * 10;
        d = rs.sectSpace * 10;

        int lineSpace = (int) Math.rint(f);
        int sectSpace = (int) Math.rint(d);
        // Default markers are truncated by the int cast rather than rounded like the current
        // values.
        int pLeft = (int) (PageLayoutSettings.defaultMarginLeft * 100);
        int pTop = (int) (PageLayoutSettings.defaultMarginTop * 100);
        int pBottom = (int) (PageLayoutSettings.defaultMarginTop * 100);
        int pLine = (int) (ReadStyle.defaultParagraphScale * 10);
        int pDuan = (int) (ReadStyle.defaultIndentScale * 10);

        distanceWindow.setLRDistance(pLeft, 0, 1, paddingLeft);
        distanceWindow.setUpDistance(pTop, 0, 1, paddingTop);
        distanceWindow.setBottomDistance(pBottom, 0, 1, paddingBottom);
        distanceWindow.setLineDistance(pLine, 0, 1, lineSpace);
        distanceWindow.setDuanDistance(pDuan, 0, 1, sectSpace);
        // The window is marked initialised only after all five seek bars have their values.
        distanceWindow.setInited(true);
    }

    public static void postCheckShowAudioFor(BookBrowserFragment fragment) {
        fragment.postCheckShowAudio();
    }

    /**
     * Starts a chapter pack download from the chapter after the first missing one, unless a pack
     * task for this book already exists.
     */
    private void requestChapterPackDownload() {
        // Chapter packs are requested only for the special book type while batch ordering is
        // active.
        if (!isSpecialBookType() || !batchOrdering) {
            return;
        }

        if (bookController == null) {
            return;
        }

        // Two separate task keys can exist for a book's chapter pack. If either is already queued,
        // no second download is started.
        String taskKey = SerializedEpubHelper.getChapPackTaskKey1(getBookItemIdString());
        if (DownloadManager.getInstance().getTaskByKey(taskKey) != null) {
            return;
        }

        String taskKey2 = SerializedEpubHelper.getChapPackTaskKey2(getBookItemIdString());
        if (DownloadManager.getInstance().getTaskByKey(taskKey2) != null) {
            return;
        }

        int currentChapterIndex = bookController.getCurrentChapterIndex();

        // 从当前章节起找到第一个缺失的章节
        int requestChapIndex = currentChapterIndex;
        for (int i = currentChapterIndex; i < bookController.getPageIndex(); i++) {
            // This cast holds only for the serialized reader, which the isSpecialBookType() guard
            // at the top is relied on to ensure.
            if (((ChapterCatalog) bookController).isChapterMissing(i)) {
                break;
            }
            requestChapIndex++;
        }
        requestChapIndex++;

        ChapPackFeeInfo orderInfo = new ChapPackFeeInfo();
        orderInfo.bookId = getBookItemId();
        orderInfo.bookName = getCurrentBookName();
        orderInfo.startIndex = requestChapIndex;

        String downloadUrl = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + getBookItemIdString());
        OrderFeeDispatcher.getInstance().dispatchChapPackByUrl(1, downloadUrl, orderInfo
                , getPageLayout(), createProgressListener());
    }

    /**
     * Returns the page it stored so the call can be used inline.
     */
    public static int setIdeaRequestPage(BookBrowserFragment fragment, int page) {
        fragment.ideaRequestPage = page;
        return page;
    }

    /**
     * Builds a note share card for the current book and chapter and hands it to the share service.
     */
    private void shareNote(String text, String time, int strNoteType) {
        clearHighLight();
        // A network type of -1 means no connection, so sharing stops after the highlight is
        // cleared.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
            return;
        }

        BookItem book = bookController.getBookItem();
        MessageReqNote msg = new MessageReqNote(getString(R.string.share_note_remark), text, time,
                ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        msg.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
        msg.mBookName = book.mName;
        // A null or empty author is sent as an empty string.
        msg.mAuthor = StringUtils.isNullString(book.mAuthor) ? "" : book.mAuthor;
        msg.isHideEdit = false;
        msg.mIconPath = PATH.getBookCoverPath(book.mFile);
        msg.mBookId = getBookItemIdString();
        msg.mChapterId = String.valueOf(getCurrentChapterIndex());
        msg.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD
                + bookController.getBookItem().mBookID);
        msg.mNoteType = strNoteType;
        // Analytics and extra payload failures are swallowed so the share itself still goes ahead.
        try {
            JSONObject jsonNote = new JSONObject();
            jsonNote.put("pos", ShareUtil.getPosReading());
            BEvent.event("share", jsonNote.toString());
        } catch (Exception e) {
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", String.valueOf(book.mBookID));
            // "remark" is true only when a non-empty time string was passed.
            jsonObj.put("remark", !StringUtils.isNullString(time));
            msg.add(jsonObj.toString());
        } catch (Exception e) {
        }

        AutoReadRecorder.record(getBookItemIdString(), getCurrentBookName());
        Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, msg, new ShareStatus());
    }

    /**
     * Switches the idea list footer to its loading state.
     */
    private void updateFooterLoading(ListView ideaView, View footerView) {
        // The loading state is only shown when exactly one footer is attached to the list.
        if (ideaView.getFooterViewsCount() == 1) {
            View rootView = footerView.findViewById(R.id.root_view);
            rootView.setVisibility(View.VISIBLE);
            TextView txt = (TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt);
            txt.setVisibility(View.INVISIBLE);
            ImageView image = (ImageView) footerView.findViewById(R.id.idea_list_view_foot_loading_img);
            image.setVisibility(View.VISIBLE);
            Drawable draw = image.getDrawable();
            // The instanceof test also rejects null. Without an animated loading image, the footer
            // is removed instead.
            if (draw != null && draw instanceof AnimationDrawable) {
                AnimationDrawable d = (AnimationDrawable) draw;
                d.start();
            } else {
                ideaView.removeFooterView(footerView);
            }
        }
    }

    private void setupTouchListener() {
        gestureDetector = new ReaderGestureDetector(new ReaderGestureListener());
        if (null == bookController || null == bookView) {
            return;
        }
        bookView.setLongClickable(true);
        bookView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ttsController.refreshActiveTime();
                // Masking removes the pointer index bits; without it, POINTER_DOWN and POINTER_UP
                // for a second finger would never match the constants below.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                if (action == MotionEvent.ACTION_DOWN && getReadWidget2(BookBrowserFragment.this) != null) {
                    getReadWidget2(BookBrowserFragment.this).closeMenu();
                }
                int pointerCount = event.getPointerCount();
                // Multi-touch is offered in a fixed order: zoom or animation in the theme config
                // first, then the current pinch image, then a two-finger press in the layout core.
                // The first one that applies consumes the event.
                if (pointerCount > 1) {
                    if (getThemeConfig(BookBrowserFragment.this) != null && (getThemeConfig(BookBrowserFragment.this).isZooming() || getThemeConfig(BookBrowserFragment.this).isAnimating())) {
                        // Replay the stored pointer-down event before the current one
                        if (getLastMotionEvent(BookBrowserFragment.this) != null) {
                            // The stored down event is replayed before the current one so the
                            // receiver sees the gesture from its start. It is recycled and cleared
                            // so it is replayed only once.
                            getThemeConfig(BookBrowserFragment.this).dispatchTouch(view, getLastMotionEvent(BookBrowserFragment.this));
                            getLastMotionEvent(BookBrowserFragment.this).recycle();
                            setPendingDownEvent(BookBrowserFragment.this, null);
                        }
                        boolean handled = getThemeConfig(BookBrowserFragment.this).dispatchTouch(view, event);
                        // The touch lock is released when a gesture starts, ends or loses a
                        // pointer, so it is not left set after the fingers lift.
                        if (action == MotionEvent.ACTION_CANCEL ||
                                action == MotionEvent.ACTION_DOWN ||
                                action == MotionEvent.ACTION_UP ||
                                action == MotionEvent.ACTION_POINTER_UP) {
                            getThemeConfig(BookBrowserFragment.this).setTouchLocked(false);
                        }
                        return handled;
                    }
                    if (getGalleryManager(BookBrowserFragment.this) != null && getGalleryManager(BookBrowserFragment.this).getCurrentPinchImageView() != null) {
                        if (lastMotionEvent != null) {
                            getGalleryManager(BookBrowserFragment.this).getCurrentPinchImageView().onTouchEvent(lastMotionEvent);
                            lastMotionEvent.recycle();
                            lastMotionEvent = null;
                        }
                        return getGalleryManager(BookBrowserFragment.this).getCurrentPinchImageView().onTouchEvent(event);
                    }
                    // This applies only when the second finger lands and the layout core accepts
                    // the two points, given as integer pixel coordinates.
                    if (action == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2
                            && layoutCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1))) {
                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                            // Cancel the gesture that the first finger started
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            getGestureDetector(BookBrowserFragment.this).onTouchEvent(event);
                        }
                        // Each store gets its own MotionEvent.obtain copy because each is replayed
                        // and recycled on its own. Sharing one instance would let the first
                        // recycle break the second replay.
                        setPendingDownEvent(BookBrowserFragment.this, MotionEvent.obtain(event));
                        getLastMotionEvent(BookBrowserFragment.this).setAction(MotionEvent.ACTION_POINTER_DOWN);
                        lastMotionEvent = MotionEvent.obtain(event);
                        lastMotionEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                        return true;
                    }
                }
                if (pointerCount == 1) {
                    // && binds tighter than ||, so the pager gets the event when a gallery exists
                    // and either a non-DOWN event arrives while the fee dialog is shown, or the
                    // touch is inside the gallery.
                    if (getGalleryManager(BookBrowserFragment.this) != null && (event.getAction() != MotionEvent.ACTION_DOWN && isFeeDialogShown(BookBrowserFragment.this) || getGalleryManager(BookBrowserFragment.this).isTouchInside(event))) {
                        if (getFirstFingerDownEvent(BookBrowserFragment.this) != null) {
                            getGalleryManager(BookBrowserFragment.this).onTouchViewPager(getFirstFingerDownEvent(BookBrowserFragment.this));
                            getFirstFingerDownEvent(BookBrowserFragment.this).recycle();
                            setLastMotionEvent(BookBrowserFragment.this, null);
                        }
                        boolean handled = getGalleryManager(BookBrowserFragment.this).onTouchViewPager(event);
                        if (handled) {
                            // With one pointer the raw action has no pointer-index bits, so
                            // comparing getAction() directly matches the masked action. The flag
                            // stays true only while the gesture is still in progress.
                            setSwiping(BookBrowserFragment.this, event.getAction() != MotionEvent.ACTION_CANCEL
                                    && event.getAction() != MotionEvent.ACTION_UP
                                    && event.getAction() != MotionEvent.ACTION_OUTSIDE);
                            return handled;
                        }
                    } else {
                        setSwiping(BookBrowserFragment.this, false);
                    }
                    if (action == MotionEvent.ACTION_DOWN && pointerCount == 1) {
                        // 防止第二根手指落下时覆盖第一根手指的down事件
                        setLastMotionEvent(BookBrowserFragment.this, MotionEvent.obtain(event));
                        getFirstFingerDownEvent(BookBrowserFragment.this).setAction(MotionEvent.ACTION_DOWN);
                    }
                }
                boolean handled = false;
                // While a window is active, the gesture detector gets nothing and the touch is
                // reported as not handled.
                if (!isWindowActive(BookBrowserFragment.this)) {
                    handled = getGestureDetector(BookBrowserFragment.this).onTouchEvent(event);
                }
                return handled;
            }
        });
    }

    /**
     * Returns 0 when there is no controller, which cannot be told apart from chapter index 0.
     */
    private int getCurrentPosition() {
        return bookController != null ? bookController.getCurrentChapterIndex() : 0;
    }

    private void updateStatusBarStyle() {
        // The system status bar is shown only on Android 10 (Q) and later, and only when the read
        // config enables it. Otherwise the two named themes turn light mode off and every other
        // theme turns it on.
        if (bookBrowserActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            refreshReadView();
            getCoverFragmentManager().setStatusLightMode(this, false);
            bookBrowserActivity.showSystemStatusBar();
        } else if ("theme_bg_yejian7".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme) ||
                "theme_bg1".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            getCoverFragmentManager().setStatusLightMode(this, false);
        } else {
            getCoverFragmentManager().setStatusLightMode(this, true);
        }
    }

    public static Searcher getSearcher(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.searcher;
    }

    /**
     * Returns the value it stores so the call can be used inside an expression.
     */
    public static boolean setHasHighLightState(BookBrowserFragment bookBrowserFragment, boolean hasHighLightState) {
        bookBrowserFragment.hasHighLightState = hasHighLightState;
        return hasHighLightState;
    }

    /**
     * Unsupported fonts are checked only for books whose text can be selected.
     */
    public final void refreshFontsAndDivide() {
        layoutCore.onRefreshInfobar();
        if (bookController.canSelectText()) {
            String[] unSupFonts = layoutCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(unSupFonts);
            // The font array may be null, so it is listed in the log only when present.
            if (null != unSupFonts) {
                for (int i = 0; i < unSupFonts.length; i++) {
                    LOG.E("LOG", "unsp font:" + unSupFonts[i]);
                }
            }
            showLostFontsDialog(unSupFonts);
        }
        if (dividePageCallback != null) {
            dividePageCallback.onEnd();
        } else {
            postDelayedRefresh();
        }
    }

    public static void reportUpdateNoticeEvent(String pageKey, String pageName, boolean open) {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = pageName;
        mapData.page_key = pageKey;
        mapData.cli_res_type = "update_notice";
        SimpleArrayMap map = new ArrayMap<>();
        // The ext map carries a single "type" entry, "open" or "close".
        map.put("type", open ? "open" : "close");
        mapData.ext = map;
        Util.clickEvent(mapData);
    }

    /**
     * The flag is cleared before posting so the action runs at most once. If there is no handler,
     * the action is dropped.
     */
    private void resumePendingAction() {
        if (needsReload) {
            needsReload = false;
            Handler handler = getHandler();
            if (handler != null) {
                // Posting to the front of the queue runs it ahead of messages already waiting.
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        cAudioVisibility(BookBrowserFragment.this, true);
                    }
                });
            }
        }
    }

    /**
     * The stored value is a comma-separated list of decimal hash codes of bookId + userName. For
     * example, "B1" + "u" is stored as String.valueOf("B1u".hashCode()), which may be negative.
     */
    private void checkSerialNotify() {
        String str = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtils.isNullString(str)) {
            fullscreenMode = false;
            return;
        }
        String[] setArr = str.split(",");
        // split drops trailing empty strings, so a stored value made only of commas, such as
        // ",,,", gives an empty array.
        if (setArr.length == 0) {
            fullscreenMode = false;
            return;
        }
        String userName = Account.getInstance().getUserName();
        // If the user name or book id is empty, fullscreenMode is left unchanged rather than
        // reset.
        if (StringUtils.isNullString(userName) || StringUtils.isNullString(bookId)) {
            return;
        }
        String targetStr = bookId + userName;
        int target = targetStr.hashCode();
        for (int i = 0; i < setArr.length; i++) {
            if (setArr[i].equals(String.valueOf(target))) {
                fullscreenMode = true;
                return;
            }
        }

        fullscreenMode = false;
    }

    private void initReadMenu(final ReadMenu_Bar readBar) {
        final boolean isShowPosFromPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        // The last argument is the number of pages shown at once: 2 in two-page layout, otherwise
        // 1.
        readBar.initWindowReadProgress(layoutCore, isShowPosFromPage, 0, (layoutCore.isTwoPage() ? 2 : 1));
        // The position is captured once, when the menu is set up. Every seek and chapter handler
        // resets the current path to it, so "Reset" jumps back here.
        final String strPos = layoutCore.getPosition();

        readBar.setListenerChangeSeek(new SeekChangeListener() {

            @Override
            public void onSeekChanged(View v, float deltaPixels) {
                setContainerVisible(false);
                bookController.setCurrentPath(strPos);
                if (isShowPosFromPage) {
                    // In page mode the value is a page number. Otherwise it is a percent scaled by
                    // 10000, so 5000 becomes 0.5.
                    bookController.gotoPage((int) deltaPixels);
                } else {
                    bookController.gotoPercent(deltaPixels / 10000.0F);
                }
                refreshAfterSeek(BookBrowserFragment.this);
                BEvent.event("bkmu1002");
            }
        });

        readBar.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int dp, int step, boolean flagStep, boolean flagDp) {
                bookController.setCurrentPath(strPos);

                // Type 10 books move by chapter on the step button
                if (bookController.getBookItem().mType != 10) {
                    if (flagDp) {
                        bookController.prevPage(0, 0);
                    } else if (flagStep) {
                        bookController.nextPage(0, 0);
                    } else if (isShowPosFromPage) {
                        // The target page is dp + step, for example 40 + (-1) goes to page 39.
                        bookController.gotoPage(dp + step);
                    } else if (step > 0) {
                        bookController.nextPage(0, 0);
                    } else if (step < 0) {
                        bookController.prevPage(0, 0);
                    }
                } else {
                    // For type 10 books the step button moves a whole chapter. The early returns
                    // skip setting chapterSlideDone below.
                    if (flagStep) {
                        bookController.nextChapter();
                        return;
                    }

                    if (flagDp) {
                        bookController.prevPage(0, 0);
                        return;
                    }

                    if (isShowPosFromPage) {
                        bookController.gotoPage(dp + step);
                    } else {
                        if (step > 0) {
                            bookController.nextPage(0, 0);
                        } else if (step < 0) {
                            bookController.prevPage(0, 0);
                        }
                    }
                    // This is set only when neither the step nor the dp flag returned early.
                    chapterSlideDone = true;
                }

            }
        });
        readBar.setPreNextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tags other than Reset, Pre and Next fall through and do nothing.
                String tag = (String) v.getTag();
                if (tag.equalsIgnoreCase("Reset")) {
                    String ss = bookController.getCurrentPath();
                    if (ss != null) {
                        bookController.gotoPosition(ss);

                        refreshAfterSeek(BookBrowserFragment.this);
                    }
                    dispatchMenuBarHide(BookBrowserFragment.this, readBar);
                    return;
                }

                if (tag.equalsIgnoreCase("Pre")) {
                    setContainerVisible(false);
                    // The value recorded is one more than getReadingProgress, sent as a string.
                    AutoReadRecorder.recordPre(getBookItemIdString(), getCurrentBookName(), "" + (getReadingProgress(BookBrowserFragment.this) + 1));
                    AnalyticsTracker.trackButtonClick("阅读器", "readMachineSlideChapter", "0");
                    bookController.setCurrentPath(strPos);
                    if (!bookController.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        bookController.prevChapter();

                        refreshAfterSeek(BookBrowserFragment.this);
                    }

                    dispatchMenuBarHide(BookBrowserFragment.this, readBar);
                    return;
                }

                if (tag.equalsIgnoreCase("Next")) {
                    setContainerVisible(false);
                    AutoReadRecorder.recordNext(getBookItemIdString(), getCurrentBookName(), "" + (getReadingProgress(BookBrowserFragment.this) + 1));
                    AnalyticsTracker.trackButtonClick("阅读器", "readMachineSlideChapter", "1");

                    bookController.setCurrentPath(strPos);

                    // Pay keys are set before nextChapter so they are in place if moving on
                    // reaches a paid chapter.
                    AutoOrderManager.getInstance().setPayKeys("CLI_bkmu1001", "ReadMenu");
                    if (!bookController.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        bookController.nextChapter();
                        // After the next chapter, the chapter state update runs 200 ms later,
                        // while the Pre path refreshes at once.
                        getUiHandler(BookBrowserFragment.this).postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                updateChapterState(BookBrowserFragment.this, false, false);
                            }
                        }, 200L);
                    }

                    dispatchMenuBarHide(BookBrowserFragment.this, readBar);
                    return;
                }
            }
        });

        if (isShowPosFromPage) {
            // The divide callback exists only in page mode. refreshFontsAndDivide relies on this
            // to choose between onEnd and a delayed refresh.
            dividePageCallback = new JNIDividePageCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onChange(int percent) {
                    readBar.onChangeDivideStatus(percent);
                }

                @Override
                public void onEnd() {
                    // The end of dividing is reported as 99, the same value a successful
                    // navigation reports below.
                    readBar.onChangeDivideStatus(99);
                    refreshHighlightState(BookBrowserFragment.this);
                }
            };
        } else {
            dividePageCallback = null;
        }

        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                readBar.onChangeDivideStatus(99);
            }
        };
    }

    /**
     * Reached on going back from the first page. With the sleep timer running, TWS is exited;
     * otherwise TTS stops with reason reachEnd. The toast is shown in both cases.
     */
    private final void handleFirstPageBack() {
        if (SleepTimerHelper.isRunning()) {
            twsManager.exitTws();
        } else {
            ttsController.stopTtsWithReason(BID.TTSStopBy.reachEnd, true);
        }
        APP.showToast(R.string.tip_already_first_page);
    }

    public static String getBookDetailData(BookBrowserFragment thiz) {
        return thiz.bookDetailData;
    }

    public static AbsWindow setBrightnessWindow(BookBrowserFragment thiz, AbsWindow view) {
        thiz.brightnessWindow = view;
        return view;
    }

    /**
     * Shows the quick search window under id 900000002. Closing that window leaves search
     * highlighting and refreshes the page.
     */
    private void resetLayout() {
        final WindowReadQuick searchPopupView = new WindowReadQuick(getActivity().getApplicationContext());
        searchPopupView.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windownId) {
                if (searchPopupView.getId() == windownId) {
                    layoutCore.exitSearchHighlight();
                    layoutCore.onRefreshPage(false);
                }
            }

            @Override
            public void onOpened(int windownId) {

            }
        });
        searchPopupView.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null view means close without any further action.
                if (null == view) {
                    searchPopupView.close();
                } else {
                    int id = view.getId();
                    if (R.id.search_quick == id) {
                        searchPopupView.close();
                        openSearchWindow(BookBrowserFragment.this);
                    } else if (R.id.search_next == id) {
                        // Next and previous do nothing when there is no searcher. Otherwise the
                        // layout is refreshed before the page moves.
                        if (null == getSearcher(BookBrowserFragment.this)) {
                            return;
                        }
                        refreshLayoutInternal(BookBrowserFragment.this);
                        getSearcher(BookBrowserFragment.this).gotoNextPage();
                    } else if (R.id.search_prev == id) {
                        if (null == getSearcher(BookBrowserFragment.this)) {
                            return;
                        }
                        refreshLayoutInternal(BookBrowserFragment.this);
                        getSearcher(BookBrowserFragment.this).gotoPrevPage();
                    }
                }
            }
        });
        mControl.show(900000002, searchPopupView);
        // Posted so the navigation bar is closed after the window has been shown.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
    }

    public final void notifyDividePageStart() {
        if (dividePageCallback != null) {
            dividePageCallback.onStart();
        }
    }

    /**
     * Each ad slot that exists gets the same book extras. Null slots are skipped.
     */
    private void setAdExtras() {
        if (adPosManager3 != null) {
            AdUtil.setExtras(adPosManager3, getBookItemIdString(), getCurrentBookName(), isBookReady(), isBookFree());
        }

        if (adView2 != null) {
            AdUtil.setExtras(adView2, getBookItemIdString(), getCurrentBookName(), isBookReady(), isBookFree());
        }

        if (adPosManager != null) {
            AdUtil.setExtras(adPosManager, getBookItemIdString(), getCurrentBookName(), isBookReady(), isBookFree());
        }
    }

    public static void performActionOf(BookBrowserFragment thiz, Runnable runnable) {
        thiz.performAction(runnable);
    }

    public static int getPageWidth(BookBrowserFragment thiz) {
        return thiz.pageWidth;
    }

    /**
     * isTtsRunning is reset before the early return, so it is cleared even when no ad proxy can be
     * created.
     */
    private void loadReadEndAd(String chapterName) {
        isTtsRunning = false;
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }
        if (adProxy == null) {
            return;
        }
        // Old ad views are removed first so only the new read-end ad stays in the layout.
        if (adFrameLayout.getChildCount() > 0) {
            adFrameLayout.removeAllViews();
        }
        adView2 = getReadEndAdView(adProxy, "READ_END", mRootLayout);
        // Here the chapter name goes where setAdExtras passes getBookItemIdString().
        AdUtil.setExtras(adView2, chapterName, getCurrentBookName(), isBookReady(), isBookFree());
    }

    public static FrameLayout getPopupContainer(BookBrowserFragment thiz) {
        return thiz.popupContainer;
    }

    private void showAutoScroll() {
        layoutCore.onSuspendAutoScroll();
        final WindowAutoScroll autoScrollView = new WindowAutoScroll(getActivity().getApplicationContext());
        window = autoScrollView;
        // The slider runs opposite to the stored speed. "101 - x" undoes itself, so a stored speed
        // of 30 shows as 71, and moving the slider to 80 stores 21.
        autoScrollView.init(100, 1, 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        autoScrollView.setListenerAutoScroll(new ListenerAutoScroll() {
            @Override
            public void changeScrollStatus(boolean isStart) {
                // isStart is ignored. Any status change stops auto scroll and closes the window.
                layoutCore.onStopAutoScroll();
                autoScrollView.close();
                // Analytics are wrapped so that a failure there cannot stop the pendant reload
                // below.
                try {
                    BEvent.event("bkmu0802");
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(0));
                    map.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                    BEvent.event("bkmu08", map);
                    final String PAGE_NAME = "阅读器";
                    AnalyticsTracker.trackButtonClick(PAGE_NAME, "readMachineAutoReading","1");
                } catch (Exception ignored) {
                }
                ((BookBrowserFeePresenter) accessPresenter(BookBrowserFragment.this)).loadPendants(getBookItemIdString());
            }

            @Override
            public void changeSpeed(int value, int changeType) {
                // This is the same inversion as in init: slider value 80 becomes speed 21, and the
                // config and the layout core both get that speed.
                int speed = 101 - value;
                configChanger.autoScrollSpeedTo(speed);
                layoutCore.setConfigScrollSpeed(speed);
                // Only changeType 1 and -1 are tracked, as "add" and "reduce". Any other value
                // still applies the new speed but records nothing.
                if (changeType == 1 || changeType == -1) {
                    if (bookController != null && bookController.getBookItem() != null) {
                        EventTracker.clickBlockEvent("reading", bookController.getBookItem().mName, "" + bookController.getBookItem().mBookID,
                                changeType == 1 ? "add" : "reduce",
                                changeType == 1 ? "加速" : "减速",
                                "window", "自动翻页弹窗", null);
                    }

                }
            }
        });
        autoScrollView.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windownId) {
                // Only this window's own close resumes auto scroll. The window reference is
                // cleared on any close.
                if (autoScrollView.getId() == windownId) {
                    layoutCore.onResumeAutoScroll();
                }
                setWindow2(BookBrowserFragment.this, null);
            }

            @Override
            public void onOpened(int windownId) {
            }
        });

        final SharedPreferences prefs = APP.getAppContext().getSharedPreferences(
                "ReadSetting", APP.getPreferenceMode());
        autoScrollView.setAutoScrollListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles the stored mode: 0 becomes 1, and any other stored value becomes 0.
                // The event logs "2" for new mode 0 and "1" for new mode 1.
                int mode = prefs.getInt("AutoScrollMode", 0) == 0 ? 1 : 0;
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", mode == 0 ? "2" : "1");
                BEvent.event("autoflipMode", map);
                configChanger.autoScrollEffectTo(mode);
                layoutCore.setConfigScrollMode(mode);
                // The mode is written to config and the layout core first, then the scroll effect
                // is reloaded so it picks up the new mode.
                layoutCore.reloadScrollEffect();
                autoScrollView.setAotoScrollText(mode);
                mControl.dissmiss(autoScrollView.getId());
            }
        });
        mControl.show(900000001, autoScrollView);
        // The button text is set from the stored mode after the window is shown. It falls back to
        // mode 0 when nothing is stored.
        autoScrollView.setAotoScrollText(prefs.getInt("AutoScrollMode", 0));
    }

    public static boolean isFlipEnabled(BookBrowserFragment thiz) {
        return thiz.flipEnabled;
    }

    /**
     * INVISIBLE rather than GONE keeps the entrance's space in the menu bar.
     */
    private void updateIdeaEntrance(ReadMenu_Bar menu_bar) {
        boolean ideaEntranceVisibility = layoutCore.isCurtPageSupportWriteIdea();
        menu_bar.setIdeaEntranceVisibility(ideaEntranceVisibility ? View.VISIBLE : View.INVISIBLE);
        // The guide is shown only for books with a positive id.
        if (ideaEntranceVisibility && bookController != null && bookController.getBookItem() != null
                && bookController.getBookItem().mBookID > 0) {
            popupContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Support is checked again because the page may have changed before the posted
                    // task runs.
                    if (!layoutCore.isCurtPageSupportWriteIdea()) {
                        return;
                    }
                    if (!GuideUtil.needShowGuide("guide_idea_menu_bottom", 1001)) {
                        return;
                    }
                    // The guide UI is created on first use and reused after that.
                    if (getGuideView(BookBrowserFragment.this) == null) {
                        setGuideUI(BookBrowserFragment.this, new GuideUI());
                    }

                    getGuideView(BookBrowserFragment.this).postShow(getActivity(), getPopupContainer(BookBrowserFragment.this),
                            "guide_idea_menu_bottom");
                }
            });
        }
    }

    private void loadAvatar(final ImageView avatarView, String url) {
        // The default avatar is set first, so the view shows it until a load succeeds or when no
        // load starts.
        avatarView.setImageResource(R.drawable.idea_default_avatar);
        final String img_name;
        img_name = PATH.getUsrHeadPicPath(url);
        avatarView.setTag(R.id.bitmap_str_key, img_name);
        // The avatar is fetched only when the account has a user name.
        if (!StringUtils.isNullString(Account.getInstance().getUserName())) {
            VolleyLoader.getInstance().get(url, img_name, new ImageListener() {
                @Override
                public void onResponse(ImageContainer container, boolean isImmediate) {
                    if (BitmapUtils.isBitmapInvalid(container.mBitmap)
                            || !container.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key))) {
                        return;
                    }
                    avatarView.setImageBitmap(container.mBitmap);
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }
    }

    /**
     * Per-book counters keyed by bookId. Index 3 adds to the TTS count, index 2 to the AI count,
     * and index 1 to the player count, and each resets the other counters. Any other index changes
     * nothing.
     */
    private void updateBookRelationCount(int index) {
        if (index == 3) {
            int count = TmpBookPrefs.getInstance().getInt("bookRelation_tts" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, count + 1);
            TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
            // The overall relation count grows only when there is no TTS relation and no ad is
            // visible.
            if (!hasTtsRelation && !isAdVisible) {
                count = TmpBookPrefs.getInstance().getInt("bookRelation" + bookId, 0);
                TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, count + 1);
            }
        } else if (index == 2) {
            int count = TmpBookPrefs.getInstance().getInt("bookRelation_AI" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, count + 1);
            TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, 0);
        } else if (index == 1) {
            // The player count grows only while an ad is visible, but the other counters are reset
            // either way.
            if (isAdVisible) {
                int count = TmpBookPrefs.getInstance().getInt("bookRelation_player" + bookId, 0);
                TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, count + 1);
            }
            TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, 0);
        }
    }

    public static MotionEvent setDownEvent(BookBrowserFragment thiz, MotionEvent event) {
        thiz.mDownEvent = event;
        return event;
    }

    public static void attachListViewOf(BookBrowserFragment thiz, ListView listView, View view) {
        thiz.attachListView(listView, view);
    }

    private final void onTaggingMessage(JNIMessageStrs jniMessageStrs, Rect rect) {
        showTaggingPopup(jniMessageStrs.str1,rect);
    }

    private void exitHighlightMode(boolean refresh) {
        // The highlight window is dismissed before the highlighter and the layout core leave
        // highlight mode. The page is refreshed only when asked.
        mControl.dissmiss(900000003);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (refresh) {
            scheduleRefreshPage();
        }
    }

    private void runOrReloadChapter(Runnable runnable) {
        // When ads are not allowed for the current chapter, the action runs directly. Otherwise
        // the chapter is reloaded first and the action is handed to that reload.
        if (!AdManager.getInstance().allowAd(getBookIdOrDefault(), bookController.toValidCatalogIndex(layoutCore.getChapIndexCur()))) {
            runnable.run();
        } else {
            reloadChapter(runnable);
        }
        // The ad manager is enabled 1000 ms later on both paths.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().enable();
            }
        }, 1000);
    }

    private void applyHighlightColor(int color){
        setHighlightColor(color, true);
    }

    /**
     * Holds the fragment only weakly, so the layout core keeping this callback does not keep a
     * closed fragment alive. Once the fragment is collected, keyword lookups return null.
     */
    public static class WeakChapterGraphKeywordCallback implements JNIChapterGraphKeywordCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public WeakChapterGraphKeywordCallback(BookBrowserFragment r) {
            fragmentRef = new WeakReference<>(r);
        }

        @Override
        public List<String> loadChapterGraphKeyword(int codeIndex) {
            BookBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return fragment.loadChapterGraphKeyword(codeIndex);
            }
            return null;
        }
    }

    /**
     * The receiver is cleared in the finally block even if unregistering throws. Throwable is
     * caught so that a receiver that was never registered, or a detached activity, only gets
     * logged.
     */
    private void unregisterBroadcastReceiver()
    {
        try
        {
            getActivity().unregisterReceiver(receiver);
        } catch (Throwable t)
        {
            LOG.e(t);
        } finally
        {
            receiver = null;
        }
    }

    /**
     * The ad id comes from str1. An empty id skips both the chapter event and the log report. When
     * the id is present, bookController and its book item must be non-null, because the posid is
     * built from them. For example, book id 1234 and chapter index 5 give "1234_pos_5".
     */
    private final void reportAdClick(JNIMessageStrs param, int i, int j)
    {
        String s = param.str1;
        if (this.bookController instanceof ChapterFooterProvider)
            if (!TextUtils.isEmpty(s))
                ((ChapterFooterProvider) bookController).reportChapterEvent(s);
        if (!TextUtils.isEmpty(s))
        {
            ArrayMap arraymap = DeviceInfor.getBaseParams(getActivity());
            arraymap.put("p1", Account.getInstance().getP1());
            arraymap.put("user", Account.getInstance().getUserName());
            arraymap.put("type", String.valueOf(2));
            arraymap.put("adid", s);
            arraymap.put("posid", (new StringBuilder("")).append(bookController.getBookItem().mBookID).append("_pos_").append(bookController.getCurrentChapterIndex()).toString());
            AdManager.getInstance().reportLog(getActivity(), 0, arraymap);
        }
        if (bookController != null && bookController.getBookItem() != null)
        {
            String bookName = bookController.getBookItem().mName;
            String.valueOf(bookController.getBookItem().mBookID);
        }
    }

    public static void callRefreshChapterState(BookBrowserFragment fragment) {
        fragment.refreshChapterState();
    }

    /**
     * Returns the stored value so the caller can use the assignment as an expression.
     */
    public static int setPageWidth(BookBrowserFragment fragment, int pageWidth) {
        fragment.pageWidth = pageWidth;
        return pageWidth;
    }

    public static GestureDetector getGestureDetector(BookBrowserFragment fragment) {
        return fragment.gestureDetector;
    }

    /**
     * isAdLoaded is set before the ad is shown, so each fragment tries only once. Every later call
     * returns false without touching adPosManager4.
     */
    private boolean showAdIfReady() {
        boolean isAvailable = false;
        if (!this.isAdLoaded) {
            if (adPosManager4 != null) {
                isAdLoaded = true;
                // continue the original close flow once the ad is closed
                adPosManager4.transact(null, new Callback() {
                    @Override
                    public void onReply(Bundle data, Object... args) {
                        if (data != null && data.getBoolean("close") == true) {
                            BookBrowserFragment.showPayBuyingWindow(BookBrowserFragment.this);
                        }
                    }
                });
                // A null result or a missing "success" flag both count as not shown.
                Bundle result = adPosManager4.onAdShow(getActivity(), null);
                if (result != null && result.getBoolean("success")) {
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Returns the stored flag, like setPageWidth.
     */
    public static boolean setAutoSwitch(BookBrowserFragment fragment, boolean z) {
        fragment.autoSwitch = z;
        return z;
    }

    public static void callResetReadState(BookBrowserFragment fragment) {
        fragment.resetReadState();
    }

    /**
     * Each call replaces any existing chapterCache with a new controller bound to the current
     * popup container. When playback stops, the field is cleared through setChapterCache.
     */
    private void showSelectionPopup(JNIMessageStrs info, Rect region) {
        chapterCache = new BookAudioController(getActivity(), popupContainer, bookController);
        chapterCache.setListener(new BookAudioController.PlaybackListener() {
            @Override
            public void onStop() {
                setChapterCache(BookBrowserFragment.this, null);
            }

            @Override
            public void onPrepared() {
            }

        });
        chapterCache.play(info.str1);
    }

    public static ReadToolHelper getReadToolHelper(BookBrowserFragment fragment) {
        return fragment.readToolHelper;
    }

    private void scheduleDelayedUpdate() {
        // Posts message 200203 after 250 ms. Repeated calls each queue their own message.
        getHandler().sendEmptyMessageDelayed(200203, 250L);
    }

    public static boolean callIsReadPageReady(BookBrowserFragment fragment) {
        return fragment.isReadPageReady();
    }

    private void checkNextPageInChapter(boolean z, int i, int i1, int i2, int i3, Bundle bundle) {
        layoutCore.hasNextPageThisChap();
    }

    public static SystemBarTintManager getSystemBarTintManager(BookBrowserFragment fragment) {
        return fragment.systemBarTintManager;
    }

    public static void callOnReadEvent(BookBrowserFragment fragment, int i, String s) {
        fragment.onReadEvent(i, s);
    }

    public static void callOnPageEvent(BookBrowserFragment fragment, int i) {
        fragment.onPageEvent(i);
    }

    public static void callSetupMenuBar(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        fragment.setupMenuBar(bar);
    }

    /**
     * Does nothing without an attached activity. The container is hidden before launching. In
     * recover mode the layout first jumps to the position string stored as the knowledge view's
     * tag, if one is set.
     */
    private void openKnowledgeActivity(boolean isRecover, final String knowledgeId, String chapName, String text) {
        if (getActivity() == null) {
            return;
        }
        setContainerVisible(false);
        if (isRecover) {
            if (layoutCore != null && knowledgeFloatView != null && knowledgeFloatView.getTag() != null) {
                layoutCore.onGotoPosition((String) knowledgeFloatView.getTag());
            }
        }
        Bundle bundle = new Bundle();
        // Falls back to portrait when the reader activity is not set.
        bundle.putBoolean("intent_key_knowledge_is_portrait", bookBrowserActivity != null ?
                bookBrowserActivity.isScreenPortrait() :
                true);
        bundle.putString("intent_key_knowledge_from", "intent_value_knowledge_feed");
        bundle.putString("intent_key_knowledge_bookid", knowledgeId);
        bundle.putString("intent_key_knowledge_chap", chapName);
        bundle.putString("intent_key_knowledge_query", text);
        bundle.putBoolean("intent_key_knowledge_is_recover", isRecover);
        Intent intent = new Intent(getActivity(), ActivityKnowledge.class);
        intent.putExtras(bundle);
        // The result comes back to onActivityResult under request code 12289.
        startActivityForResult(intent, 12289);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.push_bottom_out);
    }

    /**
     * getTranslationX and getTranslationY need API 11. Passing true reads X and false reads Y.
     */
    @TargetApi(11)
    private float getTranslation(View view, boolean fromTranslation) {
        return fromTranslation ? view.getTranslationX() : view.getTranslationY();
    }

    /**
     * 设置图谱关键词
     */
    private void setupGraphKeywordMode() {
        // The graph keyword mode follows the user's switch each time this runs.
        layoutCore.setOpenGraphKeywordMode(KnowledgeEntityHelper.getInstance().isUserSwitchOn());
        // 设置章节图谱关键词回调
        layoutCore.setChapterGraphKeywordCallback(new WeakChapterGraphKeywordCallback(
                this));
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness through reflection. The Field is cached
     * in a static after the first successful lookup.
     */
    public static class ButtonBrightnessHelper {
        public static Field buttonBrightnessField;

        /**
         * Returns true once the field is cached. Lookup failures are logged and return false,
         * leaving the field null so the next call tries again.
         */
        public static boolean ensureButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing until ensureButtonBrightnessField has succeeded. Reflection errors from
         * setFloat are logged, not thrown.
         */
        public static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * 弹出DRM版权错误对话框（带按钮型）
     */
    private void showDrmErrorDialog(final DrmResultInfo drmResult) {
        // 强制清除进度条弹框
        APP.hideProgressDialog();

        // For special book types with auto-order on, no dialog is shown: the chapter is ordered
        // directly and the outcome handled in the callback. The early return keeps the dialog path
        // below from also running.
        if (isSpecialBookType() && AutoOrderManager.isAutoOrderForBookId(drmResult.bookId)) {
            feeCallback = new DownloadCallback() {
                @Override
                public void onResult(ChapterTask task, boolean result, Object tag) {
                    // 强制清除进度条弹框
                    APP.hideProgressDialog();

                    // On a successful order the reader resumes: invokeDpzAction when the menu is
                    // hidden, otherwise the chapter is reopened, through the serialized-epub task
                    // when a book item exists, else through openSerializedEpub plus reloadChapter.
                    if (result) {
                        if (!isMenuVisible(BookBrowserFragment.this)) {
                            invokeDpzAction(BookBrowserFragment.this);
                        } else {
                            if (bookController != null && bookController.getBookItem() != null) {
                                startSerializedEpubTask(BookBrowserFragment.this, bookController.getBookItem().mBookID,
                                        drmResult.chapterId, true);
                            } else {
                                writeLog(BookBrowserFragment.this, "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder");
                                openSerializedEpub(BookBrowserFragment.this, drmResult.bookId, drmResult.chapterId, false);
                                reloadChapter(drmResult.chapterId);
                            }
                        }
                    } else {
                        // On a failed order, auto scroll stops and the core is told the chapter
                        // download failed.
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            OpenBookFailUploader.getInstance().appendError("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + drmResult.bookId + ",chapter=" + drmResult.chapterId);
            OrderFeeDispatcher.getInstance().requestChapFee(drmResult.bookId, drmResult.chapterId,
                    feeCallback, false);
            return;
        }

        String msg = drmResult.msg;
        // An empty server message falls back to the generic DRM error text.
        if (StringUtil.isEmpty(msg)) {
            msg = getString(R.string.tip_openbook_fail_drm_usr_invalid);
        }

        // Assumes the fragment is attached to an ActivityBase; the same activity's controller both
        // receives the listener and shows the dialog.
        final ActivityBase activity = (ActivityBase) getActivity();
        activity.getAlertDialogController()
                .setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object obj) {
                        // Event 13 splits by status: statuses outside 1, 3 and 4 log a "read"
                        // click and continue reading; 1, 3 and 4 log "buy_vip" and open a VIP web
                        // page.
                        if (type == 13) {
                            // These status values (1, 3, 4) also pick the button labels further
                            // down, so a change here must match the label block.
                            if (1 != drmResult.mStatus && 4 != drmResult.mStatus && 3 != drmResult.mStatus) {
                                Map<String, String> map = new ArrayMap<>();
                                map.put("page_type", "reading");
                                map.put("page_key", getPageKey());
                                map.put("page_name", getPageName());
                                map.put("cli_res_type", "read");
                                map.put("cli_res_id", String.valueOf(drmResult.msgType));
                                map.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(map, true, null);

                                if (isFeeChapter(BookBrowserFragment.this)) {
                                    // A position is saved only when the core returns one; a null
                                    // position is skipped rather than stored.
                                    String pos = core.createPosition(0, 0, false);
                                    if (pos != null)
                                        bookController.savePosition(pos);
                                    invokeDpzAction(BookBrowserFragment.this);
                                } else if (bookController.getBookType() == 5) {
                                    getBookBrowserActivity(BookBrowserFragment.this)
                                            .checkBookDrm(bookController.getBookItem().mBookID, drmBookPath);
                                }
                                return;
                            }

                            Map<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_key", getPageKey());
                            map.put("page_name", getPageName());
                            map.put("cli_res_type", "buy_vip");
                            map.put("cli_res_id", String.valueOf(drmResult.msgType));
                            map.put("cli_res_name", "drm\u5f39\u7a97");
                            BEvent.clickEvent(map, true, null);

                            // The pending-download flag is set before the web page opens.
                            setPendingDownload(BookBrowserFragment.this, true);
                            String url;
                            if (isFeeChapter(BookBrowserFragment.this)) {
                                setLastIndex(BookBrowserFragment.this, drmResult.chapterId);
                            }

                            // Status 4 opens the SVIP page, matching the neutral1 label it gets
                            // below; every other status here opens the my-VIP page.
                            if (4 == drmResult.mStatus) {
                                url = Util.pinUrlParam(
                                        URL.appendURLParamNoSign(UrlConfig.URL_SVIP), "pk=svip&pca=reading");
                            } else {
                                url = Util.pinUrlParam(
                                        URL.appendURLParamNoSign(UrlConfig.URL_MY_VIP), "pk=CLI_my_vip&pca=reading");
                            }
                            WebLauncher.openUrl(getActivity(), url, false);
                            return;
                        }

                        // Event 11 means buy when readWaitingFlag is false and acknowledge when it
                        // is true; the two cases log different click types.
                        if (type == 11 && !readWaitingFlag(BookBrowserFragment.this)) {// 立即购买的监听
                            Map<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_key", getPageKey());
                            map.put("page_name", getPageName());
                            map.put("cli_res_type", "buy");
                            map.put("cli_res_id", String.valueOf(drmResult.msgType));
                            map.put("cli_res_name", "drm\u5f39\u7a97");
                            BEvent.clickEvent(map, true, null);

                            // With Device.getNetType() at -1 no order is attempted. The reader
                            // closes unless a fee chapter is open with the menu shown.
                            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                                forApplyTurnMode(BookBrowserFragment.this, 10);
                                if (!(isFeeChapter(BookBrowserFragment.this) && isMenuVisible(BookBrowserFragment.this))) {
                                    BookBrowserFragment.this.finish();// 退出阅读界面
                                }
                                return;
                            }
                            // The pending-payment flag is set before ordering so it is already in
                            // place when the order result arrives.
                            setPendingPayment(BookBrowserFragment.this, true);
                            if (isFeeChapter(BookBrowserFragment.this)) {
                                setLastIndex(BookBrowserFragment.this, drmResult.chapterId);
                                // Cancelling the progress dialog closes the reader only when the
                                // menu is hidden. This order passes a null callback, unlike the
                                // auto-order path.
                                APP.showProgressDialog(
                                        APP.getString(R.string.loading_order),
                                        new OrderFeeDispatcher.ProgressCancelListener() {
                                            @Override
                                            public void onCancel(Object obj) {
                                                super.onCancel(obj);
                                                if (!isMenuVisible(BookBrowserFragment.this)) {
                                                    BookBrowserFragment.this.finish();// 退出阅读界面
                                                }
                                            }
                                        }, null);
                                OpenBookFailUploader.getInstance().appendError("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + drmResult.bookId + ",chapter=" + drmResult.chapterId);
                                OrderFeeDispatcher.getInstance().requestChapFee(drmResult.bookId, drmResult.chapterId, null, false);
                            } else {
                                // For non-fee chapters the user is sent to the book's page. If
                                // there is no book item, nothing happens beyond setting the
                                // pending-order flag.
                                setPendingOrder(BookBrowserFragment.this, true);
                                if (bookController != null && bookController.getBookItem() != null) {
                                    String bookId = String.valueOf(bookController.getBookItem().mBookID);
                                    String url = "iReaderEpub://book?bookid=" + bookId;
                                    getActionHandler(BookBrowserFragment.this).handleUrl(
                                            getActivity(), bookController, url);
                                }
                            }
                        } else {
                            if (type == 11 && readWaitingFlag(BookBrowserFragment.this)) {// 我知道了的监听
                                Map<String, String> map = new ArrayMap<>();
                                map.put("page_type", "reading");
                                map.put("page_key", getPageKey());
                                map.put("page_name", getPageName());
                                map.put("cli_res_type", "know");
                                map.put("cli_res_id", String.valueOf(drmResult.msgType));
                                map.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(map, true, null);

                            } else {
                                // Every event not handled above logs a "cancel" click.
                                Map<String, String> map = new ArrayMap<>();
                                map.put("page_type", "reading");
                                map.put("page_key", getPageKey());
                                map.put("page_name", getPageName());
                                map.put("cli_res_type", "cancel");
                                map.put("cli_res_id", String.valueOf(drmResult.msgType));
                                map.put("cli_res_name", "drm\u5f39\u7a97");
                                BEvent.clickEvent(map, true, null);
                            }

                            // 退出阅读界面
                            if (!(isFeeChapter(BookBrowserFragment.this) && isMenuVisible(BookBrowserFragment.this))) {
                                // The reader is kept open only for a fee chapter with the menu
                                // showing.
                                BookBrowserFragment.this.finish();
                            }

                            // 停止听书
                            if (ttsController != null) {
                                // Listening is stopped with the fee reason so it does not keep
                                // reading past the blocked chapter.
                                ttsController.stopTtsWithReason(BID.TTSStopBy.fee, true);
                            }

                            // The chapter UI is refreshed only while the menu bar is on screen.
                            if (getReadMenuBar(BookBrowserFragment.this) != null && getReadMenuBar(BookBrowserFragment.this).isShown()) {
                                getReadMenuBar(BookBrowserFragment.this).refreshChapUI();
                            }
                        }
                    }
                });
        String left = getString(R.string.btn_cancel);
        String right = getString(R.string.drm_error_dialog_positive);
        String middle = "";
        // isWaiting is reset for each dialog, so a status-3 dialog does not carry over into the
        // next one.
        isWaiting = false;
        // Status 1 and 4 get a middle button. Status 3 gets one button only: the left label is
        // cleared and isWaiting is set. Otherwise a free-read middle button is shown, but not
        // while the book is opening or for magazines.
        if (1 == drmResult.mStatus) {
            middle = getString(R.string.drm_error_dialog_neutral);
        } else if (4 == drmResult.mStatus) {
            middle = getString(R.string.drm_error_dialog_neutral1);
        } else if (3 == drmResult.mStatus) {
            left = "";
            right = getString(R.string.drm_error_dialog_single_btn);
            isWaiting = true;
        } else if (!isOpeningBook && !bookController.getBookItem().isMagazine()) {
            // 单本免费阅读,杂志不显示该按钮
            middle = getString(R.string.drm_error_dialog_free_read);
        }
        // The exposure event is logged before the dialog is shown.
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", getPageKey());
        map.put("page_name", getPageName());
        map.put("cli_res_type", "expose");
        map.put("cli_res_id", String.valueOf(drmResult.msgType));
        map.put("cli_res_name", "drm\u5f39\u7a97");
        BEvent.showEvent(map, true, null);

        activity.getAlertDialogController().showDialog(activity, msg,
                getString(R.string.ask_tital), left, middle, right, true,
                false);
    }

    /**
     * Jumps to the offset within the chapter with the flag false and no callback.
     */
    private void gotoPosition(int chapId, int offset) {
        turnToSerializedChapter(chapId, offset, false, null);
    }

    /**
     * Passes an empty third argument to setOpenFailResult.
     */
    private void showTitledDialog(int id, String name) {
        setOpenFailResult(id, name, "");
    }

    //保持屏幕常亮
    private final void keepScreenOn() {
        // The pending off-screen runnable is removed before setScreenOn, so an earlier posted task
        // cannot turn the screen off afterwards. With no handler there is nothing to remove.
        bookBrowserActivity.mForceScreenOn = true;
        if (getHandler() != null) {
            getHandler().removeCallbacks(bookBrowserActivity.mOffScreenRunnable);
        }
        bookBrowserActivity.setScreenOn();
    }

    /**
     * 释放屏幕常亮
     */
    private final void releaseScreenOn() {
        bookBrowserActivity.restoreScreenState();
    }

    /**
     * 画视频
     *
     * @param canvas
     * @param videoEntity
     * @return 始终为true
     */
    private boolean drawVideoEntity(Canvas canvas, VideoDrawingCacheEntity videoEntity) {
        // Each corner takes its x and y radius from the same value, so every corner is circular.
        float[] corne = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        corne[0] = videoEntity.getLeftTopCorner();
        corne[1] = videoEntity.getLeftTopCorner();
        corne[2] = videoEntity.getRightTopCorner();
        corne[3] = videoEntity.getRightTopCorner();
        corne[4] = videoEntity.getLeftBottomCorner();
        corne[5] = videoEntity.getLeftBottomCorner();
        corne[6] = videoEntity.getRightBottomCorner();
        corne[7] = videoEntity.getRightBottomCorner();
        canvas.setDrawFilter(drawFilter);
        Path path = new Path();
        RectF oval = toRectF(videoEntity);
        path.addRoundRect(oval, corne, Path.Direction.CW);
        Bitmap drawVideo = videoEntity.getVideoBitmap();
        // A default-rect entity is filled black. Otherwise the frame is drawn only if its bitmap
        // exists and is not recycled. If neither holds, no frame is drawn.
        if (videoEntity.isDrawDefaultRect()) {
            initBlackPaint();
            canvas.drawPath(path, mPaint);
        } else if (drawVideo != null && !drawVideo.isRecycled()) { //拿到bitmap
            // save and restore keep the rounded clip from affecting later drawing on this canvas.
            canvas.save();
            canvas.clipPath(path);
            // A null source rect draws the whole bitmap scaled into the entity's rect.
            canvas.drawBitmap(drawVideo, null, oval, null);
            canvas.restore();
        }

        // The play button is centred in the entity. For example, with left 100, right 300 and
        // width 40, x = 100 + 100 - 20 = 180.
        Bitmap playBitmap = videoEntity.getPlayBtnBitmap();
        if (playBitmap != null && !playBitmap.isRecycled()) {
            canvas.drawBitmap(playBitmap,
                    (int) (videoEntity.getLeftX() + (videoEntity.getRightX() - videoEntity.getLeftX()) * 1f / 2 - playBitmap.getWidth() * 1f / 2),
                    (int) (videoEntity.getLeftY() + (videoEntity.getRightY() - videoEntity.getLeftY()) * 1f / 2 - playBitmap.getHeight() * 1f / 2),
                    null);
        }

        // The cached entity is cleared after every draw, and the method always returns true.
        drawingCache = null;
        return true;
    }

    /**
     * Returns the list's existing adapter, unwrapping a HeaderViewListAdapter when headers or
     * footers were added. Otherwise it returns a new adapter that is not attached to the list. A
     * new adapter is built on every call even when it is discarded.
     */
    private ChapterListAdapter getOrCreateAdapter(ListView mChapList, boolean ifcanShowTitle) {
        ChapterListAdapter adapter = new ChapterListAdapter(null, false, ifcanShowTitle);
        if (mChapList.getAdapter() instanceof ChapterListAdapter) {
            adapter = (ChapterListAdapter) mChapList.getAdapter();
        } else if (mChapList.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (ChapterListAdapter) ((HeaderViewListAdapter) mChapList.getAdapter()).getWrappedAdapter();
        }
        return adapter;
    }

    /**
     * Returns the same presenter as getReaderPresenter.
     */
    public static FragmentPresenter getPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void openAdPage(BookBrowserFragment fragment, boolean isFromAD, String firstParam, String secondParam, String pageActID) {
        fragment.openKnowledgeActivity(isFromAD, firstParam, secondParam, pageActID);
    }

    public static ListDialogHelper getListDialogHelper(BookBrowserFragment fragment) {
        return fragment.mListDialogHelper;
    }

    public static FragmentPresenter getReaderPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void prepareTtsMode(WindowReadTTS win, Config_Read config_read) {
        // When TWS is not in reading mode, it is stopped with CHANGE_MODE before TTS starts, and
        // firstOpenArg records that this happened.
        if (!twsManager.isReadingMode()) {
            firstOpenArg = true;
            twsManager.stopWithExitCode(null, true, TWSManager.ExitCode.CHANGE_MODE);
        }
        boolean sysBarEnable = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar;
        if (!sysBarEnable) { // immersive mode also hides the system status bar
            SystemBarUtil.setSystemBarEnabled(systemBarTintManager, false);
            bookBrowserActivity.hideSystemStatusBar();
        }
        clearBookRelations(3);
        twsManager.autoPlayOnResume = false;

        // The view state is set and TTS is marked as switching before the plugin starts, so the
        // switch is already flagged while the plugin comes up.
        mPresenter.setViewState(3, ttsController.getVoiceCode());
        ttsController.setTtsSwitching(true);
        startTtsPlugin();
        // The window is optional. Without it or the config, TTS still starts but no voice, speed
        // or title-bar settings are applied.
        if (win != null && config_read != null) {
            win.setCheckText(config_read.mTTSMode, config_read.mTTSVoiceL, config_read.mTTSVoiceO, 3);
            win.setBackButtonVisible(false);
            win.setTitleBarVisible(false);
            win.setSpeed(config_read.mTTSSpeed);
        }
    }

    public static void invokeApplyFragmentIndex(BookBrowserFragment fragment, int index) {
        fragment.applyFragmentIndex(index);
    }

    /**
     * The same guide UI instance is reused across calls. The need-to-show check runs against
     * GUIDE_SHOW_KEY first.
     */
    private void showOldGuide(String key) {
        if (!GuideUtil.needShowGuide(GUIDE_SHOW_KEY, 1001))
            return;
        if (guideUI == null)
            guideUI = new GuideUI();
        guideUI.postShow(getActivity(), popupContainer, GUIDE_SHOW_KEY);
    }

    /**
     * Overlays snapshots of the current background and text above bookView so the change made by
     * next stays hidden. After 100 ms next runs, and the overlays then fade out over 250 ms.
     * Without both bitmaps, next runs at once with no animation.
     */
    private void transitionWithBitmaps(Runnable next) { // runs the callback with a bitmap fade-out animation
        Bitmap bmpFace = layoutCore.getBgBitmap();
        Bitmap bmpFont = layoutCore.getFontBitmap();
        if (bmpFace != null && bmpFont != null) {
            final ImageView imgFace = new ImageView(getActivity());
            final ImageView imgFont = new ImageView(getActivity());
            imgFace.setScaleType(ImageView.ScaleType.FIT_XY);
            imgFont.setScaleType(ImageView.ScaleType.FIT_XY);
            imgFace.setImageBitmap(bmpFace);
            imgFont.setImageBitmap(bmpFont);
            // The overlays go directly above bookView, face first and then font, so they cover the
            // page but stay under any later children such as popups.
            int index = popupContainer.indexOfChild(bookView);
            popupContainer.addView(imgFace, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            // The font overlay is only as tall as its bitmap, not full height.
            popupContainer.addView(imgFont, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, bmpFont.getHeight()));
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (next != null)
                        next.run();
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            imgFace.setAlpha(1 - (float) animation.getAnimatedValue());
                            imgFont.setAlpha(1 - (float) animation.getAnimatedValue());
                        }
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Recycling is posted rather than done inside onAnimationEnd, so the
                            // views are released after the animator has finished its final
                            // callbacks.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    BookSHUtil.recycleImage(imgFace);
                                    BookSHUtil.recycleImage(imgFont);
                                }
                            });
                        }
                    });
                    valueAnimator.setDuration(250);
                    valueAnimator.start();
                }
            }, 100);
        } else if (next != null) {
            next.run();
        }
    }

    public static float invokeGetTranslation(BookBrowserFragment fragment, View view, boolean isIntervalFlat) {
        return fragment.getTranslation(view, isIntervalFlat);
    }

    /**
     * Sends the current page text with the book and chapter ids to the report page as sorted post
     * data in a new activity. The click is recorded before navigating.
     */
    private void refreshPageStatus() { // opens the book report page with the current page content
        String bookName = getCurrentBookName();
        String chapName = getCurrentChapterName();
        String content = layoutCore.getPageContent();
        Map<String, String> param = new HashMap<String, String>();
        param.put("bid", getBookItemIdString());
        param.put("bname", bookName);
        param.put("btype", "1");
        param.put("cid", String.valueOf(getCurrentChapterIndex()));
        param.put("cname", chapName);
        param.put("content", content);
        Bundle bd = new Bundle();
        bd.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        bd.putString("postData", Util.getSortedParamStr(param));
        bd.putBoolean("newActivity", true);
        AutoReadRecorder.recordClick(getBookItemIdString(), getCurrentBookName());
        AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickReport", "1");
        PageRouter.dispatchUrl(true, getActivity(), URL.URL_BOOK_REPORT, bd, -1, true);
    }

    /**
     * Checks run in this order. Multi-window mode blocks the switch, portrait without the
     * "type_all" privilege goes to the order page, and an inserted temporary chapter blocks it
     * with a toast. Only then does the switch run on the UI thread.
     */
    private void switchScreenOrientation() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
            return;
        }
        // The orientation is read before the switch and passed to screenDirectionTo as the current
        // direction.
        final int orientation = bookBrowserActivity.getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            if (!TryUsePrivilegeManager.getInstance().hasPrivilege("type_all")) {
                jumpToOrder();
                return;
            }
        }
        if (serialBookRecommender != null && serialBookRecommender.isTempChapterInserted()) {
            APP.showToast(getResources().getString(R.string.free_mode_not_support, "横屏阅读"));
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!bookController.isFineBook()) {
                    // With direction 1 and a page ad present, the current patch page is removed
                    // before the layout changes direction.
                    if (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1
                            && hasPageAd()) {
                        layoutCore.removeCurtPatchPage();
                    }
                    configChanger.screenDirectionTo(orientation);
                    getBookBrowserActivity(BookBrowserFragment.this).setRequestedOrientation(ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("tg", String.valueOf(ConfigMgr.getInstance().getReadConfig().mScreenDirection));
                    BEvent.event("bkmu_Screen_Rotation", params);

                } else {
                    APP.showToast(R.string.tip_read_screendir_limit);
                }
                // Runs in both branches, including for fine books that refuse to rotate.
                applyTurnPageState(BookBrowserFragment.this, true);
            }
        });
    }

    private void handleDeferredUpdate() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                openTtsMode(BookBrowserFragment.this);
            }
        });
    }

    /**
     * Returns the value just stored, so the call can be used inside an expression.
     */
    public static boolean setHasPendingUpdate(BookBrowserFragment fragment, boolean pending) {
        fragment.hasPendingUpdate = pending;
        return pending;
    }

    /**
     * Only special book types react. The purchase page opens either after a failed chapter-pack
     * buy or when no requested chapter is found missing; otherwise the fee info goes to
     * OrderFeeDispatcher.
     */
    private void handleChapterFeeMessage(Message msg) {
        if (isSpecialBookType()) {
            if (msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {
                ChapPackFeeInfo feeInfo = (ChapPackFeeInfo) msg.obj;
                // A start index past the end index signals a failed purchase. The purchase page
                // reopens only when the catalog is non-empty and the start index is still within
                // the chapter count.
                if (feeInfo.startIndex > feeInfo.endIndex) {
                    APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
                    int chapCounts = layoutCore.getCatalogCount();
                    if (chapCounts > 0 && feeInfo.startIndex <= chapCounts) {
                        if (mControl != null && mControl.isShowing(900000008))
                            mControl.dissmiss(900000008);
                        openPurchasePage(0, true);
                    }
                } else {
                    boolean isNeedOrder = false;
                    if (!StringUtils.isNullString(feeInfo.assetInfo)) {// assetInfo holds comma-separated "start-end" chapter ranges
                        // A parse or cast failure lands in the catch, which leaves isNeedOrder
                        // false, so the fee is dispatched instead of opening the purchase page.
                        try {
                            String[] orderArray = feeInfo.assetInfo.split(",");
                            int len = orderArray.length;
                            for (int i = 0; i < len; i++) {
                                String[] orderBount = orderArray[i].split("-");
                                if (orderBount.length == 2) {
                                    int end = Integer.parseInt(orderBount[1].trim());
                                    // Ranges that end before the requested start are skipped. For
                                    // "1-5,8-10" with startIndex 4, only chapters 4 and 5 of the
                                    // first range are scanned, then 8 to 10.
                                    if (end >= feeInfo.startIndex) {
                                        int start = Integer.parseInt(orderBount[0].trim());
                                        if (start <= end) {
                                            if (start <= feeInfo.startIndex)
                                                start = feeInfo.startIndex;
                                            while (start <= end) {
                                                // Chapter numbers in assetInfo are 1-based, while
                                                // isChapterMissing takes a 0-based index, hence
                                                // start - 1.
                                                if (((ChapterCatalog) bookController).isChapterMissing(start - 1)) {
                                                    isNeedOrder = true;
                                                    break;
                                                }
                                                start++;
                                            }
                                        }
                                        // The inner break only leaves the chapter scan, so this
                                        // second break is needed to stop checking further ranges
                                        // once a missing chapter is found.
                                        if (isNeedOrder)
                                            break;
                                    }
                                }
                            }
                            // The flag is inverted here. Finding a missing chapter means no
                            // purchase page, and finding none, including when no range qualified,
                            // means the purchase page opens.
                            isNeedOrder = !isNeedOrder;
                        } catch (Exception e) {
                            isNeedOrder = false;
                        }
                    }
                    if (isNeedOrder) {
                        if (mControl != null && mControl.isShowing(900000008))
                            mControl.dissmiss(900000008);
                        openPurchasePage(0, true);
                    } else {
                        OrderFeeDispatcher.getInstance().dispatchChapPackByUrl(1, "", feeInfo, getPageLayout(), getProgressListener());
                    }
                }
            }
        }
    }

    public static IAdView adViewOf(BookBrowserFragment fragment) {
        return fragment.adView2;
    }

    public static FragmentPresenter presenterFor(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void sendFindErrorFeedback(int format, String str) {
        String bookName = bookController.getBookItem().mName;
        final StringBuffer param = new StringBuffer();
        param.append("time=" + System.currentTimeMillis())
                .append("&user=" + Account.getInstance().getUserName())
                .append("&book=" + bookName)
                .append("&bookid=" + bookController.getBookItem().mBookID)
                .append("&chap=" + getCurrentChapterIndex())
                .append("&type=" + format)
                .append("&message=" + str);
        HttpChannel httpChannel = new HttpChannel();
        // Event 0 reports failure. Event 5 carries the response text, and any case-insensitive
        // "ok" in it counts as success. Other events show nothing.
        httpChannel.setEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventCode, Object rsp) {
                switch (eventCode) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        APP.showToast(R.string.feedback_false);
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        String strEnd = (String) rsp;
                        if (strEnd.toLowerCase().indexOf("ok") >= 0) {
                            APP.showToast(R.string.feedback_ok);
                        } else {
                            APP.showToast(R.string.feedback_false);
                        }
                        break;
                }
            }
        });
        try {
            // UTF-8 is always available on Java platforms, so the catch only logs and the request
            // is simply not sent.
            byte[] bParam = param.toString().getBytes("UTF-8");
            httpChannel.postBytes(URL.appendURLParam(URL.URL_FIND_ERROR), bParam);
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }
        // The highlight is cleared right after the request is started, without waiting for its
        // reply.
        clearHighLight();
    }

    public static void invokeAddHighlightOrNote(BookBrowserFragment fragment, boolean z, int i, int i1, int i2, String s,
            IdeaListLoader loader) {
        fragment.addHighlightOrNote(z, i, i1, i2, s, loader);
    }

    public static ChapterListAdapter invokeGetOrCreateAdapter(BookBrowserFragment fragment, ListView listView, boolean isFirst) {
        return fragment.getOrCreateAdapter(listView, isFirst);
    }

    private boolean isDictPluginInstalled() {
        // The checks short-circuit in this order, so isInstall is only asked when the plugin
        // object exists and its meta file is on disk.
        return dictPlugin != null
                && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta")
                && dictPlugin.isInstall(0.0, false);
    }

    public static GalleryManager galleryManagerOf(BookBrowserFragment fragment) {
        return fragment.galleryManager;
    }

    /**
     * A single Rect is allocated on first use and then overwritten in place, so holders of
     * pageRect see the new bounds.
     */
    private final void setClipBounds(int left, int top, int right, int bottom) {
        if (pageRect == null) {
            pageRect = new Rect();
        }
        pageRect.left = left;
        pageRect.top = top;
        pageRect.right = right;
        pageRect.bottom = bottom;
    }

    // lets the ad module check its quit-task dialog; the dialog may ask to close the book
    private boolean checkQuitTaskDialog() {
        // The ad module is asked only while the fragment is not quitting and the book is not
        // ready. The Bundle result decides the return value, defaulting to false when absent, and
        // the asynchronous reply may close the book.
        if (!isQuitting() && !isBookReady()) {
            // The proxy is created lazily and kept. If creation yields null, the check is retried
            // on the next call.
            if (adProxy == null) {
                adProxy = ProxyFactory.createProxy(AdProxy.class);
            }
            if (adProxy != null) {
                Bundle request = new Bundle();
                request.putString("transact_command", "command_check_quit_task_dialog");
                Bundle result = adProxy.transact(request, new Callback() {
                    @Override
                    public void onReply(Bundle reply, Object... args) {
                        if (reply != null && reply.getBoolean("close_book")) {
                            closeBook(BookBrowserFragment.this);
                        }
                    }
                });
                if (result != null) {
                    return result.getBoolean("param_result", false);
                }
            }
        }
        return false;
    }

    public static BookMarkController bookMarkControllerOf(BookBrowserFragment fragment) {
        return fragment.bookMarkController;
    }

    /**
     * Nothing changes while the reader menu or TWS menu is showing.
     */
    private void applyFullScreenFlags() {
        if (mControl.hasShowMenu() || mControl.hasShowTwsMenu()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // The opposite flag is cleared before setting one, so FULLSCREEN and
            // FORCE_NOT_FULLSCREEN are never both set.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            systemBarTintManager = SystemBarUtil.getReadColorSystemBar(getActivity());
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }

    public static boolean isChapterLoaded(BookBrowserFragment fragment) {
        return fragment.chapterLoaded;
    }

    public static void invokeClearBookRelations(BookBrowserFragment fragment, int reason) {
        fragment.clearBookRelations(reason);
    }

    public static void invokeTransitionWithBitmaps(BookBrowserFragment fragment, Runnable next) {
        fragment.transitionWithBitmaps(next);
    }

    public static void invokeCancelRefreshMessage(BookBrowserFragment fragment) {
        fragment.cancelRefreshMessage();
    }

    /**
     * Returns the dialog just stored, so the call can be used inside an expression.
     */
    public static PageAdDialog setPageAdDialog(BookBrowserFragment fragment, PageAdDialog dialog) {
        fragment.pageAdDialog = dialog;
        return dialog;
    }

    public static FragmentPresenter fetchPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void invokeShowFooterLoadFail(BookBrowserFragment fragment, ListView listView, View view, String s) {
        fragment.showFooterLoadFail(listView, view, s);
    }

    private void setupBrightnessWindow(WindowReadBright windowBright) {
        windowBright.isImmersive = isImmersiveMode();
        windowBright.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int statusType) {
            }

            @Override
            public void onClosed(int statusType) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        boolean enableAutoBrightness;
        float brightnessValue;
        // Night mode keeps its own auto flag and brightness, so the window must start from the
        // pair for the current mode.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightnessValue = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        } else {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightnessValue = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }
        // Brightness is stored as a fraction and shown as a percentage, for example 0.45 becomes
        // progress 45; onChangeBright divides by 100 to store it back.
        int initialProgress = (int) (brightnessValue * 100);
        windowBright.init(100, 10, initialProgress, 1, enableAutoBrightness);

        // The night flag here comes from the theme name prefix, not from isNightMode().
        boolean isNight_ = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNight_);

        // The read-style record is updated only for day themes, so the last day theme is kept
        // while reading at night.
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        windowBright.setListenerBright(new ListenerBright() {

            @Override
            public void onSwitchSys(boolean sys) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(sys);
                } else {
                    configChanger.enableAutoBrightness(sys);
                }

                if (sys) {
                    getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToSystem();
                    ArrayMap<String, String> paramsMap = new ArrayMap<>();
                    paramsMap.put("tg", "1");
                    // tg is "1" after switching to system brightness and "0" after switching back
                    // to the stored value.
                    BEvent.event("bkmu0703", paramsMap);
                } else {
                    getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();

                    ArrayMap<String, String> paramsMap = new ArrayMap<>();
                    paramsMap.put("tg", "0");
                    BEvent.event("bkmu0703", paramsMap);
                }
            }

            @Override
            public void onSwitchNight(boolean night) {
                configChanger.enableNightMode(night, bookController.isFineBook());
                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                paramsMap.put("tg", night ? "1" : "0");
                BEvent.event("bkmu0701", paramsMap);
            }

            @Override
            public void onChangeBright(float value) {
                // A manual drag turns auto brightness off for the active mode only. The switch is
                // then redrawn from the stored config, so it matches what was just saved.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(value / 100);
                    configChanger.enableNeightAutoBrightness(false);
                    windowBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    configChanger.brightnessTo(value / 100);
                    configChanger.enableAutoBrightness(false);
                    windowBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                windowBright.setEnableSysBright(false);
                setBrightnessChanged(BookBrowserFragment.this, true);
                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                paramsMap.put("val", String.valueOf(value));
                BEvent.event("bkmu0702", paramsMap);

                // Applied last, after the new value and the auto flag are both in config.
                getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
            }
        });

        windowBright.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                // tg reports the state being switched to: "1" when eye protection is currently
                // off.
                paramsMap.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
                paramsMap.put("pos", "2");
                BEvent.event("mu05080101", paramsMap);

                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                // The icon is chosen from mProtectEyes as read after the toggle call.
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    windowBright.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    windowBright.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#666666");
                }
            }
        });

        windowBright.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mControl.dissmiss(windowBright.getId());
                Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                APP.startActivity(intent);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                return false;
            }
        });
    }

    private final void setBookIdAndReload(int newBookId) {
        // A zero ID keeps the current book ID. Chapters are still reloaded.
        if (newBookId != 0) {
            bookController.getBookItem().mBookID = newBookId;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs later on the executor, so the controller and the fragment may be gone by
                // then.
                if (bookController != null && !isFinishing()) {
                    bookController.getChapters(false);
                }
            }
        });
    }

    public static void showSelectedText(BookBrowserFragment fragment, String text) {
        fragment.reportReadEvent(text);
    }

    private final void resetDefaultState() {
        handleBookOpened(-9527);
    }

    public static void refreshLayoutInternal(BookBrowserFragment fragment) {
        fragment.onLegacyEventDeprecated();
    }

    public static GuideUI getGuideView(BookBrowserFragment fragment) {
        return fragment.guideUI;
    }

    private void sendCurrentBookInfo() {
        AdManager.getInstance().requestUserBookAd(getBookIdOrDefault());
    }

    /**
     * These static setters return the value they assign, so a call can be used inside an
     * expression.
     */
    public static ChapterMenuController setChapterController(BookBrowserFragment fragment, ChapterMenuController controller) {
        fragment.chapterController = controller;
        return controller;
    }

    public static MotionEvent getLastMotionEvent(BookBrowserFragment fragment) {
        return fragment.mDownEvent;
    }

    public static WindowReadFontList setFontListWindow(BookBrowserFragment fragment, WindowReadFontList windowReadFontList) {
        fragment.fontListWindow = windowReadFontList;
        return windowReadFontList;
    }

    public static FragmentPresenter getReadPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * The runnable reads the book and chapter 250 ms after posting, not when it is posted.
     */
    private void openBbsDelayed() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                paramsMap.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                paramsMap.put("bid", String.valueOf(bookController.getBookItem().mBookID));
                // The event reports the chapter index plus one, while the URL uses
                // getCurrentChapterIndex().
                paramsMap.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", paramsMap);

                int menuPosition = getCurrentChapterIndex();
                String url = URL.URL_BOOK_BBS + bookController.getBookItem().mBookID + "&cid=" + menuPosition + "&pk=client_readMenu";
                OnlineNavigator.openWebPage(getActivity(), url, false, false);
            }
        }, 250);
    }

    public static void resetLayoutState(BookBrowserFragment fragment) {
        fragment.updateBookStatistics();
    }

    private void showHighlightNoteDialog() {
        long highlightPosition;
        if (bookHighLight == null) {
            // No highlight selected yet: create one in the saved highlight color
            highlightPosition = bookController.getPositionOffset(null, SPHelper.getInstance().getInt("HighlightColor", -36352));
            // highlightId is set only in this branch, so an existing highlight leaves the earlier
            // highlightId unchanged.
            highlightId = highlightPosition;
        } else {
            highlightPosition = bookHighLight.id;
        }
        TaskMgr.getInstance().addFeatureTask(16);
        bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(highlightPosition);
        setHighlightEditing(true);
        // Abort with a toast only when the database lookup found nothing and no new highlight
        // position was created in this call.
        if (bookHighLight == null && highlightId <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);
            return;
        }
        String remark = bookHighLight.remark;
        String summary = bookHighLight.summary;
        // Only a non-empty summary is converted, and only when mLanguage is set.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
            summary = core.convertStrFanJian(summary, 1);
        }
        boolean remarkEmpty = TextUtils.isEmpty(remark);
        // The ternary binds looser than &&, so a highlight with a non-empty remark keeps its own
        // privacy flag; a new or blank note falls back to the configured default.
        boolean isPrivate = !remarkEmpty && bookHighLight != null ? bookHighLight.isPrivate() : ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;

        // The last flag is true only for a book with a positive ID.
        Bundle args = IdeaDialog.createArguments(summary, remark, isPrivate, bookController != null && bookController.getBookItem() != null && bookController.getBookItem().mBookID > 0);
        saveBookInfoToBundle(args);

        // Captured before the dialog opens so the submit handler can compare the old privacy and
        // remark with the new ones.
        final boolean finalIsPrivate = isPrivate;
        ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.SubmitListener() {
            @Override
            public void onSubmit(String text, String title, boolean isPrivate) {
                setHighlightNote(BookBrowserFragment.this, text, isPrivate, remark, finalIsPrivate, remarkEmpty);
                saveIdeaNote(BookBrowserFragment.this, text, title, isPrivate);

                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                paramsMap.put("bid", BookBrowserFragment.this.getBidString());
                paramsMap.put("cid", String.valueOf(BookBrowserFragment.this.getCurrentChapterIndex()));
                // The event type depends on the bookOpening flag at submit time, not when the
                // dialog was built.
                paramsMap.put("type", BookBrowserFragment.isBookOpening(BookBrowserFragment.this) ? "shuzhai" : "xiangfa");
                paramsMap.put("scope", isPrivate ? "private" : "all");
                BEvent.event("cpl_xiangfa", paramsMap);
            }
        }, args);
        ideaDialog.show();
    }

    public static SortableItem getFontManagerFor(BookBrowserFragment fragment, String className) {
        return fragment.findLayoutByName(className);
    }

    public static boolean isAvailableForSpecialType(BookBrowserFragment fragment) {
        return fragment.isSpecialBookType();
    }

    private final void openBookMenuEvent() {
        showReadMenu();
        BEvent.event("bkmu");
    }

    public static boolean setBookOpening(BookBrowserFragment fragment, boolean isBookOpening) {
        fragment.isBookOpening = isBookOpening;
        return isBookOpening;
    }

    public static ActionHandler getActionHandler(BookBrowserFragment fragment) {
        return fragment.actionHandler;
    }

    /**
     * Returns null unless detail data exists, the book is open in the layout core and the activity
     * is not finishing.
     */
    private Bundle buildPrefaceBundle() {
        if (bookDetailData != null && layoutCore != null && layoutCore.isBookOpened() && getActivity() != null && !getActivity().isFinishing()) {
            Bundle paramsBundle = new Bundle();
            paramsBundle.putBoolean("is_show_detail_read_preface", showDetailReadPreface);
            paramsBundle.putString("book_detail_data", bookDetailData);
            paramsBundle.putString("param_open_source", bookDetailTag);
            paramsBundle.putBoolean("isPreface", true);
            int bookEffectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
            int screenDirection = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
            paramsBundle.putBoolean("is_auto_scrolling", layoutCore.mIsAutoScrolling);
            paramsBundle.putInt("book_effect_mode", bookEffectMode);
            // The key "screen_duration" carries the screen direction, and readers must use this
            // exact key.
            paramsBundle.putInt("screen_duration", screenDirection);
            paramsBundle.putBoolean("is_playing_tts", ttsController != null && ttsController.isActive());
            paramsBundle.putBoolean("is_vlayout", isVerticalLayout());
            // Marked as on the shelf whenever no import dialog would be shown.
            paramsBundle.putBoolean("is_add_book_shelf", !shouldShowImportDialog());
            return paramsBundle;
        } else {
            return null;
        }
    }

    private void releasePendingTask() {
        // Playback is stopped only while video is showing. The reference is dropped in every case.
        if (keyEventHandler != null && keyEventHandler.isVideoShowing()) {
            keyEventHandler.stopPlayback();
        }
        keyEventHandler = null;
    }

    public static int setCurrentChapterIndex(BookBrowserFragment fragment, int index) {
        fragment.chapterIndex = index;
        return index;
    }

    public static boolean isSameBookFile(BookBrowserFragment fragment, String oldVal, String newVal) {
        return fragment.verifyTimeStamp(oldVal, newVal);
    }

    private boolean checkExternalStorageBook() {
        // A missing controller counts as an external book.
        boolean isExternalBook = bookController == null || !PATH.isInternalBook(bookController.getBookItem().mFile);
        if (isExternalBook) {
            // Returns true and finishes the fragment only when the SD card toast reports a
            // problem. Otherwise the caller continues.
            if (Util.toastSdcard()) {
                finish();
                return true;
            }
        }
        return false;
    }

    // Routes an action link raised from the reading page to its handler.
    private final void dispatchReaderAction(JNIMessageStrs jNIMessageStrs) {
        // Every branch needs the action handler, the reader and its open book, so the link is
        // dropped without them.
        if (this.actionHandler == null || this.bookController == null || this.bookController.getBookItem() == null) {
            return;
        }
        // An empty link skips these exact-name actions and goes on to the prefix checks below.
        // Each action here returns, so at most one runs.
        if (!TextUtils.isEmpty(jNIMessageStrs.str1)) {
            int currentChapterIndex = this.bookController.getCurrentChapterIndex();
            if ("fee_reload".equals(jNIMessageStrs.str1)) {
                this.mPresenter.onChapterSelected(String.valueOf(this.bookController.getBookItem().mBookID), currentChapterIndex);
                return;
            }
            // Fee links below look up the chapter after the current one. The cache key is the book
            // id with that index appended as text: book 123 at chapter 4 gives the key "1235".
            int nextChapterIndex = currentChapterIndex + 1;
            // The presenter gets first refusal on every non-empty link; if it reports the link
            // handled, none of the checks below run.
            if (this.mPresenter.handleUrlAction(jNIMessageStrs.str1, nextChapterIndex)) {
                return;
            }
            if ("chapter_order".equals(jNIMessageStrs.str1)) {
                // The sleep-timer state is passed along with the current chapter.
                onDownloadChapByTurn(this.bookController.getBookItem().mBookID, currentChapterIndex, SleepTimerHelper.isRunning());
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", String.valueOf(this.bookController.getBookItem().mName));
                map.put("page_key", String.valueOf(this.bookController.getBookItem().mBookID));
                map.put("cli_res_type", "buy_chapter");
                map.put("cli_res_name", "购买本章");
                map.put("block_type", "inset_page");
                map.put("block_name", "章节插页");
                BEvent.clickEvent(map, true, null);
                return;
            }
            if ("batch_order".equals(jNIMessageStrs.str1)) {
                // The batch flag is cleared right after the purchase is started.
                buyChapter(0);
                this.batchOrdering = false;
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", String.valueOf(this.bookController.getBookItem().mName));
                map.put("page_key", String.valueOf(this.bookController.getBookItem().mBookID));
                map.put("cli_res_type", "buy_batch");
                map.put("cli_res_name", "批量购买");
                map.put("block_type", "inset_page");
                map.put("block_name", "章节插页");
                BEvent.clickEvent(map, true, null);
                return;
            }
            if ("ad_button_href".equals(jNIMessageStrs.str1)) {
                // With an empty cache or no ad URL for the next chapter, the tap is ignored.
                if (!(BookBrowserFeePresenter.orderCache == null || BookBrowserFeePresenter.orderCache.size() <= 0)) {
                    ReadOrder readOrder = BookBrowserFeePresenter.orderCache.get(String.valueOf(this.bookController.getBookItem().mBookID) + nextChapterIndex);
                    if (!(readOrder == null || readOrder.mFeePreInfo == null || readOrder.mFeePreInfo.mAdInfo == null || TextUtils.isEmpty(readOrder.mFeePreInfo.mAdInfo.mUrl))) {
                        OnlineNavigator.openUrlInCurrentActivity(readOrder.mFeePreInfo.mAdInfo.mUrl, "");
                    }
                }
                return;
            }
            if ("recharge_options_href".equals(jNIMessageStrs.str1)) {
                // With no recharge URL cached for the next chapter, nothing opens.
                if (!(BookBrowserFeePresenter.orderCache == null || BookBrowserFeePresenter.orderCache.size() <= 0)) {
                    ReadOrder readOrder2 = BookBrowserFeePresenter.orderCache.get(String.valueOf(this.bookController.getBookItem().mBookID) + nextChapterIndex);
                    if (!(readOrder2 == null || readOrder2.mFeePreInfo == null || readOrder2.mFeePreInfo.mRechargeInfo == null || TextUtils.isEmpty(readOrder2.mFeePreInfo.mRechargeInfo.mUrl))) {
                        Intent intent = new Intent(getActivity(), ActivityFee.class);
                        intent.putExtra("start_from", 1);
                        intent.putExtra("feeUrl", readOrder2.mFeePreInfo.mRechargeInfo.mUrl);
                        // The fee screen's result comes back under request code 4096.
                        startActivityForResult(intent, 4096);
                        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                    }
                }
                return;
            }
            if ("chap_footer_video://".endsWith(jNIMessageStrs.str1)) {
                Proxy createProxy = ProxyFactory.createProxy(AdProxy.class);
                if (createProxy != null) {
                    Callback anonymousClass1 = new Callback() {
                        @Override
                        public void onReply(Bundle bundle, Object... objArr) {
                            // The reply can arrive after the screen has gone, so it is dropped if
                            // the fragment is finishing, detached, has no reader, or gets no
                            // bundle.
                            if (!(BookBrowserFragment.this.isFinishing() || BookBrowserFragment.this.getActivity() == null || BookBrowserFragment.this.bookController == null || bundle == null)) {
                                if (bundle.getBoolean("reward_video_success", false) && BookBrowserFragment.getBookView(BookBrowserFragment.this) != null) {
                                    // Only after a successful reward, and a second later, the
                                    // footer's lastRewardChapter goes back to Integer.MIN_VALUE.
                                    BookBrowserFragment.getBookView(BookBrowserFragment.this).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (BookBrowserFragment.this.bookController instanceof ChapterFooterProvider) {
                                                ((ChapterFooterProvider) BookBrowserFragment.this.bookController).lastRewardChapter = Integer.MIN_VALUE;
                                            }
                                        }
                                    }, 1000);
                                }
                                // The chapter is downloaded again whether or not the video
                                // succeeded; only the footer reset above depends on success.
                                BookBrowserFragment.this.downloadChapter(BookBrowserFragment.this.bookController.getCurrentChapterIndex());
                                // The page is relaid out through the application handler, after
                                // the download call. Layout errors are swallowed so a failed
                                // reload cannot crash the reply.
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BookBrowserFragment.this.getActivity() != null) {
                                            try {
                                                BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                                BookBrowserFragment.this.relayoutBookView();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };
                    Bundle bundle = new Bundle();
                    bundle.putInt("reward_video_action", 100);
                    bundle.putString("reward_video_position", getChapterEndVideoKey());
                    bundle.putString("reward_video_book_id", getBookItemIdString());
                    bundle.putString("reward_video_book_name", getCurrentBookName());
                    bundle.putString("reward_video_chapter_index", String.valueOf(currentChapterIndex));
                    bundle.putBoolean("reward_video_is_read_page", true);
                    createProxy.transact(bundle, anonymousClass1);
                    return;
                }
                return;
            }
            if ("chap_footer_coin_video://".endsWith(jNIMessageStrs.str1)) {
                Callback anonymousClass2 = new Callback() {
                    @Override
                    public void onReply(Bundle bundle, Object... objArr) {
                        // Here the chapter is reloaded only when the reward succeeds.
                        if (bundle.getBoolean("reward_video_success", false)) {
                            BookBrowserFragment.this.downloadChapter(BookBrowserFragment.this.bookController.getCurrentChapterIndex());
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (BookBrowserFragment.this.getActivity() != null) {
                                        try {
                                            BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                            BookBrowserFragment.this.relayoutBookView();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
                // Without an ad proxy the tap does nothing.
                Proxy createProxy2 = ProxyFactory.createProxy(AdProxy.class);
                if (createProxy2 != null) {
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("reward_video_action", 100);
                    bundle2.putString("reward_video_position", "VIDEO_CHAPTEREND_PAY");
                    bundle2.putString("reward_video_book_id", getBookItemIdString());
                    bundle2.putString("reward_video_book_name", getCurrentBookName());
                    bundle2.putString("reward_video_chapter_index", String.valueOf(currentChapterIndex));
                    bundle2.putBoolean("reward_video_is_read_page", true);
                    createProxy2.transact(bundle2, anonymousClass2);
                    return;
                }
                return;
            }
            if ("close_coin_video://".endsWith(jNIMessageStrs.str1)) {
                // EVENT_RIGHT turns the local-book video off. Whichever button is pressed, the
                // chapter is fetched again and the page relaid out, so the footer is rebuilt.
                PluginRely.showDialog("确定关闭视频观看功能吗？", "关闭后将不在本地书阅读页出现视频观看功能，可在【我的-金币提现】页面重新开启", R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int i, Object obj) {
                        switch (i) {
                            case AlertDialogController.EVENT_RIGHT:
                                ServerPrefs.getInstance().putString("localBookVideo", "close");
                                break;
                            default:
                                break;
                        }
                        BookBrowserFragment.this.downloadChapter(BookBrowserFragment.this.bookController.getCurrentChapterIndex());
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (BookBrowserFragment.this.getActivity() != null) {
                                    try {
                                        BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                        BookBrowserFragment.this.relayoutBookView();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                }, null);
                return;
            }
            if ("unlock_video://".endsWith(jNIMessageStrs.str1)) {
                this.mPresenter.unlockVideoChapter(getBookItemIdString(), getCurrentBookName(), currentChapterIndex);
                return;
            }
            if ("buy_vip://".endsWith(jNIMessageStrs.str1)) {
                this.mPresenter.removeAd();
                return;
            }
        }
        if (jNIMessageStrs.str1.startsWith("iReaderChapAdv://")) {
            ArrayMap baseParams = DeviceInfor.getBaseParams(getActivity());
            baseParams.put("p1", Account.getInstance().getUserId());
            baseParams.put("user", Account.getInstance().getUserName());
            // Chapter ad clicks log type 2; video ads below log type 1 under the same position id.
            baseParams.put("type", String.valueOf(2));
            baseParams.put("adid", this.adId);
            // Position id is the book id, "_pos_" and the current chapter, e.g. "123_pos_4".
            baseParams.put("posid", this.bookController.getBookItem().mBookID + "_pos_" + this.bookController.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 1, baseParams);
            this.actionHandler.handleChapAdAction(getActivity(), jNIMessageStrs.str1);
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderGiftSend://1") || jNIMessageStrs.str1.startsWith("iReaderGiftSend://2") || jNIMessageStrs.str1.startsWith("iReaderGiftAudio://") || jNIMessageStrs.str1.startsWith("iReaderGiftAudioTip://")) {
            this.actionHandler.handleGiftUrl(getActivity(), jNIMessageStrs.str1, this.bookController.getBookItem().mBookID, this.bookController.getBookItem().mName, this.bookController.getCurrentChapterIndex());
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderSerialBook://") || jNIMessageStrs.str1.startsWith("iReaderSerialBookShelf://") || jNIMessageStrs.str1.startsWith("iReaderSerialBookMore://")) {
            // The handler returns the new opening state, which replaces the flag.
            this.isBookOpening = this.actionHandler.handleSerialBookUrl(getActivity(), this.serialBookRecommender, jNIMessageStrs.str1, this.bookController.getBookItem().mBookID, this.isBookOpening);
            if (this.serialBookRecommender != null) {
                this.serialBookRecommender.setFetching(true);
            }
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderDianZhan://")) {
            if (!(this.bookController instanceof ChapterFooterProvider)) {
                return;
            }
            // Likes target the next chapter by default; when str2 is "RENDER_PAGE_PREV" the
            // current chapter is used. At chapter 4 that gives 5, or 4 for the previous-page
            // render.
            int chapterIndex = this.bookController.getCurrentChapterIndex() + 1;
            if (!TextUtils.isEmpty(jNIMessageStrs.str2)) {
                if (jNIMessageStrs.str2.equals("RENDER_PAGE_PREV")) {
                    chapterIndex--;
                }
            }
            ((ChapterFooterProvider) this.bookController).setAdChapter(chapterIndex);
            this.layoutCore.reloadChapterPatchItem(false);
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderComment://")) {
            openBbsDelayed();
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderAddShelf://")) {
            // With no network the shelf add is refused at once with a toast.
            if (Device.getNetState() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.online_net_error_add_shelf);
                return;
            }
            if (this.chapterRecController != null && this.chapterRecController.localRec != null) {
                // Only the text after the prefix is used to find the recommended book.
                ChapterRec.LocalBookRecommendBean.BooksBean recBookForChapterStr = ChapterRecController.getRecBookByChapter(jNIMessageStrs.str1.substring("iReaderAddShelf://".length()), this.chapterRecController.localRec);
                if (recBookForChapterStr != null) {
                    PluginRely.addToBookShelf(recBookForChapterStr.getId());
                    ArrayMap<String, String> arrayMap = new ArrayMap<>();
                    arrayMap.put("policy", this.chapterRecController.localRec.getRecType());
                    EventReporter.reportAddShelf(this.bookController.getBookItem().mName, recBookForChapterStr, arrayMap);
                    EventReporter.reportAddShelfResult(getBookItemIdString(), this.bookController.getBookItem().mName, recBookForChapterStr);
                }
            }
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderChapRec://")) {
            if (this.chapterRecController != null && this.chapterRecController.localRec != null) {
                String replace = jNIMessageStrs.str1.replace("iReaderChapRec://", "");
                String paramTail = ChapterRecController.getParamPart(replace);
                String extractParam = ChapterRecController.getUrlParam(paramTail, "type");
                int parseChapterIndex = ChapterRecController.getChapterIndex(paramTail);
                ChapterRec.LocalBookRecommendBean.BooksBean recBookForChapter = ChapterRecController.getRecBook(parseChapterIndex, this.chapterRecController.localRec);
                // -1 is the request code for every click type except the detail click, which also
                // records the chapter in DEFAULT_INDEX.
                int i = -1;
                if (parseChapterIndex >= 0 && recBookForChapter != null) {
                    String bookName = this.bookController.getBookItem().mName;
                    ArrayMap arrayMap2 = new ArrayMap();
                    arrayMap2.put("policy", this.chapterRecController.localRec.getRecType());
                    if ("type_more".equals(extractParam)) {
                        EventReporter.reportMoreClick(bookName, recBookForChapter, arrayMap2);
                    } else if ("type_tag".equals(extractParam)) {
                        int parseTagNum = ChapterRecController.getTagNum(paramTail);
                        // A tag is reported only when its index lies inside the book's tag list.
                        // The reported position is 1-based, so index 0 is sent as "1".
                        if (!(parseTagNum < 0 || recBookForChapter.getTags() == null || parseTagNum >= recBookForChapter.getTags().size())) {
                            EventReporter.reportTagClick(bookName, recBookForChapter, recBookForChapter.getTags().get(parseTagNum), "" + (parseTagNum + 1), arrayMap2);
                        }
                    } else if ("type_detial".equals(extractParam)) {
                        EventReporter.reportDetailClick(bookName, recBookForChapter, arrayMap2);
                        ChapterRecController.DEFAULT_INDEX = parseChapterIndex;
                        i = 37683;
                    } else if ("type_rec_reason".equals(extractParam)) {
                        // Only the recommendation-reason click decodes the link before it is
                        // dispatched. Other types pass on the raw text.
                        replace = Uri.decode(replace);
                        EventReporter.reportRecReasonClick(bookName, recBookForChapter, arrayMap2);
                    }
                }
                // The link is dispatched even if the chapter index is negative or no recommended
                // book matches; only the reporting above is skipped then.
                PageRouter.dispatchUrl(true, getActivity(), ChapterRecController.getUrlWithoutParams(replace), null, i, true);
            }
            return;
        }
        if (isJsonParam(jNIMessageStrs.str1)) {
            com.alibaba.fastjson.JSONObject parseJsonParam = parseJsonParam(jNIMessageStrs.str1);
            if (parseJsonParam != null) {
                String string = parseJsonParam.getString("project");
                // JSON links from the "UPlus" project are only reported and go no further. Any
                // other JSON, or JSON that does not parse, falls through to the generic handler.
                if (!TextUtils.isEmpty(string) && string.equals("UPlus")) {
                    AdEventReporter.reportMagazineClick(parseJsonParam.toString());
                    return;
                }
            }
        }
        // Every link not claimed above ends here; video ads are logged after the handler has run.
        this.actionHandler.handleUrl(getActivity(), this.bookController, jNIMessageStrs.str1);
        if (jNIMessageStrs.str1.startsWith("iReaderAdVideo://")) {
            ArrayMap baseParams2 = DeviceInfor.getBaseParams(getActivity());
            baseParams2.put("p1", Account.getInstance().getUserId());
            baseParams2.put("user", Account.getInstance().getUserName());
            baseParams2.put("type", String.valueOf(1));
            baseParams2.put("adid", this.adId);
            baseParams2.put("posid", this.bookController.getBookItem().mBookID + "_pos_" + this.bookController.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 1, baseParams2);
        }
    }

	public static VIPBookToastView getVipBookToastView(BookBrowserFragment fragment) {
		return fragment.mVipToastView;
	}

	public static boolean callCheckReadingState(BookBrowserFragment fragment) {
		return fragment.checkReadingState();
	}

	private void showContentList(boolean readMenu) {
		// The controller is created once, but the status and item listeners below are replaced on
		// every call.
		if (chapterController == null) {
			chapterController = new ChapterMenuController(getActivity());
			chapterController.setIdeaListener(ideaManager);
		}

		ListenerWindowStatus helpListener = new ListenerWindowStatus() {
			@Override
			public void onOpened(int type) {

			}

			@Override
			public void onClosed(int type) {
				BookBrowserFragment.getChapterController(BookBrowserFragment.this).refreshIdeaPanel();
				BookBrowserFragment.setTtsController(BookBrowserFragment.this,null);
				if(BookBrowserFragment.isPaidBook(BookBrowserFragment.this)){
					// "0" is used when no book item is available.
					String bookID="0";
					BaseBookReader bookController = BookBrowserFragment.this.bookController;
					if(bookController!=null && bookController.getBookItem()!=null){
						bookID = ""+BookBrowserFragment.this.bookController.getBookItem().mBookID;
					}
					OrderFeeDispatcher.getInstance().bindListener(bookID,null);
				}else {
					BookPackDownloader.getInstance().setListener(null);
				}

			}
		};
		chapterController.setWindowStatusListener(helpListener);

		ChapterItemActionListener contentItemListener = new ChapterItemActionListener() {
			@Override
			public void onItemClick(Object item, Object controller, int index) {
				mControl.dissmiss(900000001);
				setContainerVisible(false);

				if (controller instanceof zalverel.wonderfulnotes.ChapterListAdapter) {
					ChapterItem chapterItem = (ChapterItem) item;
					layoutCore.onGotoChap(chapterItem.getId());
					AutoOrderManager.getInstance().setPayKeys("CLI_bkmu0901","chapList");
					ArrayMap<String,String> args = new ArrayMap<>();
					// Chapter ids are 0-based; the event reports them 1-based, so id 0 is sent as
					// "1".
					args.put("cid",String.valueOf(chapterItem.getId()+1));
					BEvent.event("bkmu0901",args);
				} else if (controller instanceof BookmarkListItem) {
					BookMark bookMark = (BookMark) item;
					layoutCore.onGotoPosition(bookMark.mPositon);
					BEvent.event("bkmarkList");
					BookBrowserFragment.applyTurnPageState(BookBrowserFragment.this,false);
				} else if (controller instanceof BookStateTracker) {
					// Highlights jump to their start position, percent ideas to their end
					// position.
					if (item instanceof BookHighLight) {
						layoutCore.onGotoPosition(((BookHighLight) item).positionS);
					} else {
						layoutCore.onGotoPosition(((PercentIdeaBean) item).positionE);
					}
					BEvent.event("notesList");
				}
				// The dirty flag must be set before the refresh call so the refresh sees it.
				BookBrowserFragment.this.highlightStateDirty=true;
				BookBrowserFragment.refreshHighlightState(BookBrowserFragment.this);
			}

			@Override
			public void onItemLongClick(Object item, Object controller, int index) {
				// Long clicks on the chapter list are ignored; only bookmark and note entries open
				// a menu.
				if (!(controller instanceof zalverel.wonderfulnotes.ChapterListAdapter)) {
					if (controller instanceof BookmarkListItem) {
						BookBrowserFragment.getChapterController(BookBrowserFragment.this).showMarkMenu(getActivity(), item);
					} else if (controller instanceof BookStateTracker) {
						BookBrowserFragment.getChapterController(BookBrowserFragment.this).showIdeaMenu(getActivity(), item, index);
					}
				}
			}
		};

		chapterController.setChapListener(contentItemListener);

		RenderConfig renderConfig = configChanger.getRenderConfig();
		// Width and height are passed as 0 when no root layout exists.
		chapterController.showChapterWindow(mControl, bookController, layoutCore, renderConfig,
				rootLayout != null ? rootLayout.getWidth() : 0, rootLayout != null ? rootLayout
				.getHeight() : 0);

	}

	private boolean canShowPageEffect() {

		// Page effects need an opened book, no guide on screen, no auto-scroll, effect mode other
		// than 3 and screen direction 0.
		if (layoutCore == null || !layoutCore.isBookOpened()) {
			return false;
		}
		if (guideUI != null && guideUI.isShowing()) {
			return false;
		}
		boolean isCanShowPageFlip = true;
		if (layoutCore.mIsAutoScrolling
				|| (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3))
			isCanShowPageFlip = false;
		if (!isCanShowPageFlip) {
			return false;
		}

		if ((ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the flag so the call can be used inside an expression.
	 */
	public static boolean setFooterVisible(BookBrowserFragment fragment, boolean flag) {
		fragment.footerVisible =flag;
		return flag;
	}

	private void saveBookInfoToBundle(Bundle bundle) {
		if (bookController == null) {
			return;
		}

		if (bookController.getBookItem() != null) {
			IdeaDialog.putBookInfo(bundle, String.valueOf(bookController.getBookItem().mBookID), bookController.getBookItem().mName);
		}
	}

	/**
	 * 注册时间与电量广播，刷新页面上的时间和电池信息
	 */
	private void registerTimeBatteryReceiver() {
		// The receiver is created and registered only once. It stays assigned even if registration
		// throws, so later calls do not retry.
		if (receiver == null) {

			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Time and battery go to the static core setter while no layout core exists,
					// otherwise to the layout core.
					if (Intent.ACTION_TIME_TICK.equals(action)) {
						BookBrowserFragment.getCurrentTime(BookBrowserFragment.this).setToNow();
						if (layoutCore == null) {
							core.setInformationTimeStatic(
									BookBrowserFragment.getCurrentTime(BookBrowserFragment.this).format("%H:%M"));
						} else {
							layoutCore.setInformationTimeParam(
									BookBrowserFragment.getCurrentTime(BookBrowserFragment.this).format("%H:%M"));
						}
						if (BookBrowserFragment.getChapterController(BookBrowserFragment.this) != null) {
							BookBrowserFragment.getChapterController(BookBrowserFragment.this).refreshPanelIfNeeded();
						}
					} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
						// Level is divided by scale to get a 0..1 fraction, e.g. 45 / 100 gives
						// 0.45; a missing scale extra falls back to 100.
						int rawLevel = intent.getIntExtra("level", 0);
						int scale = intent.getIntExtra("scale", 100);
						if (layoutCore == null) {
							core.setInformationPowerStatic((float) rawLevel / scale);
						} else {
							layoutCore.setInformationPowerParam((float) rawLevel / scale);
						}
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_TIME_TICK);
			iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			try {
				// ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered as
				// soon as registration succeeds.
				getActivity().registerReceiver(receiver, iFilter);
			} catch (Throwable e) {
				LOG.e(e);
			}
		}
	}

	public static String getBookIdText(BookBrowserFragment fragment) {
		return fragment.bookId;
	}

	public static void setHighlightNote(BookBrowserFragment fragment, String text, boolean isCompleteNote, String curSummary, boolean flag, boolean flag2) {
		fragment.applyHighlightNote(text, isCompleteNote,  curSummary,  flag, flag2);
	}

	public static WindowReadFontList getFontListWindow(BookBrowserFragment fragment) {
		return fragment.fontListWindow;
	}

	private void refreshMultiWindowLayout() {
		// Only acts while a window is showing. If the system bar is set to hidden, it is forced
		// visible here, with the fixed menu head padding outside multi-window mode.
		if (mControl != null && mControl.hasShowWindow()) {
			mControl.resetByMultiWindow(isImmersiveMode());
			mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
			if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && readMenuBar != null) {
				SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
				bookBrowserActivity.showSystemStatusBar();
				if (!APP.isInMultiWindowMode) {
					readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
				} else {
					applyBarPadding(readMenuBar);
				}
			}
		}
	}

	/**
	 * 保存高亮的想法，并按笔记类型交给想法管理处理
	 */
	private void applyHighlightNote(String updateSummary, boolean updateRemark, String curSummary, boolean isLock, boolean isSummaryCloud) {
		String curSummary2 = curSummary;
		// Nothing is saved when both the old and new summaries are empty, or when the summary is
		// unchanged and the lock flag already equals updateRemark.
		if (TextUtils.isEmpty(updateSummary) && TextUtils.isEmpty(curSummary2)) {
			return;
		} else if (!TextUtils.isEmpty(updateSummary) && updateSummary.equals(curSummary2) && isLock == updateRemark) {
			return;
		}

		final boolean summaryEmpty = TextUtils.isEmpty(updateSummary);
		if (!summaryEmpty) {
			BEvent.event("ps_note01");
		}
		if (bookHighLight == null) {
			bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(highlightKeyId);
		}
		if (bookHighLight != null && bookHighLight.mIdea != null) {
			// noteType is 1 when updateRemark is true and 2 otherwise; addPercentIdea uses the
			// same mapping.
			bookHighLight.mIdea.noteType = updateRemark ? 1 : 2;
			bookHighLight.unique = CloudBookUtils.buildKey(CloudBookUtils.computeBookFingerprint(bookController.getBookItem()), bookHighLight.positionS, bookHighLight.positionE);
			// A chapterId of 0 marks an idea whose location was never filled in; the chapter index
			// is stored 1-based, so index 4 is saved as 5.
			if (bookHighLight.mIdea.chapterId == 0) {
				// 补齐章节与段落信息
				bookHighLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
				bookHighLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
				bookHighLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
				bookHighLight.mIdea.notesId = bookHighLight.id;
				bookHighLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), bookController.getCurrentChapterIndex() + 1) : layoutCore.getChapterNameCur();
				ideaManager.updateHighlight(bookHighLight);
			}
		}
		bookController.addIdea(bookHighLight, updateSummary);

		// && binds tighter than ||, so this branch runs when the note is not locked, has a summary
		// and is not cloud-marked, or whenever updateRemark is false; every other case only
		// updates the stored highlight.
		if (!isLock && !TextUtils.isEmpty(updateSummary) && !isSummaryCloud || !updateRemark) {
			if (TextUtils.isEmpty(updateSummary)) {
				if (!isSummaryCloud) {
					ideaManager.addHighlight(bookHighLight);
					if (!isLock) {
						ideaManager.syncRemote(bookHighLight, false);
					}
				}
			} else if (!updateRemark) {
				// This reads as (isSummaryCloud && !summaryEmpty) || isLock, and uploadSave
				// receives the negation.
				boolean keepLocal = isSummaryCloud && !summaryEmpty || isLock;
				ideaManager.uploadSave(bookHighLight, !keepLocal, null);
			} else {
				// The flag passed is true only when summaryEmpty and isSummaryCloud are both true
				// or both false.
				ideaManager.uploadSave(bookHighLight, summaryEmpty == isSummaryCloud, null);
				if (!summaryEmpty) {
					ideaManager.syncRemote(bookHighLight, false);
				}
			}
		} else {
			ideaManager.updateHighlight(bookHighLight);
		}
		// The highlight is cleared and the window with id 900000002 is closed on every path past
		// the early returns.
		clearHighLight();
		mControl.dissmiss(900000002);
	}

	/**
	 * 阅读模块内部监听JNIDividePageCallback
	 */
	public final void notifyPageChanged(final int page) {
		// No-op when no page callback is set.
		if (dividePageCallback != null) {
			dividePageCallback.onChange(page);
		}
	}

	public static void triggerRefresh(BookBrowserFragment fragment) {
		fragment.initKeyListener();
	}

	private void initBlackPaint() {
		// The paint is built once and reused on later calls.
		if (null == mPaint) {
			mPaint = new Paint();
			mPaint.setColor(Color.parseColor("#000000"));
			mPaint.setAntiAlias(true);
		}
	}

	public static void triggerLayoutRefresh(BookBrowserFragment fragment) {
		fragment.openSendGiftFragment();
	}

	public static HighLighter getHighLighter(BookBrowserFragment fragment) {
		return fragment.highLighter;
	}

	/**
	 * 为当前页添加一条按百分比定位的想法
	 */
	private void addPercentIdea(String remark, String summary, boolean updateRemark) {
		PercentIdeaBean bean = new PercentIdeaBean();
		bean.bookId = bookController.getBookItem().mID;
		bean.percent = layoutCore.getPageMaxPercentInChapter();
		// Chapter indexes from layoutCore are 0-based and are stored 1-based.
		bean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
		bean.positionS = layoutCore.getPageMinPosition();
		bean.positionE = layoutCore.getPageMaxPosition();
		bean.style = System.currentTimeMillis();
		bean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), bookController.getCurrentChapterIndex() + 1) : layoutCore.getChapterNameCur();
		bean.remark = remark;
		bean.noteType = !updateRemark ? 2 : 1;
		// The random UUID keeps keys distinct when two ideas share the same percent, e.g. "0.25_"
		// followed by a fresh UUID each time.
		bean.unique = bean.percent + "_" + UUID.randomUUID().toString();
		bean.summary = summary;
		// The idea is uploaded, inserted locally, announced to listeners and then shown in the
		// info bar, in that order.
		ideaManager.uploadSave(bean, false, null);
		PercentIdeaDao.getShared().insert(bean);
		ideaManager.addPercentIdea(bean);
		layoutCore.onRefreshInfobar();
	}

	public static boolean setFootClickDisabled(BookBrowserFragment fragment, boolean disabled) {
		fragment.footClickDisabled = disabled;
		return disabled;
	}

    /**
     * The quit banner needs every condition at once, including portrait orientation.
     */
    private boolean canShowQuitBannerAd() {
        return AdUtil.isShowAd("QUIT_READING_BANNER") &&
                        !isBookReady() &&
                        !isSpecialMode() &&
                        isOpeningBook &&
                        ReaderStatus.isAvailable() &&
                        APP.isScreenPortrait;
    }

    /**
     * A failed registration is only printed. The fragment goes on without connectivity broadcasts.
     */
    private void registerConnectivityReceiver() {

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(mConnectivityReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value stored, so the call can be used as an expression.
     */
    public static boolean setVipBookFlag(BookBrowserFragment fragment, boolean newValue) {
        fragment.firstOpenArg = newValue;
        return newValue;
    }

    public static void updateRecord(BookBrowserFragment fragment, SortableItem bigTagData) {
        fragment.showCustomDistance(bigTagData);
    }

    /**
     * Returns true when the dialog was shown, so the caller must not leave reading itself. Returns
     * false when nothing is pending and the caller may exit.
     */
    private boolean showExitConfirmDialog() {
        BookItem bookItem = bookController == null ? null : bookController.getBookItem();
        // Without a book item, the fragment's hash code serves as the task key and "0" as the book
        // id for the chapter pack key.
        String taskKey = bookItem == null ? String.valueOf(hashCode()) : bookItem.mFile;
        String chap =
                        SerializedEpubHelper.getChapPackTaskKey1(bookItem == null ? "0" : bookItem.mBookID + "");
        boolean downloaded = isSpecialBookType() ? DownloadManager.getInstance().isDownloaded(chap)
                        : BookPackDownloader.getInstance().isPending(taskKey);
        if (downloaded) {
            APP.showDialog(getString(R.string.exit_reading),
                            APP.getString(R.string.chap_download_cache_tip), R.array.chap_cache_download,
                            new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int which, Object object) {
                                    // EVENT_CLOSE leaves everything as it is. EVENT_LEFT removes
                                    // the pending download and then leaves reading. Other choices
                                    // do nothing here.
                                    if (which == AlertDialogController.EVENT_CLOSE)
                                        return;
                                    else if (which == AlertDialogController.EVENT_LEFT) {
                                        if (BookBrowserFragment.isSerializedEpub(BookBrowserFragment.this)) {
                                            DownloadManager.getInstance().deleteDownload(chap);
                                        } else {
                                            BookPackDownloader.getInstance().cancelPack(taskKey);
                                        }
                                        BookBrowserFragment.exitReading(BookBrowserFragment.this);
                                    }
                                }
                            }, null);
            return true;
        }
        return false;
    }

    /**
     * 检查是否可以启动自动阅读
     */
    private boolean canStartAutoScroll() {
        // Auto reading is refused while TTS auto play is due or scrolling is already on. It is
        // also refused with effect mode 3, any screen direction other than 0, or lite mode.
        if (twsManager != null && twsManager.pendingEnterTws)
            return false;

        if (layoutCore.mIsAutoScrolling)
            return false;

        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3)
            return false;

        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0)
            return false;

        if (FreeControl.getInstance().isCurrentLiteMode())
            return false;

        return true;
    }

    public static void dispatchCallback(BookBrowserFragment fragment, int code) {
        fragment.handleCallback(code);
    }

    private void cancelRefreshMessage() {
        getHandler().removeMessages(451);
    }

    private void reportLannoRiaShow(String adId) {
        String tag = "chapad2";
        LOG.D(tag, "reportChapAdShowEvent mBook: " + bookController + " adId: " + adId);
        // Nothing is reported when there is no book or book item. The book id is sent as a string.
        if (bookController != null && bookController.getBookItem() != null) {
            String bookId = "" + bookController.getBookItem().mBookID;
            String name = bookController.getBookItem().mName;
            Map<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", name);
            map.put("page_key", bookId);
            map.put("cli_res_type", "show");
            map.put("block_type", "ad");
            map.put("block_id", adId);
            BEvent.showEvent(map, true, null);
            LOG.D(tag, "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + name + " adId: " + adId);
        }
    }

    public static boolean checkConditionOf(BookBrowserFragment fragment, int value) {
        return fragment.checkCondition(value);
    }

    public static boolean isAdShowing(BookBrowserFragment fragment) {
        return fragment.adShowing;
    }

    /**
     * The window is not shown at all while any of layouts, themes or styles is empty.
     */
    private void showFontWindow() {
        if (ConfigMgr.getInstance().getLayouts().size() == 0
                        || ConfigMgr.getInstance().getThemes().size() == 0
                        || ConfigMgr.getInstance().getStyles().size() == 0)
            return;

        // 0 is used for non-paginated books, 1 for paginated horizontal layout and 2 for paginated
        // vertical layout.
        int bookType = 0;

        if (bookController.isPaginatedType()) {
            if (bookController.useVerticalLayout())
                bookType = 2;
            else
                bookType = 1;
        }

        WindowReadFont w = new WindowReadFont(getActivity(), bookController,
                        layoutCore.getLanguageMode(), bookType, isFreeModeActive());
        w.setSerialBookManager(serialBookRecommender);
        currentWindow = w;
        String epubFamilyName = configChanger.getRenderConfig().getFontFamily();
        if (epubFamilyName != null) {
            epubFamilyName.equals("");
        }

        // 沉浸模式
        w.isImmersive = isImmersiveMode();

        w.setListener(configChanger.getRenderConfig().getFontSize(), mFontListener);

        w.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme,
                        ConfigMgr.getInstance().getReadConfig().mUseLayout,
                        ConfigMgr.getInstance().getReadConfig().mUseStyle);

        w.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr.getInstance().getStyles(),
                        ConfigMgr.getInstance().getLayouts());
        w.setListenerStyleItem(mThemeSelectListener);

        // 样式选项
        initReadTypeWindow(w);
        // currentWindow is set to this window before show and reset to null when it closes.
        w.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int window) {

            }

            @Override
            public void onClosed(int window) {
                // The brightness change is reported once per window session, and the flag is reset
                // so the next close does not report it again.
                if (BookBrowserFragment.isBrightnessChangedFlag(BookBrowserFragment.this)) {
                    BookBrowserFragment.setBrightnessChangedFlag(BookBrowserFragment.this, false);
                    Map<String, String> arrayMap = new ArrayMap<>();
                    arrayMap.put("bar", "mutil");
                    arrayMap.put("page_type", "reading");
                    arrayMap.put("cli_res_type", "change_brightness");
                    arrayMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode()
                                    ? "night_mode"
                                    : "day_mode");
                    arrayMap.put("book_type", BookBrowserFragment.this.bookType);
                    BEvent.clickEvent(arrayMap, true, null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                // Only the guide numbered 19 is dismissed with this window. Other guides stay.
                if (BookBrowserFragment.getGuideView(BookBrowserFragment.this) != null
                                && BookBrowserFragment.getGuideView(BookBrowserFragment.this).getGuideSN() == 19) {
                    BookBrowserFragment.getGuideView(BookBrowserFragment.this).dismiss();
                }
                BookBrowserFragment.setCurrentWindow(BookBrowserFragment.this, null);
            }
        });

        // The window is shown before the screen menu is set up from its read type view.
        mControl.show(900000001, w);
        setupScreenMenu(w.getWindowReadType());
        showOldGuide("guideOld19");
    }

    public static void refreshReadState(BookBrowserFragment fragment) {
        fragment.setupTouchListener();
    }

    public static void handleDrmResult(BookBrowserFragment fragment, DrmResultInfo drmResult) {
        fragment.showDrmErrorDialog(drmResult);
    }

    public static boolean areChapterAdsShown(BookBrowserFragment fragment) {
        return fragment.chapterAdsShown;
    }

    public static boolean isCustomDistanceShowing(BookBrowserFragment fragment) {
        return fragment.isCustomDistanceShowing;
    }

    /**
     * Reverses the auto reading state: it turns knowledge panel touches back on, clears scrolling
     * and the forced screen-on, and closes the window.
     */
    private final void stopAutoRead() {
        if (knowledgeFloatView != null) {
            knowledgeFloatView.setEnabled(true);
            knowledgeFloatView.touchArea.setEnabled(true);
        }
        layoutCore.mIsAutoScrolling = false;
        bookBrowserActivity.mForceScreenOn = false;
        bookBrowserActivity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        bookBrowserActivity.offScreenOn();
        try {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("tg", String.valueOf(0));
            // Speed is reported inverted, e.g. speed 1 gives 100 and speed 100 gives 1. Failures
            // while reporting are ignored.
            arrayMap.put("val",
                            String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", arrayMap);
        } catch (Exception e) {
        }
        // The navigation bar is closed after 300 ms instead of right away.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        }, 300);
        onUnusedBooleanEvent(true);
    }

    /**
     * A 226 x 40 dp toast, centred horizontally and hidden until needed. rootLayout must already
     * exist.
     */
    private void initVipToast() {
        mVipToastView = new VIPBookToastView(getActivity());
        FrameLayout.LayoutParams vipParams = new FrameLayout.LayoutParams(
                        Util.dipToPixel(getActivity(), 226), Util.dipToPixel(getActivity(), 40));
        vipParams.gravity = Gravity.CENTER_HORIZONTAL;
        mVipToastView.setLayoutParams(vipParams);
        mVipToastView.setVisibility(View.GONE);
        rootLayout.addView(mVipToastView);
    }

    public static boolean isBookPaid(BookBrowserFragment fragment) {
        return fragment.hasMagazineAccess;
    }

    /**
     * Returns the value stored, so the call can be used as an expression.
     */
    public static boolean setNeedsReload(BookBrowserFragment fragment, boolean newValue) {
        fragment.needsReload = newValue;
        return newValue;
    }

    // 显示文本标注提示框
    private final void showTaggingPopup(final String note, final Rect pos) {
        final int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int verticalPadding = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        final int viewWidth = DeviceInfor.DisplayWidth(getActivity()) - padding * 4;
        final TaggingViewExtended view = new TaggingViewExtended(getActivity(), note, viewWidth,
                        padding, verticalPadding);
        view.setOnClickLinkListener(new TaggingViewExtended.OnClickLinkListener() {

            @Override
            public void onClickLink(String url) {
                mControl.dissmiss(900000002);
                getActionHandler(BookBrowserFragment.this)
                                .handleUrl(BookBrowserFragment.this.getActivity(), bookController, url);
            }
        });
        view.setOnLoadListener(new TaggingViewExtended.OnLoadListener() {
            @Override
            public void onLoad(int contentWidth, int contentHeight) {
                ((ViewGroup) view.getParent()).removeView(view);
                view.setVisibility(View.VISIBLE);
                if (contentWidth > viewWidth)
                    contentWidth = viewWidth;
                int screenWidth = bookView.getMeasuredWidth();
                int screenHeight = bookView.getMeasuredHeight();
                TaggingLayout taggingLayout = new TaggingLayout(getActivity());
                float pivotY = 1.0f;
                int windowWidth = contentWidth + padding * 2;
                int windowHeight = contentHeight + verticalPadding * 2
                                + taggingLayout.getTriangleHeight();
                int bodyHeight = windowHeight;
                // The window starts centred on the anchor and 5 px above it. E.g. anchor 100..300
                // and width 400 give windowX = 200 - 200 = 0.
                int windowX = pos.left + (pos.right - pos.left) / 2 - windowWidth / 2;
                int windowY = pos.top - windowHeight - 5;

                int triangleWidth = taggingLayout.getTriangleWidth();
                // Off the left edge, the window moves to one padding from the left. Past the right
                // edge, it moves to one padding from the right. It is not shifted again if it is
                // wider than the screen.
                if (windowX < 0) {
                    windowX = padding;
                } else if (windowX + windowWidth > screenWidth) {
                    windowX = screenWidth - windowWidth - padding;
                }
                // The triangle is measured from the final windowX, so it still points at the
                // anchor centre after clamping. E.g. centre 200, windowX 45 and triangle width 20
                // give 145.
                int triangleX = pos.left + (pos.right - pos.left) / 2
                                - windowX - triangleWidth / 2;
                taggingLayout.setTriangle(triangleX, true);

                // There is no room above, so the note goes on whichever side of the anchor has
                // more space. The body height is capped to that space, and the ScrollView lets
                // longer notes scroll.
                if (windowY < 0) {
                    int topHeight = pos.top - 5;
                    int bottomHeight = screenHeight - pos.bottom - 5;
                    if (topHeight < bottomHeight) {
                        // Put in the bottom.
                        windowY = pos.bottom;
                        taggingLayout.setTriangle(triangleX, false);
                        if (bottomHeight > windowHeight) {
                            bodyHeight = windowHeight;
                        } else {
                            bodyHeight = bottomHeight;
                        }
                        // The pivot sits on the edge nearest the anchor, 0 at the top and 1 at the
                        // bottom, so the window animates out of the tagged text.
                        pivotY = 0.0f;
                    } else {
                        // Put in the top.
                        if (topHeight > windowHeight) {
                            bodyHeight = windowHeight;
                        } else {
                            bodyHeight = topHeight;
                        }
                        windowY = pos.top - bodyHeight;
                        pivotY = 1.0f;
                    }
                }

                ScrollView scrollView = new ScrollView(getActivity());
                scrollView.setLayoutParams(new WindowManager.LayoutParams(contentWidth,
                                WindowManager.LayoutParams.WRAP_CONTENT));
                scrollView.addView(view);
                scrollView.setVerticalScrollBarEnabled(false);
                taggingLayout.addView(scrollView);
                taggingLayout.setBackgroundColor(0);
                taggingLayout.setPadding(padding, verticalPadding, padding, verticalPadding);
                WindowSite pop = new WindowSite(getActivity().getApplicationContext(), windowX,
                                windowY, windowWidth, bodyHeight);
                // The horizontal pivot is the anchor centre as a fraction of the window width.
                // E.g. (200 - 0) / 400 = 0.5.
                float pivotX = (pos.left + (pos.right - pos.left) / 2 - windowX) * 1.0f / windowWidth;
                pop.setWindowPivotY(pivotY, pivotX);
                pop.setBodyView(taggingLayout);
                mControl.show(900000002, pop);
            }
        });
        // The view is only attached when the activity has a window. load() below is what leads to
        // onLoad.
        if (getActivity().getWindow() != null) {
            getActivity().addContentView(view,
                            new LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        view.setVisibility(View.INVISIBLE);
        view.load();
    }

    /**
     * Coalesces refresh requests. While one is pending, further calls are dropped, and at most one
     * refresh runs 200 ms after the first request.
     */
    private void scheduleRefreshPage() {
        if (mIsRefreshScheduled) {
            return;
        }
        mIsRefreshScheduled = true;
        // Removing before posting keeps a single queued instance of the runnable on the handler.
        getHandler().removeCallbacks(refreshPageRunnable);
        getHandler().postDelayed(refreshPageRunnable, 200L);
    }

    private void setBookInfo(String path, String source, boolean flag) {
        bookSource = source;
        bookPath = path;
        // Flipping is enabled only when the path is null or empty.
        flipEnabled = TextUtils.isEmpty(path);
    }

    /**
     * Rebuilds the layout core's catalog from the serial epub chapter list.
     */
    private boolean loadSerialCatalog() {
        // Returns false without touching the catalog when the core is missing, the book is not the
        // special type, or the chapter list is null or empty, so an existing catalog survives a
        // failed reload.
        LayoutCore core1 = layoutCore;
        int i = 0;
        if (core1 == null) {
            return false;
        }
        if (isSpecialBookType()) {
            List list = bookController.getChapterList(false);
            if (list != null) {
                int size = list.size();
                if (size <= 0) {
                    return false;
                }
                // The old catalog is cleared only after a non-empty list is in hand; entries are
                // then added between addCatalogStart and addCatalogOver, and isCatalogLoaded is
                // set only once that bracket closes.
                layoutCore.clearCatalogList();
                layoutCore.addCatalogStart(bookController.getCatalogId(), bookController.getCatalogVersion());
                for (; i < size; i++) {
                    ChapterItem item = (ChapterItem) list.get(i);
                    // Items that are not SerialEpubChapterItem are skipped entirely and get
                    // neither a catalog item nor catalog data.
                    if (item != null && item instanceof SerialEpubChapterItem) {
                        SerialEpubChapterItem item1 = (SerialEpubChapterItem) item;
                        layoutCore.addCatalogItem(item1.mName, item1.mWordCount, item1.getChapIndex(),
                                item1.getEditVersion(), item1.isDeleted());
                        // A null file list is replaced with "" on the item itself, so split yields
                        // one empty entry instead of throwing; the change persists on the item.
                        if (item1.mChapFiles == null) {
                            item1.mChapFiles = "";
                        }
                        core core2 = layoutCore;
                        int chapIndex = item1.getChapIndex();
                        int mLevel = item1.mLevel;
                        String[] files = item1.mChapFiles.split(";");
                        boolean empty = TextUtils.isEmpty(item1.mChapWords);
                        int[] sizes = null;
                        // Word counts and sizes are optional: an empty field passes null to the
                        // core, otherwise a ";"-separated field such as "120;80" becomes {120,
                        // 80}.
                        int[] words = empty ? null : parseIntArray(item1.mChapWords.split(";"));
                        if (!TextUtils.isEmpty(item1.mChapSizes)) {
                            sizes = parseIntArray(item1.mChapSizes.split(";"));
                        }
                        core2.addCatalogData(chapIndex, mLevel, files, words, sizes);
                    }
                }
                layoutCore.addCatalogOver();
                isCatalogLoaded = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first layout whose name matches, or null; name must not be null.
     */
    private SortableItem findLayoutByName(String name) {
        for (Map.Entry<String, SortableItem> entry : ConfigMgr.getInstance().getLayouts().entrySet()) {
            SortableItem value = entry.getValue();
            if (name.equals(value.name)) {
                return value;
            }
        }
        return null;
    }

    private int getScreenDirection() {
        // Free-ad mode forces direction 0 whatever the saved read config says.
        if (isFreeAdMode()) {
            return 0;
        }
        return ConfigMgr.getInstance().getReadConfig().mScreenDirection;
    }

    private void resumeDrmChapter() {
        if (isSpecialBookType()) {
            // When no open is in progress the chapter is just handled as opened; otherwise the
            // error log is reset before the new context is appended, so the log holds only this
            // reopen attempt.
            if (!isOpeningBook) {
                handleBookOpened(chapterIndex);
            } else {
                OpenBookFailUploader.getInstance().clearErrorLog();
                OpenBookFailUploader.getInstance().appendError("chapFee,resumeDrm,bookId=" + getBookItemId() + ",chapter=" + chapterIndex);
                openBookInternal(getBookItemId(), chapterIndex, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    /**
     * Returns the value it stores so the assignment can be used inside an expression.
     */
    public static boolean setHasVideoCache(BookBrowserFragment fragment, boolean hasVideoCache) {
        fragment.hasVideoCache = hasVideoCache;
        return hasVideoCache;
    }

    public static void accessRemoveCommonWindow(BookBrowserFragment fragment) {
        fragment.removeCommonWindow();
    }

    public static void accessResetDefaultState(BookBrowserFragment fragment) {
        fragment.resetDefaultState();
    }

    public static FrameLayout getRootLayout(BookBrowserFragment fragment) {
        return fragment.rootLayout;
    }

    public static void accessShowFootRetry(BookBrowserFragment fragment, ListView listView, View footView, FootRetryCallback callback) {
        fragment.showFootRetry(listView, footView, callback);
    }

    public static void accessShowSearchWindow(BookBrowserFragment fragment) {
        fragment.showSearchWindow();
    }

    private final void onDownChapByScroll(int bookId, int chapterId) {
        LOG.E("LOG", "CHapID:" + chapterId);
        if (isSpecialBookType()) {
            gotoPosition(bookId, chapterId);
        } else {
            String chapPathName = PATH.getChapPathName(bookId, chapterId);
            if (FILE.isExist(chapPathName)) {
                ZLError e = new ZLError();
                boolean appendChap = layoutCore.appendChap(chapPathName, bookController.getBookItem().mType, e);
                layoutCore.notifyDownLoadChapFinish(appendChap);
                // A failed append is reported only for books that need reporting and when the
                // error code is not 205.
                if (BookFileChecker.isBookFile(bookFilePath) && !appendChap && e.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookItemIdString());
                    map.put("bookPath", bookFilePath);
                    // The report points at the ".error" copy of the chapter when one exists,
                    // otherwise at the chapter file.
                    map.put("chapPath", FILE.isExist(chapPathName + ".error") ? chapPathName + ".error" : chapPathName);
                    map.put("scene_reason_code", String.valueOf(e.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + e.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.send(ReportField.OPEN_BOOK, map);
                }
                // A chapter already on disk is never downloaded again, whether or not the append
                // succeeded.
                return;
            }
            // With net type -1 the core is released the same way as on cancel: auto scroll stops
            // and the download is reported as failed.
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.chapter_accept_fail);
                layoutCore.onStopAutoScroll();
                layoutCore.notifyDownLoadChapFinish(false);
                return;
            }
            // The chapter id is recorded before the download starts so later download callbacks
            // can match it.
            downloadingChapterId = chapterId;
            ChapterDownloadManager.getInstance().cancelBookTasks(bookId, 1);
            ChapterDownloadManager.getInstance().cancelTask(chapPathName);
            String downloadKey = ChapterDownloadManager.getInstance().requestChapter(bookId, chapterId, 0);
            showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), downloadKey);
        }
    }

    private final void onMenuAction(int action) {
        core core1 = layoutCore;
        // On a patch page the menu action turns the page instead; the "bkmu" event is logged only
        // when the menu is actually shown.
        if (core1 != null && core1.isPatchPageCur()) {
            nextPage();
        } else {
            showReadMenu();
            BEvent.event("bkmu");
        }
    }

    private void loadAdItems() {
        // Cleared before the null check, so the first-launch flag is reset even when no layout
        // core exists.
        isFirstLaunch = false;
        if (layoutCore == null) {
            return;
        }
        JNIAdItem[] adItemsBetweenPage = null;
        // Between-page ads are requested only for a positive book id.
        if (getBookItemId() > 0 && adPosManager2 != null ) {
            Bundle bundle = adPosManager2.needShowAd(buildPrefaceBundle());
            if (bundle != null) {
                List<Integer> ids = bundle.getIntegerArrayList("param_ad_id");
                if (ids != null && ids.size() > 0) {
                    adItemsBetweenPage = new JNIAdItem[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        JNIAdItem adItem = new LifecycleAdItem();
                        adItem.adId = ids.get(i);
                        adItem.adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
                        adItemsBetweenPage[i] = adItem;
                    }
                }
            }
        }
        JNIAdItem[] adItemsBookEnd = null;
        if (adPosManager3 != null) {
            Bundle bundle=buildReadPageAdBundle();
            if(bundle!=null) {
                // The shelf flag is the inverse of shouldShowImportDialog and is set only on a
                // non-null bundle; needShowAd still receives a null bundle.
                bundle.putBoolean("is_add_book_shelf", !shouldShowImportDialog());
            }
            bundle = adPosManager3.needShowAd(bundle);
            if (bundle != null) {
                List<Integer> ids = bundle.getIntegerArrayList("param_ad_id");
                if (ids != null && ids.size() > 0) {
                    adItemsBookEnd = new JNIAdItem[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        JNIAdItem adItem = new LifecycleAdItem();
                        adItem.adId = ids.get(i);
                        adItem.adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
                        adItemsBookEnd[i] = adItem;
                    }
                }
            }
        }
        // Either array may be null here; with 2 between-page ids and 1 book-end id the core
        // receives 3 items in that order.
        if (adItemsBetweenPage != null || adItemsBookEnd != null) {
            JNIAdItem[] loadAds = Util.concat(adItemsBetweenPage, adItemsBookEnd);
            if (loadAds != null) {
                layoutCore.insertAdItemInCurtPage(loadAds);
            }
        } else {
            // Free mode is checked only when neither ad manager returned any ids.
            checkFreeMode();
        }
    }

    private void showErrorDialog() {
        // Keys 0 to 5 match list positions, so the clicked position identifies the chosen error
        // category.
        Map<Integer, String> map=new ArrayMap<>();
        map.put(0,APP.getString(R.string.book_error_font));
        map.put(1,APP.getString(R.string.book_error_content));
        map.put(2,APP.getString(R.string.book_error_chapSort));
        map.put(3,APP.getString(R.string.book_error_ad));
        map.put(4,APP.getString(R.string.book_error_contentTitle));
        map.put(5,APP.getString(R.string.book_error_other));
        mListDialogHelper = new ListDialogHelper(getActivity(),map);
        OnZYItemClickListener itemClick=new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog activity, AdapterView<?> parent, View view, int position, long id) {
                BookBrowserFragment.getListDialogHelper(BookBrowserFragment.this).updateView(position);
                //划线
                if(BookBrowserFragment.getHighLight(BookBrowserFragment.this)!=null){
                    BookBrowserFragment fragment = BookBrowserFragment.this;
                    BookBrowserFragment.applyHighlightNote(fragment, position, BookBrowserFragment.getHighLight(fragment).summary);
                }else{
                    BookBrowserFragment fragment = BookBrowserFragment.this;
                    BookBrowserFragment.applyHighlightNote(fragment, position, fragment.layoutCore.getHighlightContent(-1,0));
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), itemClick, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog, by choice or by dismissal, always re-runs book init and
                // hides the navigation bar if needed.
                BookBrowserFragment.dispatchBookInit(BookBrowserFragment.this);
                BookBrowserFragment.this.hideNavigationBarIfNeeded();
            }
        }).show();

    }

    public static VideoDrawingCacheEntity setDrawingCache(BookBrowserFragment fragment, VideoDrawingCacheEntity entity) {
        fragment.drawingCache = entity;
        return entity;
    }

    public static void accessUpdateReadState(BookBrowserFragment fragment) {
        fragment.updateReadState();
    }

    public static ReadHelper getReadHelper(BookBrowserFragment fragment) {
        return fragment.readHelper;
    }

    public static FragmentPresenter obtainPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean isInReadMode(BookBrowserFragment fragment) {
        return fragment.mIsInReadMode;
    }

    private void openChapterTailPage(boolean clearContext) {
        // 书库章后推荐页
        try {
            // The analytics event sits in its own try so that a failure there cannot stop the
            // navigation below.
            ArrayMap<String, String> args = new ArrayMap<>();
            args.put("bid", bookController.getBookItem().mBookID + "");
            args.put("cid", core.getPositionChapIndex(layoutCore.getPosition()) + "");
            BEvent.event("bkov01", args);
        } catch (Exception e) {
        }
        try {
            // URLEncoder.encode with "UTF-8" declares UnsupportedEncodingException, which is the
            // one exception caught at the end of this method.
            String url = URL.appendURLParam(URL.URL_MORE_BOOK_NEW + "&recType=local"
                    + "&bookName=" + URLEncoder.encode(bookController.getBookItem().mName, "UTF-8"));
            if (chapterRecController != null && chapterRecController.localRec != null && chapterRecController.localRec.getBooks() != null
                    && chapterRecController.localRec.getBooks().size() > 0) {
                List<ChapterRec.LocalBookRecommendBean.BooksBean> booksBeans = chapterRecController.localRec.getBooks();

                int adCount = (booksBeans.size());
                int adChapterInterval = chapterRecController.localRec.getChapterInterval();
                int currPageIndex = bookController.getPageIndex() - 1;
                // Page indices here are zero-based, and a recommendation is appended on the last
                // page of each interval. With interval 3 and page index 6, currPageIndex is 5, 5 %
                // 3 == 2, so insertIndex is (5 / 3) % adCount = 1, which is 1 when there are two
                // books. A page index of 0 gives -1, and -1 % 3 is -1 in Java, so no book is
                // appended. An interval of 0 or less appends none, as in getRecBook.
                if (adChapterInterval > 0 && currPageIndex % adChapterInterval == adChapterInterval - 1) {
                    int insertIndex = (currPageIndex / adChapterInterval) % adCount;
                    url += "&bookId=" + booksBeans.get(insertIndex).getId();
                }
            }
            // The static online-navigation URL is cleared first and set only while an ad is
            // showing. Clearing adShowing afterwards means a later call does not pick up the same
            // URL.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (adShowing) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            adShowing = false;

            // Without a usable book id, the URL opens directly in the current activity. Otherwise
            // the chapter-tail fragment is routed with the bundle below.
            if (bookController == null || bookController.getBookItem() == null || bookController.getBookItem().mBookID == 0) {
                OnlineNavigator.openUrlInCurrentActivity(url, "");
            } else {

                Bundle bundle = new Bundle();
                bundle.putString("id", bookController.getBookItem().mBookID + "");
                bundle.putInt("chapterId", bookController.getCurrentChapterIndex());
                bundle.putInt("fromType", 2);
                bundle.putString("name", bookController.getBookItem().mName);
                // overStatus is 1 for fine books or any nonzero mBookOverStatus.
                if (bookController.isFineBook() || bookController.getBookItem().mBookOverStatus != 0) {
                    bundle.putInt("overStatus", 1);
                } else {
                    bundle.putInt("overStatus", 0);
                }
                if (getActivity() != null) {
                    // Cleared again on the fragment route, so this path never leaves the
                    // navigation URL set.
                    URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
                    if (bookController.getBookItem() != null && BookshelfSyncManager.getInstance().hasProgress(bookController.getBookItem().mFile)
                            && BookshelfSyncManager.getInstance().isSupportedType(bookController.getBookItem().mType)) {
                        // Serial full progress is enabled before getPositionPercent is read for
                        // the save below.
                        if (ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode != 0)
                            layoutCore.setEnableSerialFullProgress(true);
                        BookshelfSyncManager.getInstance().saveProgress(bookController.getBookItem().mBookID, bookController.getBookItem().mFile,
                                bookController.getPageIndex(),
                                bookController.toValidCatalogIndex(layoutCore.getChapIndexCur()),
                                layoutCore.getPositionPercent(),
                                (layoutCore.isChapTailPageCur() && isLastCatalogPage() && layoutCore.getPositionPercent() > 0) || adNotifyEnabled,
                                isBookReady(), bookController.getBookItem().isEnd());
                        String curChapterName = "";
                        // The chapter name is filled only while opening with the book already
                        // opened, otherwise an empty name is saved. An empty core name falls back
                        // to the one-based chapter number.
                        if (isOpeningBook && layoutCore.isBookOpened())
                            curChapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), bookController.getCurrentChapterIndex() + 1) : layoutCore.getChapterNameCur();
                        BookshelfSyncManager.getInstance().saveChapterName(bookController
                                .getBookItem().mBookID, curChapterName, bookFilePath);
                    }
                    PageRouter.dispatchUrl(true, getActivity(), PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/ChapterTailFragment", bundle, -1, true);
                }
            }

        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }

    }

    /**
     * This setter and the other static helpers below give outside callers access to instance
     * members. The setters return the value they stored.
     */
    public static boolean setAddedToShelf(BookBrowserFragment fragment, boolean addedToShelf) {
        fragment.isAddedToShelf = addedToShelf;
        return addedToShelf;
    }

    private boolean verifyTimeStamp(String time, String contentID) {
        // Starting at -1 means a null or empty time skips setMemTime and goes straight to the
        // local-clock fallback.
        int code = -1;
        String msg = "";
        if (!StringUtils.isNullString(time)) {
            code = core.setMemTime(time);
            if (code != 0)
                msg = "setMemTime=" + code + ",timeStamp=" + time;
        }

        if (code != 0) {
            // The core receives whole seconds since the epoch.
            long curTime = System.currentTimeMillis() / 1000; // 同步本地时间
            code = core.setPhoneCurtTime(curTime);
            if (code != 0)
                msg += " ; setPhoneCurtTime=" + code + ",curTime=" + curTime;
        }

        if (code == 0) {
            // Special book types that are still opening return here without resetting state.
            if (isSpecialBookType()) {
                if (isOpeningBook) {
                    return true;
                }
                resetDefaultState();
            } else {
                getHandler().sendEmptyMessage(410);
            }
        } else {
            // 同步失败
            applyTurnMode(7);
            getHandler().sendEmptyMessage(406);
            msg += " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "")
                    + " ; " + contentID;

            // 发送打开书籍失败的日志
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("book_id", getBookItemIdString());
            params.put("bookPath", bookFilePath);
            params.put("error_msg", msg);
            params.put("scene_reason", String.valueOf(8));
            // isOpenBook is "0" while opening and "1" otherwise. Failures during opening go to the
            // open-fail uploader, all others to the report sender.
            params.put("isOpenBook", isOpeningBook ? "0" : "1");
            if (isOpeningBook) {
                OpenBookFailUploader.getInstance().post(params);
            } else {
                ReportSender.report(ReportField.OPEN_BOOK, params);
            }
        }
        return code == 0;
    }

    public static void invokeClearHighLight(BookBrowserFragment fragment) {
        fragment.clearHighLight();
    }

    public static void invokeUpdateStatusBarStyle(BookBrowserFragment fragment) {
        fragment.updateStatusBarStyle();
    }

    private void showAddToShelfDialog() {
        AutoReadRecorder.recordShow(getBookItemIdString(), getCurrentBookName());
        // The dialog view is inflated with no parent, so its own root layout params are not
        // applied from a container.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.alert_bottom_base, null);
        TextView msgTV = rootView.findViewById(R.id.tv_title);
        msgTV.setPadding(0, Util.dipToPixel2(16), 0, Util.dipToPixel2(28));
        TextView btnNegative = rootView.findViewById(R.id.tv_negative);
        TextView btnPositive = rootView.findViewById(R.id.tv_positive);
        View mask = rootView.findViewById(R.id.mask);

        // The mask darkens the dialog in night mode.
        if (PluginRely.getEnableNight()) {
            mask.setVisibility(View.VISIBLE);
        } else {
            mask.setVisibility(View.GONE);
        }
        msgTV.setText("加入书架，方便下次阅读");
        btnNegative.setText("暂不加入");
        btnPositive.setText("加入书架");

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss the dialog before onShelfDialogClosed runs. Only the
                // negative button resets the layout state.
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                resetLayoutState(BookBrowserFragment.this);
                onShelfDialogClosed(BookBrowserFragment.this);
            }
        });
        rootView.findViewById(R.id.tv_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                BEvent.clickEvent(new ArrayMap<String, String>(), true, null);
                AutoReadRecorder.recordClick(getBookItemIdString(), getCurrentBookName());
                onShelfDialogClosed(BookBrowserFragment.this);
            }
        });

        confirmDialog = ZYDialog.newDialog(getContext()).setWindowFormat(PixelFormat.TRANSLUCENT)
                .setDimAmount(0.8f).setCancelable(true).setCanceledOnTouchOutside(true)
                .setRootView(rootView).create();

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }

        // The main controller is refreshed 200 ms after the dialog is shown, and only if it still
        // exists.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMainController(BookBrowserFragment.this) != null) {
                    getMainController(BookBrowserFragment.this).scheduleRefresh();
                }
            }
        }, 200);
    }

    public static boolean setFirstOpen(BookBrowserFragment fragment, boolean firstOpen) {
        fragment.isFirstOpen = firstOpen;
        return firstOpen;
    }

    public static void invokeInitReadMenu(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        fragment.initReadMenu(bar);
    }

    /**
     * bookID, chapID and downOk are not used here, and the core is always told the download
     * finished.
     */
    private void onChapterDownloadFinished(int bookID, int chapID, boolean downOk) {
        layoutCore.notifyDownLoadChapFinish(true);
    }

    private void downloadRemainingChapters() {
        BookItem bkItem = bookController.getBookItem();
        int bookID = bkItem.mBookID;
        int cid;
        BaseBookReader c = bookController;
        // Readers that are neither type do nothing, and no toast is shown.
        if (c instanceof Ebk3VelvaLor || c instanceof ChapterCatalog) {
            cid = bookController.getCurrentChapterIndex();
            // Scans from the current chapter up to the page index and stops at the first chapter
            // that is missing or needs caching. With current chapter 4, page index 10 and chapter
            // 6 missing, the scan stops at 6 and the download starts at 7. With nothing missing,
            // it starts at 11.
            while (cid < bookController.getPageIndex()) {
                // Type 24 must pair with ChapterCatalog, and any other type with Ebk3VelvaLor, or
                // the cast throws ClassCastException.
                if (bkItem.mType == 24) {
                    if (((ChapterCatalog) c).isChapterMissing(cid))
                        break;
                } else {
                    if (((Ebk3VelvaLor) c).isChapNeedCache(cid))
                        break;
                }
                cid++;
            }
            cid = cid + 1;

            if (bkItem.mType == 24) {
                ChapPackFeeInfo chap = new ChapPackFeeInfo();
                chap.bookId = bookID;
                chap.bookName = bkItem.mName;
                chap.startIndex = cid;
                String url = URL.URL_EBK3_KEY_DOWNLOAD + bookID;
                url = URL.appendURLParam(url);
                OrderFeeDispatcher.getInstance().dispatchChapPackByUrl(1, url, chap, new DownloadCallback() {

                    @Override
                    public void onResult(ChapterTask task, boolean isSuc, Object tag) {
                        if (isSuc) {
                            APP.showToast("下载完成");
                        }
                    }
                }, new ChapPackDownloadTask.ProgressListener() {

                    @Override
                    public void onEventProgress(ChapPackDownloadTask.ChapProgress chapProgress, boolean isSuc) {
                        if (isSuc) {
                            APP.showToast("下载完成");
                        }
                    }
                });
            } else
                BookPackDownloader.getInstance().download(bookID, cid, bkItem.mFile, bookController.getPageIndex());
            // This toast appears as soon as the request is queued, before either completion
            // callback.
            APP.showToast("开始下载");
        }
    }

    public static void invokeHideReadMenuBar(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        fragment.hideReadMenuBar(bar);
    }

    public static GuideUI setGuideUI(BookBrowserFragment fragment, GuideUI ui) {
        fragment.guideUI = ui;
        return ui;
    }

    // 字典插件触发
    private void openDictPlugin() {
        String downloadPath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");

        // The dictionary counts as installed when a download task exists for its path.
        boolean isDicInstalled = FileDownloadManager.getInstance().getTask(downloadPath) != null;

        if (isDicInstalled) {
            Plugin.startPluginDICT(getActivity());
        } else {
            APP.showDialog_custom(getString(R.string.dict_dlg_restmind_title), getString(R.string.dict_dlg_notinstall_message), R.array.alert_btn_tip_install_dict, new IDefaultFooterListener() {
                @Override
                public void onEvent(int keyCode, Object message) {
                    // Only EVENT_RIGHT proceeds, so isInstall below is always true.
                    if (keyCode != AlertDialogController.EVENT_RIGHT) {
                        return;
                    }
                    boolean isInstall = (keyCode == AlertDialogController.EVENT_RIGHT);
                    if (isInstall) {
                        BEvent.event("instal_dict");
                        Plugin.startPluginDICT(getActivity());
                    }
                }
            }, true, null);

        }
    }

    private final void dispatchMessage(JNIMessageStrs srcNode, int offset, int pos) {
        // While the sleep timer is idle, text goes to TTS playback. While it is running, it goes
        // to the TWS manager. In any other state it is dropped.
        if (SleepTimerHelper.isIdle()) {
            ttsController.loadContentAt(srcNode, offset, pos);
        } else if (SleepTimerHelper.isRunning()) {
            twsManager.onGotoTextResult(srcNode, offset, pos);
        }
    }

    private void syncDrmTime() {
        // 取不到当前密钥的时间,认为DRM失效
        if (core.getTimeStamp() <= 0) {
            DRMHelper drmHelper = new DRMHelper();
            drmHelper.setListener(new DrmCallback() {

                @Override
                public void onError(String info) {
                }

                @Override
                public void onComplete(String time) {
                    // Both the core and aac get the same time. Errors are ignored, and the
                    // timestamp stays unset until a later call.
                    core.setMemTime(time);
                    aac.setMemTime(time);
                }
            });
            drmHelper.requestTimeStamp();
        }
    }

	/**
	 * Turns the open result kept in mAdCache into a toast and an "open_error" event. Nothing
	 * happens when mAdCache is null or its code is 0, so callers must set a nonzero code before
	 * calling. The str argument is used only in the detail report for codes 1 and 9.
	 */
	private void handleOpenError(String str) {
		Marker marker = mAdCache;
		if (marker == null || marker.code == 0) {
			return;
		}
		String message = mAdCache.name;
		switch (mAdCache.code) {
			// Codes 1 and 9 also report the engine's error details
			case 1:
			case 9:
				if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
					message = getString(R.string.refresh_tip_error);
				} else {
					message = getString(R.string.tip_openbook_fail);
				}
				// The toast text is already chosen at this point, so skipping the detail report
				// here leaves the user message unchanged. No report is sent while the book is
				// still loading or when the path does not pass the book-file check.
				if (isBookLoading || !BookFileChecker.isBookFile(bookPath)) {
					break;
				}
				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("book_id", getBookItemIdString());
				map.put("bookPath", bookPath);
				ZLError zlErr = null;
				// For this book type the last error is reported instead of the open error. The
				// chapter id is sent 1-based, so position chapter index 0 is reported as "1".
				if (isSpecialBookType()) {
					zlErr = layoutCore.getLastError();
					map.put("serialized_epub_mark", String.valueOf(1));
					map.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition()) + 1));
				} else {
					zlErr = layoutCore.getOpenError();
				}
				if (zlErr != null && zlErr.code > 0) {
					// Error code 408 is never reported. It only flags the current book item for
					// re-download. Codes of 0 or below, or a null error, send nothing.
					if (zlErr.code == 408) {
						APP.setReDownloadBookItem(bookController.getBookItem());
					} else {
						map.put("scene_reason_code", String.valueOf(zlErr.code));
						String errLog = zlErr.toString();
						if (isSpecialBookType()) {
							// Both errors are logged for this type. A null open error becomes an
							// empty string, so the text still reads "getOpenError=".
							errLog = "getLastError=" + errLog + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
						}
						map.put("error_msg", (str == null ? "" : str) + errLog);
						// Code 1 maps to scene "6" and code 9 to scene "7". Codes 1 and 9 are the
						// only ones that reach this point.
						map.put("scene_reason", mAdCache.code == 1 ? "6" : "7");
						map.put("isOpenBook", isOpeningBook ? "0" : "1");
						// Failures during opening go to the dedicated uploader. Later failures use
						// the generic report sender.
						if (isOpeningBook) {
							OpenBookFailUploader.getInstance().post(map);
						} else {
							ReportSender.report(ReportField.OPEN_BOOK, map);
						}
					}
				}
				break;
			case 2:
			case 3:
				message = getString(R.string.tip_openbook_fail);
				break;
			case 4:
				message = getString(R.string.tip_openbook_fail_nosupport);
				break;
			case 6:
				message = getString(R.string.tip_openbook_fail_drm_net_invalid);
				break;
			case 7:
				message = getString(R.string.tip_openbook_fail_drm_no_timestamp);
				break;
			case 8:
				message = getString(R.string.tip_openbook_fail_drm_invalid);
				break;
			// This code keeps the marker's own name as the message. If that name is empty, no
			// toast is shown, but the event below is still sent.
			case 20706:
				break;
			case 20704:
				// The marker's text takes precedence, and the expiry string is only a fallback.
				message = !TextUtils.isEmpty(message) ? message : getString(R.string.tip_openbook_fail_drm_expired);
				break;
			case 10:
				message = getString(R.string.tip_net_error);
				break;
			case 20707:
				message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
				break;
			default:
				// Unlisted codes show the chapter-acceptance message only for the special book
				// type while opening. Otherwise they show the generic failure.
				message = isSpecialBookType() && isOpeningBook ? getString(R.string.chapter_accept_fail) : getString(R.string.tip_openbook_fail);
				break;
		}
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("reason", String.valueOf(mAdCache.code));
		map.put("bookid", bookId);
		map.put("bookname", bookPath);
		// This event is sent for every nonzero code, whether or not a toast follows.
		BEvent.event("open_error", map);//开书失败上报

		if (!TextUtils.isEmpty(message)) {
			APP.showToast(message);
		}

	}
	private void notifyChapterIndexToAd(int chapter) {
		AdUtil.notifyChapIndex2Ad(readAdView, chapter, isFreeTokenExpired(), AdManager.getInstance().isReadingModeBlocked(ttsController, layoutCore, needsFreeAd()));
	}

	/**
	 * Clears the stored relation flags of the other read modes for this book.
	 */
	private void clearBookRelations(int type) {
		// Each read mode clears the other two mode flags and keeps its own: 3 keeps tts, 2 keeps
		// AI, 1 keeps player. Type 0 also clears the plain "bookRelation" key. Any other type
		// changes nothing. Keys are the prefix followed directly by bookId.
		if (type == 3) {
			TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
		} else if (type == 2) {
			TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
		} else if (type == 1){
			TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
		} else if (type == 0){
			TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
			TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
		}
	}

	private final void onHighLightClick(int xpos) {
		LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
		// The argument is used as the highlight key id. The field is overwritten even when the
		// lookup returns null.
		bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(xpos);
		if(bookHighLight == null)
			return;

		// The menu is anchored to the whole page rectangle, not to the highlight. Without a page
		// rect, the highlight is still stored but no menu appears.
		if(pageRect != null){
			TwoPointF twoPointF = new TwoPointF();
			twoPointF.mPoint1 = new PointF(pageRect.left, pageRect.top);
			twoPointF.mPoint2 = new PointF(pageRect.right, pageRect.bottom);
			showHighlightMenu(twoPointF, true, true);
		}
	}

	private void showQuitDialog(boolean closeBook, boolean canAddGroupAD) {
		// In the ad path, the quit show is counted only when the banner reports it was shown. The
		// book is closed only when the banner asks for it. If no proxy or ad view can be obtained,
		// nothing is shown at all.
		if (canAddGroupAD) {
			if (adProxy == null) {
				adProxy = ProxyFactory.createProxy(AdProxy.class);
			}
			if (adProxy != null) {
				adView = adProxy.getAdView("QUIT_READING_BANNER", PluginRely.getCurrActivity(), getHandler());
				if (adView != null) {
					AdUtil.loadAd(adView, new Callback() {
						@Override
						public void onReply(Bundle bundle, Object... objects) {
							if(bundle != null){
								if (bundle.getBoolean("quit_banner_show")) {
									LOG.E("退出阅读banner", "唤起弹窗");
									QuitReadStat.onQuitShow();
								}
								if (bundle.getBoolean("close_book")) {
									LOG.E("退出阅读banner", "关书");
									// The layout state is reset before leaving, and only when the
									// caller asked to close the book.
									if (closeBook) {
										BookBrowserFragment.resetLayoutState(BookBrowserFragment.this);
									}
									BookBrowserFragment.exitReading(BookBrowserFragment.this);
								}
							}
						}
					});
				}
			}
		} else {
			QuitReadStat.onQuitShow();
			WindowBackConfirm windowBackConfirm = new WindowBackConfirm(getActivity());
			windowBackConfirm.setOnBottomBtnClickListener(new WindowBackConfirm.OnBottomBtnClickListener() {
				@Override
				public void onExitClick() {
					// Every button resets first, then records the click, then exits, so the stat
					// reads state from before the exit.
					if (closeBook) {
						BookBrowserFragment.resetLayoutState(BookBrowserFragment.this);
					}
					if (BookBrowserFragment.presenterOfFragment(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.presenterForExitData(BookBrowserFragment.this)).getQuitInfo() != null) {
						QuitReadStat.onQuitClick(true,
								BookBrowserFragment.this.getBookId(),
								BookBrowserFragment.this.getBookName(),
								String.valueOf(((BookBrowserFeePresenter) BookBrowserFragment.getPresenterHandle(BookBrowserFragment.this)).getQuitInfo().id),
								((BookBrowserFeePresenter) BookBrowserFragment.presenterForExitTag(BookBrowserFragment.this)).getQuitInfo().tag, "");
					}
					windowBackConfirm.close();
					BookBrowserFragment.exitReading(BookBrowserFragment.this);
				}
				@Override
				public void onGoLookClick() {
					if (closeBook) {
						BookBrowserFragment.resetLayoutState(BookBrowserFragment.this);
					}
					if (BookBrowserFragment.getPresenter(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.presenterForGoLookData(BookBrowserFragment.this)).getQuitInfo() != null) {
						QuitReadStat.onQuitClick(false,
								BookBrowserFragment.this.getBookId(),
								BookBrowserFragment.this.getBookName(),
								String.valueOf(((BookBrowserFeePresenter) BookBrowserFragment.presenterForGoLookId(BookBrowserFragment.this)).getQuitInfo().id),
								((BookBrowserFeePresenter) BookBrowserFragment.presenterForGoLookTag(BookBrowserFragment.this)).getQuitInfo().tag, "confirm");
					}
					// Both jump buttons clear the shelf first-show flag before routing to the quit
					// info URL. The exit button does not clear it.
					BookShelfFragment.isFirstShow = false;
					if (BookBrowserFragment.presenterForGoLookJump(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterRef(BookBrowserFragment.this)).getQuitInfo() != null) {
						PageRouter.dispatchUrl(true, BookBrowserFragment.this.getActivity(),
								((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForRefresh(BookBrowserFragment.this)).getQuitInfo().url, null, -1, true);
					}
					BookBrowserFragment.exitReading(BookBrowserFragment.this);
				}
				@Override
				public void onPicClick() {
					if (closeBook) {
						BookBrowserFragment.resetLayoutState(BookBrowserFragment.this);
					}
					if (BookBrowserFragment.getDrmPresenter(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForPath(BookBrowserFragment.this)).getQuitInfo() != null) {
						QuitReadStat.onQuitClick(false,
								BookBrowserFragment.this.getBookId(),
								BookBrowserFragment.this.getBookName(),
								String.valueOf(((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForCover(BookBrowserFragment.this)).getQuitInfo().id),
								((BookBrowserFeePresenter) BookBrowserFragment.presenterForPicTag(BookBrowserFragment.this)).getQuitInfo().tag, "pic");
					}
					BookShelfFragment.isFirstShow = false;
					if (BookBrowserFragment.getPresenterForWindow(BookBrowserFragment.this) != null
							&& ((BookBrowserFeePresenter) BookBrowserFragment.presenterForPicJumpData(BookBrowserFragment.this)).getQuitInfo() != null) {
						PageRouter.dispatchUrl(true, BookBrowserFragment.this.getActivity(),
								((BookBrowserFeePresenter) BookBrowserFragment.getPresenterForChapter(BookBrowserFragment.this)).getQuitInfo().url, null, -1, true);
					}
					BookBrowserFragment.exitReading(BookBrowserFragment.this);
				}
			});
			mControl.show(900000001, windowBackConfirm);
			QuitReadStat.onQuitExpose(getBookId(),
					getBookName(),
					String.valueOf(mPresenter.getQuitInfo().id),
					mPresenter.getQuitInfo().tag);
			windowBackConfirm.setTvTitle(mPresenter.getQuitInfo().title);
			windowBackConfirm.setImageResource(mPresenter.getQuitInfo().imageRes);
		}
		// This is posted on both paths, so the navigation bar is hidden after the dialog or banner
		// work has been queued.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
			}
		});
	}

	public static boolean isFullScreen(BookBrowserFragment bookBrowserFragment) {
		return bookBrowserFragment.hasVideoCache;
	}

	public static FragmentPresenter getFragmentPresenter(BookBrowserFragment bookBrowserFragment) {
		return bookBrowserFragment.mPresenter;
	}

	public static boolean setAdLoaded(BookBrowserFragment bookBrowserFragment, boolean z) {
		bookBrowserFragment.chapterLoaded = z;
		return z;
	}

	/**
	 * The parameter hides the bookPath field, so the field is not updated here. Without a
	 * presenter, nothing is opened and no time is recorded.
	 */
	private void openBookPath(String bookPath){
		if (mPresenter != null) {
			// The start time is taken only when quit stats are enabled and neither a
			// backup-database open nor another book open is in progress. This keeps an earlier
			// timestamp from being overwritten.
			if (QuitReadStat.isEnabled() && !ConfigMgr.getInstance().mBakDBBookOpening && !isBookOpening) {
				lastVideoFrameTime = System.currentTimeMillis();
			}
			mPresenter.openBook(bookPath);
		}
	}

    /**
     * Sets the search flag only when run, so posting it defers the change to the thread that runs
     * it.
     */
    public class SearchFlagTask implements Runnable {
        @Override
        public void run() {
            BookBrowserFragment.setSearchFlag(BookBrowserFragment.this, true);
        }
    }

    public static IAdPosManager getAdPosManagerOf(BookBrowserFragment fragment) {
        return fragment.adPosManager;
    }

    private void initBookView() {
        bookView = (BookView) rootLayout.findViewById(R.id.bookview);
        // The core, its main view and its callbacks are set up once; a later call reuses the core
        // and only refreshes the fine-book flag, the TTS and TWS bindings and the font choice.
        if (layoutCore == null) {
            layoutCore = new LayoutCore();
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);

            MainView pageRenderer = layoutCore.createMainView(getContext());
            bookView.addView(pageRenderer);

            applyReadConfig();
            setupGraphKeywordMode();
        }
        layoutCore.setFineBook(bookController.isFineBook());
        ttsController.setReaderCore(layoutCore);
        twsManager.attachLayoutCore(layoutCore);
        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            initSearchListener();
        }
        // Only fine books follow the EPUB font setting; every other book always uses the system
        // font for main text.
        if (bookController.isFineBook()) {
            layoutCore.setIsMainTextUseSystemFont(
                    ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }
        bookView.setListener(new BookView.SurfaceListener() {
            @Override public void onSurfaceCreated() {
            }

            @Override public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                applyWebState(BookBrowserFragment.this, false);
                // The resize work below runs only when the surface size differs from the stored
                // one, so a repeated callback with the same size changes nothing but the web
                // state.
                if (getViewWidth(BookBrowserFragment.this) != width || getViewHeight(BookBrowserFragment.this) != height) {
                    if (getAdPosManager(BookBrowserFragment.this) != null) {
                        // The measure command goes to the ad manager only when it exists and the
                        // relation listener is non-empty; the resize itself goes on either way.
                        if (!TextUtils.isEmpty(getRelationListener(BookBrowserFragment.this))) {
                            Bundle bd = new Bundle();
                            bd.putString("transact_command", "command_measure_view");
                            bd.putInt("book_measure_width", bookView.getMeasuredWidth());
                            bd.putInt("book_measure_height", bookView.getMeasuredHeight());
                            boolean showStatusBar = ConfigMgr.getInstance()
                                    .getReadConfig().mEnableShowSysBar;
                            bd.putBoolean("book_enable_show_system_bar", showStatusBar);
                            // The edge width is sent only in real-book mode with a config changer;
                            // otherwise the bundle carries no "book_edge_width" key.
                            if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook
                                    && configChanger != null) {
                                bd.putInt("book_edge_width", configChanger.getBookSideWidth());
                            }
                            getAdPosManager(BookBrowserFragment.this).transact(bd, null);
                        }
                    }
                    // The new size is stored before applyReadConfig and updateLayoutAfterResize
                    // run, so both see the new dimensions; the core gets the surface change last.
                    setViewWidth(BookBrowserFragment.this, width);
                    setViewHeight(BookBrowserFragment.this, height);
                    applyReadConfig();
                    updateLayoutAfterResize(BookBrowserFragment.this);
                    layoutCore.onSurfaceChange(width, height);
                    LOG.E("JTY", "onSurfaceChange");
                    // The night-mode switching flag is raised after every real resize.
                    setNightModeSwitching(BookBrowserFragment.this, true);
                }
            }

            @Override public void onSurfaceDestroyed() {
            }
        });
    }

    private boolean isBookInvalid() {
        // The null checks come first so the later getBookItem() calls cannot fail; a fine book, an
        // over status of 1 or a book id of 0 also count as invalid.
        return bookController == null || bookController.getBookItem() == null
                || bookController.isFineBook() || bookController.getBookItem().mBookOverStatus == 1 || bookController.getBookItem().mBookID == 0;
    }

    private void initReadTimeTracker() {
        // The tracker is built at most once and only after the layout core exists; the current
        // chapter index is converted through the book controller before use.
        if (listeningTracker == null && layoutCore != null) {
            int index = bookController.convertChapterIndex(layoutCore.getChapIndexCur());
            listeningTracker = new ReadTimeTracker(9999, getBookItemId(),
                    index, 0,
                    layoutCore.getPageMinPercentInChapter(), layoutCore.getPageMaxPercentInChapter());
        }
    }

    public static FragmentPresenter getPresenterHolder(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static WindowWebView getWebViewWindow(BookBrowserFragment fragment) {
        return fragment.mWebWindow;
    }

    public static boolean isBookOpening(BookBrowserFragment fragment) {
        return fragment.isBookOpening;
    }

    public static void showTitledDialogFor(BookBrowserFragment fragment, int id, String title) {
        fragment.showTitledDialog(id, title);
    }

    public static void dismissWindowFor(BookBrowserFragment fragment, int id) {
        fragment.dismissWindow(id);
    }

    public static VideoDrawingCacheEntity getVideoDrawingCache(BookBrowserFragment fragment) {
        return fragment.drawingCache;
    }

    /**
     * Returns the stored value so a caller can set the flag and test it in one expression.
     */
    public static boolean setTouchHandled(BookBrowserFragment fragment, boolean handled) {
        fragment.isTouchHandled = handled;
        return handled;
    }

    /**
     * Returns the hosting activity field.
     */
    public static Activity_BookBrowser_TXT getBookBrowserActivity(BookBrowserFragment fragment) {
        return fragment.bookBrowserActivity;
    }

    private void showTtsPanel(int source) {
        // Nothing is shown until a book is open in the layout core.
        if (layoutCore == null || !layoutCore.isBookOpened()) {
            return;
        }
        bookBrowserActivity.setProgressDialogNeedHideNavBar(true);
        SystemBarUtil.closeNavigationBar(getActivity());
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("tg", String.valueOf(source));
        BEvent.event("bkmu1302", params);
        if (SleepTimerHelper.isIdle()) {
            if (ttsController.isStatus(TTSStatus.Play)) {
                // Pause notification is switched off only around pause and switched back on right
                // after, so later pauses still notify; plugin message 3 goes out in between.
                ttsController.setPauseNotifyEnabled(false);
                ttsController.pause();
                if (mPresenter != null) {
                    mPresenter.sendPluginMessage(3, null);
                }
                ttsController.setPauseNotifyEnabled(true);
            }
        } else if (SleepTimerHelper.isRunning()) {
            twsManager.pausePlaybackFlag(false);
        }
        Config_Read cfgRead = ConfigMgr.getInstance().getReadConfig();
        int initialSpeed = 0;
        // Any mode other than 0 maps to 1.
        if (cfgRead.mTTSMode == 0) {
            initialSpeed = 0;
        } else {
            initialSpeed = 1;
        }
        WindowReadTTS ttsWindow = new WindowReadTTS(getActivity().getApplicationContext());
        readTtsWindow = ttsWindow;
        ttsWindow.isImmersive = isImmersiveMode();
        // With the system bar hidden and the timer running, the bar is shown for the panel; the
        // top padding is the menu head height in full screen and the status bar height in
        // multi-window mode.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && SleepTimerHelper.isRunning()) {
            SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
            bookBrowserActivity.showSystemStatusBar();
            if (!APP.isInMultiWindowMode) {
                ttsWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            } else {
                ttsWindow.setBarPadding(getStatusBarHeight(getActivity()));
            }
        }
        ttsWindow.setTwsListener(new TtsPanelCallback(this, cfgRead, ttsWindow));
        ttsWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override public void onOpened(int windowId) {
            }

            // Playback resumes only when the closed window is this TTS panel, but the navigation
            // bar, active-window reset and system bar handling below run for any window id
            // reported here.
            @Override public void onClosed(int windowId) {
                if (ttsWindow.getId() == windowId) {
                    if (SleepTimerHelper.isIdle()) {
                        ttsController.resume();
                    } else if (SleepTimerHelper.isRunning()) {
                        twsManager.playCurrent();
                    }
                    if (isTtsPlaying() && getPresenterForTitle(BookBrowserFragment.this) != null) {
                        ((BookBrowserFeePresenter) getPresenterView(BookBrowserFragment.this)).sendPluginMessage(2, null);
                    }
                }
                getBookBrowserActivity(BookBrowserFragment.this).setProgressDialogNeedHideNavBar(false);
                SystemBarUtil.closeNavigationBar(getActivity());
                setActiveWindow(BookBrowserFragment.this, null);
                // This hides the status bar whenever the config hides it, even when the panel
                // opened with the timer idle and the bar was never shown.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(
                            getSystemBarTintManager(BookBrowserFragment.this), false);
                    getBookBrowserActivity(BookBrowserFragment.this).hideSystemStatusBar();
                }
            }
        });
        ttsWindow.setIsListenRead(isAdVisible);
        ttsWindow.setIsAIRead(hasTtsRelation);
        ttsWindow.setIsRelation(isRelation);
        // While the timer runs, the speed comes from the TWS manager; otherwise it comes from the
        // read config.
        ttsWindow.init(SleepTimerHelper.isRunning()
                        ? twsManager.getSpeedLevel()
                        : cfgRead.mTTSSpeed, ttsController.getCurrentIndex(),
                ttsController.getLocalVoiceIds(), ttsController.getLocalVoiceNames(),
                ttsController.getOnlineVoiceIds(), ttsController.getOnlineVoiceNames(),
                ttsController.getSupplier());
        ttsWindow.setButtomBackground(R.color.color_FA1A1C20);
        ttsWindow.noPaddingBottom = true;
        mControl.show(900000004, ttsWindow);
        ttsWindow.setTitleBarVisible(SleepTimerHelper.isRunning()
                && (twsManager.pendingEnterTws || isAdVisible));
        // The last argument is 3 when the timer is idle, else 2 with a TTS relation and 1 without.
        ttsWindow.setCheckText(initialSpeed, cfgRead.mTTSVoiceL, cfgRead.mTTSVoiceO,
                SleepTimerHelper.isIdle() ? 3 : (hasTtsRelation ? 2 : 1));
        ttsWindow.setDiscountDesc(twsManager.getDiscountDesc());
        ttsWindow.isShowBuyButton(twsManager.isBookPaid());
        SleepTimerHelper.resumeClockCallback();
        ttsWindow.setTimeout(SleepTimerHelper.remainingTime, true);
        ttsWindow.setBackButtonVisible(twsManager.autoPlayOnResume);
        if (SleepTimerHelper.isRunning()) {
            ttsWindow.showTipPopWindow();
        }
        // Each opening of the panel replaces the timer listener with one bound to this fragment.
        SleepTimerHelper.setListener(new TtsTimeoutHandler(this));
        // The exposure event is built after the panel is shown, and any Throwable is swallowed, so
        // a missing book item or a failed event cannot stop the panel.
        try {
            EventMapData eventMap = new EventMapData();
            eventMap.page_type = "reading";
            eventMap.page_name = bookController.getBookItem().mName;
            eventMap.page_key = bookId;
            eventMap.cli_res_type = "expose";
            eventMap.block_type = "window";
            eventMap.block_name = "tts弹窗";
            ArrayMap<String, String> extraInfo = new ArrayMap<String, String>();
            // "0" means the timer is not running; otherwise "2" with a TTS relation and "1"
            // without.
            extraInfo.put("read_listen", SleepTimerHelper.isRunning() ? (hasTtsRelation ? "2" : "1") : "0");
            extraInfo.put("live_read", isAdVisible || isRelation ? "1" : "0");
            extraInfo.put("down_voice", ttsController.isPluginInstalled() ? "0" : "1");
            // While the timer runs the value is always "1"; otherwise it is the controller's voice
            // code.
            extraInfo.put("voice", SleepTimerHelper.isRunning() ? "1" : ttsController.getVoiceCode());
            eventMap.ext = extraInfo;
            Util.showEvent(eventMap);
        } catch (Throwable ignored) {
        }
    }

    private boolean isImmersiveMode() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    // Decodes the Base64 JSON payload that follows the "JsonParam:" prefix.
    private com.alibaba.fastjson.JSONObject parseJsonParam(String rawParam) {
        // Every occurrence of the prefix is removed, not only a leading one; a null rawParam
        // throws here.
        String param = rawParam.replace("JsonParam:", "").trim();
        // Returns null for an empty payload or a failed decode; malformed JSON is not caught here
        // and reaches the caller.
        if (!TextUtils.isEmpty(param)) {
            byte[] decoded = BASE64.decode(param);
            if (decoded != null) {
                // The bytes are read with the platform default charset.
                return JSON.parseObject(new String(decoded));
            }
        }
        return null;
    }

    private void showSearchWindow() {
        // Without a searcher no search window is built or shown.
        if (searcher == null) return;
        final WindowReadSearch searchWindow = new WindowReadSearch(getActivity(), searcher);
        searchWindow.isImmersive = isImmersiveMode();
        // False whenever activity is null, whatever the screen orientation.
        searchWindow.mIsScreenPortrait = bookBrowserActivity != null && APP.isScreenPortrait;
        searchWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int windowId) {
                // Only the search window's own id exits the searcher; the restore steps below run
                // for any closed window id.
                if (windowId == searchWindow.getId()) {
                    try {
                        if (getSearcher(BookBrowserFragment.this) != null) getSearcher(BookBrowserFragment.this).exit();
                        searchWindow.hideInput();
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                if (getReadingTracker(BookBrowserFragment.this) != null)
                    getReadingTracker(BookBrowserFragment.this).onResume();
                getReadDuration(BookBrowserFragment.this).start();
            }

            @Override
            public void onOpened(int windowId) {
                if (getReadingTracker(BookBrowserFragment.this) != null)
                    getReadingTracker(BookBrowserFragment.this).onExit();
                // Reading time is paused while search is open and started again in onClosed, so
                // the two must stay paired.
                getReadDuration(BookBrowserFragment.this).pause();
            }
        });
        mControl.show(800000000, searchWindow);
        // The padding is the navigation bar height only in immersive mode, and 0 otherwise.
        searchWindow.setContentPadding(searchWindow.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
        searchWindow.loadSearchRecord();
        searchWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                searchWindow.hideInput();
                SystemBarUtil.closeNavigationBar(getActivity());
                if (getSearcher(BookBrowserFragment.this) != null) getSearcher(BookBrowserFragment.this).exit();
                mControl.dissmiss(searchWindow.getId());
                SearchItem item = (SearchItem) searchWindow.mSearchBaseAdapter.getItem(position);
                // A null item still leaves the window dismissed and the searcher exited, with no
                // jump and no highlight.
                if (item != null) {
                    setContainerVisible(false);
                    getSearcher(BookBrowserFragment.this).setSelectPosition(position);
                    layoutCore.enterSearchHighlight(getSearcher(BookBrowserFragment.this).getSearchKeywords());
                    bookController.gotoPosition(item.mSearchPositionS);
                    forResetLayout(BookBrowserFragment.this);
                }
            }

        });

    }

    /**
     * Returns the value it stores, so a caller can set the flag and return it in one expression.
     */
    public static boolean setTapConsumed(BookBrowserFragment fragment, boolean tapConsumed) {
        fragment.isTapConsumed = tapConsumed;
        return tapConsumed;
    }

    /**
     * Builds and shows the idea popup anchored to the paragraph rect. It reads the ideas for a
     * paragraph (note mode) or for the visible page range. With a zero count it returns before
     * creating any view, window or event.
     */
    private final void showIdeaDialog(Rect paragraph, boolean isNoteMode, int groupId, int chapterIndex, int type) {
        int ideaCount = 0;
        ArrayList<IdeaItem> ideas = null;
        // On a patch page no popup is built at all; the tap only turns the page.
        if (layoutCore != null && layoutCore.isPatchPageCur()) {
            nextPage();
            return;
        }
        // The first fetch below must start at page 1 every time the popup opens, because earlier
        // popups may have advanced the counter.
        ideaRequestPage = 1;
        if (isNoteMode) {//段落想法
            //点击高亮标记
            if (type == 1) {

                BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(groupId);
                // -1 when no highlight row matches groupId; the idea manager still gets the
                // highlight (null) alongside it.
                double paraGroupID = bookHighLight == null ? -1 : bookHighLight.getGroupId();

                ideaCount = ideaManager.getParagraphIdeaCount(chapterIndex, paraGroupID, bookHighLight);

                ideas = ideaManager.getParagraphIdeas(chapterIndex, paraGroupID, bookHighLight);

            } else if (type == -3) {//点击想法标记
                //已有想法则不弹出
                if (!ideaManager.hasIdea(chapterIndex, groupId)) {
                    ideaCount = ideaManager.getParagraphIdeaCount(chapterIndex, groupId, null);

                    ideas = ideaManager.getParagraphIdeas(chapterIndex, groupId, null);
                }
            }
        } else {//全章想法
            // A null ideaManager leaves ideaCount at 0, which ends the method below.
            if (ideaManager != null) {
                int anchor = layoutCore.getPageMinChapterIndex();
                // The manager is queried with chapter indexes shifted by one, e.g. a page starting
                // in chapter index 4 queries chapter 5.
                int min = anchor + 1;
                int max = layoutCore.getPageMaxChapterIndex() + 1;
                float minPercent = layoutCore.getPageMinPercentInChapter();
                float maxPercent = layoutCore.getPageMaxPercentInChapter();
                //判断是否跨章
                if (max != min) {
                    maxPercent = 1F;
                }
                // The count is only computed with the bottom info bar on or for a fine book.
                // Otherwise ideaCount stays 0 and the popup never shows, even if ideas exist.
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || bookController.isFineBook()) {
                    ideaCount = ideaManager.countPercentIdeas(min, minPercent, maxPercent);
                }
                ideas = ideaManager.getPercentIdeas(min, minPercent, maxPercent);
            }
        }

        // Checked before private ideas are subtracted, so a count made up only of the user's
        // private ideas still opens the popup.
        if (ideaCount == 0) { //无想法不显示弹窗
            return;
        }
        // ideas may be null; size 0 selects the empty layout: fixed nullHeight list, loading tip
        // and the five-argument-plus-flag window.
        int size = ideas == null ? 0 : ideas.size();
        int paragraphHeight = bookView.getMeasuredHeight();
        // This sum is the window's left offset and is subtracted on both sides for the width.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15) + CartoonConfig.getPaddings()[0];
        int padding10 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // padding << 1 is twice the padding, e.g. 1080 - 2 * 60 = 960.
        int parentWidth = bookView.getMeasuredWidth() - (padding << 1);
        int nullHeight = Util.dipToPixel(getActivity(), 54);
        int bottomHeight = Util.dipToPixel(getActivity(), 50);//列表底部点击高度
        int offsetY = Util.dipToPixel(getActivity(), 24);
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        IdeaListView listView = new IdeaListView(getActivity());
        View footLoadMore = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
        listView.setId(R.id.idea_dialog_listView);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        listView.addFooterView(footLoadMore);
        //adapter
        final ArrayList<IdeaItem> finalIdeas = ideas;
        ChapterListAdapter adapter = new ChapterListAdapter(finalIdeas, isNight, isNoteMode);
        listView.setAdapter(adapter);
        if (size > 0) {
            updateFooterLoading(listView, footLoadMore);
        }
        Bitmap upArrowBitmap = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_on);// 向上三角形的位图
        Bitmap downArrowBitmap = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_down);// 向下三角形的位图
        StringBuilder uniqueBuilder = new StringBuilder();
        // Derived from the up-arrow bitmap with integer division, e.g. a 46px arrow gives 46 * 10
        // / 23 = 20 here and 46 * 3 / 23 = 6 for listTopGap.
        int controlHeight = upArrowBitmap.getHeight() * 10 / 23;
        for (int i = 0; i < size; i++) {// 去掉自己的私密想法，收集自己公开想法的 unique
            IdeaItem item = ideas.get(i);
            if (!item.isOrthersIdea()) {
                if (item.isPrivate()) {
                    // ideaCount can drop to 0 or below here; that only hides the count entry
                    // further down, not the popup.
                    --ideaCount;
                } else {
                    uniqueBuilder.append(item.getUnique());
                    uniqueBuilder.append(",");
                }
            }
        }
        // Drops the trailing comma, e.g. "a,b," becomes "a,b"; with no public ideas of the user's
        // own the string stays empty.
        if (uniqueBuilder.length() > 0) {
            uniqueBuilder.deleteCharAt(uniqueBuilder.length() - 1);
        }
        // Measured from the adapter at the popup width only when there are rows; an empty list
        // reserves 54dp.
        int listHeight = size > 0 ? ListHeightCalc.calculate(listView, adapter, 3, parentWidth) : nullHeight;

        int listTopGap = upArrowBitmap.getHeight() * 3 / 23;
        int listAreaHeight = listHeight + padding10;
        // Largest height an upward popup needs: list area, down arrow, top gap and bottom bar.
        // Space above is clamped to it.
        int maxPop2TopHeigth = listAreaHeight + downArrowBitmap.getHeight() + listTopGap + bottomHeight;
        int arrow_width = downArrowBitmap.getWidth();
        // 列表中间的提示文字
        final TextView bottomText = new TextView(getActivity());
        bottomText.setGravity(Gravity.CENTER);
        bottomText.setTextSize(13.5f);
        if (isNight) {
            bottomText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_primary));
        } else {
            bottomText.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }
        //底层背景
        RelativeLayout baseLayout = new RelativeLayout(getActivity());
        // 按钮弹层容器
        RelativeLayout relabtnBgLayout = new RelativeLayout(getActivity());
        relabtnBgLayout.setId(R.id.idea_dialog_bg_context_view);
        // 箭头icon
        ImageView arrowIcon = new ImageView(getActivity());
        arrowIcon.setId(R.id.idea_dialog_arrow_icon);
        // 底部
        RelativeLayout bottomLayout = new RelativeLayout(getActivity());
        //分割线
        View lineView = new View(getActivity());
        lineView.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
        RelativeLayout.LayoutParams lineViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        bottomLayout.addView(lineView, lineViewParams);
        // 底部写想法入口
        TextView bottomTipText = new TextView(getActivity());
        bottomTipText.setTextSize(14.0F);
        bottomTipText.setSingleLine();
        bottomTipText.setGravity(Gravity.CENTER_VERTICAL);
        final String bottomInitialText = getResources().getString(R.string.idea_list_bottom_tip);
        bottomTipText.setText(bottomInitialText);
        // 字体颜色
        int bottomTextColor = APP.getResources().getColor(isNight ? R.color.bookshelf_idea_night_click_color : R.color.color_common_text_tertiary);
        bottomTipText.setTextColor(bottomTextColor);
        RelativeLayout.LayoutParams bottomTxtParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
        bottomTxtParam.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomTxtParam.leftMargin = Util.dipToPixel(getActivity(), 12);
        bottomTxtParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int drawableSize = Util.dipToPixel(getContext(), 20);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
        drawable.setBounds(0, 0, drawableSize, drawableSize);
        bottomTipText.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
        bottomTipText.setCompoundDrawables(drawable, null, null, null);
        bottomLayout.addView(bottomTipText, bottomTxtParam);
        // Captured once; every later fetch from this popup passes the same list, even after more
        // rows load.
        final String unique = uniqueBuilder.toString();
        bottomTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captures the initial lists and flags, not anything loaded later.
                BookBrowserFragment.showBookList(BookBrowserFragment.this, finalIdeas, isNoteMode, bottomInitialText, groupId, type);
            }
        });
        //想法条数入口
        if (ideaCount > 0 && isNoteMode) {
            LinearLayout ideaCountLayout = new LinearLayout(getActivity());
            ideaCountLayout.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15), 0);
            ideaCountLayout.setId(R.id.idea_dialog_bottom_all_idea);
            ideaCountLayout.setGravity(Gravity.CENTER);
            ImageView ivIcon = new ImageView(getActivity());
            ivIcon.setImageResource(R.drawable.icon_for_all_idea);
            ivIcon.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
            ideaCountLayout.addView(ivIcon);
            //条数
            TextView ideaCountBottomText = new TextView(getActivity());
            ideaCountBottomText.setTextSize(14.0F);
            ideaCountBottomText.setSingleLine();
            ideaCountBottomText.setGravity(Gravity.CENTER_VERTICAL);
            ideaCountBottomText.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
            ideaCountBottomText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            // Counts up to 15 show the generic "all" text; larger counts show the formatted
            // number.
            if (ideaCount <= 15) {
                ideaCountBottomText.setText(getResources().getString(R.string.idea_list_bottom_all_text));
            } else {
                String ideaCountText = String.format(getResources().getString(R.string.idea_list_bottom_text), Util.getFormatNum(ideaCount));
                ideaCountBottomText.setText(ideaCountText);
            }

            ideaCountLayout.addView(ideaCountBottomText);
            RelativeLayout.LayoutParams ideaCountLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bottomHeight);
            ideaCountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomLayout.addView(ideaCountLayout, ideaCountLayoutParams);
            ideaCountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeated taps inside the quick-click window are dropped before any page is
                    // opened or event logged.
                    if (Util.inQuickClick()) return;
                    String segmentId = "";
                    if (isNoteMode) {//段落想法
                        if (type == 1) {//高亮标记 直接查询DB
                            BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(groupId);
                            if (bookHighLight != null) {
                                // BigDecimal prints whole doubles without exponent notation, e.g.
                                // 1.0E10 becomes "10000000000". Fractional values print their
                                // exact binary expansion.
                                segmentId = String.valueOf(new BigDecimal(bookHighLight.getGroupId()));
                            } else if (finalIdeas != null && finalIdeas.size() > 0) {
                                segmentId = String.valueOf(new BigDecimal(finalIdeas.get(0).getGroupId()));
                            }
                        } else if (type == -3) {//点击想法标记
                            // For the idea mark the tapped groupId itself is the segment.
                            segmentId = String.valueOf(new BigDecimal(groupId));
                        }
                    }
                    // With an empty segment no page opens. The popup is still dismissed and the
                    // click is still logged.
                    if (!TextUtils.isEmpty(segmentId)) {
                        Intent i = new Intent(getActivity(), ActivityOnline.class);
                        String url = String.format(URL.URL_IDEA_NOTE_LIST, bookController.getBookItem().mBookID, chapterIndex, segmentId);
                        i.putExtra("url", URL.appendURLParam(url));
                        startActivityForResult(i, 4099);
                        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    }
                    mControl.dissmiss(900000002);
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("page_type", "reading");
                    params.put("page_name", "书籍阅读页");
                    params.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
                    params.put("cli_res_type", "total_note");
                    params.put("cli_res_name", "全部想法");
                    params.put("block_name", "想法弹窗");
                    params.put("block_type", "window");
                    BEvent.clickEvent(params, true, null);
                }
            });

            //条数入口左侧的竖分割线
            View lineViewBottom = new View(getActivity());
            final int lineColor = ColorUtils2.alphaColor(getResources().getColor(R.color.colorPrimaryDark), 0.15f);
            lineViewBottom.setBackgroundColor(lineColor);
            // The divider is 1dp wide but never more than 2px, e.g. 3px on a 3x screen becomes
            // 2px.
            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(Math.min(2, Util.dipToPixel(getActivity(), 1)), ViewGroup.LayoutParams.MATCH_PARENT);
            viewParams.bottomMargin = viewParams.topMargin = Util.dipToPixel(getActivity(), 8);
            viewParams.addRule(RelativeLayout.LEFT_OF, ideaCountLayout.getId());
            bottomLayout.addView(lineViewBottom, viewParams);
        }

        // Free space above and below the paragraph, each less padding10. The popup goes to the
        // larger side, and a tie goes up.
        int maxTopHeight = paragraph.top - padding10;
        int showDialogHeight = paragraphHeight - paragraph.bottom - padding10;
        int showDialogTop;
        boolean arrowOnTop;
        float pivotY;
        RelativeLayout.LayoutParams arrowParams;
        // 控制popupwindow向上还是向下
        if (maxTopHeight < showDialogHeight) {// 向下
            int maxPop2BottomHeigth = listAreaHeight + upArrowBitmap.getHeight() + controlHeight + bottomHeight;
            arrow_width = upArrowBitmap.getWidth();
            // The downward popup starts right at the paragraph's bottom edge.
            showDialogTop = paragraph.bottom - 0;
            // Never taller than the content needs: list area, arrow, controlHeight and bottom bar.
            if (showDialogHeight > maxPop2BottomHeigth) {
                showDialogHeight = maxPop2BottomHeigth;
            }
            if (isNight) {
                arrowIcon.setImageResource(R.drawable.idea_triangle_night_on);
            } else {
                arrowIcon.setImageResource(R.drawable.idea_triangle_on);
            }
            //箭头布局
            arrowParams = new RelativeLayout.LayoutParams(upArrowBitmap.getWidth(), upArrowBitmap.getHeight());
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Centres the arrow on the paragraph, measured from the window's left edge (padding).
            // It is then kept 4dp inside both ends. For example, a paragraph at 100..500 with a
            // 30px arrow and 60px padding gives 300 - 15 - 60 = 225.
            int leftMargin = paragraph.left + (paragraph.right - paragraph.left) / 2 - arrow_width / 2 - padding;//靠左边距
            int leftMargin2 = Math.max(Util.dipToPixel(getActivity(), 4), leftMargin);
            arrowParams.leftMargin = Math.min(leftMargin2, parentWidth - arrow_width - Util.dipToPixel(getActivity(), 4));
            arrowParams.topMargin = 0;

            relabtnBgLayout.addView(arrowIcon, arrowParams);
            int contentHeight = showDialogHeight - padding10;
            int listBottom = contentHeight - bottomHeight;
            // The list fills what is left after the bottom bar, the control strip and the arrow at
            // the top.
            RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listBottom - controlHeight - upArrowBitmap.getHeight());
            listParams.setMargins(0, upArrowBitmap.getHeight() + 0 + 0, 0, 0);
            relabtnBgLayout.addView(listView, listParams);

            //底部区域
            RelativeLayout listBottomParentLayout = new RelativeLayout(getActivity());
            listBottomParentLayout.setId(R.id.idea_dialog_bottom_click_layout_up);
            RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
            bottomParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            bottomParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            bottomParams.bottomMargin = controlHeight + 0;
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            listBottomParentLayout.addView(bottomLayout, bottomParams);

            //底部粘性部分
            RelativeLayout.LayoutParams listBottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + bottomHeight + 0);
            listBottomParams.topMargin = showDialogHeight - bottomHeight - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - padding10 + 0;
            listBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);// 粘性底部布局
            relabtnBgLayout.addView(listBottomParentLayout, listBottomParams);

            //上方粘性顶部渐变色
            View topLayer = new View(getActivity());
            int iconTop = isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer;
            topLayer.setBackgroundResource(iconTop);
            RelativeLayout.LayoutParams topLayerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
            topLayerParams.topMargin = upArrowBitmap.getHeight() + 0 + 0;
            int leftRightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            topLayerParams.leftMargin = leftRightMargin;
            topLayerParams.rightMargin = leftRightMargin;
            relabtnBgLayout.addView(topLayer, topLayerParams);

            RelativeLayout.LayoutParams bottomTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, offsetY);
            // Centres the tip text in the band between the arrow's midpoint and the bottom bar.
            bottomTextParam.topMargin = upArrowBitmap.getHeight() / 2 + (listBottom - 0) / 2 - bottomTextParam.height / 2;
            bottomTextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relabtnBgLayout.addView(bottomText, bottomTextParam);
            int openImage = isNight ? R.drawable.idea_content_night_on : R.drawable.idea_content_on;
            relabtnBgLayout.setBackgroundResource(openImage);

            RelativeLayout.LayoutParams showDialogLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight + 0);
            showDialogLayoutParams.bottomMargin = padding10;
            baseLayout.addView(relabtnBgLayout, showDialogLayoutParams);
            //这里没有数据的按钮背景
            if (size == 0) {
                int dialogBg = isNight ? R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg;
                bottomLayout.setBackgroundResource(dialogBg);
            }
            arrowOnTop = true;
            pivotY = 0.0F;
        } else {
            if (maxTopHeight > maxPop2TopHeigth) {
                maxTopHeight = maxPop2TopHeigth;
            }
            // The upward popup's bottom sits at the paragraph's top edge.
            showDialogTop = paragraph.top - maxTopHeight;
            //列表容器
            RelativeLayout listRelativeLayout = new RelativeLayout(getActivity());
            listRelativeLayout.setId(R.id.idea_dialog_out_list_control);
            int contentHeight = maxTopHeight - padding10;
            int listBottom = contentHeight - bottomHeight;
            RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listBottom - downArrowBitmap.getHeight() + 0);
            listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            int listTopMargin = listParams.topMargin = listTopGap + 0;
            listRelativeLayout.addView(listView, listParams);
            // The top fade below aligns to the list through this id, so the id set on the list
            // earlier must stay.
            final int FLTopViewID = R.id.idea_dialog_listView; // listView控件的id

            RelativeLayout.LayoutParams listRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listBottom - downArrowBitmap.getHeight());
            relabtnBgLayout.addView(listRelativeLayout, listRelativeLayoutParams);
            //底部区域
            RelativeLayout listBottomParentLayout = new RelativeLayout(getActivity());
            listBottomParentLayout.setId(R.id.idea_dialog_bottom_click_layout_down);
            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
            lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp4.bottomMargin = downArrowBitmap.getHeight() - 0;
            lp4.leftMargin = Util.dipToPixel(getActivity(), 3);
            int rightMargin = isNight ? Util.dipToPixel(getActivity(), 3) - 0 : Util.dipToPixel(getActivity(), 3);
            lp4.rightMargin = rightMargin;
            listBottomParentLayout.addView(bottomLayout, lp4);

            //底部箭头
            int arrowIconId = isNight ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down; // "小三角形"图片资源id
            arrowIcon.setImageResource(arrowIconId);

            arrowParams = new RelativeLayout.LayoutParams(downArrowBitmap.getWidth(), downArrowBitmap.getHeight());
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            int leftMargin = paragraph.left + (paragraph.right - paragraph.left) / 2 - arrow_width / 2 - padding;//靠左边距
            int leftMargin2 = Math.max(Util.dipToPixel(getActivity(), 4), leftMargin);
            arrowParams.leftMargin = Math.min(leftMargin2, parentWidth - arrow_width - Util.dipToPixel(getActivity(), 4));
            listBottomParentLayout.addView(arrowIcon, arrowParams);

            //添加底部区域
            RelativeLayout.LayoutParams bottomArrowParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + bottomHeight + downArrowBitmap.getHeight() + 0);
            // Places the bottom bar and arrow block at the foot of the clamped upward height.
            bottomArrowParam.topMargin = maxTopHeight - bottomArrowParam.height - padding10;
            bottomArrowParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            relabtnBgLayout.addView(listBottomParentLayout, bottomArrowParam);
            //顶部渐变色
            View topLayer = new View(getActivity());
            int iconTop = isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer;
            topLayer.setBackgroundResource(iconTop);
            RelativeLayout.LayoutParams topLayerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
            topLayerParams.addRule(RelativeLayout.ALIGN_TOP, FLTopViewID);
            topLayerParams.topMargin = listTopMargin;
            int leftRightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            topLayerParams.leftMargin = leftRightMargin;
            topLayerParams.rightMargin = leftRightMargin;
            relabtnBgLayout.addView(topLayer, topLayerParams);

            //中间文案
            RelativeLayout.LayoutParams bottomTextParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, offsetY);
            // Centres the tip text within the list area above the arrow.
            bottomTextParam.topMargin = (listBottom - downArrowBitmap.getHeight()) / 2 - bottomTextParam.height / 2 + 0;
            bottomTextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relabtnBgLayout.addView(bottomText, bottomTextParam);
            int openId = isNight ? R.drawable.idea_content_night_down : R.drawable.idea_content_down;
            relabtnBgLayout.setBackgroundResource(openId);
            RelativeLayout.LayoutParams showDialogLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
            showDialogLayoutParams.topMargin = padding10;
            baseLayout.addView(relabtnBgLayout, showDialogLayoutParams);
            // The window is sized to the clamped upward height rather than the downward value
            // computed earlier.
            showDialogHeight = maxTopHeight;
            arrowOnTop = false;
            pivotY = 1.0F;
        }

        // Arrow direction is captured for the listeners, since arrowOnTop is not effectively
        // final.
        final boolean showClick = arrowOnTop;

        bottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the tip restarts from page 1. While loading, the text is cleared if
                // rows are shown and shows the loading tip if not.
                BookBrowserFragment.setPageCount(BookBrowserFragment.this, 1); //重新request 设置页码
                bottomText.setEnabled(false);
                if (listView.getAdapter().getCount() > 0) {
                    bottomText.setText("");
                } else {
                    bottomText.setText(getResources().getString(R.string.idea_loading_tip));
                }

                showIdeaList(listView, bottomText, isNoteMode, groupId, chapterIndex, type, unique, showClick, footLoadMore);
            }
        });

        // Starts disabled before the first fetch; only an empty list gets the loading tip.
        bottomText.setEnabled(false);
        if (size == 0) {
            bottomText.setText(getResources().getString(R.string.idea_loading_tip));
        }

        // The first fetch runs before the window exists, using the same arguments the retry and
        // scroll paths pass.
        showIdeaList(listView, bottomText, isNoteMode, groupId, chapterIndex, type, unique, arrowOnTop, footLoadMore);

        AbsWindow window = null;
        if (size == 0) {
            window = new WindowIdea(getActivity().getApplicationContext(),
                    padding,
                    showDialogTop,
                    parentWidth, showDialogHeight, false);
        } else {
            //popup窗口
            window = new WindowIdea(getActivity().getApplicationContext(),
                    padding,
                    showDialogTop,
                    parentWidth, showDialogHeight);
        }
        // activeWindow holds this popup; onClosed passes null to setFlipModeWindow.
        activeWindow = window;
        WindowIdea popupWin = (WindowIdea) window;
        // True only for the whole-page popup.
        isPageIdeaWindow = !isNoteMode;
        popupWin.noPaddingTop = true;
        // Pivot is the arrow centre as a fraction of the width, e.g. (225 + 15) / 960 = 0.25.
        // pivotY is 0 for a downward popup and 1 for an upward one, so it grows from the arrow.
        float pivotX = (arrowParams.leftMargin + arrow_width / 2) * 1.0f / parentWidth;
        popupWin.setWindowPivotY(pivotY, pivotX);
        popupWin.setBodyView(baseLayout);
        final boolean noteMode = isNoteMode;
        popupWin.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowID) {
            }

            @Override
            public void onClosed(int windowID) {
                if (BookBrowserFragment.getIdeaManager(BookBrowserFragment.this) != null) {
                    // 恢复当前想法模式
                    BookBrowserFragment.getIdeaManager(BookBrowserFragment.this).switchIdeaMode(!noteMode);
                }
                BookBrowserFragment.setFlipModeWindow(BookBrowserFragment.this, null);
                BookBrowserFragment.setPendingFlag(BookBrowserFragment.this, false);
            }
        });
        mControl.show(900000002, popupWin);
        // onScroll fires on every scroll frame, so the footer's visibility is the only gate
        // against repeated fetches.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // 滑到距底部3项以内且footer可见时加载下一页
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // No paging while isDrmLocked is true.
                if (BookBrowserFragment.isDrmLocked(BookBrowserFragment.this)) {
                    return;
                }
                int lastVisible = firstVisibleItem + visibleItemCount;
                //footer也算了一个item
                boolean needLoadFooter = lastVisible >= totalItemCount - 3;
                if (needLoadFooter
                        && listView.getFooterViewsCount() > 0
                        && footLoadMore.findViewById(R.id.root_view).getVisibility() == View.VISIBLE
                ) {
                    showIdeaList(listView, bottomText, noteMode, groupId, chapterIndex, type, unique, showClick, footLoadMore);
                }
            }
        });

        // The entry event is logged once per shown popup, with note_type "number" for paragraph
        // mode and "bottom" for page mode.
        if (isNoteMode) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", "reading");
            params.put("page_name", "书籍阅读页");
            params.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
            params.put("cli_res_type", "entre_note");
            params.put("cli_res_name", "想法入口");
            params.put("note_type", "number");
            BEvent.clickEvent(params, true, null);
            BEvent.event("visitCtt_d");
        } else {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", "reading");
            params.put("page_name", "书籍阅读页");
            params.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
            params.put("cli_res_type", "entre_note");
            params.put("cli_res_name", "想法入口");
            params.put("note_type", "bottom");
            BEvent.clickEvent(params, true, null);
            BEvent.event("visitCtt_b");
        }
    }

    public static void callRefreshReadView(BookBrowserFragment fragment) {
        fragment.refreshReadView();
    }

    public static ActionObservable.ActionReceiver getActionReceiver(BookBrowserFragment fragment) {
        return fragment.actionReceiver;
    }

    private void showBrightnessWindow() {
        WindowReadBrightNew wrb = new WindowReadBrightNew(getActivity());
        brightnessWindow = wrb;
        wrb.isImmersive = isImmersiveMode();
        wrb.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
                // The brightness-changed flag is cleared and the click event is reported only when
                // isNavigationLocked holds. The navigation bar is closed in every case.
                if (isNavigationLocked(BookBrowserFragment.this)) {
                    setBrightnessChanged(BookBrowserFragment.this, false);
                    Map<String, String> properties = new ArrayMap<>();
                    properties.put("bar", "mutil");
                    properties.put("page_type", "reading");
                    properties.put("cli_res_type", "change_brightness");
                    properties.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    properties.put("book_type", bookType);
                    BEvent.clickEvent(properties, true, null);
                }
                // The window reference is cleared last, after the event has been reported.
                setCurrentWindow(BookBrowserFragment.this, null);
            }
        });
        boolean autoBrightness;
        float brightness;
        // Day and night modes keep separate auto flags and brightness values. The window starts
        // from whichever set matches the current mode.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        } else {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }
        // Stored brightness is a fraction that the window takes as a whole percentage. For
        // example, 0.456 becomes 45 after the int cast. onChangeBright divides by 100 again, so 45
        // is saved back as 0.45.
        wrb.init(100, 10, (int) (brightness * 100), 1, autoBrightness, true);
        // The night flag in the general config comes from the theme name prefix. The read-style
        // record is updated only when the read config is not in night mode.
        boolean isYeJian = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isYeJian);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }
        wrb.setListenerBright(new ListenerBright() {
            @Override
            public void onChangeBright(float n) {
                // Dragging the slider turns off auto brightness for the current mode only. It then
                // applies the stored value rather than the system value.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(n / 100);
                    configChanger.enableNeightAutoBrightness(false);
                } else {
                    configChanger.brightnessTo(n / 100);
                    configChanger.enableAutoBrightness(false);
                }
                setBrightnessChanged(BookBrowserFragment.this, true);
                ArrayMap<String, String> bEventData = new ArrayMap<>();
                bEventData.put("val", String.valueOf(n));
                BEvent.event("bkmu0702", bEventData);
                getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
            }

            @Override
            public void onSwitchNight(boolean n) {
                configChanger.enableNightMode(n, bookController.isFineBook());
                ArrayMap<String, String> bEventData = new ArrayMap<>();
                bEventData.put("tg", n ? "1" : "0");
                BEvent.event("bkmu0701", bEventData);
            }

            @Override
            public void onSwitchSys(boolean n) {
                // Both branches send the same event, with tg as "1" when following the system and
                // "0" when not.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(n);
                } else {
                    configChanger.enableAutoBrightness(n);
                }
                if (n) {
                    getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToSystem();
                    ArrayMap<String, String> bEventData = new ArrayMap<>();
                    bEventData.put("tg", "1");
                    BEvent.event("bkmu0703", bEventData);
                } else {
                    getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
                    ArrayMap<String, String> bEventData = new ArrayMap<>();
                    bEventData.put("tg", "0");
                    BEvent.event("bkmu0703", bEventData);
                }
            }
        });
        mControl.show(900000001, wrb);
    }

    public static PageAdController getPageAdController(BookBrowserFragment fragment) {
        return fragment.pageAdController;
    }

    private void loadBottomAd() {
        BaseBookReader controller = bookController;
        if (controller != null && controller.getBookItem() != null) {
            int resourceId = bookController.getBookItem().mBookID;
            // A zero id on the book item falls back to the bookId string. If both give 0, no
            // bottom-ad request is made and only a log line is written.
            if (resourceId == 0 && !TextUtils.isEmpty(bookId)) {
                resourceId = Integer.parseInt(bookId);
            }
            if (resourceId != 0) {
                mPresenter.requestBottomAd(resourceId);
            } else {
                LOG.D("zy_bottom_ad", "resourceId \u4e3a0");
            }
        }
    }

    private void initReadTypeWindow(WindowReadFont windowReadFont) {
        WindowReadType w = windowReadFont.getWindowReadType();
        w.isImmersive = isImmersiveMode();
        w.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        w.setOnReadTypeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLandspace;
                final int typeIndex = (Integer) v.getTag();
                boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                Configuration config = getResources().getConfiguration();
                // A null configuration counts as not landscape.
                if (config == null || config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    isLandspace = false;
                } else {
                    isLandspace = true;
                }
                // The checks run in order and only the first match shows a toast. In landscape
                // with two-page mode on, every type except 1 is refused. Type 3 is then refused
                // for vertical layout, a fee page, a fine book or free mode.
                if (typeIndex != 1 && isLandspace && enableTwoPage) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                } else if (typeIndex == 3 && bookController.useVerticalLayout()) {
                    APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                } else if (typeIndex == 3 && layoutCore.isHtmlFeePageCur()) {
                    APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                } else if (typeIndex == 3 && bookController.isFineBook()) {
                    APP.showToast(APP.getString(R.string.book_not_scroll_page));
                } else if (typeIndex == 3 && isFreeModeActive()) {
                    APP.showToast(getResources().getString(R.string.free_mode_not_support, "\u6ed1\u52a8\u7ffb\u9875"));
                } else {
                    // typeIndex and v are captured final, because the change runs later through
                    // postRunnable rather than inside this click.
                    Runnable execRunnable = new Runnable() {
                        @Override
                        public void run() {
                            w.setPageItemSelector(v);
                            ArrayMap<String, String> bEventData = new ArrayMap<>();
                            bEventData.put("set", String.valueOf(typeIndex));
                            BEvent.event("mu050804", bEventData);
                            configChanger.turnBookEffectTo(typeIndex);
                            // Type 3 is the only effect that switches to scroll read mode. Every
                            // other type goes back to page read mode.
                            if (typeIndex == 3) {
                                configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                            } else {
                                configChanger.readModeTo(Config_Read.ReadMode.Read);
                            }
                            applyTurnPageState(BookBrowserFragment.this, false);
                        }
                    };
                    postRunnable(BookBrowserFragment.this, execRunnable);
                }
            }
        });
        w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if ("TTS".equals(tag)) {
                    BookBrowserFragment.openTtsMode(BookBrowserFragment.this);
                } else if ("AUTO".equals(tag)) {
                    BookBrowserFragment.showAutoFlipWindow(BookBrowserFragment.this, windowReadFont);
                } else if ("SCREEN".equals(tag)) {
                    // The font window is closed without animation before screen mode opens.
                    // Settings, by contrast, close it with the normal close().
                    windowReadFont.closeWithoutAnimation();
                    BookBrowserFragment.openScreenMode(BookBrowserFragment.this);
                } else if ("PROTECT_EYES".equals(tag)) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // tg reports the state being switched to, which is the inverse of the current
                    // mProtectEyes.
                    map.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
                    BEvent.event("ep_cartoon", map);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    // The icon and description follow mProtectEyes as it stands after
                    // changeProtectEyesMIUILocal has run.
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        w.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(v, "eye_protect/on");
                    } else {
                        w.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(v, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(tag)) {
                    // The new state is computed from the current config. The icon, description and
                    // event are updated first, and the config is written last.
                    boolean nextEnableState = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                    if (nextEnableState) {
                        w.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                        Util.setContentDesc(v, "full_screen_paging/on");
                    } else {
                        w.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                        Util.setContentDesc(v, "full_screen_paging/off");
                    }
                    ArrayMap<String, String> map2 = new ArrayMap<>();
                    map2.put("tg", !nextEnableState ? "0" : "1");
                    BEvent.event("mu050813", map2);
                    BookBrowserFragment.this.configChanger.enableFullScreenNextPage(nextEnableState);
                } else if ("SETTING".equals(tag)) {
                    BEvent.event("moreSetup");
                    windowReadFont.close();
                    BookBrowserFragment.openSettings(BookBrowserFragment.this);
                } else if ("VOLUME_FLIP".equals(tag)) {
                    // Same toggle pattern as full-screen flip: derive the new value, update the
                    // view and event, then store it through configChanger.
                    boolean enableVolume = !ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey;
                    w.setVolumeFlip(v, enableVolume);
                    ArrayMap<String, String> map3 = new ArrayMap<>();
                    String str = !enableVolume ? "0" : "1";
                    map3.put("tg", str);
                    BEvent.event("volPageTurn", map3);
                    Util.setContentDesc(v, enableVolume ? "volume_key_turn_page/on" : "volume_key_turn_page/off");
                    BookBrowserFragment.this.configChanger.enableVolumeKey(enableVolume);
                }
            }
        });
        w.setOnViewLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String tag = (String) v.getTag();
                // Returning true consumes the long press, so no click follows it. Any other tag
                // returns false and falls back to normal click handling.
                if ("PROTECT_EYES".equals(tag)) {
                    // The font window is dismissed by its id before the protect-eyes settings
                    // activity starts.
                    mControl.dissmiss(windowReadFont.getId());
                    BEvent.event("mu050801");
                    Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                    BookBrowserFragment.this.getActivity().startActivity(intent);
                    Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    return true;
                }
                return false;
            }
        });
    }

    public static void callUpdateBottomBar(BookBrowserFragment fragment) {
        fragment.updateBottomBar();
    }

    public static void callScrollListView(BookBrowserFragment fragment, ListView view, boolean z) {
        fragment.scrollListView(view, z);
    }

    public static void callJumpToChapter(BookBrowserFragment fragment, int i) {
        fragment.jumpToChapter(i);
    }

    public static IAdPosManager getAdPosManager(BookBrowserFragment fragment) {
        return fragment.adPosManager;
    }

    public static void callHideMenu(BookBrowserFragment fragment) {
        fragment.hideMenu();
    }

    private boolean isAdEnabled() {
        // All four conditions must hold. Because && stops early, getPendantExtra() is read only
        // after hasPendantExtra() returns true. expireTime is compared in seconds. For example,
        // 5500 ms becomes 5 s, so the ad is enabled while 5 < expireTime.
        return BatchDownloadTask.isFeatureEnabled()
                && mPresenter.hasPendantExtra()
                && APP.isScreenPortrait
                && System.currentTimeMillis() / 1000 < mPresenter.getPendantExtra().expireTime;
    }

    public static FragmentPresenter fragmentPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void initTwsCallbacks() {
        if (twsManager != null) {
            twsManager.setUiCallback(new TtsPlayerListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onPause() {
                }

                @Override
                public void onResume() {
                    // The style is reapplied only while window 900000004 is not showing.
                    if (!mControl.isShowing(900000004)) {
                        applyStyleIndex(BookBrowserFragment.this, 1);
                    }
                    APP.hideProgressDialog();
                }

                @Override
                public void onStop() {
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    }

                }

                @Override
                public void onError() {
                    APP.hideProgressDialog();
                }

                @Override
                public void onProgress(int percent) {

                }

                @Override
                public void onComplete() {
                    // Finishing playback pauses reading-time tracking until onExit restarts it.
                    ListenState.setState(1);
                    getReadDuration(BookBrowserFragment.this)
                            .pause();
                }

                @Override
                public String formatProgress(int chapterIndex, int paraIndex, long offset) {
                    LOG.E("TWS", "jump chapter");
                    if (layoutCore != null) {
                        // The core lookup takes the chapter shifted down by one. The fallback
                        // message below carries the unshifted value.
                        String twsParaPosition = layoutCore.getTwsParaPosition(
                                chapterIndex - 1,
                                offset,
                                paraIndex);
                        // With no paragraph position, message 920039 carries the chapter instead.
                        // Turn-page state is reset on the UI thread, and the empty value is still
                        // returned.
                        if (!StringUtils.isNullString(twsParaPosition)) {
                            layoutCore.openPosition(twsParaPosition, isBookEndFlag(BookBrowserFragment.this));
                        } else {
                            if (getHandler() != null) {
                                Message message = new Message();
                                message.what = 920039;
                                message.arg1 = chapterIndex;
                                getHandler().sendMessage(message);
                            }
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyTurnPageState(BookBrowserFragment.this, false);
                                }
                            });
                        }
                        return twsParaPosition;
                    }
                    // Without a layout core nothing is opened and null is returned.
                    return null;
                }

                // 在朗读窗口上显示优惠说明和购买按钮
                @Override
                public void onText(final String text, final boolean isShowBuyBtn) {
                    // Window changes are posted to the UI thread because this callback may arrive
                    // on another thread.
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mControl.isShowing(900000004)) {
                                AbsWindow window = mControl
                                        .getWindow(900000004);
                                // Only a WindowReadTTS under id 900000004 gets the text and button
                                // state. Any other window there is left alone.
                                if (window != null
                                        && window instanceof WindowReadTTS) {
                                    WindowReadTTS windowReadTTS = (WindowReadTTS) window;
                                    windowReadTTS
                                            .setDiscountDesc(text);
                                    windowReadTTS
                                            .isShowBuyButton(isShowBuyBtn);
                                }
                            }
                        }
                    });

                }

                @Override
                public void onExit(TWSManager.ExitCode code) {
                    // Leaving TWS restarts reading-time tracking for the current book and chapter.
                    // Only a CHANGE_MODE exit keeps the sleep timer.
                    String bookId = String.valueOf(bookController.getBookItem().mBookID);
                    String currentChapterId = String
                            .valueOf(bookController.getCurrentChapterId());
                    getReadDuration(BookBrowserFragment.this)
                            .setBookId(bookId)
                            .setBookType(bookType)
                            .appendChapter(currentChapterId);
                    getReadDuration(BookBrowserFragment.this)
                            .start();
                    ListenState.setState(-1);
                    if (code != TWSManager.ExitCode.CHANGE_MODE) {
                        ListenState.setSleepMinutes(-1);
                    }
                }
            });
        }
    }

    public static ReadExtension getReadExtension(BookBrowserFragment fragment) {
        return fragment.readExtension;
    }

    public static IdeaManager getIdeaManager(BookBrowserFragment fragment) {
        return fragment.ideaManager;
    }

    /**
     * Arguments are passed on in the order rect, true, left, right, top.
     */
    private final void updateRect(int left, int top, int right, Rect rect) {
        showIdeaDialog(rect, true, left, right, top);
    }

    public static void refreshDisplay(BookBrowserFragment fragment) {
        fragment.openDictPlugin();
    }

    private void showReadFlipMenu() {
        WindowReadFlipMode windowReadFlipMode = new WindowReadFlipMode(getActivity(), bookController, isFreeModeActive());
        windowReadFlipMode.isImmersive = isImmersiveMode();
        windowReadFlipMode.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int window_id) {
            }

            @Override
            public void onClosed(int window_id) {
                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                    getReadMenuBar(BookBrowserFragment.this).showBottomLayout(View.VISIBLE);
                }
            }
        });
        flipModeWindow = windowReadFlipMode;
        windowReadFlipMode.setOnReadTypeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The clicked view must carry an Integer tag. A missing tag fails on unboxing.
                final int readType = (Integer) v.getTag();
                boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                Configuration configuration = getResources().getConfiguration();
                boolean isLand = false;
                if (configuration != null
                        && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLand = true;
                }
                // The first matching rule wins and all but the last end the click. In landscape
                // with two-page mode, only type 1 may be chosen.
                if (readType != 1
                        && isLand
                        && enableTwoPage) {
                    APP.showToast(APP
                            .getString(R.string.hs_two_page_not_scroll_page));
                    return;
                } else if (readType == 3
                        && bookController
                        .isVerticalTypeset()) {

                    APP.showToast(APP
                            .getString(R.string.vertical_layout_not_import_Flipreading));
                    return;
                } else if (readType == 3
                        && layoutCore
                        .isHtmlFeePageCur()) {
                    APP.showToast(APP
                            .getString(R.string.book_pre_read_scroll_page));
                    return;
                } else if (readType == 3
                        && bookController.isScrollForbidden()) {
                    APP.showToast(APP
                            .getString(R.string.book_not_scroll_page));
                    return;
                } else if (readType == 3
                        && isFreeAdMode()) {
                    // In free-ad mode, choosing type 3 rebuilds the views and does not apply the
                    // new mode.
                    rebuildViews(BookBrowserFragment.this);
                    return;
                } else if (readType == 3
                        && hasPageAd()) {
                    // The current patch page is removed before switching to type 3, and the switch
                    // then goes ahead.
                    layoutCore.removeCurtPatchPage();
                }

                // The new mode is applied from a posted runnable, so the config changes after this
                // click handler returns.
                Runnable setFlip = new Runnable() {
                    @Override
                    public void run() {
                        windowReadFlipMode
                                .setPageItemSelector(v);
                        configChanger
                                .turnBookEffectTo(readType);
                        if (readType == 3) {
                            configChanger
                                    .readModeTo(Config_Read.ReadMode.Scroll);
                        } else {
                            configChanger
                                    .readModeTo(Config_Read.ReadMode.Read);
                        }
                        BookBrowserFragment.applyTurnPageState(BookBrowserFragment.this, false);

                        if (getReadMenuBar(BookBrowserFragment.this) != null) {
                            getReadMenuBar(BookBrowserFragment.this).setFlipChanged();
                        }

                        AutoReadRecorder.recordFlipChange(
                                getBookItemIdString(),
                                getCurrentBookName()
                        );
                    }
                };
                postRunnable(BookBrowserFragment.this, setFlip);
            }
        });
        mControl.show(900000001, windowReadFlipMode);
        boolean hasPrivilege = TryUsePrivilegeManager.getInstance().hasPrivilege("type_all");
        int curFlipMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        // Without the "type_all" privilege a stored mode 3 is shown as 1. The stored config itself
        // is not changed.
        windowReadFlipMode.setPageItemSelector(!hasPrivilege && curFlipMode == 3 ? 1 : curFlipMode);
        // The bottom bar is hidden while the flip window is open. onClosed shows it again.
        if (readMenuBar != null)
            readMenuBar.showBottomLayout(View.GONE);
    }

    private void updateBookStatistics() {
        // With no controller or book item, deleteBook is still called with null but no ideas are
        // deleted.
        BookItem bi = bookController == null ? null : bookController.getBookItem();
        BaseBookReader.deleteBook(bi);
        if (bi != null) {
            // Ideas for the book are removed from both the server and the local store.
            ServerIdeaDao.getInstance().deleteByBookId(bi.mBookID);
            PercentIdeaDao.getShared().deleteByBookId(bi.mBookID);
        }
    }

    /**
     * True only when none of the four windows and no DialogHelper dialog is showing.
     */
    private boolean isNoOverlayShowing() {
        return !mControl.isShowing(900000001) &&
                !mControl.isShowing(900000000) &&
                !mControl.isShowing(800000000) &&
                !mControl.isShowing(900000004) &&
                !DialogHelper.isShown();
    }

    private void checkFreeMode() {
        boolean needFreeAd = needsFreeAd();
        // Applies only when a free ad is needed and either free mode is active or AdManager
        // reports the reading mode as blocked.
        boolean ad3 = needFreeAd
                && (FreeControl.getInstance().isCurrentFreeMode() || AdManager.getInstance().isReadingModeBlocked(ttsController, layoutCore, needsFreeAd()));
        if (adView2 != null && mPresenter != null && ad3) {
            String bkId = getBookIdOrDefault();
            String pos = bookController.getReadPosition();
            int chapIndex = 0;
            // A blank read position falls back to chapter 0.
            if (!StringUtils.isBlank(pos)) {
                chapIndex = core.getPositionChapIndex(pos);
            }
            // An empty book id or "0" skips the ad notification and leaves auto-scrolling unset.
            if (!TextUtils.isEmpty(bkId) && !"0".equals(bkId)) {
                isAutoScrolling = true;
                notifyChapterIndexToAd(chapIndex);
            }
        }
    }

    private boolean isDictPluginReady() {
        // Ready needs the plugin object, its plugin.meta file in the plugin directory, and the
        // install check to all pass.
        return dictPlugin2 != null && FILE.isExist(PluginUtil
                .getPlugDir("plugin_dict2")
                + "plugin.meta") && dictPlugin2.isInstall(0.0, false);
    }

    private void initHighLighter() {
        // One highlighter is reused. The settings below are reapplied on every call so they follow
        // the current core, bookmarks and layout.
        if (highLighter == null) {
            highLighter = new HighLighter(BookBrowserFragment.this.getHandler());
        }
        highLighter.setIsVertical(isVerticalLayout);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setCore(layoutCore);
        // The highlighter gets the core before it is registered as the core's draw callback.
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(bookController.getBookMarks());
        highLighter.setInsertAdListener(this);
    }

    public static Relation setRelation(BookBrowserFragment fragment, Relation relation) {
        fragment.relation = relation;
        return relation;
    }

    /**
     * 账号切换后结束并重置阅读时长记录
     */
    private void checkAccountChange() {
        if (readingTracker != null) {
            String switchUser = PluginRely.getUserName();
            // A session belongs to one user. On a switch it is resumed, uploaded and dropped, and
            // a new reading tracker is made.
            if (!readingTracker.isSameUser(switchUser)) {
                readingTracker.onResume();
                readingTracker.upload(true, false);
                readingTracker = null;

                initReadingTracker();
            }
        }
        // Preloading runs whether or not the account changed.
        if (chapterRecController != null) {
            chapterRecController.loadRewardData(getBookItemIdString());
        }
    }

    public static AbsWindow setActiveWindow(BookBrowserFragment fragment, AbsWindow window) {
        fragment.activeWindow = window;
        return window;
    }

    private boolean checkPageChanged(Bundle bundle) {
        // Normalised before comparing, so the stored and current values use the same catalogue
        // index range.
        int curLastIndex = bookController.toValidCatalogIndex(layoutCore.getChapIndexCur());
        int curSubPageIndex = layoutCore.getChapSubPageIndexCur();
        boolean isForward = false;
        // Direction comes from the sub-page index only within the same chapter, otherwise from the
        // chapter index. Example: (3,5) to (3,6) is forward, and (3,5) to (2,9) is backward.
        if (this.lastCatalogIndex != curLastIndex
                || this.lastSubPageIndex != curSubPageIndex) {
            if (this.lastCatalogIndex == curLastIndex) {
                isForward = curSubPageIndex > this.lastSubPageIndex;
            } else {
                isForward = curLastIndex > this.lastCatalogIndex;
            }
            // Listeners get the previous position before it is overwritten. Returns true only when
            // the position actually moved.
            notifyPageChanged(isForward, curLastIndex, curSubPageIndex,
                    this.lastCatalogIndex, this.lastSubPageIndex, bundle);
            this.lastCatalogIndex = curLastIndex;
            this.lastSubPageIndex = curSubPageIndex;
            return true;
        }
        return false;
    }

    public static void saveRemarkOf(BookBrowserFragment fragment, String remark, String summary, boolean z) {
        fragment.saveRemark(remark, summary, z);
    }

    public static FragmentPresenter peekPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private final void stopListening(boolean fromMenu) {
        if (Util.inQuickClick()) {
            return;
        }
        // Set before the early returns below, so it stays set even when the reader has already
        // been released.
        adNotifyEnabled = true;
        // Read before the TTS or TWS is stopped, so it reflects whether playback was running when
        // this call began.
        boolean notPlaying = !ttsController.isStatus(TTSStatus.Play);
        if (ListenState.isTwsMode()) {
            twsManager.exitTws();
        } else {
            ttsController.stopTtsWithReason(BID.TTSStopBy.reachEnd, true);
        }
        // Past this point layout and menu state are touched. A released controller ends the call
        // right after playback is stopped.
        if (bookController.isReleased()) {
            return;
        }
        resetTtsState();
        refreshReadView();
        // On a fee page playback is stopped and the view refreshed, but the menu is never toggled.
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        // 距上次停止不足一秒时不再切换菜单
        boolean stoppedRecently = System.currentTimeMillis() - lastTtsStopTime > 0L
                && System.currentTimeMillis() - lastTtsStopTime < 1000L;
        // Toggles the menu only when no auto-scroll is running and playback was not playing. The
        // toggle then stamps the time that later calls compare against.
        if (!layoutCore.mIsAutoScrolling && notPlaying && !stoppedRecently && ListenState.isMenuAllowed()) {
            toggleReadMenu(!fromMenu);
            lastTtsStopTime = System.currentTimeMillis();
        }
    }

    public static IdeaDialog getActionHelper(BookBrowserFragment fragment) {
        return fragment.ideaDialog;
    }

    private void handleTransactCommand(Bundle data, Object... params) {
        // Commands are ignored while turnPageLocked is set or when there is no bundle, and any
        // command other than the two below has no effect.
        if (data != null && !turnPageLocked) {
            String command = data.getString("transact_command");
            switch (command) {
                case "enable_turn_page":
                    // While an exit is pending, an enable request does not turn key and touch
                    // input back on; it is only recorded in turnPageEnablePending.
                    if (isExitPending) {
                        turnPageEnablePending = true;
                    } else {
                        setKeyTouchEnabled(true);
                    }
                    break;
                case "disable_turn_page":
                    setKeyTouchEnabled(false);
                    break;
            }
        }
    }

    private void refreshBottomBar() {
        cancelRefreshMessage();
    }

    public static void applyTurnPageState(BookBrowserFragment instance, boolean enabled) {
        instance.onUnusedBooleanEvent(enabled);
    }

    public static int setTurnIndex(BookBrowserFragment instance, int value) {
        instance.turnIndex = value;
        return value;
    }

    public static boolean setPageTurnEnabled(BookBrowserFragment instance, boolean value) {
        instance.isAutoFlip = value;
        return value;
    }

    private final void showTipFromStrs(JNIMessageStrs msg, Rect bounds) {
        // A null message shows no tip. Only str1 is displayed.
        if (msg == null) {
            return;
        }
        showTipWithRect(msg.str1, bounds, null);
    }

    /**
     * Runs when the layout core asks for a chapter during a page turn. The callbackId is the book
     * id, as the log line shows. If the presenter reports the chapter can be unlocked by video,
     * nothing is loaded here.
     */
    private final void onDownloadChapByTurn(int callbackId, int chapIndex, boolean b) {
        LOG.D("UnlockVideo", "onJNIEventDownChapByTurn 下载章节 , bookId: " + callbackId + " , chapId: " + chapIndex + " , isCache: " + b);
        if (mPresenter.canUnlockVideo(chapIndex, bookController.getPageIndex())) {
            return;
        }
        if (isSpecialBookType()) {
            turnToSerializedChapter(callbackId, chapIndex, b, null);
        } else {
            // The chapter file path is derived from the book id and chapter index. If the file is
            // already on disk, it is appended at once; otherwise a download is started.
            String chapPathName = PATH.getChapPathName(callbackId, chapIndex);
            if (FILE.isExist(chapPathName)) {
                ZLError error = new ZLError();
                boolean b2 = layoutCore.appendChap(chapPathName, bookController.getBookItem().mType, error);
                // The core is always told the outcome of appendChap, even when the append fails,
                // so a waiting page turn is released.
                layoutCore.notifyDownLoadChapFinish(b2);
                // A failed append is reported only for book files, and never for error code 205.
                if (BookFileChecker.isBookFile(bookFilePath) && !b2 && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookItemIdString());
                    map.put("bookPath", bookFilePath);
                    String bookPath = chapPathName;
                    // If a ".error" file exists next to the chapter, the report names that file
                    // instead of the chapter path.
                    if (FILE.isExist(bookPath + ".error")) {
                        bookPath += ".error";
                    }
                    map.put("chapPath", bookPath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.send(ReportField.OPEN_BOOK, map);
                }
            } else {
                // The index is kept so the chapter can be matched when the download completes. The
                // same path is passed to the progress dialog and comes back to
                // DownloadCancelListener as its argument.
                pendingChapterIndex = chapIndex;
                ChapterDownloadManager.getInstance().cancelTask(chapPathName);
                ChapterDownloadManager.getInstance().requestChapter(callbackId, chapIndex, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), chapPathName);
            }
        }
    }

    /**
     * The privilege check and the fee-page check run right away and show their own messages. The
     * rest is posted and runs later.
     */
    private void startAutoScroll(final WindowBase menuWindow) {
        if (!TryUsePrivilegeManager.getInstance().hasPrivilege("type_all")) {
            showPrivilegeTip();
            return;
        }
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_auto_scroll);
            return;
        }
        postAction(new Runnable() {
            @Override
            public void run() {
                AbsWindow window = menuWindow;
                if (window != null) {
                    window.closeWithoutAnimation();
                }
                // Auto scroll is refused in two-page mode and in vertical layout, each with its
                // own toast.
                if (layoutCore.isTwoPage()) {
                    APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                } else if (bookController.isVerticalLayout()) {
                    APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                } else {
                    // A failure in reporting is swallowed, so it can never stop auto scroll from
                    // starting.
                    try {
                        AutoReadRecorder.recordAutoRead(getBookItemIdString(), getBookName());
                        AnalyticsTracker.trackButtonClick("阅读器", "readMachineAutoReading", "0");
                    } catch (Exception e) {
                    }
                    TaskMgr.getInstance().addFeatureTask(11);
                    prepareAutoScroll();
                    // The knowledge float view and its content view are disabled before the core
                    // starts scrolling.
                    if (getKnowledgeFloatView(BookBrowserFragment.this) != null) {
                        getKnowledgeFloatView(BookBrowserFragment.this).setEnabled(false);
                        getKnowledgeFloatView(BookBrowserFragment.this).contentView.setEnabled(false);
                    }
                    layoutCore.onTryStartAutoScroll();
                    ((BookBrowserFeePresenter) accessPresenter(BookBrowserFragment.this)).onStartAutoRead();
                }
            }
        });
    }

    private void showVipBookToast(final String bid) {
        // Without a presenter or a handler, no pendant list is requested and no toast can appear.
        if (mPresenter == null || getHandler() == null) {
            return;
        }

        mPresenter.loadPendantList(bid, new PendantListLoader.PendantListListener() {
            @Override public void onSuccess(final PendantListHolder listHolder) {
                // The ad-hidden flag is read 500 ms after loading, not at load time. Showing then
                // moves to the UI thread, and only when both the title and the content are
                // non-empty.
                getHandler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if (getAdHiddenFlag(BookBrowserFragment.this)) {
                            return;
                        }

                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (listHolder != null && listHolder.vipToastInfo != null && !TextUtils.isEmpty(listHolder.vipToastInfo.title) && !TextUtils
                                        .isEmpty(listHolder.vipToastInfo.content)) {
                                    VIPBookToastView view = getVipToastView(BookBrowserFragment.this);
                                    view.showToast(listHolder.vipToastInfo.title, listHolder.vipToastInfo.content);
                                }
                            }
                        });
                    }
                }, 500L);
            }

            // A load failure shows nothing.
            @Override public void onLoadFail() {
            }
        });
    }

    public static Time getCurrentTime(BookBrowserFragment instance) {
        return instance.currentTime;
    }

    private void showCustomBackgroundThemeWindow() {

        // The guide message is sent only while the guide still needs showing.
        if (GuideUtil.needShowGuide("guideOld19")) {
            Message message = Message.obtain();
            message.what = 910034;
            APP.sendMessage(message);
        }

        // A new window is built on every call, and backgroundThemeWindow is pointed at the latest
        // one.
        WindowCustomBackgroundTheme windowCustomBackgroundTheme = new WindowCustomBackgroundTheme(getActivity().getApplicationContext());
        backgroundThemeWindow = windowCustomBackgroundTheme;
        windowCustomBackgroundTheme.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {

            @Override
            public void onItemClick(View view, int type, SortableItem ri) {
                // The window registered under 900000001 is cast to WindowReadFont. It may be
                // absent, in which case only the config is changed.
                WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                if (windowReadFont != null) {
                    windowReadFont.changeThemeSelected(ri);
                }
                configChanger.themeTo(ri.path);
                switch (type) {
                    case 1:
                        // For type 1 the view tag must be an Integer colour.
                        int color = (Integer) view.getTag();
                        configChanger.fontColorTo(color);
                        ArrayMap<String, String> t = new ArrayMap<>();
                        t.put("ztys", String.valueOf(color));
                        BEvent.event("bkmu060301", t);
                        reloadChapter(-2);
                        layoutCore.reloadChapterPatchItem(false);
                        handleBookClose(BookBrowserFragment.this);
                        break;
                    case 2:
                        // Theme paths starting with "theme_bg_yejian" switch reading to night
                        // mode. Any other path records the current theme and turns night mode off.
                        if (ri.path.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(ri.path);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // For type 2 the tag is either an Integer background colour or
                        // DayThemeSettings for an image background.
                        if (view.getTag() instanceof Integer) {
                            configChanger.bgColorTo((Integer) view.getTag());
                        } else {
                            DayThemeSettings bg = (DayThemeSettings) view.getTag();
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(bg.dayBgImgPath);
                        }
                        // The chapter is reloaded after the colour or image change so the new look
                        // is laid out.
                        reloadChapter(-2);
                        layoutCore.reloadChapterPatchItem(false);
                        handleBookClose(BookBrowserFragment.this);
                        break;
                }
            }

            @Override
            public void onViewClick(View view, int type, SortableItem ri) {
                switch (type) {
                    case 3:
                        BEvent.event("bkmu_bkg");
                        // Removing before posting keeps only one pending runnable, so taps within
                        // 200 ms collapse into a single run.
                        getHandler().removeCallbacks(getPendingRunnable(BookBrowserFragment.this));
                        getHandler().postDelayed(getPendingRunnable(BookBrowserFragment.this), 200L);
                        // 埋点
                        EventMapData map = new EventMapData();
                        map.page_type = "reading";
                        map.page_name = "书籍阅读页";
                        map.page_key = getBookItemIdString();
                        map.cli_res_type = "image";
                        map.block_type = "background";
                        map.block_name = "自定义背景";
                        Util.clickEvent(map);
                        break;

                    // Restores the user's stored settings. The order is theme, night flag, chapter
                    // reload, then the stored background and font colour.
                    case 4:
                        configChanger.themeTo(ri.path);
                        if (ri.path.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(ri.path);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        reloadChapter(-2);
                        ThemeSettings settings = ConfigMgr.getInstance().getConfig_UserStore();
                        // An image background takes precedence over dayBgColor when dayUseBgImg is
                        // set.
                        if (settings.dayUseBgImg) {
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(settings.dayBgImgPath);
                        } else {
                            configChanger.bgColorTo(settings.dayBgColor);
                        }
                        configChanger.fontColorTo(settings.fontColor);
                        WindowReadFont windowRead = (WindowReadFont) mControl.getWindow(900000001);
                        if (windowRead != null) {
                            windowRead.changeThemeSelected(ri);
                        }
                        APP.showToast("设置成功");
                        //埋点
                        EventMapData data = new EventMapData();
                        data.page_type = "reading";
                        data.page_name = "书籍阅读页";
                        data.page_key = getBookItemIdString();
                        data.cli_res_type = "recovery";
                        data.block_type = "background";
                        data.block_name = "自定义背景";
                        Util.clickEvent(data);
                        break;
                }
            }
        });

        // The window receives the screen orientation, the immersive state, pageWidth and
        // pageHeight before it is shown.
        windowCustomBackgroundTheme.setWindowInfo(APP.isScreenPortrait, isImmersiveMode(), pageWidth, pageHeight);
        mControl.show(900000002, windowCustomBackgroundTheme);
    }

    private void reportReadEvent(String clickRes) {
        // 阅读页点击上报
        if (bookController != null && bookController.getBookItem() != null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", bookController.getBookItem().mName);
            map.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
            map.put("cli_res_type", clickRes);
            BEvent.clickEvent(map, true, null);
        }
    }

    /**
     * Despite its name, this sets hasPendingBook. Like the other static setters here, it returns
     * the value it assigned.
     */
    public static boolean setNightModeSwitching(BookBrowserFragment instance, boolean value) {
        instance.hasPendingBook = value;
        return value;
    }

    public static void switchNightMode(BookBrowserFragment instance) {
        instance.toggleNightMode();
    }

    public static long setChapterLoadTime(BookBrowserFragment instance, long value) {
        instance.chapterLoadTime = value;
        return value;
    }

    private final void openChapterAt(int callbackId, int chapIndex) {
        openBookInternal(callbackId, chapIndex, true);
    }

    public static PageAdController getThemeConfig(BookBrowserFragment instance) {
        return instance.pageAdController;
    }

    private void initSearchListener() {
        searcher.setListener(new Searcher.OnSearchListener() {
            // The window is looked up on each callback. If it is closed or of another type, search
            // events are dropped rather than failing.
            private WindowReadSearch getSearchWindow() {
                AbsWindow window = mControl.getWindow(800000000);
                return window instanceof WindowReadSearch ? (WindowReadSearch) window : null;
            }

            @Override
            public void onSearchStart() {
                WindowReadSearch window = getSearchWindow();
                if (window != null) {
                    window.onSearchStart();
                }
            }

            @Override
            public void onSearchComplete(boolean end, boolean s) {
                WindowReadSearch window = getSearchWindow();
                if (window != null) {
                    // When end is set, onSearchEnd receives s. Otherwise the window gets
                    // onSearchOK.
                    if (end) {
                        window.onSearchEnd(s);
                    } else {
                        window.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange() {
                WindowReadSearch window = getSearchWindow();
                if (window != null) {
                    window.onSearchChange();
                }
            }
        });
    }

    // Static accessors for use from nested and anonymous classes.
    public static int setLastIndex(BookBrowserFragment frag, int lastIndex) {
        frag.chapterIndex = lastIndex;
        return lastIndex;
    }

    public static int getPageHeight(BookBrowserFragment frag) {
        return frag.pageHeight;
    }

    public static void cStateUpdate(BookBrowserFragment frag) {
        frag.showReadFlipMenu();
    }

    public static void cReadStateUpdate(BookBrowserFragment frag) {
        frag.updateReadState();
    }

    public static void cRelayout(BookBrowserFragment frag){
        frag.showReadProgress();
    }

    private void initAudioLayout() {

        audioLayout = new BookBrowserAudioLayout(getContext());
        FrameLayout.LayoutParams pm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pm.leftMargin = pm.rightMargin = Util.dipToPixel2(20);
        pm.gravity = Gravity.BOTTOM;
        // The bottom margin is a share of the display height, with a larger share on taller
        // screens. For example, 800 px gives 176 and 1920 px gives 480.
        if(PluginRely.getDisplayHeight() < 900){
            pm.bottomMargin = (int) (PluginRely.getDisplayHeight() * 0.22f);
        }else{
            pm.bottomMargin = (int) (PluginRely.getDisplayHeight() * 0.25f);
        }

        audioLayout.setLayoutParams(pm);
        // The view starts hidden. This method only builds and sizes it and does not attach it to
        // any parent.
        audioLayout.setVisibility(View.INVISIBLE);

    }

    public static void cAudioVisibility(BookBrowserFragment frag, boolean visibility) {
        frag.setKeyTouchEnabled(visibility);
    }

    /**
     * Runs once the native core reports the book as opened. The order matters: the catalog and
     * error checks come first, and on the failing branches the method returns before any reading
     * state, ads or widgets are set up.
     */
    public final void handleBookOpened(int event) {
        final int arg1 = event;
        mPresenter.initUnlockVideo(getBookItemIdString());
        bookBrowserActivity.resetReadState();
        // Cleared first so that every early return leaves these flags reset; error code 613 sets
        // isOpenCancel back to true further down.
        isOpenCancel = false;
        mHasLoading = false;
        if (isSpecialBookType()) {
            // For the special type, the chapter page ad and catalog status are applied only after
            // fillCatalog() succeeds.
            if (bookController.isFineBook()) {
                boolean success = fillCatalog();
                if (success) {
                    insertChapterPageAd();
                    layoutCore.setCatalogStatus(((ChapterCatalog) bookController).isCompleted());
                    if (bookController.getBookItem() != null)
                        bookController.getBookItem().mBookOverStatus = ((ChapterCatalog) bookController).isCompleted() ? 1 : 0;
                }
            }
        } else {
            if (bookController.getBookItem() != null) {
                if (bookController.getBookItem().mBookOverStatus == 1) {
                    layoutCore.setCatalogStatus(true);
                }
            }
        }
        // The non-special fine book gets its page ad here, without needing a catalog fill.
        if (!isSpecialBookType()) {
            if (bookController.isFineBook()) {
                insertChapterPageAd();
            }
        }
        if (bookController instanceof ChapterFooterProvider) {
            ((ChapterFooterProvider) bookController).setBrowserFragment(BookBrowserFragment.this);
        }
        // When the import check fails, canOpenBook becomes false but the method does not return,
        // so setup still continues.
        if (!chapterGraphLoaded && !TextUtils.isEmpty(bookDetailData)) {
            boolean bImportSuccess = shouldShowImportDialog();
            if (!bImportSuccess) {
                canOpenBook = false;
            } else {
                // 设置初始阅读进度
                String ops = core.createPosition(0, 1, false);
                // A null position leaves the reader's stored position unchanged.
                if (ops != null) {
                    bookController.setReadPosition(ops);
                }
            }
        }

        // Set before the lock check, so it is installed even when the open ends early.
        layoutCore.setAdItemCallback(adItemCallback);
        boolean bBookSupperRead = bookController.isLocked();
        // Read again on every open, default true.
        chapterCheckEnabled = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        // When isLocked() returns false, the open is treated as an error. Only the special type
        // can stay open, and only for the listed codes; every other case finishes with result 9.
        if (!bBookSupperRead) {
            if (isSpecialBookType()) {

                // For these codes the reader page stays open and the method returns without the
                // rest of setup.
                if (layoutCore.getOpenError() != null && (layoutCore.getOpenError().code == 601 ||
                        layoutCore.getOpenError().code == 603 || layoutCore.getOpenError().code == 607
                        || layoutCore.getOpenError().code == 608 || layoutCore.getOpenError().code == 609
                        || layoutCore.getOpenError().code == 610
                        || layoutCore.getOpenError().code == 613)) {
                    int errorCode = layoutCore.getOpenError().code;// 记录错误
                    if (errorCode == 601 || errorCode == 603) {
                        // Only codes 601 and 603 advance the page offset.
                        mLastPageOffset++;
                    }
                    // The progress dialog appears only when there is no detail data. Cancelling it
                    // closes the page only while the menu is hidden, and it cancels all downloads
                    // first.
                    if (TextUtils.isEmpty(bookDetailData))
                        showProgressDialog(getResources().getString(R.string.opening_tip), new APP.ProgressCancelListener() {
                            @Override
                            public void onCancel(Object obj) {
                                if (!isMenuVisible(BookBrowserFragment.this)) {
                                    setOpenCancelled(BookBrowserFragment.this, true);
                                    DownloadManager.getInstance().cancelAll();
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);
                    if (layoutCore.getOpenError().code == 613) {
                        isOpenCancel = true;
                    }
                    return; // 不结束阅读页
                } else {
                    // "-1" is used when there is no error object.
                    String text = layoutCore != null && layoutCore.getOpenError() != null ? String.valueOf(layoutCore.getOpenError().code) : String.valueOf(-1);
                    setOpenFailResult(9, null,
                            "on onJNIEventBookOpenSuccess -- getOpenError=" + text + "::");
                    finish();
                    return;
                }
            } else {
                String text = layoutCore != null && layoutCore.getOpenError() != null ? String.valueOf(layoutCore.getOpenError().code) : String.valueOf(-1);
                setOpenFailResult(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + text + "::");
                finish();
                return;
            }
        } else {
            // Posted so the catalog refresh runs after this callback returns; by then the fragment
            // may be detached, hence the getActivity() check.
            if (isSpecialBookType() && !bookController.isFineBook() && getHandler() != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        if (shouldRefreshCatalog(BookBrowserFragment.this)) {
                            refreshCatalogAfterOpen(BookBrowserFragment.this);
                            layoutCore.setCatalogStatus(((ChapterCatalog) bookController).isCompleted());
                            if (bookController.getBookItem() != null)
                                bookController.getBookItem().mBookOverStatus = ((ChapterCatalog) bookController).isCompleted() ? 1 : 0;
                        }
                    }
                });
            }
        }
        syncOpenState();
        if (!Util.needFirstEditionPingBi()) {
            loadAdItems();
        }
        requestAd();
        if (isSpecialBookType() && !bookController.isFineBook()) {
            // These are static fields, so they apply to every later idea load, not just this book.
            // The special non-fine type uses ranges of 8 and a chunk size of 20; all others use 1
            // and 4.
            IdeaCache.backRange = 8;
            IdeaCache.forwardRange = 8;
            BaseIdeaLoader.startOffset = 8;
            BaseIdeaLoader.endOffset = 8;
            BaseIdeaLoader.chunkSize = 20;
        } else {
            IdeaCache.backRange = 1;
            IdeaCache.forwardRange = 1;
            BaseIdeaLoader.startOffset = 1;
            BaseIdeaLoader.endOffset = 1;
            BaseIdeaLoader.chunkSize = 4;
        }
        // One-based: core index 0 gives 1.
        lastChapterIndex = layoutCore.getChapIndexCur() + 1;
        //心得增加当前章节
        ideaManager.refreshIdeas(lastChapterIndex, ideaIdsCallback);
        downloadChapter(bookController.getCurrentChapterIndex());

        onEmptyEventA();

        setupTouchListener();

        initKeyListener();
        mChapterPackInfo = new BookMarkController(bookBrowserActivity, bookView, highLighter, layoutCore, bookController);
        if (bookController instanceof ChapterFooterProvider) {
            ChapterFooterProvider provider = (ChapterFooterProvider) bookController;
            provider.recordChapterRead();
            provider.requestPatch(false, null);
            provider.resetPatchState();
            provider.setBrowserFragment(BookBrowserFragment.this);
        }
        // Created only on the first open; later opens reuse the existing widget.
        if (readWidget == null) {
            readWidget = ProxyFactory.createProxy(BusinessProxy.class).getReadWidget(getActivity(), popupContainer);
            if (readWidget != null) {
                readWidget.initDataManager(String.valueOf(bookController.getBookItem().mBookID), getCurrentPosition());
                readWidget.setBookName(bookController.getBookItem().mName);
                readWidget.setFileName(bookFilePath);
            }
        }
        BookItem bi = bookController.getBookItem();
        // bookId is "0" when there is no book item. The cover is fetched only for a non-zero ID
        // whose cover file is missing.
        bookId = bi != null ? String.valueOf(bi.mBookID) : "0";
        if (bi != null && bi.mBookID != 0) {
            if (!FILE.isExist(bi.mCoverPath)) {
                String url = URL.URL_COVER_DOWNLOAD + bookId;
                url = URL.appendURLParam(url);
                String dst = PATH.getCoverPathName(bi.mFile);

                VolleyLoader.getInstance().get(url, dst, null);
            }
        }
        // Resource type 1 is logged as "bk_magazine" and gets the magazine panel.
        if (bookController.getBookItem().mResourceType == 1) {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("bid", String.valueOf(bookController.getBookItem().mBookID));
            map.put("magazingID", String.valueOf(bookController.getBookItem().mResourceId));
            map.put("src", String.valueOf(bookController.getBookItem().mBookSrc));
            map.put("bookname", bookController.getBookItem().mName);
            BEvent.event("bk_magazine", map);

            magazinePanel = new MagazinePanel(bookBrowserActivity, layoutCore, bookController);
            // Access is tried from three sources in turn: the current flag, a non-zero stored int
            // keyed by the resource ID, and any restore tasks for that resource. The first true
            // result stops the chain.
            if (!hasMagazineAccess) {
                hasMagazineAccess = SPHelper.getInstance().getInt(String.valueOf(bookController.getBookItem().mResourceId), 0) != 0;
            }

            if (!hasMagazineAccess) {
                hasMagazineAccess = DownloadRestoreManager.getInstance().getTaskCountByResourceId(bookController.getBookItem().mResourceId) > 0;
            }
            if (hasMagazineAccess)
                magazinePanel.show();
        }
        // The "guideNew12" guide needs four conditions: no detail data, the flag is unset, the
        // sleep timer is idle, and TWS auto-play is not requested. While it shows, ads are hidden.
        if (TextUtils.isEmpty(bookDetailData) && !SPHelperTemp.getInstance().getBoolean("guideNew12", false)&&!SleepTimerHelper.isRunning()) {
            if(twsManager==null||!twsManager.pendingEnterTws) {
                if (guideUI == null)
                    guideUI = new GuideUI();
                guideUI.showGuideReaderCenter(getActivity(), "guideNew12");
                isAdHidden = true;
                guideUI.setmIDismissListener(new GuideUI.DismissListener() {
                    @Override
                    public void onDismiss(String tag) {
                        // When dismissed, the guide applies style index 1 if the sleep timer
                        // started meanwhile; otherwise it opens the read menu.
                        if ("guideNew12".equals(tag)) {
                            if(SleepTimerHelper.isRunning()){
                                applyStyleIndex(BookBrowserFragment.this, 1);
                            }else{
                                showReadMenu();
                            }
                        }
                    }
                });
            }
        }

        galleryManager = new GalleryManager(bookBrowserActivity, layoutCore);

        updateCircleRecent();
        // A non-zero page total jumps to the last page: a total of 10 goes to page 9.
        if (mPageTotal != 0) {
            layoutCore.onGotoPosition(core.createPosition(mPageTotal - 1, 0, false));
        }
        if (bookController.getBookItem().mBookID != 0) {
            BookOpener.getInstance().loadRelation(bookController.getBookItem().mBookID, 3, 1, relationListener);
        }

        mIsFirstGotoBottom = true;
        if (bookView != null)
            bookView.setCallOnJNIEventBookOpenSuccess(true);
        altReadDuration.setBookId(bookId);
        readDuration.setBookId(bookId);
        // With TTS active, the chapter index goes to the alternate duration; otherwise the catalog
        // index goes to the main duration.
        String mChapterId = String.valueOf(getCurrentChapterIndex());
        if(ttsController!=null&&ttsController.isActive()){
            altReadDuration.appendChapter(mChapterId);
        }else {
            mChapterId = String.valueOf(bookController.getCurrentCatalogIndex());
            readDuration.appendChapter(mChapterId);
        }

        if(bookController!=null&&bookController.getBookItem()!=null) {
            // Only a positive new-chapter count updates the network max index.
            if (bookController.getBookItem().mNewChapCount > 0) {
                layoutCore.setNetMaxChapterIndex(bookController.getBookItem().mNewChapCount);
            }
        }
        // Network chapter info is loaded only for a non-fine book with a non-zero ID whose
        // over-status is 0.
        if (bookController != null && bookController.getBookItem() != null && !bookController.isFineBook()
                && bookController.getBookItem().mBookID != 0 && bookController.getBookItem().mBookOverStatus == 0) {
            loadNetChapterInfo();
        }

        showDeleteContentDialog();

        setupOverlay();
        sendCurrentBookInfo();
        app.ad.pendant.AdManager.getInstance().requestPendantData(getBookIdOrDefault());

        onLegacyFlagChanged(false, true);

        onUnusedBooleanEvent(false);
        showVipBookToast(getBookItemIdString());
        openBookPath(getBookItemIdString());
        // The series recommender is skipped in lite mode and for ID 0, and it is reused across
        // opens.
        if(!FreeControl.getInstance().isCurrentLiteMode()) {
            if (bookController!= null && bookController.getBookItem() != null && bookController.getBookItem().mBookID!=0) {
                if (serialBookRecommender == null)
                    serialBookRecommender = new SerialBookRecommender();
                serialBookRecommender.setRenderConfig(configChanger.getRenderConfig());
                serialBookRecommender.bindReader(BookBrowserFragment.this, bookController, layoutCore, bookController.getBookItem().mBookID);
                serialBookRecommender.requestSeriesBooks(bookController.getBookItem().mBookID);
            }
        }
        if(twsManager.pendingEnterTws){
            startTwsPlayback(twsManager.getChapterIdValue(),0);
        }
        boolean bReversal = false;
        Object extra = null;
        // The original event value is passed through unchanged.
        applyOpenedPosition(arg1, 1, bReversal, extra);
        mPresenter.loadPendantDetail(getBookItemIdString());
        loadBottomAd();
        hasVideoCache = true;
        // The orientation request is delayed 200 ms on the root layout. Direction 1 outside free
        // mode goes to landscape; every other case goes to portrait, also sets
        // hasRequestedPortrait and requests the alert dialog view.
        if(getScreenDirection() == 1&&!isFreeModeActive()){
            mRootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBookBrowserActivity(BookBrowserFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }, 200);

        }else{
            hasRequestedPortrait = true;
            mRootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBookBrowserActivity(BookBrowserFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    getBookBrowserActivity(BookBrowserFragment.this).getAlertDialogController().requestView();
                }
            }, 200);
        }
        initReadingTracker();
        if(mPresenter!=null){
            mPresenter.showCoinCountDownView(getBookIdOrDefault(),getCurrentBookName());
            mPresenter.loadChapterFee(getBookItemIdString(),false);
        }
        zalverel.permission.PermissionUtils.postPhoneStateTip(mRootLayout);
    }

    public static AbsWindow setWindow(BookBrowserFragment fragment, AbsWindow window) {
        fragment.window = window;
        return window;
    }

    /** Returns the current idea request page and then decrements it. */
    public static int decrementIdeaRequestPage(BookBrowserFragment fragment) {
        return fragment.ideaRequestPage--;
    }

    private final void handleJniMessage(final JNIMessageStrs strs, int code, int extra) {
        this.adId = strs.str1;
        if (!TextUtils.isEmpty(this.adId)) {
            if (strs.str1.startsWith("insertTailPageAD:")) {
                // The prefix "insertTailPageAD:" is 17 characters long, so "insertTailPageAD:abc"
                // yields "abc". The tail-page branch returns here, before the generic ad log
                // below.
                String adId = strs.str1.substring(17);
                this.mPendingUrl = adId;
                if (this.actionHandler != null) {
                    this.actionHandler.setChapPageAdId(adId);
                }
                reportLannoRiaShow(adId);
                return;
            }

            ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
            params.put("p1", Account.getInstance().getUserId());
            params.put("user", Account.getInstance().getUserName());
            params.put("type", String.valueOf(1));
            params.put("adid", strs.str1);
            String posStr = this.bookController.getBookItem().mBookID + "_pos_" + this.bookController.getCurrentChapterIndex();
            params.put("posid", posStr);
            AdManager.getInstance().reportLog(getActivity(), 0, params);
        }
        if (this.bookController != null && this.bookController.getBookItem() != null) {
            String mName = this.bookController.getBookItem().mName;
            String mBookID = String.valueOf(this.bookController.getBookItem().mBookID);
        }
    }

    public static void callHandleReadEvent(BookBrowserFragment fragment, int i, String s, String s1) {
        fragment.handleReadEvent(i, s, s1);
    }

    public static void callRefreshReadState(BookBrowserFragment fragment) {
        fragment.refreshReadState();
    }

    public static void callUpdateReadState(BookBrowserFragment fragment) {
        fragment.updateReadState();
    }

    private boolean isTokenExpired(int mBookID) {
        // False when there is no layout core. Only a stored expire time of exactly -1 counts as
        // expired.
        return (this.layoutCore != null) && (this.layoutCore.getTokenExpireTime(mBookID) == -1L);
    }

    public static void callResetReadView(BookBrowserFragment fragment) {
        fragment.resetReadView();
    }

    /**
     * Hands the received gift to the reader when the reader can take it.
     */
    private void applyChapterCallback(GiftResponse.ReceivedGift gift) {
        if (bookController instanceof ChapterFooterProvider) {
            ((ChapterFooterProvider) bookController).requestPatch(true, gift);
        }
    }

    public static boolean isPendingBook(BookBrowserFragment fragment) {
        return fragment.hasPendingBook;
    }

    /**
     * Saves an idea. With {@code hasHighlight} it is saved for a highlight
     * (type 1) or a paragraph (type -3); otherwise for the current page range.
     */
    private void addHighlightOrNote(boolean hasHighlight, int keyId, int typeParam, int ideaType, String text, IdeaListLoader adapter) {
        if (hasHighlight) {
            double percentStart = -1.0;
            // Type 1 takes its position from the highlight's group id. Type -3 uses keyId itself
            // as the position. Any other type saves with -1.0 and no highlight.
            if (ideaType == 1) {
                BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                percentStart = bookHighLight.getGroupId();
                // The page counter is post-incremented on every save, so each call passes the old
                // value and advances it by one.
                this.ideaManager.saveParagraphIdea(typeParam, percentStart, bookHighLight, this.ideaRequestPage++, 15, text, adapter);
            } else {
                BookHighLight bk = null;
                if (ideaType == -3) {
                    percentStart = keyId;
                }
                this.ideaManager.saveParagraphIdea(typeParam, percentStart, bk, this.ideaRequestPage++, 15, text, adapter);
            }
        } else {
            // The chapter indices passed to savePercentIdea are one more than the layout core's
            // indices.
            int chapterStart = layoutCore.getPageMinChapterIndex() + 1;
            int chapterEnd = layoutCore.getPageMaxChapterIndex() + 1;
            float percentStart = layoutCore.getPageMinPercentInChapter();
            float percentEnd = layoutCore.getPageMaxPercentInChapter();
            // A page that spans two chapters is saved against its first chapter, running to that
            // chapter's end. For example, chapter 3 at 0.9 through chapter 4 at 0.1 becomes
            // chapter 3, 0.9 to 1.
            if (chapterEnd != chapterStart) {
                percentEnd = 1;
            }
            this.ideaManager.savePercentIdea(chapterStart, percentStart, percentEnd, this.ideaRequestPage++, 3, text, adapter);
        }
        // The counter starts at 1 and the save above already advanced it. So the load event fires
        // from the second save onward, unless the counter has been decremented in between.
        if (this.ideaRequestPage > 2) {
            ArrayMap<String, String> arg = new ArrayMap<>();
            arg.put("page_type", "reading");
            arg.put("page_name", "书籍阅读页");
            arg.put("page_key", String.valueOf(this.bookController.getBookItem().mBookID));
            arg.put("cli_res_type", "load");
            arg.put("cli_res_name", "加载");
            arg.put("block_type", "window");
            arg.put("block_name", "想法弹窗");
            BEvent.clickEvent(arg, true, null);
        }
    }

    /**
     * TTS button tapped. Verifies pre-read mode, whether the book allows TTS and
     * plugin installation state before delegating to {@link #ttsController}.
     */
    private void startTtsPlugin() {
        // The checks run in a fixed order: fee page, then the book's own TTS ban, then a forced
        // update, then an optional update, then download. Each earlier rejection returns before
        // any plugin work.
        if (this.layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
            return;
        }
        if ((this.bookController != null) && (!this.bookController.canShowDictionary())) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }

        String pluginPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        FileDownload fileDown = FileDownloadManager.getInstance().getTask(pluginPath);
        float version = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0f);
        PluginInstaller pluginInstaller = new PluginInstaller("plugin_tts");
        // mLocalVersion < 28 && 64 位 CPU
        if (pluginInstaller.isInstall(0.0, false) && (pluginInstaller.getCurrVersion() < 28.0) && PluginUtil.is64Cpu()) {
            // 强制更新
            ttsController.showForceUpdateDialog();
            return;
        }
        double pv = PluginUtil.getPluginNewestVersion("plugin_tts");
        if (fileDown != null && version < pv && pluginInstaller.hasUpdate(pv)) {
            // Storing the newest version means the update dialog shows once per published version.
            // For example, with 0 stored and 30 newest, the dialog shows and 30 is stored; on the
            // next tap 30 < 30 is false, so the download path runs.
            SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) pv);
            ttsController.showUpdateDialog();
        } else {
            this.ttsController.downloadPlugin();
            if (this.ttsController.isPluginInstalled()) {
                this.mPresenter.removeMessageView();
            }
        }
    }

    /**
     * True when the current chapter index has reached the catalog count.
     */
    private boolean isLastCatalogPage() {
        // The comparison is <=, so an index equal to the catalog count also counts as past the
        // catalog.
        return layoutCore.getCatalogCount() <= getCurrentChapterIndex();
    }

    private final void openChapter(int currentChapterIndex, int offset) {
        // Chapter opens started here always pass false as the token task's from flag.
        openBookInternal(currentChapterIndex, offset, false);
    }

    /**
     * Opens a chapter that needs a DRM token. When offline or when the chapter
     * already failed to open, posts message 405 and reports the failure;
     * otherwise submits a {@link DrmTokenTask} to fetch a new token.
     *
     * @param bookId    book id to open
     * @param typeParam chapter to open
     * @param from      passed on to the token task
     */
    private void openBookInternal(final int bookId, final int typeParam,
                                  boolean from) {
        if (twsManager != null) twsManager.setChapterFeeFlag(typeParam, true);
        if (isOpeningBook) {
            isBookLoading = false;
            // Cancelling the dialog marks the book as loading again before the default cancel
            // handling runs.
            showProgressDialog(getResources().getString(R.string.opening_tip), new OrderFeeDispatcher.ProgressCancelListener() {
                @Override
                public void onCancel(Object task) {
                    BookBrowserFragment.setBookLoading(BookBrowserFragment.this, true);
                    super.onCancel(task);
                }
            }, null);
        }
        // The book item's id is overwritten before the network check, so it changes even when the
        // open stops with message 405.
        this.bookController.getBookItem().mBookID = bookId;

        final int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());

        // When offline, the turn mode is set and message 405 carries the chapter in arg1. No token
        // request is made.
        if (netType == -1) {
            hideProgressDialog();
            applyTurnMode(6);
            Message msg = new Message();
            msg.what = 405;
            msg.arg1 = typeParam;
            getHandler().sendMessage(msg);
            if (this.mPresenter != null) {
                this.mPresenter.updatePluginTip(false);
            }
            return;
        }

        boolean isOpened = false;
        // Special book types count a chapter as already failed when it equals chapterIndex3. Other
        // books rely on hasPendingUpdate alone.
        if (isSpecialBookType()) {
            isOpened = chapterIndex3 == typeParam;
        } else {
            isOpened = hasPendingUpdate;
        }
        if (isOpened) {
            hideProgressDialog();
            applyTurnMode(8);
            Message msg = new Message();
            msg.what = 405;
            msg.arg1 = typeParam;
            getHandler().sendMessage(msg);
            // 上报错误状态
            if (BookFileChecker.isBookFile(this.bookFilePath)) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("book_id", String.valueOf(bookId));
                map.put("bookPath", this.bookFilePath);
                // 报错数据
                ZLError error = null;
                if (isSpecialBookType()) {
                    error = layoutCore.getLastError();
                    map.put("serialized_epub_mark", String.valueOf(1));
                    map.put("chapter_id", String.valueOf(typeParam));
                } else {
                    error = layoutCore.getOpenError();
                }
                if (error != null) {
                    map.put("scene_reason_code", String.valueOf(error.code));
                    String erroStr = error.toString();

                    if (isSpecialBookType()) {
                        // Special book types report both errors together with the title. A missing
                        // open error becomes an empty string.
                        erroStr = "getLastError=" + erroStr + " ; " + "getOpenError="
                                + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString()) + " ; " + bookTitle;
                    }

                    map.put("error_msg", erroStr);
                }
                map.put("scene_reason", String.valueOf(3));
                map.put("isOpenBook", isOpeningBook ? "0" : "1");
                // While a book is still being opened, the report goes through the open-failure
                // uploader; otherwise it goes straight to the report sender.
                if (isOpeningBook) {
                    OpenBookFailUploader.getInstance().post(map);
                } else
                    ReportSender.send(ReportField.OPEN_BOOK, map);
            }
            return;
        }

        // The context is recorded in the open-failure log before the token request starts.
        OpenBookFailUploader.getInstance().appendError("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + typeParam);
        DrmTokenTask task = new DrmTokenTask(bookId, typeParam, from);
        DownloadManager.getInstance().submit(task, new DrmTokenCallback(this, typeParam, bookId));
    }

    private void setHighlightColor(int color, boolean isClickColor) {
        // The color is persisted first, so it is kept even when no highlight ends up being
        // changed.
        SPHelper.getInstance().setInt("HighlightColor", color);
        if (highLighter != null) {
            highLighter.setSelectColor(color);
        }
        // With a selected highlight, its color is edited in place and the page is redrawn.
        // Otherwise a new note is added, and a negative result means it already exists.
        if (bookHighLight != null) {
            bookController.updateHighlight(bookHighLight, color);
            layoutCore.editHighlightItem(bookHighLight.id, bookHighLight.getType(), bookHighLight.getType());
            layoutCore.onRefreshPage(true);
            ideaManager.refreshHighlight(bookHighLight);
        } else {
            long result = bookController.getPositionOffset(null, color);
            if (result < 0L) {
                APP.showToast(R.string.add_bookNote_isExist);
            }
        }

        // The selection is cleared on both paths.
        clearHighLight();

        // Only an explicit color tap records the analytics event and feature task 16.
        if (isClickColor) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("color", String.valueOf(color));
            BEvent.event("ps_color", map);
            TaskMgr.getInstance().addFeatureTask(16);
        }
    }

    private void updateCircleRecent() {
        // The timestamp is stored per book id, and 0 means the count has never been fetched.
        long time = SPHelper.getInstance().getLong("circle_update_time" + bookController.getBookItem().mBookID, 0L);
        final long now = System.currentTimeMillis();
        // at most once every 12 hours
        if (now - time > 12 * 60 * 60 * 1000L) {
            HttpChannel ch = new HttpChannel();
            ch.setEventCallback(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest request, int resultType, Object resultObj) {
                    if (resultType == PluginRely.HTTP_EVENT_ON_FINISH_STRING && resultObj != null) {
                        // The time is saved only for result type 5 with a body. Any other result
                        // leaves the old time, so the next call requests again. The saved value is
                        // the time the request was made, not the time the response arrived.
                        SPHelper.getInstance().setLong("circle_update_time" + bookController.getBookItem().mBookID, now);

                        String json = (String) resultObj;
                        try {
                            JSONObject obj = new JSONObject(json);
                            int circleRecent = obj.optInt("recentCount");
                            SPHelper.getInstance().setInt("circle_recent_count" + bookController.getBookItem().mBookID, circleRecent);

                            // The chapter-end text is kept only for Ebk3VelvaLor readers. It uses
                            // the first array element and is stored under one key shared by all
                            // books.
                            if (bookController != null && bookController instanceof Ebk3VelvaLor) {
                                JSONArray array = obj.optJSONArray("chapterDiscussion");
                                if (array != null && array.length() > 0) {
                                    JSONObject last = (JSONObject) array.get(0);
                                    if (last != null) {
                                        String text = last.optString("text");
                                        SPHelper.getInstance().setString("circle_read_chap_end_text", text);
                                    } else {
                                        // A missing element or an empty or absent array clears the
                                        // stored text, so an older book's text is not shown.
                                        SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                    }

                                } else {
                                    SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                }
                            }
                        } catch (Exception e) {

                        }

                    }
                }
            });
            String url = URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + bookController.getBookItem().mBookID);
            ch.get(url);
        }
    }

    private void refreshEyeProtectImage() {
        AbsWindow window = mControl.getMenuWindows();
        if (window != null && window instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) window).refreshEyeProtectImage();
        }
    }

    public static int setPageHeight(BookBrowserFragment fragment, int pageHeight) {
        fragment.pageHeight = pageHeight;
        return pageHeight;
    }

    /**
     * Register listener for TTS events.
     */
    private void registerTtsListener() {
        ttsController.setStateListener(new TtsListener() {
            @Override
            public void onSegmentIndex(int indexTo) {
                // 同步tts模式
                configChanger.ttsModeTo(indexTo);
                // Each window is updated only when the one shown under that id is the expected TTS
                // type. Any other window is left alone.
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setCheckText(indexTo, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO, 3);
                    }
                }
                if (mControl.isShowing(900000012)) {
                    final AbsWindow window = mControl.getWindow(900000012);
                    if (window instanceof WindowTTSVoice) {
                        WindowTTSVoice ttsVoice = (WindowTTSVoice) window;
                        ttsVoice.setCheckedTTS(indexTo, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                        ttsVoice.changeMode();
                    }
                }
            }

            @Override
            public void onStart() {
                refreshReadView(BookBrowserFragment.this);
                if (getReadingTracker(BookBrowserFragment.this) != null) {
                    getReadingTracker(BookBrowserFragment.this).onExit();
                }
                createListeningTracker(BookBrowserFragment.this);
                if (getListeningTracker(BookBrowserFragment.this) != null)
                    getListeningTracker(BookBrowserFragment.this).onResume();
                String bookId = String.valueOf(bookController.getBookItem().mBookID);
                String.valueOf(bookController.getCurrentChapterIndex());
                // While TTS plays, listening time goes to the section duration and the normal read
                // duration is paused. onExit reverses this.
                getReadDuration(BookBrowserFragment.this).pause();
                getSectionReadDuration(BookBrowserFragment.this).setBookId(bookId)
                        .setBookType(bookType);
                getSectionReadDuration(BookBrowserFragment.this).start();
                SleepTimerHelper.setState(0);
            }

            @Override
            public void onStatusChanged(final TTSStatus status) {
                switch (status) {
                    case Play:
                        // Uses getBookIdText when it is non-empty and the numeric book item id
                        // otherwise.
                        String bookId = TextUtils.isEmpty(getBookIdText(BookBrowserFragment.this)) ? String.valueOf(bookController.getBookItem().mBookID)
                                : getBookIdText(BookBrowserFragment.this);
                        String chapterId = String.valueOf(getCurrentChapterIndex());
                        if (getListeningTracker(BookBrowserFragment.this) != null)
                            getListeningTracker(BookBrowserFragment.this).onResume();
                        getSectionReadDuration(BookBrowserFragment.this).setBookId(bookId).appendChapter(chapterId);
                        getSectionReadDuration(BookBrowserFragment.this).start();
                        // A Play status ends any voice or mode switch that was in progress.
                        ttsController.setTtsSwitching(false);
                        break;
                    case Pause:
                    case Stop:
                        if (getListeningTracker(BookBrowserFragment.this) != null)
                            getListeningTracker(BookBrowserFragment.this).onExit();
                        getSectionReadDuration(BookBrowserFragment.this).pause();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onExit(TWSManager.ExitCode exitCode) {
                // Reading time restarts on the current catalog index, which may differ from the
                // chapter index used when TTS started.
                uploadListeningTime(BookBrowserFragment.this);
                String bookId = String.valueOf(bookController.getBookItem().mBookID);
                String chapterId = String.valueOf(bookController.getCurrentCatalogIndex());
                if (getListeningTracker(BookBrowserFragment.this) != null)
                    getListeningTracker(BookBrowserFragment.this).onExit();
                if (getReadingTracker(BookBrowserFragment.this) != null) {
                    getReadingTracker(BookBrowserFragment.this).onResume();
                }
                getSectionReadDuration(BookBrowserFragment.this).event(false);
                getReadDuration(BookBrowserFragment.this).setBookId(bookId).setBookType(bookType)
                        .appendChapter(chapterId);
                getReadDuration(BookBrowserFragment.this).start();
                SleepTimerHelper.setState(-1);
                // A CHANGE_MODE exit keeps the sleep minutes, so switching TTS mode does not
                // cancel a running sleep timer. Every other exit clears it with -1.
                if (exitCode != TWSManager.ExitCode.CHANGE_MODE) {
                    SleepTimerHelper.setSleepMinutes(-1);
                }
            }

            @Override
            public void onPause() {
                // The style switch to index 1 is skipped while the TTS window is showing.
                if (!mControl.isShowing(900000004)) {
                    applyStyleIndex(BookBrowserFragment.this, 1);
                }
            }

            @Override
            public void onResume() {
                // While the TTS window is up, the window under 900000002 is dismissed on resume.
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000002);
                }
            }

            @Override
            public void onSpeakProgress(int startOffset) {
            }
        });
    }

    public static void openSettings(BookBrowserFragment fragment) {
        fragment.openMoreSettings();
    }

    /**
     * Fine books return early and nothing is reloaded. For other books, reloadType -1 reloads the
     * current chapter and then targets the next one. -2 passes a null list to reloadFeeHtml and
     * also targets current + 1. Any other value is read as one-based: 5 reloads chapter index 4
     * and sends 5.
     */
    public void reloadChapter(final int reloadType) {
        if (bookController.isFineBook()) {
            return;
        }
        // Posted to the handler so the reload and the follow-up message run in order on the
        // handler's thread, after the caller returns.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                int toIndex = reloadType;
                int[] indexs;
                int index;
                if (reloadType == -1) {
                    indexs = new int[]{bookController.getCurrentChapterIndex()};
                    index = bookController.getCurrentChapterIndex();
                    toIndex = index + 1;
                } else if (reloadType != -2) {
                    indexs = new int[]{reloadType - 1};
                } else {
                    indexs = null;
                    index = bookController.getCurrentChapterIndex();
                    toIndex = index + 1;
                }
                layoutCore.reloadFeeHtml(indexs);
                // getHandler() is checked again here because the runnable runs later than the
                // post.
                if (getHandler() != null) {
                    Message message = new Message();
                    message.what = 920038;
                    message.arg1 = toIndex;
                    getHandler().sendMessage(message);
                }
                updateChapterState(BookBrowserFragment.this, false, false);
            }
        });
    }

    /**
     * The dialog opens only when the per-book flag "chapter_content_delete_dialog" + book id is
     * true, the host is an ActivityBase, and the book is a non-fine ChapterCatalog.
     */
    public void showDeleteContentDialog() {
        if (mDeleteDialogShowing) {
            return;
        }
        if (!TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + getBookItemId(), false)) {
            return;
        }
        if (getActivity() == null || !(getActivity() instanceof ActivityBase)) {
            return;
        }
        if (bookController instanceof ChapterCatalog && !bookController.isFineBook()) {
            // Set before the dialog is built so repeated calls do not stack a second dialog.
            mDeleteDialogShowing = true;
            AlertDialogController controller = ((ActivityBase) getActivity()).getAlertDialogController();
            ViewGroup mBtmView = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
            Util.applyAlertDialogCenterMargin(mBtmView);
            TextView content = (TextView) mBtmView.findViewById(R.id.delete_content_show);
            content.setText(R.string.read_chap_error_delete_content);
            final CheckBox cb = (CheckBox) mBtmView.findViewById(R.id.delete_source_checkbox);
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cb.isChecked()){
                        showSelectedText(BookBrowserFragment.this,"unshow");
                    }
                }
            });
            // A tap on the container toggles the box. "unshow" is recorded only on the
            // unchecked-to-checked transition, the same case as a direct tap on the box.
            mBtmView.findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!cb.isChecked()){
                        showSelectedText(BookBrowserFragment.this,"unshow");
                    }
                    cb.setChecked(!cb.isChecked());
                }
            });

            controller.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object msg) {
                    // EVENT_CLOSE is ignored. EVENT_RIGHT is confirm. Anything else counts as
                    // cancel.
                    if (what == AlertDialogController.EVENT_CLOSE){
                        return;
                    }
                    // EVENT_RIGHT: the confirm button
                    if (what == AlertDialogController.EVENT_RIGHT) {
                       // Confirm closes the reader, deletes the .zycp chapter packs in the book's
                       // serialized epub folder, and clears the flag so the dialog will not come
                       // back.
                       finish();
                        File target = new File(PATH.getSerializedEpubBookDir(getBookItemId()));
                        if (target.isDirectory()) {
                            File[] names = target.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return !TextUtils.isEmpty(name) && name.endsWith(".zycp");
                                }
                            });
                            for (File file : names) {
                                file.delete();
                                if (target.isFile() && target.exists()) {
                                    target.delete();
                                }
                            }
                        }
                        TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookItemId());
                        showSelectedText(BookBrowserFragment.this,"confirm");
                    } else {
                        // On cancel the flag is cleared only when the box is ticked. Otherwise the
                        // dialog may show again next time.
                        if (cb.isChecked()) {
                            TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookItemId());
                        }
                        showSelectedText(BookBrowserFragment.this,"cancel");
                    }
                }
            });
            controller.showDialogSingle(getActivity(), mBtmView, APP.getString(R.string.ask_tital),
                    APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok),
                    false, true);
        }
    }

    public void setContainerVisible(boolean isVisible){
        if(knowledgeFloatView != null){
            knowledgeFloatView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns "0" when there is no controller or book item yet. Callers treat "0" as no book id.
     */
    public String getBookItemIdString() {
        String cid = "0";
        if (bookController != null && bookController.getBookItem() != null) {
            cid = String.valueOf(bookController.getBookItem().mBookID);
        }
        return cid;
    }

    public void setupTouchListeners() {
        if (bookView != null) {
            bookView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning false leaves touches unconsumed, so the view's default handling
                    // still runs.
                    return false;
                }
            });
            keyListener = new View.OnKeyListener() {

                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    return false;
                }
            };
        }
    }

    /**
     * The window is attached hidden (GONE) and registered under key 4. The close icon removes it
     * under that same key.
     */
    public void showWebWindow(String url){
        commonWindow = new CommonWindow(getActivity());
        commonWindow.setSize(3);
        commonWindow.setAnimationListener(animationListener);
        commonWindow.setIClickCloseIconListener(new DismissCallback() {

            @Override
            public void onDismiss() {
                WindowManager2.getInstance().removeWindow(4, getCommonWindow(BookBrowserFragment.this));
            }
        });
        mWebWindow = commonWindow.getWebView();
        mWebWindow.setmIWbViewProgListener(mWebViewListener);
        mWebWindow.loadUrl(url);
        WindowManager2.getInstance().setStringCallback(mJsCallListener);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        commonWindow.setVisibility(View.GONE);
        getActivity().addContentView(commonWindow, p);
        WindowManager2.getInstance().addWindow(4, commonWindow);
    }

    /**
     * 针对一些特殊机型，阅读器界面，分卷页面等不顶上
     */
    public void showStatusBarForSdk() {
        int sdk = Build.VERSION.SDK_INT;
        // Only API 18 and 30 are affected, and only when the system bar is disabled in the read
        // config.
        if ((sdk == Build.VERSION_CODES.JELLY_BEAN_MR2 || sdk == Build.VERSION_CODES.R) && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            bookBrowserActivity.showSystemStatusBar();
        }
    }

    /**
     * Joins chapter and fee with "#". Chapter 12 with fee 1 gives "12#1".
     */
    public String makeKey(int chapterIdx, int fee) {
        return chapterIdx + "#" + fee;
    }

    /**
     * Returns null when no chapter menu controller exists. Callers must handle that case.
     */
    public ChapPackDownloadTask.ProgressListener getProgressListener() {
        if (chapterController != null) {
            return chapterController.getDownloadProgressListener();
        }
        return null;
    }

    public boolean isFreeModeActive() {
        // Requires a real book id. A "0" id never counts as free mode.
        return FreeControl.getInstance().isFreeModeAndShowAd() && !"0".equals(getBookIdOrDefault());
    }

    /**
     * Falls back to the bookId field when the controller has no id. The result is whatever that
     * field holds, including null.
     */
    public String getBookIdOrDefault() {
        String cid = getBookItemIdString();
        if ("0".equals(cid)) {
            cid = bookId;
        }
        return cid;
    }

    /**
     * A stored highlight's summary takes priority over the layout core's current selection.
     */
    public String getHighlightText() {
        String highlightContent;
        if (bookHighLight != null) {
            highlightContent = bookHighLight.summary;
        } else {
            highlightContent = layoutCore.getHighlightContent(-1, 0);
        }
        // When the language option is on, the text is converted with core.convertStrFanJian mode 1
        // before it is returned.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            highlightContent = core.convertStrFanJian(highlightContent, 1);
        }
        return highlightContent;
    }

    public boolean needsFreeAd() {
        return isFreeModeActive() || canShowAd();
    }

    public boolean canShowAd() {
        // The freeBookRecord null check must stay first. The later isAsset call relies on the
        // short-circuit.
        return  mPresenter.freeBookRecord != null && isBookFree()
                && !FreeControl.getInstance().isFreeAd() && !mPresenter.freeBookRecord.isAsset();
    }

    public String getCurrentChapterName(){
        // Returns "" when there is no current catalog item or it is not a ChapterItem.
        Object ob = layoutCore.getCatalogItemCur();
        String chapterName = "";
        if (ob!=null&&ob instanceof ChapterItem){
                chapterName = ((ChapterItem)ob).getName();
        }
        return  chapterName;
    }

    public void hideNavigationBarIfNeeded() {
        // The navigation bar is hidden only while no overlay is showing.
        if (isNoOverlayShowing()) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    /**
     * 缓存章节
     *
     * @param bookIndex
     * @param chapIndex
     * @param forward
     * @param callback
     */
    public final void downloadChapter(final int bookIndex, final int chapIndex, final boolean forward, final TtsCallback callback) {
        LOG.E("LOG", "CHapID:" + chapIndex);
        // Special book types go through turnToSerializedChapter and never reach the local file or
        // the download path.
        if (isSpecialBookType()) {
            turnToSerializedChapter(bookIndex, chapIndex, forward, callback);
            return;
        }
        String chapPathName = PATH.getChapPathName(bookIndex, chapIndex);
        ZLError er;
        // A chapter file already on disk is appended directly, with no network request.
        if (FILE.isExist(chapPathName)) {
            er = new ZLError();
            boolean ret = layoutCore.appendChap(chapPathName, bookController.getBookItem().mType, er);
            // The core is told the result whether the append succeeded or not, so it is never left
            // waiting on a chapter already on disk.
            layoutCore.notifyDownLoadChapFinish(ret);
            // A failed append is reported only for book files and only when the error code is not
            // 205. The report names the ".error" copy of the chapter when one exists, otherwise
            // the chapter file itself.
            if (BookFileChecker.isBookFile(bookFilePath) && !ret && er.code != 205) {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("book_id", getBookItemIdString());
                params.put("bookPath", bookFilePath);
                params.put("chapPath", FILE.isExist(chapPathName + ".error") ? chapPathName + ".error" : chapPathName);
                params.put("scene_reason_code", String.valueOf(er.code));
                params.put("error_msg", "on onJNIEventDownChapByTTS::" + er.toString());
                params.put("scene_reason", String.valueOf(4));
                ReportSender.send(ReportField.OPEN_BOOK, params);
            }
        } else {
            // With net type -1 nothing is downloaded. Playback pauses, and the sleep-timer case
            // also leaves TWS.
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                ttsController.pause();
                if (SleepTimerHelper.isRunning() && twsManager != null) {
                    twsManager.showErrorWithCallback(1, "章节获取失败，请检查网络连接", new DelayedRefreshTask());
                    twsManager.exitTws();
                } else {
                    APP.showToast(R.string.chapter_accept_fail);
                }
            } else {
                pendingChapterIndex = chapIndex;
                // Other tasks of this book and any task already running for this chapter path are
                // cancelled first, so only the new request stays live.
                ChapterDownloadManager.getInstance().cancelBookTasks(bookIndex, 1);
                ChapterDownloadManager.getInstance().cancelTask(chapPathName);
                final String cancelKey = ChapterDownloadManager.getInstance().requestChapter(bookIndex, chapIndex, 0);
                // The key from requestChapter is handed to the dialog; cancelling the dialog gives
                // it back to DownloadCancelListener, which cancels exactly that task.
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), cancelKey);
            }
        }
    }

    public void updateVoiceInfo(PlayInfoBean info) {
        // Null info clears both voice flags but leaves voiceType and the TWS manager settings as
        // they were.
        if (info == null) {
            hasRealPersonVoice = false;
            hasPresetVoice = false;
            return;
        }
        // Stays -1 when voiceId is not a number, and then the real-person voice block below is
        // skipped. Only a positive numeric id is applied.
        int voiceIdNumber = -1;
        try {
            voiceIdNumber = Integer.parseInt(info.voiceId);
        } catch (NumberFormatException e) {
            LOG.e(e);
        }
        hasRealPersonVoice = info.hasRealPersonVoice();
        hasPresetVoice = info.hasPresetVoice();
        voiceType = info.voiceType;
        if (twsManager != null) {
            twsManager.setVoiceType(voiceType);
        }
        if (hasPresetVoice && twsManager != null) {
            twsManager.setVoiceMode(26);
        }
        // This runs after the preset block, so when both flags are set the mode from info replaces
        // 26.
        if (hasRealPersonVoice && twsManager != null && voiceIdNumber > 0) {
            twsManager.setVoiceId(info.voiceId);
            twsManager.setVoiceName(info.voiceName);
            twsManager.setVoiceMode(info.voiceMode);
        }
        // 900000004: 听书窗口
        if (mControl != null && mControl.isShowing(900000004) && (hasRealPersonVoice || hasPresetVoice)) {
            final AbsWindow window = mControl.getWindow(900000004);
            if (window instanceof WindowReadTTS) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((WindowReadTTS) window).showRealPersonVoice();
                    }
                });
            }
        }
    }

    public void setFullScreenRead(boolean bFullScreenRead) {
        this.batchOrdering = bFullScreenRead;
    }

    public boolean isBookOpened() {
        return bookController != null && bookController.isBookOpened();
    }

    public void updatePresenterState(boolean state) {
        if (mPresenter != null) {
            mPresenter.setState(state);
        }
    }

    public String getChapterName(int chapIndex) {
        String name = "";
        // Negative indexes and catalog items that are not ChapterItem give an empty string, never
        // null.
        if (chapIndex < 0 || chapIndex > layoutCore.getCatalogCount()) {
            return name;
        }
        Object item = layoutCore.getCatalogItemByPositon(chapIndex);
        if (item instanceof ChapterItem) {
            return ((ChapterItem) item).getName();
        }
        return name;
    }

    public boolean isPageControllerActive() {
        return ttsController != null && ttsController.isActive();
    }

    public void requestUpdateNotify() {

        // No request is sent without a book id.
        if (StringUtils.isNullString(bookId)) {
            return;
        }
        // set is 0 when fullscreenMode is true and 1 otherwise. For example, bookId "123" with
        // fullscreenMode false adds "&bookId=123&set=1".
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + (fullscreenMode ? 0 : 1);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object result, Object... objects) {
                String data = String.valueOf(result);
                switch (event) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (data != null) {
                            try {
                                JSONObject object = new JSONObject(data);
                                int code = object.optInt("code");
                                // Only code 0 counts as success. A missing body still shows the
                                // on/off toast, but the state is neither stored nor reported.
                                if (code == 0) {
                                    JSONObject body = object.optJSONObject("body");
                                    if (body != null) {
                                        boolean enabledUpdate = body.optBoolean("state");
                                        setPendingRestore(BookBrowserFragment.this, enabledUpdate);
                                        CartoonBookController.saveUpdateNotifyKey(BookBrowserFragment.getBookIdText(BookBrowserFragment.this), isFullscreenMode(BookBrowserFragment.this));
                                        if (bookController != null && bookController.getBookItem() != null) {
                                            reportUpdateNoticeEvent(getBookIdText(BookBrowserFragment.this), bookController.getBookItem().mName, isFullscreenMode(BookBrowserFragment.this));
                                        }
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The toast wording follows isFullscreenMode when the
                                            // posted task runs, not when the response arrived.
                                            APP.showToast(isFullscreenMode(BookBrowserFragment.this) ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });
                                } else {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        };
        url = PluginRely.appendURLParam(url);
        PluginRely.getUrlString(false, url, listener, null);
    }

    public ArrayList<View> getTopViews() {
        ArrayList<View> views = new ArrayList<>();
        // Returns an empty list, never null, when the menu bar or its top view is missing.
        if (readMenuBar != null && readMenuBar.getTopView() != null) {
            views.add(readMenuBar.getTopView());
        }
        return views;
    }

    public boolean isTtsWindowShowing() {
        return mControl != null && mControl.isShowing(900000004);
    }

    public void applyOrientationChange() {
        if (hasVideoCache) {
            boolean enableAd = canShowAd();
            boolean free = isFreeModeActive();
            // Config is reloaded only when the ad state and free mode disagree; otherwise nothing
            // changes.
            if (enableAd != free) {
                ConfigMgr params = ConfigMgr.getInstance();
                params.load(isFreeModeActive());
                Config_Read read = params.getReadConfig();
                // In free mode effect mode 3 is shown as 1; other modes pass through.
                layoutCore.setConfigEffectMode(isFreeModeActive() && read.mBookEffectMode == 3 ? 1 : read.mBookEffectMode);
                if (bookController != null && bookController.hasLayoutOverride()) {
                    isVerticalLayout = bookController.useVerticalLayout();
                } else {
                    isVerticalLayout = read.mIsVLayout;
                }
                // Vertical layout is always off in free mode, whatever the book or config asks
                // for.
                layoutCore.setConfigIsVerticalLayout(!isFreeModeActive() && isVerticalLayout);
                // A new ConfigChanger is built after the core has been reconfigured, so it works
                // on the new settings.
                configChanger = new ConfigChanger(layoutCore);
                // Portrait is requested at most once per fragment, 200 ms later, because
                // hasRequestedPortrait is never reset here.
                if (isFreeModeActive() && !hasRequestedPortrait && hasVideoCache) {
                    hasRequestedPortrait = true;
                    rootLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //竖屏展示
                            getBookBrowserActivity(BookBrowserFragment.this)
                                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            getBookBrowserActivity(BookBrowserFragment.this)
                                    .getAlertDialogController().requestView();
                        }
                    }, 200);
                }
                setupTouchListeners();
                refreshIdeaPanel();
            }
        }
    }

    /**
     * 重新标准章节
     */
    public void reloadChapter(final Runnable task) {

        int index = bookController.getCurrentChapterIndex();
        downloadChapter(index);
        // Runs 300 ms later, after the download request above. Both posted tasks do nothing once
        // the fragment has no activity.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                layoutCore.reloadChapterPatchItem(false);
            }
        }, 300);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                int chapIndex = 0;
                try {
                    chapIndex = core.getPositionChapIndex(bookController.getReadPosition());
                    // A negative chapter index from the read position is treated as chapter 0.
                    if (chapIndex < 0) {
                        chapIndex = 0;
                    }
                    AdUtil.notifyChapIndex2Ad(getAdView(BookBrowserFragment.this), chapIndex, isAdEnabled(BookBrowserFragment.this),
                            AdManager.getInstance().isBlocked(ttsController, layoutCore, needsFreeAd()));
                    relayoutBookView();
                    scheduleRefresh(BookBrowserFragment.this, task);
                } catch (Exception e) {
                }
            }
        });
    }

    public void refreshReadView() {
        if (systemBarTintManager != null) {
            systemBarTintManager.setStatusBarTintColor(ColorUtils2.getStatusBarColor());
        }
        ConfigMgr mgr = ConfigMgr.getInstance();
        Config_Read config_read = mgr.getReadConfig();
        if (!config_read.mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
            bookBrowserActivity.showSystemStatusBar();
        }
    }

    public void showPushPermissionDialog() {
        AlertDialogController xIAlertDialog = new AlertDialogController();
        String noteDesc = getString(R.string.warn_push_permission);
        xIAlertDialog.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                // The dialog reports EVENT_LEFT for cancel, which is only logged, and EVENT_RIGHT
                // for confirm, which opens settings with request code 36866. Any other value does
                // nothing.
                if (what == AlertDialogController.EVENT_LEFT) {
                    if (bookController != null && bookController.getBookItem() != null) {
                        ArrayMap<String, String> paramsMap = new ArrayMap<String, String>();
                        paramsMap.put("page_type", "reading");
                        paramsMap.put("page_name", bookController.getBookItem().mName);
                        paramsMap.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
                        paramsMap.put("cli_res_type", "cancel");
                        paramsMap.put("block_type", "window");
                        paramsMap.put("block_name", "禁用提示弹窗");
                        paramsMap.put("block_id", "");
                        paramsMap.put("block_pos", "");
                        PluginRely.clickEvent(paramsMap, true, null);
                    }
                } else {
                    if (getActivity() == null)
                        return;
                    boolean isConfirm = what == AlertDialogController.EVENT_RIGHT;
                    if (isConfirm) {
                        Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                        getActivity().startActivityForResult(intent, 36866);
                        PluginRely.overridePendingTransition();
                        if (bookController != null && bookController.getBookItem() != null) {
                            ArrayMap<String, String> paramsMap = new ArrayMap<String, String>();
                            paramsMap.put("page_type", "reading");
                            paramsMap.put("page_name", bookController.getBookItem().mName);
                            paramsMap.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
                            paramsMap.put("cli_res_type", "set");
                            paramsMap.put("block_type", "window");
                            paramsMap.put("block_name", "禁用提示弹窗");
                            paramsMap.put("block_id", "");
                            paramsMap.put("block_pos", "");
                            PluginRely.clickEvent(paramsMap, true, null);
                        }
                    }
                }
            }
        });
        // The exposure event is sent after the dialog is shown, and only when a book item exists.
        xIAlertDialog.showDialog(getActivity(), noteDesc, "", getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        if (bookController != null && bookController.getBookItem() != null) {
            ArrayMap<String, String> paramsMap = new ArrayMap<String, String>();
            paramsMap.put("page_type", "reading");
            paramsMap.put("page_name", bookController.getBookItem().mName);
            paramsMap.put("page_key", String.valueOf(bookController.getBookItem().mBookID));
            paramsMap.put("cli_res_type", "expose");
            paramsMap.put("block_type", "window");
            paramsMap.put("block_name", "禁用提示弹窗");
            paramsMap.put("block_id", "");
            paramsMap.put("block_pos", "");
            PluginRely.showEvent(paramsMap, true, null);
        }
    }

    public void startTwsPlayback(int chapterIndex, int startPosition) {
        // In language mode 1, TWS playback never starts; the method shows a toast and returns. A
        // pending auto-play flag is only cleared. Otherwise an existing or newly opened relation
        // stops TTS and closes window 900000004.
        if (layoutCore.getLanguageMode() == 1) { // 繁体
            if (twsManager != null) {
                if (twsManager.pendingEnterTws) {
                    twsManager.pendingEnterTws = false;
                } else if (hasTtsRelation || BookOpener.getInstance().openRelation(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
                    clearBookRelations(3);
                    ttsController.stopTtsWithReason(BID.TTSStopBy.notRecord, true);
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    }
                }
            }
            // The toast text depends on whether a TTS relation is present.
            APP.showToast(getString(hasTtsRelation ? R.string.tws_not_support_fanti_AI : R.string.tws_not_support_fanti));
            return;
        }
        String bookIdStringValue = twsManager.getBookIdStringValue();
        // An empty id or "0" is treated as unset and replaced before playback.
        if (TextUtils.isEmpty(bookIdStringValue) || TextUtils.equals("0", bookIdStringValue)) {
            twsManager.updateBookId(getBookItemIdString());
        }
        // The pause reason is set before starting so the controller sees it at start.
        twsManager.setPauseReason(1);
        twsManager.startTwsPlayback(chapterIndex, startPosition);
    }

    public boolean isBookFree() {
        // This is false unless both the presenter and its record exist. Either a free book or a
        // time-limited free one counts.
        return mPresenter != null && mPresenter.freeBookRecord != null
                && (mPresenter.freeBookRecord.isFreeBook() || mPresenter.freeBookRecord.isTimeFree());
    }

    public void showAutoScrollTipIfNeeded() {
        // Integer.parseInt throws NumberFormatException if Device.APP_UPDATE_VERSION is not a
        // plain integer.
        int appUpdateVersion = Integer.parseInt(Device.APP_UPDATE_VERSION);
        // The counter defaults to the current version, so with no stored value the tip shows three
        // times per version. For version 100 the stored value goes 100, 101, 102 with a toast each
        // time, reaches 103, and the check then fails.
        int savedVersion = SPHelperTemp.getInstance().getInt("AutoScrollNum", appUpdateVersion);
        if (savedVersion >= appUpdateVersion && savedVersion < appUpdateVersion + 3) {
            SPHelperTemp.getInstance().setInt("AutoScrollNum", savedVersion + 1);
            APP.showToast(R.string.tip_auto_scroll);
        }
    }

    public boolean isAtBookStart() {
        // All three must hold; a first chapter that still has a previous page is not the start.
        return layoutCore.getChapIndexCur() <= 0
                && layoutCore.getPageIndexCur() <= 0
                && !layoutCore.hasPrevPage();
    }
    
    public boolean isTtsPlaying() {
        // Only the Play status counts, so a paused player returns false.
        return ttsController != null && ttsController.getStatus() == TTSStatus.Play;
    }

    /**
     * This stores the caller's array itself. Later changes made through that array show up in
     * baseMargins.
     */
    public void setScreenPadding(final int[] margins) {
        baseMargins = margins;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            bookBrowserActivity.restScreenOn();
        }

        // 沉浸模式下按返回键关闭窗
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && isImmersiveMode()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mControl.dissmiss(900000000);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
                return true;
            }
        }

        // While the guide is showing, back only dismisses it. Volume keys are swallowed when a TTS
        // player exists, and every other key is consumed too, so nothing reaches mControl.
        if (guideUI != null && guideUI.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guideUI.dismiss();
                return true;
            }

            if (ttsController.hasPlayer()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    return true;
                }
            }

            if (guideUI != null && guideUI.isShowing()) {
                return true;
            }
        }

        if (mControl.dispathKey(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isExitPending = true;
                fontScale = event.getY();
                mScrollOffset = event.getX();
                bookBrowserActivity.restScreenOn();
                hasMoved = false;
                isTapConsumed = false;
                scheduleLongPress();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - mScrollOffset;
                float deltaY = event.getY() - fontScale;
                // Movement is measured as straight-line distance from the down point. For example,
                // deltaX 3 and deltaY 4 give 5, which still counts as a tap when touchSlop is
                // larger than 5.
                if (Math.sqrt(deltaX * deltaX + deltaY * deltaY) > touchSlop) {
                    cancelReopen();
                    hasMoved = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isExitPending = false;
                resumePendingAction();
                cancelReopen();
                break;
            case MotionEvent.ACTION_UP:
                isExitPending = false;
                resumePendingAction();
                cancelReopen();
                // The screen is split into thirds by width. On a 1080-pixel display the middle
                // band is 360 to 720.
                float width = PluginRely.getDisplayWidth() * 1.0f / 3;
                float upX = event.getX();
                // a tap in the middle third that did not move
                boolean isTap = upX >= width && upX <= width * 2 && !hasMoved;
                // Audio is checked only for touches that were neither consumed, nor a still tap in
                // the middle band, nor made while a menu is open.
                if (!isTapConsumed && !isTap && (mControl == null || !mControl.hasShowMenu())) {
                    postCheckShowAudio();
                }
                if (mControl == null || !mControl.hasShowWindow()) {
                    sendDelayedRefresh();
                }
                break;
            default:
                break;
        }
        // This runs after the switch, so a pending 8000 message is dropped and the highlight
        // cleared on every up event.
        if (event.getAction() == MotionEvent.ACTION_UP && getHandler() != null && getHandler().hasMessages(8000)) {
            getHandler().removeMessages(8000);
            clearHighLight();
        }
        return super.dispatchTouchEvent(event);
    }

    public void showIdeaList(final ListView listView, final TextView titleView, final boolean enabled, final int stage, int parentSequence, int position, String chapterUUID, boolean needScroll, final View footerView) {
        // The flag is set before the list starts loading.
        chapterAdsShown = true;

        IdeaListLoader loader = new IdeaListLoader(listView, titleView, getResources(), footerView, enabled);
        addHighlightOrNote(enabled, stage, parentSequence, position, chapterUUID, loader);
        loader.setCallback(new FootRetryCallback() {
            @Override
            public void onRefresh() {
                getAndDecrementPageOpenCount(BookBrowserFragment.this);
                // On retry the loading image returns and the failure text is hidden. INVISIBLE
                // keeps its space, so the footer height stays the same.
                footerView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
                // The retry reloads with exactly the parameters of the first request.
                delegateLayoutUpdate(BookBrowserFragment.this, enabled, stage, parentSequence, position, chapterUUID, loader);
            }

            @Override
            public void onListReady(ListView listView, ArrayList<IdeaItem> ideaItemList) {
                forUpdateListScroll(BookBrowserFragment.this, listView, needScroll);
            }

        });
    }

    public boolean isPatchPage() {
        // This returns false before layoutCore is set.
        return layoutCore != null && layoutCore.isPatchPageCur();
    }

    public void applyReadConfig() {
        ConfigMgr mgr = ConfigMgr.getInstance();
        mgr.load(isFreeModeActive());
        Config_Read config = mgr.getReadConfig();
        RenderConfig tl = config.buildRenderConfig();
        int windowMode;
        // The minimum drag distance is 1.5 times the platform touch slop, truncated to an int; a
        // slop of 16 px gives 24 px.
        layoutCore.setTouchMinMoveDistance((int) (ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 1.5));

        // In free mode, effect mode 3 is replaced by mode 1. Every other mode is passed to the
        // renderer unchanged.
        if (isFreeModeActive() && config.mBookEffectMode == 3) {
            windowMode = 1;
        } else {
            windowMode = config.mBookEffectMode;
        }
        layoutCore.setConfigEffectMode(windowMode);
        layoutCore.setConfigEnableFlag(config.getEnableFlag());
        layoutCore.setConfigBg(tl.getBgColor(), tl.getBgImgPath(), tl.isUseBgImgPath());
        layoutCore.setConfigFontColor(tl.getFontColor());

        layoutCore.setConfigLineSpaceInnerPer(config.mRead_Style.mLineSpace * 0.5f);
        layoutCore.setConfigLineSpacePer(config.mRead_Style.mLineSpace);
        layoutCore.setConfigSectSpaceInnerPer(config.mRead_Style.mSectSpace);
        layoutCore.setConfigSectSpacePer(config.mRead_Style.mSectSpace);

        layoutCore.setConfigScrollMode(config.mAutoScrollMode);
        layoutCore.setConfigScrollSpeed(config.mAutoScrollSpeed);
        layoutCore.setConfigFontFamily(config.mFontFamily);
        // The value 跟随中文 means the English font reuses the Chinese font family instead of naming
        // its own.
        layoutCore.setConfigFontEnFamily("跟随中文".equals(config.mFontEnFamily) ? config.mFontFamily : config.mFontEnFamily);
        layoutCore.setConfigDefFontSize(tl.getDefFontSize());
        layoutCore.setConfigFontSize(tl.getFontSize());
        layoutCore.setConfigInfobarFontSize(tl.getInfobarFontSize());

        layoutCore.setConfigActiveImageBorder(3.0f);

        layoutCore.setConfigMargin(tl.getMarginLeft(), tl.getMarginTop(), tl.getMarginRight(), tl.getMarginBottom());

        // This value only holds when the activity is not an ActivityBase. Otherwise
        // APP.isScreenPortrait overrides it below.
        boolean isPortration = isFreeModeActive() || bookBrowserActivity.isScreenPortrait();

        boolean bshowVirtualKey = false;
        boolean isTopIBarPadding = false;
        boolean isBottomIBarPadding = false;
        boolean isRightIBarPadding = false;

        FragmentActivity am = getActivity();

        if (am instanceof ActivityBase) {
            bshowVirtualKey = ((ActivityBase) am).phoneHasNav();
            isPortration = APP.isScreenPortrait;
        }

        // A top infobar gap is reserved only when the system bar and top infobar are both hidden
        // and the book is not ready. It also needs portrait, or the upper pane in multi-window
        // mode.
        isTopIBarPadding = CartoonConfig.enableInfobarPadding && !config.mEnableShowTopInfobar &&
                !config.mEnableShowSysBar && !isBookReady() && (isPortration || (APP.isInMultiWindowMode
                && !APP.isInMultiWindowBottom));// 系统状态栏和顶部信息栏都不显示时，预留一个信息栏的位置
                                                // 分屏模式下，底部窗口不处理
        isBottomIBarPadding = CartoonConfig.enableInfobarPadding && !config.mEnableShowBottomInfobar
                                && !bshowVirtualKey && !isBookReady() && isPortration;
        // Right padding is reserved in landscape when the phone shows no virtual keys.
        isRightIBarPadding = CartoonConfig.enableInfobarPadding && !bshowVirtualKey && !isPortration;

        // In landscape with infobar padding on, the left padding is at least 1.2 times
        // baseMargins[0]. A margin of 50 gives at least 60.
        int paddingLeft = CartoonConfig.enableInfobarPadding && !isPortration ?
                (int) Math.max(tl.getPaddingLeft(), baseMargins[0] * 1.2)
                : tl.getPaddingLeft();
        int paddingTop = isTopIBarPadding ? CartoonConfig.infobarPadding : tl.getPaddingTop();
        // The multiplication runs before the integer division, so an infobarPadding of 30 gives a
        // floor of 20.
        int paddingRight = isRightIBarPadding ? Math.max(CartoonConfig.infobarPadding * 2 / 3, tl.getPaddingRight()) : tl.getPaddingRight();
        int paddingBottom = isBottomIBarPadding ? CartoonConfig.infobarPadding : tl.getPaddingBottom();
        layoutCore.setConfigPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        layoutCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), config.mMiddleRidgeWidth));
        boolean isLowMem = DeviceInfor.isLowMemory(getActivity());
        layoutCore.setConfigLowMemory(isLowMem);

        // vivo 竖屏且无虚拟键时，底部信息栏加高
        if ((CartoonConfig.enableInfobarPadding && Util.isVivoPhone() && isPortration  && !bshowVirtualKey)) {
            // Adds mDefaultMargin (6 dp in pixels) to the bottom infobar height; the top height is
            // unchanged.
            layoutCore.setConfigInfobarH(tl.getInfoBarTopHeight(), tl.getInfoBarHeight() + mDefaultMargin);
        } else {
            layoutCore.setConfigInfobarH(tl.getInfoBarTopHeight(), tl.getInfoBarHeight());
        }
        // An opened book's own layout choice takes precedence over the saved config.
        if (bookController != null && bookController.isBookOpened()){
            isVerticalLayout = bookController.useVerticalLayout();
        } else {
            isVerticalLayout = config.mIsVLayout;
        }
        // Vertical layout is never sent to the renderer in free mode, though isVerticalLayout
        // still keeps the book's value for the highlighter.
        layoutCore.setConfigIsVerticalLayout(!isFreeModeActive() && isVerticalLayout);

        if (highLighter != null) {
            highLighter.setIsVertical(isVerticalLayout);
            highLighter.setCurrentWidth(pageWidth, pageHeight);
        }
        // A fresh ConfigChanger is bound to the current renderer on every call, and the theme
        // listener is registered on it below.
        configChanger = new ConfigChanger(layoutCore);

        if (configChanger != null) {
            if (adView2 != null) {
                AdUtil.onThemeChangeAd(adView2, 0, false);
            }
        }
        if (adPosManager2 != null) {
            AdUtil.onThemeChangeAd(adPosManager2, 0, false);
        }
        configChanger.setOnThemeChangeListener(new ConfigChanger.OnThemeChangeListener() {
            @Override
            public void onThemeChange() {
                if (getSerialBookRecommender(BookBrowserFragment.this) != null) {
                    getSerialBookRecommender(BookBrowserFragment.this).refreshIfConfigured();
                }
                if (chapterRecController != null) {
                    chapterRecController.refreshTheme();
                }
                final BookBrowserProxy proxy = ProxyFactory.createProxy(BookBrowserProxy.class);
                if (proxy != null) {
                    proxy.onThemeChange();
                }
            }
        });

        // 想法弹窗区域，位于底部信息栏
        float start;
        float end;
        int mPageWidth = pageWidth;
        // The division applies to the whole conditional. With pageWidth 1080 and a 200 px idea
        // width, start is 440 and end is 640. With pageWidth at 0 or below, start is half the
        // display width.
        start = (mPageWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                : mPageWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        end = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + start;

        float top;
        float bottom;
        int mPageHeight = pageHeight;
        // Without a stored height, the display height is used, minus the status bar when shown.
        // For example, 2340 - 80 gives 2260, and top is 2260 minus the infobar height.
        if (mPageHeight <= 0) {
            mPageHeight = DeviceInfor.DisplayHeight(getActivity());
            int sysBarH = 0;
            if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                sysBarH = Util.getStatusBarHeight();
            }
            mPageHeight -= sysBarH;
        }
        bottom = mPageHeight;
        top = bottom - tl.getInfoBarHeight();
        layoutCore.setInformationIdeaRectParam(new RectF(start, top, end, bottom));

        // Full serial progress is enabled only when the custom progress mode is 0.
        layoutCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0);

        LOG.D("mBook", (bookController != null && bookController.getBookItem() != null ? String.valueOf(bookController.getBookItem().mBookID) : "null") + "|" + getBookIdOrDefault());

        // The fast simulate ad is disabled only in current free mode for a book id other than "0".
        if (FreeControl.getInstance().isCurrentFreeMode() && !"0".equals(getBookIdOrDefault())) {
            enableFastSimulateAdForNotSwitch(false);
        } else {
            enableFastSimulateAdForNotSwitch(true);
        }

        // && binds tighter than ||. Either free mode with a real book id, or percentage progress,
        // turns on ad mode and turns off the background split.
        if (isFreeModeActive() && !"0".equals(getBookIdOrDefault()) || IMenu.isSetReadProgPercent()) {
            layoutCore.setEnableBgDivide(false);

            layoutCore.setEnableAdMode(true);
        }
        // This writes the shared read config, so the page-position setting stays off after this
        // screen too.
        if (isFreeModeActive() && !isPositionByPageSupported()) {
            ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage = false;
        }
    }

    /**
     * A null response on the first load hides the footer quietly. On a retry it shows a network
     * error toast and keeps the footer as it is.
     */
    public void onRecommendLoaded(JSONObject json, boolean isRetry) {
        if (json == null) {
            if (!isRetry) {
                if (footerMenu != null) {
                    footerMenu.hideFooter();
                }
                checkAudioVisibility();
            } else {
                APP.showToast(R.string.tip_net_error);
            }
            return;
        }
        JSONArray recommends = json.optJSONArray("books");
        // A retry with an existing container refreshes it in place through the footerMenu that
        // built it.
        if (contentContainer != null && isRetry) {
            footerMenu.refreshFooter(this.contentContainer, recommends, getBookId(), getBookName());
        } else {
            if (recommends != null && recommends.length() != 0) {
                footerMenu = new BatchDownloadTask();
                this.contentContainer = footerMenu.buildFooter(getContext(), recommends, getBookId(), getBookName(), new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventId, Object msg) {
                        // Event 12 refreshes the views. Event 11 marks the page loaded and records
                        // the recommendation.
                        if (eventId == 12) {
                            refreshViews(BookBrowserFragment.this);
                        } else if (eventId == 11) {
                            mPresenter.setPageLoaded(true);
                            AutoReadRecorder.recordRecommend(getBookItemIdString(), getBookName());
                        }
                    }
                });
                // Stores the time the recommendation was shown, in epoch milliseconds.
                SPHelper.getInstance().setLong("SP_LAST_SHOW_READ_RECOMMEND_TASK_DATE", System.currentTimeMillis());
            } else {
                if (footerMenu != null) {
                    footerMenu.hideFooter();
                }
                checkAudioVisibility();
            }
        }
    }

    @Override
    public void finish() {
        // Any exception in the exit flow falls back to clearing book status and finishing the
        // activity.
        try {
            if (ttsController != null) {
                ttsController.stopTtsWithReason(BID.TTSStopBy.notRecord, true);
            }
            // With no book opened and none pending, the call returns and the reader stays open.
            if (layoutCore != null && !layoutCore.isBookOpened() && !hasPendingBook) {
                return;
            }
            if (showExitConfirmDialog()) {
                return;
            }

            HistoryManager.getInstance().clearRecord();
            final boolean isPromissBook = adShowing && bookController != null && bookController.isNewBook();
            final BookItem book = bookController == null ? null : bookController.getBookItem();
            // Without a book item, the fragment's hashCode stands in as the key for the download
            // check.
            String bookAlias = book == null ? String.valueOf(hashCode()) : book.mFile;
            final boolean isPayBook = BookPackDownloader.getInstance().isFinished(bookAlias);
            // This branch covers only a new book while an ad is showing that was not already saved
            // on exit.
            if (isPromissBook && !exitSaved) {
                // The cancelled flag is consumed once: it is reset and the exit continues.
                if (PackageDownloadManager.getInstance().isCancelled()) {
                    PackageDownloadManager.getInstance().setCancelled(false);
                } else if (!isPayBook) {
                    // A stored record for this book is deleted instead of prompting.
                    final BookItem temp = book != null ? DBAdapter.getInstance().queryBookIDWithoutPath(book.mBookID, book.mFile) : null;
                    if (temp != null) {
                        DBAdapter.getInstance().deleteBook(temp.mID);
                    } else if (!hasPageAd()) {
                        if (showAdIfReady()) {
                            return;
                        }
                        if (!ConfigMgr.getInstance().mBakDBBookOpening && !BookBrowserFragment.this.isBookOpening) {
                            // 章节序号小于2时不提示添加书架
                            int chapIndex = bookController.toValidCatalogIndex(layoutCore.getChapIndexCur());
                            if (chapIndex >= 2) {
                                showAddToShelfDialog();
                                return;
                            }
                            if (checkExitTaskReward()) {
                                return;
                            }
                            // When the net type is not -1, the reader stays open with the page
                            // marked not loaded, so the recommendation can load first.
                            if (shouldShowReadRecommend() && Device.getNetType() != DeviceInfor.NET_TYPE_NONE) {
                                mPresenter.setPageLoaded(false);
                                return;
                            }
                            updateBookStatistics();
                        } else if (checkExitTaskReward()) {
                            return;
                        }
                    }
                }
            }
            // The order cache is cleared on every exit that reaches this point, before any dialog
            // or ad branch.
            if (BookBrowserFeePresenter.orderCache != null) {
                BookBrowserFeePresenter.orderCache.clear();
            }
            // The branches are tried in order, and each return leaves the reader open for the
            // dialog or ad it started.
            if (showAdIfReady()) {
                return;
            } else if (hasPageAd()){
                if (shouldShowImportDialog()) {
                    updateBookStatistics();
                }
                exitReader();
            } else if (checkExitTaskReward()) {
                return;
            } else if (canShowQuitBannerAd()) {
                LOG.E("退出阅读banner", "书架有这本书直接弹");
                showQuitDialog(false, true);
            } else if (isAdEnabled()) {
                showQuitDialog(false, false);
            } else if (checkAdExitFlow()) {
                return;
            } else {
                exitReader();
            }
        } catch (Exception e) {
            APP.clearBookStatus();
            getActivity().finish();
        }
    }

    public void adjustBottomViewOffset(View anchor) {
        if (anchor == null || anchor.findViewById(android.R.id.content) == null) {
            return;
        }
        if (activeWindow != null && activeWindow.getBottomView() != null && mFixBottomViewOffset) {
            // The gap is measured once while it is 0 and then reused, keeping the bottom view a
            // fixed distance above the window bottom. With a window bottom of 1920 and a view
            // bottom of 1800, the gap is 120. If the window bottom becomes 1700, the view moves by
            // 1580 - 1800 = -220.
            if (0 == bottomInfoBarOffset) {
                bottomInfoBarOffset = activeWindow.getBottom() - activeWindow.getBottomView().getBottom();
            }
            int y = activeWindow.getBottomView().getBottom();
            int targetBottom = activeWindow.getBottom() - bottomInfoBarOffset;
            activeWindow.getBottomView().offsetTopAndBottom(targetBottom - y);
        }
    }

    public String getBookName() {
        // Returns an empty string, never null, when there is no book.
        return bookController != null && bookController.getBookItem() != null ? bookController.getBookItem().mName : "";
    }

    public boolean isFreeAdMode() {
        return FreeControl.getInstance().isFreeModeAndShowAd();
    }

    @Override
    public boolean handleMessage(Message message) {
        int i;
        Exception e;
        switch (message.what) {
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                if (autoSwitch) {
                    autoSwitch = false;
                    chapterIndex = -1;
                    // After a load error the screen closes, unless a special-type book is still
                    // opening. Several cases below repeat this same check.
                    if (!isSpecialBookType() || !isOpeningBook) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114:
                // The payload is an Integer, and only 1 marks the catalog status as set.
                bookController.getBookItem().mBookOverStatus = (Integer) message.obj;
                layoutCore.setCatalogStatus(((Integer) message.obj).intValue() == 1);
                break;
            case 111:
                try {
                    if (isSpecialBookType()) {
                        String obj = (String) message.obj;
                        if (!StringUtil.isEmpty(obj) && FILE.isExist(obj)) {
                            layoutCore.notifyDownLoadChapFinish(true);
                        } else if (!isOpeningBook) {
                            setOpenFailResult(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                            finish();
                        } else {
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    } else {
                        int chapIDByChapPathName = PATH.getChapIDByChapPathName((String) message.obj);
                        // Only the completion of the chapter recorded in pendingChapterIndex is
                        // appended. Resetting it to -1 means a second completion for the same
                        // chapter is ignored.
                        if (chapIDByChapPathName != pendingChapterIndex) {
                            break;
                        }
                        pendingChapterIndex = -1;
                        String chapPathName = PATH.getChapPathName(bookController.getBookItem().mBookID,
                                chapIDByChapPathName);
                        LOG.E("LOG", "append chap:" + chapPathName);
                        ZLError error = new ZLError();
                        boolean appendChap = layoutCore.appendChap(chapPathName, bookController.getBookItem().mType, error);
                        layoutCore.notifyDownLoadChapFinish(appendChap);
                        // A failed append is reported only for book files, and never when the
                        // error code is 205. The .error copy of the chapter file is named in the
                        // report when one exists.
                        if (app.check.BookFileChecker.isBookFile(bookPath) && !appendChap && error.code != 205) {
                            ArrayMap map = new ArrayMap<>();
                            map.put("book_id", getBookIdStr());
                            map.put("bookPath", bookPath);
                            map.put("chapPath",
                                    FILE.isExist(chapPathName + ".error") ? chapPathName + ".error" : chapPathName);
                            map.put("scene_reason_code", String.valueOf(error.code));
                            map.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + error.toString());
                            map.put("scene_reason", String.valueOf(4));
                            zalverel.report.ReportSender.report(ReportField.OPEN_BOOK, map);
                        }
                    }
                    reloadChapter(-1);
                } catch (Exception e1) {
                    LOG.e(e1);
                }
                hideProgressDialog();
                break;
            case 112:
                // A failure for the pending chapter shows a toast and clears the pending index.
                // Any other failure only posts 118. In every case the engine is told the chapter
                // load failed.
                if (PATH.getChapIDByChapPathName((String) message.obj) == pendingChapterIndex) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    pendingChapterIndex = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                layoutCore.notifyDownLoadChapFinish(false);
                break;
            case 113:
                refreshReadUI(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            // These codes are consumed with no action, so the base class never sees them.
            case 117:
            case 118:
            case 363:
            case 450:
            case 1000:
            case 8000:
            case 8001:
            case 90039:
            case 90040:
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_RECV:
                {
                    DOWNLOAD_INFO serializable = (DOWNLOAD_INFO) message.getData().getSerializable("downloadInfo");
                    if (downloadingChapterId > 0) {
                        String s = chapterDirPath + "/c-" + downloadingChapterId + ".zycp";
                        if (serializable != null && !TextUtils.isEmpty(serializable.filePathName)
                                && serializable.filePathName.endsWith(s) && serializable.fileTotalSize > 150000) {
                            int downloadStatus = serializable.downloadStatus;
                            if (downloadStatus == 1 || downloadStatus == 4) {
                                // The percentage is current size divided by one hundredth of the
                                // total. For example, 50000 of 200000 gives 50000 / 2000 = 25%.
                                // The size check above guarantees the divisor is greater than
                                // 1500, so it can never be zero. Progress is shown only for the
                                // chapter in downloadingChapterId, and only while downloadStatus
                                // is 1 or 4.
                                APP.showProgressDialog("\u6b63\u5728\u8bfb\u53d6\u56fe\u4e66 "
                                        + serializable.fileCurrSize / (serializable.fileTotalSize / 100) + "% ");
                            }
                        }
                    }
                    MagazinePanel guide = magazinePanel;
                    if (guide != null && serializable != null) {
                        guide.updateItemState(serializable.filePathName);
                    }
                    break;
                }
            case PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_FINISH:
                {
                    MagazinePanel guide = magazinePanel;
                    if (guide != null) {
                        guide.refreshList();
                    }
                    break;
                }
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) message.obj)
                        + getResources().getString(R.string.download_complete));
                break;
            case 124:
                {
                    MagazinePanel guide = magazinePanel;
                    if (guide != null) {
                        guide.updateItemState((String) message.obj);
                    }
                    break;
                }
            case 141:
                if (isBookReady()) {
                    refreshChapterList();
                    Object obj = message.obj;
                    // The catalog is marked updated only for a Boolean true payload.
                    if (obj != null && obj instanceof Boolean && (Boolean) obj) {
                        layoutCore.setCatalogUpdated();
                    }
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDataInit(true);
                    }
                    bookController.getBookItem().mChapterCount = bookController.getChapterCount();
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                pendingChapterIndex = -1;
                break;
            case 300:
                layoutCore.onRefreshPage(true);
                break;
            case 309:
                {
                    HighLighter lighter = highLighter;
                    if (lighter != null) {
                        BaseBookReader controller = bookController;
                        if (controller != null) {
                            lighter.setBookMarks(controller.getBookMarks());
                        }
                    }
                    break;
                }
            case 361:
                {
                    app.velvalor.ChapterDownloadManager.getInstance().requestChapter(message.arg1, message.arg2, 1);
                    break;
                }
            case 362:
                {
                    // Net type -1 is checked before anything else, so nothing is cancelled or
                    // queued while it holds.
                    if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                        APP.showToast(R.string.chapter_accept_fail);
                        return true;
                    }
                    int mBookID = bookController.getBookItem().mBookID;
                    // Queued tasks for this book and any running task for the same chapter are
                    // cancelled before the new download starts. The key returned by startDownload
                    // goes to the progress dialog. DownloadCancelListener treats the object it
                    // receives as such a key string.
                    int intValue = (Integer) message.obj;
                    PATH.getChapPathName(mBookID, intValue);
                    pendingChapterIndex = intValue;
                    app.velvalor.ChapterDownloadManager.getInstance().cancelBookTasks(mBookID, 1);
                    app.velvalor.ChapterDownloadManager.getInstance().cancelTask(PATH.getChapPathName(mBookID, intValue));
                    String s = app.velvalor.ChapterDownloadManager.getInstance().requestChapter(mBookID, intValue, 0);
                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), s);
                    break;
                }
            case 405:
                {
                    hideProgressDialog();
                    if (!isSpecialBookType() || !isOpeningBook) {
                        finish();
                    }
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        int arg1 = message.arg1;
                        if (arg1 > 0) {
                            tws.setChapterFeeFlag(arg1, false);
                            twsManager.onBookDownloadFailed(message.arg1);
                        }
                    }
                    break;
                }
            case 406:
                hideProgressDialog();
                if (isSpecialBookType() && isOpeningBook) {
                    break;
                }
                finish();
                break;
            case 410:
                bookController.ensureOpen();
                break;
            case 411:
                if (layoutCore.getLashAdTypeCur() == -1) {
                    layoutCore.reloadChapterPatchItem(false);
                }
                break;
            case 413:
                {
                    if (isFinishing()) {
                        return true;
                    }
                    BaseBookReader controller = bookController;
                    if (controller != null && controller.getBookItem() != null) {
                        autoSwitch = true;
                        hasHighLightState = true;
                        int mBookID = bookController.getBookItem().mBookID;
                        if (isSpecialBookType()) {
                            // chapterIndex starts at -1, so no token request or progress dialog
                            // happens until a chapter of 1 or higher has been set.
                            if (chapterIndex < 1) {
                                return true;
                            }
                            APP.showProgressDialog(APP.getString(R.string.loading_order),
                                    new OrderFeeDispatcher.ProgressCancelListener() {
                                @Override
                                public void onCancel(Object o) {
                                    super.onCancel(o);
                                    if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)) {
                                        BookBrowserFragment.this.finish();
                                    }
                                }
                            }, null);
                            OpenBookFailUploader.getInstance()
                                    .appendError("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + mBookID
                                    + ",chapter=" + chapterIndex);
                            DownloadManager.getInstance()
                                    .submit(new DrmTokenTask(mBookID, chapterIndex, false), new DownloadCallback() {
                                @Override
                                public void onResult(ChapterTask task, boolean taskFinish, Object data) {
                                    APP.hideProgressDialog();
                                    if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)) {
                                        BookBrowserFragment.reopenBook(BookBrowserFragment.this);
                                    }
                                }
                            });
                            break;
                        }
                        String s = "iReaderEpub://book?bookid=" + mBookID;
                        actionHandler.handleUrl(getActivity(), bookController, s);
                        break;
                    }
                    return true;
                }
            case 451:
                {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Activity_RestMinder.class);
                    BaseBookReader controller = bookController;
                    if (controller != null && controller.getBookItem() != null) {
                        intent.putExtra("bname", bookController.getBookItem().mName);
                        intent.putExtra("bid", bookController.getBookItem().mBookID);
                    }
                    startActivity(intent);
                    // Any queued reminder is removed before a new one is scheduled, so only one is
                    // ever waiting. The setting is in minutes: 30 gives 30 × 60000 = 1,800,000 ms.
                    // A value of 0 or less schedules nothing.
                    getHandler().removeMessages(451);
                    long l = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                    if (l > 0L) {
                        getHandler().sendEmptyMessageDelayed(451, l * 60000L);
                    }
                    break;
                }
            case 600:
                FeeNotifier.getInstance().unregister(feeCallback);
                // Unregistering the fee callback comes first. If no TTS player exists and the
                // screen is stopped or the book view is disabled, pending tasks are dropped
                // instead of opening the fee screen.
                if (!ttsController.hasPlayer() && (isStoped() || !bookView.isEnabled())) {
                    DownloadManager.getInstance().cancelPending();
                } else {
                    // Notify is turned off only around the pause and switched back on right after
                    // it.
                    if (ttsController.hasPlayer()) {
                        ttsController.setPauseNotifyEnabled(false);
                        ttsController.pause();
                        ttsController.setPauseNotifyEnabled(true);
                    }
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    startActivityForResult(intent, 4096);
                    // The book view stays disabled while the fee screen is up. A repeated 600 or
                    // 627 then sees it disabled and takes the clearing branch instead of starting
                    // a second screen.
                    bookView.setEnabled(false);
                    MagazinePanel guide = magazinePanel;
                    if (guide != null) {
                        TextView view = guide.orderText;
                        if (view != null) {
                            view.setEnabled(false);
                        }
                    }
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
                APP.hideProgressDialog();
                break;
            case 607:
                {
                    Object obj = message.obj;
                    if (obj instanceof Integer) {
                        // An Integer payload sets the refresh flag only when it equals this book's
                        // id. Any other payload, null included, always sets it.
                        if (((Integer) obj).intValue() == getBookId()) {
                            needRefreshOnResume = true;
                        }
                        break;
                    }
                    needRefreshOnResume = true;
                    break;
                }
            case 627:
                if (TextUtils.isEmpty(reFeeUrl)) {
                    return true;
                }
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                    return true;
                }
                // Same rule as case 600: the re-fee screen opens only while the fragment is
                // running and the book view is enabled. Otherwise pending tasks are cleared.
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", reFeeUrl);
                    startActivityForResult(intent, 4097);
                    bookView.setEnabled(false);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else {
                    DownloadManager.getInstance().cancelPending();
                }
                APP.hideProgressDialog();
                break;
            case 1141:
                {
                    if (isOpeningBook) {
                        hideProgressDialog();
                    }
                    if (isFinishing()) {
                        return true;
                    }
                    // This branch retries the open when autoScrollPaused is set. Otherwise the
                    // book data is finished only while the book is opening, and serial books first
                    // get their chapter list and completion status.
                    if (autoScrollPaused) {
                        hideProgressDialog();
                        retryOpenBook();
                    } else if (isOpeningBook) {
                        if (isSerialBook()) {
                            refreshChapterList();
                            // A completed serial book stores 1 in mBookOverStatus and 0 otherwise.
                            // The same value drives the catalog status.
                            int overStatus = ((ChapterCatalog) bookController).isCompleted() ? 1 : 0;
                            if (bookController.getBookItem() != null) {
                                bookController.getBookItem().mBookOverStatus = overStatus;
                            }
                            layoutCore.setCatalogStatus(overStatus != 0);
                            layoutCore.setCatalogUpdated();
                        }
                        onBookDataReady();
                    }
                    ChapterMenuController tailController = chapterController;
                    if (tailController != null) {
                        WindowControl mControl = this.mControl;
                        BaseBookReader controller = bookController;
                        LayoutCore core1 = layoutCore;
                        RenderConfig renderConfig = configChanger.getRenderConfig();
                        FrameLayout root = rootLayout;
                        // Width and height fall back to 0 when rootLayout is null.
                        int rootWidth = root != null ? root.getWidth() : 0;
                        FrameLayout root2 = rootLayout;
                        tailController.bind(mControl, controller, core1, renderConfig, rootWidth,
                                root2 != null ? root2.getHeight() : 0);
                    }
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDataInit(true);
                    }
                    bookController.getBookItem().mChapterCount = bookController.getChapterCount();
                    break;
                }
            case 2000:
                {
                    Object obj = message.obj;
                    if (obj == null) {
                        return true;
                    }
                    onSelectText((TwoPointF) obj, false, false);
                    break;
                }
            case 2001:
                if (message.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    // -36352 is the colour used when no highlight colour preference has been
                    // saved.
                    int highlightColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    try {
                        bookController.highlight(null, highlightColor);
                    } catch (Exception e1) {
                        LOG.e(e1);
                    }
                    BEvent.event("ps_highlight_line");
                    TaskMgr.getInstance().addFeatureTask(16);
                }
                clearSelection();
                break;
            case 2003:
                this.mControl.dissmiss(900000003);
                break;
            case 2006:
                {
                    if (isFinishing()) {
                        return true;
                    }
                    core engine = layoutCore;
                    if (engine == null) {
                        return true;
                    }
                    engine.clearHighlightItems();
                    bookController.reloadHighlights();
                    layoutCore.refreshGraphKeywordHighLight();
                    if (this.mControl != null && layoutCore.isBookOpened()) {
                        refreshView(true);
                    }
                    zalverel.note.NoteBubbleController bubble = noteBubbleController;
                    if (bubble != null) {
                        bubble.refresh();
                    }
                    onBookDataReady();
                    break;
                }
            case 7009:
                setScreenOn(message.arg1 == 1);
                break;
            case 10101:
                openLink((String) message.obj, false, true);
                break;
            case 10102:
                openLink((String) message.obj, true, false);
                break;
            case 10110:
                {
                    core engine = layoutCore;
                    if (engine != null) {
                        engine.reloadChapterPatchItem(false);
                        refreshPatchAd();
                    }
                    break;
                }
            case 90001:
                showFontSettings();
                break;
            case 90002:
                addIdea();
                break;
            case 90003:
                gotoChapter(false);
                break;
            case 90004:
                try {
                    retryOpenBook();
                    break;
                } catch (Throwable e1) {
                    LOG.e(e1);
                    break;
                }
            case 90005:
                gotoChapter(true);
                break;
            case 90006:
                openBookShelf();
                break;
            case 90007:
                preBuyChapter(false);
                break;
            case 90008:
                preBuyChapter(true);
                break;
            case core.MSG_NEED_DOWN_CHAP:
                // Once downChapRetryCount is above 2, with no book being opened, the open is
                // reported as failed and the screen closes instead of downloading again.
                if (!isOpeningBook && downChapRetryCount > 2) {
                    setOpenFailResult(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                onDownloadChapByTurn(message.arg1, message.arg2, SleepTimerHelper.isRunning());
                break;
            case 90010:
                onChapterLoadFailed(message.arg1, message.arg2);
                break;
            case core.MSG_PAGE_INDEX_CHANGED:
            case 90013:
                onPageIndexChanged(message.arg1);
                break;
            case 90014:
                stopTts();
                break;
            case 90016:
                if (!isSpecialBookType()) {
                    loadChapterToken(message.arg1);
                }
                break;
            case 90017:
                exitTws();
                break;
            case 90018:
                onAutoCopyOK();
                break;
            case 90019:
                turnPage(-1);
                break;
            case 90020:
                turnPage(1);
                break;
            case 90022:
                hideMenu();
                break;
            case 90023:
                // arg2 of -5 shows the chapter error page instead of the fee page.
                if (message.arg2 == -5) {
                    showChapterError(message.arg1);
                    break;
                }
                showChapterFee(message.arg1);
                break;
            case 90024:
                {
                    Object obj = message.obj;
                    // The chapter index from the engine is zero-based and is passed on one-based.
                    // For example, x = 4 becomes chapter 5. Without a payload, the current chapter
                    // is used.
                    int i1 = (obj != null ? ((JNIMessageInts) obj).x : layoutCore.getChapIndexCur()) + 1;
                    showTipMenu(message.arg1, message.arg2, i1, pageRect);
                    break;
                }
            case 90025:
                showImageMenu((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90026:
                addBookMark((JNIMessageStrs) message.obj);
                break;
            case 90028:
                showAdMenu((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90029:
                showTextMenu((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90030:
                showLinkMenu((JNIMessageStrs) message.obj, message.arg1, pageRect, false);
                break;
            case 90031:
                showLinkMenu((JNIMessageStrs) message.obj, message.arg1, pageRect, true);
                break;
            case 90032:
                showFootnote((JNIMessageStrs) message.obj, pageRect);
                break;
            case core.MSG_CHAPTER_CHANGED:
                onChapterChanged(message.arg1);
                break;
            case core.MSG_READ_END:
                onReadEnd();
                break;
            case 90036:
                {
                    Point obj = (JNIMessageInts) message.obj;
                    showImageViewer(message.arg1, message.arg2, obj.x, obj.y);
                    break;
                }
            case core.MSG_PAGE_TURNED:
                try {
                    updateChapterInfo();
                    onPageTurned(message.arg1 == 1);
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        readMenuBar.setResetButtonStatus(
                                !bookController.getCurrentPosition().equals(bookController.getOriginalPosition()));
                    }
                    if (readWidget != null) {
                        readWidget.onPaging();
                    }
                    break;
                } catch (Throwable e1) {
                    LOG.e(e1);
                    break;
                }
            case 90038:
                preloadNextChapters();
                break;
            case 90041:
                // This flag swallows exactly one timeout and is then cleared. The next timeout
                // stops TTS again.
                if (skipNextTtsTimeout) {
                    skipNextTtsTimeout = false;
                    break;
                }
                ttsController.stopTtsWithReason(BID.TTSStopBy.notRecord, false);
                if (this.mControl.isShowing(900000004)) {
                    AbsWindow window = this.mControl.getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTimeout(0L, true);
                    }
                    this.mControl.dissmiss(900000004);
                }
                break;
            case 90042:
                if (SleepTimerHelper.isRunning()) {
                    if (hasTtsRelation) {
                        twsManager.exitPlayer(PluginRely.getAppContext().getString(R.string.tws_AI_has_exit), true,
                                true);
                        break;
                    }
                    twsManager.exitTws();
                    break;
                }
                ttsController.stopTtsWithReason(BID.TTSStopBy.back, true);
                break;
            case MediaButtonReceiver.MSG_TTS_NEXT:
                ttsController.nextSentence();
                break;
            case MediaButtonReceiver.MSG_TTS_PREV:
                ttsController.preSentence();
                break;
            case MediaButtonReceiver.MSG_TTS_PAUSE:
                if (SleepTimerHelper.isRunning()) {
                    twsManager.setStartPosition(getTtsPosition());
                    twsManager.play(false, 1);
                    break;
                }
                ttsController.setPauseNotifyEnabled(false);
                ttsController.pause();
                ttsController.setPauseNotifyEnabled(true);
                break;
            case MediaButtonReceiver.MSG_TTS_RESUME:
                ttsController.resume();
                break;
            case 90047:
                ttsController.updateNotification();
                break;
            case 90048:
                showParagraphMenu((JNIMessageStrs) message.obj, message.arg1, message.arg2);
                break;
            case 90049:
                {
                    GuideUI ui = guideUI;
                    if (ui != null && ui.isShowing()) {
                        guideUI.dismiss();
                    }
                    if (SleepTimerHelper.isRunning()) {
                        ActivityBase activityBase = bookBrowserActivity;
                        if (activityBase != null && activityBase.isDialogProgressShown()) {
                            break;
                        }
                    }
                    if (this.mControl.isShowing(900000004)) {
                        this.mControl.dissmiss(900000004);
                        break;
                    }
                    startTts(0);
                    break;
                }
            case 90050:
                if (twsManager != null && SleepTimerHelper.isRunning()) {
                    twsManager.onChapterChange(message.arg2 + 1, true);
                }
                // The exit runs 500 ms later and checks twsManager again, because it may have been
                // cleared in the meantime.
                turnToSerializedChapter(message.arg1, message.arg2, SleepTimerHelper.isRunning() && !hasTtsRelation,
                        new TtsCallback() {
                    @Override
                    public void execute() {
                        if (BookBrowserFragment.this.getHandler() != null) {
                            BookBrowserFragment.this.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (BookBrowserFragment.this.twsManager != null) {
                                        PluginRely.showToast(PluginRely.getAppContext()
                                                .getString(R.string.tws_AI_has_exit));
                                        BookBrowserFragment.this.twsManager.stopWithCode(null, true, true,
                                                TWSManager.ExitCode.NORMAL, false);
                                    }
                                }
                            }, 500L);
                        }
                    }
                });
                break;
            case 90052:
                {
                    GalleryManager manager = galleryManager;
                    if (manager != null) {
                        manager.showGallery(pageRect, 2, message.arg2, message.arg1, true);
                    }
                    break;
                }
            case 90053:
                {
                    GalleryManager manager = galleryManager;
                    if (manager != null) {
                        manager.showGallery(pageRect, 1, message.arg2, message.arg1, false);
                    }
                    break;
                }
            case 90054:
                {
                    GalleryManager manager = galleryManager;
                    if (manager != null) {
                        manager.showGallery(pageRect, 2, message.arg2, message.arg1, false);
                    }
                    break;
                }
            case 90055:
                showGalleryImage((JNIMessageStrs) message.obj, message.arg1, message.arg2);
                break;
            case 90056:
                OpenBookFailUploader.getInstance().clearErrorLog();
                OpenBookFailUploader.getInstance()
                        .appendError(new StringBuilder().append("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=")
                        .append(message.arg1).append(",chapter=").append(isSpecialBookType() ? message.arg2 + 1 : -9527)
                        .toString());
                // Only the special book type sends a one-based chapter. Other books send the same
                // fixed value that appears in the log line above, so the log and the request
                // agree.
                requestDrmToken(message.arg1, isSpecialBookType() ? message.arg2 + 1 : -9527);
                break;
            case 90057:
                hideProgressDialog();
                showVirtualAccountTip();
                break;
            case 90058:
                OpenBookFailUploader.getInstance().clearErrorLog();
                OpenBookFailUploader.getInstance()
                        .appendError(new StringBuilder().append("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=")
                        .append(message.arg1).append(",chapter=").append(isSpecialBookType() ? message.arg2 + 1 : -9527)
                        .toString());
                refreshDrmToken(message.arg1, isSpecialBookType() ? message.arg2 + 1 : -9527);
                break;
            case 90059:
                updateChapterInfo();
                // The page is pulled down for a bookmark only on a normal text page: not an HTML fee
                // page, not a temporary chapter, effect mode not 3, and not auto-scrolling.
                if (chapterPackInfo != null && !layoutCore.isHtmlFeePageCur() && !layoutCore.isTempChapterCur()
                        && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3 && !layoutCore.mIsAutoScrolling) {
                    GalleryManager manager = galleryManager;
                    if (manager != null) {
                        manager.reset();
                    }
                    chapterPackInfo.onMove(message.arg1, message.arg2, fontScale);
                }
                break;
            case 90060:
                if (chapterPackInfo != null && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                        && !layoutCore.mIsAutoScrolling) {
                    chapterPackInfo.onRelease(message.arg1);
                }
                break;
            case 90062:
                {
                    JNIMessageStrs obj = (JNIMessageStrs) message.obj;
                    if (obj != null) {
                        chapterExtras.put(obj.str1, obj.str2);
                    }
                    break;
                }
            case 90064:
                verifyPre((JNIMessageStrs) message.obj, pageRect);
                break;
            case 90065:
                showParagraphIdea((JNIMessageStrs) message.obj, message.arg1, message.arg2);
                break;
            case 90066:
                {
                    ConfigMgr instance = ConfigMgr.getInstance();
                    instance.load(isFreeModeActive());
                    RenderConfig config = instance.getReadConfig().buildRenderConfig();
                    int width = viewWidth;
                    // The idea panel is centred horizontally. With viewWidth 1080 and a bottom
                    // width of 200, the left edge is (1080 − 200) / 2 = 440 and the right edge is
                    // 640. viewWidth stays -1 until it is measured, and any value of 0 or less
                    // falls back to the display width.
                    float left = (width <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                            : width - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                    float right = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + left;
                    int height = viewHeight;
                    // The panel bottom is viewHeight, or the display height minus the status bar
                    // when the system bar is shown. The top is one info bar height above that
                    // bottom.
                    float bottom = height <= 0
                            ? DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar
                            ? Util.getStatusBarHeight() : 0) : height;
                    float top = bottom - config.getInfoBarHeight();
                    showIdeaPanel(new Rect((int) left, (int) top, (int) right, (int) bottom), false, layoutCore.getChapIndexCur() + 1,
                            0, 0);
                    break;
                }
            case 90067:
                {
                    int bookId = message.arg1;
                    int arg2 = message.arg2;
                    StringBuffer buffer = new StringBuffer().append("&p3=" + Device.APP_UPDATE_VERSION)
                            .append("&user_id=" + Account.getInstance().getUserName());
                    String s = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId + buffer.toString();
                    String resTempPath = PATH.getSerializedEpubResPathName(bookId, 0);
                    try {
                        zalverel.serializedepub.SerializedEpubDownloadTask task = new zalverel.serializedepub.SerializedEpubDownloadTask(bookId, s, resTempPath);
                        DownloadManager.getInstance().startTask(task, new DownloadCallback() {
                            @Override
                            public void onResult(ChapterTask taskEvent, boolean taskFinish, Object data) {
                                APP.hideProgressDialog();
                                String s1 = "";
                                boolean rename;
                                String serializedEpubResPathName;
                                if (taskFinish) {
                                    // This is a shortcut: the book is not open yet, the temp file
                                    // is absent and the public resource already exists. In that
                                    // case the book is reopened directly without a rename.
                                    if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)
                                            && !FILE.isExist(resTempPath)
                                            && SerializedEpubHelper.hasResFiles(bookId)) {
                                        BookBrowserFragment.reopenBook(BookBrowserFragment.this);
                                        return;
                                    }
                                    // The resource version is read from the temporary file, and
                                    // the final path is built from that version. The temp file is
                                    // described before the rename, because the rename moves it
                                    // away. If the rename fails but the target already exists, the
                                    // resource still counts as in place.
                                    int serialEpubPubResVersion = core.getSerialEpubPubResVersion(resTempPath);
                                    serializedEpubResPathName = PATH.getSerializedEpubResPathName(bookId,
                                            serialEpubPubResVersion);
                                    s1 = BookBrowserFragment.describeResFile(BookBrowserFragment.this, resTempPath,
                                            serializedEpubResPathName, true);
                                    rename = FILE.rename(resTempPath, serializedEpubResPathName);
                                    if (!rename) {
                                        rename = FILE.isExist(serializedEpubResPathName);
                                    }
                                    if (rename) {
                                        if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)) {
                                            BookBrowserFragment.reopenBook(BookBrowserFragment.this);
                                        } else {
                                            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                        }
                                    }
                                } else {
                                    serializedEpubResPathName = "";
                                    rename = taskFinish;
                                }
                                // Reached both when the task failed and when the rename did not
                                // produce the file. The book is not open yet, so the failure is
                                // reported with diagnostics and the screen closes. If the book is
                                // already open, only auto-scroll stops and the engine is told the
                                // download failed.
                                if (!rename) {
                                    if (!BookBrowserFragment.bookOpened(BookBrowserFragment.this)) {
                                        StringBuilder builder = new StringBuilder();
                                        builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
                                        builder.append(taskFinish);
                                        if (!taskFinish) {
                                            builder.append(" ; data=");
                                            builder.append(data == null ? "null" : data.toString());
                                        } else {
                                            builder.append(" \uff1b ");
                                            builder.append(Util.testWriteFile());
                                            builder.append(" \uff1b ");
                                            builder.append(s1);
                                            builder.append(" \uff1b ");
                                            builder.append(BookBrowserFragment.describeResFile(BookBrowserFragment.this,
                                                    resTempPath, serializedEpubResPathName, false));
                                        }
                                        StringBuilder builder3 = builder.append("::");
                                        BookBrowserFragment.reportOpenFail(BookBrowserFragment.this, 9, null,
                                                builder3.toString());
                                        BookBrowserFragment.this.finish();
                                    } else {
                                        BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                                    }
                                }
                            }
                        });
                        break;
                    } catch (Exception e1) {
                        e = e1;
                        break;
                    }
                }
            case 90069:
                {
                    BaseBookReader controller = bookController;
                    if (controller != null && layoutCore != null) {
                        int curChapterIndex = controller.getCurChapterIndex();
                        int arg1 = message.arg1;
                        // onGotoChap is called only when the requested chapter differs from the
                        // current one. A request for the current chapter therefore leaves the page
                        // where it is.
                        if (curChapterIndex != arg1) {
                            layoutCore.onGotoChap(arg1);
                        }
                    }
                    if (twsManager != null && SleepTimerHelper.isRunning()) {
                        // TWS takes a one-based chapter, hence arg1 + 1.
                        twsManager.onChapterChange(message.arg1 + 1, false);
                        break;
                    }
                    TtsPlaybackController tts = ttsController;
                    if (tts != null) {
                        tts.stopTtsWithReason(BID.TTSStopBy.notRecord, true);
                    }
                    break;
                }
            case 90070:
                hideMenu();
                if (bookController.getCurChapterIndex() != message.arg1) {
                    layoutCore.onNextPage(0, 0);
                }
                break;
            case 90071:
                if (message.obj != null) {
                    BaseBookReader controller = bookController;
                    if (controller == null) {
                        break;
                    }
                    int i1;
                    if (!controller.isLocalBook()) {
                        ReadOrder obj = (ReadOrder) message.obj;
                        if (obj == null) {
                            break;
                        }
                        DownloadInfo downloadInfo = obj.downloadInfo;
                        if (downloadInfo == null || downloadInfo.bookId != bookController.getBookItem().mBookID) {
                            break;
                        }
                        // The cache key is the book id and the chapter id joined as plain text
                        // with no separator. For example, book 123 and chapter 45 give the key
                        // "12345". Cases 90071 and 90072 must build it the same way.
                        String s = String.valueOf(obj.downloadInfo.bookId) + obj.downloadInfo.chapterId;
                        ReadOrder order = BookBrowserFeePresenter.orderCache.get(s);
                        if (order != null) {
                            BookBrowserFeePresenter.orderCache.remove(order);
                            // A preview value is carried over from the cached order unless it is
                            // empty or the "fee_preview_load_error" marker. This way a failed
                            // preview never overwrites the fresh order's own value.
                            if (!TextUtils.isEmpty(order.mPreReadValue)
                                    && !"fee_preview_load_error".equals(order.mPreReadValue)) {
                                obj.mPreReadValue = order.mPreReadValue;
                            }
                            FeePreInfo mFeePreInfo = obj.mFeePreInfo;
                            if (mFeePreInfo != null) {
                                FeePreInfo cachedFeePreInfo = order.mFeePreInfo;
                                if (cachedFeePreInfo != null) {
                                    mFeePreInfo.mAutoBuySwitch = cachedFeePreInfo.mAutoBuySwitch;
                                }
                            }
                        }
                        BookBrowserFeePresenter.orderCache.put(String.valueOf(obj.downloadInfo.bookId)
                                + obj.downloadInfo.chapterId, obj);
                        if (obj.downloadInfo != null) {
                            ChargingInfo chargingInfo = obj.chargingInfo;
                            if (chargingInfo != null && chargingInfo.price > 0.0F) {
                                // The old payMode has to be read before it is overwritten with
                                // feeUnit on the next line. The reload with -2 happens only on the
                                // switch away from mode 0.
                                if (this.mPresenter.payMode == 0) {
                                    reloadChapter(-2);
                                }
                                this.mPresenter.payMode = obj.downloadInfo.feeUnit;
                                if (!TextUtils.isEmpty(obj.mPreReadValue)) {
                                    int i2;
                                    try {
                                        // If the cached order has no fee buttons, the fee is
                                        // treated as changed (i2 = 1) and the chapter is reloaded.
                                        // Any exception thrown while comparing counts as a change
                                        // in the same way.
                                        if (order != null && order.mFeePreInfo != null
                                                && order.mFeePreInfo.mFeeButtons != null) {
                                            if (obj.mFeePreInfo == null || obj.mFeePreInfo.mFeeButtons == null) {
                                                i2 = 0;
                                            } else {
                                                if (!TextUtils.isEmpty(obj.mFeePreInfo.mAmount)
                                                        && !obj.mFeePreInfo.mAmount.equals(order.mFeePreInfo.mAmount)) {
                                                    i2 = 1;
                                                } else {
                                                    i2 = 0;
                                                }
                                                if (!TextUtils.isEmpty(obj.mFeePreInfo.mPrice)
                                                        && !obj.mFeePreInfo.mPrice.equals(order.mFeePreInfo.mPrice)) {
                                                    i2 = 1;
                                                }
                                                // The button lists count as equal only when their
                                                // lengths match and the first two names match.
                                                // Buttons after the second are never compared.
                                                if (obj.mFeePreInfo.mFeeButtons.length
                                                        == order.mFeePreInfo.mFeeButtons.length) {
                                                    if (obj.mFeePreInfo.mFeeButtons.length >= 1
                                                            && !obj.mFeePreInfo.mFeeButtons[0].mName
                                                            .equals(order.mFeePreInfo.mFeeButtons[0].mName)) {
                                                        i2 = 1;
                                                    }
                                                    if (obj.mFeePreInfo.mFeeButtons.length >= 2
                                                            && !obj.mFeePreInfo.mFeeButtons[1].mName
                                                            .equals(order.mFeePreInfo.mFeeButtons[1].mName)) {
                                                        i2 = 1;
                                                    }
                                                } else {
                                                    i2 = 1;
                                                }
                                                // one of them has an ad entry and the other does not
                                                if (obj.mFeePreInfo.mAdInfo != null && order.mFeePreInfo.mAdInfo == null
                                                        || obj.mFeePreInfo.mAdInfo == null
                                                        && order.mFeePreInfo.mAdInfo != null) {
                                                    i2 = 1;
                                                }
                                                if (obj.mFeePreInfo.mAdInfo != null && order.mFeePreInfo.mAdInfo != null
                                                        && (!TextUtils.isEmpty(obj.mFeePreInfo.mAdInfo.mName)
                                                        && !obj.mFeePreInfo.mAdInfo.mName.equals(order.mFeePreInfo.mAdInfo.mName)
                                                        || !TextUtils.isEmpty(order.mFeePreInfo.mAdInfo.mName)
                                                        && !order.mFeePreInfo.mAdInfo.mName.equals(obj.mFeePreInfo.mAdInfo.mName))) {
                                                    i2 = 1;
                                                }
                                                // one of them has a recharge entry and the other does not
                                                if (obj.mFeePreInfo.mRechargeInfo != null
                                                        && order.mFeePreInfo.mRechargeInfo == null
                                                        || obj.mFeePreInfo.mRechargeInfo == null
                                                        && order.mFeePreInfo.mRechargeInfo != null) {
                                                    i2 = 1;
                                                }
                                                if (obj.mFeePreInfo.mRechargeInfo != null
                                                        && order.mFeePreInfo.mRechargeInfo != null) {
                                                    if (TextUtils.isEmpty(obj.mFeePreInfo.mRechargeInfo.mDesc)
                                                            || obj.mFeePreInfo.mRechargeInfo.mDesc.equals(order.mFeePreInfo.mRechargeInfo.mDesc)) {
                                                        if (!TextUtils.isEmpty(order.mFeePreInfo.mRechargeInfo.mDesc)
                                                                && !order.mFeePreInfo.mRechargeInfo.mDesc.equals(obj.mFeePreInfo.mRechargeInfo.mDesc)) {
                                                            i2 = 1;
                                                        }
                                                    } else {
                                                        i2 = 1;
                                                    }
                                                }
                                            }
                                        } else {
                                            i2 = 1;
                                        }
                                    } catch (Throwable e1) {
                                        i2 = 1;
                                    }
                                    // the estimated fee changed, so the fee details are requested again
                                    if (i2 != 0) {
                                        reloadChapter(obj.downloadInfo.chapterId);
                                    }
                                    // i1 is the inverse of the change flag. When the fee details
                                    // match the cached order (i2 == 0), i1 becomes 1 and TWS
                                    // receives the order below. When they differ (i2 == 1), the
                                    // chapter has just been reloaded and i1 becomes 0, so TWS is
                                    // skipped.
                                    i1 = i2 ^ 1;
                                } else {
                                    if (TextUtils.isEmpty(obj.downloadInfo.chapterPreReadUrl)) {
                                        this.mPresenter.useNewRender = false;
                                        reloadChapter(obj.downloadInfo.chapterId);
                                    } else {
                                        FragmentPresenter mPresenter;
                                        FragmentPresenter presenter = mPresenter = this.mPresenter;
                                        ((BookBrowserFeePresenter) mPresenter).useNewRender = true;
                                        ((BookBrowserFeePresenter) presenter)
                                                .loadChapterPreRead(String.valueOf(obj.downloadInfo.bookId), obj);
                                    }
                                    i1 = 0;
                                }
                            } else {
                                i1 = 0;
                            }
                        } else {
                            i1 = 0;
                        }
                    } else {
                        i1 = 1;
                    }
                    // i1 is 1 for local books and for unchanged fee data. The order reaches TWS
                    // only when AI TTS is playing or TWS is working, and only when the order
                    // belongs to this book.
                    if (i1 != 0 && twsManager != null
                            && (SleepTimerHelper.isRunning() || twsManager.isWorking())) {
                        ReadOrder obj = (ReadOrder) message.obj;
                        if (obj != null) {
                            DownloadInfo downloadInfo = obj.downloadInfo;
                            if (downloadInfo == null || downloadInfo.bookId != getBookId()) {
                                break;
                            }
                            twsManager.onOrderResult(obj);
                        }
                    }
                }
                break;
            case 90072:
                {
                    BaseBookReader controller = bookController;
                    if (controller != null && !controller.isLocalBook()) {
                        int arg1 = message.arg1;
                        // Results for a different book are ignored.
                        if (arg1 != bookController.getBookItem().mBookID) {
                            break;
                        }
                        int arg2 = message.arg2;
                        String s = String.valueOf(arg1) + arg2;
                        ReadOrder order = BookBrowserFeePresenter.orderCache.get(s);
                        if (order == null) {
                            ReadOrder order1 = new ReadOrder();
                            // The "fee_preview_load_error" marker is stored so the reload happens
                            // only once per key. A later 90072 for the same chapter finds a
                            // non-empty value and does nothing. A later 90071 refuses to copy the
                            // marker into a fresh order.
                            order1.mPreReadValue = "fee_preview_load_error";
                            BookBrowserFeePresenter.orderCache.put(s, order1);
                            reloadChapter(arg2);
                        } else if (TextUtils.isEmpty(order.mPreReadValue)) {
                            order.mPreReadValue = "fee_preview_load_error";
                            reloadChapter(arg2);
                        }
                    }
                    if (twsManager != null) {
                        BaseBookReader controller2 = bookController;
                        if (controller2 != null) {
                            // A book id mismatch breaks out of the whole case, so the menu bar
                            // refresh below is skipped as well.
                            if (message.arg1 != controller2.getBookItem().mBookID) {
                                break;
                            }
                            int arg2 = message.arg2;
                            twsManager.onPreloadResult(arg2);
                        }
                    }
                    RelativeLayout layout = readMenuBar;
                    if (layout != null && layout.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                    break;
                }
            case 90073:
                {
                    SerialBookRecommender dialog = serialBookRecommender;
                    if (dialog != null) {
                        dialog.reportShow();
                    }
                    break;
                }
            case 90074:
                openBaike();
                break;
            case 90100:
                onOpenBookTask();
                importOldData(true);
                startReadTimer();
                loadReadAds();
                break;
            case 91073:
                try {
                    if (message.obj != null && bookController != null && !bookController.isLocalBook()) {
                        reloadChapter((Integer) message.obj);
                        break;
                    }
                    if (twsManager != null) {
                        int intValue = (Integer) message.obj;
                        twsManager.onChapterPackUpdated(intValue);
                    }
                    break;
                } catch (Exception e1) {
                    e = e1;
                    break;
                }
            case 99999:
                {
                    WindowReadFontList fontList = fontListWindow;
                    if (fontList != null) {
                        Object obj = message.obj;
                        if (obj instanceof FileDownloadInfor) {
                            fontList.onDownloadStatus((FileDownloadInfor) obj);
                        }
                    }
                    break;
                }
            case 200004:
                onBookOpenFinished();
                break;
            case 200005:
                pageAdVisible = false;
                break;
            case 200006:
                pageAdVisible = true;
                break;
            case 200010:
                {
                    if (getView() == null) {
                        break;
                    }
                    FragmentPresenter mPresenter = this.mPresenter;
                    if (mPresenter != null) {
                        ((BookBrowserFeePresenter) mPresenter).notifyPageChange();
                    }
                    break;
                }
            case 200203:
                showAddingBookmark();
                break;
            case 200204:
                if (layoutCore != null) {
                    Bundle data = message.getData();
                    int i1;
                    if (data != null) {
                        // An ad id of 0, or no data bundle, removes the current patch page instead
                        // of a specific one.
                        i1 = data.getInt("param_ad_id", 0);
                    } else {
                        i1 = 0;
                    }
                    if (i1 != 0) {
                        layoutCore.removePatchPage(i1);
                    } else {
                        layoutCore.removeCurtPatchPage();
                    }
                    onPatchPageRemoved(true);
                }
                break;
            case 200301:
                {
                    core engine = layoutCore;
                    if (engine != null) {
                        engine.onNextPage(0, 0);
                    }
                    break;
                }
            case 200302:
                {
                    core engine = layoutCore;
                    if (engine != null) {
                        engine.onPrevPage(0, 0);
                    }
                    break;
                }
            case 910034:
                {
                    SPHelperTemp.getInstance().setBoolean("guideOld19", true);
                    GuideUI ui = guideUI;
                    if (ui != null && ui.getGuideSN() == 19) {
                        guideUI.dismiss();
                    }
                    break;
                }
            case 920001:
                APP.hideProgressDialog();
                // Download success goes to the engine only outside batch ordering and when arg1 is
                // 1. The chapter is reloaded either way, and the batch flag is cleared last.
                if (!batchOrdering && message.arg1 == 1) {
                    layoutCore.notifyDownLoadChapFinish(true);
                }
                reloadChapter(-1);
                batchOrdering = false;
                break;
            case 920002:
                {
                    if (autoScrollPaused) {
                        APP.showToast(APP.getString(R.string.refresh_tip_error));
                        finish();
                    }
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDataInit(false);
                    }
                    break;
                }
            case 920003:
                if (!batchOrdering) {
                    APP.showProgressDialog(app.core.ResourceStrings.DEALING_TIP,
                            new OrderFeeDispatcher.ProgressCancelListener());
                }
            // There is no break here on purpose: after the dialog is shown, this case runs
            // straight on into the next case. The screen then finishes when no book is being
            // opened, or the menu bar chapter list is refreshed otherwise.
            case 920004:
                if (!isOpeningBook) {
                    finish();
                } else {
                    RelativeLayout layout = readMenuBar;
                    if (layout != null && layout.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                }
                break;
            case 920005:
                {
                    if (!isOpeningBook) {
                        Object obj = message.obj;
                        String s;
                        if (obj == null) {
                            s = "";
                        } else {
                            s = String.valueOf(obj);
                        }
                        setOpenFailResult(9, null,
                                "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                                + (s.length() > 3000 ? s.substring(0, 3000) : s));
                        finish();
                    } else {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                    RelativeLayout layout = readMenuBar;
                    if (layout != null && layout.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                    break;
                }
            case PluginRely.MSG_ADD_BOOKSHELF_SUCCESS:
                {
                    SerialBookRecommender dialog = serialBookRecommender;
                    if (dialog != null && adPatchManager != null) {
                        // When both the dialog and the patch manager exist, only the dialog is
                        // refreshed. When there is only the patch manager, the engine's patch item
                        // is reloaded instead.
                        dialog.scheduleRefresh();
                    } else if (serialBookRecommender == null && adPatchManager != null) {
                        core engine = layoutCore;
                        if (engine != null) {
                            engine.reloadChapterPatchItem(false);
                            refreshPatchAd();
                        }
                    }
                    zalverel.patch.PatchAdManager patchManager = adPatchManager;
                    if (patchManager != null) {
                        patchManager.onAdChanged(message.arg1);
                    }
                    break;
                }
            case 920008:
                startBatchCache();
                break;
            case 920017:
                checkAutoBuy();
                break;
            case 920018:
                showBuyBookPage(message);
                break;
            case 920034:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDataInit(true);
                    }
                    bookController.getBookItem().mChapterCount = bookController.getChapterCount();
                    break;
                }
            case 920035:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        int arg1 = message.arg1;
                        if (arg1 > 0) {
                            tws.setChapterFeeFlag(arg1, false);
                            LOG.D("tws", "onBookDownloadFailed  4 ");
                            twsManager.onBookDownloadFailed(message.arg1);
                        }
                    }
                    break;
                }
            case 920036:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        Object obj = message.obj;
                        if (obj instanceof Integer) {
                            tws.onChapterPackUpdated((Integer) obj);
                        }
                    }
                    break;
                }
            case 920037:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        int arg1 = message.arg1;
                        if (arg1 > 0) {
                            tws.setChapterFeeFlag(arg1, false);
                            twsManager.onChapterPackUpdated(message.arg1);
                        }
                    }
                    break;
                }
            case 920038:
                {
                    TWSManager tws = twsManager;
                    if (tws != null) {
                        tws.onBookDownloadStart(message.arg1);
                    }
                    break;
                }
            case 920039:
                {
                    int arg1 = message.arg1;
                    if (arg1 > 0) {
                        core engine = layoutCore;
                        if (engine != null) {
                            // arg1 is one-based and onGotoChap takes a zero-based index, so 3
                            // jumps to index 2. Values of 0 or less are ignored.
                            engine.onGotoChap(arg1 - 1);
                        }
                    }
                    break;
                }
            case 920041:
                {
                    FragmentPresenter mPresenter = this.mPresenter;
                    if (mPresenter != null) {
                        ((BookBrowserFeePresenter) mPresenter).onFeeInfoUpdated();
                    }
                    break;
                }
            case 1694002:
                refreshReadUI(false);
                break;
            case 1694003:
                {
                    isAddedToShelf = true;
                    APP.showToast(String.format(APP.getString(R.string.add_bookshelf_succ_with_book_name), getBookName()));
                    SerialBookRecommender dialog = serialBookRecommender;
                    if (dialog != null) {
                        dialog.scheduleRefresh();
                    }
                    DBAdapter.getInstance().uploadAddBookshelfTask();
                    break;
                }
            case 1694005:
                // Quick close is reported only for books not added to the shelf, and only when
                // progress is to be saved.
                if (!isAddedToShelf && needSaveProgress()) {
                    reportQuickClose();
                }
                finish();
                break;
            case 1694006:
                {
                    if (getView() == null) {
                        break;
                    }
                    boolean z;
                    if (message.arg1 == 1) {
                        z = true;
                    } else {
                        z = false;
                    }
                    View view = getView().findViewById(R.id.id_read_page_right_top_layout);
                    if (view == null) {
                        break;
                    }
                    if (z) {
                        // The presenter is told the same visibility.
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    FragmentPresenter mPresenter = this.mPresenter;
                    if (mPresenter != null) {
                        ((BookBrowserFeePresenter) mPresenter).setViewVisible(z);
                    }
                    break;
                }
            default:
                // not handled here: let the base class try
                i = 0;
                // Message codes with no case here fall through to the base class. A handled case
                // never consults super, because i is set to 1 before the shared return below.
                return i == 1 || super.handleMessage(message);
        }
        i = 1;
        return i == 1 || super.handleMessage(message);
    }

    public boolean isMenuLocked() {
        return menuLocked;
    }

    public void startBookDownload() {
        BookItem item = bookController.getBookItem();
        int mBookID = item.mBookID;
        AutoReadRecorder.record(getBookIdStr(), getBookName());
        boolean isDownloading;
        // Type 24 books count as downloading when either the book task or the resource task is
        // running. Other types ask the pack downloader by file.
        if (item.mType == 24) {
            isDownloading = DownloadManager.getInstance()
                    .isDownloading(SerializedEpubHelper.getChapPackTaskKey1("" + mBookID));
            if (!isDownloading) {
                isDownloading = DownloadManager.getInstance()
                        .isDownloading(SerializedEpubHelper.getChapPackTaskKey2("" + mBookID));
            }
        } else {
            isDownloading = app.velvalor.BookPackDownloader.getInstance().isPending(item.mFile);
        }
        if (isDownloading) {
            APP.showToast("\u6b63\u5728\u4e0b\u8f7d");
            return;
        }
        // With the download privilege, the book downloads at once. Otherwise a trial privilege is
        // requested, and the download starts only when the reply carries param_result true.
        if (TryUsePrivilegeManager.getInstance().hasPrivilege("type_download")) {
            downloadBook();
        } else {
            TryUsePrivilegeManager.getInstance().requestTryUsePrivilege("type_download", new Callback() {
                @Override
                public void onReply(Bundle bundle, Object... os) {
                    if (bundle != null && bundle.getBoolean("param_result", false)) {
                        BookBrowserFragment.callDownloadBook(BookBrowserFragment.this);
                    }
                }
            });
        }
    }

    public int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the resource does not exist, and the height is then 0.
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    public boolean canStartTts() {
        return TtsStartChecker.getInstance().canStart(ttsController, layoutCore, getReadPosition());
    }

    /**
     * Toggles the read menu. If the menu is already up, this call closes it and builds nothing. It
     * does nothing at all until a book is open and while a guide is on screen.
     */
    public void showReadMenu() {
        if (layoutCore == null || !layoutCore.isBookOpened()) {
            return;
        }
        if (guideUI != null && guideUI.isShowing()) {
            return;
        }
        // This idea-menu guide is scheduled before the toggle decision, so it is posted on a close
        // as well as on an open. Its checks run when the runnable fires, not now.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The guide needs a real book item. A book id of 0 skips it, as does a missing
                // controller or item.
                if (bookController == null || bookController.getBookItem() == null || bookController.getBookItem().mBookID == 0) {
                    return;
                }

                if (!layoutCore.isCurtPageSupportWriteIdea()) {
                    return;
                }
                if (!GuideUtil.needShowGuide("guide_idea_menu_bottom", 1001)) {
                    return;
                }
                if (getGuideView(BookBrowserFragment.this) == null) {
                    setGuideUI(BookBrowserFragment.this, new GuideUI());
                }
                getGuideView(BookBrowserFragment.this).postShow(getActivity(), getReadRootView(BookBrowserFragment.this), "guide_idea_menu_bottom");
            }
        }, 200);
        // Pending work is released before the toggle, so neither the close path nor the open path
        // runs with it still queued.
        releasePendingTask();
        // Window 900000000 is the id the read menu is shown under further down. If it can be
        // closed, this call acts as a close.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        // If opening is blocked only by window 900000004, that window is dismissed and the open
        // continues. Any other blocker aborts the open.
        if (!mControl.canOpenMenu()) {
            if (mControl.isShowing(900000004)) {
                mControl.dissmiss(900000004);
            } else {
                return;
            }
        }
        // The navigation bar and status-bar style are set before the delayed build, so the menu
        // lays out against the visible bars.
        SystemBarUtil.openNavigationBarForShowMenu(getActivity());

        updateStatusBarStyle();

        // The mode is captured once. It picks the build delay: 100 ms when immersive, 0 otherwise.
        // It is also handed to the new menu bar.
        final boolean immersive = isImmersiveMode();

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same open/close checks run again because the state can change during the
                // delay, for example through a second tap.
                if (mControl.canCloseMenu()) {
                    mControl.dissmiss(900000000);
                    return;
                }
                if (!mControl.canOpenMenu()) {
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    } else {
                        return;
                    }
                }

                boolean isFootterShow = bookController instanceof ChapterFooterProvider
                        && ((ChapterFooterProvider) bookController).isFooterEnabled();

                // Slider values are carried over from the previous bar before it is replaced, so
                // the progress survives a rebuild. They stay 0 when no bar existed yet.
                int curProgress = 0;
                int minVal = 0;
                int maxVal = 0;

                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                    maxVal = getReadMenuBar(BookBrowserFragment.this).mMaxValue;
                    minVal = getReadMenuBar(BookBrowserFragment.this).mMinValue;
                    curProgress = getReadMenuBar(BookBrowserFragment.this).mCurProgress;
                }

                // A fresh menu bar is built on every open. Every listener below has to be
                // reattached each time.
                setReadMenuBar(BookBrowserFragment.this, new ReadMenu_Bar(getActivity()
                        , bookController.getBookItem().mBookID
                        , layoutCore.isCurtPageSupportWriteIdea()
                        , isFootterShow
                        , hasPageAd()
                ));
                getReadMenuBar(BookBrowserFragment.this).setProgress(maxVal, minVal, curProgress);
                getReadMenuBar(BookBrowserFragment.this).setListenRead(isAdVisible);
                getReadMenuBar(BookBrowserFragment.this).setIsAIRead(hasTtsRelation);
                getReadMenuBar(BookBrowserFragment.this).isImmersive = immersive;
                getReadMenuBar(BookBrowserFragment.this).setAddBkVisible(!isAddBookBlocked(BookBrowserFragment.this) && isBookImportNeeded());
                // Night styling is chosen by the theme name prefix, not by the night-mode flag
                // that the brightness code below uses.
                applyYejianTheme(BookBrowserFragment.this, ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian"));

                getReadMenuBar(BookBrowserFragment.this).setNightCheck(isBookPaid(BookBrowserFragment.this));

                String fontName = configChanger.getRenderConfig().getFontFamily();
                // A null or empty font family is shown as the system-default label instead of a
                // blank entry.
                if (fontName == null || fontName.equals("")) {
                    fontName = "系统默认";
                }
                getReadMenuBar(BookBrowserFragment.this).setListenerFont(configChanger.getRenderConfig().getFontSize(), mFontListener, fontName);
                getReadMenuBar(BookBrowserFragment.this).setListenerStyleItem(getThemeSelectListener(BookBrowserFragment.this));
                boolean mEnableAutoBrightness;
                float mBrightness;
                // Day and night keep separate brightness values and auto flags. The slider shows
                // the set for the current mode.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    mEnableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
                    mBrightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
                } else {
                    mEnableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
                    mBrightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
                }
                // Config brightness is a fraction and the slider works in hundredths. For example,
                // 0.35 becomes 35. The cast truncates, so 0.357 also shows as 35.
                int val = (int) (mBrightness * 100);

                getReadMenuBar(BookBrowserFragment.this).initBright(val, mEnableAutoBrightness);
                getReadMenuBar(BookBrowserFragment.this).setListenerBright(new ListenerBright() {

                    @Override
                    public void onChangeBright(float val) {
                        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                            // The slider value is divided back into a fraction, so 35 is stored as
                            // 0.35. A manual change turns off auto brightness for the current mode
                            // only.
                            configChanger.neightBrightnessTo(val / 100);
                            configChanger.enableNeightAutoBrightness(false);
                        } else {
                            configChanger.brightnessTo(val / 100);
                            configChanger.enableAutoBrightness(false);
                        }
                        // This flags that the user changed brightness in this session. The value
                        // is then applied straight from config.
                        setChangeBrightness(BookBrowserFragment.this, true);

                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("val", String.valueOf(val));
                        BEvent.event("bkmu0702", arrayMap);
                        getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
                    }

                    @Override
                    public void onSwitchSys(boolean on) {
                        // This sets the day auto flag and then reads that same flag back to choose
                        // between system brightness and config brightness.
                        configChanger.enableAutoBrightness(on);
                        if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                            getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToSystem();
                        } else {
                            getBookBrowserActivity(BookBrowserFragment.this).setBrightnessToConfig();
                        }
                        AutoReadRecorder.recordSysBrightness(getBookIdString(), getChapterIdString());
                    }

                    @Override
                    public void onSwitchNight(boolean on) {
                        // The book's fine-book state is passed along, so night mode can be applied
                        // differently for those books.
                        configChanger.enableNightMode(on, bookController.isFineBook());
                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("tg", on ? "1" : "0");
                        BEvent.event("bkmu0701", arrayMap);
                    }
                });

                getReadMenuBar(BookBrowserFragment.this).setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {
                    @Override
                    public void menuOpen(int windowId) {
                        // 菜单栏打开
                        if (isScrollSuspended(BookBrowserFragment.this)) {
                            setScrollPending(BookBrowserFragment.this, false);
                        }
                        // Exposure event for the read-aloud button. It records whether listening
                        // is currently offered.
                        EventMapData event = new EventMapData();
                        event.page_type = "reading";
                        event.page_key = getBookIdText(BookBrowserFragment.this);
                        event.cli_res_type = "expose";
                        event.block_type = "button";
                        event.block_name = "朗读按钮";
                        Map ext = new HashMap();
                        ext.put("read_listen", isAdVisible ? "1" : "0");
                        event.ext = ext;
                        Util.showEvent(event);
                    }

                    @Override
                    public void menuClose(int windowId) {
                    }
                });
                dispatchMenuBarUpdate(BookBrowserFragment.this, getReadMenuBar(BookBrowserFragment.this));

                LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                // When the reader hides the system bar, opening the menu shows it again. The bar
                // is padded by the header height, or by the multi-window padding when in
                // multi-window mode. onClosed hides it again.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(getSystemBarTintManager(BookBrowserFragment.this), true);
                    getBookBrowserActivity(BookBrowserFragment.this).showSystemStatusBar();
                    if (!APP.isInMultiWindowMode) {
                        getReadMenuBar(BookBrowserFragment.this).setBarPadding(IMenu.MENU_HEAD_HEI);
                    } else {
                        applyMultiWindowPadding(BookBrowserFragment.this, getReadMenuBar(BookBrowserFragment.this));
                    }
                }
                getReadMenuBar(BookBrowserFragment.this).setMenus(IMenu.initReadMenuPortrait());

                // The page text is captured when the menu is built, not when the idea button is
                // tapped. The dialog therefore gets the page that was current at menu open.
                final String item = layoutCore.getPageContent();
                getReadMenuBar(BookBrowserFragment.this).setIdeaOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Fee preview pages do not accept ideas. Only a toast is shown.
                        if (layoutCore.isHtmlFeePageCur()) {
                            APP.showToast(R.string.book_pre_read_idea);
                            return;
                        }
                        String text = item;
                        boolean isShowSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;

                        // The dialog treats the content as a book only for a positive book id.
                        boolean isBook = bookController != null
                                && bookController.getBookItem() != null
                                && bookController.getBookItem().mBookID > 0;
                        Bundle args = IdeaDialog.createArguments(text, "", isShowSelf, isBook);
                        sendBundle(BookBrowserFragment.this, args);
                        setPendingDialog(BookBrowserFragment.this, new IdeaDialog(getActivity(), new IdeaDialog.SubmitListener() {

                            @Override
                            public void onSubmit(String content, String text, boolean ideaSelf) {
                                // Window 900000002 is dismissed before the submit is handled.
                                // onIdeaSubmit runs even for empty content. Only non-empty content
                                // goes on to updateRemarkFor.
                                mControl.dissmiss(900000002);
                                onIdeaSubmit(BookBrowserFragment.this, content, text, ideaSelf);
                                if (TextUtils.isEmpty(content)) {
                                    return;
                                }
                                updateRemarkFor(BookBrowserFragment.this, content, text, ideaSelf);
                            }
                        }, args));
                        getIdeaDialog(BookBrowserFragment.this).show();

                        //微想法
                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("way", "0");
                        BEvent.event("bkmu_idea", arrayMap);
                        // After the idea dialog is started, the menu is closed if it can be.
                        if (mControl.canCloseMenu()) {
                            mControl.dissmiss(900000000);
                        }
                    }
                });
                getReadMenuBar(BookBrowserFragment.this).setListenerWindowStatus(new ListenerWindowStatus() {

                    @Override
                    public void onOpened(int windowId) {

                    }

                    @Override
                    public void onClosed(int windowId) {
                        // This undoes the status-bar reveal made on open. It applies only when the
                        // reader normally hides the system bar.
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(getSystemBarTintManager(BookBrowserFragment.this), false);
                            getBookBrowserActivity(BookBrowserFragment.this).hideSystemStatusBar();
                        }
                        // The navigation bar is left open while window 900000001 is showing, or
                        // when the activity is gone or finishing.
                        if (mControl.isShowing(900000001)) {
                            return;
                        }
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        SystemBarUtil.closeNavigationBar(getActivity());
                    }
                });

                getReadMenuBar(BookBrowserFragment.this).setListenerMenuBar(new ListenerMenuBar() {

                    @Override
                    public void onMenuBar(int windowId, int menuid, int x, int y) {
                        switch (menuid) {

                            // The menu is dismissed first and the fragment finishes 100 ms later,
                            // so the dismissal starts before the screen goes away.
                            case 1: {
                                BEvent.event("bkmu01");
                                mControl.dissmiss(windowId);
                                getHandler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        BookBrowserFragment.this.finish();
                                    }
                                }, 100);
                                break;
                            }
                            case 2:
                                searchBook(BookBrowserFragment.this);
                                AutoReadRecorder.recordSearch(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickSearch", "1");
                                break;
                            case 3:
                                // Bookmarks cannot be added on fee, patch-only, temporary-chapter
                                // or patch pages. The early return skips recording and the
                                // navigation-bar close.
                                if (layoutCore.isHtmlFeePageCur() || layoutCore.isOnlyContainChapterPatchCur() || layoutCore.isTempChapterCur() || layoutCore.isPatchPageCur()) {
                                    APP.showToast(R.string.book_pre_read_book_mark);
                                    return;
                                }
                                TaskMgr.getInstance().addFeatureTask(7);
                                // In this branch, true from onLongPress counts as failure. True
                                // from isTouchOnLink counts as success, after which the
                                // highlighter reloads its marks from the controller.
                                if (bookController.onLongPress(null, 0, 0)) {
                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                } else if (bookController.isTouchOnLink(null, 0, 0)) {
                                    if (getHighLighter(BookBrowserFragment.this) != null) {
                                        getHighLighter(BookBrowserFragment.this).setBookMarks(bookController.getBookMarks());
                                    }
                                    // The page is redrawn unless effect mode is 3 in single-page
                                    // layout. In that one case no refresh is issued.
                                    if (layoutCore.getcurrentEffectMode() != 3
                                            || layoutCore.isTwoPage()) {
                                        layoutCore.onRefreshPage(false);
                                    }
                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_success));
                                } else {
                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                }
                                SystemBarUtil.closeNavigationBar(getActivity());

                                AutoReadRecorder.recordAddLabel(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineAddLabel", "1");
                                break;
                            case 4: {
                                BEvent.event("func_more");
                                float density = getResources().getDisplayMetrics().density;
                                // Low-density screens get a wider menu: 170 dp at density 1.5 or
                                // lower, 150 dp above it. For example, 150 dp at density 2.0 is
                                // 300 px.
                                int alertMenuWidth = density <= 1.5 ? 170 : 150;
                                alertMenuWidth = Util.dipToPixel(APP.getAppContext(), alertMenuWidth);
                                ReadMoreMenuHelper menuHelper = new ReadMoreMenuHelper(bookController);
                                // The update-reminder option is offered only for a non-fine book
                                // with mBookOverStatus 0 and a nonzero book id. Several later
                                // options also require a nonzero book id.
                                menuHelper.showMenu(getActivity(), mControl, this,
                                        bookController != null && !bookController.isFineBook()
                                                && bookController.getBookItem().mBookOverStatus == 0
                                                && bookController.getBookItem().mBookID != 0,
                                        isFullscreenMode(BookBrowserFragment.this), true, true, y, alertMenuWidth,
                                        getHighLighter(BookBrowserFragment.this).currPageIsHasBookMark(), true, bookController.getBookItem().mBookID != 0, bookController.getBookItem().mBookID != 0, bookController);
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickMore", "");
                                break;
                            }
                            case 6: {
                                mControl.dissmiss(windowId);
                                ((BookBrowserFeePresenter) getPresenterRef(BookBrowserFragment.this)).loadVipInfo();
                                break;
                            }
                            case 18: {
                                setShuzhaiMode(BookBrowserFragment.this, true);
                                APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                                AutoReadRecorder.recordAddShelf(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickAddLibrary", "");

                                // The serial book recommender is refreshed only if one exists. The
                                // add-to-shelf task is then uploaded.
                                if (getSerialBookRecommender(BookBrowserFragment.this) != null) {
                                    getSerialBookRecommender(BookBrowserFragment.this).scheduleRefresh();
                                }
                                // 添加到书架后上传服务器
                                DBAdapter.getInstance().uploadAddBookshelfTask();
                                break;
                            }
                            case 47: {
                                startBookDownload();
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickDownload", "");
                                break;
                            }
                            case 21: {

                                // Update reminders need a logged-in user. Without one, login is
                                // started and nothing is recorded.
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(getActivity());
                                    return;
                                }
                                // With notifications disabled and not in fullscreen mode, the
                                // permission dialog replaces the request.
                                if (!PushDispatcher.isPushEnabled() && !isFullscreenMode(BookBrowserFragment.this)) {
                                    showPushPermissionDialog();
                                    return;
                                }
                                requestUpdateNotify();
                                AutoReadRecorder.recordUpdateReminder(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickUpdateReminder", "1");
                                break;
                            }
                            case 22:
                                forRefreshPageStatus(BookBrowserFragment.this);
                                break;
                            case 38:
                                mControl.dissmiss(windowId);
                                openSettings(BookBrowserFragment.this);
                                break;
                            case 39: {
                                mControl.dissmiss(windowId);
                                rebuildViews(BookBrowserFragment.this);
                                ArrayMap arrayMap = new ArrayMap<>();
                                arrayMap.put("page_type", "reading");
                                // The page name and key are added only when a book item exists.
                                // The event is still sent without them.
                                if (bookController != null && bookController.getBookItem() != null) {
                                    arrayMap.put("page_name", bookController.getBookItem().mName);
                                    arrayMap.put("page_key", bookController.getBookItem().mBookID);
                                }
                                arrayMap.put("cli_res_type", "open_vip");
                                BEvent.clickEvent(arrayMap, true, null);
                                break;
                            }
                            case 8: {
                                BaseBookReader controller = bookController;
                                if (controller != null && controller.getBookItem() != null && controller.getBookItem().mBookID > 0) {
                                    // The per-book recent circle count is reset to 0 before
                                    // opening the circle. A book id of 0 or below skips the reset.
                                    SPHelper.getInstance().setInt("circle_recent_count" + bookController.getBookItem().mBookID, 0);
                                }

                                openBookCircle(BookBrowserFragment.this);
                                break;
                            }
                            case 9: {
                                if (layoutCore.isHtmlFeePageCur()) {
                                    APP.showToast(R.string.book_pre_read_tts);
                                    return;
                                }
                                // A null controller passes this check and falls through to the
                                // privilege check.
                                if (bookController != null && !bookController.canShowDictionary()) {
                                    APP.showToast(R.string.book_forbiden_tts);
                                    return;
                                }
                                // With the privilege already held, listening opens at once.
                                // Otherwise a try-use request is made, and the menu stays open
                                // until the reply grants it.
                                if (TryUsePrivilegeManager.getInstance().hasPrivilege("type_tts")) {
                                    mControl.dissmiss(windowId);
                                    openListeningActivity(BookBrowserFragment.this);
                                } else {
                                    TryUsePrivilegeManager.getInstance().requestTryUsePrivilege("type_tts", new Callback() {
                                        @Override
                                        public void onReply(Bundle result, Object... args) {
                                            // A null reply, or param_result false or absent,
                                            // leaves the menu open and does nothing.
                                            if (result == null) {
                                                return;
                                            }
                                            //得到结果
                                            if (result.getBoolean("param_result", false)) {
                                                TryUsePrivilegeManager.getInstance().setTryUseTip("type_tts",
                                                        result.getString("param_result_tip", ""));
                                                //去掉菜单，打开听书
                                                mControl.dissmiss(windowId);
                                                openListeningActivity(BookBrowserFragment.this);
                                            }
                                        }
                                    });
                                }
                                // The tap is recorded right away, whether or not listening
                                // actually opened.
                                AutoReadRecorder.recordTts(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickTTS", "");
                                break;
                            }
                            case 10: {
                                BEvent.event("check_issues");
                                handleCheckIssues(BookBrowserFragment.this, windowId);
                                break;
                            }
                            case 11:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 12: {

                                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                                arrayMap.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                                arrayMap.put("bid", String.valueOf(bookController.getBookItem().mBookID));
                                // The chapter is reported as the current index plus one. For
                                // example, index 0 is sent as 1.
                                arrayMap.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                                arrayMap.put("type", "book");
                                BEvent.event("bkReward", arrayMap);

                                // The book id is appended directly to the end of the base reward
                                // URL, followed by the pk and type parameters.
                                String url = URL.URL_BOOK_REWARD
                                        + bookController.getBookItem().mBookID
                                        + "&pk=client_reReward"
                                        + "&type=book";
                                OnlineNavigator.openWebPage(getActivity(), url, false, false);
                                break;
                            }
                            case 14: {
                                // The switch-off is persisted before handleBookClose runs.
                                SPHelper.getInstance().setIdeaSwitch(false);
                                handleBookClose(BookBrowserFragment.this);
                                APP.showToast(R.string.toast_close_idea);

                                AutoReadRecorder.recordIdeaSwitch(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickComment", "1");
                                break;
                            }
                            case 15: {
                                // The switch-on is persisted and ideas are enabled before
                                // handleBookClose runs.
                                SPHelper.getInstance().setIdeaSwitch(true);
                                getIdeaManager(BookBrowserFragment.this).refreshIdeas(getBookIdOf(BookBrowserFragment.this) + 1, getConfigCallback(BookBrowserFragment.this));
                                handleBookClose(BookBrowserFragment.this);
                                APP.showToast(R.string.toast_open_idea);

                                AutoReadRecorder.recordIdeaSwitch(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickComment", "1");
                                break;
                            }
                            case 16:
                                TaskMgr.getInstance().addFeatureTask(7);
                                ArrayList<BookMark> marks = new ArrayList<BookMark>();
                                // Marks on the current page are gathered first and removed after
                                // the loop. Removing during iteration would break the for-each
                                // over the same list.
                                for (BookMark mark : getHighLighter(BookBrowserFragment.this).getBookMarks()) {
                                    boolean isOk = layoutCore.isPositionInCurPage(mark.mPositon);
                                    if (isOk) {
                                        marks.add(mark);
                                    }
                                }
                                // Nothing changes when the page has no marks, but the navigation
                                // bar still closes and the tap is still recorded.
                                if (marks.size() > 0) {
                                    // When addBookMarks returns true, the gathered marks are
                                    // dropped locally and the delete toast is shown. When it
                                    // returns false, the local list is reloaded from the
                                    // controller.
                                    if (bookController.addBookMarks(marks)) {
                                        getHighLighter(BookBrowserFragment.this).getBookMarks().removeAll(marks);
                                        applyHighLightList(BookBrowserFragment.this, marks);
                                        APP.showToast(getResources().getString(R.string.toast_read_del_mark_success));
                                    } else {
                                        getHighLighter(BookBrowserFragment.this).setBookMarks(
                                                bookController.getBookMarks());
                                    }
                                    if (layoutCore.getcurrentEffectMode() != 3
                                            || layoutCore.isTwoPage()) {
                                        layoutCore.onRefreshPage(false);
                                    }
                                }
                                SystemBarUtil.closeNavigationBar(getActivity());

                                AutoReadRecorder.recordAddLabel(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineAddLabel", "1");
                                break;
                            case 42: {
                                KnowledgeEntityHelper.getInstance().toggleSwitch(BookBrowserFragment.this.getActivity());
                                // The layout core's keyword mode is set from the user switch as it
                                // stands after the toggle.
                                layoutCore.setOpenGraphKeywordMode(KnowledgeEntityHelper.getInstance().isUserSwitchOn());
                                handleBookClose(BookBrowserFragment.this);
                                break;
                            }
                            case 43: {

                                // Book detail opens only when the book id text is non-empty.
                                // Otherwise nothing is recorded.
                                if (!TextUtils.isEmpty(getBookIdText(BookBrowserFragment.this))) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bookid", String.valueOf(getBookIdText(BookBrowserFragment.this)));
                                    PageRouter.openUrlWebOption(getActivity(),
                                            "plugin://pluginwebdiff_bookdetail/BookDetailFragment", bundle,
                                            -1, true);
                                    AutoReadRecorder.recordBookDetail(getBookIdString(), getChapterIdString());
                                    AnalyticsTracker.trackButtonClick("阅读器", "readMachineEnterBookDetail", "1");
                                }
                                break;
                            }
                            case 44: {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PageRouter.openUrlWebOption(getActivity(),
                                                "plugin://pluginwebdiff_social/DriftBottleListFragment", null, -1, true);
                                    }
                                };
                                // The page opens only after the login check lets the runnable run.
                                Util.checkLoginOrExecute(getActivity(), runnable);
                                break;
                            }
                            default:
                                break;
                        }

                    }
                });
                getReadMenuBar(BookBrowserFragment.this).setIWindowMenu(new IWindowMenu() {
                    @Override
                    public void onLongClickItem(MenuItem item, View v) {

                    }

                    @Override
                    public void onClickItem(MenuItem item, View v) {
                        // A null item is ignored.
                        if (item == null) {
                            return;
                        }
                        switch (item.mId) {

                            case 1:
                                showAutoFlipWindow(BookBrowserFragment.this);
                                AutoReadRecorder.recordAutoFlip(getBookIdString(), getChapterIdString());
                                break;
                            case 3:
                                showBrightnessWindow(BookBrowserFragment.this);
                                AutoReadRecorder.recordBrightAdjust(getBookIdString(), getChapterIdString());
                                AnalyticsTracker.trackButtonClick("阅读器", "readMachineBrightAdjustment", "");
                                break;
                            case 4:
                                showMoreSettings(BookBrowserFragment.this, getReadMenuBar(BookBrowserFragment.this));
                                break;
                            case 5:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                // The navigation bar closes first, and the rest runs 200 ms later.
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        applyBrightness(BookBrowserFragment.this, false);

                                        AutoReadRecorder.recordDirectory(getBookIdString(), getChapterIdString());
                                        AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickDirectory", "");
                                    }
                                }, 200);
                                break;
                            case 6:
                                cRelayout(BookBrowserFragment.this);
                                break;
                            case 7:
                                triggerLayoutRefresh(BookBrowserFragment.this);
                                break;
                            case 9:
                                onReadMenuListenClick(BookBrowserFragment.this);
                                break;
                            case 14:
                                onReadMenuIdeaClick(BookBrowserFragment.this);
                                break;
                            case 38:
                                onReadMenuSettingClick(BookBrowserFragment.this);
                                break;
                            default:
                                break;
                        }
                    }
                });
                getReadMenuBar(BookBrowserFragment.this).setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                    @Override
                    public void onViewShow(int itemId, View view) {
                        switch (itemId) {
                            case 4:
                                // The red dot on item 4 shows when the book has recent circle
                                // activity. It also shows for a valid book when the knowledge
                                // entry is shown for the first time and its global switch is off.
                                if (ReadMoreMenuHelper.getRecentCount(getCurrentBookId()) > 0
                                        || (getCurrentBookId() > 0
                                        && KnowledgeEntityHelper.getInstance().isFirstShow()
                                        && !KnowledgeEntityHelper.getInstance().isGlobalSwitchOn())) {
                                    view.setVisibility(View.VISIBLE);
                                } else {
                                    view.setVisibility(View.GONE);
                                }
                                break;
                            case 9:
                                //检测听书插件是否需要更新
                                String ttsPluginName = "plugin_tts";
                                String filePath = FileDownloadConfig.getDownloadFullPath(ttsPluginName);
                                FileDownload downloadInfo = FileDownloadManager.getInstance().getTask(filePath);
                                // A local version that was never stored reads as 0.0. Any
                                // published remote version then compares as newer.
                                float localVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0.0f);
                                PluginInstaller installer = new PluginInstaller(ttsPluginName);
                                double remoteVersion = PluginUtil.getPluginNewestVersion(ttsPluginName);
                                // The update dot needs three things: an existing download task for
                                // the plugin, a remote version above the stored one, and the
                                // installer's agreement that an update exists.
                                if (downloadInfo != null && localVersion < remoteVersion && installer.hasUpdate(remoteVersion)) {
                                    view.setVisibility(View.VISIBLE);
                                } else {
                                    view.setVisibility(View.GONE);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                // 听书【收听按钮】
                getReadMenuBar(BookBrowserFragment.this).setAudioShowClickListener(new PlayTrendsView.IEventListener() {
                    @Override
                    public void onFirstVisible() {
                        // The exposure event is sent once. The loaded flag blocks later sends
                        // until something resets it.
                        if (!isAdLoaded(BookBrowserFragment.this)) {
                            ArrayMap<String, String> arrayMap = new ArrayMap<>();
                            arrayMap.put("page_type", "reading");
                            arrayMap.put("page_key", getBookIdString());
                            arrayMap.put("cli_res_type", "expose");
                            arrayMap.put("block_type", "fn_play");
                            BEvent.showEvent(arrayMap, true, null);
                            setAdLoaded(BookBrowserFragment.this, true);
                        }
                    }

                    @Override
                    public void onClick() {
                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("page_type", "reading");
                        arrayMap.put("page_key", getBookIdString());
                        arrayMap.put("cli_res_type", "fn_play");
                        BEvent.clickEvent(arrayMap, true, null);
                    }
                });

                // The menu is registered under 900000000, the id that canCloseMenu and the dismiss
                // calls above refer to.
                mControl.show(900000000, getReadMenuBar(BookBrowserFragment.this));
                AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickEvokeMenu", "");
                // Resource type 1 marks the book as a magazine for the menu bar.
                getReadMenuBar(BookBrowserFragment.this).isMagazine(bookController.getBookItem().mResourceType == 1);
                // The gift guide shows 200 ms after the menu. It needs no page ad, a real book id,
                // a gift guide not yet shown, an enabled chapter footer, and a gift shown in the
                // bar (that check is skipped if the bar is gone).
                getReadRootView(BookBrowserFragment.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasPageAd()) {
                            return;
                        }
                        if (bookController == null || bookController.getBookItem() == null || bookController.getBookItem().mBookID == 0) {
                            return;
                        }
                        boolean isSendGiftGuideShown = SPHelperTemp.getInstance().getBoolean("guide_send_gift", false);
                        if (isSendGiftGuideShown) {
                            return;
                        }
                        boolean isFooterShown = bookController instanceof ChapterFooterProvider && ((ChapterFooterProvider) bookController).isFooterEnabled();
                        if (!isFooterShown) {
                            return;
                        }
                        if (getReadMenuBar(BookBrowserFragment.this) != null && !getReadMenuBar(BookBrowserFragment.this).isGiftShown()) {
                            return;
                        }
                        if (getGuideView(BookBrowserFragment.this) == null) {
                            setGuideUI(BookBrowserFragment.this, new GuideUI());
                        }
                        getGuideView(BookBrowserFragment.this).postShow(getActivity(), getReadRootView(BookBrowserFragment.this), "guide_send_gift");
                    }
                }, 200);
                // The free-ad button follows free mode at the moment of building. It is not
                // updated while the menu stays open.
                if (isFreeModeActive()) {
                    getReadMenuBar(BookBrowserFragment.this).showFreeAdButton();
                } else {
                    getReadMenuBar(BookBrowserFragment.this).hideFreeAdButton();
                }
            }

        }, immersive ? 100 : 0);
    }

    @Override
    public List<String> loadChapterGraphKeyword(int chapterIndex) {
        if (!KnowledgeManager.getInstance().isUserSwitchOn()){
            return null;
        }
        List<String> keywordList = null;
        if (bookController != null && bookController.getBookItem() != null && bookController.getBookItem().mBookID > 0 && chapterIndex >= 0) {
            keywordList = KnowledgeManager.getInstance().loadEntities("" + bookController.getBookItem().mBookID, chapterIndex, bookController.getPageIndex());
        }
        return keywordList;
    }

    @Override
    public byte[] loadToken(int bookId, int chapterIndex) {
        final StringBuilder bookKey = new StringBuilder();
        byte[] result = DrmTokenTask.getDrmTokenBytes(bookId, chapterIndex, bookKey);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPendingBookKey(BookBrowserFragment.this, bookKey.toString());
            }
        });
        return result;
    }

    /**
     * Same as openPurchasePage with packAccept false.
     */
    public void buyChapter(int popType) {
        openPurchasePage(popType, false);
    }

    public void openPurchasePage(int popType, final boolean packAccept) {
        int type = Device.getNetType();
        // A net type of -1 is treated as offline; nothing is launched or logged.
        if (type == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);

        int bookID = this.layoutCore.getBookProperty().getBookId();
        int chapterID;
        String feeURL = null;

        if (!isSpecialBookType()) {
            // The scan starts one past the chapter of the current position. For example, if the
            // position is in chapter 4, the scan starts at 5. If chapter 5 is missing, the URL
            // carries cid=6.
            chapterID = core.getPositionChapIndex(this.layoutCore.getPosition()) + 1;
            String chapDir = PATH.getChapDir();
            File dir = new File(chapDir);
            // Aborts before building any intent when the chapter directory is absent.
            if (!dir.exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }

            // advance to the first missing chapter that is not on disk yet
            while (bookController.getPageIndex() > chapterID) {
                String path = PATH.getChapPathName(bookID, chapterID);
                LOG.I("LOG", "bookID:" + bookID + " chapID:" + chapterID);
                if (this.layoutCore.isMissingChap(chapterID) && !new File(path).exists()) {
                    break;
                }
                chapterID++;
            }

            feeURL = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + (chapterID + 1) + "&pk=client_bkOrder&pca=ReadMenu" + "&vBuy=" + popType;
        } else {
            // Special book types skip the disk scan and use the current chapter plus one.
            // batchOrdering is set, and packAccept only picks the pay key.
            chapterID = bookController.getCurrentChapterIndex() + 1;
            batchOrdering = true;
            String payKey = packAccept ? "client_downchapter" : "client_bkOrder";
            feeURL = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + chapterID + "&pk=" + payKey + "&pca=ReadMenu" + "&vBuy=" + popType;
        }
        WindowManager2.getInstance().setHtmlCallback(mUrlCallback);
        intent.putExtra("feeUrl", feeURL);
        // The result arrives in onActivityResult under request code 4096.
        startActivityForResult(intent, 4096);
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);

        // Logged only after the fee screen was actually launched; the early returns skip it.
        Map<String, String> par = new ArrayMap<>();
        par.put("page_type", "reading");
        par.put("page_key", bookId);
        par.put("cli_res_type", "buy");
        BEvent.clickEvent(par, true, null);
    }

    public void onTouchOrigin() {
        if (bookController != null) {
            bookController.onTouch(0.0F, 0.0F);
        }
    }

    public boolean shouldShowReadRecommend() {
        // Shown at most once per calendar day, and only while a book is opening. A stored value of
        // 0 means it was never shown.
        if (!isOpeningBook) {
            return false;
        }
        long lastShowDate = SPHelper.getInstance().getLong("SP_LAST_SHOW_READ_RECOMMEND_TASK_DATE", 0L);
        return !DATE.isSameDayOfMillis(System.currentTimeMillis(), lastShowDate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8451: {
                layoutCore.onStopAutoScroll();
                // -1 is Activity.RESULT_OK.
                if (-1 == resultCode) {
                    checkAccountChange();
                }
                // In auto-switch mode, success posts message 413 and leaves the flags set. Any
                // other result clears the flags and closes the reader, unless a special-type book
                // is still opening.
                if (autoSwitch) {
                    if (-1 == resultCode) {
                        getHandler().sendEmptyMessage(413);
                    } else {
                        autoSwitch = false;
                        chapterIndex = -1;
                        if (!isSpecialBookType() || !isOpeningBook) {
                            finish();
                        }
                    }
                    return;
                }
                if (twsManager != null) {
                    twsManager.onRetryChapter(-1 == resultCode);
                }
                break;
            }
            case 4096: {
                hideProgressDialog();
                // Result codes other than -1 and 0 do nothing here but still reach the reset
                // below.
                switch (resultCode) {
                    case -1: {
                        boolean needUpdate = data != null && data.getBooleanExtra("downloadWholeBook", false);
                        if (needUpdate) {
                            requestChapterPackDownload();
                        }

                        if (autoSwitch) {
                            //是否更新书籍详情
                            if (!isSpecialBookType()) {
                                PluginRely.mRefreshBookDetail = true;
                            }
                        }
                        // Must run before autoSwitch and chapterIndex are reset further down,
                        // since it reads both.
                        tryStartSerializedEpubOrder(autoSwitch, chapterIndex);

                        if (data != null && data.getBooleanExtra("from_login", false)) {
                            buyChapter(0);
                        }
                        if (chapterController != null) {
                            OrderFeeDispatcher.getInstance()
                                    .bindListener(getBookItemIdString(), getProgressListener());
                        }

                        break;
                    }
                    case 0: {
                        if (twsManager != null) {
                            twsManager.onChapterDownloadCancelled(getCurrentChapterIndex());
                        }
                        layoutCore.onStopAutoScroll();
                        // destroyed is cleared so message 627 is sent only once per such cancel.
                        if (destroyed && isAutoFlip) {
                            getHandler().sendEmptyMessage(627);
                            destroyed = false;
                        }
                        ttsController.stopTtsWithReason(BID.TTSStopBy.fee, true);

                        if (mControl.isShowing(900000004)) {
                            mControl.dissmiss(900000004);
                        }
                        if (autoSwitch) {
                            autoSwitch = false;
                            chapterIndex = -1;
                            if (!isSpecialBookType() || !isOpeningBook) {
                                finish();
                            }
                            return;
                        }
                        if (!isOpeningBook) {
                            finish();
                        }
                        break;
                    }
                }
                // Reset after any non-returning result, so the next purchase starts with
                // autoSwitch off, no chapter and auto-flip on.
                autoSwitch = false;
                chapterIndex = -1;
                isAutoFlip = true;
                break;
            }
            case 8457: {
                if (-1 == resultCode && data != null && data.getStringExtra("gift") != null) {
                    try {
                        String giftJson = data.getStringExtra("gift");
                        JSONObject object = new JSONObject(giftJson);
                        GiftResponse.ReceivedGift gift = new GiftResponse.ReceivedGift();
                        // Missing keys give 0 or an empty string through optInt/optString. A JSON
                        // parse failure leaves the gift unapplied.
                        gift.giftId = object.optInt("gift_id");
                        gift.image = object.optString("image");
                        gift.userName = object.optString("user_name");
                        gift.userNick = object.optString("user_nick");
                        gift.commentStyle = object.optInt("comment_style");
                        gift.defaultComment = object.optString("default_comment");
                        gift.giftName = object.optString("gift_name");
                        gift.arc = object.optInt("arc");
                        applyChapterCallback(gift);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case 9: {
                applyReadConfig();
                setupTouchListeners();

                if (backgroundThemeWindow != null) {
                    backgroundThemeWindow.resetCurrentTheme();
                    WindowReadFont shield = (WindowReadFont) mControl.getWindow(900000001);
                    if (shield != null) {
                        shield.changeThemeSelected(backgroundThemeWindow.getCustomSummary());
                    }
                }
                refreshIdeaPanel();
                break;
            }
            case PluginRely.CODE_LOGIN_ACTIVITY: {
                if (Activity.RESULT_OK == resultCode) {
                    // The idea dialog is checked through its Dialog view. submit2 runs only while
                    // it is showing and already marked submitted.
                    Dialog dialog = ideaDialog;
                    if (dialog != null && dialog.isShowing()) {
                        if (ideaDialog.submitted) {
                            ideaDialog.submit2();
                        }
                    }
                    checkAccountChange();
                }
                break;
            }
            case 36866: {
                if (Activity.RESULT_OK == resultCode) {
                    requestUpdateNotify();
                }
                break;
            }
            case 37683: {
                // Both returns here also skip the common tail at the end of the method.
                if (chapterRecController == null) {
                    return;
                }
                ChapterRec.LocalBookRecommendBean recommendBean = chapterRecController.localRec;
                if (recommendBean == null || recommendBean.getChapterInterval() <= 0
                        || chapterRecController.localRec.getBooks() == null
                        || chapterRecController.localRec.getBooks().size() == 0) {
                    return;
                }
                int bookIndex = ChapterRecController.DEFAULT_INDEX;
                // The static pending index is cleared before use, so a selection is applied at
                // most once.
                ChapterRecController.DEFAULT_INDEX = -1;
                if (bookIndex >= 0) {
                    ChapterRec.LocalBookRecommendBean.BooksBean bean = ChapterRecController.getRecBook(bookIndex, chapterRecController.localRec);
                    if (bean != null) {
                        boolean inShelf;
                        // With a related book id, either id being on the shelf counts as in shelf.
                        if (bean.getRelationBookId() > 0) {
                            inShelf = DBAdapter.getInstance().queryBookIDIsExist(bean.getId())
                                    || DBAdapter.getInstance().queryBookIDIsExist(bean.getRelationBookId());
                        } else {
                            inShelf = DBAdapter.getInstance().queryBookIDIsExist(bean.getId());
                        }
                        // No change in shelf state means no chapter patch reload and no page
                        // refresh.
                        if (bean.isAddShelf() == inShelf) {
                            return;
                        }
                        bean.setAddShelf(inShelf);
                        if (layoutCore != null) {
                            layoutCore.reloadChapterPatchItem(false);
                            scheduleRefreshPage();
                        }
                    }
                }
                break;
            }
            case 17:
            case 18: {
                applyReadConfig();
                layoutCore.applyConfigChange();
                // Back from the settings, the screen is switched only when it does not show the
                // direction saved there.
                if ((bookBrowserActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        != (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1)) {
                    switchScreenOrientation();
                }
                setupTouchListeners();
                updateStatusBarStyle();
                bookView.requestLayout();
                refreshIdeaPanel();
                // The navigation bar is hidden only when the activity already has the configured
                // orientation, the book is not ready, the app is not in multi-window mode and no
                // overlay is showing.
                if (bookBrowserActivity.getRequestedOrientation() == ConfigMgr.getInstance().getReadConfig().mScreenDirection
                        && !isBookReady() && !APP.isInMultiWindowMode) {
                    if (readOverlay == null || !readOverlay.isShowing()) {
                        hideNavigationBarIfNeeded();
                    }
                }
                break;
            }
            case 12291: {
                PluginRely.hideProgressDialog(getActivity());
                PluginRely.pauseBookClub();
                if (twsManager != null) {
                    // The fee outcome is forwarded only under the feature switch or while TWS
                    // waits for a fee. Resume and refresh run whenever twsManager exists.
                    if (FeatureSwitch.isEnabled() || twsManager.isWaitingForFee()) {
                        String feeKey = null;
                        if (data != null) {
                            feeKey = data.getStringExtra("feeKey");
                        }
                        if (resultCode == 0) {
                            twsManager.onFeeCancelled(feeKey);
                        } else if (resultCode == -1) {
                            twsManager.onFeeSuccess(feeKey);
                        }
                    }
                    twsManager.resume();
                    twsManager.refresh();
                }
                break;
            }
            case 12292: {
                if (twsManager != null) {
                    twsManager.onSettingsResult();
                }
                break;
            }
            case 12289: {
                if (KnowledgeManager.getInstance().isGlobalSwitchOn()) {
                    KnowledgeManager.getInstance().showLeadDialog(getActivity());
                }
                if (layoutCore != null) {
                    layoutCore.exitHighlight();
                }
                // Acts only on result code 12290 with data. The tag keeps the position from before
                // the jump.
                if (resultCode == 12290 && knowledgeFloatView != null && data != null) {
                    setContainerVisible(true);
                    if (layoutCore != null) {
                        knowledgeFloatView.setTag(layoutCore.getPosition());
                    }
                    //知识图谱点击跳转
                    final int jumpChapterId = data.getIntExtra("intent_key_knowledge_jump_chap", getCurrentChapterIndex());
                    if (layoutCore != null && getHandler() != null) {
                        // The jump is delayed 200 ms and rechecks layoutCore, since it may be gone
                        // by then. The value is shifted down by one: an extra of 7 calls
                        // onGotoChap(6).
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (layoutCore != null) {
                                    layoutCore.onGotoChap(jumpChapterId - 1);
                                }
                            }
                        }, 200L);

                    }
                }
                break;
            }
        }

        // Checked for any request code. posid joins book and chapter, e.g. book 1024 in chapter 3
        // gives "1024_pos_3".
        if (resultCode == 8449) {
            ArrayMap map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getP1());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(1));
            map.put("adid", adId);
            map.put("posid", bookController.getBookItem().mBookID + "_pos_" + bookController.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 4, map);
        }
        updateSystemBarForMenu();
        reloadChapter(-2);
    }

    @Override
    public boolean onBackPress() {
        finish();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chapterIndex3 = -1;
        bookBrowserActivity = (Activity_BookBrowser_TXT) getActivity();
        adShowing = false;
        exitSaved = false;
        chapterLoaded2 = false;
        mLastPageOffset = 0;
        zalverel.chaptercomment.ChapterCommentManager.getInstance().registerListener();
        // Arguments are read only when no reader exists yet. If the view is recreated with an
        // existing controller, the earlier path, id and flags are kept.
        if (bookController == null) {
            Bundle args = getArguments();
            bookFilePath = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_PATH);
            bookId = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_ID, "");
            int iChapIndex = args.getInt(Activity_BookBrowser_TXT.KEY_CHAP_INDEX, -1);
            boolean isInBookShelf = args.getBoolean(Activity_BookBrowser_TXT.KEY_IS_IN_BOOKSHELF, false);
            boolean isDirect = args.getBoolean(Activity_BookBrowser_TXT.KEY_IS_DIRECT, false);
            adShowing = args.getBoolean(Activity_BookBrowser_TXT.KEY_AD_SHOWING, false);
            chapterCount = args.getInt(Activity_BookBrowser_TXT.KEY_CHAPTER_COUNT, 0);
            bookDetailData = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_DETAIL_DATA, "");
            bookDetailTag = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_DETAIL_TAG, "");
            // An empty or missing path also clears the static start-index flag, so it cannot leak
            // into the next opened book. Returning null leaves the fragment without a view while
            // the activity finishes.
            if (bookFilePath == null || "".equals(bookFilePath)) {
                Activity_BookBrowser_TXT.sApplyStartIndex = false;
                applyTurnMode(5);
                getActivity().finish();
                return null;
            }
            bookController = BaseBookReader.createForFile(bookFilePath);
            if (bookController != null) {
                bookController.setPageTurnEnabled(adShowing);
                // A bookId passed in the arguments wins. The book item's id is used only when none
                // was given.
                if (bookController.getBookItem() != null && TextUtils.isEmpty(bookId)) {
                    bookId = bookController.getBookItem().mBookID + "";
                    app.bookshelf.links.PriceRemindManager.getInstance().removeBookFromRemind(bookController.getBookItem().mBookID);
                }
            }
            // The start chapter from the arguments is applied only on first open from outside the
            // bookshelf, and only while the static flag is still set. It overrides the stored read
            // position.
            if (bookController != null && iChapIndex >= 0 && !isInBookShelf && Activity_BookBrowser_TXT.sApplyStartIndex) {
                // The second argument is 1 only for chapter 0 when detail data was passed. For
                // example, index 0 with detail data gives createPosition(0, 1, false), and index 3
                // gives createPosition(3, 0, false).
                String readPos = core.createPosition(iChapIndex, (!TextUtils.isEmpty(bookDetailData) && iChapIndex == 0) ? 1 : 0, false);
                if (readPos != null) {
                    bookController.setReadPosition(readPos);
                }
                chapterGraphLoaded = true;
            }
            if (bookController != null && isDirect) {
                // This assumes the controller always has a book item when isDirect is set.
                bookController.getBookItem().mShelfHide = true;
            }
            Activity_BookBrowser_TXT.sApplyStartIndex = false; // 已经使用过该参数,防止其他地方再次使用该参数
        }

        if (!TextUtils.isEmpty(bookId)) {
            // bookId must hold a decimal integer here. Non-empty text of any other form makes
            // Integer.valueOf throw.
            mPresenter.freeBookRecord = zalverel.freebook.FreeBookStore.getInstance().queryById(Integer.valueOf(bookId));
        }
        // The reader screen is always forced to landscape here.
        bookBrowserActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootLayout = (FrameLayout) View.inflate(getActivity(), R.layout.browser_txt, null);

        this.mRootLayout = rootLayout.findViewById(R.id.ll_main_container);
        this.popupContainer = rootLayout.findViewById(R.id.brower_txt_id);

        insertPageAdContainer = rootLayout.findViewById(R.id.book_container);
        adFrameLayout = rootLayout.findViewById(R.id.ad_container);
        knowledgeFloatView = rootLayout.findViewById(R.id.float_knowledge);
        // Rapid repeated taps are dropped by the quick-click guard before the page opens.
        knowledgeFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                openAdPage(BookBrowserFragment.this, true, getBookIdText(BookBrowserFragment.this), "", "");
            }
        });
        knowledgeFloatView.touchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the touch area hides the container instead of opening the page.
                setContainerVisible(false);
            }
        });
        insertPageAdContainer.setFragment(this);
        adFrameLayout.setFragment(this);

        //重置备份数据库打开状态
        ConfigMgr.getInstance().mBakDBBookOpening = false;
        zalverel.sync.BookSyncManager.getInstance().setCurrentBook("");

        // The external-storage check runs before the null-controller check, so it can finish the
        // screen without the open-failure toast.
        if (checkExternalStorageBook()) {
            finish();
            return null;
        }

        if (bookController == null) {
            APP.showToast(R.string.tip_openbook_fail);
            applyTurnMode(4);
            finish();
            return null;
        }
        FileDownloadManager.getInstance().removeRecommedDb(bookFilePath, bookController.getBookItem().mType, getBookItemId());

        String rPosition = bookController.getReadPosition();
        // A blank stored position counts as chapter 0.
        int position = StringUtils.isBlank(rPosition) ? 0 : core.getPositionChapIndex(rPosition);
        bookType = app.util2.BitmapUtils.getBookTypeName(bookController.getBookItem().mType, "");
        mPresenter.logBookshelfClick(bookController.getBookItem(), position, bookType);
        // Set only when the book item reports at least one new chapter.
        hasMagazineAccess = bookController.getBookItem().mNewChapCount > 0;

        layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsFullScreen = false;

        actionHandler = new ActionHandler();
        actionHandler.setBook(bookController);
        ttsController = new TtsPlaybackController(APP.getAppContext(), layoutCore, bookController);
        registerTtsListener();
        twsManager = new TWSManager(getBookItemIdString(), mPresenter);
        twsManager.restoreState(this.getArguments());
        initTwsCallbacks();

        zalverel.history.ReadHistory.getInstance().recordBook(bookController.getBookItem().mID);

        // This applies only to Meizu devices on API 14 to 22, where the navigation bar is hidden
        // on the popup container.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !TextUtils.isEmpty(Build.BRAND) && "Meizu".equalsIgnoreCase(Build.BRAND)) {
            popupContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // These static list and font indices are shared across windows. They are reset so a newly
        // opened book starts at the first tab and item.
        WindowUIChapList.gTabIndex = 0;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;
        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);
        ideaIdsCallback = new ConfigChangeCallbackHolder(this);

        ideaManager = new IdeaManager(bookController.getBookItem());
        // The fragment field keeps the idea manager alive, and the controller receives only a weak
        // reference to it.
        bookController.setCallbackRef(new WeakReference<>(ideaManager));

        IntentFilter intent = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(actionReceiver, intent);

        // Normal reading and TTS playback are timed separately, each with its own duration
        // tracker.
        readDuration = ReadDuration.create().setReadType("read");
        altReadDuration = ReadDuration.create().setReadType("TTS");

        initAudioLayout();

        chapterLoaded = false;
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            adProxy.updateShowRewardVideoInterval(1);
        }

        registerConnectivityReceiver();
        registerActionReceiver();
        initVipToast();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        String id = getBookIdOrDefault();
        applyBookId(id);
        initAdManagers();
        syncDrmTime();
        // The vip field is "1" when no free ad applies, "2" when it applies and is valid, and "3"
        // when it applies but is not valid. Any failure is only logged, so tracking never stops
        // the view from being returned.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("book_id", id);
            jsonObject.put("book_name", getCurrentBookName());
            if (needsFreeAd()) {
                if (FreeControl.getInstance().isFreeAdNotValid()) {
                    jsonObject.put("vip", "3");
                } else {
                    jsonObject.put("vip", "2");
                }
            } else {
                jsonObject.put("vip", "1");
            }
            AnalyticsTracker.track("start_read_machine", jsonObject);
        } catch (Throwable t) {
            LOG.e(t);
        }
        return rootLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside multi-window, any TTS playback is stopped. Inside multi-window, a showing video
        // is stopped; otherwise a showing image viewer is dismissed, but never both.
        if (!bookBrowserActivity.isInMultiWindow()) {
            stopTtsIfPlaying();
        } else {
            if (keyEventHandler != null && keyEventHandler.isVideoShowing()) {
                keyEventHandler.stopPlayback();
            } else if (bookStyleRelation != null && bookStyleRelation.isShowing()) {
                bookStyleRelation.dismiss();
            }
        }

        setupTouchListeners();

        // The follow-up steps run at staggered delays after the new configuration takes effect:
        // the message at 100 ms, the navigation bar at 200 ms, and the refresh at 500 ms.
        getHandler().sendEmptyMessageDelayed(910038, 100);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                triggerRefresh(BookBrowserFragment.this);
                refreshReadState(BookBrowserFragment.this);
            }
        }, 500);
        if (keyEventHandler != null) {
            keyEventHandler.showControls(0);
        }
        clearHighLight();
        if (readWidget != null) readWidget.onConfigurationChanged(newConfig);
        // This goes through the application handler rather than the fragment handler.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavigationBarIfNeeded();
            }
        }, 200);
        if (APP.isInMultiWindowMode && chapterController != null) {
            chapterController.onConfigChanged(newConfig);
        }
        // The current chapter is reloaded before the base class handles the change.
        reloadChapter(-1);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Releases everything the reader registered or created: proxies, caches, observers, receivers,
     * engines, ad views and managers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ProxyFactory.removeProxy(BookBrowserProxy.class);
        CacheManager.getInstance().clear();
        WindowManager2.getInstance().setHtmlCallback(null);
        ReaderStateHolder.getInstance().clear();
        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);
        unregisterObservers();
        // Tear-down order: the highlighter is recycled and TTS and TWS are stopped before the
        // layout core closes and the views are released. The TTS and TWS engines are released only
        // after that.
        HighLighter lighter = highLighter;
        if (lighter != null) {
            lighter.recycle();
        }
        TtsPlaybackController tts = ttsController;
        if (tts != null) {
            tts.stopTtsWithReason(BID.TTSStopBy.notRecord, true);
        }
        TWSManager tws = twsManager;
        if (tws != null) {
            tws.stopTws(null, true, false);
        }
        // Unregistering a receiver that was never registered throws, so the failure is only
        // logged. The finally block drops the receiver reference either way.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            receiver = null;
        }
        core coreRef = layoutCore;
        if (coreRef != null) {
            coreRef.close();
        }
        WindowControl windowControl = mControl;
        if (windowControl != null) {
            windowControl.clear();
        }
        releaseViews();
        bookBrowserActivity.setBrightnessToSystem();
        TtsPlaybackController ttsToRelease = ttsController;
        if (ttsToRelease != null) {
            ttsToRelease.unregisterMediaReceiver();
            ttsController.clearNotification();
            ttsController.setStateListener(null);
        }
        TWSManager twsToRelease = twsManager;
        if (twsToRelease != null) {
            twsToRelease.release();
        }
        IdeaManager manager = ideaManager;
        if (manager != null) {
            manager.release(ideaCallbackId);
        }
        // Clearing these after removing the callback leaves nothing here pointing back at the idea
        // manager or its holder.
        ideaManager = null;
        ideaIdsCallback = null;
        BaseBookReader currentBook = bookController;
        if (currentBook != null) {
            currentBook.setCallbackRef(null);
        }
        // Unregistering may fail if the receiver was never registered. That is ignored so the rest
        // of the tear-down still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(actionReceiver);
        } catch (Exception e) {}
        AdTimerManager.getInstance().release();
        IAdView banner = bannerAdView;
        if (banner != null) {
            banner.onDestroy();
        }
        ReaderComponent component = readerComponent;
        if (component != null) {
            component.destroy();
        }
        IAdPosManager pageManager = pageAdPosManager;
        if (pageManager != null) {
            pageManager.onDestroy();
        }
        IAdPosManager videoManager = videoAdPosManager;
        if (videoManager != null) {
            videoManager.onDestroy();
        }
        IAdView chapterEnd = chapterEndAdView;
        if (chapterEnd != null) {
            chapterEnd.onDestroy();
        }
        AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        if (proxy != null) {
            // Leaving the reader sets the reward video interval to 2 on the ad proxy, if one is
            // available.
            proxy.updateShowRewardVideoInterval(2);
        }
        ReadTaskManager taskManager = readTaskManager;
        if (taskManager != null) {
            taskManager.release();
        }
        BookBrowserAudioLayout layout = audioLayout;
        if (layout != null) {
            layout.release();
        }
    }

    @Override
    public void onDrawPageAdItem(PageView pageView, JNIAdItem item) {
        if (item != null) {
            int adType = item.adType;
            int betweenPageType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
            View adView = null;
            if (adType == betweenPageType) {
                boolean videoAd;
                // videoAd records whether the attached view plays video. It decides below whether
                // the page needs the video bitmap callback.
                if (AdIdSpec.getAdType(item.adId) == 50331648) {
                    adView = AdUtil.getAdView(videoAdPosManager, getActivity(), item.adId, null);
                    videoAd = AdUtil.isVideoAd(videoAdPosManager, getActivity(), item.adId);
                } else if (AdIdSpec.getAdType(item.adId) == 117440512) {
                    InsertViewProvider provider = insertViewProvider;
                    if (provider != null) {
                        adView = provider.createInsertView(getActivity(), getBookIdString(), getBookName(),
                                new InsertViewProvider.OnActionListener() {
                            @Override
                            public void onAction() {
                                BookBrowserFragment.handleInsertViewAction(BookBrowserFragment.this);
                            }
                        });
                    }
                    videoAd = false;
                } else if (AdIdSpec.getAdType(item.adId) != 150994944) {
                    if (AdIdSpec.getAdType(item.adId) == 33554432) {
                        // This ad carries the next chapter. On chapter index 4, the bundle holds 5
                        // and that chapter's name.
                        int chapterIndex = bookController.getCurrentChapterIndex() + 1;
                        String chapterName = getChapterName(chapterIndex);
                        LOG.E("JTY", "\u7ae0\u8282\u540d\u79f0\uff1a" + chapterName);
                        Bundle bundle = new Bundle();
                        bundle.putInt("chapter_index", chapterIndex);
                        bundle.putString("chapter_name", chapterName);
                        adView = AdUtil.getAdView(pageAdPosManager, getActivity(), item.adId, bundle);
                        videoAd = AdUtil.isVideoAd(pageAdPosManager, getActivity(), item.adId);
                    } else if (AdIdSpec.getAdType(item.adId) == 67108864) {
                        View extraView = AdUtil.getAdView(extraAdPosManager, getActivity(), item.adId, null);
                        videoAd = AdUtil.isVideoAd(extraAdPosManager, getActivity(), item.adId);
                        // The view and its video flag are still fetched when the check is true,
                        // but then nothing is attached.
                        if (!Util.needFirstEditionPingBi()) {
                            adView = extraView;
                        }
                    } else {
                        adView = AdUtil.getAdView(pageAdPosManager, getActivity(), item.adId, null);
                        videoAd = AdUtil.isVideoAd(pageAdPosManager, getActivity(), item.adId);
                    }
                } else {
                    if (insertViewProvider != null) {
                        int chapterId = bookController.getChapterIdAt(layoutCore.getChapIndexCur());
                        adView = insertViewProvider.createChapterView(getActivity(), getBookIdString(), getBookName(),
                                chapterId, getChapterInfo());
                    }
                    videoAd = false;
                }
                // No view for this slot means the page is left untouched.
                if (adView == null) {
                    return;
                }
                // 仿真书模式下给右侧书边留出位置
                if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook && configChanger != null) {
                    FrameLayout.LayoutParams params;
                    if (adView.getLayoutParams() != null) {
                        params = new FrameLayout.LayoutParams(adView.getLayoutParams());
                    } else {
                        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    }
                    params.rightMargin = configChanger.getBookSideWidth();
                    adView.setLayoutParams(params);
                } else if (adView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) adView.getLayoutParams();
                    if (layoutParams.rightMargin != 0) {
                        layoutParams.rightMargin = 0;
                    }
                    adView.setLayoutParams(layoutParams);
                }
                pageView.addView(adView);
                // The bitmap callback is set only for video ads when the page effect mode is 1.
                // All other combinations stop after adding the view.
                if (!videoAd || ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 1) {
                    return;
                }
                pageView.setAdPageVideoBitmapCallback(videoBitmapCallback);
            } else if (adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_PAGE_END.value) {
                View pageEndView = getPageEndAdView();
                if (pageEndView == null) {
                    return;
                }
                // getPageEndAdView must return a view that already holds FrameLayout.LayoutParams.
                // Otherwise the cast or the margin write throws.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pageEndView.getLayoutParams();
                ConfigChanger changer;
                if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook && (changer = configChanger) != null) {
                    // The right inset is 20dp, plus the book-side width in real-book mode. For
                    // example, a 30px side at density 3 gives 30 + 60 = 90px.
                    layoutParams.rightMargin = changer.getBookSideWidth() + Util.dipToPixel2(20);
                } else {
                    layoutParams.rightMargin = Util.dipToPixel2(20);
                }
                pageEndView.setLayoutParams(layoutParams);
                pageView.addView(pageEndView);
            } else if (adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_CHAPTER_END.value
                    && AdIdSpec.getAdType(item.adId) == 134217728) {
                int adTop = (int) item.adRect.top;
                // 章节末尾剩余空间足够时显示会员入口
                if (pageView.getHeight() - adTop > Util.dipToPixel2(67)) {
                    RenderConfig config = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = 81;
                    params.bottomMargin = Util.dipToPixel2(52);
                    TextView vipEntrance = new TextView(getContext());
                    vipEntrance.setText("\u6210\u4e3a\u4f1a\u5458\u65e0\u5e7f\u544a\u7545\u8bfb");
                    vipEntrance.setTextSize(14.0F);
                    // Text and arrow share the font colour at 65% alpha, so they follow the
                    // current reading theme.
                    vipEntrance.setTextColor(Util.getAlphaColor(0.65F, config.getFontColor()));
                    vipEntrance.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            AnalyticsTracker.trackButtonClick(null, "readMachineClickVip", "");
                            // Users who are not logged in go through login first, and the VIP page
                            // opens from its success callback.
                            if (!PluginRely.isLoginSuccess()) {
                                PluginRely.login(BookBrowserFragment.this.getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        BookBrowserFragment.openVipPage(BookBrowserFragment.this);
                                    }
                                });
                            } else {
                                BookBrowserFragment.openVipPage(BookBrowserFragment.this);
                            }
                        }
                    });
                    Drawable drawable = getResources().getDrawable(R.drawable.arrow_next);
                    drawable.setColorFilter(Util.getAlphaColor(0.65F, config.getFontColor()), PorterDuff.Mode.SRC_IN);
                    // setCompoundDrawables draws nothing without bounds, so they are set to the
                    // drawable's minimum size.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    vipEntrance.setCompoundDrawablePadding(Util.dipToPixel2(6));
                    vipEntrance.setCompoundDrawables(null, null, drawable, null);
                    pageView.addView(vipEntrance, params);
                    // When hiding is required, the entry is still added but set to GONE.
                    if (AdUtil.needHideVipEntrance()) {
                        vipEntrance.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean useSystemFont) {
        if (layoutCore != null) {
            BaseBookReader currentBook = bookController;
            // Both branches pass the same flag to the layout core.
            if (currentBook instanceof EpubBook && ((EpubBook) currentBook).hasEmbeddedFont()) {
                layoutCore.setIsMainTextUseSystemFont(useSystemFont);
            } else {
                layoutCore.setIsMainTextUseSystemFont(useSystemFont);
            }
        }
        // Records the font switch as a click event, with type "open" when the system font is used
        // and "close" otherwise.
        EventMapData data = new EventMapData();
        data.page_type = "font";
        data.cli_res_type = "font_change";
        SimpleArrayMap map = new ArrayMap<>();
        map.put("type", useSystemFont ? "open" : "close");
        data.ext = map;
        Util.clickEvent(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While audio is in play state 3, keys are not consumed here unless the sleep timer is
        // enabled. Returning false also skips super.
        if (AudioPlayManager.getInstance().getPlayState() == 3) {
            if (!SleepTimerHelper.isRunning()) {
                return false;
            }
        }
        if (galleryManager != null && galleryManager.onKeyDown(keyCode, event)) {
            return true;
        }
        if (null != bookStyleRelation) {
            if (bookStyleRelation.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        if (keyEventHandler != null) {
            if (keyEventHandler.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        if (chapterCache != null) {
            if (chapterCache.isPlayerActive() && chapterCache.adjustVolume(keyCode, event)) {
                return true;
            }
        }
        // A web window with history steps back before any window is dismissed.
        WebView webView = mWebWindow;
        if(webView != null){
            if(webView.canGoBack()) {
                mWebWindow.goBack();
                return true;
            }
        }
        // A shown common window is dismissed through the window manager, and the key is consumed.
        RelativeLayout window = commonWindow;
        if(window != null){
            if(window.isShown() ) {
                WindowManager2.getInstance().removeWindow(4, commonWindow);
                return true;
            }
        }

        // Back closes a showing guide window before reaching the page key listener.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (magazinePanel != null) {
                if (magazinePanel.isShowing()) {
                    magazinePanel.dismiss();
                    return true;
                }
            }
        }
        // Volume paging applies only when no page controller or window is active and the setting
        // is on. Without the "type_flip" privilege, and when the VIP entry is not hidden, the key
        // only requests the privilege and is consumed.
        if (!isPageControllerActive() && !mControl.hasShowWindow() && ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (!TryUsePrivilegeManager.getInstance().hasPrivilege("type_flip") && !AdUtil.needHideVipEntrance()) {
                TryUsePrivilegeManager.getInstance().requestTryUsePrivilege("type_flip", null);
                return true;
            }
        }
        if (keyListener != null) {
            boolean result = keyListener.onKey(null, keyCode, event);
            if (result) {
                postCheckShowAudio();

                // Automatic advance is enabled only when the listener consumed a volume key. Other
                // consumed keys leave the flag unchanged.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // 音量键被拦截，允许自动翻页
                    autoAdvanceEnabled = true;
                }
                return result;
            }
        }
        // Search opens the search window only when no window is shown. The key still falls through
        // to super afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            if (!(mControl.hasShowWindow())) {
                showSearchWindow();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyEventHandler != null) {
            if(keyEventHandler.onKeyUp(keyCode, event)){
                return true;
            }
		}
		// keyEventHandler gets the key first. For a volume key taken by keyListener,
		// skipFooterRefresh is cleared 500 ms later.
		if(keyListener != null && keyListener.onKey(null, keyCode, event)){
			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ||keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setSkipFooterRefresh(BookBrowserFragment.this, false);
					}
				}, 500);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public JNIHtmlItem onLoadFeeHtml(int chapterIndex) {
		// With the chapter check off, fee pages are offered only for the current chapter.
		if (!chapterCheckEnabled && bookController.getCurrentChapterIndex() != chapterIndex) {
			return null;
		}
		if (!canShowFeeHtml()) {
			return null;
		}
		if (bookController.skipsFeeHtml()) {
			return null;
		}
		LOG.D("UnlockVideo", "onLoadFeeHtml \u52a0\u8f7d\u7ae0\u8282 , chapId: " + chapterIndex + " , " + bookController.getCurrentChapterIndex());
		// Unlock-by-video comes before the free-ad, pay, privilege and effect-mode checks. An
		// unlockable chapter gets the unlock page even if one of those would suppress the fee
		// page.
		if (mPresenter.canUnlockVideo(chapterIndex, bookController.getPageIndex())) {
			return mPresenter.buildUnlockVideoItem(String.valueOf(bookController.getBookItem().mBookID), chapterIndex, bookController.getCurrentChapterIndex());
		}
		if (needsFreeAd()) {
			return null;
		}
		if (!bookController.needsPay(chapterIndex)) {
			return null;
		}
		if (TryUsePrivilegeManager.hasPrivilege(bookController.getBookItem().mBookID)) {
			return null;
		}
		if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
			return null;
		}
		return mPresenter.buildOrderHtmlItem(String.valueOf(bookController.getBookItem().mBookID), chapterIndex, bookController.getCurrentChapterIndex());
	}

	@Override
	public String onLoadInformationIdeaCountEvent(int chapterIndex, float scrolledPixFromTop, int cos, float relativeScrolledPix) {
		// When the two chapter indexes differ, the relative offset is forced to 1.
		if (chapterIndex != cos) {
			relativeScrolledPix = 1;
		}
		int ideaCount = 0;
		// Any failure while counting is logged and reported as "0".
		try {
			ideaCount = ideaManager.countPercentIdeas(chapterIndex + 1, scrolledPixFromTop, relativeScrolledPix);
		} catch (Exception e) {
			LOG.e(e);
		}
		return String.valueOf(ideaCount);
	}

	@Override
	public JNIAdItem onLoadPageAdItem(int chapterIndex, int pageIndex, int start, int end, RectF pageRect, RectF contentRect, int adType, boolean isEnd) {
		// Only a page-end request with pageIndex -1 and start 0 gets an item, and it carries the
		// type but no ad id.
		if (JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_PAGE_END.value == adType && isPageEndAdEnabled() && pageIndex == -1 && start == 0) {
			JNIAdItem item = new JNIAdItem();
			item.adType = adType;
			return item;
		}
		return null;
	}

	@Override
    public JNIAdItem[] onLoadPagePatchAdItem(int chapterIndex, int pageIndex, int eachPageWidth, int cos, boolean headByte, boolean titleStart) {
		rememberViewSize(pageIndex, eachPageWidth);
		final boolean isBookEnd = AdManager.getInstance().isReadingModeBlocked(ttsController, layoutCore, needsFreeAd());
		final Handler handler = getHandler();

		// While displayMode is positive each call only counts it down. From the initial 2, the
		// first two calls skip the ad-view notice and every later call posts one. With no handler,
		// nothing is posted.
		if(displayMode <= 0)
		{
			if(handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						 AdUtil.notifyChapIndex2Ad(getAdView(BookBrowserFragment.this), pageIndex, isPageSelected(BookBrowserFragment.this,chapterIndex), isBookEnd);
					}
				});

		}
		else
			displayMode --;
		
		// The result is ignored; the call is made only for its effect on the page manager.
		if (pageAdPosManager != null) {
			pageAdPosManager.needShowAd(null);
		}

		// A non-empty "param_ad_id" list from the bottom manager becomes the whole result.
		// adProvider, scheduleReport, adPosManager and notifyPageChange are then all skipped for
		// this page.
		if (bottomAdPosManager != null) {
			Bundle bundle = buildPageBundle(chapterIndex, pageIndex, eachPageWidth, cos, headByte, titleStart);
			bundle = bottomAdPosManager.needShowAd(bundle);
			List<Integer> adIdList = bundle == null ? null : bundle.getIntegerArrayList("param_ad_id");
			if (adIdList != null && adIdList.size() > 0) {
				JNIAdItem[] adItems = new JNIAdItem[adIdList.size()];
				for(int i =0 ; i < adIdList.size(); i++ ){
					adItems[i] = new LifecycleAdItem();
					adItems[i].adId = adIdList.get(i);
					adItems[i].adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
				}
				return adItems;
			}
		}

		JNIAdItem[] adItems = null;
		if (!layoutCore.mIsAutoScrolling && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3) {
            // Recommendation items are tried first, and between-page items only if those are null.
            // Neither is asked for while auto-scrolling or in effect mode 3.
            if ((!isBookReady() || isPageAdSuppressed()) && chapterRecController != null) {
                adItems = chapterRecController.getRecAdItems(pageIndex, headByte, titleStart, layoutCore.getCatalogCount());
                if (adItems == null) {
                    adItems = chapterRecController.getAdItemsBetweenPages(pageIndex, headByte, titleStart, layoutCore.getCatalogCount());
                }
            }
        }
		// On a chapter's head page a report is scheduled unless the first provider item has ad
		// type 150994944. A non-null adItems must hold at least one element here.
		if (headByte && chapterRecController != null) {
			if (adItems == null || AdIdSpec.getAdType(adItems[0].adId) != 150994944) {
				chapterRecController.scheduleReport(getReadTimeTracker(), getBookItemIdString(), pageIndex + 1);
			}
		}

		if (adPosManager != null) {
            String currentChapterName = getCurrentChapterName();
            List<Integer> adIds = AdUtil.adPosNeedShowAd(adPosManager, pageIndex, currentChapterName, eachPageWidth, cos, headByte, titleStart, isTokenExpired(chapterIndex), isBookEnd);
            if (adItems != null) {
				// With no ids from adPosManager, the provider items are returned unchanged.
				if (adIds == null)
					return adItems;

				// Each insert goes to the front, so provider order is reversed: items [a, b] end
				// up as [b', a', ...managed ids]. adIds must be a mutable list.
				for (int i = 0; i < adItems.length; i++) {
					adIds.add(0, AdIdSpec.makeAdIdSpec(adItems[i].adId, 0));
				}
			}
			
			if (adIds != null && adIds.size() > 0) {
				
				// Every merged id is rewrapped as a between-page LifecycleAdItem, whatever type
				// the provider item had.
				JNIAdItem[] adItems2 = new JNIAdItem[adIds.size()];
				for(int i =0 ; i < adIds.size(); i++ ){
					adItems2[i] = new LifecycleAdItem();
					adItems2[i].adId = adIds.get(i);
					adItems2[i].adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
				}
				return adItems2;
			}
		} else {
			// The presenter hears of the page change only when there is no adPosManager.
			mPresenter.notifyPageChange();
		}
		if (adItems != null) {
			return adItems;
		}
		return null;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// A playing video is stopped and the style panel closed before the layout is refreshed for
		// the new window mode.
		if (keyEventHandler != null && keyEventHandler.isVideoShowing()) {
			keyEventHandler.stopPlayback();
		}
		if(bookStyleRelation != null && bookStyleRelation.isShowing()){
            bookStyleRelation.dismiss();
		}
		refreshMultiWindowLayout();
		if(readWidget != null){
            readWidget.onCustomMultiWindowChanged( isInMultiWindowMode);
		}
		if(ideaDialog != null && ideaDialog.isShowing()){
			ideaDialog.onMultiWindowChanged(isInMultiWindowMode);
		}
	}

	@Override
	public void onPageEventChange(int chap, int streamPos, int chapByteSize, int index, int total) {
		adPosition = index;
		
		// The unlock and ad refresh runs only while both pendingChapterIndex and lastPageId still
		// hold their initial -10.
		if (pendingChapterIndex != -10 || lastPageId != -10) {
		} else {
			updateUnlockAndAd();
		}
		
		LOG.D("FirstScreen","\u5f53\u524d\u9875\u5728\u5f53\u524d\u7ae0\u9875\u6570 : " + adPosition);
		// A push ad is requested on every page event, whether or not the refresh ran.
		PushAdController.getInstance().requestPushAd(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
        try {
            // The detailed read event is sent only above 30 units of read time. Each event has its
            // own try, so a failure in the first still lets the second be sent.
            if (readDuration.getFinalReadDuration() > 30) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("book_id", getBookId());
                jsonObject.put("book_name", getBookName());
                // Chapter fields are added only once the book is open in the layout core.
                if (isOpeningBook && layoutCore.isBookOpened()) {
                    jsonObject.put("chapter_id", getCurrentPosition());
                    jsonObject.put("chapter_name", getCurrentChapterName());
                }
                // Brightness is scaled and truncated, e.g. 0.456 gives "45".
                jsonObject.put("machine_bright", String.valueOf((int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100F)));
                jsonObject.put("machine_font", String.valueOf(Util.inToPixel(APP.getAppContext(),
                        ConfigMgr.getInstance().getReadConfig().mFontSize)));
                String fontName = configChanger.getRenderConfig().getFontFamily();
                // A null or empty font family is reported under a fixed label instead.
                if (fontName == null || fontName.equals("")) {
                    jsonObject.put("machine_format", "\u7cfb\u7edf\u9ed8\u8ba4");
                } else {
                    jsonObject.put("machine_format", fontName);
                }
                jsonObject.put("machine_space", ConfigMgr.getInstance().getReadConfig().mUseStyle);
                jsonObject.put("machine_background", BackgroundUtil.getBackgroundName());
                AnalyticsTracker.track("read_book", jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("book_id", getBookId());
            jsonObject.put("book_name", getBookName());
            jsonObject.put("read_time", String.valueOf(readDuration.getFinalReadDuration() / 1000L));
            AnalyticsTracker.track("dropout_read_machine", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
		copyAllowed = true;

		autoAdvanceEnabled = false;

		releasePendingTask();
		if (layoutCore != null) {
			layoutCore.onSuspendAutoScroll();
			layoutCore.exitHighlight();
		}
		if (mControl != null)
			mControl.dissmiss(900000003);

		if (bookController != null) {
			bookController.onTouch(0.0F, 0.0F);
		}

		unregisterBroadcastReceiver();
		refreshBottomBar();

        if (ttsController != null && ttsController.isStatus(TTSStatus.Play))
            BEvent.event("bkmu1304");

		// Reading time is paused before readDuration.event(false) is called.
		readDuration.pause();
		if (ideaDialog != null && ideaDialog.isShowing()) {
			ideaDialog.pauseEditor();
		}
		KnowledgeEntityHelper.getInstance().saveEntities();
        readDuration.event(false);

        // The exit and plugin message 3 are sent only when TTS has no player.
        if (ttsController == null || !ttsController.hasPlayer()) {
            if (readTimeTracker != null) {
                readTimeTracker.onExit();
            }
            if (mPresenter != null) {
                mPresenter.sendPluginMessage(3, null);
            }
        }

		// Current-page between-page ads are sorted by ad type. 50331648 goes to chapter end,
		// 67108864 to bottom, and any other to adPosManager. The last match of each kind wins, and
		// 0 means none was found.
		int adIdBookBottom = 0;
		int adIdBookEnd = 0;
		int adIdIdea = 0;
        if (layoutCore.getCurtPageAdList() != null && layoutCore.getCurtPageAdList().length > 0) {
            JNIAdItem[] item = layoutCore.getCurtPageAdList();
            for (JNIAdItem i : item) {
                if (i.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value) {
                    if (AdIdSpec.getAdType(i.adId) == 50331648) {
                        adIdBookEnd = i.adId;
                    } else if (AdIdSpec.getAdType(i.adId) == 67108864) {
                        adIdBookBottom = i.adId;
                    } else
                        adIdIdea = i.adId;
                }
            }
        }

        AdUtil.notifyAdPause(chapterEndAdPosManager, adIdBookEnd);
        AdUtil.notifyAdPause(adPosManager, adIdIdea);
        AdUtil.notifyAdPause(bottomAdPosManager, adIdBookBottom);
        AdUtil.notifyAdPause(adView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fragment that is already finishing skips all resume work, so nothing below runs on the
		// way out.
		if (isFinishing()) {
			return;
		}
		
		copyAllowed = false;//重置复制文字的标志

		syncAutoOrder();
		initDictPlugins();
		if (checkExternalStorageBook()) {
			return;
		}

		// Preface ads are loaded only on first launch, when no ad is showing (a negative
		// adPosition counts as showing) and the ad proxy reports hot-boot preface ads enabled.
		if (BookBrowserFragment.isFirstLaunch) {
			boolean isAdShow = (adPosition < 0);
			LOG.D("FirstScreen", "是否正在展示广告 : " + isAdShow);
			if (!isAdShow) {
				AdProxy ad = ProxyFactory.createProxy(AdProxy.class);
				if(ad != null && ad.isReadPrefaceHotBootOpen()) {
					loadAdItems();
				}
			}
		}

		if(HistoryManager.getInstance().isHistoryActive()){
			adShowing = false;
			// An invalid history record deletes the book and closes the reader. The history is
			// cleared only after finish() so the record stays readable until then.
			if(!HistoryManager.getInstance().isHistoryValid()){
				BaseBookReader.deleteBook(bookController.getBookItem());
				finish();

				HistoryManager.getInstance().clearHistory();
				return;
			}
		}

		if (AutoOrderManager.getInstance().isDirty()) {
			exitSaved = true;
			if (AutoOrderManager.getInstance().hasPendingAutoOrder()) {
				if (bookController.getBookItem() != null) {
					bookController.getBookItem().mAutoOrder = 1;
				}
			}

			boolean isPay = AutoOrderManager.getInstance().hasPayQuery();
			String tempCp = AutoOrderManager.getInstance().getCurrentCpId();

			// With a pending highlight state, the current download is cancelled and the chapter
			// reopened. The error log is cleared first so it holds only this attempt, and it
			// records the same chapter value passed to openChapter.
			if (hasHighLightState) {
				AutoOrderManager.getInstance().cancelCurrentDownload();
				
				OpenBookFailUploader.getInstance().clearErrorLog();
				OpenBookFailUploader.getInstance().appendError("chapFee" + ",onResume" + ","
						+ "bookId=" + bookController.getBookItem().mBookID + ",chapter=" + -9527);
				openChapter(bookController.getBookItem().mBookID, -9527);

			} else {
				if (isPay) {
					// The order result is written onto the book item only when the resource type
					// is not 1 or its file matches the current cp id. This is the complement of
					// the check below that refreshes the guide list instead of finishing.
					if (bookController.getBookItem().mResourceType != 1
							|| bookController.getBookItem().mFile.equals(tempCp)) {
						bookController.getBookItem().mDownStatus = 3;
						bookController.getBookItem().mDownUrl = AutoOrderManager.getInstance().getCurrentOrderId();
					}
				}

				AutoOrderManager.getInstance().saveIfDirty();
			}

			if (isPay) {
				if (bookController.getBookItem().mResourceType == 1
						&& !bookController.getBookItem().mFile.equals(tempCp)) {
					if (magazinePanel != null) {
						magazinePanel.refreshList();
					}
				} else if (!hasHighLightState) {
					finish();
					return;
				}
			}
			// The highlight state lasts for one resume only.
			hasHighLightState = false;
		}else if (DownloadRestoreManager.getInstance().getRestoring()) {
			adShowing = false;
			DownloadRestoreManager.getInstance().setRestoring(false);
			finish();
			return;
		}
		if (BookPayManager.getInstance().isFeePending()) {
			exitSaved = true;

			BookPayManager.getInstance().setFeePending(false);
		}

		refreshPageState();
		updateSystemBarForMenu();
		
		registerTimeBatteryReceiver();

		restoreScreenTimeout();

		bookView.setEnabled(true);

		hideNavigationBarIfNeeded();
		bookBrowserActivity.setBrightnessToConfig();

		if (magazinePanel != null)
			magazinePanel.refreshList();
		if (magazinePanel != null) {
			if (magazinePanel.orderText != null)
				magazinePanel.orderText.setEnabled(true);
		}

		if (layoutCore != null) {
			if (mControl != null && !mControl.isShowing(900000001)) {
				layoutCore.onResumeAutoScroll();
			}
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mChapterPackInfo != null){
			if (!getHandler().hasMessages(910038)) {
				if (bookView != null && bookView.getTranslationY() != 0) {
					mChapterPackInfo.resetPosition();
				}
			}
		}

		// 未在播放语音时统计阅读时长
		if(ttsController == null || !ttsController.hasPlayer()) {
			String tmpId = TextUtils.isEmpty(bookId) ? String.valueOf(bookController.getBookItem().mBookID) : bookId;
			readDuration.setBookId(tmpId).setBookType(bookType).setBookSrc(bookController.getBookItem().mBookSrc).setMoreJson(bookDetailTag);
			readDuration.start();
		}
		
		// This runs only on the first resume after opening and also drops the saved chapter index.
		if (isFirstOpen) {
			resumeDrmChapter();
			isFirstOpen = false;
			chapterIndex = -1;
		}
		
		checkSerialNotify();
				
		if(ideaDialog != null && ideaDialog.isShowing()){
			ideaDialog.resumeEditor();
		}
		
		if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }

		if(BookBrowserFeePresenter.commandCooldown){
			// The flag is cleared before posting so each cooldown triggers one download. The
			// chapter index is read when the runnable fires 1000 ms later, not at resume time.
			BookBrowserFeePresenter.commandCooldown = false;
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					downloadChapter(bookController.getCurrentChapterIndex());
				}
			},1000);
		}

		IDBManager.getInstance().saveReadTimeToMongo();
		if(!needsFreeAd()){
			// Failures while reloading the patch item and relaying out are swallowed so the rest
			// of resume still runs.
			try {
				layoutCore.reloadChapterPatchItem(false);
				relayoutBookView();
				onLegacyEventDeprecated();
			} catch (Exception e) {
			}
		}

		if(serialBookRecommender != null && layoutCore != null){
			boolean isFetching = serialBookRecommender.isFetching();
			boolean isTemp = layoutCore.isTempChapterCur();
			if(isFetching && isTemp) {
				// The fetching flag is cleared before the reload so the reload is not repeated on
				// the next resume.
				serialBookRecommender.setFetching(false);
				serialBookRecommender.reloadChapter();
			}
		}

		if(ttsController == null || !ttsController.hasPlayer()) {
			if (readingTracker != null) {
				readingTracker.onResume();
			}
		}

		int thirdAdId = 0;
		int firstId = 0;
		int otherId = 0;
		int secondId = 0;
		// 按广告类型取出当前页的页间广告 id
		if(layoutCore.getCurtPageAdList() != null && layoutCore.getCurtPageAdList().length > 0) {
			for(JNIAdItem jniAdItem : layoutCore.getCurtPageAdList()) {
				if(jniAdItem.adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value){
					if(AdIdSpec.getAdType(jniAdItem.adId) == 50331648) {
						firstId = jniAdItem.adId;
					} else if(AdIdSpec.getAdType(jniAdItem.adId) == 67108864) {
						secondId = jniAdItem.adId;
					} else if(AdIdSpec.getAdType(jniAdItem.adId) == 150994944) {
						thirdAdId = jniAdItem.adId;
					} else {
						otherId = jniAdItem.adId;
					}
				}
			}
		}

		LOG.E("JTY", "onResume");
		AdUtil.notifyAdResume(adPosManager3, firstId, new Callback() {
			@Override
			public void onReply(Bundle bundle, Object... os) {
				BookBrowserFragment.dispatchBundle(BookBrowserFragment.this, bundle, os);
			}
		});
		AdUtil.notifyAdResume(adPosManager, otherId, new Callback() {
			@Override
			public void onReply(Bundle bundle, Object... os) {
				BookBrowserFragment.dispatchBundle(BookBrowserFragment.this, bundle, os);
			}
		});
		AdUtil.notifyAdResume(adPosManager2, secondId, new Callback() {
			@Override
			public void onReply(Bundle bundle, Object... os) {
				BookBrowserFragment.dispatchBundle(BookBrowserFragment.this, bundle, os);
			}
		});
		AdUtil.notifyAdResume(adView2);

		// The chapter provider is resumed only when the current page carries an ad of the third
		// type.
		if (chapterRecController != null && thirdAdId != 0) {
			chapterRecController.onResume();
		}

		setKeyTouchEnabled(true);

		if (readMenuBar != null && readMenuBar.isShown()) {
			readMenuBar.onResume();
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			setupOnStart();
			initHighLighter();
		}catch (Throwable t){
			// Any failure while setting up on start, including an Error, closes the hosting
			// activity instead of leaving a half-initialised reader.
			getActivity().finish();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	public boolean isBookIdZero(){
		// The ID is compared as a string, so only the exact text "0" matches.
		return "0".equals(getBookIdOrDefault());
	}
	
	public ArrayList<View> getBottomViews(){
		ArrayList<View> views = new ArrayList<View>();
		if (readMenuBar != null && readMenuBar.getBottomView()!=null) {
			views.add(readMenuBar.getBottomView());
		}
        if(currentWindow!=null&&currentWindow.getBottomView()!=null){
        	views.add(currentWindow.getBottomView());
        }
        if(window!=null&&window.getBottomView()!=null){
        	views.add(window.getBottomView());
        }
        if (readTtsWindow != null && readTtsWindow.getBottomView() != null){
			views.add(readTtsWindow.getBottomView());
		}
		if (backgroundThemeWindow != null && backgroundThemeWindow.getBottomView() != null){
			views.add(backgroundThemeWindow.getBottomView());
		}
		if (customDistanceWindow != null && customDistanceWindow.getBottomView() != null){
			views.add(customDistanceWindow.getBottomView());
		}
		if (brightnessWindow != null && brightnessWindow.getBottomView() != null){
			views.add(brightnessWindow.getBottomView());
		}
		if (flipModeWindow != null && flipModeWindow.getBottomView() != null){
			views.add(flipModeWindow.getBottomView());
		}
		if (fontListWindow != null && fontListWindow.getBottomView() != null){
			views.add(fontListWindow.getBottomView());
		}

		// Callers get null rather than an empty list when no window has a bottom view.
		if(views.size()<=0)return null;
		return views;
	}

    /**
     * 显示音频播放器
     * 点击区域：跳转到听书详情页
     * 播放按钮：播放/暂停听书
     *
     * @param info 播放信息Bean
     */
    public void showAudioLayout(final PlayInfoBean info, boolean isAuto) {
        // 检查播放信息是否有效
        if (info == null || TextUtils.isEmpty(info.bookId)
                || Integer.valueOf(info.bookId) <= 0 || StringUtils.isBlank(info.bookName)) {
            // Returns without showing anything for a null bean, an empty or non-positive id, or a
            // blank name. Integer.valueOf throws NumberFormatException if the id is not numeric.
            return;
        }

        BookBrowserAudioLayout v = audioLayout;
        if (null == v) {
            return;
        }

        // 绑定数据
        v.setData(info);
        // 点击整体区域：跳转到听书详情页
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // reqType is fixed at 26, and tryPlay carries the bean's auto-play flag.
                String urlBuilder = "plugin://pluginwebdiff_bookstore/ClubDetailFragment?id=" + info.bookId + "&name=" + info.bookName + "&reqType=" + 26 + "&tryPlay=" + info.isAutoPlayOn();

                PageRouter.openUrlWebOption(getActivity(), urlBuilder, null, -1, true);
                // 埋点：听书点击
                BookBrowserFeePresenter hh = (BookBrowserFeePresenter) BookBrowserFragment.getReadPresenter(BookBrowserFragment.this);
                String bookIdOrDefault = getBookIdOrDefault();
                String bookName = getCurrentBookName();
                PlayInfoBean bean = info;
                String bookId = bean.bookId;
                String audioBookName = bean.bookName;
                hh.logListenClick(bookIdOrDefault, bookName, bookId, audioBookName, "bk");
            }
        });

        // 播放/暂停按钮点击
        v.setOnPlayBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (info.isCurrentBook()) {
                    // 当前正在播放 → 暂停
                    BookBrowserFragment.getAudioLayout(BookBrowserFragment.this).pausePlay();

                    // 埋点：听书暂停
                    BookBrowserFeePresenter ii = (BookBrowserFeePresenter) BookBrowserFragment.getPresenter2(BookBrowserFragment.this);

                    String bookIdOrDefault = getBookIdOrDefault();
                    String bookName = getCurrentBookName();
                    PlayInfoBean bean = info;
                    String bookId = bean.bookId;

                    String audioBookName = bean.bookName;
                    ii.logListenClick(bookIdOrDefault, bookName, bookId, audioBookName, "pause");
                } else {
                    // 当前未播放 → 播放

                    // 埋点：听书播放
                    BookBrowserFeePresenter ii = (BookBrowserFeePresenter) BookBrowserFragment.getPresenter3(BookBrowserFragment.this);

                    String bookIdOrDefault = getBookIdOrDefault();
                    String bookName = getCurrentBookName();
                    PlayInfoBean bean = info;
                    String bookId = bean.bookId;

                    String audioBookName = bean.bookName;
                    ii.logListenClick(bookIdOrDefault, bookName, bookId, audioBookName, "play");

                    // The play click is logged before the network check, so a tap with no network
                    // is still counted.
                    if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                        //无网
                        APP.showToast(R.string.tip_net_error);
                        return;
                    }

                    // Resuming the current session is tried first. Only when tryResumePlay returns
                    // false does playChapter start this book anew.
                    if (!BookBrowserFragment.getAudioLayout(BookBrowserFragment.this)
                            .tryResumePlay((BookBrowserFeePresenter) BookBrowserFragment.getFragmentPresenter(BookBrowserFragment.this))) {
                        //恢复播放失败，播放新听书
                        ((BookBrowserFeePresenter) BookBrowserFragment.getReaderPresenter(BookBrowserFragment.this)).playChapter(info, true);
                    }

                }
            }
        });

        // 显示播放器
        v.setVisibility(View.VISIBLE);
        // 埋点：听书展示
        mPresenter.logListenExpose(getBookIdOrDefault(), getCurrentBookName(), info.bookId);
    }

    public DownloadCallback getPageLayout() {
        ChapterMenuController controller = chapterController;
        // Returns null when no chapter controller is set.
        if (controller != null) {
            return controller.getDownloadCallback();
        }
        return null;
    }

    /** 获取听书会话统计对象 */
    public ReadTimeTracker getAccountSession() {
        return readingTracker;
    }

    /**
     * 获取当前章节索引（从1开始的编号）
     * 通过当前目录项的ID+1来计算
     *
     * @return 当前章节索引，-1表示无目录
     */
    public int getCurrentChapterIndex() {
        Object object = layoutCore.getCatalogItemCur();
        // Catalog ids start at 0, so an id of 0 gives index 1. The result is -1 when there is no
        // current item or it is not a ChapterItem.
        return object != null && object instanceof ChapterItem ? ((ChapterItem) object).getId() + 1 : -1;
    }

    public boolean hasPageAd() {
        // Without a layout core or an ad list, the page counts as having no ad.
        if (layoutCore == null) {
            return false;
        }
        JNIAdItem[] adItems = layoutCore.getCurtPageAdList();
        if (adItems == null) {
            return false;
        }
        for (JNIAdItem adItem : adItems) {
            // Null entries are skipped. The first ad whose type equals 67108864 ends the scan with
            // true.
            if (adItem != null && AdIdSpec.getAdType(adItem.adId) == 67108864) {
                return true;
            }
        }
        return false;
    }

    /**
     * 下载指定章节
     *
     * @param chapterIdx 章节索引
     */
    public final void downloadChapter(int chapterIdx) {
        // Until the unlock video is ready, the chapter goes straight to onLayoutChanged, skipping
        // the log and the unlock check.
        if (!mPresenter.isUnlockVideoReady()) {
            bookController.onLayoutChanged(chapterIdx);
            return;
        }
        LOG.D("UnlockVideo", "onJNIEventDownChapByCache 下载章节 , chapId: " + chapterIdx);
        // When the presenter reports the chapter can be unlocked by video, nothing is cached or
        // relaid out here.
        if (mPresenter.canUnlockVideo(chapterIdx, bookController.getPageIndex())) {
            return;
        }
        // ChapterCatalog readers cache the chapter. Any other reader is only told to lay it out
        // again.
        if (bookController instanceof ChapterCatalog) {
            ((ChapterCatalog) bookController).cacheChapter(chapterIdx);
        } else {
            bookController.onLayoutChanged(chapterIdx);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity started from this fragment carries disable_exit_anim, and it is true only
        // in landscape.
        boolean auto = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", auto);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        boolean auto = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", auto);
        super.startActivityForResult(intent, requestCode);
        // Only the for-result path reports the read-duration event; startActivity does not.
        readDuration.event(false);
    }

    @Override
    public void onActiveAdImageRect(RectF rect) {
        LOG.E("activeAdImageRect: ", "activeAdImageRect");
        if (rect != null) {
            // Copied so that later changes to the caller's RectF do not move the stored area. A
            // null rect clears it.
            activeAdImageRect = new RectF(rect);
        } else {
            activeAdImageRect = null;
        }
    }

    public int getBookItemId() {
        // Returns 0 when there is no controller or no book item.
        if (bookController != null && bookController.getBookItem() != null) {
            return bookController.getBookItem().mBookID;
        }
        return 0;
    }

    public void relayoutBookView() {
        bookView.requestLayout();
    }

    public void fetchUpdateNotify() {
        // 无网络时不请求接口
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            checkSerialNotify();
            return;
        }

        // 获取更新通知接口URL
        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int action, Object src, Object... objArr) {
                String str = String.valueOf(src);

                // Only action 5 is parsed. The pending-restore flag changes only when code is 0
                // and a body is present; malformed JSON is logged and dropped.
                if (action == PluginRely.HTTP_EVENT_ON_FINISH_STRING && str != null) {
                    // 解析返回数据
                    try {
                        JSONObject json = new JSONObject(str);

                        if (json.optInt("code") == 0) {
                            JSONObject jb = json.optJSONObject("body");
                            if (jb != null) {
                                boolean hasUpdate = jb.optBoolean("state");
                                BookBrowserFragment.setPendingRestore(BookBrowserFragment.this, hasUpdate);
                            }
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            }
        };
        // 请求接口
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), httpListener, null);
    }

    public ReadExtension getReadExtension() {
        return readExtension;
    }

    /**
     * 是否需要弹出导入/下载书籍提示
     *
     * @return true：需要处理，false：不需要
     */
    public boolean shouldShowImportDialog() {
        // The && short-circuits, so while a book is opening the database query in
        // isBookImportNeeded never runs.
        return !isBookOpening && isBookImportNeeded();
    }

    /**
     * 开启TTS更新弹窗
     */
    public void showTtsUpdateDialog() {
        APP.showDialog_custom(getString(R.string.ask_tital), getString(R.string.dict_dlg_has_update_message), R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {

            @Override
            public void onEvent(int action, Object object) {
                // EVENT_CLOSE does nothing, EVENT_RIGHT opens the dictionary plugin, and any
                // other action is ignored.
                if (action == AlertDialogController.EVENT_CLOSE) {
                    return;
                }
                if (action == AlertDialogController.EVENT_RIGHT) {
                    Plugin.startPluginDICT(getActivity());
                }
            }
        }, true, null);
    }

    /**
     * 判断本地书籍是否需要导入/下载确认：
     * 1. adShowing 为 true
     * 2. 且 bookController.isNewBook() 为 true
     * 3. 且未退出保存（exitSaved = false）
     * 4. 且书籍未加入书架（dbBook == null）
     * 5. 且下载未被取消、书籍包未下载完成、备份库书籍未在打开中
     */
    public boolean isBookImportNeeded() {
        BookItem bookItem = null;
        BaseBookReader readerApp = bookController;
        if (readerApp != null && readerApp.getBookItem() != null) {
            DBAdapter instance = DBAdapter.getInstance();
            BookItem bookItem2 = bookController.getBookItem();
            bookItem = instance.queryBookIDWithoutPath(bookItem2.mBookID, bookItem2.mFile);
        } else {
            bookItem = null;
        }
        // The database lookup above always runs when a book item exists, even if adShowing is
        // false and the result is never used.
        boolean z = adShowing && bookController != null && bookController.isNewBook();
        if (z && !exitSaved && bookItem == null) {
            BaseBookReader bookApp = bookController;
            BookItem bookItem3 = bookApp != null ? bookApp.getBookItem() : null;
            // With no book item, the fragment's hashCode stands in as the key for the package
            // lookup.
            String bookPath = bookItem3 == null ? String.valueOf(hashCode()) : bookItem3.mFile;
            BookPackDownloader temp = BookPackDownloader.getInstance();
            boolean isClock = temp.isFinished(bookPath);
            boolean isCancel = PackageDownloadManager.getInstance().isCancelled();
            // Cancellation is checked before the finished state. A cancelled package download
            // always means no prompt.
            if (isCancel) {
                return false;
            }

            // A backup-database book that is still opening counts the same as a finished package.
            isClock = isClock || ConfigMgr.getInstance().mBakDBBookOpening;
            if (isClock) {
                return false;
            }

            return true;
        }
        return false;

    }

    public void refreshLayoutOnUiThread(final boolean flag, final int first, final int second) {
        // The relayout is posted to the UI thread, so this may be called from any thread, but the
        // layout has not happened yet when it returns.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                layoutCore.reLayoutOnChapter(flag, first, second);
            }
        });
    }

    public boolean isBookOpeningState() {
        return isBookOpening;
    }

    /**
     * Free mode always wins. Outside it, the plain key holds while ads can show; otherwise a book
     * id of "0" selects the local-book key and a missing id clears the key.
     */
    public String getChapterEndVideoKey() {
        String str = "VIDEO_CHAPTEREND";
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            // 免费模式下的尾贴视频
            str = "VIDEO_CHAPTEREND_FREE";
        } else {
            if (!canShowAd()) {
                if (!StringUtils.isNullString(getBookIdOrDefault())) {
                    if ("0".equals(getBookIdOrDefault())) {
                        str = "LOCALBOOK_CHAPTEREND";
                    }
                } else {
                    str =  "";
                }
            }
        }
        return str;
    }

    private void onEmptyStringEvent(String text, boolean first, boolean second) {
    }

    private void onEmptyBooleanEvent(boolean val) {
    }

    private boolean isAlwaysEnabled() {
        return true;
    }

    @Deprecated
    private void onLegacyFlagChanged(boolean first, boolean second) {
    }

    private void onUnusedBooleanEvent(boolean val) {
    }

    private void onUnusedIntEvent(int a, int b, boolean c, Bundle d) {
    }

    @Deprecated
    private void onLegacyEventDeprecated() {
    }

    private final void onUnusedMessageRect(JNIMessageStrs strs, Rect rect) {
    }

    @Deprecated
    private void onLegacyDeprecatedEvent() {
    }

    private void onEmptyEventA() {
    }

    private void onEmptyEventB() {
    }

    @Deprecated
    public String getLegacyKey() {
        return null;
    }

    @Override
    public boolean enableGesture() {
        return false;
    }

    @Override
    public JNIHtmlItem onLoadPageAdHtml(int index, int page, RectF bounds, RectF area, int type, boolean force) {
        return null;
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int index, int page, boolean first, boolean second) {
        return null;
    }

    @Override
    public void onNightChanged() {
    }

    public class ItemListAdapter extends BaseAdapter {

        /** 空 onClick 监听器（占位用） */
        public class EmptyClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
            }
        }

        public EmptyClickListener clickListener = new EmptyClickListener();
        public ArrayList<ListItemData> items;
        public boolean showDivider;
        public boolean showMore;

        public ItemListAdapter(ArrayList<ListItemData> items, boolean showDivider, boolean showMore) {
            // The list is kept by reference, so later changes to it show through this adapter.
            this.items = items;
            this.showDivider = showDivider;
            this.showMore = showMore;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            view.setText(String.valueOf(items.get(position)));
            return view;
        }
    }

    public class ChapterListAdapter extends BaseAdapter {
        public EmptyClickListener clickListener = new EmptyClickListener();
        public ArrayList<IdeaItem> ideaList;
        public boolean nightMode;
        public boolean showLevel;

        public ChapterListAdapter(ArrayList<IdeaItem> ideaList, boolean nightMode, boolean showLevel) {
            this.ideaList = ideaList;
            this.nightMode = nightMode;
            this.showLevel = showLevel;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            IdeaItem item = this.ideaList.get(position);
            ViewHolder holder;
            View itemView;
            // A recycled row must carry its ViewHolder as its tag, because it is read back without
            // a check.
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = View.inflate(BookBrowserFragment.this.getActivity(), R.layout.list_item_idea, null);
                initHolder(holder, itemView);
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            }
            // Views are recycled, so every branch below sets visibility, colour and margins
            // explicitly. That way nothing carries over from the previous item.
            if (this.nightMode) {
                VipViewUtil.setNickNameColor(holder.nickNameView, item.userVipStatus,
                        APP.getResources().getColor(R.color.color_dark_text_tertiary));
                holder.remarkView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                VipViewUtil.setNickNameColor(holder.nickNameView, item.userVipStatus,
                        APP.getResources().getColor(R.color.color_common_text_tertiary));
                holder.remarkView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }
            holder.privateIcon.setVisibility(item.isPrivate() ? View.VISIBLE : View.INVISIBLE);
            // Private items, or any item when showLevel is off, hide the level, VIP, like and
            // author views (INVISIBLE).
            if (!item.isPrivate() && this.showLevel) {
                holder.vipIcon.setVisibility(View.VISIBLE);
                holder.levelView.setVisibility(item.level > 0 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams vipParams = (RelativeLayout.LayoutParams) holder.vipIcon.getLayoutParams();
                // A status of "1" is treated like no status: the icon is cleared and the right
                // margin is 0. Any other non-empty status gets its icon and a 5 dp margin.
                if (!TextUtils.isEmpty(item.userVipStatus)) {
                    if (!item.userVipStatus.equals("1")) {
                        VipViewUtil.setVipIcon(holder.vipIcon, item.userVipStatus);
                        vipParams.rightMargin = Util.dipToPixel2(BookBrowserFragment.this.getActivity(), 5);
                    } else {
                        holder.vipIcon.setImageDrawable(null);
                        vipParams.rightMargin = 0;
                    }
                } else {
                    holder.vipIcon.setImageDrawable(null);
                    vipParams.rightMargin = 0;
                }
                holder.levelView.setText("LV" + item.level);
                // Like controls appear only when both the cycle id and the topic id are present.
                if (!TextUtils.isEmpty(item.getCycleId()) && !TextUtils.isEmpty(item.getTopicId())) {
                    holder.likeIcon.setVisibility(View.VISIBLE);
                    holder.likeCountText.setVisibility(View.VISIBLE);
                    if (item.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        // Place the author icon to the left of the like icon
                        RelativeLayout.LayoutParams authorParams = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // Adding a rule with subject 0 removes it.
                        authorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        authorParams.addRule(RelativeLayout.LEFT_OF, holder.likeIcon.getId());
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                    if (item.liked) {
                        holder.likeIcon.setImageResource(R.drawable.up_press);
                        holder.likeCountText.setTextColor(BookBrowserFragment.this.getResources()
                                .getColor(R.color.color_common_text_accent));
                    } else {
                        holder.likeIcon.setImageResource(R.drawable.up_default);
                        holder.likeCountText.setTextColor(BookBrowserFragment.this.getResources()
                                .getColor(R.color.color_common_text_secondary));
                    }
                    holder.likeIcon.setClickable(true);
                    bindClickListener(holder.likeIcon, holder.likeCountText, holder.likeTipText, item, position);
                    holder.likeCountText.setText(Util.getFormatNum(item.likeNum));
                    holder.levelView.setTag(item);
                    holder.vipIcon.setTag(item);
                    holder.levelView.setOnClickListener(this.clickListener);
                    holder.vipIcon.setOnClickListener(this.clickListener);
                } else {
                    holder.likeIcon.setVisibility(View.INVISIBLE);
                    holder.likeCountText.setVisibility(View.INVISIBLE);
                    if (item.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        ((RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                holder.likeIcon.setVisibility(View.INVISIBLE);
                holder.likeCountText.setVisibility(View.INVISIBLE);
                holder.authorIcon.setVisibility(View.INVISIBLE);
                holder.vipIcon.setVisibility(View.INVISIBLE);
                holder.levelView.setVisibility(View.INVISIBLE);
            }
            holder.nickNameView.setText(item.getNickName());
            // The formatted remark wins whenever it is non-null.
            holder.remarkView.setText(item.getRemarkFormat() == null ? item.getRemark()
                    : item.getRemarkFormat());
            // The last item of a short list has no divider
            holder.dividerView.setVisibility(position == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);
            loadAvatar(holder, item);
            holder.nickNameView.setTag(item);
            holder.avatarView.setTag(item);
            holder.nickNameView.setOnClickListener(this.clickListener);
            holder.avatarView.setOnClickListener(this.clickListener);
            // A new listener is made for each bind so that it captures this row's item and
            // position.
            holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    ChapterListAdapter.this.handleItemClick(item, position);
                }
            });
            return itemView;
        }

        public class EmptyClickListener implements View.OnClickListener {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
            }
        }

        @Override // android.widget.BaseAdapter, android.widget.Adapter
        public long getItemId(int position) {
            // Ids are positions, so they change when the list changes.
            return position;
        }

        public void setNightMode(boolean mode) {
            this.nightMode = mode;
        }

        /**
         * Repeated taps inside the quick-click window return here, so neither the dialog, the
         * detail page nor the analytics events below fire.
         */
        private void handleItemClick(final IdeaItem item, int position) {
            if (Util.inQuickClick()) {
                return;
            }
            if (item.isPrivate()) {
                final boolean hadRemark = !item.isPrivate();
                // Captured when the dialog opens, so the submit callback compares against the
                // remark the item had before editing.
                final boolean oldEmpty = TextUtils.isEmpty(item.getRemark());

                String summary = item.getSummary();
                String remark = item.getRemark();
                boolean hasBook = bookController != null && bookController.getBookItem() != null && bookController.getBookItem().mBookID > 0;
                Bundle args = IdeaDialog.createArguments(summary, remark,
                        true, hasBook);
                sendBundle(BookBrowserFragment.this, args);
                setIdeaDialog(BookBrowserFragment.this, new IdeaDialog(getActivity(), new IdeaDialog.SubmitListener() {
                    @Override
                    public void onSubmit(String remark, String summary, boolean isPrivate) {
                        // Submit does nothing unless the new remark is empty, differs from the
                        // stored one, or the privacy flag changed.
                        if (TextUtils.isEmpty(remark) || !remark.equals(item.getRemark()) || item.isPrivate() != isPrivate) {
                            // Items reaching this branch must be LocalIdeaBean instances, or this
                            // cast throws ClassCastException.
                            LocalIdeaBean ideaBean = (LocalIdeaBean) item;
                            ideaBean.summary = summary;
                            ideaBean.style = System.currentTimeMillis();
                            boolean newEmpty = TextUtils.isEmpty(remark);
                            // Percent ideas are persisted through PercentIdeaDao, all others
                            // through the book controller; noteType is 1 for private and 2
                            // otherwise.
                            if (item.isPercent()) {
                                ((PercentIdeaBean) item).noteType = isPrivate ? 1 : 2;
                                ((PercentIdeaBean) item).style = System.currentTimeMillis();
                                ((PercentIdeaBean) item).remark = remark;
                                PercentIdeaDao.getShared().insert((PercentIdeaBean) item);
                            } else {
                                ((BookHighLight) item).mIdea.noteType = isPrivate ? 1 : 2;
                                bookController.addIdea((LocalIdeaBean) item, remark);
                            }

                            // Only highlight items need their on-page highlight redrawn.
                            if (item instanceof BookHighLight) {
                                getIdeaManager(BookBrowserFragment.this).refreshHighlight((BookHighLight) item);
                            }

                            // In this case only a re-layout happens; upload, handleBookClose and
                            // onIdeaChanged are all skipped.
                            if (!hadRemark && isPrivate) {
                                layoutCore.applyConfigChange();

                                return;
                            }

                            if (isPrivate) {
                                getIdeaManager(BookBrowserFragment.this).uploadSave((LocalIdeaBean) item, true, null);
                                // Remote sync runs only when the new remark is non-empty.
                                if(!newEmpty) {
                                    getIdeaManager(BookBrowserFragment.this).syncRemote((LocalIdeaBean) item, false);
                                }

                                if (item instanceof PercentIdeaBean) {
                                    getIdeaManager(BookBrowserFragment.this).updatePercentIdea((PercentIdeaBean) item, 2);
                                }
                            } else {
                                // needTips is true when a remark goes from empty to non-empty, or
                                // when hadRemark is false; uploadSave receives its negation.
                                boolean needTips = (oldEmpty && !newEmpty) || !hadRemark;
                                getIdeaManager(BookBrowserFragment.this).uploadSave((LocalIdeaBean) item, !needTips, null);
                                if (item instanceof PercentIdeaBean && !hadRemark) {
                                    getIdeaManager(BookBrowserFragment.this).updatePercentIdea((PercentIdeaBean) item, 1);
                                }
                            }
                            handleBookClose(BookBrowserFragment.this);
                            onIdeaChanged(BookBrowserFragment.this, remark, summary, isPrivate);
                        }
                    }
                },args));
                IdeaDialog dialog = getIdeaDialog(BookBrowserFragment.this);
                dialog.show();
                // The dismiss runs right after the dialog is shown.
                mControl.dissmiss(900000002);
            } else {
                // Non-private ideas open an online detail page, and its result comes back under
                // request code 4099.
                Intent intent = new Intent(getActivity(), ActivityOnline.class);
                if (item.isOrthersIdea()) {
                    try {
                        String id = item.getId();
                        // The unique value is URL-encoded as UTF-8 before it goes into the format
                        // string. UTF-8 is always supported, but if encoding did throw, the "url"
                        // extra would be missing and the activity would still start.
                        intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA"
                                + id, id, item.getCycleId(), bookController.getBookItem().mBookID + "", URLEncoder.encode(item.getUnique(),"utf-8"))));
                    } catch (UnsupportedEncodingException e) {
                        LOG.e(e);
                    }
                } else {
                    try {
                        String id = bookController.getBookItem().mBookID + "";
                        intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_OWNER_DETAIL
                                + "&key=BIDEA" + id, id, URLEncoder.encode(item.getUnique(),"utf-8"))));
                    } catch (UnsupportedEncodingException e) {
                        LOG.e(e);
                    }
                }
                startActivityForResult(intent, 4099);
                Util.overridePendingTransition(getActivity(),
                        R.anim.push_left_in, R.anim.push_left_out);

            }

            // Both branches reach this point, so every non-throttled click logs these two
            // analytics events.
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("idear id", item.getId());
            param.put("pca", "readingMenu");
            BEvent.event("contEntra_user", param);

            ArrayMap<String, String> exts = new ArrayMap<String, String>();
            exts.put("page_type", "reading");
            exts.put("page_name", "书籍阅读页");
            exts.put("page_key", bookController.getBookItem().mBookID + "");
            exts.put("cli_res_type", "note");
            exts.put("cli_res_name", "想法");
            exts.put("block_type", "window");
            exts.put("block_name", "想法弹窗");
            exts.put("cli_res_pos", position + "");
            exts.put("cli_res_id", item.getId());
            BEvent.clickEvent(exts, true, null);
        }

        /**
         * Only the avatar gets a listener; ItemClickListener receives the text views so it can
         * update them.
         */
        private void bindClickListener(ImageView avatarView, TextView likeCountText, TextView countAnimText, IdeaItem item, int position) {

            avatarView.setOnClickListener(new ItemClickListener(this, avatarView, item, likeCountText, countAnimText, position));
        }

        /**
         * Default avatar set here covers rows whose image has not loaded yet. The setTag call lets
         * a recycled convertView return this holder.
         */
        private void initHolder(ViewHolder holder, View convertView) {
            holder.actionContainer = (ViewGroup) convertView
                    .findViewById(R.id.layoutRoot);
            holder.nickNameView = (TextView) convertView
                    .findViewById(R.id.tv_user);

            holder.avatarView = (AnimateCircleImageView) convertView
                    .findViewById(R.id.iv_avatar);

            holder.privateIcon = (ImageView) convertView
                    .findViewById(R.id.iv_permission);

            holder.likeCountText = (TextView) convertView
                    .findViewById(R.id.tv_up);
            holder.likeIcon = (ImageView) convertView
                    .findViewById(R.id.iv_up);

            holder.vipIcon = (ImageView) convertView
                    .findViewById(R.id.iv_vip);

            holder.levelView = (TextView) convertView
                    .findViewById(R.id.tv_level);

            holder.authorIcon= (ImageView) convertView
                    .findViewById(R.id.iv_author);

            holder.remarkView = (TextView) convertView
                    .findViewById(R.id.tv_content);

            holder.dividerView = convertView
                    .findViewById(R.id.divide_line);

            holder.likeTipText = (TextView) convertView
                    .findViewById(R.id.tv_count_anim);

            Bitmap defaultAvatar = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
            DrawableCover drawable = new DrawableCover(getActivity(), null, defaultAvatar,null,-1);
            holder.avatarView.setImageDrawable(drawable);

            convertView.setTag(holder);
        }

        private void loadAvatar(final ViewHolder holder, IdeaItem item) {
            final String imgurl;
            if(item.isOrthersIdea()){
                imgurl = item.getUserIcon();
            }else{
                imgurl = Account.getInstance().getUserIcon();
            }
            String frameUrl;
            if (item.isOrthersIdea()) {
                frameUrl = item.getUserAvatarUrl();
            } else {
                ExpiringValue frameInfo = AvatarFrameManager.getInstance().loadFrameInfo();
                frameUrl = frameInfo == null ? "" : frameInfo.label;
            }
            // tagText records which image this row expects, and the response check below relies on
            // it.
            holder.tagText = PATH.getUsrHeadPicPath(imgurl);
            // Reset to the default first so a recycled row never keeps the previous item's avatar.
            holder.avatarView.setImageResource(R.drawable.idea_default_avatar);
            holder.avatarView.setFrame(frameUrl);
            // No request for an empty URL, or for the user's own idea while logged out; the
            // default image stays.
            if (StringUtils.isNullString(imgurl)
                    || (!item.isOrthersIdea() && !Account.getInstance().isLogin())) {
                return;
            }

            VolleyLoader.getInstance().get(imgurl, holder.tagText, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean immediate) {
                    // Drops responses for an earlier item whose cache key no longer matches this
                    // recycled row, as well as invalid bitmaps.
                    if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(holder.tagText)) {
                        holder.avatarView.setImageBitmap(response.mBitmap);

                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }
            });

        }

        /**
         * Synchronized so concurrent callers cannot interleave changes to ideaList. A null list
         * clears the data. Type 1, or no existing data, replaces the list with a shallow copy of a
         * non-empty list. Any other type appends only the items Util.getDifferent returns. An
         * empty list with type 1 or no existing data leaves ideaList unchanged.
         */
        public synchronized void updateList(ArrayList<IdeaItem> list, int type) {
            //判断是否有数据，做筛选
            if (list != null) {
                if ((ideaList != null) && (ideaList.size() != 0) && (type != 1)) {
                    // The clone keeps later changes to the caller's list from reaching this
                    // adapter.
                    ideaList.addAll(Util.getDifferent(ideaList, (ArrayList) list.clone()));
                } else if (list.size() > 0) {
                    ideaList = (ArrayList<IdeaItem>) list.clone();
                }
            } else {
                ideaList = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return ideaList == null ? 0 : ideaList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the IdeaItem; callers must index ideaList.
            return position;
        }
    }

    public class ReaderGestureDetector extends GestureDetector {
        public ReaderGestureDetector(GestureDetector.OnGestureListener listener) {
            super(BookBrowserFragment.this.getActivity(), listener);
        }

        @Override // android.view.GestureDetector
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                return false;
            }
            // A showing guide dialog swallows the touch and is dismissed
            if (BookBrowserFragment.getGuideView(BookBrowserFragment.this) != null
                    && BookBrowserFragment.getGuideView(BookBrowserFragment.this).isShowing()) {
                BookBrowserFragment.getGuideView(BookBrowserFragment.this).dismiss();
                return true;
            }
            int jniAction = Util.getJNIMotionEventAction(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            int offsetX;
            int offsetY;
            // From API 14 the second pair adds the offset computeViewOffset gives for bookView on
            // each axis, so an offset of 20 turns x = 100 into 120. On older versions both pairs
            // are the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                BookBrowserFragment fragment = BookBrowserFragment.this;
                offsetX = (int) (x + BookBrowserFragment.computeViewOffset(fragment, fragment.bookView, true));
                BookBrowserFragment fragment1 = BookBrowserFragment.this;
                offsetY = (int) (y + BookBrowserFragment.computeViewOffset(fragment1, fragment1.bookView, false));
            } else {
                offsetX = x;
                offsetY = y;
            }
            // The core sees every touch before the platform detector. If the core claims it, the
            // detector never gets it. If neither the core nor the detector handles it,
            // onTouchEventAfterGST still runs and the event is reported as unhandled.
            boolean handled = BookBrowserFragment.this.layoutCore.onTouchEventBeforeGST(x, y, offsetX, offsetY,
                    jniAction);
            if (handled) {
                return true;
            }
            // A failure inside the detector is logged and counts as unhandled, so the event still
            // falls through to onTouchEventAfterGST.
            try {
                handled = super.onTouchEvent(event);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (handled) {
                return true;
            }
            BookBrowserFragment.this.layoutCore.onTouchEventAfterGST(x, y, offsetX, offsetY, jniAction);
            return false;
        }
    }

    public class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
        public boolean onSingleTapUp(MotionEvent event) {
            if (event == null) {
                return false;
            }
            // The core gets the tap first. The default handling runs only if the core declines it.
            if (BookBrowserFragment.this.layoutCore.onSingleTap((int) event.getX(), (int) event.getY())) {
                return true;
            }
            return super.onSingleTapUp(event);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
        public void onLongPress(MotionEvent event) {
            // Long presses are ignored while a page is loading.
            if (event == null || BookBrowserFragment.isLoadingPage(BookBrowserFragment.this)) {
                return;
            }
            if (!BookBrowserFragment.this.layoutCore.onLongPress((int) event.getX(), (int) event.getY())) {
                super.onLongPress(event);
            }
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean isIntercept = false;
            if (e1 == null || e2 == null) {
                return false;
            }
            // An error from the core is logged and counts as not intercepted, so the default
            // scroll handling runs.
            try {
                isIntercept = BookBrowserFragment.this.layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), distanceX, distanceY);
            } catch (Throwable th) {
                LOG.e(th);
            }
            if (isIntercept) {
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isIntercept = false;
            if (e1 == null || e2 == null) {
                return false;
            }
            // As with scrolling, an error from the core falls through to the default fling
            // handling.
            try {
                isIntercept = BookBrowserFragment.this.layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), velocityX, velocityY);
            } catch (Throwable th) {
                LOG.e(th);
            }
            if (isIntercept) {
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public class IdeaListLoader implements zalverel.idea.IdeaManager.PercentIdeasCallback {
        public FootRetryCallback callback;
        public WeakReference<ListView> listRef;
        public WeakReference<TextView> textRef;
        public WeakReference<Resources> resourcesRef;
        public WeakReference<View> footerRef;
        public boolean showEmptyHint;

        public IdeaListLoader(ListView listView, TextView textView, Resources resources, View footType, boolean showDialog) {
            this.listRef = new WeakReference<>(listView);
            this.textRef = new WeakReference<>(textView);
            this.resourcesRef = new WeakReference<>(resources);
            this.footerRef = new WeakReference<>(footType);
            this.showEmptyHint = showDialog;
        }

        @Override // zalverel.idea.IdeaManager.PercentIdeasCallback
        public void onResult(boolean isSuccess, ArrayList<IdeaItem> chapterList, int pageNum, int pageSize, boolean isLastPage) {
            // The views are held weakly so a late result does not keep them alive. If the list,
            // text or resources have been collected, the result is dropped.
            if (this.listRef == null || this.listRef.get() == null || this.textRef == null || this.textRef.get() == null || this.resourcesRef == null || this.resourcesRef.get() == null) {
                return;
            }
            if (isSuccess) {
                boolean isEmpty = false;
                ChapterListAdapter adapter = BookBrowserFragment.delegateListSelection(BookBrowserFragment.this, this.listRef.get(), this.showEmptyHint);
                // onListReady fires only when page 1 brings items into an adapter that was empty
                // before this update.
                if (adapter != null && chapterList != null && chapterList.size() > 0) {
                    if (adapter.getCount() == 0) {
                        isEmpty = true;
                    }
                    adapter.updateList(chapterList, pageNum);
                    if (isEmpty && pageNum == 1) {
                        this.callback.onListReady(this.listRef.get(), chapterList);
                    }
                }
                // The footer is set up once, on page 1, and only when more pages remain.
                if (!isLastPage && pageNum == 1) {
                    BookBrowserFragment.updateFooter(BookBrowserFragment.this, this.listRef.get(), this.footerRef.get());
                }
                if (isLastPage) {
                    BookBrowserFragment.setChapterSwitching(BookBrowserFragment.this, true);
                    // Clearing the listener ends scroll callbacks once the last page is in.
                    this.listRef.get().setOnScrollListener(null);
                    // 15 matches the divider rule in getView. A list of at least 15 items keeps
                    // its footer with the end text, and a shorter one loses it.
                    if (adapter.getCount() >= 15) {
                        BookBrowserFragment.delegateViewUpdate(BookBrowserFragment.this, this.listRef.get(), this.footerRef.get(), APP.getResources().getString(R.string.idea_loading_end));
                    } else if (this.listRef.get().getFooterViewsCount() > 0) {
                        // If removing the footer throws, it is hidden with GONE instead.
                        try {
                            this.listRef.get().removeFooterView(this.footerRef.get());
                        } catch (Throwable e) {
                            if (this.footerRef.get() != null) {
                                this.footerRef.get().setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    BookBrowserFragment.setChapterSwitching(BookBrowserFragment.this, false);
                }
                // An empty first page with nothing already listed hides the list (INVISIBLE)
                // and shows the idea_delete_all text in its place.
                if ((chapterList == null || chapterList.size() == 0) && pageNum <= 1 && adapter.getCount() == 0) {
                    this.listRef.get().setVisibility(View.INVISIBLE);
                    this.textRef.get().setText(this.resourcesRef.get().getString(R.string.idea_delete_all));
                } else {
                    this.textRef.get().setText("");
                }
                this.textRef.get().setEnabled(false);
                return;
            }
            // On failure the text view is enabled only when page 1 fails and the list is still
            // empty. If items are already shown, the error text is cleared.
            BookBrowserFragment.setChapterSwitching(BookBrowserFragment.this, true);
            if (this.listRef.get().getFooterViewsCount() > 0) {
                BookBrowserFragment.showListDialog(BookBrowserFragment.this, this.listRef.get(), this.footerRef.get(), this.callback);
            }
            // pageNum is 1-based, and a value of 0 is treated as the first page too.
            if (pageNum <= 1) {
                if (this.listRef.get().getAdapter().getCount() > 0) {
                    this.textRef.get().setEnabled(false);
                    this.textRef.get().setText("");
                    return;
                }
                this.textRef.get().setEnabled(true);
                this.textRef.get().setText(this.resourcesRef.get().getString(R.string.idea_loading_error));
            }
        }

        public void setCallback(FootRetryCallback callback) {
            this.callback = callback;
        }
    }

    // ---- Accessors the listeners above use ----

    public boolean brightnessChanged;

    public static void applyLayoutDirection(BookBrowserFragment fragment, boolean vertical) {
        fragment.isVerticalLayout = vertical;
    }

    public static void applyMultiWindowPadding(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        fragment.applyBarPadding(bar);
    }

    /** Opens the TTS panel; the source goes to the panel's event. */
    public static void applyStyleIndex(BookBrowserFragment fragment, int source) {
        fragment.showTtsPanel(source);
    }

    public static void closeBook(BookBrowserFragment fragment) {
        fragment.finish();
    }

    public static void copyHighlight(BookBrowserFragment fragment) {
        fragment.copySummary();
    }

    public static void delegateLayoutUpdate(BookBrowserFragment fragment, boolean hasHighlight, int keyId, int typeParam,
            int startChapter, String text, IdeaListLoader loader) {
        fragment.addHighlightOrNote(hasHighlight, keyId, typeParam, startChapter, text, loader);
    }

    public static void deleteHighlight(BookBrowserFragment fragment) {
        fragment.saveHighLightNote();
    }

    /** Closes the popup layer before another screen opens over the reader. */
    private void dismissPopups() {
        if (mControl != null) {
            mControl.dissmiss(900000002);
        }
    }

    /** Ends the highlight menu: the selection is cleared and the page redrawn. */
    public static void dispatchBookInit(BookBrowserFragment fragment) {
        fragment.exitHighlightMode(true);
    }

    public static void dispatchMenuBarHide(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        if (bar != null) {
            fragment.updateIdeaEntrance(bar);
        }
    }

    public static void dispatchMenuBarUpdate(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        if (bar != null) {
            fragment.setupMenuBar(bar);
        }
    }

    public static void dispatchPostLayout(BookBrowserFragment fragment) {
        fragment.updateStatusBarStyle();
    }

    public static void downloadDictPlugin(BookBrowserFragment fragment) {
        fragment.openDictPlugin();
    }

    public static void forApplyTurnMode(BookBrowserFragment fragment, int mode) {
        fragment.applyTurnMode(mode);
    }

    public static void forRefreshPageStatus(BookBrowserFragment fragment) {
        fragment.refreshPageStatus();
    }

    public static void forRefreshReadView(BookBrowserFragment fragment) {
        fragment.refreshReadView();
    }

    public static void forResetLayout(BookBrowserFragment fragment) {
        fragment.resetLayout();
    }

    public static void forUpdateListScroll(BookBrowserFragment fragment, ListView listView, boolean open) {
        fragment.scrollListView(listView, open);
    }

    /** Fits the idea dialog to its list once the list is filled. */
    private void scrollListView(ListView listView, boolean open) {
        resizeIdeaDialog(listView, open);
    }

    public static IdeaDialog getIdeaDialog(BookBrowserFragment fragment) {
        return fragment.ideaDialog;
    }

    public static void setPendingDialog(BookBrowserFragment fragment, IdeaDialog dialog) {
        fragment.ideaDialog = dialog;
    }

    public static IAdView getAdView(BookBrowserFragment fragment) {
        return fragment.adView2;
    }

    public static int getAndDecrementPageOpenCount(BookBrowserFragment fragment) {
        return fragment.ideaRequestPage--;
    }

    public String getBidString() {
        return getBookItemIdString();
    }

    /** The book id, 0 without a book. */
    public int getBookId() {
        return getBookItemId();
    }

    /** The book name, "" without a book. */
    public String getCurrentBookName() {
        return getBookName();
    }

    public String getBookIdString() {
        return getBookItemIdString();
    }

    public String getBookIdStr() {
        return getBookItemIdString();
    }

    public int getIntBookId() {
        return getBookItemId();
    }

    public int getCurrentBookId() {
        return getBookItemId();
    }

    public String getChapterIdString() {
        return String.valueOf(bookController.getCurrentChapterIndex());
    }

    /** The tracker of listening time, made when TTS starts. */
    public static ReadTimeTracker getListeningTracker(BookBrowserFragment fragment) {
        return fragment.listeningTracker;
    }

    public static void createListeningTracker(BookBrowserFragment fragment) {
        fragment.initReadTimeTracker();
    }

    /** Listening has ended: its time is uploaded and the tracker dropped. */
    public static void uploadListeningTime(BookBrowserFragment fragment) {
        if (fragment.listeningTracker != null) {
            fragment.listeningTracker.upload(true, false);
            fragment.listeningTracker = null;
        }
    }

    /** Makes the tracker of reading time for the current user and page. */
    private void initReadingTracker() {
        if (readingTracker == null && layoutCore != null) {
            int index = bookController.convertChapterIndex(layoutCore.getChapIndexCur());
            readingTracker = new ReadTimeTracker(ReadTimeTracker.TYPE_READ, getBookItemId(), index, 0,
                    layoutCore.getPageMinPercentInChapter(), layoutCore.getPageMaxPercentInChapter());
        }
    }

    public static ConfigChangeCallbackHolder getConfigCallback(BookBrowserFragment fragment) {
        return fragment.ideaIdsCallback;
    }

    public static StyleItemListener getThemeSelectListener(BookBrowserFragment fragment) {
        return fragment.mThemeSelectListener;
    }

    public static IAdPosManager getDefaultAdPosManager(BookBrowserFragment fragment) {
        return fragment.adPosManager;
    }

    public static DictPlugin getDictPlugin(BookBrowserFragment fragment) {
        return fragment.newDictPlugin;
    }

    public static GalleryManager getGalleryManager(BookBrowserFragment fragment) {
        return fragment.galleryManager;
    }

    public static GuideUI getGuideUI(BookBrowserFragment fragment) {
        return fragment.guideUI;
    }

    public static KnowledgeFloatView getKnowledgeFloatView(BookBrowserFragment fragment) {
        return fragment.knowledgeFloatView;
    }

    public static MotionEvent getFirstFingerDownEvent(BookBrowserFragment fragment) {
        return fragment.firstFingerDownEvent;
    }

    public static void setLastMotionEvent(BookBrowserFragment fragment, MotionEvent event) {
        fragment.firstFingerDownEvent = event;
    }

    public static void setPendingDownEvent(BookBrowserFragment fragment, MotionEvent event) {
        fragment.mDownEvent = event;
    }

    public static SerialBookRecommender getMainController(BookBrowserFragment fragment) {
        return fragment.serialBookRecommender;
    }

    /** The add-to-shelf question before leaving is answered: the reader closes. */
    public static void onShelfDialogClosed(BookBrowserFragment fragment) {
        fragment.finish();
    }

    public String getPageKey() {
        return getBookItemIdString();
    }

    public static String getPageKey(BookBrowserFragment fragment) {
        return fragment.getBookItemIdString();
    }

    public String getPageName() {
        return getBookName();
    }

    public String getPendantKey() {
        return getBookIdOrDefault();
    }

    public static Activity_BookBrowser_TXT getReadActivity(BookBrowserFragment fragment) {
        return fragment.bookBrowserActivity;
    }

    public static SystemBarTintManager getActivityOf(BookBrowserFragment fragment) {
        return fragment.systemBarTintManager;
    }

    public static FrameLayout getReadRootView(BookBrowserFragment fragment) {
        return fragment.rootLayout;
    }

    /** The id of the tail-page ad on the current page, "" or null without one. */
    public static String getRelationListener(BookBrowserFragment fragment) {
        return fragment.mPendingUrl;
    }

    public static SerialBookRecommender getSerialBookRecommender(BookBrowserFragment fragment) {
        return fragment.serialBookRecommender;
    }

    public static ActionObservable.ActionReceiver getTextState(BookBrowserFragment fragment) {
        return fragment.actionReceiver;
    }

    public static Handler getUiHandler(BookBrowserFragment fragment) {
        return fragment.getHandler();
    }

    public static int getViewWidth(BookBrowserFragment fragment) {
        return fragment.viewWidth;
    }

    public static int getViewHeight(BookBrowserFragment fragment) {
        return fragment.viewHeight;
    }

    public static void setViewWidth(BookBrowserFragment fragment, int width) {
        fragment.viewWidth = width;
    }

    public static void setViewHeight(BookBrowserFragment fragment, int height) {
        fragment.viewHeight = height;
    }

    public static VIPBookToastView getVipToastView(BookBrowserFragment fragment) {
        return fragment.mVipToastView;
    }

    public static WindowWebView getWebView(BookBrowserFragment fragment) {
        return fragment.mWebWindow;
    }

    /** Redraws the page after ideas or the theme changed. */
    public static void handleBookClose(BookBrowserFragment fragment) {
        fragment.scheduleRefreshPage();
    }

    /** "Report an issue" in the menu: the menu closes and the report page opens. */
    public static void handleCheckIssues(BookBrowserFragment fragment, int windowId) {
        fragment.mControl.dissmiss(windowId);
        fragment.refreshPageStatus();
    }

    /** The order was paid: a book that is not open yet is opened again. */
    public static void invokeDpzAction(BookBrowserFragment fragment) {
        fragment.openBook();
    }

    public static void reopenBook(BookBrowserFragment fragment) {
        fragment.openBook();
    }

    public static void callOpenBook(BookBrowserFragment fragment) {
        fragment.openBook();
    }

    /** Opens the book in the core again: after a fee was paid, a file arrived or an open failed. */
    private void openBook() {
        if (bookController != null && layoutCore != null) {
            bookController.setLayoutCore(layoutCore);
            bookController.openBook();
        }
    }

    private void retryOpenBook() {
        openBook();
    }

    /** True once the book is open and its reading state set up. */
    public static boolean bookOpened(BookBrowserFragment fragment) {
        return fragment.isOpeningBook;
    }

    public static boolean isMenuVisible(BookBrowserFragment fragment) {
        return fragment.isOpeningBook;
    }

    /** The open went through: the reader is now reading the book. */
    private void syncOpenState() {
        isOpeningBook = true;
    }

    public static void openSearchWindow(BookBrowserFragment fragment) {
        fragment.showSearchWindow();
    }

    public static void searchBook(BookBrowserFragment fragment) {
        fragment.showSearchWindow();
    }

    public static boolean isAddBookBlocked(BookBrowserFragment fragment) {
        return fragment.isAddedToShelf;
    }

    public static boolean isAdLoaded(BookBrowserFragment fragment) {
        return fragment.isAdLoaded;
    }

    /** Whether a position is opened with the page turn shown, as the reader was told when made. */
    public static boolean isBookEndFlag(BookBrowserFragment fragment) {
        return fragment.bookController != null && fragment.bookController.pageTurnEnabled;
    }

    public static boolean isChapterPaid(BookBrowserFragment fragment) {
        return fragment.isChapterFeeShown;
    }

    /** Chapters of serialized EPUB books are sold one by one. */
    public static boolean isFeeChapter(BookBrowserFragment fragment) {
        return fragment.isSpecialBookType();
    }

    public boolean isFinishing() {
        return destroyed || getActivity() == null || getActivity().isFinishing();
    }

    public static boolean isNavigationLocked(BookBrowserFragment fragment) {
        return fragment.brightnessChanged;
    }

    public static void setBrightnessChanged(BookBrowserFragment fragment, boolean changed) {
        fragment.brightnessChanged = changed;
    }

    public static void setChangeBrightness(BookBrowserFragment fragment, boolean changed) {
        fragment.brightnessChanged = changed;
    }

    public static boolean isBrightnessChangedFlag(BookBrowserFragment fragment) {
        return fragment.brightnessChanged;
    }

    public static void setBrightnessChangedFlag(BookBrowserFragment fragment, boolean changed) {
        fragment.brightnessChanged = changed;
    }

    public static boolean isPageSelected(BookBrowserFragment fragment, int chapterIndex) {
        return fragment.isFreeTokenExpired();
    }

    public boolean isFreeTokenExpired() {
        return !isFreeTokenPermanent();
    }

    public static boolean isWindowActive(BookBrowserFragment fragment) {
        return fragment.mControl != null && fragment.mControl.hasShowWindow();
    }

    /** Keeps the reader's choice of publishing ideas only for the reader. */
    private void saveRemark(String remark, String summary, boolean onlySelf) {
        ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself = onlySelf;
    }

    public static void onIdeaChanged(BookBrowserFragment fragment, String remark, String summary, boolean isPrivate) {
        fragment.saveRemark(remark, summary, isPrivate);
    }

    public static void onIdeaSubmit(BookBrowserFragment fragment, String content, String text, boolean onlySelf) {
        fragment.saveRemark(content, text, onlySelf);
    }

    public static void saveIdea(BookBrowserFragment fragment, String content, String remark, boolean isPublic) {
        fragment.saveRemark(content, remark, !isPublic);
    }

    public static void saveIdeaNote(BookBrowserFragment fragment, String text, String title, boolean isPrivate) {
        fragment.saveRemark(text, title, isPrivate);
    }

    /** A new idea on the page being read. */
    public static void updateRemarkFor(BookBrowserFragment fragment, String content, String text, boolean onlySelf) {
        fragment.addPercentIdea(content, text, onlySelf);
    }

    /** Item 14 of the menu, 夜间/日间: the menu has flipped its night check, the page follows it. */
    public static void onReadMenuIdeaClick(BookBrowserFragment fragment) {
        fragment.hasMagazineAccess = WindowReadMenu.isNightMode(fragment.readMenuBar);
        fragment.toggleNightMode();
    }

    public static void onReadMenuListenClick(BookBrowserFragment fragment) {
        fragment.startTtsPlugin();
    }

    public static void openListeningActivity(BookBrowserFragment fragment) {
        fragment.startTtsPlugin();
    }

    public static void onReadMenuSettingClick(BookBrowserFragment fragment) {
        fragment.openMoreSettings();
    }

    /** Item 4 of the menu, its 自动翻页 switch: auto page turn starts and the menu closes. */
    public static void showMoreSettings(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        fragment.startAutoScroll(bar);
    }

    public static void openBookCircle(BookBrowserFragment fragment) {
        fragment.openBbsDelayed();
    }

    /** Shares the highlight with its note. */
    public static void openIdeaEditor(BookBrowserFragment fragment, String content, String remark, int noteType) {
        fragment.shareNote(content, remark, noteType);
    }

    private void addNote(String content, String remark, int noteType) {
        shareNote(content, remark, noteType);
    }

    public static void openSerializedEpub(BookBrowserFragment fragment, int bookId, int chapterId, boolean silent) {
        startSerializedEpubTask(fragment, bookId, chapterId, silent);
    }

    /** Where an order or a DRM request came from, for the fee log. */
    public static void writeLog(BookBrowserFragment fragment, String from) {
        fragment.pendingKey = from;
    }

    public static void setPendingBookKey(BookBrowserFragment fragment, String from) {
        fragment.pendingKey = from;
    }

    public static void postRunnable(BookBrowserFragment fragment, Runnable runnable) {
        fragment.postRunnable(runnable);
    }

    /** Runs the task once the open menu or window has had time to close. */
    private void postRunnable(Runnable runnable) {
        postDelayedTask(runnable);
    }

    public static boolean readLoadingFlag(BookBrowserFragment fragment) {
        return fragment.isVerticalLayout;
    }

    public static void refreshAfterLayout(BookBrowserFragment fragment) {
        fragment.refreshReadView();
    }

    /** After a jump from the menu's progress bar the page and the menu follow the new position. */
    public static void refreshAfterSeek(BookBrowserFragment fragment) {
        fragment.saveCurrentPosition();
        fragment.refreshReadView();
    }

    public static boolean shouldRefreshCatalog(BookBrowserFragment fragment) {
        return fragment.loadSerialCatalog();
    }

    public static void refreshCatalogAfterOpen(BookBrowserFragment fragment) {
        fragment.insertChapterPageAd();
    }

    private boolean fillCatalog() {
        return refreshCatalog();
    }

    /** The core has reloaded the items after the chapters: the page is drawn again. */
    private void refreshChapterPatch() {
        scheduleRefreshPage();
    }

    private void refreshPatchAd() {
        scheduleRefreshPage();
    }

    /** Case 0 of the highlight menu: a highlight in the default colour. */
    public static void runPendingRefresh(BookBrowserFragment fragment) {
        fragment.addDefaultHighlight();
    }

    public static void runWithBitmapTransition(BookBrowserFragment fragment, Runnable next) {
        fragment.transitionWithBitmaps(next);
    }

    public static void scheduleRefresh(BookBrowserFragment fragment, Runnable task) {
        fragment.postDelayedTask(task);
    }

    public static void setChapterCache(BookBrowserFragment fragment, BookAudioController controller) {
        fragment.chapterCache = controller;
    }

    /** True while a swipe in the gallery is going on. */
    public static void setSwiping(BookBrowserFragment fragment, boolean swiping) {
        fragment.isTouchHandled = swiping;
    }

    public static void setOpenCancelled(BookBrowserFragment fragment, boolean cancelled) {
        fragment.isOpenCancel = cancelled;
    }

    public static void setPendingChapterId(BookBrowserFragment fragment, String url) {
        fragment.bookPath = url;
    }

    public static void setPendingDownload(BookBrowserFragment fragment, boolean pending) {
        fragment.isDownloading = pending;
    }

    /** Set when the reader was sent to buy a chapter or the book from a DRM notice. */
    public boolean orderPending;

    public static void setPendingOrder(BookBrowserFragment fragment, boolean pending) {
        fragment.orderPending = pending;
    }

    public static void setPendingPayment(BookBrowserFragment fragment, boolean pending) {
        fragment.orderPending = pending;
    }

    public static void setPendingRestore(BookBrowserFragment fragment, boolean enabled) {
        fragment.fullscreenMode = enabled;
    }

    public static void setScrollPending(BookBrowserFragment fragment, boolean suspended) {
        fragment.mIsBookOpened = suspended;
    }

    public static void setShuzhaiMode(BookBrowserFragment fragment, boolean added) {
        fragment.isAddedToShelf = added;
    }

    public static void setSkipFooterRefresh(BookBrowserFragment fragment, boolean enabled) {
        fragment.autoAdvanceEnabled = enabled;
    }

    public static void setWindow2(BookBrowserFragment fragment, AbsWindow window) {
        fragment.window = window;
    }

    public static void showAutoFlipWindow(BookBrowserFragment fragment) {
        fragment.startAutoScroll(null);
    }

    public static void showAutoFlipWindow(BookBrowserFragment fragment, WindowBase window) {
        fragment.startAutoScroll(window);
    }

    public static void showHighlightNote(BookBrowserFragment fragment) {
        fragment.showHighlightNoteDialog();
    }

    /** Cases 1 to 4 of the highlight menu: the selection is highlighted in that colour. */
    public static void updateFragmentIndex(BookBrowserFragment fragment, int color) {
        fragment.setHighlightColor(color, true);
    }

    public static void toggleHighlightMark(BookBrowserFragment fragment) {
        fragment.addDefaultHighlight();
    }

    public static void updateLayoutAfterResize(BookBrowserFragment fragment) {
        fragment.relayoutBookView();
    }

    // ---- The reader's own steps that the message switch and the listeners call ----

    /**
     * Sets the reader up when the screen starts: the layout core, its view and the read settings
     * on the first start, then the open of the book (or, once it is open, the touch and key
     * listeners).
     */
    private void setupOnStart() {
        initBookView();
        refreshIdeaPanel();
    }

    /** Message 90012: the core shows another page of the book. */
    private void onPageIndexChanged(int pageIndex) {
        updateDetailPosition(layoutCore.getChapIndexCur(), pageIndex);
    }

    /** Message 90034: the core is in another chapter; an open menu shows the chapters anew. */
    private void onChapterChanged(int chapterIndex) {
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
    }

    /** Keeps the name of the chapter being read. */
    private void updateChapterInfo() {
        mChapterName = getCurrentChapterName();
    }

    /** Message 90037: a page was turned; listeners learn of the move. */
    private void onPageTurned(boolean forward) {
        pageTurnCount++;
        checkPageChanged(null);
    }

    /** Message 90035: the last page of the book was passed. */
    private void onReadEnd() {
        if (ttsController != null && ttsController.isActive()) {
            ttsController.stopTtsWithReason(BID.TTSStopBy.reachEnd, true);
        }
        openChapterTailPage(false);
    }

    /** Message 90100: the open book is kept in the reading history. */
    private void onOpenBookTask() {
        onTouchOrigin();
    }

    /** Loads the stored highlights into the core again; the page follows when asked. */
    private void importOldData(boolean refresh) {
        bookController.loadHighlights();
        if (refresh) {
            scheduleRefreshPage();
        }
    }

    /** Reading time counts from now, unless TTS is reading. */
    private void startReadTimer() {
        if (ttsController == null || !ttsController.hasPlayer()) {
            readDuration.start();
        }
    }

    private void loadReadAds() {
        loadAdItems();
    }

    /** Asks for a page refresh; it runs from message 200004 once the page has settled. */
    private void postDelayedRefresh() {
        isRefreshPending = true;
        sendDelayedRefresh();
    }

    /** Message 200004: runs the page refresh asked for while a page was being drawn. */
    private void onBookOpenFinished() {
        if (isRefreshPending && layoutCore != null && layoutCore.isBookOpened()) {
            refreshPageRunnable.run();
        }
    }

    private void showFontSettings() {
        showFontWindow();
    }

    /** Message 90002: an idea on the page being read. */
    private void addIdea() {
        showNoteDialog(null, false, "", -1, 0);
    }

    private void gotoChapter(boolean next) {
        if (next) {
            bookController.nextChapter();
        } else {
            bookController.prevChapter();
        }
    }

    /** The shelf lies under the reader: the reader closes. */
    private void openBookShelf() {
        finish();
    }

    private void preBuyChapter(boolean pack) {
        openPurchasePage(1, pack);
    }

    private void exitTws() {
        if (twsManager != null) {
            twsManager.exitTws();
        }
    }

    private void onAutoCopyOK() {
        copySummary();
    }

    /** Turns a page; before the first page the reader is told so, after the last the book ends. */
    private void turnPage(int direction) {
        if (direction < 0) {
            if (isAtBookStart()) {
                handleFirstPageBack();
            } else {
                layoutCore.onPrevPage(0, 0);
            }
        } else if (!layoutCore.hasNextChap() && !layoutCore.hasNextPageThisChap()) {
            onReadEnd();
        } else {
            nextPage();
        }
    }

    private void hideMenu() {
        if (mControl != null) {
            mControl.dissmiss(900000000);
        }
    }

    private void showChapterError(int chapterIndex) {
        hideProgressDialog();
        APP.showToast(getResources().getString(R.string.chapter_page_load_error));
    }

    private void showChapterFee(int chapterIndex) {
        mPresenter.onChapterSelected(getBookItemIdString(), chapterIndex);
    }

    private void showTipMenu(int groupId, int type, int chapterIndex, Rect rect) {
        updateRect(groupId, type, chapterIndex, rect);
    }

    private void showImageMenu(JNIMessageStrs strs, Rect rect) {
        showHighLightPopup(strs, rect);
    }

    private void addBookMark(JNIMessageStrs strs) {
        dispatchReaderAction(strs);
    }

    private void showAdMenu(JNIMessageStrs strs, Rect rect) {
        showSelectionPopup(strs, rect);
    }

    private void showTextMenu(JNIMessageStrs strs, Rect rect) {
        showTipFromStrs(strs, rect);
    }

    private void showLinkMenu(JNIMessageStrs strs, int index, Rect rect, boolean longPress) {
        showPopupAt(strs, index, rect, longPress);
    }

    private void showFootnote(JNIMessageStrs strs, Rect rect) {
        onTaggingMessage(strs, rect);
    }

    private void verifyPre(JNIMessageStrs strs, Rect rect) {
        onUnusedMessageRect(strs, rect);
    }

    /** Message 90036: the rect of the page, used by the menus over it. */
    private void showImageViewer(int left, int top, int right, int bottom) {
        setClipBounds(left, top, right, bottom);
    }

    private void showParagraphMenu(JNIMessageStrs strs, int offset, int pos) {
        dispatchMessage(strs, offset, pos);
    }

    private void showGalleryImage(JNIMessageStrs strs, int code, int extra) {
        handleJniMessage(strs, code, extra);
    }

    private void showParagraphIdea(JNIMessageStrs strs, int i, int j) {
        reportAdClick(strs, i, j);
    }

    private void showIdeaPanel(Rect rect, boolean noteMode, int groupId, int chapterIndex, int type) {
        showIdeaDialog(rect, noteMode, groupId, chapterIndex, type);
    }

    private void preloadNextChapters() {
        downloadChapter(bookController.getCurrentChapterIndex() + 1);
    }

    /** Where TWS starts reading: the current position. */
    private String getTtsPosition() {
        return layoutCore.getPosition();
    }

    private void startTts(int source) {
        showTtsPanel(source);
    }

    private void stopTts() {
        if (ttsController != null) {
            ttsController.stopTtsWithReason(BID.TTSStopBy.notRecord, true);
        }
    }

    private void stopTtsIfPlaying() {
        if (ttsController != null && ttsController.isActive()) {
            ttsController.stopTtsWithReason(BID.TTSStopBy.notRecord, true);
        }
    }

    /** Message 90016: the DRM clock is fetched before the chapter's token can be read. */
    private void loadChapterToken(int chapterIndex) {
        downloadDrmTimestamp();
    }

    /** Message 90010: a chapter the core needs is not there; it is appended or downloaded. */
    private void onChapterLoadFailed(int bookId, int chapterId) {
        onDownChapByScroll(bookId, chapterId);
    }

    private void requestDrmToken(int bookId, int chapterIndex) {
        openChapterAt(bookId, chapterIndex);
    }

    private void refreshDrmToken(int bookId, int chapterIndex) {
        openBookInternal(bookId, chapterIndex, false);
    }

    /** Message 90057: the account is a guest one; the reader is asked to log in. */
    private void showVirtualAccountTip() {
        PluginRely.login(getActivity(), null);
    }

    private void openBaike() {
        String text = layoutCore.getHighlightContent(-1, 0);
        BEvent.event("baike_inquiry");
        OnlineNavigator.openOnlineUrlWithShelf(getActivity(), DictWrapper.generateBaikeSearchUrl(text == null ? "" : text), false);
    }

    /** Message 200203: the bookmarks of the page are shown anew. */
    private void showAddingBookmark() {
        if (highLighter != null) {
            highLighter.setBookMarks(bookController.getBookMarks());
        }
        layoutCore.onRefreshPage(false);
    }

    private void onPatchPageRemoved(boolean relayout) {
        layoutCore.onRefreshPage(relayout);
    }

    /**
     * A progress dialog has closed (message 920008): the cache manager starts the next chapter
     * waiting in its queue, if any. (The whole pack download is the download menu's.)
     */
    private void startBatchCache() {
        app.velvalor.VelvaLorManager.getInstance().startNextDownload();
    }

    public void downloadBook() {
        downloadRemainingChapters();
    }

    public static void callDownloadBook(BookBrowserFragment fragment) {
        fragment.downloadBook();
    }

    private void checkAutoBuy() {
        mPresenter.loadChapterFee(getBookItemIdString(), false);
    }

    private void showBuyBookPage(Message msg) {
        handleChapterFeeMessage(msg);
    }

    /** Progress is kept for a book that was not in the reader's list before this open. */
    private boolean needSaveProgress() {
        return bookController != null && bookController.isNewBook();
    }

    private void reportQuickClose() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("bid", getBookItemIdString());
        BEvent.event("quick_close", map);
    }

    /** The book's data (its catalog) is complete: the chapter list and the page follow. */
    private void onBookDataReady() {
        refreshChapterList();
        scheduleRefreshPage();
    }

    private void refreshChapterList() {
        bookController.getChapters(true);
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
    }

    private boolean isSerialBook() {
        return bookController instanceof ChapterCatalog;
    }

    private boolean isStoped() {
        return !isShowing();
    }

    private void refreshReadUI(boolean relayout) {
        refreshReadView();
        layoutCore.onRefreshPage(relayout);
    }

    private void refreshView(boolean relayout) {
        layoutCore.onRefreshPage(relayout);
    }

    private void clearSelection() {
        clearHighLight();
    }

    private void onSelectText(TwoPointF point, boolean withFocus, boolean keepHighlight) {
        showHighlightMenu(point, withFocus, keepHighlight);
    }

    private void setScreenOn(boolean on) {
        if (on) {
            keepScreenOn();
        } else {
            releaseScreenOn();
        }
    }

    /** Messages 10101 and 10102: a link of the page is opened by the reader's action handler. */
    private void openLink(String url, boolean inShelf, boolean fromPage) {
        if (actionHandler != null && !TextUtils.isEmpty(url)) {
            actionHandler.handleUrl(getActivity(), bookController, url);
        }
    }

    private void turnToSerializedChapter(int bookId, int chapIndex, boolean silent, TtsCallback callback) {
        onSerializedEpubJNITurnChap(bookId, chapIndex, silent, callback);
    }

    // ---- Members the helper classes and the accessors above call ----

    /** Text of the tip shown in the popup layer, while it shows. */
    public String popupTip;
    public boolean drmTimeVerified;
    public boolean searchReady;
    public boolean ttsModeSwitching;
    public boolean fastSimulateAd;

    public static VideoDrawingCacheEntity getDrawingCache(BookBrowserFragment fragment) {
        return fragment.drawingCache;
    }

    public static FragmentPresenter getDrmPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenter2(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForChapter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForCover(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForPath(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForPendants(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForQuit(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForRefresh(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForSpeed(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForTimeout(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForVoicePack(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterForVoiceSelect(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterHandle(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter getPresenterView(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterForExitData(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterForExitTag(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterForGoLookData(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterForGoLookId(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterForGoLookJump(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterForGoLookTag(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterForPicJumpData(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterForPicTag(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterOfFragment(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static BookHighLight getHighLight(BookBrowserFragment fragment) {
        return fragment.bookHighLight;
    }

    public static void setHighLight(BookBrowserFragment fragment, BookHighLight highLight) {
        fragment.bookHighLight = highLight;
    }

    public static ChapterMenuController getChapterController(BookBrowserFragment fragment) {
        return fragment.chapterController;
    }

    /** The chapter window has closed. */
    public static void setTtsController(BookBrowserFragment fragment, ChapterMenuController controller) {
        fragment.chapterController = controller;
    }

    public static IReadWidget getReadWidget(BookBrowserFragment fragment) {
        return fragment.readWidget;
    }

    public static boolean isPaidBook(BookBrowserFragment fragment) {
        return fragment.isChapterFeeShown;
    }

    public static Relation getRelationBookId(BookBrowserFragment fragment) {
        return fragment.relation;
    }

    public static void onTtsModeChanged(BookBrowserFragment fragment, int mode) {
        fragment.configChanger.ttsModeTo(mode);
    }

    public static void setModeSwitching(BookBrowserFragment fragment, boolean switching) {
        fragment.ttsModeSwitching = switching;
    }

    /** A reply to a window of the given id: that window closes. */
    private void handleCallback(int windowId) {
        dismissWindow(windowId);
    }

    private boolean checkCondition(int windowId) {
        return mControl != null && mControl.isShowing(windowId);
    }

    private boolean checkReadingState() {
        return layoutCore != null && layoutCore.isBookOpened();
    }

    private boolean isReadPageReady() {
        return checkReadingState();
    }

    /** The free-ad state changed: the effect mode and layout follow it. */
    public static void handleFreeAdChange(BookBrowserFragment fragment) {
        fragment.applyOrientationChange();
    }

    /** The insert view on the page asks to leave: the page moves on. */
    public static void handleInsertViewAction(BookBrowserFragment fragment) {
        fragment.nextPage();
    }

    private void handleReadEvent(int type, String key, String value) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("type", String.valueOf(type));
        map.put(key, value);
        BEvent.event("read_event", map);
    }

    private void onReadEvent(int type, String value) {
        handleReadEvent(type, "value", value);
    }

    private void onPageEvent(int pageIndex) {
        onPageIndexChanged(pageIndex);
    }

    private boolean hasBottomAd() {
        return bottomAdView != null;
    }

    public static boolean isBottomAdPending(BookBrowserFragment fragment) {
        return !fragment.isBottomAdShown;
    }

    public static void reloadBottomAd(BookBrowserFragment fragment) {
        fragment.loadBottomAd();
    }

    /** Ads were switched off: those on the page go. */
    public static void refreshAdState(BookBrowserFragment fragment) {
        fragment.removePatchAds();
    }

    private void hideReadMenuBar(ReadMenu_Bar bar) {
        bar.close();
    }

    public void setupMenuBar(ReadMenu_Bar bar) {
        initReadMenu(bar);
        updateIdeaEntrance(bar);
    }

    private void initAdManagers() {
        initAdPosManager();
    }

    /** The reading times are counted for this book. */
    private void applyBookId(String id) {
        readDuration.setBookId(id);
        altReadDuration.setBookId(id);
    }

    private void applyFragmentIndex(int index) {
        WindowUIChapList.gTabIndex = index;
    }

    /** Notes where the book opened: page moves count from here. */
    private void applyOpenedPosition(int event, int type, boolean reversal, Object extra) {
        openPosition = layoutCore.getPosition();
        saveCurrentPosition();
    }

    private void attachListView(ListView listView, View footer) {
        updateFooterLoading(listView, footer);
    }

    public static void updateFooter(BookBrowserFragment fragment, ListView listView, View footer) {
        fragment.attachListView(listView, footer);
    }

    private String buildRenameLog(String oldPath, String newPath, boolean before) {
        return describeRenameFiles(oldPath, newPath, before);
    }

    public static String describeResFile(BookBrowserFragment fragment, String oldPath, String newPath, boolean before) {
        return fragment.describeRenameFiles(oldPath, newPath, before);
    }

    public static void callChapterDownloadFinished(BookBrowserFragment fragment, int bookId, int chapterId, boolean downOk) {
        fragment.onChapterDownloadFinished(bookId, chapterId, downOk);
    }

    /** Fee pages are offered for serialized books that are not fine books. */
    private boolean canShowFeeHtml() {
        return isSpecialBookType() && !bookController.isFineBook();
    }

    public boolean canShowRewardVideo() {
        return canShowAd();
    }

    private boolean checkAdExitFlow() {
        return checkQuitTaskDialog();
    }

    public static float computeViewOffset(BookBrowserFragment fragment, View view, boolean horizontal) {
        return fragment.getTranslation(view, horizontal);
    }

    /** The chapter pack download refreshes the chapter once it is in. */
    private ChapPackDownloadTask.ProgressListener createProgressListener() {
        return new ChapPackDownloadTask.ProgressListener() {
            @Override
            public void onEventProgress(ChapPackDownloadTask.ChapProgress chapProgress, boolean isSuc) {
                if (isSuc) {
                    reloadChapter(-1);
                }
            }
        };
    }

    public static ChapterListAdapter delegateListSelection(BookBrowserFragment fragment, ListView listView, boolean showTitle) {
        return fragment.getOrCreateAdapter(listView, showTitle);
    }

    public static void delegateViewUpdate(BookBrowserFragment fragment, ListView listView, View footer, String text) {
        fragment.showFooterLoadFail(listView, footer, text);
    }

    public static void showListDialog(BookBrowserFragment fragment, ListView listView, View footer, FootRetryCallback callback) {
        fragment.showFootRetry(listView, footer, callback);
    }

    public static void dispatchBundle(BookBrowserFragment fragment, Bundle bundle, Object[] args) {
        fragment.handleTransactCommand(bundle, args);
    }

    /** The tail page of a chapter was reached: the books recommended after it are loaded. */
    private void dispatchMenuAction(int chapterIndex, int type, boolean tailPage, Bundle bundle) {
        if (tailPage && chapterRecController != null) {
            chapterRecController.loadRewardData(getBookItemIdString());
        }
    }

    private void enableFastSimulateAdForNotSwitch(boolean enable) {
        fastSimulateAd = enable;
    }

    public static void exitReading(BookBrowserFragment fragment) {
        fragment.finish();
    }

    public String getAdKey() {
        return adReadStartKey;
    }

    private String getChapterInfo() {
        return getCurrentChapterName();
    }

    public static View getBookView(BookBrowserFragment fragment) {
        return fragment.bookView;
    }

    public ReadOverlay getExtraPresenter() {
        return readOverlay;
    }

    /** The last chapter the reader can reach: the end of the catalog. */
    public int getMaxVisibleChapter() {
        return bookController == null ? 0 : bookController.getChapterCount();
    }

    private View getPageEndAdView() {
        return chapterEndAdView instanceof View ? (View) chapterEndAdView : null;
    }

    private String getPopupTip() {
        return mControl != null && mControl.isShowing(900000002) ? popupTip : null;
    }

    private void showTipWithRect(String tip, Rect rect, View.OnClickListener listener) {
        popupTip = tip;
        showTagPopup(tip, rect, listener);
    }

    private String getReadPosition() {
        return layoutCore.getPosition();
    }

    public ReadTimeTracker getReadTimeTracker() {
        return readingTracker;
    }

    private boolean isDictAvailable() {
        return isDictPluginReady();
    }

    private boolean isDictSupported() {
        return isDictPluginInstalled();
    }

    public static boolean isDrmLocked(BookBrowserFragment fragment) {
        return fragment.isIdeaListLoading;
    }

    public static void setChapterSwitching(BookBrowserFragment fragment, boolean loading) {
        fragment.isIdeaListLoading = loading;
    }

    private boolean isExitBlocked() {
        return isExiting;
    }

    public boolean isFineBook() {
        return bookController != null && bookController.isFineBook();
    }

    public boolean isBookReady() {
        return isFineBook();
    }

    public boolean isInCover() {
        return layoutCore != null && isAtBookStart();
    }

    public static boolean isLoadingPage(BookBrowserFragment fragment) {
        return !fragment.pageLoaded;
    }

    private boolean isPageAdSuppressed() {
        return !canShowReadAd();
    }

    private boolean isPageEndAdEnabled() {
        return canShowReadAd();
    }

    private boolean isPositionByPageSupported() {
        return layoutCore != null && layoutCore.isDividePageFinished();
    }

    private boolean isQuitting() {
        return isExiting;
    }

    /** In free mode the ads cannot be closed from the settings. */
    private boolean isRejectADSettingsClose() {
        return FreeControl.getInstance().isCurrentFreeMode();
    }

    public static boolean isRelationPending(BookBrowserFragment fragment) {
        return fragment.relationChanged;
    }

    public static boolean isSerializedEpub(BookBrowserFragment fragment) {
        return fragment.isSpecialBookType();
    }

    public boolean isSpecialMode() {
        return isSpecialBookType();
    }

    private boolean isTokenExpireTime() {
        return layoutCore != null && layoutCore.getTokenExpireTime(layoutCore.getChapIndexCur()) > 0;
    }

    private void jumpToChapter(int chapterIndex) {
        layoutCore.onGotoChap(chapterIndex);
    }

    /** Goes to a chapter; a serialized book loads it first. */
    public void jumpToChapter(int bookId, int chapterIndex, boolean forced, TtsCallback callback) {
        if (isSpecialBookType()) {
            turnToSerializedChapter(bookId, chapterIndex, forced, callback);
        } else {
            layoutCore.onGotoChap(chapterIndex);
            if (callback != null) {
                callback.execute();
            }
        }
    }

    private void jumpToPageInternal(int pageIndex, boolean pageTurn) {
        bookController.gotoPage(pageIndex);
    }

    /** The book's newest chapter count comes with its catalog. */
    private void loadNetChapterInfo() {
        layoutCore.setNetMaxChapterIndex(bookController.getChapterCount());
    }

    public static void markChapterAdsShown(BookBrowserFragment fragment, int chapterId) {
        fragment.chapterAdsShown = true;
        fragment.adChapterIndex = chapterId;
    }

    public static void openScreenMode(BookBrowserFragment fragment) {
        fragment.switchScreenOrientation();
    }

    public static void openVipPage(BookBrowserFragment fragment) {
        fragment.mPresenter.loadVipInfo();
    }

    private void performAction(Runnable runnable) {
        runOrReloadChapter(runnable);
    }

    private void postAction(Runnable runnable) {
        getHandler().post(runnable);
    }

    private void runOnUi(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /** Night mode switches over with the page's fade. */
    private void runAfterReformation(Runnable runnable) {
        transitionWithBitmaps(runnable);
    }

    private void refreshChapterState() {
        saveCurrentPosition();
    }

    private void refreshReadPage() {
        layoutCore.onRefreshPage(false);
    }

    private void registerActionReceiver() {
        registerAdReceiver();
    }

    private void unregisterObservers() {
        unregisterFreeAdReceiver();
        stopReadTimeTracker();
    }

    private void releaseViews() {
        releaseFontLoader();
    }

    /** The width of a page, kept for the ads drawn on it. */
    private void rememberViewSize(int pageIndex, int eachPageWidth) {
        pageLayoutIndex = pageIndex;
        if (eachPageWidth > 0) {
            viewWidth = eachPageWidth;
        }
    }

    public static void reportOpenError(BookBrowserFragment fragment, int errorCode, String errorMessage, String internalMessage) {
        fragment.setOpenFailResult(errorCode, errorMessage, internalMessage);
    }

    public static void reportOpenFail(BookBrowserFragment fragment, int errorCode, String errorMessage, String internalMessage) {
        fragment.setOpenFailResult(errorCode, errorMessage, internalMessage);
    }

    private void resetReadState() {
        lastChapterIndex = -1;
        lastPageIndex = -1;
    }

    private void resetReadView() {
        refreshReadView();
    }

    private void resetTtsState() {
        isTtsRunning = false;
        isTtsShown = false;
    }

    public static void setBookTitle(BookBrowserFragment fragment, String title) {
        fragment.bookTitle = title;
    }

    public static void setFlipModeWindow(BookBrowserFragment fragment, WindowBase window) {
        fragment.flipModeWindow = window;
    }

    public static void setPendingFlag(BookBrowserFragment fragment, boolean ideaWindow) {
        fragment.isPageIdeaWindow = ideaWindow;
    }

    public static void setDelayedTaskFlag(BookBrowserFragment fragment, boolean flag) {
        fragment.delayedTaskFlag = flag;
    }

    public static void setFontPanelShown(BookBrowserFragment fragment, boolean requested) {
        fragment.tokenRequested = requested;
    }

    public static void setFontTask(BookBrowserFragment fragment, VideoPlayer player) {
        fragment.keyEventHandler = player;
    }

    public static void setLastChapterPending(BookBrowserFragment fragment, boolean verified) {
        fragment.drmTimeVerified = verified;
    }

    public static void setPageCount(BookBrowserFragment fragment, int page) {
        fragment.ideaRequestPage = page;
    }

    public static void setPendingChapIndex(BookBrowserFragment fragment, int chapIndex) {
        fragment.pendingChapIndex = chapIndex;
    }

    public static void setProgressCanceled(BookBrowserFragment fragment, boolean cancelled) {
        fragment.isOpenCancel = cancelled;
    }

    public static void setSearchFlag(BookBrowserFragment fragment, boolean ready) {
        fragment.searchReady = ready;
    }

    private boolean shouldReportOverStatus() {
        return bookController.getBookItem() != null && bookController.getBookItem().mBookOverStatus == 1;
    }

    public static void showBookList(BookBrowserFragment fragment, ArrayList<IdeaItem> ideas, boolean isNoteMode, String text,
            int groupId, int type) {
        fragment.showNoteDialog(ideas, isNoteMode, text, groupId, type);
    }

    public static void showDrmError(BookBrowserFragment fragment, int code, String msg) {
        LOG.E("LOG", "drm error " + code + ": " + msg);
        if (!TextUtils.isEmpty(msg)) {
            APP.showToast(msg);
        }
    }

    /** The ad shown on leaving was closed: the leaving goes on. */
    public static void showPayBuyingWindow(BookBrowserFragment fragment) {
        fragment.finish();
    }

    public void showPlayInfo(PlayInfoBean info) {
        updateVoiceInfo(info);
    }

    public void showPlayInfo(PlayInfoBean info, boolean fromCache) {
        showAudioLayout(info, fromCache);
    }

    private void showPrivilegeTip() {
        TryUsePrivilegeManager.getInstance().requestTryUsePrivilege("type_all", null);
    }

    private void startAutoReading(WindowBase window) {
        startAutoScroll(window);
    }

    public void startTwsPlayer(int chapterId, int type) {
        startTwsPlayback(chapterId, type);
    }

    private void toggleReadMenu(boolean open) {
        if (open) {
            showReadMenu();
        } else {
            hideMenu();
        }
    }

    private void updateBottomBar() {
        loadBottomAd();
    }

    private void updateHighLightView(boolean refresh) {
        exitHighlightMode(refresh);
    }

    private void updateReadState() {
        saveCurrentPosition();
    }

    private void updateReadView() {
        refreshReadView();
    }

    private void updateReaderLayout() {
        relayoutBookView();
    }

    private void updateReaderState() {
        refreshReadView();
    }

    /** The system bar follows the read settings after a screen over the reader closed. */
    private void updateSystemBarForMenu() {
        updateStatusBarStyle();
    }

    private void updateWebWindow(boolean show) {
        if (mWebWindow != null) {
            mWebWindow.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    /** Keeps the night state that isBookPaid reads and the menu's night check shows. */
    public static void applyNightMode(BookBrowserFragment fragment, boolean night) {
        fragment.hasMagazineAccess = night;
    }

    public static void applyYejianTheme(BookBrowserFragment fragment, boolean night) {
        fragment.hasMagazineAccess = night;
    }

    /** Looks the selected text up on the web. */
    public static void searchHighlightText(BookBrowserFragment fragment, boolean inBook, String bookId, String chapter, String text) {
        fragment.exitHighlightMode(true);
        OnlineNavigator.openOnlineUrlWithShelf(fragment.getActivity(), DictWrapper.generateBaikeSearchUrl(text), false);
    }

    /** Auto scroll starts with the menu closed. */
    private void prepareAutoScroll() {
        hideMenu();
    }

    /** The settings open with the menu closed. */
    private void prepareForSettings() {
        hideMenu();
    }

    private void setHighlightEditing(boolean editing) {
        hasHighLightState = editing;
    }

    // ---- Members the older helper classes of this screen (BookBrowserFragment$*) use ----

    /** The menu was opened from the floating window; its next opening shows the download entry. */
    public boolean mOpenFromFly;
    /** Listening and reading at once (the text follows the voice). */
    public boolean mIsListenReading;
    public boolean mCanShowListenGuide;
    public boolean listenGuidePending;
    public boolean ttsFloatShown;
    public boolean protectEyesChanged;
    /** Text waiting to be shared once the menu has closed. */
    public String mPendingShareData;
    // The reader's answer to a DRM notice: which chapter was ordered and where it led.
    public boolean drmNoticeOnly;
    public boolean vipPageOpened;
    public boolean orderStarted;
    public boolean shelfRedirected;
    public int orderChapterId;
    public Runnable hideStatusBarTask = new Runnable() {
        @Override
        public void run() {
            if (bookBrowserActivity != null) {
                bookBrowserActivity.hideSystemStatusBar();
            }
        }
    };

    public void beforeShowMenu() {
        releasePendingTask();
    }

    /** Chapters of the book are still missing on disk. */
    public boolean hasNeedDownChapter() {
        return bookController.hasPendingDownload();
    }

    public boolean isFlyMode() {
        return mOpenFromFly;
    }

    /** The reader may use paid features: a VIP, or a book that is free or owned. */
    public boolean hasVipOrAssets(boolean refresh) {
        return isBookFree() || !needsFreeAd();
    }

    public boolean isInBookShelf() {
        return isAddedToShelf || !bookController.isNewBook();
    }

    public boolean isAddShelfHidden() {
        return bookController.getBookItem().mShelfHide;
    }

    public boolean isChapterCommentDisabled() {
        return bookController.getBookItem().mBookID <= 0;
    }

    public boolean isListenDisabled() {
        return !bookController.canShowDictionary();
    }

    public boolean supportListenAndRead() {
        return !layoutCore.isHtmlFeePageCur();
    }

    public boolean isInListenAndReadMode() {
        return mIsListenReading;
    }

    public void fillTrackParams(JSONObject json) throws JSONException {
        json.put("book_id", getBookItemIdString());
        json.put("book_name", getBookName());
    }

    /** A book of the store, not a local file. */
    public boolean isOnlineBook() {
        return bookController.getBookItem().mBookID > 0;
    }

    public void trackClick(String page, String button) {
        AnalyticsTracker.trackButtonClick(page, button, "");
    }

    public void trackMenuEvent(String page, String button) {
        AnalyticsTracker.trackButtonClick(page, button, getBookItemIdString());
    }

    public void openCatalog() {
        showContentList(true);
    }

    public void openBookCircle() {
        openBbsDelayed();
    }

    public boolean canTrackListen() {
        return ttsController != null && ttsController.isActive();
    }

    public void showIssueReport(int windowId) {
        handleCheckIssues(this, windowId);
    }

    /** The idea switch changed: the page shows or hides the ideas. */
    public void refreshIdeaSwitch() {
        scheduleRefreshPage();
    }

    public int getBookIdValue() {
        return getBookItemId();
    }

    public BookItem getBookInfo() {
        return bookController.getBookItem();
    }

    public void addToBookShelf() {
        bookController.getBookItem().mShelfHide = false;
        DBAdapter.getInstance().updateBook(bookController.getBookItem());
        isAddedToShelf = true;
    }

    public boolean isSubscribed() {
        return fullscreenMode;
    }

    public void showNotificationGuide() {
        APP.showToast(R.string.toast_add_bookshelf_success);
    }

    public void subscribeUpdates() {
        PluginRely.subscribeBook(getBookItemId());
    }

    public void showBookSettings() {
        openMoreSettings();
    }

    public void showMoreSettings() {
        openMoreSettings();
    }

    public void handlePendingShare(String text) {
        shareNote(text, "", 2);
        mPendingShareData = null;
    }

    public void startListenAndRead() {
        mIsListenReading = true;
        startTtsPlugin();
    }

    /** Bookmarks of the page were removed: the page is drawn without them. */
    public void onBookMarksRemoved(ArrayList<BookMark> marks) {
        layoutCore.onRefreshPage(false);
    }

    public void reloadBook() {
        openBook();
    }

    public boolean isSerializedBook() {
        return isSpecialBookType();
    }

    public void showMessage(int id) {
        applyTurnMode(id);
    }

    public int getOrderType() {
        return bookController.getBookItem().mType;
    }

    public String getOrderSource() {
        return pendingKey;
    }

    public boolean isAutoOrder(int chapterId, int type, boolean silent) {
        return AutoOrderManager.isAutoOrderForBookId(getBookItemId());
    }

    /** The ordered chapter is read from the book's files. */
    public void loadChapter(int bookId, int chapterId, boolean silent) {
        turnToSerializedChapter(bookId, chapterId - 1, silent, null);
    }

    public void onChapterOrdered(int chapterId) {
        orderChapterId = chapterId;
        reloadChapter(chapterId);
    }

    public void jumpToChapter(int bookId, int chapterId, boolean forced) {
        jumpToChapter(bookId, chapterId, forced, null);
    }

    public void showListenAndRead() {
        if (readMenuBar != null) {
            readMenuBar.setIsShowListenAndRead(true);
        }
    }

    public boolean isListenableBook() {
        return bookController != null && bookController.canShowDictionary();
    }

    public int getTtsBookId() {
        return getBookItemId();
    }

    public int getTtsChapterId() {
        return bookController.getCurrentChapterIndex();
    }

    public int getChapterId() {
        return bookController.getCurrentChapterIndex();
    }

    public boolean isTtsActive() {
        return ttsController != null && ttsController.isActive();
    }

    public void openTtsPage() {
        startTtsPlugin();
    }

    public void showVideoUnlock(String type, String timeKey, boolean fromMenu) {
        mPresenter.initUnlockVideo(getBookItemIdString());
    }

    public void setMenuEnabled(boolean enabled) {
        menuLocked = !enabled;
    }

    /** An idea written in the old idea dialog: saved as an idea on the page. */
    public void saveIdea(String oldText, String bookId, String bookKey, int chapterIndex, String chapterKey, double fee,
            int index, String newText, boolean onlySelf) {
        addPercentIdea(newText, oldText, onlySelf);
    }

    public void refreshIdeaView(String oldText, String newText, boolean onlySelf) {
        layoutCore.onRefreshInfobar();
    }

    public static void applyTurnMode(BookBrowserFragment fragment, int mode) {
        fragment.applyTurnMode(mode);
    }

    /** The ordered chapter arrived: the core is told, and the chapter is read again by the caller. */
    public static void refreshPage(BookBrowserFragment fragment, int bookId, int chapterId, boolean downOk) {
        fragment.onChapterDownloadFinished(bookId, chapterId, downOk);
    }

    /** An item of the "report an error" list: the error is sent with the selected text. */
    public static void applyHighlightNote(BookBrowserFragment fragment, int type, String text) {
        fragment.sendFindErrorFeedback(type, text);
    }

    private void refreshReadState() {
        setupTouchListener();
    }

    public static void refreshReadView(BookBrowserFragment fragment) {
        fragment.refreshReadView();
    }

    public static boolean isAdEnabled(BookBrowserFragment fragment) {
        return fragment.isAdEnabled();
    }

    public static void showBrightnessWindow(BookBrowserFragment fragment) {
        fragment.showBrightnessWindow();
    }

    /** Back on screen: the info bar (time, battery) is drawn anew. */
    private void refreshPageState() {
        if (layoutCore != null && layoutCore.isBookOpened()) {
            layoutCore.onRefreshInfobar();
        }
    }

    /** Tells the listeners that the reader moved from one page to another. */
    private void notifyPageChanged(boolean forward, int chapter, int page, int lastChapter, int lastPage, Bundle extra) {
        checkNextPageInChapter(forward, chapter, page, lastChapter, lastPage, extra);
    }

    /** The rect of the ad drawn on the page, for the touches on it. */
    @Override
    public void onAdItemRect(RectF rect) {
        adImageRect = rect == null ? null : new RectF(rect);
    }
}
