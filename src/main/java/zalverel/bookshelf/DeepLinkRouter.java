/*
 * Routes incoming Android intents, push bundles and splash-screen bundles to screens, downloads,
 * plugins and bookshelf updates. routeIntent is the main entry point: it first hands known schemes
 * to UriRouter, then tests the data string against a fixed sequence of prefixes. Anything
 * unmatched is opened as a local file through openLocalFile, once storage permission is granted.
 * Push and splash bundles go to handleBundleAction or dispatchWelcomeAction, which read an integer
 * "action" and a JSON "data" string; action 3 reaches handlePushAction, which parses with
 * parsePushInfo and may call addPushBooks. Every member is static and the class keeps no fields of
 * its own; persistent flags live in SPHelper and SPHelperTemp.
 */
package zalverel.bookshelf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.account.AccountSync;
import app.backup.BookFileInfo;
import zalverel.bookupdate.BookUpdateManager;
import zalverel.cartoon.CartoonBookHelper;
import app.velvalor.DownloadRestoreManager;
import zalverel.config.FeatureSwitch;
import app.docopen.DocOpenHelper;
import app.payment.FileDownloadParser;
import app.bookshelf.links.UriRouter;
import zalverel.cloudnav.BookBrowserLauncher;
import zalverel.cloudnav.CloudNavigator;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.cloudnav.WeixinLinkHandler;
import app.plugin.PageRouter;
import zalverel.permission.PermissionUtils;
import zalverel.push.BookFile;
import zalverel.push.PushDispatcher;
import zalverel.push.PushManager;
import app.hotfix.SoftUpdateManager;
import app.util2.PackageUtils;
import app.util2.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 深层链接路由分发器
 *
 * 统一处理外部Intent、推送消息、Scheme URL的路由分发
 */
public class DeepLinkRouter {

	/**
	 * Action codes in the 100 range are mapped only by dispatchWelcomeAction. TYPE_OPEN_URL and
	 * TYPE_OPEN_HOMEPAGE are also mapped by handleBundleAction.
	 */
	public static final int ACTION_PLUGIN = 100;

	/**
	 * PDF插件最低版本要求
	 */
	public static final double PDF_MIN_PLUGIN_VERSION = 8.0;

	public static final int ACTION_PLACEHOLDER_105 = 105;

	/**
	 * dispatchWelcomeAction opens the scanner through openCaptureForResult for this code.
	 */
	public static final int ACTION_CAPTURE = 103;

	/**
	 * For welcome bundles the URL is the "url" key of the data JSON, falling back to the online
	 * homepage. handleBundleAction instead extracts it with PushDispatcher.extractUrl.
	 */
	public static final int TYPE_OPEN_URL = 1;

	/**
	 * Opens ActivityBookListChannel with a slide-left transition.
	 */
	public static final int ACTION_BOOK_CHANNEL = 104;

	/**
	 * Both dispatchers read the "url" key from the data JSON, default it to URL_ONLINE_HOMEPAGE,
	 * and pass the bundle's needStartBookShelf flag along.
	 */
	public static final int TYPE_OPEN_HOMEPAGE = 2;

	public static final int ACTION_PLACEHOLDER_101 = 101;

	/**
	 * For welcome bundles this opens the book store; push data reaches the same method through
	 * type 9 in handlePushAction.
	 */
	public static final int ACTION_OPEN_STORE = 102;

	/**
	 * 判断Intent是否为深层链接Intent
	 */
	public static final boolean isDeepLinkIntent(Intent intent) {
		// getDataString returns null whenever getData is null, so passing this guard also means
		// data below is non-null.
		if (intent == null || intent.getDataString() == null) {
			return false;
		}

		Uri data = intent.getData();
		// The push prefixes are compared after lowercasing, so mixed-case variants of these URIs
		// also count as deep links.
		String dataString = intent.getDataString();

		// 检查Scheme
		if (data.getScheme() != null && UriRouter.isKnownScheme(data.getScheme())) {
			return true;
		}

		// 检查推送消息Scheme
		if (dataString.toLowerCase().startsWith("three://push/getui") || dataString.toLowerCase().startsWith("splash://url")) {
			return true;
		}

		// Other schemes, including file and content URIs that routeIntent would open as local
		// files, are reported as not being deep links.
		return false;
	}

