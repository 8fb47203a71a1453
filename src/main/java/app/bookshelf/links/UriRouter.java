/*
 * Routes deep-link URIs to book store, book detail, download, reading and main-tab screens.
 * dispatch picks a handler by the URI path. Each handler reads the trace query parameters, extends
 * the target URL with them through appendTrace, and opens the destination through OnlineNavigator,
 * PluginRely, BookShelfNavigator or a delayed ActivityBookShelf intent. Most handlers also log a
 * BEvent carrying the scheme version. isDeepLink and isKnownScheme let callers check a URI before
 * dispatching it.
 */
package app.bookshelf.links;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.List;

import zalverel.cloudnav.OnlineNavigator;

public class UriRouter {

    public static final String EMPTY = "";
    public static final String[] SCHEMES = {"ireader"};

    public static final String PATH_OPEN_URL = "/openurl";
    public static final String PATH_SHOW_DETAIL = "/showdetail";
    public static final String PATH_DOWNLOAD_BOOK = "/downloadbook";
    public static final String PATH_READ_BOOK = "/readbook";
    public static final String PATH_CH_VIP = "/ch_vip";

    public final static String PARAM_URL = "url";
    public final static String PARAM_BOOK_ID = "bookid";
    public final static String PARAM_TRACE_ID = "traceid";
    public final static String PARAM_PAGE_ID = "pageid";
    public final static String PARAM_CLOSE_BACK = "closeback";
    public final static String PARAM_BACK_FROM = "backfrom";
    public final static String PARAM_FROM = "from";
    public final static String PARAM_TYPE = "type";
    public final static String PARAM_PVER = "pver";

