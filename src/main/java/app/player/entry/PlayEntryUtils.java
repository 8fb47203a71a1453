/*
 * Keeps one shared, static record of what the "now playing" entry points at, and a weakly held
 * list of every entry view showing it. Views join through addView. The audio manager's current
 * chapter, plugin player data and explicit targets reach the state through refreshPlayEntry,
 * setExtraPlayData and setPlayTarget. Each of these then calls refreshEntryViews, which shows,
 * animates and wires every live view to one shared click listener. That listener reads the state
 * when clicked and opens either the plugin player or the club player. addView, removeView,
 * refreshPlayEntry, setExtraPlayData and setPlayTarget report and throw when called off the main
 * thread.
 */
package app.player.entry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.bookshelf.links.BookshelfSyncManager;
import app.listen.AudioPlayManager;
import app.localstore.PluginPrefs;
import app.plugin.PageRouter;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有"正在播放"入口视图（PlayTrendsView）的显示状态与点击跳转。
 */
public class PlayEntryUtils {

	/**
	 * 当前播放入口所对应的播放对象状态
	 */
	public static class PlayEntryState {
		/**
		 * Holds either a chapter type copied from the audio manager or TYPE_PLAYER; the click
		 * listener branches on this value.
		 */
		public int type; // 操作对象类型
		public int bookId; // 操作对象的bookId(专辑id)
		/**
		 * Only read when type is TYPE_PLAYER; its "url" entry is what PageRouter opens.
		 */
		public Bundle extraBundle; // 插件播放器的跳转参数
		public static final int TYPE_PLAYER = 99;

		/**
		 * While true, setPlayTarget leaves type and bookId untouched and loadLastAlbumCover stops
		 * at its first live view.
		 */
		public boolean isPlaying;
	}

	/**
	 * 900000 ms equals 15 minutes.
	 */
	public static final int CACHE_DURATION_MS = 900000;

	/**
	 * Stays null until the first addView, so every reader checks for null or empty first. Cleared
	 * references are dropped only by removeView.
	 */
	public static List<WeakReference<PlayTrendsView>> entryViews; // 使用弱引用，不影响gc
	public static PlayEntryState playState;

	public static OnThemeChangedListener themeListener;// 主题切换监听

	/**
	 * Written through setCachedCover, which preloadCover calls when a bitmap arrives.
	 */
	public static Bitmap cachedCover;

	public static PlayEntryState getPlayState() {
		return playState;
	}

	/**
	 * Compares by identity and expects entryViews to be non-null; addView creates the list before
	 * calling this.
	 */
	public static boolean containsView(PlayTrendsView v) {
		for (WeakReference<PlayTrendsView> view : entryViews) {
			if (view != null && view.get() == v) {
				return true;
			}
		}
		return false;
	}

	public static void addView(PlayTrendsView playview) {
		if (!isMainThread()) { // 只允许在主线程调用
			RuntimeException e = new RuntimeException(
					"AudioPlayEntryUtils.addView method should call in MainThread");

			// The crash is reported first and then rethrown, so the caller still fails.
			CrashHandler.throwCustomCrash(e);
			throw e;
		}

		if (playview == null) {
			return;
		}
		if (entryViews == null) {
			entryViews = new ArrayList<WeakReference<PlayTrendsView>>();
		}
		// A duplicate registration is ignored. A new view forces a refresh so it shows the current
		// state at once.
		if (!containsView(playview)) {
			entryViews.add(new WeakReference<PlayTrendsView>(playview));
			refreshPlayEntry(true);
		}
	}

	/**
	 * 移除指定视图，同时清理已失效的弱引用
	 * 
	 * @param v
	 */
	public static void removeView(PlayTrendsView v) {
		if (!isMainThread()) {
			RuntimeException e = new RuntimeException(
					"AudioPlayEntryUtils.removeView method should call in MainThread");
			CrashHandler.throwCustomCrash(e);
			throw e;
		}
		if (v == null) {
			return;
		}
		if (entryViews != null && entryViews.size() >= 1) {
			// Walks backward so that removing an index does not shift entries still to be visited.
			// It also purges references whose views were collected.
			for (int i = entryViews.size() - 1; i >= 0; i--) {
				if (entryViews.get(i) == null || entryViews.get(i).get() == null
						|| entryViews.get(i).get() == v) {
					entryViews.remove(i);
				}
			}
		}
	}

