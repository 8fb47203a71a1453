/*
 * Plays a video inside a rectangle of a reader page, taken from either a network address or a
 * local path, by turning the source into a local proxy URL and showing it in a MediaView layered
 * over the parent view. openVideo is the entry point. It may first ask for confirmation on a
 * connected network other than the NET_TYPE_WIFI type, and then startPlayback builds the view
 * tree, takes audio focus and starts playback. A main-looper Handler runs two timed messages: one
 * refreshes the played time while fullscreen, the other hides a control popup that is built lazily
 * on first use. Pinch gestures, the controller's resize button and the back key switch between the
 * inline rectangle and fullscreen, and an orientation listener rotates the screen only while
 * fullscreen.
 */
package app.magazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.IreaderVideoControler;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.extension.view.MediaView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.util3.CacheDirs;
import app.device.AdStorage;
import zalverel.http2.NetworkTypeProvider;
import zalverel.server.PlayUrlBuilder;
import app.chm.reader.BaseBookReader;
import app.util2.CartoonConfig;
import app.video.CacheProxy;

public class VideoPlayer {
	public Activity activity;
	public BaseBookReader host;
	public ViewGroup parentView;
	/**
	 * Copied in the constructor, so later changes to the caller's Rect do not move the player. Its
	 * left and top become the inline margins, and its width and height the inline size.
	 */
	public Rect bounds;
	public AudioManager audioManager = null;
	public AudioFocusListener audioFocusListener = null;
	public MediaView videoView = null;
	public IreaderVideoControler controller = null;
	public PopupWindow controlPopup = null;
	/**
	 * Last orientation band reported by the listener: -1 before any reading, 0 for the portrait
	 * band, 1 for the landscape band. stopOrientationTracking resets it to 0, not -1.
	 */
	public int orientation = -1;
	public RelativeLayout videoContainer = null;
	public RelativeLayout outerContainer = null;
	public View loadingView;
	// stays false until the sticky headset broadcast delivered on registration has been seen
	public boolean headsetPlugged = false;
	/**
	 * Spacing in pixels between the two fingers when the second pointer went down. It is compared
	 * with the spacing at release to choose between entering and leaving fullscreen.
	 */
	public float touchDistance;
	public boolean pinching = false;
	/**
	 * Music-stream volume saved before ducking, or -1 when nothing is saved. AUDIOFOCUS_GAIN
	 * restores it and puts the sentinel back.
	 */
	public int savedVolume = -1;
	public BroadcastReceiver headsetReceiver = null;
	/**
	 * 30dp converted to pixels at the app context's density. The control popup is lifted by this
	 * amount above the bottom edge of the video area.
	 */
	public int controlsBottomOffset = Util.dipToPixel(APP.getAppContext(),30);
	// notified when playback starts, pauses or stops
	public MenuCallback playbackListener;
	/**
	 * True from when the loading overlay is first shown until onPrepared or onError runs. While it
	 * is set, a tap on the video does not open the controls.
	 */
	public boolean preparing;
	public PlayUrlBuilder proxyServer;
	public CacheProxy videoProxy;
	public OrientationEventListener orientationListener;
	public Handler handler;
	/**
	 * Delay before the control popup hides. showControls uses this value for any positive
	 * argument, whatever that argument is.
	 */
	public static final int HIDE_DELAY_MS = 5000;
	public final static int MSG_UPDATE_PROGRESS = 2;
	public final static int MSG_HIDE_CONTROLS = 1;
	public VideoPlayer(Activity activity,BaseBookReader host, ViewGroup parent, Rect bounds) {
		this.activity = activity;
		this.host = host;
		this.parentView = parent;
		this.bounds = new Rect(bounds);
		audioManager = (AudioManager) APP.getAppContext().getSystemService(activity.AUDIO_SERVICE);
		audioFocusListener = new AudioFocusListener();
		outerContainer = new RelativeLayout(this.activity);
		videoContainer = new RelativeLayout(this.activity);
		videoContainer.setBackgroundColor(0xFF000000);
		videoView = new MediaView(this.activity);
		// The handler runs on the activity's main looper, so both messages may update views
		// directly.
		handler = new Handler(this.activity.getMainLooper(), new Handler.Callback(){
			
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_UPDATE_PROGRESS:
                        
                        // The progress loop ends once the video is no longer shown. Only
                        // startOrientationTracking or the end of a seek-bar drag sends the message
                        // again.
                        if (!isVideoShowing()) {
                            return false;
                        }
                        
                        // During inline playback the loop keeps polling every 100 ms without
                        // touching the controls, so it is still running when fullscreen is
                        // entered.
                        if (!isFullscreen()) {
                            
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 100);
                            return false;
                        }
                        updateProgress();
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 100);
                        break;
                    case MSG_HIDE_CONTROLS:
                        
                        if (isPopupShowing()) {
                            controlPopup.dismiss();
                        }
                        break;
                }
                return false;
            }
			
		});
	}

    @SuppressLint("DefaultLocale")
    private void updateProgress() {
        // Converts milliseconds to h:m:s and drops the hour field when it is zero. For example,
        // 3725000 ms gives 3725 s, which is 1 h, 2 min, 5 s, shown as "01:02:05". 125000 ms gives
        // "02:05".
        int currentPosition = videoView.getCurrentPosition();
        
        controller.setProgress(currentPosition);
        int time = currentPosition / 1000;
        int allSecond = time % 60;
        int allMinute = time / 60;
        int allHour = allMinute / 60;
        int minute = allMinute % 60;
        int hour = allHour;
        
        if (hour == 0) {
            controller.setPlayedTime(String.format("%02d:%02d", minute, allSecond));
        } else {
            controller.setPlayedTime(String.format("%02d:%02d:%02d", hour, minute, allSecond));
        }
    }
	
	/**
	 * Initialises the ad and cache storage, rewrites the source into a proxy URL, takes audio
	 * focus, then builds or reuses the view tree and starts the MediaView. If audio focus is
	 * refused it returns before any view is attached, so nothing appears on screen.
	 */
	private void startPlayback(String src) {
    	AdStorage.init(activity);
        CacheDirs.init(activity);
    	Uri srcUri = Uri.parse(src);
    	
    	if (proxyServer == null) {
            proxyServer = PlayUrlBuilder.getInstance();
        }
    	// A source with a host is treated as a network stream. Without a connection it shows an
    	// error toast and tears down instead of trying to play.
    	if(!TextUtils.isEmpty(srcUri.getHost())){
    		if (DeviceInfor.getNetType(activity) == DeviceInfor.NET_TYPE_NONE) {
    			APP.showToast(R.string.video_network_error);
                stopPlayback();
                return;
            }
        	// The CacheProxy is created and bound to the shared PlayUrlBuilder only once. It reads
        	// the current network type on each query rather than caching it.
        	if(videoProxy == null){
        		videoProxy = new CacheProxy(new NetworkTypeProvider(){

    				@Override
    				public int getNetworkType() {
    					return DeviceInfor.getNetType(activity);
    				}
        			
        		});
        		PlayUrlBuilder.getInstance().bind(videoProxy, 0);
        		srcUri = Uri.parse(PlayUrlBuilder.getInstance().getBaseUrl() + "/app?path=" + Util.urlEncode(src));
        	}
    	}else{
    		// A path with no host is served from the host reader's highlight store through the
    		// proxy's "/?path=" endpoint, with the original path URL-encoded as the query value.
    		proxyServer.bind(host.getHighlightStore(), 0);
    		srcUri = Uri.parse(proxyServer.getBaseUrl() + "/?path=" + Util.urlEncode(src));
    	}
    	preparing = false;
    	// Playback needs full music-stream focus. The same focus listener is later passed to
    	// abandonAudioFocus, so that pairing must stay intact.
    	int audioUsable = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    	if(audioUsable != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
    		APP.showToast(R.string.book_video_trun_off_other);
    		return;
    	}
    	
    	// Inline size and position come from the copied bounds: width and height are the
    	// rectangle's extent, and the left and top margins place it inside the parent.
    	RelativeLayout.LayoutParams outerContainerLayoutParams = new RelativeLayout.LayoutParams(bounds.right - bounds.left, bounds.bottom - bounds.top);
        outerContainerLayoutParams.setMargins(bounds.left, bounds.top, 0, 0);
        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    	
        try {
        	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The surface is placed above the window and given a transparent format so it can sit
            // over the page content.
            videoView.setZOrderOnTop(true);
        	videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        	videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    			@SuppressLint("DefaultLocale")
    			@Override
    			public void onPrepared(MediaPlayer mp) {
    				// The controller may not exist yet, because it is only built on the first tap
    				// or fullscreen switch. In that case initController reads the duration itself
    				// when it runs. For example, 754000 ms gives "12:34".
    				if (controller != null) {
    					int duration = videoView.getDuration();
    					controller.videoSeekbar.setMax(duration);
    					int ms = duration / 1000;
    					int s = ms % 60;
    					int minute = ms / 60;
    					int hour = minute / 60;
    					int m = minute % 60;
    					if (hour == 0) {
    						controller.setDurationTime(String.format("%02d:%02d", m, s));
    					} else {
    						controller.setDurationTime(String.format("%02d:%02d:%02d", hour, m, s));
    					}
    					controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_pause);
    				}
    				// Hiding the overlay and clearing preparing together lets taps open the
    				// controls once the first frame is ready.
    				loadingView.setVisibility(View.GONE);
    				preparing = false;
					mp.start();
    			}
        	});
        	
        	videoView.setVideoURI(srcUri);
        	videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    			@Override
    			public void onCompletion(MediaPlayer mp) {
    				// Reaching the end of the video is handled like a user stop: the view is
    				// removed and the listener gets onCancel.
    				stopPlayback();
    			}
    		});
    		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    			@Override
    			public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
    				// Returning false lets the MediaPlayer also invoke its completion listener, so
    				// the teardown may run twice. stopPlayback does nothing once the view is no
    				// longer shown.
    				preparing = false;
    				stopPlayback();
    				APP.showToast(APP.getString(R.string.book_video_failure));
    				return false;
    			}
    		});
    		
    		// Listeners are reattached on every start. Each call replaces the previous ones, so
    		// they do not accumulate.
    		setupListeners();
    		
    		// An empty container means this is the first start. The video view, the loading
    		// overlay and the container nesting are built once here, and later starts only reset
    		// the video view's layout.
    		if(videoContainer.getChildCount() == 0){
    			videoContainer.addView(videoView, videoViewLayoutParams);
                RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                loadingViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                
		        loadingView = View.inflate(activity, R.layout.base_text_progress, null);
				// Night mode picks a different shadow background, but the black background set a
				// few lines later replaces either one.
				if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
					loadingView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
				}else{
					loadingView.setBackgroundResource(R.drawable.pop_list_shadow);
				}
		        MaterialProgressBar progressBar = (MaterialProgressBar) loadingView.findViewById(R.id.alert_progressBar_id);
				progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));
				loadingView.setBackgroundColor(Color.BLACK);
		        TextView textView = (TextView) loadingView.findViewById(R.id.alert_text_show_id);
		        textView.setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_window_background)));
		        textView.setText(APP.getString(R.string.dealing_tip));
		        
                videoContainer.addView(loadingView, loadingViewLayoutParams);
                loadingView.setVisibility(View.VISIBLE);
                // preparing is only set on the first build, so later starts leave it false and
                // taps can open the controls before onPrepared.
                preparing = true;
                
                outerContainer.addView(videoContainer, outerContainerLayoutParams);
    		}else{
    			videoView.setLayoutParams(videoViewLayoutParams);
    		}
    		
    		
            // stopPlayback detaches outerContainer, so it is reattached here on any later start.
            // The check avoids adding a view that already has a parent.
            if (outerContainer.getParent() == null) {
                
                parentView.addView(outerContainer, layoutParams);
            }
    		
    		videoView.start();
    		videoView.requestFocus();
    		
    		if(playbackListener !=null ){
    			playbackListener.onStart();
    		}
        } catch (Exception extended) {
            LOG.e(extended);
        }
    }
	
	/**
	 * Euclidean distance between pointers 0 and 1. Callers only use it once a second pointer is
	 * down, because getX(1) needs two pointers.
	 */
	private float computeSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	private void setupListeners(){
		
		videoContainer.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				int actionCode = action & MotionEvent.ACTION_MASK;
				switch (actionCode) {
				case MotionEvent.ACTION_POINTER_DOWN:{
					touchDistance = computeSpacing(event);
					// A second finger closer than 10px to the first does not start a pinch.
					if (touchDistance > 10f) {
						pinching = true;
					}
					}break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (pinching) {
						int pointerCount = event.getPointerCount();
						// Only a release with exactly two pointers is judged, and the change must
						// exceed 20px. For example, with a start of 200px, a release at 230 enters
						// fullscreen, 170 exits, and 210 does nothing.
						if (pointerCount == 2) {
							if (computeSpacing(event) > touchDistance + 20) {
								enterFullscreen();
							} else if (computeSpacing(event) < touchDistance - 20) {
								exitFullscreen();
							}
						}
						pinching = false;
					}					
					break;
				}
				// The touch is never consumed, so the container's click listener still receives
				// single taps.
				return false;
			}
		});
		videoContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Builds the controller on the first tap. If the video is not yet shown,
				// controlPopup stays null and isPopupShowing returns false.
				initController();
				if(isPopupShowing()){
					try{
	                	if(controlPopup != null && controlPopup.isShowing()){
	                		controlPopup.dismiss();
	                	}
	                }catch(Throwable e){
	                	
	                }
				}else if(!preparing){
					showControlPopup();
				}
			}
			
		});
		videoView.setVideoShowHideListener(new MediaView.VideoShowHideListener(){

			@Override
			public void onHide() {
            			
        				// onHide stops the orientation and progress work, restores the reader's
        				// configured screen direction and unregisters the headset receiver that
        				// onShow registered.
        				stopOrientationTracking();

        				activity.setRequestedOrientation(ConfigMgr.getInstance().getReadConfig().mScreenDirection);
        				
				    	APP.getAppContext().unregisterReceiver(headsetReceiver);
        			
			}
			@Override
			public void onShow() {
					if (headsetReceiver == null) {
						headsetReceiver = new BroadcastReceiver() {
		
							@Override
							public void onReceive(Context context, Intent intent) {
								if (intent == null) {
									return;
								}
								String action = intent.getAction();
								if (TextUtils.isEmpty(action)) {
									return;
								}
								// The headset-plug broadcast is sticky, so registration
								// immediately redelivers the last state. The first delivery only
								// arms the flag, and later unplug events (state 0) pause playback.
								if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
									if (!headsetPlugged) {
										headsetPlugged = true;
									} else {
										int state = intent.getIntExtra("state", -1);
										if (state == 0) {
											pausePlayback();											
										}
									}
		
								}
		
							}
		
						};
					}
					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_HEADSET_PLUG);
					APP.getAppContext().registerReceiver(headsetReceiver, filter);
					// The flag is cleared after each registration so the redelivered sticky
					// broadcast is again absorbed rather than treated as an unplug.
					headsetPlugged = false;
			}
			
		});
		
	}

    /**
     * Besides disabling the listener, this cancels pending progress refreshes. orientation goes to
     * 0, so the next fullscreen starts from the portrait band.
     */
    private void stopOrientationTracking() {
    	if (orientationListener != null) {
            orientationListener.disable();        
    	}
        orientation = 0;
        handler.removeMessages(MSG_UPDATE_PROGRESS);
    }
    
    private void resumePlayback() {
        // Resuming does nothing unless the video is on screen. It requests focus again because the
        // pause may have come from a focus loss.
        if (videoView == null || !videoView.isShown()) {
            
            return;
        }

        int audioUsable = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if(audioUsable != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
        	APP.showToast(R.string.book_video_trun_off_other);
        	return;
        }
        
        videoView.start();
        // controller is only non-null here because this method is reached from the controller's
        // own play button.
        controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_pause);
    }
    
    private boolean isPopupShowing() {
        return controlPopup != null && controlPopup.isShowing();
    }
    
    /**
     * Builds the controller and its popup once, and only while the video is shown. Every path that
     * uses controller calls this first or checks for null.
     */
    private void initController(){
    	if (controller == null) {
	        if (videoView != null && videoView.isShown()) {
	            controller = new IreaderVideoControler(activity);
	            int duration = videoView.getDuration();
	            controller.videoSeekbar.setMax(duration);
                controller.videoSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        
                        // The new position is applied only when the finger lifts. Then the hide
                        // timer restarts and one progress message restarts the 100 ms loop.
                        videoView.seekTo(seekBar.getProgress());
                        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS);
                        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        
                        // While the thumb is dragged, auto-hide and progress refreshes are stopped
                        // so the position update does not overwrite the seek bar.
                        handler.removeMessages(MSG_HIDE_CONTROLS);
                        handler.removeMessages(MSG_UPDATE_PROGRESS);
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }
                });
                controller.videoSeekbar.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        
                        return false;
                    }
                });
                // Same h:m:s formatting as onPrepared. The duration can be unknown here if the
                // player is not yet prepared, and onPrepared sets it again later.
                int ms = duration / 1000;
                int s = ms % 60;
                int minute = ms / 60;
                int hour = minute / 60;
                int m = minute % 60;
                if (hour == 0) {
                    controller.setDurationTime(String.format("%02d:%02d", m, s));
                } else {
                    controller.setDurationTime(String.format("%02d:%02d:%02d", hour, m, s));
                }
                // The controller always starts in inline mode. enterFullscreen and exitFullscreen
                // flip this flag, and other methods read it as the fullscreen state.
                controller.setIsFull(false);
	            controller.videoPlayButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    
	                    if (videoView.isPlaying()) {
	                        videoView.pause();
	                        controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_play);
	                    } else {
	                        
	                        resumePlayback();
	                    }
	                    // Any play or pause click restarts the hide timer.
	                    showControls(HIDE_DELAY_MS);
	                }
	            });
	            controller.videoFixButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    boolean b = controller.getIsFull();
	                    if (b) {
	                        exitFullscreen();
	                    } else {
	                        enterFullscreen();
	                    }
	                }
	            });
	            
	            if (videoView.isPlaying()) {
                    controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_pause);
                } else {
                    controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_play);
                }
	            // The popup is as wide as the inline rectangle. showControlPopup resizes it per
	            // mode before showing.
	            controlPopup = new PopupWindow(controller, bounds.right - bounds.left, LayoutParams.WRAP_CONTENT);
	        }
    	}
    }
    
    /**
     * A positive argument schedules the hide after HIDE_DELAY_MS regardless of its value. Zero or
     * a negative value hides the popup immediately. Any earlier hide message is removed first, so
     * only one is pending.
     */
    public void showControls(int delayMs) {
        if (delayMs > 0) {
            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS);
        } else {
            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendEmptyMessage(MSG_HIDE_CONTROLS);
        }
    }
    
    public boolean isVideoShowing() {
        return videoView != null && videoView.isShown();
    }
    
	@SuppressLint("RtlHardcoded")
	public void showControlPopup(){
		try{
		if (videoView != null && videoView.isShown()) {
		    initController();
		    if(controller == null)return;
			boolean isFull = controller.getIsFull();
			int xOffset = 0;
			if (isFull) {
			    if (videoView.isPlaying()) {
                    controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_pause);
                } else {
                    controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_play);
                }
				// Fullscreen y offset, for example: a container bottom of 1080px with a 90px lift
				// gives 990, and a 72px status bar raises it to 1062 when the system bar is shown
				// and the window is not the bottom multi-window pane.
				int bottom = outerContainer.getBottom();
				int yOffset = bottom - controlsBottomOffset;

                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
					
					if(!APP.isInMultiWindowBottom) {
					    
					    yOffset += Util.getStatusBarHeight();
					}
				}
                
        		try{
        			View view = activity.getWindow().getDecorView();
        			int navigationBarHeight = Util.getNavigationBarHeight(activity);
        			// When the container reaches the decor view's bottom edge, the navigation bar
        			// height is subtracted so the controls stay above it.
        			if(outerContainer.getBottom() == view.getBottom() && navigationBarHeight>0){
        				
        				yOffset -= navigationBarHeight;
        			}
        		}catch(Exception e){ 
        			LOG.e(e);
        		}
				controlPopup.setWidth(outerContainer.getWidth());
				controlPopup.showAtLocation(videoContainer, Gravity.NO_GRAVITY, xOffset, yOffset);
                // The popup is shown first and then updated. With a reserved status bar, it is
                // inset by that height on both sides, so its width shrinks by twice the inset.
                if (CartoonConfig.reserveStatusBar) {
                    xOffset += Util.getStatusBarHeight();
                }
                
                controlPopup.update(xOffset+0, yOffset, videoContainer.getWidth() - xOffset * 2, controlPopup.getHeight());
			} else {
	            if (videoView.isPlaying()) {
                    controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_pause);
                } else {
                    controller.videoPlayButton.setImageResource(R.drawable.book_video_controler_play);
                }
	            // Inline placement uses the stored bounds rather than the live layout: x is
	            // bounds.left, and y is bounds.bottom minus the lift, plus the status bar under
	            // the same conditions as fullscreen.
	            int yOffset = bounds.bottom - controlsBottomOffset;
	            if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
	                
	                if(!APP.isInMultiWindowBottom) {
	                    
	                    yOffset += Util.getStatusBarHeight();
	                }
	            }
				controlPopup.setWidth(bounds.right - bounds.left);
				controlPopup.showAtLocation(videoContainer, Gravity.NO_GRAVITY, bounds.left, yOffset);
			}
			showControls(HIDE_DELAY_MS);
	    }
		}catch(Throwable e){
			
		}
	}
	
	/**
	 * Does nothing unless the video is shown. The steps run in this order: stop the player, give
	 * up audio focus, dismiss the controls, detach the container, reset fullscreen, stop tracking,
	 * then notify onCancel.
	 */
	public void stopPlayback() {
        if (videoView != null && videoView.isShown()) {
            videoView.stopPlayback();
            audioManager.abandonAudioFocus(audioFocusListener);
            if (controlPopup != null && controlPopup.isShowing()) {
                controlPopup.dismiss();
            }
            
            
            parentView.removeView(outerContainer);
            if(controller != null)controller.setIsFull(false);
            stopOrientationTracking();
            if(playbackListener != null){
        		playbackListener.onCancel();
        	}
        }
    }
    
    /**
     * Pausing reports onComplete to the listener, but only when the video was actually playing.
     * The controls are shown either way.
     */
    public void pausePlayback(){
    	if(videoView != null && videoView.isShown()){
    		if(videoView.isPlaying()){
    			videoView.pause();
    			if(playbackListener != null){
            		playbackListener.onComplete();
            	}
    		}
    		showControlPopup();
    	}
    }
	
	/**
	 * Entry point. A network source on a connected network of another type than NET_TYPE_WIFI
	 * waits for the dialog's right button before starting, and any other answer tears down. With
	 * no network at all it falls through, and startPlayback reports the error.
	 */
	public void openVideo(final String src){
		Uri srcUri = Uri.parse(src);
		if (!TextUtils.isEmpty(srcUri.getHost())) {
			Uri uri = Uri.parse(Util.urlEncode(src));
		   
		    // ask before streaming over a connection that is neither absent nor type 3
		    if(DeviceInfor.getNetType(activity) != DeviceInfor.NET_TYPE_NONE && DeviceInfor.getNetType(activity) != DeviceInfor.NET_TYPE_WIFI){
		    	APP.showDialog_custom(APP.getString(R.string.play_tip), APP.getString(R.string.video_network_not_wifi), R.array.alert_btn_d, new IDefaultFooterListener(){
					@Override
					public void onEvent(int which, Object extra) {
						if(which == AlertDialogController.EVENT_RIGHT){
							startPlayback(src);
						}else{
							stopPlayback();
						}
					}
		    		
		    	}, false, null);
		    	return;
		    }
		}
		startPlayback(src);
	}
	
	/**
	 * Returns the container to the inline bounds, clears the fullscreen flag and restores the
	 * reader's screen direction. The controls are shown again 200 ms later, after the flag is
	 * cleared, so they are placed in inline mode.
	 */
	public void exitFullscreen(){
		initController();
		if(isPopupShowing()){
			controlPopup.dismiss();
		}
        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(bounds.right - bounds.left, bounds.bottom - bounds.top);
		containerParams.setMargins(bounds.left, bounds.top, 0, 0);
        videoContainer.setLayoutParams(containerParams);
		videoView.setLayoutParams(videoViewLayoutParams);

		// controller is non-null here only if initController found the video shown. The flag must
		// be cleared before the delayed showControlPopup reads it.
		controller.setIsFull(false);
        activity.setRequestedOrientation(ConfigMgr.getInstance().getReadConfig().mScreenDirection);
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                
                showControlPopup();
            }
        }, 200);
        stopOrientationTracking();
	}
	
	public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener{
		@Override
		public void onAudioFocusChange(int focusChange) {
            // Both transient and permanent loss pause playback. Regaining focus does not resume
            // it; the user must press play.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                
                VideoPlayer.this.pausePlayback();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                // Ducking halves the music volume only while playing. For example, 10 becomes 5
                // and is restored to 10 on AUDIOFOCUS_GAIN.
                if (videoView.isPlaying()) {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 2, 0);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (savedVolume != -1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    savedVolume = -1;
                }
            }
        }
        
	}
    
    /**
     * Enables the sensor listener that rotates the activity while fullscreen, and starts the
     * progress loop. The listener is created on the first call and reused afterwards.
     */
    private final void startOrientationTracking() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int paramInt) {
                    if (videoView == null || !videoView.isShown() || controller == null) {
                        return;
                    }
                    // Bands: 0–45, 135–225 and 315–359 degrees count as portrait; 46–134 and
                    // 226–314 as landscape. An unknown reading of -1 stays -1 after % and matches
                    // neither band, so it is ignored.
                    int degrees = paramInt % 360;
                    if ((degrees >= 0 && degrees <= 45) || degrees >= 315 || (degrees >= 135 && degrees <= 225)) {
                        // The screen is only re-requested on a change of band, and only in
                        // fullscreen. For example, 100 degrees after a portrait reading switches
                        // to sensor landscape.
                        if (orientation == 1 || orientation == -1) {
                            orientation = 0;
                            boolean isFull = controller.getIsFull();
                            if (isFull) {
                                if (activity instanceof Activity_BookBrowser_TXT) {
                                    ((Activity_BookBrowser_TXT) activity).setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                } else {
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                }
                            }
                        }
                    } else if (((degrees > 225 && degrees < 315) || (degrees > 45 && degrees < 135)) && (orientation == 0 || orientation == -1)) {
                        orientation = 1;
                        boolean isFull = controller.getIsFull();
                        if (isFull) {
                            if (activity instanceof Activity_BookBrowser_TXT) {
                                ((Activity_BookBrowser_TXT) activity).setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            } else {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }
                        }
                    }
                }
            };
        } else if (orientation == 1) {
            // The listener only reacts to band changes, so an already-landscape state is applied
            // directly when tracking restarts.
            if ((videoView == null) || (!videoView.isShown()) || (controller == null)) {
                return;
            }
            if (controller.getIsFull()) {
                if (activity instanceof Activity_BookBrowser_TXT) {
                    ((Activity_BookBrowser_TXT) activity).setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        }
        orientationListener.enable();
        // Restarts the 100 ms progress loop, which had been cancelled by stopOrientationTracking.
        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }
	/**
	 * Recomputes the fullscreen video size for the current display, for example after a rotation,
	 * and re-places the controls. It does nothing inline.
	 */
	public void updateVideoScale(){
		if (videoView != null && videoView.isShown()) {
			if (controller != null && controller.getIsFull()) {
		        RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				
				videoContainer.setLayoutParams(fullscreenParams);
				
		        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(
		                LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		        videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		        videoView.setLayoutParams(videoViewLayoutParams);
		        
				int videoWidth = videoView.getVideoWidth();
				int videoHeight = videoView.getVideoHeight();
				int width = activity.getWindowManager().getDefaultDisplay().getWidth();
				int height = activity.getWindowManager().getDefaultDisplay().getHeight();
				if (videoWidth > 0 && videoHeight > 0) {
					// Cross-multiplies to fit the video's aspect ratio inside the screen. For
					// example, a 1920x1080 display with a 640x480 video gives 921600 > 691200, so
					// width becomes 691200/480 = 1440, a size of 1440x1080. Equal products keep
					// the full screen.
					int w = width * videoHeight;
					int h = height * videoWidth;
					if (w > h) {
						width = h / videoHeight;
					} else if (w < h) {
						height = w / videoWidth;
					}
				}
				videoView.setVideoScale(width, height);
				controlPopup.dismiss();
				showControlPopup();
			}
		}
	}
	
	public void setPlaybackListener(MenuCallback listener){
		playbackListener = listener;
	}
    
	/**
	 * Back leaves fullscreen first, then stops inline playback, and is passed on when no video is
	 * shown. Volume keys adjust the music stream with the system UI only while a video is shown.
	 * Search is always consumed, and Menu toggles the controls.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isFullscreen()) {
                    exitFullscreen();
                    return true;
                } else if (isVideoShowing()) {
                    stopPlayback();
                    return true;
                } else {
                    return false;
                }
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!isVideoShowing()) {
                    return false;
                } else {
                    AudioManager localAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    localAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!isVideoShowing()) {
                    return false;
                } else {
                    AudioManager localAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    localAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (isPopupShowing()) {
                    showControls(0);
                } else {
                    showControlPopup();
                }
                return true;
        }
        return false;
	}
	
	/**
	 * Every key-up is reported as handled, whatever the key code or the player's state.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                
                return true;
            case KeyEvent.KEYCODE_BACK:
                
                return true;
        }
        return true;
	}
	
	/**
	 * Fills the parent, scales the video to the display's aspect ratio, sets the fullscreen flag,
	 * then starts orientation tracking. The flag is set before the 100 ms delayed showControlPopup
	 * so the popup is placed in fullscreen mode.
	 */
	public void enterFullscreen(){
		initController();
		if(isPopupShowing()){
			controlPopup.dismiss();
		}
        RelativeLayout.LayoutParams fullscreenParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		videoContainer.setLayoutParams(fullscreenParams);
		int videoWidth = videoView.getVideoWidth();
		int videoHeight = videoView.getVideoHeight();
		Display display = activity.getWindowManager().getDefaultDisplay();
		if(display != null){
			int width = display.getWidth();
			int height =  display.getHeight();
			if (videoWidth > 0 && videoHeight > 0) {
				int w = width * videoHeight;
				int h = height * videoWidth;
				if (w > h) {
					width = h / videoHeight;
				} else if (w < h) {
					height = w / videoWidth;
				}
			}
			videoView.setVideoScale(width, height);
		}

		// controller is non-null here only if initController found the video shown when it ran.
		controller.setIsFull(true);
		handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                
                showControlPopup();
            }
        }, 100);
        startOrientationTracking();
	}
	
	/**
	 * Reports false until the controller exists, so no fullscreen handling happens before the
	 * first tap or resize.
	 */
	public boolean isFullscreen(){
		return controller != null && controller.getIsFull();
	}
}
