/*
 * Hosts one fragment chosen from the launching intent, and starts a new one for each new intent.
 * beforeOnCreate builds the main fragment, and onCreate creates the container through
 * initContentView and starts that fragment. If starting it throws, a plain WebFragment built from
 * the same extras is started instead. finish honours the backfrom and closeback extras and, for a
 * book list detail page, returns its collect and like counts.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import app.plugin.PageRouter;

import app.util2.StringUtils;

public class ActivityOnline extends ActivityBase {

    public static boolean needClearHistory;

    public Bundle intentExtras;
    public ViewGroup contentView;
    public boolean hasStarted;

    public BaseFragment mainFragment;

    // 主fragment启动失败时使用的备用WebFragment
    public BaseFragment fallbackFragment = null;

    public void setGuestureEnabled(boolean enabled) {
        setGuestureEnable(enabled);
    }

    public void initContentView() {
        contentView = new WrapNoSaveStateFrameLayout(this);
        contentView.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentView);
    }

    /**
     * Returns null only for a null intent. A non-blank bookListId wins over url and leaves
     * fallbackFragment unchanged. Otherwise the extras bundle, kept as intentExtras, receives url,
     * rightStr and fixed flags, and PageRouter picks a fragment for the url.
     */
    private BaseFragment createFragment(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        intentExtras = bundle;
        String bookListId = intent.getStringExtra("bookListId");
        if (!StringUtils.isBlank(bookListId)) {
            return BookListDetailFragment.newInstance(bookListId);
        }

        String url = intent.getStringExtra("url");
        bundle.putString("url", url);
        bundle.putString("rightStr", intent.getStringExtra("rightStr"));
        bundle.putBoolean("hideRightIcon", true);
        bundle.putBoolean("isNeedStartBookshelf", isNeedStartBookShelf);
        WebFragment webfragment = WebFragment.newInstance(bundle);
        // The fallback shares the bundle. When PageRouter has no match, a second WebFragment
        // with the same bundle is returned.
        fallbackFragment = webfragment;
        BaseFragment fragment = PageRouter.createFragment(url, bundle);
        if (fragment == null) {
            return WebFragment.newInstance(bundle);
        } else {
            return fragment;
        }
    }

    @Override
    public void beforeOnCreate() {
        mainFragment = createFragment(getIntent());
        // A null main fragment comes only from a null intent, so the activity finishes.
        if (mainFragment == null) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl, when set, sees each key first; if it reports the key handled, normal dispatch
        // is skipped.
        if (mControl != null && mControl.dispathKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {

        // backfrom turns the first finish into moving the task to the background, and clears the
        // flag so that a later finish proceeds. closeback runs the app exit routine and then
        // finishes normally.
        if (null != intentExtras) {
            if (intentExtras.getBoolean("backfrom", false)) {
                intentExtras.putBoolean("backfrom", false);
                moveTaskToBack(true);
                return;
            }
            if (intentExtras.getBoolean("closeback", false)) {
                APP.onAppExit();
            }
        }
        // A book list detail page hands back its collect and like counts as RESULT_OK, but only
        // once its detail has loaded.
        if (getCoverFragmentManager()
                .getFragmentByIndex(0) instanceof BookListDetailFragment) {
            BookListDetailFragment bookListDetailFragment = (BookListDetailFragment) getCoverFragmentManager()
                    .getFragmentByIndex(0);
            if (bookListDetailFragment != null && bookListDetailFragment.getDetail() != null) {
                Intent intent = new Intent();
                intent.putExtra("collect", bookListDetailFragment.getDetail().mFavNum);
                intent.putExtra("doLike", bookListDetailFragment.getDetail().mLikeNum);
                setResult(RESULT_OK, intent);
            }
        }
        // Anything thrown while finishing or setting the transition is logged, not rethrown. The
        // exit animation is skipped when mIsDisableExitAnim is set.
        try {
            super.finish();
            if (mIsDisableExitAnim) {
                Util.overridePendingTransition(this, 0, 0);
            } else {
                Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
        try {
            // fallbackFragment is cleared once the main fragment starts. On failure the crash is
            // reported, and the fallback WebFragment is started in the same container.
            getCoverFragmentManager().startFragment(mainFragment, contentView);
            fallbackFragment = null;
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
            getCoverFragmentManager().startFragment(fallbackFragment, contentView);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null fragment leaves the current page as it is. Otherwise the new fragment is started
        // through the cover fragment manager, with the same fallback handling as onCreate.
        BaseFragment fragment = createFragment(intent);
        if (fragment == null) {
            return;
        }
        try {
            getCoverFragmentManager().startFragment(fragment);
            fallbackFragment = null;
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
            getCoverFragmentManager().startFragment(fallbackFragment);
        }


    }
}
