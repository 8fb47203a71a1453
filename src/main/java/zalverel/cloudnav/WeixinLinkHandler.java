package zalverel.cloudnav;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalogResInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.modules.live.LiveUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;

import zalverel.bookshelf.ShelfManager;
import zalverel.cartoon.CartoonBookHelper;
import app.velvalor.ChapterDownloadManager;
import app.velvalor.DownloadRestoreManager;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import app.chm.reader.Ebk3VelvaLor;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.plugin.PageRouter;
import app.qrscan.QrUtils;
import zalverel.serializedepub.DownloadManager;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.util2.StorageUtil;
import app.util2.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * All members are static, so loginPending and shareBookId are process-wide and shared by every
 * caller.
 */
public class WeixinLinkHandler
{
    /**
     * handleSchemeIntent skips past this word plus one character, the hard-coded 6 + 1, to read
     * the route that follows "hybrid/".
     */
    public static final String HYBRID_PATH = "hybrid";
    /**
     * The payload starts at scheme.length() + 3, just after "://"; for this 15-character scheme
     * that is index 18 of the URI.
     */
    public static final String SCHEME = "zhangyueireader";
    /**
     * Checked by handleAndroidIntent; with 22 characters the Base64 payload starts at index 25.
     */
    public static final String ANDROID_SCHEME = "androidzhangyueireader";
    /**
     * Set to true just before the login activity starts; only setLoginPending clears it.
     */
    public static boolean loginPending;
    /**
     * Id of the last book added through an "addBookShelf" link; 0 means none is pending for
     * sendShareJoinEvent.
     */
    public static int shareBookId;

    /**
     * Mutable carrier filled by parseDownloadRequest and read by startBookDownload. isChapterPack
     * picks the download branch, and isNewFile decides whether a message is posted after a new
     * task starts.
     */
    public static class DownloadRequest
    {
        /**
         * startBookDownload cuts this at its last "."; a name without a dot makes substring(0, -1)
         * throw.
         */
        public String fileName;
        public int bookId;
        public String downloadURL;
        /**
         * Taken from "ChapterId" as is, unlike openWeixinBook which makes it zero-based; used as
         * the chapter pack's start index.
         */
        public int chapterId;
        public boolean isChapterPack;
        public boolean isNewFile;
        public BookCatalog catalog;
        public int version;
        public boolean getDrmAuth;

        public DownloadRequest() {}
    }

