/*
 * Plays book audio by path through the shared SoundPlayer's MediaPlayer, streaming from a URL
 * built by PlayUrlBuilder, and shows an AuidoView play/stop bar inside a FrameLayout added to
 * rootView. play() either toggles pause/resume for the current path or tears down the old bar and
 * player, requests audio focus, registers a receiver for headset and phone events and starts async
 * preparation. onPrepared then starts playback, records currentPath and attaches the bar. Focus
 * changes, headset unplug and calls route to pause or resume, while completion, error or the stop
 * button route to stopPlayback, which undoes the setup and notifies the listener.
 */
package app.magazine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AuidoView;

import app.chm.reader.BaseBookReader;
import zalverel.server.PlayUrlBuilder;
import app.core.SoundPlayer;

public class BookAudioController {
  /**
   * Wraps the AuidoView and carries PLAY_VIEW_ID, so play and stopPlayback can find it under
   * rootView and detach it.
   */
  public FrameLayout container = null;
  public BaseBookReader book;
  public ViewGroup rootView;

  public boolean isPlayerActive() {
    return SoundPlayer.getInstance().isPlaying();
  }

  public interface PlaybackListener {
    void onStop();
    void onPrepared();
  }

  public Activity activity;
  public static int PLAY_VIEW_ID = 2701234;
  public AudioManager audioManager;
  /**
   * Reset to false just before the receiver is registered, so the first headset broadcast is
   * swallowed and later ones are acted on.
   */
  public boolean pendingHeadset = false;
  public AudioFocusListener audioFocusListener;
  /**
   * Music stream volume saved before ducking; -1 means there is nothing to restore.
   */
  public int savedVolume = -1;
  public AuidoView audioView;
  /**
   * Set only once preparation finishes and cleared by stopPlayback; play compares against it to
   * decide between toggling and starting over.
   */
  public String currentPath = null;
  /**
   * Keeps focus abandonment and receiver unregistration to one pass per play; Android throws if a
   * receiver is unregistered twice.
   */
  public boolean receiverRegistered = false;
  public PlaybackListener listener = null;