   /**
    * 未在播放时，为入口视图加载上次播放专辑的封面
    */
	public static void loadLastAlbumCover() {
		if (entryViews == null || entryViews.size() < 1) {
			return;
		}
		if (playState == null) {
			return;
		}

		// 弱引用可能已被回收，跳过空值
		for (final WeakReference<PlayTrendsView> viewRef : entryViews) {
			if (viewRef.get() == null) {
				continue;
			}
			if (playState == null) {
				viewRef.get().setVisibility(View.GONE);
				continue;
			}
			if (playState.isPlaying) {
				return;
			}
			String coverUrl = null;
			// A cover URL needs a saved album type above zero and a saved book id other than -1.
			// For example, a saved type of 0 leaves coverUrl null, so the view's animation is
			// ended.
			int albumType = PluginPrefs.getInstance().getInt("SP_TING_LAST_ALBUM_TYPE", -1);
			if (albumType > 0) {
				int bookId = PluginPrefs.getInstance().getInt("SP_TING_LAST_TASK_BOOKID", -1);
				if (bookId != -1) {
					coverUrl = BookshelfSyncManager.getCoverUrl(albumType, bookId);
				}
			}
			if (!StringUtils.isNullString(coverUrl)) {
				// The load may finish after the view is gone, so both callbacks re-check the weak
				// reference before touching it.
				ZyImageLoader.getInstance().get(coverUrl, new ZyImageLoaderListener() {

					@Override
					public void onResponse(Bitmap bitmap, String url, boolean immediately) {
						if (bitmap != null && !bitmap.isRecycled() && viewRef.get() != null) {
							viewRef.get().showCover(bitmap);
							showDefaultCover = false; // 加载成功取消默认封面标志
						}
					}

					@Override
					public void onError(Exception error, String url, Drawable drawable) {// 出错关闭动画
						if (viewRef != null && viewRef.get() != null) {
							viewRef.get().endAnim();
						}
					}
				}, -1, -1, Bitmap.Config.ARGB_8888);
			} else {// 没有封面数据关闭动画
				viewRef.get().endAnim();
			}
		}
	}

	/**
	 * Returns the same bitmap so a caller can store and use it in one expression.
	 */
	public static Bitmap setCachedCover(Bitmap cover) {
		cachedCover = cover;
		return cover;
	}

