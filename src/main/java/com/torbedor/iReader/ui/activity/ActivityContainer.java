/*
 * Hosts a single fragment that PageRouter chooses from the intent's url extra, inside a
 * WrapNoSaveStateFrameLayout that is the whole content view. Boolean extras read in onCreate fix
 * the orientation, night support and closing animation for the activity's lifetime. A url query
 * parameter controls gesture support. If the router returns no fragment, the activity finishes at
 * once.
 */
package com.torbedor.iReader.ui.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import app.plugin.PageRouter;

public class ActivityContainer extends ActivityBase {

    public static final String FINISH_ANIM_KEY = "isShowFinishAnim";
    public static final String FULL_SCREEN_KEY = "isFullScreenContent";
    public static final String PORTRAIT_KEY = "isPortrait";

    public boolean stopped;
    public boolean fromLogin = false;
    public boolean enableGesture = true;
    public boolean finishOnExit = true;

    public boolean showFinishAnim = true;
    public boolean fullScreen = true;
    public boolean portrait = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each flag defaults to true when its extra is absent, so a bare intent gives portrait
        // orientation, full screen and the slide-out animation.
        fromLogin = getIntent().getBooleanExtra("isFromLogin", true);
        showFinishAnim = getIntent().getBooleanExtra(FINISH_ANIM_KEY,true);
        fullScreen = getIntent().getBooleanExtra(FULL_SCREEN_KEY,true);
        portrait = getIntent().getBooleanExtra(PORTRAIT_KEY,true);
        if (!portrait){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        WrapNoSaveStateFrameLayout cover = new WrapNoSaveStateFrameLayout(this);
        setContentView(cover);

        String url = getIntent().getStringExtra("url");
        // Without a url, enableGesture keeps its default of true. With one such as
        // ...?enableGesture=false the query value wins, and a missing parameter still yields true.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            enableGesture = uri.getBooleanQueryParameter("enableGesture", true);
        }


        // The full extras go to the router. A null url still reaches it, and a null result ends
        // the activity instead of leaving an empty container.
        BaseFragment fragment = PageRouter.createFragment(url, getIntent().getExtras());
        if (fragment == null) {
            finish();
        } else {
            getCoverFragmentManager().startFragment(fragment, cover);
        }
    }

    @Override
    public boolean isSupportNight() {
        // Night-mode support follows the full-screen extra.
        return fullScreen;
    }

    @Override
    public boolean isEnableGuesture() {
        return enableGesture;
    }

    @Override
    public void onStart() {
        super.onStart();
        // stopped is cleared here and set in onStop, so it reads true only between a stop and the
        // next start.
        stopped = false;

    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0,0 suppresses the exit animation when the caller set isShowFinishAnim to false.
        if (!showFinishAnim) {
            Util.overridePendingTransition(this, 0, 0);
        } else {
            Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



}
