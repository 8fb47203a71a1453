/*
 * Static, process-wide sharing settings: the mode flag, a WeChat origin id, a book-detail path
 * template, an app path, URL host-replacement rules and a URL whitelist. rewriteUrl and
 * isInWhitelist read the lists. The reset methods restore defaults, and resetAll combines them but
 * leaves appPath alone.
 */
package app.file2;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class ShareConfig {

    /**
     * Does nothing, and all state keeps its field initializers.
     */
    public static void init(){

    }
    public static void setAppPath(String data) {
        appPath = data;
    }

    /**
     * Entries are URL prefixes or host fragments that rewriteUrl matches. Null or empty means no
     * rewriting.
     */
    public static ArrayList<String> urlReplaceList;

    public static String rewriteUrl(String url){
        if(TextUtils.isEmpty(url)){
            return "";
        }
        if (!url.startsWith("http")) {
            return "";
        }
        if (urlReplaceList != null && urlReplaceList.size() > 0) {
            for (String item:urlReplaceList) {
                // Parsed inside the loop, so the host reflects any rewrite made by an earlier
                // item.
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (url.startsWith(item) || item.contains(host)) {
                    if (!TextUtils.isEmpty(replaceHost)) {
                        if (replaceHost.startsWith("http")) {
                            url =  url.replace(item, replaceHost);
                        } else {
                            url = url.replace(host, replaceHost);
                        }
                    }
                }
            }
        }
        return url;
    }
    /**
     * Leaves appPath, the replace rules and the whitelist untouched.
     */
    public static void resetDefaults() {
        mode = 0;
        wechatOriginId = "YOUR_WECHAT_ORIGIN_ID";
        bookDetailPath = "/pages/book_detail/book_detail?bookId={bookId}";
    }
    /**
     * Also resets mode. Nulling the list makes hasReplaceRule false.
     */
    public static void resetReplace() {
        mode = 0;
        replaceHost = "";
        extraPath = "";
        if (urlReplaceList != null) {
            urlReplaceList.clear();
            urlReplaceList = null;
        }
    }
    public static void resetAll() {
        resetReplace();
        resetDefaults();
        clearWhitelist();
    }
    public static String getWechatOriginId() {
        return wechatOriginId;
    }
    public  static  String extraPath = "";
    public static String replaceHost = "";
    public static String getExtraPath(){return extraPath;}
    public static ArrayList<String> urlWhitelist;
    public static boolean isInWhitelist(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (urlWhitelist != null && urlWhitelist.size() > 0) {
            for (String item:urlWhitelist) {
                if (item.endsWith(url) || item.equals(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    public  static void clearWhitelist(){
        if (urlWhitelist!=null){
            urlWhitelist.clear();
            urlWhitelist = null;
        }

    }

    /**
     * 1 turns sharing on in isEnabled regardless of appPath.
     */
    public static int mode = 0;
    public static String wechatOriginId = "YOUR_WECHAT_ORIGIN_ID";
    /**
     * Holds a literal {bookId} token in the query.
     */
    public static String bookDetailPath = "/pages/book_detail/book_detail?bookId={bookId}";

    /**
     * True when mode is 1 or appPath is set. resetAll clears mode but not appPath, so it can still
     * leave this true.
     */
    public static boolean isEnabled() {
        return mode == 1 || !TextUtils.isEmpty(appPath);
    }

    public static String getBookDetailPath() {
        return bookDetailPath;
    }

    public static String appPath = "";

    public static String getAppPath(){
        return appPath;
    }

    /**
     * Requires both a replaceHost and at least one rule, which are the same conditions under which
     * rewriteUrl can change a url.
     */
    public static boolean hasReplaceRule(){
        if (!TextUtils.isEmpty(replaceHost) && urlReplaceList != null && urlReplaceList.size() > 0) {
            return true;
        }
        return false;
    }
}
