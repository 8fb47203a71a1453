/*
 * Wraps one active AacPlayer behind the IFocusPlayer interface, turning its prepared, progress,
 * download, completion and error callbacks into PlaybackListener calls and keeping its own int
 * play state. playUrl, playEncoded, playEncodedStopOld and playFile all funnel into startPlayback,
 * which posts to the main looper, records whether the source is a URL or a path, retires or
 * replaces the current player, then sets the source, seeks and starts. With a nonzero pauseDelay
 * the old player is parked in delayedPlayers rather than stopped outright. Parked players are
 * stopped on the next prepare, or on completion for a mode 2 one.
 */
package app.listen;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.vellelor.cata.bkyd.R;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.AacPlayer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.iReader.voice.exception.MediaException;
import com.torbedor.iReader.voice.media.AudioFocusManager;
import com.torbedor.iReader.voice.media.IFocusPlayer;

import java.util.ArrayList;

public class AudioPlayer implements IFocusPlayer
{

	public static final String TAG = "TingMediaPlayer";
	/**
	 * Players parked by startPlayback when pauseDelay is nonzero; mode 2 entries survive
	 * releaseDelayedPlayers(false) and are what findBackgroundPlayer looks for.
	 */
	public ArrayList<AacPlayer> delayedPlayers = new ArrayList<AacPlayer>();

	public AacPlayer aacPlayer;
	public Handler handler;
	public PlaybackListener playbackListener;
	public String filePath;
	/**
	 * Set to 0 on stop, error, completion or whenever the active player is in mode 2, to 1 while
	 * starting before prepare finishes or seeking a URL, to 3 once prepared or seeked, and to 4 by
	 * pause; isPlaying treats only 3 as playing.
	 */
	public int playState = 0;
	/**
	 * Kept so that each player built by createPlayer inherits the last speed.
	 */
	public float speed = 1;// 1
	public String url;
	public float progress;
	/**
	 * Mode of the latest startPlayback call: 1 from playUrl, 0 from the encoded variants, 2 from
	 * playFile.
	 */
	public int mode;
	/**
	 * 0 makes startPlayback stop the current player outright; any other value selects the parking
	 * path and is passed to every new player.
	 */
	public int pauseDelay = 0;
	public PowerManager.WakeLock wakeLock;
	public boolean userStopped = true;
	public AudioFocusManager focusManager;

	public AudioPlayer(PlaybackListener callack)
	{
		this.playbackListener = callack;
		handler = new Handler(Looper.getMainLooper());
		focusManager = new AudioFocusManager(this);

		// mode still holds its default 0 here, so the first player is created in mode 0.
		createPlayer(mode);
	}

	private void createPlayer(int mode)
	{

		// The outgoing player's pending runnable is removed before the reference is overwritten,
		// since this class cannot reach that player afterwards unless it was parked.
		if (aacPlayer != null) {
			aacPlayer.removeGuideCompleRunnable();
		}

		aacPlayer = new AacPlayer();
		aacPlayer.setContext(IreaderApplication.getInstance());

		aacPlayer.setOnPreparedListener(onPreparedListener);
		aacPlayer.setNetWorkListener(networkListener);
		aacPlayer.setOnCompletionListener(onCompletionListener);
		aacPlayer.setOnProgressListener(progressListener);
		aacPlayer.setOnErrorListener(onErrorListener);
		aacPlayer.setPlayMode(mode);
		aacPlayer.setSpeed(this.mode == 2 ? 1 : speed);// 模式2不支持变速
		aacPlayer.setPauseDelay(this.pauseDelay);
		aacPlayer.setOnLoadingListener(loadingListener);
	}

	/**
	 * Every state change goes through here so the listener is told even when the value repeats; a
	 * mode 2 player always reports 0, so playFile sounds never appear as playing.
	 */
	private void setPlayState(int state)
	{
		if (aacPlayer.getPlayMode() == 2)
		{
			this.playState = 0;
		}
		else
		{
			this.playState = state;
		}

		if (this.playbackListener != null)
		{
			this.playbackListener.onStateChanged(this.playState);
		}
	}

