/*
 * Turns JSON requests from web pages into app download, install, launch and navigation actions,
 * and reports app status back to the page through JavaScript callbacks. handleAction and
 * handleDownloadAction route requests; download requests build a FileDownloadInfor through
 * FileDownloadParser and pass it to AccountSync. AppStatusInfo.toJson merges the download
 * manager's record for an app with its installed package info into one numeric status, which
 * checkAppStatus, sendAppStatus and onDownloadEvent send to the page. Pushes from sendAppStatus
 * and onDownloadEvent need a progress callback registered on the web view first, through the
 * RegisterProgressCallback actions. onDownloadEvent throttles change events with a timestamp kept
 * on WebJsBridge.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import app.util2.PackageUtils;
import app.util2.StringUtils;
import zalverel.download.AccountSync;
import zalverel.cloudnav.OnlineNavigator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDownloadBridge {
	/**
	 * handleDownloadAction compares its action argument against these names without regard to
	 * case; since they are public and non-final, a caller can change which strings trigger each
	 * branch.
	 */
	public String downloadAction = "download";
	public String openAction = "open";
	public String installAction = "install";
	public String pauseAction = "pause";
	public String uninstallAction = "uninstall";

	/**
	 * The id passed in is the message's Url, which becomes the download id for the parsed app
	 * info.
	 */
	private void startApkDownload(Activity activity, String id, JSONObject appData) {
		FileDownloadInfor info = FileDownloadParser.parseAppInfo(appData, id);
		AccountSync.startDownload(activity, info);
	}

	/**
	 * Dispatches on AppAction without regard to case; Url is the download id for apkDown and the
	 * page address for apkPage and BeginHtmlGame. Any exception is logged and stops the request at
	 * the failing step. Both RegisterProgressCallback variants register the parsed callback on the
	 * web view, so later status pushes have a function to call.
	 */
	private void handleUseApp(Activity activity, AbsDownloadWebView contentWeb, JSONObject message) {
		try {
			String url = message.optString("Url", "");
			String appAction = message.optString("AppAction", "");

			if (appAction.equalsIgnoreCase("apkDown")) {
				// optJSONObject gives null when AppData is missing or is not an object, and that
				// null goes on to the parser.
				JSONObject jsonData = message.optJSONObject("AppData");
				startApkDownload(activity, url, jsonData);
			} else if (appAction.equalsIgnoreCase("apkPage")) {
				OnlineNavigator.openWebPageNoTitle(activity, url);
			} else if (appAction.equalsIgnoreCase("CheckAppStatus")) {
				// The result goes back through contentWeb, used here as the receiving WebView.
				checkAppStatus(activity, contentWeb, message);
			} else if (appAction.equalsIgnoreCase("RegisterDownloadedCallback")) {
			} else if (appAction.equalsIgnoreCase("BeginHtmlGame")) {
				OnlineNavigator.openWebPageNoTitle(activity, url);
			} else if (appAction.equalsIgnoreCase("OpenApp")) {
				PackageUtils.launchApp(activity, message.optString("packName"));
			} else if (appAction.equalsIgnoreCase("RegisterProgressCallbackSingle")) {
				AbsDownloadWebView.ApkMethod callbackJs = new AbsDownloadWebView.ApkMethod();
				callbackJs.parse(message);
				contentWeb.registerApkMethod(callbackJs);
			} else if (appAction.equalsIgnoreCase("RegisterProgressCallbackBatch")) {
				AbsDownloadWebView.ApkMethod callbackJs = new AbsDownloadWebView.ApkMethod();
				callbackJs.parse(message);
				contentWeb.registerApkMethod(callbackJs);
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * Unlike startApkDownload, the parser reads the download info from the whole message.
	 */
	private void addSoftware(Activity activity, JSONObject message) {

		FileDownloadInfor info = FileDownloadParser.parseDownloadInfor(message);

		AccountSync.startDownload(activity, info);
	}

	/**
	 * Parses the message, uses ApkUrl as the download id, then branches on action: open launches
	 * the app if its package is installed and otherwise downloads it, and install installs the
	 * file at the info's path if it exists and otherwise downloads it. Only JSONException is
	 * caught.
	 */
	public void handleDownloadAction(Activity activity, String action, String message) {
		try {
			JSONObject json = new JSONObject(message);
			String url = json.optString("ApkUrl", "");
			FileDownloadInfor info = FileDownloadParser.parseAppInfo(json, url);
			if (StringUtils.isNullString(action) || StringUtils.isNullString(message)) {
				return;
			}

			if (action.equalsIgnoreCase(downloadAction)) {
				AccountSync.startDownload(activity, info);
			} else if (action.equalsIgnoreCase(openAction)) {
				// The package name comes from the extended info; without that info, open falls
				// back to a download.
				if (info.mFileInforExt != null && PackageUtils.isPackageInstalled(activity, info.mFileInforExt.getApkPackageName())) {
					PackageUtils.launchApp(activity, info.mFileInforExt.getApkPackageName());
				} else {
					AccountSync.startDownload(activity, info);
				}
			} else if (action.equalsIgnoreCase(installAction)) {
				String path = info.getFilePath();
				if (FILE.isExist(path)) {
					PackageUtils.installApkFile(activity, path);
				} else {
					AccountSync.startDownload(activity, info);
				}
			} else if (action.equalsIgnoreCase(pauseAction)) {
				AccountSync.pauseDownload(activity, info);
			} else if (action.equalsIgnoreCase(uninstallAction)) {
			}
		} catch (JSONException e) {
			LOG.e(e);
		}
	}

	/**
	 * Holds one app's identifiers; toJson turns them into the status object sent to the page,
	 * using the key and status constants below.
	 */
	public static final class AppStatusInfo {
		public static final String KEY_APK_NAME = "ApkName";
		public static final String KEY_PACKAGE_NAME = "PackageName";
		public static final String KEY_STATUS = "Status";
		public static final String KEY_VERSION = "Version";
		public static final String KEY_PROGRESS = "Progress";
		public static final String KEY_ID = "Id";
		public static final String KEY_INSTALL_SOURCE = "InstallSource";
		public static final int STATUS_NORMAL = 100;
		public static final int STATUS_PAUSED = 200;
		public static final int STATUS_INSTALLED = 300;
		public static final int STATUS_UPDATABLE = 301;
		public static final int STATUS_DOWNLOADED = 400;
		public static final int STATUS_WAITING = 500;
		public static final int STATUS_FAILED = 600;
		public String packageName;
		public String id;
		public String apkName;
		public String installSource;

		public AppStatusInfo(String packageName, String id, String apkName, String installSource) {
			this.packageName = packageName;
			this.id = id;
			this.apkName = apkName;
			this.installSource = installSource;
		}

		/**
		 * Returns PackageName, Id, Status, Version and Progress; Version stays -1 when the package
		 * is not installed or not checked, and Progress stays 0 without a download record.
		 */
		public JSONObject toJson(Context context) {
			JSONObject jsonObj = new JSONObject();
			int downloadStatus;
			double progress = 0;
			FileDownloadInfor downloadInfo = null;
			int currentVersionCode = -1;
			try {
				String path = FileDownloadConfig.getDownloadFullPath(apkName);
				// With no apk name there is no file path to look up, so the manager's list from
				// getFilePropertys(6) is scanned for the first entry whose extended package name
				// equals packageName. Entries without extended info or with an empty name are
				// skipped.
				if (StringUtils.isNullString(apkName)) {
					ArrayList<FileDownloadInfor> list = FileDownloadManager.getInstance().getFilePropertys(6);
					int count = list == null ? 0 : list.size();
					for (int i = 0; i < count; i++) {
						FileDownloadInfor infor = list.get(i);
						if (infor.mFileInforExt == null) {
							continue;
						}
						if (StringUtils.isNullString(packageName) || StringUtils.isNullString(infor.mFileInforExt.getApkPackageName())) {
							continue;
						}
						if (infor.mFileInforExt.getApkPackageName().equals(packageName)) {
							downloadInfo = infor;
							break;
						}
					}
				} else {
					downloadInfo = FileDownloadManager.getInstance().getProperty(path);
				}

				if (downloadInfo != null) {
					progress = downloadInfo.mDownload_INFO.mPercentage;
					int status = downloadInfo.mDownload_INFO.downloadStatus;
					// Any raw status not listed keeps NORMAL. For example, raw status 1 with
					// mAutoDownload false gives PAUSED (200) and stays NORMAL when it is true; raw
					// status 4 gives DOWNLOADED (400) only if the file still exists.
					downloadStatus = STATUS_NORMAL;
					switch (status) {
					case 1:
						if (!downloadInfo.mAutoDownload) {
							downloadStatus = STATUS_PAUSED;
						}
						break;
					case 2:
						if (!downloadInfo.mAutoDownload) {
							downloadStatus = STATUS_WAITING;
						}
						break;
					case 4:
						downloadStatus = STATUS_NORMAL;
						if (FILE.isExist(downloadInfo.getFilePath())) {
							downloadStatus = STATUS_DOWNLOADED;
						}
						break;
					}
				} else {
					downloadStatus = STATUS_NORMAL;
				}

				// Only NORMAL or DOWNLOADED apps are checked against the installed package; paused
				// and waiting codes pass through unchanged.
				if (downloadStatus == STATUS_NORMAL || downloadStatus == STATUS_DOWNLOADED) {
					PackageInfo packageInfo = PackageUtils.getInstalledPackageInfo(context, packageName);
					if (packageInfo != null) {
						currentVersionCode = packageInfo.versionCode;
						// INSTALLED when there is no download record, or when the record's version
						// code equals the installed one. Example: installed version 12 and a
						// downloaded file of version 13 keep NORMAL or DOWNLOADED, so the newer
						// file is still offered.
						if (downloadInfo == null || (downloadInfo.mFileInforExt != null && downloadInfo.mFileInforExt.getVersionCode() == packageInfo.versionCode)) {
							downloadStatus = STATUS_INSTALLED;
						}
						if (downloadStatus == STATUS_INSTALLED) {
							if (!StringUtils.isBlank(installSource)) {
								// An installed app whose versionName ends with the given
								// installSource is reported as UPDATABLE (301) instead.
								if (!StringUtils.isBlank(packageInfo.versionName) && packageInfo.versionName.endsWith(installSource)) {
									downloadStatus = STATUS_UPDATABLE;
								}
							}
						}
					} else {
						// When the app is not installed, a file at the apk-name path counts as
						// downloaded even without a manager record.
						if (!StringUtils.isNullString(apkName) && FILE.isExist(path)) {
							downloadStatus = STATUS_DOWNLOADED;
						}
					}
				}

				jsonObj.put(KEY_PACKAGE_NAME, packageName);
				jsonObj.put(KEY_ID, id);
				jsonObj.put(KEY_STATUS, downloadStatus);
				jsonObj.put(KEY_VERSION, currentVersionCode);
				jsonObj.put(KEY_PROGRESS, progress);
			} catch (JSONException e) {
			}
			return jsonObj;
		}
	}

	/**
	 * Only a package name is known here, so toJson takes the list-scan path. Nothing is sent when
	 * the name is empty, web is null or no callback is registered.
	 */
	public  void sendAppStatus(CustomWebView web, String packageName) {
		if (StringUtils.isNullString(packageName) || web == null) {
			return;
		}
		AppStatusInfo info = new AppStatusInfo(packageName, "", "", "");
		AbsDownloadWebView.ApkMethod callbackJs = web.getRegisterApkMethod();
		if (callbackJs == null) {
			return ;
		}
		WebJsBridge.callJsWithString(web, callbackJs.callback, (info.toJson(web.getContext())).toString());
	}

	/**
	 * Each AppList entry needs PackageName and Id; getString throws when either is missing, and
	 * then no callback is made. Entries with an empty package name are skipped. All statuses are
	 * computed on the calling thread and sent as {"result":[...]} to the Callback function.
	 */
	public void checkAppStatus(Activity activity, final WebView webView, JSONObject message) {
		try {
			final String js = message.optString("Callback", "");
			JSONArray array = message.getJSONArray("AppList");
			int count = array == null ? 0 : array.length();
			final JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			JSONObject obj;
			for (int i = 0; i < count; i++) {
				obj = array.getJSONObject(i);
				String packageName = obj.getString("PackageName");
				String id = obj.getString("Id");
				String apkName = obj.optString(AppStatusInfo.KEY_APK_NAME, "");
				String installSource = obj.optString(AppStatusInfo.KEY_INSTALL_SOURCE);
				if (StringUtils.isNullString(packageName)) {
					continue;
				}
				AppStatusInfo info = new AppStatusInfo(packageName, id, apkName, installSource);
				JSONObject appStatusJson = info.toJson(activity);
				if (appStatusJson != null) {
					jsonArray.put(appStatusJson);
				}
			}
			jsonObj.put("result", jsonArray);

			final String msg = jsonObj.toString();
			// WebView methods must run on the UI thread, so only the JavaScript call is posted
			// there.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebJsBridge.callJsWithString(webView, js, msg);
				}
			});

		} catch (JSONException e) {
		}
	}

	/**
	 * Opens the Data URL with download support turned on; a null message or empty Data does
	 * nothing.
	 */
	public void openWebPage(Activity activity, JSONObject message) {
		String url = "";
		if (message != null) {
			url = message.optString("Data", "");
		}
		if (!StringUtils.isNullString(url)) {
			OnlineNavigator.openWebPageWithDownload(activity, url, true);
		}
	}

	/**
	 * The message is not read: it sends event "sd05" with pos 2 through the platform plugin, then
	 * starts capture on the current activity.
	 */
	public void startCapture(JSONObject message) {
		IPlatform plugin = new PlatForm();
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("pos", 2 + "");
		plugin.event("sd05",hashmap);
		plugin.startCaptureActivity(APP.getCurrActivity());
	}

	/**
	 * A net type of -1 gives netWorkCheck(false); any other value gives true. post runs the load
	 * on the view's own thread.
	 */
	public void checkNetwork(final AbsDownloadWebView contentWeb) {

		int netType = Device.getNetType();
		final boolean noNetWork = (netType == -1);

		contentWeb.post(new Runnable() {
			@Override
			public void run() {
				contentWeb.loadUrl("javascript:netWorkCheck(" + !noNetWork + ")");
			}
		});
	}

	/**
	 * Same checks as openWebPage, but the URL opens through openWebPageNoTitle.
	 */
	public void openLink(Activity activity, JSONObject message) {
		String url = "";
		if (message != null) {
			url = message.optString("Data", "");
		}
		if (!StringUtils.isNullString(url)) {
			OnlineNavigator.openWebPageNoTitle(activity, url);
		}
	}

	/**
	 * Forwards a download broadcast for one file to the page's registered callback. Cancel uses
	 * the bundle's PackageName; other actions look up the manager record by file path and take its
	 * package name. A disabled callback gets nothing, and a callback bound to a non-empty package
	 * name gets only events for that package.
	 */
	public void onDownloadEvent(CustomWebView contentWeb, String action, Bundle bundle) {
		if (contentWeb == null) {
			return;
		}
		if (bundle == null) {
			return;
		}
		String fileName = bundle.getString("FileName");
		if (StringUtils.isNullString(fileName)) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (StringUtils.isNullString(action)) {
			return;
		}

		if (action.equals("com.torbedor.iReader.download.Change")) {
			// change events are pushed to the page at most once per 500 ms
			if (now <= WebJsBridge.lastUpdateTime + 500) {
				return;
			}
			// lastUpdateTime lives on WebJsBridge, so the window is shared by every page using it.
			// Example: change events at 1000, 1400 and 1600 ms: 1400 is dropped because it is at
			// most 1500, and 1600 passes.
			WebJsBridge.lastUpdateTime = now;
		} else if (action.equals("com.torbedor.iReader.download.Cancel")) {
			String packageName = bundle.getString("PackageName");
			if (StringUtils.isNullString(packageName)) {
				packageName = "";
			}
			AppStatusInfo info = new AppStatusInfo(packageName, "", fileName, "");
			AbsDownloadWebView.ApkMethod callbackJs = contentWeb.getRegisterApkMethod();
			if (callbackJs != null) {
				if (callbackJs.isEnabled()) {
					if (!StringUtils.isNullString(callbackJs.packageName)) {
						if (!callbackJs.packageName.equals(packageName)) {
							return;
						}
					}
					WebJsBridge.callJsWithString(contentWeb, callbackJs.callback, (info.toJson(contentWeb.getContext())).toString());
				}
			}
			return;
		}

		// Change events that pass the throttle, and every other non-cancel action, reach here;
		// with no manager record or no extended info there is no package name, so nothing is sent.
		String path = FileDownloadConfig.getDownloadFullPath(fileName);
		FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(path);
		if (infor == null) {
			return;
		}
		if (infor.mFileInforExt == null) {
			return;
		}

		AppStatusInfo info = new AppStatusInfo(infor.mFileInforExt.getApkPackageName(), "", fileName, "");
		AbsDownloadWebView.ApkMethod callbackJs = contentWeb.getRegisterApkMethod();
		if (callbackJs != null) {
			if (callbackJs.isEnabled()) {
				if (!StringUtils.isNullString(callbackJs.packageName)) {
					if (!callbackJs.packageName.equals(infor.mFileInforExt.getApkPackageName())) {
						return;
					}
				}
				WebJsBridge.callJsWithString(contentWeb, callbackJs.callback, (info.toJson(contentWeb.getContext())).toString());
			}
		}
	}

	/**
	 * Only "addSoft" and "UseApp" are handled, without regard to case; any other action, an empty
	 * action or a null message is ignored.
	 */
	public void handleAction(Activity activity, AbsDownloadWebView contentWeb, String action, JSONObject message) {
		if (StringUtils.isNullString(action) || message == null) {
			return;
		}

		if (action.equalsIgnoreCase("addSoft")) {
			addSoftware(activity, message);
		} else if (action.equalsIgnoreCase("UseApp")) {
			handleUseApp(activity, contentWeb, message);
		}
	}
}