    /**
     * Hides any progress dialog first, such as the one downloadFromCommand shows while fetching,
     * so the failure toast is not left under it.
     */
    public static void showDownloadFailed()
    {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.download_fail));
    }

    public static boolean isLoginPending()
    {
        return loginPending;
    }

    /**
     * Reuses the request unchanged, including isChapterPack and isNewFile. showExistingBookDialog
     * calls it after deleting the old copy.
     */
    public static void retryDownload(DownloadRequest request)
    {
        startBookDownload(request);
    }

    /**
     * Acts only for the SCHEME scheme, or for a URI containing "hybrid" whose route before "?" is
     * "author/login". Actions are dispatched only when view is null. With a view, the payload is
     * decoded and then ignored. Any exception, such as null data, bad Base64 or bad JSON, is
     * logged and swallowed.
     */
    public static void handleSchemeIntent(CustomWebView view, Intent intent, Boolean isFromWeb, Object... isFromHotCD)
    {
        try
        {
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            String uri = data.toString();
            if( !TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(SCHEME) )
            {
                // Decodes everything after "://" as Base64 text.
                byte[] b = Base64.decode(uri.substring((scheme.length() + 3)), Base64.DEFAULT);
                String decode = new String(b);
                if (StringUtils.isNullString(decode)) return;
                // 取“Data"中的数据，为解析json准备
                JSONObject tempJson = new JSONObject(decode);
                // The outer JSON wraps a second JSON document under "Data"; that inner one carries
                // "Action" and its own "Data".
                final String extStr = tempJson.optString("Data");
                if( view == null )
                {
                    // If the inner "Data" is missing, extStr is empty and this constructor throws,
                    // which the outer catch logs.
                    final JSONObject obj = new JSONObject(extStr);
                    final String fun = obj.optString("Action", "");
                    // args is null when the inner "Data" object is missing. Each branch then fails
                    // with a NullPointerException inside a try and does nothing visible.
                    final JSONObject args = obj.optJSONObject("Data");
                    if (fun.equalsIgnoreCase("weixin_read") )
                    {
                        // The flag is raised before openWeixinBook runs, even if the open later
                        // fails or returns early.
                        APP.isWeixinOpen = true;
                        openWeixinBook(args);
                    }
                    else if (fun.equalsIgnoreCase("weixin_download"))
                    {
                        downloadFromCommand(args);
                    }
                    else if( fun.equalsIgnoreCase("weixin_online") )
                    {
                        String url = args.optString("url", "");
                        // URLs with a QR port go to the local book page as a Wi-Fi transfer server
                        // URL. All others are treated as live-room or online pages.
                        if( !QrUtils.hasQrPort(url) )
                        {
                            if( LiveUtil.isGotoLivePage(url) )
                            {
                                Uri uri2 = Uri.parse(url);
                                // Only the audience room path is supported; any other live URL
                                // gets an error toast.
                                if( "/live/room/audience".equals(uri2.getPath()) )
                                {
                                    String roomId = uri2.getQueryParameter("room_id");
                                    String anchorNum = uri2.getQueryParameter("anchor_num");
                                    Bundle bundlet = new Bundle();
                                    bundlet.putString("room_id", roomId);
                                    bundlet.putString("anchor_num", anchorNum);
                                    bundlet.putString("from", "from_share");
                                    bundlet.putString("url", "plugin://pluginwebdiff_live/AudienceLiveRoomFragment");
                                    // The same plugin route is passed both as the target and
                                    // inside the bundle under "url".
                                    PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), "plugin://pluginwebdiff_live/AudienceLiveRoomFragment", bundlet);
                                }
                                else
                                {
                                    PluginRely.showToast("分享协议错误");
                                }
                            }else
                            {
                                openOnlineUrl(args);
                            }
                        }
                        else
                        {
                            Bundle bundlet = new Bundle();
                            bundlet.putBoolean("IS_FROM_WIFISENDBOOK", true);
                            bundlet.putString("WIFI_SERVER_URL", url);
                            PageRouter.dispatchUrl(true, APP.getCurrActivity(), PageRouter.buildPageUrl(LocalBookFragment.class.getSimpleName()), bundlet, -1, true);
                        }
                    }
                    else if( "addBookShelf".equalsIgnoreCase(fun) )
                    {
                        // A missing or non-positive BookId skips everything, so shareBookId is
                        // only ever set to a positive id.
                        int albumId = args.optInt("BookId", 0);
                        int bookType = args.optInt("BookType");
                        String albumName = args.optString("BookName");
                        if( albumId > 0 )
                        {
                            // Book types 27 and 26 are added through a string map with album
                            // fields; every other type is added by id alone.
                            if( bookType == 27 || bookType == 26 )
                            {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("type", String.valueOf(bookType));
                                params.put("albumId", String.valueOf(albumId));
                                params.put("albumName", albumName);
                                PluginRely.add2Bookshelf(params);
                            }
                            else
                            {
                                PluginRely.addToBookShelf(albumId);
                            }
                            // Remembered so a later sendShareJoinEvent for this id can report the
                            // share join once.
                            shareBookId = albumId;
                        }
                    }
                    else if (isFromWeb)
                    {
                        new JavascriptAction().do_command(extStr);
                    }
                }
            }else if (uri.toLowerCase().contains(HYBRID_PATH) && TextUtils.equals(uri.substring((uri.indexOf(HYBRID_PATH) + 6 + 1), uri.indexOf("?")), "author/login"))
            {
                // Set before the activity starts so the flag is already true when the login result
                // comes back.
                loginPending = true;
                startLoginActivity(view, uri, isFromHotCD);
            }
        }catch(Exception ex)
        {
            LOG.e(ex);
        }
    }

    /**
     * An empty or missing url is ignored. Otherwise parameters are appended without signing and
     * the page opens in the current activity.
     */
    public static void openOnlineUrl(JSONObject args)
    {
        String url = args.optString("url", "");
        if (!TextUtils.isEmpty(url))
        {
            OnlineNavigator.openUrlInCurrentActivity(URL.appendURLParamNoSign(url), "");
        }
    }

    /**
     * Accepts two shapes. If there is a "Command" object, its "Data.URL" is fetched and the
     * response parsed. Otherwise args itself is the download description. A Command without Data
     * or URL does nothing and shows no toast.
     */
    public static void downloadFromCommand(JSONObject args)
    {
        try
        {
            JSONObject commandObj = args.optJSONObject("Command");
            if( commandObj != null )
            {
                JSONObject dataObj = commandObj.optJSONObject("Data");
                if( dataObj != null )
                {
                    String url = dataObj.optString("URL");
                    if( !StringUtils.isNullString(url) )
                    {
                        final HttpChannel channel = new HttpChannel();
                        channel.setOnHttpEventListener(new HttpEventCallback(){
                            @Override
                            public void onHttpEvent(HttpRequest request, int event, Object obj)
                            {
                                // Events other than an error or a finished string response are
                                // ignored.
                                if( event != PluginRely.HTTP_EVENT_ON_ERROR )
                                {
                                    if( event == PluginRely.HTTP_EVENT_ON_FINISH_STRING && obj != null )
                                        handleDownloadJson((String)obj, true);
                                }
                                else
                                {
                                    WeixinLinkHandler.onRequestFailed();
                                }
                            }
                        });
                        channel.requestUrl(URL.appendURLParamNoSign(url));
                        // Cancelling the dialog aborts the HTTP request and also cancels every
                        // task in DownloadManager, not just this one.
                        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressCancelListener()
                        {
                            @Override
                            public void onCancel(Object obj)
                            {
                                channel.cancel();
                                DownloadManager.getInstance().cancelAll();
                            }
                        });
                    }
                }
            }else
            {
                parseDownloadRequest(args.toString(), false);
            }
        }catch(Exception e)
        {
            // Any exception, including a null args, ends in the generic download-failed toast.
            showDownloadFailed();
        }
    }

    /**
     * Checks run in order: an existing restore task, then a stale file that failed to open, then
     * an existing file to open directly, then the SD card and free space. Only then does it
     * download, as a whole book for Type 1 or a single chapter for Type 2. Any other Type passes
     * all the checks and does nothing.
     */
    public static void openWeixinBook(JSONObject args)
    {
        try
        {
            String fileName = Util.getLegalFileName(args.optString("FileName", ""));
            String path = PATH.getBookDir() + fileName;
            int bookID = args.optInt("FileId");
            String downloadUrl = args.optString("DownloadURL");
            int bookVersion = args.optInt("Version");
            boolean getDrmAuth = args.optBoolean("getDrmAuth", true);
            int chapID = -1;
            int type = args.optInt("Type", 2);
            // Converts ChapterId to zero-based: ChapterId 5 gives chapID 4, and a missing
            // ChapterId gives -1. For Type 1, chapID stays -1.
            if( type == 2 )
              chapID = args.optInt("ChapterId", 0) - 1;

            String resName = "";
            int resId = 0;
            int resType = 0;
            int resVersion = 0;
            // The catalog's top-level "type" and its data's genreName, genreId and orderId become
            // the resource type, name, id and version sent with a Type 1 download.
            JSONObject catalogObj = args.optJSONObject("bookCatalog");
            if( catalogObj != null )
            {
                JSONObject catalogDataObj = catalogObj.optJSONObject("data");
                resType = catalogObj.optInt("type");
                if (catalogDataObj != null)
                {
                    resName = catalogDataObj.optString("genreName");
                    resId = catalogDataObj.optInt("genreId");
                    resVersion = catalogDataObj.optInt("orderId");
                }
            }

            // 书籍已下载完成
            if( DownloadRestoreManager.getInstance().containsTask(path) )
            {
                APP.showToast(APP.getString(R.string.book_download_complete_tip));
                return;
            }

            // Runs after the task check, so a file still tracked by a restore task is never
            // deleted here.
            if (FILE.isExist(path))
            {
                // 之前的书籍无法打开
                if( FILE.isExist(PATH.getBookNameCheckOpenFail(path)) )
                {
                    // Deletes the cache and the book so the next existence check fails and the
                    // book is downloaded again.
                    FILE.delete(PATH.getBookCachePathNamePostfix(path));
                    FILE.delete(path);
                }
            }

            // 若本地已存在，直接打开
            if( FILE.isExist(path) )
            {
                ChapterDownloadManager.openBook(path, chapID, true);
                return;
            }

            // 检查SD卡
            if( !StorageUtil.hasSdcard() )
            {
                APP.showToast(APP.getString(R.string.tip_sdcard_error));
                return;
            }

            // 剩余空间
            if( !StorageUtil.hasEnoughSpace() )
            {
                APP.showToast(APP.getString(R.string.storage_not_min_freeSpcae));
                return;
            }

            if (type == 1 )
            {
                // 设置参数
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("getDRMAuth", getDrmAuth);
                map.put("bookVersion", bookVersion);
                map.put("resourceName", resName);
                map.put("resourceId", resId);
                map.put("resourceType", resType);
                map.put("resourceVersion", resVersion);
                // The opening progress appears only when the new task is neither downloading nor
                // waiting.
                String taskId = DownloadRestoreManager.getInstance().startDownloadWithUrl(bookID, path, 0, "", downloadUrl, map);
                if( !DownloadRestoreManager.getInstance().isDownloading(taskId)
                && !DownloadRestoreManager.getInstance().isWaiting(taskId) )
                {
                    DownloadRestoreManager.showOpeningProgress(APP.getString(R.string.opening_tip), path);
                }
            }else if( type == 2 )
            {
                // 若章节已下载，直接打开
                if( !Ebk3VelvaLor.needDownloadChapter(path, chapID) )
                {
                    ChapterDownloadManager.openBook(path, chapID, false);
                    return;  
                }
                
                // Single-chapter tasks are keyed by book id and zero-based chapter, not by the
                // book path.
                String chapPath = PATH.getChapPathName(bookID, chapID);
                // 单章已下载
                if( ChapterDownloadManager.getInstance().containsTask(chapPath) )
                {
                    APP.showToast(R.string.book_download_complete_tip);
                    return;
                }
                
                String taskId = ChapterDownloadManager.getInstance().startChapterTaskWithUrl(bookID, chapID, path, "", downloadUrl);
                // The progress is tied to taskId so cancelling it can target this chapter task.
                ChapterDownloadManager.showCancelableProgress(APP.getString(R.string.opening_tip), taskId);
            }
        }catch(Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * Only bookId 0 returns an empty string. Otherwise, for example, bookId 123 yields the share
     * base URL followed by "&bid=123", the user name, the P2 and app version fields, and the fixed
     * fid and ref tags, with values appended as is.
     */
    public static String buildShareUrl(int bookId)
    {
        String url = "";
        if( bookId == 0 )
        {
            return url;
        }
        url += URL.URL_WEIXIN_SHARE + "&bid=" + bookId;
        // 分享用户名
        url += "&shareusr=" + Account.getInstance().getUserName();
        // p2信息
        url += "&p2=" + Device.P2;
        // p3信息
        url += "&p3=" + Device.APP_UPDATE_VERSION;
        // 分享路径打标
        url += "&fid=41&ref=bokkshelf";
        return url;
    }

    /**
     * Kept separate so the HTTP callback in downloadFromCommand has its own entry point.
     */
    public static void handleDownloadJson(final String result, final boolean isNeedPlainJsonParse)
    {
        parseDownloadRequest(result, isNeedPlainJsonParse);
    }

    /**
     * isNeedPlainJsonParse is true for HTTP responses, whose fields sit under "Data", and false
     * for command args, whose fields are top level. An empty DownloadURL ends in the failure
     * toast. Otherwise it chooses among a cartoon open, a chapter-pack download, a resume, a
     * replace dialog or a new download.
     */
    public static void parseDownloadRequest(final String result, final boolean isNeedPlainJsonParse)
    {
        try
        {
            JSONObject obj;
            if(isNeedPlainJsonParse)
                obj = new JSONObject(result).optJSONObject("Data");
            else
                obj = new JSONObject(result);
            DownloadRequest request = new DownloadRequest();
            // FileId is read as a string, so a missing value gives "", and Integer.valueOf throws
            // NumberFormatException, ending in the failure toast.
            request.bookId = Integer.valueOf(obj.optString("FileId"));
            request.fileName = Util.getLegalFileName(obj.optString("FileName"));
            request.downloadURL = obj.optString("DownloadURL");
            request.chapterId = obj.optInt("ChapterId");
            request.version = obj.optInt("Version");
            request.getDrmAuth = obj.optBoolean("getDrmAuth", true);
            if( !StringUtils.isNullString(request.downloadURL) )
            {
                request.isChapterPack = false;
                int chapterRange = obj.optInt("Type");
                request.catalog = JSON.parseObject(obj.optString("bookCatalog"), BookCatalog.class);
                if( request.catalog != null )
                {
                    // Catalogs of this type are opened as cartoons at once. The progress dialog is
                    // hidden, message 10110 is sent, and nothing is downloaded.
                    if( CartoonBookHelper.isTypeTwo(request.catalog.type) )
                    {
                        CartoonBookHelper.openBook(String.valueOf(request.bookId), 1, 1);
                        APP.hideProgressDialog();
                        APP.sendEmptyMessage(10110);
                        return;
                    }
                    // Example: catalog bookType 1 with Type 5 gives a chapter pack, while bookType
                    // 1 with Type 3, or a null catalog, does not.
                    request.isChapterPack = request.catalog.bookType == 1 && (chapterRange == 2 || chapterRange == 5);
                }
                // isNewFile stays false on every path except the one where neither a database
                // record nor a file exists.
                request.isNewFile = false;
                if (request.isChapterPack)
                {
                    startBookDownload(request);
                }else
                {
                    String path = PATH.getBookDir() + request.fileName;
                    BookItem book = DBAdapter.getInstance().queryBook(path);
                    if( book != null )
                    {
                        // A record with mDownStatus 0 leads to the replace dialog with its shelf
                        // id. Any other status resumes through startBookDownload.
                        if (book.mDownStatus == 0)
                        {
                            showExistingBookDialog(true, book.mID, request);
                        }else
                        {
                            startBookDownload(request);
                        }
                    }else
                    {
                        // 本地已经存在此书
                        if (FILE.isExist(path)) {
                            // -1 tells the dialog there is no shelf entry to remove.
                            showExistingBookDialog(false, -1, request);
                        }else
                        {
                            request.isNewFile = true;
                            startBookDownload(request);
                        }
                    }
                }
            }else
            {
                showDownloadFailed();
                return;
            }
        }catch (Exception e)
        {
            LOG.e(e);
            showDownloadFailed();
        }
    }

    /**
     * bookName drops the last extension, so "abc.epub" gives "abc". A chapter pack is dispatched
     * on the UI thread and reports only failures. A whole book resumes an existing task or starts
     * a new one with DRM, version and resource parameters, then shows the download toast either
     * way.
     */
    public static void startBookDownload(final DownloadRequest request)
    {
        String bookName = request.fileName.substring(0, request.fileName.lastIndexOf("."));
        if( request.isChapterPack )
        {
            final ChapPackFeeInfo packinfo = new ChapPackFeeInfo();
            // The pack info gets the full file name, extension included; only the toasts use the
            // shortened name.
            packinfo.bookName = request.fileName;
            packinfo.bookId = request.bookId;
            packinfo.startIndex = request.chapterId;
            packinfo.downloadURL = request.downloadURL;
            final String finalBookName = bookName;
            IreaderApplication.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final DownloadCallback callBack = new DownloadCallback() {
                        @Override
                        public void onResult(ChapterTask task, boolean bRet, Object extra)
                        {
                            if (!bRet) {
                                APP.showToast(finalBookName + APP.getString(R.string.download_fail));
                            }
                        }
                    };
                    OrderFeeDispatcher.getInstance().dispatchChapPackOnUi(request.catalog, 4, packinfo, callBack, null);
                }
            });
        }else
        {
            APP.hideProgressDialog();
            String path = PATH.getBookDir() + request.fileName;
            if( DownloadRestoreManager.getInstance().containsTask(path) )
            {
                // An existing task that is already running is left alone; a stopped one is
                // restarted.
                if (!DownloadRestoreManager.getInstance().isDownloading(path))
                    DownloadRestoreManager.getInstance().startTask(path);
            }else
            {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("getDRMAuth", request.getDrmAuth);
                map.put("bookVersion", request.version);
                // Resource entries are added only when both the catalog and its resource info
                // exist; the type comes from the catalog itself.
                if( request.catalog != null )
                {
                    BookCatalogResInfo resInfo = request.catalog.catalogResInfo;
                    if( resInfo != null )
                    {
                        map.put("resourceName", resInfo.resourceName);
                        map.put("resourceId", request.catalog.catalogResInfo.resourceId);
                        map.put("resourceType", request.catalog.type);
                        map.put("resourceVersion", request.catalog.catalogResInfo.resourceVersion);
                        
                    }
                }
                DownloadRestoreManager.getInstance().startDownloadWithUrl(request.bookId, path, 0, "", URL.appendURLParam(request.downloadURL), map);
                // Message 8005 is posted only for a download that started with neither a file nor
                // a database record.
                if (request.isNewFile)
                {
                    Message msg = new Message();
                    msg.what = 8005;
                    APP.sendMessage(msg);
                }
            }
            APP.showToast(bookName + APP.getString(R.string.book_download_complete_tip));
        }
    }

    /**
     * Unlike handleSchemeIntent, the decoded JSON holds Action and Data directly with no inner
     * string. It dispatches whether or not a web view exists. "weixin_online" goes straight to
     * openOnlineUrl without the QR or live-room checks.
     */
    public static void handleAndroidIntent(Intent intent)
    {
        try
        {
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            if( !TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(ANDROID_SCHEME) )
            {
                String uri = data.toString();
                byte[] b = Base64.decode(uri.substring((scheme.length() + 3)), Base64.DEFAULT);
                String jsonStr = new String(b);
                if (TextUtils.isEmpty(jsonStr)) return;
                final JSONObject tempJson = new JSONObject(jsonStr);
                final String fun = tempJson.optString("Action", "");
                final JSONObject args = tempJson.optJSONObject("Data");
                if( fun.equalsIgnoreCase("weixin_read") )
                {
                    APP.isWeixinOpen = true;
                    openWeixinBook(args);
                }
                else if( fun.equalsIgnoreCase("weixin_download") )
                {
                    downloadFromCommand(args);
                }
                else if( fun.equalsIgnoreCase("weixin_online") )
                {
                    openOnlineUrl(args);
                }
            }
        }catch(Exception ex)
        {
            LOG.e(ex);
        }
    }

    /**
     * Called from the HTTP error event in downloadFromCommand.
     */
    public static void onRequestFailed()
    {
        showDownloadFailed();
    }

    /**
     * The only way to clear the flag set when a login link is handled.
     */
    public static void setLoginPending(boolean loginPending)
    {
        WeixinLinkHandler.loginPending = loginPending;
    }

    /**
     * Only the right button acts. It removes the shelf entry when one is known, then the restore
     * task, file, cache and database record, and retries with the same request. Both callers leave
     * isNewFile false, so the retry never posts message 8005.
     */
    public static void showExistingBookDialog(boolean isInBookshelf, final long bookId, final DownloadRequest request)
    {
        String msg;
        APP.hideProgressDialog();
        if( isInBookshelf )
            msg = APP.getString(R.string.weixin_has_in_bookshelf_tip);
        else
            msg = APP.getString(R.string.weixin_has_in_local_tip);
        APP.showDialog(APP.getString(R.string.add_book), msg, R.array.alert_btn_d, new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int event, Object obj)
            {
                if( event == AlertDialogController.EVENT_RIGHT ) // 确认、删除后重新添加
                {
                    // bookId is -1 when the book was only found on disk, so no shelf lookup is
                    // made.
                    if( (bookId != -1) && ShelfManager.getInstance().containsBook(bookId) )
                    {
                        ShelfManager.getInstance().removeBookById(bookId);
                    }
                    String path = PATH.getBookDir() + request.fileName;
                    // Removing the task first means startBookDownload will not find and resume the
                    // old task, so it creates a new one.
                    if( DownloadRestoreManager.getInstance().containsTask(path) )
                        DownloadRestoreManager.getInstance().removeTask(path);
                    FILE.delete(path);
                    FILE.delete(PATH.getBookCachePathNamePostfix(path));
                    DBAdapter.getInstance().deleteBook(path);
                    retryDownload(request);
                }
            }
        }, null);
    }

    /**
     * Prefers the web view's own activity, otherwise the current one, and climbs to the parent
     * activity when embedded. With extras, LauncherBy is set only when the first extra is
     * LauncherByType.ORDER by reference. With none, JSAuthor is used. A null activity throws, and
     * that is caught by handleSchemeIntent.
     */
    public static void startLoginActivity(CustomWebView mWBView, String url, Object... isFromHotCD)
    {
        Activity activity;
        if (mWBView != null && mWBView.getContext() instanceof Activity) {
            activity = (Activity) mWBView.getContext();
        } else {
            activity = APP.getCurrActivity();
        }
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("data", url);
        if (isFromHotCD != null && isFromHotCD.length >= 1)
        {
            if (isFromHotCD[0] == LauncherByType.ORDER)
                intent.putExtra("LauncherBy", LauncherByType.ORDER);
        }
        else
            intent.putExtra("LauncherBy", LauncherByType.JSAuthor);
        // The result returns to this activity with request code 8451, and the slide transition is
        // applied after the start.
        activity.startActivityForResult(intent,8451);
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * Passes FALSE so unknown actions are not forwarded to JavascriptAction. With a non-null view,
     * only the hybrid login branch has any effect.
     */
    public static void handleWebIntent(CustomWebView mWBView, Intent intent, Object... isFromHotCD)
    {
        handleSchemeIntent(mWBView, intent, Boolean.FALSE, isFromHotCD);
    }

    /**
     * Fires once per shared book: shareBookId is reset to 0 after reporting, so a repeat call with
     * the same id does nothing. A bookId of 0 never matches because shareBookId must be positive.
     */
    public static void sendShareJoinEvent(int bookId, String bookName)
    {
        if( shareBookId > 0 && bookId == shareBookId )
        {
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架";
            data.cli_res_type = "share_join";
            data.cli_res_id = String.valueOf(shareBookId);
            data.cli_res_name = bookName;
            Util.clickEvent(data);
            shareBookId = 0;
        }
    }
}
