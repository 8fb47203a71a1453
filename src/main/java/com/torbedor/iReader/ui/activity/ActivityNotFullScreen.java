/*
 * Shows one content fragment in a bottom-anchored panel with its own title bar and close button,
 * above which sits a top gap sized from the screen or from multi-window mode. beforeOnCreate
 * builds the fragment from the intent and finishes if none results. onCreate then inflates the
 * panel, starts that fragment in view_container and, for a WebFragment, wires title updates from
 * its web view. A later intent adds new content through onNewIntent. On closing, a book-list
 * detail fragment at index 0 passes its favorite and like counts back to the caller.
 */
package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.plugin.PageRouter;

import app.util.StringUtils;

public class ActivityNotFullScreen extends ActivityBase {

    public View titleBar;
    public TextView titleName;

    public ViewGroup viewContainer;
    public BaseFragment contentFragment;
    public String title;

    @Override
    public void beforeOnCreate() {
        // configureWebArguments returns early on null, so the null check can safely follow it. A
        // null fragment makes the activity finish.
        contentFragment = buildContentFragment(getIntent());
        configureWebArguments(contentFragment);
        if (contentFragment == null) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_fullscreen);
        findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.transparent));
        titleBar = findViewById(R.id.rl_title);
        titleName = (TextView) findViewById(R.id.rl_title_name);
        titleName.setText(title);
        viewContainer = (ViewGroup) findViewById(R.id.view_container);
        // Any exception while starting the fragment is handed to CrashHandler.throwCustomCrash.
        try {
            getCoverFragmentManager().startFragment(contentFragment, viewContainer);
        } catch (Exception ex) {
            CrashHandler.throwCustomCrash(ex);
        }
        findViewById(R.id.rl_title_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With false, the margin is only written into the existing LayoutParams object, which the
        // first layout pass picks up since the title bar has not been laid out yet.
        updateTopMargin(false);
        bindWebViewEvents();
        // The window fills the screen and is anchored to the bottom, and the top margin leaves a
        // gap above the title bar where the transparent root shows. Touches outside the panel do
        // not close it.
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowParams);
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // After the mode changes, the margin is recomputed and reapplied with setLayoutParams so
        // the already laid-out title bar moves.
        updateTopMargin(true);
    }

    @Override
    public void finish() {
        // Only a BookListDetailFragment at index 0 with a loaded detail sets a result: RESULT_OK
        // with extras collect=mFavNum and doLike=mLikeNum.
        if (getCoverFragmentManager().getFragmentByIndex(0) instanceof  BookListDetailFragment) {
            BookListDetailFragment fragment = (BookListDetailFragment) getCoverFragmentManager().getFragmentByIndex(0);
            if (fragment != null && fragment.getDetail() != null) {
                Intent intent = new Intent();
                intent.putExtra("collect", fragment.getDetail().mFavNum);
                intent.putExtra("doLike", fragment.getDetail().mLikeNum);
                setResult(Activity.RESULT_OK, intent);
            }
        }
        // super.finish() and the slide-out-bottom exit animation are wrapped so that any Throwable
        // is logged instead of propagated.
        try {
            super.finish();
            Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            // Message code 920009 closes the panel. When this case handles a message, the || below
            // short-circuits and the base handler never sees it.
            case 920009:
                finish();
                result = true;
                break;
        }
        if (result || super.handleMessage(msg)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl gets the key first. Because && binds tighter than ||, the base dispatch runs
        // only when mControl is null or does not consume the event.
        if (mControl != null && mControl.dispathKey(event) || super.dispatchKeyEvent(event)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return true;
    }

    @Override
    public boolean isSupportNight() {
        return false;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // buildContentFragment also overwrites the title field here. If no fragment can be built,
        // the intent is ignored, and otherwise the fragment is started without an explicit
        // container.
        BaseFragment fragment = buildContentFragment(intent);
        configureWebArguments(fragment);
        if (fragment == null) {
            return;
        }
        try {
            getCoverFragmentManager().startFragment(fragment);
        } catch (Exception ex) {
            CrashHandler.throwCustomCrash(ex);
        }
    }

    /**
     * 初始化 webview 启动的相关传参
     */
    private void configureWebArguments(BaseFragment fragment) {
        if (fragment == null) {
            return;
        }
        // Only WebFragment arguments are adjusted. isShowTitle and isEnablePull default to false
        // unless the caller set them, needHandleImmersive is always forced to false, and a
        // fragment with no arguments bundle is left as is.
        if (fragment instanceof WebFragment) {
            final Bundle bundle = fragment.getArguments();
            if (bundle != null) {
                if (!bundle.containsKey("isShowTitle")) {
                    bundle.putBoolean("isShowTitle", false);
                }
                if (!bundle.containsKey("isEnablePull")) {
                    bundle.putBoolean("isEnablePull", false);
                }
                bundle.putBoolean("needHandleImmersive",false);
            }
        }
    }

     /**
      * A non-empty bookListId takes precedence over url. Otherwise the url goes through
      * PageRouter, falling back to a WebFragment. The title field is updated in both cases,
      * and a null intent yields null.
      */
     private BaseFragment buildContentFragment(Intent intent) {
        if (intent == null) return null;
        Bundle extras = intent.getExtras();
        // A missing extras bundle is replaced with an empty one so the puts below have a target.
        if (extras == null) {
            extras = new Bundle();
        }
        title = intent.getStringExtra("BUNDLE_KEY_NOT_FULLSCREEN_TITLE");
        String bookListId = intent.getStringExtra("bookListId");
        if (!StringUtils.isEmpty(bookListId)) {
            return BookListDetailFragment.newInstance(bookListId);
        }
        String url = intent.getStringExtra("url");
        extras.putString("url", url);
        extras.putString("rightStr", intent.getStringExtra("rightStr"));
        // hideRightIcon is always true, and rightStr is forwarded even when null. The same bundle
        // becomes the arguments of whichever fragment is created, router result or WebFragment.
        extras.putBoolean("hideRightIcon", true);
        BaseFragment fragment =  PageRouter.createFragment(url, extras);
        if (fragment == null) {
            fragment = WebFragment.newInstance(extras);
        }
        return fragment;
    }

    /**
     * Sets the title bar's top margin to 100dp in multi-window mode, and otherwise to a quarter of
     * the larger screen side. isUpdate=false only edits the params object, while true also
     * reapplies it to the view.
     */
    private void updateTopMargin(boolean isUpdate) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        if (APP.isInMultiWindowMode) {
            params.topMargin = Util.dipToPixel2(this, 100);
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int w_screen = dm.widthPixels;
            int h_screen = dm.heightPixels;
            int minScreen = Math.min(w_screen, h_screen);
            // This picks the dimension that was not the minimum. For example, 1080x2340 gives min
            // 1080, which equals the width, so 2340 is used and the margin becomes 585px.
            minScreen = minScreen == dm.widthPixels ? dm.heightPixels : dm.widthPixels;
            params.topMargin = minScreen / 4;
        }
        if (isUpdate) {
            titleBar.setLayoutParams(params);
        }
    }

    private void bindWebViewEvents() {
        // Works only on the initial fragment from beforeOnCreate. Fragments added later by
        // onNewIntent get no listener here.
        if (contentFragment == null) {
            return;
        }
        if (contentFragment instanceof WebFragment) {
            WebFragment webFragment = (WebFragment) contentFragment;
            webFragment.getWebView().init(new OnWebViewEventListener() {
                @Override
                public void onWebViewEvent(CustomWebView webView, int type, Object arg) {
                    switch (type) {
                        // show the received text as title unless it refers to the own domain
                        case 4:
                            // arg is cast without a type check, so type 4 must carry a String.
                            // After this case runs, control falls into default, which only breaks.
                            String url = (String) arg;
                            if (!TextUtils.isEmpty(url)
                                    && !url.contains("bookapp.example")
                                    && titleName != null) {
                                titleName.setText(url);
                            }
                        default:
                            break;
                    }
                }
            });
        }
    }

}
