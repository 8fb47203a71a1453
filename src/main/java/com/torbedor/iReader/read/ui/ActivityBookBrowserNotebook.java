/*
 * Full-screen activity that hosts a NotebookBrowserFragment for one file path passed in the
 * intent. onCreate applies window flags from the read config, then calls super.onCreate and then
 * initView. initView stacks a wrapper layout and a loading pre-layout on the window content,
 * stores window insets in static Config_Read fields, and starts the fragment only if the file
 * exists. Later focus-loss, open-complete and bottom-view callbacks go to the cover fragment
 * manager's top fragment, and only when it is a NotebookBrowserFragment. Messages 110001 and
 * 110002 go to the stored fragment first.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import zalverel.cartoon2.SimpleCallback;

import java.util.ArrayList;

public class ActivityBookBrowserNotebook extends ActivityBase implements SimpleCallback {
    /**
     * Extra key that start writes and initView reads to get the file to open.
     */
    public static String KEY_FILE_PATH = "FilePath";
    public static String KEY_BOOK_PATH = "BookPath";

    /**
     * Container the fragment is started into; it is added to the content view before
     * preLayoutView, so the pre-layout is the later child.
     */
    public FrameLayout wrapperLayout;

    public View preLayoutView;
    public View loadingContainer;

    public ViewGroup contentView;

    public NotebookBrowserFragment browserFragment;

    private void initView() {
        contentView = (ViewGroup) getWindow().getDecorView()
                .findViewById(android.R.id.content);

        wrapperLayout = new WrapNoSaveStateFrameLayout(this);
        wrapperLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrapperLayout.setBackgroundResource(R.color.cartoon_page_bg);
        // setOnApplyWindowInsetsListener only exists from API 20, hence the version check; on
        // older devices the static inset fields are not set here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            wrapperLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Null insets reset all three stored insets to zero. The insets are returned
                    // as received, so this listener records them without consuming them.
                    if (insets != null) {
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }
                    return insets;
                }
            });
        }

        preLayoutView = View.inflate(this, R.layout.read_pre_layout,
                null);
        loadingContainer = preLayoutView.findViewById(R.id.loading_container);
        contentView.addView(wrapperLayout);
        contentView.addView(preLayoutView);

        String filePath = getIntent().getStringExtra(KEY_FILE_PATH);

        // When the path is missing, the loading container stays visible and only message 110002 is
        // sent through APP; browserFragment stays null.
        if (FILE.isExist(filePath)) {
            loadingContainer.setVisibility(View.GONE);
            browserFragment = NotebookBrowserFragment
                    .newInstance(filePath);
            getCoverFragmentManager()
                    .startFragment(browserFragment, wrapperLayout);

        } else {
            APP.sendEmptyMessage(110002);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        BaseFragment fragment = getCoverFragmentManager()
                .getTopFragment();

        // Only a loss of focus is forwarded; regaining focus does nothing beyond the superclass.
        if (fragment != null && fragment instanceof NotebookBrowserFragment) {
            if (!hasFocus) {
                ((NotebookBrowserFragment) fragment)
                        .onWindowFocusLost();
            }
        }
    }

    public static void start(Activity ctx, String filePath) {
        Intent intent = new Intent();
        intent.setClass(ctx, ActivityBookBrowserNotebook.class);
        intent.putExtra(KEY_FILE_PATH, filePath);
        // Callers can match the result of this screen in onActivityResult by request code 37120.
        ctx.startActivityForResult(intent, 37120);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so this screen closes with anim_book_read_out and the screen
        // behind it gets no enter animation (0).
        Util.overridePendingTransition(ActivityBookBrowserNotebook.this, 0,
                R.anim.anim_book_read_out);
    }


    @Override
    public void onComplete() {
        // Completion is dropped when the manager is null or its top fragment is not the notebook
        // browser.
        if (getCoverFragmentManager() != null) {
            BaseFragment fragment = getCoverFragmentManager()
                    .getTopFragment();

            if (fragment != null && fragment instanceof NotebookBrowserFragment) {
                ((NotebookBrowserFragment) fragment)
                        .onOpenComplete();
            }
        }
    }


    @Override
    public ArrayList<View> getBottomView() {
        // The superclass result is discarded; this returns the fragment's views, or null when no
        // notebook browser is on top.
        super.getBottomView();

        if (getCoverFragmentManager() != null) {
            BaseFragment fragment = getCoverFragmentManager()
                    .getTopFragment();

            if (fragment != null && fragment instanceof NotebookBrowserFragment) {

                return ((NotebookBrowserFragment) fragment)
                        .getBottomViews();
            }
        }

        return null;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {

        boolean result = false;
        switch (msg.what) {
            case 110001:
            case 110002:

                // Without a fragment the message is treated as handled
                result = browserFragment != null
                        ? browserFragment.handleMessage(msg)
                        : true;

                break;
        }

        // Short-circuit: 110002 with a null fragment gives true, so super.handleMessage is
        // skipped.
        return result || super.handleMessage(msg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        restScreenOn();
        // FLAG_FORCE_NOT_FULLSCREEN takes precedence over FLAG_FULLSCREEN, so it is cleared first.
        // Both changes happen before super.onCreate and initView.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Gestures are turned off before super.onCreate; isEnableGuesture also returns false.
        setGuestureEnable(false);
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