  public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) return;
      String action = intent.getAction();
      if (TextUtils.isEmpty(action)) return;

      if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
        // The first (sticky) headset broadcast after registering is ignored
        if (!pendingHeadset) {
          pendingHeadset = true;
          return;
        }
        int state = intent.getIntExtra("state", -1);
        String name = intent.getStringExtra("name");

        // A state of 0 means the headset was unplugged; plug-in events leave playback as it is.
        if (state == 0) {
          pause();
        }
      } else if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) || action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
        pause();
      }
    }
  };




  /**
   * Removes the bar, releases the player, abandons focus, unregisters the receiver and clears
   * currentPath, so the next play of any path starts fresh.
   */
  public void stopPlayback() {
    if (rootView.findViewById(PLAY_VIEW_ID) != null) {
      View child = rootView.findViewById(PLAY_VIEW_ID);
      ViewGroup parent = (ViewGroup) child.getParent();
      parent.removeView(child);
    }

    SoundPlayer.getInstance().release();

    if (receiverRegistered) {
      audioManager.abandonAudioFocus(audioFocusListener);
      APP.getAppContext().unregisterReceiver(headsetReceiver);
      receiverRegistered = false;
    }
    currentPath = null;
    if (listener != null) {
      listener.onStop();
    }
  }

  /**
   * Consumes only the volume keys, moving the music stream one step with the system volume UI;
   * every other key returns false.
   */
  public boolean adjustVolume(int keyCode, KeyEvent keyEvent) {
    AudioManager audioMgr2;
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP: {
        audioMgr2 = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioMgr2.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
            AudioManager.FLAG_SHOW_UI);
        return true;
      }
      case KeyEvent.KEYCODE_VOLUME_DOWN: {
        audioMgr2 = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioMgr2.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
            AudioManager.FLAG_SHOW_UI);
        return true;
      }
    }
    return false;

  }

  /**
   * Maps focus changes onto pause, resume and ducking of the music stream.
   */
  public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int foucusChange) {
      switch (foucusChange) {
        case AudioManager.AUDIOFOCUS_GAIN: { // 你已经得到了音频焦点
          resume();
          // Restores the volume lowered by a duck event.
          if (savedVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                0);
            savedVolume = -1;
          }
          break;
        }
        case AudioManager.AUDIOFOCUS_LOSS:    // AUDIOFOCUS_LOSS 表明你失去了焦点并且可能已经持续了一段时间
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
          pause();
          break;
        }
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        // Ducking halves the volume with integer division: 10 is saved and set to 5, 7 is saved
        // and set to 3, and the saved value comes back on the next gain.
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: {
          if (SoundPlayer.getInstance().getPlayer() != null
              && SoundPlayer.getInstance().getPlayer().isPlaying()) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 2, 0);
          }
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Builds the bar and container once; both are reused by every later play.
   */
  public BookAudioController(Activity mActivity, ViewGroup topView,
                             BaseBookReader mBook) {
    this.activity = mActivity;
    this.rootView = topView;

    audioManager = (AudioManager) APP.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    audioFocusListener = new AudioFocusListener();
    this.book = mBook;
    audioView = new AuidoView(this.activity);

    container = new FrameLayout(this.activity);
    container.setId(PLAY_VIEW_ID);
  }

  public void play(final String path) {
    // Same path already playing: the call acts as a pause toggle.
    if (path.equals(currentPath) && isPlayerActive()) {
      pause();
      return;
    }
    // Same path but paused: resume instead of re-preparing.
    if (path.equals(currentPath)) {
      resume();
      return;
    }
    if (rootView.findViewById(PLAY_VIEW_ID) != null) {
      View child = rootView.findViewById(PLAY_VIEW_ID);
      ViewGroup parent = (ViewGroup) child.getParent();
      parent.removeView(child);
    }

    // Any earlier playback is released before a new path is prepared.
    SoundPlayer.getInstance().release();


    int ret = audioManager.requestAudioFocus(audioFocusListener,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    // On refusal it returns before the receiver is registered, so nothing needs undoing.
    if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      APP.showToast(R.string.book_video_trun_off_other);
      return;
    }
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
    intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    // Must come before registerReceiver, because the sticky headset broadcast can arrive right
    // after registration.
    pendingHeadset = false;
    APP.getAppContext().registerReceiver(headsetReceiver, intentFilter);
    receiverRegistered = true;

    PlayUrlBuilder urlBuilder = PlayUrlBuilder.getInstance();
    // The builder is bound to the book's highlight store before its base URL is read.
    urlBuilder.bind(book.getHighlightStore(), 0);
    try {
      MediaPlayer mediaPlayer = SoundPlayer.getInstance().getPlayer();
      mediaPlayer.reset();
      // The path is encoded by Util and passed as the path query parameter of the base URL.
      mediaPlayer.setDataSource(activity, Uri.parse(urlBuilder.getBaseUrl() + "/?path=" + Util.urlEncode(path)));
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

      mediaPlayer.setOnPreparedListener(
          new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
              SoundPlayer.getInstance().getPlayer().start();
              // Only set here, so a second play of the same path while it is still preparing takes
              // the start-over branch.
              currentPath = path;

              FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                  FrameLayout.LayoutParams.WRAP_CONTENT);
              layoutParams.gravity = 0x51; // bottom, centered horizontally

              audioView.mPlayView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  if (SoundPlayer.getInstance().getPlayer().isPlaying()) {
                    pause();
                  } else {
                    resume();
                  }
                }
              });

              audioView.mStopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  stopPlayback();
                }
              });
              // The view is added to the reused container only the first time.
              if (container.getChildCount() == 0)
                container.addView(audioView);

              // The container is re-added on each prepare; any earlier attachment was removed at
              // the start of play.
              rootView.addView(container, layoutParams);
              if (listener != null) {
                listener.onPrepared();
              }
            }
          }
      );

      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          stopPlayback();
        }
      });

      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          stopPlayback();
          // Returning false makes MediaPlayer also call the completion listener, so stopPlayback
          // runs again; receiverRegistered keeps the focus and receiver teardown to one pass.
          return false;
        }
      });

      mediaPlayer.prepareAsync();
    } catch (Exception e) {
      LOG.e(e);
    }
  }

  /**
   * Pauses only a playing player but switches the button to the play icon in every case.
   */
  public void pause() {
    if (SoundPlayer.getInstance().getPlayer() != null && SoundPlayer.getInstance().getPlayer().isPlaying()) {
      SoundPlayer.getInstance().getPlayer().pause();
    }
    AuidoView view = audioView;
    if (view != null) {
      TextView mPlayView = view.mPlayView;
      if (mPlayView != null)
        mPlayView.setBackgroundResource(R.drawable.book_view_audio_play);
    }
  }

  public void setListener(PlaybackListener listener) {
    this.listener = listener;
  }

  public void resume() {
    // Focus is requested again only when the player is stopped; if it is refused, the method
    // returns before the icon changes.
    if (SoundPlayer.getInstance().getPlayer() != null && !SoundPlayer.getInstance().getPlayer().isPlaying()) {
      int ret = audioManager.requestAudioFocus(audioFocusListener,
          AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        APP.showToast(R.string.book_video_trun_off_other);
        return;
      }
      SoundPlayer.getInstance().getPlayer().start();
    }
    AuidoView view = audioView;
    if (view != null) {
      TextView mPlayView = view.mPlayView;
      if (mPlayView != null)
        mPlayView.setBackgroundResource(R.drawable.book_view_audio_pause);
    }
  }

  /**
   * Reports every key as consumed without looking at it.
   */
  public boolean consumeKey(int keyCode, KeyEvent keyEvent) {
    return true;
  }
}
