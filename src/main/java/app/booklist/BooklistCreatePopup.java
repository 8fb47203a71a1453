/*
 * Shows a full-screen overlay with two panels, one for creating a book list and one for searching,
 * that slide up from below when shown and slide down when dismissed. show() inflates the layout
 * once, adds it over the activity's content and starts the create panel, then starts the search
 * panel 100 ms later. dismiss() runs in the opposite order and, when the create panel's slide-out
 * ends, detaches the overlay and nulls rootView so the next show() inflates it again. Animations
 * are built on first use and reused. Clicks are routed through onClick.
 */
package app.booklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListCreater;
import com.torbedor.iReader.tools.Util;

/**
 * 创建书单的类，类似菜单
 */
public class BooklistCreatePopup implements View.OnClickListener {
	
	/***
	 *  创建书单view的退出动画
	 * */
	public Animation contentSlideOutAnim;
    /***
     * 创建书单view的进入动画
     */
    public Animation slideInAnim;
    /***
     *  搜索书单view延迟开始的进入动画
     */
    public Animation delayedSlideInAnim;
    /***
     * 搜索书单view的退出动画，向下滑出
     */
    public Animation seekSlideOutAnim;
    /***
     * 当前activity 上下文
     */   
    public Activity activity;
    /**
     * The panel that opens the creation screen; it is looked up again each time the overlay is
     * attached.
     */
    public View createBooklistView;
    /***
     * 搜索书单的view
     */
    public View seekBooklistView;
    /***
     *  包含创建和搜索两个view的layout
     */
    public View rootView;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * construction must happen on the UI thread for the delayed posts to touch views.
     */
    public Handler handler = new Handler();
	
    public BooklistCreatePopup(Activity activity) {
        super();
        this.activity = activity;
    }

    /***
     * 是否已经附着在父view上面
     */
    public boolean isRootAttached(){
    	// True only between show() attaching the overlay and dismiss() removing it.
    	return rootView!=null && rootView.getParent()!=null;
    }
    
    public void dismiss(){
    	if (contentSlideOutAnim == null) {
    		// Slides down by half the display height plus 80 dp, far enough to leave the screen
    		// from mid-height; a 1920 px display gives 960 px plus the 80 dp offset.
    		contentSlideOutAnim = new TranslateAnimation(0, 0, 0,DeviceInfor.DisplayHeight()/2+Util.dipToPixel(activity, 80));
    		contentSlideOutAnim.setDuration(200);
    		// Fill-after keeps the panel at its moved-down position instead of snapping back while
    		// it waits to be removed.
    		contentSlideOutAnim.setFillAfter(true);
    	}

    	if (seekSlideOutAnim == null ) {
    		seekSlideOutAnim = new TranslateAnimation(0, 0, 0,DeviceInfor.DisplayHeight()/2+Util.dipToPixel(activity, 80));
    		seekSlideOutAnim.setDuration(200);
    		seekSlideOutAnim.setFillAfter(true);
		}
    	
    	// The search panel leaves first and the create panel follows 100 ms later, mirroring the
    	// staggered entry.
    	seekBooklistView.startAnimation(seekSlideOutAnim);
    	seekBooklistView.setVisibility(View.VISIBLE);
    	
    	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Guards the delayed run, since the views may no longer be set by the time it
				// fires.
				if (seekBooklistView != null && createBooklistView != null) {
					
					createBooklistView.startAnimation(contentSlideOutAnim);
			        // The listener is attached after startAnimation, which still works because the
			        // end event fires only when the animation finishes.
			        contentSlideOutAnim.setAnimationListener(new Animation.AnimationListener() {            
			            @Override
			            public void onAnimationStart(Animation animation) {
			            	
			            }
			            
			            @Override
			            public void onAnimationRepeat(Animation animation) {
			            	
			            }
			
			            @Override
			            public void onAnimationEnd(Animation animation) {
			                // Removal is posted rather than done inside the end callback, so the
			                // hierarchy is not changed while the animation callback is still
			                // running.
			                handler.post(new Runnable() {
			                    @Override
			                    public void run() {
			                    	  if (rootView != null) {
			                    		  ViewParent viewParent = rootView.getParent();
			      						  if(viewParent != null){
			      							((ViewGroup)viewParent).removeView(rootView);
			      							// Clearing rootView makes the next show() inflate and
			      							// wire a fresh layout.
			      							rootView = null;
			      						  }
			                    	  }
			                    }
			                });
			            }
			        });
				
				        createBooklistView.setVisibility(View.VISIBLE);
				}
				
			}
		},100);
    }
	
    private void showWithAnimation(){
    	  if (slideInAnim == null) {
    		  // Starts 150 dp below the final spot and ends at 0; the overshoot tension of 1.5
    		  // makes the panel pass its place slightly and settle over 400 ms.
    		  slideInAnim = new TranslateAnimation(0, 0, Util.dipToPixel(activity, 150),0);
    		  slideInAnim.setInterpolator(new OvershootInterpolator(1.5f));
    		  slideInAnim.setDuration(400);
          }

          if (delayedSlideInAnim == null) {
        	  delayedSlideInAnim = new TranslateAnimation(0, 0, Util.dipToPixel(activity, 150),0);
        	  delayedSlideInAnim.setInterpolator(new OvershootInterpolator(1.5f));
        	  delayedSlideInAnim.setDuration(400);
          }
     
          if (createBooklistView != null) {
              createBooklistView.startAnimation(slideInAnim);
              createBooklistView.setVisibility(View.VISIBLE);
          }

          // The search panel enters 100 ms after the create panel for a staggered effect.
          handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  if (seekBooklistView != null) {
                      seekBooklistView.startAnimation(delayedSlideInAnim);
                      seekBooklistView.setVisibility(View.VISIBLE);
                  }
              }
          }, 100);
    }
     
    public void show(){
  
    	// The root is clickable so a tap outside the panels reaches onClick.
    	if (rootView == null) {
			rootView = View.inflate(activity, R.layout.create_booklist_view, null);
			rootView.setOnClickListener(this);
		}
    	
    	// An attached overlay means show() does nothing, which prevents adding it twice.
    	if (rootView.getParent() == null) {
    		
			createBooklistView = rootView.findViewById(R.id.create_booklist_ll);
			seekBooklistView = rootView.findViewById(R.id.seek_booklist_ll);
			createBooklistView.setOnClickListener(this);
			seekBooklistView.setOnClickListener(this);
			
			// The panels start invisible so they don't flash at their final position before the
			// slide-in begins.
			createBooklistView.setVisibility(View.INVISIBLE);
			seekBooklistView.setVisibility(View.INVISIBLE);
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// addContentView layers the overlay over the activity's existing content at full size.
			activity.addContentView(rootView, params);
			
			showWithAnimation();
			
		}
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_all_rl:
			dismiss();
			break;
		case R.id.create_booklist_ll:
			// CreateType 0 is passed to the creation screen as an extra.
			Intent i = new Intent(activity, ActivityBookListCreater.class);
			i.putExtra("CreateType", 0);
			activity.startActivity(i);
			Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.seek_booklist_ll:
			
		default:
			break;
		}
	
		
	}

}