    /**
     * Paths /openurl, /showdetail and /downloadbook must match exactly, while /readbook and
     * /ch_vip match ignoring case; an empty or unmatched path does nothing. The flag z is only
     * forwarded to the chosen handler, and /downloadbook does not receive it.
     */
    public static void dispatch(Uri uri, boolean z) {
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            if (path.equals(PATH_OPEN_URL)) {
                handleOpenUrl(uri, z);
            } else if (path.equals(PATH_SHOW_DETAIL)) {
                handleShowDetail(uri, z);
            } else if (path.equals(PATH_DOWNLOAD_BOOK)) {
                handleDownloadBook(uri);
            } else if (path.equalsIgnoreCase(PATH_READ_BOOK)) {
                handleReadBook(uri, z);
            } else if (path.equalsIgnoreCase(PATH_CH_VIP)) {
                handleVipChannel(uri, z);
            }
        }
    }

    /**
     * Turns the integer meta-data "schemeVersion" from getMetaInt into text, giving "-1" when the
     * key is absent or the lookup fails.
     */
    public static String getSchemeVersion() {
        return EMPTY + getMetaInt(EMPTY, "schemeVersion");
    }

    public static void handleOpenUrl(Uri params, boolean z) {
        String url = params.getQueryParameter(PARAM_URL);
        // The url parameter arrives encoded, so it is decoded before the trace parameters are
        // appended.
        String decode = Uri.decode(url);
        String traceId = params.getQueryParameter(PARAM_TRACE_ID);
        String from = params.getQueryParameter(PARAM_FROM);
        String pageId = params.getQueryParameter(PARAM_PAGE_ID);
        url = appendTrace(traceId, from, pageId, decode);
        boolean closeBack = params.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = params.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        // The back flags reach the navigator only on the openOnlineUrl path. A non-empty url with
        // both flags false goes to openOnlineUrlWithShelf, which takes the current activity
        // instead of the flags.
        if (TextUtils.isEmpty(url) || closeBack || backFrom) {
            OnlineNavigator.openOnlineUrl(url, closeBack, backFrom,
                    from, false, z);
        } else {
            OnlineNavigator.openOnlineUrlWithShelf(APP.getCurrActivity(), url, z);
        }
        // The event is logged whichever branch opened the URL, with raw query values that are null
        // when a parameter is absent.
        HashMap<String, String> map = new HashMap<>();
        map.put("traceId", traceId);
        map.put("from", from);
        map.put("pageid", pageId);
        map.put("schemeVersion", getSchemeVersion());
        BEvent.event("scm_bkstore", map);
    }

    public static void handleShowDetail(Uri params, boolean z) {
        String bookid = params.getQueryParameter(PARAM_BOOK_ID);
        String traceid = params.getQueryParameter(PARAM_TRACE_ID);
        String from = params.getQueryParameter(PARAM_FROM);
        String pageid = params.getQueryParameter(PARAM_PAGE_ID);
        boolean closeback = params.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backfrom = params.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        // Without a bookid nothing opens and no scm_detail event is logged.
        if (!TextUtils.isEmpty(bookid)) {
            OnlineNavigator.openOnlineUrl(appendTrace(traceid, from, pageid,
                    URL.URL_BOOK_ONLINE_DETAIL3 + bookid),
                    closeback, backfrom, from, false, z);
            HashMap<String, String> map = new HashMap<>();
            map.put("bookid", bookid);
            map.put("traceId", traceid);
            map.put("from", from);
            map.put("pageid", pageid);
            map.put("schemeVersion", getSchemeVersion());
            BEvent.event("scm_detail", map);
        }
    }

    public static void handleDownloadBook(Uri uri) {
        // With no network the user gets a toast, and the method returns before logging or adding
        // anything.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        String bookID = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("traceId", traceId);
        hashMap.put("from", from);
        hashMap.put("bookid", bookID);
        hashMap.put("pageid", pageId);
        hashMap.put("schemeVersion", getSchemeVersion());
        // The event is logged before the id is checked, so a request with an empty bookid is still
        // counted.
        BEvent.event("scm_dlbook", hashMap);
        if (!TextUtils.isEmpty(bookID)) {
            try {
                // A non-numeric bookid makes parseInt throw; the exception is logged and the book
                // is not added.
                PluginRely.addToBookShelf(Integer.parseInt(bookID));
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * True only for a non-null URI whose scheme is in SCHEMES and whose path is exactly /openurl,
     * /showdetail or /ch_vip. /downloadbook and /readbook are rejected here even though dispatch
     * handles them.
     */
    public static boolean isDeepLink(Uri uri) {
        return (uri == null || TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getPath()) ||
                !isKnownScheme(uri.getScheme()) || !(PATH_OPEN_URL.equals(uri.getPath()) ||
                PATH_SHOW_DETAIL.equals(uri.getPath()) || PATH_CH_VIP.equals(uri.getPath()))) ? false : true;
    }

    /**
     * Appends each non-empty value with a leading "&" and never adds "?", and from is sent under
     * the name appkey. Example: url "a?x=1", from "f", traceId "t" and an empty pageid give
     * "a?x=1&appkey=f&traceid=t"; with all three values empty the url comes back unchanged.
     */
    public static String appendTrace(String traceId, String from, String pageid, String url) {
        if (!TextUtils.isEmpty(from)) {
            url = url + "&appkey=" + from;
        }
        if (!TextUtils.isEmpty(traceId)) {
            url = url + "&traceid=" + traceId;
        }
        if (!TextUtils.isEmpty(pageid)) {
            url = url + "&pageid=" + pageid;
        }
        return url;
    }

    public static boolean hasActivityFor(String packageName) {
        List<ResolveInfo> queryIntentActivities = APP.getAppContext().getPackageManager().queryIntentActivities(
                new Intent(""), 0);
        return queryIntentActivities != null && queryIntentActivities.size() > 0;
    }

    public static void handleReadBook(Uri uri, boolean z) {
        try {
            final String bookID = uri.getQueryParameter(PARAM_BOOK_ID);
            String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
            String from = uri.getQueryParameter(PARAM_FROM);
            String pageid = uri.getQueryParameter(PARAM_PAGE_ID);
            String bookType = uri.getQueryParameter(PARAM_TYPE);
            int type = 0;
            // A missing or non-numeric bookid throws here; the outer catch logs it, so nothing
            // opens and no event is logged.
            int iBookID = Integer.valueOf(bookID).intValue();
            // type stays 0 when the parameter is absent or not an integer.
            if (!TextUtils.isEmpty(bookType)) {
                try {
                    type = Integer.parseInt(bookType);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
            BookShelfNavigator.openBookByType(iBookID, type,
                    appendTrace(traceId, from, pageid, URL.URL_BUTTONINFO + EMPTY + bookID), z);
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("traceId", traceId);
            hashMap.put("from", from);
            hashMap.put("bookid", bookID);
            hashMap.put("pageid", pageid);
            hashMap.put("schemeVersion", getSchemeVersion());
            BEvent.event("scm_rdbook", hashMap);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Matches case-sensitively, so a scheme differing only in case is rejected.
     */
    public static boolean isKnownScheme(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < SCHEMES.length; i++) {
            if (SCHEMES[i].equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the package has no meta-data, lacks the key, or cannot be found; only
     * NameNotFoundException is caught.
     */
    public static int getMetaInt(String str, String metaName) {
        try {
            Bundle metaData = APP.getAppContext().getPackageManager().getApplicationInfo(str,
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.containsKey(metaName)) {
                return metaData.getInt(metaName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.E("getMetaDataBundle", e.getMessage(), e);
        }
        return -1;
    }

    public static void openMainTab(String tab, Bundle tabBundle) {
        int tabIndex = -1;
        // Tab names map to bookshelf 0, bookstore 1, vip 2, listen 3 and mine 4; any other name
        // leaves -1.
        if ("bookshelf".equals(tab)) {
            tabIndex = 0;
        } else {
            if ("bookstore".equals(tab)) {
                tabIndex = 1;
            } else {
                if ("listen".equals(tab)) {
                    tabIndex = 3;
                } else if ("vip".equals(tab)) {
                    tabIndex = 2;
                } else if ("mine".equals(tab)) {
                    tabIndex = 4;
                }
            }
        }

        // The index must also be below MainTabConfig.liteTabCount. For example, with a count of 3,
        // listen (3) and mine (4) are silently ignored.
        if (tabIndex >= 0 && tabIndex < MainTabConfig.liteTabCount) {
            final int tabIndex01 = tabIndex;
            // switch to the tab after a 500 ms delay
            final Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    // The current activity is read when the runnable runs, not when it is posted,
                    // and the switch is skipped if none is current then.
                    if (APP.getCurrActivity() != null) {
                        // Opening any tab other than the bookshelf clears
                        // BookShelfFragment.isFirstShow first.
                        if (tabIndex01 != 0) {
                            BookShelfFragment.isFirstShow = false;
                        }

                        Intent newIntent = new Intent(APP.getCurrActivity(), ActivityBookShelf.class);
                        newIntent.putExtra("navPosition", tabIndex01);
                        if (tabBundle != null) {
                            newIntent.putExtras(tabBundle);
                        }
                        APP.getCurrActivity().startActivity(newIntent);
                    }
                }
            };
            IreaderApplication.getInstance().getHandler().postDelayed(mRunnable, 500);
        }
    }

    public static void handleVipChannel(Uri uri, boolean z) {
        // The query value is stored under vipChannelTabKey and reaches the vip tab through the
        // intent extras that openMainTab adds.
        String param = uri.getQueryParameter(UriRouter.EMPTY);
        Bundle bundle = new Bundle();
        bundle.putString("vipChannelTabKey", param);
        openMainTab("vip", bundle);
    }
}
