package app.bookshelf.links;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.cloudnav.BookBrowserLauncher;
import app.plugin.PageRouter;
import app.payment.CloudCommandResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfNavigator {
    public static final String LOG_TAG = "BookShelfProvider";
    public static final int TYPE_NONE = 0;

    /**
     * Opens the local copy when its file exists. Otherwise it fetches the chapter's key and runs
     * the returned command. fileId -1 skips the local lookup.
     */
    public static void openChapter(final int bookId, final int chapterIndex, final int fileId) {
        if (fileId != -1) {
            BookItem item = DBAdapter.getInstance().queryBookID(bookId, fileId);
            if (item != null && FILE.isExist(item.mFile)) {//如果本地有这本书，直接打开
                BookBrowserLauncher.openBook(item, false);
                return;
            }
        }        //如果本地没有这本书，请求章节信息并执行返回的命令
        // size=1 puts one chapter on each page, so the page number selects the chapter.
        String url = URL.URL_BOOK_DETAIL_CHAPTER + "bid=" + bookId + "&page=" + chapterIndex/*页号*/ + "&size=1"/*每页条数*/;
        //开始网络请求
        HttpChannel ch = new HttpChannel();
        ch.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object obj) {
                // Event 0 is a failure with a network toast. Event 5 carries the response text.
                // Other events are ignored.
                if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    CloudCommandResult.notifyResult(bookId, false);
                    APP.showToast(R.string.tip_net_error);
                } else if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING && obj != null) {
                    try {
                        String strJson = (String) obj;
                        JSONObject json = new JSONObject(strJson);
                        String code = json.optString("code");
                        String msg = json.optString("msg");
                        if ("0".equals(code)) {
                            JSONObject body = json.optJSONObject("body");
                            if (body != null) {
                                // getJSONArray throws if list is missing; the catch turns that
                                // into a failure notice.
                                JSONArray jArray = body.getJSONArray("list");
                                if (jArray != null && jArray.length() > 0) {
                                    JSONObject item = (JSONObject) jArray.get(0);
                                    String encStr = item.getString("encStr");
                                    if (!TextUtils.isEmpty(encStr)) {//调命令
                                        fetchAndRunCommand(bookId, encStr, false);
                                    }
                                }
                            }
                        } else {
                            // A non-zero code only shows msg; notifyResult is not called on this
                            // path.
                            if (!TextUtils.isEmpty(msg)) {
                                APP.showToast(msg);
                            }
                        }

                    } catch (Exception e) {
                        CloudCommandResult.notifyResult(bookId, false);
                    }
                }
            }
        });
        ch.getUrlString(URL.appendURLParam(url));
    }

    public static void openBook(int itemId, int type, String extra, boolean startShelf){
        // Types 26 and 27 open the player page instead of a book, and they need a network.
        if (26 == type || 27 == type) {
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.tip_net_error);
            } else {
                openClubPlayer(itemId, type);
            }
            return;
        }
        BookItem item = DBAdapter.getInstance().queryBookID(itemId, type);
        if(item != null){
            BookBrowserLauncher.openBook(item, startShelf);
        }else {
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.tip_net_error);
            } else {
                // With no local record, extra is used as the request URL for the shelf command.
                runShelfCommand(extra, itemId, startShelf);
            }
        }
    }

    public static void openClubPlayer(int itemId, int type){
        try {
            String pluginId = "pluginwebdiff_bookstore";
            String localUrl = PageRouter.buildPluginUrl(pluginId);
            String realRouter = "/ClubPlayerFragment";
            String url = localUrl + realRouter;
            Bundle bundleClub = new Bundle();
            bundleClub.putInt("albumId", itemId);
            bundleClub.putInt("reqType", type);
            Activity activity = APP.getCurrActivity();
            // Without a current activity nothing opens and no error is shown.
            if (activity != null) {
                PageRouter.openUrl(activity, url, bundleClub);
            }
        }catch (Exception e){
            LOG.e(e);
        }
    }

    public static void openBookByType(int itemId, int type, String extra, boolean startShelf) {
        // For type 0, the stored mType replaces it. A local record of type 26 or 27 therefore
        // still reaches the player.
        if(TYPE_NONE == type){
            //如果type=0，先在本地查询书，如果有则取mType类型
            BookItem item = DBAdapter.getInstance().queryBookID(itemId, type);
            if (item != null) {
                openBook(itemId, item.mType, extra, startShelf);
            } else {
                openBook(itemId, type, extra, startShelf);
            }
        } else {
            openBook(itemId, type, extra, startShelf);
        }
    }

    public static void openBookById(int bookId, int chapterIndex) {
        // -1 forces the network path.
        openChapter(bookId, chapterIndex, -1);
    }

    public static void runShelfCommand(final String url/*请求url*/, final int bookId, final boolean startShelf){
        //开始网络请求
        HttpChannel ch = new HttpChannel();
        ch.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object obj) {
                if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    CloudCommandResult.notifyResult(bookId, false);
                } else if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING && obj != null) {
                    try {
                        String strJson = (String) obj;
                        JSONObject json = new JSONObject(strJson);
                        String code = json.optString("code");
                        if ("0".equals(code)) {
                            JSONArray jArray = json.getJSONArray("body");
                            if (jArray != null) {
                                JSONObject item;
                                // JSONObject.toString is never empty, so the first entry is the
                                // one run. The break skips the rest, and a bad cmd throws into the
                                // catch.
                                for (int i = 0; i < jArray.length(); i++) {
                                    item = (JSONObject) jArray.get(i);
                                    String cmd = item.getString("cmd");
                                    JSONObject jo = new JSONObject(cmd);
                                    // The key is spelled startShelef, the same as in
                                    // fetchAndRunCommand; keep both the same.
                                    jo.put("startShelef",startShelf);
                                    String cmdJson = jo.toString();
                                    if (!TextUtils.isEmpty(cmdJson)) {
                                        PluginRely.invokeJavascriptActionDoCommend(cmdJson);//调命令
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CloudCommandResult.notifyResult(bookId, false);
                    }
                }
            }
        });
        // Unlike openChapter, this URL is not signed.
        ch.getUrlString(URL.appendURLParamNoSign(url));
    }


    public static void fetchAndRunCommand(final int bookId, String cKey, final boolean startShelf) {
        PluginRely.IPluginHttpListener mHttpListener = new PluginRely.IPluginHttpListener(){
            @Override
            public <T> void onHttpEvent(int eventId, Object p1, Object... p2) {
                // Both -1 and 0 count as failure here; the HttpChannel callbacks check only 0.
                if (eventId == -1 || eventId == PluginRely.HTTP_EVENT_ON_ERROR) {
                    CloudCommandResult.notifyResult(bookId, false);
                } else if (eventId == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(p1));
                        // getInt throws if code is missing or not numeric, and that is reported as
                        // failure. A non-zero code does nothing.
                        int code = json.getInt("code");
                        if (code == 0) {
                            JSONObject body = json.optJSONObject("body");
                            if (body != null) {
                                body.put("startShelef",startShelf);
                                PluginRely.invokeJavascriptActionDoCommend(body.toString());
                            }
                        }
                    } catch (JSONException e) {
                        LOG.E(LOG_TAG, e.getMessage(), e);
                        CloudCommandResult.notifyResult(bookId, false);
                    }
                }
            }

        };

        String commandUrl = PluginRely.URL_BASE_PHP + "/webintf/api/cmd?dk=" + cKey;
        PluginRely.getUrlString(NetProxy.CacheMode.NET_ONLY.getRequstType(), PluginRely.appendURLParam(commandUrl),mHttpListener, null);
    }


}
