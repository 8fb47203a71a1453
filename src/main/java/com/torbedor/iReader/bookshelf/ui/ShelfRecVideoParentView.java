/*
 * Builds a bookshelf header that stacks a video player, when a VideoProxy is available, above a
 * DigestLayout sign-in panel on a background, with a shadow image at the bottom. Playback is
 * steered by flags: the player's callbacks update mPaused, mCompleted, mRestorable, mAutoPlay and
 * mResumePending, and the host drives it through onSlide, onFragmentPause, onFragmentResume,
 * setDisable, pauseIfPlaying and resumeIfNeeded. Each path that starts playback funnels into
 * tryPlay, which plays only when a player exists and the view is neither disabled nor suspended.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.module.idriver.video.IVideoCallback;
import com.torbedor.iReader.module.idriver.video.IVideoView;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.module.proxy.VideoProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;

import app.shelf.BookshelfRecVideoManager;

/**
 * 签到布局或者视频 SDK
 *
 */
public class ShelfRecVideoParentView extends FrameLayout {

	public IVideoView mIVideoView;
	public DigestLayout mDigestLayout;
	public boolean mCompleted;
	public int mVideoHeight;
	/**
	 * True until the player reports onStart; after that, checkAutoPlay never starts playback
	 * again.
	 */
	public boolean mAutoPlay = true;
	public boolean mPaused;
	public boolean mDisabled;
	/**
	 * Cleared on the first onPlay. While it is true, onFragmentResume hands the player to
	 * BookshelfRecVideoManager.playPendingVideo.
	 */
	public boolean mRestorable = true;
	/**
	 * True between onFragmentPause and onFragmentResume; tryPlay refuses to play while it is set.
	 */
	public boolean mSuspended = false;
	public boolean mDisableFirstAutoPlay =false;
	/**
	 * Set only when pauseIfPlaying actually paused a playing video, and cleared by onPlay. While
	 * it is set, further pauseIfPlaying calls do nothing.
	 */
	public boolean mResumePending =false;//resume 时需要播放
	public ShelfRecVideoParentView(Context context) {
		this(context, null);
	}

