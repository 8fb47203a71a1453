/*
 * Turns JSON commands from web pages into native app actions and sends results back into those
 * pages as JavaScript calls. handleJsCommand reads the command name from the "Enable" field and
 * branches case-insensitively into app launching, booklist screens, account, search, movie,
 * notification and free-mode flows; many branches post their UI work to the application's main
 * handler instead of running it inline. The callJs helpers build "javascript:" URLs whose string
 * arguments are JSON-quoted, so quotes and backslashes stay inside a valid literal. Two broadcast
 * helpers map numeric download states to action strings, and dispatchDownloadBundle picks one of
 * two shared static handlers by the bundle's DownloadType.
 */
package app.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelMore;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListCreater;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.SwitchFreeModeAnimFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.booklist.ResultCallback;
import app.bookshelf.links.NotificationSwitchUtil;
import app.freemode.FreeAdConfig;
import app.freemode.FreeModeService;
import app.util2.PackageUtils;
import app.util2.StringUtils;
import app.avatar.AvatarFrameManager;
import app.avatar.UploadIconUtil;
import app.plugin.PageRouter;
import app.hotfix.SoftUpdateManager;
import action.BookDigestManager;
import zalverel.slide.SlideManager;
import zalverel.bookshelf.DeepLinkRouter;
import zalverel.cloudnav.BookListNavigator;
import zalverel.cloudnav.CloudNavigator;
import zalverel.cloudnav.CommentNavigator;
import zalverel.cloudnav.OnlineNavigator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the handler objects below are single instances shared by every caller
 * in the process.
 */
public class WebJsBridge {
    public static final long DELAY_MILLIS = 500L;
    public static final PaymentHandler noOpJsHandler = new PaymentHandler();

    /**
     * Public, mutable and starting at zero, so any code holding the class can read or overwrite
     * it.
     */
    public static long lastUpdateTime = 0L;
    /**
     * Receives every download bundle whose DownloadType is anything other than 1, including a
     * missing DownloadType, which reads as 0.
     */
    public static final CloudCommandResult downloadWebHandler = new CloudCommandResult();
    /**
     * Receives download bundles whose DownloadType is exactly 1, the value sendDownloadBroadcast
     * writes.
     */
    public static final WebDownloadBridge downloadWebSender = new WebDownloadBridge();
    public static final JsBridgeActions downloadStatusBroadcaster = new JsBridgeActions();

