/*
 * Keeps per-chapter lists of entity words for the book being read, through one shared instance.
 * loadEntities fills an in-memory map from the local store for the current chapter and the two
 * after it, then asks the server about chapters that are unknown or stale. Replies, whether from
 * the network or the HTTP cache, are parsed on the application handler into that map and into
 * pending database beans, and the listener gets the current chapter's list. saveEntities later
 * writes the pending beans to the store. Preference-backed switches with their dialogs, and a
 * scaled-down view snapshot, share the same instance state.
 */
package app.knowledge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.knowledge.bean.KnowledgeDbBean;
import com.torbedor.iReader.knowledge.widget.dialog.KnowledgeLeadLayout;
import com.torbedor.iReader.knowledge.widget.dialog.KnowledgeTipsLayout;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import zalverel.account.BaseLoginTask;
import zalverel.knowledge.KnowledgeDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeEntityHelper {

	/**
	 * Book whose entities the map holds; loadEntities clears the map when it changes, and the HTTP
	 * callbacks compare against it to drop replies for an earlier book.
	 */
	private String bookId;
	private int chapterIndex;
	private int chapterCount;

	/**
	 * Held weakly so this long-lived instance does not keep the activity from being collected.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * Keyed by chapter index and filled from server replies; a later reply for the same chapter
	 * replaces the bean, and saveEntities writes and empties the map.
	 */
	private ArrayMap<Integer, KnowledgeDbBean> pendingBeans = new ArrayMap<>();

	//全局开关，以及快照图片
	private PluginRely.HttpChannelContainer httpRequest;
	/**
	 * Also the default for userSwitchOn when the user has never toggled.
	 */
	private boolean globalSwitchOn;
	//是否已经显示过全局提示弹窗
	private boolean leadDialogShown;
	private EntityListener listener;
	private Bitmap snapshot;
	/**
	 * Overwritten by the enableEntity flag of every reply body.
	 */
	private boolean entityEnabled = false;

	/**
	 * A key with a null value means the chapter was requested but not yet answered, so containsKey
	 * checks treat it as known and do not ask again, while get still returns null.
	 */
	private ArrayMap<Integer, List<String>> entityLists = new ArrayMap<>();
	/**
	 * Used both as the request parameter name and as the chapter field of each reply item.
	 */
	private static final String PARAM_CHAPTER_INDEX = "chap";

	// 实体拉取阈值（一次请求）
	private static final int PREFETCH_COUNT = 2;

	// 缓存 24 小时
	private static final long CACHE_EXPIRE_MS = 24 * 60 * 60 * 1000L;
	//知识卡片实体词url
	private static final String ENTITY_URL = PluginRely.URL_BASE_PHP + "/zybk/api/recommend/knowledge/entity?";

	//用户维度的开关
	private boolean userSwitchOn;
	/**
	 * Called on the handler's thread once a reply is applied, with the list for the chapterIndex
	 * current at that moment, which can be null.
	 */
	public interface EntityListener {
		void onEntitiesLoaded(List<String> entities);
	}

	public void setListener(EntityListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the stored switches so the getters hold stored values from first use.
	 */
	private KnowledgeEntityHelper() {
		loadSwitches();
	}

	/**
	 * InstanceHolder is initialised on the first call, so construction and its preference reads
	 * happen then.
	 */
	public static KnowledgeEntityHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Call again to pick up preference values changed after construction.
	 */
	public void loadSwitches() {
		globalSwitchOn = SPHelperTemp.getInstance().getBoolean("sp_key_knowledge_switch", false);
		userSwitchOn = SPHelperTemp.getInstance().getBoolean("sp_key_knowledge_switch_for_user", globalSwitchOn);
		leadDialogShown = SPHelperTemp.getInstance().getBoolean("sp_key_is_lead_dialog_show", false);
	}

	/**
	 * 首次开关 弹窗
	 */
	public void showLeadDialog(Activity activity) {
		// The first-open flag is cleared before the quick-click and activity checks, so a call
		// rejected by them still uses up the one showing.
		boolean isFirstShow = SPHelperTemp.getInstance().getBoolean("sp_key_knowledge_first_open_entity", true);
		if (isFirstShow) {
			SPHelperTemp.getInstance().setBoolean("sp_key_knowledge_first_open_entity", false);
			if (Util.inQuickClick() || activity == null || activity.isFinishing()) {
				return;
			}
			if (activityRef != null) {
				activityRef.clear();
			}
			activityRef = new WeakReference<>(activity);
			final KnowledgeLeadLayout layout = new KnowledgeLeadLayout(activityRef.get());
			// Dialog width is the display width minus 50dp.
			final ZYDialog dialog = ZYDialog.newDialog(activityRef.get()).setContent(layout)
					.setWindowWidth(DeviceInfor.DisplayWidth() - Util.dipToPixel(activityRef.get(), 50))
					.setBackgroundResource(R.drawable.shape_knowledge_dialog_bg)
					.setGravity(Gravity.CENTER)
					.create();
			dialog.show();

			// Both buttons share this listener, which only dismisses the dialog.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			};

			layout.closeButton.setOnClickListener(onClickListener);
			layout.bottomButton.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Switches, bookId and chapterIndex are kept, so the next loadEntities for the same book
	 * refills the map from the store.
	 */
	public void reset() {
		if (activityRef != null) {
			activityRef.clear();
		}
		activityRef = null;
		if (entityLists != null) {
			entityLists.clear();
		}
		if (pendingBeans != null) {
			pendingBeans.clear();
		}
		releaseSnapshot();

		// Receivers registered for this action are notified once the caches are cleared.
		Intent intent = new Intent("intent_filter_clear_recover_data");
		APP.getAppContext().sendBroadcast(intent);
	}

	public void toggleSwitch(Activity activity) {
		if (Util.inQuickClick() || activity == null || activity.isFinishing()) {
			return;
		}
		if (activityRef != null) {
			activityRef.clear();
		}
		activityRef = new WeakReference<>(activity);

		// Once the tips dialog has been shown, or the global switch is on, each toggle only
		// toasts; the message comes from the value before the flip, so an on switch shows the
		// close text.
		if (leadDialogShown || globalSwitchOn) {
			APP.showToast(userSwitchOn ? R.string.knowledge_switch_close : R.string.knowledge_switch_open);
		} else {
			KnowledgeTipsLayout layout = new KnowledgeTipsLayout(activityRef.get());
			View bottomButton = layout.findViewById(R.id.id_knowledge_dialog_bottom_btn);
			View closeButton = layout.findViewById(R.id.id_knowledge_dialog_close_btn);
			final ZYDialog dialog = ZYDialog.newDialog(activityRef.get()).setContent(layout)
					.setWindowWidth(DeviceInfor.DisplayWidth() - Util.dipToPixel(activityRef.get(), 50))
					.setBackgroundResource(R.drawable.shape_knowledge_dialog_bg)
					.setGravity(Gravity.CENTER)
					.create();
			dialog.show();

			if (bottomButton != null) {
				bottomButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
			}

			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
			}

			// Persisted so the tips dialog appears at most once across restarts.
			leadDialogShown = true;
			SPHelperTemp.getInstance().setBoolean("sp_key_is_lead_dialog_show", leadDialogShown);
		}

		// The flip comes after the toast so the toast reflects the previous state.
		userSwitchOn = !userSwitchOn;
		SPHelperTemp.getInstance().setBoolean("sp_key_knowledge_switch_for_user", userSwitchOn);
	}

	/**
	 * 加载当前章需要用到的实体词
	 *
	 * @param bookId       当前书本id
	 * @param chapterIndex 当前章节索引
	 * @return 该章节可能存在的实体词
	 */
	public List<String> loadEntities(String bookId, int chapterIndex, int chapterCount) {
		// Empty id or negative index returns null and makes no request.
		if (TextUtils.isEmpty(bookId) || chapterIndex < 0) {
			return null;
		}

		// 如果更换了bookId，需要清空原有缓存的实体
		if (!TextUtils.equals(bookId, this.bookId)) {
			// The old book's lists would otherwise be served under the same chapter keys.
			clearEntityLists();
			this.bookId = bookId;
		}
		this.chapterIndex = chapterIndex;
		this.chapterCount = chapterCount;

		// Set when any stored row in the three-chapter window is older than CACHE_EXPIRE_MS.
		boolean needRequestApi = false;
		List<String> list = entityLists.get(chapterIndex);

		// 1.内存中没有,则从库中取
		if (list == null) {
			// Reads chapterIndex to chapterIndex + 2 from the store; rows with empty lists stay
			// out of memory but still count toward freshness.
			for (int i = 0; i < PREFETCH_COUNT + 1; i++) {
				KnowledgeDbBean bean = KnowledgeDao.getInstance().query(bookId, String.valueOf(chapterIndex + i));
				if (bean != null) {
					// 1.1 从数据库中取出实体
					List<String> dbList = bean.getEntityList();
					if (dbList != null && dbList.size() > 0) {
						entityLists.put(chapterIndex + i, dbList);
					}
					// 1.2 判断数据库中实体的有效期，过期了我们仍然把实体放入内存中供用户使用，只是触发网络请求，等下次在覆写入库使用
					if (!isFresh(bean)) {
						needRequestApi = true;
					}
				}

			}
		}
		// Read again because the loop may have filled it; null if neither memory nor store had it.
		List<String> needEntities = entityLists.get(chapterIndex);

		// 2.根据情况判断是否请求网络,我们倾向于加载下一个章节
		boolean loadNext = prefetchIfMissing(chapterIndex);
		// A stale refresh runs only when prefetchIfMissing sent nothing, so each call makes at
		// most one request; e.g. chapters 5 and 6 known but one stale gives a request for "5,6,7".
		if (!loadNext && needRequestApi) {
			String chapKeys = buildChapterKeys(chapterIndex);
			requestEntities(chapKeys);
		}
		return needEntities;
	}

	private void clearEntityLists() {
		if (entityLists != null) {
			entityLists.clear();
		}
	}

	/**
	 * 构建需要获取实体词的章节索引字符串
	 * <p/>
	 * 从当前章节开始往后构建3个章节索引
	 *
	 * @param chapterIndex 开始章节索引
	 * @return 章节索引字符串
	 */
	private String buildChapterKeys(int chapterIndex) {
		StringBuffer chapKeys = new StringBuffer();
		// Example: chapterIndex 5 with chapterCount 100 gives "5,6,7". Index chapterCount - 1 is
		// the last one appended, so chapterIndex 98 gives "98,99".
		for (int i = 0; i < 3; i++) {
			int tempIndex = chapterIndex + i;
			// A loaded list is kept until a reply replaces it; only absent keys get the null
			// placeholder.
			if (!entityLists.containsKey(tempIndex)) {
				entityLists.put(tempIndex, null);  // 避免重复请求
			}
			chapKeys.append(tempIndex).append(",");
			// If chapterIndex is already past chapterCount - 1 this never matches and all three
			// indices are appended.
			if (tempIndex == chapterCount - 1) {
				break;
			}
		}
		if (chapKeys.length() > 0) {
			// The loop appends at least once, so there is always a trailing comma to drop.
			chapKeys.deleteCharAt(chapKeys.length() - 1);
		}
		return chapKeys.toString();
	}

	private void requestEntities(String chapKeys) {
		if (TextUtils.isEmpty(bookId)) {
			return;
		}
		ArrayMap<String, String> mParam = new ArrayMap<>();
		mParam.put("usr", Account.getInstance().getUserName());
		mParam.put("bookId", bookId);
		// Captured so a reply arriving after the reader switched books is discarded.
		final String requestBookId = bookId;
		BaseLoginTask.signParams(mParam);
		// The chapter keys are put into the map only after signParams has run on it.
		mParam.put(PARAM_CHAPTER_INDEX, chapKeys);
		PluginRely.IPluginHttpListener callback = new PluginRely.IPluginHttpListener() {

			@Override
			public <T> void onHttpEvent(int iEventCode, Object extra, Object... objArray) {
				if (extra != null) {
					switch (iEventCode) {
						case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
							if (extra instanceof String) {
								String value = (String) extra;
								try {
									JSONObject jsonObject = new JSONObject(value);
									// Code 0 marks success; JSON parse errors are printed and the
									// reply dropped.
									if (jsonObject.optInt("code") == 0 && TextUtils.equals(requestBookId, bookId)) {
										handleBody(jsonObject.optJSONObject("body"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							break;
					}
				}
			}
		};
		// Given a cached reply string: applies it when its code is 0 and the book is unchanged,
		// returning false for empty or unparsable text or another code.
		PluginRely.IPluginHttpCacheListener cacheListener = new PluginRely.IPluginHttpCacheListener() {

			@Override
			public <T> boolean isCacheAvailable(String extra, Object... objArray) {
				if (!TextUtils.isEmpty(extra)) {
					String value = extra;
					try {
						JSONObject jsonObject = new JSONObject(value);
						if (jsonObject.optInt("code") == 0) {
							if (TextUtils.equals(requestBookId, bookId)) {
								handleBody(jsonObject.optJSONObject("body"));
							}
							// Returns true even when the book changed and the body was not
							// applied.
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		};
		/*参数拼接*/
		final String mNetUrl = ENTITY_URL + Util.getUrledParamStr(mParam, "");
		// Keeps only the latest request handle.
		httpRequest = PluginRely.getUrlString(true, mNetUrl, callback, cacheListener);
	}

	private void handleBody(JSONObject jsonObject) {
		if (jsonObject != null) {
			entityEnabled = jsonObject.optBoolean("enableEntity");
			// A false flag stops here, leaving the map and pending beans as they were and
			// placeholders null.
			if (!entityEnabled) {
				return;
			}
			final JSONArray entities = jsonObject.optJSONArray("data");

			if (entities != null && entities.length() > 0) {
				// Map and bean updates run in this posted runnable, on the application handler's
				// thread rather than the HTTP callback's.
				IreaderApplication.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (entities != null && entities.length() > 0) {
							for (int i = 0, size = entities.length(); i < size; i++) {
								JSONObject jo = entities.optJSONObject(i);
								if (jo != null) {
									// Yields 0 when the chapter field is missing.
									int chapterIndex = jo.optInt(PARAM_CHAPTER_INDEX);
									// 1.将实体放进内存
									JSONArray ja = jo.optJSONArray("entities");
									// Chapters with a missing or empty array get no list, so their
									// null placeholder keeps blocking requests until reset or a
									// book change.
									if (ja != null && ja.length() > 0) {
										// 构建数据库的bean
										KnowledgeDbBean bean = new KnowledgeDbBean();
										// bookId must be numeric here, or Integer.valueOf throws.
										bean.bookId = Integer.valueOf(bookId);
										bean.chapterIndex = chapterIndex;
										bean.entity = ja.toString();
										// The save time as a millisecond string, which isFresh
										// compares against.
										bean.time = String.valueOf(System.currentTimeMillis());
										pendingBeans.put(chapterIndex, bean);

										// Empty strings are skipped, so the list can be shorter
										// than the array.
										List<String> list = new ArrayList<String>();
										for (int j = 0, length = ja.length(); j < length; j++) {
											String entity = ja.optString(j);
											if (!TextUtils.isEmpty(entity)) {
												list.add(entity);
											}
										}

										entityLists.put(chapterIndex, list);
									}
								}
							}
							if (listener != null) {
								listener.onEntitiesLoaded(entityLists.get(chapterIndex));
							}

						}
					}
				});
			}
		}
	}


	/**
	 * 判断数据库中实体的有效期，满足有效期条件则直接使用
	 */
	private boolean isFresh(KnowledgeDbBean bean) {
		// A missing bean or time counts as fresh; a non-numeric time makes Long.valueOf throw.
		if (bean == null || TextUtils.isEmpty(bean.time)) {
			return true;
		}
		long time = Long.valueOf(bean.time);
		// A row saved 25 hours ago is 90,000,000 ms old, not under 86,400,000, so it is stale.
		return System.currentTimeMillis() - time < CACHE_EXPIRE_MS;
	}

	/**
	 * 马上请求下一章节所需要的实体词
	 *
	 * @return true 有网络请求；false 无网络请求
	 */
	private boolean prefetchIfMissing(int chapterIndex) {
		// Example: chapterCount 100 and chapterIndex 5 with 5 known but not 6 requests "6,7,8";
		// with 5 unknown it requests "5,6,7".
		if (!entityLists.containsKey(chapterIndex)) {
			requestEntities(buildChapterKeys(chapterIndex));
			return true;
		} else if (chapterIndex < chapterCount - 1 && !entityLists.containsKey(chapterIndex + 1)) {
			requestEntities(buildChapterKeys(chapterIndex + 1));
			return true;
		}
		return false;
	}

	/**
	 * Only stores a preference flag, read back by isFirstShow with a default of true.
	 */
	public void setFirstShow(boolean firstShow) {
		SPHelperTemp.getInstance().setBoolean("sp_key_knowledge_first_show", firstShow);
	}

	/**
	 * 将实体数据入库存储
	 */
	public void saveEntities() {
		// While off, pending beans stay in memory, so a later call after switching on still writes
		// them.
		if (!userSwitchOn) {
			// 用户开关关闭不执行实体词入库操作
			return;
		}
		if (pendingBeans != null && pendingBeans.size() > 0) {
			Set<Map.Entry<Integer, KnowledgeDbBean>> entrys = pendingBeans.entrySet();
			for (Map.Entry<Integer, KnowledgeDbBean> entry : entrys) {
				KnowledgeDbBean bean = entry.getValue();
				// An update reporting no rows falls back to an insert.
				if (KnowledgeDao.getInstance().update(bean) <= 0L) {
					KnowledgeDao.getInstance().insert(bean);
				}
			}
			pendingBeans.clear();
		}
	}

	public void captureSnapshot(View view) {
		// Views not yet measured are skipped and the old snapshot stays.
		if (view != null && view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();

			int initWidth = view.getMeasuredWidth();
			int initHeight = view.getMeasuredHeight();

			// Scales each side by 1/1.5, e.g. 1080x1920 becomes 720x1280.
			int newWidth = (int) (initWidth / 1.5f);
			int newHeight = (int) (initHeight / 1.5f);

			// The previous snapshot is recycled before being replaced.
			recycleBitmap(snapshot);

			Bitmap bitmap = view.getDrawingCache();

			snapshot = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

			recycleBitmap(bitmap);

			view.setDrawingCacheEnabled(false);
			view.destroyDrawingCache();
		}
	}

	/**
	 * The field still points at the recycled bitmap, so getSnapshot can return one whose
	 * isRecycled is true.
	 */
	public void releaseSnapshot() {
		recycleBitmap(snapshot);
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Cancels only the request stored in httpRequest.
	 */
	private void cancelRequest() {
		if (httpRequest != null) {
			httpRequest.cancel();
		}
	}

	public boolean isGlobalSwitchOn() {
		return globalSwitchOn;
	}

	public boolean isUserSwitchOn() {
		return userSwitchOn;
	}

	public Bitmap getSnapshot() {
		return snapshot;
	}

	public boolean isFirstShow() {
		return SPHelperTemp.getInstance().getBoolean("sp_key_knowledge_first_show", true);
	}

	public boolean isEntityEnabled() {
		return entityEnabled;
	}

	public boolean isLeadDialogShown() {
		return leadDialogShown;
	}

	/**
	 * Holder class so the instance is built on first use of getInstance.
	 */
	private static class InstanceHolder {
		static KnowledgeEntityHelper INSTANCE = new KnowledgeEntityHelper();
	}
}