	public ShelfRecVideoParentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShelfRecVideoParentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout(context);
	}

	private void initLayout(Context context) {
		LinearLayout bgLayout = new LinearLayout(context);
		bgLayout.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.bookshelf_digest_bg_top));
		bgLayout.setOrientation(LinearLayout.VERTICAL);

		// The host Activity's intent extras receive a fixed videoKey and videoType, creating the
		// intent or bundle if missing. This happens before getVideoView, so the extras are already
		// in place when the player is built.
		if (context instanceof Activity) {
			Activity activity = ((Activity) context);
			Intent intent = activity.getIntent();
			if (intent == null)
				intent = new Intent();

			Bundle bundle = intent.getExtras();
			if (bundle == null)
				bundle = new Bundle();

			bundle.putString("videoKey", "com.torbedor.iReader.bookshelf.ui.BookShelfFragment.HeaderLayout");
			bundle.putInt("videoType", 210);
			intent.putExtras(bundle);
			activity.setIntent(intent);
		}

		VideoProxy videoProxy = ProxyFactory.createProxy(VideoProxy.class);
		if (videoProxy != null) {
			mIVideoView = videoProxy.getVideoView(context);
			// A player that is not a View is still kept in mIVideoView, so tryPlay can play it,
			// but it is never added to the layout and gets no callback.
			if (mIVideoView instanceof View) {
				View videoView = (View) mIVideoView;
				videoView.setId(R.id.id_shelf_video);
				ViewGroup.LayoutParams videoParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BookshelfRecVideoManager.getVideoHeight());
				// The value returned by playVideo is stored here and passed back to
				// clearVideoIfMatch each time onPlay fires.
				mVideoHeight = BookshelfRecVideoManager.playVideo(mIVideoView);

				bgLayout.addView(videoView, videoParams);
				mIVideoView.setCallback(new IVideoCallback() {
					@Override
					public void onStart() {
						BookshelfRecVideoManager.logDebug(" onStart");
						mAutoPlay = false;
					}

					@Override
					public void onStop() {
						BookshelfRecVideoManager.logDebug("onStop");
					}

					@Override
					public void onPlay() {
						BookshelfRecVideoManager.logDebug("onPlay");
						// A real play resets every state flag: the video is no longer paused or
						// completed, there is nothing to restore and no resume is pending.
						mPaused = false;
						mCompleted = false;
						mRestorable = false;
						mResumePending = false;
						BookshelfRecVideoManager.clearVideoIfMatch(mVideoHeight);
						PluginRely.stop();
					}

					@Override
					public void onPause() {
						BookshelfRecVideoManager.logDebug("onPause");
						mPaused = true;
					}

					@Override
					public void onPlayFrame() {
						BookshelfRecVideoManager.logDebug("onPlayFrame");
					}

					@Override
					public void onCompeleted() {
						BookshelfRecVideoManager.logDebug("onCompeleted");
						mCompleted = true;
					}

					@Override
					public void onError() {
						BookshelfRecVideoManager.logDebug("onError");
					}
				});
			}
		}

		mDigestLayout = new DigestLayout(getContext());
		mDigestLayout.setId(R.id.bookshelf_sign);
		mDigestLayout.adjustLayoutMargins();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, APP.getResources().getDimensionPixelSize(R.dimen.shelf_rec_sign_item_height));
		mDigestLayout.setLayoutParams(params);
		bgLayout.addView(mDigestLayout);

		// The bottom margin equals the shadow height, so the bottom-aligned shadow image fills the
		// strip below the background instead of covering it.
		FrameLayout.LayoutParams parentParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int bottomMargin = APP.getResources().getDimensionPixelSize(R.dimen.shelf_rec_bottom_shadow_height);
		parentParams.bottomMargin = bottomMargin;
		addView(bgLayout, parentParams);

		ImageView bottomShadow = new ImageView(context);
		bottomShadow.setImageResource(R.drawable.bookshelf_digest_bg_bottom);
		FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomMargin);
		shadowParams.gravity = Gravity.BOTTOM;
		addView(bottomShadow, shadowParams);

	}

	public void pauseVideo() {
		if (mIVideoView != null) {
			BookshelfRecVideoManager.logDebug("pauseVideo");
			mIVideoView.pause();
		}
	}

	public void resumeIfNeeded() {
		if (mResumePending) {
			tryPlay();
		}
	}

	/**
	 * 偏移不为 0 时暂停，回到 0 时重新检查自动播放
	 */
	public void onSlide(float setptOffset) {
		// Any nonzero offset, such as 0.3 or -12, blocks autoplay and pauses the video; only an
		// offset of exactly 0 re-runs checkAutoPlay.
		if (setptOffset != 0) {
			mDisableFirstAutoPlay = true;
			pauseVideo();
		} else {
			mDisableFirstAutoPlay = false;
			checkAutoPlay();
		}
	}

	public void onFragmentPause() {
		mSuspended = true;
		pauseVideo();
	}

	public void checkAutoPlay() {
		// Both conditions are needed: no slide in progress, and no onStart received yet from the
		// player.
		if (!mDisableFirstAutoPlay && mAutoPlay) {
			BookshelfRecVideoManager.logDebug("checkAutoPlay");
			tryPlay();
		}
	}

	public void onFragmentResume() {
		BookshelfRecVideoManager.logDebug("onFragmentResume");
		mSuspended = false;
		// Autoplay on resume is tried only while the view is not disabled and is shifted down
		// (translationY above 0). restoreVideo runs in every case.
		if (!mDisabled && getTranslationY() > 0) {
			checkAutoPlay();
		}

		restoreVideo();
	}

	public boolean tryPlay() {
		if (mIVideoView != null && !mDisabled && !mSuspended) {
			BookshelfRecVideoManager.logDebug("playVideo");
			mIVideoView.play();
			return true;
		}
		return false;
	}

	public void restoreVideo() {
		if (mRestorable) {
			BookshelfRecVideoManager.playPendingVideo(mIVideoView);
		}
	}

	public void pauseIfPlaying() {
		// Pairs with resumeIfNeeded: only a video that is actually playing is paused and
		// remembered, so resumeIfNeeded restarts only what this call stopped. If tryPlay then
		// refuses, mResumePending stays set.
		if (mIVideoView != null && !mResumePending) {
			if (mIVideoView.isPlaying()) {
				mResumePending = true;
				mIVideoView.pause();
			}
		}
	}

	public void setDisable(boolean disable) {
		mDisabled = disable;
		// Enabling again does not restart playback; a later tryPlay or checkAutoPlay has to do
		// that.
		if (disable) {
			pauseVideo();
		}
	}

	public void setDisableFirstAutoPlay(boolean disable) {
		mDisableFirstAutoPlay = disable;
	}

	public void release() {
		if (mIVideoView != null)
			mIVideoView.release();
	}

}