    /**
     * Opens targetClass on the UI thread with the page URL, after URL.appendURLParam, stored in
     * the "url" extra; the result comes back to this activity's onActivityResult under
     * requestCode. A null activity makes the call do nothing at all.
     */
    public static final void startActivityForUrl(Activity activity, String url,
                                          Class targetClass, int requestCode) {
        if (activity == null) return;
        // runOnUiThread runs the block at once when already on the UI thread and queues it
        // otherwise, so the caller may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(activity, targetClass);
                intent.putExtra("url", URL.appendURLParam(url));
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * The address is URL.URL_APKREPORT_DOWNLOAD_INFO with the device's local MAC address appended
     * as the macAddress query parameter.
     */
    public static final String getApkReportDownloadUrl(String url) {
        return URL.URL_APKREPORT_DOWNLOAD_INFO + "?macAddress=" + DeviceInfor.getLocalMacAddress();
    }

    /**
     * Calls a named page function with one string argument, for example callback "onDone" and
     * message a"b gives javascript:onDone("a\"b"). A blank callback name means no call is made.
     */
    public static final void callJsWithString(WebView webView, String callbackName, String message) {
        if (StringUtils.isBlank(callbackName)) {
            return;
        }
        // loadUrl with a javascript: scheme runs the script in the page currently loaded in this
        // WebView.
        webView.loadUrl("javascript:" + callbackName + "(" + toJsString(message) + ")");
    }

    /**
     * String.valueOf turns null into the text "null" before quoting, so the page always receives a
     * string, never a JavaScript null; JSONObject.quote adds the surrounding double quotes and
     * escapes quotes, backslashes and control characters.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * The int goes in unquoted as a number literal, so code 0 and message "ok" become
     * javascript:cb(0,"ok").
     */
    public static final void callJsWithIntAndString(WebView webView, String callbackName, int code,
                                             String message) {
        if (StringUtils.isBlank(callbackName)) {
            return;
        }
        webView.loadUrl("javascript:" + callbackName + "(" + code + "," + toJsString(message) + ")");
    }

    /**
     * Both arguments are quoted separately; arg1 "a" and arg2 null give javascript:cb("a","null").
     */
    public static final void callJsWithTwoStrings(WebView webView, String callbackName, String arg1, String arg2) {
        if (StringUtils.isBlank(callbackName)) {
            return;
        }
        String js = "javascript:" + callbackName + "(" + toJsString(arg1) + "," + toJsString(arg2) + ")";
        // The whole script, arguments included, is written to the log before it runs.
        LOG.I("LOG", "onJSCallBackServer:" + js);
        webView.loadUrl(js);
    }

    /**
     * Sends a system-wide broadcast describing a file download, carrying DownloadType 1 and the
     * file name, with the action chosen from the outer status and, for status 4, from the inner
     * DOWNLOAD_INFO state. Only records with mType 6 and file extension info are reported.
     */
    public static final void sendDownloadBroadcast(FileDownloadInfor downloadInfor, int status) {
        // Any other download type, or a record without mFileInforExt, produces no broadcast.
        if (downloadInfor == null || downloadInfor.mFileInforExt == null || downloadInfor.mType != 6)
            return;
        // Without an application context there is nothing to send through, so the call ends
        // quietly.
        if (APP.getAppContext() == null)
            return;
        Bundle bundle = new Bundle();
        // Value 1 here matches the case that dispatchDownloadBundle routes to downloadWebSender.
        bundle.putInt("DownloadType", 1);
        bundle.putString("FileName", downloadInfor.mFileName);
        // The Cancel action is the fallback that survives for outer status 5 and for inner
        // download status 0.
        String action = "com.torbedor.iReader.download.Cancel";
        switch (status) {
            case 3:
                // mDownload_INFO is read without a null check, so status 3 requires it to be set;
                // the percentage is narrowed to float.
                bundle.putFloat("percent", (float) downloadInfor.mDownload_INFO.mPercentage);
                action = "com.torbedor.iReader.download.Error";
                break;
            case 4:
                DOWNLOAD_INFO info = downloadInfor.mDownload_INFO;
                // Inner mapping: 1 Change with percent, 2 Pause, 3 Wait, 4 Finish, 0 keeps Cancel,
                // anything else Error. For example status 4 with downloadStatus 1 and mPercentage
                // 42.5 sends Change with percent 42.5.
                switch (info.downloadStatus) {
                    case 0:
                        break;
                    case 1:
                        bundle.putFloat("percent", (float) info.mPercentage);
                        action = "com.torbedor.iReader.download.Change";
                        break;
                    case 2:
                        action = "com.torbedor.iReader.download.Pause";
                        break;
                    case 3:
                        action = "com.torbedor.iReader.download.Wait";
                        break;
                    case 4:
                        action = "com.torbedor.iReader.download.Finish";
                        break;
                    default:
                        action = "com.torbedor.iReader.download.Error";
                        break;
                }
                break;
            // Status 5 keeps the Cancel action and only adds the APK package name to the extras.
            case 5:
                bundle.putString("PackageName", downloadInfor.mFileInforExt.getApkPackageName());
                break;
            // Every other outer status, such as 0 or 1, is reported as Error with no percent.
            default:
                action = "com.torbedor.iReader.download.Error";
                break;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtras(bundle);
        // sendBroadcast reaches receivers outside this process too, unlike the
        // LocalBroadcastManager used by the FreeAd branch.
        APP.getAppContext().sendBroadcast(intent);
    }

    /**
     * Central dispatcher for page commands. The command name comes from "Enable" and is compared
     * without case; a name that matches no branch does nothing. Results go back to the page only
     * through callback names the page supplies, and several branches catch every exception so a
     * malformed command ends without any visible error.
     */
    public static final void handleJsCommand(final Activity activity, final AbsDownloadWebView webView, JSONObject json) {
        if (json == null)
            return;
        // A missing "Enable" field yields "", which matches no branch.
        String functionName = json.optString("Enable", "");
        if (functionName.equalsIgnoreCase("exp"))//exp
        {

        } else if (functionName.equalsIgnoreCase("app"))// app
        {
            // Launches the named app if it is installed; otherwise opens "Url" in a browser, but
            // only when "install" is "1". Any exception in this branch is swallowed.
            try {
                String packageName = json.optString("packageName", "");
                String install = json.optString("install", "");
                // An empty package name stops the branch before any lookup.
                if (TextUtils.isEmpty(packageName)) {
                    return;
                }

                if (PackageUtils.isPackageInstalled(APP.getAppContext(), packageName)) {
                    PackageUtils.launchApp(APP.getAppContext(), packageName);
                } else {
                    // Any "install" value other than "1", in any letter case, leaves an
                    // uninstalled app alone.
                    if (install.equalsIgnoreCase("1")) {
                        String url = json.optString("Url", "");
                        if (TextUtils.isEmpty(url)) {
                            return;
                        } else {
                            APP.openURLByBrowser(url);
                        }
                    }
                }

            } catch (Exception e) {

            }

        } else if (functionName.equalsIgnoreCase("soft")) {
            // Opens the fixed market address with downloads enabled; no field of the command is
            // read.
            String url = URL.URL_MARKET;

            OnlineNavigator.openWebPageWithDownload(activity, url, true);
        } else if (functionName.equalsIgnoreCase("plugin")) {
            // The plugin, barcode and download branches take only the activity and ignore the
            // command's fields.
            Plugin.startPlugin(activity, null);
        } else if (functionName.equalsIgnoreCase("lbs")) {

        } else if (functionName.equalsIgnoreCase("barcode")) {
            DeepLinkRouter.openCaptureForResult(activity);
        } else if (functionName.equalsIgnoreCase("download")) {
            Plugin.startDownload(activity, null);

        } else if (functionName.equalsIgnoreCase("torvenor")) {
            CloudNavigator.openCloudFragmentIfLoggedIn(activity);
        } else if (functionName.equalsIgnoreCase("cloudnote")) {
            CloudNavigator.openCloudNoteList(activity);
        } else if (functionName.equalsIgnoreCase("upfile")) {
            // optString returns "" when uploadUrl is absent, so the empty string reaches
            // setUploadUrl.
            UploadIconUtil.setUploadUrl(activity, json.optString("uploadUrl"));
        } else if (functionName.equalsIgnoreCase("booklist")) //书单栏目
        {
            // Sub-dispatch on "Action" uses case-sensitive equals, unlike the outer command name.
            // Any exception, such as a missing bid, ends the branch silently.
            try {
                String action = json.optString("Action", "");
                if (TextUtils.isEmpty(action))
                    return;

                if ("BookListChannel".equals(action)) {
                    activity.startActivity(new Intent(activity, ActivityBookListChannel.class));
                    // Each screen opened here is followed by the push-left transition so it slides
                    // in from the side.
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);

                } else if ("BookListSearch".equals(action)) {
                    Intent channelIntent = new Intent(activity, ActivityBookListChannel.class);
                    // Same channel screen as BookListChannel, distinguished only by entry_type 2.
                    channelIntent.putExtra("entry_type", 2);
                    activity.startActivity(channelIntent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);

                } else if ("BookListSearchFruit".equals(action)) {
                    // Without a Data object the command is dropped without feedback.
                    JSONObject data = json.optJSONObject("Data");
                    if (data == null)
                        return;

                    String bookListTag = data.optString("bookListTag");
                    // An empty tag shows the network error toast instead of opening the list.
                    if (TextUtils.isEmpty(bookListTag)) {
                        APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                    } else {
                        Intent moreIntent = new Intent(activity, ActivityBookListChannelMore.class);
                        moreIntent.putExtra("booklist_tag_str", bookListTag);
                        moreIntent.putExtra("booklist_type", 2);
                        activity.startActivity(moreIntent);
                        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                    }

                } else if ("MyBookList".equals(action)) {
                    // Started for a result, so the outcome arrives in the host activity's
                    // onActivityResult with request code 36864.
                    activity.startActivityForResult(new Intent(activity, ActivityMyBookList.class),
                            36864);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);

                } else if ("CreateBookList".equals(action)) {
                    Intent createIntent = new Intent(activity, ActivityBookListCreater.class);
                    createIntent.putExtra("CreateType", 0);
                    activity.startActivity(createIntent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);

                } else if ("BookListDetail".equals(action)) {
                    JSONObject data = json.optJSONObject("Data");
                    if (data == null)
                        return;

                    String bookListId = data.optString("bookListId");
                    // optString returns "" for a missing key, so this comparison covers both
                    // absent and empty ids.
                    if ("".equals(bookListId)) {
                        APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                    } else {
                        BookListNavigator.openBookList(activity, bookListId);
                    }
                } else if ("Add2BookList".equals(action)) {
                    JSONObject data = json.optJSONObject("Data");
                    if (data == null)
                        return;

                    // getInt throws when bid is absent or not numeric, which lands in the catch
                    // below and ends the branch with no toast.
                    int bookId = data.getInt("bid");
                    final String callback = data.optString("CallBack", "");
                    // A non-positive id, such as bid 0, is treated as a local book that cannot
                    // join a book list.
                    if (bookId <= 0) {
                        APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
                        return;
                    }

                    String[] bookIds = {String.valueOf(bookId)};

                    // Records a click event tagged with page "3" before the dialog opens.
                    ArrayMap<String, String> map_arg = new ArrayMap<String, String>();
                    map_arg.put("page", "3");
                    BEvent.event("bklistPlus_click", map_arg);

                    // On success the page callback receives an object with the chosen list id;
                    // CallBack "added" and id 57 run javascript:added({"id":57}). The callback
                    // name is inserted unquoted, so it must be a valid function expression.
                    APP.showAdd2BookListDialog(bookIds, new ResultCallback() {
                        @Override
                        public void onSuccess(int bookListId) {
                            // With no CallBack the selection still happens but the page is not
                            // told.
                            if (!TextUtils.isEmpty(callback)) {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("id", bookListId);
                                } catch (JSONException e1) {
                                    LOG.e(e1);
                                }
                                String js = "javascript:" + callback + "(" + json + ")";
                                webView.loadUrl(js);
                            }
                        }

                        // A failure is not reported to the page.
                        @Override
                        public void onError() {
                        }
                    });
                } else if ("BookListCommentDetail".equals(action)) {
                    JSONObject data = json.optJSONObject("Data");
                    if (data == null)
                        return;

                    String bookListId = data.optString("bookListId");
                    String commentId = data.optString("commentId");
                    String bookListName = data.optString("bookListName");
                    // isShowTitle is forwarded as a string and defaults to "true" when absent.
                    String isShowTitle = data.optString("isShowTitle", "true");
                    String canAdd = data.optString("canAdd", "true");
                    // Only "true" in any letter case maps to "yes"; "false", "1" or any other text
                    // maps to "no", while a missing canAdd defaults to "true" and so becomes
                    // "yes".
                    if ("true".equalsIgnoreCase(canAdd)) {
                        canAdd = "yes";
                    } else {
                        canAdd = "no";
                    }
                    CommentNavigator.openCommentDetailWithShowTitle(activity, bookListId,
                            commentId, bookListName, isShowTitle, canAdd);
                }
            } catch (Exception e) {
            }

        } else if (functionName.equalsIgnoreCase("apkUpdate")) {
            // The update check runs when ShowUpdateWindow is false or missing, and is skipped when
            // it is true.
            if (!json.optBoolean("ShowUpdateWindow", false)) {
                SoftUpdateManager.checkForUpdate();
            }
        } else if (functionName.equalsIgnoreCase("MessageCenter")) {
            // Hosts that are not ActivityBase have no cover fragment manager, so the command is
            // ignored for them.
            if (activity instanceof ActivityBase) {
                ((ActivityBase) activity).getCoverFragmentManager().startFragment(new MessageFragment());
            }
        } else if (functionName.equalsIgnoreCase("Experience")) {

        } else if (functionName.equalsIgnoreCase("telephone")) {
            try {
                // getJSONObject throws when telephoneData is missing, and the catch below shows
                // the no-phone toast.
                JSONObject jo = json.getJSONObject("telephoneData");
                final String phone = jo.optString("phone");

                // Only footer event code 11 acts; every other event closes the dialog without
                // dialing.
                APP.showDialog(APP.getString(R.string.movie_telphone),
                        APP.getString(R.string.do_telephone), R.array.tel_alert_btn,
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int eventCode, Object msg) {
                                if (eventCode == 11) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_DIAL);
                                    // ACTION_DIAL only opens the dialer with the number filled in
                                    // and does not place the call itself.
                                    intent.setData(Uri.parse("tel:" + phone));
                                    // resolveActivity returns null on devices with no dialer,
                                    // which shows a toast instead of failing with
                                    // ActivityNotFoundException.
                                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                        activity.startActivity(intent);
                                        Util.overridePendingTransition(activity, R.anim.push_left_in,
                                                R.anim.push_left_out);
                                    } else {
                                        APP.showToast(R.string.telphone_null);
                                    }
                                }
                            }
                        }, null);
            } catch (Exception e) {
                APP.showToast(R.string.telphone_null);
            }
        } else if (functionName.equalsIgnoreCase("timeout")) {

            try {

                // Only a CustomWebView can hand back its listener; other views and a null listener
                // make this a no-op.
                if (webView instanceof CustomWebView){
                    JavascriptAction.JsActionListener fragment = ((CustomWebView) webView).getFragment();
                    if (fragment != null){
                        fragment.onTimeout(true);
                    }
                }
            } catch (Exception e) {

                LOG.e(e);
            }

        } else if (functionName.equalsIgnoreCase("User")) {
            // Logout signs out and closes the hosting activity; StatusChanges only refreshes the
            // login state. A missing Action returns early.
            String action = json.optString("Action");
            if (StringUtils.isNullString(action)) return;
            if (action.equalsIgnoreCase("logout")) {
                Account.getInstance().logout();
                if (null != activity) {
                    activity.finish();
                }
            } else if (action.equalsIgnoreCase("StatusChanges")) {
                SlideManager.getInstance().refreshLoginState();
            }

        } else if (functionName.equalsIgnoreCase("search")) {
            try {
                String action = json.optString("Action");
                if (StringUtils.isNullString(action)) return;
                // Only the "result" action is handled; Data is passed on as raw text inside the
                // bundle.
                if (action.equalsIgnoreCase("result")) {
                    String data = json.optString("Data");
                    Bundle b = new Bundle();
                    b.putString("action", "searchResult");
                    b.putString("data", data);
                    PluginFactory.launchSearchPlugin(activity, b, 4);
                }
            } catch (Exception e) {
                LOG.e(e);
            }


        } else if (functionName.equalsIgnoreCase("pageIdentify")) {

            String action = json.optString("Action");
            if (StringUtils.isNullString(action)) return;

            // The help-center notice is posted to the main handler; a null fragment from
            // getFragment throws inside run and is only logged.
            if (action.equalsIgnoreCase("helpcenter") && null != activity) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != webView && webView instanceof CustomWebView) {
                                (((CustomWebView) webView)).getFragment().onHelpCenterPage();
                            }

                        } catch (Throwable e) {
                            LOG.e(e);
                        }

                    }
                });
            }

        } else if (functionName.equalsIgnoreCase("Sign")) {
            // Only an explicit true Signed value triggers the sign-in handling; missing or false
            // does nothing.
            boolean signed = json.optBoolean("Signed", false);
            if (signed) {
                BookDigestManager.getInstance().onSigned();
            }
        } else if (functionName.equalsIgnoreCase("Movie")) {
            try {
                // With a MovieData object the page is returning a selection to a caller; without
                // it the command opens the movie screen from the diff plugin.
                JSONObject data = json.optJSONObject("MovieData");
                if (data != null) {
                    // 获取需要回传的数据
                    Long cinemaId = data.optLong("cinemaid");
                    Long roomId = data.optLong("roomid");
                    Long mpId = data.optLong("mpid");
                    // optLong gives 0 for missing keys, so all three ids must be present and
                    // positive; cinemaid 12 with roomid missing returns a plain RESULT_OK with no
                    // extras.
                    if (cinemaId > 0l && roomId > 0l && mpId > 0l) {
                        Intent intent = new Intent();
                        intent.putExtra("cinemaid", cinemaId);
                        intent.putExtra("roomid", roomId);
                        intent.putExtra("scheduleid", mpId);
                        activity.setResult(Activity.RESULT_OK, intent);
                    } else {
                        activity.setResult(Activity.RESULT_OK);
                    }
                    // setResult comes before finish so the caller receives the result; the
                    // push-right transition plays the closing slide.
                    activity.finish();
                    Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    String action = json.optString("Action");
                    String d = json.optString("Data");
                    // A missing Data gives "", which is not valid JSON, so this throws and the
                    // catch below only logs it.
                    JSONObject jd = new JSONObject(d);
                    int city_id = jd.optInt("cityId");
                    int movie_id = jd.optInt("movieId");
                    long cinema_id = jd.optLong("cinemaId");
                    int room_id = jd.optInt("roomId");
                    String sid = jd.optString("scheduledId");
                    // page_type stays -1 unless Action is Season, giving 2, or SeatSelection,
                    // giving 3.
                    int page_type = -1;
                    if (action.equalsIgnoreCase("Season")) {
                        page_type = 2;
                    } else if (action.equalsIgnoreCase("SeatSelection")) {
                        page_type = 3;
                    }
                    // The plugin is loaded before the class lookup; if the class still cannot be
                    // found, loadClass throws and the catch logs it.
                    PluginManager.loadDiffPlugin("pluginwebdiff_movie");
                    ClassLoader cl = IreaderApplication.getInstance().getClassLoader();
                    Class<?> movieActivity = cl.loadClass("com.torbedor.iReader.movie.ui.activity.MovieActivity");
                    Intent intent = new Intent();
                    intent.putExtra("movie_id", movie_id);
                    intent.putExtra("page_type", page_type);
                    intent.putExtra("city_id", city_id);
                    intent.putExtra("cinema_id", cinema_id);
                    intent.putExtra("room_id", room_id);
                    intent.putExtra("scheduele_id", sid);
                    // The screen is started from the current foreground activity, not the activity
                    // passed in.
                    intent.setClass(APP.getCurrActivity(), movieActivity);
                    APP.getCurrActivity().startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(),
                            R.anim.push_left_in, R.anim.push_left_out);
                }

            } catch (Throwable e) {
                LOG.e(e);
            }

        } else if (functionName.equalsIgnoreCase("Location")) {
            // The Callback name is handed on so openLocation can report back to the page.
            openLocation(activity, webView, json.optString("Callback"));
        } else if (functionName.equalsIgnoreCase("AvatarFrame")) {
            // The frame data is stored as raw text; a missing field passes "".
            String data = json.optString("AvatarFrameData");
            AvatarFrameManager.getInstance().saveFrameInfo(data);
        } else if (functionName.equalsIgnoreCase("getBookShelfIds")) {
            // Needs a WebView to deliver the answer, so a null one ends the command.
            if (webView == null) {
                return;
            }
            final String callback = json.optString("Callback");
            // The shelf ids are read on the main handler's thread and returned as one JSON-quoted
            // string; the callback name is inserted as given, without the blank check the callJs
            // helpers apply.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    String bookShelfIds = DBAdapter.getInstance().getBookShelfIds();
                    webView.loadUrl("javascript:" + callback + "(" + toJsString(bookShelfIds) + ")");
                }
            });
        } else if (functionName.equalsIgnoreCase("cloudNoteDetail")) {
            // A null activity ends the command before any page is opened.
            if (activity == null) {
                return;
            }
            // Only the unique id is filled in; the note list page receives this partial NoteBook
            // in its arguments.
            NoteBook book = new NoteBook();
            book.mUnique = json.optString("Id");
            Bundle args = new Bundle();
            args.putSerializable("NoteBook", book);
            PageRouter.openUrlWebOption(APP.getCurrActivity(), PageRouter.buildPageUrl("BookNoteListFragment"), args, 5, false);
            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
        } else if (functionName.equalsIgnoreCase("Push")) {
            // The prompt appears only when notifications are off and no global dialog is already
            // showing, and is posted to the main handler.
            if (!NotificationSwitchUtil.isNotificationEnabled(IreaderApplication.getInstance()) && !GlobalFieldRely.isShowingGlobalDialog) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationSwitchUtil.showDialog(APP.getCurrActivity(), "开启通知才能接收阅读提醒", true);
                    }
                });
            }
        } else if (functionName.equalsIgnoreCase("FreeMode")) {
            // status defaults to 0 when missing, and the ext settings are saved before any status
            // check, so they are stored whatever status follows.
            final int status = json.optInt("status");
            JSONObject jsonObject = json.optJSONObject("ext");
            if (jsonObject != null) {
                FreeAdConfig data = FreeAdConfig.parseFreeAdInfo(jsonObject);
                FreeControl.getInstance().saveFreeAdInfo(data);
            }

            // Status 5 runs a timed sequence: the switch animation shows at once, the top cover
            // fragment closes at 1000 ms, and the mode changes 5000 ms after that, about 6000 ms
            // from the command.
            if (status == 5) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        SwitchFreeModeAnimFragment.show();
                    }
                });

                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A missing top fragment throws here; the catch logs it and the mode
                            // change below is still scheduled.
                            if (activity != null && activity instanceof ActivityBase) {
                                ((ActivityBase) activity).getCoverFragmentManager().getTopFragment().finishWithoutAnimation();
                            }
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }


                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FreeControl.getInstance().changeMode(5);
                                } catch (Throwable e) {
                                    LOG.E("log", e.getMessage());
                                }
                            }
                        }, 5000);
                    }
                }, 1000);

            } else if (status == 2) {
                // Status 2 closes the top fragment only if it is a web page, then asks the server
                // to set the mode before applying it.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity != null && activity instanceof ActivityBase) {
                                BaseFragment fragment = ((ActivityBase) activity).getCoverFragmentManager().getTopFragment();
                                if (fragment instanceof WebFragment) {
                                    fragment.finish();
                                }
                            }
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }
                    }
                });
                // On failure the server's message is shown as a toast and the mode stays
                // unchanged.
                FreeControl.getInstance().requestSetFree(2, new FreeModeService.SetCallback() {
                    @Override
                    public void onSuccess(final FreeAdConfig config) {

                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The returned config is applied 300 ms later only if its own
                                // status is 2 or 0.
                                if (config != null && (config.getStatus() == 2 || config.getStatus() == 0)) {
                                    FreeControl.getInstance().changeMode(config);
                                }
                            }
                        }, 300);
                    }

                    @Override
                    public void onFail(String msg) {
                        APP.showToast(msg);
                    }
                });

            } else if (status == 4 || status == 3) {
                // Statuses 3 and 4 follow the same close-then-request pattern as status 2, sending
                // the requested status itself.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity != null && activity instanceof ActivityBase) {
                                BaseFragment fragment = ((ActivityBase) activity).getCoverFragmentManager().getTopFragment();
                                if (fragment instanceof WebFragment) {
                                    fragment.finish();
                                }
                            }
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }
                    }
                });

                FreeControl.getInstance().requestSetFree(status, new FreeModeService.SetCallback() {
                    @Override
                    public void onSuccess(final FreeAdConfig config) {
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Inside this branch status is always 3 or 4, so the check comes
                                // down to a non-null config.
                                if (config != null && (status == 4 || status == 3)) {
                                    FreeControl.getInstance().changeMode(config);
                                }
                            }
                        }, 300);
                    }

                    @Override
                    public void onFail(String msg) {
                        APP.showToast(msg);

                    }
                });
            }

        } else if (functionName.equalsIgnoreCase("FreeAd")) {
            // Saves the ad settings, then tells listeners inside this process through a local
            // broadcast; without ext nothing is saved or sent.
            JSONObject jsonObject = json.optJSONObject("ext");
            if (jsonObject != null) {
                FreeAdConfig data = FreeAdConfig.parseFreeAdInfo(jsonObject);
                FreeControl.getInstance().saveFreeAdInfo(data);
                Intent intent = new Intent();
                intent.setAction("com.torbedor.iReader.free.FreeAdBroadCast");
                LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
            }

        } else if (functionName.equalsIgnoreCase("RefreshFreePrivilege")) {
            // Missing keys read as 0 or "", so Info {"vipType":1} stores vipType 1, vipExpire 0
            // and expireDate "". Without a stored config nothing changes.
            JSONObject jsonObject = json.optJSONObject("Info");
            if (jsonObject != null) {
                int vipType = jsonObject.optInt("vipType");
                int vipExpire = jsonObject.optInt("vipExpire");
                String expireDate = jsonObject.optString("expireDate");
                FreeAdConfig data = FreeControl.getInstance().getFreeData();
                if (data != null) {
                    data.setVipType(vipType);
                    data.setVipExpire(vipExpire);
                    data.setExpireDate(expireDate);
                    FreeControl.getInstance().saveFreeAdInfo(data);
                }
            }
        }
    }

    public static final void handleNoOp(JSONObject json) {
    }

    /**
     * Calls the page function clientUnClock with no arguments; the page must define it for the
     * call to have effect.
     */
    public static final void notifyClientUnClock(WebView webView) {
        webView.loadUrl("javascript:clientUnClock()");
    }

    /**
     * Broadcasts a book download state system-wide: -2 Start, -1 Error, 1 Change with percent, 2
     * Pause, 3 Wait, 4 Finish. Any other status, such as 0 or 5, keeps Cancel. Unlike
     * sendDownloadBroadcast, the application context is not checked here.
     */
    public static final void sendDownloadStatusBroadcast(int bookId, int status, float percent) {
        Bundle bundle = new Bundle();
        bundle.putInt("bookid", bookId);
        String action = "com.torbedor.iReader.download.Cancel";
        switch (status) {
            case -2:
                action = "com.torbedor.iReader.download.Start";
                break;
            case -1:
                action = "com.torbedor.iReader.download.Error";
                break;
            case 1:
                bundle.putFloat("percent", percent);
                action = "com.torbedor.iReader.download.Change";
                break;
            case 2:
                action = "com.torbedor.iReader.download.Pause";
                break;
            case 3:
                action = "com.torbedor.iReader.download.Wait";
                break;
            case 4:
                action = "com.torbedor.iReader.download.Finish";
                break;
            default:
                break;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtras(bundle);
        APP.getAppContext().sendBroadcast(intent);
    }

    /**
     * Routes a download bundle to one of the two shared handlers; a missing DownloadType reads as
     * 0 and goes to downloadWebHandler, while a null view or bundle drops the event.
     */
    public static final void dispatchDownloadBundle(CustomWebView webView, String callback, Bundle response) {
        if (webView == null || response == null)
            return;
        int downLoadType = response.getInt("DownloadType", 0);
        if (downLoadType != 1) {
            downloadWebHandler.handleDownloadEvent(webView, callback, response);
        } else {
            downloadWebSender.onDownloadEvent(webView, callback, response);
        }
    }

    public static void openLocation(Activity activity, WebView webView, String callbackName) {
    }
}