	public AacPlayer.OnPreparedListener onPreparedListener = new AacPlayer.OnPreparedListener()
	{

		@Override
		public void onPrepared(final AacPlayer player)
		{

			// With true, even a parked mode 2 player is stopped once new content is ready; posting
			// keeps this list change on the main looper, where startPlayback also changes it.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					releaseDelayedPlayers(true);
				}
			});

			playbackListener.onPrepared(player.getDuration());
			AudioPlayer.this.setPlayState(3);
		}
	};

	public AacPlayer.OnErrorListener onErrorListener = new AacPlayer.OnErrorListener()
	{

		@Override
		public void onError(AacPlayer player, AacError error)
		{
			// Written directly instead of through setPlayState, so the listener receives onError
			// but no onStateChanged.
			playState = 0;
			Exception e = null;

			// Both network cases become NetworkErrorException and FILE_NOT_FOUND and
			// READ_AT_CANCEL become MediaException, all with the same message; any type not listed
			// falls to the default.
			switch (error.mErrorType)
			{
				case FILE_NOT_FOUND:
					e = new MediaException(APP.getString(R.string.online_net_error_tip), error);
					break;
				case DATA_BAD:
					e = new DrmException("音频文件已损坏", error);
					break;
				case DRM_INVALID:
					e = new DrmException("token内容有问题", error);
					break;
				case READ_AT_CANCEL:
					e = new MediaException(APP.getString(R.string.online_net_error_tip), error);
					break;
				case NET_INTERRUPTION:
					e = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
					break;
				case NET_CONNECT_FAIL:
					e = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
					break;
				case PLAYER_INIT_FAIL:
					e = new MediaException("初始化播放器失败", error);
					break;
				default:
					e = new DrmException("未知错误", error);
					break;
			}

			playbackListener.onError(e);
		}
	};

	public AacPlayer.OnCompletionListener onCompletionListener = new AacPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(AacPlayer player)
		{
			userStopped = true;

			playState = 0;

			// The parked mode 2 player is stopped before onCompletion, so the listener never sees
			// it still running; playState was reset just above without a state callback.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					AacPlayer backPlayer = findBackgroundPlayer();
					if (backPlayer != null)
					{
						backPlayer.stopDelay();
					}
					playbackListener.onCompletion();
				}
			});
		}
	};

	public AacPlayer.NetworkListener networkListener = new AacPlayer.NetworkListener()
	{

		@Override
		public void onPlayerStopWaitDownloadData(AacPlayer player)
		{

		}

		@Override
		public void onPlayerStartWaitDownloadData(AacPlayer player)
		{

		}

		@Override
		public void onPlayerDownloadingData(AacPlayer player, int downlen, int totalLen)
		{
			// Integer percent, for example 512 of 2048 gives 25. An unknown totalLen (0) reports
			// nothing, and the product is computed as a long so large files give the right value.
			if (totalLen <= 0)
				return;
			int p = (int) (downlen * 100L / totalLen);
			playbackListener.onBufferingChanged(p);
		}

		@Override
		public void onPlayerDownloadSpeedChange(AacPlayer player, int speed)
		{
		}
	};

	private AacPlayer findBackgroundPlayer()
	{
		// Scans newest to oldest, so the most recently parked mode 2 player wins; null when none
		// is parked.
		for (int i = delayedPlayers.size() - 1; i >= 0; i--)
		{
			AacPlayer tplayer = delayedPlayers.get(i);
			if (tplayer.getPlayMode() == 2)
				return tplayer;
		}
		return null;
	}

	public AacPlayer.OnProgressListener progressListener = new AacPlayer.OnProgressListener()
	{
		@Override
		public void onPlayPositionChange(AacPlayer player, int positon)
		{
			LOG.I(TAG, "onPlayPositionChange:+" + positon);
			// Reads this class's mode, not the player's, so playFile positions are neither stored
			// nor reported.
			if (mode == 2)
			{
				return;
			}
			final int duration = player.getDuration();
			// Position 30 of duration 120 gives progress 0.25 and percent 25; a zero duration
			// gives 0 instead of dividing by zero.
			AudioPlayer.this.progress = duration == 0 ? 0f : positon * 1.0f / duration;
			playbackListener.onPositionChanged((int) (AudioPlayer.this.progress * 100), positon, duration);
		}
	};

	public AacPlayer.OnloadingListener loadingListener = new AacPlayer.OnloadingListener()
	{

		@Override
		public void onloading()
		{




		}
	};

	public float getProgress()
	{
		return this.progress;
	}

	public void releaseDelayedPlayers(boolean includeBackPlayer)
	{
		// Walking backwards keeps remove(i) from shifting entries not yet visited; with false,
		// mode 2 players stay parked.
		for (int i = delayedPlayers.size() - 1; i >= 0; i--)
		{
			AacPlayer player = delayedPlayers.get(i);
			if (includeBackPlayer || player.getPlayMode() != 2)
			{
				player.stopDelay();
				delayedPlayers.remove(i);
			}
		}
	}

	/**
	 * 
	 * DESCRIPTION:播放指定url音频
	 * 
	 * @param url
	 * @param startPos
	 */
	public void playUrl(String url, float startPos)
	{
		// Mode 1 with no key, always stopping the old player on the parking path.
		startPlayback(url, null, startPos, 1, true);
	}

	/**
	 * 播放器是否正在播放
	 * 
	 * @return
	 */
	@Override
	public boolean isPlaying()
	{
		return 3 == getPlayState();
	}

	public void playEncodedStopOld(String url, String key, float progress)
	{
		startPlayback(url, key, progress, 0, true);
	}

	public void playEncoded(String url, String key, float progress, boolean stopOld)
	{
		startPlayback(url, key, progress, 0, stopOld);
	}

	@Override
	public void pause()
	{
		// If the player's own state afterwards is neither 3 nor 7, stop() follows, so the listener
		// sees 4 and then 0.
		aacPlayer.pauseDelay();
		setPlayState(4);

		if (aacPlayer.getPlayState() != 3 && aacPlayer.getPlayState() != 7)
		{
			stop();
		}
	}

	public void startPlayback(final String filePath, final String key, final float startPos, final int mode, final boolean stopOld)
	{
		// Set at once, while the rest waits on the main looper, so callers see the new mode before
		// the source changes.
		this.mode = mode;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (filePath == null)
					return;

				if (filePath.contains("http://") || filePath.contains("https://"))
				{
					url = filePath;
					AudioPlayer.this.filePath = null;
				}
				else
				{
					url = null;
					AudioPlayer.this.filePath = filePath;
				}

				if (pauseDelay == 0)
				{
					aacPlayer.setNextPlayMode(mode);
					aacPlayer.stop();
				}
				else
				{
					// Only mode 2 players stay parked; the current player joins them, is stopped
					// now only if stopOld, and loses its listeners so its late callbacks no longer
					// reach this class.
					releaseDelayedPlayers(false);
					delayedPlayers.add(aacPlayer);

					if (stopOld)
					{
						aacPlayer.stopDelay();
					}
					clearListeners();
					createPlayer(AudioPlayer.this.mode);
				}

				createPlayer(AudioPlayer.this.mode);

				// When a key is given it is BASE64 text decoded to bytes before reaching the
				// player.
				aacPlayer.setDataSource(filePath, BASE64.decode(key));
				aacPlayer.seekTo(startPos);
				start();
			}
		});
	}

	public void playFile(String filePath, boolean stop)
	{
		String absFilePath = "";
		if (filePath.startsWith("asset://"))
		{
			filePath = filePath.substring(8);
			Util.copy(IreaderApplication.getInstance(), filePath, PATH.getWorkDir(), filePath);
			absFilePath = PATH.getWorkDir() + filePath;
		}
		else
		{
			absFilePath = filePath;
		}
		startPlayback(absFilePath, null, 0, 2, stop);
	}

	public void clearListeners()
	{
		aacPlayer.setOnPreparedListener(null);
		aacPlayer.setNetWorkListener(null);
		aacPlayer.setOnProgressListener(null);
		aacPlayer.setOnCompletionListener(null);
		aacPlayer.setOnErrorListener(null);
	}

	@Override
	public void start()
	{
		LOG.D("play_net_fast", "start");

		long beginTime = System.currentTimeMillis();
		aacPlayer.start();
		focusManager.requestFocus();
		long endTime = System.currentTimeMillis();
		logTiming("start", endTime - beginTime);
		// Prepare state 2 goes straight to 3; otherwise 1 is reported and onPrepared moves it to 3
		// later.
		if (aacPlayer.getPrepareSate() == 2)
		{
			setPlayState(3);
		}
		else
		{
			setPlayState(1);
		}
	}

	private void logTiming(String tag, long time)
	{
	}

	@Override
	public void stop()
	{
		this.userStopped = true;
		aacPlayer.stopDelay();
		setPlayState(0);
	}

	/**
	 * 停止播放但不更新播放状态
	 */
	public void stopQuietly()
	{
		this.userStopped = true;
		aacPlayer.stopDelay();
	}

	/**
	 * 
	 * DESCRIPTION:seek到
	 * 
	 * @param progress
	 *            百分比进度
	 */
	public void seekTo(float progress)
	{
		// Only URL sources report 1 before seeking; afterwards the state is 3 even if playback was
		// paused.
		if (url != null)
		{
			setPlayState(1);

		}
		long beginTime = System.currentTimeMillis();
		aacPlayer.seekTo(progress);
		aacPlayer.start();
		focusManager.requestFocus();
		long endTime = System.currentTimeMillis();
		logTiming("seekTo", endTime - beginTime);

		setPlayState(3);
	}

	public int getPlayState()
	{
		return playState;
	}

	/**
	 * 播放状态
	 * 
	 * @return
	 */
	public boolean isIdle()
	{
		// Unlike isPlaying, this reads the player's own state, and a null player also counts as
		// idle.
		return aacPlayer == null || 4 == aacPlayer.getPlayState();
	}

	public int getDataSourceType()
	{
		return aacPlayer.getDataSourceType();
	}

	public void setSpeed(float speed)
	{
		aacPlayer.setSpeed(speed);
		this.speed = speed;
	}

	public void setPauseDelay(int value)
	{
		this.pauseDelay = value;
		aacPlayer.setPauseDelay(pauseDelay);
	}

	public int getPlayMode()
	{
		return aacPlayer.getPlayMode();
	}

	public void updateUserStopped(boolean autoFlag)
	{
		if (autoFlag)
		{
			// False only when automatic, in mode 2 and the player state is neither 4 nor 5; mode 2
			// with state 3 gives false, state 4 or any other mode gives true.
			userStopped = !((getPlayMode() == 2) && aacPlayer.getPlayState() != 4 && aacPlayer.getPlayState() != 5);
		}
		else
		{
			userStopped = true;
		}
	}

	/**
	 * 
	 * DESCRIPTION:快转快退
	 * 
	 * @param posSec
	 */
	public void seekBy(int posSec)
	{
		// Unlike seekTo, this neither restarts playback, requests focus nor changes playState.
		aacPlayer.seekBy(posSec);
	}

}
