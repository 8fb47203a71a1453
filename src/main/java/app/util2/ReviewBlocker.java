/*
 * Fetches a blocking switch from the server and caches it in memory (isPingBi) and in the
 * SPHelperTemp store under LAST_STATE_KEY. requestTaskNine first calls shouldRequest, which
 * restores isPingBi from the stored value and stops all network work once "N" has been stored.
 * Otherwise it posts a form body to the task endpoint, and the asynchronous callback rewrites both
 * the flag and the stored value. The two group checks combine the current channel id with
 * isPingBi, so until a response arrives they reflect the stored state.
 */
package app.util2;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

/**
 * 审核屏蔽：请求9号任务，获取并缓存服务端的屏蔽开关
 */
public class ReviewBlocker {

	/**
	 * 服务端返回的屏蔽开关，"Y"为屏蔽
	 */
	public volatile boolean isPingBi = false;

	/**
	 * 是否已发起过请求
	 */
	public boolean isRequest;

	/**
	 * Initialization-on-demand holder: INSTANCE is created when Holder is first loaded, which
	 * getInstance triggers.
	 */
	public static class Holder {
		public final static ReviewBlocker INSTANCE = new ReviewBlocker();

		public static ReviewBlocker get() {
			return INSTANCE;
		}
	}

	public ReviewBlocker() {
	}

	/**
	 * 是否需要请求
	 */
	private boolean shouldRequest() {
		String lastValue = SPHelperTemp.getInstance().getString(LAST_STATE_KEY, "");
		// Restoring the flag here, before any response, lets the group checks use the last stored
		// value; a missing value reads as not blocked.
		isPingBi = "Y".equalsIgnoreCase(lastValue); // Y是屏蔽，更新状态
		// Only an explicit "N" stops requests; "Y", the "null" fallback the callback may store, or
		// nothing stored all lead to another request.
		boolean nextRequest = !"N".equalsIgnoreCase(lastValue); // N是解除，不再请求网络
		if (!nextRequest) {
			LOG.I(TAG, "已经结束审核，不需要重复请求接口");
		}
		return nextRequest;
	}

	public static ReviewBlocker getInstance() {
		return Holder.get();
	}

	/**
	 * 是否属于第一组且处于屏蔽状态
	 */
	public boolean isFirstGroupBlocked() {
		// Device.channelId must be non-null, since equals is called on it; the result is true only
		// for a listed id while the cached switch is on.
		String model = Device.channelId;
		boolean first =
				model.equals("315004")
						|| model.equals("317004")
						|| model.equals("318004")
						|| model.equals("319004")
						|| model.equals("321004")
						|| model.equals("322004")
						|| model.equals("320004")
						|| model.equals("107651")
						|| model.equals("107630")
						|| model.equals("107633")
						|| model.equals("107637")
						|| model.equals("107652")
						|| model.equals("107655");
		return first && isPingBi;
	}

	/**
	 * 是否属于第二组且处于屏蔽状态
	 */
	public boolean isSecondGroupBlocked() {
		// Same shape as the first group: non-null channel id required, and the cached switch must
		// also be on.
		String model = Device.channelId;
		boolean first =
				model.equals("315003")
						|| model.equals("317003")
						|| model.equals("318003")
						|| model.equals("319003")
						|| model.equals("321003")
						|| model.equals("322003")
						|| model.equals("320003")
						|| model.equals("107650")
						|| model.equals("107629")
						|| model.equals("107632")
						|| model.equals("107636")
						|| model.equals("107651")
						|| model.equals("107654");
		return first && isPingBi;
	}

	public synchronized void requestTaskNine() {
		// isRequest is set at the end whether or not a request was sent, so only the first call on
		// an instance does any work; synchronized keeps two concurrent first calls from both
		// posting.
		if (isRequest) {
			return;
		}
		if (shouldRequest()) {
			LOG.I(TAG, "请求9号任务");
			byte[] jsonBytes = null;
			try {
				StringBuilder sb = new StringBuilder();
				// The body is the form string "tasks=9&versions=0" encoded as UTF-8.
				sb.append("tasks=").append(9);
				sb.append("&versions=").append(0);
				jsonBytes = sb.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (jsonBytes != null) {
				HttpChannel ch = new HttpChannel();
				ch.setListener2(new HttpEventCallback() {

					@Override
					public void onHttpEvent(HttpRequest request, int event, Object data) {
						if (event == 6) { // 请求完成
							byte[] mCachedBytes = null;
							try {
								mCachedBytes = (byte[]) data;
								String json = new String(mCachedBytes, "UTF-8");
								// Response path: bytes, then the root object, then element 0 of
								// its "data" array, then that element's "data" string, which is
								// itself parsed as JSON. A missing array or element throws, and
								// any exception is only logged, leaving isPingBi and the stored
								// value unchanged.
								JSONObject jsonObject = new JSONObject(json);
								JSONArray jsonArray = jsonObject.optJSONArray("data");
								JSONObject o2 = (JSONObject) jsonArray.get(0);
								String content = o2.optString("data"); //9 json
								// A missing field yields the text "null", which is not "Y" and is
								// stored, so requests continue on the next run.
								String sukanfuliPingbi = new JSONObject(content).optString("sukanFuliPingbi", "null"); // SUKAN_FULI_PINGBI
								LOG.I(TAG, "9号任务sukanFuliPingbi = " + sukanfuliPingbi);
								isPingBi = "Y".equalsIgnoreCase(sukanfuliPingbi);
								// The raw value is stored, so "N" here is what ends all later
								// requests through shouldRequest.
								SPHelperTemp.getInstance().setString(LAST_STATE_KEY, sukanfuliPingbi);
							} catch (Exception e) {
								LOG.E(TAG, e.toString());
							}
						} else if (event == PluginRely.HTTP_EVENT_ON_ERROR) { // 请求出错
							LOG.E(TAG, "http event on ERROR :" + data);
						}
					}
				});
				StringBuilder url = new StringBuilder(URL.URL_INIT_MSG_TASK);
				String packey = APP.getAppContext().getPackageName();
				// The package parameter is always appended, with an empty value when the package
				// name is null.
				if (packey != null) {
					url.append("?").append("package=" + packey);
				} else {
					url.append("?").append("package=");
				}
				Device.refreshParams();
				ch.postBytesIdentity(URL.appendURLParam(url.toString()), jsonBytes);
			}
		}
		isRequest = true;
	}

	public static final String TAG = "审核屏蔽";

	public static final String LAST_STATE_KEY = "SP_LAST_PINGBI_STATE";
}