	/**
	 * 主路由分发入口
	 */
	public static final void routeIntent(Activity activity, Intent intent) {
		// The whole routing body sits in one try. Any exception, such as a malformed JSON payload
		// or a non-numeric "action" extra, is printed and swallowed, so a bad intent simply does
		// nothing.
		try {
			Uri data = intent.getData();
			Bundle bundle = intent.getExtras();

			// The extras bundle is read once up front and shared by all branches below.
			if (data == null) {
				return;
			}

			String dataString = data.toString();
			if (StringUtils.isNullString(dataString)) {
				return;
			}

			// 优先由 UriRouter 处理已知 scheme
			String scheme = data.getScheme();
			// Known schemes take priority over every prefix check below, so a scheme that
			// UriRouter recognises never reaches those branches.
			if (!TextUtils.isEmpty(scheme) && UriRouter.isKnownScheme(scheme)) {
				UriRouter.dispatch(data, false);
				return;
			}

			// 1. 应用更新相关
			if (dataString.startsWith("local://CheckUpdateOnline")) {
				// Despite the prefix name, this path resets the stored push counters and starts a
				// book update check; it does not start an app update.
				clearPushRecords();
				return;
			}

			// The app update request goes through checkSoftUpdate to SoftUpdateManager.
			if (dataString.startsWith("local://SoftUpdateCheck")) {
				checkSoftUpdate(activity);
				return;
			}

			// 2. 文件下载
			if (dataString.startsWith("local://SoftDown")) {
				// The download description is built from the extras bundle, not from the URI.
				startFileDownload(activity, FileDownloadParser.fromBundle(bundle));
				return;
			}

			if (dataString.toLowerCase().startsWith("local://download/notification")) {
				startDownloadCenter(activity);
				return;
			}

			// 3. 应用市场
			if (dataString.startsWith("local://SoftPage")) {
				// A blank "URL" extra falls back to URL_MARKET; openMarket repeats a similar
				// fallback for null strings.
				String url = bundle.getString("URL");
				openMarket(activity, StringUtils.isBlank(url) ? URL.URL_MARKET : url);
				return;
			}

			// 4. 网页链接
			if (dataString.toLowerCase().startsWith("http")) {
				openInBrowser(activity, dataString);
				return;
			}

			// 5. 推送消息（个推）
			if (dataString.toLowerCase().startsWith("three://push/getui")) {
				// Without extras, pushId stays empty and only the device id label is filled; both
				// values feed reportPushClick.
				String pushId = "";
				String selectLabel = PushDispatcher.getYunbaDeviceId();
				String pushExtra;

				if (bundle != null) {
					selectLabel = PushDispatcher.getYunbaDeviceId();
					pushId = bundle.getString("pushId");
					bundle.getString("pushType");
					pushExtra = bundle.getString("pushExtral");
					String vendorAction = bundle.getString("vendorAction");
					String vendorPushType = bundle.getString("vendorPushType");
					String title = bundle.getString("title");
					String subtitle = bundle.getString("subtitle");
					String sendWay = bundle.getString("send_way");
					// These event fields are put even when their extras are null. send_way is
					// added only when it is non-empty.
					ArrayMap<String, String> values = new ArrayMap<>();
					values.put("push_id", pushId);
					values.put("push_type", vendorPushType);
					values.put("action", vendorAction);
					values.put("title", title);
					values.put("subtitle", subtitle);
					if (!TextUtils.isEmpty(sendWay)) {
						values.put("send_way", sendWay);
					}
					PushManager.sendPushEvent(values);
					// The stored EnablePlatformPush token chooses which of two "pk" values is
					// written into the push URL. A missing token takes the non-matching value.
					String token = SPHelper.getInstance().getString("EnablePlatformPush", null);
					boolean isYunba = "yunba".equals(token);
					try {
						// The data JSON is rewritten in place inside the bundle, so
						// handleBundleAction later sees the tagged URL. Only URLs starting with
						// http are rewritten. A parse failure is logged and does not stop routing.
						String pushData = bundle.getString("data");
						JSONObject jsonObject = new JSONObject(pushData);
						String url = jsonObject.optString("url");
						if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
							String newUrl = URL.replaceUrlParam(url, "pk", isYunba ? "client_push_yunba" : "client_push_umeng");
							jsonObject.put("url", newUrl);
							bundle.putString("data", jsonObject.toString());
						}
					} catch (Exception e) {
						LOG.e(e);
					}
					// When a "bid" extra is present, it names a behaviour event that is logged
					// with the push id and device id.
					String bid = bundle.getString("bid");
					if (!TextUtils.isEmpty(bid)) {
						HashMap<String, String> map = new HashMap<>();
						map.put("pushid", pushId);
						map.put("deviceId", selectLabel);
						BEvent.event(bid, map);
					}
				} else {
					// Without extras, only a generic push event is counted, and the push extra is
					// reported as empty.
					BEvent.event("push01");
					pushExtra = "";
				}
				// The click is reported on both branches before the bundle's action runs.
				PushManager.getInstance().reportPushClick(pushId, pushExtra, selectLabel);

				handleBundleAction(activity, bundle);
				return;
			}

			// 6. 推送消息（通用）
			if (dataString.toLowerCase().startsWith("splash://url")) {
				handleBundleAction(activity, bundle);
				return;
			}

			// 7. 本地导航
			if (dataString.startsWith("local://LBS")) {
				// Navigation runs only when the bundle carries NaviIndex; naviType defaults to 0
				// if that value is not an int.
				if (bundle != null && bundle.containsKey("NaviIndex")) {
					int naviType = bundle.getInt("NaviIndex", 0);
					String url = bundle.getString("Url");
					openNavigation(activity, url, naviType);
				}
				return;
			}

			// 8. Android Intent
			if (dataString.toLowerCase().startsWith("androidzhangyueireader")) {
				// The whole intent is passed on here, not just the URI.
				WeixinLinkHandler.handleAndroidIntent(intent);
				return;
			}

			// 9. zhangyueireader 链接
			if (dataString.toLowerCase().startsWith("zhangyueireader")) {
				// The web-intent handler is called with a null first argument and the full intent;
				// handleClipboardJump builds a synthetic intent for the same handler.
				WeixinLinkHandler.handleWebIntent(null, intent);
				return;
			}

			// 10. 闪屏页URL
			if (dataString.startsWith("splash://welcome")) {
				// Unlike handleBundleAction, dispatchWelcomeAction also maps the 100-range action
				// codes.
				dispatchWelcomeAction(activity, bundle);
				return;
			}

			// 11. 本地文件打开（从分享等渠道）
			if (!PermissionUtils.requestStoragePermission(activity)) {
				return;
			}

			String filePath = "";
			// A file URI gives its path directly. A content URI inside the sandbox is resolved to
			// an internal path; any other content URI is copied into the duplicates directory, and
			// the copy's path is used.
			if ("file".equalsIgnoreCase(data.getScheme())) {
				filePath = data.getPath();
			} else if ("content".equalsIgnoreCase(data.getScheme())) {
				if (PATH.isSandBox(data.getPath())) {
					filePath = Util.parseInternalPath(data);
				} else {
					File sameDir = new File(PATH.getDuplicatesDir());
					// The canonical directory path plus a separator forms the destination prefix
					// for the copied file.
					filePath = Util.parseAndCopyUriFile(activity, data, sameDir.getCanonicalPath() + File.separator);
				}
			}

			// If resolving by scheme gave nothing, two more resolvers are tried in turn. filePath
			// can still end up empty, in which case openLocalFile returns without action.
			if (TextUtils.isEmpty(filePath)) {
				filePath = Util.parseUriFile(activity, data);
				if (TextUtils.isEmpty(filePath)) {
					filePath = Util.parseUriByFileProviderRoot(data);
				}
			}

			if (!TextUtils.isEmpty(filePath)) {
				// Paths containing "./" or ".." are refused. So are paths inside the app's own
				// /data/data directory unless they contain "/books/". For example,
				// "/data/data/<pkg>/books/a.txt" passes, while "/data/data/<pkg>/files/x.db"
				// returns here.
				if (filePath.contains("./") || filePath.contains("..")
						|| (filePath.startsWith("/data/data/" + APP.getPackageName()) && !filePath.contains("/books/"))) {
					return;
				}
			}

			openLocalFile(activity, filePath);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 分发闪屏页Action
	 *
	 * @param activity 当前Activity
	 * @param bundle Intent携带的Bundle数据
	 * @throws JSONException JSON解析失败时抛出
	 */
	public static final void dispatchWelcomeAction(Activity activity, Bundle bundle) throws JSONException {
		// The bundle must be non-null and "action" must parse as an integer. Otherwise
		// Integer.valueOf throws, and the exception propagates to the caller; routeIntent swallows
		// it.
		String fActionStr = bundle.getString("action");
		String fData = bundle.getString("data");
		boolean needStartBookShelf = bundle.getBoolean("needStartBookShelf");
		int action = Integer.valueOf(fActionStr);

		switch (action) {
		case TYPE_OPEN_URL:
			// fData must be valid JSON. optString applies the homepage default only when the "url"
			// key is absent.
			JSONObject jObj = new JSONObject(fData);
			String url = jObj.optString("url", URL.URL_ONLINE_HOMEPAGE);
			openUrl(activity, url);
			break;

		case TYPE_OPEN_HOMEPAGE:
			JSONObject jo = new JSONObject(fData);
			String homepageUrl = jo.optString("url", URL.URL_ONLINE_HOMEPAGE);
			OnlineNavigator.openUrlOrPlugin(activity, homepageUrl, needStartBookShelf, false, 0);
			break;

		case ACTION_OPEN_STORE:
			openBookStore(activity);
			break;

		case ACTION_PLUGIN:
			startPlugin(activity);
			break;

		case ACTION_PLACEHOLDER_101:
			handleActionSeven(activity);
			break;

		case ACTION_CAPTURE:
			openCaptureForResult(activity);
			break;

		case ACTION_PLACEHOLDER_105:
			handleActionOneHundredFive(activity);
			break;

		case ACTION_BOOK_CHANNEL:
			openBookListChannel(activity);
			break;

		// Unknown action codes are ignored.
		default:
			break;
		}
	}

	/**
	 * 处理推送消息
	 *
	 * @param activity 当前Activity
	 * @param data 推送数据JSON字符串
	 * @throws JSONException JSON解析失败时抛出
	 */
	public static final void handlePushAction(Activity activity, String data) throws JSONException {
		// A payload without "type" parses to mType -1 and falls to the default branch.
		PushStartShelfInfo pushData = parsePushInfo(data);

		switch (pushData.mType) {
		// These type numbers form their own scheme. For example, 9 opens the store here, while the
		// same screen is code 102 in welcome bundles.
		case 2:
			checkSoftUpdate(activity);
			break;

		case 3:
			clearPushRecords();
			break;

		case 4:
			// mAuto equal to 1 asks addPushBooks to download the pushed books automatically.
			addPushBooks(activity, pushData.mAuto, pushData.mPushBookInfos);
			break;

		case 5:
			startPlugin(activity);
			break;

		case 6:
			handleActionSix(activity);
			break;

		case 7:
			handleActionSeven(activity);
			break;

		case 8:
			openCaptureForResult(activity);
			break;

		case 9:
			openBookStore(activity);
			break;

		default:
			break;
		}
	}

	/**
	 * 处理Bundle携带的Action
	 *
	 * @param activity 当前Activity
	 * @param bundle Intent携带的Bundle数据
	 * @throws JSONException JSON解析失败时抛出
	 */
	public static final void handleBundleAction(Activity activity, Bundle bundle) throws JSONException {
		// This method has the same preconditions as dispatchWelcomeAction: a non-null bundle and
		// an integer "action" string.
		String fActionStr = bundle.getString("action");
		String fData = bundle.getString("data");
		boolean needStartBookShelf = bundle.getBoolean("needStartBookShelf");
		int action = Integer.valueOf(fActionStr);

		switch (action) {
		case TYPE_OPEN_URL:
			openUrl(activity, PushDispatcher.extractUrl(fData));
			break;

		case TYPE_OPEN_HOMEPAGE:
			JSONObject jo = new JSONObject(fData);
			String homepageUrl = jo.optString("url", URL.URL_ONLINE_HOMEPAGE);
			OnlineNavigator.openUrlOrPlugin(activity, homepageUrl, needStartBookShelf, false, 0);
			break;

		// Action 3 nests a push payload: fData goes unchanged to handlePushAction, so it must hold
		// a numeric "type" and may hold "auto" and "books".
		case 3:
			handlePushAction(activity, fData);
			break;

		case 4:
			FileDownloadInfor downloadInfor = FileDownloadParser.parseDownloadJson(fData);
			startFileDownload(activity, downloadInfor);
			break;

		case 5:
			JSONObject jMarket = new JSONObject(fData);
			String marketUrl = jMarket.optString("url", "");
			openMarket(activity, marketUrl);
			break;

		case 8:
			// Expected shape: {"type":n,"data":{"url":...,"book_id":...,"chapter_id":...}}. A
			// non-empty url is opened first. If type is 6, the book is also opened, so both can
			// happen for one message.
			JSONObject actionJson = new JSONObject(fData);
			JSONObject actionData = actionJson.optJSONObject("data");
			if (actionData != null) {
				String pageUrl = actionData.optString("url", "");
				if (!"".equals(pageUrl)) {
					OnlineNavigator.openWebPageWithDownload(activity, pageUrl, false);
				}
				int type = actionJson.optInt("type");
				if (type == 6) {
					// optInt yields 0 for missing or non-numeric ids, so a missing book_id queries
					// book 0.
					int bookId = actionData.optInt("book_id");
					int chapter_id = actionData.optInt("chapter_id");
					BookItem book = DBAdapter.getInstance().queryBookID(bookId);
					if (book != null) {
						BookBrowserLauncher.openBookAtPosition(book, chapter_id);
						ArrayMap<String, String> eventArrayMap = new ArrayMap<>();
						eventArrayMap.put("cli_res_type", "update_push");
						PluginRely.clickEvent(eventArrayMap, true, null);
					} else {
						// When the book is not on the shelf, its online detail page opens instead.
						// For example, bookId 123 gives URL_BOOK_ONLINE_DETAIL followed by "123",
						// opened on PluginRely's current activity rather than the activity passed
						// in.
						String targetUrl = URL.URL_BOOK_ONLINE_DETAIL + bookId;
						PageRouter.openUrl(PluginRely.getCurrActivity(), targetUrl, null);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 安全跳转检测
	 * 检查剪贴板中是否包含第三方跳转信息，有则清除剪贴板并跳转
	 *
	 * @param context 上下文
	 * @return true表示已执行跳转
	 */
	public static final boolean handleClipboardJump(Context context) {
		// Nothing is read from the clipboard unless the feature switch is on.
		if (!FeatureSwitch.isClipboardJumpEnabled()) {
			return false;
		}

		try {
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cd;
			cd = cm.getPrimaryClip();

			if (cd != null && cd.getItemCount() > 0) {
				// The first clip item's text is Base64-decoded and parsed as
				// {"Action":...,"Data":{"OpenType":...}}. If the text is not valid Base64 or JSON,
				// or "Data" is missing, the exception lands in the empty catch and the method
				// returns false.
				String content = (String) cd.getItemAt(0).getText();
				String jumpClipboard = new String(Base64.decode(content, 0));
				LOG.E("ClipJump", "jumpClipboard " + jumpClipboard);
				JSONObject jsonObject = new JSONObject(jumpClipboard);
				String action = jsonObject.optString("Action");
				JSONObject data = jsonObject.optJSONObject("Data");
				String openType = data.optString("OpenType");

				if ("third_part_jump".equals(action)) {
					// The clipboard is cleared before the "once" check, so a matching payload is
					// consumed even when no jump follows.
					cm.setPrimaryClip(ClipData.newPlainText("label", ""));
					// 已经启动过，不跳转
					if ("once".equals(openType) && SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {
						return false;
					}
					Intent intent = new Intent();
					// The raw Base64 clip text, not the decoded JSON, is appended to the link
					// scheme and routed through the web-intent handler.
					intent.setData(Uri.parse("zhangyueireader://" + content));
					WeixinLinkHandler.handleWebIntent(null, intent);
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 检测剪贴板是否包含有效的第三方跳转信息
	 * 不清除剪贴板，仅用于判断
	 *
	 * @param context 上下文
	 * @return true表示有有效的跳转信息
	 */
	public static final boolean checkClipboardJump(Context context) {
		// This method mirrors handleClipboardJump's decoding and conditions, but leaves the
		// clipboard untouched and launches nothing. A caller can therefore test first without
		// consuming the payload.
		if (!FeatureSwitch.isClipboardJumpEnabled()) {
			return false;
		}

		try {
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cd = cm.getPrimaryClip();

			if (cd != null && cd.getItemCount() > 0) {
				String content = (String) cd.getItemAt(0).getText();
				String jumpClipboard = new String(Base64.decode(content, 0));
				LOG.E("ClipJump", "jumpClipboard " + jumpClipboard);
				JSONObject jsonObject = new JSONObject(jumpClipboard);
				String action = jsonObject.optString("Action");
				JSONObject data = jsonObject.optJSONObject("Data");
				String openType = data.optString("OpenType");

				if ("third_part_jump".equals(action)) {
					// 检查是否符合跳转条件
					if ("once".equals(openType) && SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {
						return false;
					}
					// 符合跳转条件，但不清除剪贴板，只返回true
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 清除推送记录并检查书籍更新
	 */
	public static final void clearPushRecords() {
		// The stored push-book list and count are reset and the push notification is cancelled.
		// The magazine flag is set before checkUpdates is started.
		SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
		SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
		PushManager.getInstance().cancelNotification(-1000);
		BookUpdateManager.getInstance().setIncludeMagazine(false);
		BookUpdateManager.getInstance().checkUpdates();
	}

	/**
	 * 检查应用更新
	 *
	 * @param activity 当前Activity
	 */
	public static final void checkSoftUpdate(Activity activity) {
		SoftUpdateManager.requestUpdateInfo();
	}

	/**
	 * 空实现
	 *
	 * @param context Activity上下文
	 */
	public static final void handleActionSix(Activity context) {
	}

	/**
	 * 空实现
	 *
	 * @param context Activity上下文
	 */
	public static final void handleActionSeven(Activity context) {
	}

	/**
	 * 空实现
	 *
	 * @param context Activity上下文
	 */
	public static final void handleActionOneHundredFive(Activity context) {
	}

	/**
	 * 打开指定URL
	 *
	 * @param activity 当前Activity
	 * @param url 网址链接
	 */
	public static final void openUrl(Activity activity, String url) {
		PackageUtils.openUrl(activity, url);
	}

	/**
	 * 打开应用市场下载页面或专题
	 *
	 * @param activity 当前Activity
	 * @param url 应用下载地址或专题地址
	 */
	public static final void openMarket(Activity activity, String url) {
		// isNullString decides whether URL_MARKET replaces the given address.
		OnlineNavigator.openWebPageWithDownload(activity, StringUtils.isNullString(url) ? URL.URL_MARKET : url, true);
	}

	/**
	 * 从Fragment打开扫码
	 *
	 * @param fragment 当前Fragment
	 */
	public static void openCapture(Fragment fragment) {
		// Multi-window mode blocks the scanner with a toast. Unlike openCaptureForResult, this
		// starts the scanner without waiting for a result.
		if (APP.isInMultiWindowMode) {
			APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
			return;
		}
		fragment.startActivity(new Intent(APP.getAppContext(), CaptureActivity.class));
	}

	/**
	 * 打开扫码
	 *
	 * @param activity 当前Activity
	 */
	public static final void openCaptureForResult(Activity activity) {
		// 分屏模式下不打开扫码
		if (APP.isInMultiWindowMode) {
			APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
			return;
		}

		try {
			Intent intent = new Intent();
			intent.setClass(activity, CaptureActivity.class);
			// The scan result returns to this activity's onActivityResult under this request code;
			// the slide-left transition is applied after the start.
			activity.startActivityForResult(intent, 32768);
			Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
		} catch (Throwable e) {
			// Any failure to start the scanner goes to CrashHandler instead of being thrown to the
			// caller.
			CrashHandler.throwCustomCrash(e);
		}
	}

	/**
	 * 直接打开本地文件
	 *
	 * @param activity 当前Activity
	 * @param filePath 文件路径
	 */
	public static final void openLocalFile(Activity activity, String filePath) {
		// A null or empty path, or a file that does not exist, does nothing. The types are tested
		// in this order: CHM/HTML, PDF, Office, HWN, EPUB, then everything else as text.
		if (StringUtils.isNullString(filePath)) {
			return;
		}
		if (FILE.isExist(filePath)) {
			FileItem fi = new FileItem(new File(filePath));
			Class readerClass = null;
			if (fi.isCHM() || fi.isHTML()) {
				readerClass = Activity_BookBrowser_HTML.class;
			} else if (fi.isPDF()) {
				// ensurePdfPlugin shows an install or update dialog and returns false when the
				// plugin is unusable. When it is usable, the PDF activity class is loaded by name
				// through the application class loader, and any failure is logged and aborts the
				// open.
				if (ensurePdfPlugin()) {
					try {
						PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
						readerClass = IreaderApplication.getInstance().getClassLoader()
								.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
					} catch (Throwable e) {
						LOG.e(e);
						return;
					}
				} else {
					return;
				}
			} else if (fi.isOffice()) {
				// Office files never reach the shared launcher: either the install prompt appears,
				// or DocOpenHelper opens the file itself.
				if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
					promptOfficePlugin();
				} else {
					DocOpenHelper.openBook(fi.mFile.getAbsolutePath(), 4);
				}
				return;
			} else if (fi.isHWN()) {
				ActivityBookBrowserNotebook.start(activity, fi.getFullPath());
				return;
			} else if (fi.isEpub()) {
				// An EPUB is first offered to the cartoon helper; only if that returns false is it
				// opened in the text reader.
				if (CartoonBookHelper.openLocalCartoon(fi.getFullPath())) {
					return;
				}
				readerClass = Activity_BookBrowser_TXT.class;
			} else {
				readerClass = Activity_BookBrowser_TXT.class;
			}
			// Every remaining type shares this launcher; only the reader activity class differs.
			BookBrowserLauncher.openTextFileWithClass(activity, fi.getFullPath(), 6, readerClass);
		}
	}

	/**
	 * PDF插件是否已安装且版本可用
	 */
	public static boolean isPdfPluginReady() {
		// This is the same test as ensurePdfPlugin but without dialogs. A missing stored version
		// reads as 0.0. For example, an installed plugin at version 7.5 is not ready on a 64-bit
		// CPU, but is ready otherwise.
		return PluginManager.isInstall("pluginwebdiff_pdf")
				&& (SPHelperTemp.getInstance().getFloat("pdf_new_plug_version", 0.0F) >= PDF_MIN_PLUGIN_VERSION
						|| !PluginUtil.is64Cpu());
	}

	/**
	 * 确保PDF插件已安装，否则提示安装或更新
	 */
	public static boolean ensurePdfPlugin() {
		// There are two checks in order: first installed, then the version on 64-bit CPUs. Each
		// failure shows its own dialog, and only the right button starts the PDF plugin on the
		// current activity.
		if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
			String msgCn = APP.getString(R.string.tanks_tip_confirm_download_pdf);
			APP.showDialog(APP.getString(R.string.install_pdf_plugin), msgCn, R.array.alert_btn_d,
					new IDefaultFooterListener() {
						@Override
						public void onEvent(int aId, Object msg) {
							// EVENT_RIGHT: 确认
							if (aId == AlertDialogController.EVENT_RIGHT) {
								Plugin.startPluginPDF(APP.getCurrActivity());
							}
						}
					}, null);
			return false;
		}

		// The stored float is widened for comparison with the double constant 8.0.
		if (SPHelperTemp.getInstance().getFloat("pdf_new_plug_version", 0.0F) < PDF_MIN_PLUGIN_VERSION && PluginUtil.is64Cpu()) {
			String msgCn = APP.getString(R.string.tip_confirm_update_pdf);
			APP.showDialog(APP.getString(R.string.install_pdf_plugin), msgCn, R.array.alert_btn_d,
					new IDefaultFooterListener() {
						@Override
						public void onEvent(int aId, Object msg) {
							// EVENT_RIGHT: 确认
							if (aId == AlertDialogController.EVENT_RIGHT) {
								Plugin.startPluginPDF(APP.getCurrActivity());
							}
						}
					}, null);
			return false;
		}

		return true;
	}

	/**
	 * 主动提示office插件
	 */
	public static void promptOfficePlugin() {
		// The right button starts the Office plugin and logs 1, the left logs 0, and any other
		// event id logs nothing.
		String prompt = APP.getString(R.string.tanks_tip_confirm_download_office);
		APP.showDialog(APP.getString(R.string.install_office_plugin), prompt, R.array.alert_btn_d,
				new IDefaultFooterListener() {

					@Override
					public void onEvent(int aId, Object msg) {
						// EVENT_RIGHT: 确认，EVENT_LEFT: 取消
						if (aId == AlertDialogController.EVENT_RIGHT) {
							Plugin.startPluginOffice(APP.getCurrActivity());
							BEvent.event("officePlugin.popin", 1);
						} else if (aId == AlertDialogController.EVENT_LEFT) {
							BEvent.event("officePlugin.popin", 0);
						}
					}
				}, null);
	}

	/**
	 * 打开本地线上地图功能（空实现）
	 *
	 * @param activity 当前Activity
	 * @param url 地图地址
	 * @param naviType 地图类型
	 */
	public static final void openNavigation(Activity activity, String url, int naviType) {
	}

	/**
	 * 开启在线浏览网页
	 *
	 * @param activity 当前Activity
	 * @param url 网址链接
	 */
	public static final void openInBrowser(Activity activity, String url) {
		OnlineNavigator.openOnlineUrlWithShelf(activity, url, false);
	}

	/**
	 * 开启书城
	 *
	 * @param activity 当前Activity
	 */
	public static final void openBookStore(Activity activity) {
		CloudNavigator.openCloudFragmentIfLoggedIn(activity);
	}

	/**
	 * 开启书单频道
	 *
	 * @param activity 当前Activity
	 */
	public static final void openBookListChannel(Activity activity) {
		// The slide-left animation must be applied after startActivity so that it affects this
		// transition.
		Intent bookListCannelIntent = new Intent(activity, ActivityBookListChannel.class);
		activity.startActivity(bookListCannelIntent);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 关闭Activity
	 *
	 * @param activity 当前Activity
	 */
	public static final void finishActivity(Activity activity) {
		activity.finish();
	}

	/**
	 * 开启插件
	 *
	 * @param activity 当前Activity
	 */
	public static final void startPlugin(Activity activity) {
		Plugin.startPlugin(activity, null);
	}

	/**
	 * 开启下载中心
	 *
	 * @param activity 当前Activity
	 */
	public static final void startDownloadCenter(Activity activity) {
		Plugin.startDownload(activity, null);
	}

	/**
	 * 开启文件下载
	 *
	 * @param activity 当前Activity
	 * @param mDownloadInfor 下载信息
	 */
	public static final void startFileDownload(Activity activity, FileDownloadInfor mDownloadInfor) {
		AccountSync.startDownload(activity, mDownloadInfor);
	}

	/**
	 * 解析推送消息数据
	 *
	 * @param data 推送消息原始数据JSON字符串
	 * @return 解析后的推送信息对象
	 * @throws JSONException JSON解析失败时抛出
	 */
	public static final PushStartShelfInfo parsePushInfo(String data) throws JSONException {
		// Null or empty data returns null. "type" and "auto" are read as strings and parsed, so a
		// non-numeric value throws NumberFormatException. Example: {"type":"4","auto":"1"} gives
		// mType 4 and mAuto 1.
		if (StringUtils.isNullString(data)) {
			return null;
		}
		PushStartShelfInfo pushInfo = new PushStartShelfInfo();
		JSONObject json = new JSONObject(data);

		// 通知类型
		String str = json.optString("type", "-1");
		// 是否在后台自动下载
		String strAuto = json.optString("auto", "0");
		int autoDownload = StringUtils.isNullString(strAuto) ? 0 : Integer.parseInt(strAuto);
		int type = StringUtils.isNullString(str) ? -1 : Integer.parseInt(str);
		// 书籍列表
		JSONArray drray = json.optJSONArray("books");
		// A missing "books" array gives an empty list, not null.
		int len = drray == null ? 0 : drray.length();
		ArrayList<BookFile> list = new ArrayList<BookFile>();

		for (int i = 0; i < len; i++) {
			BookFile bookFile = new BookFile();
			JSONObject tempJson = drray.optJSONObject(i);
			bookFile.bookName = tempJson.optString("name", "");
			// pageCount starts as the "id" value; a non-numeric id throws.
			bookFile.pageCount = Integer.valueOf(tempJson.optString("id", "0"));
			// For type 3 the entry keeps only name, id, and chapterName, which is stored in
			// coverUrl. Other types map url to bookId, fileName to filePath, updateinfo to
			// coverUrl, catalog type to chapterCount, and genreName, genreId and orderId to
			// author, bookFormat and bookType.
			if (type == 3) {
				bookFile.coverUrl = tempJson.optString("chapterName", "");
			} else {
				bookFile.bookId = tempJson.optString("url", "");
				bookFile.filePath = tempJson.optString("fileName", "");
				bookFile.coverUrl = tempJson.optString("updateinfo", "");
				// The id is re-derived from the url's bid parameter. If that yields 0, it falls
				// back to the "id" key read as an int, so "...&bid=55&x=1" gives 55 whatever "id"
				// says.
				bookFile.pageCount = parseBookIdFromUrl(bookFile.bookId);

				JSONObject bookCatalog = tempJson.optJSONObject("bookCatalog");
				if (bookCatalog != null) {
					JSONObject jSONObjectData = bookCatalog.optJSONObject("data");
					bookFile.chapterCount = bookCatalog.optInt("type");
					if (jSONObjectData != null) {
						bookFile.author = jSONObjectData.optString("genreName");
						bookFile.bookFormat = jSONObjectData.optInt("genreId");
						bookFile.bookType = jSONObjectData.optInt("orderId");
					}
				}

				if (bookFile.pageCount == 0) {
					bookFile.pageCount = tempJson.optInt("id", 0);
				}
			}
			list.add(bookFile);
		}
		pushInfo.mAuto = autoDownload;
		pushInfo.mType = type;
		pushInfo.mPushBookInfos = list;
		return pushInfo;
	}

	/**
	 * 从书籍跳转url中提取bookId
	 *
	 * @param url 书籍跳转URL
	 * @return 提取出的书籍ID，失败返回0
	 */
	public static final int parseBookIdFromUrl(String url) {
		// The id is read between "&bid=" and the next '&'. For "a?x=1&bid=123&c=2", the text after
		// the marker is "123&c=2" and endPos is 3, giving 123. A trailing "&bid=123" with no
		// following '&' returns 0, as does a bid without a leading '&'; non-numeric text is logged
		// and returns 0.
		int bookId = 0;
		if (TextUtils.isEmpty(url))
			return bookId;
		try {
			int startPos = url.indexOf("&bid=");
			if (startPos != -1) {
				int subStartPos = startPos + 5;
				String subStr = url.substring(subStartPos);

				int endPos = subStr.indexOf('&');
				if (endPos > 0) {
					bookId = Integer.parseInt(subStr.substring(0, endPos));
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return bookId;
	}

	/**
	 * 将推送消息中的书籍添加到书架
	 *
	 * @param activity 当前Activity
	 * @param autoDownload 自动下载
	 * @param list 书籍列表
	 */
	public static final void addPushBooks(Activity activity, int autoDownload, ArrayList<BookFile> list) {
		// When the device type reports 3, downloads start automatically, just as when autoDownload
		// is 1.
		boolean fromMarket = Device.getType() == 3;

		// Books already in the database under their local path are skipped. Type-two catalog books
		// go to the cartoon helper. A file already on disk is inserted directly; otherwise a
		// download is queued.
		for (BookFile pbInfo : list) {
			BookItem existBook = DBAdapter.getInstance().queryBook(pbInfo.getLocalPath());
			if (existBook != null) {
				continue;
			}

			boolean isType = false;
			try {
				isType = CartoonBookHelper.isTypeTwo(pbInfo.chapterCount);
				if (isType) {
					CartoonBookHelper.openBook(String.valueOf(pbInfo.pageCount), 1, 1);
					continue;
				}
				if (FILE.isExist(pbInfo.getLocalPath())) {
					BookItem bookItem = new BookItem();
					bookItem.mFile = pbInfo.getLocalPath();
					bookItem.mName = FILE.getNameNoPostfix(bookItem.mFile);
					bookItem.mCoverPath = PATH.getCoverPathName(bookItem.mFile);
					// pageCount carries the book id parsed in parsePushInfo, so it becomes the
					// shelf item's book id.
					bookItem.mBookID = pbInfo.pageCount;
					bookItem.mDownStatus = 0;
					bookItem.mReadTime = System.currentTimeMillis();
					bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
					bookItem.mType = 9;
					bookItem.mDownTotalSize = 0;
					DBAdapter.getInstance().insertBook(bookItem);
					continue;
				}
			} catch (Exception e) {
			}

			// If an exception occurs in the branches above, control also falls through to here, so
			// the book is downloaded instead.
			HashMap<String, Object> arraybookinfoMap = new HashMap<String, Object>();
			// These resource fields come from the catalog values that parsePushInfo stored under
			// differently named BookFile fields.
			arraybookinfoMap.put("getDRMAuth", Boolean.FALSE);
			arraybookinfoMap.put("bookVersion", 0);
			arraybookinfoMap.put("resourceName", pbInfo.author);
			arraybookinfoMap.put("resourceId", pbInfo.bookFormat);
			arraybookinfoMap.put("resourceType", pbInfo.chapterCount);
			arraybookinfoMap.put("resourceVersion", pbInfo.bookType);
			DownloadRestoreManager.getInstance().startSimpleDownload(pbInfo.pageCount, pbInfo.getLocalPath(), 0, pbInfo.bookId,
					autoDownload == 1 || fromMarket, arraybookinfoMap);
		}
		// One message is posted after the loop, even when the list was empty or every book was
		// skipped.
		Message msg = new Message();
		msg.what = 3004;
		APP.sendMessage(msg);
	}

	/**
	 * 批量添加本地书籍到书架
	 *
	 * 将本地存在的书籍直接添加到书架，不在本地的书籍通过链接下载
	 *
	 * @param activity 当前Activity
	 * @param list 书籍信息列表
	 */
	public static final void addBooksToShelf(Activity activity, ArrayList<BookFileInfo> list) {
		// This follows the same flow as addPushBooks over BookFileInfo. size holds the book id and
		// position holds the catalog type, both filled by parseBookList.
		for (BookFileInfo pbInfo : list) {
			String bookPath = pbInfo.getLocalPath();
			BookItem existBook = DBAdapter.getInstance().queryBook(bookPath);
			if (existBook != null) {
				continue;
			}

			try {
				boolean isType = CartoonBookHelper.isTypeTwo(pbInfo.position);
				if (isType) {
					CartoonBookHelper.openBook(String.valueOf(pbInfo.size), 1, 1);
					continue;
				}
				if (FILE.isExist(bookPath)) {
					BookItem bookItem = new BookItem();
					bookItem.mFile = bookPath;
					bookItem.mName = FILE.getNameNoPostfix(bookItem.mFile);
					bookItem.mCoverPath = PATH.getCoverPathName(bookItem.mFile);
					bookItem.mBookID = pbInfo.size;
					bookItem.mDownStatus = 0;
					bookItem.mReadTime = System.currentTimeMillis();
					bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
					bookItem.mType = 9;
					bookItem.mDownTotalSize = 0;
					DBAdapter.getInstance().insertBook(bookItem);
					continue;
				}
			} catch (Exception e) {
			}

			HashMap<String, Object> arraybookinfoMap = new HashMap<String, Object>();
			arraybookinfoMap.put("getDRMAuth", Boolean.FALSE);
			arraybookinfoMap.put("bookVersion", 0);
			arraybookinfoMap.put("resourceName", pbInfo.bookUrl);
			arraybookinfoMap.put("resourceId", pbInfo.flags);
			arraybookinfoMap.put("resourceType", pbInfo.position);
			arraybookinfoMap.put("resourceVersion", pbInfo.mode);
			// Unlike addPushBooks, the auto-download flag is always true here.
			DownloadRestoreManager.getInstance().startSimpleDownload(pbInfo.size, bookPath, 0, pbInfo.bookId, true, arraybookinfoMap);
		}
		Message msg = new Message();
		msg.what = 3004;
		APP.sendMessage(msg);
	}

	/**
	 * 解析书籍列表JSON数据
	 *
	 * @param data 书籍列表JSON字符串
	 * @throws JSONException JSON解析失败时抛出
	 */
	public static final ArrayList<BookFileInfo> parseBookList(String data) throws JSONException {
		// Null or empty data returns null. Otherwise the data must be a JSON array of objects. The
		// required keys (id, name, url, fileName, bookCatalog and its "data") use get methods, so
		// a missing key throws JSONException and fails the whole list rather than one entry.
		if (StringUtils.isNullString(data)) {
			return null;
		}
		JSONArray array = new JSONArray(data);
		ArrayList<BookFileInfo> bookList = new ArrayList<>();
		for (int i = 0, count = array.length(); i < count; i++) {
			JSONObject json = array.getJSONObject(i);
			if (json != null) {
				BookFileInfo book = new BookFileInfo();
				// id must be a numeric string. Here size takes id, bookId takes url, flags takes
				// genreId, bookUrl takes genreName, and mode takes orderId.
				book.size = Integer.parseInt(json.getString("id"));
				book.bookName = json.getString("name");
				book.bookId = json.getString("url");
				book.fileName = json.getString("fileName");
				JSONObject bookCatalog = json.getJSONObject("bookCatalog");
				if (bookCatalog != null) {
					book.position = bookCatalog.optInt("type");
					JSONObject jSONObjectData = bookCatalog.getJSONObject("data");
					if (jSONObjectData != null) {
						book.flags = jSONObjectData.optInt("genreId");
						book.bookUrl = jSONObjectData.optString("genreName");
						book.mode = jSONObjectData.optInt("orderId");
					}
				}

				// Only entries that pass isValid are kept; an empty array yields an empty list.
				if (book.isValid()) {
					bookList.add(book);
				}
			}
		}
		return bookList;
	}
}
