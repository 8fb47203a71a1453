/*
 * Routes taps on links inside the reader's chapter pages to an action chosen by the link's scheme
 * prefix: in-app page navigation, a video ad, app, chapter or epub downloads, gift dialogs,
 * chapter-ad actions and serial-book actions. handleUrl is the general dispatcher, while
 * handleGiftUrl, handleChapAdAction and handleSerialBookUrl each take their own schemes and are
 * called directly. Click statistics go out for store, plugin and page links and for serial-book
 * actions. The book and chapPageAdId fields must be set through their setters before a tap for
 * those reports to carry book data; without them the ad report is skipped and the series report is
 * left partial.
 */
package app.magazine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import app.velvalor.DownloadRestoreManager;
import app.chm.reader.BaseBookReader;
import app.payment.FileDownloadParser;
import app.payment2.AutoOrderManager;
import app.plugin.PageRouter;
import app.util2.NetworkUtil;
import app.util2.StringUtils;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.gift.GiftStatistics;
import zalverel.serialbook.SerialBookRecommender;

import com.vellelor.cata.bkyd.R;
import com.torbedor.ad.ui.video.AdVideoActivity;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapserialbook.SerialBookBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionHandler {

	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";

	public static final String PARAM_BOOK_ID = "bookid";
	public static final String PARAM_BOOK_NAME = "bookname";
	public static final String PARAM_AD_ID = "zyadid";
	public static final String PARAM_CHAP_ID = "chapid";

	/**
	 * Reader whose book item feeds the chapter-ad and series-click reports; it may be null, and
	 * both reports check for that before reading it.
	 */
	public BaseBookReader book;
	/**
	 * When this is empty, reportChapAdClick sends nothing.
	 */
	public String chapPageAdId;//章尾页的广告位ID

	public void setBook(BaseBookReader book) {
		this.book = book;
	}

	public void setChapPageAdId(String mChapPageAdId) {
		this.chapPageAdId = mChapPageAdId;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test,
	 * and a separator is appended to the base so that a sibling folder whose name merely starts
	 * with the base name does not count as inside. Any IOException during resolution yields false,
	 * which makes both download methods give up silently.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Index is the zero-based position from parseSeriesIndex. Resource and block ids and names are
	 * filled only when a reader book with a book item is set, but their values come from the
	 * arguments, not from that book.
	 */
	private void reportSerialBookClick(int index, int bookId, String bookName) {
		EventMapData statData = new EventMapData();
		statData.page_type = "series_book";// 埋点协议
		statData.page_key = "";
		statData.page_name = "系列书插页";
		statData.cli_res_type = "bk";
		statData.block_type = "bk";
		if (book != null && book.getBookItem() != null) {

			statData.cli_res_id = String.valueOf(bookId);
			statData.cli_res_name = bookName;// 推荐书籍名称
			statData.block_name = bookName;
			statData.block_id = String.valueOf(bookId);

		}
		statData.block_pos = String.valueOf(index);
		statData.station_uid = "S156878750913484";
		Util.clickEvent(statData, false);
	}

	private void reportAddToShelf(int bookId, String bookName) {
		EventMapData statData = new EventMapData();
		statData.page_type = "series_book";// 埋点协议
		statData.page_key = "";
		statData.page_name = "系列书插页";
		statData.cli_res_type = "join_bookshelf";
		statData.cli_res_id = String.valueOf(bookId);
		statData.cli_res_name = bookName;
		statData.block_type = "series_book";
		statData.block_name = "系列书";
		statData.station_uid = "S156878826301586";
		Util.clickEvent(statData, false);
	}

	/**
	 * Sends an ad click only when a book, its book item and a non-empty chapPageAdId are all
	 * present; the book id and name become the page key and page name.
	 */
	private void reportChapAdClick() {
		LOG.D("chapad2", "reportChapAdClickEvent mBook: " + book + " mChapPageAdId: " + chapPageAdId);
		if (null != book && book.getBookItem() != null && !TextUtils.isEmpty(chapPageAdId)) {
			String bookId = book.getBookItem().mBookID + "";
			String bookName = book.getBookItem().mName;
			Map<String, String> attMap = new ArrayMap<>();
			attMap.put("page_type", "reading");
			attMap.put("page_name", bookName);//	页面名字
			attMap.put("page_key", bookId);//	页面的唯一标识
			attMap.put("cli_res_type", "ad");
			attMap.put("cli_res_id", chapPageAdId);
			BEvent.clickEvent(attMap, true, null);
			LOG.D("chapad2", "reportChapAdClickEvent done, bookId: " + bookId + " bookName: " + bookName + " mChapPageAdId: " + chapPageAdId);
		}
	}

	private void reportAppClick(BaseBookReader book, String bookurl) {
		String bookId = "";
		String bookName = "";
		String chapId = "";
		if (book != null) {
			BookItem bookItem = book.getBookItem();
			if (bookItem != null) {
				bookName = bookItem.mName;
				bookId = String.valueOf(bookItem.mBookID);
			}
			chapId = String.valueOf(book.getCurrentChapterIndex());
		}
		if (bookurl == null) {
			return;
		}
		try {
			Uri uri = Uri.parse(bookurl);
			String adid = uri.getQueryParameter(PARAM_AD_ID);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * The name comes from the current book item and the book id from the link's bookid parameter;
	 * both must be non-empty. A non-numeric id throws in parseInt, and that exception is caught
	 * and logged below.
	 */
	private void downloadEpub(String bookname, String bookurl) {
		if (bookurl == null) {
			return;
		}
		try {
			Uri uri = Uri.parse(bookurl);
			String bookidS = uri.getQueryParameter(PARAM_BOOK_ID);
			if (TextUtils.isEmpty(bookidS) || TextUtils.isEmpty(bookname)) {
				return;
			}
			int bookid = Integer.parseInt(bookidS);
			String bookFeeUrl = DownloadRestoreManager.getInstance().buildBookFeeUrl(bookid);
			bookFeeUrl += "&pk=EPS";
			bookFeeUrl = URL.appendURLParam(bookFeeUrl);

			// The path is built from the raw name and checked against the book folder before
			// anything is fetched, so a name that resolves outside that folder stops the download.
			String bookPath = PATH.getBookDir() + bookname + ".epub";
			if (!isInsideDir(PATH.getBookDir(), bookPath)) {
				return;
			}
			// The angle quotes are stripped only after the path has been built, so the file name
			// keeps them.
			bookname = bookname.replace("《", "").replace("》", "");

			if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
				APP.showToast(R.string.tip_net_error);
				return;
			}
			// The session is keyed by the target path. That same path is handed to the progress
			// dialog as its session object, and cancelling the dialog ends the session with it.
			AutoOrderManager.getInstance().startSession(bookFeeUrl, bookPath, 4);
			APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.OnDialogCancelListener() {
				@Override
				public void onCancel(Object session) {
					AutoOrderManager.getInstance().endSession((String) session);
				}
			}, bookPath);

		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * 加载视频广告
	 */
	private void openAdVideo(Context activity, String bookurl) {
		if (TextUtils.isEmpty(bookurl)) {
			return;
		}
		// The context must be an Activity, because the result request below is started through a
		// cast.
		if (DeviceInfor.getNetType(activity) == DeviceInfor.NET_TYPE_NONE) {
			APP.showToast(R.string.video_network_error);
			return;
		}
		// iReaderAdVideo:// -> http://
		bookurl = bookurl.replace("iReaderAdVideo://", HTTP_PREFIX);
		Intent intent = new Intent(activity, AdVideoActivity.class);
		// VideoUrl =http://......
		intent.putExtra("VideoUrl", bookurl);
		((Activity) activity).startActivityForResult(intent, 8449);

	}

	/**
	 * The scheme prefix is removed and the rest is dispatched as a plugin or page URL, marked as
	 * coming from the chapter tail. An empty remainder is ignored.
	 */
	private void openGiftAuthor(String bookurl) {
		if (bookurl == null) {
			return;
		}
		try {
			String inUrl = bookurl.replace("iReaderGiftAuthor://", "");
			Bundle bundle = new Bundle();
			bundle.putBoolean("localChapterTail", true);
			if (!StringUtils.isNullString(inUrl)) {
				PageRouter.dispatchUrl(true, PluginRely.getCurrActivity(), inUrl, bundle, -1, true);
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * Requires bookid, chapid and bookname query parameters; the optional pk value is appended to
	 * the fee URL. Non-numeric ids throw in parseInt and are only logged.
	 */
	private void downloadChapter(String bookurl) {
		if (bookurl == null) {
			return;
		}

		try {
			Uri uri = Uri.parse(bookurl);
			String bookidS = uri.getQueryParameter(PARAM_BOOK_ID);
			String chapidS = uri.getQueryParameter(PARAM_CHAP_ID);
			String bookname = uri.getQueryParameter(PARAM_BOOK_NAME);
			String pkurl = uri.getQueryParameter("pk");
			if (TextUtils.isEmpty(bookidS) || TextUtils.isEmpty(chapidS) || TextUtils.isEmpty(bookname)) {
				return;
			}
			int bookid = Integer.parseInt(bookidS);
			int chapid = Integer.parseInt(chapidS);
			String bookFeeUrl = Util.getBookChapDownloadURL(bookid, chapid);
			if (!TextUtils.isEmpty(pkurl)) {
				bookFeeUrl += "&pk=" + pkurl;
			}
			bookFeeUrl = URL.appendURLParam(bookFeeUrl);
			String bookPath = PATH.getBookDir() + bookname + ".ebk3";
			if (!isInsideDir(PATH.getBookDir(), bookPath)) {
				return;
			}
			bookname = bookname.replace("《", "").replace("》", "");
			// An existing .ebk3 file at the target path is reported to the user with the cleaned
			// name, and no new download is started.
			if (FILE.isExist(bookPath)) {
				APP.showToast(APP.getString(R.string.txt_tip_bookexits) + bookname);
				return;
			}
			// Fixed default values: no DRM authorisation, version zero and an empty resource.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("getDRMAuth", false);
			params.put("bookVersion", 0);
			params.put("resourceName", "");
			params.put("resourceId", 0);
			params.put("resourceType", 0);
			params.put("resourceVersion", 0);
			DownloadRestoreManager.getInstance().startDownloadWithUrl(bookid, bookPath, 0, "", bookFeeUrl, params);
			// 加入下载成功
			APP.showToast(R.string.txt_tip_addbooktodownload);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * Only the exact strings tested below do anything; any other URL is ignored. Both branches use
	 * request code 8457.
	 */
	public void handleGiftUrl(Activity activity, String url, int bookId, String name, int chapterId) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// Opens the send-gift dialog with the current orientation and multi-window state, and
		// suppresses the activity transition animation.
		if (url.equals("iReaderGiftSend://1")) {
			Bundle bundle = new Bundle();
			bundle.putString("id", String.valueOf(bookId));
			bundle.putInt("chapterId", chapterId);
			bundle.putInt("fromType", 2);
			bundle.putString("name", name);
			bundle.putBoolean("isPortrait", APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			bundle.putBoolean("isInMultiWindowMode", APP.isInMultiWindowMode);
			bundle.putBoolean("isShowFinishAnim", false);
			bundle.putBoolean("isFullScreenContent", false);
			PageRouter.dispatchUrl(false,
					activity,
					PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftDialogFragment", bundle,
					8457, true);
			Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
			GiftStatistics.reportSendGiftDialog(String.valueOf(bookId), name);
		} else if (url.equals("iReaderGiftSend://2")
				|| url.equals("iReaderGiftAudio://")
				|| url.equals("iReaderGiftAudioTip://")) {
			String where = "gift";
			int type = 0;
			if (url.equals("iReaderGiftAudio://")) {
				where = "voice";
				type = 1;
			} else if (url.equals("iReaderGiftAudioTip://")) {
				where = "text";
				type = 2;
			}
			Bundle bundle = new Bundle();
			bundle.putString("id", String.valueOf(bookId));
			bundle.putInt("chapterId", chapterId);
			bundle.putInt("fromType", 2);
			bundle.putInt("giftType", type);
			bundle.putString("name", name);
			PageRouter.dispatchUrl(true, activity, PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment", bundle, 8457, true);
			GiftStatistics.reportSendGift(String.valueOf(bookId), name, where);
		}
	}

	/**
	 * 内部链接判断
	 */
	public void handleUrl(Context context, BaseBookReader book, String bookurl) {
		// Prefixes are tested in order and the first match wins. Any exception, including the
		// NullPointerException from a null bookurl, is only logged.
		try {
			// Store links become plain http URLs and open inside the app, followed by a chapter-ad
			// click report.
			if (bookurl.startsWith("iReaderStore://")) {
				bookurl = bookurl.replace("iReaderStore://", HTTP_PREFIX);
				PageRouter.dispatchUrl(true, APP.getCurrActivity(), bookurl, null, -1, true);
				reportChapAdClick();
				return;
			} else if (bookurl.startsWith("iReaderAdVideo://")) {
				openAdVideo(context, bookurl);
				return;
			} else if (bookurl.startsWith("iReaderAudio://")) {
				// Audio links are consumed with no action.
				return;
			} else if (bookurl.startsWith("iReaderApp://")) {
				FileDownloadParser.startDownloadFromUri(APP.getCurrActivity(), bookurl);
				reportAppClick(book, bookurl);
				return;
			} else if (bookurl.startsWith("iReaderChap://")) {
				downloadChapter(bookurl);
				return;
			} else if (bookurl.startsWith("iReaderGiftAuthor://")) {
				openGiftAuthor(bookurl);
				return;
			} else if (bookurl.startsWith("iReaderEpub://")) {
				// Epub links need the reader's book item for the file name; without one nothing
				// happens.
				if (book != null && book.getBookItem() != null) {
					downloadEpub(book.getBookItem().mName, bookurl);
				}
				return;
			}
			if (bookurl.startsWith("plugin://") || bookurl.startsWith("page://")) {
				PageRouter.dispatchUrl(true, APP.getCurrActivity(), bookurl, null, -1, true);
				reportChapAdClick();
				return;
			}

			// Links that start with "/" or already carry an http or https scheme (in any letter
			// case) are left as they are; anything else, such as a bare host and path, gets
			// HTTP_PREFIX prepended.
			if (bookurl.startsWith("/") || bookurl.toLowerCase().startsWith(HTTP_PREFIX) || bookurl.toLowerCase().startsWith(HTTPS_PREFIX)) {

			} else {
				bookurl = HTTP_PREFIX + bookurl;
			}

			// Reaches here only when no custom scheme matched; the URL is handed to the system as
			// a VIEW intent.
			APP.clearBookStatus();
			Uri uri = Uri.parse(bookurl);
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			context.startActivity(intent);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * 插页广告动作
	 */
	public void handleChapAdAction(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// Expected form: the scheme, then "actionType.N", then "@", then "url=" and the target.
		// Action "2" opens the target inside the app with store links turned into http, and any
		// other action sends it to the system viewer.
		String[] uris = url.replace("iReaderChapAdv://", "").split("@");
		String action = uris[0].replace("actionType.", "");
		String realUrl = uris[1].replace("url=", "");
		if (action.equals("2")) {
			OnlineNavigator.openUrlInCurrentActivity(realUrl.replace("iReaderStore://", HTTP_PREFIX), "");
		} else {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(realUrl));
			context.startActivity(intent);
		}
	}


	/**
	 * 系列书插页跳转动作
	 * iReaderSerialBook
	 * iReaderSerialBookShelf
	 * iReaderSerialBookMore
	 */
	public boolean handleSerialBookUrl(Activity activity, SerialBookRecommender manager, String bookUrl, int bookID, boolean serialBookInsert) {
		// Returns serialBookInsert unchanged in every path but one: adding to the shelf the very
		// book whose id is bookID returns true.
		if (manager == null) {
			return serialBookInsert;
		}
		if (TextUtils.isEmpty(bookUrl)) {
			return serialBookInsert;
		}
		if (bookUrl.startsWith("iReaderSerialBook://")) {
			int index = parseSeriesIndex(bookUrl, "iReaderSerialBook://");
			List<SerialBookBean.BodyBean.BookBean> books = manager.getBookList(bookID);
			// The index is checked against this book's series list, so a missing list or a slot
			// past its end does nothing.
			if (books == null || index == -1 || index >= books.size()) {
				return serialBookInsert;
			}
			SerialBookBean.BodyBean.BookBean book = books.get(index);
			if (book == null) {
				return serialBookInsert;
			}
			String bookurl = book.getUrl();
			String bookName = book.getName();
			int id = book.getId();
			//跳页面
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFullScreenContent", false);
			PageRouter.dispatchUrl(true, activity, bookurl, bundle, 0, true);
			reportSerialBookClick(index, id, bookName);
		} else if (bookUrl.startsWith("iReaderSerialBookShelf://")) {
			// The shelf action is refused with a toast when there is no network; the open and more
			// actions do not perform this check.
			if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
				APP.showToast(R.string.online_net_error_add_shelf);
				return serialBookInsert;
			}
			int index = parseSeriesIndex(bookUrl, "iReaderSerialBookShelf://");
			List<SerialBookBean.BodyBean.BookBean> books = manager.getBookList(bookID);
			if (books == null || index == -1 || index >= books.size()) {
				return serialBookInsert;
			}
			SerialBookBean.BodyBean.BookBean book = books.get(index);
			if (book == null) {
				return serialBookInsert;
			}
			int id = book.getId();
			// A book already on the shelf is not added again, but the click is still reported.
			if (!PluginRely.isExistInBookshelf(id)) {
				PluginRely.addToBookShelf(id);
			}
			reportAddToShelf(id, book.getName());

			// Clears the manager's temporary-insert flag after any shelf add, whatever the
			// returned value.
			manager.setTempChapterInserted(false);
			if (id == bookID) {
				return true;
			}
		} else if (bookUrl.startsWith("iReaderSerialBookMore://")) {
			//更多系列书
			String url = manager.getSeriesUrl(bookID);
			// Without a series URL for this book there is nothing to open, and this is checked
			// before the network.
			if (StringUtils.isNullString(url)) {
				return serialBookInsert;
			}
			if (NetworkUtil.isNetworkInvalid()) {
				APP.showToast(R.string.tip_net_error);
				return serialBookInsert;
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFullScreenContent", false);
			PageRouter.dispatchUrl(true, activity, url, bundle, 0, true);
		}

		return serialBookInsert;
	}

	/*** 解析系列书位置 **/
	private int parseSeriesIndex(String url, String prefix) {
		String[] uris = url.split(prefix);
		if (uris.length <= 1) {
			return -1;
		}
		String indexText = uris[1];
		if (StringUtils.isNullString(indexText) || indexText.length() != 1) {
			return -1;
		}
		// Only digits 1 to 3 survive the range check and map to slots 0 to 2. A single non-digit
		// character makes parseInt throw, and this method does not catch it.
		int index = Integer.parseInt(indexText) - 1;
		if (index >= 0 && index <= 2) {
			return index;
		}
		return -1;
	}
}
