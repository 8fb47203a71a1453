/*
 * Static helpers for a book-list feature: they build a share payload as JSON, route book-list and
 * book-detail URLs to a page, join book names for display, trim a timestamp to its date and check
 * the network with a toast. The methods keep no state between calls; each opener reads the current
 * activity from APP at call time and picks how to open the URL from it.
 */
package zalverel.booklist;

import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook;
import com.torbedor.iReader.tools.LOG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.PageRouter;
import zalverel.cloudnav.OnlineNavigator;

public class BookListUtils {
    public static final int CODE_31200 = 31200;
    public static final int CODE_31201 = 31201;
    public static final int CODE_31202 = 31202;
    public static final int CODE_31203 = 31203;
    public static final int CODE_31204 = 31204;
    public static final int CODE_31205 = 31205;
    public static final int CODE_31206 = 31206;
    public static final int CODE_31207 = 31207;
    public static final int CODE_31213 = 31213;
    public static final int CODE_31214 = 31214;
    public static final int CODE_31215 = 31215;
    public static final int CODE_31216 = 31216;
    public static final int CODE_31217 = 31217;
    public static final int CODE_31218 = 31218;
    public static final int CODE_31219 = 31219;
    public static final int CODE_31220 = 31220;

    /**
     * A null or empty s gives false before equals runs, so a null s never throws, and two empty
     * strings do not count as equal.
     */
    public static boolean equalsNonEmpty(String s, String comparisonStr) {
        return !TextUtils.isEmpty(s) && s.equals(comparisonStr);
    }

    /**
     * Same payload as buildBookJson, with the attract type fixed to "activity" and pos fixed to
     * "bookshop".
     */
    public static JSONObject buildBookShopJson(String title, String summary, String url, String picUrl) {
        return buildBookJson(title, summary, url, picUrl, "activity", "bookshop");
    }

    /**
     * The result is {title, summary, url, picUrl, shareType:"none", Speaker:"", isEdit:false,
     * attract:{type, pos, attr:{sub_type:"booklist"}}}. json is created before any put, so on a
     * JSONException the method logs and returns a partly filled object rather than null.
     */
    public static JSONObject buildBookJson(String title, String summary, String url, String picUrl, String type, String pos) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject jsonAttract = new JSONObject();
            JSONObject jsonAt = new JSONObject();
            jsonAttract.put("type", type);
            jsonAttract.put("pos", pos);
            jsonAttract.put("attr", jsonAt);
            // Filling jsonAt after it is already put into jsonAttract still works, because put
            // stores the reference to the same object.
            jsonAt.put("sub_type", "booklist");
            json.put("title", title);
            json.put("summary", summary);
            json.put("url", url);
            json.put("picUrl", picUrl);
            json.put("shareType", "none");
            json.put("Speaker", "");
            json.put("isEdit", false);
            json.put("attract", jsonAttract);
        } catch (JSONException e) {
            LOG.e(e);
        }
        return json;
    }

    /**
     * The ids are appended to the base URL before appendURLParam runs; the detail openers skip
     * that call. If the current activity is an ActivityBase, PageRouter opens the URL with it.
     * Otherwise, including when there is no current activity, OnlineNavigator opens it in whatever
     * is current.
     */
    public static void openBookListIsbn0(String bookIdsStr) {
        String url = URL.appendURLParam(URL.URL_BOOKLIST_ISBN_BOOK0 + bookIdsStr);
        if ((APP.getCurrActivity() != null) && (APP.getCurrActivity() instanceof ActivityBase)) {
            PageRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineNavigator.openUrlInCurrentActivity(url, "");
        }
    }

    public static void openBookDetail0(String bookId) {
        String url = URL.URL_BOOK_ONLINE_DETAIL0 + bookId;
        if ((APP.getCurrActivity() != null) && (APP.getCurrActivity() instanceof ActivityBase)) {
            PageRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineNavigator.openUrlInCurrentActivity(url, "");
        }
    }

    /**
     * Same routing as openBookListIsbn0; only the base URL constant differs.
     */
    public static void openBookListIsbn1(String bookIdsStr) {
        String url = URL.appendURLParam(URL.URL_BOOKLIST_ISBN_BOOK1 + bookIdsStr);
        if ((APP.getCurrActivity() != null) && (APP.getCurrActivity() instanceof ActivityBase)) {
            PageRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineNavigator.openUrlInCurrentActivity(url, "");
        }
    }

    public static void openBookDetail1(String bookId) {
        String url = URL.URL_BOOK_ONLINE_DETAIL1 + bookId;
        if ((APP.getCurrActivity() != null) && (APP.getCurrActivity() instanceof ActivityBase)) {
            PageRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineNavigator.openUrlInCurrentActivity(url, "");
        }
    }

    /**
     * Same routing as openBookListIsbn0 with a third base URL.
     */
    public static void openBookListIsbn2(String bookIdsStr) {
        String url = URL.appendURLParam(URL.URL_BOOKLIST_ISBN_BOOK2 + bookIdsStr);
        if ((APP.getCurrActivity() != null) && (APP.getCurrActivity() instanceof ActivityBase)) {
            PageRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineNavigator.openUrlInCurrentActivity(url, "");
        }
    }

    public static void openBookDetail2(String bookId) {
        String url = URL.URL_BOOK_ONLINE_DETAIL2 + bookId;
        if ((APP.getCurrActivity() != null) && (APP.getCurrActivity() instanceof ActivityBase)) {
            PageRouter.openUrl((ActivityBase) APP.getCurrActivity(), url, null);
        } else {
            OnlineNavigator.openUrlInCurrentActivity(url, "");
        }
    }

    /**
     * Each name gets a trailing space and the whole string a leading newline, so names "A" and "B"
     * give "\nA B ". A null or empty list gives "", and a null mBookName appends "null ".
     */
    public static String joinBookNames(ArrayList<BeanReplenishBook> beans) {
        if (beans != null && beans.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (BeanReplenishBook book : beans) {
                builder.append(book.mBookName + " ");
            }
            return "\n" + builder.toString();
        }
        return "";
    }

    /**
     * The formatters are created on each call, since SimpleDateFormat instances are not
     * thread-safe to share. Input in the "yyyy-MM-dd hh:mm:ss" shape comes back with the time part
     * dropped. Text that fails to parse is logged and returned unchanged.
     */
    public static String toDateOnly(String dateStr) {
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return dataFormat.format(displayFormat.parse(dateStr));
        } catch (ParseException e) {
            LOG.e(e);
        }
        return dateStr;
    }

    /**
     * A network type of -1 is the case that shows the net error toast. The return value is true
     * exactly when that toast was shown.
     */
    public static boolean checkNetAndTip() {
        boolean check = DeviceInfor.getNetType(APP.getAppContext()) == -1;
        if (check) {
            APP.showToast(R.string.tip_net_error);
        }
        return check;
    }
}
