/*
 * Turns server order and charging JSON into payment actions. recharge and doOrder read a charging
 * type or FeeType and either pass a channel-specific FeeTask through payWithChannel or build a
 * UnionPayTask, while handleBatchBuy settles audio album purchases. Outcomes reach the UI as APP
 * message codes, mostly 601 and 602. Before branching on FeeType, doOrder loads the
 * AutoOrderManager singleton with the current file, the download URL and session parameters. The
 * payeco channel is throttled by the shared payecoEnabled flag, which a delayed runnable sets back
 * to true.
 */
package app.payment;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.core.fee.FeeSMS3;
import com.torbedor.iReader.core.fee.FeeZhiFuBao3;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.net.HttpChannel;

import audio.fee.ClubFeeHelper;
import audio.fee.UrlParams;
import app.listen.AudioPlayManager;
import app.quavinix.CartoonHeadManager;
import app.payment2.ChargeOrderTask;
import app.payment2.FeeTask;
import zalverel.payment2.MmFeeTask;
import zalverel.payment2.PayecoFeeTask;
import zalverel.payment2.QqWalletFeeTask;
import app.payment2.SmsFeeAction;
import app.payment2.SmsFeeTask;
import app.payment2.UnionPayTask;
import zalverel.payment2.WeixinFeeTask;
import app.payment2.AutoOrderManager;
import app.util2.JsonUtils;
import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHandler {

	/**
	 * An id of "0" means the action names no single audio, so handleBuy confirms it without
	 * checking the id list.
	 */
	public static final String NO_AUDIO_ID = "0";

	/**
	 * Cleared when a payeco task starts; while it is false, payeco requests create no task and the
	 * 602 failure message is also held back.
	 */
	public boolean payecoEnabled = true;

	/**
	 * Milliseconds before payecoEnabled is restored; the default 10000 locks payeco for ten
	 * seconds.
	 */
	public long callbackDelayMs = 10000;

	/**
	 * The ten listed types go to payWithChannel with purpose 2 and the Charging object, UnionPay
	 * is built from ChargingChannel, and any other type is ignored; every exception is only
	 * logged.
	 */
	public void recharge(JSONObject orderChargingRoot) {
		try {
			String chargingType = orderChargingRoot.getString("ChargingType");
			if (chargingType == null)
				return;
			// The match ignores case, so "WeiXin" also qualifies.
			boolean isPostFeeChannel = chargingType.equalsIgnoreCase("sms2")
					|| chargingType.equalsIgnoreCase("sms3")
					|| chargingType.equalsIgnoreCase("sms4")
					|| chargingType.equalsIgnoreCase("sms5")
					|| chargingType.equalsIgnoreCase("alipay") || chargingType.equalsIgnoreCase("mm")
					|| chargingType.equalsIgnoreCase("unicom_wo") || chargingType.equalsIgnoreCase("weixin")
					|| chargingType.equalsIgnoreCase("qqwallet") || chargingType.equalsIgnoreCase("payeco");

			if (isPostFeeChannel) {
				payWithChannel(chargingType, orderChargingRoot.getJSONObject("Charging"), 2);
			} else if (chargingType.equalsIgnoreCase("UnionPay")) {
				UnionPayTask unionPayTask = buildUnionPayChannel(orderChargingRoot);
				if (unionPayTask != null) {
					unionPayTask.showSMSProgressDialog(APP.getString(R.string.dealing_tip));
					unionPayTask.exec();
				} else {
					// A UnionPay task that could not be built is reported as message 602 with
					// purpose 2.
					APP.sendMessage(602, 2, 0);
				}
			}
		} catch (Exception e) {
			LOG.E("json", "recharge error");
		}
	}

	/**
	 * Returns null when ChargingChannel is missing (the resulting exception is swallowed) or when
	 * initFormJson rejects the ChannelData.
	 */
	private UnionPayTask buildUnionPayChannel(JSONObject root) {
		try {
			JSONObject channel = root.optJSONObject("ChargingChannel");
			String orderId = channel.optString("Channel", "");
			JSONObject channelData = channel.optJSONObject("ChannelData");
			UnionPayTask task = new UnionPayTask(orderId);
			if (task.initFormJson(channelData))
				return task;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Unknown types, and payeco while it is locked, leave feeTask null; feePurpose is stored on
	 * the task and is reused as the 602 argument on failure.
	 */
	private void payWithChannel(String chargingType, JSONObject jsonData, int feePurpose) {
		FeeTask feeTask = null;
		if (chargingType.equalsIgnoreCase("sms2")) {
			feeTask = new SmsFeeTask();
		} else if (chargingType.equalsIgnoreCase("sms3")) {
			feeTask = new FeeSMS3();
		} else if (chargingType.equalsIgnoreCase("sms4")) {
			feeTask = new SmsFeeAction();
		} else if (chargingType.equalsIgnoreCase("sms5")) {
			feeTask = new FeeHuaFuBao2();
		} else if (chargingType.equalsIgnoreCase("alipay")) {
			feeTask = new FeeZhiFuBao3();
		} else if (chargingType.equalsIgnoreCase("mm")) {
			feeTask = new MmFeeTask();
		} else if (chargingType.equalsIgnoreCase("unicom_wo")) {
			feeTask = new ChargeOrderTask();
		} else if (chargingType.equalsIgnoreCase("weixin")) {
			feeTask = new WeixinFeeTask();
		} else if (chargingType.equalsIgnoreCase("qqwallet")) {
			feeTask = new QqWalletFeeTask();
		} else if (chargingType.equalsIgnoreCase("payeco") && payecoEnabled) {
			// Payeco is locked for a while after each start
			payecoEnabled = false;
			feeTask = new PayecoFeeTask();
			// The reset is posted on the current handler, so a second payeco request inside the
			// delay starts nothing.
			APP.getCurrHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					payecoEnabled = true;
				}
			}, callbackDelayMs);
		}
		// The task runs only if initFormJson accepts the payload; a rejected payload falls through
		// to the failure branch.
		if (feeTask != null && feeTask.initFormJson(jsonData)) {
			feeTask.mFeePurpose = feePurpose;
			// Every channel except sms4 shows the progress dialog.
			if (!chargingType.equalsIgnoreCase("sms4")) {
				feeTask.showSMSProgressDialog(APP.getString(R.string.dealing_tip));
			}
			feeTask.exec();
		} else if (payecoEnabled)
			APP.sendMessage(602, feePurpose, 0);
	}

	/**
	 * Required keys such as Data, DownloadInfo and Charging abort the whole method through the
	 * logged catch.
	 */
	public void doOrder(JSONObject root) {

		try {
			JSONObject data = root.getJSONObject("Data");
			JSONObject catalog = data.optJSONObject("bookCatalog");
			JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
			int downloadInfoType = downloadInfo.getInt("Type");
			// A null catalog skips this shortcut; for bookType 1 with Type 2, the method returns
			// before any AutoOrderManager state is touched.
			if (catalog != null && catalog.optInt("bookType") == 1 && downloadInfoType == 2) {
				OrderFeeDispatcher.getInstance().handleActionJson(root);
				return;
			}
			String del_bookurl = downloadInfo.getString("DownloadUrl");
			del_bookurl = URL.appendURLParam(del_bookurl);

			String ebk3DownloadUrl = downloadInfo.getString("Ebk3DownloadUrl");
			// The local path is the book directory plus FileName after Util.getLegalFileName.
			String filePath = PATH.getBookDir() + Util.getLegalFileName(downloadInfo.getString("FileName"));
			int fileId = downloadInfo.getInt("FileId");
			int feeUnit = downloadInfo.getInt("FeeUnit");


			// Any earlier session for this URL is cancelled before the new task info and session
			// parameters are set.
			AutoOrderManager.getInstance().cancelSession(del_bookurl);

			// Only chapter downloads register task info: a non-empty Ebk3 URL wins, otherwise an
			// .epub path uses the main URL, and any other case registers nothing.
			if (downloadInfo.has("ChapterId")) {
				if (ebk3DownloadUrl.length() > 0) {
					AutoOrderManager.getInstance().setCurrentTaskInfo(fileId, filePath, URL.appendURLParam(ebk3DownloadUrl));
				} else if (filePath != null && filePath.endsWith(".epub")) {
					AutoOrderManager.getInstance().setCurrentTaskInfo(fileId, filePath, URL.appendURLParam(del_bookurl));
				}
			}

			// These defaults stay when the catalog or its data object is absent.
			String name = "";
			int id = 0;
			int bookType = 0;
			int genreType = 0;
			if (catalog != null) {
				JSONObject bookInfo = catalog.optJSONObject("data");
				bookType = catalog.optInt("type");
				if (bookInfo != null) {
					name = bookInfo.optString("genreName");
					id = bookInfo.optInt("genreId");
					genreType = bookInfo.optInt("orderId");
				}
			}
			// genreName, genreId, type and orderId are stored as resourceName, resourceId,
			// resourceType and resourceVersion.
			HashMap<String, Object> sessionParams = new HashMap<String, Object>();
			sessionParams.put("resourceName", name);
			sessionParams.put("resourceId", id);
			sessionParams.put("resourceType", bookType);
			sessionParams.put("resourceVersion", genreType);
			AutoOrderManager.getInstance().putSessionParams(sessionParams);


			JSONObject charging = data.getJSONObject("Charging");
			// FeeType arrives as a string; a non-numeric value throws and is caught below.
			int feeType = Integer.parseInt(charging.getString("FeeType"));
			switch (feeType) {
				case -1:
				case 2:{
					// IsWarn is optional; when present, it records a pending auto-order for this
					// file.
					if(charging.has("IsWarn")){
						boolean isWarn = charging.getBoolean("IsWarn");
						AutoOrderManager.getInstance().setPendingAutoOrder(fileId, isWarn);
					}
					// This is the catalog's type field, not the bookType checked earlier; type 2
					// requires ChapterId.
					if (bookType == 2) {
						int chapterId = downloadInfo.getInt("ChapterId");
						boolean byFileId = true;
						String imageIdStr = CartoonHeadManager.getInstance().attachMatchingTask(
								del_bookurl, String.valueOf(fileId), chapterId, byFileId);
						// The head count is recorded only for FeeType 2 and only when a non-empty
						// image id came back.
						if (feeType == 2 && !TextUtils.isEmpty(imageIdStr)) {
							CartoonHeadManager.getInstance().recordHeadCount(imageIdStr);
						}
						APP.sendMessage(601, Integer.valueOf(1));
					} else {
						// FeeUnit 10 sends 601 with a third argument of 1; any other unit sends 0.
						if (feeUnit == 10)
							APP.sendMessage(601, 1, 1);
						else
							APP.sendMessage(601, 1, 0);
					}
					break;
	            }
				case 1:
				{
					// FeeType 1 reads ChargingType and SmsInfo from Data rather than from
					// Charging, and pays with purpose 1.
					String chargingType = data.getString("ChargingType");
					JSONObject jsonData = data.getJSONObject("SmsInfo");
					payWithChannel(chargingType, jsonData, 1);
					break;
				}
				default:
					LOG.E("json", "do_order:" + "FeeType" + feeType);
					break;
			}
		} catch (Exception e) {
			LOG.E("json", "do_order");
		}
	}

	/**
	 * For example, "buy_123" becomes ["buy", "123"]; null input gives null.
	 */
	private String[] splitByUnderscore(String s) {
		String[] buy = null;
		if (s != null) {
			buy = s.split("_");
		}
		return buy;
	}

	/**
	 * "12,34" becomes ["12", "34"]; nothing is trimmed, so "12, 34" gives " 34".
	 */
	private String[] splitByComma(String audioIds) {
		String[] audios = null;
		if (audioIds != null) {
			audios = audioIds.split(",");
		}
		return audios;
	}

	/**
	 * A missing Data, albumId or action throws to the caller, as does a non-numeric audio id on
	 * the download path.
	 */
	public void handleBatchBuy(JSONObject orderRoot) throws Exception {
		final JSONObject data = orderRoot.getJSONObject("Data");
		final int albumId = data.getInt("albumId");
		String audioIdsStr = data.optString("audioId");
		int reqType = data.optInt("reqType");
		String fromType = data.optString("fromType");
		final boolean isBatch = "batch".equals(fromType);
		final String payState = data.getString("action");

		// Applies IsWarn as the album's auto-order setting; an unreadable value is logged and
		// treated as false.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (data.has("IsWarn")) {
					boolean isWarn = false;
					try {
						isWarn = data.getBoolean("IsWarn");
					} catch (JSONException e) {
						LOG.e(e);
					}
					AutoOrderManager.getInstance();
					AutoOrderManager.setAutoOrder(albumId, isWarn);
				}
			}
		};

		// The same runnable goes to the helper here, is run on the UI thread below, and is run
		// again by addToBookshelf on some paths.
		ClubFeeHelper.getInstance().notifySuccessOnUiThread(albumId, payState, "", "", "", true, runnable);

		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (runnable != null) {
					runnable.run();
				}
			}
		});

		// replayIfCurrent is always called first; the order is requested again only when it
		// returns false and the action contains "down".
		if (AudioPlayManager.getInstance().replayIfCurrent(albumId) || !payState.contains("down")) {
		} else {
			ClubFeeHelper.getInstance().requestOrder(reqType, albumId, new ArrayList<Integer>(), null, 0, isBatch, 0, null);
		}
		// Message 619 is sent only while the current activity is an ActivityFee.
		if (APP.getCurrActivity() instanceof ActivityFee) {
			APP.sendEmptyMessage(619);
		}
		// A non-batch action needs at least two underscore parts; "buy" alone ends with the
		// delayed 601.
		if (isBatch) {
			addToBookshelf(data, runnable);
			APP.sendEmptyMessage(601, 3000L);
		} else {
			String[] buy = splitByUnderscore(payState);
			if (buy == null || (buy != null &&buy.length <2))
			{
				APP.sendEmptyMessage(601, 3000L);
				return;
			}
			// Any action containing "buy" takes the buy path; others, such as "down_7", go through
			// the download charge request.
			if (payState.contains("buy")) {
				handleBuy(buy, audioIdsStr, data, runnable, albumId, payState, 0);
			} else {
				handleDownloadCharge(buy, audioIdsStr, data, runnable, albumId, payState, reqType, fromType);
			}
		}
	}

	/**
	 * The caller passes the Data object; missing fields become empty strings, and the runnable
	 * runs after the shelf add.
	 */
	private void addToBookshelf(JSONObject charging, Runnable runnable) {
		HashMap<String, String> book = new HashMap<String, String>();
		book.put("type", charging.optString("reqType"));
		book.put("albumId", charging.optString("albumId"));
		book.put("player", charging.optString("player"));
		book.put("albumName", charging.optString("albumName"));
		book.put("pic", charging.optString("pic"));
		PluginRely.add2Bookshelf(book);
		if (runnable != null) {
			runnable.run();
		}
	}

	/**
	 * Confirms the order when the id is "0" or is in the comma list; otherwise it shelves the
	 * album and cancels. Either way, a delayed 601 follows.
	 */
	private void handleBuy(String[] buy, String audioIdsStr, JSONObject charging,
			Runnable runnable, int albumId, String action, int isHighQuality) {
		if (NO_AUDIO_ID.equals(buy[1]) || containsItem(audioIdsStr, buy[1])) {
			ClubFeeHelper.getInstance().notifySuccessSimple(action, "", "", "", true, runnable, isHighQuality);
		} else {
			addToBookshelf(charging, runnable);
			ClubFeeHelper.getInstance().cancelOrder(action);
		}
		APP.sendEmptyMessage(601, 3000L);
	}

	/**
	 * An id outside the list cancels the order as handleBuy does; a listed id is charged through
	 * the batch fee endpoint.
	 */
	private void handleDownloadCharge(String[] buy, String audioIdsStr, JSONObject charging, Runnable runnable, final int albumId, final String payState, int reqType, String fromType) {
		if (!containsItem(audioIdsStr, buy[1])) {
			addToBookshelf(charging, runnable);
			ClubFeeHelper.getInstance().cancelOrder(payState);
			APP.sendEmptyMessage(601, 3000L);
			return;
		}
		// buy[1] must be numeric; otherwise NumberFormatException propagates out of
		// handleBatchBuy.
		int id = Integer.valueOf(buy[1]);
		HttpChannel http = new HttpChannel();
		http.setOnHttpEventListener(new HttpEventCallback() {
			@Override
			public void onHttpEvent(HttpRequest hRequest, int event, Object obj) {
				// Only events 0 and 5 are handled; all others are ignored.
				switch (event) {
					// Event 0 fails the order with a network error and sends 601 at once.
					case 0:
						ClubFeeHelper.getInstance().onFail(payState, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
						APP.sendEmptyMessage(601);
						break;
					case 5:
						try {
							// The reply string supplies the download URL, token and type; a parse
							// failure fails the order, with a toast only for code 50314.
							ClubFeeBean feeBean = JsonUtils.parseObject((String) obj, ClubFeeBean.class);
							ClubFeeHelper.getInstance().notifySuccessSimple(payState, feeBean.mDownloadInfo.mDownloadUrl,
									feeBean.mDownloadInfo.mToken,
									feeBean.mDownloadInfo.mType,
									true, runnable, feeBean.mDownloadInfo.isHighQuality);
						} catch (Exception e) {
							LOG.e(e);
							if (e instanceof JSONCodeException) {
								if (((JSONCodeException) e).mCode == 50314) {
									APP.showToast(e.getMessage());
								}
							}
							ClubFeeHelper.getInstance().onFail(payState, e);
						}
						// The delayed 601 follows both success and failure.
						APP.sendEmptyMessage(601, 3000L);
						break;
				}
			}
		});
		// The query carries reqType, albumId, fromType and the plugin version, while the chapter
		// id goes in the POST body.
		StringBuilder sb = new StringBuilder();
		sb.append(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
		sb.append("&reqType=");
		sb.append(reqType);
		sb.append("&id=");
		sb.append(albumId);
		sb.append("&fromType=");
		sb.append(fromType);
		sb.append("&plug=");
		sb.append(PluginManager.getBookStoreVersion());
		String url = sb.toString();
		String params = UrlParams.buildSingleChapterParams(reqType, albumId, id, 0);
		http.postData(url, params.getBytes());
	}

	/**
	 * Exact, case-sensitive match; a null list or null id gives false, so ("12,34", "34") is true
	 * and ("12,34", "3") is false.
	 */
	private boolean containsItem(String audioIdsStr, String audioId) {
		String[] audios = splitByComma(audioIdsStr);
		if (audios != null) {
			if (audioId == null) {
				return false;
			}
			for (int i = 0; i < audios.length; i++) {
				if (audioId.equals(audios[i])) {
					return true;
				}
			}
		}
		return false;
	}
}
