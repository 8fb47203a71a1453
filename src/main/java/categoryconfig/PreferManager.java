/*
 * Builds the fixed list of preference channels and turns the user's selections into two JSON
 * strings. Those strings go to the server, or into a local cache file when there is no network or
 * no logged-in user. syncCachedPreferences later uploads that cache and deletes it once the server
 * answers with code 0. fetchSelectedClasses leaves the stored selection to the caller's listener.
 */
package categoryconfig;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import app.util2.PackageUtils;
import app.util2.StringUtils;
import app.util3.FileUtils;
import zalverel.account.BaseLoginTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferManager {

	/**
	 * The file name joins the cache directory, an MD5 of the package name and a fixed suffix.
	 * savePreferences writes this file, and syncCachedPreferences reads and deletes it.
	 */
	public static String cacheFilePath = PATH.getCacheDir() + MD5.getMD5(PackageUtils.getPackageName(APP
		.getAppContext())) + "upsk71";

	public static class PreferKeys {
		public static final String keyPreferInfo = "preferInfo";
		public static final String keyPreferId = "preferId";

		public static final String keyVersionId = "version_id";
		public static final String keyUserName = "user_name";
		public static final String keyZyeid = "zyeid";
		public static final String keyZysid = "zysid";
		public static final String keyChannel = "channel";
		public static final String keyChannelId = "channel_id";
		public static final String keyGender = "gender";

	}

	/**
	 * Posts the account's user name and two account ids; parsing the reply is left entirely to the
	 * listener.
	 */
	public static void fetchSelectedClasses(HttpEventListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PreferKeys.keyUserName, Account.getInstance().getUserName());
		params.put(PreferKeys.keyZyeid, Account.getInstance().getZyeid());
		params.put(PreferKeys.keyZysid, Account.getInstance().getZysid());

		CacheHttpClient httpClient = new CacheHttpClient(listener);
		httpClient.postAsync(URL.URL_GET_SELECTED_CLASSFY_V7800, params);
	}

	/**
	 * 有网络且已登录时上传偏好，否则缓存到本地
	 */
	public static void savePreferences(String preferInfo, HttpEventListener listener, String PrefereceIds) {

		// Either no network or a blank user name sends the data to the cache instead, and the
		// listener is then never called.
		if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE || StringUtils.isBlank(Account.getInstance().getUserName())) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put(PreferKeys.keyPreferInfo, preferInfo);
				jsonObject.put(PreferKeys.keyPreferId, PrefereceIds);
			} catch (JSONException e) {
				LOG.e(e);
			}
			Util.writeString(cacheFilePath, jsonObject.toString());
		} else {
			// A no-op listener stands in for null, so the client always has one and the reply is
			// simply dropped.
			if (listener == null) {
				listener = new HttpEventListener() {
					@Override
					public void onHttpEvent(int eventType, Object param) {

					}
				};
			}
			CacheHttpClient httpClient = new CacheHttpClient(listener);
			uploadPreferences(preferInfo, PrefereceIds, httpClient);
		}

	}

	/**
	 * Builds the query from act=set and the user name after signParams has run, then appends
	 * from=1. The two preference strings are posted as a body built by getUrledParamStr and
	 * encoded as UTF-8.
	 */
	public static void uploadPreferences(String preferInfo, String preferencesIds, CacheHttpClient httpClient) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "set");
		params.put("usr", Account.getInstance().getUserName());

		BaseLoginTask.signParams(params);

		String sig = Util.getUrledParamStr(params, "usr");

		String url = URL.URL_UPLOAD_BOOK_CLASSFY_V71000 + sig + "&from=1";

		ArrayMap<String, String> body = new ArrayMap<String, String>();
		body.put(PreferKeys.keyPreferInfo, preferInfo);
		body.put(PreferKeys.keyPreferId, preferencesIds);

		LOG.E("preferences", "upload preferences: " + preferInfo + " preferencesIds:" + preferencesIds);

		String bodyStr = Util.getUrledParamStr(body, "");

		try {
			// Every Java runtime supports UTF-8, so the catch below is not reached in practice.
			// The loading_category event is recorded once postBytes returns without throwing,
			// whatever the server answers.
			httpClient.postBytes(URL.appendURLParamNoSign(url), bodyStr.getBytes("UTF-8"));
			ArrayMap<String, String> extra = new ArrayMap<>();
			extra.put("prefer", preferInfo);

			BEvent.event("loading_category", extra);
		} catch (UnsupportedEncodingException e) {
			LOG.e(e);
		}
	}

	public static void syncCachedPreferences() {
		String cache = Util.readString(cacheFilePath);
		// Uploads only when a cache exists, the network is up and a user is logged in; otherwise
		// the cache stays for a later call.
		if (!TextUtils.isEmpty(cache) && Device.getNetType() != DeviceInfor.NET_TYPE_NONE && !StringUtils.isBlank(Account.getInstance().getUserName())) {
			try {
				JSONObject jsonObject = new JSONObject(cache);
				String preferInfo = jsonObject.optString(PreferKeys.keyPreferInfo);
				String ids = jsonObject.optString(PreferKeys.keyPreferId);
				CacheHttpClient httpClient = new CacheHttpClient(new HttpEventListener() {
					@Override
					public void onHttpEvent(int eventType, Object param) {
						switch (eventType) {
						case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
							String result = (String) param;
							try {
								JSONObject jsonObject = new JSONObject(result);
								// The cache is deleted only on code "0". Any other code, another
								// event type or an unparsable reply keeps it for the next sync.
								if ("0".equals(jsonObject.optString("code"))) {
									FileUtils.deleteFile(cacheFilePath);
								}
							} catch (JSONException e) {
								LOG.e(e);
							}
							break;
						}
					}
				});

				uploadPreferences(preferInfo, ids, httpClient);
			} catch (Exception e) {
				LOG.e(e);
			}

		}
	}

	/**
	 * Pairs ids and names by index; comicTagIds with comicTagNames gives eight tags, id 1 with the
	 * first name. Null, empty or unequal-length arrays give null rather than an empty list.
	 */
	public static List<CategoryItem.CategoryTag> buildTags(int[] tagIds, String[] tagNames) {

		if (tagIds == null || tagNames == null
			|| tagIds.length == 0 || tagIds.length != tagNames.length) {
			return null;
		}
		List<CategoryItem.CategoryTag> tags = new ArrayList<>();
		for (int i = 0; i < tagIds.length; i++) {
			tags.add(new CategoryItem.CategoryTag(tagIds[i], tagNames[i]));
		}

		return tags;
	}

	/**
	 * Returns a new list on each call, with channel ids 8, 4, 1, 16 and 2 in that order. Each item
	 * takes its name and code from the same index of channelNames and channelCodes.
	 */
	public static ArrayList<CategoryItem> getCategories() {
		CategoryItem comicClassfy = new CategoryItem(8, DisplayConfig.channelNames[0],
			buildTags(DisplayConfig.comicTagIds, DisplayConfig.comicTagNames), DisplayConfig.channelCodes[0]);
		CategoryItem novelClassfy = new CategoryItem(4, DisplayConfig.channelNames[1],
			buildTags(DisplayConfig.novelTagIds, DisplayConfig.novelTagNames), DisplayConfig.channelCodes[1]);
		CategoryItem maleClassfy = new CategoryItem(1, DisplayConfig.channelNames[2],
			buildTags(DisplayConfig.maleTagIds, DisplayConfig.maleTagNames), DisplayConfig.channelCodes[2]);
		CategoryItem femaleClassfy = new CategoryItem(16, DisplayConfig.channelNames[3],
			buildTags(DisplayConfig.femaleTagIds, DisplayConfig.femaleTagNames), DisplayConfig.channelCodes[3]);
		CategoryItem audioClassfy = new CategoryItem(2, DisplayConfig.channelNames[4],
			buildTags(DisplayConfig.audioTagIds, DisplayConfig.audioTagNames), DisplayConfig.channelCodes[4]);

		ArrayList<CategoryItem> categories = new ArrayList<>();
		categories.add(comicClassfy);
		categories.add(novelClassfy);
		categories.add(maleClassfy);
		categories.add(femaleClassfy);
		categories.add(audioClassfy);

		return categories;
	}

	/**
	 * A null list saves nothing and never calls the listener, while a list with nothing selected
	 * still saves {} and [].
	 */
	public static void savePreferenceTree(ArrayList<CategoryItem> categoryList, HttpEventListener listener){
		if(categoryList != null){

			JSONObject preferObject = new JSONObject();
			JSONArray ids = new JSONArray();
			for(CategoryItem c : categoryList){
				if(c.isSelected()){
					try {
						JSONObject tagObject = new JSONObject();
						JSONObject channelObject = new JSONObject();
						// tagObject is attached before it is filled, and org.json keeps the
						// reference, so the tags added below still appear in preferObject. A
						// repeated channel name replaces the earlier entry.
						preferObject.put(c.getName(), tagObject);

						JSONArray subIds = new JSONArray();
						if(c.getTags() != null){
							for(CategoryItem.CategoryTag t : c.getTags()){
								if(t != null && t.isSelected()){
									tagObject.put(t.getName(), new JSONObject());
									JSONObject id = new JSONObject();
									id.put("id", t.getId());
									id.put("children", new JSONArray());
									subIds.put(id);
								}
							}
						}
						// For selected channel 8 with tags 1 and 3, this adds
						// {"id":8,"children":[{"id":1,"children":[]},{"id":3,"children":[]}]}.
						// Meanwhile, preferObject maps the channel name to {tag name: {}} for each
						// selected tag.
						channelObject.put("id", c.getId());
						channelObject.put("children", subIds);
						ids.put(channelObject);


					} catch (JSONException e) {
						LOG.e(e);
					}
				}
			}
			savePreferences(preferObject.toString(), listener, ids.toString());

		}
	}
}