	/**
	 * Failed loads are ignored, so cachedCover keeps its previous bitmap.
	 */
	public static void preloadCover(String url) {
		if (StringUtils.isNullString(url)) {
			return;
		}
		ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {

			@Override
			public void onResponse(Bitmap bitmap, String imageUrl, boolean immediately) {
				if (bitmap != null) {
					PlayEntryUtils.setCachedCover(bitmap);
				}
			}

			@Override
			public void onError(Exception error, String imageUrl, Drawable drawable) {
			}
		}, -1, -1, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 判断当前是否在主线程
	 * 
	 * @return
	 */
	public static boolean isMainThread() {
		// A thread without a looper gets null from myLooper, so this returns false there.
		return Looper.getMainLooper() == Looper.myLooper();
	}

	/**
	 * Forwards the flag; refreshPlayEntryIfChanged below is the non-forced form.
	 */
	public static void reloadPlayEntry(boolean needRefresh) {
		refreshPlayEntry(needRefresh);
	}

	public static void refreshPlayEntryIfChanged() {
		refreshPlayEntry(false);
	}

	/**
	 * 根据当前播放的章节刷新播放入口（播放状态或类型不同时才重绘）
	 * 
	 * @param needRefresh 是否强制刷新（忽略原来类型标记）
	 */
	public static void refreshPlayEntry(boolean needRefresh) {
		if (!isMainThread()) { // 只允许在主线程调用
			RuntimeException e = new RuntimeException(
					"AudioPlayEntryUtils.addView method should call in MainThread");

			CrashHandler.throwCustomCrash(e);
			throw e;
		}

		ChapterBean chapter = null;
		// The chapter is only read when the manager's state is 3; in any other state chapter stays
		// null and is treated as nothing playing.
		if (AudioPlayManager.getInstance().getState() == 3) {
			chapter = AudioPlayManager.getInstance().currentChapter;

			// For chapter types 26 and 27, the recommendation record stored under that book's file
			// path is removed.
			if (26 == chapter.mType || 27 == chapter.mType) {
				FileDownloadManager.getInstance().removeRecommedDb(FileDownloadManager.getFilePath(chapter.mType, String.valueOf(chapter.mBookId)), chapter.mType, chapter.mBookId);
			}
		}

		// Unforced calls skip redrawing when nothing moved. For example, with the state playing
		// type 26, book 5, a chapter of type 26, book 5 returns here, while book 6 goes on to
		// update the state.
		if (!needRefresh && playState != null) { // 不强制刷新时，状态未变化则直接返回
			if (chapter == null && !playState.isPlaying) {
				return;
			}
			if (chapter != null && playState.isPlaying && chapter.mType == playState.type
					&& chapter.mBookId == playState.bookId) {
				return;
			}
		}

		// With no chapter, the state is marked not playing unless it belongs to the plugin player,
		// whose flag only setExtraPlayData sets. A chapter with listenType 2 leaves the state as
		// it is, but the views are still refreshed.
		if (chapter == null) {
			if (null != playState) {
				if (PlayEntryState.TYPE_PLAYER != playState.type) {
					playState.isPlaying = false;
				}
			}
		} else if (chapter.listenType != 2) {
			ensurePlayState();
			playState.type = chapter.mType;
			playState.bookId = chapter.mBookId;
			playState.isPlaying = true;
		}
		refreshEntryViews();
	}

	/**
	 * The theme listener is attached only when a new state is created, and it forces a full
	 * refresh on each theme change.
	 */
	public static void ensurePlayState() {
		if (playState == null) {
			playState = new PlayEntryState();
			if (themeListener == null) {
				themeListener = new OnThemeChangedListener() {

					@Override
					public void onThemeChanged(boolean light) {
						PlayEntryUtils.reloadPlayEntry(true);
					}
				};
			}
			ThemeManager.getInstance().attach(themeListener);
		}
	}

	/**
	 * 按当前状态刷新所有入口视图
	 */
	public static void refreshEntryViews() {
		if (entryViews == null || entryViews.size() < 1) {
			return;
		}
		for (WeakReference<PlayTrendsView> viewRef : entryViews) {
			if (viewRef.get() == null) {
				continue;
			}
			// Without a state the entry is hidden. Otherwise it is shown, recolored, animated
			// according to isPlaying and given the shared listener.
			if (playState == null) {
				viewRef.get().setVisibility(View.GONE);
				continue;
			}
			viewRef.get().setVisible();
			viewRef.get().updateThemeColor();
			if (playState.isPlaying) {
				viewRef.get().startAnim();
			} else {
				viewRef.get().endAnim();
			}
			viewRef.get().setOnClickListener(getEntryClickListener());
		}
	}

	public static View.OnClickListener entryClickListener;

	/**
	 * One listener is created lazily and shared by every view. It is only attached once playState
	 * exists, and it reads getPlayState() on each click, so it follows later state changes.
	 */
	public static View.OnClickListener getEntryClickListener() {
		if (entryClickListener == null) {
			entryClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Util.inQuickClick()) {
						return;
					}

					// The view's own event listener is notified before navigation, even when no
					// activity is found afterward.
					if (v instanceof PlayTrendsView) {
						PlayTrendsView.IEventListener eventListener = ((PlayTrendsView) v).getEventListener();
						if (eventListener != null) {
							eventListener.onClick();
						}
					}

					// The app's current activity is preferred; the view's context is used only if
					// that context is an Activity.
					Activity activity = null;
					if (APP.getCurrActivity() != null) {
						activity = APP.getCurrActivity();
					} else if (v.getContext() instanceof Activity) {
						activity = (Activity) v.getContext(); // 使用View自带的上下文
					}
					if (activity == null) {
						return;
					}

					// 插件里面的播放器
					if (PlayEntryState.TYPE_PLAYER == getPlayState().type) {
						// The presence of this tag chooses a direct activity start; without it,
						// navigation goes through PageRouter.
						if (v.getTag(R.id.playentryview_jump_activity) != null) {
							Intent intent = new Intent(activity, SubscribeDetailActivity.class);
							intent.putExtras(getPlayState().extraBundle);
							activity.startActivityForResult(intent, 8452);
							Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, 0);
						} else {
							// Nothing opens if the bundle or its "url" entry is missing.
							if (getPlayState().extraBundle != null) {
								String url = getPlayState().extraBundle.getString("url");
								if (!StringUtils.isNullString(url)) {
									PageRouter.openUrl(activity, url, getPlayState().extraBundle);
								}
							}
						}
					} else {
						if (v.getTag(R.id.playentryview_jump_activity) != null) {
							Intent intent = new Intent(activity, ClubPlayerActivity.class);
							intent.putExtra("reqType", getPlayState().type);
							intent.putExtra("albumId", getPlayState().bookId);
							activity.startActivityForResult(intent, 8452);
							Util.overridePendingTransition(APP.getCurrActivity(),
									R.anim.push_bottom_in, 0);
						} else {
							// The same album id and type as the activity branch are sent to the
							// plugin page, with plugin_version set to 0.
							Bundle bundle = new Bundle();
							bundle.putInt("albumId", getPlayState().bookId);
							bundle.putInt("reqType", getPlayState().type);
							bundle.putInt("plugin_version", 0);
							PageRouter.openUrl(activity,
									PageRouter.buildPluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment",
									bundle);
						}
					}
				}
			};
		}
		return entryClickListener;
	}

	/**
	 * Builds an expose event with one player block and an empty resource list, then sends it
	 * through Util.showEvent.
	 */
	public static void sendExposeEvent(String page_type, String page_name, String station_uid) {
		EventMapData map = new EventMapData();
		map.page_type = page_type;
		map.page_name = page_name;
		map.cli_res_type = "expose";
		ExposeBlock block = new ExposeBlock();
		block.id = "";
		block.name = "正在播放";
		block.type = "player";
		block.pos = "";
		block.res = new ArrayList<>();
		map.blocks = new ArrayList<>();
		map.blocks.add(block);
		map.station_uid = station_uid;
		Util.showEvent(map);
	}

	/**
	 * When isPlayer is true, the position and all block fields are set to empty strings before the
	 * click is sent.
	 */
	public static void sendClickEvent(String page_type, String page_name, String station_uid,
			boolean isPlayer) {
		EventMapData map = new EventMapData();
		map.page_type = page_type;
		map.page_name = page_name;
		map.cli_res_type = "player";
		map.cli_res_id = "";
		map.cli_res_name = "播放器入口";
		if (isPlayer) {
			map.cli_res_pos = "";
			map.block_type = "";
			map.block_name = "";
			map.block_id = "";
			map.block_pos = "";
		}
		map.station_uid = station_uid;
		Util.clickEvent(map);
	}

	/**
	 * 暂停或恢复所有入口视图的播放动画
	 */
	public static void updateEntryAnimation(boolean pauseAnim) {
		if (entryViews == null || entryViews.size() < 1) {
			return;
		}
		// Only acts while something is playing. Pausing ends only animations that are running, and
		// resuming starts only on views with no animation attached.
		if (playState == null || !playState.isPlaying) {
			return;
		}
		for (final WeakReference<PlayTrendsView> viewRef : entryViews) {
			if (viewRef == null || viewRef.get() == null) {
				continue;
			}

			if (pauseAnim) {
				if (viewRef.get().getAnimation() != null && viewRef.get().getIsAniming()) {
					viewRef.get().endAnim();
				}
				continue;
			} else if (!pauseAnim && viewRef.get().getAnimation() == null) {
				viewRef.get().startAnim();
			}
		}
	}

	public interface PlayEntryListener {
		public void onChanged();
	}

	/**
	 * Starts true and is cleared in loadLastAlbumCover once a cover bitmap is shown.
	 */
	public static boolean showDefaultCover = true;

	/**
	 * 设置插件播放器的跳转数据
	 * @param isBg
	 * @param bundle
	 */
	@VersionCode(720)
	public static void setExtraPlayData(boolean isBg, Bundle bundle) {
		if (!isMainThread()) { // 只允许在主线程调用
			RuntimeException e = new RuntimeException(
					"AudioPlayEntryUtils.addView method should call in MainThread");

			CrashHandler.throwCustomCrash(e);
			throw e;
		}
		if (bundle == null) {
			return;
		}
		// With isBg true, a state is created if needed and marked as the playing plugin player.
		// With isBg false, only an existing plugin-player state is updated and marked not playing.
		// With no state at all, nothing changes and the refresh hides the views.
		if (!isBg && playState != null && playState.type != PlayEntryState.TYPE_PLAYER) {
			return;
		}
		if (isBg) {
			ensurePlayState();
			playState.type = PlayEntryState.TYPE_PLAYER;
			playState.extraBundle = bundle;
			playState.isPlaying = true;
		} else {
			if (playState != null) {
				playState.type = PlayEntryState.TYPE_PLAYER;
				playState.extraBundle = bundle;
				playState.isPlaying = false;
			}
		}
		refreshEntryViews();
	}

	/**
	 * 设置播放对象的类型与专辑id（仅在未播放时生效）
	 * 
	 * @param type
	 * @param bookId
	 */
	public static void setPlayTarget(int type, int bookId) {
		if (!isMainThread()) { // 只允许在主线程调用
			RuntimeException e = new RuntimeException(
					"AudioPlayEntryUtils.addView method should call in MainThread");

			CrashHandler.throwCustomCrash(e);
			throw e;
		}

		// Types 1 and 2 are stored as 26 and 27. For example, setPlayTarget(1, 42) stores type 26
		// and removes the recommendation record for book 42.
		if (type == 1) {
			type = 26;
		} else if (type == 2) {
			type = 27;
		}

		if (26 == type || 27 == type) {
			FileDownloadManager.getInstance().removeRecommedDb(FileDownloadManager.getFilePath(type, String.valueOf(bookId)), type, bookId);
		}

		ensurePlayState();

		// While playing, the new target is dropped and no refresh happens.
		if (!playState.isPlaying) {
			playState.type = type;
			playState.bookId = bookId;
			refreshEntryViews();
		}
	}

}
